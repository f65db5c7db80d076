/*
 * Draws rows of OptionList objects as columns of text on an AWT Canvas, with an optional icon per
 * row, mouse and keyboard selection, and single-column sorting. Rows live in items. refreshVisible
 * copies the page starting at scrollOffset into visibleItems, and paint draws that page into an
 * off-screen buffer. Selection is kept as row objects in selectedItems, with lastItem as the focus
 * row and anchor as the start of a shift range; changes go to ItemListeners and double clicks to
 * ActionListeners. Until addNotify or setFont supplies font metrics, refreshVisible and
 * updateScrollbar return early, so rowHeight is never divided by before it is computed.
 */
package quadazo.transfer.util;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.ItemSelectable;
import java.awt.Label;
import java.awt.Rectangle;
import java.awt.Scrollbar;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;
import java.text.DateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

public final class SortableTable extends Canvas implements ItemSelectable, KeyListener, MouseListener {
	private static final long serialVersionUID = 1L;

	/**
	 * Parses the text of Date columns in getValue, using the short date and short time style of
	 * the default locale.
	 */
	private final DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
	
	/**
	 * Every row in display order. addItem, removeItem, removeItems and sortItems replace this
	 * array rather than editing it in place.
	 */
	private Object items[];

	/**
	 * Rows shown on screen, in screen order. The mouse hit test takes a row's position in this
	 * vector as its screen slot.
	 */
	private Vector visibleItems;

	/**
	 * Holds row objects, not indices; getSelectedIndices maps them back through indexOfItem.
	 */
	private Vector selectedItems;

	/**
	 * Focus row; keyboard moves start from its index.
	 */
	private OptionList lastItem;

	private int columns;

	/**
	 * One sample object per column. Its runtime class decides how the column is parsed and
	 * compared, and a String sample turns on path shortening in paintItem.
	 */
	private Object values[];

	/**
	 * Index where a shift range starts, or -1 for no range.
	 */
	private int anchor;

	private Scrollbar scrollbar;

	private FontMetrics metrics;

	/**
	 * Index of the first row on screen.
	 */
	private int scrollOffset;

	private int iconWidth;

	private int iconHeight;

	/**
	 * Vertical offset within a row at which text is drawn.
	 */
	private int textBaseline;

	private int iconGap;

	private int rowGap;

	/**
	 * Per column, one of Label.LEFT, CENTER or RIGHT; any other value draws no text in that
	 * column.
	 */
	private int alignments[];

	/**
	 * Set only by updateFontMetrics, as the larger of the font height and the icon height, plus
	 * rowGap.
	 */
	private int rowHeight;

	private Color selectionBackground;

	private Color selectionForeground;

	/**
	 * Becomes true in addNotify; setItems and sortBy skip refreshing until then.
	 */
	private boolean notified;

	private boolean multiSelect;

	/**
	 * Off-screen image, reused across paints and recreated by setBounds when the size changes.
	 */
	private Image buffer;

	private transient Vector itemListeners;

	private transient Vector actionListeners;

	private transient Vector columnListeners;

	/**
	 * x and width of each column; paintItem indexes it by column, so it needs an entry for each of
	 * an item's values.
	 */
	private Rectangle columnBounds[];

	/**
	 * Permutation of item indices that sortBy builds and mergeSort orders.
	 */
	private int sortOrder[];

	/**
	 * Integer column indices that compareItems tries in turn; sortBy keeps just one.
	 */
	private Vector sortColumns;

	private boolean sortAscending;

	/**
	 * Counts compareItems calls; sortItems resets it.
	 */
	private int compareCount;

	/**
	 * The length of value sets the column count, and each element's class sets how that column
	 * sorts. The table registers itself as its own mouse and key listener.
	 */
	public SortableTable(Object value[], int alignment[], Scrollbar scrollbar, Rectangle columnBounds[]) {
		sortColumns = new Vector();
		sortAscending = true;
		this.columnBounds = columnBounds;
		iconWidth = 16;
		iconHeight = 16;
		iconGap = 5;
		rowGap = 1;
		alignments = alignment;
		selectionBackground = SystemColor.textHighlight;
		selectionForeground = SystemColor.textHighlightText;
		notified = false;
		multiSelect = true;
		values = value;
		columns = value.length;
		this.scrollbar = scrollbar;
		items = new Object[0];
		visibleItems = new Vector();
		selectedItems = new Vector();
		scrollOffset = 0;
		itemListeners = new Vector();
		actionListeners = new Vector();
		columnListeners = new Vector();
		addMouseListener(this);
		addKeyListener(this);
	}

