/*
 * Declares the two save-dialog operations a download helper runs on a file list.
 */
package quadazo.transfer.gui;

public interface DownloadHelper {
   boolean openSaveAll(FileListPanel fileList);

   boolean openSaveAs(FileListPanel fileList);
}
