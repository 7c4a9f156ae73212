/*
 * Creates a read input registers panel anew for each invocation, giving it the master, the app
 * factory and poller taken from the master, and help at the basic commands topic, then shows it as
 * a dialog.
 */
package uk.co.norrotec.modmaster;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

import uk.co.norrotec.modbusgui.ReadInputRegistersPanel;
import uk.co.norrotec.ui.HelpAction;

/**
 * Process read input registers action.
 * 
 * <p>
 * ModMaster
 */
final class ReadInputRegistersAction extends AbstractAction {

	private final ModMaster master;

	ReadInputRegistersAction (ModMaster master, String name) {
		super (name);
		this.master = master;
	}

	public final void actionPerformed (ActionEvent e) {
		ReadInputRegistersPanel p;

		p = new ReadInputRegistersPanel (master, ModMaster.getAppFactory (master),
			ModMaster.getPoller (master), new HelpAction (ModMaster.getHelpContextOf (master),
				"commands#commands_basic"));

		p.showDialog ();
	}

}
