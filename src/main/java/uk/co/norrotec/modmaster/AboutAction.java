package uk.co.norrotec.modmaster;

import java.awt.event.ActionEvent;

import uk.co.norrotec.modbusgui.AboutDialog;
import uk.co.norrotec.ui.BaseDialog;
import uk.co.norrotec.ui.MnemonicAction;

/**
 * Callback to display the About dialog.
 * 
 * <p>
 * ModMaster
 */
final class AboutAction extends MnemonicAction {

	private final ModMasterFrame frame;

	AboutAction (ModMasterFrame frame, String label, String help) {
		super (label, null);
		this.frame = frame;
	}

	/**
	 * Each selection builds a fresh About dialog and disposes of it as soon as showModal returns.
	 */
	public final void actionPerformed (ActionEvent e) {
		BaseDialog d;
		d = new AboutDialog (ModMasterFrame.getMaster (frame));
		d.showModal ();
		d.dispose ();
	}

}
