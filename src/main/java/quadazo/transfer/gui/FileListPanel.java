/*
 * Shows a table of source and destination pairs with rename, rename-all, remove and an optional
 * transfer button, laid out either in the owner itself or in a separate Frame of its own. The
 * constructors pick the container, and buildLayout loads images and labels, registers this object
 * as listener and fills the table from a vector of String[2] pairs. Rename opens the shared
 * TransferWindow in single-file mode and rename-all opens it in directory mode; the browsing flag
 * records which mode is open, and on "ok" actionPerformed uses it to rewrite one destination or
 * all of them. Button states follow the selection count and are held while the browser shows.
 * release detaches the listeners and disposes the Frame it created.
 */
package quadazo.transfer.gui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Panel;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowListener;
import java.util.Enumeration;
import java.util.Vector;
import quadazo.transfer.util.AppResources;
import quadazo.transfer.util.GridPanel;
import quadazo.transfer.util.ImageButton;
import quadazo.transfer.util.OptionList;
import quadazo.transfer.util.OptionPanel;

//  A panel that list of files to be transferred.
public final class FileListPanel
    extends Panel
    implements ActionListener, ItemListener
{
    private static final long serialVersionUID = 1L;
    
    /**
     * Either the owner itself (embedded case) or a new Frame (standalone case); every check of
     * container against owner tells these apart, and the Frame casts run only in the standalone
     * case.
     */
    private Container container;
    private DownloadUI owner;
    /**
     * Shared dialog used for both the single-entry rename and rename-all; this panel listens to
     * its action events to learn when it closes.
     */
    private TransferWindow fileBrowser;
    /**
     * True when the platform separator is a backslash; addEntry and renameEntry use it to pick
     * which foreign separator to convert in destinations.
     */
    private boolean windowsSeparator;

    private ImageButton transferButton;
    private ImageButton renameButton;
    private ImageButton renameAllButton;
    private ImageButton removeButton;
    private OptionPanel fileTable;

    private Image folderImage = null;
    private Image fileImage = null;
    private Image removeImage = null;
    private Image renameImage = null;
    private Image downloadImage = null;
    private String sourceLabel = null;
    private String destinationLabel = null;
    private String downloadLabel = null;
    private String renameLabel = null;
    private String removeLabel = null;
    private String renameAllLabel = null;

    /**
     * Row being edited: set before the browser opens for a single rename, then read when it
     * reports "ok"; in rename-all mode it is overwritten for each row in turn.
     */
    private OptionList currentEntry = null;
    private String title = null;
    /**
     * False means the browser was opened for one entry, true means it was opened as a directory
     * chooser for all entries; the "ok" handling branches on it.
     */
    private boolean browsing = false;

    // Creates a file list panel and layout GUI elements.
    public FileListPanel( String title,
                          java.util.Vector listOfFiles,
                          DownloadUI origin,
                          TransferWindow browser )
    {
        this.title = title;
        this.owner = origin;
        // Only the standalone Frame carries a title; updateTitle later appends the file count to
        // it.
        this.container = new Frame( title );
        this.fileBrowser = browser;
        this.windowsSeparator = java.io.File.separator.equals( "\\" );
        // Must run after owner and fileBrowser are set, because it reads owner.getId() and
        // registers on fileBrowser.
        buildLayout( listOfFiles );
    }

    // Creates a file list panel and layout GUI elements.
    public FileListPanel( java.util.Vector listOfFiles,
                          DownloadUI origin,
                          TransferWindow browser )
    {
        this.owner = origin;
        // Embedded case: title stays null, and updateTitle never applies it because it only sets a
        // title on a separate Frame.
        this.container = origin;
        this.fileBrowser = browser;
        this.windowsSeparator = java.io.File.separator.equals( "\\" );
        buildLayout( listOfFiles );
    }

    // Responds to user interaction such as selecting command buttons,
    // etc.
    public final void actionPerformed( ActionEvent event )
    {
        if( event.getSource() == this.renameButton )
        {
            this.owner.setCursor(
                Cursor.getPredefinedCursor( Cursor.WAIT_CURSOR ) );
            // The first selected item becomes the entry to rename. This assumes the selection is
            // not empty, or the array access throws.
            this.currentEntry = this.fileTable.getSelectedItems()[0];
            // keys[1] is the entry's destination, passed as the browser's initial file name;
            // openFileBrowser restores the default cursor once it shows the browser.
            openFileBrowser( this.currentEntry.keys[1] );
            return;
        }
        if( event.getSource() == this.renameAllButton )
        {
            this.owner.setCursor(
                Cursor.getPredefinedCursor( Cursor.WAIT_CURSOR ) );
            // The boolean result is ignored here; on success chooseDirectory resets the cursor
            // itself.
            this.chooseDirectory();
            return;
        }
        if( event.getSource() == this.removeButton )
        {
            if( !this.owner.isTransferring() )
            {
                // The selected rows are removed. Nothing is removed while a transfer is running.
                int[] selectedItems = this.fileTable.getSelectedIndices();
                if( selectedItems.length > 0 )
                {
                    this.fileTable.removeItems( selectedItems );
                    this.updateTitle();
                    this.updateButtons();
                }
            }
            return;
        }
        if( event.getSource() == this.fileBrowser )
        {
            // Any other command skips the update and goes straight to the closing steps below.
            if( event.getActionCommand().equals( "ok" ) )
            {
                String arrivedAtFileName;

                // When the selected file differs from the directory, the dialog first moves to it
                // before it is read as the chosen path.
                if( !this.fileBrowser.getSelectedFile().equals(
                        this.fileBrowser.getDirectory() ) )
                {
                    this.fileBrowser.setDirectory(
                        this.fileBrowser.getSelectedFile() );
                }
                arrivedAtFileName = this.fileBrowser.getSelectedFile();

                // An empty selection means nothing was chosen. Entries stay unchanged, but the
                // owner's directory is still updated below.
                if( !arrivedAtFileName.equals( "" ) )
                {
                    if( this.browsing )
                    {
                        String fileName;
                        // Count taken once before the loop; the loop changes destinations but
                        // never adds or removes rows.
                        int lastItem = this.fileTable.getItemCount();

                        // Pos is 1-based to match getSource, so getItem is called with Pos - 1.
                        for( int Pos = 1; Pos <= lastItem; ++ Pos )
                        {
                            this.getSource( Pos );
                            this.currentEntry =
                                this.fileTable.getItem( Pos - 1 );

                            // separates Filename from the path where it is saved

                            fileName = this.currentEntry.keys[1];
                            // Keeps the name after the last separator, e.g. "/tmp/out/a.txt" gives
                            // "a.txt"; with no separator lastIndexOf returns -1 and the +1 keeps
                            // the whole string.
                            fileName = fileName.substring(
                                fileName.lastIndexOf( java.io.File.separator ) + 1 );

                            // merge by adding a not entered separator
                            if( arrivedAtFileName.endsWith( java.io.File.separator ) )
                            {
                                fileName = arrivedAtFileName + fileName;
                            }
                            else
                            {
                                fileName =
                                    arrivedAtFileName
                                    + java.io.File.separator
                                    + fileName;
                            }
                            // keys[1] is what getDestination and getEntries return; values[1] is
                            // set to the same string so both stay equal, as buildEntryVector
                            // creates them.
                            this.currentEntry.keys[1] = fileName;
                            this.currentEntry.values[1] = fileName;
                        }
                    }
                    else
                    {              
                        // For one element only: a folder without a file name
                        // keeps the current file name.
                        if( arrivedAtFileName.endsWith( java.io.File.separator ) )
                        {
                            String fileName = this.currentEntry.keys[1];
                            fileName = fileName.substring(
                                fileName.lastIndexOf( java.io.File.separator ) + 1 );
                            // Example: chosen "/home/u/" with current destination "/tmp/a.txt"
                            // gives "/home/u/a.txt"; a path without a trailing separator replaces
                            // the destination whole.
                            arrivedAtFileName =
                                arrivedAtFileName + fileName;
                        }

                        this.currentEntry.keys[1] = arrivedAtFileName;
                        this.currentEntry.values[1] = arrivedAtFileName;
                    }

                    // Entries were changed in place, so the table is told to redraw them.
                    this.fileTable.refresh();
                }

                // The browser's directory is stored as the owner's directory on every "ok", even
                // when no name was entered.
                this.owner.setDirectory( this.fileBrowser.getDirectory() );
            }
            // These closing steps run for every command from the browser, "ok" or not.
            this.fileBrowser.setCursor(
                Cursor.getPredefinedCursor( Cursor.DEFAULT_CURSOR ) );
            this.fileBrowser.setVisible( false );
            // updateButtons returns early while the browser shows; the browser is hidden just
            // above, so here the buttons take their state from the selection again.
            this.updateButtons();
            if( this.transferButton != null )
            {
                // Re-enabled whatever the selection is, since opening the browser had disabled it.
                this.transferButton.setEnabled( true );
            }
            this.owner.invokeCloseHandler();
            return;
        }
        if( event.getSource() == this.transferButton )
        {
            this.owner.startTransfer();
        }
    }

    // Adds internal data in the file list.
    public final boolean addEntry( String source, String destination,
        boolean selected )
    {
        String shortDestination;

        // A null argument leaves the table unchanged and reports false.
        if( ( source == null ) || ( destination == null ) )
        {
            return false;
        }

        // Normalizes separators to the platform: on Unix "dir\\a.txt" becomes "dir/a.txt", on
        // Windows "dir/a.txt" becomes "dir\\a.txt".
        if( this.windowsSeparator == false )
        {
            shortDestination =
                destination.replace( '\\', java.io.File.separatorChar );
        }
        else
        {
            shortDestination =
                destination.replace( '/', java.io.File.separatorChar );
        }

        // Rows added here carry fileImage, while rows from buildLayout and renameEntry pass a null
        // image.
        this.fileTable.addItem( new OptionList(
            this.buildEntryVector( source,
                new java.io.File( shortDestination ) ),
                this.fileImage ) );
        if( selected )
        {
            // The selected flag only triggers a sort on the first column here; it does not select
            // the new row.
            this.fileTable.sortByFirstColumn( 0 );
        }

        return true;
    }

    // Releases system resources.
    public final void release()
    {
        // Undoes the registrations made in buildLayout; the transfer button exists only when the
        // owner asked for it, hence the null check below.
        this.fileBrowser.removeActionListener( (ActionListener) this );
        this.renameButton.removeActionListener( (ActionListener) this );
        this.renameAllButton.removeActionListener( (ActionListener) this );
        this.removeButton.removeActionListener( (ActionListener) this );
        this.fileTable.removeItemListener( (ItemListener) this );
        this.fileTable.release();
        if( this.transferButton != null )
        {
            this.transferButton
                .removeActionListener( (ActionListener) this );
        }
        // Only the Frame this panel created is disposed; the owner is not.
        if( this.container != (Container) this.owner )
        {
            ( (Frame) this.container ).dispose();
            this.container = null;
        }
        // After this, methods that use owner or fileBrowser throw NullPointerException.
        this.owner = null;
        this.fileBrowser = null;
    }

    // Builds the source and destination rows of a list entry.
    private java.util.Vector buildEntryVector( String source,
        java.io.File destination )
    {
        // Entry holds two String[2] rows, source first and destination second; each row starts
        // with both elements equal, and only the source row's second element may be shortened
        // below.
        java.util.Vector Entry = new java.util.Vector();
        String[] CurrentRow = new String[2];

        CurrentRow[0] = source;
        CurrentRow[1] = source;

        // When full source paths are hidden, the shown source is cut after the last '/' and then
        // after the last platform separator, e.g. "dir/sub/a.txt" gives "a.txt" and "x/y\\a.txt"
        // on Windows gives "a.txt". A source with no '/' or ending in '/' is kept whole, and the
        // separator cut runs only after a '/' was found.
        if( this.owner.getShouldShowFullSourcePath() == false )
        {
            try
            {
                int LastForwardSlash = source.lastIndexOf( "/" );
                if( ( LastForwardSlash != -1 )
                    && ( LastForwardSlash + 1 < source.length() ) )
                {
                    source = source.substring( LastForwardSlash + 1 );
                    int LastSlash = source.lastIndexOf( java.io.File.separator );
                    if( LastSlash != -1 )
                    {
                        source = source.substring( LastSlash + 1 );
                    }
                }

                CurrentRow[1] = source;
            }
            catch( Exception GeneralError )
            {
                // Falls back to the source as it stands at the point of failure, which may already
                // be partly cut.
                CurrentRow[1] = source;
            }
        }
        Entry.addElement( CurrentRow );

        String[] DestinationRow = new String[2];
        // The File was built from the normalized destination, so its toString gives that path as
        // java.io.File holds it.
        DestinationRow[0] = destination.toString();
        DestinationRow[1] = destination.toString();
        Entry.addElement( DestinationRow );

        return Entry;
    }

    // Returns a destination of a specific index.
    public final String getDestination( int index )
    {
        OptionList Item;
        // Index is 1-based: with 3 rows, index 3 reads getItem(2), while 0, negatives or 4 return
        // null.
        if( ( index <= 0 ) || ( index > this.fileTable.getItemCount() ) )
        {
            return null;
        }
        Item = this.fileTable.getItem( index - 1 );
        return Item.keys[1];
    }

    // Returns the number of files in the list.
    public final int getEntryCount()
    {
        return this.fileTable.getItemCount();
    }

    // Returns a source of a specific index.
    public final String getSource( int index )
    {
        OptionList Item;
        // Same 1-based rule as getDestination, reading keys[0], the full source.
        if( ( index <= 0 ) || ( index > this.fileTable.getItemCount() ) )
        {
            return null;
        }
        Item = this.fileTable.getItem( index - 1 );
        return Item.keys[0];
    }

    // Returns a file list.
    public final synchronized Vector getEntries()
    {
        String[] Source;
        int numEntries = this.fileTable.getItemCount();
        Vector entryList = new Vector();
        OptionList Item = null;

        // Each element is a new String[2] {source, destination}, the same shape buildLayout reads
        // from listOfFiles.
        for( int entry = 0; entry < numEntries; entry++ )
        {
            Item = fileTable.getItem( entry );
            Source = new String[2];
            Source[0] = Item.keys[0];
            Item = fileTable.getItem( entry );
            Source[1] = Item.keys[1];
            entryList.addElement( Source );
        }

        return entryList;
    }

    // Returns the selected indices.
    public final int[] getSelectedIndices()
    {
        return this.fileTable.getSelectedIndices();
    }

    // Responds to changes in panel such as change in element's
    // selection.
    public final void itemStateChanged( ItemEvent event )
    {
        // Any selection change in the table recomputes which buttons are enabled.
        if( event.getSource() == this.fileTable )
        {
            this.updateButtons();
        }
    }

    // Opens a file browser window.
    private void openFileBrowser( String caption )
    {
        // A single-file browser already open is brought to front; a rename-all browser already
        // open is left as it is; during a transfer nothing opens.
        if( !this.browsing && this.fileBrowser.isShowing() )
        {
            this.fileBrowser.toFront();
            return;
        }
        if( this.browsing && this.fileBrowser.isShowing() )
        {
            return;
        }
        if( this.owner.isTransferring() )
        {
            return;
        }

        // Marks single-file mode so the "ok" handling rewrites only currentEntry.
        this.browsing = false;

        this.owner.setCursor(
            Cursor.getPredefinedCursor( Cursor.WAIT_CURSOR ) );

        // All command buttons stay disabled while the browser is open; actionPerformed re-enables
        // them when the browser reports back.
        this.renameButton.setEnabled( false );
        this.removeButton.setEnabled( false );
        this.renameAllButton.setEnabled( false );

        if( this.transferButton != (ImageButton) null )
        {
            this.transferButton.setEnabled( false );
        }

        this.fileBrowser.setFilters( this.owner.getFilters() );
        this.fileBrowser.setMultipleSelection( false );
        // The single-file browser lists files and selects no folders. Its file name starts with the
        // current destination.
        this.fileBrowser.setDirectorySelection( false );
        this.fileBrowser.setDirectoriesOnly( false );
        // Starts in the owner's stored directory, which every "ok" replaces with the browser's
        // last directory.
        this.fileBrowser.setDirectory( this.owner.getDirectory() );
        this.fileBrowser.setFileName( caption );
        this.fileBrowser.setVisible( true );
        this.owner.setCursor(
            Cursor.getPredefinedCursor( Cursor.DEFAULT_CURSOR ) );
        return;
    }

    // Opens a directory chooser window and returns true.
    public final boolean chooseDirectory()
    {
        // Mirrors openFileBrowser with the roles swapped: returns true if a directory chooser is
        // already open (bringing it to front), false if a single-file browser is open or a
        // transfer is running.
        if( this.browsing && this.fileBrowser.isShowing() )
        {
            this.fileBrowser.toFront();
            return true;
        }
        if( !this.browsing && this.fileBrowser.isShowing() )
        {
            return false;
        }
        if( this.owner.isTransferring() )
        {
            return false;
        }

        // Marks directory mode so the "ok" handling moves every entry into the chosen folder.
        this.browsing = true;

        this.owner.setCursor(
            Cursor.getPredefinedCursor( Cursor.WAIT_CURSOR ) );

        this.renameButton.setEnabled( false );
        this.removeButton.setEnabled( false );
        this.renameAllButton.setEnabled( false );

        if( this.transferButton != (ImageButton) null )
        {
            this.transferButton.setEnabled( false );
        }

        this.fileBrowser.setFilters( this.owner.getFilters() );
        this.fileBrowser.setMultipleSelection( false );
        // Folders only, selectable as the result, since only a target directory is wanted.
        this.fileBrowser.setDirectorySelection( true );
        this.fileBrowser.setDirectoriesOnly( true );
        this.fileBrowser.setDirectory( this.owner.getDirectory() );
        // An empty file name makes the chooser start with no name. If "ok" is pressed unchanged, the
        // entries are left alone.
        this.fileBrowser.setFileName( "" );
        this.fileBrowser.setVisible( true );
        this.owner.setCursor(
            Cursor.getPredefinedCursor( Cursor.DEFAULT_CURSOR ) );
        return true;
    }

    // Removes all data items from the file list.
    public final void removeAll()
    {
        // The title and buttons are refreshed even if the table was already empty.
        if( this.fileTable.getItemCount() > 0 )
        {
            this.fileTable.removeAll();
        }

        this.updateTitle();
        this.updateButtons();
    }

    // Removes data items corresponding to a selected indices from the file list.
    public final void removeSelected()
    {
        if( this.fileTable.getItemCount() > 0 )
        {
            // Removes whatever is selected; an empty selection passes an empty array to
            // removeItems.
            int selectedIndices[] = this.fileTable.getSelectedIndices();
            this.fileTable.removeItems( selectedIndices );
        }

        this.updateTitle();
        this.updateButtons();
    }

    // Removes entry from the list of files to be uploaded
    public final boolean removeEntry( String source )
    {
        // Refused during a transfer, and also for a null source, returning false in both cases.
        if( this.owner.isTransferring() )
        {
            return false;
        }
        if( source == null )
        {
            return false;
        }

        // Rows are found by their source string; -1 means no row matches, and the method returns
        // false.
        int lineNumber = this.fileTable.indexOfLabel( source );
        if( lineNumber != -1 )
        {
            this.fileTable.remove( lineNumber );
            this.updateTitle();
            this.updateButtons();
            return true;
        }
        return false;
    }

    // Renames the source string in the list.
    public final boolean renameEntry( String source, String destination )
    {
        String shortDestination;

        if( this.owner.isTransferring() )
        {
            return false;
        }
        if( ( source == null ) || ( destination == null ) )
        {
            return false;
        }

        // Same separator normalization as addEntry.
        if( !this.windowsSeparator )
        {
            shortDestination =
                destination.replace( '\\', java.io.File.separatorChar );
        }
        else
        {
            shortDestination =
                destination.replace( '/', java.io.File.separatorChar );
        }

        // First we need to look for the item, then remove it.
        int lineNumber = this.fileTable.indexOfLabel( source );

        // The row is replaced by remove and addItem, so it may move in the table and is not
        // sorted; the source row is rebuilt with the same display rule as elsewhere.
        if( lineNumber != -1 )
        {
            // Remove the item after we found the reference number
            fileTable.remove( lineNumber );
            // Then add it again with the new destination.
            fileTable.addItem( new OptionList(
                this.buildEntryVector( source,
                    new java.io.File( shortDestination ) ),
                    (Image) null ) );

            return true;
        }
        return false;
    }

    // Browses currently selected element.
    public final boolean browseSelected()
    {
        // Unlike the rename button handler, this checks the selection before reading element 0.
        OptionList[] Selected = this.fileTable.getSelectedItems();
        // Browsing needs exactly one selected item; zero or several return false without
        // opening anything.
        if( Selected.length != 1 )
        {
            return false;
        }
        this.currentEntry = Selected[0];
        this.openFileBrowser( this.currentEntry.keys[1] );
        return true;
    }

    // Sets the cursor image to the specified cursor.
    public final void setCursor( Cursor theCursor )
    {
        // The cursor is applied to this panel, its table and, in the standalone case, the Frame.
        super.setCursor( theCursor );
        this.fileTable.setCursor( theCursor );
        if( this.container != (Container) this.owner )
        {
            this.container.setCursor( theCursor );
        }
    }

    // Sets the window icon image.
    public final void setWindowIcon( Image icon )
    {
        // Has no effect when embedded, since the owner keeps its own icon.
        if( this.container != (Container) this.owner )
        {
            ( (Frame) this.container ).setIconImage( icon );
        }
    }

    // Builds file list dialog layout.
    private void buildLayout( java.util.Vector listOfFiles )
    {
        // Every image and label is looked up through AppResources keyed by the owner's id.
        this.folderImage = AppResources.getInstance( this.owner.getId() ).getImage(
            "FileView.FolderImage", (Component) this );

        this.fileImage = AppResources.getInstance( this.owner.getId() ).getImage(
            "FileView.FileImage", (Component) this );

        this.removeImage =
            AppResources.getInstance( this.owner.getId() ).getImage(
            "FileList.RemoveImage", (Component) this );

        this.renameImage =
            AppResources.getInstance( this.owner.getId() ).getImage(
            "FileList.RenameImage", (Component) this );

        this.downloadImage =
            AppResources.getInstance( this.owner.getId() ).getImage(
            "General.DownloadImage", (Component) this );

        AppResources.getInstance( this.owner.getId() ).getImage(
            "General.CancelImage", (Component) this );

        AppResources.getInstance( this.owner.getId() ).getString(
            "General.CancelLabel" );

        this.downloadLabel =
            AppResources.getInstance( this.owner.getId() ).getString(
            "FileList.DownloadLabel" );

        this.renameLabel =
            AppResources.getInstance( this.owner.getId() ).getString(
            "FileList.RenameLabel" );

        this.renameAllLabel =
            AppResources.getInstance( this.owner.getId() ).getString(
            "FileList.RenameAllLabel" );

        this.removeLabel =
            AppResources.getInstance( this.owner.getId() ).getString(
            "FileList.RemoveLabel" );

        this.sourceLabel =
            AppResources.getInstance( this.owner.getId() ).getString(
            "FileView.SourceLabel" );

        this.destinationLabel =
            AppResources.getInstance( this.owner.getId() ).getString(
            "FileView.DestinationLabel" );

        // In the standalone case, closing the Frame calls this panel's setVisible(false) through
        // WindowCloseAdapter, which hides the Frame.
        if( this.container != (Container) this.owner )
        {
            ( (Frame) this.container ).addWindowListener( (WindowListener) new WindowCloseAdapter( this ) );
        }

        // Registered before the layout so rename and rename-all results always reach
        // actionPerformed.
        this.fileBrowser.addActionListener( (ActionListener) this );

        GridBagLayout gbl = new GridBagLayout();
        GridBagConstraints gbc = new GridBagConstraints();
        this.container.setLayout( gbl );

        GridPanel panel = new GridPanel();

        // The buttons are always created, even when not added to the panel, so release,
        // updateButtons and the sizing below can use them without null checks; rename and
        // rename-all share one image.
        this.renameButton = new ImageButton( this.renameImage, this.renameLabel );
        this.renameButton.addActionListener( (ActionListener) this );

        this.renameAllButton =
            new ImageButton( this.renameImage, this.renameAllLabel );
        this.renameAllButton.addActionListener( (ActionListener) this );

        this.removeButton = new ImageButton( this.removeImage, this.removeLabel );
        this.removeButton.addActionListener( (ActionListener) this );

        if( this.container != (Container) this.owner )
        {
            // The standalone Frame starts at 400x200; setVisible keeps this size when it centers
            // the window.
            this.container.setSize( 400, 200 );
            this.container.setBackground( Color.lightGray );
        }
        else
        {
            // Embedded: the panel takes the owner's font.
            this.setFont( this.container.getFont() );
        }

        String[] ColumnNames = { this.sourceLabel, this.destinationLabel };

        // Both alignments start at zero.
        int[] ColumnAlignments = new int [2];

        Object[] ColumnTypes = new Object[2];
        ColumnTypes[0] = "string";
        ColumnTypes[1] = "string";

        // Both columns are plain strings and folderImage is passed to the table.
        this.fileTable =
            new OptionPanel( ColumnNames, ColumnAlignments, null, ColumnTypes,
                this.folderImage, false );
        this.fileTable.addItemListener( (ItemListener) this );
        // Multi-select enables the case of several selected rows in updateButtons, where remove
        // works but rename does not.
        this.fileTable.setMultiSelect( true );
        panel.addComponent( this.fileTable, -1, -1, -1, GridBagConstraints.REMAINDER,
            1, new java.awt.Insets( 4, 4, 4, 4 ),
            GridBagConstraints.NORTH, 1, 1 );

        // The rename buttons and the remove button are shown only when the owner allows them,
        // though all three still exist and are handled.
        if( owner.getIsAllowedToRenameFiles() ) {
            panel.addComponent(
                this.renameButton, -1, -1, 0, 1, 0, new Insets( 4, 4, 4, 4 ),
                GridBagConstraints.NORTH, 0, 0 );
    
            panel.addComponent(
                this.renameAllButton, -1, -1, 0, 1, 0, new Insets( 4, 4, 4, 4 ),
                GridBagConstraints.NORTH, 0, 0 );
        }

        if( owner.getIsAllowedToRemoveFiles() ) {
	    panel.addComponent(
                this.removeButton, -1, -1, 0, 1, 0, new Insets( 4, 4, 4, 4 ),
                GridBagConstraints.NORTH, 0, 0 );
	}

        // transferButton stays null unless shown; every other use checks for null first.
        if( owner.shouldShowTransferButton() )
        {
            this.transferButton =
                new ImageButton( this.downloadImage, this.downloadLabel );
            this.transferButton.addActionListener( (ActionListener) this );
            panel.addComponent( this.transferButton,
                -1, -1, 0, 1, 0, new java.awt.Insets( 4, 4, 4, 4 ),
                GridBagConstraints.NORTH, 0, 0 );
        }

        AddEntry:
        {
            // Each element of listOfFiles must be a String[2] {source, destination}, or the cast
            // throws ClassCastException.
            OptionList[] Options = new OptionList[listOfFiles.size()];
            Enumeration e = listOfFiles.elements();
            int i = 0;
            String[] CurrentOption;
            java.io.File LocalFile;

            while( e.hasMoreElements() )
            {
                CurrentOption = (String[]) e.nextElement();
                LocalFile = new java.io.File( CurrentOption[1] );

                Vector Entry =
                    this.buildEntryVector( CurrentOption[0], LocalFile );

                Options[i] = new OptionList( Entry, (Image) null );
                ++i;
            }

            // setItems replaces the table contents with the whole array at once.
            this.fileTable.setItems( Options );
        }

        this.fileTable.setBackground( Color.white );
        this.fileTable.setForeground( Color.black );

        // Uses the largest minimum width and height among remove, rename and rename-all for all
        // three, e.g. 60x20, 70x18 and 90x22 give 90x22 each.
        Dimension removeSize = this.removeButton.getMinimumSize();

        Dimension renameSize = this.renameButton.getMinimumSize();
        Dimension renameAllSize = this.renameAllButton.getMinimumSize();

        if( renameSize.width > removeSize.width )
        {
            removeSize.width = renameSize.width;
        }
        if( renameAllSize.width > removeSize.width )
        {
            removeSize.width = renameAllSize.width;
        }
        if( renameSize.height > removeSize.height )
        {
            removeSize.height = renameSize.height;
        }
        if( renameAllSize.height > removeSize.height )
        {
            removeSize.height = renameAllSize.height;
        }

        this.removeButton.setSize( removeSize );
        this.renameButton.setSize( removeSize );
        this.renameAllButton.setSize( removeSize );
        if( this.owner.shouldShowTransferButton() )
        {
            Dimension transferSize = this.transferButton.getMinimumSize();
            // The transfer button gets the same size as the other buttons, not its own minimum.
            this.transferButton.setSize( removeSize );
        }

        // The grid panel fills the container's single cell and stretches both ways.
        AppResources.addToGrid(
            this.container, panel, 0, 0, 1, 1, 1, new Insets( 0, 0, 0, 0 ),
            GridBagConstraints.CENTER, 1, 1, gbl, gbc );

    }

    // The list is laid out in its container, so it shows when the container does.
    public final boolean isShowing()
    {
        return this.container.isShowing();
    }

    // Shows or hides the file list dialog
    public final void setVisible(boolean on) {
	// Hiding does nothing when embedded, since the owner controls its own visibility.
	if (on == false) {
        	if (this.container != (Container) this.owner) {
            			this.owner.setCursor(
                        	Cursor.getPredefinedCursor( Cursor.DEFAULT_CURSOR ) );
            			this.container.setVisible( on );
        	}
	}
	else {
	        if( this.container != (Container) this.owner )
	        {
	            this.updateTitle();
	            this.updateButtons();
	
	            // Centers the Frame: on a 1024x768 screen a 400x200 window goes to (312, 284).
	            Dimension dim = this.container.getSize();
	            this.container.setLocation(
	                ( this.getToolkit().getScreenSize().width - dim.width ) / 2,
	                ( this.getToolkit().getScreenSize().height - dim.height ) / 2 );
	            this.container.setVisible( on );
	            // The size read before showing is set again after the Frame is made visible.
	            this.container.setSize( dim );
	        }
		else
		{
	            this.updateButtons();
		}
	}
    }

    // Updates file list dialog's title.
    private void updateTitle()
    {
        String winTitle;

        // Example: title "Files" with 1 row gives "Files (1 file)", with 3 rows "Files (3 files)".
        winTitle = this.title
           + " ("
           + this.fileTable.getItemCount()
           + ( this.fileTable.getItemCount() == 1 ? " file" : " files" )
           + ")";

        if( this.container != (Container) this.owner )
        {
            if( AppResources.getInstance( this.owner.getId() )
                                          .isLicensed() )
            {
                ( (Frame) this.container )
                    .setTitle( "EVALUATION ONLY - " + winTitle );
            }
            else
            {
                ( (Frame) this.container ).setTitle( winTitle );
            }
        }
    }

    // Updates file list's buttons depending on selection.
    private void updateButtons()
    {
        // While the browser shows, the buttons stay disabled as openFileBrowser or chooseDirectory
        // left them.
        if( this.fileBrowser.isShowing() )
        {
            return;
        }

        // No selection enables only rename-all; one row enables all three; several rows disable
        // rename, which edits a single entry. The transfer button is not touched here.
        switch( this.fileTable.getSelectedIndices().length )
        {
        case 0:
            this.renameButton.setEnabled( false );
            this.removeButton.setEnabled( false );
            this.renameAllButton.setEnabled( true );
            break;
        case 1:
            this.renameButton.setEnabled( true );
            this.renameAllButton.setEnabled( true );
            this.removeButton.setEnabled( true );
            break;
        default:
            this.renameButton.setEnabled( false );
            this.renameAllButton.setEnabled( true );
            this.removeButton.setEnabled( true );
            break;
        }
    }
}
