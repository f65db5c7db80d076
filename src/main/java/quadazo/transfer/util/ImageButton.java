/*
 * Push button that draws a bevelled 3D border around an optional image and a text label, and
 * reports clicks as ActionEvents. It listens to its own mouse events: a press sets the pressed
 * flag and repaints sunken, leaving the component cancels it, and a release while still pressed
 * repaints raised and passes an ActionEvent carrying the label to every registered listener
 * through processEvent. Its size is computed once from the image and label and then cached.
 */
package quadazo.transfer.util;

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

public final class ImageButton extends Canvas implements MouseListener {
	
	private static final long serialVersionUID = 1L;
	private Image image;
	private String label;
	private boolean pressed = false;
	private boolean showBorder = true;
	/**
	 * Filled lazily by getMinimumSize and replaced by setSize; once set it is never recomputed, so
	 * a later font or image change does not resize the button.
	 */
	private Dimension cachedSize;
	private transient Vector listeners;

	/*
	 * Constructor
	 */
	public ImageButton(Image i) {
		this(i, "");
	}

	public ImageButton(Image i, String l) {
		image = i;
		label = l;
		cachedSize = null;
		setBackground(Color.lightGray);

		if (i != null) {
			AppResources.waitForImage(i, this);
		}

		setFont(new Font("Sans Serif", Font.PLAIN, 12));
		listeners = new Vector();
		addMouseListener(this);
	}

	/*
	 * public methods
	 */
	public final synchronized void addActionListener(ActionListener a) {
		listeners.addElement(a);
	}

	public final String getLabel() {
		return label;
	}

	public final Dimension getMinimumSize() {
		if (cachedSize == null) {
			cachedSize = new Dimension(0, 0);

			if (image != null) {
				// Six pixels of padding around the image: a 16x16 image gives 22x22.
				cachedSize.width = image.getWidth(this) + 6;
				cachedSize.height = image.getHeight(this) + 6;
			}

			if (label.length() > 0) {
				FontMetrics f = getFontMetrics(getFont());
				// The label adds the width of "X" + label + "X", one X-width of margin on each
				// side; the height becomes the text height plus six if that is taller than the
				// image part.
				cachedSize.width += f.stringWidth("X" + label + "X");

				if ((f.getHeight() + 6) > cachedSize.height) {
					cachedSize.height = f.getHeight() + 6;
				}
			}

			// setSize stores this same object back into cachedSize before resizing the component.
			setSize(cachedSize);
		}

		return cachedSize;
	}

	public final Dimension getPreferredSize() {
		return getMinimumSize();
	}

	public final void mouseClicked(MouseEvent m) {
		//Not used
	}

	public final void mouseEntered(MouseEvent m) {
		pressed = false;
	}

	public final void mouseExited(MouseEvent m) {
		if (pressed) {
			pressed = false;
			repaint();
		}
	}

	public final void mousePressed(MouseEvent m) {
		pressed = true;
		repaint();
	}

	/**
	 * A release only fires if the press was not cancelled by leaving the button, and the raised
	 * state is painted directly through getGraphics so it is drawn before any listener code runs.
	 */
	public final void mouseReleased(MouseEvent m) {
		if (pressed) {
			pressed = false;
			Graphics g = getGraphics();
			paint(g);
			g.dispose();
			// The ActionEvent is handed straight to processEvent on this thread instead of being
			// posted to the event queue.
			processEvent(new ActionEvent(this, ActionEvent.ACTION_PERFORMED,
					label));
		}
	}

