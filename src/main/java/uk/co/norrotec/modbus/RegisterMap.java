package uk.co.norrotec.modbus;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import uk.co.norrotec.data.DataException;
import uk.co.norrotec.util.Bytes;
import uk.co.norrotec.util.ValueException;

/**
 * Mapping between values and Modbus registers (16 or 32 bit,
 * big or little endian).
 * RegisterMap is the superclass of subclasses for specific
 * applications.
 */

public abstract class RegisterMap
{
    /** Characteristics of registers used within this class. */

    private BigValueFlags layout;

    /** Settings for all address spaces. */

    private AddressMap addressSpace;

    /**
     * Create a new regular register map.
     *
     * @param layout		characteristics of registers
     * @param tried		unused
     */

    public RegisterMap(BigValueFlags layout, AddressMap tried)
    {
	// A null layout is replaced by a default one, so later calls on layout never see null.
	if (layout == null)
	    layout = new BigValueFlags();
	// The address space always starts as a new AddressMap, and the second argument is not
	// consulted.
	AddressMap space = new AddressMap();
	this.layout = layout;
	addressSpace = space;
    }

    /**
     * Create a regular register map without specific addresses.
     *
     * @param	layout		characteristics of registers
     */

    public RegisterMap(BigValueFlags layout)
    {
	this(layout, null);
    }

    /**
     * Test if specified address contains a floating-point value.
     * The default implementation always returns false,
     * but subclasses may return true for some addresses.
     *
     * @param	index		register address
     */

    public boolean isFloatingPoint(int index)
    {
	return false;
    }

    /**
     * Set a value of a register to be updated.
     * The default implementation sets the value as floating-point.
     *
     * @param	index		register address
     * @param	value		value to set
     * @exception	ModbusException
     *		if address invalid
     */

    public void setLongValue(int index, long value)
	 throws ModbusException
    {
	// Longs beyond 2^53 in magnitude may round when converted to double.
	setValue(index, (double) value);
    }

    /**
     * Set a floating-point value of a register to be updated.
     * The default implementation throws an
     * {@linkplain IllegalStateException}.
     *
     * @param	index		register address
     * @param	value		value to set
     * @exception	ModbusException
     *		if address invalid
     */

    public void setValue(int index, double value)
	 throws ModbusException
    {
	throw new IllegalStateException("Method setValue not implemented");
    }

    /**
     * Return the integer value of an input or holding register.
     * The default implementation returns the truncated floating-point value.
     *
     * @param	index		register address
     * @exception	ModbusException
     *		if address invalid or unsupported
     */

    public long getLongValue(int index)
	 throws ModbusException
    {
	// The cast truncates toward zero. NaN becomes 0, and values out of range clamp to
	// Long.MIN_VALUE or Long.MAX_VALUE.
	return (long) getDoubleValue(index);
    }

    /**
     * Return the floating-point value of an input or holding register.
     * The default implementation throws an
     * {@linkplain IllegalStateException}.
     *
     * @param	index		register address
     * @exception	ModbusException
     *		if address invalid or unsupported
     */

    public double getDoubleValue(int index)
	 throws ModbusException
    {
	throw new IllegalStateException("Method getDoubleValue not implemented");
    }

    /**
     * Return the size in bytes of the value at an address.
     * The default implementation returns two.
     *
     * @param	index		base register address
     */

    public int getValueSize(int index)
    {
	return 2;
    }

    /**
     * Return all addresses.
     * The default implementation throws an
     * {@linkplain IllegalStateException}.
     *
     * @return		all register addresses in ascending order
     */

    public int[] getAddresses()
    {
	throw new IllegalStateException("Method getAddresses not implemented");
    }

    /**
     * Return sizes for all registers with implicit types.
     * The default implementation throws an
     * {@linkplain IllegalStateException}.
     *
     * @return		value sizes, 0 for coil or 2, 4 or 8 for registers
     */

    public int[] getValueSizes()
    {
	throw new IllegalStateException("Method getValueSizes not implemented");
    }

