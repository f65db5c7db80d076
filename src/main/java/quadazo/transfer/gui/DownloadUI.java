/*
 * Runs the download applet. It reads numbered SourceN/DestinationN parameters into a pending list,
 * builds a file list panel and a progress frame in init, and offers synchronized methods to add,
 * rename and remove entries. Each public query or edit that checks isInitialized returns false,
 * null, -1 or 0 until init reaches markInitialized. startTransfer hands the panel's entries to the
 * DownloadEngine and starts the progress frame. Once the engine reports success or an error,
 * onInitialize opens a postback or error page, or shows a message dialog, and then aborts the
 * engine.
 */
package quadazo.transfer.gui;

import java.awt.Cursor;
import java.awt.Dimension;
import java.io.File;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Vector;

import netscape.security.PrivilegeManager;
import quadazo.transfer.engine.DownloadEngine;
import quadazo.transfer.util.AppResources;
import quadazo.transfer.util.MessageDialog;

public class DownloadUI extends GisAbstractTransferUI {
   /**
    * Source/destination string pairs gathered in onSetupComplete and handed to the FileListPanel
    * constructor in init.
    */
   private Vector pendingFiles;
   private boolean showFullSourcePath;
   private boolean allowRenameFiles = true;
   /**
    * Null until init builds it; the methods that check isInitialized cannot reach it before then,
    * because init sets that flag only after this field is assigned.
    */
   private FileListPanel fileListFrame;
   private DownloadProgressFrame progressFrame;
   private static final long serialVersionUID = 1L;

   public DownloadUI() {
      super(new DownloadEngine());
      this.pendingFiles = new Vector();
      this.fileListFrame = null;
      this.progressFrame = null;
   }

   /**
    * Returns false before init finishes or when either path is null; otherwise returns the panel's
    * addEntry result, passing true for the verify argument.
    */
   public synchronized boolean addFileToDownload(String source, String destination) {
      return !this.isInitialized() ? false : (source != null && destination != null ? this.fileListFrame.addEntry(source, destination, true) : false);
   }

   /**
    * Unboxes the flag for callers that pass a Boolean object, then delegates to the primitive
    * overload.
    */
   public synchronized boolean addFileToDownload(String source, String destination, Boolean verifyIfFileExists) {
      return this.addFileToDownload(source, destination, verifyIfFileExists.booleanValue());
   }

   public synchronized boolean addFileToDownload(String source, String destination, boolean verifyIfFileExists) {
      return !this.isInitialized() ? false : (source != null && destination != null ? this.fileListFrame.addEntry(source, destination, verifyIfFileExists) : false);
   }

   @Override
   public void destroy() {
      if (this.progressFrame != null) {
         this.progressFrame.dispose();
      }
      if (this.fileListFrame != null) {
         this.fileListFrame.release();
      }

      super.destroy();
   }

   @Override
   public String getAppletInfo() {
      return "JDownload " + versionInfo;
   }

   public String getDestinationFileName(int row) {
      return !this.isInitialized() ? null : this.fileListFrame.getDestination(row);
   }

   public int getFileCount() {
      return !this.isInitialized() ? -1 : this.fileListFrame.getEntryCount();
   }

   public boolean getIsAllowedToRenameFiles() {
      return this.allowRenameFiles;
   }

   public int getPercentComplete() {
      return !this.isInitialized() ? 0 : this.progressFrame.getPercent();
   }

   /**
    * Turns the panel's zero-based selected indices into one-based numbers, so rows 0 and 2 come
    * back as {1, 3}; returns null before init.
    */
   @Override
   public int[] getSelectedFiles() {
      if (!this.isInitialized()) {
         return null;
      } else {
         int[] tmpSelectedFiles = this.fileListFrame.getSelectedIndices();
         int[] selectedFiles = new int[tmpSelectedFiles.length];

         for(int i = 0; i < tmpSelectedFiles.length; ++i) {
            selectedFiles[i] = tmpSelectedFiles[i] + 1;
         }

         return selectedFiles;
      }
   }

   public boolean getShouldShowFullSourcePath() {
      return this.showFullSourcePath;
   }

   public String getSourceFileName(int row) {
      return !this.isInitialized() ? null : this.fileListFrame.getSource(row);
   }

   /**
    * Returns 1 when the row's source is in the engine's completed list, -1 before init or while a
    * transfer is running, and 0 otherwise, which covers an idle list that has not downloaded that
    * file.
    */
   public int getSourceFileStatus(int row) {
      if (!this.isInitialized()) {
         return -1;
      } else if (((DownloadEngine)this.getEngine()).getCompletedFiles().indexOf(this.fileListFrame.getSource(row)) != -1) {
         return 1;
      } else {
         return this.isTransferring() ? -1 : 0;
      }
   }

