package uk.co.norrotec.ui;

import java.awt.FlowLayout;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;

/**
 * Display a number of push buttons side by side with consistent spacing around
 * them.
 */
public final class ButtonBar extends JPanel {

    /**
     * Constructor.
     */
    public ButtonBar() {
        // Buttons are right-aligned, in the order they are added.
        setLayout(new FlowLayout(FlowLayout.RIGHT));
    }

    /**
     * Adds a new button to this button bar, using the specified event listener
     * as the event handler.
     * 
     * @param name string for display to the user
     * @param help help string to be displayed as a tooltip
     * @param listener object to receive the <code>ActionEvent</code>s when the
     *            button is pressed.
     * @return the new button
     */
    public final JButton addButton(String name, String help,
            ActionListener listener) {
        JButton button = new JButton(name);
        // Mouse clicks do not move focus to the button, so focus stays on the current field.
        button.setRequestFocusEnabled(false);
        if (help != null)
            button.setToolTipText(help);
        button.addActionListener(listener);
        add(button);
        return button;
    }

    /**
     * Adds a "close" button to this panel that will close the specified dialog.
     * 
     * @param dialog the dialog to be closed when the button is pressed
     * @return the new button
     */
    public final JButton addCloseButton(BaseDialog dialog) {
        JButton button = addButton("Close", null,
                new CloseButtonListener(this, dialog));

        // Replaces any earlier default button, so Enter closes the dialog.
        dialog.getRootPane().setDefaultButton(button);
        return button;
    }

    /**
     * Adds a "cancel" button to this panel that will close the specified
     * dialog.
     * 
     * @param dialog the dialog to be closed when the button is pressed
     * @return the new button
     */
    public final JButton addCancelButton(BaseDialog dialog) {
        JButton button = addButton("Cancel", null, new CancelListener(this,
                dialog));
        return button;
    }

    /**
     * Adds a "help" button to this panel and binds the F1 key of the action's
     * dialog to the same action.
     * 
     * @param action the action to perform (action listener will be notified)
     */
    public final void addHelpButton(HelpAction action) {
        // The button takes its text and handler from the action.
        JButton button = new JButton(action);
        button.setRequestFocusEnabled(false);
        add(button);
        
        JDialog dialog = action.getDialog();
        // Modifier mask 0 means plain F1. The key is bound in the dialog taken from the action.
        KeyBinder.bind(dialog, "HELP_KEY", KeyEvent.VK_F1, 0, action);
    }
}
