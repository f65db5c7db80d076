/*
 * Builds a table panel from a ColumnHeader above a SortableTable, with a vertical scrollbar on the
 * right driving the table's scroll offset. It listens to both parts: header LAYOUT events pass the
 * column rectangles to the table, RESIZE_END repaints it, and a header click sorts by that column,
 * alternating ascending and descending. Item and action events from the table are re-sent with
 * this panel as source to its own listeners. A footer label for summary and status text is added
 * at the bottom the first time either is set.
 */
package quadazo.transfer.util;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Insets;
import java.awt.ItemSelectable;
import java.awt.Label;
import java.awt.Panel;
import java.awt.Scrollbar;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Vector;

public final class OptionPanel extends Panel implements ItemSelectable, ActionListener, AdjustmentListener, ItemListener, ColumnListener {
    private static final long serialVersionUID = 1L;
	private SortableTable list;
	private ColumnHeader header;
	private Scrollbar scrollbar;
	private int sortedColumn = -1;
	private transient Vector actionListeners = null;
	private transient Vector itemListeners = null;
	private Image icon;
	private boolean showStatus;
	private Label footer = null;
	private String summary = "";

	public OptionPanel(
		String[] labels, int[] alignments, float[] widths, Object[] content, Image icon, boolean showStatus) {
			super();
			this.icon = icon;
			this.showStatus = showStatus;

			scrollbar = new Scrollbar(Scrollbar.VERTICAL);
			scrollbar.addAdjustmentListener(this);

			header = new ColumnHeader(labels, alignments, widths);
			header.addListener(this);

			// The table receives the header's cell rectangles before any layout has run;
			// layoutColumns later fills those same Rectangle objects and also sends them through
			// LAYOUT events.
			list = new SortableTable(content, alignments, scrollbar, header.getCellBounds());
			list.addItemListener(this);
			list.addColumnListener(this);
			list.addActionListener(this);

    		Panel centerPanel = new Panel(new BorderLayout(0, 0));
    		centerPanel.add("East", scrollbar);    		
    		Panel insetPanel = new Panel(new BorderLayout(0, 0));
    		insetPanel.add("North", header);
    		insetPanel.add("Center", list);
    		
        	centerPanel.add("Center", insetPanel);
        	
            setLayout(new BorderLayout(0, 0));
            add("Center", centerPanel);
            
			// Listener vectors are created last; registering a listener needs them, and they are
			// transient, so they are not kept when the panel is serialized.
			actionListeners = new Vector();
			itemListeners = new Vector();
	}

