package uk.co.norrotec.ui;

import java.awt.KeyboardFocusManager;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;

import uk.co.norrotec.data.DataEvent;
import uk.co.norrotec.data.DataEventListener;
import uk.co.norrotec.data.DataException;
import uk.co.norrotec.data.ListenerRegistry;
import uk.co.norrotec.data.ValueData;

/**
 * An object that links data with its on-screen presentation. The link is
 * two-way, so when the on-screen presentation is updated, the data value is
 * updated and vice-versa.
 */
public final class TextFieldControl implements ActionListener, ValueControl,
        StateListener, DataEventListener {

    /**
     * The component on-screen
     */
    private JTextField textField;

    /**
     * The data value
     */
    private ValueData data;

    /**
     * The description of the data item
     */
    private FormItem item;

    /**
     * The component's label
     */
    private JLabel label;

    /**
     * Creates a new link between a value and its display.
     * 
     * @param label the label to keep in sync with the item's enabled state
     * @param textField the <code>JTextField</code> to display the value and
     *            listen for changes
     * @param data the data value
     * @param item describes the value
     */
    public TextFieldControl(JLabel label, JTextField textField, ValueData data,
            FormItem item) {
        this.label = label;
        this.textField = textField;
        this.data = data;
        this.item = item;

        // Display and enabled state are set before any listener is attached.
        updateText();
        updateEnabled();
        textField.addActionListener(this);
        // The verifier commits whenever focus tries to leave the field, so leaving either stores
        // the text or keeps the focus.
        textField.setInputVerifier(new ControlVerifier(this));
        ((ListenerRegistry) data).addListener(this);
        item.addListener(this);
    }

    /**
     * Copies the value to be displayed into the <code>JTextField</code>
     */
    public final void updateText() {
        // The display text is the data's toString.
        textField.setText(data.toString());
    }

    /**
     * Update the enabled state of text field and label
     */
    private void updateEnabled() {
        textField.setEnabled(item.isEnabled());
        label.setEnabled(item.isEnabled());
    }

    /**
     * Copies the text in the <code>JTextField</code> to the model. If the data
     * value won't accept the text, display an error message and refuse.
     * 
     * @return <code>true</code> if the text was accepted by the data value
     */
    public final boolean commit() {
        // Leading and trailing spaces are trimmed, so they never reach the data.
        String text = textField.getText().trim();

        try {
            data.setText(text);
            return true;
        } catch (DataException e) {
            // Rejected empty text is refilled from the data value, which discards the edit.
            if (text.equals("")) { // empty text is always ok
                updateText();
                return true;
            }
            // The message is the label text followed by the exception message.
            JOptionPane.showMessageDialog(textField, label.getText() + " "
                    + e.getMessage(), "Invalid value",
                    JOptionPane.ERROR_MESSAGE);
            return false;
        }
    }

    /**
     * Called when the return key is pressed in the text field. Commits the
     * text and, if accepted, moves the focus to the next component.
     * 
     * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
     */
    public final void actionPerformed(ActionEvent e) {
        // Focus moves on only after a successful commit.
        if (commit())
            KeyboardFocusManager.getCurrentKeyboardFocusManager()
                    .focusNextComponent();
    }

    /**
     * @see uk.co.norrotec.data.DataEventListener#onEvent(uk.co.norrotec.data.DataEvent)
     */
    public final void onEvent(DataEvent event) {
        updateText();
    }

    /**
     * Called when the enabled state of the item changes.
     */
    public final void refresh() {
        updateEnabled();
    }

    /**
     * Reverses the listener registrations made by the constructor; the input verifier stays on the
     * field.
     */
    public final void detach() {
        textField.removeActionListener(this);
        ((ListenerRegistry) data).removeListener(this);
        item.removeListener(this);
    }
}
