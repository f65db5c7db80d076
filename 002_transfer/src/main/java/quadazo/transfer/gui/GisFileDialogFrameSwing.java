package quadazo.transfer.gui;

import java.awt.Component;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.Hashtable;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.UIManager;
import javax.swing.filechooser.FileFilter;

import quadazo.transfer.images.ExtensionFileFilter;
import quadazo.transfer.images.ImageCache;

public class GisFileDialogFrameSwing implements FileChooserDialog {


    static private final String[] uiKeys = {decode(""),
                                            decode(""),
                                            decode(""),
                                            decode(""),
                                            decode(""),
                                            decode(""),
                                            decode(""),
                                            decode(""),
                                            decode(""),
                                            decode(""),
                                            decode(""),
                                            decode(""),
                                            decode(""),
                                            decode(""),
                                            decode(""),
                                            decode(""),
                                            decode(""),
                                            decode("")};

    private javax.swing.JFileChooser chooser;
    private transient java.util.List  listeners;
    private boolean useSlashes;

    private Integer handle;

    private boolean filesAndDirectories, directoriesOnly;
    private java.awt.Component parent;
    private String filterDescription;
    private boolean showing = false;
    static private final int maxAttempts = 10;


    protected String  approveText = null;
    protected String language;
    protected boolean multiSelect;
    protected String title;

    public GisFileDialogFrameSwing(String title, Integer handle, String language){
        this(title, false, false, handle, language);
    }

    public GisFileDialogFrameSwing() {
        this("", false, false, new Integer(0), null);
    }

  private synchronized javax.swing.JFileChooser getChooser() {
      if (chooser == null)
          createChooser();
      return chooser;
  }

  private void createChooser() {
      int retry = 0;

      ImageCache.getInstance(handle).log(decode(""));

      while (chooser == null)
      {
          try
          {
              chooser = new javax.swing.JFileChooser();
          }
          catch (NullPointerException e)
          {
              if (retry >= maxAttempts)
              {
                  // last try with the fallback chooser, the error is reported anyway
                  try
                  {
                      chooser = new FallbackFileChooser(this);
                  }
                  catch (Exception e2)
                  {
                      ImageCache.getInstance(handle).log(decode(""));
                  }
                  ImageCache.getInstance(handle).log(decode(""));
                  throw e;
              }

              retry++;

              ImageCache.getInstance(handle).log(decode("") + retry);

              // wait a while before the next attempt
              try
              {
                  Thread.sleep(500L);
              }
              catch (InterruptedException ie)
              {
                  // retry right away
              }
          }
      }

      Locale fileChooserLocale = parseLocale(language);
      ImageCache.getInstance(handle).log(decode("")+fileChooserLocale.getDisplayLanguage());
      chooser.setLocale(fileChooserLocale);

      chooser.resetChoosableFileFilters();
      chooser.setMultiSelectionEnabled(multiSelect);
      chooser.setDialogTitle(title);

      if (filesAndDirectories)
      {
          if (directoriesOnly)
          	chooser.setFileSelectionMode(javax.swing.JFileChooser.DIRECTORIES_ONLY);
          else
          	chooser.setFileSelectionMode(javax.swing.JFileChooser.FILES_AND_DIRECTORIES);
      }
      else
      	chooser.setFileSelectionMode(javax.swing.JFileChooser.FILES_ONLY);

      chooser.setApproveButtonText(approveText);

      if (directoriesOnly)
      {
          if (filesAndDirectories)
          	chooser.setFileSelectionMode(javax.swing.JFileChooser.DIRECTORIES_ONLY);
      }
      else
      {
          if (filesAndDirectories)
          	chooser.setFileSelectionMode(javax.swing.JFileChooser.FILES_AND_DIRECTORIES);
          else
          	chooser.setFileSelectionMode(javax.swing.JFileChooser.FILES_ONLY);
      }

      FileDialogAccessory preview = new FileDialogAccessory(this);
      chooser.setAccessory(preview);

      chooser.addPropertyChangeListener(decode(""), preview);
      chooser.addPropertyChangeListener(decode(""), preview);
  }
  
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
 
