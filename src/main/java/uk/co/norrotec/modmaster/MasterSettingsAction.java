/*
 * Shows, modally, the master settings dialog obtained from the master through getMasterSettings;
 * the action itself keeps no state beyond the master.
 */
package uk.co.norrotec.modmaster;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * Show the master settings dialog.
 * 
 * <p>
 * ModMaster
 */
final class MasterSettingsAction extends AbstractAction {

	private final ModMaster master;

	MasterSettingsAction (ModMaster master, String name) {
		super (name);
		this.master = master;
	}

	public final void actionPerformed (ActionEvent e) {
		ModMaster.getMasterSettings (master).showModal ();
	}

}
