/*
 * Segmented AWT progress bar over a range model. setState, which every setter calls, keeps value,
 * extent, minimum and maximum consistent and repaints only on a real change. paint draws a sunken
 * frame and then dark-blue segments up to a width proportional to
 * (value-minimum)/(maximum-minimum). It finishes with a centred text label, which is the
 * percentage unless customText is set.
 */
package quadazo.transfer.images;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;

public class ProgressBar extends Canvas {
	private static final long serialVersionUID = 1L;
	private int value;
	private int extent;
	private int minimum;
	private int maximum;
	private boolean flagged;
	/**
	 * Integer percent cached by setState and truncated, while getText rounds from getFraction, so
	 * the two can differ by one: 2 of 0..3 gives 66 here and 67 in the text.
	 */
	private int percent;
	/**
	 * Pixel width of each filled segment; segmentGap pixels separate neighbours, so a segment
	 * starts every 6 pixels.
	 */
	protected static int segmentWidth = 5;
	protected static int segmentGap = 1;
	protected String customText;
	protected Color fillColor;
	protected Color highlightColor;

	public ProgressBar() {
		value = 0;
		extent = 0;
		minimum = 0;
		maximum = 100;
		flagged = false;
		fillColor = new Color(102, 102, 153);
		highlightColor = new Color(102, 102, 153);
		// reset sets maximum to 1, overriding the 100 above, so a new default bar has the range
		// 0..1.
		reset();
		setSize(100, 20);
	}

	public ProgressBar(int pValue, int extent, int minimum, int maximum) {
		this.value = 0;
		this.extent = 0;
		this.minimum = 0;
		this.maximum = 100;
		this.flagged = false;
		this.fillColor = Color.red;
		this.highlightColor = Color.red;
		// Rejects inconsistent arguments instead of clamping them as setState does; this
		// constructor neither calls reset nor sets a size.
		if ((maximum < minimum) || (pValue < minimum) || (pValue + extent > maximum)) {
			throw new IllegalArgumentException(decrypt(""));
		}

		this.value = pValue;
		this.extent = extent;
		this.minimum = minimum;
		this.maximum = maximum;
	}

	public int getFillWidth() {
		int _LeftOffset = 0;
		int _RightOffset = 0;
		int _Width = getBounds().getSize().width;
		Insets _Insets = borderInsets();
		// Width inside the left and right insets, scaled by the fraction; width 100 and fraction
		// 0.5 give round(98*0.5) = 49.
		return (int) Math.round((_Width - (_LeftOffset + _Insets.left + (_RightOffset + _Insets.right))) * getFraction());
	}

	public int getPercent() {
		return percent;
	}

	public int getExtent() {
		return extent;
	}

	protected Insets borderInsets() {
		return new Insets(1, 1, 1, 1);
	}

	public int getMaximum() {
		return maximum;
	}

	public int getMinimum() {
		return minimum;
	}

	public double getFraction() {
		long _Range = getMaximum() - getMinimum();
		// Uses floating-point division, so a value of 25 in 0..100 gives 0.25.
		return ((double) getValue() - getMinimum()) / _Range;
	}

	public String getText() {
		if (customText != null) {
			return customText;
		}
		int _Percent = (int) Math.round(100.0D * getFraction());
		return new String(new StringBuffer(String.valueOf(_Percent)).append("").toString());
	}

	public int getValue() {
		return value;
	}

	public boolean isFlagged() {
		return flagged;
	}

	public void reset() {
		value = 0;
		extent = 0;
		minimum = 0;
		maximum = 1;
		flagged = false;
		percent = 0;
		customText = null;
	}

	protected Point computeTextPoint(Graphics g, String pPercentage, int pOffsetX, int pOffsetY, int pFillWidth, int pHeight) {
		FontMetrics _FontMetric = getFontMetrics(getFont());
		int _TextWidth = _FontMetric.stringWidth(pPercentage);
		int _TextHeight = _FontMetric.getAscent() + _FontMetric.getDescent();

		// Centres the text over pFillWidth, and the baseline sits one font height below pOffsetY
		// minus half the descent. Both halvings are integer divisions done before Math.round.
		return new Point(pOffsetX + Math.round(pFillWidth / 2 - _TextWidth / 2), pOffsetY + _FontMetric.getHeight() - Math.round(_FontMetric.getDescent() / 2));
	}

