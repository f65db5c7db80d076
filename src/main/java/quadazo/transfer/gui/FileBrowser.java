/*
 * An AWT frame that works as a file chooser. buildLayout, called from the constructor, builds the
 * directory bar, a swappable new-folder bar, the OptionPanel table, the name field, the filter
 * choice and the approve and cancel buttons. Moving to a folder goes through setCurrentDirectory,
 * which calls refreshList to fill the table from File.list, filtered by the masks in filters.
 * Table selection events update the name field. Approve and cancel send an ActionEvent to the
 * registered listeners, then call notifyAll on this frame. Because buildLayout creates every
 * widget, the other methods need the constructor to have finished first.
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
import quadazo.transfer.images.ImageButton;
import quadazo.transfer.images.ImageCache;
import quadazo.transfer.util.GridPanel;
import quadazo.transfer.util.OptionList;
import quadazo.transfer.util.OptionPanel;

public class FileBrowser extends Frame implements ActionListener, ItemListener, KeyListener, FileDialog {

	private static final long serialVersionUID = 1L;

	/**
	 * Short date and time in the default locale, used only for the third column in detail view.
	 */
	private final DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);

	/**
	 * Loaded by loadImages. Each row's kind is found by comparing its icon reference with
	 * folderIcon and driveIcon, so these objects must not be replaced once rows exist.
	 */
	protected Image folderIcon = null;
	protected Image fileIcon = null;
	protected Image driveIcon = null;
	protected Image upIcon = null;
	protected Image listIcon = null;
	protected Image detailIcon = null;
	protected Image approveIcon = null;
	protected Image cancelIcon = null;
	protected Image newFolderIcon = null;

	/**
	 * Localised texts filled in by loadLabels from ImageCache for the chosen language.
	 */
	protected String cancelText = null;
	protected String selectText = null;
	protected String directoryLabelText = null;
	protected String nameColumnText = null;
	protected String sizeColumnText = null;
	protected String dateColumnText = null;
	protected String fileNameLabelText = null;
	protected String fileTypeLabelText = null;
	protected String defaultFileName = null;
	protected String rootDirectoryText = null;
	protected String nameLabelText = null;

	/**
	 * Has no trailing separator, because setCurrentDirectory strips one. The empty string means
	 * the top level: the drive list on Windows and the resolved root on Mac.
	 */
	private String currentDirectory;
	/**
	 * Mask strings set by setFilters(String). matchesFilter tests every file name against them,
	 * and an empty vector matches nothing.
	 */
	private Vector filters;
	private boolean isMac;
	/**
	 * When this is false, every method that reads or creates files first calls
	 * PrivilegeManager.enablePrivilege.
	 */
	private boolean privilegesSupported;
	private boolean isWindows;
	private boolean detailView;
	/**
	 * Maps a lower-case extension to a row icon. setFileIcons replaces the whole table.
	 */
	private Hashtable iconMap;
	private ImageButton approveButton;
	private ImageButton confirmNewFolderButton;
	private ImageButton cancelNewFolderButton;
	private ImageButton cancelButton;
	private ImageButton upButton;
	private ImageButton listViewButton;
	private ImageButton detailViewButton;
	private ImageButton newFolderButton;
	private TextField dirField;
	private TextField newFolderField;
	private Label dirLabel;
	private Label newFolderLabel;
	private OptionPanel fileTable;
	private Choice filterChoice;
	private TextField nameField;
	private Label nameLabel;
	private Label fileTypeLabel;
	private Panel filterPanel;
	private boolean multiSelection;
	private boolean directorySelection;
	private boolean directoriesOnly;
	private GridPanel mainPanel;
	private GridPanel newFolderPanel;
	private GridPanel topPanel;
	private GridPanel bottomPanel;
	/**
	 * Copied before each dispatch in fireActionEvent, so a listener can add or remove listeners
	 * while it is being notified.
	 */
	private transient Vector actionListeners;

	/**
	 * displayFloppies chooses the longer of the two drive-name arrays in refreshList.
	 * displayADrive lets one particular name be listed even when File.exists reports false for it.
	 */
	public boolean displayFloppies = false;
	public boolean displayADrive = false;

	/**
	 * Passed to ImageCache.getInstance to choose the images and strings.
	 */
	private Integer language;

	public FileBrowser(String s, Integer language) {
		this(s, false, false, language);
	}

	public FileBrowser() {
		// An empty title and language 0, with single selection and no directory selection.
		this("", false, false, new Integer(0));
	}

	public FileBrowser(String s, boolean multiSelection, boolean directorySelection, Integer language) {

		super(s);

		// The fields are set before buildLayout runs, because it uses them: setTitle reads
		// language and setFilters(String) clears the filters vector.
		this.language = language;

		currentDirectory = "";
		filters = new Vector();
		detailView = false;
		iconMap = new Hashtable();
		actionListeners = new Vector();

		this.multiSelection = multiSelection;
		this.directorySelection = directorySelection;
		directoriesOnly = false;
		// Both flags come from testing whether decrypted system property values start with
		// decrypted prefixes. privilegesSupported is the negation of its test.
		isMac = System.getProperty(decrypt("")).startsWith(
				decrypt(""));
		privilegesSupported = !System.getProperty(decrypt(""))
				.startsWith(decrypt(""));
		// Windows is detected by comparing File.separator with a literal.
		isWindows = File.separator.equals("");
		buildLayout();
	}

	/**
	 * If any mask equals a decrypted wildcard token, every name matches. Otherwise each mask is
	 * split into the text before its first marker and the text after its last marker. A name
	 * matches when it starts with the first part and ends with the second, ignoring case.
	 */
	private boolean matchesFilter(String s) {
		for (int i = 0; i < filters.size(); i++)
			if (((String) filters.elementAt(i)).equals(decrypt("")))
				return true;

		for (int i = 0; i < filters.size(); i++) {
			String filter = (String) filters.elementAt(i);
			String prefix = filter.substring(0, filter.indexOf("")).toUpperCase();
			String suffix = filter.substring(filter.lastIndexOf("") + 1)
					.toUpperCase();
			if (s.toUpperCase().startsWith(prefix)
					&& s.toUpperCase().endsWith(suffix))
				return true;
		}

		return false;
	}

	/**
	 * Dispatches on the event source. initFlag is the static flag on FileDialogApplet. When it is
	 * false, each handled branch returns at once. When it is true, execution continues into the
	 * source checks that follow.
	 */
	public void actionPerformed(ActionEvent actionevent) {
		boolean initFlag = FileDialogApplet.initFlag;

		if (actionevent.getSource() == approveButton) {
			// Text without the marker is treated as a file name. Text with the marker is treated
			// as a new mask: it replaces the filters and the list is refreshed.
			if (nameField.getText().indexOf("") == -1) {
				// With multiple selection the selected path must not be empty. With single
				// selection the typed name must pass the current masks.
				if (isMultipleSelection() && getSelectedPath().length() <= 0)
					return;
				if (!isMultipleSelection() && !matchesFilter(nameField.getText()))
					return;
				fireApprove();

				if (!initFlag)
					return;
			}
			String s = nameField.getText();
			setFilters("" + s);
			refreshList();

			if (!initFlag)
				return;
		}
		if (actionevent.getSource() == confirmNewFolderButton) {
			createFolder();

			if (!initFlag)
				return;
		}
		if (actionevent.getSource() == cancelNewFolderButton) {
			finishNewFolder();

			if (!initFlag)
				return;
		}
		if (actionevent.getSource() == newFolderButton) {
			startNewFolder();

			if (!initFlag)
				return;
		}
		if (actionevent.getSource() == detailViewButton) {
			detailView = true;
			detailViewButton.setRaised(false);
			listViewButton.setRaised(true);
			refreshList();
			repaint();

			if (!initFlag)
				return;
		}
		if (actionevent.getSource() == listViewButton) {
			detailView = false;
			detailViewButton.setRaised(true);
			listViewButton.setRaised(false);
			refreshList();
			repaint();

			if (!initFlag)
				return;
		}
		if (actionevent.getSource() == cancelButton) {
			cancelSelection();

			if (!initFlag)
				return;
		}
		if (actionevent.getSource() == upButton) {
			// Going up removes everything from the last separator on. A path with no separator
			// goes to the top level.
			int i = currentDirectory.lastIndexOf(File.separator);
			if (i != -1) {
				setCurrentDirectory(currentDirectory.substring(0, i));

				if (!initFlag)
					return;
			}
			setCurrentDirectory("");

			if (!initFlag)
				return;
		}
		if (actionevent.getSource() == dirField) {
			setCurrentDirectory(dirField.getText());

			if (!initFlag)
				return;
		}
		if (actionevent.getSource() == fileTable) {
			// The table sends the row index as its action command, and it is parsed back as a
			// decimal number.
			OptionList entry = fileTable.getItem(Integer.parseInt(actionevent.getActionCommand()));

			if (entry.icon == folderIcon
					|| entry.icon == driveIcon) {
				// At the Windows top level a drive name is already a full path prefix, so it is
				// appended without a separator.
				if (currentDirectory.equals("") && isWindows) {
					setCurrentDirectory(currentDirectory + entry.keys[0]);

					if (!initFlag)
						return;
				}
				setCurrentDirectory(currentDirectory + File.separator + entry.keys[0]);

				if (!initFlag)
					return;
			}
			// Double-clicking a file row approves the selection.
			fireApprove();

			if (!initFlag)
				return;
		}
		if (actionevent.getSource() == filterChoice) {
			setFilters(filterChoice.getSelectedItem());
			refreshList();
		}
	}

	public synchronized void addActionListener(ActionListener actionlistener) {
		actionListeners.addElement(actionlistener);
	}

	/**
	 * Synchronized because notifyAll requires this monitor. The notify wakes any thread waiting on
	 * the frame for the user's choice. The wait cursor stays until setVisible(false) resets it.
	 */
	private synchronized void cancelSelection() {
		setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		fireActionEvent(new ActionEvent(this, ActionEvent.ACTION_PERFORMED,
				decrypt("")));
		notifyAll();
	}

	/**
	 * Swaps topPanel out and bottomPanel in, inside newFolderPanel. The approve button is
	 * disabled, and setVisible later uses that state to tell that this bar is still open.
	 */
	private void startNewFolder() {
		setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		fileTable.setEnabled(false);
		approveButton.setEnabled(false);
		newFolderPanel.removeAll();
		newFolderField.setText("");
		newFolderPanel.addComponent(bottomPanel, -1, -1, 0, 1, 1, new Insets(0, 0, 0, 0), 18, 1, 0);
		newFolderPanel.validate();
		newFolderField.requestFocus();
		setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
	}

	/**
	 * Detaches this frame from each child it listens to, and releases the table, before the native
	 * frame is disposed.
	 */
	public void dispose() {
		fileTable.removeActionListener(this);
		fileTable.removeItemListener(this);
		fileTable.release();
		upButton.removeActionListener(this);
		newFolderButton.removeActionListener(this);
		listViewButton.removeActionListener(this);
		detailViewButton.removeActionListener(this);
		confirmNewFolderButton.removeActionListener(this);
		cancelNewFolderButton.removeActionListener(this);
		nameField.removeKeyListener(this);
		approveButton.removeActionListener(this);
		filterChoice.removeItemListener(this);
		cancelButton.removeActionListener(this);
		super.dispose();
	}

	/**
	 * Clears the masks and tokenizes the text from its first marker onward, using decrypted
	 * delimiter characters. Each token becomes one mask.
	 */
	private void setFilters(String s) {
		filters.removeAllElements();
		StringTokenizer stringtokenizer = new StringTokenizer(
				s.substring(s.indexOf("")),
				decrypt(""));
		while (stringtokenizer.hasMoreTokens()) {
			String s1 = stringtokenizer.nextToken();
			filters.addElement(s1);
		}
	}

	/**
	 * Listeners are called in order of registration, on the calling thread.
	 */
	protected void fireActionEvent(ActionEvent actionevent) {
		Vector vector;
		vector = (Vector) actionListeners.clone();
		for (int i = 0; i < vector.size(); i++) {
			ActionListener actionlistener = (ActionListener) vector.elementAt(i);
			actionlistener.actionPerformed(actionevent);
		}
	}

	/**
	 * On Mac only the separator is appended. On other platforms a literal suffix is added after
	 * it. The result is used only to build the File objects that get listed.
	 */
	private String withSeparator(String s) {
		if (isMac)
			return s + File.separator;

		return s + File.separator + "";
	}

	public String getSelectText() {
		return selectText;
	}

	/**
	 * Only in directory-selection mode are the selected rows looked at, from last to first. A
	 * folder gives the current directory joined with its name. A drive gives the first selected
	 * row's name on its own. In every other case the current directory is returned.
	 */
	public String getSelectedPath() {
		if (directorySelection) {
			OptionList entries[] = fileTable.getSelectedItems();
			for (int i = entries.length - 1; i >= 0; i--) {
				if (entries[i].icon == folderIcon)
					return currentDirectory + File.separator
							+ entries[i].keys[0];

				if (entries[i].icon == driveIcon)
					return entries[0].keys[0];
			}
		}
		return currentDirectory;
	}

	public String getDirectory() {
		return getSelectedPath();
	}

	/**
	 * Null in multiple-selection mode. At the top level the name field alone is the path, so no
	 * separator is added.
	 */
	public String getSelectedFile() {
		if (isMultipleSelection())
			return null;

		if (currentDirectory.length() == 0)
			return nameField.getText();

		return currentDirectory + File.separator + nameField.getText();
	}

	/**
	 * Plain files map one to one. Folders and drives are expanded through listFilesRecursive only
	 * in directory-selection mode, and are skipped otherwise. At the top level a drive is first
	 * checked with File.exists. Example: with three rows selected, a first folder holding 5
	 * matching files grows the array to 8 with i at 5. The two files then fill slots 5 and 6, and
	 * the result has 7 entries.
	 */
	public String[] getSelectedFiles() {
		if (!privilegesSupported)
			PrivilegeManager.enablePrivilege(decrypt(""));
		OptionList entries[] = fileTable.getSelectedItems();
		String paths[] = new String[entries.length];
		int i = 0;
		for (int j = 0; j < entries.length; j++) {
			if (entries[j].icon == folderIcon
					|| entries[j].icon == driveIcon) {
				if (directorySelection) {
					String nested[];
					if (currentDirectory.length() == 0) {
						if ((new File(entries[j].keys[0])).exists())
							nested = listFilesRecursive(entries[j].keys[0]);
						else
							nested = new String[0];
					} else {
						nested = listFilesRecursive(currentDirectory
								+ File.separator + entries[j].keys[0]);
					}
					// an unreadable folder yields no list
					if (nested != null && nested.length > 0) {
						String merged[] = new String[nested.length + paths.length];
						System.arraycopy(paths, 0, merged, 0, i);
						System.arraycopy(nested, 0, merged, i, nested.length);
						i += nested.length;
						paths = merged;
					}
				}
				continue;
			}
			paths[i++] = currentDirectory + File.separator
					+ entries[j].keys[0];
		}

		// Trims the unused slots left by skipped folders.
		String result[] = new String[i];
		if (i > 0)
			System.arraycopy(paths, 0, result, 0, i);
		return result;
	}

	public boolean isMultipleSelection() {
		return multiSelection;
	}

	/**
	 * Selection changes rebuild the name field. For other state changes, only file rows rebuild
	 * it. A new filter choice is split into masks and the list is refreshed.
	 */
	public void itemStateChanged(ItemEvent itemevent) {
		if (itemevent.getSource() == fileTable) {
			if (itemevent.getStateChange() == ItemEvent.SELECTED
					|| itemevent.getStateChange() == ItemEvent.DESELECTED) {
				updateNameField();
			} else {
				OptionList entry = (OptionList) itemevent.getItem();
				if (entry.icon != folderIcon
						&& entry.icon != driveIcon)
					updateNameField();
			}
		} else if (itemevent.getSource() == filterChoice) {
			setFilters(filterChoice.getSelectedItem());
			refreshList();
		}
	}

	public void keyPressed(KeyEvent keyevent) {
		// Enter moves focus on, then follows the same rule as the approve button. It does not
		// check initFlag.
		if (keyevent.getKeyCode() == KeyEvent.VK_ENTER) {
			transferFocus();

			if (nameField.getText().indexOf("") == -1) {
				if ((!isMultipleSelection() || getSelectedPath().length() > 0)
						&& (isMultipleSelection() || matchesFilter(nameField.getText())))
					fireApprove();
			} else {
				String s = nameField.getText();
				setFilters("" + s);
				refreshList();
			}
		}
	}

	/**
	 * The key events that are not used are left empty, as KeyListener requires.
	 */
	public void keyReleased(KeyEvent keyevent) {
	}

	public void keyTyped(KeyEvent keyevent) {
	}

	/**
	 * Fetches nine icons by decrypted key. buildLayout calls this first, because the buttons and
	 * the table are built from these images.
	 */
	protected void loadImages() {
		folderIcon = ImageCache.getInstance(language).getImage(
				decrypt(""), this);
		fileIcon = ImageCache.getInstance(language).getImage(
				decrypt(""), this);
		driveIcon = ImageCache.getInstance(language).getImage(
				decrypt(""), this);
		upIcon = ImageCache.getInstance(language).getImage(
				decrypt(""), this);
		newFolderIcon = ImageCache.getInstance(language).getImage(
				decrypt(""), this);
		detailIcon = ImageCache.getInstance(language).getImage(
				decrypt(""), this);
		listIcon = ImageCache.getInstance(language).getImage(
				decrypt(""), this);
		approveIcon = ImageCache.getInstance(language).getImage(
				decrypt(""), this);
		cancelIcon = ImageCache.getInstance(language).getImage(
				decrypt(""), this);
	}

	/**
	 * Fetches the label, column, button and default texts by decrypted key, before any widget that
	 * displays them is created.
	 */
	protected void loadLabels() {
		directoryLabelText = ImageCache.getInstance(language).getString(
				decrypt(""));
		nameLabelText = ImageCache.getInstance(language).getString(
				decrypt(""));
		nameColumnText = ImageCache.getInstance(language).getString(
				decrypt(""));
		cancelText = ImageCache.getInstance(language).getString(
				decrypt(""));
		sizeColumnText = ImageCache.getInstance(language).getString(
				decrypt(""));
		dateColumnText = ImageCache.getInstance(language).getString(
				decrypt(""));

		fileNameLabelText = ImageCache.getInstance(language).getString(
				decrypt(""));

		fileTypeLabelText = ImageCache.getInstance(language).getString(
				decrypt(""));

		selectText = ImageCache.getInstance(language).getString(
				decrypt(""));

		defaultFileName = ImageCache.getInstance(language).getString(
				decrypt(""));

		rootDirectoryText = ImageCache.getInstance(language).getString(
				decrypt(""));
	}

	/**
	 * Undoes startNewFolder: puts topPanel back, and enables the table and the approve button
	 * again.
	 */
	private void finishNewFolder() {
		setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		newFolderPanel.removeAll();
		newFolderField.setText("");
		newFolderPanel.addComponent(topPanel, -1, -1, 0, 1, 1, new Insets(0, 0, 0, 0), 18, 1, 0);
		newFolderPanel.validate();
		fileTable.setEnabled(true);
		approveButton.setEnabled(true);
		setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
	}

	/**
	 * A blank name just closes the bar. Otherwise the name gets a trailing separator and is
	 * appended to the directory field's text, which refreshList fills with the current directory
	 * plus a separator. Example: "/tmp/" and "docs" give "/tmp/docs/". If mkdirs fails, the
	 * directory does not change. The bar is closed in either case.
	 */
	private void createFolder() {
		if (newFolderField.getText().trim().equals("")) {
			finishNewFolder();
			return;
		}
		if (!privilegesSupported)
			PrivilegeManager.enablePrivilege(decrypt(""));
		setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		String s = newFolderField.getText().trim();
		if (!s.endsWith(File.separator))
			s = s + File.separator;
		String s1 = dirField.getText() + s;
		if ((new File(s1)).mkdirs())
			setCurrentDirectory(s1);
		setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
		finishNewFolder();
	}

	/**
	 * Same pattern as cancelSelection, with a different decrypted command, so listeners can tell
	 * approve from cancel.
	 */
	private synchronized void fireApprove() {
		setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		fireActionEvent(new ActionEvent(this, ActionEvent.ACTION_PERFORMED,
				decrypt("")));
		notifyAll();
	}

	/**
	 * Rebuilds the table for currentDirectory. It returns false when the directory is missing or
	 * anything throws, and setCurrentDirectory relies on that to roll back. The finally block
	 * restores the cursor on every exit.
	 */
	private boolean refreshList() {
		setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		try {
			if (!privilegesSupported)
				PrivilegeManager.enablePrivilege(decrypt(""));
			if (fileTable.getItemCount() > 0)
				fileTable.removeAll();
			// At the Windows top level, fixed candidate names are used instead of a listing: 26
			// with displayFloppies set and 24 without. Each is checked with File.exists below.
			String allDriveNames[] = { decrypt(""), decrypt(""), decrypt(""),
					decrypt(""), decrypt(""), decrypt(""),
					decrypt(""), decrypt(""), decrypt(""),
					decrypt(""), decrypt(""), decrypt(""),
					decrypt(""), decrypt(""), decrypt(""),
					decrypt(""), decrypt(""), decrypt(""),
					decrypt(""), decrypt(""), decrypt(""),
					decrypt(""), decrypt(""), decrypt(""),
					decrypt(""), decrypt("") };
			String driveNames[] = { decrypt(""), decrypt(""), decrypt(""),
					decrypt(""), decrypt(""), decrypt(""),
					decrypt(""), decrypt(""), decrypt(""),
					decrypt(""), decrypt(""), decrypt(""),
					decrypt(""), decrypt(""), decrypt(""),
					decrypt(""), decrypt(""), decrypt(""),
					decrypt(""), decrypt(""), decrypt(""),
					decrypt(""), decrypt(""), decrypt("") };
			String names[] = displayFloppies ? allDriveNames : driveNames;
			if (currentDirectory.equals("") && isWindows)
				dirField.setText(rootDirectoryText);
			else {
				// At the Mac top level, the root is taken from a system property value up to the
				// second occurrence of a marker, and becomes the current directory.
				if (isMac && currentDirectory.equals("")) {
					if (!privilegesSupported)
						PrivilegeManager
								.enablePrivilege(decrypt(""));

					String property = System.getProperty(decrypt(""));
					currentDirectory = property.substring(0, property.indexOf(
							"", 1));
					dirField.setText(currentDirectory + File.separator);
				}

				File file = new File(withSeparator(currentDirectory));
				if (!file.exists())
					return false;
				dirField.setText(currentDirectory + File.separator);
				names = file.list();
				// On Windows a null listing is retried on the path without the suffix. Elsewhere a
				// null listing throws at names.length and ends in the catch, returning false.
				if (isWindows && names == null)
					names = (new File(currentDirectory)).list();
			}

			// Sized for every name. i counts the rows kept, and the array is compacted afterwards.
			OptionList entries[] = new OptionList[names.length];
			int i = 0;
			for (int j = 0; j < names.length; j++) {
				String columns[];
				if (detailView)
					columns = new String[3];

				else
					columns = new String[1];

				File file;
				// At the Windows top level each name is already a path. At other top levels the
				// name is resolved under the separator.
				if (currentDirectory.equals("")) {
					if (isWindows)
						file = new File(names[j]);
					else
						file = new File(File.separator, names[j]);
				} else {
					file = new File(withSeparator(currentDirectory), names[j]);
				}
				if (detailView)
					columns[2] = dateFormat.format(new Date(file.lastModified()));

				// At the top level every existing name counts as a container. Below it, only real
				// directories do. Windows top-level rows get the drive icon with blank size and
				// date, and all other containers get the folder icon.
				if ((file.exists() || displayADrive
						&& names[j].equalsIgnoreCase(decrypt("")))
						&& (currentDirectory.equals("") || file
								.isDirectory())) {
					columns[0] = names[j];
					if (detailView)
						columns[1] = "";

					if (currentDirectory.equals("")
							&& isWindows) {
						if (detailView)
							columns[2] = "";

						entries[i++] = new OptionList(columns, driveIcon);
					} else {
						entries[i++] = new OptionList(columns, folderIcon);
					}
				} else if (file.exists() && !directoriesOnly
						&& matchesFilter(names[j])) {
					columns[0] = names[j];
					if (detailView) {
						// Size in kilobytes as a double, so 2560 bytes gives 2.5. The text is cut
						// one or two characters past its last marker, depending on its length, and
						// a decrypted unit suffix is appended.
						String size = String.valueOf(file.length() / 1024.0);
						int end;
						if (size.lastIndexOf("") + 2 < size.length())
							end = size.lastIndexOf("") + 2;
						else
							end = size.lastIndexOf("") + 1;
						columns[1] = size.substring(0, end + 1) + decrypt("");
					}
					// The text after the last marker, trimmed and lower-cased, is looked up in
					// iconMap. fileIcon is the fallback.
					String extension = names[j].substring(
							names[j].lastIndexOf("") + 1).trim()
							.toLowerCase();
					Image image = (Image) iconMap.get(extension);
					if (image == null)
						image = fileIcon;

					entries[i++] = new OptionList(columns, image);
				}
			}

			OptionList result[] = new OptionList[i];
			System.arraycopy(entries, 0, result, 0, i);
			fileTable.setItems(result);
			if (detailView)
				fileTable.setColumnCount(3);
			else
				fileTable.setColumnCount(1);

			// In multiple-selection and directory-selection modes, the name field is rebuilt from
			// the table's current selection after the reload.
			fileTable.sortByFirstColumn(0);
			if (isMultipleSelection() || directorySelection)
				updateNameField();
			System.gc();
			return true;
		} catch (Exception e) {

			return false;
		} finally {
			setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
		}
	}

	/**
	 * Returns null when the folder cannot be listed. Matching files are collected as full paths.
	 * Every entry that is not a file is descended into, and its results are merged using the same
	 * grow-and-copy scheme as getSelectedFiles.
	 */
	public String[] listFilesRecursive(String s) {
		if (!privilegesSupported)
			PrivilegeManager.enablePrivilege(decrypt(""));
		String names[] = new File(s).list();
		if (names == null)
			return null;

		String files[] = new String[names.length];
		int i = 0;
		for (int j = 0; j < names.length; j++) {
			File file = new File(s + File.separator + names[j]);
			if (file.isFile()) {
				if (matchesFilter(names[j]))
					files[i++] = file.getPath();
			} else {
				String nested[] = listFilesRecursive(s + File.separator + names[j]);
				if (nested != null) {
					String merged[] = new String[nested.length + files.length];
					System.arraycopy(files, 0, merged, 0, i);
					System.arraycopy(nested, 0, merged, i, nested.length);
					i += nested.length;
					files = merged;
				}
			}
		}

		String result[] = new String[i];
		if (i > 0)
			System.arraycopy(files, 0, result, 0, i);
		return result;
	}

	public synchronized void removeActionListener(ActionListener actionlistener) {
		if (actionListeners.contains(actionlistener))
			actionListeners.removeElement(actionlistener);
	}

	public void setDirectorySelection(boolean flag) {
		directorySelection = flag;
	}

	public void setDirectory(String s) {
		setCurrentDirectory(s);
	}

	/**
	 * Backslashes or forward slashes become the platform separator, and one trailing separator is
	 * removed. If the refresh fails, the browser goes back to the previous directory. If the
	 * failed path was already the previous one, it goes to the top level instead. Example: at
	 * "/a", asking for "/missing/" tries "/missing" and then returns to "/a". The second refresh's
	 * result is not checked.
	 */
	public void setCurrentDirectory(String s) {
		String previous = currentDirectory;
		String path;
		if (!isWindows)
			path = s.replace('\\', File.separatorChar);
		else
			path = s.replace('/', File.separatorChar);
		if (path.endsWith(File.separator))
			path = path.substring(0, path.length() - 1);
		currentDirectory = path;

		if (!refreshList()) {
			if (previous.equals(path))
				currentDirectory = "";
			else
				currentDirectory = previous;
			refreshList();
		}
	}

	/**
	 * Keeps the table's cursor in step with the frame's, because the table sets its own cursor.
	 */
	public synchronized void setCursor(Cursor cursor) {
		super.setCursor(cursor);
		fileTable.setCursor(cursor);
	}

	/**
	 * An empty name clears the field. A path ending in a separator is only a directory. Otherwise
	 * the text is split at the last separator: "/tmp/a.txt" opens "/tmp" and puts "a.txt" in the
	 * field, selected. A bare name with no separator changes nothing.
	 */
	public void setFileName(String s) {
		if (s.equals("")) {
			nameField.setText(s);
			return;
		}
		String path;
		if (!isWindows)
			path = s.replace('\\', File.separatorChar);
		else
			path = s.replace('/', File.separatorChar);
		if (path.endsWith(File.separator)) {
			setCurrentDirectory(path.substring(0, path.length() - 1));
			return;
		}
		int i = path.lastIndexOf(File.separator);
		if (i != -1) {
			setCurrentDirectory(path.substring(0, i));
			String fileName = path.substring(i + 1).trim();
			nameField.setText(fileName);
			nameField.selectAll();
		}
	}

	public void setDirectoriesOnly(boolean flag) {
		directoriesOnly = flag;
	}

	/**
	 * Stores the caller's table itself. Its keys must be lower-case extensions, because
	 * refreshList lower-cases them before the lookup.
	 */
	public void setFileIcons(Hashtable hashtable) {
		iconMap = hashtable;
	}

	/**
	 * Resets the masks to the first filter entry. A mask containing the marker then replaces them.
	 * Any non-empty text is also shown in the name field.
	 */
	public void setFileMask(String s) {
		setFilters(filterChoice.getItem(0));
		if (s.indexOf("") != -1)
			setFilters("" + s);
		if (s.length() > 0)
			nameField.setText(s);
	}

	/**
	 * Replaces the Choice with a new one, moving the listener over so the old control stops
	 * sending events. An empty vector gets the default entry, and the first entry always becomes
	 * the active mask.
	 */
	public void setFilters(Vector vector) {
		filterChoice.removeItemListener(this);
		filterChoice = new Choice();
		filterChoice.addItemListener(this);
		filterPanel.removeAll();
		filterPanel.add(decrypt(""), filterChoice);
		String s;
		for (Enumeration enumeration = vector.elements(); enumeration
				.hasMoreElements(); filterChoice.addItem(s))
			s = (String) enumeration.nextElement();

		if (filterChoice.getItemCount() == 0)
			filterChoice.addItem(defaultFileName + decrypt(""));
		setFilters(filterChoice.getItem(0));
	}

	/**
	 * The table is updated only when the mode actually changes.
	 */
	public void setMultipleSelection(boolean flag) {
		if (multiSelection == flag) {
			return;
		} else {
			multiSelection = flag;
			fileTable.setMultiSelect(flag);
			return;
		}
	}

	/**
	 * In evaluation mode a decrypted prefix goes before every title. buildLayout re-applies the
	 * title so the one passed to the constructor gets the prefix too.
	 */
	public synchronized void setTitle(String s) {
		if (ImageCache.getInstance(language).isEvaluation())
			super.setTitle(decrypt("") + s);
		else
			super.setTitle(s);
	}

	/**
	 * The images and labels must be loaded before the widgets. addNotify is called before the
	 * minimum sizes of the buttons are read below. bottomPanel, the new-folder bar, is built but
	 * not attached until startNewFolder swaps it in.
	 */
	private void buildLayout() {
		loadImages();
		loadLabels();
		setTitle(getTitle());
		GridBagLayout gridbaglayout = new GridBagLayout();
		GridBagConstraints gridbagconstraints = new GridBagConstraints();
		setLayout(gridbaglayout);
		addNotify();
		mainPanel = new GridPanel();
		newFolderPanel = new GridPanel();
		topPanel = new GridPanel();
		dirLabel = new Label(directoryLabelText + "", Label.LEFT);
		dirLabel.setBackground(Color.lightGray);
		topPanel.addComponent(dirLabel, -1, -1, 1, 1, 0, new Insets(4, 4, 4, 4),
				18, 0, 0);
		dirField = new TextField();
		dirField.setEditable(false);
		topPanel
				.addComponent(dirField, -1, -1, 1, 1, 1, new Insets(4, 4, 4, 4), 18, 1,
						0);
		upButton = new ImageButton(upIcon);
		upButton.addActionListener(this);
		topPanel.addComponent(upButton, -1, -1, 1, 1, 0, new Insets(4, 4, 4, 4), 18, 0, 0);
		newFolderButton = new ImageButton(newFolderIcon);
		newFolderButton.addActionListener(this);
		topPanel.addComponent(newFolderButton, -1, -1, 1, 1, 0, new Insets(4, 4, 4, 4), 18, 0, 0);
		listViewButton = new ImageButton(listIcon);
		listViewButton.addActionListener(this);
		topPanel.addComponent(listViewButton, -1, -1, 1, 1, 0, new Insets(4, 4, 4, 4), 18, 0, 0);
		listViewButton.setRaised(false);
		detailViewButton = new ImageButton(detailIcon);
		detailViewButton.addActionListener(this);
		topPanel.addComponent(detailViewButton, -1, -1, 0, 1, 0, new Insets(4, 4, 4, 4), 18, 0, 0);
		bottomPanel = new GridPanel();
		newFolderLabel = new Label(nameLabelText, Label.LEFT);
		newFolderLabel.setBackground(Color.lightGray);
		bottomPanel.addComponent(newFolderLabel, -1, -1, 1, 1, 0, new Insets(4, 4, 4, 4), 18, 0, 0);
		newFolderField = new TextField();
		newFolderField.setEditable(true);
		bottomPanel.addComponent(newFolderField, -1, -1, 1, 1, 1, new Insets(4, 4, 4, 4), 18, 1, 0);
		confirmNewFolderButton = new ImageButton(approveIcon, selectText);
		confirmNewFolderButton.addActionListener(this);
		bottomPanel.addComponent(confirmNewFolderButton, -1, -1, 1, 1, 0, new Insets(4, 4, 4, 4), 18, 0, 0);
		cancelNewFolderButton = new ImageButton(cancelIcon, cancelText);
		cancelNewFolderButton.addActionListener(this);
		bottomPanel.addComponent(cancelNewFolderButton, -1, -1, 0, 1, 0, new Insets(4, 4, 4, 4), 18, 0, 0);
		newFolderPanel.addComponent(topPanel, -1, -1, 0, 1, 1, new Insets(0, 0, 0, 0), 18, 1, 0);
		mainPanel.addComponent(newFolderPanel, -1, -1, 0, 1, 1, new Insets(0, 0, 0, 0), 18, 1, 0);
		String columnNames[] = { nameColumnText, sizeColumnText, dateColumnText };
		int alignmentArray[] = new int[3];
		// Only the size column gets alignment value 2. Name and date keep 0.
		alignmentArray[1] = 2;
		int alignments[] = alignmentArray;
		Object sampleValues[] = { decrypt(""), Double.valueOf(""), new Date() };
		// Shares of the table width: 60% for the name, 20% each for size and date.
		float widths[] = { 0.6F, 0.2F, 0.2F };
		fileTable = new OptionPanel(columnNames, alignments, widths, sampleValues, folderIcon, false);
		fileTable.addActionListener(this);
		fileTable.addItemListener(this);
		fileTable.setMultiSelect(multiSelection);
		mainPanel.addComponent(fileTable, -1, -1, 0, 1, 1, new Insets(4, 4, 4, 4), 18, 1, 1);
		nameLabel = new Label(fileNameLabelText + "", Label.LEFT);
		nameLabel.setBackground(Color.lightGray);
		mainPanel.addComponent(nameLabel, -1, -1, 1, -1, 0, new Insets(4, 4, 4, 4), 18, 0, 0);
		nameField = new TextField("");
		nameField.setBackground(Color.white);
		nameField.addKeyListener(this);
		mainPanel.addComponent(nameField, -1, -1, -1, -1, 1, new Insets(4, 4, 4, 4), 18, 1, 0);
		approveButton = new ImageButton(approveIcon, selectText);
		approveButton.addActionListener(this);
		mainPanel.addComponent(approveButton, -1, -1, 0, 1, 0, new Insets(4, 4, 4, 4), 18, 0, 0);
		fileTypeLabel = new Label(fileTypeLabelText + "", Label.LEFT);
		fileTypeLabel.setBackground(Color.lightGray);
		mainPanel.addComponent(fileTypeLabel, -1, -1, 1, 0, 0, new Insets(4, 4, 4, 4), 18, 0, 0);
		filterChoice = new Choice();
		filterPanel = new Panel();
		filterPanel.setLayout(new BorderLayout(0, 0));
		filterPanel.add(decrypt(""), filterChoice);
		mainPanel.addComponent(filterPanel, -1, -1, -1, 0, 1, new Insets(4, 4, 4, 4), 18, 1, 0);
		filterChoice.addItem(defaultFileName + decrypt(""));
		filterChoice.setBackground(Color.white);
		setFilters(filterChoice.getItem(0));
		filterChoice.addItemListener(this);
		cancelButton = new ImageButton(cancelIcon, cancelText);
		cancelButton.addActionListener(this);
		mainPanel.addComponent(cancelButton, -1, -1, 0, 0, 0, new Insets(4, 4, 4, 4), 18, 0, 0);
		setBackground(Color.lightGray);
		fileTable.setBackground(Color.white);
		// Both buttons get the larger minimum width and the larger minimum height, taken
		// separately. Example: cancel at 70x24 and approve at 60x26 both become 70x26.
		Dimension dimension = cancelButton.getMinimumSize();
		Dimension approveSize = approveButton.getMinimumSize();
		if (approveSize.width > dimension.width)
			dimension.width = approveSize.width;
		if (approveSize.height > dimension.height)
			dimension.height = approveSize.height;
		cancelButton.setSize(dimension);
		approveButton.setSize(dimension);
		ImageCache.addGridComponent(this, mainPanel, 0, 0, 1, 1, 1, new Insets(
				0, 0, 0, 0), GridBagConstraints.CENTER, 1, 1, gridbaglayout, gridbagconstraints);
		pack();
		setSize(400, 322);
	}

	/**
	 * Hiding resets the wait cursor left by approve or cancel. The frame is centred, so a 1024x768
	 * screen puts a 400x322 frame at (312, 223). When shown, an open new-folder bar is closed and
	 * the list is reloaded, which picks up any changes made while the frame was hidden.
	 */
	public void setVisible(boolean flag) {
		if (!flag)
			setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
		Dimension dimension = getToolkit().getScreenSize();
		setLocation((dimension.width - getSize().width) / 2, (dimension.height - getSize().height) / 2);
		super.setVisible(flag);

		try {
			Thread.sleep(200L);
		} catch (Exception exception) {
		}
		if (flag) {
			if (!approveButton.isEnabled())
				finishNewFolder();
			refreshList();
			nameField.requestFocus();
			toFront();
		}
	}

	/**
	 * In single selection, the first selected row's name is used when directory selection is on,
	 * or when the row is a file. Otherwise the names of the selected rows are joined with
	 * delimiter text, with folders and drives included only in directory-selection mode. In
	 * single-file mode with only a folder selected, the field keeps what the user typed.
	 */
	private void updateNameField() {
		OptionList entries[] = fileTable.getSelectedItems();
		if (!isMultipleSelection() && entries.length > 0 && directorySelection) {
			nameField.setText(entries[0].keys[0]);
			return;
		}
		if (!isMultipleSelection() && entries.length > 0 && !directorySelection
				&& entries[0].icon != folderIcon
				&& entries[0].icon != driveIcon) {
			nameField.setText(entries[0].keys[0]);
			return;
		}
		String s = "";
		String s1 = "";
		for (int i = 0; i < entries.length; i++) {
			if (entries[i].icon == folderIcon
					|| entries[i].icon == driveIcon) {
				if (directorySelection)
					s = s + s1 + decrypt("") + entries[i].keys[0]
							+ decrypt("");
			} else {
				s = s + s1 + "" + entries[i].keys[0] + "";
			}
		}

		if (s.length() > 0
				|| (!isMultipleSelection() || directorySelection)
				&& nameField.getText().indexOf("") == -1) {
			if (directoriesOnly || isMultipleSelection() || !s.equals(""))
				nameField.setText(s);
		}
	}

	/**
	 * Both are empty. Neither the given files nor the owner component is used by this class.
	 */
	public void setFiles(File[] files) {
	}

	public void setOwnerComponent(Component component) {
	}

	/**
	 * The flag takes effect at the next refreshList.
	 */
	public void setDisplayFloppies(boolean flag) {
		displayFloppies = flag;
	}

	public void setDisplayADrive(boolean flag) {
		displayADrive = flag;
	}

	/**
	 * XORs each character with a key character chosen by its position modulo 5. The same cycle
	 * applied twice gives back the input.
	 */
	private static String decrypt(String s) {
		char chars[] = s.toCharArray();
		int i = chars.length;
		for (int j = 0; j < i; j++)
			chars[j] ^= j % 5 != 0 ? j % 5 == 1 ? 'x' : j % 5 == 2 ? 'c'
					: j % 5 != 3 ? 'Z' : 'd' : 'S';

		return new String(chars);
	}
}
