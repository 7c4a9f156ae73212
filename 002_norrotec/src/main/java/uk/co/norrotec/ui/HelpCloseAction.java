package uk.co.norrotec.ui;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * Swing action that passes its owning DialogActions to the static close callback.
 */
final class HelpCloseAction extends AbstractAction {
    private final DialogActions owner;
    
    HelpCloseAction(DialogActions owner, String name) {
        super(name);
        
        this.owner = owner;
    }
    
    public final void actionPerformed(ActionEvent e) {
        DialogActions.close(owner);
    }
}