	public final void paint(Graphics g) {
		Dimension size = getSize();
		FontMetrics f = g.getFontMetrics();
		int iw = 0;
		int ih = 0;
		int width = 0;
		int height = 0;
		int textY = 0;
		int imageX = 0;
		int imageY = 0;

		if (image != null) {
			iw = image.getWidth(this);
			ih = image.getHeight(this);
		}

		if (label.length() > 0) {
			width = iw + f.stringWidth(label) + 8;
		} else {
			width = iw;
		}

		height = ih;
		// Centres the image-plus-label block: a 100-wide button with a 16-wide image and 40-wide
		// label gives width 64 and imageX 18, so the label starts at 18 + 16 + 4 = 38.
		imageX = (size.width - width) / 2;
		imageY = (size.height - height) / 2;
		// Baseline that centres one text line vertically: half of the height plus the line height,
		// less the maximum descent.
		textY = ((size.height + f.getHeight()) / 2) - f.getMaxDescent();

		//Erase area of the button
		g.setColor(getBackground());
		g.fillRect(1, 1, size.width - 2, size.height - 2);

		//Raised case:
		if ((pressed == false) && (showBorder)) {

			//White upper and left edges
			g.setColor(Color.white);
			g.drawLine(0, 0, size.width - 1, 0);
			g.drawLine(0, 0, 0, size.height - 1);

			//Black lower and right edged
			g.setColor(Color.black);
			g.drawLine(0, size.height - 1, size.width - 1, size.height - 1);
			g.drawLine(size.width - 1, size.height - 1, size.width - 1, 0);

			//Gray lower and right edges
			g.setColor(Color.gray);
			g.drawLine(1, size.height - 2, size.width - 2, size.height - 2);
			g.drawLine(size.width - 2, size.height - 2, size.width - 2, 1);

			//Paint the clipped image and label
			g.clipRect(2, 2, size.width - 4, size.height - 4);

			if (image != null) {
				if (label.length() > 0) {
					g.drawImage(image, 4, imageY, this);
				} else {
					g.drawImage(image, imageX, imageY, this);
				}
			}

			if (label.length() > 0) {
				g.setColor(isEnabled() ? getForeground()
						: SystemColor.textInactiveText);
				g.drawString(label, imageX + iw + 4, textY);
			}
		} else
		//Pressed or borderless case
		{
			//Black upper and left edges
			g.setColor(Color.black);
			g.drawLine(0, 0, size.width - 1, 0);
			g.drawLine(0, 0, 0, size.height - 1);

			//Gray upper and left edges under black line
			g.setColor(Color.gray);
			g.drawLine(1, 1, size.width - 2, 1);
			g.drawLine(1, 1, 1, size.height - 2);

			//Light gray lower and right edges
			g.setColor(Color.lightGray);
			g.drawLine(1, size.height - 2, size.width - 2, size.height - 2);
			g.drawLine(size.width - 2, size.height - 2, size.width - 2, 1);

			//White lower and right edges
			g.setColor(Color.white);
			g.drawLine(0, size.height - 1, size.width - 1, size.height - 1);
			g.drawLine(size.width - 1, size.height - 1, size.width - 1, 0);

			//Paint clipped image and label
			g.clipRect(2, 2, size.width - 4, size.height - 4);

			if (image != null) {
				if (label.length() > 0) {
					// The sunken look shifts the image and label two pixels right and down
					// compared with the raised drawing.
					g.drawImage(image, 6, imageY + 2, this);
				} else {
					g.drawImage(image, imageX + 2, imageY + 2, this);
				}
			}

			if (label.length() > 0) {
				g.setColor(isEnabled() ? getForeground()
						: SystemColor.textInactiveText);
				g.drawString(label, imageX + iw + 6, textY + 2);
			}
		}
	}

	protected final void processEvent(AWTEvent e) {
		if (e instanceof ActionEvent) {
			ActionEvent a = (ActionEvent) e;
			// Iterates over a copy so listeners added or removed during dispatch do not disturb
			// the loop; other events take the normal AWT path.
			Vector l = (Vector) listeners.clone();

			for (int i = 0; i < l.size(); i++)
				((ActionListener) l.elementAt(i)).actionPerformed(a);
		} else {
			super.processEvent(e);
		}
	}

	public final synchronized void removeActionListener(ActionListener a) {
		if (listeners.contains(a)) {
			listeners.removeElement(a);
		}
	}

	public final void setEnabled(boolean b) {
		super.setEnabled(b);
		repaint();
	}

	public final void setShowBorder(boolean b) {
		showBorder = b;
		pressed = false;

		Graphics g = getGraphics();
		if (g != null) {
			paint(g);
			g.dispose();
		}
	}

	public final void setSize(Dimension d) {
		if (d != null) {
			cachedSize = d;
		}

		super.setSize(d);
	}

	/**
	 * Paints without the background clear that Component.update performs; paint erases the inside
	 * itself.
	 */
	public final void update(Graphics g) {
		paint(g);
	}
}
