/*
 * Streams local files to a server as a multipart request body, either as separate file parts or
 * packed into one zip stream, while recording byte counts and progress on the shared UploadJob.
 * transferAll drives the run: it may write an archive summary part, then hands each file to
 * sendFile. sendFile writes the part header or zip entry, copies the file while the job stays
 * ready, and ends the part. In single-pass mode each file gets its own request, so prepare,
 * sendHeaders, sendFooter and finish run per file; otherwise the footer and finish run once after
 * the last file.
 */
package quadazo.transfer.connection;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.SocketException;
import java.net.URL;
import java.util.Date;
import java.util.Enumeration;
import java.util.zip.ZipEntry;

import quadazo.transfer.images.ImageCache;
import quadazo.transfer.util.MessageDialog;

/**
 * Abstract base class for sending files over different
 * transport protocols.
 * Handles file compression, header construction, and data streaming.
 */
abstract class FileSender {

	/**
	 * Written by every send method; the constructor leaves it null, so it must be assigned before
	 * any part is sent.
	 */
	protected OutputChannel out;
	/**
	 * Boundary line built once and written before every form field, file part and archive summary
	 * part.
	 */
	private String header;
	final UploadJob session;

	/**
	 * Initializes the file sender with MIME boundary headers.
	 *
	 * @param job  the transfer job configuration
	 */
	FileSender(UploadJob job) {
		session = job;
		out = null;
		StringBuffer headerBuf = new StringBuffer();
		headerBuf.append(decodeText(""));
		// The job's boundary sits between fixed framing text; sendFooter reuses the same boundary
		// for the closing line.
		headerBuf.append(session.getBoundary());
		headerBuf.append(decodeText(""));
		headerBuf.append(decodeText(""));
		header = headerBuf.toString();
	}

	/**
	 * Establishes a connection to the specified URL.
	 *
	 * @param url  the target server URL
	 */
	protected abstract void connectUrl(URL url) throws Exception;

	/**
	 * Performs any protocol-specific preparation before file transfer.
	 */
	public abstract void prepare() throws Exception;

	/**
	 * Reads a line from the reader, retrying on socket errors.
	 *
	 * @param sockReader_  the buffered reader to read from
	 * @return  the line read, or null at the end of the stream
	 */
	protected String readLineWithRetry(BufferedReader sockReader_)
			throws Exception {
		String retRead = null;
		boolean gotLine = false;
		// Up to 30 SocketExceptions are absorbed with a one-second pause each, so a failing socket
		// gets about 30 seconds before the last exception is rethrown; other exceptions propagate
		// at once.
		int retries = 30;

		while (!gotLine) {
			try {
				retRead = sockReader_.readLine();
				gotLine = true;
			} catch (SocketException sockEx) {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException threadEx) {
				}
				gotLine = false;
				retries--;
				if (retries == 0) {
					throw sockEx;
				}
			}
		}

