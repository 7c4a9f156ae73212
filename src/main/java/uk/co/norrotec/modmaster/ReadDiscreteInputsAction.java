/*
 * Opens a new dialog for reading discrete inputs. The dialog is built from the master, its app
 * factory and poller, and a help action for the basic commands topic.
 */
package uk.co.norrotec.modmaster;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

import uk.co.norrotec.modbusgui.ReadDiscreteInputsDialog;
import uk.co.norrotec.ui.HelpAction;

/** Open the read discrete inputs dialog */

final class ReadDiscreteInputsAction extends AbstractAction {
	
	private final ModMaster master;
	
	ReadDiscreteInputsAction(final ModMaster master, String command) {
		super(command);
		this.master = master;
	}
	
	public void actionPerformed(final ActionEvent e) {
		ReadDiscreteInputsDialog dialog = new ReadDiscreteInputsDialog(
			master,
			ModMaster.getAppFactory(master),
			ModMaster.getPoller(master),
			new HelpAction(ModMaster.getHelpContextOf(master), "commands#commands_basic"));
		// Each firing creates and shows its own dialog instance.
		dialog.showDialog();
	}

}
