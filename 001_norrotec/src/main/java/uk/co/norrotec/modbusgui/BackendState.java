package uk.co.norrotec.modbusgui;

import java.util.ArrayList;
import java.util.List;

/**
 * The state of the back end: running or stopped, master or slave. While it starts or stops it
 * is neither running nor stopped.
 */
public class BackendState {

	public final boolean isRunning;
	public final boolean isStopped;
	public final boolean isMaster;
	public final boolean isSlave;

	public BackendState(boolean isRunning, boolean isStopped, boolean isMaster,
		boolean isSlave) {
		this.isRunning = isRunning;
		this.isStopped = isStopped;
		this.isMaster = isMaster;
		this.isSlave = isSlave;
	}

	/**
	 * Told of each change of the back end state.
	 */
	public interface Listener {
		public void stateChanged(BackendState state);
	}

	/**
	 * Keeps the listeners and reports a state to each of them.
	 */
	public static class Source {
		private final List<Listener> listeners = new ArrayList<Listener>();

		public synchronized void addListener(Listener listener) {
			listeners.add(listener);
		}

		public synchronized void removeListener(Listener listener) {
			listeners.remove(listener);
		}

		public void reportState(BackendState state) {
			// A copy, so that a listener may remove itself while it is told.
			List<Listener> copy;
			synchronized (this) {
				copy = new ArrayList<Listener>(listeners);
			}
			for (Listener listener : copy)
				listener.stateChanged(state);
		}
	}
}
