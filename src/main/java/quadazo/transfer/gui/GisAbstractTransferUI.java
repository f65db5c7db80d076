package quadazo.transfer.gui;

import java.applet.Applet;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Image;
import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import netscape.javascript.JSObject;
import netscape.security.PrivilegeManager;
import quadazo.transfer.engine.TransferEngine;
import quadazo.transfer.util.AppResources;
import quadazo.transfer.util.UrlResolver;

/**
* Defines an abstract class, which public API should be implemented by 
* any customizable class, which wants to provide a transfer user interface.
*/
public abstract class GisAbstractTransferUI extends Applet
{
	private Vector filters;
	private String directory;

	private TransferEngine engine;
	
	private boolean allowedToShowFiles;
	private boolean allowedToShowTransferStatus;
	private boolean allowedToRemoveFiles;

	private Hashtable fileIcons;
	private boolean showTransferButton;
	
	private int state = -1;
	private boolean destroyed;
	private TransferWindow fileDialog;

	private boolean allowDirectorySelection;
	private boolean singleFileSelect;

	private URL permissionURL;

	/**
	* Size of the browser window in pixels, recorded on Java 1.1 browsers.
	*/
	protected Dimension windowSize;

	// reference to the window JSObject
	private JSObject window;

	private boolean allowedToShowCompleteDialog;

	/**
	* Method that initializes the file browsing dialog.
	* 
	* @return returns	reference to the file dialog window.
	* 
	*/
	protected final TransferWindow getFileDialog(){
		if (fileDialog == null) {

			try {
				/**
				* We need highest user permissions possible for showing Frame window
				*/
				if (!java2) {
					// Only 1.1 browsers use the privilege manager; on Java 2 this is skipped, and
					// a refusal is swallowed so dialog creation still proceeds.
					PrivilegeManager.enablePrivilege("UniversalTopLevelWindow");
				}
			} catch (Exception e) {
			}

			String fileDialogTitle = getStringParameter("fileDialogTitle", AppResources.getInstance(instanceId).getString("FileChooser.BrowseTitle"));
			// The Swing dialog is used on Java 2 unless useJava2FileDialog is false; otherwise the
			// AWT chooser is used.
			if (java2 && getBooleanParameter("useJava2FileDialog", true)) {
				// Construct Java2 style file dialog
				try {
					// Change dir to host user home directory if none is selected. 
					if (getDirectory().equalsIgnoreCase("")) {
						// An empty directory is replaced by the user home so the Swing dialog
						// opens in a real folder.
						setDirectory(System.getProperty("user.home"));
					}

					// Construct Swing dialog
					fileDialog = new GisFileDialogFrameSwing(fileDialogTitle,
						!isSingleFileSelect(),
						getIsAllowedToSelectDirectories() && !isSingleFileSelect(), instanceId,
						getParameter("Language"));
				} catch (Exception e) {
					e.printStackTrace();
				}
				
			} else {
				fileDialog = new  FileChooserDialog(fileDialogTitle, true, getIsAllowedToSelectDirectories(), instanceId);
			}

			// Set functionality from parameters of the applet
			fileDialog.setDisplayFloppies( getBooleanParameter("displayFloppies", false));
			fileDialog.setDisplayADrive(getBooleanParameter("displayADrive", false));

			// the applet is the parent the dialog opens over
			fileDialog.setOwnerComponent(this);
		}
		return fileDialog;
	}

	/**
	* Flag that is set to true if Java 1.2 version of Java.
	*/
	protected boolean java2 = false;

	/**
	* Unique id of this applet instance.
	*/
	protected Integer instanceId;

	private boolean liveConnectSupported = true;

	private String closeHandler = null;
	/**
	* Version information for all our classes
	*/
	protected String versionInfo = "ver. 2.4.3, build 148 \nCopyright Sample Vendor, 2000-2013.\n";

	/**
	* Default constructor.
	*/
	public GisAbstractTransferUI()
	{
		// initialize unique id
		instanceId = new Integer(this.hashCode());
		allowedToShowFiles = false;
		allowedToRemoveFiles = true;
		this.filters = new Vector();
		this.fileIcons = new Hashtable();
		this.directory = "";
		this.fileDialog = null;
		state = -1;
		destroyed = false;
		permissionURL = null;
	}

	/**
	* Constructor that takes an instance of the transfer engine to use.
	*/
	public GisAbstractTransferUI(TransferEngine engine) {
		this();
		// The engine shares the id so its logging and resources map to this applet instance.
		engine.setInstanceId(instanceId);
		this.engine = engine;
	}

	/**
	* Destroy the applet and notify all threads we are waiting for the
	* transfer to complete to go along.
	*/
	@Override
	public void destroy()
	{
		log("Super destroy is called");
		// Marked destroyed and state reset before resources are released, so callers checking
		// isDestroyed or isInitialized see the shutdown.
		destroyed = true;
		state = -1;
		if (fileDialog != null) {
			fileDialog.dispose();
		}

		// Release resources from AppResources
		AppResources.releaseInstance(instanceId);
		super.destroy();
	}

