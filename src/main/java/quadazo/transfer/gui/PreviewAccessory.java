/*
 * Side panel for a file chooser that previews the selected file as an image. It stacks a label and
 * an ImagePreview in a BorderLayout. As a PropertyChangeListener it reacts to two property names:
 * for a single file, it shows the image when the lowercase path ends in one of four suffixes, and
 * clears the preview otherwise; for an array of files, it clears the preview on null or on more
 * than one file.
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

/**
 * <p>
 * This class represents a preview accessory for a JFileChooser. It listens for
 * PropertyChangeEvents resulting from the JFileChooser and updates the preview
 * accordingly.
 * </p>
 * 
 */
class PreviewAccessory extends JPanel implements PropertyChangeListener {
	private ImagePreview preview;
	final GisFileDialogFrameSwing dialogFrame;

	public PreviewAccessory(GisFileDialogFrameSwing gisFileDialogFrameSwing) {
		this.dialogFrame = gisFileDialogFrameSwing;

		JLabel label = new JLabel(decryptString(""), JLabel.CENTER);
		setPreferredSize(new Dimension(175, 0));
		setBorder(BorderFactory.createEtchedBorder());
		setLayout(new BorderLayout());
		preview = new ImagePreview(gisFileDialogFrameSwing);
		label.setBorder(BorderFactory.createEtchedBorder());
		add(label, decryptString(""));
		add(preview, decryptString(""));
	}

	public void propertyChange(PropertyChangeEvent propertychangeevent) {
		boolean flag = FileDialogApplet.initFlag;

		// Labelled block: break singleFile skips the clearing calls once an image is shown, or
		// after a failed showImage when initFlag is unset.
		singleFile: if (propertychangeevent.getPropertyName().equals((decryptString(
						"")))) {
			File file = (File) propertychangeevent.getNewValue();

			if (file != null) {
				String s = file.getAbsolutePath().toLowerCase();

				if (s.endsWith(decryptString("")) || s
						.endsWith(decryptString("")) || s
						.endsWith(decryptString(""))
						|| s.endsWith(decryptString(""))) {
					try {
						preview.showImage(file);
						repaint();
						break singleFile;
					} catch (Exception exception) {
						// With initFlag unset, a failed showImage leaves the previous preview in
						// place; with it set, control falls to clearPreview.
						if (!flag) {
							break singleFile;
						}
					}
				}

				clearPreview();

				if (flag) {
					clearPreview();
				}
			} else {
				clearPreview();
			}
		}

		if (propertychangeevent.getPropertyName().equals((decryptString(
				"")))) {
			File files[] = (File[]) propertychangeevent
					.getNewValue();

			// An empty or single-element array leaves the preview unchanged; only null or two or
			// more files clear it.
			if (files == null) {
				clearPreview();
			} else {
				if (files.length > 1) {
					clearPreview();
				}

			}
		}
	}

	/**
	 * Exceptions from clearImage are swallowed, so a failed clear skips the repaint and is not
	 * passed to the chooser's event dispatch.
	 */
	private void clearPreview() {
		try {
			preview.clearImage();
			repaint();
		} catch (Exception exception) {
		}
	}

	/**
	 * XORs each character with one of five keys by index modulo 5; index 3 uses key 76.
	 */
	private static String decryptString(final String encrypted) {
		final char[] data = encrypted.toCharArray();
		for (int i = 0, size = data.length; i < size; i++) {
			int key;
			switch (i % 5) {
			case 0:
				key = 57;
				break;
			case 1:
				key = 25;
				break;
			case 2:
				key = 9;
				break;
			case 3:
				key = 76;
				break;
			default:
				key = 45;
			}
			data[i] ^= key;
		}
		return new String(data);
	}
}