    /**
     * Test if the value at an address is writable.
     * The default implementation always returns true,
     * but a subclass may return false for special addresses.
     *
     * @param	index		register address
     */

    public boolean isWritable(int index)
    {
	return true;
    }

    /**
     * Return the first address after a value of the given size,
     * as counted by the layout.
     *
     * @param	address		start address
     * @param	bytes		number of intervening bytes
     * @return	end address
     */

    private int getEndAddress(int address, int bytes)
    {
	return address + layout.addressIncrement(bytes);
    }

    /**
     * Advance the given address over a number of registers.
     *
     * @param	address			address to advance
     * @param	count			number of registers to skip over
     * @return	address after specified number of registers
     */

    public final int advanceAddress(int address, int count)
    {
	BitCursor bc = new BitCursor(this, address);
	// A count of zero or less leaves the cursor where it started.
	while (count > 0)
	{
	    bc.advance();
	    --count;
	}
	return bc.getLength();
    }

    /**
     * Write values into buffer (from external data to Modbus packet).
     * The buffer is already large enough.
     *
     * @param	size		value size, 0 for coil
     * @param	value		internal value of coil or holding register
     * @param	buffer		destination byte array
     * @param	bytePos		start index in buffer
     * @param	bitPos		bit index within the byte, for coils
     * @exception	ModbusException
     *		if message would be too long
     */

    final void encodeValue(int size, long value, byte[] buffer, int bytePos,
	    int bitPos)
	throws ModbusException
    {
	try
	{
	    // A coil only ever sets its bit and never clears it, so the buffer must start zeroed. The
	    // fresh array in encodeRange meets this.
	    if (size == 0)
	    {
		if (value == 0)
		    return;
		buffer[bytePos] |= 1 << bitPos;
		return;
	    }
	    switch (size)
	    {
		case 1:
		    // Each cast keeps only the low-order bytes of value, and higher bits are dropped.
		    buffer[bytePos] = (byte) value;
		    break;
		case 2:
		    Bytes.fromShort((short) value, buffer, bytePos);
		    break;
		case 4:
		    Bytes.fromInt((int) value, buffer, bytePos);
		    break;
		case 8:
		    Bytes.fromLong(value, buffer, bytePos);
		    break;
		default:
		    throw new IllegalStateException("Bad size: " + size);
	    }
	    // Words are swapped after writing, so a reversed layout reverses the 16-bit word order.
	    // Sizes 1 and 2 are left unchanged by swapWords.
	    if (layout.getLittleEndian())
		swapWords(buffer, bytePos, size);
	}
	catch (ArrayIndexOutOfBoundsException ex)
	{
	    // Writing past the end of the buffer is reported as a ModbusException rather than escaping
	    // as a runtime error.
	    throw new ModbusException(3,
		    "Message would be too long");
	}
    }

    /**
     * Read internal floating-point value from buffer (external to internal).
     *
     * @param	size		value size
     * @param	buffer		source byte array
     * @param	bytePos		start index in buffer
     * @return	internal value of register
     * @exception	ModbusException
     *		if message too short
     */

    private double decodeDouble(int size, byte[] buffer, int bytePos)
	throws ModbusException
    {
	try
	{
	    // The swap is done in place on the caller's buffer. Decoding the same bytes a second time
	    // would read them in the other word order.
	    if (layout.getLittleEndian())
		swapWords(buffer, bytePos, size);
	    switch (size)
	    {
		case 4:
		    return Bytes.toFloat(buffer, bytePos);
		case 8:
		    return Bytes.toDouble(buffer, bytePos);
		default:
		    throw new IllegalStateException("Bad size: " + size);
	    }
	}
	catch (ArrayIndexOutOfBoundsException ex)
	{
	    throw new ModbusException(3,
		    "Not enough data in message");
	}
    }

    /**
     * Read integer internal value from buffer (external to internal).
     *
     * @param	size		value size, 0 for coil
     * @param	buffer		source byte array
     * @param	bytePos		start index in buffer
     * @param	bitPos		relevant bit, i.e. 1 << bitPos
     * @return	internal value of coil or register
     * @exception	ModbusException
     *		if message too short
     */

