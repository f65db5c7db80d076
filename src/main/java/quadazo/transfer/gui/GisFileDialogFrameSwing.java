/*
 * Wraps a lazily built JFileChooser behind the TransferWindow and FileDialog interfaces. The
 * constructor stores settings and puts localized labels into UIManager. The first call that needs
 * the chooser builds it with retries and applies locale, title, selection mode and an image
 * preview; later setters update both the fields and the chooser. setVisible runs the modal dialog
 * and reports the result to registered ActionListeners as an "ok" or "cancel" command.
 * getSelectedFiles expands chosen directories into the files beneath them that pass the current
 * filter.
 */
package quadazo.transfer.gui;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.JFileChooser;
import javax.swing.UIManager;
import javax.swing.filechooser.FileFilter;
import quadazo.transfer.util.AppResources;
import quadazo.transfer.util.ExtensionFileFilter;

public class GisFileDialogFrameSwing implements TransferWindow, FileDialog {
   /**
    * UIManager keys whose localized text, where the resources provide it, replaces the chooser's
    * default labels and tooltips.
    */
   private static final String[] fileChooserLabelKeys = new String[]{"FileChooser.lookInLabelText", "FileChooser.saveInLabelText", "FileChooser.fileNameLabelText", "FileChooser.filesOfTypeLabelText", "FileChooser.upFolderToolTipText", "FileChooser.homeFolderToolTipText", "FileChooser.newFolderToolTipText", "FileChooser.listViewButtonToolTipText", "FileChooser.detailsViewButtonToolTipText", "FileChooser.fileNameHeaderText", "FileChooser.fileSizeHeaderText", "FileChooser.fileTypeHeaderText", "FileChooser.fileDateHeaderText", "FileChooser.fileAttrHeaderText", "FileChooser.openButtonText", "FileChooser.cancelButtonText", "FileChooser.openButtonToolTipText", "FileChooser.cancelButtonToolTipText"};
   private JFileChooser fileChooser;
   /**
    * ActionListeners called in the order they were added by fireActionEvent; transient, so the
    * list is not serialized.
    */
   private transient List listeners;
   private boolean isWindows;
   /**
    * Key passed to AppResources.getInstance for strings and logging.
    */
   private Integer resourceOwner;
   private boolean directoriesEnabled;
   private boolean directoriesOnly;
   private Component parentComponent;
   /**
    * True only while setVisible is blocked inside the modal showDialog call.
    */
   private boolean showing = false;
   private String approveButtonText = null;
   private String language;
   private boolean multiSelectionEnabled;
   private String dialogTitle;
   private String filterDescription;

   public GisFileDialogFrameSwing(String title, Integer handle, String language){
      this(title, false, false, handle, language);
   }

   public GisFileDialogFrameSwing() {
      this("", false, false, new Integer(0), null);
   }

