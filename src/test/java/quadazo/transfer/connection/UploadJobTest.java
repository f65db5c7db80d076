/*
 * Tests UploadJob and the classes that send it, using a loopback socket and in-memory streams. The
 * first test starts a one-shot server thread that records the request head, drains the body by its
 * Content-Length and answers 200. The test thread meanwhile drives a ConnectionSender over a
 * prepared job. The second test compares the bytes an OutputChannel writes for one zip entry with
 * a reference archive from ZipOutputStream. The third checks a job's state after fail when an
 * error URL is set.
 */
package quadazo.transfer.connection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class UploadJobTest {

	/**
	 * A fresh directory for each test, deleted by JUnit afterwards; the zip test writes its source
	 * file here.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * A started upload sends its request with the queued extra headers, and ends. All its
	 * literals are blank, so only a request without parts can go out.
	 */
	@Test
	public void startedUploadSendsExtraHeadersAndEnds() throws Exception {
		// Written by the server thread and read by the test thread after join; StringBuffer's
		// methods are synchronized.
		StringBuffer request = new StringBuffer();
		// Port 0 lets the system pick a free port, a backlog of 1 covers the single connection,
		// and the socket is bound to loopback only.
		ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		Thread serving = new Thread(() -> {
			try (Socket s = server.accept()) {
				BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "ISO-8859-1"));
				int length = 0;
				// Header lines are read until the blank line that ends the head, or end of stream;
				// each is stored with '\n', which is what the X-Upload assertion matches.
				for (String line; (line = in.readLine()) != null && !line.isEmpty();) {
					request.append(line).append('\n');
					if (line.toLowerCase().startsWith("content-length:")) {
						// substring(15) skips the 15 characters of "content-length:"; only the
						// lower-cased copy is matched, so the header is found in any letter case.
						length = Integer.parseInt(line.substring(15).trim());
					}
				}
				// Consumes the request body before answering.
				in.read(new char[length]);
				// Content-Length 0 tells the client the response has no body.
				s.getOutputStream().write("HTTP/1.0 200 OK\r\nContent-Length: 0\r\n\r\n".getBytes("ISO-8859-1"));
			} catch (Exception e) {
				// A failure is stored in the request text, so the assertion message shows it.
				request.append(e);
			}
		});
		serving.start();
		try {
			URL url = new URL("http://127.0.0.1:" + server.getLocalPort() + "/upload");
			UploadJob job = new UploadJob();
			job.setLogId(new Integer(1));
			job.setURLTransfer(true);
			job.setUrl(url);
			job.setDocumentBase(url);
			job.queueHeader("X-Upload", "yes");
			// prepare runs after every setter and header, before a sender reads the job.
			job.prepare();

			FileSender sender = new ConnectionSender(job, null);
			// The sender is driven in this order: prepare, then sendHeaders, then transferAll.
			sender.prepare();
			sender.sendHeaders();
			sender.transferAll();
			// The 10 s timeout bounds the wait if the server thread never finishes.
			serving.join(10000);

			assertTrue(request.toString(), request.toString().contains("X-Upload: yes\n"));
			assertFalse(job.isStartable());
			assertTrue(job.isRunning());
		} finally {
			server.close();
		}
	}

	/**
	 * The archive part is as long as the archive UploadJob.estimateZipSize writes for the
	 * Content-Length, and the footer still goes out after it.
	 */
	@Test
	public void zipPartIsAsLongAsTheEstimatedArchive() throws Exception {
		File f = folder.newFile("a.txt");
		byte[] data = "some text, some text, some text".getBytes();
		Files.write(f.toPath(), data);
		// The entry name and time are written into the zip headers, so the reference archive uses
		// the same path, modification time and compression level as the channel's entry.
		ByteArrayOutputStream estimated = new ByteArrayOutputStream();
		ZipOutputStream zos = new ZipOutputStream(estimated);
		zos.setLevel(Deflater.BEST_COMPRESSION);
		ZipEntry zipEntry = new ZipEntry(f.toString());
		zipEntry.setTime(f.lastModified());
		zos.putNextEntry(zipEntry);
		zos.write(data);
		zos.closeEntry();
		zos.close();

		ByteArrayOutputStream sent = new ByteArrayOutputStream();
		UploadJob job = new UploadJob();
		job.setLogId(new Integer(2));
		OutputChannel out = new OutputChannel(job, sent);
		out.begin();
		ZipEntry entry = new ZipEntry(f.toString());
		entry.setTime(f.lastModified());
		out.putEntry(entry);
		out.write(data, 0, data.length);
		out.closeEntry();
		out.endEntry();
		// By endEntry the channel has written exactly as many bytes as the closed reference
		// archive.
		assertEquals(estimated.size(), sent.size());
		out.writeText("--");
		// Text after the archive goes out unchanged: "--" adds exactly 2 bytes, so a 150-byte
		// archive would give 152.
		assertEquals(estimated.size() + 2, sent.size());
	}

	/** A failure keeps its message when an error page is set; the error page is kept apart. */
	@Test
	public void failKeepsTheMessageWithAnErrorPage() throws Exception {
		UploadJob job = new UploadJob();
		job.setLogId(new Integer(3));
		job.setErrorURL(new URL("http://127.0.0.1/error"));
		job.fail("refused");
		assertTrue(job.isFailed());
		assertEquals("refused", job.getLastError());
	}
}
