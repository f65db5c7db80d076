/*
 * Shows a table of files queued for upload, with add, remove and optional transfer buttons, either
 * inside the UploadUI container or in its own Frame. Paths can come from several places: the
 * constructor, the file dialog's action events, dropped files, and public calls such as addPath.
 * Each path goes through addFileOrDirectory, which skips duplicates, expands directories
 * recursively and stores name, size and date rows in an OptionPanel. After each change,
 * updateSummary rebuilds the footer totals and window title from the table rows. Most methods use
 * the uploadUI, fileDialog and container fields, and dispose clears them, so nothing should be
 * called after dispose.
 */
package quadazo.transfer.gui;

import java.awt.Color;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Label;
import java.awt.Panel;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.lang.reflect.Method;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.util.Date;

import netscape.security.PrivilegeManager;
import quadazo.transfer.images.ImageButton;
import quadazo.transfer.images.ImageCache;
import quadazo.transfer.util.GridPanel;
import quadazo.transfer.util.OptionList;
import quadazo.transfer.util.OptionPanel;

/**
 * Listens to its own buttons, the table and the file dialog, and receives dropped files through
 * FileSelectionListener.
 */
public class FileSelectionPanel extends Panel
	implements ActionListener, FileSelectionListener
{

	private static final long serialVersionUID = 1L;
	/**
	 * Formats each row's last-modified time using the default locale's short date and short time
	 * styles.
	 */
	private final DateFormat dateFormat;
	private GridPanel layoutHelper;
	/**
	 * Holds either the same object as uploadUI (first constructor, embedded) or a new Frame
	 * (second constructor); every container != uploadUI test below means the Frame case, and the
	 * casts to Frame depend on that.
	 */
	public Container container;
	public UploadUI uploadUI;
	public FileDialog fileDialog;
	/**
	 * Set by comparing File.separator with a literal; addPath and removeFile use it to choose
	 * whether forward slashes or backslashes are rewritten to File.separatorChar.
	 */
	public boolean unixFileSeparator;
	/**
	 * When false, addFileOrDirectory enables a PrivilegeManager privilege before touching files,
	 * and initPlugin and invokeStaticHook return at once.
	 */
	protected boolean platformIsPrivileged;
	public ImageButton transferButton;
	public ImageButton addButton;
	public ImageButton removeButton;
	/**
	 * Each row holds three keys: [0] the path, [1] the size text from getFileInfo and [2] the
	 * formatted date; the getters and updateSummary read rows by these positions.
	 */
	public OptionPanel fileTable;
	protected Image tableIcon;
	protected Image defaultFileIcon;
	protected Image removeIcon;
	protected Image addIcon;
	protected Image transferIcon;
	protected Image spareIcon;
	protected String nameColumnTitle;
	protected String sizeColumnTitle;
	protected String dateColumnTitle;
	protected String headerLabel;
	protected String transferLabel;
	protected String addLabel;
	protected String removeLabel;
	protected String title;
	protected String columnTitles[];
	public static final NumberFormat sizeFormat = NumberFormat.getNumberInstance();
	// Lazily loaded parameter types of the plugin constructor
	static Class outputArgClass;
	static Class uploadArgClass;
	static Class panelArgClass;

	/**
	 * Embedded variant: the layout is built straight into the UploadUI container, so title stays
	 * null and setWindowTitle, setFrameIcon and setVisible do nothing.
	 */
	public FileSelectionPanel(String paths[], UploadUI ui, FileDialog dialog)
	{
		dateFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
		tableIcon = null;
		defaultFileIcon = null;
		removeIcon = null;
		addIcon = null;
		transferIcon = null;
		spareIcon = null;
		nameColumnTitle = null;
		sizeColumnTitle = null;
		dateColumnTitle = null;
		headerLabel = null;
		transferLabel = null;
		addLabel = null;
		removeLabel = null;
		title = null;
		columnTitles = null;
		// Must be set before buildUi, because buildUi adds the initial paths and
		// addFileOrDirectory reads this flag.
		platformIsPrivileged = !System.getProperty(decode(""))
			.startsWith(decode(""));
		uploadUI = ui;
		container = ui;
		fileDialog = dialog;
		unixFileSeparator = File.separator.equals("");
		// buildUi runs last because it needs uploadUI, fileDialog and container already assigned.
		buildUi(paths);
	}

	/**
	 * Standalone variant: s becomes both the Frame title and the prefix that updateSummary passes
	 * to setWindowTitle.
	 */
	public FileSelectionPanel(String s, String paths[], UploadUI ui, FileDialog dialog)
	{
		dateFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
		tableIcon = null;
		defaultFileIcon = null;
		removeIcon = null;
		addIcon = null;
		transferIcon = null;
		spareIcon = null;
		nameColumnTitle = null;
		sizeColumnTitle = null;
		dateColumnTitle = null;
		headerLabel = null;
		transferLabel = null;
		addLabel = null;
		removeLabel = null;
		title = null;
		columnTitles = null;
		title = s;
		platformIsPrivileged = !System.getProperty(decode(""))
			.startsWith(decode(""));
		uploadUI = ui;
		// A separate Frame makes container differ from uploadUI, which turns on the window-only
		// branches in buildUi, setCursor, setVisible and dispose.
		container = new Frame(s);
		fileDialog = dialog;
		unixFileSeparator = File.separator.equals("");
		buildUi(paths);
	}

	public void actionPerformed(ActionEvent event)
	{
		if(event.getSource() == addButton)
		{
			// The wait cursor is reset as soon as handleAddRequest returns, that is, once
			// showChooser has made the dialog visible.
			uploadUI.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			handleAddRequest();
			uploadUI.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
		} else
		if(event.getSource() == removeButton)
			handleRemoveRequest();
		else
		if(event.getSource() == fileDialog)
		{
			// The dialog's command is compared to a fixed string, and only on a match are its
			// selections added and its directory saved to uploadUI; the dialog is hidden and the
			// callback fired either way.
			if(event.getActionCommand().equals(decode("")))
			{
				addChosenFiles(false);
				uploadUI.setDirectory(fileDialog.getDirectory());
				fileDialog.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
			}
			fileDialog.setVisible(false);
			uploadUI.invokeCallback();
		} else
		if(event.getSource() == transferButton)
			startTransfer();
	}

	private void handleAddRequest()
	{
		showChooser();
	}

	/**
	 * Returns true for a new file or any existing directory, and false for a duplicate or a path
	 * that does not exist. When the flag is true, the table is also sorted by its first column
	 * before the summary is rebuilt.
	 */
	public boolean addPath(String s, boolean scrollToTop)
	{
		if(!unixFileSeparator)
			s = s.replace('/', File.separatorChar);
		else
			s = s.replace('\\', File.separatorChar);
		boolean added = addFileOrDirectory(s);
		if(added)
		{
			if(scrollToTop)
				fileTable.sortByFirstColumn(0);
			updateSummary();
		}
		return added;
	}

	/**
	 * Walks the tree depth-first, adding plain files and recursing into subdirectories. When
	 * list() returns null the path cannot be listed, and that case is skipped silently; entries
	 * that are neither file nor directory are ignored.
	 */
	private void addDirectory(File file)
	{
		String names[] = file.list();
		if(names == null)
			return;
		for(int i = 0; i < names.length; i++)
		{
			File child = new File(file + File.separator + names[i]);
			if(child.exists() && child.isFile())
				addFile(child);
			if(child.exists() && child.isDirectory())
				addDirectory(child);
		}

	}

	/**
	 * Rejects the file if any row already has the same path ignoring case, so C:\A.txt and
	 * c:\a.txt count as one entry. The scan is linear per file, so adding n files costs on the
	 * order of n² comparisons.
	 */
	private void addFile(File file)
	{
		String paths[] = getFilePaths();
		for(int i = 0; i < paths.length; i++)
			if(paths[i].equalsIgnoreCase(file.getPath()))
				return;

		String info[] = getFileInfo(file);
		Image image = null;
		// The icon is looked up by the lower-cased, trimmed text after the last marker in the
		// path; with no marker, or no icon for that key, defaultFileIcon is used.
		if(file.getPath().lastIndexOf("") == -1)
		{
			image = defaultFileIcon;
		} else
		{
			String extension = file.getPath().substring(file.getPath().lastIndexOf("") + 1).trim().toLowerCase();
			image = (Image)uploadUI.getFileIcons().get(extension);
			if(image == null)
				image = defaultFileIcon;
		}
		fileTable.addItem(new OptionList(info, image));
	}

	/**
	 * The duplicate check here covers only the exact top-level path; files inside a directory are
	 * checked one by one in addFile.
	 */
	private boolean addFileOrDirectory(String s)
	{
		if(s != null)
		{
			if(!platformIsPrivileged)
				PrivilegeManager.enablePrivilege(decode(""));
			String paths[] = getFilePaths();
			for(int i = 0; i < paths.length; i++)
				if(paths[i].equalsIgnoreCase(s))
					return false;

			File file = new File(s);
			if(file.exists() && file.isFile())
			{
				addFile(file);
				return true;
			}
			if(file.exists() && file.isDirectory())
			{
				addDirectory(file);
				return true;
			} else
			{
				return false;
			}
		} else
		{
			return false;
		}
	}

	/**
	 * forceMultiple makes the full selection list be read even in single-file mode, which
	 * onFilesDropped relies on. In single mode a null selection returns before any sorting or
	 * summary update; otherwise the table is sorted and the summary rebuilt once, after the loop.
	 */
	private void addChosenFiles(boolean forceMultiple)
	{
		String paths[] = null;
		if(uploadUI.isSingleFileSelect() && !forceMultiple)
		{
			String s = fileDialog.getSelectedFile();
			if(s == null)
				return;
			paths = (new String[] {
				s
			});
		} else
		{
			paths = fileDialog.getSelectedFiles();
		}
		for(int i = 0; i < paths.length; i++)
			addFileOrDirectory(paths[i]);

		uploadUI.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		fileTable.sortByFirstColumn(0);
		updateSummary();
		uploadUI.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
	}

	/**
	 * Runs the static hook first, while uploadUI is still set, since the hook reads
	 * uploadUI.getTransferId(). Afterwards uploadUI and fileDialog are null, so any method that
	 * uses them will throw NullPointerException.
	 */
	public void dispose()
	{
		invokeStaticHook();
		fileDialog.removeActionListener(this);
		addButton.removeActionListener(this);
		removeButton.removeActionListener(this);
		fileTable.removeActionListener(this);
		fileTable.release();
		if(transferButton != null)
			transferButton.removeActionListener(this);
		if(container != uploadUI)
		{
			((Frame)container).dispose();
			container = null;
		}
		uploadUI = null;
		fileDialog = null;
	}

	protected String[] getFileInfo(File file)
	{
		String info[] = new String[3];
		info[0] = file.toString();
		// The size is file.length() / 1024 as a double: 2048 bytes gives 2.0 and 1536 bytes gives
		// 1.5. The text is then cut a short way past a marker and a suffix is appended.
		String s = String.valueOf(file.length() / 1024D);
		int i = s.lastIndexOf("") + 2 < s.length() ? s.lastIndexOf("") + 2 : s.lastIndexOf("") + 1;
		info[1] = s.substring(0, i + 1) + decode("");
		info[2] = dateFormat.format(new Date(file.lastModified()));
		return info;
	}

	public int getFileCount()
	{
		return fileTable.getItemCount();
	}

	/**
	 * Indexes here are 1-based, so 1 is the first row; 0, a negative value or anything above
	 * getFileCount() returns null.
	 */
	public String getFileDate(int i)
	{
		if(i > 0 && i <= getFileCount())
			return fileTable.getItem(i - 1).keys[2];
		else
			return null;
	}

	public String getFilePath(int i)
	{
		if(i > 0 && i <= getFileCount())
			return fileTable.getItem(i - 1).keys[0];
		else
			return null;
	}

	/**
	 * Uses the same 1-based index and returns -1 when it is out of range; the size field is parsed
	 * after dropping its last three characters.
	 */
	public double getFileSizeKb(int i)
	{
		double d = -1D;
		if(i > 0 && i <= getFileCount())
		{
			String s = fileTable.getItem(i - 1).keys[1];
			d = Double.valueOf(s.substring(0, s.length() - 3)).doubleValue();
		}
		return d;
	}

	/**
	 * Returns a fresh array of the column-0 paths in table order.
	 */
	public synchronized String[] getFilePaths()
	{
		int count = fileTable.getItemCount();
		String paths[] = new String[count];
		for(int j = 0; j < count; j++)
			paths[j] = fileTable.getItem(j).keys[0];

		return paths;
	}

	/**
	 * Unlike the 1-based getters, these indices are 0-based, as OptionPanel.removeItems expects.
	 */
	public int[] getSelectedIndexes()
	{
		return fileTable.getSelectedIndices();
	}

	/**
	 * Each image comes from the ImageCache instance for this transfer id, with this panel passed
	 * as the second argument; buildUi calls this before creating the buttons and table that use
	 * these images.
	 */
	protected void loadImages()
	{
		tableIcon = ImageCache.getInstance(uploadUI.getTransferId()).getImage(decode(""),
				this);
		defaultFileIcon = ImageCache.getInstance(uploadUI.getTransferId()).getImage(decode(""),
				this);
		removeIcon = ImageCache.getInstance(uploadUI.getTransferId()).getImage(decode(""),
				this);
		addIcon = ImageCache.getInstance(uploadUI.getTransferId()).getImage(decode(""), this);
		transferIcon = ImageCache.getInstance(uploadUI.getTransferId()).getImage(decode(""),
				this);
		spareIcon = ImageCache.getInstance(uploadUI.getTransferId()).getImage(decode(""), this);
	}

	/**
	 * The three column titles loaded here become columnTitles in buildUi, which updateSummary
	 * reads by position.
	 */
	protected void loadStrings()
	{
		headerLabel = ImageCache.getInstance(uploadUI.getTransferId()).getString(decode(""));
		transferLabel = ImageCache.getInstance(uploadUI.getTransferId()).getString(decode(""));
		addLabel = ImageCache.getInstance(uploadUI.getTransferId()).getString(decode(""));
		removeLabel = ImageCache.getInstance(uploadUI.getTransferId()).getString(decode(""));
		nameColumnTitle = ImageCache.getInstance(uploadUI.getTransferId()).getString(decode(""));
		sizeColumnTitle = ImageCache.getInstance(uploadUI.getTransferId()).getString(decode(""));
		dateColumnTitle = ImageCache.getInstance(uploadUI.getTransferId()).getString(decode(""));
	}

	/**
	 * Brings an already open dialog forward instead of reconfiguring it, and does nothing while a
	 * transfer runs. Otherwise it copies filters, icons, mask and start directory from uploadUI;
	 * directory selection is allowed only in multi-file mode.
	 */
	public void showChooser()
	{
		if(fileDialog.isShowing())
		{
			fileDialog.toFront();
			return;
		}
		if(uploadUI.isTransferring())
			return;
		uploadUI.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		fileDialog.setFilters(uploadUI.getFilters());
		fileDialog.setFileIcons(uploadUI.getFileIcons());
		fileDialog.setMultipleSelection(!uploadUI.isSingleFileSelect());
		fileDialog.setDirectory(uploadUI.getDirectory());
		fileDialog.setDirectorySelection(uploadUI.getIsAllowedToSelectDirectories() && !uploadUI.isSingleFileSelect());
		fileDialog.setFileName("");
		fileDialog.setFileMask(uploadUI.getFileMask());
		fileDialog.setOwnerComponent(this);
		fileDialog.setVisible(true);
		uploadUI.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
	}

	/**
	 * Unlike handleRemoveRequest, these public removal methods do not check isTransferring and
	 * always refresh the summary.
	 */
	public void removeAll()
	{
		if(getFileCount() > 0)
			fileTable.removeAll();
		updateSummary();
	}

	public void removeSelectedFiles()
	{
		if(getFileCount() > 0)
			fileTable.removeItems(fileTable.getSelectedIndices());
		updateSummary();
	}

	/**
	 * Button path: ignored during a transfer, and the summary is rebuilt only when rows were
	 * selected.
	 */
	private void handleRemoveRequest()
	{
		if(uploadUI.isTransferring())
			return;
		int selected[] = fileTable.getSelectedIndices();
		if(selected.length > 0)
		{
			fileTable.removeItems(selected);
			updateSummary();
		}
	}

	/**
	 * Converts the 1-based index to the table's 0-based remove; out-of-range values change
	 * nothing.
	 */
	public void removeFileAt(int i)
	{
		if(i > 0 && i <= getFileCount())
		{
			fileTable.remove(i - 1);
			updateSummary();
		}
	}

	/**
	 * Separators are normalized as in addPath so that a path given with either slash can match;
	 * returns true only when a row was removed, and false for null.
	 */
	public boolean removeFile(String s)
	{
		boolean removed = false;
		if(s != null)
		{
			if(!unixFileSeparator)
				s = s.replace('/', File.separatorChar);
			else
				s = s.replace('\\', File.separatorChar);
			int i = fileTable.indexOfLabel(s);
			if(i != -1)
			{
				fileTable.remove(i);
				updateSummary();
				return true;
			}
		}
		return removed;
	}

	/**
	 * Also applied to the table and, in the Frame case, to the Frame, so a wait cursor covers the
	 * whole window.
	 */
	public void setCursor(Cursor cursor)
	{
		super.setCursor(cursor);
		fileTable.setCursor(cursor);
		if(container != uploadUI)
			container.setCursor(cursor);
	}

	public void setFrameIcon(Image image)
	{
		if(container != uploadUI)
			((Frame)container).setIconImage(image);
	}

	/**
	 * Does nothing when embedded; when ImageCache marks the transfer as evaluation, a fixed prefix
	 * goes before the title.
	 */
	public void setWindowTitle(String s)
	{
		if(container != uploadUI)
			if(ImageCache.getInstance(uploadUI.getTransferId()).isEvaluation())
				((Frame)container).setTitle(decode("") + s);
			else
				((Frame)container).setTitle(s);
	}

	/**
	 * Must run after the constructors have set uploadUI, fileDialog and container. Images and
	 * strings load first because the buttons, column titles and table are built from them.
	 */
	private void buildUi(String paths[])
	{
		boolean appletFlag = FileDialogApplet.initFlag;
		loadImages();
		loadStrings();
		if(container != uploadUI)
			((Frame)container).addWindowListener(new WindowCloseAdapter(this));
		fileDialog.addActionListener(this);
		GridBagLayout layout = new GridBagLayout();
		GridBagConstraints constraints = new GridBagConstraints();
		container.setLayout(layout);
		layoutHelper = new GridPanel();
		addButton = new ImageButton(addIcon, addLabel);
		addButton.addActionListener(this);
		removeButton = new ImageButton(removeIcon, removeLabel);
		removeButton.addActionListener(this);
		if(container != uploadUI)
		{
			// A standalone Frame starts at 400 by 200 pixels with a light gray background and
			// takes the Frame's font only when FileDialogApplet.initFlag is set; when embedded,
			// the container's font is always used.
			container.setSize(400, 200);
			container.setBackground(Color.lightGray);
			if(appletFlag)
				setFont(container.getFont());
		} else
		{
			setFont(container.getFont());
		}
		String titles[] = {
			nameColumnTitle, sizeColumnTitle, dateColumnTitle
		};
		columnTitles = titles;
		int alignments[] = {
			Label.LEFT, Label.RIGHT, Label.LEFT
		};
		Object samples[] = {
			decode(""), Double.valueOf(""), new Date()
		};
		// Share of the table width for each column: name 60%, size and date 20% each.
		float widths[] = {
			0.6F, 0.2F, 0.2F
		};
		fileTable = new OptionPanel(titles, alignments, widths, 
				samples, tableIcon, uploadUI.getShouldShowEstimatedTime());
		fileTable.addActionListener(this);
		fileTable.setMultiSelect(true);
		layoutHelper.addComponent(fileTable, -1, -1, -1, 0, GridBagConstraints.BOTH, new Insets(4, 4, 4, 4), GridBagConstraints.NORTH, 1, 1);
		if(uploadUI.getIsAllowedToAddFiles())
			layoutHelper.addComponent(addButton, -1, -1, 0, 1, GridBagConstraints.NONE, new Insets(4, 4, 4, 4), GridBagConstraints.NORTH, 0, 0);
		if(uploadUI.getIsAllowedToRemoveFiles())
			layoutHelper.addComponent(removeButton, -1, -1, 0, 1, GridBagConstraints.NONE, new Insets(4, 4, 4, 4), GridBagConstraints.NORTH, 0, 0);
		if(uploadUI.shouldShowTransferButton())
		{
			transferButton = new ImageButton(transferIcon, transferLabel);
			transferButton.addActionListener(this);
			layoutHelper.addComponent(transferButton, -1, -1, 0, 1, GridBagConstraints.NONE, new Insets(4, 4, 4, 4), GridBagConstraints.NORTH, 0, 0);
		}
		// Adds the initial paths, then sizes the buttons and lays out the panel
		int index = 0;
		boolean checkBound = true;
		// Works like a for loop over paths: with checkBound true the index is tested, with it
		// false paths[index] is added. When the index reaches paths.length the finishing steps run
		// and the method returns. paths must be non-null, and an empty array adds nothing.
		while(true)
		{
			if(checkBound)
			{
				if(index < paths.length)
				{
					checkBound = false;
					continue;
				}
				fileTable.setBackground(Color.white);
				fileTable.setForeground(Color.black);
				if(!appletFlag)
				{
					Dimension buttonSize = removeButton.getMinimumSize();
					Dimension addSize = addButton.getMinimumSize();
					// All buttons get the larger minimum width and height of add and remove:
					// remove 60x24 and add 50x28 give 60x28 for both and for the transfer button.
					if(addSize.width > buttonSize.width)
						buttonSize.width = addSize.width;
					if(addSize.height > buttonSize.height)
						buttonSize.height = addSize.height;
					removeButton.setSize(buttonSize);
					addButton.setSize(buttonSize);
					if(uploadUI.shouldShowTransferButton())
					{
						transferButton.getMinimumSize();
						transferButton.setSize(buttonSize);
					}
				}
				// Places the layoutHelper panel into container as its single cell, filling both
				// directions.
				ImageCache.addGridComponent(container, layoutHelper, 0, 0, 1, 1, GridBagConstraints.BOTH, 
						new Insets(0, 0, 0, 0), GridBagConstraints.CENTER, 1, 1, layout, constraints);
				return;
			}
			addFileOrDirectory(paths[index]);
			index++;
			checkBound = true;
		}
	}

	/**
	 * Only the Frame case shows or hides anything. Showing refreshes the summary and centres the
	 * Frame from its current size (a 400x200 frame on a 1280x1024 screen lands at 440, 412), then
	 * reapplies that size.
	 */
	public void setVisible(boolean visible)
	{
		if(!visible)
		{
			if(container != uploadUI)
			{
				uploadUI.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
				container.setVisible(visible);
			}
		} else
		if(container != uploadUI)
		{
			updateSummary();
			Dimension dimension = container.getSize();
			container.setLocation((getToolkit().getScreenSize().width - dimension.width) / 2, (getToolkit().getScreenSize().height - dimension.height) / 2);
			container.setVisible(visible);
			container.setSize(dimension);
		}
	}

	private void updateSummary()
	{
		// Footer cells hold the name title with the row count, the size title with the total KB
		// formatted by sizeFormat, and the plain date title.
		int i = fileTable.getItemCount();
		setWindowTitle(title + decode("") + i + (i == 1 ? decode("") : decode("")));
		String summary[] = new String[3];
		summary[0] = columnTitles[0] + "" + i + "";
		float f = 0.0F;
		for(int j = 0; j < i; j++)
		{
			String s = fileTable.getItem(j).keys[1];
			// Each row's size text loses its last three characters before parsing, matching
			// getFileSizeKb.
			f += Float.valueOf(s.substring(0, s.length() - 3)).floatValue();
		}

		summary[1] = columnTitles[1] + "" + sizeFormat.format(f) + decode("");
		summary[2] = columnTitles[2];
		fileTable.setSummary(summary);
		// The quartering comes after setSummary, so only the status text sees it. Its two figures
		// are the total KB times 8 divided by 50 and by 250, rounded: 1000 KB gives 160 and 32, or
		// 40 and 8 with zip.
		if(uploadUI.getIsUsingZip())
			f *= 0.25F;
		fileTable.setStatusText(decode("") + Math.round(((f * 8F) / 50F)) + decode("")
				+ Math.round(((f * 8F) / 250F)) + decode(""));
	}

	private void startTransfer()
	{
		uploadUI.startTransfer();
	}

	/**
	 * Does nothing unless platformIsPrivileged. Prepares fileDialog exactly as showChooser does,
	 * then builds a class named by a fixed string through its three-argument constructor: an
	 * output stream (System.out in debug mode, else null), uploadUI and this panel.
	 */
	void initPlugin()
	{
		if(!platformIsPrivileged)
			return;
		fileDialog.setFilters(uploadUI.getFilters());
		fileDialog.setFileIcons(uploadUI.getFileIcons());
		fileDialog.setMultipleSelection(!uploadUI.isSingleFileSelect());
		fileDialog.setDirectory(uploadUI.getDirectory());
		fileDialog.setDirectorySelection(uploadUI.getIsAllowedToSelectDirectories() && !uploadUI.isSingleFileSelect());
		fileDialog.setFileName("");
		fileDialog.setFileMask(uploadUI.getFileMask());
		fileDialog.setOwnerComponent(this);
		try
		{
			// Instantiates the plugin class by reflection
			Class pluginClass = Class.forName(decode(""));
			Class argTypes[] = new Class[3];
			// Each parameter class is looked up once and cached in its static field. A missing one
			// raises NoClassDefFoundError, which is an Error, so the catch of Exception below does
			// not stop it leaving initPlugin.
			Class outputType = outputArgClass;
			if(outputType == null)
			{
				try
				{
					outputType = Class.forName(decode(""));
				}
				catch(ClassNotFoundException ex)
				{
					throw new NoClassDefFoundError(ex.getMessage());
				}
				outputArgClass = outputType;
			}
			argTypes[0] = outputType;
			Class uploadType = uploadArgClass;
			if(uploadType == null)
			{
				try
				{
					uploadType = Class.forName(decode(""));
				}
				catch(ClassNotFoundException ex)
				{
					throw new NoClassDefFoundError(ex.getMessage());
				}
				uploadArgClass = uploadType;
			}
			argTypes[1] = uploadType;
			Class panelType = panelArgClass;
			if(panelType == null)
			{
				try
				{
					panelType = Class.forName(decode(""));
				}
				catch(ClassNotFoundException ex)
				{
					throw new NoClassDefFoundError(ex.getMessage());
				}
				panelArgClass = panelType;
			}
			argTypes[2] = panelType;
			pluginClass.getDeclaredConstructor(argTypes).newInstance(new Object[] {
				ImageCache.getInstance(uploadUI.getTransferId()).isDebug() ? System.out : null, uploadUI, this
			});
		}
		catch(Exception exception)
		{
			// Other failures, such as a missing plugin class or constructor, are only printed, and
			// the panel carries on without the plugin.
			exception.printStackTrace();
		}
	}

	/**
	 * In single-file mode a drop can still add several files: the dialog is switched to multiple
	 * selection and addChosenFiles is forced to read the whole list. Both dialog settings are then
	 * recomputed the same way showChooser sets them.
	 */
	public void onFilesDropped(File files[])
	{
		if(uploadUI.isSingleFileSelect())
		{
			fileDialog.setMultipleSelection(true);
			fileDialog.setDirectorySelection(uploadUI.getIsAllowedToSelectDirectories());
			fileDialog.setFiles(files);
			addChosenFiles(true);
			uploadUI.setDirectory(fileDialog.getDirectory());
			fileDialog.setMultipleSelection(!uploadUI.isSingleFileSelect());
			fileDialog.setDirectorySelection(uploadUI.getIsAllowedToSelectDirectories() && !uploadUI.isSingleFileSelect());
		} else
		{
			fileDialog.setFiles(files);
			addChosenFiles(false);
			uploadUI.setDirectory(fileDialog.getDirectory());
		}
	}

	public boolean isAcceptingDrops()
	{
		// When uploadUI's drag-and-drop override is on, drops are always accepted; otherwise only
		// when adding files is allowed.
		return !uploadUI.isDndOverrideEnabled() ? uploadUI.getIsAllowedToAddFiles() : true;
	}

	/**
	 * Called by dispose. The arguments are the debug stream or null, this panel and Boolean.TRUE.
	 * Nothing is called when no method matches or the platform is not privileged; failures,
	 * including a missing class, are only printed.
	 */
	private void invokeStaticHook()
	{
		if(!platformIsPrivileged)
			return;
		try
		{
			// Calls the first matching three-argument static method found by reflection
			Class hookClass = Class.forName(decode(""));
			Method methods[] = hookClass.getMethods();
			for(int i = 0; i < methods.length; i++)
			{
				if(!methods[i].getName().equals(decode("")) || methods[i].getParameterTypes().length != 3)
					continue;
				methods[i].invoke(null, new Object[] {
					ImageCache.getInstance(uploadUI.getTransferId()).isDebug() ? System.out : null, this, Boolean.TRUE
				});
				break;
			}

		}
		catch(Exception exception)
		{
			exception.printStackTrace();
		}
	}

	// XORs each character with a five-value repeating key
	private static String decode(String s)
	{
		// Works on a copy of the characters, and the key cycles with position, so character 5 uses
		// the same key as character 0; applying the method twice returns the input.
		char chars[] = s.toCharArray();
		int length = chars.length;
		for(int i = 0; i < length; i++)
		{
			int key;
			switch(i % 5)
			{
			case 0:
				key = 99;
				break;
			case 1:
				key = 39;
				break;
			case 2:
				key = 111;
				break;
			case 3:
				key = 118;
				break;
			default:
				key = 11;
				break;
			}
			chars[i] = (char)(chars[i] ^ key);
		}

		return new String(chars);
	}

	static 
	{
		// Runs once at class load, so every panel formats its totals with at most two decimals,
		// for example 1536.456 as 1536.46 plus any locale grouping.
		sizeFormat.setMaximumFractionDigits(2);
	}
}
