/*
 * Builds a fresh read exception status frame every time the action fires, wired to the master, its
 * app factory and poller, and to help at the basic commands topic, then displays it with
 * showDialog.
 */
package uk.co.norrotec.modmaster;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

import uk.co.norrotec.modbusgui.ReadExceptionStatusFrame;
import uk.co.norrotec.ui.HelpAction;

/**
 * Process read exception status menu selection.
 * 
 * <p>
 * ModMaster
 */
final class ReadExceptionStatusAction extends AbstractAction {

	private final ModMaster master;

	ReadExceptionStatusAction (ModMaster master, String actionName) {
		super (actionName);
		this.master = master;
	}

	public final void actionPerformed (ActionEvent e) {
		ReadExceptionStatusFrame f;

		f = new ReadExceptionStatusFrame (master, ModMaster.getAppFactory (master),
			ModMaster.getPoller (master),
			new HelpAction (ModMaster.getHelpContextOf (master), "commands#commands_basic"));

		f.showDialog ();
	}

}
