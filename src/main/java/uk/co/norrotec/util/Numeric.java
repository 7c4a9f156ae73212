/*
 * Models typed numbers (a one-bit integer, 8- to 64-bit signed and unsigned integers, and 32- and
 * 64-bit floats), inclusive ranges of them, and patterns that are unions of ranges, used to test
 * values. Each Type constant creates its values, parses text and formats values back in the same
 * forms. Text can be read in a radix, as packed UTF-8 characters, or as a display value scaled by
 * an addend and multiplier. Values are LongValue or DoubleValue objects carrying their Type and a
 * defined flag; every Type caches shared zero, one, undef and emptyPattern instances, and
 * createValue hands out the cached ones for 0 and 1. When matching, an undefined value or bound
 * acts as a wildcard, and static helpers match value arrays against pattern arrays and convert
 * values to and from byte arrays.
 */
package uk.co.norrotec.util;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.util.Arrays;

/**
 * A Type may be one of:
 * <ul>
 * <li> signed integer of 1, 2, 4, or 8 bytes
 * <li> unsigned integer of 1, 2, 4, or 8 bytes
 * <li> unsigned integer of 1 bit
 * <li> float of 4 or 8 bytes
 * </ul>
 * 
 * <p>All types implement similar functions:
 * <ul>
 * <li>createValue
 * <li>createRange
 * <li>createPattern
 * <li>fromString
 * <li>zero
 * <li>one
 * <li>undef: undefined value
 * </ul>
 * 
 * <p>A Pattern is an immutable set of Range. Each Range is an immutable set
 * of Value, with minimum and maximum bounds (which may be undefined to
 * provide an unbounded set).
 * 
 */
public final class Numeric {
	
	/**
	 * Passed as a radix to fromString and toString(long, int) to read or write the value as UTF-8
	 * bytes packed big-endian into the type's size, instead of as digits; -1 cannot clash with a
	 * real radix.
	 */
	public static final int RADIX_CHAR = -1;
	/**
	 * Bounds used by the BigInteger parsing paths to check that a result fits in a long before
	 * calling longValue, which would otherwise keep only the low 64 bits.
	 */
	private static final BigInteger MIN_SIGNED_LONG = BigInteger
			.valueOf(Long.MIN_VALUE);
	private static final BigInteger MAX_SIGNED_LONG = BigInteger
			.valueOf(Long.MAX_VALUE);
	/**
	 * (2^63 - 1 + 1) * 2 = 2^64, built this way because 2^64 does not fit a long; it folds
	 * unsigned 64-bit text into a long's two's-complement bits and unfolds negative longs when
	 * printing uint64 in decimal.
	 */
	public static final BigInteger TWO_POWER_64 = MAX_SIGNED_LONG.add(
			BigInteger.valueOf(1)).multiply(BigInteger.valueOf(2));
	
	/**
	 * Inclusive interval of values of one Type; an undefined bound leaves that side open, and with
	 * both bounds undefined the range matches everything.
	 */
	public static class Range {
		private final Value min;
		private final Value max;
		
		public Range(Value min, Value max) {
			// Types are enum constants, so identity comparison is exact; a null bound throws
			// NullPointerException here.
			if (min.getType() != max.getType())
				throw new IllegalArgumentException(
						"min and max have different types");
			// Ordering is only checked when both bounds are defined, so half-open ranges such as 5
			// to undef are accepted.
			if (min.isDefined() && max.isDefined() && min.compareTo(max) > 0)
				throw new IllegalArgumentException("min is greater than max");
			this.min = min;
			this.max = max;
		}
		
		public Range(Value value) {
			this(value, value);
		}
		
		public Value getMinimum() {
			return min;
		}
		
		public Value getMaximum() {
			return max;
		}
		
		public Type getType() {
			return min.getType();
		}
		
		/**
		 * Relies on Value.equals, which also compares type and the defined flag, so a bound of
		 * zero and an undefined bound differ.
		 */
		public boolean equals(Object o) {
			if (!(o instanceof Range))
				return false;
			Range r = (Range) o;
			return r.min.equals(min) && r.max.equals(max);
		}
		
		/**
		 * Undefined input matches every range; otherwise each defined bound must hold. For range
		 * 3:7, v = 8 gives max.compareTo(v) = -1, so false; v = 3 passes both tests.
		 */
		public boolean matches(Value v) {
			if (!v.isDefined())
				return true;
			if (min.isDefined() && min.compareTo(v) > 0)
				return false;
			if (max.isDefined() && max.compareTo(v) < 0)
				return false;
			return true;
		}
		
		public int hashCode() {
			// Equal ranges have equal bounds and so equal products, keeping hashCode consistent
			// with equals.
			return min.hashCode() * max.hashCode();
		}
		
		public boolean isDefined() {
			return min.isDefined() || max.isDefined();
		}
		
		/**
		 * Produces the text createRange(String, int) reads back: "" for a fully open range, a
		 * single number when both bounds are equal, else "min:max" where an undefined side prints
		 * as empty, e.g. "5:" for five and above.
		 */
		public String toString(int radix) {
			if (!(min.isDefined() || max.isDefined()))
				return "";
			if (min.isDefined() && min.equals(max))
				return min.toString(radix);
			return min.toString(radix) + ":" + max.toString(radix);
		}
		
		public String toString() {
			return toString(10);
		}		
	}
	
	/**
	 * Union of ranges of one Type; a value matches if any range does, and a pattern with no ranges
	 * matches every value.
	 */
	public static class Pattern implements PatVal {
		private final Type type;
		private final Range[] ranges;
				
		public Pattern(Type type, Range[] ranges) {
			// Every range must share the pattern's Type, so matching never has to compare across
			// types.
			for (Range r : ranges)
				if (r.getType() != type)
					throw new IllegalArgumentException(
							"Wrong type in pattern: " + type + " "
									+ r.getType());
			this.type = type;
			this.ranges = ranges;
		}
		
		public Pattern(Value v) {
			// An undefined value yields an empty pattern, which matches everything, so undefined
			// slots stay wildcards.
			this(v.getType(), v.isDefined() ? new Range[] { new Range(v) }
					: new Range[0]);
		}
		
		public Type getType() {
			return type;
		}
		
