/*
 * Checks that a new progress bar's fraction reflects its starting value within its range.
 */
package quadazo.transfer.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ProgressBarTest {

	@Test
	public void startsAtTheGivenValueOfItsRange() {
		assertEquals(0.5, new ProgressBar(50, 0, 0, 100).getFraction(), 0);
	}
}
