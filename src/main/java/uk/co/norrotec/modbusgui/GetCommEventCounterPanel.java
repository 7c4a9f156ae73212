package uk.co.norrotec.modbusgui;

import uk.co.norrotec.data.DataException;
import uk.co.norrotec.data.IntData;
import uk.co.norrotec.modbus.ModbusException;
import uk.co.norrotec.modbus.ModbusMaster2;
import uk.co.norrotec.modbus.ModbusRequest;
import uk.co.norrotec.modbus.ModbusResponse;
import uk.co.norrotec.ui.FormItem;
import uk.co.norrotec.ui.HelpAction;
import uk.co.norrotec.value.BoundedInt;

/**
 * The GUI panel for Modbus function 11 (Get Comm Event Counter).
 */
public final class GetCommEventCounterPanel
	extends FunctionWindow
{
	private BoundedInt status;
	private BoundedInt count;
	
	public
	GetCommEventCounterPanel(
		ModbusGuiHost	applet,
		SlaveConfig		slaves,
		ModbusController	master,
		HelpAction		helpAction)
	{
		super(applet, slaves, master, helpAction);
		setTitle("11 Get Comm Event Counter");
	}

	// Create fields in the dialog box
	protected void buildFields()
	{
		// Room for three fields: slave ID, status and event count.
		allocate(3);
		
		createSlaveIdField(true);
		
		status = new BoundedInt();
		FormItem descriptor = new FormItem("Status", "Status received in response");
		// Status is read-only in the form and only holds a value taken from the response.
		descriptor.setEditable(false);
		addField("status", IntData.class, descriptor, status);
		
		count = new BoundedInt();
		descriptor = new FormItem("Event Count", "Event count received in response");
		descriptor.setEditable(false);
		addField("count", IntData.class, descriptor, count);
	}
	
	/**
	 * Send a request and process the response.
	 */
	protected void sendRequest(ModbusMaster2 master)
		throws ModbusException
	{
	    if (master == null)
	    {
		throw new ModbusException(10,
					  "Connection not open");
	    }
	
	    int slaveId	= getSlaveId();

	    // Function 11 takes no request data, so the request is built with a final argument of 0.
	    ModbusRequest request = new ModbusRequest(slaveId, 11, 0);
	    ModbusResponse response = master.respond(request);

	    // The reply must hold exactly two 16-bit words: status at byte offset 0 and event count at
	    // offset 2.
	    if (response.getLength() != 4)
	    {
		throw new ModbusException(3,
					  "Incorrect response size");
	    }

	    // Set the status and count fields.
	    try
	    {
		status.setValue(response.readUnsignedShort(0));
		count.setValue(response.readUnsignedShort(2));
	    }
	    catch (DataException e)
	    {
		return;
	    }
	}
}