   @Override
   public void init() {
      super.init();
      // Returns without marking the applet initialized, so every guarded method keeps returning
      // its default value.
      if (!this.isLoaded()) {
         return;
      }

      // Privilege request for the older VM; any failure is ignored and setup continues.
      try {
         if (!this.java2) {
            PrivilegeManager.enablePrivilege("UniversalTopLevelWindow");
         }
      } catch (Exception ex) {
      }

      // When files may be shown, the panel is made visible at once; otherwise the applet shrinks
      // to 1x1 and the panel is built with a title and window icon taken from parameters or
      // resources.
      if (this.getIsAllowedToShowFiles()) {
         this.fileListFrame = new FileListPanel(this.pendingFiles, this, this.getFileDialog());
         this.fileListFrame.setVisible(true);
      } else {
         this.resize(1, 1);
         String title = this.getStringParameter("fileListTitle", AppResources.getInstance(this.instanceId).getString("FileList.TransferTitle"));
         this.fileListFrame = new FileListPanel(title, this.pendingFiles, this, this.getFileDialog());
         this.fileListFrame.setWindowIcon(AppResources.getInstance(this.instanceId).getImage("General.DownloadImage", this));
      }

      this.progressFrame = new DownloadProgressFrame((DownloadEngine)this.getEngine(), this);
      this.getFileDialog().setIconImage(AppResources.getInstance(this.instanceId).getImage("General.DownloadImage", this));
      this.getFileDialog().setTitle(this.getStringParameter("fileDialogTitle", AppResources.getInstance(this.instanceId).getString("FileChooser.DownloadBrowseTitle")));
      // Looks up netscape.applet.Control by reflection and sets its applet pruning threshold to 0;
      // any Throwable, such as the class being absent, is swallowed.
      if (!this.java2) {
         try {
            Class controlClass = Class.forName("netscape.applet.Control");
            Method setAppletPruningThresholdMethod = controlClass.getMethod("setAppletPruningThreshold", Integer.class);
            if (setAppletPruningThresholdMethod != null) {
               setAppletPruningThresholdMethod.invoke(controlClass, new Integer(0));
            }
         } catch (Throwable t) {
         }
      }

      // Set last, so guarded methods only ever see a fully built panel and progress frame.
      this.markInitialized(true);
   }

   public boolean isFileListShown() {
      return this.fileListFrame.isShowing();
   }

