package uk.co.norrotec.ui;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * Swing action that passes its owning DialogActions to the static performOk callback.
 */
final class OkAction extends AbstractAction {
    private final DialogActions owner;
    
    OkAction(DialogActions owner, String name) {
        super(name);
        
        this.owner = owner;
    }
    
    public final void actionPerformed(ActionEvent e) {
        DialogActions.forward(owner);
    }
}
