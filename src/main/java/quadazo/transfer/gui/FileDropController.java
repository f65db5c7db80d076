package quadazo.transfer.gui;

/**
 * General controller interface for file chooser dialog interaction 
 * 
 */
public interface FileDropController {
	/**
	 * @param panel handle to the dialog hosting the files
	 * @param path file system path
	 * @param isMulti flag passed along with the path
	 * @return 'true' if the path is to be accepted
	 */
	public abstract boolean shouldAcceptDrop(final FileSelectionPanel panel,
			final String path, final boolean isMulti);

	/**
	 * @param panel handle to the dialog hosting the files
	 */
	public abstract void onFilesSelected(final FileSelectionPanel panel);

}
