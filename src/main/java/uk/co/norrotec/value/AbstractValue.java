package uk.co.norrotec.value;

import uk.co.norrotec.connection.SocketConnection;
import uk.co.norrotec.data.ValueData;

/**
 * Abstract class for implementing a single-valued field.
 */
public abstract class AbstractValue extends AbstractNode
    implements Comparable, ValueData {

    protected AbstractValue() {
        super();
    } // constructor

    /**
     * Listeners are collected up the owner chain, so ChangeListeners on containing nodes also hear
     * of this change.
     */
    protected final void fireChange() {
        SocketConnection.notifyListeners(collectListeners(), this);
    } // fireChange

} // class AbstractValue
