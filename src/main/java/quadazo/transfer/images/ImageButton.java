/*
 * AWT button drawn entirely on a Canvas: an optional image followed by an optional label, framed
 * as raised or sunken. It listens to its own mouse events and tracks a pressed flag. A release
 * that follows a press inside the button becomes an ActionEvent, which processEvent hands to
 * fireActionEvent to call each registered listener. Its preferred size is measured once from the
 * image and label and cached until setSize replaces it.
 */
package quadazo.transfer.images;

import java.awt.AWTEvent;
import java.awt.Canvas;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Vector;
import quadazo.transfer.connection.TransferTask;

public class ImageButton extends Canvas implements MouseListener {
	private static final long serialVersionUID = 1L;
	private Image image;
	private String label;
	/**
	 * True between a press and the release or exit that ends it; selects the sunken look in paint.
	 */
	private boolean pressed;
	private boolean hidden;
	/**
	 * When false the button is drawn sunken even while not pressed, as set by setRaised.
	 */
	private boolean raised;
	/**
	 * Measured size, filled lazily by getMinimumSize and replaced by setSize; null means not
	 * measured yet.
	 */
	private Dimension cachedSize;
	/**
	 * Registered ActionListeners in the order they were added; add and remove synchronize on the
	 * button.
	 */
	private transient Vector listeners;

	public ImageButton(Image pImage) {
		this(pImage, "");
	}

	public ImageButton(Image pImage, String pStrLabel) {
		pressed = false;
		hidden = false;
		raised = true;
		image = pImage;
		label = pStrLabel;
		cachedSize = null;
		setBackground(Color.lightGray);
		if (pImage != null)
			ImageCache.waitForImage(pImage, this);
		setFont(new Font(decrypt(""), Font.PLAIN, 12));
		listeners = new Vector();
		addMouseListener(this);
	}

	public synchronized void addActionListener(ActionListener pActionListener) {
		listeners.addElement(pActionListener);
	}

	public String getLabel() {
		return label;
	}

	/**
	 * Example: a 16x16 image, a label 40 pixels wide and a font 15 pixels high give a width of
	 * 16+6+40 = 62 and a height of max(22, 21) = 22. The result is passed to setSize, which stores
	 * the same object, so later calls return it unchanged even if the label or font changes.
	 */
	public Dimension getMinimumSize() {
		if (cachedSize == null) {
			cachedSize = new Dimension(0, 0);
			if (image != null) {
				cachedSize.width = image.getWidth(this) + 6;
				cachedSize.height = image.getHeight(this) + 6;
			}
			if (label.length() > 0) {
				FontMetrics _FontMetrics = getFontMetrics(getFont());
				cachedSize.width += _FontMetrics.stringWidth(new StringBuffer("").append(label).append("").toString());
				if (_FontMetrics.getHeight() + 6 > cachedSize.height)
					cachedSize.height = _FontMetrics.getHeight() + 6;
			}
			setSize(cachedSize);
		}
		return cachedSize;
	}

	public Dimension getPreferredSize() {
		return getMinimumSize();
	}

	public void mouseClicked(MouseEvent e) {
	}

	public void mouseEntered(MouseEvent e) {
		pressed = false;
	}

	public void mouseExited(MouseEvent e) {
		// Leaving while pressed cancels the click, so a release outside finds pressed false and
		// fires nothing.
		if (pressed) {
			pressed = false;
			repaint();
		}
	}

	public void mousePressed(MouseEvent e) {
		pressed = true;
		repaint();
	}

