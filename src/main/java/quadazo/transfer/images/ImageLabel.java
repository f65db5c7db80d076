/*
 * Canvas that shows an image with optional black text to its right, with the pair centred in the
 * component. The constructor sizes the canvas to the image after waiting on ImageCache, and
 * setText replaces the text and repaints.
 */
package quadazo.transfer.images;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;

public class ImageLabel extends Canvas {
	private static final long serialVersionUID = 1L;
	private Image image;
	private String text;

	public ImageLabel(Image pImage) {
		text = null;
		image = pImage;
		if (pImage != null) {
			ImageCache.waitForImage(pImage, this);
			setSize(pImage.getWidth(this), pImage.getHeight(this));
		}
	}

	public ImageLabel(Image pImage, String pStrText) {
		this(pImage);
		text = pStrText;
	}

	public void setText(String pStrText) {
		text = pStrText;
		repaint();
	}

	public void paint(Graphics g) {
		Dimension _Size = getSize();
		FontMetrics _FontMetrics = g.getFontMetrics();
		int _imageWidth = 0;
		int _imageHeight = 0;
		int IMAGE_TO_TEXT = 8;
		int _text_start_y = (_Size.height + _FontMetrics.getHeight()) / 2 - _FontMetrics.getMaxDescent();
		if (image != null) {
			_imageWidth = image.getWidth(this);
			_imageHeight = image.getHeight(this);
		}
		int _text_width = 0;
		if (text != null) {
			_text_width = _FontMetrics.stringWidth(text);
			_text_width = _text_width + IMAGE_TO_TEXT;
		}
		// Centring counts the text width plus an 8-pixel gap, but the text is drawn only 4 pixels
		// after the image; for example, width 100, image 20 and text 40 give a start x of
		// (100-68)/2 = 16 and put the text at x = 40.
		int _image_start_x = (_Size.width - (_imageWidth + _text_width)) / 2;
		int _image_start_y = (_Size.height - _imageHeight) / 2;
		if (image != null)
			if (text != null) {
				g.drawImage(image, _image_start_x, _image_start_y, this);

				if (ImageCache.flag != 0) {
					g.drawImage(image, _image_start_x, _image_start_y, this);
				}
			} else {
				g.drawImage(image, _image_start_x, _image_start_y, this);
			}
		if (text != null) {
			g.setColor(Color.black);
			g.drawString(text, (_image_start_x + _imageWidth) + 4, _text_start_y);
		}
	}

	public void update(Graphics g) {
		paint(g);
	}
}
