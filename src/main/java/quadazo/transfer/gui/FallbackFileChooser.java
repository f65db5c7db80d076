/*
 * JFileChooser subclass that, each time its look and feel is refreshed, sets one client property
 * to Boolean.FALSE before the UI delegate is rebuilt, and keeps a reference to its
 * GisFileDialogFrameSwing.
 */
package quadazo.transfer.gui;

import javax.swing.JFileChooser;

/**
 * <p>
 * File chooser that sets a client property to false before its UI is
 * updated.
 * </p>
 * 
 */
final class FallbackFileChooser extends JFileChooser {
	private static final long serialVersionUID = 1L;
	final GisFileDialogFrameSwing dialogFrame;

	FallbackFileChooser(final GisFileDialogFrameSwing dialogFrame) {
		this.dialogFrame = dialogFrame;
	}

	/**
	 * The JFileChooser constructor already calls updateUI, before dialogFrame is assigned, so this
	 * method must not read that field.
	 */
	public void updateUI() {
		putClientProperty(decryptString(""),
				Boolean.FALSE);
		super.updateUI();
	}

	/**
	 * XORs each character with one of five keys picked by index modulo 5; index 6 gives 6 % 5 = 1,
	 * so key 98.
	 */
	private static String decryptString(final String encrypted) {
		final char[] data = encrypted.toCharArray();
		for (int i = 0, size = data.length; i < size; i++) {
			int key;
			switch (i % 5) {
			case 0:
				key = 15;
				break;
			case 1:
				key = 98;
				break;
			case 2:
				key = 123;
				break;
			case 3:
				key = 111;
				break;
			default:
				key = 28;
			}
			data[i] ^= key;
		}
		return new String(data);
	}
}
