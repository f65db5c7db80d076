/*
 * File chooser that turns off shell-folder use before every look-and-feel update, including the
 * one JFileChooser's constructor performs.
 */
package quadazo.transfer.gui;

import javax.swing.JFileChooser;

final class PreviewFileChooser extends JFileChooser
{
    private static final long serialVersionUID = 1L;

    PreviewFileChooser(GisFileDialogFrameSwing dialog)
    {
    }

    public final void updateUI()
    {
        putClientProperty("FileChooser.useShellFolder", Boolean.FALSE);
        super.updateUI();
    }
}
