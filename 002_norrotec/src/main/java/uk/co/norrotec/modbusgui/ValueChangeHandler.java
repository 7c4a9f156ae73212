package uk.co.norrotec.modbusgui;

import javax.swing.JOptionPane;

import uk.co.norrotec.data.DataEvent;
import uk.co.norrotec.data.DataException;
import uk.co.norrotec.data.ValueEventListener;
import uk.co.norrotec.modbus.BigValueFlags;

final class ValueChangeHandler implements ValueEventListener
{
	private final BigValuesPanel owner;

	ValueChangeHandler (final BigValuesPanel owner)
	{
		this.owner = owner;
	}

	public final void onEvent (final DataEvent event)
	{
		BigValueFlags flags = BigValuesPanel.toFlags(owner, BigValuesPanel.getSettings(owner));

		try {
			// checkFlags validates the flags; on failure the error dialog is shown.
			BigValuesPanel.getTarget(owner).checkFlags(flags);
			BigValuesPanel.getTarget(owner).setFlags(flags);
		} catch (final DataException ex) {
			JOptionPane.showMessageDialog(BigValuesPanel.getDialogParent(owner), ex
					.getMessage(), "Bad 32/64-bit value settings",
					JOptionPane.ERROR_MESSAGE);
		}
		// The flags are applied even after a failed check, so the target always follows the
		// current settings.
		BigValuesPanel.getTarget(owner).setFlags(flags);
	}
}
