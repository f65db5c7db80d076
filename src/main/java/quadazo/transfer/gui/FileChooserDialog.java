/*
 * Shows an AWT frame for choosing files or folders, with a path bar, a list or detail view of
 * entries, a name field and a file-type choice. setDirectory stores currentPath and calls
 * refreshFileList, which reads the directory (or drive letters at the Windows root), keeps names
 * accepted by matchesFilter and fills the OptionPanel. Selection events then write names into the
 * name field through updateFileNameField. OK, Enter or an action on a file row fires an "ok"
 * ActionEvent to registered listeners, Cancel fires "cancel", and both call notifyAll so threads
 * waiting on this object wake; callers then read getDirectory and getSelectedFile. A second panel
 * swapped into contentPanel creates new folders.
 */
package quadazo.transfer.gui;

import java.awt.BorderLayout;
import java.awt.Choice;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Label;
import java.awt.Panel;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.File;
import java.text.DateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import netscape.security.PrivilegeManager;
import quadazo.transfer.util.AppResources;
import quadazo.transfer.util.GridPanel;
import quadazo.transfer.util.ImageButton;
import quadazo.transfer.util.OptionList;
import quadazo.transfer.util.OptionPanel;

/**
 * The class is its own listener for every control, so actionPerformed, itemStateChanged and
 * keyPressed tell the controls apart by comparing the event source with each field.
 */