    final long decodeLong(int size, byte[] buffer, int bytePos, int bitPos)
	throws ModbusException
    {
	try
	{
	    if (size == 0)
	    {
		// Shift binds tighter than &, so this tests buffer[bytePos] & (1 << bitPos).
		if ((buffer[bytePos] & 1 << bitPos) != 0)
		    return 1;
		return 0;
	    }
	    if (layout.getLittleEndian())
		swapWords(buffer, bytePos, size);
	    switch (size)
	    {
		case 1:
		    return buffer[bytePos] & 0xFF;
		case 2:
		    return Bytes.toShort(buffer, bytePos);
		case 4:
		    return Bytes.toInt(buffer, bytePos);
		case 8:
		    return Bytes.toLong(buffer, bytePos);
		default:
		    throw new IllegalStateException("Bad size: " + size);
	    }
	}
	catch (ArrayIndexOutOfBoundsException ex)
	{
	    throw new ModbusException(3,
		    "Not enough data in message");
	}
    }

    /**
     * Return Modbus packet bytes for range of registers.
     *
     * @param	startAddress	first address of range
     * @param	count		number of registers in range
     */

    final byte[] encodeRange(int startAddress, int count)
	throws ModbusException
    {
	// This first pass only sizes the buffer. The second pass, with a fresh cursor, fills it.
	BitCursor bc = new BitCursor(this, startAddress);
	for (int i = 0; i < count; i++)
	    bc.advance();
	byte[] buffer = new byte[bc.getBytes()];
	int index;
	bc = new BitCursor(this, startAddress);
	for (int i = 0; i < count; i++)
	{
	    int size = bc.readNext();
	    index = bc.index;
	    // Floating-point values must be 4 or 8 bytes. A 4-byte value goes through float and loses
	    // precision.
	    if (isFloatingPoint(index))
	    {
		double value = getDoubleValue(index);
		int bytePos = bc.bytes;
		try
		{
		    switch (size)
		    {
			case 4:
			    Bytes.fromFloat((float) value, buffer, bytePos);
			    break;
			case 8:
			    Bytes.fromDouble(value, buffer, bytePos);
			    break;
			default:
			    throw new IllegalStateException("Bad size: " + size);
		    }
		    if (layout.getLittleEndian())
			swapWords(buffer, bytePos, size);
		}
		catch(ArrayIndexOutOfBoundsException ex)
		{
		    throw new ModbusException(3,
			"Message would be too long");
		}
	    }
	    else
		encodeValue(size, getLongValue(index), buffer, bc.bytes, bc.bits);
	    // The cursor's index, bytes and bits describe the current value, so it may only advance
	    // after encoding.
	    bc.advance();
	}
	return buffer;
    }

    /**
     * Decode contents of Modbus packet.
     *
     * @param	buffer		bytes from a Modbus packet
     * @param	startAddress	first address of range
     * @param	count		number of registers in range
     */

    final void decodeRange(byte[] buffer, int startAddress, int count)
	throws ModbusException
    {
	BitCursor bc = new BitCursor(this, startAddress);
	while (count > 0)
	{
	    int size, index;

	    size = bc.readNext();
	    index = bc.index;
	    if (isFloatingPoint(index))
		setValue(index, decodeDouble(size, buffer, bc.bytes));
	    else
		setLongValue(index, decodeLong(size, buffer, bc.bytes, bc.bits));
	    bc.advance();
	    --count;
	}
	// After count values, the bytes consumed must equal the buffer length exactly, so trailing
	// extra bytes are rejected.
	if (bc.getBytes() != buffer.length)
	    throw new ModbusException(3,
		    "Message size does not match count");
    }

    /**
     * Reverse the order of the 16-bit words of a value in a byte array.
     * This swapping is symmetric, i.e. applying it twice is equivalent
     * to doing nothing.
     *
     * @param	buffer		byte array to modify
     * @param	offset		start offset within array
     * @param	size		length needing swapping
     */

