package uk.co.norrotec.modbusgui;

import uk.co.norrotec.thread.ThreadExceptionEvent;
import uk.co.norrotec.thread.ThreadExceptionListener;
import uk.co.norrotec.thread.ThreadExitException;

/**
 * Displays an error message when a thread reports an exception.
 * An exception wrapped in a ThreadExitException is unwrapped first.
 */
final class ThreadErrorHandler
	implements ThreadExceptionListener
{
	private final ModbusController owner;
	
	ThreadErrorHandler(ModbusController owner)
	{
		this.owner = owner;
	}
	
	/**
	 * Display the given exception.
	 */
	public void onThreadException(ThreadExceptionEvent event)
	{
		Throwable e = event.getException();
		
		// Look for a wrapped exception in a ThreadExitException.
		if (e instanceof ThreadExitException)
		{
			Throwable e2 = ((ThreadExitException)e).getWrapped();
			// A ThreadExitException that wraps nothing, or wraps ThreadDeath, counts as a normal
			// exit and shows no error.
			if (e2 == null || e2 instanceof ThreadDeath)
			{
				// Nothing to report
				e = null;
			}
			else
			{
				// Unwrap the wrapped exception, as that's the
				// useful one
				e = e2;
			}
		}
		
		if (e != null)
		{
			// Only the unwrapped cause is shown, never the ThreadExitException itself.
			ModbusController.getErrorHandler(owner).showError(e, null);
		}
	}
}
