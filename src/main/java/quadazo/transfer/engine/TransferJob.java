/*
 * Drives the download of each URL the engine lists into its local file, leaving protocol work to
 * subclasses. For each URL it resets the engine's counters, calls openSource, creates the target
 * directory and file, calls readResponseHeaders, then copies input into the file in buffer-sized
 * chunks while the engine reports transferring. Cancel or stop deletes the partial file and ends
 * the whole run; a failure deletes the file and asks the user whether to go on with the next URL
 * or abort. openSource must set input, which closeStream closes and clears.
 */
package quadazo.transfer.engine;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.Enumeration;

import quadazo.transfer.util.AppResources;
import quadazo.transfer.util.MessageDialog;

/**
 * Base abstract class for file transfer implementations.
 */
abstract class TransferJob {

	/**
	 * Set by the subclass in openSource, read by the copy loop, closed and cleared by closeStream.
	 */
	protected InputStream input;
	private DownloadEngine context;

	TransferJob(DownloadEngine engine) {
		context = engine;
		input = null;
	}

	protected abstract void openSource(URL url) throws IOException, ClassNotFoundException,
	    	IllegalAccessException, InstantiationException, KeyManagementException,
	    	KeyStoreException, NoSuchAlgorithmException;

	protected void readResponseHeaders() {
		// subclasses override this method if they can reasonably predict file size to download.
	}

	protected void closeStream() {
		try {
			if (input != null) {
				input.close();
				context.log(new String("Connection is closed"));
			}
		} catch (Exception exception) {
		}
		input = null;
	}

	/**
	 * Transfers the files specified in the list of files.
	 */
	public final void transferAll() throws IOException, ClassNotFoundException, IllegalAccessException,
	   		InstantiationException, KeyManagementException, KeyStoreException, NoSuchAlgorithmException {
		URL url;
		BufferedOutputStream bufferedOutput = null;
		int noOfBytesRead;
		Enumeration<URL> enumeration = context.getUrls();
		File file = null;
		context.setFileIndex(0);
		transfer:
		while (enumeration.hasMoreElements()) {
			try {
				url = enumeration.nextElement();
				file = context.getLocalFile(url);
				context.setCurrentUrl(url);
				context.setCurrentFile(file.getAbsolutePath());
				context.beginFile();
				context.setBytesTransferred(0L);
				context.setContentLength(0L);
				openSource(url);
				File parentDir;
				// Parent directories are made only when the file does not exist yet and its parent
				// is missing; an existing file is overwritten by the stream below.
				if (!file.exists() && !(parentDir = new File(file.getParent())).exists())
					parentDir.mkdirs();
				bufferedOutput = new BufferedOutputStream(new FileOutputStream(file));
				byte[] byteBuffer = new byte[context.getBufferSize()];
				// Runs after the file is opened and before copying, so header bytes never reach
				// the file; a bad status thrown here lands in the outer catch, which deletes the
				// file.
				readResponseHeaders();
				// Repeats until a read returns -1. The inner loop checks isTransferring before
				// each read, so a pause mid-file leaves it with a positive byte count and control
				// returns here to poll the engine state.
				for (noOfBytesRead = 0; noOfBytesRead != -1; ) {
					try {
						if (context.isTransferring()) {
							for (; (context.isTransferring() &&
								(noOfBytesRead = input.read(byteBuffer)) != -1) ;
								context.addBytesTransferred(noOfBytesRead)) {
								bufferedOutput.write(byteBuffer, 0, noOfBytesRead);
							}
						}
						else {
							// transfer was cancelled or stopped: discard the partial file
							// and stop transferring
							if (context.isCancelled()||context.isStopped()) {
								try {
									if (bufferedOutput != null) {
										bufferedOutput.close();
										bufferedOutput = null;
									}
								}
								catch (Exception exception) {
									bufferedOutput = null;
								}
								if (file != null) {
									file.delete();
								}
								closeStream();
								// Leaving by label skips the completed-files entry and the final
								// completion check.
								break transfer;
							}
							// While waiting, each pass asks the engine to check for completion,
							// then the loop polls again.
							if (context.isWaiting())
								context.checkCompleted();
						}
					}
					catch (SocketException e) {
						// A broken connection fails every later read too, so it ends this file
						// like any other failure.
						throw e;
					}
					catch (Exception exception) {
						try {
							if (bufferedOutput != null) {
								bufferedOutput.close();
								bufferedOutput = null;
							}
						}
						catch (Exception ignored) {
							bufferedOutput = null;
						}
						closeStream();
						throw exception;
					}
				}
			}
			catch (Exception e) {
				// Catches failures from openSource, file creation, readResponseHeaders and the
				// copy loop alike.
				context.logError(new String("Transfer failed: "), e);
				if (bufferedOutput != null) {
					try {
						bufferedOutput.close();
					}
					catch (Exception ignored) {
					}
					bufferedOutput = null;
				}
				if (file != null) {
					file.delete();
				}
				closeStream();
				String title = AppResources.getInstance(context.instanceId).getString("MessageDialog.TransferErrorTitle");
				String message = AppResources.getInstance(context.instanceId).getString("MessageDialog.DownloadTransferInError");
				int choice = MessageDialog.showOptionDialog(title, message, 0, 3, null, context.instanceId);
				// Choice 0 moves on to the next URL without recording this one as completed; any
				// other choice rethrows and ends the whole run.
				if (choice == 0)
					continue;
				throw e;
			}
			// The file and connection are closed here only if the engine still reports
			// transferring.
			if (context.isTransferring()) {
				bufferedOutput.flush();
				try {
					if (bufferedOutput != null) {
						bufferedOutput.close();
						bufferedOutput = null;
					}
				}
				catch (Exception exception) {
					bufferedOutput = null;
				}
				closeStream();
			}
			// Recorded once its copy loop reaches end of stream, since cancel, stop and failures
			// leave the loop before this line.
			context.completedFiles.addElement(url.toString());
		}

		// check whether the transfer has completed
		if (context.checkCompleted()) {
			context.log(new String("Finished transfering files."));
			context.transferFinished();
		}
	}

}
