package uk.co.norrotec.modbusgui;

import javax.swing.JOptionPane;

import uk.co.norrotec.data.DataEvent;
import uk.co.norrotec.data.DataEventListener;
import uk.co.norrotec.data.DataException;
import uk.co.norrotec.data.NumberData;
import uk.co.norrotec.modbus.ModbusException;
import uk.co.norrotec.modbus.RegisterMapMaster;
import uk.co.norrotec.modbus.ModbusMaster2;
import uk.co.norrotec.ui.FormItem;
import uk.co.norrotec.ui.HelpAction;
import uk.co.norrotec.value.NumericValue;
import uk.co.norrotec.value.OptionValue;

/**
 * The GUI panel for specifying Modbus function 6.
 * 
 */
public final class WriteSingleRegisterPanel
	extends FunctionWindow
	implements DataEventListener
{
	private NumericValue valueField;
	
	public
	WriteSingleRegisterPanel(
		ModbusGuiHost applet,
		SlaveConfig		slaves,
		ModbusController	master,
		HelpAction		helpAction)
	{
		super(applet, slaves, master, helpAction);
		setTitle("6 Write Single Holding Register");
	}

	// Create all the fields in the the dialog box
	protected void buildFields()
	{
		// Room for five fields: slave ID, type, radix, address and value.
		allocate(5);
		
		createSlaveIdField(false);
		createTypeField();
		createRadixField("10");
		createAddressOfRegisterField();

		valueField = new NumericValue();
		FormItem valDescriptor =
			new FormItem("Value", "Value to write to register");
		addField("value", NumberData.class, valDescriptor, valueField);
	}

	// Add event listeners.
	protected void
	attach()
	{
		// The listeners each need to do something when the
		// type or radix is changed.
		getTypeField().addListener(this);
		getRadixField().addListener(this);

		// Run once here so the value field starts with the current type and radix.
		onEvent(null);
	}
	
	// Called when the type or radix has changed, and once when the
	// listeners are attached. Updates the value field to match.
	public void onEvent(DataEvent e)
	{
		String type = getType();
		boolean isLong;
		int bytes;

		try
		{
			// Any type that is not floating-point is handled as an integer of the type's byte
			// size.
			isLong = !RegisterRecord.isFloat(type);
			bytes = RegisterRecord.getByteSize(type);
			
			// Change type of valueField if necessary
			valueField.setTypeAndSize(isLong, bytes);
		}
		catch (DataException ex)
		{
			JOptionPane.showMessageDialog(
				null,
				ex.getMessage(),
				"Can't set type",
				JOptionPane.ERROR_MESSAGE);

			// Ensure that the type option agrees with
			// the actual field
			OptionValue typeField = getTypeField();
			try
			{
				// The value field keeps its old type after a failure, so its name is rebuilt from
				// that type and size and shown in the type option.
				String oldTypeName =
				    RegisterRecord.typeName(
					valueField.isLongType(),
					valueField.getByteSize());
				typeField.setOption(oldTypeName);
			}
			catch (DataException ex2)
			{
				// Ignored
			}
		}
		
		// The radix is applied even if the type change failed.
		valueField.setRadix(getRadix());
	}
	
	// Perform the function
	protected void sendRequest(ModbusMaster2 m)
		throws ModbusException
	{
		// RegisterDataSource wraps this panel as the source of the value to write.
		RegisterMapMaster mm =
			new RegisterMapMaster(
				new RegisterDataSource(this),
				m,
				getSlaveId());
		
		mm.writeSingleRegister(getAddress());
	}

	// Accessor for the helper classes
	static NumericValue
	getValueField(WriteSingleRegisterPanel panel)
	{
		return panel.valueField;
	}
}
