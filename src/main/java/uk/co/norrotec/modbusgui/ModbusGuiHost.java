package uk.co.norrotec.modbusgui;

import javax.swing.JFrame;

import uk.co.norrotec.ui.HelpBrowser;

public interface ModbusGuiHost
{
	String getTitle ();

	String getSubtitle ();

	JFrame getFrame ();

	/**
	 * InterfacePanel uses this to choose between the two serial settings classes.
	 */
	boolean isRestricted ();

	HelpBrowser getHelpContext ();
}
