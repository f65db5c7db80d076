/*
 * Holds the settings, counters and state for one transfer, and drives a worker thread that calls
 * the subclass's processNext and then sleeps until it is woken. Proxy, timeout, buffer size, error
 * URL and similar settings can only change while the task is idle. Headers queued in that state
 * become name/value pairs when prepare moves the task to ready. Every state change goes through
 * synchronized setState, which notifies all threads waiting on the task's monitor, so awaitReady
 * and awaitWakeup share that one lock. Progress and setting changes are logged through the
 * ImageCache instance chosen by logId.
 */
package quadazo.transfer.connection;

import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import netscape.javascript.JSObject;

import quadazo.transfer.images.ImageCache;

/*
 * Base class for a transfer task that keeps its URLs, headers and state
 * and runs its work on its own worker thread.
 */
public abstract  class TransferTask implements Runnable {
	public static final String BLANK = "";
	/**
	 * Marks a content length that is not known; the constructor and reset start contentLength at
	 * zero, not at this value.
	 */
	public static final long UNKNOWN_LENGTH = -1;
	public static final String CRLF = "\r\n";
	public static final String BOUNDARY_PREFIX = "--------";
	public static final String EMPTY = "";
	private boolean useProxy;
	private URL proxyURL;
	private URL errorURL;
	/**
	 * Maps each header name to a Vector of distinct String values; addHeader fills it and
	 * serializeHeaders reads it.
	 */
	private Hashtable headers;
	/**
	 * Maps each header name to a Vector of values queued while idle, keeping duplicates; prepare
	 * copies them into headerPairs.
	 */
	private Hashtable pendingHeaders;
	private long bytesReceived = 0;
	private boolean urlTransfer;
	private long contentLength;
	
	/**
	 * States run from 0 to 5; change them only through setState so that waiting threads are
	 * notified.
	 */
	public final int STATE_IDLE      = 0;
	public final int STATE_RUNNING   = 1;
	public final int STATE_FAILED    = 2;
	public final int STATE_READY     = 3;
	public final int STATE_PAUSED    = 4;
	public final int STATE_CANCELLED = 5;
	private int state = STATE_IDLE;
	
	private int bufferSize;
	private String currentFile;
	private int fileIndex;
	private long bytesTransferred;
	private String lastError;
	private String finalURL;
	/**
	 * Vector of two-element String arrays, name then value; prepare rebuilds it and reset empties
	 * it.
	 */
	private Vector headerPairs;
	/**
	 * Null when no worker runs; startWorker creates a thread only while this is null, and both
	 * stopWorker and the end of run clear it.
	 */
	protected Thread worker;
	protected String statusMessage;
	private boolean acceptExpiredCertificates;
	protected String action;
	protected String referrer;
	private JSObject scriptObject;
	protected URL documentBase;
	protected boolean finishRequested = false;
	protected boolean aborted = false;
	/**
	 * Once stopWorker sets this, the run loop ends and both awaitWakeup and awaitReady stop
	 * waiting.
	 */
	private boolean stopped = false;
	/**
	 * Lets the worker leave awaitWakeup for one more processNext round; awaitWakeup clears it
	 * again, so each request gives exactly one round.
	 */
	private boolean wakeRequested = false;
	protected Integer logId;
	private int timeout;
	public static boolean globalDebug;
	
	public TransferTask () {
		pendingHeaders = new Hashtable();
		headers = new Hashtable();
		headerPairs = new Vector();
		contentLength = 0;
		currentFile = null;
		bytesTransferred = 0;
		// The default of 2048 lies inside the range that setBufferSize accepts.
		bufferSize = 2048;
	}
	
	public void addHeader (String name, String value) {
		// A null name or value is logged and dropped, so the header maps never hold nulls.
		if (name == null || value == null) {
			logMessage(unscramble(""));
			return;
		}
		
		Hashtable h = getHeaders();
		
		if (! h.containsKey(name)) {
			h.put(name, new Vector());
		}
		
		// Values are compared with equals, so adding the same pair twice keeps one copy; adding
		// Accept a twice leaves a Vector of size one.
		Enumeration e = ((Vector) h.get(name)).elements();
		
		while (e.hasMoreElements()) {
			if (((String) e.nextElement()).equals(value)) {
				return;	// already have it
			}
		}
		
		((Vector) h.get(name)).addElement(value);
		logMessage(unscramble("") + name + unscramble("") + value);
	}
	
