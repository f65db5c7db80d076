/*
 * Keeps a component's drop target in step with its place in the component tree. On each hierarchy
 * change it clears the drop target when the component has no parent; otherwise it installs a new
 * DropTarget wired to the FileDrop's listener. Progress is logged through FileDrop.log.
 */
package quadazo.transfer.gui;

import java.awt.Component;
import java.awt.dnd.DropTarget;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.io.PrintStream;

/**
 * A listener to look at when parents change. Do not use directly;
 * consider it private.
 * 
 */
final class ParentHierarchyListener implements HierarchyListener {
	private final PrintStream log;
	private final Component component;
	final FileDrop fileDrop;

	ParentHierarchyListener(final FileDrop fileDrop, final PrintStream out,
			final Component c) {
		this.fileDrop = fileDrop;
		log = out;
		component = c;
	} // end constructor

	public void hierarchyChanged(final HierarchyEvent evt) {
		FileDrop.log(log, decryptString(""));

		// With initFlag set, a component without a parent still falls through, and a new
		// DropTarget is installed after the old one was cleared.
		if (component.getParent() == null) {
			component.setDropTarget(null);
			FileDrop.log(log,
					decryptString(""));

			if (!FileDialogApplet.initFlag) {
				return;
			}
		}

		// The DropTarget constructor registers the new target on the component itself, so no
		// reference to it is kept.
		new DropTarget(component, FileDrop.getDropListener(fileDrop));
		FileDrop.log(log,
				decryptString(""));
	}

	/**
	 * XORs each character with a key picked by index modulo 5.
	 */
	private static String decryptString(final String encrypted) {
		final char[] data = encrypted.toCharArray();
		for (int i = 0, size = data.length; i < size; i++) {
			int key;
			switch (i % 5) {
			case 0:
				key = 9;
				break;
			case 1:
				key = 120;
				break;
			case 2:
				key = 48;
				break;
			case 3:
				key = 101;
				break;
			default:
				key = 104;
			}
			data[i] ^= key;
		}
		return new String(data);
	}
} // end ParentHierarchyListener
