package quadazo.transfer.gui;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Image;
import java.awt.event.ActionListener;
import java.util.Vector;

/**
 * Operations a file dialog of the download applet offers to the code that drives it: directory,
 * file name and filters, selection modes, drive display, and listener registration.
 */
public interface TransferWindow
{
    public void setOwnerComponent(Component component);

    public void setDirectorySelection(boolean enabled);

    public void setDirectory(String directory);

    public void setFileName(String fileName);

    public void setDirectoriesOnly(boolean directoriesOnly);

    /**
     * The vector holds the filters to offer.
     */
    public void setFilters(Vector filters);

    public void setMultipleSelection(boolean enabled);

    public void setTitle(String title);

    public void setVisible(boolean visible);

    public String getDirectory();

    public void setCursor(Cursor cursor);

    public boolean isShowing();

    public void toFront();

    public void addActionListener(ActionListener listener);

    public String getSelectedFile();

    public void removeActionListener(ActionListener listener);

    public void setDisplayFloppies(boolean enable);

    public void setDisplayADrive(boolean enable);

    public void dispose();

    public void setIconImage(Image image);
}