	public void paint(Graphics g) {
		int UseSyntheticCode = ImageCache.flag;
		super.paint(g);
		Rectangle _Rectangle = getBounds();
		int _x = 0;
		int _y = 0;
		int _Width = _Rectangle.width;
		int _Height = _Rectangle.height;
		Insets _Insets = borderInsets();
		int _UsefulXStart = _x + _Insets.left;
		int _UsefulYStart = _y + _Insets.top;
		int _UsefulWidth = _Width - (_Insets.right + _UsefulXStart);
		int _UsefulHeight = _Height - (_Insets.bottom + _UsefulYStart);
		g.setColor(Color.white);
		g.fill3DRect(0, 0, _Rectangle.width, _Rectangle.height, false);
		g.setColor(Color.black);
		g.draw3DRect(0, 0, _Rectangle.width, _Rectangle.height, false);
		g.setColor(new Color(0, 0, 128));
		int _x_inc = segmentWidth + segmentGap;
		int _x_end = getFillWidth();
		// With the 49-pixel fill above, the last segment may start at 44. Starting at 2 and
		// stepping by 6 draws segments at 2, 8, ..., 44, eight in all, and then 50 passes the end
		// and the label is drawn.
		int _x_segment_end = _x_end - segmentWidth;
		int i = _UsefulXStart + segmentGap;
		boolean _Unfilled = UseSyntheticCode != 0 ? false : true;
		// Draws one segment per step until the fill width is reached, then the label.
		while (true) {
			if (_Unfilled) {
				if (i <= _x_segment_end) {
					_Unfilled = false;
					continue;
				}
				drawLabel(g, _UsefulXStart, 2, _UsefulWidth, _UsefulHeight, _x_end, _Insets);
				if (UseSyntheticCode == 0) {
					return;
				}
			} else {
				g.fillRect(i, 2, segmentWidth, _Rectangle.height - 4);
			}
			i += _x_inc;
			_Unfilled = true;
		}
	}

	protected void drawLabel(Graphics g, int pUsefulXStart, int pUsefulYStart, int pUsefulWidth, int pUsefulHeight, int pXEnd, Insets pInsets) {
		String _Text = getText();
		g.setFont(getFont());
		Point _TextPoint = computeTextPoint(g, _Text, pUsefulXStart, pUsefulYStart, pUsefulWidth, pUsefulHeight);
		Rectangle _ClipBounds = g.getClipBounds();

		g.setColor(fillColor);
		g.drawString(_Text, _TextPoint.x, _TextPoint.y);

		g.setColor(highlightColor);
		// The second pass clips to the area right of the fill edge and redraws the text in
		// highlightColor, so the text over the unfilled part can take another colour; the saved
		// clip is restored afterwards.
		g.setClip(pInsets.left + pXEnd, pUsefulYStart, pUsefulWidth, pUsefulHeight);
		g.drawString(_Text, _TextPoint.x, _TextPoint.y);

		g.setClip(_ClipBounds.x, _ClipBounds.y, _ClipBounds.width, _ClipBounds.height);
	}

	public void setExtent(int pExtent) {
		// Negative extents become 0, and an extent that would pass maximum is trimmed: value 90,
		// maximum 100 and extent 20 give 10.
		int _NewExtent = Math.max(0, pExtent);
		if (value + _NewExtent > maximum) {
			_NewExtent = maximum - value;
		}
		setState(value, _NewExtent, minimum, maximum, flagged);
	}

	public void setMaximum(int pMaximum) {
		// Lowering maximum drags minimum, value and extent down with it: maximum 50 with value 80
		// gives value 50 and extent 0.
		int _NewMinimum = Math.min(pMaximum, minimum);
		int _NewValue = Math.min(pMaximum, value);
		int _NewExtent = Math.min(pMaximum - _NewValue, extent);
		setState(_NewValue, _NewExtent, _NewMinimum, pMaximum, flagged);
	}

