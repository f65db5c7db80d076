package quadazo.transfer.gui;

import static org.junit.Assert.assertEquals;

import java.applet.AppletStub;
import java.awt.Color;
import java.lang.reflect.Proxy;

import org.junit.Test;

public class FileDialogAppletTest {

	/**
	 * The transparent keyword for the background colour gives white; the keyword is blank like
	 * all the part's strings.
	 */
	@Test
	public void transparentBackgroundIsWhite() {
		UploadUI ui = new UploadUI();
		// The proxy answers getParameter with an empty string for every name, and null for any
		// other stub call.
		ui.setStub((AppletStub) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] { AppletStub.class },
				(proxy, method, args) -> method.getName().equals("getParameter") ? "" : null));
		assertEquals(Color.white, ui.getColorParameter("", null));
	}
}
