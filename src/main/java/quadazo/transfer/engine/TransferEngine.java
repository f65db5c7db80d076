package quadazo.transfer.engine;

import java.net.URL;
import java.util.Vector;

import netscape.javascript.JSObject;
import quadazo.transfer.util.AppResources;

/**
 * Keeps the settings of a transfer, its state and its progress, and runs the transfer itself on
 * its own worker thread.
 */
public abstract class TransferEngine implements Runnable {

	/**
	 * run moves RUNNING or PAUSED to DONE, cancel moves them to CANCELLED, and abort sets IDLE
	 * from any state.
	 */
	static final int STATE_IDLE = 0;
	static final int STATE_RUNNING = 1;
	static final int STATE_DONE = 2;
	static final int STATE_PAUSED = 4;
	static final int STATE_CANCELLED = 5;
	private int state = STATE_IDLE;

	private Thread worker;
	private boolean stopped = false;
	private boolean successful = false;
	private String errorMessage;

	/**
	 * Id of the applet instance, the key of its AppResources.
	 */
	Integer instanceId;
	String userAgent;
	String authorization;
	private boolean authorized;
	boolean authRequested;
	boolean altAuthRequested;
	private boolean java2;
	private boolean macOS;
	private JSObject window;
	protected URL documentBase;
	private Vector cookies = new Vector();
	private Vector headers = new Vector();
	private int timeout;
	/**
	 * The same size serves as the socket receive buffer and as the file read buffer.
	 */
	private int bufferSize = 2048;
	private boolean ignoreCertErrors;
	private boolean urlTransfer;
	private URL proxyURL;
	private boolean useProxy;
	private URL errorURL;
	private String finalURL;

	private int fileIndex;
	private String destinationName;
	private long contentLength;
	private long bytesTransferred;
	private long totalBytesTransferred;

	/**
	 * Runs one transfer of the current files.
	 */
	protected abstract void transferFiles() throws Exception;

	public void setInstanceId(Integer id) {
		instanceId = id;
	}

	public void enableJava2() {
		java2 = true;
	}

	public void setWindow(JSObject window) {
		this.window = window;
	}

	public void setDocumentBase(URL documentBase) {
		this.documentBase = documentBase;
	}

	public void setMacOS(boolean macOS) {
		this.macOS = macOS;
	}

	public void setUserAgent(String userAgent) {
		this.userAgent = userAgent;
	}

	public void setAuthorization(String authorization) {
		this.authorization = authorization;
	}

	public void addCookie(String name, String value) {
		// No encoding is applied; the name and value go into the Cookie header as given.
		cookies.addElement(name + "=" + value);
	}

