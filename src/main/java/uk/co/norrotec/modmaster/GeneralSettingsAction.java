/*
 * Menu action that opens the master's general settings dialog modally each time it fires; the
 * event is ignored.
 */
package uk.co.norrotec.modmaster;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/** Opens the general settings dialog */

final class GeneralSettingsAction extends AbstractAction {
	
	private final ModMaster master;
	
	GeneralSettingsAction(final ModMaster master, String command) {
		super(command);
		this.master = master;
	}
	
	public void actionPerformed(final ActionEvent e) {
		ModMaster.getGeneralSettings(master).showModal();
	}
}
