/*
 * Example host that plays the browser's part for the applets: no host that runs applets is
 * served for this JDK. It gives the applet its parameters, code base and document base (the
 * working directory), prints what a browser would show or open, and calls init() and start(),
 * then stop() and destroy() when its frame closes.
 *
 * Usage: java applethost.AppletHost <applet class> [name=value ...]
 */
package applethost;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;

public class AppletHost extends Frame implements AppletStub, AppletContext {
	private static final long serialVersionUID = 1L;

	private final Applet applet;
	private final Hashtable<String, String> parameters = new Hashtable<String, String>();
	private final URL base;

	public AppletHost(Applet applet, String[] pairs) throws MalformedURLException {
		super(applet.getClass().getName());
		this.applet = applet;
		for (String pair : pairs) {
			int pos = pair.indexOf('=');
			parameters.put(pair.substring(0, pos), pair.substring(pos + 1));
		}
		base = new File(System.getProperty("user.dir")).toURI().toURL();
		applet.setStub(this);
		setLayout(new BorderLayout());
		add(applet, BorderLayout.CENTER);
		setSize(600, 400);
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				close();
			}
		});
	}

	/**
	 * Loads the applet class, shows it and calls init() and start(), as a page load does.
	 */
	public static AppletHost open(String[] args) throws Exception {
		Applet applet = (Applet) Class.forName(args[0]).getDeclaredConstructor().newInstance();
		String[] pairs = new String[args.length - 1];
		System.arraycopy(args, 1, pairs, 0, pairs.length);
		AppletHost host = new AppletHost(applet, pairs);
		host.setVisible(true);
		applet.init();
		applet.start();
		host.validate();
		return host;
	}

	/**
	 * Calls stop() and destroy(), as leaving the page does, and closes the frame.
	 */
	public void close() {
		applet.stop();
		applet.destroy();
		dispose();
	}

	public Applet getApplet() {
		return applet;
	}

	public static void main(String[] args) throws Exception {
		open(args);
	}

	// AppletStub

	public boolean isActive() {
		return isDisplayable();
	}

	public URL getDocumentBase() {
		return base;
	}

	public URL getCodeBase() {
		return base;
	}

	public String getParameter(String name) {
		return parameters.get(name);
	}

	public AppletContext getAppletContext() {
		return this;
	}

	public void appletResize(int width, int height) {
		applet.setSize(width, height);
	}

	// AppletContext

	public AudioClip getAudioClip(URL url) {
		return Applet.newAudioClip(url);
	}

	public Image getImage(URL url) {
		return Toolkit.getDefaultToolkit().getImage(url);
	}

	public Applet getApplet(String name) {
		// Always null, even for this host's own applet, unlike a browser's AppletContext, which
		// finds applets by name.
		return null;
	}

	public Enumeration<Applet> getApplets() {
		return Collections.enumeration(Collections.singleton(applet));
	}

	public void showDocument(URL url) {
		showDocument(url, "_self");
	}

	public void showDocument(URL url, String target) {
		System.out.println("showDocument: " + url + " (" + target + ")");
	}

	public void showStatus(String status) {
		System.out.println("showStatus: " + status);
	}

	/**
	 * The stream is dropped, so getStream always gives null, unlike an AppletContext that keeps
	 * streams by key.
	 */
	public void setStream(String key, InputStream stream) {
	}

	public InputStream getStream(String key) {
		return null;
	}

	public Iterator<String> getStreamKeys() {
		return Collections.<String>emptyIterator();
	}
}
