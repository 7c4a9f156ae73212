package uk.co.norrotec.value;

import uk.co.norrotec.data.DataException;
import uk.co.norrotec.data.IntData;

/**
 * Holds an integer and remembers the minimum and maximum values
 * allowed. The values are entered and displayed in decimal.
 */
public final class BoundedInt extends AbstractValue
    implements IntData {

    public BoundedInt() {
        // This is the full int range, so the initial value is 0.
        this(Integer.MIN_VALUE, Integer.MAX_VALUE);
    } // constructor

    /**
     * Declares a new BoundedInt with the specified minumum and maximum
     * values. The current value is set to zero if that is in range,
     * otherwise to <em>min</em>.
     *
     * @param min the minumum allowed value
     * @param max the maximum allowed value
     */
    public BoundedInt(int min, int max) {
        // Starts at zero when the range contains it, otherwise at min. For example, (-3, 3) starts
        // at 0, (5, 10) at 5 and (-10, -2) at -10.
        this(min, max, ((min <= 0) && (max >= 0)) ? 0 : min);
    } // constructor

    /**
     * Declares a new BoundedInt with the specified minumum and maximum
     * values, and initialises it to the specified value.
     *
     * @param min the minumum allowed value
     * @param max the maximum allowed value
     * @param value the initial value to use
     */
    public BoundedInt(int min, int max, int value) {
        // The fields are assigned before the check so that describeRange can report the bounds. If
        // min > max, no value is in range, so this constructor always throws.
        this.min = min;
        this.max = max;
        this.value = value;
        if ((value < min) || (value > max)) {
            throw new IllegalArgumentException(describeRange());
        }
    } // constructor

    /**
     * Returns the contained number (the one and only) as a string.
     *
     * @return the contained number as a string
     */
    public final String toString() {
        return ("" + value);
    } // toString

    /** the minimum allowed value */
    private int min;

    /** the maximum allowed value */
    private int max;

    /** the value held */
    private int value;

    /**
     * used for pretty-printing the bounds in error messages
     */
    private String describeRange() {
        String range;
        // Open-ended ranges get a one-sided message. For example, min 0 with max Integer.MAX_VALUE
        // gives "Value must not be negative", while (1, 10) gives "Value must be in range 1 to
        // 10".
        if (max == Integer.MAX_VALUE) {
            if (min == 0) {
                range = "Value must not be negative";
            }
            else if (min == 1) {
                range = "Value must be positive";
            }
            else {
                range = ("Value must not be less than " + min);
            }
        }
        else if (min == Integer.MIN_VALUE) {
            if (max == 0) {
                range = "Value must not be positive";
            }
            else if (max == -1) {
                range = "Value must be negative";
            }
            else {
                range = ("Value must not be greater than " + max);
            }
        }
        else {
            range = ("Value must be in range " + min + " to " + max);
        }
        return range;
    } // describeRange

    public final int getValue() {
        return value;
    } // getValue

    public final void setValue(int value)
        throws DataException {
        // An unchanged value skips both the range check and the notification, so listeners fire
        // only on a real change.
        if (value != this.value) {
            if ((value < min) || (value > max)) {
                throw new DataException(describeRange());
            }
            this.value = value;
            fireChange();
        }
    } // setValue (int)

    public final void setText(final String text)
        throws DataException {

        // Null text throws NullPointerException, not DataException. Whitespace is not trimmed, so
        // " 5" fails to parse.
        if (text.equals("")) {
            throw new DataException("Value missing");
        }
        try {
            int got = Integer.parseInt(text);
            if ((got < min) || (got > max)) {
                throw new DataException(describeRange());
            }
            setValue(got);
        }
        catch (NumberFormatException e) {
            throw new DataException("Value must be number in range "
                + min + " to " + max);
        }

    } // setText

    /**
     * Only the value is compared, not the bounds or properties. BoundedInts with different ranges
     * but the same value are therefore equal.
     */
    public final boolean equals(Object o1) {
        if (!(o1 instanceof BoundedInt)) {
            return false;
        }
        BoundedInt o = (BoundedInt) o1;
        return (o.value == value);
    } // equals

    public final int hashCode() {
        return value;
    } // hashCode

    /**
     * compares this number with another number
     *
     * @param o the object to compare this one with (must be another BoundedInt)
     *
     * @return -1 (this is smaller than other), 0 (other is the same), or
     * +1 (this is larger).
     */
    public final int compareTo(Object o) {
        // Throws ClassCastException for anything other than a BoundedInt.
        BoundedInt o1 = (BoundedInt) o;
        if (value < o1.value) {
            return -1;
        }
        if (value > o1.value) {
            return 1;
        }
        return 0;
    } // compareTo

    public final void write(Object to)
        throws DataException {

        // Properties are copied before the value. A source value outside this object's bounds
        // therefore throws DataException after the properties have already been copied.
        copyProperties(to);
        BoundedInt o = (BoundedInt) to;
        setValue(o.value);
    } // write

} // class BoundedInt
