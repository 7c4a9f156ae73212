/*
 * Creates a new report slave ID panel for every selection, from the master, the master's app
 * factory and poller, and help at the basic commands topic, then shows it with showDialog.
 */
package uk.co.norrotec.modmaster;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

import uk.co.norrotec.modbusgui.ReportSlaveIdPanel;
import uk.co.norrotec.ui.HelpAction;

/**
 * Process report slave ID menu selection.
 * 
 * <p>
 * ModMaster
 */
final class ReportSlaveIdAction extends AbstractAction {

	private final ModMaster master;

	ReportSlaveIdAction (ModMaster master, String name) {
		super (name);
		this.master = master;
	}

	public final void actionPerformed (ActionEvent e) {
		ReportSlaveIdPanel p;

		p = new ReportSlaveIdPanel (master, ModMaster.getAppFactory (master),
			ModMaster.getPoller (master), new HelpAction (ModMaster.getHelpContextOf (master), 
			"commands#commands_basic"));
		p.showDialog ();
	}

}
