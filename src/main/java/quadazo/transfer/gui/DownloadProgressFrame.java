/*
 * Download progress window built on AbstractProgressFrame. buildUi, called from the base
 * constructor, lays out captioned labels for source, destination, bytes of the current file, total
 * bytes and time left, along with the progress bar and the pause, resume and cancel buttons. run
 * executes on the worker thread from startTransfer and polls the DownloadEngine every 500 ms. When
 * the engine's file index changes, run resets the per-file display; on every pass it refreshes
 * byte counts, title, bar and time estimate. When the loop ends, its cleanup either returns after
 * a cancel, hides the frame and reinitializes the UI, or aborts the engine and then hides the
 * frame.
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
import java.io.File;

import quadazo.transfer.engine.DownloadEngine;
import quadazo.transfer.util.AppResources;
import quadazo.transfer.util.GridPanel;
import quadazo.transfer.util.ImageButton;
import quadazo.transfer.util.ProgressBar;

public final class DownloadProgressFrame extends AbstractProgressFrame
{
	private static final long serialVersionUID = 1L;
	private Label bytesReceivedLabel;
	private Label totalBytesLabel;

// multiple files
	private int totalFiles = 0;
	private String bytesReceivedCaption;
	private String bytesReceivedText;
	private String totalBytesReceivedCaption;
	private String totalBytesReceivedText;
	private boolean showFullPath;


	public DownloadProgressFrame(DownloadEngine engine, DownloadUI ui)
	{
		super(engine, ui);
		// Assigned only after super returns, so buildUi never sees it; run and componentResized
		// read it.
		showFullPath = ui.getShouldShowFullSourcePath();
	}

	public final void componentResized(ComponentEvent event)
	{
		// The label width sets the character budget of setTruncatedText, so both labels are
		// rebuilt from the engine. The destination is shown only after a file index has been seen.
		if (fileIndex > 0)
		{
			setTruncatedText(toLabel, getEngine().getDestinationName() + " (" + fileIndex + " " + ofText + " " + getTotalFiles() + ")");
		}
		if (((DownloadEngine) super.getEngine()).getSource() != null)
		{
			if (showFullPath)
			{
				setTruncatedText(fromLabel, ((DownloadEngine) super.getEngine()).getSource().toString());
			} else
			{
				String srcFilename;
				if ((srcFilename = ((DownloadEngine) super.getEngine()).getSource().toString()).lastIndexOf("/") != -1 &&
				    srcFilename.lastIndexOf("/") + 1 < srcFilename.length() &&
				    (srcFilename = srcFilename.substring(srcFilename.lastIndexOf("/") + 1)).lastIndexOf(File.separator) != -1)
				{
					srcFilename = srcFilename.substring(srcFilename.lastIndexOf(File.separator) + 1);
				}
				setTruncatedText(fromLabel, srcFilename);
			}
		}
	}

	protected final void buildUi()
	{
		// Runs inside the base constructor, so it depends only on what loadResources and
		// loadStrings set just before.
		loadResources();
		loadStrings();
		setTitle(getBaseTitle() + " - " + connectingTitle);
		if (icon != null)
		{
			setIconImage(icon);
		}
		GridBagLayout layout = new GridBagLayout();
		GridBagConstraints constraints = new GridBagConstraints();
		setLayout(layout);
		// Creates the native peer before the components are measured and packed.
		addNotify();
		GridPanel topPanel = new GridPanel();
		Label fromLabelLabel;
		(fromLabelLabel = new Label(fromCaption, Label.LEFT)).setBackground(Color.lightGray);
		topPanel.addComponent(fromLabelLabel, -1, -1, 1, 1, GridBagConstraints.NONE, new Insets(4, 4, 4, 4), GridBagConstraints.NORTHWEST, 0, 0);
		fromLabel = new Label(fromText, Label.LEFT);
		topPanel.addComponent(fromLabel, -1, -1, GridBagConstraints.REMAINDER, 1, GridBagConstraints.HORIZONTAL, new Insets(4, 4, 4, 4), GridBagConstraints.NORTHWEST, 0, 0);
		topPanel.addComponent(new Label(toCaption, Label.LEFT), -1, -1, 1, 1, GridBagConstraints.NONE, new Insets(4, 4, 4, 4), GridBagConstraints.NORTHWEST, 0, 0);
		toLabel = new Label(toText, Label.LEFT);
		topPanel.addComponent(toLabel, -1, -1, GridBagConstraints.REMAINDER, 1, GridBagConstraints.HORIZONTAL, new Insets(4, 4, 4, 4), GridBagConstraints.NORTHWEST, 0, 0);
		topPanel.addComponent(new Label(bytesReceivedCaption, Label.LEFT), -1, -1, 1, 1, GridBagConstraints.NONE, new Insets(4, 4, 4, 4), GridBagConstraints.NORTHWEST, 0, 0);
		bytesReceivedLabel = new Label(bytesReceivedText, Label.LEFT);
		topPanel.addComponent(bytesReceivedLabel, -1, -1, GridBagConstraints.REMAINDER, 1, GridBagConstraints.HORIZONTAL, new Insets(4, 4, 4, 4), GridBagConstraints.NORTHWEST, 0, 0);
		topPanel.addComponent(new Label(totalBytesReceivedCaption, Label.LEFT), -1, -1, 1, 1, GridBagConstraints.NONE, new Insets(4, 4, 4, 4), GridBagConstraints.NORTHWEST, 0, 0);
		totalBytesLabel = new Label(totalBytesReceivedText, Label.LEFT);
		topPanel.addComponent(totalBytesLabel, -1, -1, GridBagConstraints.REMAINDER, 1, GridBagConstraints.HORIZONTAL, new Insets(4, 4, 4, 4), GridBagConstraints.NORTHWEST, 0, 0);
		topPanel.addComponent(new Label(timeLeftCaption, Label.LEFT), -1, -1, 1, 1, GridBagConstraints.NONE, new Insets(4, 4, 4, 4), GridBagConstraints.NORTHWEST, 0, 0);
		timeLeftLabel = new Label(timeLeftText, Label.LEFT);
		topPanel.addComponent(timeLeftLabel, -1, -1, 1, 1, GridBagConstraints.HORIZONTAL, new Insets(4, 4, 4, 4), GridBagConstraints.NORTHWEST, 0, 0);
		progressBar = new ProgressBar(0, 0, 0, 1);
		topPanel.addComponent(progressBar, -1, -1, GridBagConstraints.REMAINDER, 1, GridBagConstraints.BOTH, new Insets(4, 4, 4, 4), GridBagConstraints.NORTHWEST, 0, 0);
		Container buttonPanel = new Panel();
		pauseButton = new ImageButton(null, pauseCaption);
		pauseButton.addActionListener(this);
		resumeButton = new ImageButton(null, resumeCaption);
		resumeButton.addActionListener(this);
		// Resume starts disabled; actionPerformed and resetProgress switch pause and resume
		// between enabled states.
		resumeButton.setEnabled(false);
		cancelButton = new ImageButton(null, cancelCaption);
		cancelButton.addActionListener(this);
		buttonPanel.add(pauseButton);
		buttonPanel.add(resumeButton);
		buttonPanel.add(cancelButton);
		// give the three buttons a common size
		Dimension cancelButtonSize = cancelButton.getMinimumSize();
		Dimension resumeButtonSize = resumeButton.getMinimumSize();
		Dimension pauseButtonSize = pauseButton.getMinimumSize();
		// Pairwise comparisons give all three buttons the largest width, then the largest height.
		// For example, widths 60, 70 and 80 become 70 and 70 after the first step, then 80 for all
		// three after the second.
		if (cancelButtonSize.width > resumeButtonSize.width)
		{
			resumeButtonSize.width = cancelButtonSize.width;
		} else
		{
			cancelButtonSize.width = resumeButtonSize.width;
		}
		if (pauseButtonSize.width > cancelButtonSize.width)
		{
			cancelButtonSize.width = resumeButtonSize.width = pauseButtonSize.width;
		} else
		{
			pauseButtonSize.width = cancelButtonSize.width;
		}
		if (cancelButtonSize.height > resumeButtonSize.height)
		{
			resumeButtonSize.height = cancelButtonSize.height;
		} else
		{
			cancelButtonSize.height = resumeButtonSize.height;
		}
		if (pauseButtonSize.height > cancelButtonSize.height)
		{
			cancelButtonSize.height = resumeButtonSize.height = pauseButtonSize.height;
		} else
		{
			pauseButtonSize.height = cancelButtonSize.height;
		}
		cancelButton.setSize(cancelButtonSize);
		resumeButton.setSize(resumeButtonSize);
		pauseButton.setSize(pauseButtonSize);
		topPanel.addComponent(buttonPanel, -1, -1, GridBagConstraints.REMAINDER, 1, GridBagConstraints.BOTH, new Insets(4, 4, 4, 4), GridBagConstraints.NORTHWEST, 1, 1);
		setBackground(Color.lightGray);
		AppResources.addToGrid(this, topPanel, 0, 0, 1, 1, 1, new Insets(0, 0, 0, 0), 10, 1, 1, layout, constraints);
		pack();
		// After pack, the width is fixed at 450 px and the packed height is kept; the frame is
		// then centered and made non-resizable.
		setSize(450, getSize().height);
		Dimension screen = getToolkit().getScreenSize();
		setLocation((screen.width - getSize().width) / 2, (screen.height - getSize().height) / 2);
		setResizable(false);
		// Registered last, so resize events arrive only after every label exists.
		addComponentListener(this);
	}

	private int getTotalFiles()
	{
		// Fetched lazily from the engine; a count of 0 is fetched again.
		if (totalFiles == 0)
		{
			totalFiles = ((DownloadEngine) super.getEngine()).getFileCount();
		}
		return totalFiles;
	}

	protected final void resetProgress()
	{
		// Clears the download-only labels and the file count, then the base reset handles the
		// shared labels and counters.
		bytesReceivedLabel.setText(bytesReceivedText);
		totalBytesLabel.setText(totalBytesReceivedText);
		totalFiles = 0;
		super.resetProgress();
	}

	protected final void loadResources()
	{
		icon = AppResources.getInstance(ui.getId()).getImage("General.DownloadImage", this);
		super.loadResources();
	}

	protected final void loadStrings()
	{
		// The download title and captions are loaded before the shared strings; buildUi reads all
		// of them afterwards.
		baseTitle = AppResources.getInstance(ui.getId()).getString("Progress.DownloadTitle");
		bytesReceivedCaption = AppResources.getInstance(ui.getId()).getString("Progress.BytesReceivedLabel");
		bytesReceivedText = AppResources.getInstance(ui.getId()).getString("Progress.BytesReceivedLabelText");
		totalBytesReceivedCaption = AppResources.getInstance(ui.getId()).getString("Progress.TotalBytesReceivedLabel");
		totalBytesReceivedText = AppResources.getInstance(ui.getId()).getString("Progress.TotalBytesReceivedLabelText");
		super.loadStrings();
	}

	public final void run()
	{
		DownloadProgressFrame progressFrame = this;
		try
		{
			// Polls until the engine stops transferring or the frame is cancelled; each full pass
			// ends with a 500 ms sleep.
			while (getEngine().isTransferring() && !cancelled)
			{
				// While paused, nothing is refreshed, so the labels and the estimate stay frozen.
				if (progressFrame.paused)
				{
					Thread.sleep(500L);
					continue;
				}
				// A new file index restarts the per-file display: size, labels, connecting title,
				// bar value and maximum, start time and pause total. As a result, the time
				// estimate covers only this file.
				if (progressFrame.getEngine().getFileIndex() != progressFrame.fileIndex)
				{
					progressFrame.fileIndex = progressFrame.getEngine().getFileIndex();
					// Assigned directly rather than through getTotalBytes, so the previous file's
					// cached size is replaced.
					progressFrame.totalBytes = progressFrame.getEngine().getFileSize();
					progressFrame.setTruncatedText(progressFrame.toLabel, progressFrame.getEngine().getDestinationName() + " (" + progressFrame.fileIndex + " " + progressFrame.ofText + " " + progressFrame.getTotalFiles() + ")");
					if (progressFrame.showFullPath)
					{
						progressFrame.setTruncatedText(progressFrame.fromLabel, ((DownloadEngine) super.getEngine()).getSource().toString());
					} else
					{
						String srcFilename;
						if ((srcFilename = ((DownloadEngine) super.getEngine()).getSource().toString()).lastIndexOf("/") != -1 && srcFilename.lastIndexOf("/") + 1 < srcFilename.length() && (srcFilename = srcFilename.substring(srcFilename.lastIndexOf("/") + 1)).lastIndexOf(File.separator) != -1)
						{
							srcFilename = srcFilename.substring(srcFilename.lastIndexOf(File.separator) + 1);
						}
						progressFrame.setTruncatedText(progressFrame.fromLabel, srcFilename);
					}
					progressFrame.setTitle(progressFrame.getBaseTitle() + " - " + progressFrame.connectingTitle);
					progressFrame.progressBar.setValue(0);
					progressFrame.progressBar.setMaximum(progressFrame.getBlockCount());
					progressFrame.startTime = System.currentTimeMillis();
					progressFrame.pausedMillis = 0;
				}
				// A bar whose maximum is 1 is given the block count here. This covers an engine
				// whose file index stays 0, which never enters the new-file branch.
				if (progressFrame.progressBar.getMaximum() == 1)
				{
					progressFrame.progressBar.setMaximum(progressFrame.getBlockCount());
				}
				long bytesReceived;
				// The title switches from connecting to transferring once any byte of this file
				// has arrived.
				if ((bytesReceived = progressFrame.getEngine().getBytesTransferred()) > 0
				    && progressFrame.getTitle().indexOf(progressFrame.getBaseTitle() + " - " + progressFrame.connectingTitle) != -1)
				{
					progressFrame.setTitle(progressFrame.getBaseTitle() + " - " + progressFrame.transferringTitle);
				}
				// Counts are shown in whole kilobytes, truncated, so 1,536 bytes shows as 1K. A
				// size of 0 is shown as unknown.
				progressFrame.bytesReceivedLabel.setText((bytesReceived / 1024) + "K " + progressFrame.receivedText + " " + progressFrame.ofText + " " + (progressFrame.getTotalBytes() == 0 ? "unknown" : (progressFrame.getTotalBytes() / 1024) + "K"));
				progressFrame.totalBytesLabel.setText((progressFrame.getEngine().getTotalBytesTransferred() / 1024) + "K " + progressFrame.receivedText);
				if (bytesReceived != 0 && progressFrame.getTotalBytes() != 0)
				{
					long totalBytesCopy = progressFrame.getTotalBytes();
					if (totalBytesCopy > 0)
					{
						// estimate the remaining time from the average rate so far, excluding paused time
						long transferMillis = System.currentTimeMillis() - progressFrame.startTime - progressFrame.pausedMillis;
						double ratio = (double) bytesReceived / totalBytesCopy;
						double seconds;
						// The rate is the fraction done per second, and the remaining seconds are
						// the fraction left divided by that rate. For example, 10% after 12,000 ms
						// gives 0.9 / 0.00833 = 108 s, shown as 01 min 48 sec. A ratio above 1
						// yields a negative value, which is clamped to 0.
						if ((seconds = (1.0d - ratio) / (ratio / transferMillis * 1000d)) < 0.0d)
						{
							seconds = 0.0d;
						}
						progressFrame.timeLeftLabel.setText(padTwoDigits((int) (seconds / 60.0d)) + " min " + padTwoDigits((int) (seconds - (int) (seconds / 60.0d) * 60)) + " sec");
					} else
					{
						progressFrame.timeLeftLabel.setText(progressFrame.timeLeftText);
					}
					if (progressFrame.getTotalBytes() != 0)
					{
						// Multiplies in long before dividing so the product cannot overflow int:
						// maximum 3 with 5,000 of 10,000 bytes gives 1.
						progressFrame.progressBar.setValue((int) ((long) progressFrame.progressBar.getMaximum() * bytesReceived / progressFrame.getTotalBytes()));
					}
				} else
				{
					// Nothing received yet, or size unknown: empty bar and placeholder time.
					progressFrame.progressBar.setValue(0);
					progressFrame.timeLeftLabel.setText(progressFrame.timeLeftText);
				}
				Thread.sleep(500L);
			}
		} catch (Exception ex)
		{
			// Any failure, including an interrupted sleep, ends polling and is logged; the cleanup
			// below still runs.
			getUi().logError("Progress update failed: ", ex);
		} finally
		{
			// After a cancel, the only cleanup is clearing worker.
			if (cancelled)
			{
				worker = null;
				return;
			} else if (!getUi().isEngineReady())
			{
				setVisible(false);
				getUi().onInitialize();
			} else
			{
				setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
				getUi().abortEngine();
				setVisible(false);
				setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
			}
		}
	}
}
