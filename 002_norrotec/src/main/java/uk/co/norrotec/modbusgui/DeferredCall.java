package uk.co.norrotec.modbusgui;

import uk.co.norrotec.util.Logger;

/**
 * Writes the given text to the owner's logger each time it is run.
 */
final class DeferredCall implements Runnable
{
	private final PollingMonitor	owner;
	private final String		text;

	DeferredCall (final PollingMonitor owner, final String text)
	{
		this.owner = owner;
		this.text = text;
	}

	public final void run ()
	{
		final Logger logger = PollingMonitor.getLogger (owner);

		logger.write (text);
	}
}
