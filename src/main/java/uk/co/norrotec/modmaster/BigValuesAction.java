package uk.co.norrotec.modmaster;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/** Opens the 32/64-bit values dialog */

final class BigValuesAction extends AbstractAction {
	
	private final ModMaster master;
	
	BigValuesAction(
		final ModMaster master,
		String command) {
		
		super(command);
		this.master = master;
	}
	
	public void actionPerformed(final ActionEvent e) {
		// Opens the big-values dialog of the master; the event is not used.
		ModMaster.getBigValuesDialog(master).showModal();
	}
	
}
