/*
 * Stand-in for the browser's LiveConnect JSObject, which the Java plug-in supplied.
 * There is no page here, so getWindow always throws JSException; both callers handle that.
 */
package netscape.javascript;

import java.applet.Applet;

public abstract class JSObject {

	public static JSObject getWindow(Applet applet) throws JSException {
		throw new JSException("No browser window hosts " + applet.getClass().getName());
	}

	public abstract Object call(String methodName, Object... args) throws JSException;

	public abstract Object eval(String script) throws JSException;

	public abstract Object getMember(String name) throws JSException;

	public abstract void setMember(String name, Object value) throws JSException;

	public abstract Object getSlot(int index) throws JSException;
}
