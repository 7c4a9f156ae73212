package uk.co.norrotec.modbus;

/**
 * An address in a model's address space, with the bit position within the value there. The shift
 * is 0 except where several coils or discrete inputs are packed into one value.
 */
public class ModelAddress {
    private final int address;
    private final int shift;

    public ModelAddress(int address, int shift) {
        this.address = address;
        this.shift = shift;
    }

    public int getAddress() {
        return address;
    }

    public int getShift() {
        return shift;
    }
}
