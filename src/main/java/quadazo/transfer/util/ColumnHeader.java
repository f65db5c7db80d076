/*
 * Draws a row of bevelled column titles across a canvas and turns mouse input into ColumnEvents
 * for registered ColumnListeners. Column widths are kept as fractions of the canvas width and
 * converted into pixel rectangles by layoutColumns whenever size, font or column count changes,
 * which announces them with a LAYOUT event. A press near a boundary between two columns starts a
 * resize that shows an XOR shadow line and rewrites both columns' fractions on release. A press
 * inside a cell highlights it, and a release in the same cell reports a COLUMN_CLICK. The cursor
 * is changed on the enclosing Panel or Window found in addNotify, so mouse handling needs
 * addNotify to have run.
 */
package quadazo.transfer.util;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Label;
import java.awt.Panel;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.Vector;

public final class ColumnHeader extends Canvas implements MouseListener, MouseMotionListener {
	private static final long serialVersionUID = 1L;
	private int columnCount;
	private String[] titles;
	private int[] alignments;
	private Rectangle[] cellBounds;
	/**
	 * Fraction of the inner width given to each column; layoutColumns multiplies these by the
	 * pixel width.
	 */
	private float[] widthRatios;
	private Rectangle innerBounds;
	private FontMetrics fontMetrics;

	private boolean highlighted = false;
	private boolean dragging = false;
	/**
	 * Column pressed for a possible click, or -1; drawCell draws it sunken while highlighted is
	 * true.
	 */
	private int pressedColumn = -1;
	private boolean resizing = false;
	/**
	 * Left-hand column of the boundary being dragged; the resize also changes column
	 * resizeColumn+1.
	 */
	private int resizeColumn = -1;
	/**
	 * X of the shadow line currently on screen, or -1 when none is drawn, so the next drag can
	 * erase it by redrawing in XOR mode.
	 */
	private int resizeX = -1;
	private Graphics dragGraphics = null;

	private Container scrollpane;
	private boolean cursorSaved = false;
	/**
	 * Cursor of the enclosing container before the resize cursor replaced it; only meaningful
	 * while cursorSaved is true.
	 */
	private Cursor savedCursor;
	private Vector listeners = new Vector();

	public ColumnHeader(String[] titles, int[] alignments, float[] widthRatios) {
		this.titles = titles;
		this.alignments = alignments;
		columnCount = titles.length;
		this.widthRatios = new float[columnCount];
		cellBounds = new Rectangle[columnCount];
		innerBounds = new Rectangle();
		// A null widthRatios gives equal shares, e.g. 4 columns get 0.25 each; otherwise the given
		// array needs at least one entry per title.
		for (int i=0; i<columnCount; i++) {
			if (widthRatios == null) this.widthRatios[i] = (float) (1D / columnCount);
			else this.widthRatios[i] = widthRatios[i];
			cellBounds[i] = new Rectangle();
		}
		setBackground(Color.lightGray);
		setForeground(Color.black);
		listeners = new Vector();
		addMouseListener(this);
		addMouseMotionListener(this);
	}

	public void addNotify() {
		super.addNotify();
		// Font metrics need the native peer created just above, so they are first read here rather
		// than in the constructor.
		fontMetrics = getFontMetrics(getFont());
		layoutColumns();
		// Climbs to the first Panel or Window ancestor; mouseMoved and mousePressed set and read
		// the cursor on it.
		Container scrollpane = getParent();
		while ((!(scrollpane instanceof Panel)) && (!(scrollpane instanceof Window))) scrollpane = scrollpane.getParent();
		this.scrollpane = scrollpane;
	}

	public synchronized void addListener(ColumnListener listener) {
		listeners.addElement(listener);
	}

	private void fireEvent(ColumnEvent event) {
		// Dispatch walks a copy, so a listener may add or remove listeners while the event is
		// being delivered.
		Vector targets = (Vector) listeners.clone();
		for (int i=0; i<targets.size(); i++) {
			ColumnListener target = (ColumnListener) targets.elementAt(i);
			target.onColumnEvent(event);
		}
	}

	public Rectangle[] getCellBounds() {
		// The array is copied but the Rectangle objects are not, so holders see later in-place
		// updates from layoutColumns until setColumnCount replaces them.
		return (Rectangle[]) cellBounds.clone();
	}