   /**
    * Builds the chooser on first use and caches it until dispose; synchronized so concurrent
    * callers share one instance. Settings already stored in fields are applied here.
    */
   private synchronized JFileChooser getFileChooser() {
      if (this.fileChooser == null) {
         int retry = 0;
         AppResources.getInstance(this.resourceOwner).log("Trying to initialize JFileChooser...");

         // Construction may fail with a NullPointerException on some JREs, so it is retried a few times
         while(this.fileChooser == null) {
            try {
               this.fileChooser = new JFileChooser();
               if (this.fileChooser == null) {
                  throw new NullPointerException();
               }
            } catch (NullPointerException npe) {
               // After ten failures, each followed by a 500 ms sleep, the eleventh failure tries
               // PreviewFileChooser instead. If that also fails, the NullPointerException is
               // rethrown; if it succeeds, the loop ends after one more sleep.
               if (retry >= 10) {
                  try {
                     this.fileChooser = new PreviewFileChooser(this);
                  } catch (Exception ex) {
                     AppResources.getInstance(this.resourceOwner).log("Failed to open JFileChoose with native shell mode off");
                  }

                  AppResources.getInstance(this.resourceOwner).log("Too many NullPointerExceptions instantiating JFileChooser. Giving up...");
                  if (this.fileChooser == null) throw npe;
               }

               ++retry;
               AppResources.getInstance(this.resourceOwner).log("NullPointerException instantiating JFileChooser due to bug#4711700 in JRE , Attempt number " + retry);

               try {
                  Thread.sleep(500L);
               } catch (InterruptedException ie) {
               }
            }
         }

         Locale locale = parseLocale(this.language);
         AppResources.getInstance(this.resourceOwner).log("Locale for FileDialog is set to: " + locale.getDisplayLanguage());
         this.fileChooser.setLocale(locale);
         this.fileChooser.resetChoosableFileFilters();
         this.fileChooser.setMultiSelectionEnabled(this.multiSelectionEnabled);
         this.fileChooser.setDialogTitle(this.dialogTitle);
         // Maps the flags to a mode: directories enabled and only gives DIRECTORIES_ONLY, enabled
         // alone gives FILES_AND_DIRECTORIES, disabled gives FILES_ONLY; the block after the
         // button text applies the same mapping again.
         if (this.directoriesEnabled) {
            if (this.directoriesOnly) {
               this.fileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
            } else {
               this.fileChooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
            }
         } else {
            this.fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
         }

         this.fileChooser.setApproveButtonText(this.approveButtonText);
         if (this.directoriesOnly) {
            if (this.directoriesEnabled) {
               this.fileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
            }
         } else if (this.directoriesEnabled) {
            this.fileChooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
         } else {
            this.fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
         }

         // The preview accessory receives every change to the single or multiple selection.
         ImagePreviewPanel ip = new ImagePreviewPanel(this);
         this.fileChooser.setAccessory(ip);
         this.fileChooser.addPropertyChangeListener(JFileChooser.SELECTED_FILE_CHANGED_PROPERTY, ip);
         this.fileChooser.addPropertyChangeListener(JFileChooser.SELECTED_FILES_CHANGED_PROPERTY, ip);
      }

      return this.fileChooser;
   }

   private static Locale toLocale(String l) {
      Locale locale;
      if (l == null) {
         locale = Locale.getDefault();
      } else {
         Locale.getISOCountries();
         String[] languages = Locale.getISOLanguages();

         for(int i = 0; i < languages.length; ++i) {
            if (languages[i].equalsIgnoreCase(l)) {
               l = languages[i];
               break;
            }
         }

         locale = new Locale(l, "");
      }

      return locale;
   }

   /**
    * Matches the text case-insensitively against ISO language codes first, then ISO country codes,
    * so "DE" yields language "de" rather than a country. A country-only match gives a Locale with
    * an empty language; null or unmatched text falls back to the default locale.
    */
   private Locale parseLocale(String localeLanguage){

      Locale fileChooserLocale=null;

      if (localeLanguage!=null){

         String [] countries=Locale.getISOCountries();
         String[] languages=Locale.getISOLanguages();
         boolean valideLocaleLanguage=true;

         //get language matches ISO
         for(int i=0; i<languages.length; i++){
            if( languages[i].equalsIgnoreCase(localeLanguage)){
               valideLocaleLanguage=true;
               localeLanguage=languages[i];
               break;
            }else{
               valideLocaleLanguage=false;
            };
         };
         //language found
         if(valideLocaleLanguage){
            fileChooserLocale=new Locale(localeLanguage,"");
         }else{
            //get country matches ISO
            for(int i=0; i<countries.length; i++){
               if( countries[i].equalsIgnoreCase(localeLanguage)){
                  valideLocaleLanguage=true;
                  localeLanguage=countries[i];
                  break;
               }else{
                  valideLocaleLanguage=false;
               };
            };

            if(valideLocaleLanguage){
               fileChooserLocale=new Locale("", localeLanguage);

            }else{
               //locale not valide use default
               fileChooserLocale=Locale.getDefault();
            }
         };
      }else{
         fileChooserLocale=Locale.getDefault();
      }

      return fileChooserLocale;

   };

