package uk.co.norrotec.gui;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JCheckBox;
import javax.swing.JLabel;

import uk.co.norrotec.event.Event;

/**
 * Wrapper for a JCheckBox.
 */
public class WCheckBox extends WAbstractComponent<Boolean> {
   /** The check box */
   private final JCheckBox checkBox;

   /** The check box's text */
   private final String text;

   /** The check box's value */
   private Boolean value;

   /**
    * Creates the check box.
    * 
    * @param label
    *           the label
    * @param text
    *           the check box's text
    * @param initialValue
    *           the initial value for the check box
    */
   public WCheckBox(String label, String text, boolean initialValue) {
      Event.checkIsEventDispatchThread();
      // The stored value is set before the listener is added. The listener fires only when the
      // box's state differs from the stored value.
      value = initialValue;
      checkBox = new JCheckBox(text, initialValue);
      initialize(checkBox, label);
      this.text = text;
      checkBox.addItemListener(new ItemListener() {
         @Override
         public void itemStateChanged(ItemEvent e) {
            boolean boolValue = checkBox.isSelected();
            if (boolValue != value) {
               value = boolValue;
               fireValueChanged(false);
            }
         }
      });
   }

   /**
    * Creates the check box.
    * 
    * @param text
    *           the check box's text
    * @param initialValue
    *           the initial value for the check box
    */
   public WCheckBox(String text, boolean initialValue) {
      this(null, text, initialValue);
   }

   // Methods defined by interface

   /*
    * (non-Javadoc)
    * 
    * @see uk.co.norrotec.gui.WComponent#getValue()
    */
   @Override
   public Boolean getValue() {
      return value;
   }

   /*
    * (non-Javadoc)
    * 
    * @see uk.co.norrotec.gui.WComponent#setValue(java.lang.Object)
    */
   @Override
   public void setValue(Boolean boolValue) {
      Event.checkIsEventDispatchThread();
      // The value is stored before the box is updated, so the item event from setSelected finds no
      // difference and programmatic changes are not reported.
      value = boolValue;
      checkBox.setSelected(boolValue);
   }

   /*
    * (non-Javadoc)
    * 
    * @see uk.co.norrotec.gui.WComponent#setMnemonic(int)
    */
   @Override
   public void setMnemonic(int key) {
      Event.checkIsEventDispatchThread();
      JLabel label = getLabel();
      // A label's mnemonic takes precedence; the check box's own mnemonic is used only when there
      // is no label.
      if (label != null) {
         label.setDisplayedMnemonic(key);
      } else if (text != null) {
         checkBox.setMnemonic(key);
      }
   }

   /*
    * (non-Javadoc)
    * 
    * @see uk.co.norrotec.gui.WComponent#setMnemonic(int, int)
    */
   @Override
   public void setMnemonic(int key, int index) {
      Event.checkIsEventDispatchThread();
      JLabel label = getLabel();
      if (label != null) {
         // CHECKSTYLE:OFF
         if (index >= label.getText().length()) {
            index -= label.getText().length();
         } else {
            label.setDisplayedMnemonic(key);
            label.setDisplayedMnemonicIndex(index);
            return;
         }
         // CHECKSTYLE:ON
      }
      if (text != null) {
         checkBox.setMnemonic(key);
         checkBox.setDisplayedMnemonicIndex(index);
      }
   }

} // end of class WCheckBox
