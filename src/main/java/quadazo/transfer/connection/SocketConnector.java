package quadazo.transfer.connection;

import java.net.Socket;

/**
 * Strategy interface for establishing network sockets.
 */
public interface SocketConnector {

	/**
	 * Connects to a server using the default connection method.
	 *
	 * @param host  the server hostname
	 * @param port  the server port
	 * @return  a connected socket
	 */
	public Socket connect(String host, int port) throws Exception;

	/**
	 * Configures whether expired or not yet valid server certificates are accepted.
	 *
	 * @param state  true to accept them
	 */
	public void setIgnoreCertErrors(boolean state);

	/**
	 * Returns the log of the certificate checks.
	 *
	 * @return  the validation log
	 */
	public String getValidationLog();

	/**
	 * Connects to a server through a proxy.
	 *
	 * @param proxyHost  the proxy hostname
	 * @param proxyPort  the proxy port
	 * @param host       the destination hostname
	 * @param port       the destination port
	 * @return  a connected socket
	 */
	public Socket connectViaProxy(String proxyHost, int proxyPort, String host,
			int port) throws Exception;
}
