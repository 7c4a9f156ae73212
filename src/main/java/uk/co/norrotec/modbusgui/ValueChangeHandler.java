/*
 * Reacts to a change in the owner's 32/64-bit value settings by building flags from its values,
 * checking them against the owner's connection and applying them. A DataException from the check
 * shows an error dialog and returns before the flags are set.
 */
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
		BigValueFlags flags = BigValuesPanel.flagsFor(owner, BigValuesPanel.valuesOf(owner));

		try {
			BigValuesPanel.connectionOf(owner).checkFlags(flags);
			BigValuesPanel.connectionOf(owner).setBigValueFlags(flags);
		} catch (final DataException ex) {
			JOptionPane.showMessageDialog(BigValuesPanel.dialogOf(owner), ex
					.getMessage(), "Bad 32/64-bit value settings",
					JOptionPane.ERROR_MESSAGE);
			return;
		}
		// The flags are applied only after a successful check, so the target follows the
		// current valid settings.
		BigValuesPanel.connectionOf(owner).setBigValueFlags(flags);
	}
}