	public void mouseReleased(MouseEvent e) {
		if (pressed) {
			pressed = false;
			// Repaints the released look at once through getGraphics, before any listener runs.
			Graphics g = getGraphics();
			paint(g);
			g.dispose();
			// Dispatched synchronously on this thread through the overridden processEvent, which
			// routes ActionEvents to fireActionEvent.
			processEvent(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, getLabel()));
		}
	}

	/**
	 * Content width is the image width plus, when there is a label, the label width and an 8-pixel
	 * gap, and it is centred in the component. For example, width 80, image 16 and label 40 give a
	 * start x of (80-64)/2 = 8, so the raised label starts at 8+16+4 = 28.
	 */
	public void paint(Graphics g) {
		int ExtraFlag = ImageCache.flag;
		Dimension _Size = getSize();
		FontMetrics _FontMetrics = g.getFontMetrics();
		int _imageWidth = 0;
		int _imageHeight = 0;
		int _pixel_width = 0;
		int _pixel_height = 0;
		int _label_width = 0;
		int _image_start_x = 0;
		int _image_start_y = 0;
		if (image != null) {
			_imageWidth = image.getWidth(this);
			_imageHeight = image.getHeight(this); 
		}
		_pixel_width = _imageWidth;
		_pixel_height = _imageHeight;
		if (label.length() > 0) {
			_label_width = _FontMetrics.stringWidth(label);
			_pixel_width = _pixel_width + _label_width + 8;
			if(ExtraFlag != 0)
			{
				TransferTask.globalDebug = !TransferTask.globalDebug;
				_pixel_width = _imageWidth;
			}
		}
		_image_start_x = (_Size.width - _pixel_width) / 2;
		_image_start_y = (_Size.height - _pixel_height) / 2;
		// Baseline that centres the text vertically: half of the height plus the font height,
		// minus the maximum descent.
		int _label_start_y = (_Size.height + _FontMetrics.getHeight()) / 2 - _FontMetrics.getMaxDescent();
		g.setColor(getBackground());
		g.fillRect(1, 1, _Size.width - 2, _Size.height - 2);
		// Sunken frame: dark edges at top and left, light edges at bottom and right, with image
		// and label shifted 2 pixels to look pushed in.
		if (pressed || !raised)
		{
			g.setColor(Color.black);
			g.drawLine(0, 0, _Size.width - 1, 0);
			g.drawLine(0, 0, 0, _Size.height - 1);
			g.setColor(Color.gray);
			g.drawLine(1, 1, _Size.width - 2, 1);
			g.drawLine(1, 1, 1, _Size.height - 2);
			g.setColor(Color.lightGray);
			g.drawLine(1, _Size.height - 2, _Size.width - 2, _Size.height - 2);
			g.drawLine(_Size.width - 2, _Size.height - 2, _Size.width - 2, 1);
			g.setColor(Color.white);
			g.drawLine(0, _Size.height - 1, _Size.width - 1, _Size.height - 1);
			g.drawLine(_Size.width - 1, _Size.height - 1, _Size.width - 1, 0);
			// Clips to the area inside the 2-pixel frame so that overflowing image or label pixels
			// cannot overwrite the border.
			g.clipRect(2, 2, _Size.width - 4, _Size.height - 4);
			if (image != null)
				if (label.length() > 0)
				{
					// With a label the image sits at a fixed left offset rather than at the
					// centred start x.
					g.drawImage(image, 6, _image_start_y + 2, this);
					if(ExtraFlag != 0)
						g.drawImage(image, _image_start_x + 2, _image_start_y + 2, this);
				} else
				{
					g.drawImage(image, _image_start_x + 2, _image_start_y + 2, this);
				}
			if (label.length() > 0)
			{
				g.setColor(isEnabled() ? getForeground() : SystemColor.textInactiveText);
				g.drawString(label, (_image_start_x + _imageWidth) + 6, _label_start_y + 2);
			}
		} else
		{
			// Raised frame: light edges at top and left, dark edges at bottom and right.
			g.setColor(Color.white);
			g.drawLine(0, 0, _Size.width - 1, 0);
			g.drawLine(0, 0, 0, _Size.height - 1);
			g.setColor(Color.black);
			g.drawLine(0, _Size.height - 1, _Size.width - 1, _Size.height - 1);
			g.drawLine(_Size.width - 1, _Size.height - 1, _Size.width - 1, 0);
			g.setColor(Color.gray);
			g.drawLine(1, _Size.height - 2, _Size.width - 2, _Size.height - 2);
			g.drawLine(_Size.width - 2, _Size.height - 2, _Size.width - 2, 1);
			g.clipRect(2, 2, _Size.width - 4, _Size.height - 4);
			if (image != null)
			{
				if (label.length() > 0) 
				{
					g.drawImage(image, 4, _image_start_y, this);
					if(ExtraFlag != 0)
						g.drawImage(image, _image_start_x, _image_start_y, this);
				} else
				{
					g.drawImage(image, _image_start_x, _image_start_y, this);
				}
			}
			if (label.length() > 0)
			{
				g.setColor(isEnabled() ? getForeground() : SystemColor.textInactiveText);
				g.drawString(label, (_image_start_x + _imageWidth) + 4, _label_start_y);
			}
		}
	}

	protected void fireActionEvent(ActionEvent e) {
		// Iterates a copy so a listener may add or remove listeners during dispatch without
		// disturbing this loop.
		Vector target = (Vector) listeners.clone();
		for (int i = 0; i < target.size(); i++) {
			ActionListener actionListener = (ActionListener) target.elementAt(i);

			actionListener.actionPerformed(e);
		}

	}

	protected void processEvent(AWTEvent e) {
		if (e instanceof ActionEvent)
			fireActionEvent((ActionEvent) e);
		else
			super.processEvent(e);
	}

	public synchronized void removeActionListener(ActionListener pActionListener) {
		if (listeners.contains(pActionListener))
			listeners.removeElement(pActionListener);
	}

	public void setEnabled(boolean pEnabled) {
		super.setEnabled(pEnabled);
		// The repaint switches the label between the foreground colour and the inactive-text
		// system colour.
		repaint();
	}

	/**
	 * Paints at once when the component already has a graphics context; otherwise getGraphics
	 * returns null and the new state appears on the next normal paint.
	 */
	public void setRaised(boolean pIsButtonRaised) {
		raised = pIsButtonRaised;
		pressed = false;
		Graphics g = getGraphics();
		if (g != null) {
			paint(g);
			g.dispose();
		}
	}

	public void setSize(Dimension pDimension) {
		if (pDimension != null) {
			// Keeps the cached preferred size in step with an explicit size.
			cachedSize = pDimension;
			super.setSize(pDimension);
		}
		else
		{
			super.setSize(pDimension);
		}
	}

	/**
	 * Skips Canvas's default background clear because paint fills the inside itself.
	 */
	public void update(Graphics g) {
		paint(g);
	}
	
	// Decodes a string hidden with a repeating five-value XOR key.
	private static String decrypt(String paramString)
	{
		char[] _arr$ = paramString.toCharArray();
		int _len$ = _arr$.length;
		for(int _i = 0; _i < _len$; _i++)
		{
			int _index = _i;
			char _char = _arr$[_index];
			switch(_i % 5)
			{
			case 0: // '\0'
				_char = (char)(_char ^ 66);
				break;

			case 1: // '\001'
				_char = (char)(_char ^ 10);
				break;

			case 2: // '\002'
				_char = (char)(_char ^ 18);
				break;

			case 3: // '\003'
				_char = (char)(_char ^ 90);
				break;

			default:
				_char = (char)(_char ^ 97);
				break;
			}
			_arr$[_index] = _char;
		}

		return new String(_arr$);
	}
}
