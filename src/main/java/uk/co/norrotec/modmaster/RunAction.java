package uk.co.norrotec.modmaster;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;

/**
 * Runs Modbus or stops the poller according to the selection state of the button that fires
 * it.
 */
final class RunAction extends AbstractAction {
	
	private final ModMaster master;
	
	/**
	 * Construct a new action with the specified caption
	 */
	
	RunAction(ModMaster master, String caption) {
		super(caption);
		this.master = master;
	}
	
	public void actionPerformed(ActionEvent e) {
		// The event source must be an AbstractButton, or this cast fails.
		AbstractButton source = (AbstractButton) e.getSource();
		if (source.isSelected())
			master.runModbus();
		else
			master.stopPoller();
	}
}
