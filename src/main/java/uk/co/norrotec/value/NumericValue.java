package uk.co.norrotec.value;

import java.math.BigInteger;

import uk.co.norrotec.data.DataException;
import uk.co.norrotec.data.NumberData;

/**
 * Number Value.
 * A NumericValue can either store integer values in long format,
 * or floating-point values in double format.
 */
public final class NumericValue extends AbstractValue implements NumberData {

	private static final BigInteger maxLong = BigInteger.valueOf(Long.MAX_VALUE);
	/**
	 * 2^64, i.e. (Long.MAX_VALUE + 1) * 2 = 18446744073709551616, used to move between unsigned
	 * 64-bit text and the signed long that stores it.
	 */
	private static final BigInteger unsignedRange = 
		maxLong.add(BigInteger.valueOf(1)).multiply(BigInteger.valueOf(2));

	/**
	 * Selects which of longValue and doubleValue holds the current value.
	 */
	private boolean isLong = false;
	private long longValue = 0;
	private double doubleValue = 0;
	/**
	 * One of 0, 2, 8, 10 or 16; 0 means unsigned decimal and 10 signed decimal.
	 */
	private int radix = 10;
	/**
	 * Byte size 0 denotes a single bit, limited to 0 or 1.
	 */
	private int byteSize = 8;


	/**
	 * Constructor.
	 */
	public NumericValue() {
	} //NumericValue()


	/**
	 * Constructor for an integer value.
	 * The value starts at zero.
	 * @param n ignored
	 */
	public NumericValue(long n) {
		isLong = true;
	} //NumericValue(long)


	/**
	 * Throw error for invalid value.
	 * @throws DataException always
	 */
	private static void throwInvalidValue() throws DataException {
		throw new DataException("Value must be a number in the correct format\n"
			+ "and range for the type, and in the correct radix");
	} //throwInvalidValue()


	/**
	 * Check that a value is in the specified range.
	 * @param n the value to check
	 * @param minimum the minimum value allowed
	 * @param maximum the maximum value allowed
	 * @throws DataException if the value is out of range
	 */
	private void checkRange(long n, long minimum, long maximum) throws DataException {
		if (n < minimum || n > maximum) {
			formatValue(minimum);
			formatValue(maximum);
			if (true) throwInvalidValue();
		}
	} //checkRange(long, long, long)


	/**
	 * Check that a value is in the range for the specified size.
	 * @param n the value to check
	 * @param size the size for which to check
	 * @throws DataException if the value is out of range
	 */
	private void checkSize(long n, int size) throws DataException {
		// Size 8 has no case and is never checked. The other ranges run from the signed minimum to
		// the unsigned maximum, so both readings of the same bits pass; size 1 accepts -128 to
		// 255.
		switch (size) {
			case 0:
				checkRange(n, 0, 1);
				break;
			case 1:
				checkRange(n, Byte.MIN_VALUE, 0xff);
				break;
			case 2:
				checkRange(n, Short.MIN_VALUE, 0xffff);
				break;
			case 4:
				checkRange(n, Integer.MIN_VALUE, 0xffffffffL);
				break;
		} //switch(size)
	} //checkSize(long, int)


