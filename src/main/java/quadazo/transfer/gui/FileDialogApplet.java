/*
 * Applet base class that checks it can reach the local file system and, when it can, loads page,
 * parameter, header, proxy and URL settings into a shared TransferTask and then builds a file
 * dialog. When that check fails, init instead redirects the page or shows a status message, and
 * the applet stays uninitialized. Subclasses supply the selected files, startTransfer and
 * createDialog. start and stop run and halt the task's worker, and transferId keys the ImageCache
 * instance used for logging, images, strings and the license check until destroy releases it.
 * initState moves from -1 to 0 at the end of init, and to 1 only through setInitialized.
 */
package quadazo.transfer.gui;

import java.applet.Applet;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Image;
import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import netscape.javascript.JSObject;
import netscape.security.PrivilegeManager;
import quadazo.transfer.connection.TransferTask;
import quadazo.transfer.images.ImageCache;
import quadazo.transfer.images.ProxyResolver;

/**
 * Java applet class with the most common methods for resolving the host URL settings and displaying a FileDialog object.
 */
public abstract class FileDialogApplet extends Applet
{
	/**
	 * Filter strings collected from numbered applet parameters by readParameters, kept in
	 * parameter order and handed out live by getFilters.
	 */
	private Vector		filters;
	private String		label;
	private String		directory;
	/**
	 * Assigned only by the one-argument constructor; most methods reach it through getTransfer
	 * without a null check, stop being the exception.
	 */
	private TransferTask transfer;

	// read from parameters
	private boolean			 allowedToShowFiles;
	private boolean			 allowedToShowTransferStatus;
	private boolean			 allowedToRemoveFiles;
	/**
	 * Maps each lower-cased extension token to the Image loaded for its icon parameter; a later
	 * parameter naming the same extension replaces the earlier image.
	 */
	private Hashtable		 fileIcons;
	private boolean			 showTransferButton;

	/**
	 * -1 means not initialized (constructor, destroy, setInitialized(false)), 0 means init
	 * finished its privileged path (isPendingInit), 1 means a subclass called setInitialized(true)
	 * (isInitialized).
	 */
	private int				 initState		= -1;
	private boolean			 destroyed;

	/**
	 * Built at most once, in init: a class loaded by name in local mode, otherwise a FileBrowser.
	 */
	protected FileDialog fileDialog;
	private boolean				allowedToSelectDirectories;
	private boolean				singleFileSelect;

	/**
	 * Read in init only when privileges are missing, then overwritten by applyUrls even when that
	 * parameter is absent.
	 */
	private URL				 redirectUrl;

	/**
	 * Browser window width and height from two script evaluations; refreshed by start outside
	 * local mode.
	 */
	protected Dimension		 size;
	/**
	 * Cached script window: initBrowserState sets it directly, getWindow fills it lazily, and stop
	 * clears it so it is fetched again after a restart.
	 */
	private JSObject		 window;
	private boolean			 allowedToShowCompleteDialog;

	/**
	 * Set in init when a system property fails a prefix test; it selects the privilege check, the
	 * dialog class, the referrer source and the proxy discovery branch.
	 */
	protected boolean		 localMode = false;

	/**
	 * Boxed hashCode of this applet, used as the ImageCache key and given to the task as its log
	 * id.
	 */
	protected Integer		 transferId;
	/**
	 * Cleared when initBrowserState cannot use the script window; license verification then
	 * receives null.
	 */
	protected boolean		 jsAvailable = true;
	/**
	 * Script function invoked by invokeCallback; null disables the callback.
	 */
	private String			 callbackFunction = null;
	protected String		 defaultText = xorString(""); 

	// cached classes looked up by name for reflective calls
	static Class			 urlClass;
	static Class			 stringClass;
	static Class			 componentClass;

	// opaque flag read along the code paths; it stays false, which lets them run
	public static boolean	 initFlag;

	public FileDialogApplet()
	{
		transferId = new Integer(hashCode());
		allowedToShowFiles = false;
		allowedToRemoveFiles = true;
		filters = new Vector();
		fileIcons = new Hashtable();
		directory = "";
		fileDialog = null;
		initState = -1;
		destroyed = false;
		redirectUrl = null;
	}

	/**
	 * Gives the task this applet's transferId as its log id before storing it, so both use the
	 * same id.
	 */
	public FileDialogApplet(TransferTask transfer)
	{
		this();
		transfer.setLogId(transferId);
		this.transfer = transfer;
	}

	/**
	 * Marks the applet destroyed and uninitialized, then disposes the dialog. The log call comes
	 * before ImageCache.release because logMessage goes through that same cache entry.
	 */
	public void destroy()
	{
		logMessage(xorString(""));
		destroyed = true;
		initState = -1;
		if (fileDialog != null)
			fileDialog.dispose();
		ImageCache.release(transferId);
		super.destroy();
	}
	
