/*
 * Privileged action that queues a SaveAsRunnable on the Swing event thread with the shared result
 * slot and panel; the helper argument is not stored.
 */
package quadazo.transfer.gui;

import java.security.PrivilegedAction;

import javax.swing.SwingUtilities;

final class SaveAsAction implements PrivilegedAction {
   private final boolean[] results;
   private final FileListPanel fileListFrame;

   SaveAsAction(FileDownloadHelper helper, boolean[] results, FileListPanel fileListFrame) {
      this.results = results;
      this.fileListFrame = fileListFrame;
   }

   public final Object run() {
      SwingUtilities.invokeLater(new SaveAsRunnable(this, this.results, this.fileListFrame));
      return null;
   }
}
