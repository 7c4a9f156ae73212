/*
 * Builds the window for Modbus function 7. It sends a request with no address or table fields and
 * shows the single status byte that comes back. The byte goes into a read-only one-byte numeric
 * field displayed in radix 2.
 */
package uk.co.norrotec.modbusgui;

import uk.co.norrotec.modbus.ModbusException;
import uk.co.norrotec.modbus.ModbusMaster2;
import uk.co.norrotec.modbus.ModbusRequest;
import uk.co.norrotec.modbus.ModbusResponse;

public final class ReadExceptionStatusFrame extends FunctionWindow {
    private uk.co.norrotec.value.NumericValue statusField;

    public ReadExceptionStatusFrame(ModbusGuiHost guiHost, SlaveConfig slave,
            ModbusController controller, uk.co.norrotec.ui.HelpAction helpAction) {
        super(guiHost, slave, controller, helpAction);
        setTitle("7 Read Exception Status");
    }

    protected final void buildFields() {
        allocate(2);
        createSlaveIdField(true);
        statusField = new uk.co.norrotec.value.NumericValue(0L);
        statusField.setTypeAndSizeLenient(true, 1);
        statusField.setRadix(2);
        uk.co.norrotec.ui.FormItem statusItem = new uk.co.norrotec.ui.FormItem("Status", "Returned exception status (binary)");
        statusItem.setEditable(false);
        addField("status", uk.co.norrotec.data.NumberData.class, statusItem, statusField);
    }

    protected final void sendRequest(ModbusMaster2 modbusMaster)
            throws ModbusException {
        int slaveId = getSlaveId();
        // With no open master, fails with code 10 before any request is built.
        if (modbusMaster == null)
            throw new ModbusException(10,
                    "Connection not open");
        ModbusRequest request =
                new ModbusRequest(slaveId, 7, 0);
        ModbusResponse response;
        response = modbusMaster.respond(request);
        // Any reply that is not exactly one byte is rejected with code 3 before the status is
        // read.
        if (response.getLength() != 1)
            throw new ModbusException(3,
                    "Response is wrong length");
        // Read unsigned, so the status is 0 to 255. For example, 0xA5 becomes 165 and shows as
        // 10100101.
        int status = response.readUnsignedByte(0);
        try {
            statusField.setLong(status);
        } catch (uk.co.norrotec.data.DataException e) {
        }
    }
}
