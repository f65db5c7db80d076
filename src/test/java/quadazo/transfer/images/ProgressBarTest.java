package quadazo.transfer.images;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ProgressBarTest {

	/** The percent counts from the minimum: 150 of 100 to 200 is half way. */
	@Test
	public void percentCountsFromTheMinimum() {
		ProgressBar bar = new ProgressBar();
		bar.setMaximum(200);
		bar.setMinimum(100);
		// (150 - 100) / (200 - 100) is 50 percent; counting from zero would give 75.
		bar.setValue(150);
		assertEquals(50, bar.getPercent());
	}
}
