package uk.co.norrotec.modbusgui;

import uk.co.norrotec.gui.WComboBox;
import uk.co.norrotec.modbus.ModbusException;

/**
 * This selects from a {@code ModbusException} from a set of common
 * exceptions. There is also an "OK" option, which corresponds to there not
 * being an exception. {@code null} still represents there not being an
 * exception. A timed out exception is where no response was received for a
 * request. An Invalid Response exception is where a response was received but
 * was invalid.
 */
public class ExceptionSelector extends WComboBox<ModbusException> {
	/** Names shown in the combo box */
	private static String[] names =
		{"OK",
		"Timed out",
		"Invalid response",
		"Error response 1: Illegal function",
		"Error response 2: Illegal data address",
		"Error response 3: Illegal data value",
		"Error response 4: Server failure",
		"Error response 5: Acknowledge",
		"Error response 6: Server busy",
		"Error response 8: Memory parity error",
		"Error response 10: No path available to target",
		"Error response 11: Target device failed to respond"};

	/** Exception corresponding to a timed out exception */
	private static ModbusException timedOutException =
		new ModbusException(11,
		null, "Timed out", false);
	
	/** Exception corresponding to an invalid response */
	private static ModbusException invalidResponseException =
		new ModbusException(3,
		null, "Invalid response", false);
	
	/** Exceptions corresponding to the combo box names */
	private static ModbusException[] exceptions =
		{ModbusException.NO_ERROR,
		timedOutException,
		invalidResponseException,
		new ModbusException(1, null, null, true),
		new ModbusException(2, null, null, true),
		new ModbusException(3, null, null, true),
		new ModbusException(4, null, null, true),
		new ModbusException(5, null, null, true),
		new ModbusException(6, null, null, true),
		new ModbusException(8, null, null, true),
		new ModbusException(10, null, null, true),
		new ModbusException(11, null, null, true)};

	/**
	 * Create the exception selector.
	 * @param	labelText		Text for the label field
	 */
	public ExceptionSelector(String labelText) {
		// names and exceptions are matched by index, so both arrays must keep the same length and
		// order.
		super(labelText, exceptions, names);
	}

	/**
	 * Get the currently selected item. {@code null} is returned for an
	 * {@code OK} item.
	 */
	@Override
	public ModbusException getValue() {
		ModbusException item = super.getValue();
		// Any item with error code 0 is reported as null, so callers never see the OK item itself.
		if (item.getErrorCode() == 0)
			item = null;
		return item;
	}

	/**
	 * Set the currently selected item. {@code null} results in an {@code OK}
	 * item being selected. Non-response exceptions are converted to the
	 * generic OK, timed out or invalid response items according to their
	 * error code. Values not in the list are ignored.
	 */
	@Override
	public void setValue(ModbusException item) {
		if (item == null)
			item = ModbusException.NO_ERROR;
		else if (!item.isResponse()) {
			// Non-response exceptions are mapped by code: 0 gives OK, 11 gives Timed out, and any
			// other code gives Invalid response. For example, a non-response code 3 selects
			// Invalid response, not Error response 3.
			int errorCode = item.getErrorCode();
			if (errorCode == 0)
				item = ModbusException.NO_ERROR;
			else if (errorCode == 11)
				item = timedOutException;
			else
				item = invalidResponseException;
		}
		try {
			// A response code with no entry, such as 7, leaves the current selection unchanged.
			super.setValue(item);
		}
		catch (IllegalArgumentException e) {
		}
	}
}