	public void actionPerformed(ActionEvent event) {
		// just reflect the double clicked thing
		if (event.getSource() == list) fireActionEvent(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, event.getActionCommand()));
	}

	public synchronized void addActionListener(ActionListener listener) {
		actionListeners.addElement(listener);
	}

	public synchronized void addItem(OptionList item) {
		list.addItem(item);
	}

	public synchronized void addItemListener(ItemListener listener) {
		itemListeners.addElement(listener);
	}

	public void adjustmentValueChanged(AdjustmentEvent event) {
		// The scrollbar's value is passed straight through as the table's scroll offset.
		if (event.getSource().equals(scrollbar)) list.setScrollOffset(event.getValue());
	}

	private void fireActionEvent(ActionEvent event) {
		// Both dispatchers walk a copy, so listeners may register or unregister while an event is
		// delivered.
		Vector targets = (Vector) actionListeners.clone();
		for (int i=0; i<targets.size(); i++) {
			ActionListener target = (ActionListener) targets.elementAt(i);
			target.actionPerformed(event);
		}
	}

	private void fireItemEvent(ItemEvent event) {
		Vector targets = (Vector) itemListeners.clone();
		for (int i=0; i<targets.size(); i++) {
			ItemListener target = (ItemListener) targets.elementAt(i);
			target.itemStateChanged(event);
		}
	}

	public int indexOfLabel(String label) {
		// The probe row has only its first field set, so the match found depends on how SortableTable
		// compares items.
		String fields[] = {label, "", ""};
		OptionList target = new OptionList(fields, null);
		return list.indexOfItem(target);
	}

	public Insets getInsets() {
		return new Insets(1, 2, 2, 2); // constrict glyph to panel area
	}

	public OptionList getItem(int index) {
		return list.getItem(index);
	}

	public int getItemCount() {
		return list.getItemCount();
	}

	public int[] getSelectedIndices() {
		return list.getSelectedIndices();
	}

	public OptionList[] getSelectedItems() {
		return list.getSelectedItems();
	}

	public Object[] getSelectedObjects() {
		return getSelectedItems();
	}

	public void itemStateChanged(ItemEvent event) {
		// just reflect the selected item
		if (event.getSource() == list) fireItemEvent(new ItemEvent(this, event.getID(), event.getItem(), event.getStateChange()));
	}

	public void paint(Graphics dc) {
		// Draws a sunken frame: black and gray on the top and left, light gray and white on the
		// bottom and right.
		int width = getSize().width - 1;
		int height = getSize().height - 1;

        dc.setColor(Color.black);
        dc.drawLine(0, 0, width, 0);
        dc.drawLine(0, 0, 0, height);

		// dark gray
		dc.setColor(Color.gray);
		dc.drawLine(1, 1, 1, height-1);

		// light gray
		dc.setColor(Color.lightGray);
        dc.drawLine(1, height-1, width-1, height-1);
        dc.drawLine(width-1, height-1, width-1, 1);

		dc.setColor(Color.white);
		dc.drawLine(0, height, width, height);
		dc.drawLine(width, height, width, 0);
	}

	public void release() {
		// Detaches this panel from the header and the table; after this, header layout, resize and
		// click events no longer reach it.
		header.removeListener(this);
		list.removeItemListener(this);
		list.removeColumnListener(this);
		list.removeActionListener(this);
	}

	public void refresh() {
		repaint();
		list.repaint();
	}

	public synchronized void remove(int index) {
		list.removeItem(index);
	}

	public synchronized void removeActionListener(ActionListener listener) {
		if(actionListeners.contains(listener)) actionListeners.removeElement(listener);
	}

	public synchronized void removeAll() {
		list.clear();
	}

	public synchronized void removeItemListener(ItemListener listener) {
		if(itemListeners.contains(listener)) itemListeners.removeElement(listener);
	}

	public synchronized void removeItems(int indices[]) {
		list.removeItems(indices);
	}

	public void setBackground(Color color) {
		super.setBackground(color);
		repaint();
		list.repaint();
		header.repaint();
	}

	public void setFont(Font font) {
		super.setFont(font);
		list.setFont(font);
		header.setFont(font);
		// The panel must already have a parent, since getParent() is validated here to recompute
		// sizes for the new font.
		list.invalidate();
		header.invalidate();
		invalidate(); // invalidate this panel and its imediate parent to force recalculation of its preferred size
		getParent().validate();
		repaint();
	}

	public void setForeground(Color color) {
		super.setForeground(color);
		repaint();
		list.repaint();
		header.repaint();
	}

	public synchronized void setItems(OptionList[] items) {
		// The remembered sort column is cleared because the new items are not sorted by it.
		sortedColumn = -1;
		list.setItems(items);
	}

	/**
	 * Shows a summary line under the list, one text per column.
	 */
	public void setSummary(String[] texts) {
		summary = "";
		// Each text is followed by four spaces, e.g. {"3 files", "12 KB"} gives "3 files    12 KB
		// "; the result is stored so setStatusText can append to it.
		for (int i=0; i<texts.length; i++) summary += texts[i] + "    ";
		setFooter(summary);
	}

	/**
	 * Adds a status text after the summary, on panels made with the last constructor flag set.
	 */
	public void setStatusText(String text) {
		// The footer is rebuilt from the summary each time, so a new status text replaces the
		// previous one rather than adding to it.
		if (showStatus) setFooter(summary + text);
	}

	private void setFooter(String text) {
		// The label is created on first use, placed in the South slot of this panel's
		// BorderLayout, and the panel is revalidated so it gets space.
		if (footer == null) {
			footer = new Label();
			add("South", footer);
			validate();
		}
		footer.setText(text);
	}

	public void setMultiSelect(boolean selectable) {
		list.setMultiSelect(selectable);
	}

	public void setColumnCount(int columnCount) {
		// Header and table must agree on the count; the header resets every column to an equal
		// width.
		header.setColumnCount(columnCount);
		list.setColumns(columnCount);
	}

	public void sortByColumn(int index) {
		// The wait cursor is reset in the finally block, and any exception from sorting is
		// dropped.
		setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		try {
			// A repeated click on the sorted column sorts it descending; any other column sorts
			// ascending and becomes the one tracked.
			if (sortedColumn == index) {
				list.sortBy(index, false, icon);
				// Clearing the tracked column makes a third click sort ascending again: click
				// column 2 ascending, again descending, then ascending.
				sortedColumn = -1;
			} else {
				list.sortBy(index, true, icon);
				sortedColumn = index;
			}
		} catch (Exception ex) {
		} finally {
			setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
		}
	}

	/**
	 * The argument is ignored and the list is always sorted by the first column.
	 */
	public void sortByFirstColumn(int index) {
		setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		try {
			list.sortBy(0, true, icon);
			// Recording column 0 means a following header click on the first column sorts it
			// descending.
			sortedColumn = 0;
		} catch (Exception ex) {
		} finally {
			setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
		}
	}

	public void onColumnEvent(ColumnEvent event) {
		// The event types are checked independently; LAYOUT passes the copied rectangle array to
		// the table so its columns line up with the header.
		if (event.getType() == ColumnEvent.LAYOUT) list.setColumnBounds(event.getBounds());
		if (event.getType() == ColumnEvent.RESIZE_END) list.repaint();
		// A header column click sorts by that column, toggling the order on a repeated click.
		if (event.getType() == ColumnEvent.COLUMN_CLICK) sortByColumn(event.getValue());
	}
}
