package uk.co.norrotec.modbus;

import uk.co.norrotec.data.DataException;

/**
 * Groups the four Modbus address spaces; equals and hashCode both cover all four ranges and the
 * enabled flag.
 */
public final class AddressMap
{
	private final AddressRange coil, discreteInput;
	private final AddressRange inputRegister, holdingRegister;
	private boolean enabled;

	public AddressMap()
	{
		coil = new AddressRange(this,
			"Coil", 0, 0, 1);
		discreteInput = new AddressRange(this,
			"Discrete input", 0, 0, 1);
		inputRegister = new AddressRange(this,
			"Input register", 0, 0x10000, 1);
		holdingRegister = new AddressRange(this,
			"Holding register", 0, 0x10000, 1);
		enabled = true;
	}

	public final AddressRange getCoil()
	{
		return coil;
	}

	public final AddressRange getDiscreteInput()
	{
		return discreteInput;
	}

	public final AddressRange getInputRegister()
	{
		return inputRegister;
	}

	public final AddressRange getHoldingRegister()
	{
		return holdingRegister;
	}

	public final boolean isEnabled()
	{
		return enabled;
	}

	public final void setEnabled(boolean enabled)
	{
		this.enabled = enabled;
	}

	final boolean isCoilAddress(int address)
	{
		return coil.contains(address);
	}

	final boolean isDiscreteAddress(int address)
	{
		return discreteInput.contains(address);
	}

	// Returns 3 for holding registers, 2 for input registers,
	// 0 for coils and 1 for discrete inputs.
	final int getSpaceType(int address)
		throws ModbusException
	{
		// Holding registers are tested first, then input registers, coils and discrete inputs, so
		// an address in several ranges resolves to the first match in that order.
		if (holdingRegister.contains(address))
			return 3;
		if (inputRegister.contains(address))
			return 2;
		if (isCoilAddress(address))
			return 0;
		if (isDiscreteAddress(address))
			return 1;
		// Code 2 is raised for any address outside all four ranges.
		throw new ModbusException(2,
			"Address $" + address + " not in any address space");
	}

	final void validate()
		throws DataException
	{
		AddressRange.validateRange(holdingRegister);
		AddressRange.validateRange(inputRegister);
		AddressRange.validateRange(coil);
		AddressRange.validateRange(discreteInput);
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
			enabled == map.enabled)
		{
			return true;
		}
		return false;
	}

	@Override
	public final int hashCode()
	{
		// XOR of the same fields that equals compares, so equal maps always hash equally.
		return
			holdingRegister.hashCode() ^
			inputRegister.hashCode() ^
			coil.hashCode() ^
			discreteInput.hashCode() ^
			(enabled ? 1 : 0);
	}

	@Override
	public final String toString()
	{
		return "[AddressMap " +
			holdingRegister.toString() + " " +
			inputRegister.toString() + " " +
			coil.toString() + " " +
			discreteInput.toString() + " " +
			enabled + "]";
	}
}
