/*
 * Shows the FAQ help topic through the help context of the ModMaster that owns the given frame.
 */
package uk.co.norrotec.modmaster;

import java.awt.event.ActionEvent;

import uk.co.norrotec.ui.MnemonicAction;

/** The FAQ action */

final class FaqAction extends MnemonicAction {
	
	private final ModMasterFrame master;

	FaqAction(
		final ModMasterFrame master,
		String topic,
		String command) {
		
		// The topic becomes the action's name, and the command argument is not passed on.
		super(topic, null);
		this.master = master;
	}

	public void actionPerformed(final ActionEvent e) {
		// The application is reached through the frame, because only the frame is held.
		ModMaster app = ModMasterFrame.getMaster(master);
		ModMaster.getHelpContextOf(app).show(null, "faq");
	}
	
}
