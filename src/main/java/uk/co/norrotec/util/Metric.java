package uk.co.norrotec.util;

/**
 * Metrology helpers for decimal SI prefixes.
 * <p>
 * This class exists to write numbers correctly and clearly. It has nothing
 * to do with binary computer arithmetic.
 */
public final class Metric {
	// Classwide

	/** The SI prefixes with increasing value. */
	private static final String[] bigPrefixes = { "k", "M", "G", "T", "P", "E" };

	/** The SI prefixes with decreasing value. */
	private static final String[] smallPrefixes = { "m", "\u00B5", "n", "p", "f", "a" };

	/**
	 * Return a value suitable for human viewing using SI prefixes.
	 * <p>
	 * A meaningful prefix is used. Thus 1234.5678 with 3 digits is shown as
	 * <code>1.23k</code>. Values from 1 to below 1000 are shown without a
	 * prefix. Numbers too big or too small will use the exponent format.
	 * 
	 * @param value
	 *                  The value with its basic unit, such as seconds or
	 *                  Herz.
	 * @param ndigits
	 *                  The number of significant digits to show (must be
	 *                  greater than 0).
	 * @return The string representation.
	 */
	public static String format(double value, int ndigits) {

		// Worked example with 3 digits: 1234.5678 formats as "1.23e+03", giving digits "123" and
		// exponent 3; 3 becomes prefix k and exponent 0, so the result is "1.23k".
		if (ndigits < 1) {
			throw new IllegalArgumentException("ndigits must be > 0 : " + ndigits);
		}

		// Remove any negative.

		String prefix = "";
		if (value < 0) {
			prefix += "-";
			value = -value;
		}

		// Format the value to the correct accuracy in exponent form.

		String fmt = String.format("%." + (ndigits - 1) + "e", value);

		// Extract the significant digits from the string.

		String result;
		String exponent;

		if (ndigits == 1) {

			// fmt is expected to be #e+## or #e-##

			if (fmt.length() != 5) {

				// Unexpected form, such as a three-digit exponent.

				return fmt;
			}
			exponent = fmt.substring(1);
			result = fmt.substring(0, 1);
		} else {

			// fmt is expected to be #.###e+## or #.###e-##

			if (fmt.length() < ndigits + 5) {

				// Too short to hold the digits and an exponent.

				return fmt;
			}
			exponent = fmt.substring(ndigits + 1);
			// Skipping index 1 drops the decimal separator, whichever character the locale uses
			// for it.
			result = fmt.substring(0, 1) + fmt.substring(2, ndigits + 1);
		}

		assert (result.length() == ndigits) : result;

		// Check that the exponent has the expected form.

		if (exponent.charAt(0) != 'e'
				|| exponent.charAt(1) != '+' && exponent.charAt(1) != '-') {

			// Not an exponent, e.g. for NaN or Infinity.

			return fmt;
		}
		int exp = Integer.parseInt(exponent.substring(2));
		if (exponent.charAt(1) == '-') {
			exp = -exp;
		}

		// Get the unit prefix and any required adjustment to the exponent.

		String unit = "";

		// Each prefix shifts the exponent by 3 until it lies in 0..2: 0.00456 with 2 digits is
		// "4.6e-03" and gives m with exponent 0, so "4.6m"; 0.5 gives exponent 2 and "500m".
		if (exp < 0) {

			for (int i = 0; exp < 0;) {
				if (i >= smallPrefixes.length) {
					// Beyond the last prefix the exponent form is returned unchanged.
					return fmt;
				}
				unit = smallPrefixes[i];
				exp += 3;
				i++;
			}
		} else {

			for (int i = 0; exp > 2;) {
				if (i >= bigPrefixes.length) {
					return fmt;
				}
				unit = bigPrefixes[i];
				exp -= 3;
				i++;
			}
		}

		// Pad out the digits if necessary.

		while (ndigits < exp + 1) {
			ndigits++;
			result = result + '0';
		}

		// Insert the decimal point if there are digits after it.

		if (exp + 1 < ndigits) {
			// With the point after exp + 1 digits, 45600 with 2 digits gives "46k" and has no
			// point.
			result = result.substring(0, exp + 1) + '.' + result.substring(exp + 1);
		}

		// Format is something like 456.7k (instead of 4.567e5)

		return prefix + result + unit;
	}

	/**
	 * Return a value suitable for human viewing using SI prefixes.
	 * <p>
	 * This differs from {@link #format(double, int)} in that the first
	 * parameter is the number of nanoseconds. The value is divided by
	 * 10<sup>9</sup> and the result has an "s" added.
	 * 
	 * @param nanos
	 *                    The value in nanoseconds.
	 * @param ndigits
	 *                    The number of significant digits to show.
	 * @return The formatted value with "s" suffix.
	 */
	public static String formatNanoTime(long nanos, int ndigits) {

		// For example, 1500000 ns is 0.0015 s and formats as "1.50ms" with 3 digits.
		return format(nanos / 1.0e9, ndigits) + 's';
	}

	/**
	 * Return a nanosecond time suitable for human viewing using SI prefixes.
	 * <p>
	 * This is a simplified version of {@link #formatNanoTime(long, int)} that
	 * always uses <code>ndigits</code> of 3.
	 * 
	 * @param nanos
	 *                  The value in nanoseconds.
	 * @return The formatted value with "s" suffix.
	 */
	public static String formatNanoTime(long nanos) {

		return format(nanos / 1.0e9, 3) + 's';
	}
}
