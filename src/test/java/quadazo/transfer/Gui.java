package quadazo.transfer;

import java.awt.Component;
import java.awt.Container;
import java.awt.Label;
import java.awt.Point;
import java.awt.Robot;
import java.awt.Window;
import java.awt.event.InputEvent;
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
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			byte[] body = files.get(exchange.getRequestURI().getPath());
			exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
			if (body != null) {
				try (OutputStream out = exchange.getResponseBody()) {
					out.write(body);
				}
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
	 * Waits up to ten seconds for a showing component of the type, whose text is the given one.
	 */
	public static <T extends Component> T find(Class<T> type, String text) throws InterruptedException {
		for (int i = 0; i < 100; i++) {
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
		return "";
	}

	/**
	 * Clicks the button with the mouse, as a user does.
	 */
	public static void click(String label) throws Exception {
		Component button = find(ImageButton.class, label);
		Point p = button.getLocationOnScreen();
		Robot robot = new Robot();
		robot.mouseMove(p.x + button.getWidth() / 2, p.y + button.getHeight() / 2);
		robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
		robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
		robot.waitForIdle();
	}
}
