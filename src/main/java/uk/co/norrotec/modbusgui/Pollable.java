package uk.co.norrotec.modbusgui;

import java.io.IOException;

/**
 * A mode of operation that the controller starts and stops.
 */
interface Pollable
{
	/**
	 * Enable or disable the settings this mode uses.
	 */
	void setEnabled (boolean enabled);

	void start () throws IOException;

	void stop ();
}
