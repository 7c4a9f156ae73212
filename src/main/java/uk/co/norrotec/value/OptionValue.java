/*
 * Holds one choice from a fixed list of option strings, stored as an index into a private copy of
 * that list. Option names are matched without regard to case, and setIndex notifies listeners
 * through SocketConnection only when the index changes. Equality, hashing and ordering use the
 * index alone, so two instances are compared by position in their lists.
 */
package uk.co.norrotec.value;

import uk.co.norrotec.connection.SocketConnection;
import uk.co.norrotec.data.DataException;
import uk.co.norrotec.data.OptionData;

/**
 * Lets the user select from a number of options.
 */
public final class OptionValue extends AbstractValue
    implements OptionData {

    public OptionValue(String[] options) {
        // The first option is the default, so an empty array throws ArrayIndexOutOfBoundsException
        // here.
        this(options, options[0]);
    } // constructor

    public OptionValue(String[] options, String newValue) {
        super();
        // The array is cloned, so later edits to the caller's array cannot change the options.
        this.options = options.clone();
        index = indexOfOption(newValue);
        if (index < 0) {
            throw new IllegalArgumentException("Unknown initial value");
        }
    } // constructor

    private int indexOfOption(String option) {
        for (int i = 0; i < options.length; i++) {
            // The first case-insensitive match wins: with options {"Red", "red"}, "RED" gives
            // index 0.
            if (option.equalsIgnoreCase(options[i])) {
                return i;
            }
        }
        return -1;
    } // indexOfOption

    private String[] options;

    private int index;

    public final int getIndex() {
        return index;
    } // getIndex

    /**
     * Only a different index notifies listeners; setOption is the path that checks the index
     * against the list first.
     */
    public final void setIndex(int i) {
        if (i != index) {
            index = i;
            SocketConnection.notifyListeners(collectListeners(), this);
        }
    } // setIndex

    public final String getOption() {
        return options[index];
    } // getOption

    public final void setOption(String option)
        throws DataException {

        // Empty text gets its own message before the lookup would report it as unknown.
        if (option.equals("")) {
            throw new DataException("Value missing");
        }
        int newIndex;
        newIndex = indexOfOption(option);
        if (newIndex < 0) {
            throw new DataException("Unknown option: " + option);
        }
        setIndex(newIndex);
    } // setOption

    public final String toString() {
        return options[index];
    } // toString

    public final void setText(String text)
        throws DataException {

        setOption(text);
    } // setText

    public final boolean equals(Object o1) {
        if (!(o1 instanceof OptionValue)) {
            return false;
        }
        OptionValue o = (OptionValue) o1;
        return (o.index == index);
    } // equals

    public final int hashCode() {
        return index;
    } // hashCode

    public final int compareTo(Object o) {
        OptionValue o1 = (OptionValue) o;
        if (index < o1.index) {
            return -1;
        }
        if (index > o1.index) {
            return 1;
        }
        return 0;
    } // compareTo

    public final void write(Object to) {
        copyProperties(to);
        OptionValue o = (OptionValue) to;
        // Copies the other instance's position, not its option string, so both lists must line up.
        setIndex(o.index);
    } // write

} // class OptionValue
