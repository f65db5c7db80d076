/*
 * Downloads through java.net.URLConnection. openSource builds the request from the engine's
 * settings, sends it, and keeps both the connection and its body stream. readResponseHeaders then
 * takes the length from that stored connection, so it must run after openSource.
 */
package quadazo.transfer.engine;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Enumeration;

/**
 * Transfers the files through java.net.URLConnection, which takes the runtime's proxy settings.
 * Used when sockets are switched off or a proxy auto-configuration script is in use.
 */
final class UrlTransfer extends TransferJob {

	private URLConnection connection;
	private DownloadEngine transferContext;

	UrlTransfer(DownloadEngine context) {
		super(context);
		transferContext = context;
	}

	@Override
	protected final void openSource(URL url) throws IOException {
		connection = url.openConnection();
		connection.setUseCaches(false);
		for (Enumeration e = transferContext.getHeaders().elements(); e.hasMoreElements(); ) {
			String[] h = (String[]) e.nextElement();
			connection.setRequestProperty(h[0], h[1]);
		}
		// Set after the extra headers because setRequestProperty replaces an earlier value of the
		// same name, so the engine's cookie, user agent and authorization win over a same-named
		// extra header.
		if (transferContext.getCookies().length() > 0)
			connection.setRequestProperty("Cookie", transferContext.getCookies());
		if (transferContext.userAgent != null)
			connection.setRequestProperty("User-Agent", transferContext.userAgent);
		if (transferContext.authorization != null)
			connection.setRequestProperty("Authorization", transferContext.authorization);
		transferContext.log("Opening URL connection to " + url);
		input = connection.getInputStream();
	}

	@Override
	protected final void readResponseHeaders() {
		long length = connection.getContentLengthLong();
		// getContentLengthLong returns -1 when the length is unknown; the engine's earlier value
		// then stays in place.
		if (length > 0)
			transferContext.setContentLength(length);
		transferContext.log("Content Length resolved to:" + transferContext.getContentLength());
	}
}
