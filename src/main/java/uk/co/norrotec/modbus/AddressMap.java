package uk.co.norrotec.modbus;

import uk.co.norrotec.util.ValueException;

/**
 * Maps the addresses in Modbus messages onto a model's single address space. Each of the four
 * Modbus address spaces is a range of the model's addresses; equals and hashCode cover the four
 * ranges and the settings that go with them.
 */
public final class AddressMap implements Cloneable
{
	/**
	 * One Modbus address space: message addresses 0 to size - 1 start at model address base. With
	 * a multiplier above 1, that many message addresses (coils or discrete inputs) share one model
	 * value, shift giving the bit within it.
	 */
	public static final class Map
	{
		/**
		 * A descriptive name for this address range, used in error messages.
		 */
		private final String name;
		private int base;
		private int size;
		private int multiplier;

		private Map(String name, int base, int size, int multiplier)
		{
			this.name = name;
			this.base = base;
			this.size = size;
			this.multiplier = multiplier;
		}

		public String getName()
		{
			return name;
		}

		public int getBase()
		{
			return base;
		}

		public void setBase(int base)
		{
			this.base = base;
		}

		/**
		 * @return the number of message addresses
		 */
		public int getSize()
		{
			return size;
		}

		public void setSize(int size)
		{
			this.size = size;
		}

		public int getMultiplier()
		{
			return multiplier;
		}

		/**
		 * One of 1, 8, 16, 32 or 64.
		 */
		public void setMultiplier(int multiplier)
		{
			this.multiplier = multiplier;
		}

		/**
		 * Return true if a model address is in this range.
		 */
		public boolean inRange(int address)
		{
			// Addresses below the base give a negative offset and are rejected.
			long a = (long)address - base;
			return a >= 0 && a * multiplier < size;
		}

		/**
		 * Throw an "illegal data address" exception unless count message addresses from start
		 * are all in this range.
		 */
		public void checkInRange(int start, int count)
			throws ModbusException
		{
			if (start < 0 || (long)start + count > size)
				Modbus.addressError(null, name + " addresses " + start + " to " +
					(start + count - 1) + " out of range");
		}

		/**
		 * Convert a message address to a model address; for example base 100, multiplier 16
		 * and message address 35 give model address 102, shift 3.
		 */
		public ModelAddress toModel(int address)
			throws ModbusException
		{
			if (address < 0 || address >= size)
				Modbus.addressError(null, name + " address " + address + " out of range");
			return new ModelAddress(base + address / multiplier, address % multiplier);
		}

		/**
		 * Convert a model address to a message address.
		 */
		public int fromModel(ModelAddress address)
		{
			return (address.getAddress() - base) * multiplier + address.getShift();
		}

		/**
		 * Equality is having the same base, the same number of addresses and the same multiplier.
		 */
		@Override
		public boolean equals(Object o)
		{
			if (!(o instanceof Map))
				return false;
			Map m = (Map)o;
			return base == m.base && size == m.size && multiplier == m.multiplier;
		}

		@Override
		public int hashCode()
		{
			return (base << 16) + size;
		}

		@Override
		public String toString()
		{
			return "[" + base + " " + size + "]";
		}
	}

	private Map coil, discreteInput;
	private Map inputRegister, holdingRegister;
	private boolean byteSwap;
	private boolean bitReverse;
	/**
	 * Model addresses of the two special registers, negative if none.
	 */
	private int exceptionStatusRegister;
	private int diagnosticRegister;
	/**
	 * Value sizes of the special registers, as the model last found them.
	 */
	private int exceptionStatusRegisterSize;
	private int diagnosticRegisterSize;

	public AddressMap()
	{
		coil = new Map("Coil", 0, 0, 1);
		discreteInput = new Map("Discrete input", 0, 0, 1);
		inputRegister = new Map("Input register", 0, 0x10000, 1);
		holdingRegister = new Map("Holding register", 0, 0x10000, 1);
		byteSwap = true;
		bitReverse = false;
		exceptionStatusRegister = -1;
		diagnosticRegister = -1;
		exceptionStatusRegisterSize = 1;
		diagnosticRegisterSize = 2;
	}

	/**
	 * A copy whose ranges can be changed without changing this map.
	 */
	@Override
	public AddressMap clone()
	{
		try
		{
			AddressMap map = (AddressMap)super.clone();
			map.coil = new Map(coil.name, coil.base, coil.size, coil.multiplier);
			map.discreteInput = new Map(discreteInput.name, discreteInput.base,
				discreteInput.size, discreteInput.multiplier);
			map.inputRegister = new Map(inputRegister.name, inputRegister.base,
				inputRegister.size, inputRegister.multiplier);
			map.holdingRegister = new Map(holdingRegister.name, holdingRegister.base,
				holdingRegister.size, holdingRegister.multiplier);
			return map;
		}
		catch (CloneNotSupportedException e)
		{
			throw new AssertionError(e);
		}
	}

	public final Map getCoilMap()
	{
		return coil;
	}

