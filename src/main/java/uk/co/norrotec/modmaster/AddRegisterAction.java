package uk.co.norrotec.modmaster;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/** Opens the add-register dialog */

final class AddRegisterAction extends AbstractAction {
	
	private final ModMaster master;
	
	AddRegisterAction(final ModMaster master, String command) {
		super(command);
		this.master = master;
	}
	
	public void actionPerformed(final ActionEvent e) {
		// Opens the master's add-register dialog; the event itself is not used.
		ModMaster.getAddRegisterDialog(master).showModal();
	}
}
