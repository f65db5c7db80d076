package quadazo.transfer.gui;

import java.security.AccessController;

/**
 * Runs the file list actions a page's script asks for with the applet's own permissions.
 */
public class FileUploadHelper {
	public final boolean addFile(FileSelectionPanel panel, String path, boolean scrollToTop) {
		// The action is handed this one-element array to store its result; element 0 stays false
		// unless the action sets it.
		boolean[] results = new boolean[1];
		AccessController.doPrivileged(new PrivilegedFileWrite(this, results, panel, path, scrollToTop));
		return results[0];
	}

	public final void showChooser(FileSelectionPanel panel) {
		AccessController.doPrivileged(new PrivilegedInvokeLater(this, panel));
	}
}