   /**
    * Acts only after the engine reports success or an error message; the totals come from the
    * panel's entry count and the engine's completed list.
    */
   @Override
   protected final void onInitialize() {
      boolean resultPageShown = false;
      String errorMessage = this.getEngine().getErrorMessage();
      String postbackURL = this.getEngine().getFinalURL();
      if (this.getEngine().isTransferSuccessful() || errorMessage != null) {

         int totalFiles = this.fileListFrame.getEntries().size();
         int filesDownloaded = ((DownloadEngine)this.getEngine()).getCompletedFiles().size();
         boolean java14 = false;
         // For 5 entries with 3 downloaded, the prefix reads "(3 of 5) ".
         String completeMessagePrefix = "(" + filesDownloaded + " of " + totalFiles + ") ";

         try {
            try {
               if (!this.java2) {
                  PrivilegeManager.enablePrivilege("UniversalBrowserRead");
                  PrivilegeManager.enablePrivilege("UniversalBrowserWrite");
               }

               // Reading a system property can throw a SecurityException when it is not permitted;
               // in that case java14 is set, and later navigation then goes through showDocument
               // instead of the JavaScript window.
               try {
                  System.getProperty("jep.version");
               } catch (Exception securityException) {
                  java14 = true;
               }

               if (this.getEngine().isTransferSuccessful()) {
                  if (postbackURL != null) {
                     String URLToOpen;
                     // Joins with & when the URL already has a query. With 5 entries and 3
                     // completed, "done.jsp?id=7" becomes "done.jsp?id=7&RESPONSE=5&SUCCESS=3" and
                     // "done.jsp" becomes "done.jsp?RESPONSE=5&SUCCESS=3".
                     if (postbackURL.indexOf("?") != -1) {
                        URLToOpen = postbackURL + "&RESPONSE=" + totalFiles + "&SUCCESS=" + filesDownloaded;
                     } else {
                        URLToOpen = postbackURL + "?RESPONSE=" + totalFiles + "&SUCCESS=" + filesDownloaded;
                     }

                     try {
                        URL resultPage = new URL(URLToOpen);
                        // Set only after the URL parses; on a MalformedURLException it stays
                        // false, so the finally block shows the fallback completion dialog.
                        resultPageShown = true;
                        // When the jep.version property is readable and present, the page is
                        // changed through JavaScript on the window; otherwise the applet context
                        // loads it in the same frame.
                        if (!java14 && System.getProperty("jep.version") != null) {
                           this.getWindow().eval("location.href='" + URLToOpen + "'");
                           return;
                        }

                        this.getAppletContext().showDocument(resultPage, "_self");
                        return;
                     } catch (MalformedURLException malformed) {
                        return;
                     }
                  }

                  if (this.getIsAllowedToShowCompleteDialog()) {
                     if (!this.java2) {
                        PrivilegeManager.enablePrivilege("UniversalTopLevelWindow");
                     }

                     MessageDialog.showMessage(AppResources.getInstance(this.instanceId).getString("General.TransferCompleteTitle"), completeMessagePrefix + AppResources.getInstance(this.instanceId).getString("General.TransferCompleteSuccessMessage"), this.instanceId);
                  }
                  // Marked as handled even when the dialog is disabled, which keeps the finally
                  // block from showing a second dialog.
                  resultPageShown = true;
                  return;
               }

               // Failure path: go to the engine's error URL if one is set; otherwise show the
               // error text in a dialog.
               if (this.getEngine().getErrorURL() != null) {
                  if (!java14 && System.getProperty("jep.version") != null) {
                     this.getWindow().eval("location.href='" + this.getEngine().getErrorURL().toString() + "'");
                     return;
                  }

                  this.getAppletContext().showDocument(this.getEngine().getErrorURL(), "_self");
                  return;
               }

               if (!this.java2) {
                  PrivilegeManager.enablePrivilege("UniversalTopLevelWindow");
               }

               MessageDialog.showMessage(AppResources.getInstance(this.instanceId).getString("MessageDialog.TransferErrorTitle"), errorMessage, this.instanceId);
               resultPageShown = true;
            } catch (Exception ex) {
               this.logError("Error occurred opening result page: ", ex);
            }
         } finally {
            // Fall back to the completion dialog when no result page or message was shown
            if (this.getIsAllowedToShowCompleteDialog() && !resultPageShown && this.getEngine().isTransferSuccessful()) {
               if (!this.java2) {
                  PrivilegeManager.enablePrivilege("UniversalTopLevelWindow");
               }

               MessageDialog.showMessage(AppResources.getInstance(this.instanceId).getString("General.TransferCompleteTitle"), completeMessagePrefix + AppResources.getInstance(this.instanceId).getString("General.TransferCompleteMessage"), this.instanceId);
            }

            // Reached on every path that entered the branch, including each early return above.
            this.abortEngine();
         }

      }
   }

   /**
    * With java2 set, the helper is loaded by class name and runs the dialog inside doPrivileged;
    * any exception while loading or calling it yields false.
    */
   public boolean openSaveAllDialog() {
      if (!this.isInitialized()) {
         return false;
      } else {
         if (this.java2) {
            try {
               return ((DownloadHelper)Class.forName("quadazo.transfer.gui.FileDownloadHelper").newInstance()).openSaveAll(this.fileListFrame);
            } catch (Exception ex) {
               return false;
            }
         } else {
            // On older VMs the panel's directory chooser is opened directly.
            return this.fileListFrame.chooseDirectory();
         }
      }
   }

   public boolean openSaveAsDialog() {
      if (!this.isInitialized()) {
         return false;
      } else {
         if (this.java2) {
            try {
               return ((DownloadHelper)Class.forName("quadazo.transfer.gui.FileDownloadHelper").newInstance()).openSaveAs(this.fileListFrame);
            } catch (Exception ex) {
               return false;
            }
         } else {
            return this.fileListFrame.browseSelected();
         }
      }
   }

   @Override
   protected final void onSetupComplete() {
      super.onSetupComplete();
      // Reads Source1/Destination1, then Source2/Destination2, and so on, stopping at the first
      // index where either is missing, so a missing Source3 also hides Source4 and every later
      // pair.
      for(int i = 1; this.getStringParameter("Source" + i, null) != null && this.getStringParameter("Destination" + i, null) != null; ++i) {
         String destination = this.getStringParameter("Destination" + i, null);
         // Converts separators to the local style: on a '/' system "dir\a.txt" becomes
         // "dir/a.txt", and on Windows forward slashes become backslashes.
         if (File.separatorChar != '\\') {
            destination = destination.replace('\\', File.separatorChar);
         } else {
            destination = destination.replace('/', File.separatorChar);
         }

         URL sourceURL = this.getURLParameter("Source" + i, null);
         // A pair whose source does not parse as a URL is skipped, but the loop goes on to the
         // next index.
         if (sourceURL != null) {
            this.pendingFiles.addElement(new String[]{sourceURL.toString(), destination});
         }
      }

   }

