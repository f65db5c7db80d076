package quadazo.transfer.engine;

import java.io.IOException;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;

/**
 * Opens secure sockets for HttpTransfer, directly or through a proxy tunnel. The implementation is
 * loaded by name, so that the transfer classes load where SSL is missing.
 */
interface SecureSocketHandler {

	public void setIgnoreCertErrors(boolean ignoreErrors);

	public Socket openSocket(String host, int port) throws IOException, KeyManagementException,
			KeyStoreException, NoSuchAlgorithmException;

	/**
	 * HttpTransfer passes the proxy as the tunnel and the URL's host and port as the destination.
	 */
	public Socket openTunnelSocket(String tunnelHost, int tunnelPort, String destinationHost,
			int destinationPort) throws IOException, KeyManagementException, KeyStoreException,
			NoSuchAlgorithmException;

	/**
	 * HttpTransfer copies this text to the transfer log when opening a socket fails.
	 */
	public String getValidationLog();
}
