/*
 * Presents a caller-supplied array of single-bit values, starting at a given address, as a
 * ModbusModel, so a command's coil or discrete-input data can be read and written through the
 * usual model calls. Reads and writes turn an address into an array index by subtracting the start
 * address. An address outside the array raises a Modbus address error. The array is not copied, so
 * writes land in the caller's array.
 */
package uk.co.norrotec.modbusgui;

import uk.co.norrotec.modbus.AddressMap;
import uk.co.norrotec.modbus.BigValueFlags;
import uk.co.norrotec.modbus.Modbus;
import uk.co.norrotec.modbus.ModbusException;
import uk.co.norrotec.modbus.ModbusModel;
import uk.co.norrotec.util.Numeric;
import uk.co.norrotec.util.ValueException;

public class CommandDiscreteModbusModel extends ModbusModel {
    private final Numeric.Value[] data;
    private final int address;

    /**
     * Constructor.
     *
     * @param address  the address of the first register
     * @param data  the values for the discrete coils
     */
    public CommandDiscreteModbusModel(final int address, final Numeric.Value[] data) {
        super(new BigValueFlags(false, false, false), null);
        this.address = address;
        this.data = data;

        AddressMap addressMap = getAddressMap();
        // Both maps are sized to the full 16-bit Modbus address range of 65536 addresses.
        addressMap.getCoilMap().setSize(65536);
        addressMap.getDiscreteInputMap().setSize(65536);
    }

    @Override
    public int getValueSize(final int registerAddress) {
        return 0;
    }

    @Override
    public boolean isSigned(final int registerAddress) throws ModbusException {
        return false;
    }

    @Override
    public int getRadix(final int registerAddress) throws ModbusException {
        return 10;
    }

    @Override
    public int getCoilValueSize() {
        return 0;
    }

    @Override
    public int getDiscreteInputValueSize() {
        return 0;
    }

    @Override
    public void setValue(final int registerAddress, final long value)
            throws ModbusException {
        try {
            // Example: start address 100 with eight values: 107 maps to index 7, while 108 and 99
            // fall outside the array and raise an address error.
            final int index = registerAddress - address;
            // createValue throws before the assignment, so a value rejected as int1 leaves the old
            // entry unchanged.
            data[index] = Numeric.Type.int1.createValue(value);
        } catch (ArrayIndexOutOfBoundsException e) {
            Modbus.addressError(null,
                    "No register at address " + registerAddress);
        } catch (ValueException e) {
            // Invalid values are ignored
        }
    }

    @Override
    public long getLongValue(final int registerAddress)
            throws ModbusException {
        try {
            final int index = registerAddress - address;
            return data[index].getLongValue();
        } catch (ArrayIndexOutOfBoundsException e) {
            Modbus.addressError("R101",
                    "No register at address " + registerAddress);
            // addressError is meant to throw; this line only gives the compiler an ending that
            // does not fall off the method.
            throw new AssertionError("Unreachable");
        }
    }
}
