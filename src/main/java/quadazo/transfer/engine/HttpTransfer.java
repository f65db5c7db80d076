/*
 * Fetches one URL per openSource call over a raw socket by writing an HTTP/1.0 GET itself, for
 * plain http or for https through an SSLTransferHandler loaded by name, optionally via the
 * engine's proxy. openSource connects, sends the request line and headers, and leaves the response
 * stream in the inherited input field. TransferJob then calls readResponseHeaders, which consumes
 * the header block up to the blank line, checks the status and records Content-Length before the
 * body is copied. closeStream releases the output stream, then the inherited input, then the
 * socket. Authorization, cookies, user agent and extra headers come from the shared
 * DownloadEngine.
 */
package quadazo.transfer.engine;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.Enumeration;

/**
 * Encapsulates HTTP transfer of the files.
 */
final class HttpTransfer extends TransferJob {

    private Socket socket = null;
    private OutputStream outputStream = null;
    private boolean secure = false;
    private SecureSocketHandler socketHandler = null;
    /**
     * The same engine passed to the superclass, kept here because the base class's own reference
     * is private.
     */
    private DownloadEngine transferContext;

    HttpTransfer(DownloadEngine context) {
    	super(context);
    	transferContext = context;
    }

	@Override
	protected final void openSource(URL url) throws IOException, ClassNotFoundException,
	    	IllegalAccessException, InstantiationException, KeyManagementException,
	    	KeyStoreException, NoSuchAlgorithmException {
		// Clears the engine's authorized state whenever either auth mode is requested, before the
		// matching prepare call runs for this URL.
		if (transferContext.authRequested || transferContext.altAuthRequested) {
			transferContext.setAuthorized(false);
		}

		if (transferContext.authRequested) {
		    	transferContext.prepareAuth(url);
		}
		else if (transferContext.altAuthRequested) {
		        transferContext.prepareAltAuth(url);
		}

		// Cleared on each call so no handler from an earlier URL carries over.
		socketHandler = null;

		int port;
		String host;
		String path;
		if (url.getProtocol().equalsIgnoreCase("https")) {
			secure = true;
		}
		else {
			secure = false;
		}

		// Through a proxy the socket goes to the proxy and the request line carries the full URL;
		// direct requests send only path and query from getFile, with any fragment re-appended.
		if (transferContext.isProxyUsed()) {
			port = transferContext.getProxyPort();
			host = transferContext.getProxyHost();
			path = url.toString();
		}
		else {
			port = url.getPort();
			host = url.getHost();
			path = url.getFile();
			if (url.getRef() != null) {
				path += "#" + url.getRef();
			}
		}

		// Replace spaces with %20
		path = path.replace(" ", "%20");

		int bufferSize;
		if (secure) {
			// Loaded by name through reflection, which needs SSLTransferHandler's public
			// no-argument constructor; the ignore flag must be set before a socket is opened.
			socketHandler = (SecureSocketHandler)
				Class.forName("quadazo.transfer.engine.SSLTransferHandler").newInstance();
			socketHandler.setIgnoreCertErrors(transferContext.isIgnoreCertErrors());

			try {
				transferContext.log(new String("Trying to open a secure socket..."));
				if (transferContext.isProxyUsed()) {
					// The proxy port falls back to 80 and the destination port to 443 when the URL
					// gives none (-1).
					socket = socketHandler.openTunnelSocket(host, (port != -1)?(port):(80),
						url.getHost(), (url.getPort() != -1)?(url.getPort()):(443));
				}
				else {
					socket = socketHandler.openSocket(host, (port != -1)?(port):(443));
				}
			} catch (Exception exc) {
				// Any failure copies the handler's validation log, including certificate dumps,
				// into the engine log before rethrowing.
				transferContext.log(socketHandler.getValidationLog());
				throw exc;
			}

			transferContext.log(new String("Secure Socket connection is opened, sending GET request."));
		}
		else {
			socket = new Socket(host, (port != -1)?(port):(80));
			transferContext.log(new String("Socket connection is opened, sending GET request."));
		}

		// Reads that block longer than the timeout fail with SocketTimeoutException, which ends
		// this file through TransferJob's error handling.
		socket.setSoTimeout(transferContext.getTimeout());
		socket.setReceiveBufferSize(transferContext.getBufferSize());

		// Clamps the size to the range 1 to 2048; e.g. a reported 65536 or 0 both become 2048.
		bufferSize = socket.getSendBufferSize();
		if ((bufferSize > 2048) || (bufferSize <= 0))
			bufferSize = 2048;

		int inBufferSize;
		inBufferSize = socket.getReceiveBufferSize();
		if ((inBufferSize > 2048) || ( inBufferSize <= 0))
			inBufferSize = 2048;

		try {
			outputStream = new BufferedOutputStream(socket.getOutputStream(), bufferSize);

			// The request is HTTP/1.0 without keep-alive, so the server closes the connection
			// after the body, which is how the copy loop in TransferJob sees end of stream.
			String httpHeader = "GET " + path + " HTTP/1.0\r\n";

			transferContext.log(httpHeader);
			outputStream.write(httpHeader.getBytes());

			writeHeaders();
			String cookie = transferContext.getCookies();
			if (cookie.length()>0)
				outputStream.write((new StringBuilder("Cookie: ")).append(cookie).append("\r\n").toString().getBytes());
			if (transferContext.userAgent!=null)
				outputStream.write((new StringBuilder("User-Agent: ")).append(transferContext.userAgent).append("\r\n").toString().getBytes());
			// encoded user authentication information
			if (transferContext.authorization != null)
				outputStream.write((new StringBuilder("Authorization: ")).append(transferContext.authorization).append("\r\n").toString().getBytes());
			// Host is taken from the URL even when a proxy is used, with the port added only if
			// the URL names one.
			outputStream.write((new StringBuilder("Host: ")).append(url.getHost()).append((url.getPort()!=-1) ? (":"+url.getPort()) : "").append("\r\n").toString().getBytes());
			// This line has no CRLF of its own: the first CRLF written below ends it and the
			// second forms the blank line closing the header block. Asking for bytes 0 onward is
			// why a 206 reply is also accepted.
			outputStream.write(("Range: bytes=0-").getBytes());

			StringBuffer nullHeader;
			(nullHeader = new StringBuffer()).append("\r\n");
			nullHeader.append("\r\n");
			outputStream.write(nullHeader.toString().getBytes());
			outputStream.flush();

			try {
				// A failure here is logged with this message and then again by the outer catch.
				input = new BufferedInputStream(socket.getInputStream(), inBufferSize);
			}
			catch (Exception exc) {
				transferContext.logError(new String("Failed to get input stream: "), exc);
				throw exc;
			}
		} catch (Exception exc) {
			transferContext.logError(new String("Failed to get output stream: "), exc);
			throw exc;
		}
	}

