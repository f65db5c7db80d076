/*
 * Base window for showing a transfer's progress, with pause, resume and cancel buttons. The
 * constructor loads texts and builds the window through the subclass's buildUi. startTransfer then
 * resets the display and starts a worker thread on the subclass's run, which polls the
 * TransferTask. The button handlers pause, resume or cancel that job and track paused time in
 * pausedDuration, which the subclass subtracts when it computes rates and estimates. stop and
 * dispose end the polling through the shared cancelled and worker fields. Sizes read from the job
 * are cached lazily, and reset clears those caches.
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
import quadazo.transfer.connection.TransferTask;
import quadazo.transfer.images.ImageButton;
import quadazo.transfer.images.ImageCache;
import quadazo.transfer.images.ProgressBar;

public abstract class TransferFrame extends Frame implements Runnable, ActionListener, ComponentListener {
    /**
     * Job whose progress is shown. dispose sets it to null, so getJob is only usable until then.
     */
    private TransferTask job;
    protected FileDialogApplet context;
    protected Label countLabel;
    protected Label fileLabel;
    protected Label timeLabel;
    protected ProgressBar progressBar;
    protected ImageButton resumeButton;
    protected ImageButton cancelButton;
    protected ImageButton pauseButton;
    /**
     * Index of the file last shown. Zero means no file has been seen yet.
     */
    protected int fileIndex = 0;
    /**
     * Start time in milliseconds of the current file's segment. pausedDuration is subtracted from
     * the time elapsed since then.
     */
    protected long segmentStartTime;
    protected long elapsedTime;
    protected long totalSize;
    /**
     * Time of the last pause. onResume adds the time since then to pausedDuration.
     */
    protected long pauseStartTime;
    protected long pausedDuration;
    protected boolean paused;
    protected int blockSize = 0;
    protected String sourceText;
    protected String progressText;
    protected String fromText;
    protected String fileNameText;
    protected String sizeText;
    protected String timeText;
    protected String transferringTitle;
    protected String connectingTitle;
    protected String pausedTitle;
    protected String completedTitle;
    protected String cancellingTitle;
    protected String baseTitle;
    protected String resumeLabel;
    protected String cancelLabel;
    protected String pauseLabel;
    protected String unitText;
    protected String bytesUnit;
    protected String statusText;
    protected Image iconImage;
    protected boolean showTitle;
    protected boolean cancelled = false;
    protected Thread worker;
    /**
     * Shared formatter for rates, limited to two fraction digits, so 123.4567 is shown as "123.46"
     * in a default locale.
     */
    public static final NumberFormat numberFormat = NumberFormat.getNumberInstance();

    static {
        numberFormat.setMaximumFractionDigits(2);
    }

    public TransferFrame(TransferTask job, FileDialogApplet context) {
        this.pausedDuration = 0L;
        this.paused = false;
        this.job = job;
        this.worker = null;
        this.context = context;
        // Set from whether a system property, named by a decoded string, starts with a decoded
        // prefix.
        this.showTitle = !System.getProperty(decodeString("")).startsWith(decodeString(""));
        // buildUi runs during this constructor, so context must already be assigned: loadStrings
        // reads it. Any subclass field that buildUi assigns must have no initializer in the
        // subclass, or Java would overwrite it after this constructor returns.
        buildUi();
    }

    public void actionPerformed(ActionEvent actionEvent) {
        // An event source matches at most one button. The early returns after a match happen only
        // when the flag read here is false.
        boolean initFlagValue = FileDialogApplet.initFlag;
        if (actionEvent.getSource() == cancelButton) {
            onCancel();
            if (!initFlagValue) {
                return;
            }
        }
        if (actionEvent.getSource() == resumeButton) {
            onResume();
            if (!initFlagValue) {
                return;
            }
        }
        if (actionEvent.getSource() == pauseButton) {
            onPause();
        }
    }

    protected void onCancel() {
        // All three buttons are disabled before the job is told to cancel, so no further pause or
        // resume request can reach a job that is shutting down.
        resumeButton.setEnabled(false);
        pauseButton.setEnabled(false);
        cancelButton.setEnabled(false);
        setTitle(new StringBuffer(String.valueOf(getBaseTitle())).append(" ").append(cancellingTitle).toString());
        getJob().cancel();
    }

    public void componentHidden(ComponentEvent componentEvent) {
    }

    public void componentMoved(ComponentEvent componentEvent) {
    }

    public void componentShown(ComponentEvent componentEvent) {
    }

    protected abstract void buildUi();

    public void dispose() {
        // stop runs first so the polling loop sees cancelled before the job and context are
        // cleared. Then the listeners are removed, so a late button event cannot reach a disposed
        // frame.
        stop();
        pauseButton.removeActionListener(this);
        cancelButton.removeActionListener(this);
        resumeButton.removeActionListener(this);
        this.context = null;
        this.job = null;
        super.dispose();
    }

    protected long getTotalSize() {
        // Zero means not yet loaded, so a job reporting a content length of 0 is queried again on
        // every call. The subclass's update also overwrites this field directly whenever the file
        // changes.
        if (this.totalSize == 0) {
            this.totalSize = getJob().getContentLength();
        }
        return this.totalSize;
    }

    protected long getBlockSize() {
        if (this.blockSize == 0) {
            this.blockSize = getJob().getBufferSize();
        }
        return this.blockSize;
    }

    protected FileDialogApplet getContext() {
        return this.context;
    }

    protected int getBlockCount() {
        // One block is added for the partial remainder. For example, 10000 bytes with a 4096-byte
        // buffer gives 2 + 1 = 3. The result is clamped so that it fits the int that the progress
        // bar takes.
        long blocks = (getTotalSize() / getBlockSize()) + 1;
        if (blocks > Integer.MAX_VALUE) {
            return Integer.MAX_VALUE;
        }
        return (int) blocks;
    }

    protected TransferTask getJob() {
        return this.job;
    }

    public String getBaseTitle() {
        return this.baseTitle;
    }

    public int getPercent() {
        // The bar's fraction is scaled to a whole percentage. For example, 0.456 becomes 46.
        return (int) Math.round(100.0d * this.progressBar.getFraction());
    }

    /**
     * Returns every label to its initial text and the title to the connecting state, then zeroes
     * all timing and size caches. Setting fileIndex to 0 makes the next update treat the job's
     * current file as new. Afterwards only pause and cancel are enabled.
     */
    protected void reset() {
        this.countLabel.setText(this.progressText);
        this.fileLabel.setText(this.fileNameText);
        this.timeLabel.setText(this.timeText);
        setTitle(new StringBuffer(String.valueOf(getBaseTitle())).append(decodeString("")).append(this.connectingTitle).toString());
        this.progressBar.reset();
        this.segmentStartTime = 0L;
        this.elapsedTime = 0L;
        this.totalSize = 0L;
        this.fileIndex = 0;
        this.pauseStartTime = 0L;
        this.pausedDuration = 0L;
        this.blockSize = 0;
        this.resumeButton.setEnabled(false);
        this.pauseButton.setEnabled(true);
        this.cancelButton.setEnabled(true);
    }

    protected void loadIcon() {
    }

    protected void loadStrings() {
        // Each text is looked up by key in the ImageCache instance for this transfer id, so
        // context must be set before this runs.
        boolean initFlagValue = FileDialogApplet.initFlag;
        this.fromText = ImageCache.getInstance(this.context.getTransferId()).getString(decodeString(""));
        this.fileNameText = ImageCache.getInstance(this.context.getTransferId()).getString(decodeString(""));
        this.sourceText = ImageCache.getInstance(this.context.getTransferId()).getString(decodeString(""));
        this.progressText = ImageCache.getInstance(this.context.getTransferId()).getString(decodeString(""));
        this.sizeText = ImageCache.getInstance(this.context.getTransferId()).getString(decodeString(""));
        this.timeText = ImageCache.getInstance(this.context.getTransferId()).getString(decodeString(""));
        this.resumeLabel = ImageCache.getInstance(this.context.getTransferId()).getString(decodeString(""));
        this.pauseLabel = ImageCache.getInstance(this.context.getTransferId()).getString(decodeString(""));
        this.cancelLabel = ImageCache.getInstance(this.context.getTransferId()).getString(decodeString(""));
        this.transferringTitle = ImageCache.getInstance(this.context.getTransferId()).getString(decodeString(""));
        this.connectingTitle = ImageCache.getInstance(this.context.getTransferId()).getString(decodeString(""));
        this.pausedTitle = ImageCache.getInstance(this.context.getTransferId()).getString(decodeString(""));
        this.completedTitle = ImageCache.getInstance(this.context.getTransferId()).getString(decodeString(""));
        this.cancellingTitle = ImageCache.getInstance(this.context.getTransferId()).getString(decodeString(""));
        this.unitText = ImageCache.getInstance(this.context.getTransferId()).getString(decodeString(""));
        this.bytesUnit = ImageCache.getInstance(this.context.getTransferId()).getString(decodeString(""));
        this.statusText = ImageCache.getInstance(this.context.getTransferId()).getString(decodeString(""));
        if (TransferTask.globalDebug) {
            FileDialogApplet.initFlag = !initFlagValue;
        }
    }

    protected abstract void update();

    /**
     * Used by the time estimate to format its whole minutes and seconds. Both branches return the
     * decimal text of number.
     */
    protected String twoDigits(int number) {
        if (number < 10) {
            return new StringBuffer("").append(String.valueOf(number)).toString();
        }
        return String.valueOf(number);
    }

    protected void onPause() {
        // Pause is disabled before the job is paused, and resume is enabled only afterwards. The
        // pause start time is stored so that onResume can exclude the paused interval.
        this.pauseButton.setEnabled(false);
        getJob().pause();
        setTitle(new StringBuffer(String.valueOf(getBaseTitle())).append(decodeString("")).append(this.pausedTitle).toString());
        this.paused = true;
        this.resumeButton.setEnabled(true);
        this.pauseStartTime = System.currentTimeMillis();
    }

    protected void onResume() {
        this.resumeButton.setEnabled(false);
        getJob().resumeOrStart();
        setTitle(new StringBuffer(String.valueOf(getBaseTitle())).append(decodeString("")).append(this.transferringTitle).toString());
        this.paused = false;
        this.pauseButton.setEnabled(true);
        // Paused time adds up across pauses. For example, a pause at 10000 ms resumed at 13500 ms
        // adds 3500 ms.
        this.pausedDuration += System.currentTimeMillis() - this.pauseStartTime;
    }

    private String abbreviatePath(Dimension labelSize, String path) {
        // The label's capacity in characters is estimated as its pixel width divided by the width
        // of '0'. For example, 300 px at 7 px per character allows 42.
        FontMetrics metrics = getGraphics().getFontMetrics();
        int allowedLength = labelSize.width / metrics.charWidth('0');
        if (path.length() > allowedLength) {
            char separator = File.separatorChar;
            // The search starts at index 1 so that a leading separator is not taken as the first
            // one. If the platform separator is absent, '/' is tried instead, as in URLs.
            int firstSep = path.indexOf(separator, 1);
            if (firstSep == -1) {
                separator = '/';
                firstSep = path.indexOf(separator, 1);
            }
            int lastSep = path.lastIndexOf(separator);
            // With only one separator, lastSep becomes 0, so the whole path follows the prefix
            // instead of a duplicated tail.
            if (firstSep == lastSep) {
                lastSep = 0;
            }
            // The path keeps its head up to the first separator, then the filler text, then its
            // tail from the last separator. For example, "/home/user/docs/file.txt" has firstSep 5
            // and lastSep 15, giving "/home/" + filler + "/file.txt".
            path = new StringBuffer(String.valueOf(path.substring(0, firstSep + 1))).append(decodeString("")).append(path.substring(lastSep)).toString();
        }
        return path;
    }

    protected void setLabelText(Label label, String text) {
        label.setText(abbreviatePath(label.getSize(), text));
    }

    public void setTitle(String title) {
        // Every title change goes through this override. In evaluation mode a decoded prefix is
        // placed before the title, and the title checks in the subclass still work because they
        // search with indexOf rather than comparing from the start.
        if (ImageCache.getInstance(this.context.getTransferId()).isEvaluation()) {
            super.setTitle(new StringBuffer(decodeString("")).append(title).toString());
        } else {
            super.setTitle(title);
        }
    }

    public void setVisible(boolean visible) {
        if (visible) {
            // When showing, the window is displayed, given 200 ms, and brought to the front. The
            // code below runs for hiding, and for showing only when the flag is set.
            super.setVisible(visible);
            try {
                Thread.sleep(200L);
            } catch (Exception e) {
            }
            toFront();
            if (!FileDialogApplet.initFlag) {
                return;
            }
        }
        // Clearing worker lets a later startTransfer start a new thread. The context's cursor is
        // then restored to the default.
        this.worker = null;
        super.setVisible(visible);
        try {
            Thread.sleep(200L);
        } catch (Exception e2) {
        }
        if (getContext() != null) {
            getContext().setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
        }
    }

    public void startTransfer() {
        // The null check stops a second polling thread while one is still active. reset runs
        // before the thread starts, so run sees fresh state.
        if (this.worker == null) {
            reset();
            this.worker = new Thread(this);
            this.worker.start();
        }
    }

    public void stop() {
        if (this.worker != null) {
            // The subclass's run loop checks cancelled on each pass and exits. cancelled is not
            // set back to false anywhere in this class.
            this.cancelled = true;
            this.worker = null;
            try {
                Thread.sleep(200L);
            } catch (Exception e) {
            }
            if (getContext() != null) {
                getContext().setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
            }
        }
    }

    public abstract void run();

    public abstract void componentResized(ComponentEvent componentEvent);

    // Decodes an obfuscated string with a repeating five-character XOR key.
    private static String decodeString(String encoded) {
        char[] chars = encoded.toCharArray();
        int length = chars.length;
        // The XOR is its own inverse, and the key repeats every five characters, so the output
        // always has the input's length.
        for (int i = 0; i < length; i++) {
            int i2 = i;
            switch (i % 5) {
                case 0:
                    char c = chars[i2];
                    chars[i2] = (char) (c ^ 'u');
                    break;
                case 1:
                    char c2 = chars[i2];
                    chars[i2] = (char) (c2 ^ '\b');
                    break;
                case 2:
                    char c3 = chars[i2];
                    chars[i2] = (char) (c3 ^ '}');
                    break;
                case 3:
                    char c4 = chars[i2];
                    chars[i2] = (char) (c4 ^ '#');
                    break;
                default:
                    char c5 = chars[i2];
                    chars[i2] = (char) (c5 ^ 'L');
                    break;
            }
        }
        return new String(chars);
    }
}
