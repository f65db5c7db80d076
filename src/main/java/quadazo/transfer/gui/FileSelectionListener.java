package quadazo.transfer.gui;

import java.io.File;

/**
 * Allows classes to filter drop targets (as in, it allows a particular component
 * to accept file drops or not).
 * 
 */
public interface FileSelectionListener {

	/**
	 * This method is called when a file (or files) is dropped onto a
	 * registered drop target.
	 * 
	 * @param files An array of java.io.File objects
	 */
	public void onFilesDropped(File[] files);

	/**
	 * Returns whether the implementing class is interested in accepting a file
	 * drop.
	 *
	 * @return whether or not the implementing class is accepting the file drop
	 */
	public boolean isAcceptingDrops();
}
