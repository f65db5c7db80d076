package quadazo.transfer.gui;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Image;
import java.awt.event.ActionListener;
import java.util.Vector;

/**
 * Operations a transfer dialog offers to the code that drives it: status and footer text, the file
 * list, button and cancel state, modality, and listener registration.
 */
public interface TransferWindow
{
    public void addComponent(Component component);

    public void setButtonsEnabled(boolean enabled);

    public void setStatusText(String text);

    public void setFooterText(String text);

    public void setCancelable(boolean cancelable);

    /**
     * The vector holds the files to show.
     */
    public void setFileList(Vector files);

    public void setModal(boolean modal);

    public void setTitle(String title);

    public void setVisible(boolean visible);

    public String getCaption();

    public void setCursor(Cursor cursor);

    public boolean isShowing();

    public void toFront();

    public void addActionListener(ActionListener listener);

    public String getFooterText();

    public void removeActionListener(ActionListener listener);

    /**
     * Switches the pause control on or off.
     */
    public void setPauseEnabled(boolean enable);

    public void setResizableFlag(boolean resizable);

    public void dispose();

    public void setIconImage(Image image);
}