		/**
		 * Returns the stored array itself, not a copy.
		 */
		public Range[] getRanges() {
			return ranges;
		}
		
		/**
		 * Only the ranges are compared, element by element and in order; the type field is not, so
		 * two empty patterns of different types are equal.
		 */
		public boolean equals(Object o) {
			if (!(o instanceof Pattern))
				return false;
			if (!Arrays.equals(((Pattern) o).ranges, ranges))
				return false;
			return true;
		}
		
		/**
		 * The instanceof test fails only for null. With ranges "1:3 7", v = 2 and v = 7 match, v =
		 * 5 does not.
		 */
		public boolean matches(Value v) {
			if (!(v instanceof Value))
				return false;
			if (!v.isDefined())
				return true;
			if (ranges.length == 0)
				return true;
			for (Range r : ranges)
				if (r.matches(v))
					return true;
			return false;
		}
		
		public int hashCode() {
			// Order-sensitive combination, in line with Arrays.equals in equals, which also
			// depends on order.
			int h = 0;
			for (Range r : ranges)
				h = h * 23 + r.hashCode();
			return h;
		}
		
		/**
		 * Ranges are joined by single spaces, the separator createPattern splits on, so the output
		 * parses back with the same radix.
		 */
		public String toString(int radix) {
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < ranges.length; i++) {
				Range range = ranges[i];
				if (i != 0)
					sb.append(' ');
				sb.append(range.toString(radix));
			}
			return sb.toString();
		}
		
