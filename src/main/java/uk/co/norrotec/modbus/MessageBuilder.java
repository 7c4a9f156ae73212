package uk.co.norrotec.modbus;

import java.io.ByteArrayOutputStream;

/**
 * Builds the data of a Modbus message a field at a time. 16-bit values are added high byte first,
 * as Modbus sends them.
 */
public class MessageBuilder {
    private final ByteArrayOutputStream data = new ByteArrayOutputStream();

    /**
     * Adds the low 8 bits of a value.
     */
    public void addByte(int value) {
        data.write(value);
    }

    /**
     * Adds the low 16 bits of a value, high byte first; for example 0x1234 adds 0x12, 0x34.
     */
    public void addInt(int value) {
        data.write(value >> 8);
        data.write(value);
    }

    public void addData(byte[] bytes) {
        addData(bytes, 0, bytes.length);
    }

    public void addData(byte[] bytes, int offset, int length) {
        data.write(bytes, offset, length);
    }

    /**
     * @return a new array holding the bytes added so far
     */
    public byte[] getData() {
        return data.toByteArray();
    }
}