	Integer getTransferId()
	{
		return transferId;
	}

	// methods supported by the applet
	public String getDirectory()
	{
		return directory;
	}
	
	/**
	 * Null when the task holds no error URL, otherwise the URL's string form.
	 */
	public String getErrorURL()
	{
		if (getTransfer().getErrorURL() != null)
			return getTransfer().getErrorURL().toString();
		return null;
	}
	
	public java.util.Hashtable getFileIcons()
	{
		return fileIcons;
	}

	public java.util.Vector getFilters()
	{
		return filters;
	}
	
	public String getFinalURL()
	{
		if (getTransfer().getFinalURL() != null)
			return getTransfer().getFinalURL();
		return null;
	}
	
	public boolean getIsAllowedToRemoveFiles()
	{
		return allowedToRemoveFiles;
	}

	public boolean getIsAllowedToSelectDirectories()
	{
		return allowedToSelectDirectories;
	}

	public boolean getIsAllowedToShowCompleteDialog()
	{
		return allowedToShowCompleteDialog;
	}

	public boolean getIsAllowedToShowFiles()
	{
		return allowedToShowFiles;
	}

	public boolean getIsAllowedToShowTransferStatus()
	{
		return allowedToShowTransferStatus;
	}

	public boolean getIsURLTransfer()
	{
		return getTransfer().isURLTransfer();
	}
	
	protected quadazo.transfer.connection.TransferTask getTransfer()
	{
		return transfer;
	}

	/**
	 * One row of name, type and default strings, in the form Applet.getParameterInfo defines.
	 */
	public String[][] getParameterInfo()
	{
		// List the parameters. Developers can check this to see which parameters are supported
		// as well their type and default values.
		String[][] pinfo = {
			{ xorString(""), xorString(""), xorString("") }
		};

		return pinfo;
	}

	/**
	 * Loads a class by name, calls a no-argument static method on it, and asks the resulting
	 * object for proxy data for getRequestUrl(). A reported host plus port becomes the task's
	 * proxy. It returns false only if a step throws, so a missing object or host still counts as
	 * success and resolveTargetUrl then skips parseSystemProperty.
	 */
	private boolean loadFromPlugin()
	{
		boolean retval = true;
		try
		{
			Object url = Class.forName(xorString("")).getMethod(xorString(""), null).invoke(null, null);
			if (url != null)
			{
				logMessage(xorString(""));
				Class c = url.getClass();
				Object lurl = c.getMethod(xorString(""), urlClass != null ? urlClass : (urlClass = findClass(xorString("")))).invoke(url, getRequestUrl());
				if (lurl != null)
				{
					String host = (String) lurl.getClass().getMethod(xorString(""), null).invoke(lurl, null);
					if (host != null)
					{
						int port = ((Integer) lurl.getClass().getMethod(xorString(""), null).invoke(lurl, null)).intValue();
						getTransfer().setProxyURL(new URL(xorString("")+host+""+port));
						getTransfer().setUseProxy(true);
					}
				}
			}
		}
		catch (Throwable ex)
		{
			logMessage(xorString(""));
			retval = false;
		}
		return retval;
	}

	/**
	 * Calls a static method of a class loaded by name with getRequestUrl(). The first non-null
	 * array element whose boolean probe is false supplies host and port for the proxy. If none
	 * qualifies and a system property matches a value ignoring case, the task switches to URL
	 * transfer instead. It returns false only when something throws.
	 */
	private boolean loadFromResults()
	{
		boolean retval = true;
		try
		{
			logMessage(xorString(""));
			Class c = Class.forName(xorString(""));
			Object urls = c.getMethod(xorString(""), urlClass != null ? urlClass : (urlClass = findClass(xorString("")))).invoke(c, getRequestUrl());
			boolean found = false;
			if ((urls != null) && urls.getClass().isArray())
			{
				Object lurl = null;
				Object urlarray[] = (Object[]) urls;
				for (int i = 0; i < urlarray.length; i++)
				{
					// Null elements and elements whose boolean probe returns true are skipped, and
					// the loop keeps scanning.
					if (urlarray[i] == null || ((Boolean) urlarray[i].getClass().getMethod(xorString(""), null).invoke(urlarray[i], null)).booleanValue())
					{
						continue;
					}
					String host = (String) urlarray[i].getClass().getMethod(xorString(""), null).invoke(urlarray[i], null);
					int port = ((Integer) urlarray[i].getClass().getMethod(xorString(""), null).invoke(urlarray[i], null)).intValue();
					getTransfer().setProxyURL(new URL(xorString("")+host+""+port));
					getTransfer().setUseProxy(true);
					found = true;
					break;
				}
			}
			if (!found)
			{
				String debugOutput = System.getProperty(xorString(""));
				if (debugOutput != null && debugOutput.equalsIgnoreCase(xorString("")))
				{
					logMessage(xorString(""));
					getTransfer().setURLTransfer(true);
				}
			}
		}
		catch (Throwable ex)
		{
			logMessage(xorString(""));
			ex.printStackTrace();
			retval = false;
		}
		return retval;
	}

