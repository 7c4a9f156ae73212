/*
 * Clears every register from the master's register model, but only after a confirmation dialog
 * over the master's frame returns true; declining leaves the model untouched.
 */
package uk.co.norrotec.modmaster;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

import uk.co.norrotec.archive.ArchiveFile;

/**
 * Delete all registers.
 * 
 * <p>
 * ModMaster
 */
final class DeleteAllRegistersAction extends AbstractAction {

	private final ModMaster master;

	DeleteAllRegistersAction (ModMaster master, String name) {
		super (name);
		this.master = master;
	}

	public final void actionPerformed (ActionEvent e) {
		if (ArchiveFile.confirmDialog (ModMaster.getFrameOf (master), "Delete ALL registers?",
			"Delete all registers")) {
			ModMaster.getRegisterModel (master).clear ();
		}
	}

}
