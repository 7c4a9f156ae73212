package uk.co.norrotec.value;

import java.util.LinkedList;
import java.util.List;

import uk.co.norrotec.data.Accessor;
import uk.co.norrotec.data.ChangeListener;
import uk.co.norrotec.data.DataListener;
import uk.co.norrotec.data.ListenerRegistry;
import uk.co.norrotec.data.StateListener;
import uk.co.norrotec.data.TaggedDataEvent;
import uk.co.norrotec.data.Writable;
import uk.co.norrotec.util.Settings;
import uk.co.norrotec.util.SettingsStore;

/**
 * Superclass for implementing nodes, which can be either values or
 * collections. Methods are included for registering listeners,
 * collecting relevent listeners, and setting and getting properties.
 */
public abstract class AbstractNode
    implements Writable, ListenerRegistry, Accessor,
    Settings {

    /**
     * Subclasses get no properties, listeners or owner until these are first set.
     */
    protected AbstractNode() {
    } // constructor

    /**
     * Copies every property of the given Settings object into this one.
     */
    public final void copyProperties(Object to) {
        // Throws ClassCastException if to is not a Settings. Source keys whose value is null are
        // skipped, so the copy never clears a property here, and keys missing from the source are
        // left as they are.
        Settings otherSettings;
        otherSettings = (Settings) to;
        String[] keys;
        keys = otherSettings.keys();
        for (String k: keys) {
            String p;
            p = otherSettings.get(k);
            if (p != null) {
                put(k, p);
            }
        }
    } // copyProperties

    /**
     * The owner of this object. Typically this is another data
     * object, for example a record class that contains this object
     * as a field.
     */
    private Object owner = null;

    /**
     * Returns the owner of this object.
     */
    public final Object getOwner() {
        return owner;
    } // getOwner

    /**
     * Sets the owner of this object; an owner can only be replaced
     * after it has been cleared with null.
     */
    public final void setOwner(Object newOwner) {
        // Replacing a non-null owner with another non-null owner throws. Passing null always
        // succeeds, so a node must be detached with setOwner(null) before it can join another
        // container. The stack trace is printed before the exception is thrown.
        if ((newOwner != null) && (owner != null)) {
            Thread.dumpStack();
            throw new IllegalStateException(
                "setOwner: owner already set");
        }
        owner = newOwner;
    } // setOwner

    private List listeners = null;

    public final synchronized void addListener(DataListener l) {
        // The list is created on first registration, so removing a listener before any add does
        // nothing.
        if (listeners == null) {
            listeners = new LinkedList();
        }
        listeners.add(l);
    } // addListener

    public final synchronized void removeListener(DataListener l) {
        if (listeners != null) {
            listeners.remove(l);
        }
    } // removeListener

    /**
     * Collects the listeners to notify of a change to this object:
     * every listener registered on this object, plus the
     * ChangeListeners registered on each owner up the chain of
     * AbstractNode owners.
     *
     * @return the listeners found, or null if there are none
     */
    protected final List collectListeners() {
        List got = null;
        // Only one node's lock is held at a time during the walk. Each lock covers reading that
        // node's list and owner.
        AbstractNode data = this;
        while (data != null) {
            synchronized (data) {
                if (data.listeners != null) {
                    for (Object oListener: data.listeners) {
                        DataListener l;
                        l = (DataListener) oListener;
                        // Every listener on this node is taken, but only ChangeListeners on
                        // ancestors. An IndexListener on a containing array therefore does not
                        // hear of a change inside one of its elements.
                        if ((data == this)
                            || (l instanceof ChangeListener)) {
                            if (got == null) {
                                got = new LinkedList();
                            }
                            got.add(l);
                        }
                    }
                }
                Object oParent;
                oParent = data.owner;
                // The walk stops at the first owner that is not an AbstractNode, which includes a
                // null owner.
                if (oParent instanceof AbstractNode) {
                    data = (AbstractNode) oParent;
                }
                else {
                    data = null;
                }
            }
        }
        // Returns null rather than an empty list when nothing was found, so callers must check for
        // null.
        return got;
    } // collectListeners

    private Settings properties = null;

    public final void put(String n, String v) {
        // The property is stored under this node's lock. Listeners are collected only after that
        // lock is released.
        synchronized (this) {
            if (properties == null) {
                properties = new SettingsStore();
            }
            properties.put(n, v);
        }
        List l = collectListeners();
        if ((l != null) && (l.size() != 0)) {
            // the event is built for state listeners but not passed on
            TaggedDataEvent event = null;
            for (Object e: l) {
                if ((e instanceof StateListener)
                    && (event == null)) {
                    event = new TaggedDataEvent(this, n);
                }
            }
        }
    } // put

    public final synchronized String get(String key) {
        if (properties == null) {
            return null;
        }
        return properties.get(key);
    } // get

    /**
     * The result is never null; it is an empty array before the first put.
     */
    public final synchronized String[] keys() {
        if (properties == null) {
            return new String[0];
        }
        return properties.keys();
    } // keys

} // class AbstractNode