	/**
	* Returns the unique id of this applet instance.
	*/
	final Integer getId()
	{
		return instanceId;
	}

	/**
	* Returns value the default directory property
	* (<code>public property</code>).
	*/
	public String getDirectory()
	{
		return directory;
	}

	/**
	* Returns error URL (<code>public property</code>).
	*/
	public String getErrorURL()
	{
		return engine.getErrorURL() != null ? engine.getErrorURL().toString() : null;
	}
		
	/**
	* Returns array of strings with file extensions associated with
	* this file collection applet (<code>public property</code>).
	*/
	public Hashtable getFileIcons()
	{
		return fileIcons;
	}
	
	/**
	* Returns array of strings with filters associated with this
	* file collection applet (<code>public property</code>).
	*/
	public Vector getFilters()
	{
		return filters;
	}

	/**
	* Returns final URL (<code>public property</code>).
	*/
	public String getFinalURL()
	{
		return engine.getFinalURL() != null ? engine.getFinalURL() : null;
	}
		
	/**
	* Returns a boolean indicating if files can be removed
	* (<code>public property</code>).
	*/
	public boolean getIsAllowedToRemoveFiles()
	{
		return allowedToRemoveFiles;
	}

	/**
	* Returns a boolean indicating if directories can be selected
	* (<code>public property</code>).
	*/

	public boolean getIsAllowedToSelectDirectories()
	{
		return allowDirectorySelection;
	}

	/**
	* Returns a boolean indication if completion dialog box is to
	* be shown (<code>public property</code>).
	*/
	public boolean getIsAllowedToShowCompleteDialog()
	{
		return allowedToShowCompleteDialog;
	}

	/*
	* Returns a boolean indication if we can show files being transfered
	* (<code>public property</code>).
	*/
	public boolean getIsAllowedToShowFiles()
	{
		return allowedToShowFiles;
	}

	/**
	* Returns a boolean indication if we can show the status of transfer
	* (<code>public property</code>).
	*/
	public boolean getIsAllowedToShowTransferStatus()
	{
		return allowedToShowTransferStatus;
	}

	/**
	* Returns a boolean indicating if it is going to be URL transfer or
	* HTTP POST transfer (<code>public property</code>).
	*/
	public boolean getIsURLTransfer()
	{
		return engine.isURLTransfer();
	}

	/**
	* Returns the transfer engine object.
	*/
	protected final TransferEngine getEngine(){
		return this.engine;
	}

	/**
	* Returns information about all the available parameters this
	* applet takes
	*/
	@Override
	public String[][] getParameterInfo()
	{
		String[][] info =
		{
			{ "Name",      "Type",     "See User's Guide for a list of parameters."}
		};
		return info;
	}

	private boolean detectPlugin13Proxy() {
		boolean ret = true;
		try {
			// check if we can get proxy settings from RI 1.3 Plug-in proxy handler
			Class c = Class.forName("sun.plugin.protocol.PluginProxyHandler");
			Method handlerMethod = c.getMethod("getDefaultProxyHandler", null);
			Object handler;
			// The handler classes are reached by reflection so the applet loads on runtimes
			// without them; any failure returns false so the caller can fall back to the
			// config-list parsing.
			if (((handler = handlerMethod.invoke(null, null)) != null)) {
				 log("Trying to get proxy info...");
				Class proxycfg = handler.getClass();
				Method getProxyInfoMethod = proxycfg.getMethod("getProxyInfo",
					new Class[]{URL.class});
				Object proxyInfo = getProxyInfoMethod.invoke(handler, new Object[]{getProbeURL()});
				Object proxy;
				if (proxyInfo != null) {
					Method getProxyMethod = proxyInfo.getClass().getMethod("getProxy", null);
					if ((proxy = getProxyMethod.invoke(proxyInfo, null)) != null) {
						String host = (String) proxy;
						Method getPortMethod = proxyInfo.getClass().getMethod("getPort", null);
						// The reflective getPort result is an Integer box and is unboxed here; a
						// mismatched type throws and is treated as detection failure.
						int port = ((Integer) getPortMethod.invoke(proxyInfo, null)).intValue();
						// Set the proxy
						engine.setProxyURL(new URL("http://" + host + ":" + port));
						engine.setUseProxy(true);
					}
				}
			}
		} catch (Throwable e) {
			ret = false;
			log("Could not get proxy settings from 1.3 type plugin");
		}
		return ret;
	}

