package uk.co.norrotec.data;

import java.util.EventObject;

/**
 * Base class for all data events.
 */

public class BaseDataEvent extends EventObject {
    /**
     * EventObject throws IllegalArgumentException if the source is null.
     */
    public BaseDataEvent(final Object source) {
        super(source);
    }
}
