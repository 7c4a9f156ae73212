package uk.co.norrotec.event;

import java.util.EventListener;

/**
 * Receives a ValueEvent each time the value of its source changes.
 */
public interface ValueListener extends EventListener {

    public void valueChanged(ValueEvent event);
}
