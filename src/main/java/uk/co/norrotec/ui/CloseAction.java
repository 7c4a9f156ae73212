package uk.co.norrotec.ui;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * Closes the dialog directly, with no canClose check.
 */
final class CloseAction extends AbstractAction {
    private final BaseDialog dialog;
    
    /**
     * Constructor.
     * 
     * @param dialog the dialog that is to be closed
     */
    CloseAction(BaseDialog dialog) {
        this.dialog = dialog;
    }
    
    /**
     * Closes the dialog
     */
    public final void actionPerformed(ActionEvent e) {
        dialog.hideDialog();
    }
}