	/**
	 * The cookies joined as a Cookie header value, or "" when there are none.
	 */
	String getCookies() {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < cookies.size(); i++) {
			// For example, cookies a=1 and b=2 give "a=1; b=2".
			sb.append(i == 0 ? "" : "; ").append(cookies.elementAt(i));
		}
		return sb.toString();
	}

	public void addHeader(String name, String value) {
		headers.addElement(new String[] {name, value});
	}

	/**
	 * Extra request headers, each a {name, value} array.
	 */
	Vector getHeaders() {
		return headers;
	}

	public void setReadTimeout(int timeout) {
		this.timeout = timeout;
	}

	int getTimeout() {
		return timeout;
	}

	public void setFileBufferSize(int bufferSize) {
		this.bufferSize = bufferSize;
	}

	int getBufferSize() {
		return bufferSize;
	}

	public int getBlockSize() {
		return bufferSize;
	}

	public void setAcceptExpiredCertificates(boolean accept) {
		ignoreCertErrors = accept;
	}

	boolean isIgnoreCertErrors() {
		return ignoreCertErrors;
	}

	public void setURLTransfer(boolean urlTransfer) {
		this.urlTransfer = urlTransfer;
	}

	public boolean isURLTransfer() {
		return urlTransfer;
	}

	public void setProxyURL(URL proxyURL) {
		this.proxyURL = proxyURL;
	}

	public void setUseProxy(boolean useProxy) {
		this.useProxy = useProxy;
	}

	public boolean getUseProxy() {
		return useProxy;
	}

	boolean isProxyUsed() {
		// Both the flag and a URL are needed; with only one, requests go direct.
		return useProxy && proxyURL != null;
	}

	String getProxyHost() {
		return proxyURL.getHost();
	}

	int getProxyPort() {
		// Returns -1 when the proxy URL has no port, and HttpTransfer then uses 80.
		return proxyURL.getPort();
	}

	void setAuthorized(boolean authorized) {
		this.authorized = authorized;
	}

	/**
	 * Sends the user information of the URL as basic authorization.
	 */
	void prepareAuth(URL url) {
		if (url.getUserInfo() != null) {
			// For example, user info "user:pw" gives "Basic dXNlcjpwdw==". getBytes uses the
			// platform default charset.
			authorization = "Basic " + java.util.Base64.getEncoder().encodeToString(url.getUserInfo().getBytes());
			setAuthorized(true);
		}
	}

	/**
	 * Sends the user information of the proxy URL as basic authorization.
	 */
	void prepareAltAuth(URL url) {
		if (proxyURL != null) {
			// The proxy's user info is used, and the url argument is not read.
			prepareAuth(proxyURL);
		}
	}

	public synchronized boolean setErrorURL(URL errorURL) {
		// Only IDLE accepts a change. DONE and CANCELLED also refuse until abort returns the
		// engine to idle.
		if (!isIdle()) {
			return false;
		}
		this.errorURL = errorURL;
		return true;
	}

	public URL getErrorURL() {
		return errorURL;
	}

	public synchronized boolean setFinalURL(String finalURL) {
		if (!isIdle()) {
			return false;
		}
		this.finalURL = finalURL;
		return true;
	}

	public String getFinalURL() {
		return finalURL;
	}

	// Progress

	void setFileIndex(int fileIndex) {
		this.fileIndex = fileIndex;
	}

	/**
	 * Moves to the next file; its index is 1-based.
	 */
	void beginFile() {
		fileIndex++;
	}

	public int getFileIndex() {
		return fileIndex;
	}

	void setCurrentFile(String destinationName) {
		this.destinationName = destinationName;
	}

	public String getDestinationName() {
		return destinationName;
	}

	void setContentLength(long contentLength) {
		this.contentLength = contentLength;
	}

	long getContentLength() {
		return contentLength;
	}

	public long getFileSize() {
		return contentLength;
	}

	void setBytesTransferred(long bytes) {
		bytesTransferred = bytes;
	}

	/**
	 * The per-file count is reset by setBytesTransferred for each file. The total is reset only by
	 * beginTransfer.
	 */
	void addBytesTransferred(int bytes) {
		bytesTransferred += bytes;
		totalBytesTransferred += bytes;
	}

	public long getBytesTransferred() {
		return bytesTransferred;
	}

	public long getTotalBytesTransferred() {
		return totalBytesTransferred;
	}

	// State

	private synchronized int getState() {
		return state;
	}

	private synchronized void setState(int state) {
		this.state = state;
		// notifyAll wakes both awaitRun and checkCompleted so they re-read the state.
		notifyAll();
	}

	public boolean isIdle() {
		return getState() == STATE_IDLE;
	}

	public boolean isReadyToTransfer() {
		return isIdle();
	}

	/**
	 * True when a run has nothing to report: it was cancelled, or aborted back to idle.
	 */
	public boolean isReady() {
		return getState() == STATE_IDLE || getState() == STATE_CANCELLED;
	}

	/**
	 * A paused run is still transferring for the progress window, which keeps polling, but not for
	 * the worker, which stops reading until it is resumed.
	 */
	public boolean isTransferring() {
		return getState() == STATE_RUNNING
			|| (getState() == STATE_PAUSED && Thread.currentThread() != worker);
	}

	boolean isWaiting() {
		return getState() == STATE_PAUSED;
	}

	boolean isCancelled() {
		return getState() == STATE_CANCELLED;
	}

	/**
	 * True when the worker is stopped or the run was aborted back to idle.
	 */
	boolean isStopped() {
		return stopped || isIdle();
	}

	public boolean isTransferSuccessful() {
		return successful;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	/**
	 * Waits while the run is paused, then tells whether it is still going.
	 */
	synchronized boolean checkCompleted() {
		// InterruptedException is ignored and the wait repeats, so only resume, cancel, abort or
		// stop ends it.
		while (state == STATE_PAUSED && !stopped) {
			try {
				wait();
			} catch (InterruptedException e) {
			}
		}
		// False after cancel, abort or DONE, and true only while the run is still RUNNING.
		return state == STATE_RUNNING;
	}

	void transferFinished() {
		successful = true;
	}

	/**
	 * Starts a run; the engine is transferring when this returns.
	 */
	public synchronized void beginTransfer() {
		// In any other state this does nothing, so after DONE or CANCELLED, abort must return the
		// engine to idle first.
		if (state == STATE_IDLE) {
			successful = false;
			errorMessage = null;
			fileIndex = 0;
			contentLength = 0;
			bytesTransferred = 0;
			totalBytesTransferred = 0;
			setState(STATE_RUNNING);
		}
	}

	public synchronized void pause() {
		if (state == STATE_RUNNING) {
			setState(STATE_PAUSED);
		}
	}

	public synchronized void resume() {
		if (state == STATE_PAUSED) {
			setState(STATE_RUNNING);
		}
	}

	public synchronized void cancel() {
		if (state == STATE_RUNNING || state == STATE_PAUSED) {
			setState(STATE_CANCELLED);
		}
	}

	/**
	 * Ends the run, if any, and goes back to idle.
	 */
	public void abort() {
		// Unlike cancel, this is not guarded by the current state.
		setState(STATE_IDLE);
	}

	/**
	 * Starts the worker thread.
	 */
	public synchronized void start() {
		stopped = false;
		// There is at most one worker. While one exists, start only clears stopped.
		if (worker == null) {
			worker = new Thread(this);
			worker.start();
		}
	}

	/**
	 * Stops the worker thread.
	 */
	public synchronized void stop() {
		stopped = true;
		notifyAll();
	}

	private synchronized boolean awaitRun() {
		while (!stopped && state != STATE_RUNNING) {
			try {
				wait();
			} catch (InterruptedException e) {
			}
		}
		return !stopped;
	}

	public final void run() {
		while (awaitRun()) {
			try {
				transferFiles();
			} catch (Throwable t) {
				// Errors are wrapped so that logError always gets an Exception.
				logError("Transfer failed: ", t instanceof Exception ? (Exception) t : new Exception(t));
				errorMessage = t.getMessage() != null ? t.getMessage() : t.toString();
			}
			synchronized (this) {
				// A cancelled or aborted run keeps its state instead of becoming DONE.
				if (state == STATE_RUNNING || state == STATE_PAUSED) {
					setState(STATE_DONE);
				}
			}
		}
		synchronized (this) {
			// Cleared so that a later start creates a new worker.
			worker = null;
		}
	}

	void log(String message) {
		AppResources.getInstance(instanceId).log(message);
	}

	void logError(String message, Exception e) {
		AppResources.getInstance(instanceId).logError(message, e);
	}
}
