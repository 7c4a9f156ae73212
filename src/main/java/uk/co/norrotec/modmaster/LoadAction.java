/*
 * Delegates loading to ModMaster.chooseAndLoadConfiguration, which lets the user choose a
 * configuration and loads it into the given master.
 */
package uk.co.norrotec.modmaster;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * Callback to show the load dialog.
 * 
 * <p>
 * ModMaster
 */
final class LoadAction extends AbstractAction {

	private final ModMaster master;

	LoadAction (ModMaster master, String name) {
		super (name);
		this.master = master;
	}

	public final void actionPerformed (ActionEvent e) {
		ModMaster.chooseAndLoadConfiguration (master);
	}

}
