package uk.co.norrotec.modmaster;

import java.awt.event.ActionEvent;

import uk.co.norrotec.ui.MnemonicAction;

/**
 * Callback to display the program manual from the Help Manual menu item.
 * 
 * <p>
 * ModMaster
 */
final class ModMasterManualAction extends MnemonicAction {

	private final ModMasterFrame frame;

	ModMasterManualAction (ModMasterFrame frame, String label, String help) {
		super (label, null);
		this.frame = frame;
	}

	/**
	 * Moves the shared help context to the modmaster topic, the program manual.
	 */
	public final void actionPerformed (ActionEvent e) {
		ModMaster master = ModMasterFrame.getMaster (frame);
		
		ModMaster.getHelpContextOf (master).show (null, "modmaster");
	}

}
