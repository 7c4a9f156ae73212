/*
 * On each data event, sets the trace log's level from the tracing flag: true selects
 * LogLevel.CONFIG and false selects LogLevel.INFO, so the level matches the flag's current value.
 */
package uk.co.norrotec.modmaster;

import uk.co.norrotec.data.DataEvent;
import uk.co.norrotec.data.DataEventListener;
import uk.co.norrotec.util.LogLevel;

/**
 * Callback to implement the trace level checkbox.
 * 
 * <p>
 * ModMaster
 */
final class TraceLevelListener implements DataEventListener {

	private final ModMaster master;

	TraceLevelListener (ModMaster master) {
		this.master = master;
	}

	public final void onEvent (DataEvent e) {
		ModMaster.getTraceLog (master).setLevel (ModMaster.getTracing (master).getValue () ? LogLevel.CONFIG
			: LogLevel.INFO);
	}

}
