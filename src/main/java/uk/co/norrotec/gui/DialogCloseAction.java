package uk.co.norrotec.gui;

/**
 * What a {@link SimpleDialog} does when the user closes it, by the close button of the title bar,
 * the Escape key or a Close or Cancel button.
 */
public interface DialogCloseAction {

	/**
	 * Called when the user closes the dialog window.
	 * 
	 * @param dialog
	 *            the dialog window being closed
	 */
	public void dialogClosing(WWindow dialog);
}
