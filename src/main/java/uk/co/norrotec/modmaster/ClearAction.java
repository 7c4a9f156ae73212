/*
 * Menu action that empties the master's trace log whenever it fires; the action event itself is
 * ignored.
 */
package uk.co.norrotec.modmaster;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/** The clear action */

final class ClearAction extends AbstractAction {
	
	private final ModMaster master;
	
	ClearAction(
		final ModMaster master,
		String command) {
		
		super(command);
		this.master = master;
	}
	
	public void actionPerformed(final ActionEvent e) {
		ModMaster.getTraceLog(master).clear();
	}
}
