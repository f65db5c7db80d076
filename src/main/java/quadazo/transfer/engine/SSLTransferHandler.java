/*
 * Opens TLS sockets for HttpTransfer, either straight to the server or through an HTTP proxy after
 * a CONNECT tunnel is set up. Each socket gets a fresh SSLContext whose only trust manager is a
 * CertValidatingTrustManager bound to this handler; that trust manager reads the ignore flag and
 * appends certificate details to validationLog through the static accessors. Host-name checking is
 * switched on before verifyPeerCertificate starts the handshake, so both the name check and the
 * trust manager run then. setIgnoreCertErrors must be called before a socket is opened for it to
 * take effect.
 */
package quadazo.transfer.engine;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

import sun.net.www.protocol.http.HttpURLConnection;

/**
 * Provides SSL socket for the HTTPS connection.
 * Carries out certification validation.
 */
public class SSLTransferHandler implements SecureSocketHandler {
	/**
	 * Grows across calls and is not cleared in this class, so messages from earlier sockets stay
	 * in it.
	 */
	private String validationLog="";
	private boolean ignoreCertErrors=false;

	public final String getValidationLog() {
		return validationLog;
	}

	public final void setIgnoreCertErrors(boolean ignoreErrors) {
		ignoreCertErrors=ignoreErrors;
	}

	public final Socket openSocket(String host, int port) throws IOException, KeyManagementException,
	KeyStoreException, NoSuchAlgorithmException {
		SSLSocketFactory socketFactory=createSocketFactory();
		// Connects over TCP without a handshake yet, which leaves room to set the SSL parameters
		// first.
		SSLSocket sslSocket=(SSLSocket)socketFactory.createSocket(host, port);
		enableEndpointIdentification(sslSocket);
		verifyPeerCertificate(sslSocket);
		return sslSocket;
	}

	public final Socket openTunnelSocket(String tunnelHost, int tunnelPort,
			String destinationHost, int destinationPort) throws IOException, KeyManagementException,
			KeyStoreException, NoSuchAlgorithmException {

		// Plain TCP connection to the proxy; TLS is layered on top only after CONNECT succeeds.
		Socket tunnel = new Socket( tunnelHost, tunnelPort );
		connectTunnel(tunnel, destinationHost, destinationPort);
		SSLSocketFactory socketFactory = createSocketFactory();
		SSLSocket sslSocket = (SSLSocket)socketFactory.
		createSocket(tunnel, destinationHost, destinationPort, true);
		enableEndpointIdentification(sslSocket);
		verifyPeerCertificate(sslSocket);
		return sslSocket;
	}

	/**
	 * Makes the handshake check that the server certificate matches the host name.
	 */
	private static void enableEndpointIdentification(SSLSocket sslSocket) {
		SSLParameters params = sslSocket.getSSLParameters();
		// With this set, a certificate whose names do not match the host makes the handshake fail.
		params.setEndpointIdentificationAlgorithm("HTTPS");
		sslSocket.setSSLParameters(params);
	}

	private void verifyPeerCertificate(SSLSocket sslSocket) throws SSLPeerUnverifiedException {
		// getSession starts the handshake; if it fails, the returned session is invalid and
		// getPeerCertificates throws SSLPeerUnverifiedException instead of the original handshake
		// error.
		SSLSession session = sslSocket.getSession();
		try {
			session.getPeerCertificates();
		}
		catch (SSLPeerUnverifiedException e) {
			// Uses placeholder text when the session has no peer host.
			validationLog+=((session.getPeerHost()==null)?("Upload server"):(session.getPeerHost())) +
				" did not present a valid certificate.";
			throw e;
		}
	}

	/**
	 * For HTTPS connections via proxy server, builds the tunnel to the remote server
	 * using CONNECT command.
	 */
	private static void connectTunnel( Socket tunnel, String host, int port )
	throws IOException {

		OutputStream out = tunnel.getOutputStream();
		// The request line ends with a bare LF while the User-Agent line ends with CR LF CR LF;
		// the user agent comes from the platform's HttpURLConnection default.
		String request=new StringBuffer("CONNECT ").append(host).append(":").append(port).append(" HTTP/1.0\n")
			.append("User-Agent: ").append(HttpURLConnection.userAgent).append("\r\n\r\n")
			.toString();
		byte[] requestBuffer;
		try {
			// If the JVM does not know this charset name, the default charset is used instead.
			requestBuffer = request.getBytes("ASCII7");
		}
		catch (UnsupportedEncodingException ignore) {
			// fallback on default encoding
			requestBuffer = request.getBytes();
		}
		out.write(requestBuffer);
		out.flush();

		byte[] proxyResponse=new byte[200];
		int	responseLength=0;
		int	newlineCounter = 0;
		boolean	eatChars = false;

		// only the first line of the proxy response is kept
		InputStream in = tunnel.getInputStream( );
		// Reads until two line feeds in a row, ignoring CR, which is the blank line after the
		// proxy's headers; e.g. "HTTP/1.1 200 Connection established\r\n\r\n" stops after the
		// second LF. Only bytes before the first LF are kept, up to 200.
		while( newlineCounter < 2 ) {
			int byteRead = in.read( );
			if( byteRead < 0 )
			throw new IOException( "Unexpected EOF from proxy" );
			if( byteRead == '\n' ) {
				eatChars = true;
				newlineCounter++;
			} else if( byteRead != '\r' ) {
				// Any other byte resets the count, so a single line break inside the header block
				// does not end the loop.
				newlineCounter = 0;
				if(!eatChars && responseLength<proxyResponse.length)
					proxyResponse[responseLength++]=(byte)byteRead;
			}
		}
		// Converts the proxy response to string and checks whether
		// it contains connection established.
		String responseString;
		try {
			responseString=new String(proxyResponse, 0, responseLength, "ASCII7");
		}
		catch (UnsupportedEncodingException ignore) {
			// fallback on default encoding
			responseString=new String(proxyResponse, 0, responseLength);
		}
		// Accepts any of three forms in any case; otherwise the IOException carries the proxy's
		// first line.
		if ((responseString.toLowerCase().indexOf("200 connection established")==-1)&&
			(responseString.toLowerCase().indexOf("http/1.0 200")==-1)&&
			(responseString.toLowerCase().indexOf("http/1.1 200")==-1))
			throw new IOException("Unable to tunnel through proxy.  Proxy returns \"" +
				responseString + "\"");
	}

	private SSLSocketFactory createSocketFactory() throws KeyManagementException,
	KeyStoreException, NoSuchAlgorithmException {

		// A new trust manager per socket, bound to this handler so its log and ignore flag are the
		// ones used.
		TrustManager[] trustManagers =
		{new CertValidatingTrustManager(this)};

		SSLContext sc = SSLContext.getInstance("SSL");
		sc.init(null, trustManagers, new SecureRandom());

		return sc.getSocketFactory();
	}

	/**
	 * Static accessors taking the handler explicitly; CertValidatingTrustManager uses them to read
	 * the flag and grow the log.
	 */
	static String readValidationLog(SSLTransferHandler handler) {
		return handler.validationLog;
	}

	static void writeValidationLog(SSLTransferHandler handler, String log) {
		handler.validationLog = log;
	}

	static boolean isIgnoreCertErrors(SSLTransferHandler handler) {
		return handler.ignoreCertErrors;
	}
}
