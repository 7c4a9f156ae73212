package uk.co.norrotec.modbusgui;

import java.awt.event.KeyEvent;

import javax.swing.SwingConstants;

import uk.co.norrotec.gui.WComboBox;
import uk.co.norrotec.util.ValueException;

/* A Selector with the supported radix values. */

@SuppressWarnings("serial")
public class RadixSelector extends WComboBox<Integer> {
    /**
     * -1 stands for character display. The value and label arrays are parallel, so index i of one
     * matches index i of the other.
     */
    public RadixSelector(boolean includeChar) {
        super("Radix", //$NON-NLS-1$
                includeChar ? new Integer[] { 2, 8, 10, 16, -1 } :
                        new Integer[] { 2, 8, 10, 16 },
                includeChar ? new String[] { "2", "8", "10", "16", "char" } : //$NON-NLS-1$
                        new String[] { "2", "8", "10", "16" }); //$NON-NLS-1$ //$NON-NLS-2$
        setValue(10);
        setAlignment(SwingConstants.CENTER);
        // The tooltips follow the same order as the values.
        setToolTipText(includeChar ?
                new String[] { "Binary", "Octal", "Decimal", "Hexadecimal", "Characters" } : //$NON-NLS-1$ $NON-NLS-2$ $NON-NLS-3$ $NON-NLS-4$
                new String[] { "Binary", "Octal", "Decimal", "Hexadecimal", } //$NON-NLS-1$ $NON-NLS-2$ $NON-NLS-3$ $NON-NLS-4$
        );
        // One column wider when the "char" entry is offered.
        setWidthChars(includeChar ? 6 : 5);
        setToolTipText("Radix to use to display value"); //$NON-NLS-1$
        setMnemonic(KeyEvent.VK_X);
    }

    /* Convert a radix to a displayable string. */

    public static String convertRadix(int radix) {
        // Any radix other than -1 is shown in decimal digits, with no check that it is supported.
        return radix == -1 ? "char" : Integer.toString(radix); //$NON-NLS-1$
    }

    /* Convert a radix displayable string to an integer. */

    public static int convertRadix(String text) throws ValueException {
        try {
            if (text.equals("char")) { //$NON-NLS-1$
                return -1;
            }
            int radix = Integer.parseInt(text);
            if (radix == 2 || radix == 8 || radix == 10 || radix == 16) {
                return radix;
            }
        } catch (NumberFormatException exception) {
            // do nothing
        }
        throw new ValueException("Unrecognized radix: " + text); //$NON-NLS-1$
    }
    
    /* Read the current radix. */
    
    public int getRadix() {
        return getValue();
    }
    
    /* Set the current radix. */
    
    public void setRadix(int radix) {
        setValue(radix);
    }
    
    /* Set the current radix from a string. */
    
    public void setRadix(String text) throws ValueException {
        // An unrecognized text throws before setValue is reached, so the selection is left
        // unchanged.
        setValue(convertRadix(text));
    }
}
