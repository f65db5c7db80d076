/*
 * Runnable that starts a transfer from an UploadUI while a wait cursor is shown. It hides the file
 * dialog if it is showing, syncs the file list, applies the transfer state and prepares the
 * transfer. It then shows the progress frame if that is allowed, and starts the transfer through
 * that frame.
 */
package quadazo.transfer.gui;

import java.awt.Cursor;

/**
 * Task that hides the file dialog and starts the transfer
 * 
 */
final class UploadTask implements Runnable {
	final UploadUI uploadUI;

	UploadTask(final UploadUI uploadUI) {
		this.uploadUI = uploadUI;
	}

	public void run() {
		uploadUI.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

		try {
			if (uploadUI.fileDialog.isShowing()) {
				uploadUI.fileDialog.setVisible(false);
			} // end if

			uploadUI.syncFileList();
			uploadUI.applyTransferState();
			uploadUI.getTransfer().prepare();

			if (uploadUI.getIsAllowedToShowTransferStatus()) {
				UploadUI.getProgressFrame(uploadUI).setVisible(true);
			} // end if showing progress is allowed

			// startTransfer runs whether or not status display is allowed; that setting only
			// controls whether the frame is visible.
			UploadUI.getProgressFrame(uploadUI).startTransfer();
		} catch (final Exception uploadThreadStartExc) {
			// Any exception from these steps is logged and not rethrown.
			uploadUI.logError(decryptString(""),
					uploadThreadStartExc);
		} finally {
			// The cursor is reset whether the start succeeded or failed.
			uploadUI.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
		}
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
				key = 26;
				break;
			case 1:
				key = 37;
				break;
			case 2:
				key = 120;
				break;
			case 3:
				key = 68;
				break;
			default:
				key = 127;
			}
			data[i] ^= key;
		}
		return new String(data);
	}
}
