/*
 * Opens a new frame for writing multiple coils. The frame is built from the master, its app
 * factory and poller, and help for the basic commands topic.
 */
package uk.co.norrotec.modmaster;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

import uk.co.norrotec.modbusgui.WriteCoilsFrame;
import uk.co.norrotec.ui.HelpAction;

/** Open the write coils frame */

final class WriteMultipleCoilsAction extends AbstractAction {
	
	private final ModMaster master;
	
	WriteMultipleCoilsAction(final ModMaster master, String command) {
		super(command);
		this.master = master;
	}
	
	public void actionPerformed(final ActionEvent e) {
		WriteCoilsFrame frame = new WriteCoilsFrame(
			master,
			ModMaster.getAppFactory(master),
			ModMaster.getPoller(master),
			new HelpAction(ModMaster.getHelpContextOf(master), "commands#commands_basic"));
		// A new frame is created and shown every time the action fires.
		frame.showDialog();
	}

}