	/**
	 * Set string value.
	 * @param text a string containing an integer or floating-point number
	 * @throws DataException if there was an error in the string containing the number,
	 * or the number was outside the range for the selected type and size.
	 */
	public synchronized void setText(String text) throws DataException {
		// Missing data
		if (text.equals("")) {
			throw new DataException("Value missing");
		}
		try {
			if (isLong) {
				// Special case-handle large unsigned value
				if (radix != 10 && byteSize == 8) {
					BigInteger bigN = new BigInteger(text, (radix == 0 ? 10 : radix));
					if (bigN.compareTo(BigInteger.ZERO) < 0) {
						if (true) throwInvalidValue();
					}
					// The accepted range is 0 to 2^64 - 1.
					if (bigN.compareTo(unsignedRange) >= 0) {
						if (true) throwInvalidValue();
					}
					if (bigN.compareTo(maxLong) > 0) {
						bigN = bigN.subtract(unsignedRange);
					}
					setLong(bigN.longValue());
					return;
				}
				// Radix 0 with a size below 8 parses as plain decimal. Bad digits or long overflow
				// throw NumberFormatException, which is turned into a DataException below.
				long n = Long.parseLong(text, (radix == 0 ? 10 : radix));
				// Only radix 10 is signed. Radix 0, 2, 8 and 16 take unsigned ranges, so "-1" is
				// rejected for size 1 in hex.
				if (radix == 10) {
					// Check that the value is in the correct range for the specified size
					switch (byteSize) {
						case 0:
							checkRange(n, 0, 1);
							break;
						case 1:
							checkRange(n, Byte.MIN_VALUE, Byte.MAX_VALUE);
							break;
						case 2:
							checkRange(n, Short.MIN_VALUE, Short.MAX_VALUE);
							break;
						case 4:
							checkRange(n, Integer.MIN_VALUE, Integer.MAX_VALUE);
							break;
					} //switch(size)
				}
				else {
					// Check that value is within range for unsigned values
					switch (byteSize) {
						case 0:
							checkRange(n, 0, 1);
							break;
						case 1:
							checkRange(n, 0, 0xff);
							break;
						case 2:
							checkRange(n, 0, 0xffff);
							break;
						case 4:
							checkRange(n, 0, 0xffffffffL);
							break;
					} //switch (size)
				}
				// Value is OK; now set it
				setLong(n);
			} //integer
			else {
				// Special values
				if (text.equals("NaN")) {
					setDouble(Double.NaN);
					return;
				}
				if (text.equals("Infinity")) {
					setDouble(Double.POSITIVE_INFINITY);
					return;
				}
				if (text.equals("-Infinity")) {
					setDouble(Double.NEGATIVE_INFINITY);
					return;
				}
				// Normal float or double
				double n = Double.parseDouble(text);
				setDouble(n);
			} //float or double
		} //try
		catch (NumberFormatException e) {
			throwInvalidValue();
		} //catch
	} //setText(String)


	/**
	 * Wrap a long value into the range of the current data type and byte size.
	 * @param n the value to wrap
	 * @return the wrapped value
	 */
	private long wrapValue(long n) {
		switch (byteSize) {
			case 0:
				n &= 0x01;
				break;
			case 1:
				n = (byte) n;
				break;
			case 2:
				n = (short) n;
				break;
			case 4:
				n = (int) n;
				break;
		}
		return n;
	} //wrapValue(long)


	/**
	 * Mask off the high-order bits of a long, to give an unsigned value.
	 * @param n the value from which the unwanted bits are to be masked off
	 * @return the new value after masking off
	 */
	private long maskValue(long n) {
		switch (byteSize) {
			case 0:
				n &= 0x01;
				break;
			case 1:
				n &= 0xff;
				break;
			case 2:
				n &= 0xffff;
				break;
			case 4:
				n &= 0xffffffffL;
				break;
		} //switch(size)
		return n;
	} //maskValue(long)


	/**
	 * Return a string of zeroes of specified length.
	 * @param count number of zeroes to return
	 * @return the zeroes
	 */
	private static String zeros(int count) {
		StringBuffer str = new StringBuffer();
		for (int i = 0; i < count; i++) {
			str.append('0');
		}
		return str.toString();
	} //zeros(int)


	/**
	 * Format a long value according to the current radix.
	 * @param n the value to format
	 * @return the value formatted
	 */
	private String formatValue(long n) {
		switch (radix) {
			case 0:
				// A negative 64-bit value is shown unsigned by adding 2^64, so -1 prints as
				// 18446744073709551615.
				if (byteSize != 8 || n >= 0) {
					return "" + maskValue(n);
				}
				else {
					BigInteger bigN = BigInteger.valueOf(n);
					bigN = bigN.add(unsignedRange);
					return bigN.toString();
				}
			case 10:
				return "" + wrapValue(n);
			case 2:
				n = maskValue(n);
				String text = Long.toBinaryString(n);
				// Binary is padded to the full bit width; for size 1, 5 gives "00000101". Size 0
				// gives width 0 and no padding. Octal and hex are not padded.
				int diff = (byteSize << 3) - text.length();
				if (diff > 0) {
					text = zeros(diff) + text;
				}
				return text;
			case 8:
				n = maskValue(n);
				return Long.toOctalString(n);
			case 16:
				n = maskValue(n);
				return Long.toHexString(n);
			default:
				throw new IllegalArgumentException("Invalid radix " + radix);
		} //switch(radix)
	} //formatValue(long)


	/**
	 * @return a string representation of the selected value
	 */
	public synchronized String toString() {
		if (isLong) {
			return formatValue(longValue);
		}
		else {
			return (Double.toString(doubleValue));
		}
	} //toString()


	/**
	 * Get an integer value.
	 * If the current type is double, rather than long, the number will be truncated.
	 * Unsigned 64-bit values greater than 0x7FFFFFFFFFFFFFFF are possible,
	 * and will be returned as a negative number.
	 * @return the value
	 */
	public synchronized long getLong() {
		if (isLong) {
			return longValue;
		}
		else {
			// The cast truncates toward zero; NaN gives 0 and out-of-range values clamp to
			// Long.MIN_VALUE or Long.MAX_VALUE.
			return (long) doubleValue;
		}
	} //getLong()


