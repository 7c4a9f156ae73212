package uk.co.norrotec.modmaster;

import java.awt.event.ActionEvent;

import uk.co.norrotec.ui.MnemonicAction;

/**
 * Callback to display the HOWTOs help index from the Help HOWTOs menu item.
 * 
 * <p>
 * ModMaster
 */
final class HowtosAction extends MnemonicAction {

	private final ModMasterFrame frame;

	HowtosAction (ModMasterFrame frame, String label, String help) {
		super (label, null);
		this.frame = frame;
	}

	/**
	 * Moves the shared help context to the howto topic.
	 */
	public final void actionPerformed (ActionEvent e) {
		ModMaster master = ModMasterFrame.getMaster (frame);
		
		ModMaster.getHelpContextOf (master).show (null, "howto");
	}

}
