/*
 * Opens a new read coils frame on each menu selection, passing it the master, the master's app
 * factory and poller, and a help action pointing at the basic commands topic; showDialog then
 * displays it.
 */
package uk.co.norrotec.modmaster;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

import uk.co.norrotec.modbusgui.ReadCoilsFrame;
import uk.co.norrotec.ui.HelpAction;

/**
 * Process read coils menu selection.
 * 
 * <p>
 * ModMaster
 */
final class ReadCoilsAction extends AbstractAction {

	private final ModMaster master;

	ReadCoilsAction (ModMaster master, String name) {
		super (name);
		this.master = master;
	}

	public final void actionPerformed (ActionEvent e) {
		ReadCoilsFrame f;

		f = new ReadCoilsFrame (master, ModMaster.getAppFactory (master),
				ModMaster.getPoller (master), 
				new HelpAction (ModMaster.getHelpContextOf (master), "commands#commands_basic"));

		f.showDialog ();
	}

}
