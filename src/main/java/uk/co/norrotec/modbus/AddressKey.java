package uk.co.norrotec.modbus;

/**
 * Start address and offset of a register.
 */

final class AddressKey
{

    /** start address of a register */

    private final int address;

    /** offset of relevant address after given address */

    private final int offset;

    /**
     * Create a key for a register range.
     *
     * @param	address	start address of range
     * @param	offset	offset within range
     */

    public AddressKey(int address, int offset)
    {
	// Both fields are final, so a key cannot change after creation. RegisterMap uses offset 0 for
	// plain address lookups.
	this.address = address;
	this.offset = offset;
    }

    /**
     * @return	the start address of the register range
     */

    public final int getAddress()
    {
	return address;
    }

    /**
     * @return	the offset of the relevant address
     */

    public final int getOffset()
    {
	return(offset);
     }
}