	private boolean detectPlugin14Proxy() {
		boolean ret = true;
		try {
			// check if we can get proxy settings from RI 1.4 Plug-in proxy handler
			log("Trying to get proxy info...");
			// Use reflection so plug-in specific classes are not needed at compile time
			Class pc = Class.forName("com.sun.java.browser.net.ProxyService");
			Method getProxyInfoMethod = pc.getMethod("getProxyInfo",	new Class[]{URL.class});
			Object proxyEntries = getProxyInfoMethod.invoke(pc, new Object[]{getProbeURL()});
			boolean detected = false;
			if ((proxyEntries != null) && proxyEntries.getClass().isArray()) {
				Object[] entryArray = (Object[]) proxyEntries;
				for (int i = 0; i < entryArray.length; i++) {
					// Check if this is not a SOCKS proxy
					if ((entryArray[i] != null) && (!((Boolean)(entryArray[i].getClass().getMethod("isSocks", null)).invoke(entryArray[i], null)).booleanValue())) {
						String host = (String)(entryArray[i].getClass().getMethod("getHost", null)).invoke(entryArray[i], null);
						int port = ((Integer)(entryArray[i].getClass().getMethod("getPort", null)).invoke(entryArray[i], null)).intValue();
						// Set the proxy
						engine.setProxyURL(new URL("http://" + host + ":" + port));
						engine.setUseProxy(true);
						detected = true;
					}
				}
			}
			// we have no proxy configured but the plug-in uses automatic configuration
			if (!detected && System.getProperty("javaplugin.proxy.config.type") != null && System.getProperty("javaplugin.proxy.config.type").equalsIgnoreCase("auto")) {
				log("Using automatic proxy configuration, switching transfer mode to URL mode");
				engine.setURLTransfer(true);
			}
		} catch (Throwable e) {
			ret = false;
			log("Could not get proxy settings from 1.4 type plugin");
			e.printStackTrace();
		}
		return ret;
	}

	/*
	* Used for 1.5 and later JVMs. Tries to detect the proxy using the
	* installed ProxySelector
	*/
	private void detectProxySelector() {
		try {
			Class c = Class.forName("quadazo.transfer.util.GisProxyDetector");
			// The detector is loaded by name so this class does not link against APIs missing on
			// older runtimes. A null result means no proxy is needed and the engine is left
			// unchanged.
			Constructor constructor = c.getDeclaredConstructor(null);
			UrlResolver detector = (UrlResolver)constructor.newInstance(null);
			URL proxyURL = detector.resolve(getProbeURL(), AppResources.getInstance(instanceId));
			if (proxyURL == null) {
				return;
			}
			// Set the new found proxy
			engine.setProxyURL(proxyURL);
			engine.setUseProxy(true);
		} catch (Exception ex) {
			logError("Unable to detect proxy using ProxySelector", ex);
		}
	}

	/**
	* Very primitive proxy detection method that simply parses the first proxy
	* from the various properties that may describe it this is not a reliable
	* way to get proxy info.
	*/
	private void detectProxyConfigList() {
		try {
			String proxyList = System.getProperty("javaplugin.proxy.config.list");
			log("Plugin Proxy Config List Property:" + proxyList);
			boolean detected = (proxyList != null);
			if (detected) {
				String proxyHost;
				String proxyPort;
				// Get rid of different cases
				proxyList = proxyList.toUpperCase();
				if (proxyList.indexOf("HTTP=") >= 0) {
					// The host is cut at the first ':' anywhere in the list. With
					// "HTTP=PROXY:8080,..." this gives host "PROXY" and port "8080". Any parse
					// failure is caught below and leaves the proxy unset.
					proxyHost = proxyList.substring(proxyList.indexOf("HTTP=") + 5, proxyList.indexOf(":"));
				} else {
					proxyHost = proxyList.substring(0, proxyList.indexOf(":"));
				}
				int proxyPortEnd = proxyList.indexOf(",");
				// With no ',' the port runs to the end of the list, so "PROXY:3128" gives port
				// 3128.
				proxyPortEnd = proxyPortEnd > 0 ? proxyPortEnd : proxyList.length();
				proxyPort = proxyList.substring(proxyList.indexOf(":") + 1, proxyPortEnd);
				int port = Integer.parseInt(proxyPort);
				engine.setProxyURL(new URL("http://" + proxyHost + ":" + port));
				engine.setUseProxy(true);
			} else {
					log("No configured plugin proxy list");
			}
		} catch (Throwable e) {
			log("Exception during failover auto proxy detection);");
			e.printStackTrace();
		}
	}

	/**
	* Used during automatic proxy detection for various types of JavaRuntimes
	*/
	private static URL getProbeURL() throws MalformedURLException {
		return new URL("http://www.vendor.example/index.html");
	}

	/**
	* Returns the array of selected files or directory names to be
	* transferred.
	*/
	public abstract int[] getSelectedFiles();

	/**
	* Returns a selected item or an array of selected files, if used by
	* JavaScript.
	*/
	public String getSelectedFilesAsString()
	{
		String str = "";
		int[] files = getSelectedFiles();
		// Null from the subclass is passed through as null, an empty selection gives "", and
		// several entries are joined with '|', e.g. {3, 7} gives "3|7".
		if (files == null) {
			return null;
		} else if (files.length == 0) {
			return str;
		}
		str += files[0];

		for (int i = 1; i < files.length; i++) {
			str += "|"+files[i];
		}
		return str;
	}

