/*
 * Side panel for a file dialog that previews the selected image. It listens for property changes.
 * A newly selected file whose lowercased path ends in .gif, .jpg, .png or .bmp goes to an
 * ImagePreview, while any other file or no file clears the preview. A null or multi-file selection
 * also clears it. Errors from the preview are ignored and leave it unchanged.
 */
package quadazo.transfer.gui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;

final class ImagePreviewPanel extends JPanel implements PropertyChangeListener
{
    private ImagePreview preview;

    public ImagePreviewPanel(GisFileDialogFrameSwing dialog)
    {
        JLabel title = new JLabel("Image Preview", JLabel.CENTER);
        // Fixed width of 175 px; a height of 0 leaves the vertical size to the containing layout.
        setPreferredSize(new Dimension(175, 0));
        setBorder(BorderFactory.createEtchedBorder());
        setLayout(new BorderLayout());
        preview = new ImagePreview(dialog);
        title.setBorder(BorderFactory.createEtchedBorder());
        add(title, "North");
        add(preview, "Center");
    }

    public final void propertyChange(PropertyChangeEvent e)
    {
        if (e.getPropertyName().equals("SelectedFileChangedProperty"))
        {
            File file;
            if ((file = (File) e.getNewValue()) != null)
            {
                String path = file.getAbsolutePath().toLowerCase();
                if (!path.endsWith(".gif") && !path.endsWith(".jpg") && !path.endsWith(".png") && !path.endsWith(".bmp"))
                {
                    clearPreview();
                } else {
                    try
                    {
                        preview.showImage(file);
                        repaint();
                    } catch (Exception ex) {}
                }
            } else
            {
                clearPreview();
            }
        }
        File[] fileArray;
        // A single-file array leaves the current preview in place.
        if (e.getPropertyName().equals("SelectedFilesChangedProperty") && ((fileArray = (File[]) e.getNewValue()) == null || fileArray.length > 1))
        {
            clearPreview();
        }
    }

    private void clearPreview()
    {
        try
        {
            preview.clearImage();
            repaint();
        } catch (Exception ex) {}
    }
}
