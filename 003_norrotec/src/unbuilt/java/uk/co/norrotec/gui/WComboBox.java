package uk.co.norrotec.gui;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JSeparator;
import javax.swing.ListCellRenderer;
import javax.swing.SwingConstants;

import uk.co.norrotec.event.Event;

/**
 * Wrapper for JComboBox that conforms to the conventions in WComponent.
 *
 * @param <T>
 *           the type of the values that it holds
 */
public class WComboBox<T> extends WAbstractComponent<T> {
   /** Wrapped combo box */
   private final JComboBox comboBox;

   /** The values that the combo box can take */
   private final T[] values;

   /** The current value of the combo box */
   private T value;

   /** Last un-skipped index */
   private int lastIndex;

   /** Alignment of list items */
   private int alignment = SwingConstants.LEFT;

   /**
    * Creates the combo box.
    * 
    * @param label
    *           the label (can be null)
    * @param vals
    *           the values for the combo box
    * @param items
    *           the items for the combo box
    */
   public WComboBox(final String label, T[] vals, Object[] items) {
      Event.checkIsEventDispatchThread();

      // Check array sizes
      if (items.length != vals.length) {
         // vals[i] is the value returned when items[i] is selected, so the two arrays must line
         // up.
         throw new IllegalArgumentException("vals & items have different sizes");
      }

      // Initialize
      comboBox = new JComboBox<>();
      initialize(comboBox, label);
      values = vals.clone();
      // An empty value array gives a null initial value.
      value = values.length == 0 ? null : values[0];
      for (Object obj : items) {
         comboBox.addItem(obj);
      }
      lastIndex = 0;
      // The listener is added after the items, so the selection made while adding them fires no
      // change.
      comboBox.addActionListener(new ActionListener() {
         /*
          * (non-Javadoc)
          * 
          * @see
          * java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
          */
         @Override
         public void actionPerformed(ActionEvent event) {
            T newValue;
            int index = comboBox.getSelectedIndex();
            // A null entry in values marks an item that cannot be chosen and is skipped.
            newValue = index < 0 ? null : values[index];

            // If the item has a null value, skip to the nearest item with a
            // non-null value: first backwards if the selection moved up the
            // list, then forwards.
            if (newValue == null && index >= 0) {
               int skipIndex = index;
               // Moving up the list searches backwards first; if there is no non-null entry above,
               // the search restarts forwards from the index. With values [A, null, B], going from
               // 2 to 1 selects A, and going from 0 to 1 selects B.
               if (skipIndex <= lastIndex) {
                  while (skipIndex >= 0 && values[skipIndex] == null) {
                     --skipIndex;
                  }
                  if (skipIndex < 0) {
                     skipIndex = index;
                  }
               }
               while (skipIndex < values.length && values[skipIndex] == null) {
                  ++skipIndex;
               }
               // If no non-null entry exists, the null item stays selected and the value becomes
               // null.
               if (skipIndex < values.length) {
                  // setSelectedIndex can run this listener again. The equality check below keeps
                  // the change from being reported twice.
                  comboBox.setSelectedIndex(skipIndex);
                  index = skipIndex;
                  newValue = values[index];
               }
            }
            lastIndex = index;
            // Listeners are notified only when the value really changes. Null is compared safely.
            if (newValue == null ? value != null : !newValue.equals(value)) {
               value = newValue;
               fireValueChanged(false);
            }
         } // end of method actionPerformed
      });

      // Set up a renderer to adjust alignment
      final ListCellRenderer renderer = comboBox.getRenderer();
      comboBox.setRenderer(new ListCellRenderer() {
         @Override
         public Component getListCellRendererComponent(JList list, Object value, int index,
               boolean isSelected, boolean cellHasFocus) {
            // Separator items are displayed as themselves rather than through the default
            // renderer.
            if (value instanceof JSeparator) {
               return (JSeparator) value;
            }
            Component component = renderer.getListCellRendererComponent(list, value, index,
                  isSelected, cellHasFocus);

            // The alignment is read on each render, so setAlignment affects later painting. It
            // applies only when the renderer returns a JLabel.
            if (component instanceof JLabel) {
               ((JLabel) component).setHorizontalAlignment(alignment);
            }

            return component;
         } // end of method getListCellRendererComponent
      });
   } // end constructor WComboBox

   /**
    * Sets the maximum number of rows shown. Scroll bar shown if there are more
    * items.
    * 
    * @param count
    *           the number of items to be displayed (0 uses all of them)
    */
   public void setMaximumRowCount(int count) {
      if (count == 0) {
         // A count of 0 shows every item without scrolling.
         count = values.length;
      }
      comboBox.setMaximumRowCount(count);
   }

   /*
    * (non-Javadoc)
    * 
    * @see uk.co.norrotec.gui.WComponent#setAlignment(int)
    */
   @Override
   public void setAlignment(int alignment) {
      Event.checkIsEventDispatchThread();
      this.alignment = alignment;
   }

   /*
    * (non-Javadoc)
    * 
    * @see uk.co.norrotec.gui.WComponent#setToolTipText(java.lang.String[])
    */
   @Override
   public void setToolTipText(String[] toolTipText) {
      Event.checkIsEventDispatchThread();
      Gui.setToolTipText(comboBox, toolTipText);
   }

   // Methods defined by interface

   /*
    * (non-Javadoc)
    * 
    * @see uk.co.norrotec.gui.WComponent#getValue()
    */
   @Override
   public T getValue() {
      return value;
   }

   /*
    * (non-Javadoc)
    * 
    * @see uk.co.norrotec.gui.WComponent#setValue(java.lang.Object)
    */
   @Override
   public void setValue(T val) {
      Event.checkIsEventDispatchThread();
      if (val == null) {
         value = null;
         // The value is set before the selection changes, so the listener finds no difference and
         // programmatic changes are not reported.
         comboBox.setSelectedIndex(-1);
      } else {
         for (int i = 0; i < values.length; i++) {
            if (val.equals(values[i])) {
               value = val;
               comboBox.setSelectedIndex(i);
               return;
            }
         }
         // Only values in the list are accepted; null entries can never be matched by a non-null
         // value.
         throw new IllegalArgumentException("Unrecognized value: " + val);
      }
   }

} // end of class WComboBox
