package uk.co.norrotec.gui;

import java.awt.Window;

import javax.swing.JDialog;

import uk.co.norrotec.event.Event;

/**
 * A dialog window, modal or non-modal, owned by another window.
 */
public class WDialog extends JDialog implements WWindow {

	private static final long serialVersionUID = 1L;

	/**
	 * The owner is a WFrame or a WDialog, so it is also a Window. A null owner gives a dialog
	 * with no owner.
	 */
	private WDialog(WWindow owner, boolean modal) {
		super((Window) owner, modal ? DEFAULT_MODALITY_TYPE : ModalityType.MODELESS);
	}

	/**
	 * Create a modal dialog. The dialog is not displayed, and while it is displayed the user
	 * cannot use the other windows of the application.
	 * 
	 * @param owner
	 *            the owner window, or null
	 * @return the new dialog
	 */
	public static WDialog createModal(WWindow owner) {
		Event.checkIsEventDispatchThread();
		return new WDialog(owner, true);
	}

	/**
	 * Create a non-modal dialog. The dialog is not displayed.
	 * 
	 * @param owner
	 *            the owner window, or null
	 * @return the new dialog
	 */
	public static WDialog createNonModal(WWindow owner) {
		Event.checkIsEventDispatchThread();
		return new WDialog(owner, false);
	}

	@Override
	public void setExtendedState(int state) {
		// A dialog is never iconified or maximised.
	}
}
