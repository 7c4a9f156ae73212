package uk.co.norrotec.data;

/**
 * Interface to a listener that is notified of data events.
 */

public interface DataEventListener extends DataListener {
    /**
     * Called with each DataEvent. The event carries nothing but its source.
     */
    void onEvent(DataEvent e);
}
