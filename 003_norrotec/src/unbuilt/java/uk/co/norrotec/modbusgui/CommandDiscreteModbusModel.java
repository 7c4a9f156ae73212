/*
 * A ModbusModel that serves a run of coil or discrete-input values from the given array, starting
 * at address. Reads and writes at addr use data[addr - address], and an index outside the array is
 * reported through Modbus.addressError with code R101. Both the coil and discrete-input maps are
 * sized 65536, the full 16-bit address range.
 */
package uk.co.norrotec.modbusgui;

import uk.co.norrotec.modbus.AddressMap;
import uk.co.norrotec.modbus.BigValueFlags;
import uk.co.norrotec.modbus.Modbus;
import uk.co.norrotec.modbus.ModbusException;
import uk.co.norrotec.modbus.ModbusModel;
import uk.co.norrotec.util.Numeric;

public class CommandDiscreteModbusModel extends ModbusModel {
	private final Numeric.Value[] data;
	private final int address;

	public CommandDiscreteModbusModel(int address, Numeric.Value[] data) {
		super(new BigValueFlags(false, false, false), null);
		this.address = address;
		this.data = data;
		AddressMap addrMap = getAddressMap();
		addrMap.getCoilMap().setSize(65536);
		addrMap.getDiscreteInputMap().setSize(65536);
	}

	@Override
	public int getValueSize(int addr) {
		return 0;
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
	public void setValue(int addr, long l) throws ModbusException {
		try {
			int i = addr - address;
			// Example: with address 100, a write to 103 stores an int1 value in data[3]. An addr
			// below 100 gives a negative index, which is caught the same way.
			data[i] = Numeric.Type.int1.createValue(l);
		} catch (ArrayIndexOutOfBoundsException ex) {
			Modbus.addressError("R101", "No register at address " + addr);
		}
	}

	@Override
	public long getLongValue(int addr) throws ModbusException {
		try {
			int i = addr - address;
			return data[i].getLongValue();
		} catch (ArrayIndexOutOfBoundsException ex) {
			Modbus.addressError("R101", "No register at address " + addr);
			throw new AssertionError("Unreachable");
		}
	}
}