	/**
	 * Returns the column whose right edge lies within two pixels of x, excluding the last column,
	 * so the result always has a right neighbour to resize against; e.g. an edge at 99 matches x
	 * from 97 to 101.
	 */
	private int edgeAt(int x, int y) {
		if (!contains(x, y)) return -1;
		for (int i=0; i<columnCount-1; i++) {
			int edge = cellBounds[i].x + cellBounds[i].width;
			if (Math.abs(edge-x) < 3) return i;
		}
		return -1;
	}

	private int columnAt(int x, int y) {
		if (!contains(x, y)) return -1;
		for (int i=0; i<columnCount; i++) if (cellBounds[i].contains(x, y)) return i;
		return -1;
	}

	public Dimension getMinimumSize() {
		// Before addNotify there are no font metrics, so a fixed 40x20 is reported.
		if (fontMetrics == null) return new Dimension(40, 20);
		else {
			// Twenty widths of 'a' per column, e.g. 7-pixel glyphs and 3 columns give 420; an
			// empty first title collapses the height to 1.
			int width = fontMetrics.charWidth('a') * 20 * columnCount;
			int height = fontMetrics.getHeight() + 5;
			if (titles[0].equals("")) return new Dimension(width, 1);
			else return new Dimension(width, height);
		}
	}

	public Dimension getPreferredSize() {
		return getMinimumSize();
	}

	public void mouseClicked(MouseEvent event) {
	}

	public void mouseDragged(MouseEvent event) {
		int x = event.getX();
		int y = event.getY();
		if (dragging) {
			int col = columnAt(x, y);
			if (col == pressedColumn) {
				// Repaints only when the pointer crosses into or out of the pressed cell, not on
				// every drag event.
				if (!highlighted) { // only if moving from not on this cell to on this cell
					highlighted = true;
					repaint();
					return;
				}
			} else {
				if (highlighted) { // only if moving from on this cell to not on this cell
					highlighted = false;
					repaint();
					return;
				}
			}
		} else if (resizing) {
			int newX = x;
			// The shadow is clamped between one pixel inside the resized column's left edge and
			// one pixel inside its neighbour's right edge; with cells at 0 and 100, both 99 wide,
			// that is 1 to 198.
			int min = cellBounds[resizeColumn].x + 1;
			int max = cellBounds[resizeColumn+1].x + cellBounds[resizeColumn+1].width - 1;
			// Redrawing the previous line in XOR mode restores the pixels beneath, so each step
			// first erases and then draws at the new position.
			if (resizeX != -1) {
				ColumnEvent preview = new ColumnEvent(this);
				preview.setType(ColumnEvent.RESIZE_PREVIEW);
				preview.setValue(resizeX);
				fireEvent(preview);
				dragGraphics.drawLine(resizeX, 0, resizeX, getSize().height); // delete shadow line
			}
			if ((newX > min) && (newX < max)) {
				ColumnEvent preview = new ColumnEvent(this);
				preview.setType(ColumnEvent.RESIZE_PREVIEW);
				preview.setValue(newX);
				fireEvent(preview);
				dragGraphics.drawLine(newX, 0, newX, getSize().height); // draw shadow line
				resizeX = newX;
			} else if (newX <= min) {
				ColumnEvent preview = new ColumnEvent(this);
				preview.setType(ColumnEvent.RESIZE_PREVIEW);
				preview.setValue(min);
				fireEvent(preview);
				dragGraphics.drawLine(min, 0, min, getSize().height); // draw shadow line
				resizeX = min;
			} else if (newX >= max) {
				ColumnEvent preview = new ColumnEvent(this);
				preview.setType(ColumnEvent.RESIZE_PREVIEW);
				preview.setValue(max);
				fireEvent(preview);
				dragGraphics.drawLine(max, 0, max, getSize().height); // draw shadow line
				resizeX = max;
			}
		}
	}

	public void mouseEntered(MouseEvent event) {
	}

	public void mouseExited(MouseEvent event) {
		// While resizing, the resize cursor is kept even when the pointer leaves the header.
		if (!resizing) {
			if (cursorSaved) {
				cursorSaved = false;
				scrollpane.setCursor(savedCursor);
			}
		}
	}

