/*
 * Applet that gathers files in a FileSelectionPanel, either embedded in the page or in a frame of
 * its own, and uploads them with the UploadJob it hands to its superclass. readParameters copies
 * settings and limits into that job. init builds the panel, the progress frame and the dialog, and
 * only then marks the applet initialized; the script-facing methods do nothing until then.
 */
package quadazo.transfer.gui;

import java.awt.Cursor;
import java.awt.Dimension;
import java.net.URL;

import quadazo.transfer.connection.UploadJob;
import quadazo.transfer.images.ImageCache;
import quadazo.transfer.util.MessageDialog;

/**
 * The upload applet: a file list filled from the file dialog or by dropping files, and the
 * upload of its files with a progress window. Like all strings of this part, the names of its
 * own parameters and resources are blank.
 */
public class UploadUI extends FileDialogApplet
{
	private static final long serialVersionUID = 1L;
	private FileSelectionPanel panel;
	private UploadFrame		   progressFrame;

	// read from parameters
	private boolean			   allowedToAddFiles;
	private boolean			   dndOverride;
	private boolean			   showEstimatedTime;
	private boolean			   usingZip;
	private String			   fileMask;

	public UploadUI()
	{
		super(new UploadJob());
		panel = null;
		progressFrame = null;
	}

	/**
	 * Returns false when init has not finished or the path is null. In local mode the call goes
	 * through FileUploadHelper, which runs it inside AccessController.doPrivileged and hands back
	 * its result.
	 */
	public boolean addFile(String path)
	{
		if (!isInitialized() || path == null)
			return false;
		if (localMode)
			return new FileUploadHelper().addFile(panel, path, true);
		return panel.addPath(path, true);
	}

	public void browse()
	{
		if (!isInitialized())
			return;
		if (localMode)
			new FileUploadHelper().showChooser(panel);
		else
			panel.showChooser();
	}

	// shows the result as DownloadUI.onInitialize does: the senders leave a finished upload in
	// the running state (TransferTask.start), fail() leaves it failed, a cancel cancelled
	protected void createDialog()
	{
		try
		{
			if (getTransfer().isRunning())
			{
				// A final URL takes precedence over the completion dialog. Returning here still
				// runs the finally block, so the transfer is reset either way.
				if (getFinalURL() != null)
				{
					getAppletContext().showDocument(new URL(getFinalURL()), "");
					return;
				}
				if (getIsAllowedToShowCompleteDialog())
					MessageDialog.showMessage(ImageCache.getInstance(transferId).getString(""), ImageCache.getInstance(transferId).getString(""), transferId);
			}
			else if (getTransfer().isFailed())
			{
				if (getTransfer().getErrorURL() != null)
				{
					getAppletContext().showDocument(getTransfer().getErrorURL(), "");
					return;
				}
				MessageDialog.showMessage(ImageCache.getInstance(transferId).getString(""), getTransfer().getLastError(), transferId);
			}
		}
		catch (Exception ex)
		{
			logError("", ex);
		}
		finally
		{
			// Runs on every path, including the early returns and a caught exception, so
			// resetTransfer follows each result shown.
			resetTransfer();
		}
	}

	public void destroy()
	{
		if (progressFrame != null)
			progressFrame.dispose();
		if (panel != null)
			panel.dispose();
		super.destroy();
	}

	public String getAppletInfo()
	{
		return "";
	}

	String getFileMask()
	{
		return fileMask;
	}

	public boolean getIsAllowedToAddFiles()
	{
		return allowedToAddFiles;
	}

	boolean getIsUsingZip()
	{
		return usingZip;
	}

	static UploadFrame getProgressFrame(UploadUI ui)
	{
		return ui.progressFrame;
	}

	public int[] getSelectedFiles()
	{
		if (!isInitialized())
			return null;
		// Panel indexes are 0-based and the returned ones 1-based: selected rows {0, 2} come back
		// as {1, 3}. The method returns null, not an empty array, before init finishes.
		int[] indexes = panel.getSelectedIndexes();
		int[] selectedFiles = new int[indexes.length];
		for (int i = 0; i < indexes.length; i++)
			selectedFiles[i] = indexes[i] + 1;
		return selectedFiles;
	}