	/**
	 * Reads all response headers, extracts the content length and assigns
	 * it to the transfer context.
	 */
	@Override
	protected final void readResponseHeaders() {
		try {
			int thisch=0;
			// Tracks progress through CR LF CR LF: 0 nothing matched, 1 after CR, 2 after CR LF, 3
			// after CR LF CR, 4 done; any other byte resets it to 0.
			int state = 0;
			StringBuffer sb = new StringBuffer();
			while (state != 4 && thisch != -1) {
				thisch = input.read();
				sb.append(String.valueOf((char) thisch));
				if (thisch == 13) {
					if (state == 0 || state == 2)
						state++;
					else
						state = 0;
				}
				else if (thisch == 10) {
					if (state == 1 || state == 3)
						state++;
					else
						state = 0;
				}
				else
					state = 0;
			}
			String httpHeader = sb.toString();
			transferContext.log(httpHeader);
			// Matches anywhere in the header text, not only in the status line.
			if (httpHeader.indexOf("200 OK", 0) == -1
				&& httpHeader.indexOf("206 Partial") == -1) {
				throw new Exception("Server responded with the status code which is not HTTP 200 OK");
			}
			int bpos;
			if ((bpos = httpHeader.indexOf("Content-Length:")) != -1) {
				// "Content-Length:" is 15 characters, so bpos+14 points at the colon and the
				// substring starts just after it; e.g. "Content-Length: 1234\r\n" yields " 1234",
				// trimmed to 1234. The match is case-sensitive; when the header is absent the
				// length set earlier stays.
				int epos = httpHeader.indexOf('\r', bpos+=14);

				String n = httpHeader.substring(bpos + 1, epos);
				n = n.trim();
				transferContext.setContentLength(Long.parseLong(n));
			}
			transferContext.log(new StringBuilder("Content Length resolved to:").append(transferContext.getContentLength()).toString());
		} catch (Throwable thrown) {
			// read and status errors reach the caller without being declared
			throw HttpTransfer.<RuntimeException>sneakyThrow(thrown);
		}
	}

	private void writeHeaders()
	throws IOException {
		// Each element is cast to a String array and written as "name: value" from its first two
		// entries.
		for (Enumeration e = transferContext.getHeaders().elements(); e.hasMoreElements(); ) {
			String[] h = (String[])e.nextElement();
			String record = (new StringBuilder(String.valueOf(h[0]))).append(": ").append(h[1]).append("\r\n").toString();
			outputStream.write(record.getBytes());
		}

	}

	/**
	 * Closes open sockets and release resources.
	 */
	@Override
	protected final void closeStream() {
		// Each close ignores its own errors so the later steps still run.
		try {
			if (outputStream != null)
				outputStream.close();
		} catch (Exception e) {
		}

		outputStream = null;
		// The superclass closes and clears the inherited input stream.
		super.closeStream();

		try {
			// If no socket was ever assigned, the NullPointerException here is swallowed by the
			// same catch.
			socket.close();
		} catch (Exception e) {
		}

		socket = null;
	}

	/**
	 * Throws the given exception without declaring it.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// At the call site T is inferred as RuntimeException, so the compiler asks for no throws
		// clause; the cast is erased at runtime and the original exception is thrown as it is.
		throw (T) thrown;
	}
}
