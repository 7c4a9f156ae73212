/*
 * Delegates to ModMaster.chooseAndSaveConfiguration, which lets the user choose where to save and
 * writes out the master's configuration.
 */
package uk.co.norrotec.modmaster;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * Save button.
 * 
 * <p>
 * ModMaster
 */
final class SaveAction extends AbstractAction {

	private final ModMaster master;

	SaveAction (ModMaster master, String name) {
		super (name);
		this.master = master;
	}

	public final void actionPerformed (ActionEvent e) {
		ModMaster.chooseAndSaveConfiguration (master);
	}

}
