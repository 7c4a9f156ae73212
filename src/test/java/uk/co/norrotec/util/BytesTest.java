package uk.co.norrotec.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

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
	public void swapAndHex() throws ValueException {
		byte[] b = {1, 2, 3};
		Bytes.byteSwap(b);
		assertArrayEquals(new byte[] {2, 1, 3}, b);
		assertEquals("02 01", Bytes.toHexString(b, 0, 2));
		byte[] all = {0, 0x0a, 0x7f, (byte) 0x80, (byte) 0xff};
		assertArrayEquals(all, Bytes.fromHexString(Bytes.toHexString(all)));
		assertArrayEquals(new byte[] {(byte) 0xab, 1}, Bytes.fromHexString(" AB\t1 "));
		assertEquals(0, Bytes.fromHexString("").length);
		for (String bad : new String[] {"100", "-1", "0g", "0a,ff"}) {
			try {
				Bytes.fromHexString(bad);
				fail(bad);
			} catch (ValueException e) {
				// expected
			}
		}
	}

	/** Coils travel as bits: reversal stays within each byte, and masks change the first array. */
	@Test
	public void bitOperations() {
		byte[] b = {0x01, 0x06, (byte) 0xf0};
		Bytes.reverseBits(b);
		assertArrayEquals(new byte[] {(byte) 0x80, 0x60, 0x0f}, b);
		byte[] mask = {(byte) 0x81, 0x0f, 0x0f};
		Bytes.and(b, mask);
		assertArrayEquals(new byte[] {(byte) 0x80, 0x00, 0x0f}, b);
		Bytes.or(b, new byte[] {0x01, 0x10, 0x00});
		assertArrayEquals(new byte[] {(byte) 0x81, 0x10, 0x0f}, b);
		Bytes.andNot(b, mask);
		assertArrayEquals(new byte[] {0x00, 0x10, 0x00}, b);
	}
}