    private static void swapWords(byte[] buffer, int offset, int size)
    {
	// Example: an 8-byte value with words A B C D becomes D C B A.
	int left = offset;
	int right = offset + size - 2;
	while (left < right)
	{
	    byte temp1, temp2;

	    temp1 = buffer[left];
	    temp2 = buffer[left + 1];
	    buffer[left] = buffer[right];
	    buffer[left + 1] = buffer[right + 1];
	    buffer[right] = temp1;
	    buffer[right + 1] = temp2;
	    left += 2;
	    right -= 2;
	}
    }

    /**
     * Return count of coils or input registers starting at given address
     * and without gaps.
     *
     * @param	start		start address
     * @param	maxBytes	restriction on maximum data size
     * @return			number of bits
     */

    public final int countConsecutive(int start, int maxBytes)
    {
	// Counting stops at the first value whose writability or space type differs from the start,
	// whose end would exceed maxBytes, or whose address throws.
	BitCursor bc = new BitCursor(this, start);
	boolean writable;
	int spaceType;
	int count = 0;

	try
	{
	    int index = bc.index;
	    writable = isWritable(index);
	    spaceType = addressSpace.getSpaceType(index);
	    while (true)
	    {
		index = bc.index;
		if (isWritable(index) != writable)
		    return count;
		if (addressSpace.getSpaceType(index) != spaceType)
		    return count;
		bc.advance();
		// A value that would overflow maxBytes is not counted.
		if (bc.getBytes() > maxBytes)
		    return count;
		++count;
	    }
	}
	catch (ModbusException ex)
	{
	    // Address exception marks end of range.
	}
	return count;
    }

    /**
     * Find holding register with a given address.
     *
     * @param	address		register to match
     * @return	index of the register containing the given address
     */

    final int getHoldingIndex(int address)
	throws ModbusException
    {
	return (mapAddress(addressSpace.getHoldingRegisterMap(), new AddressKey(address, 0)));
    }

    /**
     * Find input register with given address.
     *
     * @param	address		address to match
     * @return	index of the register containing the address
     */

    final int getCoilIndex(int address)
	throws ModbusException
    {
	return (mapAddress(addressSpace.getInputRegisterMap(), new AddressKey(address, 0)));
    }

    /**
     * Find discrete input with given start range.
     *
     * @param	key		partially or completely matching address
     * @return			index matching address
     * @exception	ModbusException
     *		if not unique or not matching
     */

    final int findIndex(AddressKey key)
	throws ModbusException
    {
	return mapAddress(addressSpace.getDiscreteInputMap(), key);
    }

    /**
     * Find coil with given start range.
     *
     * @param	key		potentially matching address
     * @return			index matching address
     * @exception	ModbusException
     *		if not exactly one matching coil
     */

    final int findIndexOf(AddressKey key)
	throws ModbusException
    {
	return mapAddress(addressSpace.getCoilMap(), key);
    }

    /**
     * Message address of a key in the given range.
     *
     * @exception	ModbusException
     *		with code ILLEGAL_DATA_ADDRESS if out of range
     */

    private static int mapAddress(AddressMap.Map range, AddressKey key)
	throws ModbusException
    {
	int mapped = range.fromModel(new ModelAddress(key.getAddress(), key.getOffset()));
	range.checkInRange(mapped, 1);
	return mapped;
    }

    /**
     * Check that each range of an address space fits in a Java int.
     */

    private static void checkRanges(AddressMap space)
	throws DataException
    {
	try
	{
	    space.check();
	}
	catch (ValueException ex)
	{
	    throw new DataException(ex.getMessage());
	}
    }

    /**
     * Adjust size of given address range to match first address found
     * in given array.
     *
     * @param	range		modified to return coil size in mult field
     * @param	values		addresses to test
     */

    private void accumulateSize(AddressMap.Map range, final int[] values)
    {
	try
	{
	    // With no matching address the multiplier stays 16. Otherwise it is the value size
	    // times 8, or 1 for a size of 0. Only the first address inside the range decides.
	    range.setMultiplier(16);
	    for (int i = 0; i < values.length; i++)
	    {
		int value = values[i];
		if (!range.inRange(value))
		    continue;
		int size = getValueSize(value);
		range.setMultiplier(size == 0 ? 1 : size << 3);
		break;
	    }
	}
	catch (Exception ex)
	{
	    // Any failure here is turned into an unchecked exception.
	    throw new IllegalStateException("Unexpected " +
		    Monitor.simpleName(ex) + ": " +
		    Monitor.describe(ex));
	}
    }

