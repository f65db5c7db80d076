package quadazo.transfer.gui;

import java.awt.Graphics;
import java.awt.Image;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.swing.JComponent;

/**
 * Paints a thumbnail of an image file, scaled down to fit the preview area with its proportions
 * kept, for the file dialog's preview panel.
 */
final class ImagePreview extends JComponent
{
    private static final long serialVersionUID = 1L;
    private Image image;

    public ImagePreview(GisFileDialogFrameSwing dialog)
    {
    }

    /**
     * An I/O failure propagates and keeps the previous image. For a format ImageIO cannot read it
     * stores null, which blanks the area.
     */
    public final void showImage(File file) throws IOException
    {
        image = ImageIO.read(file);
        repaint();
    }

    public final void clearImage()
    {
        image = null;
        repaint();
    }

    @Override
    protected final void paintComponent(Graphics g)
    {
        if (image == null)
        {
            return;
        }
        // An 800x600 image in a 175x150 area scales by min(0.219, 0.25), giving 175x131, centred.
        int width = image.getWidth(this);
        int height = image.getHeight(this);
        // Only larger images are scaled, by the factor that fits both sides into the area.
        double scale = Math.min(1.0d, Math.min((double) getWidth() / width, (double) getHeight() / height));
        int w = (int) (width * scale);
        int h = (int) (height * scale);
        g.drawImage(image, (getWidth() - w) / 2, (getHeight() - h) / 2, w, h, this);
    }
}
