/*
 * Edits an int through a WTextField, showing and parsing it in decimal, hexadecimal, octal or
 * binary while keeping it within minValue to maxValue. setValue checks the range, stores the int
 * and writes its text in the current radix. The inner verifier checks typed text, reports problems
 * on the status bar prefixed with the label, and returns the text reformatted in the radix. A
 * value listener on the field parses accepted text back into value, and the remaining methods
 * forward to the wrapped field.
 */
package uk.co.norrotec.gui;

import java.awt.Color;

import javax.swing.JComponent;
import javax.swing.JLabel;

import uk.co.norrotec.event.Event;
import uk.co.norrotec.event.ValueEvent;
import uk.co.norrotec.event.ValueListener;

/**
 * An integer field that can display its value in decimal, hexadecimal, octal, or binary. Radix 0
 * stands for unsigned decimal and is shown as decimal. A negative value is shown with a minus sign
 * in any radix.
 */
public class WIntegerField implements WComponent<Integer> {
    private final WTextField field;
    private int value;
    private int radix;
    private final StatusBar statusBar;
    private final String label;
    private final int minValue, maxValue;
    private final IntegerVerifier verifier;

    public WIntegerField(final StatusBar statusBar, final String label, final int minValue, final int maxValue, final int initialValue) {
        Event.checkIsEventDispatchThread();
        this.statusBar = statusBar;
        this.label = label;
        this.minValue = minValue;
        this.maxValue = maxValue;
        radix = 10;
        verifier = new IntegerVerifier();

        field = new WTextField(statusBar, label);
        // Runs before the verifier is attached, and throws IllegalArgumentException if
        // initialValue lies outside minValue to maxValue.
        setValue(initialValue);
        field.setVerifier(verifier);
        
        field.addValueListener(new ValueListener() {
            public void valueChanged(final ValueEvent e) {
                // Reads the text back with the current radix; the long result is narrowed to int.
                value = (int) fromString(field.getValue());
            }
        });
    }

    public WIntegerField(final StatusBar statusBar, final String label) {
        this(statusBar, label, Integer.MIN_VALUE, Integer.MAX_VALUE, 0);
    }

    public Integer getValue() {
        return value;
    }

    public void setValue(final Integer i) {
        Event.checkIsEventDispatchThread();
        // Inclusive at both ends: with 0 to 255, 255 is stored and 256 throws.
        if ((i < minValue) || (i > maxValue))
            throw new IllegalArgumentException("Value out of range: " + i);
        value = i;
        field.setValue(toString(value));
    }

    /**
     * Compares text, not numbers: the candidate is formatted in the current radix and passed to
     * the field.
     */
    public boolean hasValueChanged(final Integer i) {
        return field.hasValueChanged(toString(i));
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

    /**
     * The radix is not checked here; an unsupported one makes toString throw
     * IllegalArgumentException while redisplaying.
     */
    public void setRadix(final int newRadix) {
        radix = newRadix;
        field.setValue(toString(value));
    }

    /**
     * Takes a long so the verifier can format a parsed number before knowing it fits an int.
     * Hexadecimal and octal keep a leading minus, so -255 in radix 16 gives "-ff".
     */
    private String toString(final long n) {
        switch (radix) {
        case 0:
        case 10:
            return Long.toString(n);
        case 16:
            return Long.toString(n, 16);
        case 8:
            return Long.toString(n, 8);
        case 2:
            // Pad with leading zeros to the width needed for maxValue
            String s = Long.toBinaryString(Math.abs(n));
            // Pads until two to the power of the digit count exceeds maxValue: with maxValue 255,
            // 5 is "101" and grows to "00000101"; with Integer.MAX_VALUE it gets 31 digits.
            while ((1L << s.length()) <= maxValue)
                s = "0" + s;
            return (n < 0) ? "-" + s : s;
        default:
            throw new IllegalArgumentException("Invalid radix " + radix);
        }
    }

    private long fromString(final String s) throws NumberFormatException {
        // Radix 0 parses as decimal; surrounding whitespace is trimmed and a leading minus is
        // accepted in every radix.
        return Long.parseLong(s.trim(), (radix == 0) ? 10 : radix);
    }

    private class IntegerVerifier implements Verifier {
        /**
         * Describes the range in the current radix; radix 16 with 0 to 255 gives "Must be a
         * hexadecimal integer in the range 0 to ff". An unlisted radix keeps the prefix "a".
         */
        private String rangeMessage() {
            String prefix = "a";
            switch (radix) {
            case 10:
                prefix = "a decimal";
                break;
            case 16:
                prefix = "a hexadecimal";
                break;
            case 8:
                prefix = "an octal";
                break;
            case 2:
                prefix = "a binary";
                break;
            case 0:
                prefix = "an unsigned decimal";
                break;
            }
            return "Must be " + prefix + " integer in the range " + WIntegerField.this.toString(minValue) + " to "
                    + WIntegerField.this.toString(maxValue);
        }

        private void reportError(final String s) {
            String ss = s;
            if (label != null) ss = label + ": " + ss;
            if (statusBar != null)
                statusBar.showError(ss);
        }

        /**
         * Returns the text to keep, or null to reject it. While editing, text passes through
         * unchanged and old messages are cleared. Once editing ends, empty text is reported as
         * missing, and other text must parse and lie in range. Accepted text comes back
         * reformatted, so with radix 2 and maxValue 255 "11" becomes "00000011".
         */
        public String verify(final String s, final boolean stillEditing) {
            if (stillEditing) {
                if (statusBar != null)
                    statusBar.clear();
                return s;
            }
            if (s.equals("")) {
                reportError("Value missing");
                return null;
            }
            try {
                // Parsing as long makes "3000000000" fail the range test instead of wrapping as an
                // int.
                final long n = fromString(s);
                if ((n < minValue) || (n > maxValue)) {
                    reportError(rangeMessage());
                    return null;
                }
                if (statusBar != null)
                    statusBar.clear();
                return WIntegerField.this.toString(n);
            } catch (final NumberFormatException e) {
                // Unparseable text such as "12g" in decimal gets the same range message.
                reportError(rangeMessage());
                return null;
            }
        }
    }

    public void setMirror(final MirrorField mirrorField) {
        field.setMirror(mirrorField);
    }
    
    public void setBackground(Color c) {
        field.setBackground(c);
    }
    
    public void requestFocusInWindow() {
        field.requestFocusInWindow();
    }
    
    public void setToolTipText(String text) {
        field.setToolTipText(text);
    }
    
    public void setToolTipText(String[] text) {
        field.setToolTipText(text);
    }

    public void setMnemonic(final int mnemonic) {
        field.setMnemonic(mnemonic);
    }

    public void setMnemonic(final int mnemonic, final int index) {
        field.setMnemonic(mnemonic, index);
    }

    public void setEnabled (boolean enabled) {
        field.setEnabled(enabled);
    }

    public void setWidth(int width) {
        field.setWidth(width);
    }

    public void setWidthChars(int width) {
        field.setWidthChars(width);
    }

    public JComponent getComponent() {
        return field.getComponent();
    }
    
    public JLabel getLabel() {
        return field.getLabel();
    }

    public void addValueListener(ValueListener l) {
        field.addValueListener(l);
    }

    public void removeValueListener(ValueListener l) {
        field.removeValueListener(l);
    }
}
