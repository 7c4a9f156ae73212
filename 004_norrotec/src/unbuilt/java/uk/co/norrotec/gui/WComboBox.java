package uk.co.norrotec.gui;

import java.awt.Color;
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

/* combo box to choose from a list of values
   entries with a null value cannot be selected
*/

public class WComboBox<T> extends WAbstractComponent<T> {
  private final JComboBox comboBox;
  private final T[] values;
  private T value;
  private int lastIndex;
  private int alignment = SwingConstants.LEFT;


  /**
  @param labelString label for combo box (on Left)
  @param values array of values
  @param valueStrings string representation to display in GUI for value
  */
  public WComboBox(String labelString, T[] values, Object[] valueStrings) {
    Event.checkIsEventDispatchThread();

    // Entry i in valueStrings is shown for values[i], so the arrays must match in length.
    if (valueStrings.length != values.length)
      throw new IllegalArgumentException("vals & items have different sizes");

    /* make combo box from value strings */
    comboBox = new JComboBox();
    initialize(comboBox, labelString);

    // A copy, so later changes to the caller's array do not alter the choices.
    this.values = values.clone();
    value = (this.values.length == 0) ? null : this.values[0];
    for (Object string : valueStrings)
      comboBox.addItem(string);

    // Matches the first item, which the combo box selects when it is added.
    lastIndex = 0;

    /* change value and fire change if combo box changed */
    comboBox.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        T selectedValue;
	int index = comboBox.getSelectedIndex();

        selectedValue = (index < 0) ? null : WComboBox.this.values[index];

        /* if an entry with a null value is chosen, select the nearest
           non-null one, searching downwards first when the selection
           moved up, otherwise upwards
        */
        if ((selectedValue == null) && (index >= 0)) {
          int scanIndex = index;
          // With values [a, null, b]: moving down from 0 to 1 lands on b at 2; moving up from 2 to
          // 1 lands on a at 0.
          if (index <= lastIndex) {
            while ((scanIndex >= 0) && (WComboBox.this.values[scanIndex] == null))
              scanIndex--;

            /* search upwards instead if none found below */
            if (scanIndex < 0)
              scanIndex = index;
          }

          while ((scanIndex < WComboBox.this.values.length)
		  && (WComboBox.this.values[scanIndex] == null))
	    scanIndex++;

          // If no non-null entry is found, the null entry stays selected and the value becomes
          // null.
          if (scanIndex < WComboBox.this.values.length) {
            comboBox.setSelectedIndex(scanIndex);
            index = scanIndex;
            selectedValue = WComboBox.this.values[index];
          }
        }

        lastIndex = index;

        // Fire only on a real change; two nulls count as equal.
        if (selectedValue == null ? value != null
            : !selectedValue.equals(value)) {
          value = selectedValue;
          fireValueChanged(false);
        }
      }
    });

    ListCellRenderer cellRenderer = comboBox.getRenderer();

    /* set horizontal alignment of value */
    comboBox.setRenderer(new ListCellRenderer() {
      public Component getListCellRendererComponent(JList list, Object value,
        int index, boolean isSelected, boolean cellHasFocus) {

        // Separator entries are drawn as themselves, not through the base renderer.
        if (value instanceof JSeparator)
          return (JSeparator)value;

        Component component = cellRenderer.getListCellRendererComponent(list,
            value, index, isSelected, cellHasFocus);
      
        if (component instanceof JLabel)
          ((JLabel)component).setHorizontalAlignment(alignment);

        return component;
      }
    });
  }


  /** set maximum number of rows to scroll in combo box
  @param numRows maximum rows to display, zero for all values
  */
  public void setMaximumRowCount(int numRows) {
    if (numRows == 0)
      numRows = values.length;

    comboBox.setMaximumRowCount(numRows);
  }


  /** set alignment of text in combo box, left, right or centre
  @param value alignment of text in box
  */
  public void setAlignment(int value) {
    Event.checkIsEventDispatchThread();
    alignment = value;
  }


  /** set tool tips for the combo box entries
  @param toolTipStrings array of strings to use for tool tip
  */
  public void setToolTipText(String[] toolTipStrings) {
    Event.checkIsEventDispatchThread();

    Gui.setToolTipText(comboBox, toolTipStrings);
  }


  public T getValue() {
    return value;
  }


  public void setValue(T value) {
    Event.checkIsEventDispatchThread();

    if (value == null) {
      this.value = null;
      // -1 clears the selection; the action listener then sees index -1, a null value equal to the
      // stored one, and fires nothing.
      comboBox.setSelectedIndex(-1);
      return;
    }

    for (int i = 0; i < values.length; i++) {
      if (value.equals(values[i])) {
        // The value is stored before selecting, so the action listener sees no change and fires no
        // event.
        this.value = value;
        comboBox.setSelectedIndex(i);
        return;
      }
    }

    // A value not in the list is rejected.
    throw new IllegalArgumentException("Unrecognized value: " + value);
  }


  public void setBackground(Color colour) {
    if (colour == Gui.COLOUR_BACKGROUND_NORMAL)
      colour = Gui.COLOUR_BACKGROUND_PANEL;

    comboBox.setBackground(colour);
  }

}