	public void queueHeader (String name, String value) {
		// Calls made after the task has left the idle state are dropped without a log entry;
		// unlike addHeader, repeated values are kept.
		if (! isIdle()) {
			return;
		}
		
		if (name == null || value == null) {
			logMessage(unscramble(""));
			return;
		}
		
		Hashtable h = getPendingHeaders();
		
		if (h.containsKey(name)) {
			((Vector) h.get(name)).addElement(value);
		} else {
			h.put(name, new Vector());
			((Vector) h.get(name)).addElement(value);
		}
		
		logMessage(unscramble("") + name + unscramble("") + value);
	}
	
	/**
	 * Every transferred byte also counts as received, so bytesReceived stays at or above
	 * bytesTransferred unless setBytesTransferred sets the latter directly.
	 */
	protected void recordTransferred (long bytes) {
		recordReceived (bytes);
		
		bytesTransferred += bytes;
	}
	
	protected void recordReceived (long bytes) {
		bytesReceived += bytes;
	}
	
	/**
	 * Cancelling works from any state and turns later fail calls into no-ops; awaitReady then
	 * returns false.
	 */
	public void cancel () {
		setState(STATE_CANCELLED);
		logMessage(unscramble(""));
	}
	
	protected void fail (String message) {
		// A cancelled task stays cancelled instead of being reported as failed.
		if (isCancelled()) {
			return;
		}
		
		if (message != null) {
			logMessage (message);
			// records the message; the error URL stays the page to show
			setLastError(message);
		}
		
		// A null message still moves the task to failed and leaves lastError unchanged.
		setState(STATE_FAILED);
	}

	/**
	 * Same transition as resumeOrStart: only paused or idle tasks become ready, and ready,
	 * running, failed or cancelled tasks are left alone.
	 */
	protected void resume() {
		if (getState() == STATE_PAUSED || getState() == STATE_IDLE) {
			setState(STATE_READY);
			logMessage(unscramble(""));
		}
	}
	
	protected void start() {
		setState(STATE_RUNNING);
		logMessage(unscramble(""));
	}
	
	/**
	 * Writes one entry per name/value pair, joining the name and value with BLANK and separating
	 * entries with a fixed separator. Entries come in Hashtable key order, which is not defined,
	 * and the size times 20 capacity is only a starting estimate.
	 */
	protected String serializeHeaders() {
		Hashtable h = getHeaders();
		Enumeration e = h.keys();
		StringBuffer result = new StringBuffer(h.size() * 20);
		boolean first = true;

		while (e.hasMoreElements()) {
			String name = (String) e.nextElement();
			Enumeration e2 = ((Vector) getHeaders().get(name)).elements();
			
			while (e2.hasMoreElements()) {
				if (! first) {
					result.append(unscramble(""));
				} else {
					first = false;
				}
				result.append(name);
				result.append(BLANK);
				result.append((String) e2.nextElement());
			}
		}
		
		return result.toString();
	}
	
	public long getBytesTransferred() {
		return bytesTransferred;
	}
	
