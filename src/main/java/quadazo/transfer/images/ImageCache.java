/*
 * Caches AWT images looked up by key through a string table, and keeps one instance per integer id
 * in a static table. getImage checks imageCache first. Otherwise it maps the key to a resource
 * path via getStrings, loads it with readImage (classpath first, then the applet code base),
 * blocks in waitForImage until loading ends, and caches the result. The string table is built
 * lazily and then merged with a properties file fetched through the applet. The applet field,
 * which verifyLicense sets, must therefore be present before the first string or image lookup.
 * verifyLicense also decides the evaluation flag from a key read over the network.
 */
package quadazo.transfer.images;

import java.applet.Applet;
import java.awt.Component;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.MediaTracker;
import java.awt.Toolkit;
import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;

public class ImageCache
{
	/**
	 * Set only by verifyLicense and cleared by release; readImage falls back to it, and
	 * loadStrings reads its parameter and code base.
	 */
	protected Applet applet;
	/**
	 * Maps a key to its loaded Image; only non-null images are stored, so a failed load is tried
	 * again on every later getImage call.
	 */
	protected Hashtable imageCache;
	/**
	 * Maps a key to a resource path or text; created on the first getStrings call.
	 */
	protected Hashtable strings;
	protected boolean debug = false;
    /**
     * Maps an Integer id to its ImageCache; filled by getInstance and emptied by release.
     */
    protected static Hashtable instances = new Hashtable();

 // XOR with a repeating five-character key
 private static String decodeString(String str) {
    // XOR is its own inverse, so applying decodeString twice returns the input, and the length
    // never changes.
    char[] buf = str.toCharArray();
    for (int i = 0, len = buf.length; i < len; i++) {
		char c;
		switch (i % 5) {
			case 0:c = 'n';	break;
			case 1:c = 'z';	break;
			case 2:c = 'E';	break;
			case 3:c = '?';	break;
			default:c = 7;break;
	    }
	    buf[i] = (char) (buf[i] ^ c);
    }
    return new String(buf);
 }
	private ImageCache()
	{
		super();
	    // Runs after the field initializer of evaluation, so each new instance starts in
	    // evaluation mode until verifyLicense clears it.
	    evaluation = true;
		applet = null;
	}
	/**
	 * Fills the caller's constraints object and registers it; GridBagLayout.setConstraints stores
	 * a copy, so c can be reused for the next component. The int weights widen to double.
	 */
	public static void addGridComponent(
		Container panel,
		Component component,
		int x,
		int y,
		int width,
		int height,
		int fill,
		Insets insets,
		int anchor,
		int weightx,
		int weighty,
		GridBagLayout gridbag,
		GridBagConstraints c)
	{
		c.gridx = x;
		c.gridy = y;
		c.gridwidth = width;
		c.gridheight = height;
		c.fill = fill;
		c.insets = insets;
		c.anchor = anchor;
		c.weightx = weightx;
		c.weighty = weighty;
		gridbag.setConstraints(component, c);
		// The stored constraints only take effect if the panel's layout is the gridbag passed in.
		panel.add(component);
	}
	/**
	 * Returns null when the key has no entry in the string table or the load yields no image.
	 */
	public Image getImage(String key, Component component)
	{
		Image temp = (Image) getImageCache().get(key);
		if (temp != null)
			return temp;
		else
		{
			String val = (String) getStrings().get(key);
			if (val == null)
				return null;
			temp = waitForImage(readImage(val, component), component);
			if (temp == null)
				return null;
			getImageCache().put(key, temp);
			return temp;
		}
	}

