/*
 * Holds one boolean and notifies listeners, through the inherited fireChange, only when the stored
 * value actually differs. Text input accepts true or false in any letter case, and write copies
 * another instance's properties and then its value.
 */
package uk.co.norrotec.value;

import uk.co.norrotec.data.BooleanData;
import uk.co.norrotec.data.DataException;

/**
 * Holds a boolean value.
 */
public final class BooleanValue extends AbstractValue
    implements BooleanData {

    public BooleanValue() {
        this(false);
    } // constructor

    public BooleanValue(boolean newValue) {
        value = newValue;
    } // constructor

    public final String toString() {
        return (value ? "true" : "false");
    } // toString

    private boolean value;

    public final boolean getValue() {
        return value;
    } // getValue

    public final void setValue(boolean value) {
        // Setting the value it already holds fires nothing, so repeated identical writes stay
        // silent.
        if (value != this.value) {
            this.value = value;
            fireChange();
        }
    } // setValue

    public final void setText(String text)
        throws DataException {

        // Any other text, such as "yes" or "1", is rejected before the value is touched.
        if (!text.equalsIgnoreCase("true")
            && !text.equalsIgnoreCase("false")) {

            throw new DataException("Value must be true or false");
        }
        setValue(text.equalsIgnoreCase("true"));
    } // setText

    public final boolean equals(Object o1) {
        if (!(o1 instanceof BooleanValue)) {
            return false;
        }
        BooleanValue o = (BooleanValue) o1;
        if (o.value == value) {
            return true;
        }
        return false;
    } // equals

    public final int hashCode() {
        return (value ? 1 : 0);
    } // hashCode

    /**
     * Orders false before true, so comparing false with true gives -1.
     */
    public final int compareTo(Object o) {
        BooleanValue o1 = (BooleanValue) o;
        if (!value && o1.value) {
            return -1;
        }
        else if (value && !o1.value) {
            return 1;
        }
        return 0;
    } // compareTo

    public final void write(Object o) {
        // Properties are copied first; listeners then fire only if the copied value differs.
        copyProperties(o);
        setValue(((BooleanValue) o).value);
    } // write

} // class BooleanValue
