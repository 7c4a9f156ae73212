package uk.co.norrotec.gui;

/**
 * Interface for windows that are built once and then shown and hidden on request.
 */
public interface Showable {
    /**
     * Shows the window, bringing it to the front.
     */
    public void showDialog();

    /**
     * Hides the window; it can be shown again.
     */
    public void hideDialog();
}
