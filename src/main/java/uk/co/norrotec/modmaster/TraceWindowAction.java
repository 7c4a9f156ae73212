package uk.co.norrotec.modmaster;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

import uk.co.norrotec.modbusgui.PollingMonitor;

/** The action that shows the trace window */

final class TraceWindowAction extends AbstractAction {
	
	private final ModMaster master;
	
	TraceWindowAction(
		final ModMaster master,
		String command) {
		
		super(command);
		this.master = master;
	}
	
	public void actionPerformed(final ActionEvent e) {
		// Shows the trace window of the master's trace log; the event is not used.
		PollingMonitor.getTraceWindow(ModMaster.getTraceLog(master)).setVisible(true);
	}
}