	private Image readImage(String val, Component component)
	{
		Image temp = null;
		log(decodeString("")+val);
		try
		{
			// getResourceAsStream resolves a relative path against the component class's package,
			// and a path starting with a slash against the classpath root.
			InputStream is = component.getClass().getResourceAsStream(val);
			if (is != null)
			{
				byte[] arr = is.readAllBytes();
				is.close();
				temp = Toolkit.getDefaultToolkit().createImage(arr);
			}
			// Reached when no classpath resource was found; backslashes become slashes because URL
			// paths use forward slashes, and the path is resolved against the applet's code base.
			if (temp == null && applet != null)
			{
				val = val.replace('\\', '/');
				URL url = new URL(applet.getCodeBase(), val);
				temp = applet.getAppletContext().getImage(url);
			}
		}
		catch (Exception e)
		{
			// Any exception is only logged in debug mode, and the method returns whatever image it
			// had, possibly null.
			log(decodeString("")+val);
		}
		return temp;
	}
	protected Hashtable getImageCache()
	{
		if (imageCache == null)
		{
			imageCache = new Hashtable();
		}
		return imageCache;
	}
	protected Hashtable getStrings()
	{
		if (strings == null)
		{
			strings = new Hashtable();
			strings.put(decodeString(""), decodeString(""));
			strings.put(decodeString(""), decodeString(""));
			strings.put(decodeString(""), decodeString(""));
			strings.put(decodeString(""), decodeString(""));
			strings.put(decodeString(""), decodeString(""));
			strings.put(decodeString(""), decodeString(""));
			strings.put(decodeString(""), decodeString(""));
			strings.put(decodeString(""), decodeString(""));
			strings.put(decodeString(""), decodeString(""));
			strings.put(decodeString(""), decodeString(""));
			strings.put(decodeString(""), decodeString(""));
			strings.put(decodeString(""), decodeString(""));
			strings.put(decodeString(""), decodeString(""));
			strings.put(decodeString(""), decodeString(""));
			strings.put(decodeString(""), decodeString(""));
			strings.put(decodeString(""), decodeString(""));
			strings.put(decodeString(""), decodeString(""));
			strings.put(decodeString(""), decodeString(""));
			strings.put(decodeString(""), decodeString(""));
			strings.put(decodeString(""), decodeString(""));
			strings.put(decodeString(""), decodeString(""));
			strings.put(decodeString(""), decodeString(""));
			strings.put(decodeString(""), decodeString(""));
			strings.put(decodeString(""), decodeString(""));
			strings.put(decodeString(""), decodeString(""));
			strings.put(decodeString(""), decodeString(""));
			strings.put(decodeString(""), decodeString(""));
			strings.put(decodeString(""), decodeString(""));
			strings.put(decodeString(""), decodeString(""));
			strings.put(decodeString(""), decodeString(""));
			strings.put(decodeString(""), decodeString(""));
			strings.put(decodeString(""), decodeString(""));
			strings.put(decodeString(""), decodeString(""));
			strings.put(decodeString(""), decodeString(""));
			strings.put(decodeString(""), decodeString(""));
			strings.put(decodeString(""), decodeString(""));
			strings.put(decodeString(""), decodeString(""));
			strings.put(decodeString(""), decodeString(""));
			strings.put(decodeString(""), decodeString(""));
			strings.put(decodeString(""), decodeString(""));
			strings.put(decodeString(""), decodeString(""));
			strings.put(decodeString(""), decodeString(""));
			strings.put(decodeString(""), decodeString(""));
			strings.put(decodeString(""), decodeString(""));
			strings.put(decodeString(""), decodeString(""));
			strings.put(decodeString(""), decodeString(""));
			strings.put(decodeString(""), decodeString(""));
			strings.put(decodeString(""), decodeString(""));
			strings.put(decodeString(""), decodeString(""));
			strings.put(decodeString(""), decodeString(""));
			strings.put(decodeString(""), decodeString(""));
			strings.put(decodeString(""), decodeString(""));
			strings.put(decodeString(""), decodeString(""));
			strings.put(decodeString(""), decodeString(""));
			strings.put(decodeString(""), decodeString(""));
			strings.put(decodeString(""), decodeString(""));
			strings.put(decodeString(""), decodeString(""));
			strings.put(decodeString(""), decodeString(""));
			strings.put(decodeString(""), decodeString(""));
			strings.put(decodeString(""), decodeString(""));
			strings.put(decodeString(""), decodeString(""));
			strings.put(decodeString(""), decodeString(""));
			strings.put(decodeString(""), decodeString(""));
			strings.put(decodeString(""), decodeString(""));
			strings.put(decodeString(""), decodeString(""));
			strings.put(decodeString(""), decodeString(""));
			strings.put(decodeString(""), decodeString(""));
			strings.put(decodeString(""), decodeString(""));
			strings.put(decodeString(""), decodeString(""));
			strings.put(decodeString(""), decodeString(""));
			strings.put(decodeString(""), decodeString(""));
			strings.put(decodeString(""), decodeString(""));
			strings.put(decodeString(""), decodeString(""));
			strings.put(decodeString(""), decodeString(""));
			strings.put(decodeString(""), decodeString(""));
			strings.put(decodeString(""), decodeString(""));
			strings.put(decodeString(""), decodeString(""));
			strings.put(decodeString(""), decodeString(""));
			strings.put(decodeString(""), decodeString(""));
			strings.put(decodeString(""), decodeString(""));
			strings.put(decodeString(""), decodeString(""));
			strings.put(decodeString(""), decodeString(""));
			strings.put(decodeString(""), decodeString(""));
			strings.put(decodeString(""), decodeString(""));
			strings.put(decodeString(""), decodeString(""));
			strings.put(decodeString(""), decodeString(""));
			strings.put(decodeString(""), decodeString(""));
			strings.put(decodeString(""), decodeString(""));
			// Runs after the built-in entries are added, so a property with the same key replaces
			// the built-in value.
			loadStrings();
		}
		return strings;
	}
	public boolean isDebug()
	{
		return debug;
	}

