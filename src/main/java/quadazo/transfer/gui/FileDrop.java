package quadazo.transfer.gui;

import java.awt.Component;
import java.awt.Container;
import java.awt.datatransfer.DataFlavor;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.HierarchyListener;
import java.io.PrintStream;

import javax.swing.BorderFactory;
import javax.swing.border.Border;

/**
 * Makes a component and its children drop targets for files, and hands dropped files to a
 * FileSelectionListener. FileSelectionPanel makes it by reflection and removes it through the
 * static remove method.
 */
public class FileDrop {
	private Border normalBorder;
	private final DropTargetListener dropListener;

	/**
	 * @param out debug output, or null
	 * @param c the component that takes the drops, with its children
	 * @param listener gets the dropped files
	 */
	public FileDrop(final PrintStream out, final Component c,
			final FileSelectionListener listener) {
		// The single listener is created first, because makeDropTarget hands this same instance to
		// every DropTarget it makes.
		dropListener = new FileDropTargetListener(this, out, listener, c,
				BorderFactory.createEtchedBorder());
		makeDropTarget(out, c);
	}

	/**
	 * Walks the component tree once, depth first, giving each component its own DropTarget and
	 * hierarchy listener, so a drop over any child reaches the same listener. This method does not
	 * visit children added after the walk.
	 */
	private void makeDropTarget(final PrintStream out, final Component c) {
		new DropTarget(c, dropListener);
		c.addHierarchyListener(new ParentHierarchyListener(this, out, c));

		if (c instanceof Container) {
			final Component[] children = ((Container) c).getComponents();
			for (int i = 0; i < children.length; i++)
				makeDropTarget(out, children[i]);
		}
	}

	/**
	 * Removes the drop targets made by a FileDrop from a component, and from its children when
	 * recursive is set.
	 */
	public static void remove(final PrintStream out, final Component c,
			final boolean recursive) {
		// Clears whatever drop target the component has. Only hierarchy listeners that are
		// ParentHierarchyListener instances are removed. With recursive false, children keep their
		// targets.
		c.setDropTarget(null);
		final HierarchyListener[] listeners = c.getHierarchyListeners();
		for (int i = 0; i < listeners.length; i++)
			if (listeners[i] instanceof ParentHierarchyListener)
				c.removeHierarchyListener(listeners[i]);

		if (recursive && c instanceof Container) {
			final Component[] children = ((Container) c).getComponents();
			for (int i = 0; i < children.length; i++)
				remove(out, children[i], recursive);
		}
	}

	static void log(final PrintStream out, final String message) {
		if (out != null)
			out.println(message);
	}

	static boolean isDragAcceptable(final FileDrop fileDrop, final PrintStream out,
			final DropTargetDragEvent evt) {
		// Only drags that offer a Java file list are accepted, and the answer depends on the event
		// alone.
		return evt.isDataFlavorSupported(DataFlavor.javaFileListFlavor);
	}

	/**
	 * Until this is called, getSavedBorder returns null.
	 */
	static void saveBorder(final FileDrop fileDrop, final Border border) {
		fileDrop.normalBorder = border;
	}

	static Border getSavedBorder(final FileDrop fileDrop) {
		return fileDrop.normalBorder;
	}

	static DropTargetListener getDropListener(final FileDrop fileDrop) {
		return fileDrop.dropListener;
	}
}
