/*
 * Holds one column notification: a kind code (one of the int constants below), a column index and
 * an array of column rectangles. Construction sets only the source, so the sender fills the other
 * three through the setters before dispatch.
 */
package quadazo.transfer.util;

import java.awt.Rectangle;
import java.util.EventObject;

public final class ColumnEvent extends EventObject {
	private static final long serialVersionUID = 1L;
	
	private int kind;
	private int column;
	private Rectangle bounds[];

    public static int SORT_REQUESTED = 3004;
    public static int HEADER_PRESSED = 3002;
    public static int RESIZE_END = 3005;
    public static int COLUMN_MOVED = 3006;
    public static int COLUMN_CLICK = 3007;
    public static int LAYOUT = 3008;
    public static int RESIZE_START = 3009;
    public static int RESIZE_PREVIEW = 3010;
	
	public ColumnEvent(Object source) {
		super(source);
	}

	public final int getValue() {
		return column;
	}

	/**
	 * Returns the stored array itself, so a receiver that edits it changes the sender's rectangles
	 * too.
	 */
	public final Rectangle[] getBounds() {
		return bounds;
	}

	public final int getType() {
		return kind;
	}

	public final void setValue(int newColumn) {
		column = newColumn;
	}

	public final void setBounds(Rectangle newBounds[]) {
		bounds = newBounds;
	}

	public final void setType(int newKind) {
		kind = newKind;
	}

}