	boolean getShouldShowEstimatedTime()
	{
		return showEstimatedTime;
	}

	public void init()
	{
		super.init();
		if (!isPendingInit())
			return;

		if (getIsAllowedToShowFiles())
		{
			panel = new FileSelectionPanel(new String[0], this, fileDialog);
			panel.setVisible(true);
		}
		else
		{
			// Without an embedded file list the applet shrinks to 1 by 1 pixels, and the panel
			// gets its own titled frame instead.
			resize(1, 1);
			String title = getStringParameter("", ImageCache.getInstance(transferId).getString(""));
			panel = new FileSelectionPanel(title, new String[0], this, fileDialog);
			panel.setFrameIcon(ImageCache.getInstance(transferId).getImage("", this));
		}

		progressFrame = new UploadFrame((UploadJob) getTransfer(), this);
		fileDialog.setIconImage(ImageCache.getInstance(transferId).getImage("", this));
		fileDialog.setTitle(getStringParameter("", ImageCache.getInstance(transferId).getString("")));
		panel.initPlugin();

		// Set last, so addFile, browse, getSelectedFiles and startTransfer act only once the
		// panel, the progress frame and the dialog are all built.
		setInitialized(true);
	}

	boolean isDndOverrideEnabled()
	{
		return dndOverride;
	}

	protected void readParameters()
	{
		super.readParameters();
		allowedToAddFiles = getBooleanParameter("", true);
		dndOverride = getBooleanParameter("", false);
		showEstimatedTime = getBooleanParameter("", true);
		usingZip = getBooleanParameter("", false);
		fileMask = getStringParameter("", "");

		UploadJob job = (UploadJob) getTransfer();
		job.setUrl(getUrlParameter("", null));
		job.setMinFiles(getIntParameter("", -1));
		job.setMaxFiles(getIntParameter("", -1));
		job.setMaxFileSize(getLongParameter("", -1L));
		job.setMaxTotalSize(getLongParameter("", -1L));
		job.setIncludeModTime(getBooleanParameter("", true));
		job.setCompressed(usingZip);
		job.setArchiveName(getStringParameter("", ""));
		job.setSinglePass(getBooleanParameter("", false));
		job.setObjectName(getStringParameter("", null));
	}

	// as DownloadUI sets its engine's Java modes before a transfer
	void applyTransferState()
	{
		((UploadJob) getTransfer()).jre16 = localMode;
		((UploadJob) getTransfer()).unicode = localMode;
	}

	public synchronized void setCursor(Cursor cursor)
	{
		super.setCursor(cursor);
		if (panel != null)
			panel.setCursor(cursor);
	}

	public void start()
	{
		if (isInitialized())
		{
			// Only an embedded panel that stop hid is shown again; a panel in its own frame is
			// left as it is.
			if (getIsAllowedToShowFiles() && !panel.isShowing())
				panel.setVisible(true);
			super.start();
		}
	}

	public void startTransfer()
	{
		// run() is called directly, so the upload task runs on the calling thread and this method
		// returns only when the task does.
		if (!isDestroyed() && isInitialized())
			new UploadTask(this).run();
	}

	public void stop()
	{
		// Outside local mode, when the two numbers read through the window's eval calls differ
		// from size, stop returns at once, leaving both frames visible and super.stop uncalled. If
		// the script call throws, the error is logged and the stop goes ahead.
		if (!localMode)
		{
			try
			{
				if (getWindow() != null)
				{
					Dimension d = new Dimension(((Double) getWindow().eval("")).intValue(), ((Double) getWindow().eval("")).intValue());
					if (!size.equals(d))
						return;
				}
			}
			catch (Exception ex)
			{
				logError("", ex);
			}
		}

		if (progressFrame != null)
			progressFrame.setVisible(false);
		if (panel != null)
			panel.setVisible(false);

		super.stop();
	}

	/**
	 * Copies the panel's current paths into the job, so it needs init to have built the panel.
	 */
	void syncFileList()
	{
		((UploadJob) getTransfer()).setPaths(panel.getFilePaths());
	}
}
