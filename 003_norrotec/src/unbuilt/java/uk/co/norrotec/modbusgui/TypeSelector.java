/*
 * Offers a labelled combo box of numeric value types, limited to the discrete and integer types
 * when built with intOnly true.
 */
package uk.co.norrotec.modbusgui;

import java.awt.event.KeyEvent;

import uk.co.norrotec.gui.WComboBox;
import uk.co.norrotec.util.Numeric.Type;

public class TypeSelector
    extends WComboBox<Type>
{

  /**
   * The type, label and tooltip arrays are parallel: entry i of each describes the same choice, so
   * they must keep the same order and length.
   */
  private static final Type[] allTypes =
  { Type.int1, Type.int8, Type.int16, Type.int32, Type.int64, Type.float32, Type.float64 };
  private static final String[] allItems =
  { "Discrete", "Int 8", "Int 16", "Int 32", "Int 64", "Float 32", "Float 64", };

  private String[] allTooltips =
  { "Coil/Discrete-Input", "Integer 8-bit", "Integer 16-bit", "Integer 32-bit", "Integer 64-bit", "Floating-point 32-bit",
    "Floating-point 64-bit" };

  private static final Type[] intTypes =
  { Type.int1, Type.int8, Type.int16, Type.int32, Type.int64 };
  private static final String[] intItems =
  { "Discrete", "Int 8", "Int 16", "Int 32", "Int 64", };

  private String[] intTooltips =
  { "Coil/Discrete-Input", "Integer 8-bit", "Integer 16-bit", "Integer 32-bit", "Integer 64-bit" };

  public TypeSelector (final boolean intOnly)
  {
    super ("Type", intOnly ? intTypes : allTypes, intOnly ? intItems : allItems);

    // Int 16 is in both type lists, so this initial selection is valid whichever list was passed
    // to the superclass.
    setValue (Type.int16);
    setToolTipText ("Type and size of value");
    setMnemonic (KeyEvent.VK_T);
    setToolTipText (intOnly ? intTooltips : allTooltips);
  }

  public TypeSelector ()
  {
    this (false);
  }
}
