package uk.co.norrotec.value;

import uk.co.norrotec.connection.SocketConnection;
import uk.co.norrotec.data.Accessor;
import uk.co.norrotec.data.DataException;
import uk.co.norrotec.data.RecordData;
import uk.co.norrotec.data.Writable;

/**
 * Implements a simple record type. Each record has a set of fields
 * whose names and types are defined at declaration time. The values
 * of these fields can be retrieved from and stored into the record.
 */
public class RecordValue extends AbstractNode
    implements Comparable, RecordData {

    /**
     * Creates a new RecordValue with the specified names and types
     * of fields, and using every field as a key.
     *
     * @param names the names of the fields
     *
     * @param classes the types of the fields
     */
    public RecordValue(String[] names, Class[] classes) {
        // Every field is a key, so all fields take part in compareTo, equals and hashCode.
        this(names, classes, names);
    } // constructor (two-parameter)

    /**
     * Creates a new RecordValue with the specified names and types
     * of fields, and using the nominated fields as keys for comparison.
     * The initial values of the fields are all set to null.
     *
     * @param names the names of the fields
     * @param classes the types of the fields
     * @param keys the keys to use for comparison (must be a subset of names);
     * these must correspond to Comparable objects (e.g. strings)
     */
    public RecordValue(String[] names, Class[] classes, String[] keys) {
        super();
        // The arrays are cloned, so later changes to the caller's arrays do not affect this
        // record.
        this.tags = names.clone();
        if (classes.length != names.length) {
            throw new IllegalArgumentException(
                "classes and tags must be same length");
        }
        this.types = classes.clone();
        if (keys.length > names.length) {
            throw new IllegalArgumentException(
                "keys must not be bigger than tags");
        }
        // Each key must name a field. Duplicate keys are not rejected.
        for (int i = 0; i < keys.length; i++) {
            if (indexOfTag(keys[i]) < 0) {
                throw new IllegalArgumentException(
                    "Key '" + keys[i] + "' is not a tag");
            }
        }
        this.keys = keys.clone();
        // All fields start as null. Key fields must be set before compareTo, equals or hashCode is
        // called.
        values = new Object[names.length];
    } // constructor

    /**
     * Linear search with a case-sensitive match; if names repeat, the first one wins. A null tag
     * throws NullPointerException.
     */
    private int indexOfTag(String tag) {
        for (int i = 0; i < tags.length; i++) {
            if (tag.equals(tags[i])) {
                return i;
            }
        }
        return -1;
    } // indexOfTag

    private String[] tags;

    public final String[] getNames()
        throws CloneNotSupportedException {

        return tags.clone();
    } // getNames

    private String[] keys;

    private Class[] types;

    private Object[] values;

    public final synchronized Object[] getValues()
        throws CloneNotSupportedException {

        return values.clone();
    } // getValues

    public final synchronized Object getField(String tag) {
        int index = indexOfTag(tag);
        if (index < 0) {
            throw new IllegalArgumentException("Unknown tag: " + tag);
        }
        return values[index];
    } // getField

    /**
     * A null value fails the type check and throws, so put can never clear a field.
     */
    public final void put(String tag, Object value) {
        int index = indexOfTag(tag);
        if (index < 0) {
            throw new IllegalArgumentException("Unknown tag: " + tag);
        }
        if (!types[index].isInstance(value)) {
            throw new IllegalArgumentException(
                "Invalid type (" + tag + ")");
        }
        synchronized (this) {
            // The previous value is detached from this record before the new value is stored and
            // given this record as owner.
            if (values[index] != null) {
                if (values[index] instanceof Accessor) {
                    ((Accessor) values[index]).setOwner(null);
                }
                values[index] = null;
            }
            synchronized (value) {
                values[index] = value;
                if (value instanceof Accessor) {
                    ((Accessor) value).setOwner(this);
                }
            }
        }
        // Listeners are notified outside the record's lock, with the field name as the tag.
        SocketConnection.notifyStringListeners(collectListeners(),
            this, tag);
    } // put

    public boolean equals(Object obj) {
        if (!(obj instanceof RecordValue)) {
            return false;
        }
        RecordValue other = (RecordValue) obj;
        // Equality uses the key fields only. Records with equal keys but different non-key fields
        // are equal.
        if (this.compareTo(other) == 0) {
            return true;
        }
        return false;
    } // equals

    public int compareTo(Object o) {
        RecordValue other = (RecordValue) o;
        // Keys are compared in their declared order, and the first nonzero result decides. Each
        // key field must be non-null and Comparable in both records.
        for (int key = 0; key < keys.length; key++) {
            String key1 = keys[key];
            Comparable field1 = (Comparable) getField(key1);
            Comparable field2 = (Comparable) other.getField(key1);
            int compare = field1.compareTo(field2);
            if (compare != 0) {
                return compare;
            }
        }
        return 0;
    } // compareTo

    /**
     * Returns a hash code based on the key fields.
     *
     * @return a hash code
     */
    public int hashCode() {
        // Worked example: two keys with hash codes 1 and 2 give (13*23+1)*23+2 = 6902. Overflow
        // wraps, as with any int arithmetic.
        int field = 13;
        for (int key = 0; key < keys.length; key++) {
            Object ko = getField(keys[key]);
            int kh = ko.hashCode();
            field = field * 23 + kh;
        }
        return field;
    } // hashCode

    public final void write(Object to)
        throws DataException {

        copyProperties(to);
        RecordValue other = (RecordValue) to;
        // Null source fields are skipped, so they never clear a field here. A field that already
        // holds a Writable object here is written in place; any other field takes the source's
        // object through put.
        for (int i = 0; i < tags.length; i++) {
            Object ot = other.getField(tags[i]);
            if (ot != null) {
                Object to1 = getField(tags[i]);
                if (to1 instanceof Writable) {
                    ((Writable) to1).write(ot);
                }
                else {
                    put(tags[i], ot);
                }
            }
        }
    } // write

} // class RecordValue