	/**
	* Returns the value of the <code>getWindow</code> property (<code>
	* protected property</code>).
	*/
	protected final JSObject getWindow()
	{
		if (window == null) {
			try {
				// The window is fetched lazily and cached; stop clears it so the next use looks it
				// up again. A failure leaves it null.
				window = JSObject.getWindow(this);
				engine.setWindow(window);
			} catch (Exception e) {
			}
		}
		return window;
	}

	/**
	* Initialize the applet: checks permissions, reads the browser
	* environment and the applet parameters.
	*/
	@Override
	public void init() {
		System.out.print(getAppletInfo());
		// Any version not starting with "1.1" is treated as Java 2, and the engine is told before
		// any other setting is made.
		if (!System.getProperty("java.version").startsWith("1.1")) {
			java2 = true;
			engine.enableJava2();
		}
		initDebug();
		log("Init is called");
		boolean success = false;
		if (java2) {
			try {
				// On Java 2 the check relies on reading the file system root: without granted
				// permissions the security manager throws here and success stays false.
				File testFile = new File(File.separator);
				testFile.canRead();
				success = true;
			} catch (Exception e) {
				logError("Permissions are not granted", e);
			}
		} else {
			try {
				// On 1.1 browsers permission comes from the privilege manager; a refused request
				// throws and success stays false.
				PrivilegeManager.enablePrivilege("Netcaster");
				success = true;
			} catch (Exception e) {
				logError("Permissions are not granted", e);
			}
		}

		// check if netcaster privileges have been obtained
		if (!success) {
			// check if permissionURL is set or Netcaster Adapter is present
			this.permissionURL = getURLParameter("PermissionURL", null);
			if (permissionURL == null) {
				// This should say that user has to Grant for the applet
				getAppletContext().showStatus("Unable to obtain permissions for a file transfer");
				// Without permissions init stops here and state stays -1, so neither isLoaded nor
				// isInitialized reports true.
				return;
			} else	{
				try {
					// Merely reading the property probes for the adapter: if the property lookup
					// is forbidden it throws and the browser is sent to the permission page
					// directly.
					System.getProperty("jep.version");
				} catch (Exception e) {
					// there's no Netcaster Adapter, simply redirect browser to the Permissions page
					getAppletContext().showDocument(permissionURL, "_self");
					return;
				}
				// inside the Netcaster Adapter redirect through JavaScript
				if (System.getProperty("jep.version") != null) {
					JSObject location = (JSObject) getWindow().getMember("location");
					location.setMember("href", permissionURL.toString());
				} else {
					// there's no Netcaster Adapter, simply redirect browser to the Permissions page
					getAppletContext().showDocument(permissionURL, "_self");

				}
				return;
			}
		}

		// Setup must run before the engine settings below and before state is set to 0, since it
		// fills the window, parameters and proxy configuration.
		setupEnvironment();

		engine.setDocumentBase(getDocumentBase());
		engine.setMacOS(System.getProperty("os.name").startsWith("Mac OS"));

		if (java2) {
			// get http.agent from a system property
			engine.setUserAgent(System.getProperty("http.agent"));
		} else if (getWindow() != null) {
			try {
				engine.setUserAgent((String)window.eval("navigator.userAgent"));
			} catch (Exception e) {
			}
		}

		// State 0 means loaded; only markInitialized later moves it to 1.
		state = 0;
	}

	protected final boolean isDestroyed()
	{
		return destroyed;
	}

	/**
	* Returns a boolean indicating if the file dialog is visible.
	*/
	public boolean isFileDialogOpen()
	{
		return getFileDialog().isShowing();
	}

	/**
	* Returns a boolean indication that the applet has been successfully
	* initialized or not.
	*/
	public boolean isInitialized()
	{
		return (state == 1) ? true : false;
	}

	/**
	* Returns a boolean indication that the applet is loaded.
	*/
	protected final boolean isLoaded()
	{
		return (state == 0) ? true : false;
	}

	/**
	* Returns a boolean indication that engine is ready.
	*/
	protected final boolean isEngineReady()
	{
		return engine.isReady();
	}

	/**
	* Returns a boolean indication of if file is being transfered.
	*/
	public boolean isTransferring ()
	{
		return (engine.isIdle()) ? false : true;
	}

	/**
	* Initialization hook implemented by subclasses.
	*/
	protected abstract void onInitialize();
	
	protected final boolean getBooleanParameter(String name, boolean defaultValue) {
		String value = getParameter(name);
		return value != null ? Boolean.valueOf(value).booleanValue() : defaultValue;
	}

