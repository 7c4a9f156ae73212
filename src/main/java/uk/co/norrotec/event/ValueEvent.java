package uk.co.norrotec.event;

import java.util.EventObject;

/**
 * The value of the source has changed, or is still changing (for instance while a field is
 * being typed into or a slider dragged).
 */
public class ValueEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    /** True while the change is still in progress. */
    private final boolean changing;


    public ValueEvent(Object source) {

        this(source, false);
    }


    public ValueEvent(Object source, boolean changing) {

        super(source);
        this.changing = changing;
    }


    public boolean isChanging() {

        return changing;
    }
}
