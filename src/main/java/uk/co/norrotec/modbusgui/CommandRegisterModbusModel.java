/*
 * Presents a fixed array of numeric values, all of one Numeric type, as a ModbusModel keyed by
 * register address. The constructor lays the values out from a start address, stepping by the
 * increment the flags give for the type's size, and every getter and setter maps an address back
 * to its array index. Reads and writes go to the array passed in, which is stored as given.
 */
package uk.co.norrotec.modbusgui;

import uk.co.norrotec.modbus.BigValueFlags;
import uk.co.norrotec.modbus.Modbus;
import uk.co.norrotec.modbus.ModbusException;
import uk.co.norrotec.modbus.ModbusModel;
import uk.co.norrotec.util.Numeric;
import uk.co.norrotec.util.ValueException;

public class CommandRegisterModbusModel extends ModbusModel {
	private final Numeric.Value[] data;
	/**
	 * addresses[i] is the register address of data[i].
	 */
	private final int[] addresses;
	private int address;
	private final Numeric.Type type;
	private final int radix;

	public CommandRegisterModbusModel(BigValueFlags flags, Numeric.Type type,
			int radix, int address, Numeric.Value[] data) {
		super(flags);

		this.type = type;
		this.radix = radix;

		this.address = address;
		this.data = data;

		// Example: a start of 100, three values and an increment of 2 give addresses 100, 102 and
		// 104.
		int count = data.length;
		addresses = new int[count];
		int addr = address;
		int inc = flags.addressIncrement(type.getSize());
		for (int i = 0; i < count; ++i) {
			addresses[i] = addr;
			addr += inc;
		}
	}

	@Override
	public int getValueSize(int index) {
		return type.getSize();
	}

	@Override
	public int[] getAddresses() {
		return addresses;
	}

	/**
	 * Every entry is the same size, since all values share one type; the array is empty when there
	 * are no values.
	 */
	@Override
	public int[] getValueSizes() {
		int[] r = new int[addresses.length];
		int s = getValueSize(0);
		for (int i = 0; i < r.length; ++i)
			r[i] = s;
		return r;
	}

	/**
	 * Linear search over the laid-out addresses; an address between two values or outside the
	 * range is an error. Modbus.addressError reports it, and the throw after it only ends the
	 * method.
	 */
	private int findAddress(int addr) throws ModbusException {
		for (int i = 0; i < addresses.length; ++i)
			if (addresses[i] == addr)
				return i;
		Modbus.addressError("R101", "No register at address " + addr);
		/* NOTREACHED */
		throw new AssertionError("Unreachable");
	}

	/**
	 * Radix and float-ness belong to the whole model; the address is not looked at.
	 */
	@Override
	public int getRadix(int addr) {
		return radix;
	}

	@Override
	public boolean isFloat(int addr) {
		return type.isFloat();
	}

	@Override
	public void setValue(int addr, long value) throws ModbusException {
		int index = findAddress(addr);
		// Values are built through the model's type, so stored values always have that type. If
		// the type rejects the value, the previous value is kept.
		try {
			data[index] = type.createValue(value);
		} catch (ValueException e) {
		}
	}

	/**
	 * Same keep-on-reject rule as the long overload.
	 */
	@Override
	public void setValue(int addr, double value) throws ModbusException {
		int index = findAddress(addr);
		try {
			data[index] = type.createValue(value);
		} catch (ValueException e) {
		}
	}

	/**
	 * An unknown address raises the error from findAddress rather than returning a value.
	 */
	@Override
	public long getLongValue(int addr) throws ModbusException {
		int index = findAddress(addr);
		return data[index].getLongValue();
	}

	@Override
	public double getDoubleValue(int addr) throws ModbusException {
		int index = findAddress(addr);
		return data[index].getDoubleValue();
	}
}
