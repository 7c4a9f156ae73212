package uk.co.norrotec.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JTextField;
import javax.swing.event.PopupMenuListener;

import uk.co.norrotec.event.Event;

/**
 * Combo-box whose value is typed in, or chosen from a list of suggestions that may change. The
 * value, verification and change events are handled by a TextEditor, as for a WTextField.
 */
public class WEditableComboBox extends WAbstractComponent<String> implements Verifiable {

    private final JComboBox comboBox;
    private final JTextField field;
    private final TextEditor editor;

    /**
     * Constructor
     *
     * @param statusBar
     *            status bar used to report errors
     * @param label
     *            label for the combo-box
     */
    public WEditableComboBox(StatusBar statusBar, String label) {
        super();

        Event.checkIsEventDispatchThread();
        comboBox = new JComboBox();
        comboBox.setEditable(true);
        field = (JTextField) comboBox.getEditor().getEditorComponent();
        // The editor fires value events straight to this component's listeners.
        editor = new TextEditor(field, "", listeners);
        editor.setVerifier(new NullVerifier(statusBar));
        initialize(comboBox, label);

        // Choosing an item from the list puts it in the field, and Enter selects the text typed:
        // either way the text is verified and becomes the value.
        comboBox.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                editor.checkValue();
            }
        });
    }

    /**
     * Set the suggestions in the list. The text in the field is left as it is.
     *
     * @param items
     *            the suggestions, or null for none
     */
    public void setItems(String[] items) {
        Event.checkIsEventDispatchThread();
        DefaultComboBoxModel model = new DefaultComboBoxModel(items == null ? new String[0] : items);
        // The combo-box puts the selected item in the field, so the field text is selected.
        model.setSelectedItem(field.getText());
        comboBox.setModel(model);
    }

    /**
     * Set the suggestions in the list. The text in the field is left as it is.
     *
     * @param items
     *            the suggestions
     */
    public void setItems(List<String> items) {
        setItems(items.toArray(new String[items.size()]));
    }

    public void addPopupMenuListener(PopupMenuListener listener) {
        comboBox.addPopupMenuListener(listener);
    }

    @Override
    public boolean checkValue() {
        return editor.checkValue();
    }

    @Override
    public void setVerifier(Verifier verifier) {
        editor.setVerifier(verifier);
    }

    @Override
    public String getValue() {
        return editor.getValue();
    }

    /**
     * The value need not be in the list.
     */
    @Override
    public void setValue(String value) {
        editor.setValue(value);
        comboBox.setSelectedItem(value);
    }

    @Override
    public boolean hasValueChanged(String value) {
        return editor.hasValueChanged(value);
    }

    @Override
    public void setAlignment(int alignment) {
        Event.checkIsEventDispatchThread();
        field.setHorizontalAlignment(alignment);
    }
}