	private Hashtable getHeaders() {
		return headers;
	}
/**
 * Returns the currentFile a String
 *
 * @return java.lang.String
 */
public String getCurrentFile() {
	return currentFile;
}
/**
 * Returns the fileIndex an int
 *
 * @return int
 */
public int getFileIndex() {
	return fileIndex;
}
/**
 * Returns the contentLength a long
 *
 * @return long
 */
public long getContentLength() {
	return contentLength;
}
/**
 * Returns the errorURL a URL
 *
 * @return java.net.URL
 */
public URL getErrorURL() {
	return errorURL;
}
/**
 * Returns the bufferSize an int
 *
 * @return int
 */
public int getBufferSize() {
	return bufferSize;
}
/**
 * Returns the finalURL a String
 *
 * @return java.lang.String
 */
public String getFinalURL() {
	return finalURL;
}
/**
 * Returns the acceptExpiredCertificates a boolean
 *
 * @return boolean
 */
public boolean isAcceptExpiredCertificates() {
	return acceptExpiredCertificates;
}

private Hashtable getPendingHeaders() {
	return pendingHeaders;
}
/**
 * Returns the useProxy a boolean
 *
 * @return boolean
 */
public boolean getUseProxy() {
	return useProxy;
}
/**
 * Returns the urlTransfer a boolean
 *
 * @return boolean
 */
public boolean isURLTransfer() {
	return urlTransfer;
}

/**
 * Returns the proxy host while the proxy is used, else null
 *
 * @return String
 */
protected String getProxyHost () {
	if (getUseProxy() && getProxyURL() != null) {
		return getProxyURL().getHost();
	}
	
	return null;
}

/**
 * Returns the proxy port, 80 if the proxy URL gives none, -1 without a proxy URL
 *
 * @return int
 */
protected int getProxyPort () {
	// Unlike getProxyHost, this does not check useProxy, so a stored proxy URL still yields a port
	// when the proxy is off.
	if (getProxyURL() == null) {
		return -1;
	}
	
	int port = getProxyURL().getPort();
	return (port != -1) ? port : 80;
}

/**
 * Returns the proxy URL
 *
 * @return URL
 */
public URL getProxyURL() {
	return proxyURL;
}
/**
 * Returns the timeout an int
 *
 * @return int
 */
public int getTimeout() {
	return timeout;
}
/**
 * Returns the headerPairs a Vector
 *
 * @return java.util.Vector
 */
public Vector getHeaderPairs() {
	return headerPairs;
}
/**
 * Returns the lastError a String
 *
 * @return java.lang.String
 */
public String getLastError() {
	return lastError;
}
/**
 * Returns the state an int
 *
 * @return int
 */
synchronized protected int getState() {
	return state;
}

public long getBytesReceived() {
	return bytesReceived;
}

/**
 * Counts the bytes of the string in Java's modified UTF-8 form: characters 1 to 127 take one byte,
 * those above 2047 take three, and the rest, including char 0, take two. For example, "aé€" gives
 * 1 + 2 + 3 = 6, and each half of a surrogate pair counts 3. A null string throws at s.length().
 */
public int utf8ByteLength(String s) {
      final int max = s.length ();
      int bytes = 0;
      char c;
      final char[] array = s.toCharArray();
      
      for (int i = 0; i < max; i++) {
          c = array[i];

          if (c >= 1 && c <= 127) {
              bytes++;
          } else if (c > 2047) {
              bytes += 3;
          } else {
              bytes += 2;
          }
      }
      
      return bytes;
    }
/**
 * Returns the scriptObject a JSObject
 *
 * @return netscape.javascript.JSObject
 */
protected JSObject getScriptObject() {
	return scriptObject;
}

	/**
	 * Flattens pending headers into one two-element array per value, keeping duplicates; the
	 * pending map is not cleared, so a later prepare yields the same pairs again.
	 */
	protected Vector buildHeaderPairs () {
		Enumeration e = getPendingHeaders().keys();
		Vector result = new Vector();
		
		while (e.hasMoreElements()) {
			String name = (String) e.nextElement();
			Enumeration e2 = ((Vector) getPendingHeaders().get(name)).elements();
			
			while (e2.hasMoreElements()) {
				String[] pair = {name, (String) e2.nextElement()};
				result.addElement(pair);
			}
		}
		
		return result;
	}
	
	protected void incrementFileIndex () {
		this.fileIndex += 1;
	}
	
	/**
	 * Reads the state field without taking the monitor, unlike the other state tests, which go
	 * through synchronized getState.
	 */
	public boolean isStartable () {
		return (state == STATE_READY ||
				state == STATE_PAUSED ||
				state == STATE_IDLE);
	}
	
	public boolean isIdle() {
		return (getState() == STATE_IDLE);
	}
	
	public boolean isCancelled() {
		return (getState() == STATE_CANCELLED);
	}
	
	/**
	 * Returns true after cancel or stopWorker, even if the state field says otherwise.
	 */
	public boolean isStopped() {
		return (isCancelled() || stopped);
	}
	
	public boolean isFailed() {
		return (getState() == STATE_FAILED);
	}
	
	public boolean isReady() {
		return (getState() == STATE_READY);
	}
	
	public boolean isPaused() {
		return (getState() == STATE_PAUSED);
	}
	