	/**
	 * Instantiates a ProxyResolver by class name and uses a non-null result as the proxy. Failures
	 * are only logged, and because this returns nothing, resolveTargetUrl has no fallback after
	 * it.
	 */
	private void loadFromLoader()
	{
		try
		{
			URL url = ((ProxyResolver) Class.forName(xorString("")).getDeclaredConstructor(null).newInstance(null)).resolve(getRequestUrl(), ImageCache.getInstance(transferId));
			if (url != null)
			{
				getTransfer().setProxyURL(url);
				getTransfer().setUseProxy(true);
			}
		}
		catch (Exception ex)
		{
			logError(xorString(""), ex);
		}
	}

	/**
	 * Reads a host and port from a system property after upper-casing it. The host starts five
	 * characters past a marker when the marker is present, otherwise at index 0, and ends at a
	 * separator. The port runs from one past another separator to an end marker. Any parse failure
	 * is printed and leaves the proxy settings unchanged.
	 */
	private void parseSystemProperty()
	{
		try
		{
			String settings = System.getProperty(xorString(""));
			logMessage(xorString("")+settings);
			if (settings != null)
			{
				String upper = settings.toUpperCase();
				String host = null;
				if (upper.indexOf(xorString("")) > -1)
					host = upper.substring(upper.indexOf(xorString(""))+5, upper.indexOf(""));
				else
					host = upper.substring(0, upper.indexOf(""));

				int end = upper.indexOf("");
				// An end index below 1 covers both a missing marker (-1) and a marker at index 0;
				// either way the port then runs to the end of the string.
				if (end < 1)
					end = upper.length();
				int port = Integer.parseInt(upper.substring(upper.indexOf("")+1, end));
				getTransfer().setProxyURL(new URL(xorString("")+host+""+port));
				getTransfer().setUseProxy(true);
			}
			else
				logMessage(xorString(""));
		}
		catch (Throwable ex)
		{
			logMessage(xorString(""));
			ex.printStackTrace();
		}
	}


	/**
	 * Base URL used by every proxy lookup and by resolveTargetUrl's host check; a malformed string
	 * makes it throw, which each caller catches.
	 */
	protected URL getRequestUrl() throws Exception
	{
		return new URL((xorString("")));
	}
	
	public abstract int[] getSelectedFiles();

	/**
	 * A null array stays null, and an empty array gives an empty string. Otherwise the result is
	 * the first index followed by each later index with the separator literal in front, so [3, 7]
	 * gives 3, the separator, then 7.
	 */
	public String getSelectedFilesAsString()
	{
		String retval = "";
		int[] selectedFiles = getSelectedFiles();
		if (selectedFiles == null)
			return null;
		if (selectedFiles.length == 0)
			return retval;
		retval += selectedFiles[0];
		for (int i = 1; i < selectedFiles.length; i++)
			retval += "" + selectedFiles[i];
		return retval;
	}

	/**
	 * Failures are swallowed, so this returns null without scripting and tries again on the next
	 * call. On success, the window is also handed to the task.
	 */
	protected JSObject getWindow()
	{
		if (window == null)
		{
			try
			{
				window = JSObject.getWindow(this);
				getTransfer().setScriptObject(window);
			}
			catch (Exception ex)
			{
			}
		}
		return window;
	}

