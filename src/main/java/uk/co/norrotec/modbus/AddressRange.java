package uk.co.norrotec.modbus;

import uk.co.norrotec.data.DataException;

/**
 * A range of valid addresses, together with a base address for the
 * first address and a multiplier.
 */
public final class AddressRange
{
	/**
	 * A descriptive name for this address range, used in error messages.
	 */
	private final String name;

	/**
	 * The first address of this range.
	 */
	private int base;

	/**
	 * The maximum number of addresses in this range.
	 */
	private int count;

	/**
	 * The multiplier for this range.
	 * One of 1, 8, 16, 32 or 64.
	 */
	private int multiplier;

	/**
	 * Package visibility method to get the multiplier.
	 */
	final int getMultiplier ()
	{
		return (multiplier);
	}

	/**
	 * Constructor.
	 * The fields are stored without validation.
	 * 
	 * @param name			the name of the range
	 * @param base			the lowest address in the range
	 * @param count			the number of addresses in the range
	 * @param multiplier	the multiplier for this range
	 */
	private AddressRange (AddressMap map, String name, int base,
		int count, int multiplier, byte dummy)
	{
		// Stored as given; only the setters check their values.
		this.name = name;

		this.base = base;
		this.count = count;
		this.multiplier = multiplier;
	}
	
	/**
	 * Set the base of this address range.
	 * @param base		the new base for this range
	 * @throws DataException 
	 */
	public final void setBase (int base) throws DataException
	{
		if (base < 0)
			throw new DataException ("Base cannot be negative");
		
		this.base = base;
	}
	
	/**
	 * Set the number of addresses in this address range.
	 * @param count		the new number of addresses for this range
	 * @throws DataException 
	 */
	public final void setCount (int count) throws DataException
	{
		if (count < 0  ||  count > 0x10000)
			throw new DataException ("Number of addresses must be in range 0..65536");
		
		this.count = count;
	}
	
	/**
	 * Set the multiplier for this address range.
	 * Throw DataException if the argument is not one of 1, 8, 16, 32, or 64
	 * @param mult
	 * @throws DataException
	 */
	final void setMultiplier (int mult) throws DataException
	{
		if (mult != 1  &&  mult != 8  &&  mult != 16  &&  mult != 32  &&  mult != 64)
			throw new DataException ("Invalid multiplier");
		
		this.multiplier = mult;
	}
	
	/**
	 * Return the register number to use for a given address key.
	 * If the address is out of range, throw a ModbusException
	 * with code ILLEGAL_DATA_ADDRESS.
	 * <p>
	 * The result is the address minus the base, multiplied by the
	 * multiplier, plus the offset.
	 * @throws ModbusException
	 */
	final int mapAddress (AddressKey key) throws ModbusException
	{
		int a = key.getAddress ();
		int b = key.getOffset ();
		// Example: base 100, multiplier 8, offset 3, address 102 gives (102 - 100) * 8 + 3 = 19,
		// valid only if count is above 19.
		int mappedAddress = (a - base) * multiplier + b;
		
		// Addresses below the base give a negative result and are rejected.
		if (mappedAddress < 0  ||  mappedAddress >= count)
			throw new ModbusException (Modbus.ERROR_ILLEGAL_DATA_ADDRESS,
				name + " address $" + key.getAddress () + " out of range");
		
		return (mappedAddress);
	}

	/**
	 * Return true if a given address is included in this address range.
	 */
	final boolean contains (int address)
	{
		// Checks only the start of the address; no key offset is applied here.
		if (address < base)
			return (false);

		int a = address - base;
		
		if (a * multiplier < 0  ||  a * multiplier >= count)
			return (false);
		
		return (true);
	}

	/**
	 * Return true if a given AddressRange equals this one.
	 * Equality is defined as having the same base and the same
	 * number of registers.
	 */
	public final boolean equals (Object o)
	{
		if (!(o instanceof AddressRange))
			return (false);
		
		AddressRange a = (AddressRange) o;
		// Name and multiplier take no part in equality.
		if (base == a.base  &&  count == a.count)
			return (true);
		
		return (false);
	}

	public final int hashCode ()
	{
		// Uses the same two fields as equals, so equal ranges always hash alike.
		return ((base << 16) + count);
	}

	public final String toString ()
	{
		return ("[" + base + " " + count + "]");
	}

	/**
	 * Constructor.
	 * The range starts at the given base with the given multiplier.
	 */
	AddressRange (AddressMap map, String name, int base, int count, int multiplier)
	{
		this (map, name, base, count, multiplier, (byte) 0);
	}
	
	/**
	 * Check that a range's base + number of address is not
	 * too big - it must fit in a Java int.
	 * @param range	the range being checked
	 * @throws DataException
	 */
	static void validateRange (AddressRange range) throws DataException
	{
		AddressRange r = range;
		
		/*
		 * The usual way of checking for overflow is to compare
		 * the result with one of the operands. If it's smaller,
		 * overflow has occurred.
		 */
		if (r.count != 0  &&  r.base + r.count - 1 < r.base)
			throw new DataException (r.name + ": Base + number of addresses too big");
	}
}