		return retRead;
	}

	/**
	 * Closes the output stream if open.
	 */
	protected void closeStream() {
		try {
			// If out is still null, the resulting exception is swallowed like any close failure.
			out.close();
		} catch (Exception ex) {
		}
	}

	/**
	 * Increments the cumulative byte counter by the specified amount.
	 *
	 * @param len  number of bytes to add
	 */
	private void reportBytes(long len) {
		session.recordReceived(len);
	}

	/**
	 * Sends all form fields as multipart parts.
	 */
	public void sendHeaders() throws IOException {
		String fieldSep = decodeText("");

		// Each element is a two-string array: index 0 is written, then the separator, then index 1
		// as encoded bytes when non-empty, so every field becomes its own part opened by header.
		Enumeration fields = session.flattenFields().elements();
		while (fields.hasMoreElements()) {
			String[] field = (String[]) fields.nextElement();
			out.writeText(header);
			reportBytes(header.length());
			// The charset follows session.unicode, and the same encoded bytes are logged and their
			// length counted.
			out.write(field[0].getBytes(session.unicode ? decodeText("") : decodeText("")));
			session.logBytes(field[0].getBytes(session.unicode ? decodeText("") : decodeText("")));
			reportBytes(field[0].getBytes(session.unicode ? decodeText("") : decodeText("")).length);
			out.writeText(fieldSep);
			reportBytes(fieldSep.length());
			if (!field[1].equals("")) {
				out.write(field[1].getBytes(session.unicode ? decodeText("") : decodeText("")));
				session.logBytes(field[1].getBytes(session.unicode ? decodeText("") : decodeText("")));
				reportBytes(field[1].getBytes(session.unicode ? decodeText("") : decodeText("")).length);
			} else
				out.writeText(field[1]);
			out.writeText(decodeText(""));
			reportBytes(decodeText("").length());
		}
	}

	/**
	 * Sends the compressed archive name header.
	 */
	private void sendSummary() throws Exception {
		StringBuffer hSb = new StringBuffer();
		hSb.append(header);
		hSb.append(decodeText(""));
		hSb.append("");
		hSb.append(decodeText(""));

		out.writeText(hSb.toString());
		session.recordReceived(hSb.toString().length());
		out.write(UploadJob.getArchiveName(session).getBytes(session.unicode ? decodeText("") : decodeText("")));
		session.logBytes(UploadJob.getArchiveName(session).getBytes(session.unicode ? decodeText("") : decodeText("")));
		session.recordReceived(UploadJob.getArchiveName(session).getBytes(session.unicode ? decodeText("") : decodeText("")).length);

		StringBuffer csSb = new StringBuffer();
		csSb.append("");
		csSb.append(decodeText(""));
		csSb.append(decodeText(""));
		csSb.append(UploadJob.getMimeType(UploadJob.getArchiveName(session)));
		csSb.append(decodeText(""));
		csSb.append(decodeText(""));

		out.writeText(csSb.toString());

		session.recordReceived(csSb.toString().length());
	}

	/**
	 * Sends the MIME headers for a single file entry.
	 *
	 * @param file   the file to send
	 * @param index  the file index in the transfer list
	 */
	private void sendFileHeader(File file, int index) throws Exception {
		StringBuffer hSb = new StringBuffer();
		hSb.append(header);
		hSb.append(decodeText(""));
		// The index is the job's current file index, which transferAll advances before each
		// sendFile call.
		hSb.append(index);
		hSb.append(decodeText(""));

		out.writeText(hSb.toString());
		session.recordReceived(hSb.toString().length());
		out.write(file.toString().getBytes(session.unicode ? decodeText("") : decodeText("")));
		session.logBytes(file.toString().getBytes(session.unicode ? decodeText("") : decodeText("")));
		session.recordReceived(file.toString().getBytes(session.unicode ? decodeText("") : decodeText("")).length);

		StringBuffer mSb = new StringBuffer();
		mSb.append("");
		mSb.append(decodeText(""));
		mSb.append(decodeText(""));
		mSb.append(UploadJob.getMimeType(file.toString()));
		mSb.append(decodeText(""));
		// The modification-time line is added only on request, formatted with UploadJob's shared
		// date format from File.lastModified.
		if (session.isIncludeModTime()) {
			mSb.append(session.getModTimeLabel());
			mSb.append(UploadJob.getDateFormat().format(new Date(file.lastModified())));
			mSb.append(decodeText(""));
		}
		mSb.append(decodeText(""));

		out.writeText(mSb.toString());

		session.recordReceived(mSb.toString().length());
	}

	/**
	 * Iterates through all files and sends them to the server.
	 */
	public void transferAll() throws Exception {
		int guard = UploadJob.guard;
		Enumeration filelist = session.getFiles().elements();
		byte[] data = new byte[session.getBufferSize()];
		session.setFileIndex(0);
		File f = null;

		// The summary part and out.begin come before any file, so out must already be usable here.
		if (UploadJob.isCompressed(session)) {
			sendSummary();
			out.begin();
		}

		fileLoop: while (true) {
			Object fo = null;
			boolean noMoreFiles;
			if (!filelist.hasMoreElements())
				noMoreFiles = true;
			else {
				fo = filelist.nextElement();
				noMoreFiles = false;
			}
			while (true) {
				// in single-pass mode each file is sent in its own request
				boolean newRequest = false;
				boolean ready;
				// With guard at zero, running out of files or a stopped send ends the run: a
				// compressed stream is closed with endEntry and trailing text, then footer and
				// finish run once outside single-pass mode, or session.start runs in single-pass
				// mode.
				if (noMoreFiles) {
					boolean compressed = UploadJob.isCompressed(session);
					if (guard == 0) {
						if (compressed) {
							out.endEntry();
							out.writeText(decodeText(""));
							session.recordReceived(decodeText("").length());
						}
						if (!session.isSinglePass() && session.awaitReady()) {
							sendFooter();
							finish();
						} else if (session.isSinglePass() && session.awaitReady())
							session.start();
						if (TransferTask.globalDebug)
							UploadJob.guard = guard + 1;
						return;
					}
					newRequest = compressed;
					ready = true;
				} else {
					f = (File) fo;
					// Per-file progress is reset: the transferred count goes to zero and the
					// content length becomes the file's size.
					session.setCurrentFile(f.getAbsolutePath());
					session.incrementFileIndex();
					session.setBytesTransferred(0);
					session.setContentLength(f.length());
					ready = false;
				}
				while (true) {
					sendStopped: {
						try {
							while (true) {
								if (ready) {
									if (newRequest) {
										// A new request gets a fresh prepare and form-field
										// headers; if the job is not ready after prepare, the
										// transfer returns without sending.
										prepare();
										if (!session.isReady())
											return;
										sendHeaders();
										if (guard != 0)
											return;
									}
									// False means the job was stopped or failed; leaving
									// sendStopped marks no more files, which takes the finishing
									// branch on the next pass.
									if (!sendFile(f) && guard == 0)
										break sendStopped;
									if (session.isSinglePass()) {
										// Each single-pass request is closed after its file
										// because sendFile already wrote the footer and called
										// finish.
										closeStream();
										break;
									}
									continue fileLoop;
								}
								newRequest = session.isSinglePass();
								ready = true;
							}
						} catch (Exception ex) {
							// In single-pass mode a failed file prompts the user: option 0 skips
							// to the next file and any other choice rethrows. Outside single-pass
							// mode every error is rethrown.
							session.logException(decodeText(""), ex);
							if (session.isSinglePass()) {
								String errorBoxText = ImageCache.getInstance(session.logId)
										.getString(decodeText(""));
								String errorBoxTitle = ImageCache.getInstance(session.logId)
										.getString(decodeText(""));
								if (MessageDialog.showOptionDialog(errorBoxText, errorBoxTitle, 0, 3,
										null, session.logId) != 0) {
									if (guard == 0)
										throw ex;
									fo = ex;
									noMoreFiles = false;
									break;
								}
								continue fileLoop;
							}
							throw ex;
						}
						if (guard == 0)
							continue fileLoop;
						ready = false;
						continue;
					}
					noMoreFiles = true;
					break;
				}
			}
		}
	}

	/**
	 * Sends a single file as a multipart entry.
	 *
	 * @param f  the file to send
	 * @return  true if the file was sent successfully
	 */
	protected boolean sendFile(File f) throws Exception {
		// For example, with an 8192-byte buffer a 20000-byte file is written as 8192, 8192 and
		// 3616 bytes, each added to the transferred count, before read returns -1.
		byte[] data = new byte[session.getBufferSize()];
		FileInputStream filStream = null;
		int bytesRead;
		try {
			filStream = new FileInputStream(f);

			// Compressed mode names the zip entry after the file path and keeps its modification
			// time.
			if (UploadJob.isCompressed(session)) {
				ZipEntry zipEntry = new ZipEntry(f.toString());
				zipEntry.setTime(f.lastModified());
				out.putEntry(zipEntry);
			} else
				sendFileHeader(f, session.getFileIndex());
			for (bytesRead = 0; bytesRead != -1;) {
				// Copying continues only while the job is ready; otherwise a stop or failure
				// closes both streams and returns false, and a pause blocks in awaitReady before
				// resuming from the same file position.
				if (session.isReady()) {
					while (session.isReady()
							&& (bytesRead = filStream.read(data)) != -1) {
						out.write(data, 0, bytesRead);
						session.recordTransferred(bytesRead);
					}
					continue;
				}
				if (session.isStopped() || session.isFailed()) {
					try {
						filStream.close();
					} catch (Exception ex) {
					}
					closeStream();
					return false;
				}
				if (session.isPaused())
					session.awaitReady();
			}

			filStream.close();

			if (!UploadJob.isCompressed(session)) {
				out.write(decodeText("").getBytes());
				session.recordReceived(decodeText("").length());
			}

			if (UploadJob.isCompressed(session))
				out.closeEntry();

			if (session.isSinglePass()) {
				sendFooter();
				finish();
			}

			return true;
		} catch (Exception ex) {
			// The file stream is still null if opening failed; that close error is ignored, and
			// the output stream is closed before rethrowing.
			try {
				filStream.close();
			} catch (Exception ignored) {
			}
			closeStream();
			throw ex;
		}
	}

	/**
	 * Sends the final multipart boundary closing tag.
	 */
	private void sendFooter() throws IOException {
		StringBuffer footSb = new StringBuffer();
		footSb.append(decodeText(""));
		footSb.append(session.getBoundary());
		footSb.append(decodeText(""));
		footSb.append(decodeText(""));
		out.writeText(footSb.toString());
		session.recordReceived(footSb.toString().length());

		out.flush();

		// Outside single-pass mode the status message includes the job's total received byte
		// count.
		if (session.isSinglePass())
			session.statusMessage = decodeText("");
		else
			session.statusMessage = new StringBuffer(decodeText(""))
					.append(session.getBytesReceived())
					.append(decodeText("")).toString();
	}

	/**
	 * Finalizes the transfer in a protocol-specific way.
	 */
	protected abstract void finish() throws Exception;

	/**
	 * XORs each character with one of five key characters chosen by index modulo 5, so the same
	 * call both encodes and decodes.
	 */
	private static String decodeText(String text) {
		char[] chars = text.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			char cypher;
			switch (i % 5) {
			case 0:
				cypher = 'p';
				break;
			case 1:
				cypher = 'U';
				break;
			case 2:
				cypher = 'i';
				break;
			case 3:
				cypher = '|';
				break;
			default:
				cypher = 11;
				break;
			}
			chars[i] = (char) (chars[i] ^ cypher);
		}
		return new String(chars);
	}
}
