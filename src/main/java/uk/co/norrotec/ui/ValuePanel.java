package uk.co.norrotec.ui;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextField;

import uk.co.norrotec.data.BooleanData;
import uk.co.norrotec.data.RecordData;
import uk.co.norrotec.data.ValueData;

/**
 * A class for displaying record data.
 */

public final class ValuePanel extends FormPanel implements Page {
  /**
   * All field arrays run parallel to names, which holds the form's tags in order.
   */
  private JComponent[] components;  // field components
  private String[] names;         // field names
  private JLabel[] labels;          // field labels
  private Object[] values;          // field contents
  private ValueControl[] controls;  // value controls
  private FieldForm form;       // form item settings

  /**
   * Constructs the panel.
   *
   * @param record the data to be presented
   * @param aForm  the format information
   */

  public ValuePanel(RecordData record, FieldForm aForm) {
    form = aForm;
    names = form.getTags();

    String type;

    // A null title gives a plain etched border; otherwise the title is shown in the border.
    if ((type = form.getTitle()) == null) {
      setBorder(BorderFactory.createEtchedBorder());
    } else {
      setBorder(BorderFactory.createTitledBorder(type));
    }

    labels = new JLabel[names.length];
    components = new JComponent[names.length];
    values = new Object[names.length];
    controls = new ValueControl[names.length];

    for (int index = 0; index < names.length; ++index) {
      // Each value is fetched by tag. Its runtime type, together with the form item, decides which
      // control is built.
      values[index] = record.getField(names[index]);

      String label2;

      FormItem formItem = aForm.getItem(names[index]);

      // Nested forms and groups get a component but no control or label. apply, validateInput and
      // reset reach them through Page.
      controls[index] = null;
      labels[index] = null;

      label2 = formItem.getCaption();

      // The field value must be a RecordData here, or the cast throws ClassCastException.
      if (formItem instanceof FieldForm) {
        components[index] =
            new ValuePanel((RecordData) values[index], (FieldForm) formItem);

        addSpanningRow(components[index], label2);
      } else if (formItem instanceof GroupForm) {
        components[index] =
            new CardPanel((RecordData) values[index], (GroupForm) formItem);

        addSpanningRow(components[index], label2);
      } else {
        // A leaf field must hold a ValueData; anything else is rejected with an exception.
        if (!(values[index] instanceof ValueData)) {
          throw new IllegalArgumentException(
              "Don't know how to build RecordPanel for this type");
        }

        String name;

        // Falls back to the tag when the item has no label.
        if ((name = formItem.getLabel()) == null) {
          name = names[index];
        }

        // A BooleanData field becomes a check box even when its item is an OptionItem, because
        // this test comes first.
        if (values[index] instanceof BooleanData) {
          labels[index] = null;

          JCheckBox checkBox = new JCheckBox(name);
          addControl(checkBox);
          components[index] = checkBox;

          // disable the control before it is linked to the data

          if (!formItem.isEditable()) {
            checkBox.setEnabled(false);
          }

          // set up mnemonic key, if specified

          int mnemonic;

          // For check boxes, getMnemonic is passed directly as the mnemonic key code.
          if ((mnemonic = formItem.getMnemonic()) >= 0) {
            checkBox.setMnemonic(mnemonic);
          }

          // Check boxes carry their own text, so the control gets a null label.
          controls[index] = new CheckBoxControl(labels[index], checkBox,
              (BooleanData) values[index],
              formItem);
        } else if (formItem instanceof OptionItem) {
          labels[index] = createLabel(name, label2);

          OptionItem option = (OptionItem) formItem;

          JComboBox combo = new JComboBox(option.getLabels());
          addLabeledRow(labels[index], combo);
          components[index] = combo;

          // isEditable true makes the combo editable, which allows text not in the list.
          if (option.isEditable()) {
            combo.setEditable(true);
          }

          controls[index] =
              new ComboBoxControl(labels[index], combo,
                  (ValueData) values[index], option);
        } else {
          labels[index] = createLabel(name, label2);

          JTextField textField = addTextField(labels[index]);
          components[index] = textField;

          controls[index] =
              new TextFieldControl(labels[index], textField,
                  (ValueData) values[index], formItem);

          // With isEditable false the field is read-only and skipped by focus traversal, so
          // focusFirst passes over it.
          if (!formItem.isEditable()) {
            textField.setEditable(false);
            textField.setFocusable(false);
          }
        }

        // The caption serves both as the label's second argument and as the component's tooltip.
        if (label2 != null) {
          components[index].setToolTipText(label2);
        }

        // set up mnemonic key, if specified

        int mnemonic;

        if ((mnemonic = formItem.getMnemonic()) >= 0) {
          // Check boxes have no label here; their mnemonic was set above.
          if (labels[index] != null) {
            labels[index].setDisplayedMnemonic(mnemonic);

            if (!formItem.isMnemonicUnderlined()) {
              // The mnemonic key still works, but index -1 means no character is underlined.
              labels[index].setDisplayedMnemonicIndex(-1);
            }
          }
        }
      }
    }
  }

  /**
   * Set the input focus to the first available visible field.
   * <p>
   * Recursively searches into sub-records.
   *
   * @return true if focus has been set to a field, otherwise false
   */

  public final boolean focusFirst() {
    int index;
    FormItem formItem;
    ValuePanel panel;
    JComponent comp;

    // Fields are tried in tag order. Nested panels are searched recursively, and the first
    // focusable leaf gets focus.
    for (index = 0; index < names.length; ++index) {
      if ((formItem = form.getItem(names[index])) instanceof FieldForm) {
        panel = (ValuePanel) components[index];
        if (panel.focusFirst()) {
          return true;
        }
      } else if (formItem instanceof GroupForm) {
        CardPanel cardPanel = (CardPanel) components[index];
        if (cardPanel.focusFirst()) {
          return true;
        }
      } else {
        if (values[index] instanceof ValueData &&
            (comp = components[index]).isFocusable() && comp.isEnabled()) {
          comp.requestFocusInWindow();
          return true;
        }
      }
    }

    return false;
  }

  /**
   * Applies the new field values.
   */

  public final void apply() {
    JComponent comp;
    int index;

    // Copies data into the controls through updateText, not the other way round. Nested pages
    // apply themselves.
    for (index = 0; index < names.length; ++index) {
      if ((comp = components[index]) instanceof Page) {
        ((Page) comp).apply();
      } else if (controls[index] != null) {
        controls[index].updateText();
      }
    }
  }

  /**
   * Input verifier for <code>RecordPanel</code> objects.
   *
   * @return true if ok, else false
   */

  public final boolean validateInput() {
    JComponent comp;
    int index;

    // Stops at the first failure. Earlier fields are already committed and later ones are left
    // untouched.
    for (index = 0; index < names.length; ++index) {
      if ((comp = components[index]) instanceof Page) {
        if (!((Page) comp).validateInput()) {
          return false;
        }
      } else if (controls[index] != null) {
        if (!controls[index].commit()) {
          return false;
        }
      }
    }

    return true;
  }

  /**
   * Reset this class.
   */

  public final void reset() {
    int index;

    // Detaches every control from its listeners, recursing into nested pages. After this the panel
    // no longer tracks data changes.
    for (index = 0; index < names.length; ++index) {
      if (controls[index] != null) {
        controls[index].detach();
      }

      if (components[index] instanceof Page) {
        ((Page) components[index]).reset();
      }
    }
  }
}
