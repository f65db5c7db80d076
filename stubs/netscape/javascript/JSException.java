/*
 * Stand-in for the browser's LiveConnect JSException, which the Java plug-in supplied.
 */
package netscape.javascript;

public class JSException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public JSException(String message) {
		super(message);
	}
}