	public final synchronized void addActionListener(ActionListener listener) {
		actionListeners.addElement(listener);
	}

	public final synchronized void addItemListener(ItemListener listener) {
		itemListeners.addElement(listener);
	}

	@Override
	public final void addNotify() {
		// Font metrics are available only once the peer exists, which is why layout work waits for
		// this call.
		super.addNotify();
		notified = true;
		metrics = getFontMetrics(getFont());
		updateFontMetrics();
		refreshVisible();
		updateScrollbar();
	}

	public final synchronized void addColumnListener(ColumnListener listener) {
		columnListeners.addElement(listener);
	}

	/**
	 * Appends by copying into an array one longer, so each add costs time proportional to the row
	 * count.
	 */
	public final void addItem(OptionList option) {
		Object newArray[] = new Object[items.length + 1];
		System.arraycopy(items, 0, newArray, 0, items.length);
		newArray[items.length] = option;
		items = newArray;
		updateScrollbar();
		refreshVisible();
		repaint();
	}

	/**
	 * first and last are item indices. Each sort column is tried in order and the first nonzero
	 * result decides; descending negates it, which also moves icon-matched rows after the others.
	 */
	private int compareItems(int first, int last, Image folderIcon) {
		compareCount++;

		for (int l = 0; l < sortColumns.size(); l++) {
			int useColumn = ((Integer) sortColumns.elementAt(l));
			int result;
			if ((result = compareColumn(first, last, useColumn, folderIcon)) != 0) {
				if (sortAscending) {
					return result;
				} else {
					return -result;
				}
			}
		}

		return 0;
	}

	/**
	 * Checks run in order: icon match, then empty text (empty sorts first), then comparison by the
	 * column's sample class. Example: in an Integer column, "10" against "9" compares 10.0 with
	 * 9.0 and gives 1, whereas plain text would give -1.
	 */
	private int compareColumn(int first, int last, int sortColumn, Image folderIcon) {
		Class columnClass = classOfColumn(sortColumn);
		// Rows whose icon is the very same Image object as folderIcon sort before all other rows
		// when ascending.
		boolean folder1 = getItem(first).icon == folderIcon;
		boolean folder2 = getItem(last).icon == folderIcon;
		if (folder1 && !folder2) {
			return -1;
		}

		if (folder2 && !folder1) {
			return 1;
		}

		String value1 = getText(first, sortColumn);
		String value2 = getText(last, sortColumn);

		if ((value1 == null || value1.equals("")) && (value2 == null || value2.equals(""))) {
			return 0;
		}

		if (value1 == null || value1.equals("")) {
			return -1;
		}
		
		if (value2 == null || value2.equals("")) {
			return 1;
		}
		
		// Integer, Long, Double and the other boxed numeric types have Number as their direct
		// superclass, so this branch catches all of them.
		Class typeClass = columnClass.getSuperclass();
		
		if (typeClass == Number.class) {
			Number v1 = (Number) getValue(first, sortColumn);
			Number v2 = (Number) getValue(last, sortColumn);
			double d1 = v1.doubleValue();
			double d2 = v2.doubleValue();
			
			if (d1 < d2) {
				return -1;
			}
			
			if (d1 > d2) {
				return 1;
			}
			
			return 0;
		}
		
		if (columnClass == Date.class) {
			Date d1 = (Date) getValue(first, sortColumn);
			Date d2 = (Date) getValue(last, sortColumn);
			long t1 = d1.getTime();
			long t2 = d2.getTime();
			
			if (t1 < t2) {
				return -1;
			}
			
			if (t1 > t2) {
				return 1;
			}
			
			return 0;
		}

		if (columnClass == String.class) {
			int result;

			// getValue uppercases String columns, so letter case is ignored: "apple" against
			// "Banana" compares "APPLE" with "BANANA" and gives -1.
			if ((result = ((String) getValue(first, sortColumn)).compareTo((String) getValue(last, sortColumn))) < 0) {
				return -1;
			} else if (result > 0) {
				return 1;
			} else {
				return 0;
			}
		}

		// false sorts before true.
		if (columnClass == Boolean.class) {
			Boolean b1 = (Boolean) getValue(first, sortColumn);
			Boolean b2 = (Boolean) getValue(last, sortColumn);
			if (b1.booleanValue() == b2.booleanValue()) {
				return 0;
			}

			if (b1.booleanValue()) {
				return 1;
			}

			return -1;
		}

		// Any other class compares the uppercased text that getValue returns.
		Object key1 = getValue(first, sortColumn);
		Object key2 = getValue(last, sortColumn);
		int result;
		if ((result = key1.toString().compareTo(key2.toString())) < 0) {
			return -1;
		}

		if (result > 0) {
			return 1;
		}

		return 0;
	}

