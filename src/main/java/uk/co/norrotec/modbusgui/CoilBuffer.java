/*
 * Exposes a caller's byte array as a Modbus register map for coil reads and writes, with one array
 * element per address counted from offset. The constructor opens the full coil and discrete-input
 * address ranges. The value accessors turn an address into an array index and report an
 * out-of-range index as ModbusException code 2.
 */
package uk.co.norrotec.modbusgui;

import uk.co.norrotec.modbus.ModbusException;
import uk.co.norrotec.modbus.RegisterMap;

public final class CoilBuffer extends RegisterMap {
    private byte[] bytes;
    private int offset;

    public CoilBuffer(int offset, byte[] bytes) {
        super(new uk.co.norrotec.modbus.BigValueFlags(false, false, false), null);
        this.offset = offset;
        this.bytes = bytes;
        
        uk.co.norrotec.modbus.AddressMap addressSpace = getAddressSpace();
        // Opens all 65536 coil and discrete-input addresses.
        addressSpace.getCoilMap().setSize(65536);
        addressSpace.getDiscreteInputMap().setSize(65536);
    }

    /**
     * Reports zero for the value size and the coil and input sizes.
     */
    public final int getValueSize(int address) {
        return 0;
    }

    public final int getCoilSize() {
        return 0;
    }

    public final int getInputSize() {
        return 0;
    }
    
    public final void setLongValue(int address, long value) throws ModbusException {
        try {
            // With offset 100, address 103 maps to bytes[3]. Address 99 gives index -1, which the
            // catch turns into code 2. The cast keeps only the low 8 bits of value.
            int c = address - offset;
            bytes[c] = (byte) value;
        } catch (ArrayIndexOutOfBoundsException e) {
            throw new ModbusException(2);
        }
    }

    public final long getLongValue(int address) throws ModbusException {
        long result;
        try {
            int c = address - offset;
            result = bytes[c];
        } catch (ArrayIndexOutOfBoundsException e) {
            throw new ModbusException(2);
        }
        return result;
    }
}