	private Color getColorParameter(String name, Color defaultValue) {
		Color color = null;
		String value = getParameter(name);
		if (value != null && value.equals("transparent")) {
			// "transparent" maps to white at full alpha; float components range from 0 to 1.
			color = new Color(1.0f, 1.0f, 1.0f, 1.0f);
		} else if (value != null && value.length() == 7 && value.startsWith("#")) {
			try {
				// Only the 7-character "#rrggbb" form is accepted; "#ff8000" parses to the 24-bit
				// value 0xFF8000.
				color = new Color(Integer.parseInt(value.substring(1), 16));
			} catch (NumberFormatException e) {
				color = null;
			}
		}
		return color;
	}

	private int getIntParameter(String name, int defaultValue) {
		String value = getParameter(name);
		if (value != null) {
			try {
				defaultValue = Integer.parseInt(value);
			} catch (Exception e) {
			}
		}
		return defaultValue;
	}

	/**
	* Gets the value of a parameter with the specified name of the
	* applet, or if there is no such parameter - assigns the default value.
	*/
	protected final String getStringParameter(String name, String defaultValue)  {
		String value = getParameter(name);
		return (value != null) ? value : defaultValue;
	}

	private URL toURL(String value) {
		if (value != null) {
			try {
				return new URL(value);
			} catch (MalformedURLException e) {
				try {
					// A value that is not an absolute URL is resolved against the document base,
					// so "err.html" lands next to the hosting page.
					return new URL(getDocumentBase(), value);
				} catch (MalformedURLException e2) {
				}
			}
		}
		return null;
	}

	protected final URL getURLParameter(String name, URL defaultValue) {
		String value = getParameter(name);
		if (value != null) {
			try {
				return new URL(value);
			} catch (MalformedURLException e) {
				try {
					return new URL(getDocumentBase(), value);
				} catch (MalformedURLException e2) {}
			}
		}
		return null;
	}

	private void loadCookies(){
		int i = 1;
		String value = "";
		String key = "Cookie" + i;
		while( getStringParameter(key, null) != null ) {
			value = getStringParameter("Cookie"+i, null);
			// Only the first '=' splits name and value, so "id=a=b" gives name "id" and value
			// "a=b"; entries without '=' are skipped.
			int pos = value.indexOf("=");
			if( pos != -1 ) {
				engine.addCookie(value.substring(0, pos), value.substring(pos + 1));
			}
			i++;
			key = "Cookie" + i;
		}
	}

	/**
	* Initializes the <code>log</code> file.
	*/
	private void initDebug()
	{
		AppResources.getInstance(instanceId).setDebug(getBooleanParameter("DebugInformation", false));
	}

	/**
	* Called during applet initialization after permission check is complete
	*/
	protected void onSetupComplete() {}

	/**
	* Reads applet parameters.
	*/
	protected void readParameters() {
		/**
		* AllowDirectorySelection	boolean	bool	'true'	Indicates whether user can select directories to transfer.
		*/
		this.allowDirectorySelection = getBooleanParameter("AllowDirectorySelection", true);

		/**
		* AllowFileMultiSelect	boolean	bool	'true'	Indicates whether user can select more than one file.
		*/
		this.singleFileSelect = !getBooleanParameter("AllowFileMultiSelect", true);
		/**
		* ShowFileList boolean bool 'true' Determines if the list of selected files is visible.
		*/
		this.allowedToShowFiles = getBooleanParameter("ShowFileList", true);

		/**
		* ShowCompleteDialog boolean bool 'true' Determines if the 'Upload Complete'	dialog shows up upon upload completion.
		*/
		this.allowedToShowCompleteDialog = getBooleanParameter("ShowCompleteDialog", true);

		/**
		* ShowProgress boolean bool 'true'	Determines if the progress bar is visible.
		*/
		this.allowedToShowTransferStatus = getBooleanParameter("ShowProgress", true);

		/**
		* Directory	string string '' Default directory to be displayed in the file dialog.
		*/
		directory = getStringParameter("Directory", "");

		/*
		* The default directory is only validated when displayADrive is not set.
		*/
		if (!getBooleanParameter("displayADrive", false)) {
			if (!directory.equals("") && !(new File(directory)).isDirectory()) {
				log ("Invalid Default Directory Name "+directory);
				directory = "";
			}
		}

		/**
		* AllowRemoveFiles boolean bool 'true' Defines if files in the list of selected files
		* can be selected by the end user and removed.
		*/
		this.allowedToRemoveFiles = getBooleanParameter("AllowRemoveFiles", true);

		/**
		* Filter1 string string N/A Defines one of several filters to display.
		* Filters are read in order until the first missing index.
		*/
		int i = 1;
		String filterName = "Filter"+i;
		while (getStringParameter(filterName, null) != null) {
			this.filters.addElement(getStringParameter("Filter"+i, null));
			filterName = "Filter"+(++i);
		}

		/**
		* FileIcon1 string string N/A Defines custom icons to assign to selected files.
		*/
		i = 1;
		filterName = "FileIcon"+i;
		while (getStringParameter(filterName, null) != null) {
			String filterValue = getStringParameter("FileIcon"+i, null);
			i++;
			filterName = "FileIcon"+i;
			// A FileIcon value has the form "image (ext1, ext2)": the part before '(' names the
			// image and the rest is split on '(', ',', ' ' and ')' into lower-case extensions. If
			// there is no '(' or the image cannot be loaded, the whole entry is skipped.
			int idx = filterValue.indexOf("(");
			if (idx == -1) continue;
			Image img = AppResources.getInstance(instanceId).loadImage(filterValue.substring(0, idx).trim(), this);
			if (img == null) continue;
			StringTokenizer st =
			new StringTokenizer(filterValue.substring(idx),
			"(, )");
			while (st.hasMoreTokens()) {
				String extension = st.nextToken().toLowerCase();
				// A later entry that lists the same extension replaces the earlier icon.
				this.fileIcons.put(extension, img);
			}
		}

		/**
		* BGColor	string	'#rrggbb' or 'transparent'.
		*/
		Color colorValue = getColorParameter("bgColor", null);
		if (colorValue != null) {
			setBackground(colorValue);
		} else {
			try {
				// The page background is used only if it is a "#rrggbb" string; other color
				// formats are ignored.
				if (window != null) {
					String bg = (String) window.eval("document.bgColor");
					log("Got bgColor from document: " + bg);
					if (bg != null && bg.length() == 7 && bg.startsWith("#")) {
						Color color = new Color(Integer.parseInt(bg.substring(1), 16));
						setBackground(color);
					}
				}
			} catch (Exception e) {
				logError("Could not change bgColor: ", e);
			}
		}
		
		this.showTransferButton = getBooleanParameter("ShowTransferButton", true);
		
		closeHandler = getStringParameter("SelectFileDialogClosedEventHandler", null);
	}

