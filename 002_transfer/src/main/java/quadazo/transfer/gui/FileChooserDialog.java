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
public interface FileChooserDialog {
	
	public void setButtonsEnabled(boolean bEnable);

	public void setStatusText(final String status);

	public void setMessage(final String message);

	public void setProgressVisible(boolean isAllowedToShowTransferProgress) ;

	public void setFormFields(final Hashtable customFormFields);

	public void setFooterText(final String footer);

	public void setFileList(final Vector fileList);

	public void setCancelEnabled(final boolean enable);
	
	public void setTitle(String text);
	public void setVisible(boolean visibility);
	
	public String getDirectory();
	
	public void setCursor (Cursor cursor);
	
	public boolean isShowing ();

	public void toFront ();
	
	public void addOkListener(final ActionListener handler);
	
	public String[] getSelectedFileNames();

	 public void setSelectedFiles(final File[] files);
	 
	 public String getCurrentDirectory();
	 
	 public void addCancelListener(final ActionListener handler);
	 
	 public void setMultiSelection(boolean enableMulti);
	 
	 public void setAlwaysOnTop(boolean enable);
	 
	 public void dispose();
	 
	 public void setIconImage(final Image icon);
	 
	 public void setParentComponent(final Component parent);
}