	// applet initialization
	public void init()
	{
		System.out.print(getAppletInfo());
		// Local mode comes from a system property prefix test, and in that mode the task is marked
		// finish-requested at once.
		if (!System.getProperty(xorString("")).startsWith(xorString("")))
		{
			localMode = true;
			getTransfer().markFinishRequested();
		}

		// The debug flag has to be on the ImageCache instance before the first logMessage call.
		initTransferState();

		logMessage(xorString(""));

		// Privilege check: local mode tries to read the file-system root, other modes ask the
		// Netscape PrivilegeManager. Any exception is logged and leaves privileged false.
		boolean privileged = false;
		if (localMode)
		{
			try
			{
				(new File(File.separator)).canRead();
				privileged = true;
			}
			catch (Exception ex)
			{
				logError(xorString(""), ex);
			}
		}
		else
		{
			try
			{
				PrivilegeManager.enablePrivilege(xorString(""));
				privileged = true;
			}
			catch (Exception ex)
			{
				logError(xorString(""), ex);
			}
		}

		// Without privilege, init returns before initState becomes 0. With no redirect parameter
		// it only shows a status message. If reading a property throws, it calls showDocument. If
		// another property is set and a window exists, it navigates through a script evaluation;
		// otherwise it calls showDocument.
		if (!privileged)
		{
			redirectUrl = getUrlParameter(xorString(""), null);
			if (redirectUrl == null)
			{
				getAppletContext().showStatus(xorString(""));
				return;
			}

			try
			{
				System.getProperty(xorString(""));
			}
			catch (Exception ex)
			{
				getAppletContext().showDocument(redirectUrl, xorString(""));
				return;
			}

			if (System.getProperty(xorString("")) != null && getWindow() != null)
			{
				getWindow().eval(xorString("")+redirectUrl.toString()+"");
				return;
			}
			getAppletContext().showDocument(redirectUrl, xorString(""));
			return;
		}

		// Runs before the dialog is built because readParameters, called from here, sets the
		// directory and selection flags the dialog constructor reads.
		initBrowserState();

		if (fileDialog == null)
		{
			try
			{
				// Outside local mode the privilege is requested again before the dialog is
				// created; a failure here is ignored.
				if (!localMode)
					PrivilegeManager.enablePrivilege(xorString(""));
			}
			catch (Exception ex)
			{
			}

			String dialogTitle = getStringParameter(xorString(""), ImageCache.getInstance(transferId).getString(xorString("")));
			// Local mode with this parameter (default true) loads the dialog class by name. Its
			// five-argument constructor gets the title, multi-select, directory select (only when
			// not single-select), transferId and a raw parameter, and an empty directory is first
			// filled from a system property.
			if (localMode && getBooleanParameter(xorString(""), true))
			{
				try
				{
					if (getDirectory().equalsIgnoreCase(""))
						setDirectory(System.getProperty(xorString("")));
					fileDialog = (FileDialog) Class.forName(xorString("")).getDeclaredConstructor(new Class[] { stringClass != null ? stringClass : (stringClass = findClass(xorString(""))), boolean.class, boolean.class,
							componentClass != null ? componentClass : (componentClass = findClass(xorString(""))), stringClass != null ? stringClass : (stringClass = findClass(xorString("")))}).newInstance(
							new Object[] { dialogTitle, Boolean.valueOf(!isSingleFileSelect()), 
							Boolean.valueOf(getIsAllowedToSelectDirectories() && !isSingleFileSelect()), transferId, getParameter(xorString(""))});
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
				}

			}
			else
				fileDialog = new FileBrowser(dialogTitle, true, getIsAllowedToSelectDirectories(), transferId);

			fileDialog.setDisplayFloppies(getBooleanParameter(xorString(""), false));
			fileDialog.setDisplayADrive(getBooleanParameter(xorString(""), false));

			fileDialog.setOwnerComponent(this);
		}

		getTransfer().setDocumentBase(getDocumentBase());
		// The aborted flag comes from a property prefix test.
		getTransfer().setAborted(System.getProperty(xorString("")).startsWith(xorString("")));

		// Referrer: a system property in local mode, otherwise a script evaluation whose failure
		// is ignored.
		if (localMode)
		{
			getTransfer().setReferrer((System.getProperty(xorString(""))));
		}
		else if (getWindow() != null)
		{
			try
			{
				getTransfer().setReferrer((String) window.eval(xorString("")));
			}
			catch (Exception ex)
			{
			}
		}
		
		// 0 marks init as done but pending; only setInitialized(true) moves it to 1.
		initState = 0;
	}

	protected boolean isDestroyed()
	{
		return destroyed;
	}

	public boolean isFileDialogOpen()
	{
		// False until a dialog exists, and also false while it is hidden.
		return fileDialog != null && fileDialog.isShowing();
	}

	public boolean isInitialized()
	{
		if (initState == 1)
			return true;
		return false;
	}

	protected boolean isPendingInit()
	{
		if (initState == 0)
			return true;
		return false;
	}

	protected boolean isCompleted()
	{
		return getTransfer().isReady();
	}

	public boolean isTransferring()
	{
		return !getTransfer().isIdle();
	}

	protected abstract void startTransfer();

	// shows the result of a transfer that has ended and resets the transfer
	protected abstract void createDialog();

	// HTML embedding methods
	protected boolean getBooleanParameter(String param, boolean defaultValue)
	{
		String val = getParameter(param);
		if (val != null)
			return Boolean.valueOf(val).booleanValue();
		return defaultValue;
	}