	public boolean isRunning() {
		return (getState() == STATE_RUNNING);
	}
	
	/**
	 * Returns true only when the proxy is enabled and the proxy URL's protocol matches one fixed
	 * name; without a proxy it always returns false.
	 */
	protected boolean hasSupportedProtocol() {
		if (getUseProxy()) {
			if (getProxyURL() != null && getProxyURL().getProtocol().equals(unscramble(""))) {
				return true;
			} else {
				return false;
			}
		}
		
		return false;
	}
	
	synchronized private void wakeWaiters() {
		notifyAll();
	}
	
	/**
	 * Only a ready task can be paused.
	 */
	public void pause() {
		if (getState() == STATE_READY ) {
			setState(STATE_PAUSED);
			logMessage(unscramble(""));
		}
	}
	
	public void logBytes (byte[] bytes) {
		ImageCache.getInstance(logId).logBytes(bytes);
	}

	public void logMessage (String message) {
		ImageCache.getInstance(logId).log(message);
	}
	
	public void logException(String message, Exception e) {
		ImageCache.getInstance(logId).logError(message, e);
	}
	
	/**
	 * Clears the counters, file position and header pairs but keeps both header maps and all
	 * settings. wakeRequested is set before setState notifies, so a worker blocked in awaitWakeup
	 * runs one more processNext round.
	 */
	public void reset () {
		currentFile = null;
		fileIndex = 0;
		contentLength = 0;
		bytesReceived = 0;
		bytesTransferred = 0;
		headerPairs = new Vector();
		wakeRequested=true;
		setState(STATE_IDLE);
		logMessage(unscramble(""));
	}
	
	public void resumeOrStart () {
		if (getState() == STATE_PAUSED || getState() == STATE_IDLE) {
			setState(STATE_READY);
			logMessage(unscramble(""));
		}
	}
	
	/**
	 * Because run is final, subclasses supply work only through processNext. Each round is
	 * followed by a wait for reset or stopWorker, and the loop ends once stopped is set.
	 */
	public final void run() {
		while(!stopped) {
			processNext();
			awaitWakeup();
		}
		
		// Clearing the reference lets startWorker create a new thread after the loop ends.
		worker = null;
	}
	
	public void setLogId (Integer id) {
		this.logId = id;
	}
	
	/**
	 * Outside the idle state the action is kept unchanged and only a log entry is written.
	 */
	public void setAction (String action) {
		if (isIdle()) {
			this.action = action;
			logMessage(unscramble(""));
		} else {
			logMessage(unscramble(""));
		}
	}

	protected void setBytesTransferred (long bytes) {
		this.bytesTransferred = bytes;
	}
	
	protected void setCurrentFile (String currentFile) {
		this.currentFile = currentFile;
	}
	
	protected void setFileIndex (int fileIndex) {
		this.fileIndex = fileIndex;
	}
	
	protected void setContentLength (long contentLength) {
		this.contentLength = contentLength;
	}
	
	public void setDocumentBase(URL documentBase) {
		this.documentBase = documentBase;
	}

	/**
	 * Returns false and keeps the old URL when the task is not idle, so callers can tell whether
	 * the change took effect.
	 */
	public boolean setErrorURL (URL errorURL) {
		if (! isIdle()) {
			logMessage(unscramble(""));
			return false;
		} else {
			this.errorURL = errorURL;
			logMessage(unscramble("") + errorURL);
			return true;
		}
	}
	
	public void setBufferSize (int bufferSize) {
		if (! isIdle()) {
			return;
		}
	
		// Accepts only 1009 to 1048575 bytes: 1008 or 1048576 is logged and ignored, while 4096 is
		// kept. Calls made when not idle return before this check.
		if (bufferSize <= 1008 || bufferSize >= 1048576) {
			logMessage(unscramble(""));
		} else {
			this.bufferSize = bufferSize;
			logMessage(unscramble("") + bufferSize);
		}
	}
	
	/**
	 * Sets the finalURL a String
	 * @param finalURL The finalURL to set
	 */
	public boolean setFinalURL(String finalURL) {
		if (! isIdle()) {
			logMessage(unscramble(""));
			return false;
		} else {
			this.finalURL = finalURL;
			logMessage(unscramble("") + finalURL);
			return true;
		}
	}
	
