package quadazo.transfer.gui;

import java.security.PrivilegedAction;

/** 
 * <p>Privileged action that passes a path to the worker and keeps the result.
 * </p>
 * 
 */
final class PrivilegedFileWrite implements PrivilegedAction {
	private final boolean[] results;
	private final String fileName;
	private final FileSelectionPanel worker;
	private final boolean overwrite;
	final FileUploadHelper uploadHelper;

	PrivilegedFileWrite(final FileUploadHelper uploadHelper,
			final boolean[] results, final FileSelectionPanel worker,
			final String fileName, final boolean overwrite) {
		this.uploadHelper = uploadHelper;
		this.results = results;
		this.worker = worker;
		this.fileName = fileName;
		this.overwrite = overwrite;
	}

	public Object run() {
		// the worker's answer is handed back to the caller through the array
		results[0] = worker.addPath(fileName, overwrite);
		return null;
	}
}
