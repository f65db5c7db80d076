package quadazo.transfer.connection;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The stream a request is written to. Text and bytes go straight to the connection; between
 * begin() and endEntry() the bytes go through a ZIP stream made as UploadJob's size estimate
 * makes its archive, so that the Content-Length sent matches.
 */
class OutputChannel extends FilterOutputStream {
	private final UploadJob job;
	private ZipOutputStream zip;

	OutputChannel(UploadJob job, OutputStream os) {
		super(os);
		this.job = job;
		zip = null;
	}

	/**
	 * Writes text one byte per character, as the size estimate counts it, and echoes it to
	 * the debug log.
	 */
	public void writeText(String text) throws IOException {
		// This String.getBytes overload keeps only the low eight bits of each char, so the byte
		// count always equals text.length().
		byte[] bytes = new byte[text.length()];
		text.getBytes(0, text.length(), bytes, 0);
		write(bytes);
		job.logBytes(bytes);
	}

	/**
	 * FilterOutputStream.write(byte[]) forwards here, so whole-array writes are also routed into
	 * the ZIP stream.
	 */
	public void write(byte[] data, int offset, int length) throws IOException {
		if (zip != null)
			zip.write(data, offset, length);
		else
			out.write(data, offset, length);
	}

	/**
	 * Starts the archive part's ZIP stream.
	 */
	public void begin() {
		// Wraps the connection stream; putEntry, closeEntry and endEntry throw
		// NullPointerException unless begin() ran first.
		zip = new ZipOutputStream(out);
		zip.setLevel(Deflater.BEST_COMPRESSION);
	}

	public void putEntry(ZipEntry entry) throws IOException {
		zip.putNextEntry(entry);
	}

	public void closeEntry() throws IOException {
		zip.closeEntry();
	}

	/**
	 * Finishes the ZIP stream without closing the connection, which the footer still follows.
	 */
	public void endEntry() throws IOException {
		zip.finish();
		// Clearing the ZIP stream sends later writes, such as the footer, straight to the
		// connection.
		zip = null;
	}
}
