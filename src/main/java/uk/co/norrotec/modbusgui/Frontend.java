package uk.co.norrotec.modbusgui;

import javax.swing.Action;

import uk.co.norrotec.gui.HelpViewer;
import uk.co.norrotec.gui.StatusBar;
import uk.co.norrotec.gui.WFrame;

/**
 * What the panels of a front end (FrontendR or FrontendT) may ask of it.
 */
public interface Frontend {

	/**
	 * Adds a listener for back end state changes; it is told the current state at once.
	 */
	public void addBackendStateListener(BackendState.Listener listener);

	public void removeBackendStateListener(BackendState.Listener listener);

	public boolean isRunning();

	public boolean isStopped();

	public boolean isMaster();

	public boolean isSlave();

	public WFrame getMainFrame();

	public Product getProduct();

	public HelpViewer getHelpViewer();

	/**
	 * @param tag
	 *            identifies the help page
	 * @return an action that shows the help page
	 */
	public Action getHelpAction(String tag);

	public StatusBar getStatusBar();

	/**
	 * Shows the settings or commands panel with this tag.
	 */
	public void selectPanel(String tag);
}
