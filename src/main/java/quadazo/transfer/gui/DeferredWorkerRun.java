package quadazo.transfer.gui;

/**
 * Deferred worker step, queued on the event thread by
 * {@link PrivilegedInvokeLater}.
 * 
 */
final class DeferredWorkerRun implements Runnable {
	private final FileSelectionPanel worker;
	final PrivilegedInvokeLater parent;

	DeferredWorkerRun(final PrivilegedInvokeLater parent, final FileSelectionPanel worker) {
		this.parent = parent;
		this.worker = worker;
	}

	public void run() {
		worker.showChooser();
	}
}
