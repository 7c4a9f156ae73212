package uk.co.norrotec.data;

/**
 * Listener that is both a change listener and a data event listener.
 */

public interface ValueEventListener extends ChangeListener, DataEventListener {}