	public final Map getDiscreteInputMap()
	{
		return discreteInput;
	}

	public final Map getInputRegisterMap()
	{
		return inputRegister;
	}

	public final Map getHoldingRegisterMap()
	{
		return holdingRegister;
	}

	/**
	 * Whether to swap the bytes of each 16-bit word of multi-byte coils and discrete inputs.
	 */
	public final boolean getByteSwap()
	{
		return byteSwap;
	}

	public final void setByteSwap(boolean byteSwap)
	{
		this.byteSwap = byteSwap;
	}

	/**
	 * Whether to reverse the bits of each byte of multi-byte coils and discrete inputs.
	 */
	public final boolean getBitReverse()
	{
		return bitReverse;
	}

	public final void setBitReverse(boolean bitReverse)
	{
		this.bitReverse = bitReverse;
	}

	public final int getExceptionStatusRegister()
	{
		return exceptionStatusRegister;
	}

	public final void setExceptionStatusRegister(int address)
	{
		exceptionStatusRegister = address;
	}

	public final int getDiagnosticRegister()
	{
		return diagnosticRegister;
	}

	public final void setDiagnosticRegister(int address)
	{
		diagnosticRegister = address;
	}

	public final int getExceptionStatusRegisterSize()
	{
		return exceptionStatusRegisterSize;
	}

	public final void setExceptionStatusRegisterSize(int size)
	{
		exceptionStatusRegisterSize = size;
	}

	public final int getDiagnosticRegisterSize()
	{
		return diagnosticRegisterSize;
	}

	public final void setDiagnosticRegisterSize(int size)
	{
		diagnosticRegisterSize = size;
	}

	public final boolean isExceptionStatusRegister(int address)
	{
		return exceptionStatusRegister >= 0 && address == exceptionStatusRegister;
	}

	public final boolean isDiagnosticRegister(int address)
	{
		return diagnosticRegister >= 0 && address == diagnosticRegister;
	}

	public final boolean isCoil(int address)
	{
		return coil.inRange(address);
	}

	public final boolean isDiscreteInput(int address)
	{
		return discreteInput.inRange(address);
	}

	/**
	 * @return the range holding a model address, or null if none does
	 */
	public final Map getAddressSpace(int address)
	{
		// Holding registers are tested first, then input registers, coils and discrete inputs, so
		// an address in several ranges resolves to the first match in that order.
		if (holdingRegister.inRange(address))
			return holdingRegister;
		if (inputRegister.inRange(address))
			return inputRegister;
		if (coil.inRange(address))
			return coil;
		if (discreteInput.inRange(address))
			return discreteInput;
		return null;
	}

	// Returns 3 for holding registers, 2 for input registers,
	// 0 for coils and 1 for discrete inputs.
	final int getSpaceType(int address)
		throws ModbusException
	{
		Map space = getAddressSpace(address);
		if (space == holdingRegister)
			return 3;
		if (space == inputRegister)
			return 2;
		if (space == coil)
			return 0;
		if (space == discreteInput)
			return 1;
		// Code 2 is raised for any address outside all four ranges.
		throw new ModbusException(2,
			"Address $" + address + " not in any address space");
	}

	/**
	 * Check that each range's base + number of addresses is not too big - it must fit in a Java
	 * int.
	 */
	public final void check()
		throws ValueException
	{
		Map[] maps = { holdingRegister, inputRegister, coil, discreteInput };
		for (Map m : maps)
		{
			// The usual way of checking for overflow is to compare the result with one of the
			// operands. If it's smaller, overflow has occurred.
			if (m.size != 0 && m.base + m.size - 1 < m.base)
				throw new ValueException(m.name + ": Base + number of addresses too big");
		}
	}

	@Override
	public final boolean equals(Object o)
	{
		if (!(o instanceof AddressMap))
			return false;
		AddressMap map = (AddressMap)o;
		if (holdingRegister.equals(map.holdingRegister) &&
			inputRegister.equals(map.inputRegister) &&
			coil.equals(map.coil) &&
			discreteInput.equals(map.discreteInput) &&
			byteSwap == map.byteSwap &&
			bitReverse == map.bitReverse &&
			exceptionStatusRegister == map.exceptionStatusRegister &&
			diagnosticRegister == map.diagnosticRegister)
		{
			return true;
		}
		return false;
	}

	@Override
	public final int hashCode()
	{
		// XOR of fields that equals compares, so equal maps always hash equally.
		return
			holdingRegister.hashCode() ^
			inputRegister.hashCode() ^
			coil.hashCode() ^
			discreteInput.hashCode() ^
			(byteSwap ? 1 : 0) ^
			(bitReverse ? 2 : 0);
	}

	@Override
	public final String toString()
	{
		return "[AddressMap " +
			holdingRegister.toString() + " " +
			inputRegister.toString() + " " +
			coil.toString() + " " +
			discreteInput.toString() + " " +
			byteSwap + "]";
	}
}