	public void setMinimum(int pMinimum) {
		// Raising minimum pushes maximum and value up and trims extent so value plus extent still
		// fits.
		int _NewMaximum = Math.max(pMinimum, maximum);
		int _NewValue = Math.max(pMinimum, value);
		int _NewExtent = Math.min(_NewMaximum - _NewValue, extent);

		setState(_NewValue, _NewExtent, pMinimum, _NewMaximum, flagged);
	}

	public void setState(int pNewValue, int newExtent, int newMin, int newMax, boolean newFlagged) {
		int _Minimum = newMin;
		int _Maximum = newMax;
		int _Value = pNewValue;
		int _Extent = newExtent;

		// Order matters: minimum is capped at maximum first, then a value outside the range widens
		// the range instead of being clamped. For example, (150, 10, 0, 100) becomes value 150,
		// maximum 150 and extent 0.
		if (_Minimum > _Maximum) {
			_Minimum = _Maximum;
		}

		if (_Value > _Maximum) {
			_Maximum = _Value;
		}
		if (_Value < _Minimum) {
			_Minimum = _Value;
		}

		if (_Value + _Extent > _Maximum) {
			_Extent = _Maximum - _Value;
		}
		if (_Extent < 0) {
			_Extent = 0;
		}

		// Nothing is stored or repainted when the normalised state equals the current one.
		boolean _NewState = (_Value == value) && (_Extent == extent) && (_Minimum == minimum) && (_Maximum == maximum) && (newFlagged == flagged) ? false : true;

		if (_NewState) {
			value = _Value;

			extent = _Extent;
			minimum = _Minimum;
			maximum = _Maximum;
			flagged = newFlagged;

			int _Range = getMaximum() - getMinimum();
			int _OldPercent = getPercent();
			int _NewPercent;
			if (_Range > 0) {
				// Integer arithmetic truncates: a value of 1 in 0..3 gives 33.
				_NewPercent = 100 * (getValue() - getMinimum()) / _Range;
				if (ImageCache.flag != 0) {
					_NewPercent = 0;
				}
			} else {
				_NewPercent = 0;
			}
			if (_NewPercent != _OldPercent) {
				percent = _NewPercent;
			}
			repaint();
		}
	}

	public void setValue(int pValue) {
		// Clamps below at minimum and above at maximum minus extent: with range 0..100 and extent
		// 10, setValue(95) stores 90.
		int _NewValue = Math.max(pValue, minimum);
		if (_NewValue + extent > maximum) {
			_NewValue = maximum - extent;
		}
		setState(_NewValue, extent, minimum, maximum, flagged);
	}

	public void setFlagged(boolean pFlagged) {
		setState(value, extent, minimum, maximum, pFlagged);
	}

	public String toString() {
		// Builds the class name followed by value, extent, minimum, maximum and the flagged state.
		String s = new StringBuffer(decrypt("")).append(getValue()).append(decrypt("")).append(decrypt("")).append(getExtent())
				.append(decrypt("")).append(decrypt("")).append(getMinimum()).append(decrypt("")).append(decrypt("")).append(getMaximum())
				.append(decrypt("")).append(decrypt("")).append(isFlagged()).toString();
		return new StringBuffer(String.valueOf(getClass().getName())).append("").append(s).append("").toString();
	}

	// Decodes a string hidden with a repeating five-value XOR key.
	private static String decrypt(String paramString) {
		char[] _arr$ = paramString.toCharArray();
		int _len$ = _arr$.length;
		for (int _i = 0; _i < _len$; _i++) {
			int _index = _i;
			char _char = _arr$[_index];
			switch (_i % 5) {
			case 0: // '\0'
				_char = (char) (_char ^ 24);
				break;

			case 1: // '\001'
				_char = (char) (_char ^ 75);
				break;

			case 2: // '\002'
				_char = (char) (_char ^ 28);
				break;

			case 3: // '\003'
				_char = (char) (_char ^ 112);
				break;

			default:
				_char = (char) (_char ^ 9);
				break;
			}
			_arr$[_index] = _char;
		}

		return new String(_arr$);
	}
}
