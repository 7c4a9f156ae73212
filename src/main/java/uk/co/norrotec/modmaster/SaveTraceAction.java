/*
 * Delegates to ModMaster.chooseAndSaveTrace, which lets the user choose where to save and writes
 * out the master's trace.
 */
package uk.co.norrotec.modmaster;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * Save Trace button.
 * 
 * <p>
 * ModMaster
 */
final class SaveTraceAction extends AbstractAction {

	private final ModMaster master;

	SaveTraceAction (ModMaster master, String name) {
		super (name);
		this.master = master;
	}

	public final void actionPerformed (ActionEvent e) {
		ModMaster.chooseAndSaveTrace (master);
	}

}
