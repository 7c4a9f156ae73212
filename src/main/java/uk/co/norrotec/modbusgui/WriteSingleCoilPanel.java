/*
 * Provides the form window for Modbus function 5, which writes one coil on a slave. buildFields
 * sets up three fields: slave id, coil address and an on/off value. sendRequest wraps the
 * connection in a RegisterMapMaster over a StatusRegisterMap built from this panel. The static
 * getValueData accessor exposes the private value to classes in the package.
 */
package uk.co.norrotec.modbusgui;

import uk.co.norrotec.data.BooleanData;
import uk.co.norrotec.modbus.ModbusException;
import uk.co.norrotec.modbus.RegisterMapMaster;
import uk.co.norrotec.modbus.ModbusMaster2;
import uk.co.norrotec.ui.FormItem;
import uk.co.norrotec.ui.HelpAction;
import uk.co.norrotec.value.BooleanValue;

/**
 * Panel for performing function 5
 */

public final class WriteSingleCoilPanel extends FunctionWindow
{
	private BooleanValue valueData;

	public WriteSingleCoilPanel(final ModbusGuiHost host,
	                            final SlaveConfig config,
	                            final ModbusController controller,
	                            final HelpAction help)
	{
		super(host, config, controller, help);
		setTitle("5 Write Single Coil");
	}

	protected final void buildFields()
	{
		// The allocated count matches the three fields added below.
		allocate(3);
		createSlaveIdField(false);
		
		createAddressField("Address of coil");
		valueData = new BooleanValue();
		final FormItem valueField = new FormItem("Set coil to 1 (ON)?",
		                                         "Set Coil to 1 (ON)"+
		                                         " or 0 (OFF)");
		addField("value", BooleanData.class, valueField, valueData);
	}

	protected final void sendRequest(final ModbusMaster2 connection) 
		throws ModbusException
	{
		RegisterMapMaster poller;
		final StatusRegisterMap registerMap =
				new StatusRegisterMap(this);

		poller = new RegisterMapMaster(registerMap, connection, getSlaveId());
		// A new RegisterMapMaster is created for each request and sends function 5 for the coil at
		// getAddress.
		poller.writeSingleCoil(getAddress());
	}

	/**
	 * Static, so that classes in the package can read the coil value without a public getter.
	 */
	static BooleanValue getValueData(final WriteSingleCoilPanel panel)
	{
		return panel.valueData;
	}
}
