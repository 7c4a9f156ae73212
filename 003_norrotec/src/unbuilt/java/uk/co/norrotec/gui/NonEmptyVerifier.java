/*
 * Checks that a field value is not blank: verify returns the trimmed value, or null after
 * reporting "Value missing", prefixed by the label, on the status bar; with clear set it only
 * clears the status bar and returns the value unchanged.
 */
package uk.co.norrotec.gui;

public class NonEmptyVerifier implements Verifier {

    private final String label;
    private final StatusBar statusBar;


    public NonEmptyVerifier(String label, StatusBar statusBar) {

        this.label = label;
        this.statusBar = statusBar;
    }


    public String verify(String value, boolean clear) {

        String s;

        if (clear) {
            
            if (statusBar != null)
                statusBar.clear();
            return value;
        }

        s = value.trim();
        if (s.equals("")) {

            s = "Value missing";
            if (label != null)
                s = label + ": " + s;
            if (statusBar != null)
                statusBar.showError(s);
            return null;
        }

        return s;
    }
}
