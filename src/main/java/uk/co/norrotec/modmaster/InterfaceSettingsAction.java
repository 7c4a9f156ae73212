/*
 * Shows, modally, the interface settings dialog obtained from the master through
 * getInterfaceSettings each time the action fires.
 */
package uk.co.norrotec.modmaster;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * Show the interface settings dialog.
 * 
 * <p>
 * ModMaster
 */
final class InterfaceSettingsAction extends AbstractAction {

	private final ModMaster master;

	InterfaceSettingsAction (ModMaster master, String name) {
		super (name);
		this.master = master;
	}

	public final void actionPerformed (ActionEvent e) {
		ModMaster.getInterfaceSettings (master).showModal ();
	}

}