   /**
    * Sets the system look and feel and the label defaults on the shared UIManager, which affects
    * Swing components created later in the process; the chooser itself is not built here.
    */
   public GisFileDialogFrameSwing(String title, boolean multiSelectionEnabled, boolean directoriesEnabled, Integer resourceOwner, String language) {
      this.resourceOwner = resourceOwner;
      this.approveButtonText = AppResources.getInstance(this.resourceOwner).getString("General.OkLabel");

      try {
         UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
      } catch (Exception ex) {
      }

      // Only keys with a non-null resource string are overridden, so a missing translation keeps
      // the look and feel's default.
      for(int i = 0; i < fileChooserLabelKeys.length; ++i) {
         if (AppResources.getInstance(this.resourceOwner).getString(fileChooserLabelKeys[i]) != null) {
            UIManager.put(fileChooserLabelKeys[i], AppResources.getInstance(this.resourceOwner).getString(fileChooserLabelKeys[i]));
         }
      }

      this.language = language;
      this.multiSelectionEnabled = multiSelectionEnabled;
      this.dialogTitle = title;
      this.directoriesEnabled = directoriesEnabled;
      this.listeners = new ArrayList();
      this.directoriesOnly = false;
      // Windows is detected by a backslash separator; setFileName uses this to decide which slash
      // to convert.
      this.isWindows = File.separator.equals("\\");
   }

   /**
    * Stores the flag and reapplies the mode, creating the chooser if it does not exist yet.
    */
   @Override
   public final void setDirectorySelection(boolean status) {
      this.directoriesEnabled = status;
      if (status) {
         if (this.directoriesOnly) {
            this.getFileChooser().setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
         } else {
            this.getFileChooser().setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
         }
      } else {
         this.getFileChooser().setFileSelectionMode(JFileChooser.FILES_ONLY);
      }

   }

   @Override
   public final void setDirectory(String s) {
      this.getFileChooser().setCurrentDirectory(new File(s));
   }

   /**
    * An empty name clears the selection. Otherwise slashes become the local separator and one
    * trailing separator is dropped, so on Windows "C:/tmp/" becomes "C:\tmp".
    */
   @Override
   public final void setFileName(String s) {
      String fSlash;
      if (s.equals("")) {
         this.getFileChooser().setSelectedFile(null);
      } else {
         if (!this.isWindows) {
            fSlash = s.replace('\\', File.separatorChar);
         } else {
            fSlash = s.replace('/', File.separatorChar);
         }

         if (fSlash.endsWith(File.separator)) {
            fSlash = fSlash.substring(0, fSlash.length() - 1);
         }

         this.getFileChooser().setSelectedFile(new File(fSlash));
      }

   }

   @Override
   public final void setDirectoriesOnly(boolean flag) {
      this.directoriesOnly = flag;
      if (this.directoriesOnly) {
         if (this.directoriesEnabled) {
            this.getFileChooser().setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
         }
      } else if (this.directoriesEnabled) {
         this.getFileChooser().setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
      } else {
         this.getFileChooser().setFileSelectionMode(JFileChooser.FILES_ONLY);
      }

   }

