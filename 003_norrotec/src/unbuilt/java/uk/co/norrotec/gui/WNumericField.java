/*
 * Wraps a text field so that it edits a Numeric.Value, converting between the stored value and
 * text each time the value is shown and each time the text is edited. The text form depends on the
 * radix. Radix 10 and radix 0 both pass offset and scale to the value's type and differ only in
 * the final boolean flag, while any other radix uses a plain radix conversion. The NumericVerifier
 * parses committed text with the current value's type and reports failures to the optional status
 * bar. A listener on the text field reparses the text into the stored value before forwarding the
 * change.
 */
package uk.co.norrotec.gui;

import uk.co.norrotec.event.Event;
import uk.co.norrotec.event.ValueEvent;
import uk.co.norrotec.event.ValueListener;
import uk.co.norrotec.util.Numeric;
import uk.co.norrotec.util.ValueException;

/**
 * Class to manage a text field containing a numeric value.
 */
public class WNumericField extends WAbstractComponent<Numeric.Value> {

    private final WTextField field;
    /**
     * Current value. Its type is the field's type, so every parse goes through value.getType().
     */
    private Numeric.Value value;
    private final StatusBar statusBar;
    private final String label;
    private int radix;
    private double offset;
    private double scale;
    private final boolean mayBeEmpty;
    private final NumericVerifier verifier;

    /**
     * Checks the text while it is being typed and when it is committed, and returns null after
     * reporting an error.
     */
    private class NumericVerifier implements Verifier {
        private void reportError(String message) {
            // Prefixes the label so the message names the field; for example, a label "Gain" gives
            // "Gain: Value missing".
            if (label != null) {
                message = label + ": " + message;
            }
            if (statusBar != null) {
                statusBar.showError(message);
            }
        }

        @Override
        public String verify(String value, boolean changing) {
            // While an edit is in progress any text is accepted unchanged and an earlier error is
            // cleared, so checks wait until the edit ends.
            if (changing) {
                if (statusBar != null) {
                    statusBar.clear();
                }
                return value;
            }
            // Empty text is handled before parsing, because it is valid only when the field was
            // built with mayBeEmpty.
            if (value.equals("")) {
                if (mayBeEmpty) {
                    return "";
                }
                reportError("Value missing");
                return null;
            }
            try {
                if (radix == 10 || radix == 0) {
                    Numeric.Value v = WNumericField.this.value.getType()
                            .fromString(value, offset, scale, radix == 10);

                    if (statusBar != null) {
                        statusBar.clear();
                    }
                    // The accepted text is rebuilt from the parsed value with the same offset,
                    // scale and flag, so the field shows the value's own formatting rather than
                    // the typed text.
                    return v.toString(offset, scale, radix == 10);
                }
                Numeric.Value v =
                        WNumericField.this.value.getType().fromString(value,
                        radix);

                if (statusBar != null) {
                    statusBar.clear();
                }
                return v.toString(radix);
            } catch (ValueException e) {
                reportError(e.getMessage());
                return null;
            }
        }
    }

    /**
     * Constructor for field without a status bar
     *
     * @param label
     *            label for the text field
     */
    public WNumericField(String label) {
        this(null, label);
    }

    /**
     * Constructor for field that is not allowed to be empty
     *
     * @param statusBar
     *            status bar used to report errors
     * @param label
     *            label for the text field
     */
    public WNumericField(StatusBar statusBar, String label) {
        this(statusBar, label, false);
    }

    /**
     * Constructor
     *
     * @param statusBar
     *            status bar used to report errors
     * @param label
     *            label for the text field
     * @param mayBeEmpty
     *            true if field is allowed to be empty
     */
    public WNumericField(StatusBar statusBar, String label,
            boolean mayBeEmpty) {
        super();

        // Construction and the setters must run on the event dispatch thread.
        Event.checkIsEventDispatchThread();
        this.statusBar = statusBar;
        this.label = label;
        this.mayBeEmpty = mayBeEmpty;

        // Defaults are int16 zero shown at radix 10 with offset 0 and scale 1. Both value and
        // field must be assigned before displayValue runs.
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
            @Override
            public void valueChanged(ValueEvent e) {
                // Reparses the text with the same three-way radix choice that displayValue uses
                // for output.
                try {
                    if (radix == 10) {
                        value = value.getType().fromString(field.getValue(),
                                offset, scale, true);
                    } else if (radix == 0) {
                        value = value.getType().fromString(field.getValue(),
                                offset, scale, false);
                    } else {
                        value = value.getType().fromString(field.getValue(),
                                radix);
                    }
                } catch (ValueException x) {
                    assert (radix == -1);
                }
                // The text field's changing flag is passed on, so listeners can tell partial edits
                // from finished ones.
                fireValueChanged(e.isChanging());
            }
        });
    }

    @Override
    public Numeric.Value getValue() {
        return value;
    }

    @Override
    public void setValue(Numeric.Value value) {
        Event.checkIsEventDispatchThread();
        this.value = value;
        displayValue();
    }

    /**
     * Renders value with the current radix, offset and scale, and is called after any of them
     * changes.
     */
    private void displayValue() {
        if (radix == 10) {
            field.setValue(value.toString(offset, scale, true));
        } else if (radix == 0) {
            field.setValue(value.toString(offset, scale, false));
        } else {
            field.setValue(value.toString(radix));
        }
    }

    /**
     * Like setOffset and setScale, this leaves value untouched and only redraws its text in the
     * new format.
     */
    public void setRadix(int radix) {
        Event.checkIsEventDispatchThread();
        this.radix = radix;
        displayValue();
    }

    public void setOffset(double offset) {
        Event.checkIsEventDispatchThread();
        this.offset = offset;
        displayValue();
    }

    public void setScale(double scale) {
        Event.checkIsEventDispatchThread();
        this.scale = scale;
        displayValue();
    }

    public Numeric.Type getType() {
        return value.getType();
    }

    /**
     * Set the value type
     *
     * @param type
     *            new type
     */
    public void setType(Numeric.Type type) {
        Event.checkIsEventDispatchThread();
        // When the type is the same there is no conversion and no redraw.
        if (type == this.value.getType()) {
            return;
        }
        try {
            // Converts the current value to the new type. If the type rejects it with
            // IllegalArgumentException, the field falls back to that type's zero.
            this.value = type.createValue(this.value);
        } catch (IllegalArgumentException e) {
            this.value = type.zero;
        }
        displayValue();
    }

    public int getRadix() {
        return radix;
    }

    @Override
    public boolean isChanging() {
        return field.isChanging();
    }

    @Override
    public boolean checkValue() {
        return field.checkValue();
    }

    @Override
    public void setAlignment(int alignment) {
        field.setAlignment(alignment);
    }

    @Override
    public void setEditable(boolean editable) {
        field.setEditable(editable);
    }
}
