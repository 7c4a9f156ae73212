/*
 * Builds and sends the Modbus function 8 request form. buildFields creates the slave ID,
 * sub-function, data and read-only result fields, and sendRequest reads the first two back, writes
 * the sub-function code and data word as two shorts, checks the reply, and stores the reply's data
 * word in result. sendRequest uses the fields that buildFields creates, so it cannot run before
 * them.
 */
package uk.co.norrotec.modbusgui;

import uk.co.norrotec.data.DataException;
import uk.co.norrotec.data.IntData;
import uk.co.norrotec.data.OptionData;
import uk.co.norrotec.modbus.Modbus;
import uk.co.norrotec.modbus.ModbusException;
import uk.co.norrotec.modbus.ModbusMaster2;
import uk.co.norrotec.modbus.ModbusRequest;
import uk.co.norrotec.modbus.ModbusResponse;
import uk.co.norrotec.ui.FormItem;
import uk.co.norrotec.ui.HelpAction;
import uk.co.norrotec.ui.OptionItem;
import uk.co.norrotec.value.BoundedInt;
import uk.co.norrotec.value.OptionValue;

/**
 * Window for function 8. The chosen sub-function is sent with its data word, and the data word of
 * the reply is shown.
 */
public final class DiagnosticsWindow extends FunctionWindow {
    /**
     * The order of this array sets the order of entries in the sub-function list.
     */
    private static final int[] CODES = { Modbus.DIAG_RETURN_QUERY_DATA,
            Modbus.DIAG_RESTART_COMM_OPTION, Modbus.DIAG_RETURN_DIAGNOSTIC_REGISTER,
            Modbus.DIAG_CHANGE_ASCII_INPUT_DELIMITER, Modbus.DIAG_FORCE_LISTEN_ONLY_MODE,
            Modbus.DIAG_CLEAR_COUNTERS, Modbus.DIAG_RETURN_BUS_MESSAGE_COUNT,
            Modbus.DIAG_RETURN_BUS_COMM_ERROR_COUNT, Modbus.DIAG_RETURN_BUS_EXCEPTION_COUNT,
            Modbus.DIAG_RETURN_SLAVE_MESSAGE_COUNT, Modbus.DIAG_RETURN_SLAVE_NO_RESPONSE_COUNT,
            Modbus.DIAG_RETURN_SLAVE_NAK_COUNT, Modbus.DIAG_RETURN_SLAVE_BUSY_COUNT,
            Modbus.DIAG_RETURN_BUS_CHARACTER_OVERRUN_COUNT, Modbus.DIAG_CLEAR_OVERRUN_COUNTER };

    private OptionValue subFunction;
    private BoundedInt data;
    private BoundedInt result;

    public DiagnosticsWindow(ModbusGuiHost guiHost, SlaveConfig slave,
            ModbusController controller, HelpAction helpAction) {
        super(guiHost, slave, controller, helpAction);
        setTitle("8 Diagnostics");
    }

    protected final void buildFields() {
        // 4 is the number of fields created below: the slave ID field and the three addField
        // calls.
        allocate(4);
        createSlaveIdField(false);

        // The option values are the sub-function codes, labelled with their names.
        String[] codes = new String[CODES.length];
        String[] labels = new String[CODES.length];
        for (int i = 0; i < CODES.length; i++) {
            codes[i] = Integer.toString(CODES[i]);
            labels[i] = CODES[i] + " " + Modbus.getDiagFunctionName(CODES[i]);
        }
        subFunction = new OptionValue(codes);
        OptionItem subFunctionItem = new OptionItem("Sub-function", "Diagnostic sub-function", labels);
        addField("subfunction", OptionData.class, subFunctionItem, subFunction);

        // 0 to 0xFFFF is the range of one unsigned 16-bit word, the size written by writeShort in
        // sendRequest.
        data = new BoundedInt(0, 0xFFFF, 0);
        addField("data", IntData.class, new FormItem("Data", "Data word sent with the request"), data);

        result = new BoundedInt(0, 0xFFFF, 0);
        FormItem resultItem = new FormItem("Result", "Data word received in the response");
        // Only sendRequest fills this field, from the reply.
        resultItem.setEditable(false);
        addField("result", IntData.class, resultItem, result);
    }

    protected final void sendRequest(ModbusMaster2 modbusMaster)
            throws ModbusException {
        if (modbusMaster == null)
            throw new ModbusException(10, "Connection not open");
        // The option string is the decimal code built in buildFields, so "8" parses back to 8.
        int code = Integer.parseInt(subFunction.getOption());
        ModbusRequest request = new ModbusRequest(getSlaveId(), Modbus.FUNC_DIAGNOSTICS, 0);
        // The request data is four bytes: the sub-function code followed by the data word.
        request.writeShort(code);
        request.writeShort(data.getValue());
        // The request is sent even to slave 0; only the reply checks below are skipped for a
        // broadcast.
        ModbusResponse response = modbusMaster.respond(request);
        // A broadcast gets no reply, only the echo of the request.
        if (getSlaveId() == 0)
            return;
        // A valid reply is exactly four bytes: the echoed sub-function at offset 0 and the data
        // word at offset 2. A 2-byte reply is rejected here before either is read.
        if (response.getLength() != 4)
            throw new ModbusException(3, "Response is wrong length");
        if (response.readUnsignedShort(0) != code)
            throw new ModbusException(3, "Response is for another sub-function");
        try {
            result.setValue(response.readUnsignedShort(2));
        } catch (DataException e) {
            // The field covers every 16-bit value.
        }
    }
}