   /**
    * Each entry must contain '(' and is read as "Description (ext, ext)": "Images (jpg, png)"
    * gives a filter described as "Images" with extensions jpg and png, since '(', ',', ' ' and ')'
    * all act as delimiters. A null or empty list leaves the current filters unchanged.
    */
   @Override
   public final void setFilters(Vector fileList) {
      ExtensionFileFilter fileFilter = null;

      if (fileList == null || fileList.isEmpty()) {
         return;
      }

      if (!fileList.isEmpty()) {
         this.getFileChooser().resetChoosableFileFilters();

         for(int i = 0; i < fileList.size(); ++i) {
            String filter = (String)fileList.elementAt(i);
            List extensions = new ArrayList();
            String fn = filter.substring(0, filter.indexOf("(")).trim();
            StringTokenizer ts = new StringTokenizer(filter.substring(filter.indexOf("(")), "(, )");

            while(ts.hasMoreTokens()) {
               extensions.add(ts.nextToken());
            }

            fileFilter = new ExtensionFileFilter(extensions, fn);

            // Each filter takes the current filterDescription as its pattern, with a dynamic
            // description.
            fileFilter.setDynamicDescription(true);
            fileFilter.setPattern(this.filterDescription);

            this.getFileChooser().addChoosableFileFilter(fileFilter);
         }

         // The accept-all filter is removed and disabled, and the last filter added becomes the
         // selected one; a failure of setAcceptAllFileFilterUsed is ignored.
         this.getFileChooser().removeChoosableFileFilter(this.getFileChooser().getAcceptAllFileFilter());

         try {
            this.getFileChooser().setAcceptAllFileFilterUsed(false);
         } catch (Exception ex) {
         }

         this.getFileChooser().setFileFilter(fileFilter);
      }

   }

   @Override
   public void setTitle(String title) {
      if (AppResources.getInstance(this.resourceOwner).isLicensed()) {
         title = "EVALUATION ONLY - " + title;
      }

      this.dialogTitle = title;
      this.getFileChooser().setDialogTitle(this.dialogTitle);
   }