	/**
	 * The ItemEvent carries the row object at pos as its item.
	 */
	private void fireSelectionChanged(int pos, boolean select) {
		fireItemStateChanged(new ItemEvent(this, ItemEvent.ITEM_STATE_CHANGED, getItem(pos), select ? ItemEvent.SELECTED : ItemEvent.DESELECTED));
	}

	private void fireActionPerformed(ActionEvent event) {
		// Dispatch works on a copy, so a listener that adds or removes listeners does not disturb
		// this loop.
		Vector actions = (Vector) actionListeners.clone();

		for (int l = 0; l < actions.size(); l++) {
			ActionListener listener = (ActionListener) actions.elementAt(l);
			listener.actionPerformed(event);
		}

	}

	private void fireItemStateChanged(ItemEvent event) {
		Vector listeners = (Vector) itemListeners.clone();
		for (int l = 0; l < listeners.size(); l++) {
			ItemListener listener = (ItemListener) listeners.elementAt(l);
			listener.itemStateChanged(event);
		}

	}

	/**
	 * Date text is parsed with the short date-time format of the default locale; text that does not
	 * parse gives the earliest Date. Double text must contain " KB", e.g. "12.5 KB" gives 12.5.
	 * Other Number columns give the text's value as a Double, Boolean columns a Boolean, and any
	 * other column yields uppercased text.
	 */
	private Object getValue(int row, int sortColumn) {
		Class columnClass = classOfColumn(sortColumn);
		String value = getText(row, sortColumn);
		
		if (columnClass == Date.class) {
			try {
				return dateFormat.parse(value);
			}
			catch (Exception ignore) {
				// Text that cannot be parsed becomes the earliest possible Date, so it sorts
				// before every date that parses.
				return new Date(Long.MIN_VALUE);
			}
		}

		if (columnClass == Double.class) {
			// Text without " KB" makes indexOf return -1, and the substring call then throws
			// StringIndexOutOfBoundsException.
			return Double.valueOf(value.substring(0, value.indexOf(" KB")));
		}
		else if (columnClass.getSuperclass() == Number.class) {
			return Double.valueOf(value);
		}
		else if (columnClass == Boolean.class) {
			return Boolean.valueOf(value);
		}
		else {
			return value.toUpperCase();
		}
	}

	/**
	 * A linear scan that matches either by equals or by an equal keys[0], so two rows sharing a
	 * first key both resolve to the earlier one.
	 */
	public final int indexOfItem(OptionList option) {
		if (option == null) {
			return -1;
		}
		
		for (int i = 0; i < items.length; i++) {
			if (option.equals(getItem(i)) || option.keys[0].equals(getItem(i).keys[0])) {
				return i;
			}
		}

		return -1;
	}

	@Override
	public final Dimension getMinimumSize() {
		return new Dimension(100, 100);
	}

	@Override
	public final Dimension getPreferredSize() {
		if (metrics == null) {
			return new Dimension(100, 100);
		}

		int width;
		int height;
		// Allows twenty widths of 'a' per column and ten lines of height; before metrics exist, a
		// fixed 100 by 100 is returned.
		width = metrics.charWidth('a') * 20 * columns;
		height = metrics.getHeight() * 10;
		return new Dimension(width, height);
	}