	/**
	 * Get a floating point value.
	 * If the current type is long, the number will be converted to double.
	 * Values outside the normal range will be handled correctly
	 * (unlike getLong).
	 * @return the value
	 */
	public synchronized double getDouble() {
		if (isLong) {
			// Longs above 2^53 in magnitude may lose precision as a double.
			return longValue;
		}
		else {
			return doubleValue;
		}
	} //getDouble()


	/**
	 * Set an integer value.
	 * Value must be within the range of the selected type and size.
	 * If the current type is double, the value will be coerced into double format.
	 * The value is treated as a signed integer, whether the current radix is
	 * decimal or binary.
	 * @param n number to set
	 * @throws DataException if the number is outside the range for the selected type and size
	 */
	public synchronized void setLong(long n) throws DataException {
		// On a floating-point value this goes through setDouble, so size 4 rounds to float
		// precision.
		if (! isLong) {
			setDouble(n);
		}
		else if (n != longValue) {
			// Check that the value is in the correct range for the specified size
			checkSize(n, byteSize);
			// Value is OK; now set it
			longValue = n;
			fireChange();
		}
	} //setLong(long)


	/**
	 * Set a floating-point value.
	 * Value must be within the range of the selected type and size.
	 * If the current type is long, the value will be converted to an integer.
	 * @param n number to set
	 * @throws DataException if the number was outside the range for the selected type and size.
	 */
	public synchronized void setDouble(double n) throws DataException {
		if (isLong) {
			// NaN is tested explicitly because every comparison with NaN is false.
			if (n < Long.MIN_VALUE || n > Long.MAX_VALUE || Double.isNaN(n)) {
				throwInvalidValue();
			}
			setLong((long) n);
		}
		else {
			// Size 4 keeps float precision; 0.1 is stored as 0.10000000149011612.
			if (byteSize == 4) {
				n = (float) n;
			}
			// NaN != NaN is true, so setting NaN always fires a change, while 0.0 == -0.0, so
			// switching between the two zeros fires none.
			if (n != doubleValue) {
				doubleValue = n;
				fireChange();
			}
		}
	} //setDouble(double)


	/**
	 * Check for equality.
	 * This is slightly complicated by the fact that there are two formats
	 * (integer and double).
	 * @param obj object to compare with
	 * @return true if objects are equal
	 */
	public final boolean equals(Object obj) {
		if (! (obj instanceof NumericValue)) {
			return false;
		}
		if (compareTo(obj) == 0) {
			return true;
		}
		return false;
	} //equals(Object)


	/**
	 * Get hash code.
	 * The value is hashed in its floating-point form.
	 */
	public final int hashCode() {
		long hash = Double.doubleToLongBits(getDouble());
		return (int) (hash ^ (hash >>> 32));
	} //hashCode


	/**
	 * Compare with another object.
	 * @param obj object to compare with
	 * @return negative if receiver is less, positive if receiver is greater, zero if equal
	 */
	public synchronized int compareTo(Object obj) {
		// A non-NumericValue argument throws ClassCastException.
		NumericValue numVal = (NumericValue) obj;
		if (isLong && numVal.isLong) {
			if (longValue < numVal.longValue) {
				return -1;
			}
			else if (longValue > numVal.longValue) {
				return 1;
			}
			else {
				return 0;
			}
		}
		else {
			double d1 = isLong ? longValue : doubleValue;
			double d2 = numVal.isLong ? numVal.longValue : numVal.doubleValue;
			// Handle NaN correctly
			if (d1 < d2) {
				return -1;
			}
			else if (d1 > d2) {
				return 1;
			}
			else {
				// Ties are broken on raw bits, which makes NaN equal to NaN and greater than every
				// other value, and orders -0.0 before 0.0.
				long bits1 = Double.doubleToLongBits(d1);
				long bits2 = Double.doubleToLongBits(d2);
				if (bits1 < bits2) {
					return -1;
				}
				else if (bits1 > bits2) {
					return 1;
				}
				else {
					return 0;
				}
			}
		}
	} //compareTo(Object)


	/**
	 * Write data value from another DataObject into this one.
	 * @param dobj the DataObject to be written
	 * @throws DataException if the specified DataObject holds a value which is in an
	 * invalid format or is out of range.
	 */
	public synchronized void write(Object dobj) throws DataException {
		// The value goes through setLong or setDouble, so it is range-checked and converted
		// against this object's type and size.
		copyProperties(dobj);
		NumericValue numVal = (NumericValue) dobj;
		if (numVal.isLong) {
			setLong(numVal.longValue);
		}
		else {
			setDouble(numVal.doubleValue);
		}
	} //write(DataObject)