	/**
	 * Creates an instance on the first request for an id and returns that same instance on later
	 * requests until release removes it.
	 */
	public static ImageCache getInstance(Integer id)
	{
		if (instances.get(id) == null)
        {
            instances.put(id, new ImageCache());
      	}
		return (ImageCache) instances.get(id);
	}
	/**
	 * Returns null for an unknown key; the first call also triggers the lazy loading of the table.
	 */
	public String getString(String key)
	{
		return (String) getStrings().get(key);
	}
    private boolean evaluation = false;
    public final boolean isEvaluation() {
        return evaluation;
    }
	/**
	 * Uses neither table: loads and waits on every call, and caches nothing.
	 */
	public Image loadImage(String source, Component component)
	{
		return waitForImage(readImage(source, component), component);
	}
	// merges the properties file named by an applet parameter into the string table
	private boolean loadStrings()
	{
		// Returns false with the table unchanged when the applet has no such parameter; otherwise
		// the file name is wrapped in a fixed prefix and suffix and resolved against the code
		// base.
		String fname = applet.getParameter(decodeString(""));
		if (fname == null)
			return false;
		try
		{
			URL url = new URL(applet.getCodeBase(), decodeString("") + fname + decodeString(""));
			URLConnection urlConn = url.openConnection();
			InputStream in = urlConn.getInputStream();
			Properties props = new Properties();
			// Properties.load reads key=value lines as ISO 8859-1 text.
			props.load(in);
			for (Enumeration e = props.propertyNames(); e.hasMoreElements();)
			{
				String name = (String) e.nextElement();
				// Values stored by Properties.load are Strings, so the casts in getString succeed
				// for these entries.
				strings.put(name, props.get(name));
			}
			return true;
		}
		catch (Exception e)
		{
			// Any failure (bad URL, I/O error) is only logged, and the built-in entries remain.
			log(decodeString("")+e);
			return false;
		}
	}
	/**
	 * Blocks the calling thread until the image with ID 0 finishes loading, aborts or errors. An
	 * interruption is swallowed, and the tracker's error status is not checked, so an image that
	 * failed to load is still returned.
	 */
	public static Image waitForImage(Image temp, Component component)
	{
		MediaTracker tracker = new MediaTracker(component);
		tracker.addImage(temp, 0);
		try
		{
			tracker.waitForID(0);
		}
		catch (Exception e)
		{
		}
		if (temp == null)
			System.out.println(decodeString(""));
		return temp;
	}

	public static void release(Integer id)
	{
		// Clears the applet before removing the instance, so the removed instance no longer refers
		// to it; an unknown id does nothing.
		if (instances.get(id) != null)
		{
			((ImageCache) instances.get(id)).applet = null;
			instances.remove(id);
		}
	}
	public void logBytes(byte[] buf)
	{
		// Writes raw bytes with no newline, only in debug mode.
		if (isDebug())
			System.out.write(buf, 0, buf.length);
	}
	public void log(String msg)
	{
		if (isDebug())
		{
			System.out.println(msg);
		}
	}
	public void logError(String msg, Exception e)
	{
		if (isDebug())
		{
			// The message goes to standard output and the stack trace to standard error, both only
			// in debug mode.
			System.out.println(msg);
			e.printStackTrace();
		}
	}
	public void setDebug(boolean debug)
	{
		this.debug = debug;
	}

