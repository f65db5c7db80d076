/*
 * Runs the download applet in an AppletHost against loopback HttpServer and HttpsServer instances,
 * a one-connection proxy thread, and a raw socket that resets mid-body. The tests check the
 * request headers, the proxy request lines and the saved bytes. Class setup also sets the default
 * trust-store properties, and class teardown clears them. Each test keeps its server, proxy and
 * host in fields, so close can stop them and dismiss leftover MessageDialogs. The last test calls
 * CertValidatingTrustManager directly with built chains.
 */
package quadazo.transfer.engine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.awt.Label;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ProcessBuilder.Redirect;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import applethost.AppletHost;
import quadazo.transfer.Gui;
import quadazo.transfer.gui.DownloadUI;
import quadazo.transfer.util.MessageDialog;

/**
 * Downloads through the applet against loopback servers and a loopback proxy, and the certificate
 * rules of the https downloads. The certificates come from the JDK's keytool: a CA in the trust
 * store, and one server key, self-signed and certified by the CA as valid, expired and not yet
 * valid.
 */
public class HttpTransferTest {

	@ClassRule
	public static TemporaryFolder keys = new TemporaryFolder();

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * The same password that keytool's -storepass and the trust-store property use; it opens both
	 * stores and the server key.
	 */
	private static final char[] PASS = "secret".toCharArray();
	private static final byte[] BODY = "file body".getBytes();
	private static PrivateKey key;
	private static X509Certificate ca, valid, expired, notYetValid, selfSigned;

	/**
	 * A Vector because the proxy thread adds lines while the test thread reads them.
	 */
	private final List<String> proxied = new Vector<String>();
	/**
	 * Written by the server's handler thread and read by the test thread.
	 */
	private volatile Headers seen;
	private HttpServer server;
	private ServerSocket proxy;
	private AppletHost host;

	@BeforeClass
	public static void makeCertificates() throws Exception {
		// The bc:c extension marks the CA certificate as a certificate authority, so chains it
		// signs can validate.
		keytool("ca.p12", "-genkeypair", "-alias", "ca", "-keyalg", "RSA", "-dname", "CN=ca", "-ext", "bc:c");
		keytool("srv.p12", "-genkeypair", "-alias", "srv", "-keyalg", "RSA", "-dname", "CN=srv",
			"-ext", "SAN=ip:127.0.0.1");
		// This one request is signed three times by certify, with different validity windows.
		keytool("srv.p12", "-certreq", "-alias", "srv", "-file", "srv.csr");
		// For example, "-10d" with 5 days gives a certificate that ended five days ago, and "+10d"
		// gives one that starts in ten days.
		valid = certify("-1d", "30");
		expired = certify("-10d", "5");
		notYetValid = certify("+10d", "30");
		// srv.p12 still holds the self-signed certificate from -genkeypair; -gencert only writes
		// the signed certificates to files.
		KeyStore srv = KeyStore.getInstance(new File(keys.getRoot(), "srv.p12"), PASS);
		key = (PrivateKey) srv.getKey("srv", PASS);
		selfSigned = (X509Certificate) srv.getCertificate("srv");
		ca = (X509Certificate) KeyStore.getInstance(new File(keys.getRoot(), "ca.p12"), PASS).getCertificate("ca");
		// Pointing the trust store at the CA store makes default trust managers accept chains the
		// CA signed.
		System.setProperty("javax.net.ssl.trustStore", new File(keys.getRoot(), "ca.p12").getPath());
		System.setProperty("javax.net.ssl.trustStorePassword", "secret");
	}

	@AfterClass
	public static void forgetTrustStore() {
		// Clearing the properties keeps them from carrying into other test classes that run in the
		// same JVM.
		System.clearProperty("javax.net.ssl.trustStore");
		System.clearProperty("javax.net.ssl.trustStorePassword");
	}

	@After
	public void close() throws Exception {
		// The agent set by one test must not reach later tests.
		System.clearProperty("http.agent");
		// A failed download leaves its question or error dialog open; close it on the event thread.
		for (Window w : Window.getWindows()) {
			if (w instanceof MessageDialog) {
				// Posting to the system event queue sends the close through the dialog's own
				// window listeners.
				Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(
					new WindowEvent(w, WindowEvent.WINDOW_CLOSING));
			}
		}
		if (host != null) {
			host.close();
		}
		if (server != null) {
			// stop(0) returns without waiting for open exchanges.
			server.stop(0);
		}
		if (proxy != null) {
			proxy.close();
		}
	}