  public GisFileDialogFrameSwing(String dialogTitle, boolean multiSelection, boolean fileAndDirectory, Integer handle, String language) {
    this.handle = handle;
    loadApproveText();
    try
    {
        UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
    }
    catch (Exception e)
    {
        // keep the current look and feel
    }
    // override certain UIManager defaults used by the JFileChooser
    for (int i = 0; i < uiKeys.length; i++)
    {
        if(ImageCache.getInstance(handle).getString(uiKeys[i]) != null)
        {
            UIManager.put(uiKeys[i], ImageCache.getInstance(handle).getString(uiKeys[i]));
        }
    }

    this.language = language;
    multiSelect = multiSelection;
    title = dialogTitle;
    filesAndDirectories = fileAndDirectory;
    listeners = new java.util.ArrayList();
    directoriesOnly = false;
    useSlashes = java.io.File.separator.equals("");
  }

  protected void loadApproveText()
  {
        approveText = ImageCache.getInstance(handle).getString(decode(""));
  }

  public void setFilesAndDirectories(boolean flag) {
    filesAndDirectories = flag;
    if (filesAndDirectories)
    {
        if (directoriesOnly)
            getChooser().setFileSelectionMode(javax.swing.JFileChooser.DIRECTORIES_ONLY);
        else
            getChooser().setFileSelectionMode(javax.swing.JFileChooser.FILES_AND_DIRECTORIES);
    }
    else
        getChooser().setFileSelectionMode(javax.swing.JFileChooser.FILES_ONLY);
  }

  public void setCurrentDirectory2(String directoryPath)
  {
    getChooser().setCurrentDirectory(new java.io.File(directoryPath));
  }

  public void setSelectedFile2(String selectedPath)
  {
    if (selectedPath.equals(""))
    {
        getChooser().setSelectedFile(null);
            return;
        }

        String p;
        if (!useSlashes)
            p = selectedPath.replace('\\', java.io.File.separatorChar);
        else
            p = selectedPath.replace('/', java.io.File.separatorChar);

        // removes trailing slash:
        if (p.endsWith(java.io.File.separator))
            p = p.substring(0, p.length()-1);

        // sets the selected file:
        getChooser().setSelectedFile(new java.io.File(p));

    }

      public void setDirectoriesOnly(boolean flag)
      {
          directoriesOnly = flag;

          if (directoriesOnly)
        {
            if (filesAndDirectories)
                getChooser().setFileSelectionMode(javax.swing.JFileChooser.DIRECTORIES_ONLY);
        }
        else
        {
            if (filesAndDirectories)
            getChooser().setFileSelectionMode(javax.swing.JFileChooser.FILES_AND_DIRECTORIES);
            else
                getChooser().setFileSelectionMode(javax.swing.JFileChooser.FILES_ONLY);
        }
    }

    public void setProperties(Hashtable properties) {
        // not supported
        
    }

    public void setFilterDescription(String filterDescription) {
        if (filterDescription != null && filterDescription.length() == 0)
        {
            filterDescription = null;
        }
        this.filterDescription = filterDescription;
        FileFilter[] fileFilters = getChooser().getChoosableFileFilters();
        for (int i = 0; i < fileFilters.length; i++) 
        {
            if (fileFilters[i] instanceof ExtensionFileFilter)
            {
                ((ExtensionFileFilter)fileFilters[i]).setFilterDescription(filterDescription);
            }
        }
    }
    
    public void setFileFilters(Vector fileFilters)
    {
        if (fileFilters == null || fileFilters.isEmpty())
        {
            return;
        }

        ExtensionFileFilter filter = null;

        if (!fileFilters.isEmpty())
        {
            getChooser().resetChoosableFileFilters();
            for (int i = 0; i < fileFilters.size(); i++)
            {
                String fileFilter = (String)fileFilters.elementAt(i);
                java.util.List extensions = new java.util.ArrayList();
                String description = fileFilter.substring(0, fileFilter.indexOf("")).trim();
                StringTokenizer stokens = new StringTokenizer(fileFilter.substring(fileFilter.indexOf("")), decode(""));
                while (stokens.hasMoreTokens())
                {
                    extensions.add(stokens.nextToken());
                }
                filter = new ExtensionFileFilter(extensions, description);
                filter.setFilesAndDirectories(true);
                filter.setFilterDescription(filterDescription);
                getChooser().addChoosableFileFilter(filter);
            }
            
            // remove "All files" filter
            getChooser().removeChoosableFileFilter(getChooser().getAcceptAllFileFilter());
            
            // disable the accept-all filter as well
            try 
            {
                getChooser().setAcceptAllFileFilterUsed(false);
            } catch (Exception e) {
                // ignored
            }
            
            // select the last added filter
            getChooser().setFileFilter(filter);
            return;
        }

        getChooser().resetChoosableFileFilters();
    }

   
    public void setMultiSelection(boolean multiSelection)
    {
        multiSelect = multiSelection;
        getChooser().setMultiSelectionEnabled(multiSelect);
    }

