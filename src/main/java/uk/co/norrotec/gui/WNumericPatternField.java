/*
 * Edits a Numeric.Pattern through a WTextField, parsing text with the current Numeric.Type and
 * radix and formatting the pattern in that radix. The type is held in its own field, because
 * type.createPattern builds the pattern from text. setValue, setRadix and setType redisplay the
 * pattern. The inner verifier checks typed text, and the value listener parses accepted text back
 * into value and fires this component's change event.
 */
package uk.co.norrotec.gui;

import java.awt.Color;

import uk.co.norrotec.event.Event;
import uk.co.norrotec.event.ValueEvent;
import uk.co.norrotec.event.ValueListener;
import uk.co.norrotec.util.Numeric;
import uk.co.norrotec.util.ValueException;

/**
 * A text field whose value is a {@link Numeric.Pattern}
 */

public class WNumericPatternField extends WAbstractComponent<Numeric.Pattern> {
    private final WTextField field;
    private Numeric.Pattern value;
    /**
     * Type used to parse text into patterns; setType changes it and parses the current pattern
     * again.
     */
    private Numeric.Type type;
    private final StatusBar statusBar;
    private final String label;
    private int radix;
    private final boolean mayBeEmpty;
    private final NumericVerifier verifier;

    public WNumericPatternField(final String label) {
        this(null, label);
    }

    public WNumericPatternField(final StatusBar statusBar, final String label) {
        this(statusBar, label, false);
    }

    public WNumericPatternField(final StatusBar statusBar, final String label, final boolean mayBeEmpty) {
        Event.checkIsEventDispatchThread();
        this.statusBar = statusBar;
        this.label = label;
        this.mayBeEmpty = mayBeEmpty;
        type = Numeric.Type.int16;
        radix = 10;
        // The int16 empty pattern, with radix already set because displayValue formats with it.
        value = type.emptyPattern;
        field = new WTextField(statusBar, null);
        displayValue();
        initialize(field.getComponent(), label);
        verifier = new NumericVerifier();
        field.setVerifier(verifier);

        field.addValueListener(new ValueListener() {
            public void valueChanged(final ValueEvent e) {
                try {
                    // Uses both the type and the radix current when the listener runs.
                    value = type.createPattern(field.getValue(), radix);
                } catch (final ValueException ve) {
                    // With assertions enabled, a parse failure stops here unless radix is -1;
                    // otherwise value keeps its previous pattern and the event still fires.
                    assert radix == -1 : field.getValue() + " " + ve.getMessage();
                }
                fireValueChanged(e.isChanging());
            }
        });
    }

    public Numeric.Pattern getValue() {
        return value;
    }

    public void setValue(final Numeric.Pattern newValue) {
        Event.checkIsEventDispatchThread();
        value = newValue;
        displayValue();
    }

    private void displayValue() {
        field.setValue(toString(value));
    }

    private String toString(final Numeric.Pattern p) {
        return p.toString(radix);
    }

    /**
     * Sets the radix used to display and parse the pattern
     * @param newRadix the new radix
     */
    public void setRadix(final int newRadix) {
        Event.checkIsEventDispatchThread();
        // Redisplays even when the radix is unchanged.
        radix = newRadix;
        displayValue();
    }

    public Numeric.Type getType() {
        return type;
    }

    public void setType(final Numeric.Type newType) {
        Event.checkIsEventDispatchThread();
        if (newType == type) return;
        type = newType;
        try {
            // Carries the pattern over by formatting it and parsing the text under the new type in
            // the same radix; if the new type rejects it, the value becomes the empty pattern.
            value = type.createPattern(value.toString(radix), radix);
        } catch (final ValueException ve) {
            value = type.emptyPattern;
        }
        displayValue();
    }

    public int getRadix() {
        return radix;
    }

    /**
     * Compares formatted text in the current radix.
     */
    public boolean hasValueChanged(final Numeric.Pattern newValue) {
        return field.hasValueChanged(toString(newValue));
    }

    public boolean checkValue() {
        return field.checkValue();
    }

    public void setAlignment(final int alignment) {
        field.setAlignment(alignment);
    }

    public void setEditable(final boolean isEditable) {
        field.setEditable(isEditable);
    }
    
    public void setBackground(Color color) {
        field.setBackground(color);
    }
    
    public void setMirror(final MirrorField newField, final String mirrorLabel) {
        field.setMirror(newField, mirrorLabel);
    }
    
    @Override
    public void setMirror(final MirrorField newField) {
        field.setMirror(newField, label);
    }
    
    private class NumericVerifier implements Verifier {
        private void reportError(final String s) {
            String ss = s;
            if (label != null) ss = label + ": " + ss;
            if (statusBar != null)
                statusBar.showError(ss);
        }

        /**
         * Passes text through while editing and keeps "" only when mayBeEmpty is set. Otherwise
         * createPattern parses the text and it is returned in the pattern's own radix formatting,
         * or null with the error message shown.
         */
        public String verify(final String s, final boolean stillEditing) {
            if (stillEditing) {
                if (statusBar != null)
                    statusBar.clear();
                return s;
            }
            if (s.equals("")) {
                if (mayBeEmpty) return "";
                reportError("Value missing");
                return null;
            }
            try {
                final Numeric.Pattern n = type.createPattern(s, radix);
                if (statusBar != null)
                    statusBar.clear();
                return n.toString(radix);
            } catch (final ValueException e) {
                reportError(e.getMessage());
                return null;
            }
        }
    }
}
