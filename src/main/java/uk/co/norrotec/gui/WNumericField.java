/*
 * Edits a Numeric.Value through a WTextField, formatting and parsing through the value's own
 * Numeric.Type. In radix 10 the text passes through an offset and scale, so the field can show a
 * converted quantity; other radixes format the raw value and ignore both. setValue and the setters
 * for radix, offset, scale and type redisplay the stored value. The inner verifier checks typed
 * text, and the value listener parses accepted text back into value and fires this component's own
 * change event.
 */
package uk.co.norrotec.gui;

import java.awt.Color;

import uk.co.norrotec.event.Event;
import uk.co.norrotec.event.ValueEvent;
import uk.co.norrotec.event.ValueListener;
import uk.co.norrotec.util.Numeric;
import uk.co.norrotec.util.ValueException;

/**
 * A text field whose value is a {@link Numeric.Value}
 */
public class WNumericField extends WAbstractComponent<Numeric.Value> {
    private final WTextField field;
    /**
     * Also carries the current type: getType, setType, the verifier and the listener all read the
     * type from it.
     */
    private Numeric.Value value;
    private final StatusBar statusBar;
    private final String label;
    private int radix;
    private double offset, scale;
    private final boolean mayBeEmpty;
    private final NumericVerifier verifier;

    /**
     * Creates a field with a label
     * @param label the label for the field
     */
    public WNumericField(final String label) {
        this(null, label);
    }

    public WNumericField(final StatusBar statusBar, final String label) {
        this(statusBar, label, false);
    }

    public WNumericField(final StatusBar statusBar, final String label, final boolean mayBeEmpty) {
        Event.checkIsEventDispatchThread();
        this.statusBar = statusBar;
        this.label = label;
        this.mayBeEmpty = mayBeEmpty;
        // Starts as the int16 zero; radix, offset and scale are set before displayValue because
        // toString reads all of them.
        value = Numeric.Type.int16.zero;
        radix = 10;
        offset = 0;
        scale = 1;
        field = new WTextField(statusBar, null);
        displayValue();
        initialize(field.getComponent(), label);
        verifier = new NumericVerifier();
        field.setVerifier(verifier);
        field.addValueListener(new ValueListener() {
            public void valueChanged(final ValueEvent e) {
                try {
                    if (radix == 10) {
                        // Decimal text is parsed in the current type, undoing offset and scale.
                        value = value.getType().fromString(field.getValue(), offset, scale);
                    } else {
                        value = value.getType().fromString(field.getValue(), radix);
                    }
                } catch (final ValueException ve) {
                    // With assertions enabled, a parse failure stops here unless radix is -1;
                    // without them value keeps its previous contents and the event below still
                    // fires.
                    assert radix == -1 : field.getValue() + " " + ve.getMessage();
                }
                // Passes on whether the edit is still in progress, so listeners can tell
                // intermediate values from finished ones.
                fireValueChanged(e.isChanging());
            }
        });
    }

    public Numeric.Value getValue() {
        return value;
    }

    public void setValue(final Numeric.Value newValue) {
        Event.checkIsEventDispatchThread();
        value = newValue;
        displayValue();
    }

    private void displayValue() {
        field.setValue(toString(value));
    }

    private String toString(final Numeric.Value v) {
        if (radix == 10) return v.toString(offset, scale);
        return v.toString(radix);
    }

    /**
     * Sets the radix used to display and parse the value
     * @param newRadix the new radix
     */
    public void setRadix(final int newRadix) {
        Event.checkIsEventDispatchThread();
        // Redisplays only on a real change, so setting the current radix leaves the text
        // untouched.
        if (newRadix != radix) {
            radix = newRadix;
            displayValue();
        }
    }

    /**
     * Sets the numerical offset for decimal scaling
     * @param newOffset the new offset
     */
    public void setOffset(final double newOffset) {
        Event.checkIsEventDispatchThread();
        // Offset matters only in radix 10, but the value is redisplayed whatever the radix.
        offset = newOffset;
        displayValue();
    }

    /**
     * Sets the numerical scale factor for decimal scaling
     * @param newScale the new scale factor
     */
    public void setScale(final double newScale) {
        Event.checkIsEventDispatchThread();
        scale = newScale;
        displayValue();
    }

    public Numeric.Type getType() {
        return value.getType();
    }

    /**
     * Converts the current value to the new type; if createValue rejects it, the value becomes
     * that type's zero.
     */
    public void setType(final Numeric.Type newType) {
        Event.checkIsEventDispatchThread();
        if (newType == value.getType()) return;
        try {
            value = newType.createValue(value);
        } catch (final ValueException ve) {
            value = newType.zero;
        }
        displayValue();
    }

    public int getRadix() {
        return radix;
    }

    /**
     * Compares formatted text, so two values that format alike count as unchanged.
     */
    public boolean hasValueChanged(final Numeric.Value newValue) {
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
        // Reuses this field's own label for the mirror.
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
         * Returns the text to keep, or null to reject. While editing, text passes through and
         * messages clear. Empty text is kept as "" only when mayBeEmpty is set. Other text is
         * parsed by the current type and returned in that type's own formatting, so the user's
         * spelling is replaced. A ValueException shows its message, prefixed with the label.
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
                if (radix == 10) {
                    final Numeric.Value n = value.getType().fromString(s, offset, scale);
                    if (statusBar != null)
                        statusBar.clear();
                    return n.toString(offset, scale);
                }
                final Numeric.Value n = value.getType().fromString(s, radix);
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