		public String toString() {
			return toString(10);
		}
		
	}
	
	/**
	 * Match pattern against all Value objects.
	 * 
	 * @param patterns
	 * @param array
	 * @return true if each pattern matches the value at the same index
	 */
	public static boolean matches(Pattern[] patterns, Value[] array) {
		// Patterns act as a prefix test: values beyond the last pattern are ignored, but fewer
		// values than patterns fails. Two patterns against three values check only indexes 0 and
		// 1.
		if (patterns.length > array.length)
			return false;
		for (int i = 0; i < patterns.length; i++)
			if (!patterns[i].matches(array[i]))
				return false;
		return true;
	}
	
	public static boolean matches(Value[] array1, Value[] array2) {
		// Unlike the pattern overload, lengths must be equal; each pair then uses Value.matches,
		// where an undefined value on either side matches a value of the same type.
		if (array1.length != array2.length)
			return false;
		for (int i = 0; i < array1.length; i++)
			if (!array1[i].matches(array2[i]))
				return false;
		return true;
	}
	
	@SuppressWarnings("boxing")
	private static boolean canUseIntegral(double addend, double multiplier) {
		// True when the scale can be applied exactly with BigInteger: 1/multiplier and addend must
		// both be whole and within long range. Multiplier 0.5 gives divisor 2.0 and qualifies;
		// multiplier 0.3 gives 3.33... and does not.
		double divisor = 1.0 / multiplier;
		return Math.floor(divisor) == divisor
				&& Math.floor(addend) == addend
				&& divisor >= Long.MIN_VALUE
				&& divisor <= Long.MAX_VALUE
				&& addend >= Long.MIN_VALUE && addend <= Long.MAX_VALUE;
	}
	
	/**
	 * Article and radix word for error messages; any other radix, including RADIX_CHAR, yields
	 * just "a".
	 */
	private static String radixString(int radix) {
		String result = "a";
		switch (radix) {
		case 2:
			result = "a binary";
			break;
		case 8:
			result = "an octal";
			break;
		case 10:
			result = "a decimal";
			break;
		case 16:
			result = "a hexadecimal";
			break;
		}
		return result;
	}
	
	/**
	 * Describes the kind of number accepted under a scale, in step with whether fromString takes
	 * the integral BigInteger path.
	 */
	private static String typeString(double addend, double multiplier) {
		return canUseIntegral(addend, multiplier) ? "an integer" : "a number";
	}
	
	/**
	 * Defines a complete value.
	 * 
	 * 
	 */
	public interface Value extends Comparable<Value>, PatVal {
		public Type getType();
		
		public long getLongValue();
		
		public double getDoubleValue();
		
		public boolean isDefined();
		
		String toString(int radix);
		
		/**
		 * Implementations print (value + addend) / multiplier, the inverse of
		 * Type.fromString(String, double, double); undefined prints as "".
		 */
		String toString(double addend, double multiplier);
		
		/**
		 * Equality where an undefined value on either side matches, once class and Type agree.
		 */
		boolean matches(Value other);
	}
	
	/**
	 * Common view of a Pattern and a single Value, so either can stand where a matcher is needed.
	 */
	public interface PatVal {
		public Type getType();
		
		public boolean matches(Value v);
		
		public String toString(int radix);
	}
	
	/**
	 * Holds values of every non-float Type; uint64 values of 2^63 and above are kept as their
	 * negative two's-complement long, undone only when formatting.
	 */
	private static class LongValue implements Value {
		private final Type type;
		private final long value;
		/**
		 * Undefined values store 0, so this flag alone tells undef apart from zero.
		 */
		private final boolean defined;
		
		@SuppressWarnings("boxing")
		private LongValue(Type type, long value, boolean defined) {
			this.type = type;
			this.value = value;
			this.defined = defined;
		}
		
		private LongValue(Type type, long value) {
			this(type, value, true);
		}
		
		private LongValue(Type type) {
			this(type, 0L, false);
		}
		
		@Override
		public Type getType() {
			return type;
		}
		
		@Override
		public long getLongValue() {
			return value;
		}
		
		@Override
		public double getDoubleValue() {
			return value;
		}
		
		@Override
		public boolean isDefined() {
			return defined;
		}
		
		@Override
		public boolean equals(Object o) {
			// Type, defined flag and value must all agree, so a type's zero and undef are not
			// equal although both store 0.
			if (!(o instanceof LongValue))
				return false;
			LongValue v = (LongValue) o;
			if (v.getType() != type)
				return false;
			if (v.defined != defined)
				return false;
			return v.value == value;
		}
		
		@Override
		public int compareTo(Value other) {
			// Undefined sorts after every defined value, and two undefined values of the same type
			// compare equal through equals. Comparison is on signed longs, so a uint64 stored as a
			// negative long orders below small values.
			if (equals(other))
				return 0;
			if (!defined)
				return 1;
			if (!other.isDefined())
				return -1;
			long o = other.getLongValue();
			if (value < o)
				return -1;
			if (value > o)
				return 1;
			return 0;
		}
		
		@Override
		public boolean matches(Value other) {
			// Stricter than compareTo: other must be a LongValue of the same Type, and only when
			// both are defined are the numbers compared.
			if (!(other instanceof LongValue))
				return false;
			LongValue otherLong = (LongValue) other;
			if (otherLong.getType() != type)
				return false;
			if (!(defined && otherLong.defined))
				return true;
			return otherLong.value == value;
		}
		
		@Override
		public int hashCode() {
			// Truncates to the low 32 bits; zero and undef hash the same, which equals allows.
			return (int) value;
		}
		
		@Override
		public String toString(int radix) {
			if (!defined)
				return "";
			// Formatting is delegated so the Type applies its own width, sign handling and radix
			// rules.
			return type.toString(value, radix);
		}
		
		@Override
		public String toString(double addend, double multiplier) {
			if (!defined)
				return "";
			return type.toString(value, addend, multiplier);
		}
		
		@Override
		public String toString() {
			return toString(10);
		}
	}
	
	/**
	 * Holds float32 and float64 values; float32 values are rounded to float in Type.createValue
	 * before being widened into this double.
	 */
	private static class DoubleValue implements Value {
		private final Type type;
		private final double value;
		private final boolean defined;
		
		@SuppressWarnings("boxing")
		private DoubleValue(Type type, double value, boolean defined) {
			this.type = type;
			this.value = value;
			this.defined = defined;
		}
		
		private DoubleValue(Type type, double value) {
			this(type, value, true);
		}
		
		private DoubleValue(Type type) {
			this(type, 0.0, false);
		}
		
		@Override
		public Type getType() {
			return type;
		}
		
		/**
		 * The self-comparison is false only for NaN; in-range values are cast toward zero, so -2.7
		 * gives -2.
		 */
		@Override
		public long getLongValue() {
			// Out of range or NaN gives 0
			if (value >= Long.MIN_VALUE && value <= Long.MAX_VALUE
					&& value == value)
				return (long) value;
			return 0L;
		}
		
		@Override
		public double getDoubleValue() {
			return value;
		}
		
		@Override
		public boolean isDefined() {
			return defined;
		}
		
		@Override
		public boolean equals(Object o) {
			// NaN is equal to NaN
			
			if (!(o instanceof DoubleValue))
				return false;
			DoubleValue v = (DoubleValue) o;
			if (v.getType() != type)
				return false;
			if (v.defined != defined)
				return false;
			// A plain == would make a NaN unequal to itself.
			if (Double.isNaN(value))
				return Double.isNaN(v.value);
			return v.value == value;
		}
		
		@Override
		public int compareTo(Value other) {
			// Uses Double.compare on the raw doubles, ignoring the defined flag, so undef compares
			// as 0.0; Double.compare also orders -0.0 below 0.0 and NaN above all other values.
			return Double.compare(value, other.getDoubleValue());
		}
		
		@Override
		public boolean matches(Value other) {
			if (!(other instanceof DoubleValue))
				return false;
			DoubleValue otherDouble = (DoubleValue) other;
			if (otherDouble.getType() != type)
				return false;
			if (!(defined && otherDouble.defined))
				return true;
			return otherDouble.value == value;
		}
		
		@Override
		public int hashCode() {
			return (int) value;
		}
		
		@Override
		public String toString(int radix) {
			if (!defined)
				return "";
			// The radix is ignored; floats always print in decimal, float32 in its float form.
			return type.toString(value);
		}
		
		@Override
		public String toString(double addend, double multiplier) {
			if (!defined)
				return "";
			return type.toString(value, addend, multiplier);
		}
		
		@Override
		public String toString() {
			return toString(10);
		}
	}
	
	/**
	 * Represents all the available types.
	 * 
	 * <p>
	 * Float is always treated as signed.
	 * 
	 * 
	 */
	public enum Type {
		/**
		 * Constructor arguments are isFloat, isSigned and size in bytes; this one-bit type has
		 * size 0.
		 */
		int1 (false, false, 0) {
			@Override
			public Value createValue(long value) throws ValueException {
				// Only the cached zero and one exist for this type; any other value is rejected.
				if (value == 0)
					return zero;
				if (value == 1)
					return one;
				throw new ValueException("Value out of range");
			}
			
			@Override
			public Value createValue(double value) throws ValueException {
				// The double is cast toward zero first, so 1.9 becomes 1 and yields one, while 2.0
				// is rejected.
				return createValue(longValue(value));
			}
			
			@Override
			protected boolean checkRange(long value) {
				return value == 0 || value == 1;
			}
			
			@Override
			protected long unsignedValue(long value) {
				// Keeps only the low bit for unsigned formatting.
				return value & 0x01;
			}
			
			@Override
			protected void valueError(int radix) throws ValueException {
				throw new ValueException("Must be 0 or 1");
			}
			
			@Override
			protected void valueError(double addend, double multiplier)
					throws ValueException {
				// Shows both allowed values after scaling, as fromString(String, double, double)
				// would accept them.
				throw new ValueException("Must be "
						+ toString(0L, addend, multiplier) + " or "
						+ toString(1L, addend, multiplier));
			}
		},
		int8   (false, true, 1) {
			@Override
			public Value createValue(long value) throws ValueException {
				if (value == 0)
					return zero;
				if (value == 1)
					return one;
				// Accepts both signed and unsigned byte ranges, -128 to 255, so values written
				// either way can be stored.
				if (value < Byte.MIN_VALUE || value > 255)
					throw new ValueException("Value out of range");
				// The cast wraps the upper half: 200 becomes (byte) 200 = -56, the same bits as
				// unsigned 200.
				return new LongValue(this, (byte) value);
			}
			
			@Override
			public Value createValue(double value) throws ValueException {
				return createValue(longValue(value));
			}
			
			@Override
			public Type unsigned() {
				return uint8;
			}
			
			@Override
			protected boolean checkRange(long value) {
				// Stricter than createValue: decimal text must be a true signed byte, so "200" is
				// rejected though createValue(200) wraps it.
				return value >= Byte.MIN_VALUE && value <= Byte.MAX_VALUE;
			}
			
			@Override
			protected long unsignedValue(long value) {
				return value & 0xff;
			}
			
			@Override
			protected void valueError(int radix) throws ValueException {
				throw new ValueException("Must be integer in the range "
						+ Long.toString(Byte.MIN_VALUE) + " to "
						+ Long.toString(Byte.MAX_VALUE));
			}
			
			@Override
			protected void valueError(double addend, double multiplier)
					throws ValueException {
				throw new ValueException("Must be "
						+ typeString(addend, multiplier) + " in the range "
						+ toString(Byte.MIN_VALUE, addend, multiplier) + " to "
						+ toString(Byte.MAX_VALUE, addend, multiplier));
			}
		},
		uint8  (false, false, 1) {
			@Override
			public Value createValue(long value) throws ValueException {
				if (value == 0)
					return zero;
				if (value == 1)
					return one;
				if (value < Byte.MIN_VALUE || value > 255)
					throw new ValueException("Value out of range");
				// Masks to the low byte, so an accepted -1 is stored as 255.
				return new LongValue(this, value & 0xff);
			}
			
			@Override
			public Value createValue(double value) throws ValueException {
				return createValue(longValue(value));
			}
			
			@Override
			public Type signed() {
				return int8;
			}
			
			@Override
			protected boolean checkRange(long value) {
				// Parsed text must be 0 to 255; negatives that createValue allows are refused
				// here.
				return value >= 0 && value <= 255;
			}
			
			@Override
			protected long unsignedValue(long value) {
				return value & 0xff;
			}
			
			@Override
			protected void valueError(int radix) throws ValueException {
				// The upper bound is printed in the caller's radix, e.g. "ff" for 16 or "11111111"
				// for 2.
				throw new ValueException(new StringBuilder("Must be ").append(
						radixString(radix)).append(" integer in the range ")
						.append("0 to ").append(toString(255, radix))
						.toString());
			}
			
			@Override
			protected void valueError(double addend, double multiplier)
					throws ValueException {
				throw new ValueException("Must be "
						+ typeString(addend, multiplier) + " in the range "
						+ toString(0L, addend, multiplier) + " to "
						+ toString(255L, addend, multiplier));
			}
		},
		int16  (false, true, 2) {
			@Override
			public Value createValue(long value) throws ValueException {
				if (value == 0)
					return zero;
				if (value == 1)
					return one;
				if (value < Short.MIN_VALUE || value > 65535)
					throw new ValueException("Value out of range");
				// For example 40000 wraps to 40000 - 65536 = -25536.
				return new LongValue(this, (short) value);
			}
			
			@Override
			public Value createValue(double value) throws ValueException {
				return createValue(longValue(value));
			}
			
			@Override
			public Type unsigned() {
				return uint16;
			}
			
			@Override
			protected boolean checkRange(long value) {
				return value >= Short.MIN_VALUE && value <= Short.MAX_VALUE;
			}
			
			@Override
			protected long unsignedValue(long value) {
				return value & 0xffff;
			}
			
			@Override
			protected void valueError(int radix) throws ValueException {
				throw new ValueException("Must be " + radixString(radix)
						+ " integer in the range "
						+ Long.toString(Short.MIN_VALUE) + " to "
						+ Long.toString(Short.MAX_VALUE));
			}
			
			@Override
			protected void valueError(double addend, double multiplier)
					throws ValueException {
				throw new ValueException("Must be "
						+ typeString(addend, multiplier) + " in the range "
						+ toString(Short.MIN_VALUE, addend, multiplier)
						+ " to "
						+ toString(Short.MAX_VALUE, addend, multiplier));
			}
		},
		uint16 (false, false, 2) {
			@Override
			public Value createValue(long value) throws ValueException {
				if (value == 0)
					return zero;
				if (value == 1)
					return one;
				if (value < Short.MIN_VALUE || value > 65535)
					throw new ValueException("Value out of range");
				// An accepted -1 is stored as 65535.
				return new LongValue(this, value & 0xffff);
			}
			
			@Override
			public Value createValue(double value) throws ValueException {
				return createValue(longValue(value));
			}
			
			@Override
			public Type signed() {
				return int16;
			}
			
			@Override
			protected boolean checkRange(long value) {
				return value >= 0 && value <= 65535;
			}
			
			@Override
			protected long unsignedValue(long value) {
				return value & 0xffff;
			}
			
			@Override
			protected void valueError(int radix) throws ValueException {
				throw new ValueException(new StringBuilder("Must be ").append(
						radixString(radix)).append(" integer in the range ")
						.append("0 to ").append(toString(65535, radix))
						.toString());
			}
			
			@Override
			protected void valueError(double addend, double multiplier)
					throws ValueException {
				throw new ValueException("Must be "
						+ typeString(addend, multiplier) + " in the range "
						+ toString(0L, addend, multiplier) + " to "
						+ toString(65535L, addend, multiplier));
			}
		},
		int32  (false, true, 4) {
			@Override
			public Value createValue(long value) throws ValueException {
				if (value == 0)
					return zero;
				if (value == 1)
					return one;
				if (value < Integer.MIN_VALUE || value > 0xffffffffL)
					throw new ValueException("Value out of range");
				// For example 0xffffffffL wraps to (int) -1.
				return new LongValue(this, (int) value);
			}
			
			@Override
			public Value createValue(double value) throws ValueException {
				return createValue(longValue(value));
			}
			
			@Override
			public Type unsigned() {
				return uint32;
			}
			
			@Override
			protected boolean checkRange(long value) {
				return value >= Integer.MIN_VALUE
						&& value <= Integer.MAX_VALUE;
			}
			
			@Override
			protected long unsignedValue(long value) {
				return value & 0xffffffffL;
			}
			
			@Override
			protected void valueError(int radix) throws ValueException {
				throw new ValueException("Must be " + radixString(radix)
						+ " integer in the range "
						+ Long.toString(Integer.MIN_VALUE) + " to "
						+ Integer.toString(Integer.MAX_VALUE));
			}
			
			@Override
			protected void valueError(double addend, double multiplier)
					throws ValueException {
				throw new ValueException("Must be "
						+ typeString(addend, multiplier) + " in the range "
						+ toString(Integer.MIN_VALUE, addend, multiplier)
						+ " to "
						+ toString(Integer.MAX_VALUE, addend, multiplier));
			}
			
		},
		uint32 (false, false, 4) {
			@Override
			public Value createValue(long value) throws ValueException {
				if (value == 0)
					return zero;
				if (value == 1)
					return one;
				if (value < Integer.MIN_VALUE || value > 0xffffffffL)
					throw new ValueException("Value out of range");
				// Masks to 32 bits, so -1 becomes 4294967295.
				return new LongValue(this, value & 0xffffffffL);
			}
			
			@Override
			public Value createValue(double value) throws ValueException {
				return createValue(longValue(value));
			}
			
			@Override
			public Type signed() {
				return int32;
			}
			
			@Override
			protected boolean checkRange(long value) {
				return value >= 0 && value <= 0xffffffffL;
			}
			
			@Override
			protected long unsignedValue(long value) {
				return value & 0xffffffffL;
			}
			
			@Override
			protected void valueError(int radix) throws ValueException {
				throw new ValueException(new StringBuilder("Must be ").append(
						radixString(radix)).append(" integer in the range ")
						.append("0 to ").append(toString(0xffffffffL, radix))
						.toString());
			}
			
			@Override
			protected void valueError(double addend, double multiplier)
					throws ValueException {
				throw new ValueException("Must be "
						+ typeString(addend, multiplier) + " in the range "
						+ toString(0L, addend, multiplier) + " to "
						+ toString(0xffffffffL, addend, multiplier));
			}
		},
		int64  (false, true, 8) {
			@Override
			public Value createValue(long value) {
				// Every long is a valid int64, so there is no range check and no ValueException.
				if (value == 0)
					return zero;
				if (value == 1)
					return one;
				return new LongValue(this, value);
			}
			
			@Override
			public Value createValue(double value) throws ValueException {
				return createValue(longValue(value));
			}
			
			@Override
			public Type unsigned() {
				return uint64;
			}
			
			@Override
			protected boolean checkRange(long value) {
				return true;
			}
			
			@Override
			protected long unsignedValue(long value) {
				// No mask is needed; toHexString and toOctalString already read a long's bits as
				// unsigned.
				return value;
			}
			
			@Override
			protected void valueError(int radix) throws ValueException {
				throw new ValueException("Must be an integer");
			}
			
			@Override
			protected void valueError(double addend, double multiplier)
					throws ValueException {
				// Without scaling the message omits the range.
				if (multiplier == 1.0 && addend == 0.0)
					throw new ValueException("Must be an integer");
				throw new ValueException("Must be "
						+ typeString(addend, multiplier) + " in the range "
						+ toString(Long.MIN_VALUE, addend, multiplier) + " to "
						+ toString(Long.MAX_VALUE, addend, multiplier));
			}
			
		},
		/**
		 * The long carries all 64 bits; fromString folds text above Long.MAX_VALUE into negative
		 * longs and toString(long, int) unfolds them.
		 */
		uint64 (false, false, 8) {
			@Override
			public Value createValue(long value) {
				if (value == 0)
					return zero;
				if (value == 1)
					return one;
				return new LongValue(this, value);
			}
			
			@Override
			public Value createValue(double value) throws ValueException {
				return createValue(longValue(value));
			}
			
			@Override
			public Type signed() {
				return int64;
			}
			
			@Override
			protected boolean checkRange(long value) {
				return true;
			}
			
			@Override
			protected long unsignedValue(long value) {
				return value;
			}
			
			@Override
			protected void valueError(int radix) throws ValueException {
				throw new ValueException("Must be an unsigned integer");
			}
			
			@Override
			protected void valueError(double addend, double multiplier)
					throws ValueException {
				if (multiplier == 1.0 && addend == 0.0)
					throw new ValueException("Must be an unsigned integer");
				throw new ValueException("Must be "
						+ typeString(addend, multiplier) + " in the range "
						+ toString(0L, addend, multiplier) + " to "
						+ toString(Long.MAX_VALUE * 2.0, addend, multiplier));
			}
			
		},
		float32(true, true, 4) {
			@Override
			public Value createValue(long value) {
				// Converts to double first, so longs beyond 2^53 may round, and then again to
				// float precision.
				return createValue((double) value);
			}
			
			@Override
			public Value createValue(double value) {
				// -0.0 == 0 is true, so negative zero yields the cached positive zero.
				if (value == 0)
					return zero;
				if (value == 1)
					return one;
				// Rounds to float precision before widening: 0.1 is stored as 0.10000000149011612.
				return new DoubleValue(this, (float) value);
			}
			
			@Override
			protected boolean checkRange(long value) {
				return true;
			}
			
			@Override
			protected long unsignedValue(long value) {
				return value;
			}
			
			@Override
			protected void valueError(int radix) throws ValueException {
				throw new ValueException("Must be a decimal number");
			}
			
			@Override
			protected void valueError(double addend, double multiplier)
					throws ValueException {
				throw new ValueException("Must be a decimal number");
			}
			
			@Override
			public Value fromString(String string, int radix)
					throws ValueException {
				// Only the exact empty string means undefined; whitespace-only text trims to ""
				// and fails to parse, giving valueError.
				if (string.equals(""))
					return undef;
				try {
					return createValue(Float.parseFloat(string.trim()));
				} catch (NumberFormatException e) {
					valueError(radix);
					// valueError throws in every constant, so this line only gives the catch block
					// a path that does not fall through.
					throw new AssertionError("Unreachable");
				}
			}
			
			@Override
			protected String toString(double value, double addend,
					double multiplier) {
				// Unscaled output uses float formatting, so a stored 0.1f prints "0.1" rather than
				// its widened double digits.
				if (addend == 0.0 && multiplier == 1.0)
					return Float.toString((float) value);
				return Double.toString((value + addend) / multiplier);
			}
			
			@Override
			protected String toString(double value) {
				return Float.toString((float) value);
			}
			
		},
		float64(true, true, 8) {
			@Override
			public Value createValue(long value) {
				return createValue((double) value);
			}
			
			@Override
			public Value createValue(double value) {
				if (value == 0)
					return zero;
				if (value == 1)
					return one;
				return new DoubleValue(this, value);
			}
			
			@Override
			protected boolean checkRange(long value) {
				return true;
			}
			
			@Override
			protected long unsignedValue(long value) {
				return value;
			}
			
			@Override
			protected void valueError(int radix) throws ValueException {
				throw new ValueException("Must be a decimal number");
			}
			
			@Override
			protected void valueError(double addend, double multiplier)
					throws ValueException {
				throw new ValueException("Must be a decimal number");
			}
		};
		
		/**
		 * Shared instances created once per constant; createValue returns zero and one for 0 and
		 * 1, and undef and emptyPattern serve as the wildcard value and pattern.
		 */
		public final Value zero;
		public final Value one;
		public final Value undef;
		public final Pattern emptyPattern;
		private final boolean isFloat;
		private final boolean isSigned;
		private final int size;
		
		Type(boolean isFloat, boolean isSigned, int size) {
			this.isFloat = isFloat;
			this.isSigned = isSigned;
			this.size = size;
			// Built with the Value constructors directly, since createValue returns these very
			// fields, which are still null while the constructor runs.
			zero = isFloat ? new DoubleValue(this, 0.0) : new LongValue(this, 0L);
			one = isFloat ? new DoubleValue(this, 1.0) : new LongValue(this, 1L);
			undef = isFloat ? new DoubleValue(this) : new LongValue(this);
			// No ranges, so it matches every value.
			emptyPattern = new Pattern(this, new Range[0]);
		}
		
		public int getSize() {
			return size;
		}
		
		public boolean isFloat() {
			return isFloat;
		}
		
		public boolean isSigned() {
			return isSigned;
		}
		
		/**
		 * Unsigned equivalent to signed type, or unchanged.
		 * 
		 * @return unsigned type
		 */
		public Type unsigned() {
			// Types that do not override this (int1, the unsigned types and the floats) return
			// themselves.
			return this;
		}
		
		/**
		 * Signed equivalent to unsigned type, or unchanged.
		 * 
		 * @return signed type
		 */
		public Type signed() {
			// Types that do not override this (int1, the signed integer types and the floats)
			// return themselves.
			return this;
		}
		
		/**
		 * Strict range for parsed integers, checked by fromString before createValue, which would
		 * otherwise wrap out-of-range text; any long passes for 8-byte and float types.
		 */
		protected abstract boolean checkRange(long value);
		
		/**
		 * Masks a stored long to the type's width so negative signed values print as their
		 * unsigned bits in hex, octal, binary and unsigned decimal.
		 */
		protected abstract long unsignedValue(long value);
		
		/**
		 * Every constant's implementations throw ValueException with a type-specific message;
		 * callers follow with a throw only to end the path.
		 */
		protected abstract void valueError(int radix) throws ValueException;
		
		protected abstract void valueError(double addend, double multiplier)
				throws ValueException;
		
		/**
		 * Floats ignore the radix; integers are parsed, checked with checkRange and passed to
		 * createValue, and any NumberFormatException becomes the type's valueError message.
		 */
		public Value fromString(String string, int radix)
				throws ValueException {
			try {
				if (isFloat) {
					if (string.equals(""))
						return undef;
					return createValue(Double.parseDouble(string.trim()));
				}
				
				if (radix != RADIX_CHAR) {
					if (string.equals(""))
						return undef;
					// Unsigned 64-bit text can exceed Long.MAX_VALUE, so it is parsed as
					// BigInteger, checked against 0 to 2^64 - 1 and folded: 18446744073709551615
					// minus 2^64 gives -1, a long of all one bits.
					if (!isSigned && size == 8) {
						// Java Long does not cope with unsigned
						
						BigInteger bi = new BigInteger(string.trim(), radix);
						// Negative text is refused here even though createValue would accept any
						// long.
						if (bi.compareTo(BigInteger.ZERO) < 0)
							valueError(radix);
						if (bi.compareTo(TWO_POWER_64) >= 0)
							valueError(radix);
						if (bi.compareTo(MAX_SIGNED_LONG) > 0)
							bi = bi.subtract(TWO_POWER_64);
						return createValue(bi.longValue());
					}
					// Decimal text for the signed types, and any radix for int1, uint8, uint16 and
					// uint32, goes through Long.parseLong below, which accepts a leading minus
					// sign that checkRange then rejects for unsigned types.
					long l;
					// Signed types print negative values as two's-complement bits outside radix
					// 10, so text in the upper half of the type's unsigned width is wrapped back.
					if (isSigned && radix != 10) {
						// For int8 in radix 16, "ff" gives 255, below span 256 with bit 7 set, so
						// it becomes -1; "80" becomes -128; "100" is 256, is left as is, and fails
						// checkRange.
						BigInteger bi = new BigInteger(string.trim(), radix);
						BigInteger span = BigInteger.ONE.shiftLeft(size * 8);
						if (bi.signum() > 0 && bi.compareTo(span) < 0
								&& bi.testBit(size * 8 - 1))
							bi = bi.subtract(span);
						// Catches int64 text beyond its span, and negative text too long for a
						// long.
						if (bi.compareTo(MIN_SIGNED_LONG) < 0
								|| bi.compareTo(MAX_SIGNED_LONG) > 0)
							valueError(radix);
						l = bi.longValue();
					} else
						l = Long.parseLong(string.trim(), radix);
					// Ensures the value createValue receives cannot wrap.
					if (!checkRange(l))
						valueError(radix);
					return createValue(l);
				}
				
				// RADIX_CHAR
				
				try {
					// Text is encoded as UTF-8 and may use at most the type's size in bytes, so a
					// two-byte character does not fit uint8, and int1, of size 0, accepts only the
					// empty string.
					byte[] chars = string.getBytes("UTF-8");
					if (chars.length > size)
						throw new ValueException(new StringBuilder(
								"Must be character").append(
								size == 1 ? "" : "s").append(
								" representible in ").append("UTF-8 using ")
								.append(size).append(" byte").append(
										size == 1 ? "" : "s").toString());
					long l = 0;
					// Bytes are packed big-endian, first character in the high byte; shorter text
					// is padded at the end, so "A" in a uint16 has 'A' high and a space low. Empty
					// text is not undefined here; it becomes all padding.
					for (int i = 0; i < size; i++) {
						l <<= 8;
						if (i < chars.length)
							l |= chars[i] & 0xff;
						else
							// Use space to pad
							l |= 0x20;
					}
					// For signed types createValue wraps a top byte of 0x80 or above into a
					// negative value.
					return createValue(l);
					
				} catch (UnsupportedEncodingException e) {
					// UTF-8 is a charset every Java platform must support, so this exception
					// cannot occur.
					throw new AssertionError("Unreachable");
				}
				
			} catch (NumberFormatException e) {
				// Turns malformed text from any of the parsers above into the type's own message.
				valueError(radix);
				throw new AssertionError("Unreachable");
			}
		}
		
		/**
		 * Parses a display value and stores text * multiplier - addend, the inverse of
		 * toString(long, double, double), which prints (value + addend) / multiplier.
		 */
		public Value fromString(String string, double addend, double multiplier)
				throws ValueException {
			if (string.equals(""))
				return undef;
			// An unscaled request is plain decimal parsing, with its checkRange rules.
			if (addend == 0.0 && multiplier == 1.0)
				return fromString(string, 10);
			try {
				// Floats apply the scale in double arithmetic without a range check.
				if (isFloat)
					return createValue(Double.parseDouble(string.trim())
							* multiplier - addend);

				// Exact path when 1/multiplier and addend are whole. With addend 10 and multiplier
				// 0.5, "30" gives 30 / 2 = 15, minus 10 = 5, and printing 5 gives (5 + 10) * 2 =
				// 30. BigInteger division truncates, so "31" also gives 5, and text with a decimal
				// point fails to parse.
				if (canUseIntegral(addend, multiplier)) {
					BigInteger bi = new BigInteger(string.trim());
					bi = bi.divide(BigInteger.valueOf((long) (1.0 / multiplier)));
					bi = bi.subtract(BigInteger.valueOf((long) addend));
					long l = bi.longValue();
					// Signed: the exact result must fit a long and the type's range.
					if (isSigned)
						if (bi.compareTo(MIN_SIGNED_LONG) < 0
								|| bi.compareTo(MAX_SIGNED_LONG) > 0
								|| !checkRange(l))
							valueError(addend, multiplier);
					// Unsigned: must lie in 0 to 2^64 - 1; for uint64, longValue keeps the
					// two's-complement bits of values above Long.MAX_VALUE and checkRange passes
					// them.
					if (!isSigned)
						if (bi.compareTo(BigInteger.ZERO) < 0
								|| bi.compareTo(TWO_POWER_64) >= 0
								|| !checkRange(l))
							valueError(addend, multiplier);
					return createValue(l);
				}

				// Range check is not exact near Long.MAX_VALUE, which is
				// not exactly representable as a double.

				double d = Double.parseDouble(string.trim()) * multiplier
						- addend;
				// d != d is true only for NaN.
				if (d < Long.MIN_VALUE || d > Long.MAX_VALUE || d != d)
					valueError(addend, multiplier);
				// The cast truncates toward zero, so a scaled 4.9 stores 4.
				long l = (long) d;
				// Negative results are refused for unsigned types, so this path accepts uint64
				// only up to Long.MAX_VALUE.
				if (!checkRange(l) || (!isSigned && l < 0))
					valueError(addend, multiplier);
				return createValue(l);
			} catch (NumberFormatException e) {
				valueError(addend, multiplier);
				throw new AssertionError("Unreachable");
			}
		}
		
		/**
		 * Signed types print negatives as their unsigned bits outside radix 10, which fromString
		 * wraps back.
		 */
		protected String toString(long value, int radix) {
			switch (radix) {
			case RADIX_CHAR:
				// Inverse of RADIX_CHAR parsing: the low size bytes, big-endian, decoded as UTF-8;
				// padding spaces stay in the result, and bytes that are not valid UTF-8 decode as
				// replacement characters.
				byte[] chars = new byte[size];
				long l = value;
				for (int i = chars.length - 1; i >= 0; i--) {
					chars[i] = (byte) l;
					l >>= 8;
				}
				try {
					return new String(chars, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					throw new AssertionError("Unreachable");
				}

			case 10:
				if (isSigned)
					return "" + value;
				// uint64 above Long.MAX_VALUE is held negative; adding 2^64 restores it, so -1
				// prints 18446744073709551615.
				if (size == 8 && value < 0)
					return BigInteger.valueOf(value).add(TWO_POWER_64)
							.toString();
				// Other unsigned types mask first, so a uint8 holding 255 prints 255.
				return "" + unsignedValue(value);
			case 16:
				// int8 -1 masks to 255 and prints "ff"; hex and octal are not zero-padded.
				return Long.toHexString(unsignedValue(value));
			case 8:
				return Long.toOctalString(unsignedValue(value));
			case 2:
				String s = Long.toBinaryString(unsignedValue(value));
				// Binary is zero-padded to the full bit width, e.g. int8 5 prints "00000101".
				while (s.length() < size * 8)
					s = "0" + s;
				return s;
			default:
				// Only 2, 8, 10, 16 and RADIX_CHAR are printable, though fromString parses any
				// radix Long.parseLong and BigInteger accept.
				throw new IllegalArgumentException("Invalid radix " + radix);
			}
		}
		
		protected String toString(long value, double addend, double multiplier) {
			// Exact path computes (value + addend) * (1/multiplier) in BigInteger, so value 5 with
			// addend 10 and multiplier 0.5 prints 30; other scales fall back to double arithmetic.
			if (canUseIntegral(addend, multiplier)) {
				return BigInteger.valueOf(value)
						.add(BigInteger.valueOf((long) addend))
						.multiply(
								BigInteger.valueOf((long) (1.0 / multiplier)))
						.toString();
			}
			return toString((double) value, addend, multiplier);
		}
		
		/**
		 * Overridden by float32 to use float formatting when unscaled.
		 */
		protected String toString(double value, double addend, double multiplier) {
			return Double.toString((value + addend) / multiplier);
		}
		
		protected String toString(double value) {
			return Double.toString(value);
		}
		
		/**
		 * Integer types may wrap values within their accepted span, and throw ValueException
		 * outside it.
		 */
		public abstract Value createValue(long value) throws ValueException;
		
		public abstract Value createValue(double value) throws ValueException;
		
		public Range createRange(long min, long max) throws ValueException {
			// The order is checked on the raw numbers, before createValue may wrap them; int8
			// createRange(100, 200) passes here, 200 wraps to -56, and the Range constructor then
			// throws IllegalArgumentException.
			if (min > max)
				throw new ValueException("min is greater than max");
			return new Range(createValue(min), createValue(max));
		}
		
		public Range createRange(double min, double max) throws ValueException {
			// Integer types truncate the doubles only after this check.
			if (min > max)
				throw new ValueException("min is greater than max");
			return new Range(createValue(min), createValue(max));
		}
		
		public Range createRange(long l) throws ValueException {
			Value v = createValue(l);
			return new Range(v, v);
		}
		
		public Range createRange(double d) throws ValueException {
			Value v = createValue(d);
			return new Range(v, v);
		}
		
		/**
		 * Upper side open: matches every defined value at or above l.
		 */
		public Range createMinimum(long l) throws ValueException {
			return new Range(createValue(l), undef);
		}
		
		public Range createMinimum(double d) throws ValueException {
			return new Range(createValue(d), undef);
		}
		
		/**
		 * Lower side open: matches every defined value at or below l.
		 */
		public Range createMaximum(long l) throws ValueException {
			return new Range(undef, createValue(l));
		}
		
		public Range createMaximum(double d) throws ValueException {
			return new Range(undef, createValue(d));
		}
		
		public Range createRange(String string, int radix)
				throws ValueException {
			// Splits at the first ':' only; either side may be empty, so "5:" means five and above
			// and ":" matches everything. In RADIX_CHAR mode an empty side becomes spaces rather
			// than undefined.
			int i = string.indexOf(':');
			if (i < 0) {
				Value v = fromString(string, radix);
				return new Range(v, v);
			}
			Value min = fromString(string.substring(0, i), radix);
			Value max = fromString(string.substring(i + 1), radix);
			// Reports a reversed range as ValueException, before the Range constructor would throw
			// IllegalArgumentException.
			if (min.isDefined() && max.isDefined() && min.compareTo(max) > 0)
				throw new ValueException("min is greater than max");
			return new Range(min, max);
		}
		
		public Pattern createPattern(String string, int radix)
				throws ValueException {
			// Empty text returns the shared emptyPattern, which matches everything.
			if (string.equals(""))
				return emptyPattern;
			// Splits on runs of whitespace; leading whitespace yields an empty first token, which
			// becomes a fully open range that matches everything.
			String[] strings = string.split("\\s+");
			Range[] ranges = new Range[strings.length];
			for (int i = 0; i < strings.length; i++)
				ranges[i] = createRange(strings[i], radix);
			return new Pattern(this, ranges);
			
		}
		
		protected long longValue(double value) throws ValueException {
			// Comparisons with NaN are false, so the negated range test already rejects NaN;
			// in-range values are truncated toward zero.
			if (!(value >= Long.MIN_VALUE && value <= Long.MAX_VALUE) || value != value)
				throw new ValueException("Value out of range");
			return (long) value;
		}
		
		/**
		 * Converts between types, keeping undef undefined. Float to integer goes through
		 * getLongValue, so 3.7 becomes 3 and NaN becomes 0; integer to float goes through the
		 * long.
		 */
		public Value createValue(Value value) throws ValueException {
			if (!value.isDefined())
				return undef;
			if (isFloat())
				return createValue(value.getDoubleValue());
			return createValue(value.getLongValue());
		}
		
		/**
		 * Every slot refers to the one shared zero instance.
		 */
		public Value[] createZeroArray(int count) {
			Value[] result = new Value[count];
			for (int i = 0; i < count; i++)
				result[i] = zero;
			return result;
		}
		
		public Value[] createUndefArray(int count) {
			Value[] result = new Value[count];
			for (int i = 0; i < count; i++)
				result[i] = undef;
			return result;
		}
		
		public Pattern[] createEmptyPatternArray(int count) {
			Pattern[] result = new Pattern[count];
			for (int i = 0; i < count; i++)
				result[i] = emptyPattern;
			return result;
		}
	}
	
	/**
	 * Only static members and nested types are used.
	 */
	private Numeric() {
		// Prevent instantiation
	}
	
	/**
	 * Holder of a Value starting at float64 zero; the long and double setters keep the current
	 * value's type, converting through its createValue, so values outside that type's range throw.
	 */
	public static class Variable extends SimpleVariable<Value> {
		public Variable() {
			super(Type.float64.zero);
		}
		
		public void setValue(long l) throws ValueException {
			setValue(getValue().getType().createValue(l));
		}
		
		public void setValue(double d) throws ValueException {
			setValue(getValue().getType().createValue(d));
		}
	}
	
	/**
	 * One single-value pattern per value; undefined values give empty patterns, which match
	 * anything.
	 */
	public static Pattern[] createPatternArray(Value[] values) {
		Pattern[] result = new Pattern[values.length];
		for (int i = 0; i < result.length; i++)
			result[i] = new Pattern(values[i]);
		return result;
	}
	
	/**
	 * Convenience method for converting arrays of bytes, for example from an
	 * InputStream, or to an OutputStream.
	 * 
	 * @param values
	 * @return LongValue array converted to byte array
	 */
	public static byte[] toByteArray(Value[] values) {
		// Keeps the low 8 bits of each long, so uint8 255 becomes byte -1; a DoubleValue is first
		// truncated by getLongValue.
		byte[] result = new byte[values.length];
		for (int i = 0; i < values.length; i++)
			result[i] = (byte) values[i].getLongValue();
		return result;
	}
	
	/**
	 * Convenience method for converting arrays of bytes, for example from an
	 * InputStream, or to an OutputStream.
	 * 
	 * @param bytes
	 * @return byte array converted to Value array
	 */
	public static Value[] fromByteArray(byte[] bytes) {
		// Starts from undef so every slot holds a value even if creation stopped early.
		Value[] result = Type.uint8.createUndefArray(bytes.length);
		try {
			// Java bytes run -128 to 127 and sign-extend, which uint8 createValue accepts and
			// masks, so byte -1 becomes 255.
			for (int i = 0; i < bytes.length; i++)
				result[i] = Type.uint8.createValue(bytes[i]);
		} catch (ValueException e) {
			// Should never happen
		}
		return result;
	}
	
}