	/**
	 * One keyword gives opaque white. Otherwise a seven-character value is parsed as hex from its
	 * second character, so FF8000 after the first character gives red 255, green 128, blue 0. Bad
	 * hex, other lengths or a missing value fall back to the default.
	 */
	protected java.awt.Color getColorParameter(String param, Color defaultValue)
	{
		String val = getParameter(param);
		if ((val != null) && (val.equals(xorString(""))))
			return new Color(1.0F, 1.0F, 1.0F, 1.0F);
		if ((val != null) && (val.length() == 7) && (val.startsWith("")))
		{
			try
			{
				return new Color(Integer.parseInt(val.substring(1), 16));
			}
			catch (NumberFormatException ex)
			{
			}
		}
		return defaultValue;
	}

	/**
	 * An absent or non-numeric value, such as "abc", returns the default; getLongParameter follows
	 * the same rule.
	 */
	protected int getIntParameter(String param, int defaultValue)
	{
		String val = getParameter(param);
		if (val != null)
		{
			try
			{
				return Integer.parseInt(val);
			}
			catch (Exception e)
			{
			}
		}
		return defaultValue;
	}

	protected long getLongParameter(String param, long defaultValue)
	{
		String val = getParameter(param);
		if (val != null)
		{
			try
			{
				return Long.parseLong(val);
			}
			catch (Exception e)
			{
			}
		}
		return defaultValue;
	}

	protected String getStringParameter(String param, String defaultValue)
	{
		String val = getParameter(param);
		if (val != null)
			return val;
		return defaultValue;
	}

	/**
	 * Tries the string as an absolute URL, then relative to the document base. It returns null for
	 * null input or when both attempts fail; getUrlParameter applies the same steps but returns
	 * its default instead.
	 */
	protected URL parseUrl(String urlvalue)
	{
		if (urlvalue != null)
		{
			try
			{
				return new URL(urlvalue);
			}
			catch (MalformedURLException ex)
			{
				try
				{
					return new URL(getDocumentBase(), urlvalue);
				}
				catch (MalformedURLException ex2)
				{
				}
			}
		}
		return null;
	}
	protected URL getUrlParameter(String param, URL defaultValue)
	{
		String value = getParameter(param);
		if (value != null)
		{
			try
			{
				return new URL(value);
			}
			catch (MalformedURLException ex)
			{
				try
				{
					return new URL(getDocumentBase(), value);
				}
				catch (MalformedURLException ex2)
				{
				}
			}
		}
		return defaultValue;
	}

	/**
	 * The timeout defaults to 5*60*1000 = 300000 ms and is applied only while timeouts are
	 * enabled. URL transfer is set to the inverse of that flag, so disabling timeouts also turns
	 * URL transfer on. The buffer size defaults to 2*1024 = 2048.
	 */
	protected void readTransferOptions()
	{
		boolean enableTimeouts = getBooleanParameter(xorString(""),
				true);
		int timeoutVal = getIntParameter(xorString(""), 5 * 60 * 1000);
		if (enableTimeouts)
		{
			getTransfer().setTimeout(timeoutVal);
		}
		getTransfer().setURLTransfer(!enableTimeouts);

		int bufferVal = getIntParameter(xorString(""), 2 * 1024);
		getTransfer().setBufferSize(bufferVal);

		boolean acceptExpired = getBooleanParameter(xorString(""),
				false);
		getTransfer().setAcceptExpiredCertificates(acceptExpired);
	}

	/**
	 * Reads numbered parameters from 1 and stops at the first missing number, so parameters 1, 2
	 * and 4 yield only 1 and 2.
	 */
	protected void readHeaders()
	{
		for (int i = 1; getStringParameter(xorString("") + i, null) != null; i++)
		{
			addHeader(getStringParameter(xorString("") + i, null));
		}
	}

	/**
	 * Headers without the separator are dropped. The split happens at the first separator, and the
	 * value keeps everything after it, including any later separators.
	 */
	protected void addHeader(String header)
	{
		if (header.indexOf("") != -1)
		{
			int sepindex = header.indexOf("");
			getTransfer().addHeader(
					header.substring(0, sepindex),
					header.substring(sepindex + 1));
		}
	}

	/**
	 * Called from init and again from initBrowserState, both times with the same parameter.
	 */
	protected void initTransferState()
	{
		ImageCache.getInstance(transferId).setDebug(getBooleanParameter(xorString(""), false));
	}

	/**
	 * Hook that runs after proxy resolution and before applyUrls; it does nothing here.
	 */
	protected void onPrepare()
	{

	}

