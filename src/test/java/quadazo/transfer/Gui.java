package quadazo.transfer;

import java.awt.Component;
import java.awt.Container;
import java.awt.Label;
import java.awt.Point;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Map;

import com.sun.net.httpserver.HttpServer;

import quadazo.transfer.util.ImageButton;

/**
 * Test helpers: a loopback HTTP server, and finding and clicking what the applets show.
 */
public final class Gui {

	private Gui() {
	}

	/**
	 * Serves each path's bytes with 200 OK on a free loopback port.
	 */
	public static HttpServer serve(Map<String, byte[]> files) throws Exception {
		// Port 0 lets the system pick a free port; url() reads back the one chosen.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			byte[] body = files.get(exchange.getRequestURI().getPath());
			// The 9 is the byte length of "not found" and must change with that text. A length of
			// 0 would ask for a chunked reply, so an empty file still goes out with 200.
			exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? 9 : body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body == null ? "not found".getBytes() : body);
			}
			exchange.close();
		});
		server.start();
		return server;
	}

	public static String url(HttpServer server, String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	/**
	 * Waits up to twenty seconds for a showing component of the type, whose text is the given one.
	 */
	public static <T extends Component> T find(Class<T> type, String text) throws InterruptedException {
		// 200 rounds of 100 ms give the twenty seconds.
		for (int i = 0; i < 200; i++) {
			for (Window w : Window.getWindows()) {
				T found = w.isShowing() ? find(w, type, text) : null;
				if (found != null) {
					return found;
				}
			}
			Thread.sleep(100);
		}
		throw new AssertionError("Nothing shows " + type.getSimpleName() + " " + text);
	}

	private static <T extends Component> T find(Component c, Class<T> type, String text) {
		// The text is matched with contains, so "" matches any showing component of the type. That
		// is how the tests find the table and the header.
		if (type.isInstance(c) && c.isShowing() && textOf(c).contains(text)) {
			return type.cast(c);
		}
		if (c instanceof Container) {
			for (Component child : ((Container) c).getComponents()) {
				T found = find(child, type, text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	private static String textOf(Component c) {
		if (c instanceof Label) {
			return ((Label) c).getText();
		}
		if (c instanceof ImageButton) {
			return ((ImageButton) c).getLabel();
		}
		if (c instanceof java.awt.TextComponent) {
			return ((java.awt.TextComponent) c).getText();
		}
		// Other component types have empty text, so only a search for "" finds them.
		return "";
	}

	/**
	 * Presses and releases the mouse on the button, as a user's click does.
	 */
	public static void click(String label) throws Exception {
		Component button = find(ImageButton.class, label);
		// A dialog takes a moment to appear before it waits for an answer.
		Thread.sleep(500);
		press(button);
	}

	/**
	 * Presses and releases the mouse on the button at once.
	 */
	public static void press(Component button) throws Exception {
		// The events are posted to the queue, not made with a Robot, so the button need not be on
		// top on screen. Each one is at 2, 2 inside the button with a click count of 1.
		for (int id : new int[] {MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED}) {
			Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(new MouseEvent(button, id,
				System.currentTimeMillis(), 0, 2, 2, 1, false, MouseEvent.BUTTON1));
		}
		// Gives the event thread time to handle the press and release before the caller goes on.
		Thread.sleep(200);
	}

	/**
	 * Clicks the component at x, y with the keys held down.
	 */
	public static void clickAt(Component c, int x, int y, int... keys) throws Exception {
		Robot robot = new Robot();
		for (int key : keys) {
			robot.keyPress(key);
		}
		// A drag that starts and ends at the same x is a plain click.
		drag(c, x, x, y);
		for (int key : keys) {
			robot.keyRelease(key);
		}
		robot.waitForIdle();
	}

	/**
	 * Presses the mouse at x1, y on the component, moves it to x2 and releases it.
	 */
	public static void drag(Component c, int x1, int x2, int y) throws Exception {
		Point p = c.getLocationOnScreen();
		Robot robot = new Robot();
		robot.mouseMove(p.x + x1, p.y + y);
		robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
		for (int step = 1; step <= 4; step++) {
			// Moves in four even steps, with integer division. For example, x1 100 and x2 40 pass
			// 85, 70, 55 and 40.
			robot.mouseMove(p.x + x1 + (x2 - x1) * step / 4, p.y + y);
		}
		robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
		robot.waitForIdle();
		Thread.sleep(200);
	}

	/**
	 * Waits up to twenty seconds for the condition.
	 */
	public static void await(String what, java.util.function.BooleanSupplier condition) throws InterruptedException {
		// The condition is checked once more after the loop, so one that turns true on the last
		// wait still passes.
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
			Thread.sleep(100);
		}
		if (!condition.getAsBoolean()) {
			throw new AssertionError("Timed out waiting: " + what);
		}
	}

	/**
	 * Copies everything printed from now on, such as the host's showDocument lines.
	 */
	public static java.io.ByteArrayOutputStream captureOut() {
		java.io.ByteArrayOutputStream copy = new java.io.ByteArrayOutputStream();
		java.io.PrintStream out = System.out;
		// Each byte goes to the old stream and to the copy. The new stream flushes itself, so the
		// copy is up to date for polling.
		System.setOut(new java.io.PrintStream(new java.io.OutputStream() {
			public void write(int b) {
				out.write(b);
				copy.write(b);
			}
		}, true));
		return copy;
	}
}
