package uk.co.norrotec.modbusgui;

import java.awt.EventQueue;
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

		/**
		 * Listeners are told on the event dispatch thread: off it, each call is queued there.
		 */
		public void reportState(final BackendState state) {
			// A copy, so that a listener may remove itself while it is told.
			List<Listener> copy;
			synchronized (this) {
				copy = new ArrayList<Listener>(listeners);
			}
			for (final Listener listener : copy)
				if (EventQueue.isDispatchThread())
					listener.stateChanged(state);
				else
					EventQueue.invokeLater(new Runnable() {
						public void run() {
							listener.stateChanged(state);
						}
					});
		}
	}
}
