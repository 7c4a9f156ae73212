/*
 * Serves register reads and writes for one register type from two parallel arrays: addresses[i] is
 * the Modbus address backed by numbers[i]. Every address shares the byte size and float flag of
 * that one type. Each value lookup scans the address list, so its cost grows with the list length.
 */
package uk.co.norrotec.modbusgui;

import uk.co.norrotec.data.DataException;
import uk.co.norrotec.data.NumberData;
import uk.co.norrotec.modbus.BigValueFlags;
import uk.co.norrotec.modbus.ModbusException;
import uk.co.norrotec.modbus.RegisterMap;

/**
 * Maps a Modbus device onto a set of data objects (NumberData).
 */

public final class DataRegisterMap extends RegisterMap {
    private NumberData[] numbers;
    private String registerType;
    /**
     * Must be the same length as numbers, because index i here selects numbers[i].
     */
    private int[] addresses;

    public DataRegisterMap(BigValueFlags settings, String registerType,
	    int[] addresses, NumberData[] numbers) {
	super(settings);
	this.registerType = registerType;
	this.addresses = addresses;
	this.numbers = numbers;
    }

    @Override
    public int[] getAddresses() {
	return addresses;
    }

    public int[] getValueSizes() {
	int size;
	int[] sizes;

	// For example, "int32" with three addresses gives {4, 4, 4}.
	size = RegisterRecord.getByteSize(registerType);
	sizes = new int[addresses.length];
	for (int i = 0; i < sizes.length; i++) {
	    sizes[i] = size;
	}
	return sizes;
    }

    @Override
    public int getValueSize(int address) {
	return RegisterRecord.getByteSize(registerType);
    }

    /**
     * A linear search that returns the first match, so a duplicate address always resolves to its
     * first position. An address not in the list raises ModbusException instead of returning an
     * index.
     */
    private int indexOf(int address) throws ModbusException {
	for (int i = 0; i < addresses.length; i++) {
	    if (addresses[i] == address) {
		return i;
	    }
	}
	throw new ModbusException(2);
    }

    @Override
    public boolean isFloatingPoint(int address) {
	return RegisterRecord.isFloat(registerType);
    }

    @Override
    public long getLongValue(int address) throws ModbusException {
	int offset;
	NumberData data;

	offset = indexOf(address);
	data = numbers[offset];
	return data.getLong();
    }

    @Override
    public double getDoubleValue(int address) throws ModbusException {
	int offset;
	NumberData data;

	offset = indexOf(address);
	data = numbers[offset];
	return data.getDouble();
    }

    @Override
    public void setLongValue(int address, long value) throws ModbusException {
	int offset;
	NumberData data;

	// An unknown address throws before any data is touched.
	offset = indexOf(address);
	data = numbers[offset];
	try {
	    data.setLong(value);
	} catch (DataException e) {
	    // Invalid values are ignored.
	}
    }

    @Override
    public void setValue(int address, double value) throws ModbusException {
	int offset;
	NumberData data;

	offset = indexOf(address);
	data = numbers[offset];
	try {
	    data.setDouble(value);
	} catch (DataException e) {
	    // Invalid values are ignored.
	}
    }
}
