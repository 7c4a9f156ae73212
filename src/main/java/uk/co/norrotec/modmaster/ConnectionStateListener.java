package uk.co.norrotec.modmaster;

import javax.swing.table.TableCellEditor;

import uk.co.norrotec.modbusgui.ActiveListener;
import uk.co.norrotec.ui.RecordTable;

/**
 * Callback to set the GUI controls enabled or disabled to match the connection state.
 * <p>
 * ModMaster
 */
final class ConnectionStateListener implements ActiveListener {

	private final ModMaster master;

	ConnectionStateListener (ModMaster master) {
		this.master = master;
	}

	/**
	 * Called with true when the connection becomes active and false when it stops. Command actions
	 * need both the active state and a poller connection.
	 */
	public final void setActive (boolean activeFlag) {
		boolean enable;
		RecordTable registerTable;
		TableCellEditor e;

		// Only on activation: reset the add-register dialog and drop any unfinished cell edit in the
		// register table.
		if (activeFlag) {
			ModMaster.getAddRegisterDialog (master).reset ();

			// Cancel any cell editing in progress.
			registerTable = ModMaster.getRegisterTable (master);
			e = registerTable.getCellEditor ();
			if (e != null) {
				e.cancelCellEditing ();
			}
		}

		ModMaster.getRunButton (master).setSelected (activeFlag);

		ModMaster.getRunMenuItem (master).setSelected (activeFlag);

		// While active, commands stay disabled if the poller has no connection.
		enable = activeFlag && (ModMaster.getPoller (master).getPoller () != null);
		ModMaster.getPollAction (master).setEnabled (enable);

		ModMaster.getReadAction (master).setEnabled (enable);
		ModMaster.getWriteAction (master).setEnabled (enable);

		ModMaster.getReadCoilsAction (master).setEnabled (enable);
		ModMaster.getReadDiscreteAction (master).setEnabled (enable);
		ModMaster.getReadHoldingAction (master).setEnabled (enable);
		ModMaster.getReadInputAction (master).setEnabled (enable);
		ModMaster.getWriteCoilAction (master).setEnabled (enable);
		ModMaster.getWriteHoldingAction (master).setEnabled (enable);
		ModMaster.getExceptionStatusAction (master).setEnabled (enable);
		ModMaster.getDiagnosticsAction (master).setEnabled (enable);
		ModMaster.getCommEventAction (master).setEnabled (enable);
		ModMaster.getWriteMultipleCoilsAction (master).setEnabled (enable);
		ModMaster.getWriteMultipleHoldingAction (master).setEnabled (enable);
		ModMaster.getReportSlaveIdAction (master).setEnabled (enable);
		ModMaster.getMaskWriteAction (master).setEnabled (enable);
		ModMaster.getReadWriteAction (master).setEnabled (enable);

		// Loading is allowed only while inactive and only when isRestricted() is false.
		ModMaster.getLoadAction (master).setEnabled (!activeFlag && !master.isRestricted ());

		// Adding and deleting registers is blocked for as long as the connection is active.
		ModMaster.getAddRegisterAction (master).setEnabled (!activeFlag);
		ModMaster.getDeleteRegistersAction (master).setEnabled (!activeFlag);
		ModMaster.getDeleteAllAction (master).setEnabled (!activeFlag);

		// The first argument is always true; only the second follows the connection state.
		ModMaster.getAppFactory (master).setState (true, activeFlag);
	}

}
