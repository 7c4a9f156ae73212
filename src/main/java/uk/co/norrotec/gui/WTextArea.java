/*
 * Wraps a scrolling JTextArea whose text is read, written and verified through a TextEditor. Empty
 * text is rejected only when allowEmpty is false. The tooltip is recomputed from the base tooltip,
 * the current text and the area's width whenever the value changes, the value is set, or the base
 * tooltip is replaced.
 */
package uk.co.norrotec.gui;

import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import uk.co.norrotec.event.Event;
import uk.co.norrotec.event.ValueEvent;
import uk.co.norrotec.event.ValueListener;

public class WTextArea extends WAbstractComponent<String> implements Verifiable {

    private final JTextArea textArea;
    private final JScrollPane scrollPane;
    private final TextEditor editor;
    private boolean hasFocus;
    private String toolTip = null;

    /**
     * Constructor
     *
     * @param statusBar
     *            status bar used to report errors
     * @param label
     *            label for the text area
     */
    public WTextArea(StatusBar statusBar, String label) {
        this(statusBar, label, true);
    }

    /**
     * Constructor
     *
     * @param statusBar
     *            status bar used to report errors
     * @param label
     *            label for the text area
     * @param allowEmpty
     *            true if field is allowed to be empty
     */
    public WTextArea(StatusBar statusBar, String label, boolean allowEmpty) {
        super();

        Event.checkIsEventDispatchThread();
        textArea = new JTextArea();
        scrollPane = new JScrollPane(textArea,
                JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
                JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        // The editor is given the component's listener list. Of the two verifiers, only
        // NonEmptyVerifier receives the label.
        editor = new TextEditor(textArea, "", listeners);
        editor.setVerifier(allowEmpty ?
                new NullVerifier(statusBar) :
                new NonEmptyVerifier(label, statusBar));
        hasFocus = false;
        initialize(scrollPane, label);

        textArea.addFocusListener(new FocusListener() {
            @Override
            public void focusGained(FocusEvent e) {
                // Text is selected only on the first focus gain after a permanent loss. A
                // temporary loss, such as another window taking focus, keeps the selection. A
                // permanent loss clears hasFocus and returns the caret to the start.
                if (!hasFocus) {
                    textArea.selectAll();
                    hasFocus = true;
                }
            }

            @Override
            public void focusLost(FocusEvent e) {
                if (!e.isTemporary()) {
                    hasFocus = false;
                    textArea.setCaretPosition(0);
                }
            }
        });
        addValueListener(new ValueListener() {
            @Override
            public void valueChanged(ValueEvent e) {
                setToolTipText();
            }
        });
    }

    @Override
    public boolean checkValue() {
        if (!editor.checkValue()) {
            // A failed check puts focus back on the area so the text can be corrected there.
            requestFocusInWindow();
            return false;
        }
        return true;
    }

    @Override
    public void setVerifier(Verifier verifier) {
        editor.setVerifier(verifier);
    }

    @Override
    public String getValue() {
        return editor.getValue();
    }

    @Override
    public void setValue(String value) {
        editor.setValue(value);
        // The tooltip is refreshed directly here as well as from value events.
        setToolTipText();
    }

    public boolean isChanging() {
        return editor.isChanging();
    }

    @Override
    public void setEditable(boolean editable) {
        Event.checkIsEventDispatchThread();
        textArea.setEditable(editable);
        // A read-only area also cannot take the focus.
        textArea.setFocusable(editable);
    }

    /**
     * Set the number of rows which should be displayed in the text area
     *
     * @param rows
     *            number of rows to display
     */
    public void setRows(int rows) {
        textArea.setRows(rows);
    }

    private void setToolTipText() {
        // Uses the area's current width, which is 0 until the area has been laid out.
        textArea.setToolTipText(Gui.selectToolTipText(toolTip,
                textArea.getText(), textArea.getSize().width));
    }

    @Override
    public void setToolTipText(String tooltip) {
        Event.checkIsEventDispatchThread();
        this.toolTip = tooltip;
        super.setToolTipText(tooltip);
        setToolTipText();
    }
}
