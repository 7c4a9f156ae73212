package uk.co.norrotec.modbus;

final class BitCursor
{
	/**
	 * The index of the mapped register being referenced.
	 */
	int index;
	
	/**
	 * The number of whole bytes preceding the current position.
	 */
	int bytes;
	
	/**
	 * The number of bits preceding the current position.
	 */
	int bits;
	
	/**
	 * The number of steps between this cursor and the initial position.
	 */
	private int steps;

	/**
	 * The map which owns this cursor.
	 */
	private final RegisterMap map;
	
	/**
	 * Construct a BitCursor.
	 * 
	 * @param index	the initial index
	 */
	BitCursor (RegisterMap map, int index)
	{
		this.map = map;
		this.index = index;
		bytes = 0;
		bits = 0;
		steps = 0;
	}
	
	/**
	 * Return the value size in bytes at the current index.
	 * If it is non-zero and bits are pending, move to the next byte.
	 * 
	 * @return the value size in bytes
	 */
	final int readNext ()
	{
		int n = map.getValueSize (index);
		
		// A register with a non-zero size starts on a byte boundary. For example, bytes 2 with
		// bits 3 become bytes 3 with bits 0.
		if ((n != 0)  &&  (bits != 0))
		{
			// Align on byte boundary
			bits = 0;
			bytes++;
		}

		return (n);
	}
	
	/**
	 * Return the number of bytes used by the data up to the current point.
	 * 
	 * @return the number of bytes, counting a partial byte as one
	 */
	final int getBytes ()
	{
		// A partial byte counts as whole. For example, bytes 2 with bits 3 gives 3.
		if (bits == 0)
			return (bytes);
		
		else
			return (bytes + 1);
	}

	/**
	 * Return the length of the packet required up to the current point.
	 * If the containing map's layout pads, the result is the number of
	 * bytes divided by two, rounded up; otherwise it is the number of steps.
	 * 
	 * @return the length
	 */
	final int getLength ()
	{
		// With padding, bytes are rounded up to 16-bit words, so 5 bytes give 3.
		return ((RegisterMap.getLayoutOf (map).getWordCount ()) ? ((getBytes () + 1) / 2) : steps);
	}
	
	/**
	 * Increment this BitCursor.
	 * If the value size at the current index is zero, the bit count
	 * is incremented (moving to the next byte after eight bits) and the
	 * index is incremented.
	 * Otherwise the byte count is increased by the value size and
	 * the index moves past those registers.
	 */
	final void advance ()
	{
		// readNext also closes any partial byte before a non-zero size is added.
		int size = readNext ();
		if (size == 0)
		{
			bits++;
			// Eight bits roll over into one whole byte.
			if (bits == 8)
			{
				bits = 0;
				bytes++;
			}
			
			index++;
		}
		
		else
		{
			bytes += size;
			index = RegisterMap.getEndAddressOf (map, index, size);
		}

		steps++;
	}
}