	public void mouseMoved(MouseEvent event) {
		int x = event.getX();
		int y = event.getY();
		int column = edgeAt(x, y);
		if (column != -1) {
			// The flag stops a second save from overwriting the original cursor with the resize
			// cursor already in place.
			if (!cursorSaved) {
				cursorSaved = true;
				savedCursor = scrollpane.getCursor();
				scrollpane.setCursor(Cursor.getPredefinedCursor(Cursor.E_RESIZE_CURSOR));
			}
		} else {
			if (cursorSaved) {
				cursorSaved = false;
				scrollpane.setCursor(savedCursor);
			}
		}
	}

	public void mousePressed(MouseEvent event) {
		int x = event.getX();
		int y = event.getY();
		int column = edgeAt(x, y);
		if (column != -1) {
			resizeColumn = column;
			resizing = true;
			// The graphics context is kept for the whole drag and disposed in mouseReleased.
			dragGraphics = getGraphics();
			dragGraphics.setColor(getForeground());
			dragGraphics.setXORMode(getBackground());
			ColumnEvent preview = new ColumnEvent(this);
			preview.setType(ColumnEvent.RESIZE_START);
			preview.setValue(x);
			fireEvent(preview);
			dragGraphics.drawLine(x, 0, x, getSize().height); // draw shadow line
			resizeX = x;
			repaint();
		}
		// disable column select while resizing
		Cursor currentCursor = scrollpane.getCursor();
		// Identity comparison against the shared predefined cursor; when the pointer is on a
		// boundary, mouseMoved has set it, so a press there only resizes and never selects a
		// column.
		if (currentCursor == Cursor.getPredefinedCursor(Cursor.E_RESIZE_CURSOR)) return;
		column = columnAt(x, y);
		if (column != -1) {
			pressedColumn = column;
			highlighted = true;
			dragging = true;
			repaint();
		}
	}

	public void mouseReleased(MouseEvent event) {
		int x = event.getX();
		int y = event.getY();
		int column = columnAt(x, y);
		// A click counts only if the release lands in the same column as the press; otherwise
		// nothing is selected.
		if ((dragging) && (column == pressedColumn)) {
			ColumnEvent selection = new ColumnEvent(this);
			selection.setType(ColumnEvent.COLUMN_CLICK);
			selection.setValue(column);
			fireEvent(selection);
		} else if (resizing) {
			// A release left of the column is pulled to one pixel inside it, and one beyond the
			// neighbour's right edge to two pixels inside that edge.
			if (x < cellBounds[resizeColumn].x + 1) x = cellBounds[resizeColumn].x + 1;
			else if (x > cellBounds[resizeColumn+1].x + cellBounds[resizeColumn+1].width) x = cellBounds[resizeColumn+1].x + cellBounds[resizeColumn+1].width - 2;
			// Both new widths become fractions of the inner width; with inner width 400, column 0
			// at x 0 and release at 150, column 0 gets 0.375 and a neighbour at 200, 99 wide, gets
			// 149/400.
			int width = x - cellBounds[resizeColumn].x;
			widthRatios[resizeColumn] = width / (float) innerBounds.width;
			width = cellBounds[resizeColumn+1].x - x + cellBounds[resizeColumn+1].width;
			widthRatios[resizeColumn+1] = width / (float) innerBounds.width;
			layoutColumns();
			repaint();
			ColumnEvent completion = new ColumnEvent(this);
			completion.setType(ColumnEvent.RESIZE_END);
			completion.setValue(resizeColumn);
			fireEvent(completion);

			// The last shadow line is erased only after the new layout, RESIZE_END and repaint
			// have been issued.
			ColumnEvent preview = new ColumnEvent(this);
			preview.setType(ColumnEvent.RESIZE_PREVIEW);
			preview.setValue(resizeX);
			fireEvent(preview);
			dragGraphics.drawLine(resizeX, 0, resizeX, getSize().height); // delete shadow line
			dragGraphics.dispose();
			resizeX = -1;
			cursorSaved = false;
			scrollpane.setCursor(savedCursor);
		}
		// Press state is cleared on every release, whichever branch ran.
		highlighted = false;
		dragging = false;
		pressedColumn = -1;
		resizeColumn = -1;
		resizing = false;
		repaint();
	}

	public void paint(Graphics dc) {
		for (int i=0; i<columnCount; i++) drawCell(dc, i, titles[i], alignments[i]);
	}

