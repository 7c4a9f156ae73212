package uk.co.norrotec.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Register values travel as big-endian bytes: the codec must write and read them in that order,
 * without sign extension of the low bytes.
 */
public class BytesTest {

	@Test
	public void valuesAreBigEndianAndRoundTrip() {
		byte[] b = new byte[10];
		Bytes.fromInt(0x8000ff01, b, 1);
		assertArrayEquals(new byte[] {0, (byte) 0x80, 0, (byte) 0xff, 1, 0, 0, 0, 0, 0}, b);
		assertEquals(0x8000ff01, Bytes.toInt(b, 1));
		Bytes.fromLong(-2L, b, 2);
		assertEquals(-2L, Bytes.toLong(b, 2));
		Bytes.fromDouble(-1.5e300, b, 0);
		assertEquals(-1.5e300, Bytes.toDouble(b, 0), 0.0);
	}

	@Test
	public void swapAndHex() {
		byte[] b = {1, 2, 3};
		Bytes.byteSwap(b);
		assertArrayEquals(new byte[] {2, 1, 3}, b);
		assertEquals("02 01", Bytes.toHexString(b, 0, 2));
	}
}
