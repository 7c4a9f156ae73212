package uk.co.norrotec.gui;

import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.JTextField;

import uk.co.norrotec.event.Event;

/**
 * Text field whose value, verification and change events are handled by a TextEditor. The value
 * can also be edited in a {@link MirrorField} while the field has the focus.
 */
public class WTextField extends WAbstractComponent<String>
    implements Verifiable, MirroredField {

    private final JTextField field;
    private final TextEditor editor;
    private final String label;
    private Verifier verifier;
    private MirrorField mirror;
    private String mirrorLabel;

    /**
     * Constructor for a field that may be left empty.
     *
     * @param statusBar
     *            status bar used to report errors
     * @param label
     *            label for the field, or null for none
     */
    public WTextField(StatusBar statusBar, String label) {
        this(statusBar, label, true);
    }

    /**
     * Constructor
     *
     * @param statusBar
     *            status bar used to report errors
     * @param label
     *            label for the field, or null for none
     * @param allowEmpty
     *            true if field is allowed to be empty
     */
    public WTextField(StatusBar statusBar, String label, boolean allowEmpty) {
        super();

        Event.checkIsEventDispatchThread();
        this.label = label;
        field = new JTextField();
        // The editor fires value events straight to this component's listeners.
        editor = new TextEditor(field, "", listeners);
        setVerifier(allowEmpty ?
                new NullVerifier(statusBar) :
                new NonEmptyVerifier(label, statusBar));
        initialize(field, label);

        // While the field has the focus its value is shown in the mirror, if there is one.
        field.addFocusListener(new FocusListener() {
            @Override
            public void focusGained(FocusEvent e) {
                if (e.isTemporary() || mirror == null) {
                    return;
                }
                mirror.setMirrored(WTextField.this);
                mirror.displayValue(field.getText());
            }

            @Override
            public void focusLost(FocusEvent e) {
                if (e.isTemporary() || mirror == null) {
                    return;
                }
                // If focus moved into the mirror itself, the association is kept so the user can
                // go on editing there.
                if (mirror.isMirrored(WTextField.this)
                        && !mirror.isFocusTarget(e.getOppositeComponent())) {
                    mirror.setMirrored(null);
                }
            }
        });

        // F2 jumps to the mirror; F2 there comes back.
        Gui.addShortCut(field, "mirror", KeyEvent.VK_F2, 0, new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                if (mirror != null && mirror.isMirrored(WTextField.this)) {
                    mirror.requestFocus();
                }
            }
        });
    }

    @Override
    public boolean checkValue() {
        if (!editor.checkValue()) {
            // Focus moves to the field so the user can correct the invalid text.
            requestFocusInWindow();
            return false;
        }
        return true;
    }

    @Override
    public void setVerifier(Verifier verifier) {
        this.verifier = verifier;
        editor.setVerifier(verifier);
    }

    @Override
    public String getValue() {
        return editor.getValue();
    }

    @Override
    public void setValue(String value) {
        editor.setValue(value);
    }

    /**
     * Compares the text in the field, which may not yet be committed, with the value.
     */
    @Override
    public boolean hasValueChanged(String value) {
        return editor.hasValueChanged(value);
    }

    @Override
    public void setAlignment(int alignment) {
        Event.checkIsEventDispatchThread();
        field.setHorizontalAlignment(alignment);
    }

    @Override
    public void setMirror(MirrorField mirror) {
        setMirror(mirror, label);
    }

    /**
     * Specify the mirror field for this field.
     *
     * @param mirror
     *            the mirror field
     * @param mirrorLabel
     *            label shown in the mirror field while it shows this field
     */
    public void setMirror(MirrorField mirror, String mirrorLabel) {
        this.mirror = mirror;
        this.mirrorLabel = mirrorLabel;
        editor.setMirror(mirror, this);
    }

    //
    // Methods implementing the MirroredField interface
    //

    @Override
    public void saveValue(String value) {
        // The mirror has already verified the value.
        editor.setValue(value);
        fireValueChanged(false);
    }

    @Override
    public void restoreFocus() {
        field.requestFocusInWindow();
    }

    @Override
    public String resetValue() {
        return editor.getValue();
    }

    @Override
    public Verifier getVerifier() {
        return verifier;
    }

    @Override
    public String getMirrorLabel() {
        return mirrorLabel;
    }
}