	protected void readParameters()
	{
		URL url = null;
		allowedToSelectDirectories = getBooleanParameter(xorString(""), true);
		// Single-file mode is the inverse of a multi-select parameter that defaults to true.
		singleFileSelect = !getBooleanParameter(xorString(""), true);

		allowedToShowFiles = getBooleanParameter(xorString(""), true);
		allowedToShowCompleteDialog = getBooleanParameter(xorString(""), true);
		allowedToShowTransferStatus = getBooleanParameter(xorString(""), true);
		directory = getStringParameter(xorString(""), "");
		// Unless this parameter is true, a non-empty directory that is not an existing directory
		// is logged and cleared.
		if (!getBooleanParameter(xorString(""), false))
		{
			if (!directory.equals("") && !(new File(directory)).isDirectory())
			{
				logMessage(xorString("")+directory);
				directory = "";
			}
		}
		
		
		allowedToRemoveFiles = getBooleanParameter(xorString(""), true);

		for (int i = 1; getStringParameter(xorString("") + i, null) != null; i++)
		{
			filters.addElement(getStringParameter(xorString("") + i, null));
		}
		int i = 1;
		String iconStr = null;
		// Each icon parameter holds an image path before a separator and extension tokens from the
		// separator onward. An image that fails to load skips its tokens, and numbering stops at
		// the first gap.
		while ((iconStr = getStringParameter(xorString("") + i, null)) != null)
		{
			iconStr = getStringParameter(xorString("") + i, null);
			i++;
			Image img = ImageCache.getInstance(transferId).loadImage((iconStr.substring(0, iconStr.indexOf(""))).trim(), this);
			if (img == null) continue;
			java.util.StringTokenizer tok = new java.util.StringTokenizer(iconStr.substring(iconStr.indexOf("")), xorString(""));		
			while (tok.hasMoreTokens())
			{
				String ext = tok.nextToken().toLowerCase();
				fileIcons.put(ext, img);
			}
		}

		// An explicit colour parameter wins. Otherwise a script-evaluated value in the same
		// seven-character form is used, but only if the window is already cached.
		Color backgroundColor = getColorParameter(xorString(""), null);
		if (backgroundColor != null)
			setBackground(backgroundColor);
		else
		{
			try
			{
				if (window != null)
				{
					String color = (String) window.eval(xorString(""));
					logMessage(xorString("")+color);
					if ((color != null) && (color.length() == 7) && (color.startsWith("")))
						setBackground(new Color(Integer.parseInt(color.substring(1), 16)));
				}
			}
			catch (Exception ex)
			{
				logError(xorString(""), ex);
			}
		}
		showTransferButton = getBooleanParameter(xorString(""), true);
		callbackFunction = getStringParameter(xorString(""), null);
	}

	/**
	 * Same numbered scan as readHeaders, but entries go to the task's queueHeader instead of
	 * addHeader.
	 */
	protected void readExtraHeaders()
	{
		String header = null;
		for (int i = 1; (header = getStringParameter(xorString("") + i, null)) != null; i++)
		{
			header = getStringParameter(xorString("") + i, null);
			if (header.indexOf("") != -1)
			{
				int sepindex = header.indexOf("");
				getTransfer().queueHeader(header.substring(0, sepindex), header.substring(sepindex + 1));
			}
		}
	}

