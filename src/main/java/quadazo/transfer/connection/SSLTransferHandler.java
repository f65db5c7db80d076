/*
 * Opens TLS client sockets, either directly or through a proxy tunnel, and appends to a text log
 * when the peer cannot be verified. Each connect builds a new socket factory that trusts through
 * an SSLTrustManager tied to this handler, then checks the peer through verifyPeer. The errorLog
 * and ignoreCertErrors fields are shared state, reached through the instance accessors and through
 * static accessors that take the handler as an argument. On the proxy path, the tunnel exchange
 * must finish before TLS is layered over the same socket.
 */
package quadazo.transfer.connection;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

import sun.net.www.protocol.http.HttpURLConnection;

public class SSLTransferHandler implements SocketConnector {
    /**
     * Starts empty and grows on each unverified peer in verifyPeer; setErrorLog can replace it
     * outright.
     */
    private String errorLog;
    /**
     * Defaults to false; this class only stores it and hands it out through isIgnoreCertErrors.
     */
    private boolean ignoreCertErrors;

    public String getValidationLog() {
        return errorLog;
    }

    public void setIgnoreCertErrors(boolean ignoreCertErrors) {
        this.ignoreCertErrors = ignoreCertErrors;
    }

    public SSLTransferHandler() {
        ignoreCertErrors = false;
        errorLog = "";
    }

    public Socket connect(String host, int port) throws Exception {
        SSLSocket sslSocket = (SSLSocket) createSslSocketFactory().createSocket(host, port);
        verifyPeer(sslSocket);
        return sslSocket;
    }

    public Socket connectViaProxy(String proxyHost, int proxyPort, String host, int port) throws Exception {
        Socket socket = new Socket(proxyHost, proxyPort);
        doTunnelHandshake(socket, host, port);
        // Passing true means closing the TLS socket also closes the proxy socket beneath it.
        SSLSocket sslSocket = (SSLSocket) createSslSocketFactory().createSocket(socket, host, port, true);
        verifyPeer(sslSocket);
        return sslSocket;
    }

    private void verifyPeer(SSLSocket sslSocket) throws Exception {
        // getSession runs the handshake if needed; if the handshake fails the session is invalid,
        // so getPeerCertificates throws SSLPeerUnverifiedException into the catch.
        SSLSession session = sslSocket.getSession();
        try {
            X509Certificate cert = (X509Certificate) session.getPeerCertificates()[0];
            return;
        } catch (SSLPeerUnverifiedException ex) {
            // Adds the peer host, or fixed text when it is null, plus a fixed suffix, then
            // rethrows so the caller still sees the failure.
            errorLog = (new StringBuffer(String.valueOf(errorLog)))
                    .append(session.getPeerHost() == null ? decodeString("") : session.getPeerHost())
                    .append(decodeString(""))
                    .toString();
            throw ex;
        }
    }

    // Sends a tunnel request through the proxy and checks the reply's status line.
    private void doTunnelHandshake(Socket socket, String host, int port) throws IOException {
        OutputStream socketOS = socket.getOutputStream();
        String msg = (new StringBuffer(decodeString("")))
                .append(host)
                .append("")
                .append(port)
                .append(decodeString(""))
                .append(decodeString(""))
                .append(HttpURLConnection.userAgent)
                .append(decodeString(""))
                .toString();
        byte msgBytes[];
        try {
            // If the platform rejects the named charset, the request is sent in the default
            // charset instead.
            msgBytes = msg.getBytes(decodeString(""));
        } catch (UnsupportedEncodingException ex) {
            msgBytes = msg.getBytes();
        }
        socketOS.write(msgBytes);
        socketOS.flush();
        // Only the first 200 bytes of the status line are kept; longer lines are cut off.
        byte buffer[] = new byte[200];
        int i = 0;
        int newlineCount = 0;
        boolean headerEnded = false;
        InputStream socketIS = socket.getInputStream();
        int c;

        // Read until an empty line, keeping only the first line of the reply.
        while (newlineCount < 2) {
            c = socketIS.read();

            // The proxy closed the stream before the blank line.
            if (c < 0) {
                throw new IOException(decodeString(""));
            }

            if (c == '\n') {
                headerEnded = true;
                newlineCount++;
            } else if (c != '\r') {
                newlineCount = 0;
                if (!headerEnded && i < buffer.length) {
                    buffer[i++] = (byte) c;
                }
            }
        }

        String preResp;

        try {
            preResp = new String(buffer, 0, i, decodeString(""));
        } catch (UnsupportedEncodingException ex1) {
            preResp = new String(buffer, 0, i);
        }

        // Lowercased so the checks below ignore case; the exception keeps the original text.
        String response = preResp.toLowerCase();

        // The reply passes if any one of three fixed substrings appears in it.
        if (response.indexOf(decodeString("")) == -1
                && response.indexOf(decodeString("")) == -1
                && response.indexOf(decodeString("")) == -1) {
            throw new IOException((new StringBuffer(decodeString(""))).append(preResp).append("")
                    .toString());
        }
    }

    /**
     * A null key-manager array leaves key selection to the installed providers' defaults.
     */
    private SSLSocketFactory createSslSocketFactory() throws Exception {
        TrustManager trustManagers[] = {
                new SSLTrustManager(this)
        };
        SSLContext sc = SSLContext.getInstance(decodeString(""));
        sc.init(null, trustManagers, new SecureRandom());
        return sc.getSocketFactory();
    }

    /**
     * Static accessors that let other classes in the package reach the handler's private fields.
     */
    static String getErrorLog(SSLTransferHandler sslTransferHandler) {
        return sslTransferHandler.errorLog;
    }

    static void setErrorLog(SSLTransferHandler sslTransferHandler, String s) {
        sslTransferHandler.errorLog = s;
    }

    static boolean isIgnoreCertErrors(SSLTransferHandler sslTransferHandler) {
        return sslTransferHandler.ignoreCertErrors;
    }

    /**
     * XORs each character with one of five fixed values picked by its position mod 5, so applying
     * it twice returns the input. For example, position 7 gives 7 % 5 = 2, so XOR 26. The literal
     * 06 is octal, equal to 6.
     */
    private static String decodeString(String in) {
        char[] out = in.toCharArray();
        int length = out.length;

        for (int i = 0; i < length; i++) {
            switch (i % 5) {
                case 0:
                    out[i] ^= 19;
                    break;
                case 1:
                    out[i] ^= 53;
                    break;
                case 2:
                    out[i] ^= 26;
                    break;
                case 3:
                    out[i] ^= 39;
                    break;
                default:
                    out[i] ^= 06;
                    break;
            }
        }

        return new String(out);
    }
}
