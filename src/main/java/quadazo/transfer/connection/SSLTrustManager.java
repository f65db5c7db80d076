package quadazo.transfer.connection;

import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.Date;

import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Trust manager for SSL/TLS connections that delegates to the
 * JVM default trust store but provides richer diagnostic
 * information when server certificates cannot be verified.
 */
class SSLTrustManager implements X509TrustManager {

	final SSLTransferHandler handler;
	X509TrustManager defaultManager;

	/**
	 * Initializes the delegate trust manager from the default
	 * trust anchors.
	 *
	 * @param handler_  the SSL transfer handler for logging
	 */
	SSLTrustManager(SSLTransferHandler handler_) throws Exception {
		// A null KeyStore initializes the factory from the JVM's default trust store. Its first
		// manager is assumed to be an X509TrustManager.
		handler = handler_;
		TrustManagerFactory trustManagerFactory = TrustManagerFactory
				.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		trustManagerFactory.init((KeyStore) null);
		defaultManager = (X509TrustManager) trustManagerFactory
				.getTrustManagers()[0];
	}

	/**
	 * Appends detailed information about each certificate in the
	 * chain to the handler's error log for diagnostic purposes.
	 *
	 * @param chain  the certificate chain to log
	 */
	private void logCertificates(X509Certificate[] chain) {
		int guard = UploadJob.guard;
		StringBuffer certs = new StringBuffer();
		int cnt = 0;
		int stage = guard != 0 ? 0 : 1;
		while (true) {
			if (stage != 0) {
				if (cnt < chain.length) {
					stage = 0;
					continue;
				}
				SSLTransferHandler.setErrorLog(handler,
						SSLTransferHandler.getErrorLog(handler) + certs.toString());
				if (guard == 0)
					break;
			} else
				certs.append(new StringBuffer(decodeText(""))
						.append(cnt).append(decodeText("")).append("\n").toString());
			String subjName = chain[cnt].getSubjectDN().getName();
			String issuerName = chain[cnt].getIssuerDN().getName();
			Date notAfter = chain[cnt].getNotAfter();
			Date notBefore = chain[cnt].getNotBefore();
			int ver = chain[cnt].getVersion();
			String certStr = chain[cnt].toString();

			certs.append(new StringBuffer(decodeText("")).append(issuerName).append("\n")
					.toString());
			certs.append(new StringBuffer(decodeText("")).append(notAfter.toString()).append("\n")
					.toString());
			certs.append(new StringBuffer(decodeText("")).append(notBefore.toString()).append("\n")
					.toString());
			certs.append(new StringBuffer(decodeText("")).append(ver).append("\n")
					.toString());
			certs.append(new StringBuffer(decodeText("")).append(subjName).append("\n")
					.toString());
			certs.append(new StringBuffer(decodeText(""))
					.append(certStr).append("\n").toString());
			cnt++;
			stage = 1;
		}
	}

	/**
	 * Returns the accepted certificate issuers from the default
	 * trust manager.
	 *
	 * @return  array of trusted CA certificates
	 */
	public X509Certificate[] getAcceptedIssuers() {
		return defaultManager.getAcceptedIssuers();
	}

	/**
	 * Validates client certificates against the default trust store.
	 *
	 * @param chain     the client certificate chain
	 * @param authType  the authentication type description
	 * @exception CertificateException  if the chain cannot be trusted
	 */
	public void checkClientTrusted(X509Certificate[] chain, String authType)
			throws CertificateException {
		// Client chains are checked by the default manager alone, without logging.
		defaultManager.checkClientTrusted(chain, authType);
	}

	/**
	 * Validates the server certificate chain against the default
	 * trust store, logging diagnostic information on failure.
	 * Expired or not yet valid certificates are accepted when the
	 * handler allows it.
	 *
	 * @param chain     the server certificate chain
	 * @param authType  the authentication type description
	 * @exception CertificateException  if the chain cannot be trusted
	 */
	public void checkServerTrusted(X509Certificate[] chain, String authType)
			throws CertificateException {
		int guard = UploadJob.guard;
		try {
			defaultManager.checkServerTrusted(chain, authType);
			return;
		} catch (CertificateExpiredException certExpired) {
			if (SSLTransferHandler.isIgnoreCertErrors(handler)) {
				SSLTransferHandler.setErrorLog(handler,
						SSLTransferHandler.getErrorLog(handler) + decodeText(""));
				logCertificates(chain);
				if (guard == 0)
					return;
			}
			SSLTransferHandler.setErrorLog(handler,
					SSLTransferHandler.getErrorLog(handler) + decodeText(""));
			logCertificates(chain);
			throw certExpired;
		} catch (CertificateNotYetValidException certNotYetValid) {
			if (SSLTransferHandler.isIgnoreCertErrors(handler)) {
				SSLTransferHandler.setErrorLog(handler,
						SSLTransferHandler.getErrorLog(handler) + decodeText(""));
				logCertificates(chain);
				if (guard == 0)
					return;
			}
			SSLTransferHandler.setErrorLog(handler,
					SSLTransferHandler.getErrorLog(handler) + decodeText(""));
			logCertificates(chain);
			throw certNotYetValid;
		} catch (CertificateException certEx) {
			SSLTransferHandler.setErrorLog(handler,
					SSLTransferHandler.getErrorLog(handler) + decodeText("")
							+ certEx.getMessage() + "\n");
			logCertificates(chain);
			throw certEx;
		}
	}

	/**
	 * Same XOR scheme as the handler, with its own five-position key.
	 */
	private static String decodeText(String text) {
		char[] chars = text.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			char cypher;
			switch (i % 5) {
			case 0:
				cypher = 'P';
				break;
			case 1:
				cypher = 8;
				break;
			case 2:
				cypher = 'y';
				break;
			case 3:
				cypher = '@';
				break;
			default:
				cypher = '|';
				break;
			}
			chars[i] = (char) (chars[i] ^ cypher);
		}
		return new String(chars);
	}
}
