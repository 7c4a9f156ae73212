package uk.co.norrotec.modbusgui;

import javax.swing.JOptionPane;

import uk.co.norrotec.data.DataEvent;
import uk.co.norrotec.data.DataException;
import uk.co.norrotec.data.ValueEventListener;
import uk.co.norrotec.modbus.BigValueFlags;

final class ValueChangeHandler implements ValueEventListener
{
	private final BigValueSettings owner;

	ValueChangeHandler (final BigValueSettings owner)
	{
		this.owner = owner;
	}

	public final void onEvent (final DataEvent event)
	{
		BigValueFlags flags = BigValueSettings.toFlags(owner, BigValueSettings.getSettings(owner));

		try {
			// checkFlags validates the flags; on failure the error dialog is shown.
			BigValueSettings.getTarget(owner).checkFlags(flags);
			BigValueSettings.getTarget(owner).setFlags(flags);
		} catch (final DataException ex) {
			JOptionPane.showMessageDialog(BigValueSettings.getDialogParent(owner), ex
					.getMessage(), "Bad 32/64-bit value settings",
					JOptionPane.ERROR_MESSAGE);
		}
		// The flags are applied even after a failed check, so the target always follows the
		// current settings.
		BigValueSettings.getTarget(owner).setFlags(flags);
	}
}