   static int flag = 0;
   // reads a key of three five-digit groups and clears the evaluation mode if its check digits match
   public final void verifyLicense(Applet aplet, String value) {
	   
		// Stored before any check, so later readImage and loadStrings calls can use the applet
		// whether or not the key matches.
		applet = aplet;
		InputStream is = null;
		try {
			URL url = null;
		    byte[] buf = new byte[1024];
		    String stbuf="";
		    int size;
		    try {
			url = new URL(aplet.getCodeBase(), decodeString(""));
			URLConnection urlConn = url.openConnection();
			urlConn.setUseCaches(true);
			urlConn.setDoInput(true);
			urlConn.setDoOutput(false);
			// A non-null value is sent as a request header; the response is read whole in
			// 1024-byte chunks, each decoded with the platform default charset and appended.
			if (value != null)
			    urlConn.setRequestProperty(decodeString(""), value);
			is = new BufferedInputStream(urlConn.getInputStream());
			boolean toRead = true;
			while (toRead) {
			    size = is.read(buf);
			    if (size == -1) {
			    	toRead = false;
			    	try{
			    		is.close();
			    	}catch(Exception e){}
			    	is = null;
			    } else {
					toRead = false;
					stbuf = stbuf + (new String(buf, 0, size));
					toRead = true;
			    }
			}
			} catch (Exception ex) {
				// Any failure of the first request repeats the same steps with a second address;
				// if that also fails, the outer catch logs it and evaluation keeps its value.
				url = new URL(aplet.getCodeBase(), decodeString(""));
				URLConnection urlConn = url.openConnection();
				urlConn.setUseCaches(true);
				urlConn.setDoInput(true);
				urlConn.setDoOutput(false);
				if (value != null)
					urlConn.setRequestProperty(decodeString(""), value);
				is = new BufferedInputStream(urlConn.getInputStream());
				boolean toRead = true;
				while (toRead) {
					size = is.read(buf);
					if (size == -1) {
						toRead = false;
						try{
							is.close();
						}catch(Exception e){}
						is = null;
					} else {
						toRead = false;
						stbuf = stbuf + (new String(buf, 0, size));
						toRead = true;
				    }
				}
			}
			StringTokenizer strtok = new StringTokenizer(stbuf, decodeString(""));
			// With fewer than three tokens nothing is checked, and evaluation stays as it was.
			if (strtok.countTokens() >= 3) {
				int[] ia = new int[16];
				int idx = 0;
				while (true) {
					if (idx < 3) {
					    String userId = strtok.nextToken();
					    // A group of the wrong length stops parsing, and evaluation stays
					    // unchanged.
					    if (userId.length() != 5) break;
					    for (int i = 1; i <= 5; i++) {
						// Group idx fills ia[idx*5+1] to ia[idx*5+5], so ia[1..15] holds the key
						// digits in order and ia[0] is unused; a non-digit makes parseInt throw,
						// which the outer catch handles.
						ia[idx * 5 + i] = Integer.parseInt(userId.substring(i - 1, i));
					    }
					    idx++;
					} else {
			    		// Ten of the digits are check digits, each computed mod 10 from the five
			    		// digits at positions 4, 6, 8, 11 and 15. For example, 00000 00000 00000
			    		// fails the first test: ia[1] is 0 but (2+0+0)%10 is 2. Tokens after the
			    		// third are ignored.
			    		if ((ia[1] == (2 + ia[4] + ia[6]) % 10) &&
							(ia[2] == (4 + ia[4] * ia[8] + ia[11]) % 10) &&
							(ia[3] == (8 + ia[15] + ia[11] * ia[4]) % 10) &&
							(ia[5] == (29 + 3 * ia[4] + ia[8]) % 10) &&
							(ia[7] == (2 + ia[4] + ia[8] * ia[11]) % 10) &&
							(ia[9] == (7 + ia[4] + ia[6] + ia[8] + ia[11] + ia[15]) % 10) &&
							(ia[10] == (3 + 2 * ia[8] + 3 * ia[15]) % 10) &&
							(ia[12] == (6 + ia[8] * ia[6] + ia[15]) % 10) &&
							(ia[13] == (9 + 4 * ia[6] + 3 * ia[8] + 2 * ia[15] + ia[11]) % 10) &&
							(ia[14] == (1 + ia[8] * ia[6] + ia[4]) % 10)) {
			    				evaluation = false;
			    		}
					    break;
				    }
				}
			}
		} catch (Exception e) {
		    // Any exception is logged in debug mode only, and evaluation keeps its value.
		    logError(decodeString(""), e);
		} finally {
		    try {
		    	// After a full read the stream is already null here, and the exception from this
		    	// call is ignored.
		    	is.close();
		    } catch (Exception ex) {
		    }
		    is = null;
		}

   }
}