   @Override
   protected final void readParameters() {
      super.readParameters();
      this.allowRenameFiles = this.getBooleanParameter("AllowRenameFiles", true);
      this.showFullSourcePath = this.getBooleanParameter("ShowFullSourcePath", true);
   }

   @Override
   public synchronized void removeAll() {
      if (this.isInitialized()) {
         this.fileListFrame.removeAll();
      }
   }

   public synchronized void removeAllSelected() {
      if (this.isInitialized()) {
         this.fileListFrame.removeSelected();
      }
   }

   public synchronized boolean removeFileFromDownload(String source) {
      return !this.isInitialized() ? false : this.fileListFrame.removeEntry(source);
   }

   public synchronized boolean renameFileToDownload(String source, String destination) {
      return !this.isInitialized() ? false : this.fileListFrame.renameEntry(source, destination);
   }

   /**
    * Mirrors the cursor onto the file list panel, so both show the wait cursor during
    * startTransfer.
    */
   @Override
   public synchronized void setCursor(Cursor cursor) {
      super.setCursor(cursor);
      this.fileListFrame.setCursor(cursor);
   }

   public void showFileList() {
      // Calls super.setCursor directly, so only the applet, not the panel, shows the wait cursor
      // while the panel is made visible.
      super.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
      if (this.isInitialized()) {
         this.fileListFrame.setVisible(true);
      }

      super.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
   }

   @Override
   public void start() {
      log("Start is called");
      if (!this.isInitialized()) {
         log("Can not start the applet");
      } else {
         // Re-shows the panel if it was hidden, for example by stop.
         if (this.getIsAllowedToShowFiles()) {
            if (!this.fileListFrame.isShowing()) {
               this.fileListFrame.setVisible(true);
            }
         }

         super.start();
      }
   }

   public boolean startTransfer() {
      // Returns false when the engine is not ready, the applet is destroyed, or init has not
      // finished.
      if (!this.getEngine().isReadyToTransfer()) {
         return false;
      } else if (!this.isDestroyed() && this.isInitialized()) {
         this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

         try {
            // Yields once, then hides an open file dialog before the transfer starts.
            Thread.yield();
            if (this.getFileDialog().isShowing()) {
               this.getFileDialog().setVisible(false);
            }

            ((DownloadEngine)this.getEngine()).setFiles(this.fileListFrame.getEntries());
            
            // The engine receives the panel's entries first; the mode flag then comes from
            // java.version: a "1.3" prefix sets java13Mode, any other Java 2 VM sets java2Mode,
            // and older VMs set neither.
            if (java2 && System.getProperty("java.version").startsWith("1.3")) {
            	((DownloadEngine)this.getEngine()).java13Mode = true;
            } else if (java2) {
            	((DownloadEngine)this.getEngine()).java2Mode = true;
            }
            
            // The progress frame is shown only when transfer status display is allowed, but its
            // startTransfer is always called once the engine has begun.
            this.getEngine().beginTransfer();
            if (this.getIsAllowedToShowTransferStatus()) {
               this.progressFrame.setVisible(true);
            }

            this.progressFrame.startTransfer();
            return true;
         } catch (Exception ex) {
            this.logError("Internal Error Occurred while trying to start a transfer:", ex);
            return false;
         } finally {
            // Restores the default cursor whether the transfer started, was refused or threw.
            this.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
         }
      } else {
         return false;
      }
   }

   @Override
   public void stop() {
      log("Stop called");
      // On older VMs, reads the page's inner width and height through JavaScript; if they differ
      // from windowSize, stop returns without hiding the frames or calling super.stop. A read
      // error is logged and the normal stop goes on.
      if (!this.java2) {
         try {
            if (this.getWindow() != null) {
               Dimension d = new Dimension(((Double)this.getWindow().eval("self.innerWidth")).intValue(), ((Double)this.getWindow().eval("self.innerHeight")).intValue());
               if (!this.windowSize.equals(d)) {
                  return;
               }
            }
         } catch (Exception ex) {
            this.logError("Stop: Could not read window dimensions", ex);
         }
      }

      if (this.progressFrame != null) {
         this.progressFrame.setVisible(false);
      }

      if (this.fileListFrame != null) {
         this.fileListFrame.setVisible(false);
      }

      super.stop();
   }
}