    /**
     * Set the coil and discrete input sizes of the address spaces
     * from the first matching addresses.
     *
     * @param	addresses	addresses to check
     */

    private void checkAddressSpaces(final AddressMap space, int[] addresses)
    {
	accumulateSize(space.getCoilMap(), addresses);
	accumulateSize(space.getDiscreteInputMap(), addresses);
    }

    /**
     * Compute size from coil address range.
     *
     * @return	number of register values in a coil
     */

    private static int computeCoilSize(final AddressMap space)
    {
	// Example: multiplier 32 gives 4, 16 gives 2, and 1 gives 0.
	return (space.getCoilMap().getMultiplier() / 8);
    }

    /**
     * @return	number of register values
     */

    public int getCoilSize()
    {
	return computeCoilSize(addressSpace);
    }

    /**
     * Compute discrete input size from address range.
     *
     * @return	number of register values
     */

    private static int computeInputSize(final AddressMap space)
    {
	return (space.getDiscreteInputMap().getMultiplier() / 8);
    }

    /**
     * @return	number of register values
     */

    public int getInputSize()
    {
	return computeInputSize(addressSpace);
    }

    /**
     * Test whether the map will return multiple coils.  The purpose is to
     * optimise the choice between two Modbus functions.
     */

    final boolean hasMultipleCoils()
    {
	// A disabled address space never reports multiple values.
	if (!addressSpace.getByteSwap())
	    return false;
	if (getCoilSize() > 1)
	    return true;
	return false;
    }

    /**
     * Test whether the map will return multiple discrete inputs. The purpose
     * is to optimise the choice between two Modbus functions.
     */

    final boolean hasMultipleInputs()
    {
	if (!addressSpace.getByteSwap())
	    return false;
	if (getInputSize() > 1)
	    return true;
	return false;
    }

    /**
     * @return	type and byte order of values
     */

    public final BigValueFlags getLayout()
    {
	return layout;
    }

    /**
     * @return	address spaces
     */

    public final AddressMap getAddressSpace()
    {
	return addressSpace;
    }

    /**
     * Return human-readable description of address ranges.
     *
     * @param	ranges		list of first-last address pairs
     */

    private static String describeRanges(List ranges)
    {
	String addresses = "";
	int count = 0;
	for (Iterator iter = ranges.iterator(); iter.hasNext(); )
	{
	    Pair range = (Pair) iter.next();
	    if (count != 0)
		addresses += ", ";
	    // count is the span of addresses, so range 10-12 adds 3 and makes the text plural. A range
	    // reached at the "..." cut still counts.
	    count += range.second - range.first + 1;
	    // Once the text passes 20 characters, the remaining ranges are replaced by "...".
	    if (addresses.length() > 20)
	    {
		addresses += "...";
		break;
	    }
	    addresses += range.first;
	    if (range.second != range.first)
		addresses += "-" + range.second;
	}
	if (count > 1)
	    return "Addresses " + addresses + " are";
	return "Address " + addresses + " is";
    }

    /**
     * Check that there is a known address space for every address.
     *
     * @param	addresses	addresses to check
     * @param	sizes		corresponding size of values
     * @exception	DataException
     *		if addresses not all in address spaces
     */