	/**
	 * Sets the urlTransfer a boolean
	 * @param urlTransfer The urlTransfer a boolean to set
	 */
	public void setURLTransfer(boolean urlTransfer) {
		this.urlTransfer = urlTransfer;
		logMessage(urlTransfer ? unscramble("") : unscramble("")); 
	}
	
	/**
	 * Sets the useProxy a boolean
	 * @param useProxy The useProxy to set
	 */
	public void setUseProxy(boolean useProxy) {
		this.useProxy = useProxy;
		logMessage(useProxy ? unscramble("") : unscramble(""));
	}

	public void markFinishRequested () {
		this.finishRequested = true;
	}

	public void setAborted (boolean aborted) {
		this.aborted = aborted;
	}
	
	/**
	 * Outside the idle state the call is ignored with no log entry and no result, unlike
	 * setErrorURL.
	 */
	public void setProxyURL(URL proxyURL) {
		if (isIdle()) {
			this.proxyURL = proxyURL;
			logMessage(unscramble("") + proxyURL);
		}
	}
	
	/**
	 * The value is stored as given with no range check, so zero and negative values are accepted.
	 */
	public boolean setTimeout(int timeout) {
		if (! isIdle()) {
			logMessage(unscramble(""));
			return false;
		} else {
			this.timeout = timeout;
			logMessage(unscramble("") + timeout + unscramble(""));
			return true;
		}
	}

	public boolean setAcceptExpiredCertificates (boolean acceptExpiredCertificates) {
		if (! isIdle()) {
			logMessage(unscramble(""));
			return false;
		} else {
			this.acceptExpiredCertificates = acceptExpiredCertificates;
			logMessage(unscramble("") + acceptExpiredCertificates);
			return true;
		}
	}
	
	/**
	 * A null value clears the stored error without logging anything.
	 */
	protected void setLastError(String lastError) {
		this.lastError = lastError;
		
		if (lastError != null) {
			logMessage (unscramble(""));
			logMessage (lastError);
		}
	}
	
	/**
	 * Notifying under the same monitor wakes both awaitReady, which rechecks isInProgress, and
	 * awaitWakeup, which rechecks stopped and wakeRequested and so keeps sleeping on a plain state
	 * change.
	 */
	synchronized protected void setState (int state) {
		this.state = state;
		wakeWaiters();
	}
	
	public void setReferrer (String referrer) {
		this.referrer = referrer;
	}	

	public void setScriptObject (JSObject scriptObject) {
		if (! isIdle()) {
			return;
		} else {
			this.scriptObject = scriptObject;
			logMessage (unscramble(""));
		}
	}
	
	/**
	 * Idle, running and paused count as in progress; ready, failed, cancelled or a stopped worker
	 * ends awaitReady's wait.
	 */
	protected boolean isInProgress () {
		return !(	(state == STATE_READY	 ) ||
							(state == STATE_FAILED ) ||
				
							(state == STATE_CANCELLED) ||
							(stopped) );
	}
	
	/**
	 * Only idle or paused tasks are prepared; headerPairs is built before setState, so any thread
	 * woken by the transition sees the new pairs.
	 */
	public synchronized void prepare () {
		if (getState() == STATE_IDLE || getState() == STATE_PAUSED) {
			headerPairs = buildHeaderPairs();
			setState(STATE_READY);
			logMessage(unscramble(""));
		}
	}
	
	/**
	 * A second call while a thread exists does nothing; the flags are reset first so the new
	 * thread does not see an earlier stop.
	 */
	synchronized public void  startWorker () {
		if (worker == null) {
			stopped = false;
			wakeRequested = false;
			worker = new Thread(this);
			worker.start();
		}
	}
	
	/**
	 * The flags are set before waiting, so the worker, once it gets the monitor, leaves
	 * awaitWakeup and ends run. wait(200) releases the monitor for at most 200 ms, and the final
	 * notifyAll wakes any awaitReady callers, which return because stopped ends isInProgress.
	 */
	synchronized public void  stopWorker () {
		stopped = true;
		wakeRequested=true;
		scriptObject = null;
		
		if (worker != null) {
			worker = null;
			
			try {
				wait(200);
			} catch (Exception e) {
			}
			
			wakeWaiters();
		}
	}
	
