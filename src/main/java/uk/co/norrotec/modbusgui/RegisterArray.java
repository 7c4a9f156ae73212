package uk.co.norrotec.modbusgui;

import lombok.SneakyThrows;

import uk.co.norrotec.data.ArrayData;
import uk.co.norrotec.data.BooleanData;
import uk.co.norrotec.data.DataException;
import uk.co.norrotec.modbus.BigValueFlags;
import uk.co.norrotec.modbus.ModbusException;
import uk.co.norrotec.modbus.RegisterMap;

/**
 * Provides access to an array of register values.
 *
 * @see RegisterRecord
 */

public final class RegisterArray extends RegisterMap
{
	private ArrayData   registers;

	/**
	 * Creates a register map over the given array.
	 */

	public RegisterArray (final ArrayData registers,
		final BigValueFlags flags)
	{
		super (flags);

		this.registers = registers;
	}

	public final Object getRegisters ()
	{
		return registers;
	}

	/**
	 * Returns the size in bytes of the value at the specified
	 * address.
	 */

	public final int getValueSize (final int address)
	{
		final RegisterRecord r = findRegister (address);

		return RegisterRecord.getByteSize (r.getType ());
	}

	/**
	 * Returns true if specified register value is floating point.
	 */

	public final boolean isFloatingPoint (final int address)
	{
		final RegisterRecord r = findRegister (address);

		return RegisterRecord.isFloat (r.getType ());
	}

	/**
	 * Sets the value at the specified address from a long.
	 */

	public final void setLongValue (final int address, final long value)
	{
		final RegisterRecord r = findRegister (address);

		// A rejected value is dropped without telling the caller.
		try {
			r.setLongValue (value);
		} catch (final DataException ex) {
			// Rejected values are ignored
		}
	}

	/**
	 * Sets the value at the specified address from a double.
	 */

	public final void setValue (final int address, final double value)
	{
		final RegisterRecord r = findRegister (address);

		try {
			r.setDoubleValue (value);
		} catch (final DataException ex) {
			// Rejected values are ignored
		}
	}

	/**
	 * Returns the value at the specified address as a long.
	 */

	public final long getLongValue (final int address)
	{
		final RegisterRecord r = findRegister (address);

		return r.getLongValue ();
	}

	/**
	 * Returns the value at the specified address as a double.
	 */

	public final double getDoubleValue (final int address)
	{
		final RegisterRecord r = findRegister (address);

		return r.getDoubleValue ();
	}

	/**
	 * Returns true if the given register is writable.
	 */

	public final boolean isWritable (final int address)
	{
		final RegisterRecord r = findRegister (address);

		// Returns the register's writable flag, which decides write or read in
		// ModbusController.pollRegisters.
		return ((BooleanData) r.getField("writable")).getValue ();
	}

	/**
	 * Returns a list of the addresses of all configured registers.
	 */

	public final int[] getAddresses ()
	{
		// One entry per configured register, in array order, not one per 16-bit word.
		final int[] addresses = new int[registers.size ()];

		for (int i = 0; i < addresses.length; ++i)
			addresses[i] = ((RegisterRecord) registers.get (i)).getAddress ();

		return addresses;
	}

	/**
	 * Returns a list of register lengths, one per configured register.
	 */

	public final int[] getValueSizes ()
	{
		final int[] sizes = new int[registers.size ()];

		for (int i = 0; i < sizes.length; ++i) {
			final RegisterRecord r = (RegisterRecord) registers.get (i);
			sizes[i] = RegisterRecord.getByteSize (r.getType ());
		}

		return sizes;
	}

	/**
	 * Finds the value at the given address.
	 *
	 * @throws
	 * 	ModbusException if no value is configured at given address.
	 */

	@SneakyThrows
	private RegisterRecord findRegister (final int address)
	{
		final int length = registers.size ();

		// Linear search; if two registers share an address, the first one wins.
		for (int i = 0; i < length; ++i) {
			RegisterRecord r = (RegisterRecord) registers.get (i);

			if (r.getAddress () == address)
				return r;
		}

		throw new ModbusException (2,
			"No register at address " + address);
	}

	/**
	 * Adds a copy of a register to the set.
	 *
	 * @throws
	 * 	DataException if the register cannot be added.
	 */

	public final void addRegister (final RegisterRecord value) throws DataException
	{
		// The base map is updated first, so if it throws DataException nothing is added to the
		// array.
		addRegister (value.getAddress (), RegisterRecord.getByteSize (value.getType ()));

		// A copy is stored, so later changes to the argument do not affect the map.
		final RegisterRecord value2 = new RegisterRecord ();

		value2.write (value);
		registers.add (value2);
	}

	/**
	 * Removes a register from the set.
	 */

	public final void removeRegister (final RegisterRecord register)
	{
		registers.remove (register);
	}
	
	public final void clear() {
		// Removes from the front until empty.
		while (registers.size() != 0)
			registers.removeAt(0);
	}
}
