/*
 * Builds the drop-down for choosing a numeric value type, with a label and a tool tip for each
 * entry. The static create method assembles three parallel lists and hands them to the private
 * constructor. The lists can optionally start with the 1-bit discrete type and optionally end with
 * the two floating-point types. The constructor selects int16 at the start.
 */
package uk.co.norrotec.modbusgui;

import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Collections;

import uk.co.norrotec.gui.WComboBox;
import uk.co.norrotec.util.Numeric;

public class TypeSelector
    extends WComboBox<Numeric.Type>
{
    private TypeSelector(ArrayList<Numeric.Type> types,
            ArrayList<String> labels, ArrayList<String> tooltips)
    {
        super("Type", types.toArray(new Numeric.Type[types.size()]),
                labels.toArray(new String[labels.size()]));
        // Int 16 is selected at the start; it is in the list whatever flags were given.
        setValue(Numeric.Type.int16);
        setToolTipText("Type and size of value");
        // Mnemonic is 'T' for Type
        setMnemonic(KeyEvent.VK_T);
        // The per-entry tips line up with the types by index.
        setToolTipText(tooltips.toArray(new String[tooltips.size()]));
    }

    /**
     * Example: create(true, false) gives nine entries, Discrete then Int 8 to Uint 64;
     * create(false, true) gives ten, Int 8 to Float 64. The three lists must stay the same length
     * and order, since entry i of each describes the same type.
     */
    public static TypeSelector create(boolean includeBit, boolean includeFloat)
    {
        ArrayList<Numeric.Type> types = new ArrayList<>();
        ArrayList<String> labels = new ArrayList<>();
        ArrayList<String> tooltips = new ArrayList<>();

        if (includeBit)
        {
            Collections.addAll(types, Numeric.Type.int1);
            Collections.addAll(labels, "Discrete");
            Collections.addAll(tooltips, "Coil/Discrete-Input (1-bit)");
        }

        Collections.addAll(types, Numeric.Type.int8, Numeric.Type.uint8,
                Numeric.Type.int16, Numeric.Type.uint16, Numeric.Type.int32,
                Numeric.Type.uint32, Numeric.Type.int64, Numeric.Type.uint64);
        Collections.addAll(labels, "Int 8", "Uint 8", "Int 16", "Uint 16",
                "Int 32", "Uint 32", "Int 64", "Uint 64");
        Collections.addAll(tooltips,
                "Signed integer 8-bit", "Unsigned integer 8-bit",
                "Signed integer 16-bit", "Unsigned integer 16-bit",
                "Signed integer 32-bit", "Unsigned integer 32-bit",
                "Signed integer 64-bit", "Unsigned integer 64-bit");

        if (includeFloat)
        {
            Collections.addAll(types, Numeric.Type.float32, Numeric.Type.float64);
            Collections.addAll(labels, "Float 32", "Float 64");
            Collections.addAll(tooltips, "Floating-point 32-bit", "Floating-point 64-bit");
        }

        return new TypeSelector(types, labels, tooltips);
    }
}
