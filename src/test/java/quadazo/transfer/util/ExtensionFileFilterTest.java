/*
 * Checks that an extension filter with a null description shows only its extensions in
 * parentheses.
 */
package quadazo.transfer.util;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

public class ExtensionFileFilterTest {

	@Test
	public void aFilterWithoutDescriptionListsOnlyItsExtensions() {
		assertEquals("(*.txt)", new ExtensionFileFilter(Arrays.asList("txt"), null).getDescription());
	}
}
