package uk.co.norrotec.gui;

/**
 * A Verifier that accepts any value, and clears the status bar while it is edited.
 */
public class NullVerifier
    implements Verifier {

    private final StatusBar statusBar;

    public NullVerifier(StatusBar statusBar) {
        this.statusBar = statusBar;
    }

    public String verify(String s, boolean stillEditing) {
        if (stillEditing && statusBar != null) {
            statusBar.clear();
        }
        return s;
    }

}