	protected abstract void processNext();
	
	/*
	 * Reads header name/value pairs from the script object and adds them.
	 */
	protected boolean loadScriptHeaders () {
		// The header text comes either from a member of a script object member or from a script
		// evaluation, chosen by whether that member is set and by Flags.mode.
		int mode = Flags.mode;
		String headers = null;

		try {
			// A null scriptObject, as after stopWorker, throws here; the exception is caught and
			// logged below, headers stays null, and the method returns false.
			JSObject document = (JSObject) scriptObject.getMember(unscramble(""));
			headers = (String) document.getMember(unscramble(""));

			if (headers != null) {
				logMessage(unscramble(""));

				if (mode != 0) {
					headers = (String) scriptObject.eval(unscramble(""));
				}
			} else {
				headers = (String) scriptObject.eval(unscramble(""));
			}
		} catch (Exception e) {
			logException(unscramble(""), e);
		}
		
    if (headers == null) {
    	return false;
    }
    
		// Tokens are split on whitespace, and each is cut at the index found in it into a name and
		// a value for addHeader. In mode 0 the method returns true once the tokens run out.
		StringTokenizer st = new StringTokenizer(headers);
		String token;
		boolean checkTokens = (mode == 0);
		
		nextToken:
		while (true) {
			if (checkTokens) {
				boolean more = st.hasMoreTokens();

				while (!more) {
					more = true;

					if (mode == 0) {
						return more;
					}
				}

				checkTokens = false;
				continue;
			}

			token = st.nextToken();
			int index = token.indexOf("");
			int found = index;
			
			while (found != -1) {
				String name = token.substring(0, index);
				found = st.hasMoreTokens() ? 1 : 0;

				if (mode == 0) {
					String value;

					// every token but the last carries one trailing character
					if (found != 0) {
						value = token.substring(index + 1, token.length() - 1);

						if (mode != 0) {
							value = token.substring(index + 1, token.length());
						}
					} else {
						value = token.substring(index + 1, token.length());
					}

					addHeader(name, value);
					checkTokens = true;
					continue nextToken;
				}
			}

			checkTokens = true;
		}
	}

	/**
	 * Rejects only one combination: proxy enabled with no proxy URL. The status text for that case
	 * is looked up through ImageCache.
	 */
	protected boolean validateUrl () {
		if (getUseProxy() && getProxyURL() == null) {
			statusMessage = ImageCache.getInstance(logId).getString(unscramble(""));
			return false;
		}

		return true;
	}
		
	/**
	 * The loop guards against spurious wakeups and against setState notifications, which change
	 * neither flag. Clearing wakeRequested on exit means each reset or stopWorker request releases
	 * exactly one round.
	 */
	synchronized protected void awaitWakeup () {
		while (!stopped && !wakeRequested) {
			try {
				wait();
			} catch(InterruptedException ig) {
			}
		}
		
		wakeRequested = false;
	}

	/**
	 * Interrupts are logged and the wait resumes, so only a state change or a stop ends it. The
	 * result is true only for ready; a stop returns true only if the state is still ready.
	 */
	synchronized public boolean awaitReady() {
		while (isInProgress()) {
			try {
				wait();
			} catch (InterruptedException e) {
				logException(unscramble(""), e);
			}
		}

		if (getState() == STATE_READY) {
			return true;
		} else {
			return false;
		}
	}

	/*
	 * Decodes an obfuscated string
	 */
	private static String unscramble (String word) {
		// Each character is XORed with one of five fixed key characters picked by position modulo
		// 5, so applying the method twice gives back the input; position 7, for instance, uses key
		// index 2.
		char bytes[] = word.toCharArray();
		int itr = 0;
		int keyIndex;
		int maxItr = bytes.length;
		char key;
		
		while ((itr < maxItr)) {
			keyIndex = itr % 5;
			
			switch (keyIndex) {
				case 0:
					key = 'R';
					break;
					
				case 1:
					key = 'w';
					break;
					
				case 2:
					key = 'Y';
					break;
					
				case 3:
					key = 'S';
					break;

				default:
					key = 'n';
			}
			
			bytes[itr] = (char) (bytes[itr] ^ key);
			itr++;
		}
		
		return new String(bytes);
	}
}
