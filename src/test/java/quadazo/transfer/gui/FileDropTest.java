package quadazo.transfer.gui;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.awt.Button;
import java.awt.Frame;
import java.awt.Panel;
import java.io.File;

import org.junit.Test;

public class FileDropTest {

	/**
	 * A FileDrop makes a component and its children drop targets; remove takes them away, also
	 * from a component that gets a new parent afterwards.
	 */
	@Test
	public void installsAndRemovesDropTargets() {
		Panel panel = new Panel();
		Button child = new Button();
		panel.add(child);
		// The listener accepts drops and ignores the files; only the installed drop targets matter
		// here.
		new FileDrop(null, panel, new FileSelectionListener() {
			public void onFilesDropped(File[] files) {
			}

			public boolean isAcceptingDrops() {
				return true;
			}
		});
		assertNotNull(panel.getDropTarget());
		assertNotNull(child.getDropTarget());

		// Removal comes before the panel gets a parent, so the asserts check that the targets stay
		// gone after it joins a frame.
		FileDrop.remove(null, panel, true);
		Frame frame = new Frame();
		frame.add(panel);
		assertNull(panel.getDropTarget());
		assertNull(child.getDropTarget());
		frame.dispose();
	}
}