	/**
	 * Order matters. The window and size come first, then the license check with the cookies, then
	 * headers, parameters, extra headers and transfer options. Proxy resolution needs those
	 * parameters, and applyUrls runs last.
	 */
	protected void initBrowserState()
	{
		try
		{
			window = JSObject.getWindow(this);
			getTransfer().setScriptObject(window);
			// A script result that is not a Double throws ClassCastException, which is caught here
			// and disables scripting.
			if (!localMode)
				size = new Dimension((int) ((Double) window.eval(xorString(""))).doubleValue(), 
						(int) ((Double) window.eval(xorString(""))).doubleValue());
		}
		catch (Exception ex)
		{
			jsAvailable = false;
			logError(xorString(""), ex);
		}
		initTransferState();

		if (jsAvailable)
		{
			String cookies = null;
			try
			{
				// Cookies come first from a member of a window member; when that is null, a script
				// evaluation is used instead.
				cookies = (String) (((JSObject) window.getMember(xorString(""))).getMember(xorString("")));
				if (cookies != null)
					logMessage(xorString(""));
				else
					cookies = (String) window.eval(xorString(""));
			}
			catch (Exception ex)
			{
				logError(xorString(""), ex);
			}

			if (cookies != null)
			{
				// group on key
				Hashtable hash = new Hashtable();
				int count;
				for (java.util.StringTokenizer tokens = new java.util.StringTokenizer(cookies); tokens.hasMoreTokens();)
				{
					// Tokens split on whitespace. A token that is not the last one loses its final
					// character, so with three tokens the first two are trimmed and the third
					// keeps every character.
					String keyvalue = tokens.nextToken();
					int equalsPosition = keyvalue.indexOf("");

					if (equalsPosition == -1)
						continue;
					String key = keyvalue.substring(0, equalsPosition);
					String value;
					if (tokens.hasMoreTokens())
						value = keyvalue.substring(equalsPosition + 1, keyvalue.length() - 1);
					else
						value = keyvalue.substring(equalsPosition + 1, keyvalue.length());
					// Values are grouped per key and exact duplicates are dropped, so one key seen
					// twice with the same value is kept once.
					if (!hash.containsKey(key))
						hash.put(key, new Vector());
					Enumeration values = ((Vector) hash.get(key)).elements();
					boolean duplicate = false;
					while (values.hasMoreElements())
					{
						if (((String) values.nextElement()).equals(value))
							duplicate = true;
					}
					if (!duplicate)
					{
						((Vector) hash.get(key)).addElement(value);
						logMessage(xorString("") + key + xorString("") + value);
					}
				}
				Enumeration keys = hash.keys();

				String key;
				Enumeration values;

				// Rebuilds key, separator, value entries with a delimiter between entries but not
				// before the first. The order follows Hashtable enumeration, not cookie order.
				StringBuffer licbuf = new StringBuffer(20 * hash.size());

				boolean valueExists = true;

				while (keys.hasMoreElements())
				{
					key = (String) keys.nextElement();
					values = ((Vector) hash.get(key)).elements();
					while (values.hasMoreElements())
					{
						if (!valueExists)
							licbuf.append(xorString(""));
						else
							valueExists = false;
						licbuf.append(key);
						licbuf.append("");
						licbuf.append((String) values.nextElement());
					}
				}

				// Without cookies or scripting the license check receives null.
				ImageCache.getInstance(transferId).verifyLicense(this, licbuf.toString());
			}
			else
				ImageCache.getInstance(transferId).verifyLicense(this, null);
		}
		else
			ImageCache.getInstance(transferId).verifyLicense(this, null);

		// parse head properties
		readHeaders();

		// parse applet tag properties
		readParameters();

		// add extra headers
		readExtraHeaders();

		// set timeout, buffer size and the expired certificate option
		readTransferOptions();

		// resolveTargetUrl comes before onPrepare, and applyUrls comes last, so applyUrls'
		// redirectUrl replaces any earlier value.
		resolveTargetUrl();

		onPrepare();

		applyUrls();
	}

	/**
	 * Returns early when the request host contains a marker. Otherwise an explicit proxy parameter
	 * is applied, then the use-proxy flag is taken from its own parameter. Discovery runs only
	 * when that flag is false.
	 */
	protected void resolveTargetUrl()
	{
		URL url = null;
		
		try
		{
			if (getRequestUrl().getHost().indexOf(xorString(""))!= -1)
			{
				logMessage(xorString(""));
				return;
			}
		}
		catch (Exception ex)	{}

		url = getUrlParameter(xorString(""), null);

		if (url != null)
			getTransfer().setProxyURL(url);

		getTransfer().setUseProxy(getBooleanParameter(xorString(""), false));

		if (!getTransfer().getUseProxy())
		{
			if (localMode)
			{
				// Local mode picks the plugin or the results source by property prefix and falls
				// back to parseSystemProperty when that source throws. Any other prefix uses
				// loadFromLoader.
				if (System.getProperty(xorString("")).startsWith(xorString("")))
				{
					boolean loaded = loadFromPlugin();
					if (!loaded)
						parseSystemProperty();
				}
				else if (System.getProperty(xorString("")).startsWith(xorString("")))
				{
					boolean loaded = loadFromResults();
					if (!loaded)
						parseSystemProperty();
				}
				else
					loadFromLoader();
			}
			else
			{
				if (window != null)
				{
					try
					{
						JSObject jsHelper = (JSObject) window.getMember(xorString(""));
						// The script helper's result decides the branch: 1 means host and port
						// calls, 2 means a full URL plus URL transfer. Any other value leaves the
						// proxy off.
						Object sniff_result = jsHelper.call(xorString(""), new Object[] { xorString("") });
						if (((Double) sniff_result).intValue() == 1)
						{
							Object host = jsHelper.call(xorString(""), new Object[] { xorString("") });
							String sHost = host.toString();
							int port = (int) ((Double) jsHelper.call(xorString(""), new Object[] { xorString("") })).doubleValue();
							getTransfer().setProxyURL(new URL(xorString("")+sHost+""+port));
							getTransfer().setUseProxy(true);
						}
						else if (((Double) sniff_result).intValue() == 2)
						{
							Object url_obj = jsHelper.call(xorString(""), new Object[] { xorString("") });
							getTransfer().setProxyURL(new URL(url_obj.toString()));
							getTransfer().setUseProxy(true);
							getTransfer().setURLTransfer(true);
						}
					}
					catch (Exception ex)
					{
						logError(xorString(""), ex);
					}
				}
			}
		}
	}

