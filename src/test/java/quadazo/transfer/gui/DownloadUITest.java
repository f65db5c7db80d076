/*
 * Drives DownloadUI in an AppletHost against a loopback HttpServer from Gui.serve, through its
 * buttons, dialogs, table and JavaScript-style methods. open() replaces each "$" in a parameter
 * with the server's base URL and keeps the host and applet in fields. close() closes the host,
 * stops the server and disposes every window, so dialogs do not leak into the next test. Most
 * tests wait on labels, file sizes or isTransferring through Gui helpers; fixed sleeps appear
 * where a stable byte count or a chooser's effect must settle.
 */
package quadazo.transfer.gui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Frame;
import java.awt.Label;
import java.awt.TextField;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpServer;

import applethost.AppletHost;
import quadazo.transfer.Gui;
import quadazo.transfer.util.ColumnHeader;
import quadazo.transfer.util.ImageButton;
import quadazo.transfer.util.SortableTable;

public class DownloadUITest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * The bodies that saved files are compared against, keyed by request path.
	 */
	private final Map<String, byte[]> files = new HashMap<String, byte[]>();
	private HttpServer server;
	private AppletHost host;
	private DownloadUI ui;
	private String lastRange;

	@Before
	public void serve() throws Exception {
		files.put("/a.bin", new byte[20000]);
		// 20000 zero bytes with a last byte of 7, so a file that is cut short, or full-length but
		// never filled, fails the comparison.
		files.get("/a.bin")[19999] = 7;
		files.put("/b.txt", "hello".getBytes());
		// The socket transfer reads this in several seconds on loopback.
		files.put("/slow.bin", new byte[120000]);
		server = Gui.serve(files);
		server.createContext("/range.txt", exchange -> {
			// String.valueOf turns an absent header into "null", the value the URL-mode test
			// expects.
			lastRange = String.valueOf(exchange.getRequestHeaders().getFirst("Range"));
			// A length of 5 matches the body "range".
			exchange.sendResponseHeaders(200, 5);
			exchange.getResponseBody().write("range".getBytes());
			// The body stream is not closed here, so close ends the exchange.
			exchange.close();
		});
	}

	@After
	public void close() {
		if (host != null) {
			host.close();
		}
		server.stop(0);
		for (Window w : Window.getWindows()) {
			w.dispose();
		}
	}

	private void open(String... params) throws Exception {
		String[] args = new String[params.length + 1];
		args[0] = DownloadUI.class.getName();
		for (int i = 0; i < params.length; i++) {
			args[i + 1] = params[i].replace("$", "http://127.0.0.1:" + server.getAddress().getPort() + "/");
		}
		host = AppletHost.open(args);
		// The applet instance, used for direct method calls.
		ui = (DownloadUI) host.getApplet();
	}

	private File file(String name) {
		return new File(folder.getRoot(), name);
	}

	/**
	 * True when any DownloadProgressFrame among all windows is showing.
	 */
	private static boolean progressShowing() {
		for (Window w : Window.getWindows()) {
			if (w instanceof DownloadProgressFrame && w.isShowing()) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void downloadButtonFetchesEveryRowAndShowsCompletion() throws Exception {
		// The test does not create the sub folder, so reading the file back shows the download
		// made it.
		File a = file("sub/a.bin");
		open("Source1=$a.bin", "Destination1=" + a, "Source2=$b.txt", "Destination2=" + file("b.txt"));

		Gui.click("Download");

		Gui.find(Label.class, "(2 of 2) Files");
		assertArrayEquals(files.get("/a.bin"), Files.readAllBytes(a.toPath()));
		assertArrayEquals(files.get("/b.txt"), Files.readAllBytes(file("b.txt").toPath()));
		// Rows are numbered from 1.
		assertEquals(1, ui.getSourceFileStatus(1));
		Gui.click("OK");
	}

	@Test
	public void aClickAsSoonAsTheCompletionDialogShowsEndsTheRun() throws Exception {
		open("Source1=$b.txt", "Destination1=" + file("b.txt"));
		Gui.click("Download");

		// Presses the OK button as soon as it can be found, then waits for the engine to go idle.
		Gui.press(Gui.find(ImageButton.class, "OK"));

		Gui.await("idle again", () -> !ui.isTransferring());
	}

	@Test
	public void pauseHoldsTheBytesAndResumeFinishesTheSameFile() throws Exception {
		File slow = file("slow.bin");
		open("Source1=$slow.bin", "Destination1=" + slow);
		Gui.click("Download");
		// Waits past 16384 bytes so the pause lands in the middle of the file.
		Gui.await("bytes arrive", () -> slow.length() > 16384);

		Gui.click("Pause");
		assertTrue(ui.isTransferring());
		// The first sleep lets any in-flight write finish before held is sampled; an unchanged
		// length a second later shows the pause holds.
		Thread.sleep(300);
		long held = slow.length();
		Thread.sleep(1000);
		assertEquals(held, slow.length());
		assertTrue(progressShowing());

		Gui.click("Resume");
		Gui.find(Label.class, "(1 of 1) Files");
		// The full 120000 bytes show the resumed run finished the same file.
		assertArrayEquals(files.get("/slow.bin"), Files.readAllBytes(slow.toPath()));
		Gui.click("OK");
	}

	@Test
	public void cancelDeletesThePartialFileAndClosesTheWindow() throws Exception {
		File slow = file("slow.bin");
		open("Source1=$slow.bin", "Destination1=" + slow);
		Gui.click("Download");
		// Some bytes must exist so there is a partial file to delete.
		Gui.await("bytes arrive", () -> slow.length() > 0);

		Gui.click("Cancel");

		Gui.await("partial file deleted", () -> !slow.exists());
		Gui.await("progress window closed", () -> !progressShowing());
		Gui.await("engine idle", () -> !ui.isTransferring());
	}

	@Test
	public void successOpensTheFinalUrlWithTheCounts() throws Exception {
		// Pages the host opens appear in the captured output, which the waits search.
		ByteArrayOutputStream out = Gui.captureOut();
		open("Source1=$a.bin", "Destination1=" + file("a.bin"), "Source2=$b.txt", "Destination2=" + file("b.txt"),
			"FinalURL=$done?x=1");

		assertTrue(ui.startTransfer());

		// RESPONSE and SUCCESS are appended to FinalURL's existing query with '&': two files sent,
		// two succeeded.
		Gui.await("final page opened", () -> out.toString().contains("done?x=1&RESPONSE=2&SUCCESS=2"));
	}

	@Test
	public void failedFileAsksToContinueYesGoesOnAndNoOpensTheErrorUrl() throws Exception {
		ByteArrayOutputStream out = Gui.captureOut();
		// missing.bin is not among the served files, so the first row fails and the second still
		// has work to do.
		open("Source1=$missing.bin", "Destination1=" + file("missing.bin"), "Source2=$b.txt",
			"Destination2=" + file("b.txt"), "ErrorURL=$error");

		Gui.click("Download");
		Gui.find(Label.class, "continue?");
		Gui.click("Yes");
		// After "Yes" the second file succeeds, giving one of two.
		Gui.find(Label.class, "(1 of 2) Files");
		// The failed row leaves no destination file.
		assertFalse(file("missing.bin").exists());
		Gui.click("OK");

		Gui.await("idle again", () -> !ui.isTransferring());
		// A second run over the same list; this time "No" stops it and ErrorURL opens in the same
		// frame.
		Gui.click("Download");
		Gui.find(Label.class, "continue?");
		Gui.click("No");
		Gui.await("error page opened", () -> out.toString().contains("/error (_self)"));
	}

	@Test
	public void anErrorOnTheWorkerEndsTheRunWithTheErrorDialog() throws Exception {
		// No buffer of this size can be allocated: the worker gets an OutOfMemoryError.
		open("Source1=$b.txt", "Destination1=" + file("b.txt"), "FileReadBufferSize=2147483647");

		Gui.click("Download");

		Gui.await("error dialog", () -> {
			for (Window w : Window.getWindows()) {
				// Any showing frame whose title ends with "Transfer failed" counts.
				if (w instanceof Frame && w.isShowing() && ((Frame) w).getTitle().endsWith("Transfer failed")) {
					return true;
				}
			}
			return false;
		});
		Gui.click("OK");
		Gui.await("progress window closed", () -> !progressShowing());
	}

	@Test
	public void urlTransferModeOpensTheSourceThroughUrlConnection() throws Exception {
		// UseSockets=false selects the URL-connection transfer.
		open("Source1=$range.txt", "Destination1=" + file("range.txt"), "UseSockets=false");

		Gui.click("Download");

		Gui.find(Label.class, "(1 of 1) Files");
		assertEquals("range", new String(Files.readAllBytes(file("range.txt").toPath())));
		// Only the socket transfer asks for a byte range.
		assertEquals("null", lastRange);
		Gui.click("OK");
	}

	private int rowOf(String source) {
		// Scans rows 1 to getFileCount and returns -1 when no source name ends with the text.
		for (int row = 1; row <= ui.getFileCount(); row++) {
			if (ui.getSourceFileName(row).endsWith(source)) {
				return row;
			}
		}
		return -1;
	}

	/**
	 * The y of the middle of a 1-based row of the table.
	 */
	private static int rowY(SortableTable table, int row) throws Exception {
		// rowHeight is private, so it is read by reflection; renaming the field makes this throw
		// NoSuchFieldException.
		java.lang.reflect.Field rowHeight = SortableTable.class.getDeclaredField("rowHeight");
		rowHeight.setAccessible(true);
		// For example, a rowHeight of 20 and row 3 give 40 + 10 = 50.
		return (row - 1) * rowHeight.getInt(table) + rowHeight.getInt(table) / 2;
	}

	@Test
	public void javaScriptEditsAndQueriesTheList() throws Exception {
		open("Source1=$a.bin", "Destination1=" + file("a.bin"), "Source2=$b.txt", "Destination2=" + file("b.txt"),
			"UseSockets=false");
		File local = folder.newFile("local.txt");
		Files.write(local.toPath(), "local".getBytes());
		// Relative to the working directory, so the source is a relative path.
		String relative = Paths.get(System.getProperty("user.dir")).relativize(local.toPath()).toString();

		assertTrue(ui.addFileToDownload(relative, file("copy.txt").toString()));
		// Renaming looks the row up by its source and changes only its destination.
		assertTrue(ui.renameFileToDownload(relative, file("renamed.txt").toString()));
		assertEquals(3, ui.getFileCount());
		assertEquals(file("renamed.txt").toString(), ui.getDestinationFileName(rowOf(relative)));
		// Past the last of the three rows the name is null.
		assertNull(ui.getSourceFileName(4));
		assertTrue(ui.removeFileFromDownload(ui.getSourceFileName(rowOf("a.bin"))));
		int b = rowOf("b.txt");
		Gui.clickAt(Gui.find(SortableTable.class, ""), 30, rowY(Gui.find(SortableTable.class, ""), b));
		// The selection string lists 1-based rows, joined with '|' when there are several.
		assertEquals(String.valueOf(b), ui.getSelectedFilesAsString());
		ui.removeAllSelected();
		// After a.bin is removed and the selected b.txt row too, only the local row remains.
		assertEquals(1, ui.getFileCount());

		// The relative source resolves against the document base, a file: URL.
		assertTrue(ui.startTransfer());
		assertTrue(ui.isTransferring());
		Gui.find(Label.class, "(1 of 1) Files");
		assertEquals("local", new String(Files.readAllBytes(file("renamed.txt").toPath())));
		Gui.click("OK");
		Gui.await("idle again", () -> !ui.isTransferring());
		// removeAll runs only once the engine is idle again.
		ui.removeAll();
		assertEquals(0, ui.getFileCount());
	}

	@Test
	public void headerClickSortsAndTogglesDragResizesClicksSelectAndRemoveRemoves() throws Exception {
		open("Source1=$b.txt", "Destination1=" + file("1.txt"), "Source2=$a.bin", "Destination2=" + file("2.bin"));
		ColumnHeader header = Gui.find(ColumnHeader.class, "");
		SortableTable table = Gui.find(SortableTable.class, "");

		// Ten pixels into the second header cell, the destination column. Row 1 starts as b.txt;
		// the first click sorts by destination, and 1.txt before 2.bin keeps b.txt first, while
		// the second click reverses it.
		int destination = header.getCellBounds()[1].x + 10;
		Gui.clickAt(header, destination, header.getHeight() / 2);
		assertTrue(ui.getSourceFileName(1).endsWith("b.txt"));
		Gui.clickAt(header, destination, header.getHeight() / 2);
		assertTrue(ui.getSourceFileName(1).endsWith("a.bin"));

		int edge = header.getCellBounds()[0].width;
		// Drags the first column's right border 60 px left; the width must match within 3 px.
		Gui.drag(header, edge, edge - 60, header.getHeight() / 2);
		assertEquals(edge - 60, header.getCellBounds()[0].width, 3);

		Gui.clickAt(table, 30, rowY(table, 1));
		assertEquals("1", ui.getSelectedFilesAsString());
		// Ctrl adds a row to the selection, a plain click replaces it, and Shift extends it from
		// row 2 back to row 1.
		Gui.clickAt(table, 30, rowY(table, 2), KeyEvent.VK_CONTROL);
		assertEquals("1|2", ui.getSelectedFilesAsString());
		Gui.clickAt(table, 30, rowY(table, 2));
		assertEquals("2", ui.getSelectedFilesAsString());
		Gui.clickAt(table, 30, rowY(table, 1), KeyEvent.VK_SHIFT);
		assertEquals(2, ui.getSelectedFiles().length);

		// Remove deletes both selected rows.
		Gui.click("Remove");
		assertEquals(0, ui.getFileCount());
	}

	@Test
	public void saveAsAndSaveAllWithTheSwingChooser() throws Exception {
		open("Source1=$a.bin", "Destination1=" + file("a.bin"), "Source2=$b.txt", "Destination2=" + file("b.txt"));
		SortableTable table = Gui.find(SortableTable.class, "");
		Gui.clickAt(table, 30, rowY(table, 1));

		Gui.click("Save As...");
		approve(new File(folder.newFolder("one"), "x.bin"));
		assertEquals(new File(file("one"), "x.bin").toString(), ui.getDestinationFileName(1));

		Gui.click("Save All As...");
		approve(folder.newFolder("all"));
		// Save All keeps each row's file name, including x.bin from the earlier Save As, and moves
		// it into the chosen folder.
		assertEquals(new File(file("all"), "x.bin").toString(), ui.getDestinationFileName(1));
		assertEquals(new File(file("all"), "b.txt").toString(), ui.getDestinationFileName(2));
	}

	private static void approve(File choice) throws Exception {
		// A one-element array, so the lambda can store what it finds.
		JFileChooser[] chooser = new JFileChooser[1];
		Gui.await("chooser shown", () -> {
			for (Window w : Window.getWindows()) {
				// Only showing windows are searched, down through their components.
				JFileChooser c = w.isShowing() ? find(w) : null;
				if (c != null) {
					chooser[0] = c;
				}
			}
			return chooser[0] != null;
		});
		// The chooser is changed and approved on the event thread, and the call waits for that.
		SwingUtilities.invokeAndWait(() -> {
			chooser[0].setSelectedFile(choice);
			chooser[0].approveSelection();
		});
		// The assertions that follow do not wait, so this gives the applet time to apply the
		// choice.
		Thread.sleep(500);
	}

	/**
	 * Depth-first search that returns the first JFileChooser it finds, or null.
	 */
	private static JFileChooser find(java.awt.Component c) {
		if (c instanceof JFileChooser) {
			return (JFileChooser) c;
		}
		if (c instanceof java.awt.Container) {
			for (java.awt.Component child : ((java.awt.Container) c).getComponents()) {
				JFileChooser found = find(child);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	@Test
	public void saveAsAndSaveAllWithTheAwtChooser() throws Exception {
		open("Source1=$a.bin", "Destination1=" + file("a.bin"), "Source2=$b.txt", "Destination2=" + file("b.txt"),
			"useJava2FileDialog=false");
		Gui.clickAt(Gui.find(SortableTable.class, ""), 30, rowY(Gui.find(SortableTable.class, ""), 1));

		// Save As opens in the folder of the row's destination.
		Gui.click("Save As...");
		// The name field shows the row's file name, a.bin, which is replaced by x.bin.
		Gui.find(TextField.class, "a.bin").setText("x.bin");
		Gui.click("OK");
		// Compared after normalize, so redundant segments in the returned path do not matter.
		Gui.await("renamed", () -> file("x.bin").toPath().equals(Paths.get(ui.getDestinationFileName(1)).normalize()));

		File all = folder.newFolder("all");
		// The Save All dialog then accepts this folder with a plain OK.
		ui.setDirectory(all.toString());
		Gui.click("Save All As...");
		Gui.click("OK");
		Gui.await("moved", () -> new File(all, "b.txt").toPath().equals(Paths.get(ui.getDestinationFileName(2)).normalize()));
		assertEquals(new File(all, "x.bin").toPath(), Paths.get(ui.getDestinationFileName(1)).normalize());
	}

	@Test
	public void listInItsOwnFrameHidesOnCloseAndShowsAgain() throws Exception {
		// ShowFileList=false keeps the list hidden until showFileList is called.
		open("Source1=$a.bin", "Destination1=" + file("a.bin"), "ShowFileList=false", "bgColor=transparent");
		assertTrue(ui.isInitialized());
		assertFalse(ui.isFileListShown());

		ui.showFileList();
		Gui.await("list shown", ui::isFileListShown);
		// The table's window ancestor is its own frame.
		Frame list = (Frame) SwingUtilities.getWindowAncestor(Gui.find(SortableTable.class, ""));
		// Dispatching WINDOW_CLOSING acts like the close box; the frame hides, and isFileListShown
		// turns false.
		list.dispatchEvent(new WindowEvent(list, WindowEvent.WINDOW_CLOSING));
		Gui.await("list hidden", () -> !ui.isFileListShown());
	}
}
