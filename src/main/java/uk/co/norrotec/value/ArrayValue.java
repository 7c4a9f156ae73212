package uk.co.norrotec.value;

import java.util.ArrayList;
import java.util.List;

import uk.co.norrotec.connection.SocketConnection;
import uk.co.norrotec.data.Accessor;
import uk.co.norrotec.data.ArrayData;
import uk.co.norrotec.data.DataException;
import uk.co.norrotec.data.IndexListener;
import uk.co.norrotec.data.IndexedEvent;
import uk.co.norrotec.data.Writable;

/**
 * Contains a list of objects all of the same type. Each instance knows the
 * name of the type.
 */
public class ArrayValue extends AbstractNode
    implements ArrayData {

    /**
     * elementType decides what add accepts; see checkType.
     */
    public ArrayValue(String name, Class elementType) {
        this.name = name;
        this.elementType = elementType;
        elements = new ArrayList();
    } // constructor

    /** name of the type contained in the array */
    private String name;

    /**
     * Returns the name of the type contained in the array, e.g. "employee".
     *
     * @return the name of the type of object contained
     */
    public final String getName() {
        return name;
    } // getName

    /** the type of the elements in the array */
    protected Class elementType;

    /**
     * Returns the type of the contained objects.
     *
     * @return the type (class) of the contained objects
     */
    public final Class getElementType() {
        return elementType;
    } // getElementType

    /** the contained objects */
    protected List elements;

    /**
     * Returns all the elements in an array.
     *
     * @return all the elements
     */
    public final synchronized Object[] toArray() {
        // Builds a snapshot under the lock, so later changes to this array do not affect the
        // returned array.
        Object[] got = new Object[elements.size()];
        int i = 0;
        for (Object o: elements) {
            got[i++] = o;
        }
        return got;
    } // toArray

    /**
     * Returns the size of the array.
     *
     * @return the size of the array
     */
    public final int size() {
        return elements.size();
    } // size

    protected final void checkType(Object o)
        throws DataException {

        // Null is always rejected, because isInstance(null) is false.
        if (!elementType.isInstance(o)) {
            throw new DataException("Invalid type for element");
        }
    } // checkType

    public final synchronized Object get(int index) {
        return elements.get(index);
    } // get

    /**
     * Removes an element from the array by identifying the actual object.
     *
     * @param o the object to remove
     */
    public final void remove(Object o) {
        // Matching uses equals, so the first element equal to o is removed, even if it is not the
        // same instance.
        synchronized (this) {
            int i = elements.indexOf(o);
            if (i >= 0) {
                removeAt(i);
            }
        }
    } // remove (object)

    /**
     * Removes an element from the array by index.
     *
     * @param index the position to remove; the first element is index zero
     */
    public final void removeAt(int index) {
        // The element is detached from this owner while the lock is held. Listeners are notified
        // after the lock is released, using the index the element had before removal.
        synchronized (this) {
            Object old = elements.get(index);
            elements.remove(index);
            if (old instanceof Accessor) {
                ((Accessor) old).setOwner(null);
            }
        }
        List l = collectListeners();
        if ((l != null) && (l.size() != 0)) {
            // One event is shared by all IndexListeners, and it is created only if at least one
            // exists.
            IndexedEvent event = null;
            for (Object e: l) {
                if (e instanceof IndexListener) {
                    if (event == null) {
                        event = new IndexedEvent(this, index);
                    }
                    ((IndexListener) e).onRemoved(event);
                }
            }
        }
    } // removeAt

    public void add(Object item)
        throws DataException {

        checkType(item);
        int index;
        synchronized (this) {
            // The index is the append position, read under the same lock as the append.
            index = elements.size();
            synchronized (item) {
                // The owner is set before the element is appended. An item that already has an
                // owner therefore throws IllegalStateException and is never added.
                if (item instanceof Accessor) {
                    ((Accessor) item).setOwner(this);
                }
                elements.add(item);
            }
        }
        SocketConnection.notifyIntListeners(collectListeners(), this,
            index);
    } // add

    public final int indexOf(Object o) {
        return elements.indexOf(o);
    } // indexOf

    public void write(Object to)
        throws DataException {

        ArrayValue other = (ArrayValue) to;
        Object[] newElems = other.toArray();
        int fields;
        copyProperties(to);
        synchronized (this) {
            fields = elements.size();
            // The shared prefix is written element by element in place, and the rest of the source
            // is added with add. For example, with 3 elements here and 5 in the source, elements 0
            // to 2 are written and source elements 3 and 4 are added. Extra elements here are
            // kept.
            if (fields > newElems.length) {
                fields = newElems.length;
            }
            for (int i = 0; i < fields; i++) {
                Object field = elements.get(i);
                ((Writable) field).write(newElems[i]);
            }
        }
        for (int e = fields; e < newElems.length; e++) {
            add(newElems[e]);
        }
    } // write

} // class ArrayValue
