/*
 * Opens the save-all or save-as choice on a file list panel inside AccessController.doPrivileged,
 * through an action that shares a one-slot boolean result array.
 */
package quadazo.transfer.gui;

import java.security.AccessController;

public class FileDownloadHelper implements DownloadHelper {
   public final boolean openSaveAll(FileListPanel fileListFrame) {
      boolean[] results = new boolean[1];
      AccessController.doPrivileged(new SaveAllAction(this, results, fileListFrame));
      return results[0];
   }

   public final boolean openSaveAs(FileListPanel fileListFrame) {
      boolean[] results = new boolean[1];
      AccessController.doPrivileged(new SaveAsAction(this, results, fileListFrame));
      return results[0];
   }
}