    private void checkAddressesMapped(final AddressMap space,
	    int[] addresses, int[] sizes)
	throws DataException
    {
	List ranges = new LinkedList();
	int rangeStart = -1;
	int rangeEnd = -1;
	for (int i = 0; i < addresses.length; i++)
	{
	    int addr = addresses[i];
	    try
	    {
		space.getSpaceType(addr);
	    }
	    catch (ModbusException ex)
	    {
		if (rangeStart < 0)
		{
		    rangeStart = i;
		    rangeEnd = i;
		    continue;
		}
		// An unmapped address joins the current range when the previous unmapped value's end
		// reaches it. Otherwise the range is closed and a new one starts.
		int tail = getEndAddress(addresses[rangeEnd], sizes[rangeEnd]);
		if (tail >= addr)
		{
		    rangeEnd = i;
		    continue;
		}
		ranges.add(new Pair(this, addresses[rangeStart], addresses[rangeEnd]));
		rangeStart = i;
		rangeEnd = i;
		continue;
	    }
	}
	if (rangeStart >= 0)
	    ranges.add(new Pair(this, addresses[rangeStart], addresses[rangeEnd]));
	if (ranges.size() == 0)
	    return;
	throw new DataException(describeRanges(ranges) + " not in any address space");
    }

    /**
     * Check that there is no overlap between registers.
     *
     * @param	layout	new structure definition
     * @param	addresses		addresses to check
     * @param	sizes			of corresponding values
     * @exception	DataException
     *		if register range(s) overlap
     */

    private void checkNoOverlap(final BigValueFlags layout,
	    int[] addresses, int[] sizes)
	throws DataException
    {
	// Only neighbours are compared, so addresses must be ascending. The layout passed in is used,
	// so a proposed layout can be checked before setLayout.
	for (int i = 0; i < addresses.length - 1; i++)
	{
	    int r1 = addresses[i], s1 = sizes[i];
	    int r2 = addresses[i + 1];
	    if (r1 + layout.addressIncrement(s1) > r2)
		throw new DataException("Registers " + r1 + " and " + r2 +
			" overlap");
	}
    }

    /**
     * Check that coil sizes are consistent.
     *
     * @param	addresses	addresses to check
     * @param	sizes		corresponding size of values
     * @exception	DataException
     *		if coils have inconsistent sizes
     */

    private void checkCoilSizes(final AddressMap space, int[] addresses,
	    int[] sizes)
	throws DataException
    {
	// The coil size comes from multipliers that checkAddressSpaces sets, so that call must come
	// first.
	int coils = computeCoilSize(space);
	for (int i = 0; i < addresses.length; i++)
	{
	    int addr = addresses[i];
	    int size = sizes[i];
	    if (!space.isCoil(addr))
		continue;
	    if (size != coils)
		throw new DataException("Inconsistent sizes for coils");
	}
    }

    private void checkDiscreteInputSizes(final AddressMap space, final int[] addresses,
	    int[] sizes)
	throws DataException
    {
	int count = computeInputSize(space);
	for (int i = 0; i < addresses.length; i++)
	{
	    int addr = addresses[i];
	    int size = sizes[i];
	    if (!space.isDiscreteInput(addr))
		continue;
	    if (size != count)
		throw new DataException("Inconsistent sizes for discrete inputs");
	}
    }

    /**
     * Check that internal layout can be changed.
     *
     * @param	limiter		layout to check
     */

    public final void checkLayout(final BigValueFlags limiter)
	throws DataException
    {
	// This only checks the layout and never stores it. setLayout must follow once the check
	// passes.
	int[] addresses = getAddresses();
	int[] sizes = getValueSizes();
	checkAddressSpaces(addressSpace, addresses);
	checkNoOverlap(limiter, addresses, sizes);
    }

    /**
     * Set current layout. The parameter layout must have already been checked.
     *
     * @param layout	the new layout
     */
     
    public final void setLayout(BigValueFlags layout)
    {
	this.layout = layout;
    }
    
    /**
     * Check another address space for compatibility.
     *
     * @param limiter	address space to check
     */

    public final void validateAddressSpace(final AddressMap limiter)
	throws DataException
    {
	int[] addresses = getAddresses();
	int[] sizes = getValueSizes();
	// The checks mutate limiter's multipliers but do not install it. setAddressSpace does that.
	checkRanges(limiter);
	checkAddressSpaces(limiter, addresses);
	// The size checks depend on the multipliers set by the previous line.
	checkCoilSizes(limiter, addresses, sizes);
	checkDiscreteInputSizes(limiter, addresses, sizes);
	checkAddressesMapped(limiter, addresses, sizes);
    }

