/*
 * Upload progress window built on TransferFrame. It shows the current file, its target URL,
 * per-file and overall byte counts and rates, and two time estimates, with one progress bar for
 * the current file and one for the whole request. run sets the overall start time, then calls
 * update every 500 ms while the job is startable and not cancelled. update reads the job's
 * counters, moves the title from connecting to transferring to completed, and refreshes labels and
 * bars. When the loop ends, run either just clears worker, or asks the context to reset the
 * transfer, or hides the window and has the context create a dialog.
 */
package quadazo.transfer.gui;

import java.awt.Color;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Label;
import java.awt.Panel;
import java.awt.event.ComponentEvent;
import quadazo.transfer.connection.TransferTask;
import quadazo.transfer.connection.UploadJob;
import quadazo.transfer.images.ImageButton;
import quadazo.transfer.images.ImageCache;
import quadazo.transfer.images.ProgressBar;
import quadazo.transfer.util.GridPanel;

public class UploadFrame extends TransferFrame {
    private static final long serialVersionUID = 1;
    protected Label bytesLabel;
    protected Label rateLabel;
    protected Label remainingLabel;
    protected ProgressBar blockProgressBar;
    protected long startTime;
    /**
     * Lazily cached size of the whole upload request from the UploadJob. Zero means not yet read.
     */
    protected long cachedTotalSize = 0;
    /**
     * Lazily cached number of files in the upload. Zero means not yet read.
     */
    protected int cachedFileCount = 0;
    protected String fromLabelText;
    protected String fileSizeText;
    protected String toText;
    protected String bytesText;
    protected String rateText;
    protected String remainingText;

    public UploadFrame(UploadJob job, UploadUI context) {
        super(job, context);
    }

    public void componentResized(ComponentEvent e) {
        // The labels are abbreviated again for the new width, but only after update has seen a
        // file, since before that the count label still holds its initial text.
        if (this.fileIndex > 0) {
            setLabelText(this.countLabel, new StringBuffer(String.valueOf(getJob().getCurrentFile())).append(decodeText("")).append(this.fileIndex).append(" ").append(this.unitText).append(" ").append(getFileCount()).append("").toString());
        }
        if (getUploadJob().getUrl() != null) {
            setLabelText(this.fileLabel, getUploadJob().getUrl().toString());
        }
    }