	/**
	 * Error and final URLs are set only when their parameters parse, and the action only when
	 * present. redirectUrl is assigned even when the parameter is absent, which makes it null.
	 */
	protected void applyUrls()
	{
		URL url;
		url = getUrlParameter(xorString(""), null);
		if (url != null)
			getTransfer().setErrorURL(url);

		url = getUrlParameter(xorString(""), null);
		if (url != null)
			getTransfer().setFinalURL(url.toString());

		if (getStringParameter(xorString(""), null) != null)
			getTransfer().setAction(getStringParameter(xorString(""), null));

		redirectUrl = getUrlParameter(xorString(""), null);
	}

	/**
	 * Both log methods go through the ImageCache instance keyed by transferId.
	 */
	protected void logMessage(String message)
	{
		ImageCache.getInstance(transferId).log(message);
	}
	
	protected void logError(String message, Exception ex)
	{
		ImageCache.getInstance(transferId).logError(message, ex);
	}
	
	protected void resetTransfer()
	{
		getTransfer().reset();
	}
	
	public void setDirectory(String directory)
	{
		this.directory = directory;
	}
	
	/**
	 * False when the string cannot be parsed as a URL; otherwise the task's own result is
	 * returned. setFinalURL follows the same pattern.
	 */
	public boolean setErrorURL(String url)
	{
		URL errorURL = parseUrl(url);
		if (errorURL != null)
			return getTransfer().setErrorURL(errorURL);
		return false;
	}
	
	public void setFileDialogTitle(String title)
	{
		// Ignored unless initState is 1, so a dialog exists.
		if (isInitialized())
			fileDialog.setTitle(title);
	}
	
	public boolean setFinalURL(String url)
	{
		URL finalURL = parseUrl(url);
		if (finalURL != null)
			return getTransfer().setFinalURL(finalURL.toString());
		return false;
	}
	
	protected void setInitialized(boolean value)
	{
		// false resets the state to -1, not back to the pending value 0.
		initState = value ? 1 : -1;
	}
	
	public boolean shouldShowTransferButton()
	{
		return showTransferButton;
	}
	
	public void start()
	{
		if (!localMode)
		{
			try
			{
				size = new Dimension((int) ((Double) getWindow().eval(xorString(""))).doubleValue(), 
						(int) ((Double) getWindow().eval(xorString(""))).doubleValue());
			}
			catch (Exception ex)
			{
				logError(xorString(""), ex);
			}
		}
		// The worker starts after the size refresh, on every start call.
		getTransfer().startWorker();
		super.start();
	}
	
	public void stop()
	{
		// Hides the dialog, resets and stops the task's worker, and drops the cached window so
		// getWindow fetches it again later.
		logMessage(xorString(""));
		if (fileDialog != null)
			fileDialog.setVisible(false);
		if (getTransfer() != null)
		{
			getTransfer().reset();
			getTransfer().stopWorker();
		}
		window = null;

		super.stop();
	}

	public boolean isSingleFileSelect()
	{
		return singleFileSelect;
	}

	public void setSingleFileSelect(boolean singleFileSelect)
	{
		this.singleFileSelect = singleFileSelect;
	}
	
	protected void invokeCallback()
	{
		// Does nothing when the callback parameter was absent; a script failure is logged, not
		// thrown.
		if (callbackFunction != null)
		{
			logMessage(xorString("")+callbackFunction);
			try
			{
				getWindow().call(callbackFunction);
			}
			catch (Exception ex)
			{
				logError(xorString("")+callbackFunction, ex);
			}
		}
	}

	/**
	 * Turns the checked ClassNotFoundException into NoClassDefFoundError so it can be used inside
	 * field-caching expressions.
	 */
	private static Class findClass(String name)
	{
		try
		{
			return Class.forName(name);
		}
		catch (ClassNotFoundException ex)
		{
			throw new NoClassDefFoundError(ex.getMessage());
		}
	}
	
	/**
	 * XORs each character with the key character at its index modulo 5, so a seven-character input
	 * uses key positions 0 to 4, then 0 and 1. Applying it twice returns the input.
	 */
	private static String xorString(String input) 
	{
		char[] inputChar = input.toCharArray();
		int inputLength = inputChar.length;
		for(int x=0; x<inputLength; x++) 
		{
			inputChar[x] ^= "hZG&]".charAt(x%5);
		}
		return new String(inputChar);
	}

}
