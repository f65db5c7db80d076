/*
 * Checks server certificate chains for an SSLTransferHandler by wrapping the platform's default
 * X509 trust manager, and decides per failure whether the handshake may continue.
 * checkServerTrusted runs the platform check through checkDelegate, which pulls an expiry or
 * not-yet-valid exception out of the cause chain so it can be caught by type. Date failures are
 * accepted or rethrown depending on the handler's ignore flag, while every other failure is
 * rethrown. Each failure path appends a message and a dump of the whole chain to the handler's
 * validation log, which lives on the handler and grows by read-then-write through its static
 * accessors.
 */
package quadazo.transfer.engine;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.Date;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Validates remote server certificates and prepares validation results.
 */
final class CertValidatingTrustManager implements X509TrustManager {
	/**
	 * Owns the validation log and the ignore flag; this class only reads and appends to them
	 * through the handler's static accessors.
	 */
	private SSLTransferHandler handler;
	private X509TrustManager delegate;

	CertValidatingTrustManager(SSLTransferHandler handlerObj)throws KeyStoreException, NoSuchAlgorithmException {
		handler=handlerObj;
		TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		// A null KeyStore makes the factory use the platform's default trust store, so trust
		// decisions match the JVM's usual CA set.
		factory.init((KeyStore)null);
		TrustManager[] trustManagers=factory.getTrustManagers();
		// The cast assumes the first trust manager is an X509TrustManager; if it is not,
		// construction fails with a ClassCastException.
		delegate = (X509TrustManager)trustManagers[0];
	}

	private void logCertChain(X509Certificate[] certs) {
		// appends the details of every certificate in the chain to the validation log
		StringBuffer certLog=new StringBuffer();
		// Writes one block per certificate, labelled by its index in the array starting at 0, with
		// issuer, validity dates, version, subject and the full toString image.
		for (int i=0; i<certs.length; ++i) {
			certLog.append(new StringBuffer("----Validating Certchain Cert number: ").append(i).append(" ----\n").toString());
			String subjectDN = certs[i].getSubjectDN().getName(),
			        issuerDN = certs[i].getIssuerDN().getName();
			Date   certExpiryDate = certs[i].getNotAfter();
			Date   certEffectiveDate = certs[i].getNotBefore();
			int    certVersion = certs[i].getVersion();
			String certImage = certs[i].toString();

			certLog.append(new StringBuffer("IssuerDN ===== ").append(issuerDN).append("\n").toString());
			certLog.append(new StringBuffer("NotAfter ===== ").append(certExpiryDate.toString()).append("\n").toString());
			certLog.append(new StringBuffer("NotBefore ==== ").append(certEffectiveDate.toString()).append("\n").toString());
			certLog.append(new StringBuffer("Version ===== ").append(certVersion).append("\n").toString());
			certLog.append(new StringBuffer("SubjectDN === ").append(subjectDN).append("\n").toString());
			certLog.append(new StringBuffer("StringImageOfCert = ").append(certImage).append("\n").toString());
		}
		// Appends rather than replaces, so the message the caller wrote just before stays above
		// the dump.
		handler.writeValidationLog(handler, handler.readValidationLog(handler)+certLog.toString());
	}

	public X509Certificate[] getAcceptedIssuers() {
		return (delegate.getAcceptedIssuers());
	}

	/**
	 * The body is empty, so any client chain passed here is accepted without a check.
	 */
	public void checkClientTrusted(X509Certificate[] certs, String authType) {
		// no client certs
	}

	/**
	 * Runs the platform check. It reports a date error as a ValidatorException whose causes hold
	 * the certificate's own date exception; that exception is thrown instead.
	 */
	private void checkDelegate(X509Certificate[] certs, String authType) throws CertificateException {
		try {
			delegate.checkServerTrusted(certs, authType);
		}
		catch (CertificateException certificateException) {
			// Walks from the exception itself down through getCause; if a wrapper has a
			// CertificateExpiredException as its cause, that cause is thrown, which lets
			// checkServerTrusted catch it by its own type.
			for (Throwable cause = certificateException; cause != null; cause = cause.getCause()) {
				if (cause instanceof CertificateExpiredException || cause instanceof CertificateNotYetValidException)
					throw (CertificateException) cause;
			}
			// Any other failure is rethrown unchanged and lands in the general catch of
			// checkServerTrusted.
			throw certificateException;
		}
	}

	public void checkServerTrusted(X509Certificate[] certs, String authType) throws CertificateException {
		try {
			checkDelegate(certs, authType);
		}
		catch (CertificateExpiredException certExpiredException) {
			// With the flag set, returning normally accepts the chain despite the date failure and
			// the handshake goes on; only the log records it.
			if (handler.isIgnoreCertErrors(handler)) {
				handler.writeValidationLog(handler, handler.readValidationLog(handler)+"\nIgnoring one of the following expired certificates.\n");
				logCertChain(certs);
				return;
			}
			else {
				handler.writeValidationLog(handler, handler.readValidationLog(handler)+"\nOne of the following certificates is expired.\n");
				logCertChain(certs);
				throw certExpiredException;
			}
		}
		catch (CertificateNotYetValidException certNotValidException) {
			// Same handling as for expiry: the ignore flag decides between returning normally and
			// rethrowing.
			if (handler.isIgnoreCertErrors(handler)) {
				handler.writeValidationLog(handler, handler.readValidationLog(handler)+"\nIgnoring one of the following not yet valid certificates.\n");
				logCertChain(certs);
				return;
			}
			else {
				handler.writeValidationLog(handler, handler.readValidationLog(handler)+"\nOne of the following is not yet valid.\n");
				logCertChain(certs);
				throw certNotValidException;
			}
		}
		catch (CertificateException certificateException) {
			// This catch must follow the two date catches, because both are subclasses of
			// CertificateException and Java rejects a catch made unreachable by an earlier one;
			// failures reaching it are rethrown whatever the ignore flag says.
			handler.writeValidationLog(handler, handler.readValidationLog(handler)+"\nCertificateException: "+certificateException.getMessage()+"\n");
			logCertChain(certs);
			throw certificateException;
		}
	}
}