    protected void buildUi() {
        boolean initFlagValue = FileDialogApplet.initFlag;
        // The icon and texts are loaded first because the title and every label built below use
        // them.
        loadIcon();
        loadStrings();
        setTitle(new StringBuffer(String.valueOf(getBaseTitle())).append(decodeText("")).append(this.connectingTitle).toString());
        if (this.iconImage != null) {
            setIconImage(this.iconImage);
        }
        GridBagLayout layout = new GridBagLayout();
        GridBagConstraints constraints = new GridBagConstraints();
        setLayout(layout);
        // addNotify creates the native peer before the layout is filled, so that font metrics and
        // the buttons' minimum sizes are available when they are measured further down.
        addNotify();
        GridPanel helper = new GridPanel();
        Label topLevelLabel = new Label(this.sourceText, Label.LEFT);
        topLevelLabel.setBackground(Color.lightGray);
        helper.addComponent(topLevelLabel, -1, -1, 1, 1, GridBagConstraints.NONE, new Insets(4, 4, 4, 4), GridBagConstraints.NORTHWEST, 0, 0);
        // Rows pair a caption label with a value label. The count, file, bytes, rate, time and
        // remaining labels keep their references because update rewrites them. The captions are
        // added once and not touched again.
        this.countLabel = new Label(this.progressText, Label.LEFT);
        helper.addComponent(this.countLabel, -1, -1, 0, 1, GridBagConstraints.HORIZONTAL, new Insets(4, 4, 4, 4), GridBagConstraints.NORTHWEST, 0, 0);
        helper.addComponent(new Label(this.fromText, Label.LEFT), -1, -1, 1, 1, GridBagConstraints.NONE, new Insets(4, 4, 4, 4), GridBagConstraints.NORTHWEST, 0, 0);
        this.fileLabel = new Label(this.fileNameText, Label.LEFT);
        helper.addComponent(this.fileLabel, -1, -1, 0, 1, GridBagConstraints.HORIZONTAL, new Insets(4, 4, 4, 4), GridBagConstraints.NORTHWEST, 0, 0);
        helper.addComponent(new Label(this.toText, Label.LEFT), -1, -1, 1, 1, GridBagConstraints.NONE, new Insets(4, 4, 4, 4), GridBagConstraints.NORTHWEST, 0, 0);
        this.bytesLabel = new Label(this.bytesText, Label.LEFT);
        helper.addComponent(this.bytesLabel, -1, -1, 0, 1, GridBagConstraints.HORIZONTAL, new Insets(4, 4, 4, 4), GridBagConstraints.NORTHWEST, 0, 0);
        helper.addComponent(new Label(this.rateText, Label.LEFT), -1, -1, 1, 1, GridBagConstraints.NONE, new Insets(4, 4, 4, 4), GridBagConstraints.NORTHWEST, 0, 0);
        this.rateLabel = new Label(this.remainingText, Label.LEFT);
        helper.addComponent(this.rateLabel, -1, -1, 0, 1, GridBagConstraints.HORIZONTAL, new Insets(4, 4, 4, 4), GridBagConstraints.NORTHWEST, 0, 0);
        helper.addComponent(new Label(this.sizeText, Label.LEFT), -1, -1, 1, 1, GridBagConstraints.NONE, new Insets(4, 4, 4, 4), GridBagConstraints.NORTHWEST, 0, 0);
        this.timeLabel = new Label(this.timeText, Label.LEFT);
        helper.addComponent(this.timeLabel, -1, -1, 1, 1, GridBagConstraints.HORIZONTAL, new Insets(4, 4, 4, 4), GridBagConstraints.NORTHWEST, 0, 0);
        // Per-file bar. update sets its maximum to the current file's block count.
        this.progressBar = new ProgressBar(0, 0, 0, 1);
        helper.addComponent(this.progressBar, -1, -1, 0, 1, GridBagConstraints.BOTH, new Insets(4, 4, 4, 4), GridBagConstraints.NORTHWEST, 0, 0);
        helper.addComponent(new Label(this.fromLabelText, Label.LEFT), -1, -1, 1, 1, GridBagConstraints.NONE, new Insets(4, 4, 4, 4), GridBagConstraints.NORTHWEST, 0, 0);
        this.remainingLabel = new Label(this.fileSizeText, Label.LEFT);
        helper.addComponent(this.remainingLabel, -1, -1, 1, 1, GridBagConstraints.HORIZONTAL, new Insets(4, 4, 4, 4), GridBagConstraints.NORTHWEST, 0, 0);
        // Whole-request bar. update sets its maximum from getTotalBlockCount.
        this.blockProgressBar = new ProgressBar(0, 0, 0, 1);
        helper.addComponent(this.blockProgressBar, -1, -1, 0, 1, GridBagConstraints.BOTH, new Insets(4, 4, 4, 4), GridBagConstraints.NORTHWEST, 0, 0);
        Container buttonPanel = new Panel();
        this.pauseButton = new ImageButton(null, this.pauseLabel);
        this.pauseButton.addActionListener(this);
        this.resumeButton = new ImageButton(null, this.resumeLabel);
        this.resumeButton.addActionListener(this);
        this.resumeButton.setEnabled(false);
        this.cancelButton = new ImageButton(null, this.cancelLabel);
        this.cancelButton.addActionListener(this);
        buttonPanel.add(this.pauseButton);
        buttonPanel.add(this.resumeButton);
        buttonPanel.add(this.cancelButton);
        // The three buttons are brought to the largest width and height among them. For example,
        // widths of 80 (cancel), 70 (resume) and 60 (pause) become 80 for all three.
        Dimension cancelSize = this.cancelButton.getMinimumSize();
        Dimension resumeSize = this.resumeButton.getMinimumSize();
        Dimension pauseSize = this.pauseButton.getMinimumSize();
        if (cancelSize.width > resumeSize.width) {
            resumeSize.width = cancelSize.width;
            if (initFlagValue) {
                TransferTask.globalDebug = !TransferTask.globalDebug;
                cancelSize.width = resumeSize.width;
            }
        } else {
            cancelSize.width = resumeSize.width;
        }
        if (pauseSize.width > cancelSize.width) {
            resumeSize.width = pauseSize.width;
            cancelSize.width = pauseSize.width;
            if (initFlagValue) {
                pauseSize.width = cancelSize.width;
            }
        } else {
            pauseSize.width = cancelSize.width;
        }
        if (cancelSize.height > resumeSize.height) {
            resumeSize.height = cancelSize.height;
            if (initFlagValue) {
                cancelSize.height = resumeSize.height;
            }
        } else {
            cancelSize.height = resumeSize.height;
        }
        if (pauseSize.height > cancelSize.height) {
            resumeSize.height = pauseSize.height;
            cancelSize.height = pauseSize.height;
            if (initFlagValue) {
                pauseSize.height = cancelSize.height;
            }
        } else {
            pauseSize.height = cancelSize.height;
        }
        this.cancelButton.setSize(cancelSize);
        this.resumeButton.setSize(resumeSize);
        this.pauseButton.setSize(pauseSize);
        helper.addComponent(buttonPanel, -1, -1, 0, 1, GridBagConstraints.BOTH, new Insets(4, 4, 4, 4), GridBagConstraints.NORTHWEST, 1, 1);
        setBackground(Color.lightGray);
        ImageCache.addGridComponent(this, helper, 0, 0, 1, 1, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), GridBagConstraints.CENTER, 1, 1, layout, constraints);
        pack();
        // The packed height is kept and the width is fixed at 450. The window is then centred, so
        // a 1280x1024 screen and a 450x300 window give the location (415, 362).
        setSize(450, getSize().height);
        Dimension screenSize = getToolkit().getScreenSize();
        setLocation((screenSize.width - getSize().width) / 2, (screenSize.height - getSize().height) / 2);
        setResizable(false);
        // The resize listener is added last, after the layout is complete, so componentResized
        // works on labels that already exist.
        addComponentListener(this);
    }

    protected int getTotalBlockCount() {
        // Same rule as getBlockCount, but applied to the whole request length instead of the
        // current file's length. Clamped to fit an int.
        long blocks = (getTotalBytes() / getBlockSize()) + 1;
        if (blocks > Integer.MAX_VALUE) {
            return Integer.MAX_VALUE;
        }
        return (int) blocks;
    }

    protected long getTotalBytes() {
        if (this.cachedTotalSize == 0) {
            // The request length covers the whole upload, unlike getTotalSize, which holds the
            // current file's content length.
            this.cachedTotalSize = getUploadJob().getRequestLength();
        }
        return this.cachedTotalSize;
    }

    protected int getFileCount() {
        if (this.cachedFileCount == 0) {
            this.cachedFileCount = getUploadJob().getFileCount();
        }
        return this.cachedFileCount;
    }

    protected void reset() {
        // Subclass labels, the overall bar and the caches are cleared first. super.reset then
        // handles the shared state and the buttons.
        this.bytesLabel.setText(this.bytesText);
        this.rateLabel.setText(this.remainingText);
        this.remainingLabel.setText(this.fileSizeText);
        this.blockProgressBar.reset();
        this.cachedTotalSize = 0L;
        this.cachedFileCount = 0;
        super.reset();
    }

    protected void loadIcon() {
        this.iconImage = ImageCache.getInstance(this.context.getTransferId()).getImage(decodeText(""), this);
        super.loadIcon();
    }

    protected void loadStrings() {
        this.fromLabelText = ImageCache.getInstance(this.context.getTransferId()).getString(decodeText(""));
        this.fileSizeText = ImageCache.getInstance(this.context.getTransferId()).getString(decodeText(""));
        this.baseTitle = ImageCache.getInstance(this.context.getTransferId()).getString(decodeText(""));
        this.toText = ImageCache.getInstance(this.context.getTransferId()).getString(decodeText(""));
        this.bytesText = ImageCache.getInstance(this.context.getTransferId()).getString(decodeText(""));
        this.rateText = ImageCache.getInstance(this.context.getTransferId()).getString(decodeText(""));
        this.remainingText = ImageCache.getInstance(this.context.getTransferId()).getString(decodeText(""));
        super.loadStrings();
    }

    protected void update() {
        // Nothing is refreshed while paused or once the title shows the completed state, so the
        // final figures stay on screen.
        if (!this.paused && getTitle().indexOf(new StringBuffer(String.valueOf(getBaseTitle())).append(decodeText("")).append(this.completedTitle).toString()) == -1) {
            // A change of file index starts a new segment. The file's size is re-read, both labels
            // are rewritten, the per-file bar is re-scaled, and the segment timer and paused time
            // start again from zero.
            if (getJob().getFileIndex() != this.fileIndex) {
                this.fileIndex = getJob().getFileIndex();
                this.totalSize = getJob().getContentLength();
                setLabelText(this.countLabel, new StringBuffer(String.valueOf(getJob().getCurrentFile())).append(decodeText("")).append(this.fileIndex).append(" ").append(this.unitText).append(" ").append(getFileCount()).append("").toString());
                setLabelText(this.fileLabel, getUploadJob().getUrl().toString());
                this.progressBar.setValue(0);
                this.progressBar.setMaximum(getBlockCount());
                this.segmentStartTime = System.currentTimeMillis();
                this.pausedDuration = 0L;
            }
            // A maximum of 1 is taken to mean the bar has not been sized yet. This covers the case
            // where the job's sizes were not known when the file first changed.
            if (this.progressBar.getMaximum() == 1) {
                this.progressBar.setMaximum(getBlockCount());
            }
            if (this.blockProgressBar.getMaximum() == 1) {
                this.blockProgressBar.setMaximum(getTotalBlockCount());
            }
            // segmentBytes counts the current file, and totalBytes counts the whole request.
            long segmentBytes = getJob().getBytesTransferred();
            long totalBytes = getJob().getBytesReceived();
            double elapsedMillis = (System.currentTimeMillis() - this.segmentStartTime) - this.pausedDuration;
            // Converts to KB per second. For example, 512000 bytes in 4000 ms gives 500 * 1000 /
            // 4000 = 125.
            double currentRateKb = ((segmentBytes / 1024.0d) * 1000.0d) / elapsedMillis;
            // A zero elapsed time with zero bytes gives NaN and is shown as 0. Very short
            // intervals can give huge rates, so the value is capped at 10000.
            if (currentRateKb < 0.0d || Double.isNaN(currentRateKb)) {
                currentRateKb = 0.0d;
            } else if (currentRateKb > 10000.0d) {
                currentRateKb = 10000.0d;
            }
            this.bytesLabel.setText(new StringBuffer(String.valueOf(segmentBytes / 1024)).append(decodeText("")).append(this.bytesUnit).append(" ").append(this.unitText).append(" ").append(getTotalSize() / 1024).append(decodeText("")).append(numberFormat.format(currentRateKb)).append(decodeText("")).toString());
            // The title moves from connecting to transferring once any bytes have gone out, and
            // from transferring to completed when the overall count reaches the request length.
            // After that, the check at the top skips further updates.
            if (totalBytes > 0 && getTitle().indexOf(new StringBuffer(String.valueOf(getBaseTitle())).append(decodeText("")).append(this.connectingTitle).toString()) != -1) {
                setTitle(new StringBuffer(String.valueOf(getBaseTitle())).append(decodeText("")).append(this.transferringTitle).toString());
            }
            if (totalBytes == getTotalBytes() && getTitle().indexOf(new StringBuffer(String.valueOf(getBaseTitle())).append(decodeText("")).append(this.transferringTitle).toString()) != -1) {
                setTitle(new StringBuffer(String.valueOf(getBaseTitle())).append(decodeText("")).append(this.completedTitle).toString());
            }
            // Before any data has moved, only the total size is shown, without a rate. Afterwards
            // the overall rate is measured from startTime, which run sets once.
            if (totalBytes == 0) {
                this.rateLabel.setText(new StringBuffer(decodeText("")).append(this.bytesUnit).append(" ").append(this.unitText).append(" ").append(getTotalBytes() / 1024).append(decodeText("")).toString());
            } else {
                this.rateLabel.setText(new StringBuffer(String.valueOf(totalBytes / 1024)).append(decodeText("")).append(this.bytesUnit).append(" ").append(this.unitText).append(" ").append(getTotalBytes() / 1024).append(decodeText("")).append(numberFormat.format(((totalBytes / 1024.0d) * 1000.0d) / ((System.currentTimeMillis() - this.startTime) - this.pausedDuration))).append(decodeText("")).toString());
            }
            // A per-file estimate needs bytes sent and a known size. Otherwise the bar and the
            // time label return to their idle state.
            if (segmentBytes != 0 && getTotalSize() != 0) {
                updateTimeEstimate(segmentBytes, getTotalSize(), totalBytes, getTotalBytes());
                // Multiplying before dividing keeps the integer result exact. For example, a
                // maximum of 25 with 51200 of 102400 bytes gives 12.
                this.progressBar.setValue((int) ((this.progressBar.getMaximum() * segmentBytes) / getTotalSize()));
            } else {
                this.progressBar.setValue(0);
                this.timeLabel.setText(this.timeText);
            }
            if (totalBytes == 0) {
                this.blockProgressBar.setValue(0);
                this.remainingLabel.setText(this.fileSizeText);
            } else {
                // Same scaling as the per-file bar, but over the whole request length.
                this.blockProgressBar.setValue((int) ((this.blockProgressBar.getMaximum() * totalBytes) / getTotalBytes()));
            }
        }
    }

    protected UploadJob getUploadJob() {
        // The cast holds because the constructor only accepts an UploadJob.
        return (UploadJob) super.getJob();
    }

    public void run() {
        try {
            // Set once per run, so the overall rate and overall estimate cover the whole upload,
            // not just one file.
            this.startTime = System.currentTimeMillis();
            if (getUploadJob().getUrl() != null) {
                setLabelText(this.fileLabel, getUploadJob().getUrl().toString());
            }
            // Polls twice a second. Any exception, including an interrupted sleep, leaves the
            // loop, and the finally block decides what happens next.
            while (getJob().isStartable() && !this.cancelled) {
                update();
                Thread.sleep(500L);
            }
        } catch (Exception e) {
        } finally {
            // After a cancel only worker is cleared and the window stays as it is. Otherwise a
            // completed context is reset behind a wait cursor and the window hidden, or the window
            // is hidden and the context creates a dialog.
            if (this.cancelled) {
                this.worker = null;
                return;
            } else if (getContext().isCompleted()) {
                setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                getContext().resetTransfer();
                setVisible(false);
                setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
            } else {
                setVisible(false);
                getContext().createDialog();
            }
        }
    }

    public void updateTimeEstimate(long segBytes, long segTotal, long bytes, long total) {
        long now = System.currentTimeMillis();
        long segmentMillis = (now - this.segmentStartTime) - this.pausedDuration;
        long totalMillis = (now - this.startTime) - this.pausedDuration;
        double segmentFraction = (segBytes + 0.0d) / segTotal;
        double totalFraction = (bytes + 0.0d) / total;
        // The speed is taken as the fraction done per second, and the time left is the remaining
        // fraction divided by that speed. For example, 0.25 done in 10000 ms gives 0.025 per
        // second, so 0.75 / 0.025 = 30 seconds. Negative results are clamped to 0.
        double segmentSecondsLeft = (1.0d - segmentFraction) / ((segmentFraction / segmentMillis) * 1000.0d);
        if (segmentSecondsLeft < 0.0d) {
            segmentSecondsLeft = 0.0d;
        }
        double totalSecondsLeft = (1.0d - totalFraction) / ((totalFraction / totalMillis) * 1000.0d);
        if (totalSecondsLeft < 0.0d) {
            totalSecondsLeft = 0.0d;
        }
        // Splits the seconds into whole minutes and the seconds left over. For example, 150.4
        // seconds gives 2 and 30. The per-file estimate goes to timeLabel and the overall one to
        // remainingLabel.
        this.timeLabel.setText(new StringBuffer(String.valueOf(twoDigits((int) (segmentSecondsLeft / 60.0d)))).append(decodeText("")).append(twoDigits((int) (segmentSecondsLeft - (((int) (segmentSecondsLeft / 60.0d)) * 60)))).append(decodeText("")).toString());
        this.remainingLabel.setText(new StringBuffer(String.valueOf(twoDigits((int) (totalSecondsLeft / 60.0d)))).append(decodeText("")).append(twoDigits((int) (totalSecondsLeft - (((int) (totalSecondsLeft / 60.0d)) * 60)))).append(decodeText("")).toString());
    }

    public int getTotalPercent() {
        // Overall percentage, based on the whole-request bar. For example, a fraction of 0.456
        // gives 46.
        return (int) Math.round(100.0d * this.blockProgressBar.getFraction());
    }

    // Decodes an obfuscated string with a repeating five-character XOR key.
    private static String decodeText(String data) {
        char[] chars = data.toCharArray();
        int length = chars.length;
        // Uses the same five-position XOR scheme as TransferFrame, with a different key, so texts
        // written for one class are not read correctly by the other.
        for (int i = 0; i < length; i++) {
            int i2 = i;
            switch (i % 5) {
                case 0:
                    char c = chars[i2];
                    chars[i2] = (char) (c ^ 'x');
                    break;
                case 1:
                    char c2 = chars[i2];
                    chars[i2] = (char) (c2 ^ 23);
                    break;
                case 2:
                    char c3 = chars[i2];
                    chars[i2] = (char) (c3 ^ 20);
                    break;
                case 3:
                    char c4 = chars[i2];
                    chars[i2] = (char) (c4 ^ '9');
                    break;
                default:
                    char c5 = chars[i2];
                    chars[i2] = (char) (c5 ^ 'N');
                    break;
            }
        }
        return new String(chars);
    }
}
