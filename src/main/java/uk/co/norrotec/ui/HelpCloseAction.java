package uk.co.norrotec.ui;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * Swing action that passes its owning HelpBrowser to the static close callback.
 */
final class HelpCloseAction extends AbstractAction {
    private final HelpBrowser owner;
    
    HelpCloseAction(HelpBrowser owner, String name) {
        super(name);
        
        this.owner = owner;
    }
    
    public final void actionPerformed(ActionEvent e) {
        HelpBrowser.close(owner);
    }
}
