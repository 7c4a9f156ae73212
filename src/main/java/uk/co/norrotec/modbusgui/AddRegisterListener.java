package uk.co.norrotec.modbusgui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JOptionPane;

import uk.co.norrotec.data.DataException;

/**
 * The Add button of an AddRegisterDialog: commits the form and adds a copy of the edited register
 * to the register table.
 */
final class AddRegisterListener implements ActionListener {
    private final AddRegisterDialog dialog;

    AddRegisterListener(AddRegisterDialog dialog) {
        this.dialog = dialog;
    }

    public final void actionPerformed(ActionEvent e) {
        // A field that refuses its text has already shown why, and nothing is added.
        if (!AddRegisterDialog.getTable(dialog).validateInput())
            return;
        try {
            AddRegisterDialog.getOwner(dialog).addRegister(
                    AddRegisterDialog.getRegister(dialog));
        } catch (DataException ex) {
            JOptionPane.showMessageDialog(dialog, ex.getMessage(),
                    "Can't add register", JOptionPane.ERROR_MESSAGE);
        }
    }
}
