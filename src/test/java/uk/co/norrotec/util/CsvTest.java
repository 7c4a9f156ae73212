package uk.co.norrotec.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

/**
 * Register lists are exported and imported as CSV lines: a field with commas or quotes must come
 * back as it went out, and a broken line must be refused.
 */
public class CsvTest {

	@Test
	public void quotedFieldsRoundTrip() throws ValueException {
		String[] fields = {"40001", "Pump, main", "say \"hi\"", "", "x"};
		String line = Csv.buildLine(fields);
		assertEquals("40001,\"Pump, main\",\"say \"\"hi\"\"\",,x", line);
		assertArrayEquals(fields, Csv.splitLine(line));
		assertArrayEquals(new String[] {"a", ""}, Csv.splitLine("a,"));
	}

	@Test
	public void malformedLinesAreRefused() {
		for (String bad : new String[] {"a,\"b", "\"a\"b,c"}) {
			try {
				Csv.splitLine(bad);
				fail(bad);
			} catch (ValueException e) {
				// expected
			}
		}
	}
}
