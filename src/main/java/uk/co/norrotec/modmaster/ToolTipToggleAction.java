/*
 * Turns Swing tooltips on or off application-wide to match the selection of the button that fired
 * the action, so the event source must be an AbstractButton.
 */
package uk.co.norrotec.modmaster;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.ToolTipManager;

final class ToolTipToggleAction extends AbstractAction {

	ToolTipToggleAction (ModMaster master, String name) {
		super (name);
	}

	public final void actionPerformed (ActionEvent e) {
		AbstractButton b;

		b = (AbstractButton)e.getSource ();

		ToolTipManager.sharedInstance ().setEnabled (b.isSelected ());
	}

}
