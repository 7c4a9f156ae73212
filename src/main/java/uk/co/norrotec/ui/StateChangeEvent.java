package uk.co.norrotec.ui;

import java.util.EventObject;

/**
 * An event describing a state change.
 */

public final class StateChangeEvent extends EventObject {

  /**
   * Constructor.
   *
   * @param source the object on which the event occurred
   */

  public StateChangeEvent(Object source) {
    // Carries only the source object; no state details are stored in the event.
    super(source);
  }
}
