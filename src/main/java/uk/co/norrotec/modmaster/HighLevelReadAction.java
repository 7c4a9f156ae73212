package uk.co.norrotec.modmaster;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

import uk.co.norrotec.modbusgui.HighLevelReadDialog;
import uk.co.norrotec.ui.HelpAction;

/**
 * Display the read dialog to carry out a high-level read command.
 * 
 * <p>
 * ModMaster
 */
final class HighLevelReadAction extends AbstractAction {

	private final ModMaster master;

	HighLevelReadAction (ModMaster master, String name) {
		super (name);
		this.master = master;
	}

	/**
	 * This opens the high-level read dialog, with help at the read/write commands topic.
	 */
	public final void actionPerformed (ActionEvent e) {
		HighLevelReadDialog f;

		f = new HighLevelReadDialog (master, ModMaster.getAppFactory (master),
			ModMaster.getPoller (master), new HelpAction (ModMaster.getHelpContextOf (master),
				"commands#commands_read_write"));
		f.showDialog ();
	}

}
