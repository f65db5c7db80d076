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
	 * Configures whether the socket should use SSL/TLS.
	 *
	 * @param state  true to enable encryption
	 */
	public void setSecure(boolean state);

	/**
	 * Returns the hostname associated with this connector.
	 *
	 * @return  the connector hostname
	 */
	public String getHost();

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