	/**
	 * Set the radix to display and accept values in.
	 * @param radix one of 0, 2, 8, 10 or 16
	 * @throws IllegalArgumentException if the radix is not one of the accepted values
	 */
	public synchronized void setRadix(int radix) {
		// Radix 0 is accepted as well as the four usual bases.
		if (radix != 2 && radix != 8 && radix != 10 && radix != 16 && radix != 0) {
			throw new IllegalArgumentException("Invalid radix");
		}
		if (radix != this.radix) {
			this.radix = radix;
			fireChange();
		}
	} //setRadix(int)


	/**
	 * @return the byte size of the integer value (0, 1, 2, 4 or 8)
	 */
	public final int getByteSize() {
		return byteSize;
	} //getByteSize()


	/**
	 * @return true if the value has an integer type, false if floating point
	 */
	public final boolean isLongType() {
		return isLong;
	} //isLongType()


	/**
	 * Set the types and size.
	 * If necessary the value will be coerced into the new type.
	 * If the value is out of range for the new type or size,
	 * a DataException is thrown.
	 * @param isInt true selects long type, false selects double type
	 * @param size byte size of integer data type (0, 1, 2, 4 or 8). 
	 * Ignored for real types.
	 */
	public synchronized void setTypeAndSize(boolean isInt, int size) throws DataException {
		if (isInt) {
			if (size != 0 && size != 1 && size != 2 && size != 4 && size != 8) {
				throw new IllegalArgumentException("Invalid size");
			}
		}
		else {
			// Floating-point values take only size 4 (float) or 8 (double).
			if (size != 4 && size != 8) {
				throw new IllegalArgumentException("Invalid size");
			}
		}
		if (size != byteSize || isInt != isLong) {
			if (isInt != isLong) {
				if (isInt) {
					if (doubleValue < Long.MIN_VALUE || doubleValue > Long.MAX_VALUE ||
						Double.isNaN(doubleValue)) {
						throwInvalidValue();
					}
					longValue = (long) doubleValue;
				}
				else {
					doubleValue = longValue;
				}
			}
			if (isInt) {
				checkSize(longValue, size);
			}
			else {
				if (size == 4) {
					doubleValue = (float) doubleValue;
				}
			}
			// byteSize and isLong are assigned only after every check has passed, so a
			// DataException leaves the type and size as they were.
			byteSize = size;
			isLong = isInt;
			fireChange();
		}
	} //setTypeAndSize(boolean, int)


	/**
	 * Set the types and size.
	 * If necessary the value will be coerced into the new type.
	 * A floating-point value outside the long range becomes zero.
	 * If the value is too large for the new size, it will be truncated by
	 * discarding the high order bits.
	 * @param isInt true selects long type, false selects double type
	 * @param size byte size of integer data type (0, 1, 2, 4 or 8). 
	 * Ignored for real types.
	 */
	public synchronized void setTypeAndSizeLenient(boolean isInt, int size) {
		if (isInt) {
			if (size != 0 && size != 1 && size != 2 && size != 4 && size != 8) {
				throw new IllegalArgumentException("Invalid size");
			}
		}
		else {
			if (size != 4 && size != 8) {
				throw new IllegalArgumentException("Invalid size");
			}
		}
		if (size != byteSize || isInt != isLong) {
			if (isInt != isLong) {
				if (isInt) {
					if (doubleValue < Long.MIN_VALUE || doubleValue > Long.MAX_VALUE ||
						Double.isNaN(doubleValue)) {
						// NaN and values beyond the long range become 0 rather than throwing.
						longValue = 0;
					}
					else {
						longValue = (long) doubleValue;
					}
				}
				else {
					doubleValue = longValue;
				}
			}
			// byteSize is set first because wrapValue and maskValue read it.
			byteSize = size;
			isLong = isInt;
			if (isInt) {
				// Signed radix wraps and the other radices mask; moving -1 to size 1 gives -1 in
				// radix 10 and 255 in radix 16.
				if (radix == 10) {
					longValue = wrapValue(longValue);
				}
				else {
					longValue = maskValue(longValue);
				}
			}
			else {
				if (byteSize == 4) {
					doubleValue = (float) doubleValue;
				}
			}
			fireChange();
		}
	} //setTypeAndSizeLenient(boolean, int)


} //NumericValue
