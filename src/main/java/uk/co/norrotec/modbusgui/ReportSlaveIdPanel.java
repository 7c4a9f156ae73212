/*
 * Window for Modbus function 17, Report Slave ID. It shows the reported slave ID, run indicator
 * and additional bytes in three read-only fields. sendRequest clears the old results first, then
 * checks the response length and byte count before decoding. It raises ModbusException when there
 * is no connection or the reply is malformed.
 */
package uk.co.norrotec.modbusgui;

import uk.co.norrotec.data.DataException;
import uk.co.norrotec.data.IntData;
import uk.co.norrotec.data.StringData;
import uk.co.norrotec.modbus.ModbusException;
import uk.co.norrotec.modbus.ModbusMaster2;
import uk.co.norrotec.modbus.ModbusRequest;
import uk.co.norrotec.modbus.ModbusResponse;
import uk.co.norrotec.ui.FormItem;
import uk.co.norrotec.ui.HelpAction;
import uk.co.norrotec.util.Bytes;
import uk.co.norrotec.value.BoundedInt;
import uk.co.norrotec.value.StringValue;

@SuppressWarnings("serial")
public final class ReportSlaveIdPanel extends FunctionWindow {

    private BoundedInt slaveIdData;
    private StringValue runIndicatorData;
    private StringValue additionalData;

    public ReportSlaveIdPanel(ModbusGuiHost app, SlaveConfig slave,
                              ModbusController modbusController,
                              HelpAction helpAction) {
        super(app, slave, modbusController, helpAction);
        setTitle("17 Report Slave ID");
    }

    protected void buildFields() {
        // allocate(4) matches the request's slave ID field plus the three result fields added
        // below.
        allocate(4);

        createSlaveIdField(true);

        slaveIdData = new BoundedInt();
        FormItem slaveIdItem =
                new FormItem("Slave ID", "Reported Slave ID");
        // The result fields are created read-only.
        slaveIdItem.setEditable(false);
        addField("slave", IntData.class, slaveIdItem, slaveIdData);

        runIndicatorData = new StringValue();
        FormItem runIndicatorItem =
                new FormItem("Run Indicator Status", "Reported Run Indicator Status");
        runIndicatorItem.setEditable(false);
        addField("run", StringData.class, runIndicatorItem, runIndicatorData);

        additionalData = new StringValue();
        FormItem additionalItem =
            new FormItem("Additional Data", "Reported Additional Data");
        additionalItem.setEditable(false);
        addField("data", StringData.class, additionalItem, additionalData);
    }

    protected void sendRequest(ModbusMaster2 context)
            throws ModbusException {
        // Clear the previously reported values
        try {
            // Clearing happens before the connection check, so a failed request leaves the fields
            // blank rather than showing the previous reply.
            slaveIdData.setValue(0);
            runIndicatorData.setText("");
            additionalData.setText("");
        } catch (DataException e) {
            // ignore
        }

        if (context == null) {
            String message = "Connection not open";
            throw new ModbusException(10, message);
        }

        int slaveId = getSlaveId();
        ModbusRequest request =
            new ModbusRequest(slaveId, 17, 0);
        ModbusResponse response = context.respond(request);
        // Index 0 holds the byte count, 1 the slave ID and 2 the run indicator, so at least 3
        // bytes are needed.
        if (response.getLength() < 3) {
            String message = "Response too short";
            throw new ModbusException(3, message);
        }
        int byteCount = response.readUnsignedByte(0);
        // The count covers everything after itself: a 5-byte response must report 4.
        if (byteCount != response.getLength() - 1) {
            String message = "Byte count not consistent with response size";
            throw new ModbusException(3, message);
        }
        try {
            slaveIdData.setValue(response.readUnsignedByte(1));
            runIndicatorData.setText((response.readUnsignedByte(2) != 0) ? "ON" : "OFF");
            // Additional data runs from index 3 to the end. With byteCount 4 that is 4 - 2 = 2
            // bytes, at indices 3 and 4; a 3-byte response gives none.
            byte[] data = response.readBytes(3, byteCount - 2);

            boolean ascii = true;
            for (int i = 0; i < data.length; i++) {
                byte b = data[i];
                // Java bytes are signed, so values 0x80 and above are negative and fail the first
                // test; only 0x20..0x7e keeps ascii true.
                if (b < 0x20 || b >= 0x7f) {
                    ascii = false;
                    break;
                }
            }

            // Empty data counts as ASCII and shows as an empty string. new String decodes with the
            // platform default charset.
            String s = (ascii) ? new String(data) : Bytes.toHexString(data);

            additionalData.setText(s);
        } catch (DataException e) {
            // ignore
        }
    }
}
