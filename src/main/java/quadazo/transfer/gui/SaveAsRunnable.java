/*
 * On the Swing event thread, stores the panel's browseSelected result in the shared result slot.
 */
package quadazo.transfer.gui;

final class SaveAsRunnable implements Runnable {
   private final boolean[] results;
   private final FileListPanel fileListFrame;

   SaveAsRunnable(SaveAsAction action, boolean[] results, FileListPanel fileListFrame) {
      this.results = results;
      this.fileListFrame = fileListFrame;
   }

   public final void run() {
      this.results[0] = this.fileListFrame.browseSelected();
   }
}
