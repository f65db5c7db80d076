/*
 * Progress bar holding a value within a min..max range plus an extent. Every state change goes
 * through applyState, which clamps the numbers, stores them and repaints only when something
 * changed; paint then derives the fill fraction from value, min and max and draws evenly spaced
 * ticks up to it with a rounded percentage on top.
 */
package quadazo.transfer.util;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;

/*
 * Progress bar that draws filled ticks and a percentage label.
 */
public final class ProgressBar extends Canvas {

	private int value, extent, min, max, percent;
	/**
	 * Static, so every bar shares the same 5-pixel ticks with 1-pixel gaps.
	 */
	private static int tickWidth = 5;
	private static int tickGap = 1;

	private boolean adjusting = false;
	private String text;

	private Color plainTextColor;
	private Color filledTextColor;
	
	private static final long serialVersionUID = 1L;

	public ProgressBar() {
		plainTextColor = new java.awt.Color(102, 102, 153);
		filledTextColor = new java.awt.Color(102, 102, 153);
		reset();
		setSize(100, 20);
	}

	public ProgressBar(int newValue, int newExtent, int newMin, int newMax) {
		plainTextColor = Color.red;
		filledTextColor = Color.red;
		applyState(newValue, newExtent, newMin, newMax, false);
		setSize(100, 20);
	}

	private static Insets getBorderInsets() {
		return new Insets(1, 1, 1, 1);
	}

	public final int getMaximum() {
		return max;
	}

	/**
	 * Computes (value - min) / (max - min) in floating point: value 30 in range 0..120 gives 0.25.
	 * When max equals min the division yields NaN or infinity rather than throwing.
	 */
	public final double getFraction() {
		long l = max - min;
		double d = value;
		return (d - min) / l;
	}

	public final void reset() {
		value = 0;
		extent = 0;
		min = 0;
		max = 1;
		adjusting = false;
		percent = 0;
		text = null;
	}

	public final void paint(Graphics g) {
		super.paint(g);

		Rectangle r = getBounds();
		int w = r.width;
		int h = r.height;
		Insets border = getBorderInsets();
		int x = 0 + border.left;
		int y = 0 + border.top;
		w -= border.right + x;
		h -= border.bottom + y;

		g.setColor(Color.white);
		g.fill3DRect(0, 0, r.width, r.height, false);
		g.setColor(Color.black);
		g.draw3DRect(0, 0, r.width, r.height, false);
		// Draw Bars in Blue

		g.setColor(new java.awt.Color(0, 0, 128));
		int tickSpacing = tickWidth + tickGap;
		Dimension dim = getBounds().getSize();
		border = getBorderInsets();
		x = 0 + border.left;
		w = dim.width - (border.right + x);

		// Tick example: a 100-pixel bar gives w = 98; at fraction 0.5 lastFilledPos is 49 and
		// lastTickStart 44, so ticks start at 2, 8, ..., 44, eight in all, each ending before the
		// filled edge.
		int lastFilledPos = (int) Math.round(w * getFraction());
		int lastTickStart = lastFilledPos - tickWidth;
		// We know what the last and the current tick's starting position will be.
		// So, provided we've enough width let's begin drawing the ticks...
		int tickX = x + tickGap;
		while (tickX <= lastTickStart) {
			g.fillRect(tickX, 2, tickWidth, r.height - 4);
			tickX += tickSpacing;
		}

		// The label is recomputed from getFraction rather than read from the percent field.
		int percentage = (int) Math.round(100 * getFraction());
		String perStr = new String(String.valueOf(percentage) + "%");
		g.setFont(getFont());
		FontMetrics fontMetrics = this.getFontMetrics(this.getFont());
		int textWidth = fontMetrics.stringWidth(perStr);
		int ascent = fontMetrics.getAscent();
		int descent = fontMetrics.getDescent();
		Point pt = new Point(x + Math.round(w / 2 - textWidth / 2), 2
				+ fontMetrics.getHeight() - Math.round(descent / 2));
		// Save clipping region (so we can reset it back when we're done)
		Rectangle savedClip = g.getClipBounds();

		//Paint outside filled area in perStrPlainColor
		g.setColor(this.plainTextColor);
		g.drawString(perStr, pt.x, pt.y);

		// Paint inside filled area in perStrFilledColor
		g.setColor(this.filledTextColor);
		// The second drawing is clipped to the area starting just past lastFilledPos, then the
		// saved clip is restored.
		g.setClip(lastFilledPos + border.left, 2, w, h);
		g.drawString(perStr, pt.x, pt.y);

		// Restore clipping region to the one we saved above
		g.setClip(savedClip.x, savedClip.y, savedClip.width, savedClip.height);
	}

	/**
	 * Sets the maximum and pulls min, value and extent down so they stay within it.
	 */
	public final void setMaximum(int newMax) {
		int newMin = Math.min(newMax, min);
		int newValue = Math.min(newMax, value);
		// With newMax 10, value 8 and extent 5, value stays 8 and extent shrinks to 2.
		int newExtent = Math.min(newMax - newValue, extent);
		applyState(newValue, newExtent, newMin, newMax, adjusting);
	}

	/**
	 * Clamps in a fixed order: min is pulled down to max, max is raised to value, min is lowered
	 * to value, then extent is trimmed to fit and floored at zero. Example: value 15 with range
	 * 0..10 raises max to 15 rather than lowering value.
	 */
	private void applyState(int newValue, int newExtent, int newMin, int newMax, boolean newAdjusting) {
		if (newMin > newMax) {
			newMin = newMax;
		}

		if (newValue > newMax) {
			newMax = newValue;
		}

		if (newValue < newMin) {
			newMin = newValue;
		}

		if (newValue + newExtent > newMax) {
			newExtent = newMax - newValue;
		}

		if (newExtent < 0) {
			newExtent = 0;
		}

		boolean changed = !(newValue == this.value && newExtent == this.extent && newMin == this.min && newMax == this.max && newAdjusting == this.adjusting);

		if (changed) {
			this.value = newValue;
			this.extent = newExtent;
			this.min = newMin;
			this.max = newMax;
			this.adjusting = newAdjusting;

			int range = max - min;
			int newPercent = 0;

			if (range > 0) {
				// Integer percentage of value over the range: value 3 with range 0..4 gives 75.
				newPercent = (100 * value) / range;
			}

			if (newPercent != percent) {
				percent = newPercent;
			}

			repaint();
		}
	}

	public final void setValue(int requested) {
		// Raises the request to min, then caps it so value + extent fits under max: with 0..100
		// and extent 10, 95 becomes 90 and -5 becomes 0.
		int clamped = Math.max(requested, min);

		if (clamped + extent > max) {
			clamped = max - extent;
		}

		applyState(clamped, extent, min, max, adjusting);
	}

	public final String toString() {
		String s = "value=" + value + ", extent=" + extent + ", min=" + min
				+ ", max=" + max + ", adj=" + adjusting;
		return getClass().getName() + "[" + s + "]";
	}

}
