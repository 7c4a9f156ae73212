package uk.co.norrotec.ui;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * Swing action that passes its owning DialogActions to the static performApply callback.
 */
final class ApplyAction extends AbstractAction {
    private final DialogActions owner;
    
    ApplyAction(DialogActions owner, String name) {
        super(name);
        
        this.owner = owner;
    }
    
    public final void actionPerformed(ActionEvent e) {
        DialogActions.close(owner);
    }
}