	private void loadHeaders()	{
		int i = 1;
		String value = "";
		String key = "Header" + i;
		while (getStringParameter(key, null) != null) {
			value = getStringParameter("Header"+i, null);
			// Same rule as cookies: split at the first '=', and entries without '=' are ignored.
			int pos = value.indexOf("=");
			if( pos != -1 ){
				engine.addHeader(value.substring(0, pos), value.substring(pos + 1));
			}
			i++;
			key = "Header" + i;
		}
	}

	/**
	* Called from init() once permissions are granted; reads the browser
	* environment and the applet parameters.
	*/
	private void setupEnvironment() {
		try {
			// Get the window JSObject
			this.window = JSObject.getWindow(this);
			engine.setWindow(this.window);

			if (!java2) {
				// Save dimensions of the Window in 1.1, as we may hide the applet, making all dims 0
				windowSize =
					new Dimension(
						((Double) window.eval("self.innerWidth")).intValue(),
						((Double) window.eval("self.innerHeight")).intValue()
					);
			}

		} catch (Exception e) {
			// LiveConnect not supported
			liveConnectSupported = false;
			logError("Exception trying to get window JSObject, LiveConnect probably not supported by your browser", e);
		}


		// apply the debug setting
		initDebug();

		if (liveConnectSupported) {

			/* !!! START: Cookie verification code */
			String cookies = null;
			try{
				// This is the easy way to get the cookie list
				JSObject document = (JSObject)this.window.getMember("document");
				cookies = (String) document.getMember("cookie");
				if (cookies != null){
					log("Got reference to browser's cookies using LiveConnect");
				} else {
					// Fall back to evaluating document.cookie
					cookies = (String) this.window.eval("document.cookie");
				}
			} catch(Exception e){
				logError("Failed to get cookies from the browser: ", e);
			}

			if (cookies != null) {
				// Take each cookie
				// Form a hashtable of cookie names and values
				Hashtable ht = new Hashtable();
				String cookieStr;
				StringTokenizer tokens = new StringTokenizer(cookies);
				while (tokens.hasMoreTokens()) {
					cookieStr = tokens.nextToken();
					int pos = cookieStr.indexOf("=");
					if (pos != -1) {
						String cookieName = cookieStr.substring(0, pos);
						String cookieValue;
						if (tokens.hasMoreTokens()) {
							// Tokens are split on whitespace, so every cookie but the last ends
							// with the ';' separator; the last character is dropped only for
							// those. For "a=1; b=2" this yields a=1 and b=2.
							cookieValue = cookieStr.substring(pos + 1, cookieStr.length() - 1);
						} else {
							// The final cookie has no trailing separator, so its value runs to the
							// end of the token.
							cookieValue = cookieStr.substring(pos + 1, cookieStr.length());
						}
						// Values are grouped per name and a repeated name=value pair is kept once,
						// so duplicate cookies are sent only once to the license check.
						if (!ht.containsKey(cookieName)) {
							ht.put(cookieName, new Vector());
						}
						boolean found = false;
						Vector v = (Vector) ht.get(cookieName);
						Enumeration values = v.elements();
						while (values.hasMoreElements()) {
							String s = (String) values.nextElement();
							if (s.equals(cookieValue)) {
								found = true;
							}
						}
						if (!found) {
							((Vector) ht.get(cookieName)).addElement(cookieValue);
							log("Detected Cookie: "+cookieName+" with value: "+cookieValue);
						}
					}
				}

				// Form string of key-value pairs
				Enumeration keys = ht.keys();
				// Capacity is only a size hint of about 20 characters per cookie name; the buffer
				// grows as needed.
				StringBuffer strBuff = new StringBuffer(ht.size() * 20);
				boolean firstPair = true;
				while (keys.hasMoreElements()) {
					String key = (String) keys.nextElement();
					Vector v = (Vector) ht.get(key);
					Enumeration values = v.elements();
					while (values.hasMoreElements()) {
						// Pairs are joined with "; " and none is placed before the first, matching
						// the browser cookie string format. The order of names follows the
						// Hashtable, not the page.
						if (!firstPair) {
							strBuff.append("; ");
						} else {
							firstPair = false;
						}
						strBuff.append(key);
						strBuff.append("=");
						strBuff.append((String) values.nextElement());
					}
				}
				// License verification always runs exactly once per setup: with the rebuilt cookie
				// string, or with null when cookies or LiveConnect are unavailable.
				AppResources.getInstance(instanceId).verifyLicense(this, strBuff.toString());
		    } else {
				AppResources.getInstance(instanceId).verifyLicense(this, null);
			}
		} else {
				AppResources.getInstance(instanceId).verifyLicense(this, null);
		}
		/* !!! END: Cookie verification code */

		// load cookies
		loadCookies();

		// Now we can initialize from applet parameters
		readParameters();

		// load headers
		loadHeaders();

		// Retrieve connection parameters
		boolean useSockets = getBooleanParameter("UseSockets", true);
		int timeout = getIntParameter("ReadSocketTimeout", 300000);
		if (useSockets)	{
			engine.setReadTimeout(timeout);
		}
	
		// Disabling sockets switches the engine to URL transfer mode; the read timeout, in
		// milliseconds and 300000 by default, applies only in socket mode.
		engine.setURLTransfer(!useSockets);
		
		int fileBufferSize = getIntParameter("FileReadBufferSize", 2048);
		engine.setFileBufferSize(fileBufferSize);
		
		// Allow https connection to servers with expired certificates
		boolean acceptExpired = getBooleanParameter("ShouldAcceptExpiredSSLCertificate", false);
		engine.setAcceptExpiredCertificates(acceptExpired);

		// proxy setup is skipped when the probe host is local
		boolean configureProxy = true;
		try {
			// The probe host is checked instead of the document host, so proxy detection is
			// skipped only when the probe URL itself points at localhost.
			if (getProbeURL().getHost().indexOf("localhost") != -1) {
				log("Not using proxy for localhost");
				configureProxy = false;
			}
		}	catch (Exception e) {}

		if (configureProxy) {
			// Set proxy from a param
			URL proxyURL = getURLParameter("ProxyURL", null);
			if (proxyURL != null) {
				engine.setProxyURL(proxyURL);
			}

			// Use manual Proxy settings?
			engine.setUseProxy(getBooleanParameter("UseProxy", false));

			// No manual proxy settings, see if we can get proxy from browser
			if (!engine.getUseProxy()) {
				// Automatic detection is chosen by the runtime version prefix: 1.3 and 1.4 use
				// their plug-in handlers with the config-list fallback, every other Java 2 version
				// uses the ProxySelector path.
				if (java2) {
					if (System.getProperty("java.version").startsWith("1.3")) {
						// RI 1.3 Sun Plug-in
						if (!detectPlugin13Proxy()) {
							detectProxyConfigList();
						}
					} else if (System.getProperty("java.version").startsWith("1.4")) {
						// RI 1.4 Sun Plug-in
						if (!detectPlugin14Proxy()){
							detectProxyConfigList();
						}
					} else {
						// 1.5 or later, try ProxySelector API
						detectProxySelector();
					}
				} else if (this.window != null) {
					try {
						JSObject navigator = (JSObject) this.window.getMember("navigator");
						Object[] args = new Object[1];
						args[0]="network.proxy.type";
						Object proxyType = navigator.call("preference", args);
						// These browser preferences are read as numbers through LiveConnect: type
						// 1 means a manual HTTP proxy, type 2 a proxy auto-configuration URL.
						// Other values leave the proxy off.
						if (((Double) proxyType).intValue() == 1) {
							args[0]="network.proxy.http";
							String host = (navigator.call("preference", args)).toString();
							args[0]="network.proxy.http_port";
							int port = ((Double) navigator.call("preference", args)).intValue();

							engine.setProxyURL(new URL("http://" + host + ":" + port));
							engine.setUseProxy(true);
						} else if (((Double) proxyType).intValue() == 2) {
							args[0]="network.proxy.autoconfig_url";
							Object proxy = navigator.call("preference", args);
							// With a PAC URL the proxy URL holds the script location, not a proxy
							// host, which is why URL transfer mode is forced right after.
							engine.setProxyURL(new URL(proxy.toString()));
							engine.setUseProxy(true);
							// since we have PAC url we must transfer in URL mode
							engine.setURLTransfer(true);
						}
					} catch (Exception e) {
						logError("Unable to read proxy configuration: ", e);
					}
				}
			}
		}
		
		onSetupComplete();

		// Set errorURL
		URL errorURL = getURLParameter("ErrorURL", null);
		if (errorURL != null) {
			engine.setErrorURL(errorURL);
		}

		// Set finalURL
		URL finalURL = getURLParameter("FinalURL", null);
		if (finalURL != null) {
			engine.setFinalURL(finalURL.toString());
		}

		// Set Authorization
		if (getStringParameter("Authorization", null) != null) {
			engine.setAuthorization(getStringParameter("Authorization", null));
		}

		//Save the permissionURL, we need it when applet init fails
		permissionURL = getURLParameter("PermissionURL", null);
	}

