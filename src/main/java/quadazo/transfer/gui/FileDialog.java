/*
 * Declares the chooser used to pick files for upload. Callers set its directory, mask, filters,
 * icons, owner and single, multiple or directory selection, and register ActionListeners. The
 * choice is read back through getSelectedFile, getSelectedFiles and getDirectory.
 */
package quadazo.transfer.gui;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Image;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Interface for file choser component used during file upload
 *  
 */
public interface FileDialog {
	
	public void setDirectorySelection(boolean bEnable);

	public void setDirectory(final String directory);

	public void setFileMask(final String mask);

	public void setFileIcons(final Hashtable fileIcons);

	public void setFileName(final String fileName);

	public void setFilters(final Vector fileList);

	/**
	 * setTitle, setVisible, setCursor, isShowing, toFront, dispose and setIconImage match
	 * java.awt.Frame's own signatures, so an implementation extending Frame or JFrame inherits
	 * them.
	 */
	public void setTitle(String text);
	public void setVisible(boolean visibility);
	
	public String getDirectory();
	
	public void setCursor (Cursor cursor);
	
	public boolean isShowing ();

	public void toFront ();
	
	public void addActionListener(final ActionListener handler);
	
	public String[] getSelectedFiles();

	public String getSelectedFile();

	 public void setFiles(final File[] files);
	 
	 public void removeActionListener(final ActionListener handler);
	 
	 public void setMultipleSelection(boolean enableMulti);
	 
	 public void setDisplayFloppies(boolean enable);
	 
	 public void setDisplayADrive(boolean enable);
	 
	 public void dispose();
	 
	 public void setIconImage(final Image icon);
	 
	 public void setOwnerComponent(final Component parent);
}
