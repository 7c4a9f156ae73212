package uk.co.norrotec.modbusgui;

/**
 * Writes the given text to the owner's trace lines each time it is run.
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
		final LogListModel lines = PollingMonitor.getLines (owner);

		lines.addLine (text);
	}
}
