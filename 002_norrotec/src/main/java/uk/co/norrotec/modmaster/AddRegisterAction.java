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
		// Opens the master's controller; the event itself is not used.
		ModMaster.getController(master).showModal();
	}
}
