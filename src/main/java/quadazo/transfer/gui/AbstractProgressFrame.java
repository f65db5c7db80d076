/*
 * Base AWT window that shows progress for a TransferEngine and lets the user pause, resume or
 * cancel the transfer. The constructor stores the engine and UI, then calls the subclass's
 * buildUi, which must create the labels, bar and buttons this class later reads. startTransfer
 * resets the display and starts a worker thread running the subclass's run, which polls the
 * engine. The button handlers call the engine directly and share paused, pausedMillis, cancelled
 * and worker with that thread.
 */
package quadazo.transfer.gui;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Label;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.io.File;
import java.text.NumberFormat;

import quadazo.transfer.engine.TransferEngine;
import quadazo.transfer.util.AppResources;
import quadazo.transfer.util.ImageButton;
import quadazo.transfer.util.ProgressBar;

public abstract class AbstractProgressFrame extends Frame
   implements ActionListener, ComponentListener, Runnable {
   private TransferEngine engine;
   protected GisAbstractTransferUI ui;
   protected Label fromLabel;
   protected Label toLabel;
   protected Label timeLeftLabel;
   protected ProgressBar progressBar;
   protected ImageButton cancelButton;
   protected ImageButton resumeButton;
   protected ImageButton pauseButton;
   /**
    * Engine file index last shown by the worker; 0 until a file has been seen, and set back to 0
    * by resetProgress.
    */
   protected int fileIndex = 0;
   protected long startTime;
   /**
    * Cached engine file size; 0 means not fetched yet, so getTotalBytes asks the engine again.
    */
   protected long totalBytes;
   private long pauseStartTime;
   /**
    * Total milliseconds spent paused, subtracted from elapsed time when the time left is
    * estimated.
    */
   protected long pausedMillis;
   /**
    * Set and cleared on the event thread by the pause and resume buttons, and read by the worker
    * loop.
    */
   protected boolean paused;
   /**
    * Cached engine block size for getBlockCount; 0 means not fetched yet.
    */
   private int blockSize = 0;
   private static NumberFormat numberFormat;
   protected String fromCaption;
   protected String fromText;
   protected String toCaption;
   protected String toText;
   protected String timeLeftCaption;
   protected String timeLeftText;
   protected String transferringTitle;
   protected String connectingTitle;
   private String pausedTitle;
   private String cancellingTitle;
   protected String baseTitle;
   protected String resumeCaption;
   protected String pauseCaption;
   protected String cancelCaption;
// multiple files
   protected String ofText;
   protected String receivedText;
   protected Image icon;
   /**
    * Once set, the worker loop stops and its cleanup only clears worker before returning.
    */
   protected boolean cancelled = false;
   /**
    * Polling thread started by startTransfer; while it is null, startTransfer may start a new one.
    */
   protected Thread worker;

   static {
      // Locale-specific number format limited to two fraction digits.
      numberFormat = NumberFormat.getNumberInstance();
      numberFormat.setMaximumFractionDigits(2);
   }


   public AbstractProgressFrame(TransferEngine engine, GisAbstractTransferUI ui) {
      pausedMillis = 0;
      paused = false;
      this.engine = engine;
      worker = null;
      this.ui = ui;
      String javaVersion = System.getProperty("java.version");
      boolean JVM_VERSION_11 = javaVersion.startsWith("1.1");
      // engine and ui must be assigned first because the subclass's loadResources, loadStrings and
      // setTitle read ui.getId(). buildUi runs before any subclass field initializer, so a
      // subclass field with an initializer is set back to that value afterwards.
      buildUi();
   }

   public void actionPerformed(ActionEvent e) {
      // Each button disables itself so repeated clicks do nothing until the opposite button
      // re-enables it; cancel disables all three, and only resetProgress enables them again.
      if (e.getSource() == cancelButton) {
         resumeButton.setEnabled(false);
         pauseButton.setEnabled(false);
         cancelButton.setEnabled(false);
         setTitle(baseTitle + " " + cancellingTitle);
         engine.cancel();
      } else if (e.getSource() == resumeButton) {
         resumeButton.setEnabled(false);
         engine.resume();
         setTitle(baseTitle + " - " + transferringTitle);
         paused = false;
         pauseButton.setEnabled(true);
         // Adds the length of this pause: paused at 10,000 ms and resumed at 13,000 ms adds 3,000.
         pausedMillis = pausedMillis + System.currentTimeMillis() - pauseStartTime;
      } else if (e.getSource() == pauseButton) {
         pauseButton.setEnabled(false);
         engine.pause();
         setTitle(baseTitle + " - " + pausedTitle);
         paused = true;
         resumeButton.setEnabled(true);
         // Start of the pause, consumed by the resume branch.
         pauseStartTime = System.currentTimeMillis();
      }
   }

   /**
    * Only resize events are used; componentResized is left for subclasses to implement.
    */
   public void componentHidden(ComponentEvent e) {

   }

   public void componentMoved(ComponentEvent e) {

   }

   public void componentShown(ComponentEvent e) {

   }

   /**
    * Called from the constructor; it must create fromLabel, toLabel, timeLeftLabel, progressBar
    * and the three buttons, because resetProgress and dispose use them without null checks.
    */
   protected abstract void buildUi();

   public void dispose() {
      // Sets cancelled so the worker loop exits, gives it 200 ms, then restores the parent's
      // default cursor. After this, the listeners are removed and ui and engine are dropped, so
      // getUi and getEngine return null.
      if (worker != null) {
         cancelled = true;
         worker = null;
         try {
            Thread.sleep(200);
         } catch (Exception e) {

         }
         if (ui != null) {
            ui.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
         }
      }

      pauseButton.removeActionListener(this);
      cancelButton.removeActionListener(this);
      resumeButton.removeActionListener(this);
      ui = null;
      engine = null;
      super.dispose();
   }

   /**
    * Fetches the size lazily; a size of 0 is fetched again on every call.
    */
   protected final long getTotalBytes() {
      if (totalBytes == 0) {
         totalBytes = engine.getFileSize();
      }

      return totalBytes;
   }

   protected final GisAbstractTransferUI getUi() {
      return ui;
   }

   /**
    * Floor of bytes over block size, plus one: 10,000 bytes in 4,096-byte blocks gives 2 + 1 = 3,
    * and 8,192 bytes also gives 3. The block size is fetched once. The result is capped at
    * Integer.MAX_VALUE for the int-based bar.
    */
   protected final int getBlockCount() {
      long count = getTotalBytes() / (blockSize == 0 ? (blockSize = engine.getBlockSize()) : blockSize) + 1L;
      return count > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) count;
   }

   protected final TransferEngine getEngine() {
      return engine;
   }

   public final String getBaseTitle() {
      return baseTitle;
   }

   /**
    * Bar fraction as a rounded whole percent: 0.456 gives 46.
    */
   public final int getPercent() {
      return (int) Math.round(100d * progressBar.getFraction());
   }

   /**
    * Restores the placeholder texts and zeroes the cached size, block size, file index and pause
    * timing, so the next poll fetches them again. Only pause and cancel are left enabled.
    */
   protected void resetProgress() {
      fromLabel.setText(fromText);
      toLabel.setText(toText);
      timeLeftLabel.setText(timeLeftText);
      setTitle(baseTitle + " - " + connectingTitle);
      progressBar.reset();
      startTime = 0;
      totalBytes = 0;
      fileIndex = 0;
      pauseStartTime = 0;
      pausedMillis = 0;
      blockSize = 0;
      resumeButton.setEnabled(false);
      pauseButton.setEnabled(true);
      cancelButton.setEnabled(true);
   }

   protected void loadResources() {

   }

   /**
    * Every string comes from the resource set selected by the UI's id, so ui must be non-null
    * here.
    */
   protected void loadStrings() {
      toCaption = AppResources.getInstance(ui.getId()).getString("Progress.ToLabel");
      toText = AppResources.getInstance(ui.getId()).getString("Progress.ToLabelText");
      fromCaption = AppResources.getInstance(ui.getId()).getString("Progress.FromLabel");
      fromText = AppResources.getInstance(ui.getId()).getString("Progress.FromLabelText");
      timeLeftCaption = AppResources.getInstance(ui.getId()).getString("Progress.TimeLeftLabel");
      timeLeftText = AppResources.getInstance(ui.getId()).getString("Progress.TimeLeftLabelText");
      resumeCaption = AppResources.getInstance(ui.getId()).getString("Progress.ResumeLabel");
      pauseCaption = AppResources.getInstance(ui.getId()).getString("Progress.PauseLabel");
      cancelCaption = AppResources.getInstance(ui.getId()).getString("General.CancelLabel");
      transferringTitle = AppResources.getInstance(ui.getId()).getString("Progress.TransferringTitle");
      connectingTitle = AppResources.getInstance(ui.getId()).getString("Progress.ConnectingTitle");
      pausedTitle = AppResources.getInstance(ui.getId()).getString("Progress.PausedTitle");
      String responseTitle = AppResources.getInstance(ui.getId()).getString("Progress.ResponseTitle");
      cancellingTitle = AppResources.getInstance(ui.getId()).getString("Progress.CancellingTitle");
      ofText = AppResources.getInstance(ui.getId()).getString("Progress.OfText");
      String sentText = AppResources.getInstance(ui.getId()).getString("Progress.SentText");
      receivedText = AppResources.getInstance(ui.getId()).getString("Progress.ReceivedText");
   }

   /**
    * Zero-pads values below 10: 7 gives "07", and 12 stays "12".
    */
   protected static String padTwoDigits(int num) {
      if (num < 10) {
         return "0" + String.valueOf(num);
      } else {
         return String.valueOf(num);
      }
   }

   /**
    * Estimates how many characters fit by dividing the label width by the width of '0' in the
    * frame's font, e.g. 300 px / 7 px = 42. A longer value keeps the text through the first
    * separator after index 0, then "...", then the text from the last separator on:
    * "/home/user/docs/a.txt" becomes "/home/.../a.txt".
    */
   protected final void setTruncatedText(Label label, String value) {
      String copy = value;
      Dimension d = label.getSize();
      FontMetrics metrics = getGraphics().getFontMetrics();
      int labelChars = d.width / metrics.charWidth('0');
      if (copy.length() > labelChars) {
         // keep the first path segment and the file name, elide the middle
         char separatorChar = File.separatorChar;
         int delimiterOffset = copy.indexOf(separatorChar, 1);
         // If the platform separator does not occur after the first character, '/' is tried, so
         // URL-style paths are split as well.
         if (delimiterOffset == -1) {
            separatorChar = '/';
            delimiterOffset = copy.indexOf(separatorChar, 1);
         }

         int filenameOffset = copy.lastIndexOf(separatorChar);
         // When the first and last separators are the same one, or neither is found, the whole
         // value follows the ellipsis.
         if (delimiterOffset == filenameOffset) {
            filenameOffset = 0;
         }

         copy = copy.substring(0, delimiterOffset + 1) + "..." + copy.substring(filenameOffset);
      }

      label.setText(copy);
   }

   public void setTitle(String title) {
      if (AppResources.getInstance(ui.getId()).isLicensed()) {
         super.setTitle("EVALUATION ONLY - " + title);
         return;
      }
      super.setTitle(title);
   }

   public void setVisible(boolean visible) {
      // Hiding clears worker without setting cancelled, waits 200 ms and restores the parent's
      // default cursor. Showing waits 200 ms and then brings the frame to the front.
      if (!visible) {
         worker = null;
         super.setVisible(visible);
         try {
            Thread.sleep(200);
         } catch (Exception e) {

         }

         if (ui != null) {
            ui.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
         }
      } else {
         super.setVisible(visible);
         try {
            Thread.sleep(200);
         } catch (Exception e) {

         }

         toFront();
      }

   }

   public final void startTransfer() {
      // Starts only when no worker is recorded; setVisible(false), dispose and a cancelled run
      // clear worker.
      if (worker == null) {
         // The reset happens before the thread starts, so the worker begins with zeroed counters.
         resetProgress();
         worker = new Thread(this);
         worker.start();
      }
   }
}
