/*
 * Builds the window for Modbus function 23, which writes one block of holding registers and reads
 * another in a single request. Separate address and count fields drive two value tables that share
 * the type and radix fields. The write table's model and panel are built with the flag true and
 * the read table's with false. canSend checks both counts against the type's byte size.
 * sendRequest hands the frame to a RegisterAdapter, which reaches both models through the static
 * accessors, and only the read table is refreshed afterwards.
 */
package uk.co.norrotec.modbusgui;

import javax.swing.JOptionPane;

import uk.co.norrotec.modbus.ModbusException;
import uk.co.norrotec.modbus.RegisterMapMaster;
import uk.co.norrotec.modbus.ModbusMaster2;

public final class ReadWriteRegistersFrame extends FunctionWindow {
    private ValuesTableModel readModel;
    private ValuesTableModel writeModel;
    private TablePanel readPanel;
    private TablePanel writePanel;
    private uk.co.norrotec.value.BoundedInt readAddress;
    private uk.co.norrotec.value.BoundedInt readCount;
    private uk.co.norrotec.value.BoundedInt writeAddress;
    private uk.co.norrotec.value.BoundedInt writeCount;

    public ReadWriteRegistersFrame(ModbusGuiHost guiHost, SlaveConfig slave,
            ModbusController controller, uk.co.norrotec.ui.HelpAction helpAction) {
        super(guiHost, slave, controller, helpAction);
        setTitle("23 Read/Write Multiple Holding Registers");
    }

    protected final void buildFields() {
        // Seven matches the fields built here: slave id, type, radix, and the read and write
        // address and count.
        allocate(7);
        createSlaveIdField(true);
        createTypeField();
        createRadixField("10");
        // Read and write ranges have their own address and count fields, so each block is placed
        // and sized independently.
        readAddress = new uk.co.norrotec.value.BoundedInt(0, 65536, 0);
        uk.co.norrotec.ui.FormItem readAddressDescriptor = new uk.co.norrotec.ui.FormItem("Read Address", // Tag
                "Address of first register to read from" // Description
        );
        addField("readAddress", uk.co.norrotec.data.IntData.class, readAddressDescriptor, readAddress);
        readCount = new uk.co.norrotec.value.BoundedInt(1, 255);
        uk.co.norrotec.ui.FormItem readCountDescriptor = new uk.co.norrotec.ui.FormItem("Read Count", // Tag
                "Number of values to read" // Description
        );
        addField("readCount", uk.co.norrotec.data.IntData.class, readCountDescriptor, readCount);
        writeAddress = new uk.co.norrotec.value.BoundedInt(0, 65536, 0);
        uk.co.norrotec.ui.FormItem writeAddressDescriptor = new uk.co.norrotec.ui.FormItem("Write Address", // Tag
                "Address of first register to write to" // Description
        );
        addField("writeAddress", uk.co.norrotec.data.IntData.class, writeAddressDescriptor, writeAddress);
        writeCount = new uk.co.norrotec.value.BoundedInt(1, 255);
        uk.co.norrotec.ui.FormItem writeCountDescriptor = new uk.co.norrotec.ui.FormItem("Write Count", // Tag
                "Number of values to write" // Description
        );
        addField("writeCount", uk.co.norrotec.data.IntData.class, writeCountDescriptor, writeCount);
    }

    protected final void attach() {
        // Both models take the same type and radix fields, so one choice governs both tables.
        readModel = new ValuesTableModel(session.getBigValuesPanel(), readAddress, getTypeField(),
                getRadixField(), readCount, false);
        readPanel = new TablePanel("Read Values", readModel, false);
        panel.add(readPanel);
        writeModel = new ValuesTableModel(session.getBigValuesPanel(), writeAddress, getTypeField(),
                getRadixField(), writeCount, true);
        writePanel = new TablePanel("Write Values", writeModel, true);
        panel.add(writePanel);
    }

    protected final void sendRequest(ModbusMaster2 modbusMaster)
            throws ModbusException {
        // The adapter takes both models' arrays and the current type when it is built, so attach
        // must already have created both models.
        try {
            RegisterMapMaster master =
                    new RegisterMapMaster(new RegisterAdapter(this), modbusMaster, getSlaveId());
            master.readWriteMultipleRegisters(readAddress.getValue(),
                    readCount.getValue(), writeAddress.getValue(), writeCount.getValue());
            // Only the read table is refreshed, on success and on failure. The write table keeps
            // the values that were sent.
            readModel.refreshLater();
        } catch (ModbusException e) {
            readModel.refreshLater();
            throw e;
        }
    }

    protected final boolean canSend() {
        // One type applies in both directions, so both counts share one limit. A 2-byte type gives
        // 255 / 2 = 127, and a read or write count of 128 is refused with a dialog naming which
        // count was too large.
        int maxCount = 255 / RegisterRecord.getByteSize(getType());
        if (readCount.getValue() > maxCount) {
            JOptionPane.showMessageDialog(this,
                    "Read Count must not exceed "+maxCount, "Count too big",
                    JOptionPane.ERROR_MESSAGE);
            return false;
        }
        if (writeCount.getValue() > maxCount) {
            JOptionPane.showMessageDialog(this,
                    "Write Count must not exceed "+maxCount, "Count too big",
                    JOptionPane.ERROR_MESSAGE);
            return false;
        }
        return true;
    }

    public final void dispose() {
        super.dispose();
        // Both models are detached after the window itself is disposed.
        readModel.detach();
        writeModel.detach();
    }


    /**
     * Package accessors through which RegisterAdapter reaches the two models.
     */
    static ValuesTableModel getReadModel(ReadWriteRegistersFrame frame) {
        return frame.readModel;
    }

    static ValuesTableModel getWriteModel(ReadWriteRegistersFrame frame) {
        return frame.writeModel;
    }
}
