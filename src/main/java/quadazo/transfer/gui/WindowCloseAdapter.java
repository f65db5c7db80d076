package quadazo.transfer.gui;

import java.awt.event.WindowEvent;

// A listener to close events on a file list dialog.
final class WindowCloseAdapter
    extends java.awt.event.WindowAdapter
{
    // The owner of this listener: the download or the upload file list panel.
    private java.awt.Component panel;

    // Creates an initial WindowCloseAdapter.
    WindowCloseAdapter( java.awt.Component panel )
    {
        // Keeps the panel to hide when its frame is closed.
        this.panel = panel;
    }

    // Handles dialog closing event on the file list panel.
    public final void windowClosing( WindowEvent event )
    {
        // Closing the window hides it without releasing the panel, so it can be shown again.
        this.panel.setVisible( false );
    }
}
