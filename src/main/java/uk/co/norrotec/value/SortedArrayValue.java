package uk.co.norrotec.value;

import java.util.List;

import uk.co.norrotec.connection.SocketConnection;
import uk.co.norrotec.data.Accessor;
import uk.co.norrotec.data.DataException;
import uk.co.norrotec.data.IndexListener;
import uk.co.norrotec.data.IndexedEvent;
import uk.co.norrotec.data.Writable;

/**
 * Contains an array of objects of the same type, which will be kept in sorted
 * order.
 */
public final class SortedArrayValue extends ArrayValue {

    public SortedArrayValue(String name, Class elementType) {
        super(name, elementType);
    } // constructor

    /**
     * Adds an object to the array at the correct position, replacing
     * an element that compares equal to it. As this does not use a
     * stricter type, an exception is thrown if the object is not the
     * right type. Registered listeners are notified.
     *
     * @param newElement the Comparable to add to the array
     *
     * @throws DataException if the parameter is of the wrong type
     * for this collection
     */
    public final void add(Object newElement)
        throws DataException {

        // Elements must also implement Comparable, or this cast throws ClassCastException.
        checkType(newElement);
        Comparable newComparable0 = (Comparable) newElement;
        int insertAt;
        boolean replaced = false;
        synchronized (this) {
            int size = elements.size();
            // Scans for the first entry that is not less than the new element. For example, adding
            // 5 to [2, 4, 7] stops at index 2 and gives [2, 4, 5, 7].
            for (insertAt = 0; insertAt < size; insertAt++) {
                Object entry = elements.get(insertAt);
                int compare = newComparable0.compareTo(entry);
                // An equal entry is removed and detached, and the new element takes its index, so
                // the size is unchanged.
                if (compare == 0) {
                    elements.remove(insertAt);
                    if (entry instanceof Accessor) {
                        ((Accessor) entry).setOwner(null);
                    }
                    replaced = true;
                }
                if (compare <= 0) {
                    break;
                }
            }
            elements.add(insertAt, newElement);
            if (newElement instanceof Accessor) {
                ((Accessor) newElement).setOwner(this);
            }
        }
        // A replacement is reported as onChanged at that index; an insertion is reported as an
        // addition at insertAt.
        if (replaced) {
            List l = collectListeners();
            if ((l != null) && (l.size() != 0)) {
                IndexedEvent event = null;
                for (Object e: l) {
                    if (e instanceof IndexListener) {
                        if (event == null) {
                            event = new IndexedEvent(this, insertAt);
                        }
                        ((IndexListener) e).onChanged(event);
                    }
                }
            }
        }
        else {
            SocketConnection.notifyIntListeners(collectListeners(),
                this, insertAt);
        }
    } // add

    public final void write(Object orig)
        throws DataException {

        copyProperties(orig);
        // Both arrays are snapshots, so elements added during the loop are not in recs0.
        Object[] recs0 = this.toArray();
        Object[] recs1 = ((SortedArrayValue) orig).toArray();
        new_rec1:
        for (int r1 = 0; r1 < recs1.length; r1++) {
            Comparable new_rec1 = (Comparable) recs1[r1];
            try {
                new_rec0:
                for (int r0 = 0; r0 < recs0.length; r0++) {
                    int cmp = new_rec1.compareTo(recs0[r0]);
                    if (cmp > 0) {
                        continue new_rec0;
                    }
                    else if (cmp == 0) {
                        ((Writable) recs0[r0]).write(recs1[r1]);
                    }
                    else {
                        // Needs a public no-argument constructor for elementType. If instantiation
                        // fails, the exception is caught and that source element is skipped.
                        Writable rec0 = (Writable)
                            (elementType.newInstance());
                        rec0.write(recs1[r1]);
                        this.add(rec0);
                    }
                    continue new_rec1;
                } // new_rec0
                Writable rec0 = (Writable)
                    (elementType.newInstance());
                rec0.write(recs1[r1]);
                this.add(rec0);
            }
            catch (InstantiationException e) {
            }
            catch (IllegalAccessException e) {
            }
        } // new_rec1
    } // write

} // class SortedArrayValue