	private void drawCell(Graphics dc, int item, String title, int justification) {
		int x = cellBounds[item].x;
		int y = cellBounds[item].y;
		int width = cellBounds[item].width;
		int height = cellBounds[item].height;
		Color lightColor, darkColor;
		// The bevel colours swap only for the pressed cell while the pointer is still over it,
		// making it look pushed in.
		if (item != pressedColumn || !highlighted) {
			lightColor = Color.white;
			darkColor = Color.black; // traditional '3D' button shadow
		} else {
			lightColor = Color.black; // reverse direction of shadow on down button
			darkColor = Color.white;
		}
		dc.setColor(lightColor);
		for (int i=0; i<=0; i++) {
			dc.drawLine(x+i, y, x+i+width, y);
			dc.drawLine(x+i, y, x+i, y+height);
		}
		dc.setColor(darkColor);
		for (int i=0; i<=0; i++) {
			dc.drawLine(x+width-i, y+height, x+width-i, y);
			dc.drawLine(x+width-i, y+height, x, y+height);
		}
		int textWidth = fontMetrics.stringWidth(title);
		int innerWidth = cellBounds[item].width;
		// Characters are dropped until the title fits, then titles longer than three characters
		// have their last three replaced by an ellipsis; textWidth keeps the width measured before
		// the ellipsis.
		if (textWidth >= innerWidth) {
			while (textWidth > innerWidth) {
				title = title.substring(0, title.length() - 1);
				textWidth = fontMetrics.stringWidth(title);
			}
			if (title.length() > 3) {
				title = title.substring(0, title.length() - 3);
				title += "...";
			}
		}
		x += 2;
		// The baseline sits half the ascent below the cell's middle to centre the text vertically.
		y += height/2 + fontMetrics.getAscent()/2;
		if (item == pressedColumn) { // pressed column has indented text to imitate a down button
			x++;
			y++;
		}
		dc.setColor(getForeground());
		// Alignments use the Label constants; any other value draws no title.
		switch (justification) {
			case Label.LEFT:
				dc.drawString(title, x+1, y);
				break;
			case Label.RIGHT:
				dc.drawString(title, x+(width-textWidth)-4-1, y);
				break;
			case Label.CENTER:
				dc.drawString(title, x+(width-textWidth)/2, y);
				break;
		}
	}

	private void layoutColumns() {
		// Nothing is laid out until the canvas has a size, so the early calls from addNotify or
		// setFont may do nothing.
		if ((columnCount <= 0) || (getSize().height <= 0) || (getSize().width <= 0)) return;
		innerBounds.x = 0;
		innerBounds.y = 0;
		innerBounds.width = getSize().width - 1;
		innerBounds.height = getSize().height - 1;
		int x = innerBounds.x;
		for (int i=0; i<columnCount; i++) {
			cellBounds[i].x = x;
			cellBounds[i].y = innerBounds.y;
			// Widths are truncated and a one-pixel gap follows each cell; with inner width 400 and
			// two halves, cells start at 0 and 201 and the last is cut to 199 so it ends at the
			// inner edge.
			cellBounds[i].width = (int) (innerBounds.width * widthRatios[i]);
			cellBounds[i].height = innerBounds.height;
			x += cellBounds[i].width + 1;
			if ((i==columnCount-1) && (x > innerBounds.width)) cellBounds[i].width = innerBounds.width - cellBounds[i].x;
		}
		ColumnEvent layout = new ColumnEvent(this);
		layout.setType(ColumnEvent.LAYOUT);
		layout.setBounds((Rectangle[]) cellBounds.clone());
		fireEvent(layout);
	}

	public synchronized void removeListener(ColumnListener listener) {
		if (listeners.contains(listener)) listeners.removeElement(listener);
	}

	public void setBounds(int x, int y, int width, int height) {
		super.setBounds(x, y, width, height);
		layoutColumns();
	}

	public void setFont(Font font) {
		super.setFont(font);
		fontMetrics = getFontMetrics(getFont());
		layoutColumns();
	}

	public void setColumnCount(int columnCount) {
		// Ratios are reset to equal shares; columnCount must not exceed the number of titles given
		// to the constructor, because the arrays are not resized.
		this.columnCount = columnCount;
		for (int i=0; i<this.columnCount; i++) {
			widthRatios[i] = (float) (1D / this.columnCount);
			cellBounds[i] = new Rectangle();
		}
		layoutColumns();
		repaint();
	}
}
