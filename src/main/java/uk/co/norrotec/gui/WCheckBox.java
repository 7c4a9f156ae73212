package uk.co.norrotec.gui;

import java.awt.Color;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JCheckBox;
import javax.swing.JLabel;

import uk.co.norrotec.event.Event;

/* check box holding a boolean value, with optional label
*/

public class WCheckBox extends WAbstractComponent<Boolean> {
  private final JCheckBox checkBox;
  private final String text;
  private Boolean value;


  /** create check box with label, text and initial value
  @param labelString label for check box (on Left), null for none
  @param text text shown beside the check box
  @param value initial value
  */
  public WCheckBox(String labelString, String text, boolean value) {
    Event.checkIsEventDispatchThread();

    this.value = value;

    /* make check box with text and initial state */
    checkBox = new JCheckBox(text, value);
    initialize(checkBox, labelString);
    this.text = text;

    checkBox.addItemListener(new ItemListener() {
      public void itemStateChanged(ItemEvent e) {
	boolean checked = checkBox.isSelected();

        // setValue stores the value before changing the box, so changes made by program fire no
        // event.
        if (checked != WCheckBox.this.value) {
          WCheckBox.this.value = checked;
          fireValueChanged(false);
        }
      }
    });
  }


  /** for use without label
  */
  public WCheckBox(String text, boolean value) {
    this(null, text, value);
  }


  public Boolean getValue() {
    return value;
  }


  public void setValue(Boolean value) {
    Event.checkIsEventDispatchThread();

    this.value = value;
    // A null value cannot be unboxed here and throws.
    checkBox.setSelected(value);
  }


  public void setMnemonic(int key) {
    Event.checkIsEventDispatchThread();

    JLabel label = getLabel();

    // The mnemonic goes on the label if there is one, else on the check box when it has text.
    if (label != null)
      label.setDisplayedMnemonic(key);
    else if (text != null)
      checkBox.setMnemonic(key);
  }


  public void setMnemonic(int key, int index) {
    Event.checkIsEventDispatchThread();
    JLabel label = getLabel();

    if (label != null) {
      if (index < label.getText().length()) {
        label.setDisplayedMnemonic(key);
        label.setDisplayedMnemonicIndex(index);
        return;
      }

      // The index counts across the label text and then the box text: with label "Mode:" an index
      // of 7 marks index 2 of the box text.
      index -= label.getText().length();
    }

    if (text != null) {
      checkBox.setMnemonic(key);
      checkBox.setDisplayedMnemonicIndex(index);
    }
  }


  public void setBackground(Color colour) {
    // The normal colour is swapped for the panel colour so an unchanged check box matches its
    // panel.
    if (colour == Gui.COLOUR_BACKGROUND_NORMAL)
      colour = Gui.COLOUR_BACKGROUND_PANEL;

    checkBox.setBackground(colour);
  }

}
