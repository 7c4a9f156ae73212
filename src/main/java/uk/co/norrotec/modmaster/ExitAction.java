package uk.co.norrotec.modmaster;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/** The exit action */

final class ExitAction extends AbstractAction {
	
	private final ModMaster master;

	ExitAction(
		final ModMaster master,
		String command) {
		
		super(command);
		this.master = master;
	}

	public void actionPerformed(final ActionEvent e) {
		// The main window is hidden only when isRestricted is true. exitApplication then only stops
		// the poller; otherwise it exits with status 0.
		if (master.isRestricted())
			master.setMainVisible(false);
		master.exitApplication(0);
	}
	
}
