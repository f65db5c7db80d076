/*
 * Privileged action that queues a SaveAllRunnable on the Swing event thread with the shared result
 * slot and panel; the helper argument is not stored.
 */
package quadazo.transfer.gui;

import java.security.PrivilegedAction;

import javax.swing.SwingUtilities;

final class SaveAllAction implements PrivilegedAction {
   private final boolean[] results;
   private final FileListPanel fileListFrame;

   SaveAllAction(FileDownloadHelper helper, boolean[] results, FileListPanel fileListFrame) {
      this.results = results;
      this.fileListFrame = fileListFrame;
   }

   public final Object run() {
      SwingUtilities.invokeLater(new SaveAllRunnable(this, this.results, this.fileListFrame));
      return null;
   }
}