	/**
	 * Indices come back in the order the rows were selected, not in ascending order; a selected
	 * object that is no longer in items gives -1.
	 */
	public final int[] getSelectedIndices() {
		OptionList useItems[] = new OptionList[selectedItems.size()];
		int selected[] = new int[selectedItems.size()];
		selectedItems.copyInto(useItems);
		for (int n = 0; n < selectedItems.size(); n++) {
			selected[n] = indexOfItem((OptionList) selectedItems.elementAt(n));
		}

		return selected;
	}

	public final Object[] getSelectedObjects() {
		return getSelectedItems();
	}

	public final OptionList[] getSelectedItems() {
		OptionList objects[] = new OptionList[selectedItems.size()];
		selectedItems.copyInto(objects);
		return objects;
	}

	private Class classOfColumn(int cn) {
		return values[cn].getClass();
	}

	public final int getItemCount() {
		return items.length;
	}

	private String getText(int row, int col) {
		return getItem(row).values[col];
	}

	/**
	 * selectIndex is the focus row's index, or -1 when there is none; moveSelection clamps any
	 * target into range. The page keys step by the scrollbar's block increment, which
	 * updateScrollbar sets to the page size.
	 */
	public final void keyPressed(KeyEvent event) {
		int selectIndex = indexOfItem(lastItem);
		if (event.isActionKey()) {
			switch (event.getKeyCode()) {
				case KeyEvent.VK_UP:
					moveSelection(event, selectIndex, selectIndex - 1);
					break;

				case KeyEvent.VK_DOWN:
					moveSelection(event, selectIndex, selectIndex + 1);
					break;

				case KeyEvent.VK_PAGE_UP:
					moveSelection(event, selectIndex, selectIndex - scrollbar.getBlockIncrement());
					break;

				case KeyEvent.VK_PAGE_DOWN:
					moveSelection(event, selectIndex, selectIndex + scrollbar.getBlockIncrement());
					break;

				case KeyEvent.VK_HOME:
					moveSelection(event, selectIndex, 0);
					break;

				case KeyEvent.VK_END:
					moveSelection(event, selectIndex, items.length - 1);
					break;
			}
		} else if (multiSelect && event.getKeyChar() == 1) {
			for (int i = 0; i < items.length; i++) {
				selectItem(i);
			}

			fireSelectionChanged(selectIndex, true);
			repaint();
		} else if (event.getKeyChar() != KeyEvent.CHAR_UNDEFINED) {
			for (int l = 0; l < items.length; l++) {
				String t;
				if ((t = getText(l, 0)).length() > 0 && t.charAt(0) == event.getKeyChar()) {
					clearSelection();
					moveSelection(event, -1, l);
				}
			}

		}
	}

	public final void keyReleased(KeyEvent event) {
	}

	public final void keyTyped(KeyEvent event) {
	}