	/**
	* Writes string to Log file.
	*/
	protected final void log(String msg)
	{
		AppResources.getInstance(instanceId).log(msg);
	}

	/**
	* Logs a message together with an exception.
	*/
	protected final void logError(String msg, Exception e) {
		AppResources.getInstance(instanceId).logError(msg, e);
	}

	/**
	* Aborts uploading engine.
	*/
	protected final void abortEngine() {
		engine.abort();
	}

	/**
	* Sets value of the <code>public</code> property.
	*/
	public void setDirectory(String value) {
		directory = value;
	}

	/**
	* Sets the error URL for uploading method.
	*/
	public boolean setErrorURL(String value) {
		URL errorURL = toURL(value);
		if (errorURL != null) {
			return engine.setErrorURL(errorURL);
		}
		return false;
	}

	/**
	* Sets title for the file dialog box.
	*/
	public void setFileDialogTitle(String title) {
		// Before initialization the title change is ignored, so the dialog is not created early.
		if (isInitialized()) {
			getFileDialog().setTitle(title);
		}
	}

	/**
	* Sets the final URL for uploading method.
	*/
	public boolean setFinalURL(String value) {
		URL finalURL = toURL(value);
		if (finalURL != null) {
			return engine.setFinalURL(finalURL.toString());
		}
		return false;
	}

