package uk.co.norrotec.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;

import uk.co.norrotec.data.DataEvent;
import uk.co.norrotec.data.DataEventListener;
import uk.co.norrotec.data.DataException;
import uk.co.norrotec.data.ListenerRegistry;
import uk.co.norrotec.data.OptionData;
import uk.co.norrotec.data.ValueData;
import uk.co.norrotec.modbus.Monitor;

/**
 * Linkage between a combo box and a data value.
 * <p>
 * Listens to both the UI control and the data value. When combo box
 * selection changes, updates the value. When the value is changed, the
 * UI control is updated.
 */

public final class ComboBoxControl implements ActionListener, ValueControl,
    StateListener, DataEventListener {
  private JComboBox combo;    // the combo box
  private ValueData data;       // the linked data element
  private OptionItem option;  // format info for data
  private JLabel label;       // the name of this field

  /**
   * Constructor.
   * <p>
   * Sets initial combo box string and adds required listeners.
   *
   * @param name   the field name
   * @param combo  the combo box UI control
   * @param data   the linked data object
   * @param option format information
   */

  public ComboBoxControl(JLabel name, JComboBox combo, ValueData data,
                         OptionItem option) {
    this.label = name;
    this.combo = combo;
    this.data = data;
    this.option = option;

    // The selection is set before the action listener is added, so this initial update does not
    // trigger a commit.
    updateText();
    updateEnabled();

    this.combo.addActionListener(this);
    ((ListenerRegistry) this.data).addListener((DataEventListener) this);
    this.option.addListener(this);
  }

  /**
   * Update the combo box.
   */

  public final void updateText() {
    // OptionData with isEditable false is selected by index. Otherwise the value's text is
    // selected, which an editable combo may show even if it is not in the list.
    if (data instanceof OptionData && !option.isEditable()) {
      combo.setSelectedIndex(((OptionData) data).getIndex());
    } else {
      combo.setSelectedItem(data.toString());
    }
  }

  /**
   * Commit the new field value.
   */

  public final boolean commit() {
    String text;

    // A non-editable combo over OptionData stores the selected index directly, with no text
    // parsing; -1 for no selection is passed on as is.
    if (!combo.isEditable() && data instanceof OptionData) {
      final int index;

      index = combo.getSelectedIndex();
      ((OptionData) data).setIndex(index);
    } else {
      if (combo.isEditable()) {
        // An editable combo is read from its editor, so typed text counts even if not chosen from
        // the list.
        text = (String) combo.getEditor().getItem();
      } else {
        text = (String) combo.getSelectedItem();
      }

      try {
        data.setText(text);
      } catch (DataException e) {
        // The label text names the field in the message, so label must not be null. Returning
        // false lets validateInput keep the dialog open.
        JOptionPane.showMessageDialog(combo,
            label.getText() + ": " + Monitor.describe(e),
            "Invalid value", JOptionPane.ERROR_MESSAGE);

        return false;
      }
    }

    return true;
  }

  /**
   * Invoked when an action occurs in the combo box.
   */

  public final void actionPerformed(ActionEvent e) {
    // Every selection commits at once, so a bad choice is reported immediately.
    commit();
  }

  /**
   * Callback for data events.
   *
   * @param event the data event
   */

  public final void onEvent(DataEvent event) {
    updateText();
  }

  /**
   * Updates the enabled state of component.
   */

  private void updateEnabled() {
      combo.setEnabled(option.isEnabled());
      label.setEnabled(option.isEnabled());
  }

  /**
   * Update the state of the component.
   */

  public final void refresh() {
    updateEnabled();
  }

  /**
   * Detach this control from listeners.
   */

  public final void detach() {
    // Undoes the three registrations made in the constructor.
    combo.removeActionListener(this);
    ((ListenerRegistry) data).removeListener((DataEventListener) this);
    option.removeListener(this);
  }
}
