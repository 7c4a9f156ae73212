/*
 * Verifier that accepts anything while editing is still going on and clears the status bar. On the
 * final check it trims the value and rejects a blank one by returning null, showing "Value
 * missing" (prefixed by the label, if any).
 */
package uk.co.norrotec.gui;

import javax.swing.Action;

/**
 * A Verifier that checks that a value is not empty (i.e. not all whitespace).
 */
public class NonEmptyVerifier
    implements Verifier {

    private final String label;
    private final StatusBar statusBar;

    public NonEmptyVerifier(String label, StatusBar statusBar) {
        this.label = label;
        this.statusBar = statusBar;
    }

    public String verify(String s, boolean stillEditing) {
        if (stillEditing) {
            if (statusBar != null) {
                statusBar.clear();
            }
            return s;
        }
        // The trimmed value, not the raw input, is returned when accepted.
        s = s.trim();
        if (s.equals("")) {
            String msg = "Value missing";
            if (label != null) {
                msg = label + ": " + msg;
            }
            if (statusBar != null) {
                statusBar.showError(msg, new Action[0]);
            }
            return null;
        }
        return s;
    }

}