    public void setTitle(String dialogTitle)
    {
        if(ImageCache.getInstance(handle).isEvaluation())
        {
            dialogTitle = (new StringBuffer(decode(""))).append(dialogTitle).toString();
        }
        title = dialogTitle;
        getChooser().setDialogTitle(title);
    }

    public void setVisible(boolean visible)
    {
        if (visible == true)
        {
            showing = true;

            int retVal = getChooser().showDialog(parent, approveText);

            showing = false;

            if (retVal == javax.swing.JFileChooser.APPROVE_OPTION)
                fireActionPerformed(new ActionEvent(this, ActionEvent.ACTION_FIRST, decode("")));
            else
                fireActionPerformed(new ActionEvent(this, ActionEvent.ACTION_FIRST, decode("")));
        }
    }

    public String getDirectoryPath()
    {
        return getChooser().getCurrentDirectory().getAbsolutePath();
    }

    public void setCursor(java.awt.Cursor cursor)
    {
        // not supported
    }

    public boolean isShowing()
    {
        return showing;
    }

    /**
     * Hides the chooser and releases it.
     */
    public void dispose()
    {
        if (chooser != null)
        {
            chooser.setVisible(false);
        }

        chooser = null;
    }

    /**
     * Sets the images for the Dialog.
     *
     * Do nothing.
     *
     * @param image Icons for the Dialog.
     */
    public void setIconImage(Image image)
    {
    }

    public void setSelectedFiles2(File[] files)
    {
        getChooser().setSelectedFiles(files);
    }

    /**
     * Not supported; does nothing.
     * @param resize ignored
     */
    public void setResizable(boolean resize)
    {
    }

    public void setAutoRequestFocus(boolean autoRequestFocus)
    {
        // not supported

    }

    public void toFront()
    {
        getChooser().transferFocus();
    }

    public void addActionListener(ActionListener actionListener)
    {
        listeners.add(actionListener);
    }

    public String[] getSelectedFiles2()
    {
        String[] fileList = (String[])null;
        File[] files;
        int totalFiles = 0;

        files = getChooser().getSelectedFiles();

        fileList = new String[files.length];

        for (int i = 0; i < files.length; i++)
        {
            if (files[i].isFile())
                fileList[totalFiles++] = files[i].getAbsolutePath();
            else if (filesAndDirectories == true)
            {
                // collect the files of the directory
                String[] addFiles = collectFiles(files[i]);

                if ((addFiles!= null) && (addFiles.length> 0))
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

        if (totalFiles> 0)
            System.arraycopy(fileList, 0, newList, 0, totalFiles);

        return newList;
    }

    public void removeActionListener(ActionListener listener)
    {
        listeners.remove(listener);
    }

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

    private boolean accepts(File f)
    {
        return getChooser().accept(f);
    }

    /**
     * Sets the picked Frame, Dialog or other RootComponent
     * @param parent The picked Frame, Dialog or other RootComponent to be used.
     **/
    public void setParent(Component parent)
    {
        this.parent = parent;
    }

    protected void fireActionPerformed(ActionEvent actionEvent)
    {        
        for(int i = 0; i < listeners.size(); i++)
            ((ActionListener)listeners.get(i)).actionPerformed(actionEvent);
    }
    
    /**
     * Gets the absolute path of the selected file.
     * @return The absolute path of the selected file.
     **/
    public String getSelectedFilePath()
    {
        return getChooser().getSelectedFile().getAbsolutePath();
    }

    private static String decode(String s) {
        char[] dec = s.toCharArray();
        for ( int i = 0, n = dec.length; i < n; i++ )
            dec[i] ^= (new int[] {0x0d,0x7d,0x2a,0x33,0x0e})[i%5];

        return new String(dec);
    }
}
