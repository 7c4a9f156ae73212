package uk.co.norrotec.ui;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * Swing action that passes its owning DialogActions to the static forward callback.
 */
final class ForwardAction extends AbstractAction {
    private final DialogActions owner;
    
    ForwardAction(DialogActions owner, String name) {
        super(name);
        
        this.owner = owner;
    }
    
    public final void actionPerformed(ActionEvent e) {
        DialogActions.forward(owner);
    }
}
