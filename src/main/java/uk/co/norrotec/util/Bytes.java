package uk.co.norrotec.util;

/**
 * Methods converting between Java values and byte arrays. Most of the methods
 * encode values into, and decode values from byte array. The exceptions are
 * the methods that change the bits of an array in place (byteSwap,
 * reverseBits, and, or, andNot) and the hex string methods.
 * <p>
 * Multi-byte values are encoded in big-endian format.
 */

public final class Bytes
{
    /**
     * Lower-case digits, indexed by a nibble value from 0 to 15.
     */
    private static final char[] HEX_DIGITS = { '0', '1', '2', '3', '4', '5',
	    '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };

    private Bytes()
    {
    }

    /** Write a short into the byte array */

    public static void fromShort(final short value, final byte[] bytes,
	    int offset)
    {
	// Big-endian, high byte first: 0x1234 writes 0x12 then 0x34. offset + 1 must be within the
	// array.
	bytes[offset++] = (byte) (value >> 8);
	bytes[offset] = (byte) value;
    }

    /** Read a short from the byte array */

    public static short toShort(final byte[] bytes, final int offset)
    {
	// Masking with 0xFF stops a negative byte from sign-extending over the high bits.
	return (short) ((bytes[offset] & 0xFF) << 8 | (bytes[offset + 1] & 0xFF));
    }

    /** Write an integer into the byte array */

    public static void fromInt(final int value, final byte[] bytes,
	    int offset)
    {
	bytes[offset++] = (byte) (value >> 24);
	bytes[offset++] = (byte) (value >> 16);
	bytes[offset++] = (byte) (value >> 8);
	bytes[offset] = (byte) value;
    }

    /** Read an integer from the byte array */

    public static int toInt(final byte[] bytes, final int offset)
    {
	// Each byte is masked before shifting. For example, bytes 0x80 00 00 01 give 0x80000001.
	return (bytes[offset] & 0xFF) << 24
		| (bytes[offset + 1] & 0xFF) << 16
		| (bytes[offset + 2] & 0xFF) << 8 | (bytes[offset + 3] & 0xFF);
    }

    /** Write a long into the byte array */

    public static void fromLong(final long value, final byte[] bytes,
	    int offset)
    {
	bytes[offset++] = (byte) (value >> 56);
	bytes[offset++] = (byte) (value >> 48);
	bytes[offset++] = (byte) (value >> 40);
	bytes[offset++] = (byte) (value >> 32);
	bytes[offset++] = (byte) (value >> 24);
	bytes[offset++] = (byte) (value >> 16);
	bytes[offset++] = (byte) (value >> 8);
	bytes[offset] = (byte) value;
    }

    /** Read a long from the byte array */

    public static long toLong(final byte[] bytes, final int offset)
    {
	// The cast to long must come before the shift. An int shifted by 56 uses only 56 & 31 = 24, so
	// it would land in the wrong place.
	return ((long) (bytes[offset] & 0xFF)) << 56
		| ((long) (bytes[offset + 1] & 0xFF)) << 48
		| ((long) (bytes[offset + 2] & 0xFF)) << 40
		| ((long) (bytes[offset + 3] & 0xFF)) << 32
		| ((long) (bytes[offset + 4] & 0xFF)) << 24
		| ((long) (bytes[offset + 5] & 0xFF)) << 16
		| ((long) (bytes[offset + 6] & 0xFF)) << 8 | ((long) (bytes[offset + 7] & 0xFF));
    }

    /** Write a float value into the byte array */

    public static void fromFloat(final float value, final byte[] bytes,
	    final int offset)
    {
	// floatToIntBits maps every NaN to one canonical bit pattern, so NaN payloads are not kept.
	fromInt(Float.floatToIntBits(value), bytes, offset);
    }

    /** Read a float value from the byte array */

    public static float toFloat(final byte[] bytes, final int offset)
    {
	return Float.intBitsToFloat(toInt(bytes, offset));
    }

    /** Write a double value into the byte array */

    public static void fromDouble(final double value, final byte[] bytes,
	    final int offset)
    {
	fromLong(Double.doubleToLongBits(value), bytes, offset);
    }

    /** Read a double value from the byte array */

    public static double toDouble(final byte[] bytes, final int offset)
    {
	return Double.longBitsToDouble(toLong(bytes, offset));
    }

    /**
     * Swap the contents of a byte array in pairs.
     * 
     * @param bytes
     *            byte array to swap
     */

    public static void byteSwap(final byte[] bytes)
    {
	// With an odd length the last byte stays put: {1,2,3} becomes {2,1,3}.
	for (int i = 0; i < bytes.length - 1; i += 2)
	{
	    final byte t = bytes[i];
	    bytes[i] = bytes[i + 1];
	    bytes[i + 1] = t;
	}
    }

    /**
     * Reverse the order of the bits within each byte of an array: bit 0
     * becomes bit 7, bit 1 becomes bit 6, and so on.
     * 
     * @param bytes
     *            byte array to reverse
     */

    public static void reverseBits(final byte[] bytes)
    {
	// 0x01 becomes 0x80 and 0x06 becomes 0x60; the order of the bytes is kept.
	for (int i = 0; i < bytes.length; i++)
	    bytes[i] = (byte) (Integer.reverse(bytes[i]) >>> 24);
    }

    /**
     * AND a byte array into another: each byte of the first becomes its AND
     * with the byte of the second at the same index.
     * 
     * @param bytes
     *            byte array to change
     * @param mask
     *            bytes to AND in, at least as many as in the first array
     */

    public static void and(final byte[] bytes, final byte[] mask)
    {
	for (int i = 0; i < bytes.length; i++)
	    bytes[i] &= mask[i];
    }

    /**
     * OR a byte array into another.
     * 
     * @param bytes
     *            byte array to change
     * @param mask
     *            bytes to OR in, at least as many as in the first array
     */

    public static void or(final byte[] bytes, final byte[] mask)
    {
	for (int i = 0; i < bytes.length; i++)
	    bytes[i] |= mask[i];
    }

    /**
     * Clear in a byte array the bits that are set in another.
     * 
     * @param bytes
     *            byte array to change
     * @param mask
     *            bits to clear, at least as many bytes as in the first array
     */

    public static void andNot(final byte[] bytes, final byte[] mask)
    {
	for (int i = 0; i < bytes.length; i++)
	    bytes[i] &= ~mask[i];
    }

    /**
     * Return a portion of an array of bytes in Hex format.
     * 
     * @param bytes
     *            array of bytes to be formatted
     * @param offset
     *            offset of first byte to be formatted
     * @param length
     *            number of bytes to format
     * @return a hex string representing the bytes
     */

    public static String toHexString(final byte[] bytes, final int offset,
	    final int length)
    {
	// Bytes are joined by single spaces, with none leading or trailing: {0x0a, (byte)0xff} gives
	// "0a ff".
	final StringBuffer buffer = new StringBuffer();
	for (int i = 0; i < length; ++i)
	{
	    if (i != 0)
		buffer.append(' ');
	    final byte value = bytes[offset + i];
	    // Shift then mask, so a negative byte still gives two digits: (byte)0xff gives 'f','f'.
	    buffer.append(HEX_DIGITS[(value >> 4) & 0xF]);
	    buffer.append(HEX_DIGITS[value & 0xF]);
	}
	return buffer.toString();
    }

    /**
     * Return an array of bytes in Hex format.
     * 
     * @param bytes
     *            array of bytes to be formatted
     * @return a hex string representing the bytes
     */

    public static String toHexString(final byte[] bytes)
    {
	// An empty array gives an empty string.
	return toHexString(bytes, 0, bytes.length);
    }

    /**
     * Return the array of bytes that a string in Hex format represents, as
     * toHexString writes it: hex numbers from 00 to ff, separated by white
     * space.
     * 
     * @param s
     *            a hex string
     * @return the bytes it represents, none for an empty string
     * @throws ValueException
     *             if a number is not hex or is not in the range 00 to ff
     */

    public static byte[] fromHexString(final String s) throws ValueException
    {
	final String trimmed = s.trim();
	if (trimmed.length() == 0)
	    return new byte[0];
	final String[] numbers = trimmed.split("\\s+");
	final byte[] bytes = new byte[numbers.length];
	for (int i = 0; i < numbers.length; ++i)
	{
	    try
	    {
		final int value = Integer.parseInt(numbers[i], 16);
		if (value < 0 || value > 0xff)
		    throw new NumberFormatException();
		bytes[i] = (byte) value;
	    }
	    catch (final NumberFormatException e)
	    {
		throw new ValueException("Not a hex byte: '" + numbers[i] + "'");
	    }
	}
	return bytes;
    }
}
