package uk.co.norrotec.modmaster;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/** The stop action */

final class StopAction extends AbstractAction {
	
	private final ModMaster master;
	
	StopAction(
		final ModMaster master,
		String command) {
		
		super(command);
		this.master = master;
	}
	
	public void actionPerformed(final ActionEvent e) {
		// Opens the device dialog of the master; the event is not used.
		ModMaster.getDeviceDialog(master).showModal();
	}
	
}