	/**
	* Defines that the object has been successfully initialized.
	* @param newState The setting
	*/
	protected final void markInitialized(boolean newState) {
		state = newState ? 1 : 0;
	}

	/**
	* Determines if the applet must create and show the upload button
	*/
	public boolean shouldShowTransferButton() {
		return this.showTransferButton;
	}

	/**
	* The method will be called <code>after</code> init() and every time the page is revisited. 
	* User of this method needs to make sure that the user interface has been created before
	* calling this method.
	*/
	@Override
	public void start() {
		if (!java2) {
			try {
				// Save dimensions of the Window in 1.1, as we may hide the applet, making all dims 0
				this.windowSize =
					new Dimension(
						((Double)getWindow().eval("self.innerWidth")).intValue(),
						((Double)getWindow().eval("self.innerHeight")).intValue()
					);
			} catch (Exception e) {
				logError("Start: Failed to get dimensions of a window", e);
			}
		}
		engine.start();
		super.start();
	}

	/**
	* The method will be called every time the page is left. User of this method needs to make
	* sure that the user interface has been created before calling this method.
	*/
	@Override
	public void stop() {
		log("Super Stop called");
		// Hiding the dialog and aborting before stopping the engine ends any running transfer when
		// the page is left.
		if (fileDialog != null) fileDialog.setVisible(false);
		if (engine != null) {
			engine.abort();
			engine.stop();
		}
		// Dropped so that a later use fetches a fresh window object after the page is revisited.
		window = null;
		super.stop();
	}

	/**
	* Determines if the file selection dialog box allows to pick more than file
	* @return <code>true</code> if dialog can be used to select a single file only
	*/ 
	public boolean isSingleFileSelect() {
		return singleFileSelect;
	}

	/**
	* Determines if the file selection dialog box allows to pick more than file
	* @param singleFileSelect set to <code>true</code> if dialog can be used to select a single file only
	*/ 
	public void setSingleFileSelect(boolean singleFileSelect) {
		this.singleFileSelect = singleFileSelect;
	}

	/**
	* Invokes the JavaScript handler configured for the file dialog closed event.
	*/
	protected final void invokeCloseHandler() {
		if (closeHandler != null) {
			log("Invoking " + closeHandler);
			try {
				// The handler is named by the SelectFileDialogClosedEventHandler parameter and
				// called with no arguments; failures are only logged.
				getWindow().call(closeHandler);
			} catch (Exception e) {
				logError("Failed to invoke function: " + closeHandler, e);
			}
		}
	}
}
