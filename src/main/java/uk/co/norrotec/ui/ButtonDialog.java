package uk.co.norrotec.ui;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;

/**
 * Presents a dialog with two buttons, normally labelled "OK" and "Cancel"
 */
public class ButtonDialog extends BaseDialog {
	/**
	 * Set to true only by okPressed once canClose agrees. Cancel resets it to false; closing the
	 * window leaves it unchanged.
	 */
	private boolean accepted = false;
	
	/**
	 * Creates a new dialog without a parent.
	 * 
	 * @param frame not used
	 * @param title the title for the dialog
	 * @param okLabel the label for the "ok" button
	 * @param okHelp not used
	 * @param cancelLabel the label for the "cancel" button
	 * @param cancelHelp not used
	 */
	public ButtonDialog(JFrame frame, String title, String okLabel,
			String okHelp, String cancelLabel, String cancelHelp) {
		super((JFrame) null, title, true);
		// Both help texts are passed as null, so neither button gets a tooltip.
		addButtons(okLabel, null, cancelLabel, null);
	}

	/**
	 * Creates a new dialog.
	 * 
	 * @param dialog the dialog's parent
	 * @param title the title for the dialog
	 * @param okLabel the label for the "ok" button
	 * @param okHelp not used
	 * @param cancelLabel the label for the "cancel" button
	 * @param cancelHelp not used
	 */
	public ButtonDialog(JDialog dialog, String title, String okLabel,
			String okHelp, String cancelLabel, String cancelHelp) {
		super(dialog, title, true);
		addButtons(okLabel, null, cancelLabel, null);
	}
	
	/**
	 * Adds the two buttons to the button bar
	 */
	private void addButtons(String okLabel, String okHelp,
			String cancelLabel, String cancelHelp) {
		JButton okButton = buttonBar.addButton(okLabel, okHelp, 
				new OkButtonListener(this));
		// OK is the root pane's default button, so Enter presses it.
		getRootPane().setDefaultButton(okButton);
		buttonBar.addButton(cancelLabel, cancelHelp,
				new DismissListener(this));
	}
	
	/**
	 * Shows the dialog, waiting to be dismissed, and returns true if the OK
	 * button was pressed.
	 * 
	 * @return true if the "ok" button was pressed
	 */
	public final boolean showModal() {
		super.showModal();
		// Reports the flag as the last OK or Cancel left it.
		return accepted;
	}
	
	/**
	 * Decides whether the OK button may close the dialog.
	 */
	protected boolean canClose() {
		return true;
	}
	
	/**
	 * Call back from OK button
	 */
	static void okPressed(ButtonDialog dialog) {
		if (dialog.canClose()) {
			dialog.accepted = true;
			dialog.hideDialog();
		}
	}
	
	/**
	 * Call back from CANCEL button
	 */
	static void cancelPressed(ButtonDialog dialog) {
		// Cancel needs no canClose check, so it always closes the dialog.
		dialog.accepted = false;
		dialog.hideDialog();
	}

}
