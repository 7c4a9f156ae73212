/*
 * Forwards an OK button press to ButtonDialog.okPressed, which closes the dialog only if canClose
 * allows it.
 */
package uk.co.norrotec.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class OkButtonListener implements ActionListener {
    private final ButtonDialog dialog;
    
    OkButtonListener(ButtonDialog dialog) {
        this.dialog = dialog;
    }

    public final void actionPerformed(ActionEvent e) {
        ButtonDialog.okPressed(dialog);
    }
}
