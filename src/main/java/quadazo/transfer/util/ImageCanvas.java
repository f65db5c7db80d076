/*
 * Canvas that waits for its image, takes the image's size as its own, and on each paint draws the
 * image centred in whatever size it has now; update skips the background clear.
 */
package quadazo.transfer.util;

import java.awt.Canvas;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;

/**
 * Canvas that paints a single image centred in its area.
 */
public final class ImageCanvas extends Canvas {
	
	private static final long serialVersionUID = 1L;
	private Image image;
	private String caption = null;

	/*
	 * Contructor
	 */
	public ImageCanvas(Image i) {
		image = i;

		if (i != null) {
			AppResources.waitForImage(i, this);
			setSize(i.getWidth(this), i.getHeight(this));
		}
	}

	public final void paint(Graphics g) {
		Dimension size = getSize();
		FontMetrics f = g.getFontMetrics();
		int iw = 0, ih = 0;
		int iTotalheight = size.height;
		int lh = f.getHeight();
		int descent = f.getMaxDescent();

		if (image != null) {
			iw = image.getWidth(this);
			ih = image.getHeight(this);
		}

		// Centring example: a 100x60 canvas with a 40x20 image draws it at (30, 20); a null image
		// draws nothing.
		int imageX = (size.width - iw) / 2;
		int imageY = (size.height - ih) / 2;

		if (image != null) {
			g.drawImage(image, imageX, imageY, this);
		}
	}

	public final void update(Graphics g) {
		paint(g);
	}
}
