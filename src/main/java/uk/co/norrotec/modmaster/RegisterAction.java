/*
 * Runs the licence check when chosen and stores its result as the global batch mode; once batch
 * mode is on, the Register item is disabled through the frame so it cannot be chosen again.
 */
package uk.co.norrotec.modmaster;

import java.awt.event.ActionEvent;

import uk.co.norrotec.licence.LicenceManager;
import uk.co.norrotec.ui.MnemonicAction;

/**
 * Callback to register the software.
 * 
 * <p>
 * ModMaster
 */
final class RegisterAction extends MnemonicAction {

	private final ModMasterFrame frame;

	RegisterAction (ModMasterFrame frame, String name, String help) {
		super (name, null);
		this.frame = frame;
	}

	public final void actionPerformed (ActionEvent e) {
		ModMaster.setBatchMode (LicenceManager.isLicensed (31));

		if (ModMaster.isBatchMode ()) {
			ModMasterFrame.getRegisterAction (frame).setEnabled (false);
		}
	}

}