	public final void mouseClicked(MouseEvent event) {
		int x = event.getX();
		int y = event.getY();
		// A click without Ctrl or Meta replaces the selection; with either one it toggles the
		// clicked row.
		if (!multiSelect || (event.getModifiers() & (InputEvent.CTRL_MASK + InputEvent.META_MASK)) == 0) {
			selectedItems.removeAllElements();
		}

		OptionList oldLast = lastItem;
		lastItem = null;
		// A shift click keeps the existing anchor, so successive shift clicks all extend from the
		// same start; only the first one takes the anchor from the previous focus row.
		if (multiSelect && (event.getModifiers() & InputEvent.SHIFT_MASK) != 0) {
			if (anchor == -1) {
				anchor = indexOfItem(oldLast);
			}
		} else {
			anchor = -1;
		}

		/* Hit test */
		OptionList hit = null;
		// rown is the screen slot that hit tests against.
		int rown = 0;
		Enumeration enumeration = visibleItems.elements();
		OptionList item;
		while (enumeration.hasMoreElements()) {
			if (hit(x, y, item = (OptionList) enumeration.nextElement(), rown++)) {
				hit = item;
				break;
			}
		}

		item = hit;
		if (item != null) {
			lastItem = item;
			// Only an even click count on the row already focused fires the action. The
			// command is the row index as text.
			if (event.getClickCount() >= 2 && event.getClickCount() % 2 == 0 && oldLast == item) {
				selectedItems.addElement(item);
				fireActionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, (new Integer(indexOfItem(item))).toString()));
			} else {
				int n = indexOfItem(item);
				if (selectedItems.contains(item)) {
					selectedItems.removeElement(item);
					fireSelectionChanged(n, false);
				} else {
					if (anchor != -1) {
						// Selects from the anchor toward n, stopping just before n, which is added
						// after the loop. Example: anchor 2 and n 5 select rows 2, 3 and 4, then
						// row 5.
						for (int i = anchor; i != n; i += anchor <= n ? 1 : -1) {
							selectItem(i);
						}

					}
					selectedItems.addElement(item);
					fireSelectionChanged(n, true);
				}
			}
			repaint();
		}
	}

	public final void mouseEntered(MouseEvent event) {
	}

	public final void mouseExited(MouseEvent event) {
	}

	public final void mousePressed(MouseEvent mouseEvent) {
	}

	public final void mouseReleased(MouseEvent mouseEvent) {
	}

	/**
	 * Top-down merge sort that swaps the two arrays' roles at each level: the halves are sorted
	 * into first and then merged into last. Both arrays must start with the same contents for this
	 * to work at the leaves. Ties take the left element, so the sort is stable.
	 */
	private void mergeSort(int first[], int last[], int startIndex, int end, Image folderIcon) {
		if ((end - startIndex) < 2) {
			return;
		}

		int mid = (startIndex + end) / 2;
		mergeSort(last, first, startIndex, mid, folderIcon);
		mergeSort(last, first, mid, end, folderIcon);
		int i = startIndex, j = mid, k, l;
		// For ranges of four or more, if the last element of the left half is not greater than the
		// first of the right half, the halves are already in order and are copied across without
		// merging.
		if (end - startIndex < 4 || compareItems(first[mid - 1], first[mid], folderIcon) > 0) {
			for (k = startIndex, l = startIndex, i = mid, j = end; l < j; l++) {
				// Takes from the right half when the left is used up, or when the left element is
				// strictly greater.
				if (i < j && (k >= mid || compareItems(first[k], first[i], folderIcon) > 0)) {
					last[l] = first[i++];
				} else {
					last[l] = first[k++];
				}
			}

		} else {
			for (int n = startIndex; n < end; n++) {
				last[n] = first[n];
			}

		}
	}

	/**
	 * Draws into the buffer and then copies it to the screen in one step; the buffer is created
	 * lazily at the current size. Rows are drawn from the top, one rowHeight apart.
	 */
	public final void paint(Graphics graphics) {
		if (buffer == null) {
			buffer = createImage(getSize().width, getSize().height);
		}
		Graphics g = buffer.getGraphics();
		g.setColor(getBackground());
		g.fillRect(0, 0, getSize().width, getSize().height);
		g.setColor(getForeground());
		g.setFont(getFont());
		int y = 0;

		for (Enumeration enumeration = visibleItems.elements(); enumeration.hasMoreElements();) {
			OptionList item = (OptionList) enumeration.nextElement();
			paintItem(y, item, g);
			y += rowHeight;
		}

		graphics.drawImage(buffer, 0, 0, this);
		g.dispose();
	}

	public final synchronized void removeActionListener(ActionListener listener) {
		if (actionListeners.contains(listener)) {
			actionListeners.removeElement(listener);
		}
	}

	public final void clear() {
		items = new Object[0];
		visibleItems.removeAllElements();
		selectedItems.removeAllElements();
		updateScrollbar();
		repaint();
	}

	public final synchronized void removeItemListener(ItemListener listener) {
		if (itemListeners.contains(listener)) {
			itemListeners.removeElement(listener);
		}
	}

	/**
	 * pos must be in range; the removed row also leaves the selection.
	 */
	public final void removeItem(int pos) {
		Object shorter[] = new Object[items.length - 1];

		for (int l = 0; l < pos; l++) {
			shorter[l] = items[l];
		}

		for (int l = pos + 1; l < items.length; l++) {
			shorter[l - 1] = items[l];
		}

		selectedItems.removeElement(items[pos]);
		items = shorter;
		updateScrollbar();
		refreshVisible();
		repaint();
	}

	public final void removeItems(int positions[]) {
		// Positions must be distinct and in range. Nulling marks rows for the compaction pass
		// below, in a copy, since the array may be the caller's.
		items = (Object[]) items.clone();
		for (int n = 0; n < positions.length; n++) {
			selectedItems.removeElement(items[positions[n]]);
			items[positions[n]] = null;

		}

		Object shorter[] = new Object[items.length - positions.length];
		int pos = 0;

		// Copies the surviving rows across in their original order.
		for (int l = 0; l < items.length; l++) {
			if (items[l] != null) {
				shorter[pos++] = items[l];
			}

		}

		items = shorter;
		refreshVisible();
		updateScrollbar();
		repaint();
	}

	public final synchronized void removeColumnListener(ColumnListener listener) {
		if (columnListeners.contains(listener)) {
			columnListeners.removeElement(listener);
		}
	}

	/**
	 * pageSize is how many rows fit. The maximum is the row count only when there is at least a
	 * full page, otherwise 0. Example: height 200 and rowHeight 17 give a page of 11; 30 rows give
	 * setValues(offset, 11, 0, 30), while 8 rows hide the scrollbar and reset the offset to 0.
	 */
	private void updateScrollbar() {
		if (metrics == null) {
			return;
		}
		if (scrollbar == null) {
			return;
		}

		int pageSize = getSize().height / rowHeight;
		int maximum;
		maximum = items.length >= pageSize ? items.length : 0;
		scrollbar.setUnitIncrement(1);
		scrollbar.setBlockIncrement(pageSize);
		scrollbar.setValues(scrollOffset, pageSize, 0, maximum);
		if (items.length <= pageSize && scrollbar.isVisible()) {
			scrollbar.setVisible(false);
			scrollOffset = 0;
			refreshVisible();
			// Showing or hiding the scrollbar changes layout, so this needs both a parent and a
			// grandparent.
			getParent().invalidate();
			getParent().getParent().validate();
			return;
		}
		if (items.length > pageSize && !scrollbar.isVisible()) {
			scrollbar.setVisible(true);
			getParent().invalidate();
			getParent().getParent().validate();
		}
	}

	private boolean hit(int x, int y, OptionList option, int rown) {
		// The height works out to rowHeight - 1, so the bottom pixel line of each row belongs to
		// no row. Example: rowHeight 17 in slot 2 covers y from 34 to 49.
		Rectangle rect = new Rectangle(0, rown * rowHeight, getSize().width, ((rown + 1) * rowHeight - 1) - rown * rowHeight);
		return rect.contains(x, y);
	}

	private void refreshVisible() {
		if (metrics == null) {
			return;
		}
		visibleItems.removeAllElements();
		int itemsLen = items.length;
		int visItems = getSize().height / rowHeight;
		// Takes rows scrollOffset through scrollOffset + page - 1, cut off at the row count.
		// Example: offset 5, a page of 11 and 12 rows give rows 5 to 11.
		for (int l = scrollOffset; l < itemsLen && l < scrollOffset + visItems; l++) {
			visibleItems.addElement(items[l]);
		}

	}

	/**
	 * x starts at 1 and includes the icon width for the first column only. The icon is drawn only
	 * when the first column is wider than it, but the text is indented either way.
	 */
	private void paintItem(int y, OptionList item, Graphics g) {
		int x = 1;

		Image icon;
		if ((icon = item.icon) != null) {
			if (columnBounds[0].width > iconWidth + 1) {
				g.drawImage(icon, 1, y, iconWidth, iconHeight, this);
			}
			x += iconWidth + iconGap;
		}

		int starty = y + textBaseline;
		String values[];
		if ((values = item.values).length > 0) {
			Color save = g.getColor();
			boolean selected = false;

			if (selectedItems.contains(item)) {
				selected = true;
			}

			if (selected) {
				g.setColor(selectionBackground);
				if (icon != null) {
					// With an icon, the highlight starts at iconWidth, so the icon area stays
					// unhighlighted.
					g.fillRect(iconWidth, y, getSize().width - iconWidth - 1, rowHeight - 1);
				} else {
					g.fillRect(0, y, getSize().width - 1, rowHeight - 1);
				}
				g.setColor(selectionForeground);
			}

			for (int i = 0; i < values.length; i++) {
				int sx = columnBounds[i].x + x;

				int w;
				// w is the column width minus the indent already taken.
				if ((w = columnBounds[i].width - x) > 0) {
					String text = values[i];
					int sw;
					if ((sw = metrics.stringWidth(text)) >= w) {
						if (this.values[i] instanceof String) {
							char separator = File.separatorChar;
							int firstSlash = 0;
							int secondSlash;

							// Collapses middle path segments into "..." while the text is too
							// wide, splitting on File.separatorChar. Example with '/':
							// "/usr/lib/java/x.jar" becomes "/usr/.../java/x.jar", then
							// "/usr/.../x.jar". It stops when no third separator is left.
							for (; sw > w; sw = metrics.stringWidth(text)) {
								secondSlash = text.indexOf(separator, firstSlash + 1);
								if (firstSlash == 0) {
									firstSlash = secondSlash;
								}

								int thirdSlash = -1;
								if (secondSlash != -1) {
									thirdSlash = text.indexOf(separator, secondSlash + 1);
								}

								if (thirdSlash <= secondSlash) {
									break;
								}

								text = (new StringBuffer(text.substring(0, firstSlash + 1))).append("...").append(text.substring(thirdSlash)).toString();
							}

						}

						// Drops characters from the end until the text fits, then puts "..." in
						// place of the last three kept characters when more than three remain.
						if (sw >= w) {
							for (; sw > w; sw = metrics.stringWidth(text)) {
								text = text.substring(0, text.length() - 1);
							}

							if (text.length() > 3) {
								String shortString = text.substring(0, text.length() - 3);
								text = (new StringBuffer(shortString)).append("...").toString();
							}
						}
					}

					// sw is the width of the final text; RIGHT leaves a 4-pixel margin. Example:
					// with w 100 and sw 60, CENTER draws at sx + 20.
					switch (alignments[i]) {
						case Label.LEFT:
							g.drawString(text, sx, starty);
							break;

						case Label.CENTER:
							g.drawString(text, sx + (w - sw) / 2, starty);
							break;

						case Label.RIGHT:
							g.drawString(text, sx + (w - sw) - 4, starty);
							break;
					}
				}
				// Only the first column carries the indent.
				x = 0;
			}

			g.setColor(save);
		}
	}

	/**
	 * A row that is already selected is left alone, and lastItem does not change for it.
	 */
	private void selectItem(int item) {
		Object object = items[item];
		if (!selectedItems.contains(object)) {
			selectedItems.addElement(object);
			lastItem = (OptionList) object;
			repaint();
		}
	}

	/**
	 * Clears the selection, clamps the target to between 0 and the last index, and with Shift also
	 * selects the range from the anchor. Example: with 10 rows, a target of 12 becomes 9 and a
	 * target of -1 becomes 0.
	 */
	private void moveSelection(KeyEvent event, int prevSelection, int selection) {
		clearSelection();
		if (items.length == 0) {
			return;
		}
		if (multiSelect && (event.getModifiers() & InputEvent.SHIFT_MASK) != 0) {
			if (anchor == -1) {
				anchor = prevSelection;
			}
		} else {
			anchor = -1;
		}

		int n;
		if (selection <= 0) {
			n = 0;
		} else if (selection >= items.length - 1) {
			n = items.length - 1;
		} else {
			n = selection;
		}

		if (anchor != -1) {
			for (int i = anchor; i != n; i += anchor <= n ? 1 : -1) {
				selectItem(i);
			}

		}
		selectItem(n);
		// Stepping one row down scrolls by one; a jump into the last page shows that page, and any
		// other jump makes the target the top row.
		if (!visibleItems.contains(lastItem)) {
			if (scrollbar.getMaximum() - (getSize().height / rowHeight) < n) {
				scrollOffset = scrollbar.getMaximum() - (getSize().height / rowHeight);
			} else if (prevSelection != -1 && prevSelection == n - 1) {
				scrollOffset++;
			} else {
				scrollOffset = n;
			}
			// Syncs the scrollbar thumb, rebuilds the visible rows, then updates the scrollbar
			// range.
			scrollbar.setValue(scrollOffset);
			refreshVisible();
			updateScrollbar();
		}
		repaint();
		// Fires only when the focus index changes; the typing path passes -1, so it always fires.
		if (prevSelection != n) {
			fireSelectionChanged(n, true);
		}
	}

	public final void setBounds(int x, int y, int width, int height) {
		super.setBounds(x, y, width, height);
		updateScrollbar();
		refreshVisible();
		// Replaces the buffer only if one already exists; otherwise paint creates the first one at
		// the new size.
		if (buffer != null && width > 0 && height > 0) {
			buffer.flush();
			buffer = createImage(width, height);
		}
	}

	public final void setColumnBounds(Rectangle bounds[]) {
		columnBounds = bounds;
		repaint();
	}

	/**
	 * New metrics change rowHeight, so the page size and the visible rows are recomputed; this
	 * needs a parent.
	 */
	public final void setFont(Font font) {
		super.setFont(font);
		updateFontMetrics();
		updateScrollbar();
		refreshVisible();
		invalidate();
		getParent().validate();
	}

	public final void setMultiSelect(boolean select) {
		multiSelect = select;
	}

	public final void setColumns(int cols) {
		// The column count affects only the preferred width.
		columns = cols;
		updateFontMetrics();
		refreshVisible();
		updateScrollbar();
		invalidate();
		getParent().validate();
	}

	/**
	 * The offset is not clamped and the scrollbar is not updated here.
	 */
	public final void setScrollOffset(int offset) {
		scrollOffset = offset;
		refreshVisible();
		repaint();
	}

	public final void setItems(OptionList itemlist[]) {
		// Keeps the caller's array itself; the selection is left as it is.
		items = itemlist;
		if (notified) {
			refreshVisible();
			updateScrollbar();
			repaint();
		}
	}

	private void updateFontMetrics() {
		Font font;
		if ((font = getFont()) == null) {
			return;
		}
		metrics = getFontMetrics(font);
		if (metrics == null) {
			return;
		}

		iconWidth = 16;
		iconHeight = 16;
		int metricsHeight = metrics.getHeight();
		int metricsAscent = metrics.getAscent();
		// Example: font height 20 with ascent 15 gives rowHeight 21, icons of 20 by 20 and
		// baseline 15. Font height 12 with ascent 9 gives rowHeight 17, 16-pixel icons and
		// baseline (16 - 12) / 2 + 9 = 11.
		rowHeight = (metricsHeight >= iconHeight ? metricsHeight : iconHeight) + rowGap;
		if (metricsHeight > iconHeight) {
			iconHeight = metricsHeight;
			iconWidth = metricsHeight;
		}
		if (iconHeight > metricsHeight) {
			textBaseline = (iconHeight - metricsHeight) / 2 + metricsAscent;
		} else {
			textBaseline = metricsAscent;
		}
	}

	private void sortItems(Image folderIcon) throws CloneNotSupportedException {
		compareCount = 0;
		// The clone serves as mergeSort's scratch array, and the result lands in sortOrder. items
		// is then rebuilt in that order; selection and focus hold row objects, so they are
		// unaffected.
		mergeSort((int[]) sortOrder.clone(), sortOrder, 0, sortOrder.length, folderIcon);
		Object newItems[] = new Object[sortOrder.length];
		for (int i = 0; i < sortOrder.length; i++) {
			newItems[i] = items[sortOrder[i]];
		}

		items = newItems;
	}

	/**
	 * Sorts by one column only. Rows whose icon is folderIcon stay ahead of the others when
	 * ascending.
	 */
	public final void sortBy(int sortColumn, boolean ascendingOrder, Image folderIcon) throws CloneNotSupportedException {
		sortAscending = ascendingOrder;
		// Starts from the identity order 0..n-1, so that sortOrder[i] names the original row
		// placed at position i.
		sortOrder = new int[items.length];
		for (int i = 0; i < items.length; i++) {
			sortOrder[i] = i;
		}

		sortColumns.removeAllElements();
		sortColumns.addElement(new Integer(sortColumn));
		sortItems(folderIcon);
		if (notified) {
			refreshVisible();
			repaint();
		}
	}

	public final OptionList getItem(int pos) {
		return (OptionList) items[pos];
	}

	private void clearSelection() {
		selectedItems.removeAllElements();
		repaint();
	}

	/**
	 * Overriding update skips AWT's default background clear, since paint fills the whole buffer
	 * itself.
	 */
	public final void update(Graphics graphics) {
		paint(graphics);
	}

}
