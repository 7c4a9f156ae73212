package uk.co.norrotec.ui;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * Swing action that passes its owning HelpBrowser to the static forward callback.
 */
final class ForwardAction extends AbstractAction {
    private final HelpBrowser owner;
    
    ForwardAction(HelpBrowser owner, String name) {
        super(name);
        
        this.owner = owner;
    }
    
    public final void actionPerformed(ActionEvent e) {
        HelpBrowser.forward(owner);
    }
}
