package quadazo.transfer.gui;

import java.security.PrivilegedAction;

import javax.swing.SwingUtilities;

/**
 * Privileged action that pushes a worker task on to the AWT event thread.
 * 
 */
final class PrivilegedInvokeLater implements PrivilegedAction {
	private final FileSelectionPanel worker;
	final FileUploadHelper uploadHelper;

	PrivilegedInvokeLater(final FileUploadHelper uploadHelper,
			final FileSelectionPanel worker) {
		this.uploadHelper = uploadHelper;
		this.worker = worker;
	}

	public Object run() {
		
		SwingUtilities.invokeLater(new DeferredWorkerRun(this, worker));
		return null;
	}
}
