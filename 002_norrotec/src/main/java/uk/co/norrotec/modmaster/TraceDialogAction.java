package uk.co.norrotec.modmaster;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * Show the trace dialog.
 * 
 * <p>
 * ModMaster
 */
final class TraceDialogAction extends AbstractAction {

	private final ModMaster master;

	TraceDialogAction (ModMaster master, String name) {
		super (name);
		this.master = master;
	}

	/**
	 * Reuses the master's single trace dialog rather than building one per selection.
	 */
	public final void actionPerformed (ActionEvent e) {
		ModMaster.getTraceDialog (master).showModal ();
	}

}
