package uk.co.norrotec.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class CloseButtonListener implements ActionListener {
    private final BaseDialog dialog;
    
    /**
     * Constructor.
     * 
     * @param buttonBar the ButtonBar containing the button
     * @param dialog the dialog that is to be closed
     */
    CloseButtonListener(ButtonBar buttonBar, BaseDialog dialog) {
        this.dialog = dialog;
    }
    
    /**
     * Closes the Dialog.
     */
    public final void actionPerformed(ActionEvent e) {
        dialog.hideDialog();
    }
}
