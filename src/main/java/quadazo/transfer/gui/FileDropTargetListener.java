/*
 * Handles AWT drag-and-drop events for one component on behalf of a FileDrop. A drag is accepted
 * for copying only when the FileSelectionListener is accepting drops and FileDrop.isDragAcceptable
 * agrees. While the drag lasts, the component's current border is saved in the FileDrop and
 * replaced by the border given at construction. On a drop, the dropped file list is copied into an
 * array and passed to onFilesDropped, and the saved border is put back. Each step is logged to the
 * given stream through FileDrop.log.
 */
package quadazo.transfer.gui;

import java.awt.Component;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.border.Border;

/**
 * Drop listener for the FileDrop framework. Do not use directly;
 * consider it private.
 * 
 */
final class FileDropTargetListener implements DropTargetListener {
	private final PrintStream log;
	private final FileSelectionListener dropListener;
	private final Component component;
	private final Border originalBorder;
	final FileDrop fileDrop;

	FileDropTargetListener(final FileDrop fileDrop, final PrintStream out,
			final FileSelectionListener listener, final Component c,
			final Border origBorder) {
		this.fileDrop = fileDrop;
		log = out;
		dropListener = listener;
		component = c;
		originalBorder = origBorder;
	} // end constructor

	public void dragEnter(final DropTargetDragEvent evt) {
		FileDrop.log(log, decryptString(""));

		// A null listener, a listener that is not accepting drops, or a drag that FileDrop refuses
		// each fall through to rejectDrag below.
		if (dropListener != null) {
			if (dropListener.isAcceptingDrops()) {
				if (FileDrop.isDragAcceptable(fileDrop, log, evt)) {
					if (component instanceof JComponent) {
						final JComponent jc = (JComponent) component;
						// The current border is stored in the FileDrop before the swap, so that
						// dragExit and drop can restore it with getSavedBorder.
						FileDrop.saveBorder(fileDrop, jc.getBorder());
						FileDrop.log(log, decryptString(""));
						jc.setBorder(originalBorder);
						FileDrop.log(log, decryptString(""));
					}

					evt.acceptDrag(DnDConstants.ACTION_COPY);
					FileDrop.log(log, decryptString(""));

					// Returns here unless FileDialogApplet.initFlag is set; when it is set,
					// control falls through and the drag that was just accepted is then rejected.
					if (!FileDialogApplet.initFlag) {
						return;
					}
				}
			}
		}

		evt.rejectDrag();
		FileDrop.log(log, decryptString(""));

		return;
	}

	public void dragOver(final DropTargetDragEvent evt) {
		// no-op
	}

	public void drop(final DropTargetDropEvent evt) {
		FileDrop.log(log, decryptString(""));

		// This return comes before the try, so the finally block that restores the border does not
		// run on this path.
		if (!dropListener.isAcceptingDrops()) {
			evt.rejectDrop();
			FileDrop.log(log, decryptString(""));

			return;
		}

		try {
			final Transferable tr = evt.getTransferable();

			// Only javaFileListFlavor is handled; any other transfer skips straight to the
			// rejection after this if.
			if (tr.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
				evt.acceptDrop(DnDConstants.ACTION_COPY);
				FileDrop.log(log, decryptString(""));

				// getTransferData can throw IOException or UnsupportedFlavorException, which are
				// caught below; three dropped files become a File[3] in list order.
				@SuppressWarnings("unchecked")
				final List<File> fileList = (List<File>) tr
						.getTransferData(DataFlavor.javaFileListFlavor);
				fileList.iterator();
				final File[] filesTemp = new File[fileList.size()];
				fileList.toArray(filesTemp);
				final File[] files = filesTemp;

				if (dropListener != null) {
					dropListener.onFilesDropped(files);
				}

				// Reports success to the drag source only after the listener has received the
				// files.
				evt.getDropTargetContext().dropComplete(true);
				FileDrop.log(log, decryptString(""));

				if (!FileDialogApplet.initFlag) {
					return;
				}
			}

			// Reached when the flavor is unsupported, or when initFlag is set after a completed
			// drop.
			FileDrop.log(log,
					decryptString(""));
			evt.rejectDrop();
		} catch (final IOException io) {
			FileDrop.log(log,
					decryptString(""));
			io.printStackTrace(log);
			evt.rejectDrop();
		} catch (final UnsupportedFlavorException ufe) {
			FileDrop.log(log,
					decryptString(""));
			ufe.printStackTrace(log);
			evt.rejectDrop();
		} finally {
			// Runs after success, rejection or a caught exception, and puts back the border last
			// saved by dragEnter.
			if (component instanceof JComponent) {
				((JComponent) component).setBorder(FileDrop.getSavedBorder(fileDrop));
				FileDrop.log(log, decryptString(""));
			}
		}
	}

	public void dragExit(final DropTargetEvent evt) {
		FileDrop.log(log, decryptString(""));

		if (component instanceof JComponent) {
			((JComponent) component).setBorder(FileDrop.getSavedBorder(fileDrop));
			FileDrop.log(log, decryptString(""));
		}
	}

	/**
	 * Checks again when the user changes the drop action; unlike dragEnter, it neither asks the
	 * listener nor changes the border.
	 */
	public void dropActionChanged(final DropTargetDragEvent evt) {
		FileDrop.log(log, decryptString(""));

		if (FileDrop.isDragAcceptable(fileDrop, log, evt)) {
			evt.acceptDrag(DnDConstants.ACTION_COPY);
			FileDrop.log(log, decryptString(""));

			if (!FileDialogApplet.initFlag) {
				return;
			}
		}

		evt.rejectDrag();
		FileDrop.log(log, decryptString(""));
	}

	/**
	 * Same XOR scheme as the other listeners, using this class's own five keys cycled by index
	 * modulo 5.
	 */
	private static String decryptString(final String encrypted) {
		final char[] data = encrypted.toCharArray();
		for (int i = 0, size = data.length; i < size; i++) {
			int key;
			switch (i % 5) {
			case 0:
				key = 50;
				break;
			case 1:
				key = 68;
				break;
			case 2:
				key = 67;
				break;
			case 3:
				key = 115;
				break;
			default:
				key = 48;
			}
			data[i] ^= key;
		}
		return new String(data);
	}
} // end DropTargetListener
