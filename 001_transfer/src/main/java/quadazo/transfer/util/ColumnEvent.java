package quadazo.transfer.util;

import java.awt.Rectangle;
import java.util.EventObject;

/**
 * A column event carrying its kind (one of the constants below), the column index and the column
 * bounds.
 */
public final class ColumnEvent extends EventObject {
	private static final long serialVersionUID = 1L;
	
	private int kind;
	private int column;
	private Rectangle bounds[];

    public static int SORT_REQUESTED = 3004;
    public static int HEADER_PRESSED = 3002;
    public static int COLUMN_RESIZED = 3005;
    public static int COLUMN_MOVED = 3006;
    public static int COLUMN_CLICKED = 3007;
	
	public ColumnEvent(Object obj) {
		super(obj);
	}

	public final int getColumn() {
		return column;
	}

	public final Rectangle[] getBounds() {
		return bounds;
	}

	public final int getKind() {
		return kind;
	}

	public final void setColumn(int newColumn) {
		column = newColumn;
	}

	public final void setBounds(Rectangle newBounds[]) {
		bounds = newBounds;
	}

	public final void setKind(int newKind) {
		kind = newKind;
	}

}