	@Test
	public void requestOptionsReachTheGetInBothModes() throws Exception {
		System.setProperty("http.agent", "TestAgent/1.0");
		server = serve(HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0));
		// The same options are checked in socket mode and in URL-connection mode. Each pass needs
		// a new host, so the loop closes the host and clears the field, and close then skips it.
		for (String sockets : new String[] {"true", "false"}) {
			// Cleared so that headers from the first pass cannot satisfy the second pass's
			// assertions.
			seen = null;
			download("http", "UseSockets=" + sockets, "Cookie1=a=1", "Cookie2=b=x=y", "Header1=X-Test=yes",
				"Authorization=Basic dTpw");
			// The two cookie parameters are joined with "; " into one Cookie header. Everything
			// after the name's first '=' is kept, so b=x=y survives whole.
			assertEquals("a=1; b=x=y", seen.getFirst("Cookie"));
			assertEquals("yes", seen.getFirst("X-Test"));
			assertEquals("Basic dTpw", seen.getFirst("Authorization"));
			// User-Agent comes from the http.agent property set above.
			assertEquals("TestAgent/1.0", seen.getFirst("User-Agent"));
			host.close();
			host = null;
		}
	}

	@Test
	public void getGoesThroughTheProxy() throws Exception {
		server = serve(HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0));
		download("http", "ProxyURL=" + proxy(), "UseProxy=true");
		// A plain-HTTP proxy is sent the absolute URL in its request line, and exactly one request
		// is recorded.
		assertEquals(Arrays.asList("GET " + source("http") + " HTTP/1.0"), proxied);
	}

	@Test
	public void httpsGoesThroughAProxyTunnel() throws Exception {
		server = serve(https(valid));
		download("https", "ProxyURL=" + proxy(), "UseProxy=true");
		// For https the proxy sees only a CONNECT to host:port; the TLS handshake runs through the
		// tunnel, so the certificate is still checked end to end.
		assertEquals(Arrays.asList("CONNECT 127.0.0.1:" + server.getAddress().getPort() + " HTTP/1.0"),
			proxied);
	}

	@Test
	public void expiredCertificateIsAcceptedWithTheFlag() throws Exception {
		server = serve(https(expired));
		// The expired certificate is signed by the trusted CA, and with the flag the download
		// completes, which download asserts.
		download("https", "ShouldAcceptExpiredSSLCertificate=true");
	}

	/**
	 * The server sends the head and part of the body, then resets the connection: the file fails
	 * and the user is asked whether to go on.
	 */
	@Test
	public void aResetConnectionFailsTheFile() throws Exception {
		try (ServerSocket reset = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			new Thread(() -> {
				try (Socket s = reset.accept()) {
					// Reads the request, in one read of up to 4096 bytes, before answering.
					s.getInputStream().read(new byte[4096]);
					// The head promises 100000 bytes, but only the four bytes of "part" follow.
					s.getOutputStream().write("HTTP/1.0 200 OK\r\nContent-Length: 100000\r\n\r\npart".getBytes());
					// The pause gives the client time to read the head and the partial body first.
					Thread.sleep(1000);
					// SO_LINGER on with a zero timeout makes the close at the end of the try send
					// a TCP reset, so the client sees a reset instead of a normal end of stream.
					s.setSoLinger(true, 0);
				} catch (Exception e) {
				}
			}).start();
			host = AppletHost.open(new String[] {DownloadUI.class.getName(), "Source1=http://127.0.0.1:"
				+ reset.getLocalPort() + "/a.txt", "Destination1=" + new File(folder.getRoot(), "a.txt")});
			Gui.click("Download");
			// Finding the "continue?" label is the assertion; close() dismisses the dialog
			// afterwards.
			Gui.find(Label.class, "continue?");
		}
	}

	@Test
	public void theFlagIgnoresOnlyDateErrors() throws Exception {
		SSLTransferHandler handler = new SSLTransferHandler();
		CertValidatingTrustManager trust = new CertValidatingTrustManager(handler);
		// Without the flag, date errors come out as their specific exception types.
		assertThrows(CertificateExpiredException.class, () -> trust.checkServerTrusted(chain(expired), "RSA"));
		assertThrows(CertificateNotYetValidException.class,
			() -> trust.checkServerTrusted(chain(notYetValid), "RSA"));
		handler.setIgnoreCertErrors(true);
		trust.checkServerTrusted(chain(expired), "RSA");
		trust.checkServerTrusted(chain(notYetValid), "RSA");
		// With the flag, a chain that does not reach the CA still fails: only the date checks are
		// waived.
		assertThrows(CertificateException.class,
			() -> trust.checkServerTrusted(new X509Certificate[] {selfSigned}, "RSA"));
	}

	/**
	 * Downloads the server's file through the applet, which must report it complete.
	 */
	private void download(String scheme, String... parameters) throws Exception {
		File file = new File(folder.getRoot(), "a.txt");
		List<String> args = new ArrayList<String>(Arrays.asList(DownloadUI.class.getName(),
			"Source1=" + source(scheme), "Destination1=" + file));
		// Extra parameters follow the single Source1/Destination1 row.
		args.addAll(Arrays.asList(parameters));
		host = AppletHost.open(args.toArray(new String[0]));
		Gui.click("Download");
		Gui.find(Label.class, "(1 of 1) Files transferred successfully.");
		Gui.click("OK");
		// The saved file must match the served body byte for byte.
		assertArrayEquals(BODY, Files.readAllBytes(file.toPath()));
	}

	private String source(String scheme) {
		// Uses whichever server is in the field, so the field must be set before source is called.
		return scheme + "://127.0.0.1:" + server.getAddress().getPort() + "/a.txt";
	}

	/**
	 * Serves BODY at every path, keeping the request headers.
	 */
	private HttpServer serve(HttpServer server) {
		// The "/" context matches every request path.
		server.createContext("/", exchange -> {
			seen = exchange.getRequestHeaders();
			// The fixed length lets the client know where the body ends.
			exchange.sendResponseHeaders(200, BODY.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(BODY);
			}
		});
		server.start();
		return server;
	}

	/**
	 * Builds an unstarted HTTPS server whose in-memory PKCS12 store holds the server key with a
	 * two-element chain, the given leaf followed by the CA; serve starts it.
	 */
	private static HttpsServer https(X509Certificate certificate) throws Exception {
		KeyStore store = KeyStore.getInstance("PKCS12");
		// load(null, null) initialises an empty store, which setKeyEntry requires.
		store.load(null, null);
		store.setKeyEntry("srv", key, PASS, chain(certificate));
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(store, PASS);
		SSLContext tls = SSLContext.getInstance("TLS");
		// Null trust managers and random source select the defaults; no client certificate is
		// involved.
		tls.init(keyManagers.getKeyManagers(), null, null);
		HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(tls));
		return server;
	}

	/**
	 * Starts a proxy for one connection: it notes the request line, then relays an absolute-URL
	 * GET, or after CONNECT the tunnelled bytes, to the target.
	 */
	private String proxy() throws Exception {
		// A backlog of 0 selects the implementation's default.
		proxy = new ServerSocket(0, 0, InetAddress.getLoopbackAddress());
		new Thread(() -> {
			try (Socket client = proxy.accept()) {
				InputStream in = client.getInputStream();
				StringBuilder head = new StringBuilder();
				// Reads one byte at a time up to the blank line that ends the head. No bytes past
				// the head are buffered away, so the same stream can be relayed afterwards.
				for (int c; !head.toString().endsWith("\n\r\n") && (c = in.read()) != -1; ) {
					head.append((char) c);
				}
				// The request line is the head's first line.
				String line = head.substring(0, head.indexOf("\n")).trim();
				proxied.add(line);
				boolean connect = line.startsWith("CONNECT ");
				// A CONNECT target is a bare host:port; prefixing "//" makes URI parse it as an
				// authority, so getHost and getPort work. A GET target is already an absolute URL.
				URI target = new URI((connect ? "//" : "") + line.split(" ")[1]);
				try (Socket out = new Socket(target.getHost(), target.getPort())) {
					(connect ? client.getOutputStream() : out.getOutputStream()).write((connect
						? "HTTP/1.0 200 Connection established\r\n\r\n" : head.toString()).getBytes());
					// One thread relays client to server while this one relays server to client.
					// The target socket closes when the server side ends.
					new Thread(() -> relay(in, out)).start();
					relay(out.getInputStream(), client);
				}
			} catch (Exception e) {
			}
		}).start();
		return "http://127.0.0.1:" + proxy.getLocalPort();
	}

	private static void relay(InputStream in, Socket to) {
		try {
			// transferTo copies until end of stream. shutdownOutput then half-closes, so the peer
			// sees the end while the reverse direction keeps running.
			in.transferTo(to.getOutputStream());
			to.shutdownOutput();
		} catch (Exception e) {
		}
	}

	private static X509Certificate[] chain(X509Certificate leaf) {
		// Leaf first, then its issuer.
		return new X509Certificate[] {leaf, ca};
	}

	private static X509Certificate certify(String start, String days) throws Exception {
		// The name comes from the start offset, for example "-10d.crt", so each of the three
		// certificates gets its own file.
		String name = start + ".crt";
		keytool("ca.p12", "-gencert", "-alias", "ca", "-infile", "srv.csr", "-outfile", name,
			"-startdate", start, "-validity", days, "-ext", "SAN=ip:127.0.0.1");
		try (InputStream in = new FileInputStream(new File(keys.getRoot(), name))) {
			return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
		}
	}

	private static void keytool(String store, String... args) throws Exception {
		// Uses keytool from the running JDK. Relative store and file names resolve in the keys
		// folder through directory().
		List<String> command = new ArrayList<String>(Arrays.asList(
			new File(System.getProperty("java.home"), "bin/keytool").getPath(), "-keystore", store,
			"-storepass", "secret"));
		command.addAll(Arrays.asList(args));
		// A zero exit code is asserted; keytool's output is discarded.
		assertEquals(0, new ProcessBuilder(command).directory(keys.getRoot())
			.redirectErrorStream(true).redirectOutput(Redirect.DISCARD).start().waitFor());
	}
}
