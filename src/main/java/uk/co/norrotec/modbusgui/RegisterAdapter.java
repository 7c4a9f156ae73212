/*
 * Acts as the register map for a read/write-multiple request. It takes the read and write tables'
 * values and addresses from a ReadWriteRegistersFrame, together with the type chosen there.
 * Incoming values are stored into the read table's entries and outgoing values are taken from the
 * write table's, each found by searching that table's address array. Every address reports the
 * same byte size and floating flag, both taken from the one type.
 */
package uk.co.norrotec.modbusgui;

import uk.co.norrotec.data.NumberData;
import uk.co.norrotec.modbus.ModbusException;
import uk.co.norrotec.modbus.RegisterMap;

final class RegisterAdapter extends RegisterMap {
    private NumberData[] readData;
    private int[] readAddresses;
    private NumberData[] writeData;
    private int[] writeAddresses;
    private String registerType;

    RegisterAdapter(ReadWriteRegistersFrame frame) {
        super(frame.session.getBigValuesPanel().getValueSettings(), null);
        readData = ReadWriteRegistersFrame.getReadModel(frame).getValues();
        writeData = ReadWriteRegistersFrame.getWriteModel(frame).getValues();
        readAddresses = ReadWriteRegistersFrame.getReadModel(frame).getAddresses();
        writeAddresses = ReadWriteRegistersFrame.getWriteModel(frame).getAddresses();
        // The type is captured once, so a later change to the frame's type field does not affect
        // this adapter.
        registerType = frame.getType();
    }

    public final int getValueSize(int address) {
        return RegisterRecord.getByteSize(registerType);
    }

    // Find the index of the register with the given address
    private static int indexOf(int address, int[] dataAddresses)
            throws ModbusException {
        // A linear search that returns the first match. With addresses {10, 12, 14}, address 12
        // gives index 1, and address 13 falls through to code 2.
        for (int i = 0; i < dataAddresses.length; i++)
            if (dataAddresses[i] == address)
                return i;
        throw new ModbusException(2);
    }

    public final boolean isFloatingPoint(int address) {
        return RegisterRecord.isFloat(registerType);
    }

    // Values received from the slave go into the read model
    public final void setLongValue(int address, long value)
            throws ModbusException {
        int index = indexOf(address, readAddresses);
        NumberData data = readData[index];
        try {
            data.setLong(value);
        }
        catch (uk.co.norrotec.data.DataException e) {
        }
    }

    public final void setValue(int address, double value) throws ModbusException {
        int index = indexOf(address, readAddresses);
        NumberData data = readData[index];
        try {
            data.setDouble(value);
        }
        catch (uk.co.norrotec.data.DataException e) {
        }
    }

    // Values sent to the slave come from the write model
    public final long getLongValue(int address) throws ModbusException {
        int index = indexOf(address, writeAddresses);
        NumberData data = writeData[index];
        return data.getLong();
    }

    public final double getDoubleValue(int address) throws ModbusException {
        int index = indexOf(address, writeAddresses);
        NumberData data = writeData[index];
        return data.getDouble();
    }
}
