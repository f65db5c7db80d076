/*
 * Drives the sortable list table inside an OptionPanel shown in a real AWT frame, which close
 * disposes after each test. The show helper gives each sample object its own column, adds the
 * rows, lays the panel out and drains the event queue. One test sorts typed columns; the other
 * presses keys on an empty and a filled table.
 */
package quadazo.transfer.util;

import static org.junit.Assert.assertEquals;

import java.awt.Frame;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.text.DateFormat;
import java.util.Arrays;
import java.util.Date;

import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Test;

import quadazo.transfer.Gui;

/**
 * The list table as OptionPanel shows it: sorting by typed columns, and the keys.
 */
public class SortableTableTest {

	private final Frame frame = new Frame();

	@After
	public void close() {
		frame.dispose();
	}

	private OptionPanel show(Object[] samples, String[]... rows) throws Exception {
		String[] names = new String[samples.length];
		Arrays.fill(names, "column");
		float[] widths = new float[samples.length];
		// Columns share the width equally; three samples give each one third.
		Arrays.fill(widths, 1f / samples.length);
		OptionPanel panel = new OptionPanel(names, new int[samples.length], widths, samples, null, false);
		for (String[] row : rows) {
			panel.addItem(new OptionList(row, null));
		}
		frame.add(panel);
		frame.setSize(300, 200);
		frame.setVisible(true);
		frame.validate();
		// Blocks until events already queued, such as layout, have run, so the table is ready when
		// the test acts.
		SwingUtilities.invokeAndWait(() -> { });
		return panel;
	}

	private static String firstRow(OptionPanel panel, int column) {
		return panel.getItem(0).values[column];
	}

	@Test
	public void sortsBooleanIntegerAndDateColumns() throws Exception {
		String date = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(new Date());
		OptionPanel panel = show(new Object[] {Boolean.TRUE, Integer.valueOf(0), new Date()},
			new String[] {"true", "10", date}, new String[] {"false", "9", "no date"});

		panel.sortByColumn(0);
		assertEquals("false", firstRow(panel, 0));
		// The Integer sample makes this column numeric, so 9 precedes 10, unlike text order.
		panel.sortByColumn(1);
		assertEquals("9", firstRow(panel, 1));
		// Sorting the same column a second time reverses it.
		panel.sortByColumn(1);
		assertEquals("10", firstRow(panel, 1));
		panel.sortByColumn(2);
		assertEquals("no date", firstRow(panel, 2));
	}

	@Test
	public void keysOnAnEmptyTableRowsWithoutTextAndSelectAll() throws Exception {
		show(new Object[] {"string"});
		SortableTable empty = Gui.find(SortableTable.class, "");
		// A down arrow on a table with no rows must not fail.
		SwingUtilities.invokeAndWait(() -> empty.keyPressed(
			new KeyEvent(empty, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_DOWN, KeyEvent.CHAR_UNDEFINED)));
		frame.removeAll();

		OptionPanel panel = show(new Object[] {"string"}, new String[] {""}, new String[] {"b"}, new String[] {"c"});
		SortableTable table = Gui.find(SortableTable.class, "");
		// Typing b selects the row with text b; the first row has no text.
		SwingUtilities.invokeAndWait(() -> table.keyPressed(
			new KeyEvent(table, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_B, 'b')));
		assertEquals("b", panel.getSelectedItems()[0].values[0]);
		// Ctrl+A arrives with control character 1 and selects all three rows.
		SwingUtilities.invokeAndWait(() -> table.keyPressed(
			new KeyEvent(table, KeyEvent.KEY_PRESSED, 0, InputEvent.CTRL_DOWN_MASK, KeyEvent.VK_A, (char) 1)));
		assertEquals(3, panel.getSelectedItems().length);
	}
}
