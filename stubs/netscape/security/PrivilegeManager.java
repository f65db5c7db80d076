/*
 * Stand-in for the privilege manager of 1.1 browsers. The code calls it only on 1.1 runtimes,
 * so on this JDK it is never reached; it grants nothing and refuses nothing.
 */
package netscape.security;

public final class PrivilegeManager {

	private PrivilegeManager() {
	}

	public static void enablePrivilege(String target) {
	}
}