public final class FileChooserDialog extends Frame
    implements ActionListener, ItemListener, KeyListener, TransferWindow
{
  private static final long serialVersionUID = 1L;

  /* Buttons */
  private ImageButton okButton;
  private ImageButton createDirOkButton;
  private ImageButton createDirCancelButton;
  private ImageButton cancelButton;
  private ImageButton upButton;
  private ImageButton listViewButton;
  private ImageButton detailsViewButton;
  private ImageButton createDirButton;

  /* Labels */
  private Label lookInLabelView;
  private Label createDirLabelView;
  private Label fileNameLabelView;
  private Label fileTypeLabelView;

  /* Main components */
  private TextField pathField;
  private TextField newFolderField;
  private OptionPanel fileList;
  private TextField fileNameField;
  private Choice fileTypeChoice;
  private Panel fileTypePanel;

  private GridPanel mainPanel;
  private GridPanel contentPanel;
  private GridPanel topPanel;
  private GridPanel createDirPanel;

  /**
   * Receivers of the "ok" and "cancel" events; add and remove hold this object's lock, and
   * fireActionEvent iterates over a copy.
   */
  private transient Vector actionListeners;

  /**
   * In this mode getSelectedFile returns null and the name field holds a quoted list of every
   * selected file.
   */
  private boolean multiSelection;
  /**
   * When set, getDirectory prefers a selected folder or drive row over currentPath, and folder
   * rows also go into the name field.
   */
  private boolean folderSelectMode;
  /**
   * Held without a trailing separator; an empty string means the top level, which lists drive
   * letters on Windows.
   */
  private String currentPath;

  private Image folderImage = null;
  private Image fileImage = null;
  private Image driveImage = null;
  private Image upFolderImage = null;
  private Image listViewImage = null;
  private Image detailsViewImage = null;
  private Image okImage = null;
  private Image cancelImage = null;
  private Image createDirImage = null;

  /* Labels */
  private String cancelLabel = null;
  private String okLabel = null;
  private String lookInLabelText = null;
  private String nameLabelText = null;
  private String sizeLabelText = null;
  private String modifiedLabelText = null;
  private String fileNamesLabelText = null;
  private String filesOfTypeLabelText = null;
  private String allFilesLabelText = null;
  private String myComputerLabelText = null;
  private String createDirLabelText = null;

  private final DateFormat dateFormat =
    DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
  /**
   * Picks one column (name) or three columns (name, size, modified) in refreshFileList.
   */
  private boolean showDetails;
  /**
   * When set, refreshFileList adds no file rows and updateFileNameField may write an empty result
   * into the name field.
   */
  private boolean directoriesOnly;
  /**
   * Wildcard patterns parsed by setFilterPattern and tested by matchesFilter.
   */
  private Vector filters;

  /**
   * False only on a runtime whose version starts with "1.1"; in that case file and property access
   * asks PrivilegeManager for the needed privilege first.
   */
  private boolean privilegesAllowed;

  private boolean isWindows;
  private boolean isMac;

  /**
   * Looked up by lower-case file extension; a miss falls back to fileImage.
   */
  private Hashtable iconsByExtension;
  /**
   * When false the top-level drive list starts at C:, skipping A: and B:.
   */
  private boolean includeAllDrives = false;
  /**
   * Lets A: appear at the top level even when File.exists reports false for it.
   */
  private boolean displayADrive = false;
  /**
   * Passed to every AppResources.getInstance call for images, strings and the title rule.
   */
  private Integer licenseKey;
  
  public FileChooserDialog()
  {
    // Empty caption, single selection, file mode and a key of 0.
    this("", false, false, new Integer(0));
  }

  public FileChooserDialog(final String caption, final boolean multiSelection,
      boolean folderSelect, final Integer licenseKey)
  {
    super(caption);
    this.licenseKey = licenseKey;
    currentPath = "";
    filters = new Vector();
    showDetails = false;

    iconsByExtension = new Hashtable();
    actionListeners = new Vector();
    this.multiSelection = multiSelection;
    folderSelectMode = folderSelect;
    directoriesOnly = false;
    String osName = System.getProperty("os.name");
    // Used to build directory paths without the trailing "." and to start at a folder taken from
    // user.home.
    isMac = osName.startsWith("Mac OS");

    String java_version = System.getProperty("java.version");
    // For example "1.1.8" gives false and "1.8.0" gives true.
    privilegesAllowed = (! java_version.startsWith("1.1"));
    // A backslash separator is taken to mean Windows: drive letters at the top level and '/'
    // converted to '\' in incoming paths.
    isWindows = File.separator.equals("\\");
    
    folderImage = AppResources.getInstance(licenseKey).
        getImage("FileView.FolderImage", this);
    fileImage = AppResources.getInstance(licenseKey).
        getImage("FileView.FileImage", this);
    driveImage = AppResources.getInstance(licenseKey).
        getImage("FileChooser.HardDriveImage", this);
    upFolderImage = AppResources.getInstance(licenseKey).
        getImage("FileChooser.UpFolderImage", this);
    createDirImage = AppResources.getInstance(licenseKey).
        getImage("FileChooser.CreateDirImage", this);
    detailsViewImage = AppResources.getInstance(licenseKey).
        getImage("FileChooser.DetailsViewImage", this);
    listViewImage = AppResources.getInstance(licenseKey).
        getImage("FileChooser.ListViewImage", this);
    okImage = AppResources.getInstance(licenseKey).
        getImage("General.OkImage", this);
    cancelImage = AppResources.getInstance(licenseKey).
        getImage("General.CancelImage", this); 
    
    lookInLabelText = AppResources.getInstance(licenseKey).
        getString("FileChooser.LookInLabel");
    createDirLabelText = AppResources.getInstance(licenseKey).
        getString("FileChooser.CreateDirLabel");
    nameLabelText = AppResources.getInstance(licenseKey).
        getString("FileView.NameLabel");
    cancelLabel = AppResources.getInstance(licenseKey).
        getString("General.CancelLabel");
    sizeLabelText = AppResources.getInstance(licenseKey).
        getString("FileView.SizeLabel");
    modifiedLabelText = AppResources.getInstance(licenseKey).
        getString("FileView.ModifiedLabel");
    fileNamesLabelText = AppResources.getInstance(licenseKey).
        getString("FileChooser.FileNamesLabel");
    filesOfTypeLabelText = AppResources.getInstance(licenseKey).
        getString("FileChooser.FilesOfTypeLabel");
    okLabel = AppResources.getInstance(licenseKey).
        getString("General.OkLabel");
    allFilesLabelText = AppResources.getInstance(licenseKey).
        getString("FileChooser.AllFilesLabel"); 
    myComputerLabelText = AppResources.getInstance(licenseKey).
        getString("FileChooser.MyComputerLabel");     
    
    // Re-applies the caption through the overridden setTitle below so its title rule also covers
    // the constructor caption.
    setTitle(getTitle());

    /* Set up layout */
    GridBagLayout gridBag = new GridBagLayout();
    GridBagConstraints constraints = new GridBagConstraints();
    setLayout(gridBag);
    addNotify();

    /* Create panels */
    mainPanel = new GridPanel();
    contentPanel = new GridPanel();
    topPanel = new GridPanel();
    lookInLabelView = new Label(lookInLabelText + ":", Label.LEFT);
    lookInLabelView.setBackground(Color.lightGray);
    topPanel.addComponent(lookInLabelView, -1, -1, 1,
        1, 0, new Insets(4, 4, 4, 4), 18, 0, 0);

    pathField = new TextField();
    pathField.setEditable(false);
    topPanel.addComponent(pathField, -1, -1, 1, 1, 1,
        new Insets(4, 4, 4, 4), 18, 1, 0);

    upButton = new ImageButton(upFolderImage);
    upButton.addActionListener(this);
    topPanel.addComponent(upButton, -1, -1, 1, 1, 0,
        new Insets(4, 4, 4, 4), 18, 0, 0);

    createDirButton = new ImageButton(createDirImage);
    createDirButton.addActionListener(this);
    topPanel.addComponent(createDirButton, -1, -1, 1,
        1, 0, new Insets(4, 4, 4, 4), 18, 0, 0);

    listViewButton = new ImageButton(listViewImage);
    listViewButton.addActionListener(this);
    topPanel.addComponent(listViewButton, -1, -1, 1, 1,
        0, new Insets(4, 4, 4, 4), 18, 0, 0);
    listViewButton.setShowBorder(false);

    detailsViewButton = new ImageButton(detailsViewImage);
    detailsViewButton.addActionListener(this);
    topPanel.addComponent(detailsViewButton, -1, -1, 0,
        1, 0, new Insets(4, 4, 4, 4), 18, 0, 0);

    createDirPanel = new GridPanel();
    createDirLabelView = new Label(createDirLabelText, Label.LEFT);
    createDirLabelView.setBackground(Color.lightGray);
    createDirPanel.addComponent(createDirLabelView, -1,
        -1, 1, 1, 0, new Insets(4, 4, 4, 4), 18,
        0, 0);

    newFolderField = new TextField();
    newFolderField.setEditable(true);
    createDirPanel.addComponent(newFolderField, -1, -1,
        1, 1, 1, new Insets(4, 4, 4, 4), 18, 1, 0);

    createDirOkButton = new ImageButton(okImage, okLabel);
    createDirOkButton.addActionListener(this);
    createDirPanel.addComponent(createDirOkButton, -1,
        -1, 1, 1, 0, new Insets(4, 4, 4, 4), 18,
        0, 0);

    createDirCancelButton = new ImageButton(cancelImage, cancelLabel);
    createDirCancelButton.addActionListener(this);
    createDirPanel.addComponent(createDirCancelButton, -1,
        -1, 0, 1, 0, new Insets(4, 4, 4, 4), 18,
        0, 0);

    contentPanel.addComponent(topPanel, -1, -1, 0, 1,
        1, new Insets(0, 0, 0, 0), 18, 1, 0);
    mainPanel.addComponent(contentPanel, -1, -1, 0, 1,
        1, new Insets(0, 0, 0, 0), 18, 1, 0);

    // Column headers for the list; the details view fills all three and the list view only the
    // first.
    String[] names = {nameLabelText, sizeLabelText, modifiedLabelText};
    int[] types = {0, 2, 0};
    Object[] defs = {"string", new Double("0"), new Date()};
    float[] weights = {0.6f, 0.2f, 0.2f};
    fileList = new OptionPanel(names, types, weights, defs, folderImage, false);
    fileList.addActionListener(this);
    fileList.addItemListener(this);
    fileList.setMultiSelect(multiSelection);
    mainPanel.addComponent(fileList, -1, -1, 0, 1, 1,
        new Insets(4, 4, 4, 4), 18, 1, 1);

    fileNameLabelView = new Label(fileNamesLabelText + ":", Label.LEFT);
    fileNameLabelView.setBackground(Color.lightGray);
    mainPanel.addComponent(fileNameLabelView, -1, -1,
        1, -1, 0, new Insets(4, 4, 4, 4), 18,
        0, 0);

    fileNameField = new TextField("");
    fileNameField.setBackground(Color.white);
    fileNameField.addKeyListener(this);
    mainPanel.addComponent(fileNameField, -1, -1,
        -1, -1, 1, new Insets(4, 4, 4, 4),
        18, 1, 0);
    okButton = new ImageButton(okImage, okLabel);
    okButton.addActionListener(this);
    mainPanel.addComponent(okButton, -1, -1, 0, 1, 0,
        new Insets(4, 4, 4, 4), 18, 0, 0);

    fileTypeLabelView = new Label(filesOfTypeLabelText + ":", Label.LEFT);
    fileTypeLabelView.setBackground(Color.lightGray);
    mainPanel.addComponent(fileTypeLabelView, -1, -1,
        1, 0, 0, new Insets(4, 4, 4, 4), 18, 0, 0);
    fileTypeChoice = new Choice();
    fileTypePanel = new Panel();
    fileTypePanel.setLayout(new BorderLayout(0, 0));
    fileTypePanel.add(BorderLayout.CENTER, fileTypeChoice);
    mainPanel.addComponent(fileTypePanel, -1, -1,
        -1, 0, 1, new Insets(4, 4, 4, 4), 18,
        1, 0);
    // The only initial entry is the all-files item, so the first filter is "*.*", taken from the
    // text inside its parentheses.
    fileTypeChoice.addItem(allFilesLabelText + " (*.*)");
    fileTypeChoice.setBackground(Color.white);
    setFilterPattern(fileTypeChoice.getItem(0));
    fileTypeChoice.addItemListener(this);
    cancelButton = new ImageButton(cancelImage, cancelLabel);
    cancelButton.addActionListener(this);
    mainPanel.addComponent(cancelButton, -1, -1, 0, 0, 0, new Insets(4, 4, 4, 4), 18, 0, 0);
    setBackground(Color.lightGray);
    fileList.setBackground(Color.white);
    
    /* Give OK and Cancel the same size */
    Dimension mSize = cancelButton.getMinimumSize();
    Dimension okSize = okButton.getMinimumSize();
     
    if (okSize.width > mSize.width)
      mSize.width = okSize.width;

    if (okSize.height > mSize.height)
      mSize.height = okSize.height;

    cancelButton.setSize(mSize);
    okButton.setSize(mSize);
    
    AppResources.addToGrid(this, mainPanel, 0, 0, 1, 1, 1, new Insets(0, 0, 0, 0),
        GridBagConstraints.CENTER, GridBagConstraints.BOTH, 1, gridBag,
        constraints);
    pack();
    // The fixed size replaces the packed size, and setVisible centres the frame using it.
    setSize(400, 322);
  }

  /**
   * Any "*.*" pattern accepts every name before prefix and suffix tests run. Otherwise a name
   * passes if it starts with the text before the first '*' and ends with the text after the last,
   * ignoring case; "*.txt" gives prefix "" and suffix ".txt", so "Notes.TXT" matches. An empty
   * filter list accepts nothing.
   */
  private boolean matchesFilter(final String fileName)
  {
    for (int i = 0; i < filters.size(); ++i)
    {
      {
        final String filter = (String) filters.elementAt(i);
        if (filter.equals("*.*"))
          return true;
      }
    } 
    for (int i = 0; i < filters.size(); ++i)
    {
      {
        final String filter = (String) filters.elementAt(i);
        final String pre = filter.substring(0, filter.indexOf("*"));
        final String post = filter.substring(filter.lastIndexOf("*") + 1);
        if (fileName.toUpperCase().startsWith(pre.toUpperCase()) && fileName.toUpperCase().endsWith(post.toUpperCase()))
          return true;
      }
    } 
    
    return false;
  }

  /**
   * Dispatches on the event source. OK and the list's file rows approve the selection, folder and
   * drive rows and the Up button navigate, and the create-folder buttons swap panels.
   */
  public final void actionPerformed(final ActionEvent event)
  {
    if (event.getSource() == okButton)
    {
      /* File Name expression */
      if (fileNameField.getText().indexOf("*") != -1)
      {
        final String expression = fileNameField.getText();
        setFilterPattern("(" + expression);
        refreshFileList();
        return;
      } 

      /* No path chosen in multiple selection mode */
      if (multiSelection && getDirectory().length() == 0)
        return;
      
      /* Filename doesn't match filter. */
      if (!multiSelection && !matchesFilter(fileNameField.getText()))
        return; 

      approveSelection();
    }
    else if (event.getSource() == createDirOkButton)
    {
      // A blank name just closes the create-folder panel.
      if (newFolderField.getText().trim().equals(""))
      {
        showMainPanel();
        return;
      } 
      if (!privilegesAllowed)
        PrivilegeManager.enablePrivilege("UniversalFileAccess"); 
      setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
      String dirName = newFolderField.getText().trim();
      final String sep = File.separator;
      if (!dirName.endsWith(sep))
        dirName = dirName + sep; 
      // pathField shows currentPath plus a separator after a refresh, so with "C:\docs\" and "New"
      // this gives "C:\docs\New\".
      final String fullPath = pathField.getText() + dirName;
      // On success the dialog moves into the new folder; if mkdirs fails it stays on the current
      // one and only the panel closes.
      if (new File(fullPath).mkdirs())
        setDirectory(fullPath); 
      setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
      showMainPanel();
    }
    else if (event.getSource() == createDirCancelButton)
    {
      showMainPanel();
    }
    else if (event.getSource() == createDirButton)
    {
      // Replaces the top bar with the create-folder panel and disables the list and OK; setVisible
      // treats a disabled OK button as a sign that this panel is still showing.
      setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
      fileList.setEnabled(false);
      okButton.setEnabled(false);
      contentPanel.removeAll();
      newFolderField.setText("");
      contentPanel.addComponent(createDirPanel, -1,
          -1, 0, 1, 1, new Insets(0, 0, 0, 0), 18,
          1, 0);
      contentPanel.validate();
      newFolderField.requestFocus();
      setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
    }
    else if (event.getSource() == detailsViewButton)
    {
      // The active view's button loses its border and the other gains one, then the list is
      // rebuilt with the new column count.
      showDetails = true;
      detailsViewButton.setShowBorder(false);
      listViewButton.setShowBorder(true);
      refreshFileList();
      repaint();
    }
    else if (event.getSource() == listViewButton)
    {
      showDetails = false;
      detailsViewButton.setShowBorder(true);
      listViewButton.setShowBorder(false);
      refreshFileList();
      repaint();
    }
    else if (event.getSource() == cancelButton)
    {
      cancelSelection();
    }
    else if (event.getSource() == upButton)
    {
      // Cuts at the last separator: "C:\docs" goes to "C:", and "C:" has none so it goes to the
      // top level. On Unix "/home" cuts at 0 and also gives "".
      final int k = currentPath.lastIndexOf(File.separator);
      if (k != - 1)
        setDirectory(currentPath.substring(0, k)); 
      else
        setDirectory(""); 
    }
    else if (event.getSource() == pathField)
    {
      setDirectory(pathField.getText());
    }
    else if (event.getSource() == fileList)
    {
       // The action command carries the row index, which is parsed to fetch the row.
       OptionList item = fileList.getItem(Integer.parseInt(event.getActionCommand()));
       if ((item.icon == folderImage) ||
          (item.icon == driveImage))
      {
        // At the Windows top level the row key is a drive such as "C:" and becomes the whole path;
        // elsewhere it is appended after a separator.
        if (currentPath.equals("") && isWindows)
          setDirectory(currentPath + item.keys[0]);
        else
          setDirectory(currentPath + File.separator + item.keys[0]);
        return;
      } 
      // Any other row is a file, so acting on it approves the selection.
      approveSelection();
    }
    else if (event.getSource() == fileTypeChoice)
    {
      setFilterPattern(fileTypeChoice.getSelectedItem());
      refreshFileList();
    } 
  }

  public final synchronized void addActionListener(final ActionListener listener)
  {
    actionListeners.addElement(listener);
  }

  /**
   * Listeners see command "cancel"; the wait cursor stays until the frame is hidden, since
   * setVisible(false) restores the default cursor.
   */
  private synchronized void cancelSelection()
  {
    setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
    fireActionEvent(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "cancel"));
    notifyAll();
  }

  /**
   * Removes this frame from every control it listens to and releases the list before the frame
   * itself is disposed.
   */
  public final void dispose()
  {
    /* Unhook events */
    fileList.removeActionListener(this);
    fileList.removeItemListener(this);
    fileList.release();
    upButton.removeActionListener(this);
    createDirButton.removeActionListener(this);
    listViewButton.removeActionListener(this);
    detailsViewButton.removeActionListener(this);
    createDirOkButton.removeActionListener(this);
    createDirCancelButton.removeActionListener(this);
    fileNameField.removeKeyListener(this);
    okButton.removeActionListener(this);
    fileTypeChoice.removeItemListener(this);
    cancelButton.removeActionListener(this);
    
    super.dispose();
  }

  /**
   * Keeps only the text from the first '(' and splits it on '(', ',', ' ' and ')'; "Text files
   * (*.txt, *.log)" gives "*.txt" and "*.log". The text must contain '('.
   */
  private void setFilterPattern(String filterSet)
  {
    filters.removeAllElements();
    filterSet = filterSet.substring(filterSet.indexOf("("));
    final StringTokenizer tokenizer = new StringTokenizer(filterSet, "(, )");
    while (tokenizer.hasMoreTokens())
    {
      {
        final String filterName = tokenizer.nextToken();
        filters.addElement(filterName);
      }
    } 
  }

  private void fireActionEvent(final ActionEvent event)
  {
    // Dispatch works on a copy, so a listener that adds or removes listeners while handling the
    // event does not disturb the loop.
    final Vector tempVector = (Vector) actionListeners.clone();
    for (int i = 0; i < tempVector.size(); ++i)
    {
      {
        final ActionListener listener = (ActionListener) tempVector.elementAt(i);
        listener.actionPerformed(event);
      }
    } 
  }

  /**
   * Off Mac "C:" becomes "C:\." so a bare drive letter names the drive's root; on Mac "/Users"
   * becomes "/Users/".
   */
  private String toDirectoryPath(final String path)
  {
    return (isMac) ? path + File.separator : 
      path + File.separator + ".";
  }

  /**
   * Returns currentPath unless folder mode finds a selected folder or drive row, so with
   * currentPath "/home" and folder row "docs" selected the result is "/home/docs".
   */
  public final String getDirectory()
  {
    if (folderSelectMode)
    {
     final OptionList[] items = fileList.getSelectedItems();
     // Items are scanned from the last to the first and the last folder or drive row wins; a drive
     // row gives the drive's name.
     for (int i = items.length-1; i >= 0; --i)
        if (items[i].icon == folderImage)
           return currentPath + File.separator + items[i].keys[0];
        else if (items[i].icon == driveImage)
           return items[i].keys[0];
    }
        
    return currentPath; // no folder selected, just the current folder.
  }

  /**
   * Joins currentPath and the name field, for example "C:\docs" and "a.txt" give "C:\docs\a.txt";
   * at the top level the field text is returned alone.
   */
  public final String getSelectedFile()
  {
    // Multiple selection mode returns null here, not a path.
    if (multiSelection) return null;
    
    if (currentPath.length() == 0) 
      return fileNameField.getText();
    else
      return currentPath + File.separator + fileNameField.getText();
  }

  /* Item Listener */
  public final void itemStateChanged(final ItemEvent event)
  {
    if (event.getSource() == fileList)
    {
      if (event.getStateChange() == ItemEvent.SELECTED ||
          event.getStateChange() == ItemEvent.DESELECTED)
      {
         updateFileNameField();
         return;
      }
      else
      {
        final OptionList item = (OptionList) event.getItem();
        if ((item.icon == folderImage) ||
           (item.icon == driveImage))
        {
           return;
        }
        else
          updateFileNameField();
      }
    }
    else if (event.getSource() == fileTypeChoice)
    {
       setFilterPattern(fileTypeChoice.getSelectedItem());
       refreshFileList();
    }
  }

  /**
   * Enter in the name field behaves like OK: a '*' pattern becomes the new filter, and otherwise
   * the same directory and filter checks run before approving.
   */
  public final void keyPressed(final KeyEvent event)
  {
    if (event.getKeyCode() == KeyEvent.VK_ENTER)
    {
      // Moves focus out of the name field before the checks run.
      transferFocus();
      
      /* File Name expression */
      if (fileNameField.getText().indexOf("*") == -1)
      {
        /* No path chosen in multiple selection mode */
        if (multiSelection && getDirectory().length() == 0)
          return;
      
        /* Filename doesn't match filter. */
        if (!multiSelection && !matchesFilter(fileNameField.getText()))
          return;

        approveSelection();
        return;
      }

      final String expression = fileNameField.getText();
      setFilterPattern("(" + expression);
      refreshFileList();
    }
  }

  public final void keyReleased(final KeyEvent event)
  {
  }

  public final void keyTyped(final KeyEvent event)
  {
  }

  /**
   * Undoes the create-folder view: the top bar returns, the folder field is cleared and the list
   * and OK are enabled again.
   */
  private void showMainPanel()
  {
    setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
    contentPanel.removeAll();
    newFolderField.setText("");
    contentPanel.addComponent(topPanel, -1, -1,
        0, 1, 1, new Insets(0, 0, 0, 0), 18, 1, 0);
    contentPanel.validate();
    fileList.setEnabled(true);
    okButton.setEnabled(true);
    setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
  }

  /**
   * Listeners see command "ok"; threads waiting on this object's monitor are woken after they
   * return.
   */
  private synchronized void approveSelection()
  {
    setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
    fireActionEvent(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "ok"));
    notifyAll();
  }

  /**
   * Rebuilds the list for currentPath and returns false if the directory does not exist or any
   * exception occurs, leaving the cursor reset either way. setDirectory relies on that result to
   * fall back to an earlier path.
   */
  private boolean refreshFileList()
  {
    setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
    try
    {
      if (!privilegesAllowed)
        PrivilegeManager.enablePrivilege("UniversalFileRead");
      if (fileList.getItemCount() > 0)
        fileList.removeAll(); 
      // At the Windows top level these drive names are listed instead of a directory; A: and B:
      // appear only when setDisplayFloppies(true) was called.
      String[] names =
         new String[]
         {
           "A:", "B:", "C:", "D:", "E:", "F:", "G:", "H:", "I:", 
           "J:", "K:", "L:", "M:", "N:", "O:", "P:", "Q:", "R:",
           "S:", "T:", "U:", "V:", "W:", "X:", "Y:", "Z:"
         };
      String[] hardDrives =
         new String[]
         {
           "C:", "D:", "E:", "F:", "G:", "H:", "I:", 
           "J:", "K:", "L:", "M:", "N:", "O:", "P:", "Q:", "R:",
           "S:", "T:", "U:", "V:", "W:", "X:", "Y:", "Z:"
         };
      
       if (!includeAllDrives)
          names = hardDrives;      
      
      // The Windows top level shows the "my computer" text in the path bar and keeps the drive
      // names chosen above.
      if (currentPath.equals("") && isWindows)
      {
        pathField.setText(myComputerLabelText);
      }
      else
      {
        // On Mac an empty path becomes the first component of user.home; "/Users/ann" gives
        // "/Users".
        if (isMac && currentPath.equals(""))
        {
          if (!privilegesAllowed)
            PrivilegeManager.enablePrivilege("UniversalPropertyRead");
          final String home = System.getProperty("user.home");
          currentPath = home.substring(0, home.indexOf("/", 1));
          pathField.setText(currentPath + File.separator);
        } 
        final File directory =
          new File(toDirectoryPath(currentPath));
        // A missing directory returns false so setDirectory can fall back to another path.
        if (!directory.exists()) return false;
        pathField.setText(currentPath + File.separator);
        // On Windows a null listing from the "\." form is retried with the plain path.
        names = directory.list();
        if (isWindows && names == null)
        {
          final File file = new File(currentPath);
          names = file.list();
        }
      } 
      // Sized for every name; rows that are skipped leave it partly empty, and itemCount tracks
      // how many are used.
      final OptionList[] data = new OptionList[names.length];
      int itemCount = 0;
      for (int i = 0; i < names.length; ++i)
      {
        String[] addition;
        if (showDetails)
          addition = new String[3];
        else
          addition = new String[1];
        File file;
        // At the top level Windows drive names stand alone as files, while other systems resolve
        // each name under the root separator.
        if (currentPath.equals(""))
        {
           if (isWindows)
              file = new File(names[i]);
           else
              file = new File(File.separator, names[i]);
        }
        else
           file = new File(toDirectoryPath(currentPath), names[i]);
        // The modified date is set for every row first. In the test below && binds tighter than
        // ||, so a name goes to the file branch when it does not exist (unless it is A: with
        // setDisplayADrive on) or when, below the top level, it is not a directory; everything
        // else becomes a folder or drive row.
        if (showDetails)
          addition[2] = dateFormat.format(new Date(file.lastModified()));
        // Not a folder or drive entry: list it as a file if it matches the filter
        if (!file.exists() && (!displayADrive || !names[i].equalsIgnoreCase("A:"))
            || !currentPath.equals("") && !file.isDirectory())
        {
          // In directories-only mode no file rows are listed, only folders and drives.
          if (file.exists() && !directoriesOnly && matchesFilter(names[i]))
          {
            addition[0] = names[i];
            if (showDetails)
            {
              String size = String.valueOf((double) file.length() / (double) 1024);
              // The size in KB is cut after at most two decimals by string position: 1000 bytes
              // gives "0.9765625", cut to "0.97 KB", and 1536 bytes gives "1.5", kept as "1.5 KB".
              final int last = ((size.lastIndexOf(".") + 2) < size.length()) ? size.lastIndexOf(".") + 2 : size.lastIndexOf(".") + 1;
              addition[1] = size.substring(0, last + 1) + " KB";
            }

            /* Lookup the file extension and retrieve an icon if one exists */
            Image icon;
            // "report.PDF" gives "pdf"; a name without a dot is used whole, lower-cased.
            final String extension = names[i].substring(names[i].lastIndexOf(".") + 1).trim().toLowerCase(); // Case Insensitive
            if ((icon = (Image) iconsByExtension.get(extension)) == null)
              icon = fileImage; /* Load a default file icon */
            data[itemCount++] = new OptionList (addition, icon);
          }
        }
        else
        {
          addition[0] = names[i];
          if (showDetails)
            addition[1] = "";
          // Top-level Windows entries are drives and get an empty date; elsewhere non-file entries
          // are folders.
          if (currentPath.equals("") && isWindows)
          {
            if (showDetails)
              addition[2] = "";
            data[itemCount++] = new OptionList (addition, driveImage);
          }
          else
          {
            data[itemCount++] = new OptionList (addition, folderImage);
          }
        }
      }
      
      // Trims the array to the rows actually built before handing it to the list.
      final OptionList[] realData = new OptionList[itemCount];
      System.arraycopy(data, 0, realData, 0, itemCount);
      
      fileList.setItems(realData);
      
      if (showDetails)
        fileList.setColumnCount(3);
      else
        fileList.setColumnCount(1);
      // Sorts by the first column, then refreshes the name field in multiple selection or folder
      // mode.
      fileList.sortByColumn(0);
      // In these modes the name field follows the selection left after the reload.
      if (multiSelection || folderSelectMode)
        updateFileNameField();
      
      System.gc();
      
    }
    catch (final Exception error)
    { return false; }
    finally
    { setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR)); }
    return true;
  }

  /**
   * Removes the listener only if registered, so an unknown listener is ignored.
   */
  public final synchronized void removeActionListener(final ActionListener listener)
  {
    if (actionListeners.contains(listener))
      actionListeners.removeElement(listener);
  }

  
  /**
   * Takes effect on the next getDirectory call or name-field update.
   */
  public final void setDirectorySelection(final boolean folderSelect) 
  {
      this.folderSelectMode = folderSelect;
  }
  
  /**
   * Backslashes become '/' off Windows and slashes become '\' on Windows, and one trailing
   * separator is dropped, so "C:/docs/" becomes "C:\docs".
   */
  public final void setDirectory(final String text)
  {
    String hold = currentPath;
    String newPath = (!isWindows) ? text.replace('\\', File.separatorChar) :
      text.replace('/', File.separatorChar);

    if (newPath.endsWith(File.separator))
      newPath = newPath.substring(0, newPath.length() - 1);
    currentPath = newPath;
    if (!refreshFileList())
    {
      // listing failed: return to the previous path, or to the root if it was the same
      if (hold.equals(newPath))
         currentPath = "";
      else 
         currentPath = hold;
        
      // If this second refresh also fails, currentPath keeps the fallback value and no further
      // attempt is made.
      refreshFileList();
    }
  }

  /**
   * Also applies the cursor to the list so the wait cursor shows over it.
   */
  public final synchronized void setCursor(final Cursor cursor)
  {
    super.setCursor(cursor);
    fileList.setCursor(cursor);
  }

  /**
   * An empty text only clears the name field. A text ending in a separator is just a directory;
   * otherwise the part before the last separator becomes the directory and the rest goes into the
   * name field, so "C:/docs/a.txt" on Windows opens "C:\docs" with "a.txt". A text with no
   * separator changes nothing.
   */
  public final void setFileName(final String text)
  {
    if (text.equals("")) {
      fileNameField.setText(text);
      return;
    }
    final String newText =
      (!isWindows) ? text.replace('\\', File.separatorChar) :
      text.replace('/', File.separatorChar);
      
    if (newText.endsWith(File.separator))
    {
      setDirectory(newText.substring(0, newText.length() - 1));
      return;
    }
    
    final int k = newText.lastIndexOf(File.separator);
    if (k != -1)
    {
      setDirectory(newText.substring(0, k));
      final String file = newText.substring(k + 1).trim();
      fileNameField.setText(file);
      fileNameField.selectAll(); // Highlight the filename
    } 
  }

  public final void setDirectoriesOnly(final boolean directoriesOnly)
  {
    this.directoriesOnly = directoriesOnly;
  }
  
  /**
   * Replaces the file-type Choice with a new one filled from the given strings, each expected to
   * carry its patterns inside parentheses. The first entry becomes the active filter; the list
   * shows it on the next refresh, for example from setVisible(true).
   */
  public final void setFilters(final Vector files)
  {
    fileTypeChoice.removeItemListener(this);
    // The old Choice loses this listener before it is dropped from the panel.
    fileTypeChoice = new Choice();
    fileTypeChoice.addItemListener(this);
    fileTypePanel.removeAll();
    fileTypePanel.add(BorderLayout.CENTER, fileTypeChoice);
    final Enumeration elements = files.elements();
    while (elements.hasMoreElements())
      fileTypeChoice.addItem(((String) elements.nextElement()));
    // An empty vector falls back to the all-files entry, so a filter is always set.
    if (fileTypeChoice.getItemCount() == 0)
      fileTypeChoice.addItem(allFilesLabelText + " (*.*)");
    setFilterPattern(fileTypeChoice.getItem(0));   
  }

  
  public final void setMultipleSelection(final boolean enabled)
  {
     // This leaves multiple selection mode permanently and turns it off in the list; it does
     // nothing outside that mode.
     if (!multiSelection)
        return;
     else
     {
        multiSelection = false;
        fileList.setMultiSelect(false);
     }
  }

  public final synchronized void setTitle(final String s)
  {
    if (AppResources.getInstance(licenseKey).isLicensed())
      super.setTitle("EVALUATION ONLY - " + s);
    else
      super.setTitle(s);
  }

  /**
   * Centres the frame on screen: a 1024x768 screen and a 400x322 frame give location (312, 223).
   * On showing, the main panel is restored if the create-folder panel was left open, the list is
   * reloaded and focus goes to the name field.
   */
  public final void setVisible(final boolean visible)
  {
    if (!visible) setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
    final Dimension screen = getToolkit().getScreenSize();
    setLocation((screen.width - getSize().width) / 2, (screen.height - getSize().height) / 2);
    super.setVisible(visible);
    // make sure that the dialog is visible before calling front.
    try { Thread.sleep(200); } catch (Exception t) { ; }
    
    if (visible)
    {
      // A disabled OK button means the create-folder panel is still in place.
      if (!okButton.isEnabled())
        showMainPanel();
      refreshFileList();
      fileNameField.requestFocus();
      toFront();
    } 
  }
  
  /**
   * With one name to show, the first selected row's name is written in folder mode, or in file
   * mode when it is a file. Otherwise every selected file is quoted, and in folder mode folders
   * are added as "<name>".
   */
  private void updateFileNameField()
  {
     final OptionList[] selection = fileList.getSelectedItems();
     // Outside multiple selection mode the first row's name is used; in file mode only when it is
     // a file.
     if (!multiSelection && selection.length > 0 && folderSelectMode)
        fileNameField.setText(selection[0].keys[0]);
     else if (!multiSelection && selection.length > 0 && !folderSelectMode &&
        selection[0].icon != folderImage && selection[0].icon != driveImage)
        fileNameField.setText(selection[0].keys[0]);
        
     else
     {
        // Each entry is preceded by a space, so files a.txt and b.txt give ' "a.txt" "b.txt"'.
        String selected = "";
        String separator = " ";
        for (int i = 0; i < selection.length; ++i)
        {
           if (selection[i].icon != folderImage &&
              selection[i].icon != driveImage)
              selected += separator + "\"" + selection[i].keys[0] + "\"";
           else if (folderSelectMode)
              selected += separator + "\"<" + selection[i].keys[0] + ">\"";
        }
        
        // An empty result leaves the field unchanged in multiple selection mode without folder
        // selection, or while it holds a '*' pattern.
        if (selected.length() <= 0 && ((multiSelection && !folderSelectMode) ||
           fileNameField.getText().indexOf("*") != -1))
           return; /* leave as is */
        // An empty result overwrites the field only in directories-only or multiple selection
        // mode.
        if (directoriesOnly || multiSelection || !selected.equals(""))
            fileNameField.setText(selected);
     }
  }

  /**
   * True adds A: and B: to the top-level drive list built in refreshFileList.
   */
  public final void setDisplayFloppies(final boolean displayFloppies)
  {
    this.includeAllDrives = displayFloppies;   
  }

  /**
   * True lists A: at the top level even when File.exists reports false for it.
   */
  public final void setDisplayADrive(final boolean displayADrive)
  {
    this.displayADrive = displayADrive;
  }

  public final void setOwnerComponent(Component comp)
  {
  }
  
}
