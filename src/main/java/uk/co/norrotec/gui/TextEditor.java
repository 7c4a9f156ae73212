package uk.co.norrotec.gui;

import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.InputVerifier;
import javax.swing.JComponent;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.JTextComponent;

import uk.co.norrotec.event.Event;
import uk.co.norrotec.event.ValueEventSource;

/**
 * Text field or text area editor.
 */
public class TextEditor {

    private JTextComponent field;
    /**
     * The last committed value. The field text differs from it while isChanging is true.
     */
    private String value;
    private Verifier verifier;
    private boolean isChanging, settingValue;
    private ValueEventSource listeners;
    private boolean hasFocus;
    private MirrorField mirror;
    private MirroredField mirrored;

    /**
     * Constructor.
     *
     * @param field
     *            the text input field
     * @param value
     *            the initial value
     * @param listeners
     *            source for change events
     */
    public TextEditor(JTextComponent field, String value,
                      ValueEventSource listeners) {
        super();
        Event.checkIsEventDispatchThread();
        this.field = field;
        this.value = value;
        this.listeners = listeners;
        field.setText(value);
        field.setCaretPosition(0);
        verifier = null;
        isChanging = false;
        settingValue = false;
        hasFocus = false;
        mirror = null;
        mirrored = null;

        // Focus cannot leave the field until checkValue() accepts the text. verify() only tests
        // the text and commits nothing.
        field.setInputVerifier(new InputVerifier() {
            @Override
            public boolean shouldYieldFocus(JComponent component) {
                return checkValue();
            }

            @Override
            public boolean verify(JComponent component) {
                if (verifier == null)
                    return true;
                String value = field.getText();
                // The verifier returns null to reject the text, or the text to keep.
                return verifier.verify(value, false) != null;
            }
        });

        field.getDocument().addDocumentListener(new DocumentListener() {
            public void insertUpdate(DocumentEvent event) {
                documentUpdate();
            }

            public void removeUpdate(DocumentEvent event) {
                documentUpdate();
            }

            // Attribute changes do not alter the text, so they are ignored.
            public void changedUpdate(DocumentEvent event) {
            }
        });

        field.addFocusListener(new FocusListener() {
            public void focusGained(FocusEvent event) {
                // Temporary focus changes are ignored, so hasFocus tracks permanent focus only. It
                // gates both copyToMirror() and displayValue().
                if (event.isTemporary())
                    return;
                if (!hasFocus)
                    hasFocus = true;
            }

            public void focusLost(FocusEvent event) {
                if (event.isTemporary())
                    return;
                if (hasFocus)
                    hasFocus = false;
            }

        });

        Gui.addShortCut(field, "cancel", KeyEvent.VK_ESCAPE, 0,
                        new AbstractAction() {
                            public void actionPerformed(ActionEvent event) {
                                cancelEdit();
                            }
                        });

    }

    /**
     * Set up a corresponding display field for the input field if available.
     *
     * It is up to the mirror field whether the mirror will actually be used.
     *
     * @param mirror
     *            the mirrored field
     * @param mirrored
     *            the context in which it should be mirrored
     */
    public void setMirror(MirrorField mirror, MirroredField mirrored) {
        this.mirror = mirror;
        this.mirrored = mirrored;
    }

    /*
     * Test whether the field is mirrored.
     */

    private boolean isMirrored() {
        return mirror != null && mirror.isMirrored(mirrored);
    }

    /*
     * Copy the value to a mirror field if one is present.
     */

    private void copyToMirror() {
        // The mirror is updated only while this field has focus, so text shown from elsewhere
        // through displayValue() is not copied back.
        if (hasFocus && isMirrored())
            mirror.displayValue(field.getText());
    }

    /*
     * Track whether the text differs from the value, and notify listeners.
     */
    private void documentUpdate() {
        // Text set by setValue() must not count as an edit or fire listeners.
        if (settingValue)
            return;
        copyToMirror();
        String text = field.getText();
        boolean wasChanging = isChanging;
        isChanging = !text.equals(value);
        // Listeners fire while the text differs from the value, and once more when it returns to
        // the value, with false.
        if ((isChanging || wasChanging) && listeners != null)
            listeners.fireValueChanged(this, isChanging);
        if (verifier != null)
            verifier.verify(text, true);
    }

    /**
     * Check the entered value.
     *
     * If the text field value is different to the last value set, apply the
     * verifier, if present. If it fails verification, do not allow focus to
     * leave the field. If it passes verification, use the return value of the
     * verifier as either the confirmed value, or as the replacement for the
     * entered value.
     *
     * @return true, if the value is accepted
     */
    public boolean checkValue() {
        Event.checkIsEventDispatchThread();
        if (!isChanging)
            return true;
        String text = field.getText();
        if (verifier != null) {
            // A non-null result replaces the entered text as the committed value.
            text = verifier.verify(text, false);
            if (text == null)
                return false;
        }
        isChanging = false;
        value = text;
        field.setText(value);
        copyToMirror();
        field.setCaretPosition(0);
        if (listeners != null)
            listeners.fireValueChanged(this, false);
        return true;
    }

    /**
     * Set the value verifier.
     *
     * @param verifier
     *            the verifier
     */
    public void setVerifier(Verifier verifier) {
        this.verifier = verifier;
    }

    /**
     * Get the editor value.
     *
     * @return the value
     */
    public String getValue() {
        return value;
    }

    /**
     * Test whether the text is being edited.
     *
     * @return true while the text differs from the value
     */
    public boolean isChanging() {
        return isChanging;
    }

    /**
     * Set the editor value.
     *
     * @param value
     *            the value
     */
    public void setValue(String value) {
        Event.checkIsEventDispatchThread();
        this.value = value;
        settingValue = true;
        // settingValue is set and then cleared around this call, so the document events it causes
        // are not treated as edits.
        field.setText(value);
        field.setCaretPosition(0);
        copyToMirror();
        settingValue = false;
        isChanging = false;
    }

    /**
     * Cancel the value.
     *
     * If the value is changing, undo the change. Otherwise ignore.
     */
    public void cancelEdit() {
        if (!isChanging)
            return;
        // Putting back the committed value discards the typed text without firing listeners.
        setValue(value);
    }

    /**
     * If the edited value is different from the argument, highlight.
     *
     * @param argument
     *            the argument against which the current value is to be compared
     * @return true if different
     */
    public boolean hasValueChanged(String argument) {
        // This compares the field's current text, not the committed value, with the argument.
        boolean yes = !field.getText().equals(argument);
        field.setBackground(yes ? Gui.COLOUR_BACKGROUND_UNAPPLIED
                            : Gui.COLOUR_BACKGROUND_NORMAL);
        return yes;
    }

    /**
     * Display a string in the editor field.
     *
     * This method should only be called when the editor field does not have
     * focus. It is used to display an editor field mirror.
     *
     * @param value
     *            the value to be displayed
     */
    public void displayValue(String value) {
        // Writing to the field while the user has focus would overwrite their typing.
        if (hasFocus)
            throw new IllegalStateException("displayValue called when hasFocus");
        field.setText(value);
        field.setCaretPosition(0);
    }

}
