package uk.co.norrotec.modbus;

import uk.co.norrotec.util.ValueException;

/**
 * How 32- and 64-bit values are laid out: byte order, whether each 16-bit word takes an address of
 * its own, and whether counts in messages are of words rather than values.
 */
public final class BigValueFlags implements Cloneable
{
	private final boolean littleEndian, wordRegisters, wordCount;

	public BigValueFlags(boolean littleEndian, boolean wordRegisters, boolean wordCount)
	{
		this.littleEndian = littleEndian;
		this.wordRegisters = wordRegisters;
		this.wordCount = wordCount;
	}

	public BigValueFlags()
	{
		this(false, false, false);
	}

	public final boolean getLittleEndian()
	{
		return littleEndian;
	}

	public final boolean getWordRegisters()
	{
		return wordRegisters;
	}

	public final boolean getWordCount()
	{
		return wordCount;
	}

	/**
	 * Word registers apply only to values wider than two bytes and round up: 4 bytes gives 2, 5
	 * gives 3. Every other case gives 1.
	 */
	public final int addressIncrement(int bytesInValue)
	{
		if (bytesInValue > 2 && wordRegisters)
			return (bytesInValue + 1) / 2;
		return 1;
	}

	/**
	 * @return the address after a value of the given size in bytes
	 */
	public final int nextAddress(int address, int bytesInValue)
	{
		return address + addressIncrement(bytesInValue);
	}

	/**
	 * Checks that no register, in address order, reaches past the next one.
	 */
	public final void checkRegisters(ModbusRegister[] registers)
		throws ValueException
	{
		for (int i = 0; i < registers.length - 1; i++)
		{
			int address = registers[i].getAddress();
			int next = registers[i + 1].getAddress();
			if (nextAddress(address, registers[i].getValueSize()) > next)
				throw new ValueException("Registers " + address + " and " + next + " overlap");
		}
	}

	/**
	 * Checks that a register given a new value size does not reach the register after it.
	 */
	public final void checkRegisterSize(ModbusRegister[] registers, ModbusRegister register,
		int bytesInValue)
		throws ValueException
	{
		int address = register.getAddress();
		for (ModbusRegister r : registers)
		{
			if (r.getAddress() > address && nextAddress(address, bytesInValue) > r.getAddress())
				throw new ValueException("Registers " + address + " and " + r.getAddress() + " overlap");
		}
	}

	/**
	 * Checks that count new registers of a size, from an address, fit below maxAddress and
	 * overlap none of the registers.
	 */
	public final void checkNewRegisters(ModbusRegister[] registers, int address,
		int bytesInValue, int count, int maxAddress)
		throws ValueException
	{
		int last = address + count * addressIncrement(bytesInValue) - 1;
		if (last < address || last > maxAddress)
			throw new ValueException("Address must be in range 0 to " + maxAddress);
		for (ModbusRegister r : registers)
		{
			int a = r.getAddress();
			if (a < address ? nextAddress(a, r.getValueSize()) > address : a <= last)
				throw new ValueException("Registers " + a + " and " + address + " overlap");
		}
	}

	@Override
	public final boolean equals(Object o)
	{
		if (!(o instanceof BigValueFlags))
			return false;
		BigValueFlags bv = (BigValueFlags)o;
		if (littleEndian == bv.littleEndian &&
			wordRegisters == bv.wordRegisters &&
			wordCount == bv.wordCount)
		{
			return true;
		}
		return false;
	}

	@Override
	public final int hashCode()
	{
		// Each flag has its own bit, so the eight combinations hash to 0 through 7.
		return
			(littleEndian ? 4 : 0) +
			(wordRegisters ? 2 : 0) +
			(wordCount ? 1 : 0);
	}

	public final String toString()
	{
		return "[BigValueFlags " +
			littleEndian + " " +
			wordRegisters + " " +
			wordCount + "]";
	}
}