    /**
     * Set current address space. The parameter limiter must have
     * been checked.
     *
     * @param limiter	the new address space
     */
     
    public final void setAddressSpace(AddressMap limiter)
    {
	addressSpace = limiter;
    }
    
    /**
     * Check address spaces and registers.
     *
     * @exception	DataException
     *		if register layout or address space invalid
     */

    public final void validateConfiguration()
	throws DataException
    {
	int[] addresses = getAddresses();
	int[] sizes = getValueSizes();
	// The order matters: multipliers are set before the coil and discrete-input size checks read
	// them.
	checkRanges(addressSpace);
	checkAddressSpaces(addressSpace, addresses);
	checkCoilSizes(addressSpace, addresses, sizes);
	checkDiscreteInputSizes(addressSpace, addresses, sizes);
	checkAddressesMapped(addressSpace, addresses, sizes);
	checkNoOverlap(layout, addresses, sizes);
    }

    /**
     * Check address space for new register when a register is added.
     *
     * @param	address		register address to check
     * @param	bytes		size of register value in bytes
     * @exception	DataException
     *		if the register overlaps or has an inconsistent size
     */

    private void checkNewRegister(int address, int bytes)
	throws DataException
    {
	int[] addresses = getAddresses();
	int[] sizes = getValueSizes();
	checkAddressSpaces(addressSpace, addresses);

	// Throws exception if register overlaps existing register.

	for (int i = 0; i < addresses.length; i++)
	{
	    int addr = addresses[i];
	    if (address >= addr)
		continue;
	    if (getEndAddress(address, bytes) <= addr)
		continue;
	    throw new DataException("Registers " + address + " and " + addr + " overlap");
	}
	if (addressSpace.isCoil(address))
	{
	    // Only the first existing coil is compared, since all coils share one size.
	    for (int i = 0; i < addresses.length; i++)
	    {
		int addr = addresses[i];
		if (!addressSpace.isCoil(addr))
		    continue;
		if (sizes[i] != bytes)
		    throw new DataException("Inconsistent size for coil");
		break;
	    }
	}
	if (addressSpace.isDiscreteInput(address))
	{
	    for (int i = 0; i < addresses.length; i++)
	    {
		int addr = addresses[i];
		if (!addressSpace.isDiscreteInput(addr))
		    continue;
		if (sizes[i] != bytes)
		    throw new DataException("Inconsistent size for discrete input register");
		break;
	    }
	}
    }

    /**
     * Check a newly added register.
     *
     * @param	address		Modbus address of register
     * @param	bytes		size of register in bytes
     * @exception	DataException
     *		if address already used or no address spaces
     */

    public final void addRegister(int address, int bytes)
	throws DataException
    {
	int[] addresses = getAddresses();
	int[] sizes = getValueSizes();
	checkAddressSpaces(addressSpace, addresses);
	// An exact duplicate is rejected before the overlap checks.
	for (int i = 0; i < addresses.length; i++)
	    if (address == addresses[i])
		throw new DataException("Address " + address + " is already used");
	boolean mapped = true;
	try
	{
	    addressSpace.getSpaceType(address);
	}
	catch (ModbusException ex)
	{
	    mapped = false;
	}
	if (!mapped)
	    throw new DataException("Address " + address + " is not in any address space");
	for (int i = 0; i < addresses.length; i++)
	{
	    int addr = addresses[i];
	    if (addr >= address)
		continue;
	    if (getEndAddress(addr, sizes[i]) <= address)
		continue;
	    throw new DataException("Registers " + addr + " and " + address + " overlap");
	}
	checkNewRegister(address, bytes);
    }

    /**
     * Fetch layout of the given map.
     */

    static BigValueFlags getLayoutOf(RegisterMap map)
    {
	// This gives package classes access to the private layout without a public getter.
	return (map.layout);
    }

    /**
     * Fetch end address of a register of the given map.
     */

    static int getEndAddressOf(RegisterMap m, int address, int bytes)
    {
	return (m.getEndAddress(address, bytes));
    }
}
