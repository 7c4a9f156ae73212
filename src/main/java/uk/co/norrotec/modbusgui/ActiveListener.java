package uk.co.norrotec.modbusgui;

/**
 * Listener notified when activation changes.
 */
public interface ActiveListener {
    /**
     * Called with the new activation state.
     */
    void setActive(boolean active);
}
