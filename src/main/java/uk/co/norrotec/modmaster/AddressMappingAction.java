package uk.co.norrotec.modmaster;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * Show the address mapping dialog.
 * 
 * <p>
 * ModMaster
 */
final class AddressMappingAction extends AbstractAction {

	private final ModMaster master;

	AddressMappingAction (ModMaster master, String name) {
		super (name);
		this.master = master;
	}

	/**
	 * Reuses the master's single address mapping dialog rather than building one per selection.
	 */
	public final void actionPerformed (ActionEvent e) {
		ModMaster.getAddressMappingDialog (master).showModal ();
	}

}