   /**
    * showDialog blocks until the user closes the dialog. Approval fires an "ok" action event; any
    * other result, including cancel or error, fires "cancel". Passing false does nothing.
    */
   @Override
   public void setVisible(boolean show) {
      if (show) {
         this.showing = true;
         int result = this.getFileChooser().showDialog(this.parentComponent, this.approveButtonText);
         this.showing = false;
         if (result == JFileChooser.APPROVE_OPTION) {
            this.fireActionEvent(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "ok"));
         } else {
            this.fireActionEvent(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "cancel"));
         }
      }

   }

   @Override
   public final String getDirectory() {
      return this.getFileChooser().getCurrentDirectory().getAbsolutePath();
   }

   /**
    * Has no effect in this class, like setDisplayFloppies, setDisplayADrive, setIconImage and
    * setFileIcons.
    */
   @Override
   public void setCursor(Cursor c) {
   }

   @Override
   public boolean isShowing() {
      return this.showing;
   }

   /**
    * Moves keyboard focus away from the chooser component rather than raising a window.
    */
   @Override
   public void toFront() {
      this.getFileChooser().transferFocus();
   }

   @Override
   public final void addActionListener(ActionListener listener) {
      this.listeners.add(listener);
   }

   @Override
   public final void removeActionListener(ActionListener listener) {
      this.listeners.remove(listener);
   }

   @Override
   public final void setDisplayFloppies(boolean status) {
   }

   @Override
   public final void setDisplayADrive(boolean flag) {
   }

   /**
    * Hides and drops the chooser. The next call that needs it builds a fresh one from the stored
    * fields, so filters added to the old chooser by setFilters are not carried over.
    */
   @Override
   public void dispose() {
      if (this.fileChooser != null) {
         this.fileChooser.setVisible(false);
      }

      this.fileChooser = null;
   }

   @Override
   public void setIconImage(Image icon) {
   }

   @Override
   public final void setOwnerComponent(Component parent) {
      this.parentComponent = parent;
   }

   /**
    * Calls the listeners synchronously on the caller's thread.
    */
   private void fireActionEvent(ActionEvent e) {
      for(int i = 0; i < this.listeners.size(); ++i) {
         ((ActionListener)this.listeners.get(i)).actionPerformed(e);
      }

   }

   @Override
   public final String getSelectedFile() {
      return this.getFileChooser().getSelectedFile().getAbsolutePath();
   }

   public void setFileIcons(Hashtable properties) {
      // not supported
      
   }

   /**
    * An empty mask is stored as null. The value is pushed to each ExtensionFileFilter already on
    * the chooser and kept for filters added by later setFilters calls.
    */
   public void setFileMask(String filterDescription) {
      if (filterDescription != null && filterDescription.length() == 0)
      {
         filterDescription = null;
      }
      this.filterDescription = filterDescription;
      FileFilter[] fileFilters = getFileChooser().getChoosableFileFilters();
      for (int i = 0; i < fileFilters.length; i++) 
      {
         if (fileFilters[i] instanceof ExtensionFileFilter)
         {
            ((ExtensionFileFilter)fileFilters[i]).setPattern(filterDescription);
         }
      }
   }

   public void setMultipleSelection(boolean multiSelection)
   {
      multiSelectionEnabled = multiSelection;
      getFileChooser().setMultiSelectionEnabled(multiSelectionEnabled);
   }

   public void setFiles(File[] files)
   {
      getFileChooser().setSelectedFiles(files);
   }

   /**
    * Plain files are kept. A directory is replaced by the filter-accepted files beneath it when
    * directory selection is enabled, and dropped otherwise. Selecting a.txt and a folder holding
    * b.txt and c.txt returns three paths. The result is trimmed to the exact count, so it is empty
    * rather than null when nothing qualifies.
    */
   public String[] getSelectedFiles()
   {
      String[] fileList = null;
      File[] files;
      int totalFiles = 0;

      files = getFileChooser().getSelectedFiles();

      fileList = new String[files.length];

      for (int i = 0; i < files.length; i++)
      {
         if (files[i].isFile())
            fileList[totalFiles++] = files[i].getAbsolutePath();
         else if (directoriesEnabled == true)
         {
            // collect the files of the directory
            String[] addFiles = collectFiles(files[i]);

            if ((addFiles!= null) && (addFiles.length> 0))
            {
               // Growing to the added count plus the current length always leaves room, since
               // totalFiles never exceeds fileList.length.
               String[] newList = new String[addFiles.length + fileList.length];
               System.arraycopy(fileList, 0, newList, 0, totalFiles);
               System.arraycopy(addFiles, 0, newList, totalFiles, addFiles.length);
               totalFiles += addFiles.length;
               fileList = newList;
            }
         }
      }

      String[] newList = new String[totalFiles];

      if (totalFiles> 0)
         System.arraycopy(fileList, 0, newList, 0, totalFiles);

      return newList;
   }

   /**
    * Returns null when dir cannot be listed, for example when it is not a directory. Otherwise it
    * returns the absolute paths of files accepted by the chooser's current filter, found by
    * recursing into each subdirectory; subdirectories themselves are walked whatever the filter
    * says.
    */
   public String [] collectFiles(java.io.File dir)
   {
      File fileArray[] = dir.listFiles();
      String fileList[] = null;
      int totalFiles = 0;

      if (fileArray == null)
         return null;

      fileList = new String[fileArray.length];

      for (int i = 0; i < fileArray.length; i++)
      {
         File f = fileArray[i];

         if (f.isFile())
         {
            if (accepts(f))
               fileList[totalFiles++] = f.getAbsolutePath();
         }
         else
         {
            // recurse into the subdirectory
            String[] addFiles = collectFiles(f);

            if (addFiles != null)
            {
               String[] newList = new String[addFiles.length + fileList.length];
               System.arraycopy(fileList, 0, newList, 0, totalFiles);
               System.arraycopy(addFiles, 0, newList, totalFiles, addFiles.length);
               totalFiles += addFiles.length;
               fileList = newList;
            }
         }
      }

      String[] newList = new String[totalFiles];

      if (totalFiles > 0)
         System.arraycopy(fileList, 0, newList, 0, totalFiles);

      return newList;
   }

   /**
    * Uses whichever file filter is currently selected on the chooser.
    */
   private boolean accepts(File f)
   {
      return getFileChooser().accept(f);
   }
}
