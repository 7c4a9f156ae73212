/*
 * Copies the firing button's selection into the master's tracing flag, the flag that
 * ModMasterFrame's listeners read to tick the Settings checkbox and toolbar toggle; the source
 * must be an AbstractButton.
 */
package uk.co.norrotec.modmaster;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;

final class TraceEnableAction extends AbstractAction {

	private final ModMaster master;

	TraceEnableAction (ModMaster master, String name) {
		super (name);
		this.master = master;
	}

	public final void actionPerformed (ActionEvent e) {
		AbstractButton b;

		b = (AbstractButton)e.getSource ();

		ModMaster.getTracing (master).setValue (b.isSelected ());
	}

}
