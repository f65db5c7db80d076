package quadazo.transfer.gui;

import static org.junit.Assert.assertArrayEquals;

import java.awt.Label;
import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpServer;

import applethost.AppletHost;
import quadazo.transfer.Gui;

public class DownloadUITest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private HttpServer server;
	private AppletHost host;

	@After
	public void close() {
		if (host != null) {
			host.close();
		}
		if (server != null) {
			server.stop(0);
		}
	}

	@Test
	public void downloadButtonFetchesEveryRowAndShowsCompletion() throws Exception {
		Map<String, byte[]> files = new HashMap<String, byte[]>();
		files.put("/a.bin", new byte[20000]);
		files.get("/a.bin")[19999] = 7;
		files.put("/b.txt", "hello".getBytes());
		server = Gui.serve(files);
		File a = new File(folder.getRoot(), "sub/a.bin");
		File b = new File(folder.getRoot(), "b.txt");
		host = AppletHost.open(new String[] {DownloadUI.class.getName(),
			"Source1=" + Gui.url(server, "/a.bin"), "Destination1=" + a,
			"Source2=" + Gui.url(server, "/b.txt"), "Destination2=" + b});

		Gui.click("Download");

		Gui.find(Label.class, "(2 of 2)");
		assertArrayEquals(files.get("/a.bin"), Files.readAllBytes(a.toPath()));
		assertArrayEquals(files.get("/b.txt"), Files.readAllBytes(b.toPath()));
		Gui.click("OK");
	}
}
