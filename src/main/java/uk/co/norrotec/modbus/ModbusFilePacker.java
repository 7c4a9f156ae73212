package uk.co.norrotec.modbus;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;

import uk.co.norrotec.util.Bytes;
import uk.co.norrotec.util.Numeric;

/**
 * ModbusFilePacker implements marshalling and unmarshalling of data to
 * messages.
 */
public class ModbusFilePacker {

    /**
     * Inner class to describe a contiguous range of register addresses.
     */
    @SuppressWarnings("unused")
    private class Range {
        /* Fields */
        int first; // from
        int last;  // to

        Range(int first, int last) {
            this.first = first;
            this.last = last;
        }
    }

    /* Fields */
    private final ModbusFiles files;

    public ModbusFilePacker(ModbusFiles files) {
        this.files = files;
    }

    /* Local methods */
    /**
	 * Advance to the next register
     * @param a     register address
     * @param size  number of bytes in current register
     * @return      next register address
     */
    private int nextAddress(int a, int size) {
		// The step in addresses comes from the big-value flags and depends on how many bytes the
		// register holds.
		return a + files.getBigValueFlags().addressIncrement(size);
    }
    
    /**
     * Class to step through the registers used by a transfer
     */
    private class Stepper {
   	
    	/* Fields */
        int f; // file number
        int a; // address
        int offset; // number of bytes
        int count; // number of register values
    /**
     * Constructor
     * @param f initial file number
     * @param a initial register address
     */
	Stepper(int f, int a) {
		this.f = f;
		this.a = a;
        offset = 0;
		count = 0;
	}
	
	/**
	 * Returns the current file address
	 * @return the current file address
	 */
	int getAddress() {
		return a;
	}
	
	/**
	 * Returns the size of the current register
	 * @return number of bytes in the register
	 * @throws ModbusException if register does not exist
	 */
	int getSize() throws ModbusException {
		try {
			// A lookup failure is turned into the M013 address error naming file and address.
			return files.getRegisters(f).getRegister(a).getValueSize();
		}
		catch (ModbusException e) {
			Modbus.addressError("M013",
                "No file register at address " + f + ":" + a);
			// Marks this point as not expected to be reached after addressError. It also lets the
			// method compile without a return value.
			throw new AssertionError("Unreachable");
		}
	}

	/**
	 * Checks the current register for writability
	 * @throws ModbusException if register does not exist, or is not writable
	 */
	void checkWritable() throws ModbusException {
		ModbusRegister reg = files.getRegisters(f).getRegister(a);
		// Called only for its M013 check; the size is not used.
		getSize();
		
		if (!reg.isWritable()) {
			Modbus.addressError("M002",
                "Register " + f + ":" + a + " is not writable");
		}
	}
	
	/**
	 * Gets the accumulated size in bytes
	 * @return number of bytes
	 */
	int getTotalSize() {
		return offset;
	}
	
	/**
	 * Gets the accumulated number of values
	 * @return number of values
	 */
	int getCount() {
		// In word-count mode the count is 16-bit words, with an odd byte total rounded up: 3 bytes
		// gives 2, 4 bytes gives 2.
		if (files.getBigValueFlags().getWordCount()) {
			return (getTotalSize() + 1) / 2;
		}
		return count;
	}
	
	/**
	 * Advances to the next register
	 * @throws ModbusException if file number or address is invalid
	 */
	void step() throws ModbusException {
		int size = getSize();
		// A zero size would not advance the address or offset, and getNumValues would then loop
		// forever.
		assert (size != 0);
        offset += size;
		// The address increment depends on the byte size and the big-value flags, not just on one.
		a = nextAddress(a, size);
		++count;
	}
}
    
    /**
     * Returns the number of units required to hold a given number of register
     * values 
     * @param f     starting file number
     * @param a     starting register address
     * @param n     number of register values
     * @return      number of units used
     */
    public int getCount(int f, int a, int n) throws ModbusException {
    	// Walks n registers from a; n of zero or less returns 0, and a missing register along the
    	// way throws M013.
    	Stepper stepper = new Stepper(f, a);
    	while (n > 0) {
    		--n;
    		stepper.step();
    	}
    	return stepper.getCount();
    }
    
    /**
     * Returns the number of bytes required to hold a file transfer
     * @param f     starting file number
     * @param a     starting register address
     * @param n     number of register values
     * @return      number of bytes required
     */
    public int getTotalBytes(int f, int a, int n) throws ModbusException {
    	Stepper stepper = new Stepper(f, a);
    	while (n > 0) {
    		--n;
    		stepper.step();
    	}
    	return stepper.getTotalSize();
    }
    
    /**
     * Returns the number of ModbusRegister values represented by a given number
     * of addressable units starting at a given file register
     * @param f     starting file number
     * @param a     starting register address
     * @param n     number of units
     * @return      number of ModbusRegister values transferred
     * @throws ModbusException
     */
    public int getNumValues(int f, int a, int n) throws ModbusException {
        int count = 0;
        Stepper stepper = new Stepper(f, a);
        // Steps whole registers until the unit count reaches or passes n. Passing it means the
        // last register only partly fits. For example, with 4-byte registers counted in words, n =
        // 3 stops at 4 words.
        while (stepper.getCount() < n) {
            stepper.step();
            ++count;
        }
        // Reports M003 when the count passed n instead of landing on it.
        if (stepper.getCount() != n) {
        	int address = stepper.getAddress();
            Modbus.addressError("M003",
                "Transfer ends in middle of register " + address);
        }
        // Returns registers stepped, not units.
        return count;
    }

	/**
     * Writes a floating point value
     * into a data array.
     * @param size  number of bytes
     * @param value to be inserted into data array
     * @param data  byte array
     * @param offset byte offset in array
     */
   void packValue(int size, double value, byte[] data, int offset) {
		byte[] b = new byte[size];
        switch (size) {
        case 4:
        	Bytes.fromFloat((float) value, b, 0);
        	break;
        case 8:
        	Bytes.fromDouble(value, b, 0);
        	break;
        default:
        	throw new IllegalStateException("Bad size: " + size);
        }
		storeBytes(b, data, offset);
	}

    /**
     * Writes an integer value
     * into a data array.
     * @param size  number of bytes
     * @param value to be inserted into data array
     * @param data  byte array
     * @param offset byte offset in array
     */
   void packValue(int size, long value, byte[] data, int offset) {
    	assert (size != 0);
		byte[] b = new byte[size];
        switch (size) {
        case 8:
        	Bytes.fromLong(value, b, 0);
        	break;
        case 4:
        	Bytes.fromInt((int) value, b, 0);
        	break;
        case 2:
        	Bytes.fromShort((short) value, b, 0);
        	break;
        case 1:
        	// The narrowing casts keep only the low bytes. Size 2 with 0x12345 stores 0x2345.
        	b[0] = (byte) value;
        	break;
        default:
        	throw new IllegalStateException("Bad size: " + size);
        }
		storeBytes(b, data, offset);
	}

    /**
     * Retrieves a floating-point value.
     * @param size	number of bytes
     * @param data	byte array
     * @param offset byte offset in array
     * @return the retrieved value
     */
   double unpackDoubleValue(int size, byte[] data, int offset) {
	    byte[] b = extractBytes(data, offset, size);
		switch (size) {
		case 4:
			return Bytes.toFloat(b, 0);
		case 8:
			return Bytes.toDouble(b, 0);
		default:
			throw new IllegalStateException("Bad size: " + size);
		}
    }
    
    /**
     * Retrieves an integer value.
     * @param size	number of bytes
     * @param data	byte array
     * @param offset byte offset in array
     * @return the retrieved value
     */
   long unpackLongValue(int size, byte[] data, int offset) {
	    assert(size != 0);
	    byte[] b = extractBytes(data, offset, size);
		switch (size) {
		case 8:
			return Bytes.toLong(b, 0);
		case 4:
			return Bytes.toInt(b, 0);
		case 2:
			return Bytes.toShort(b, 0);
		case 1:
			// One-byte values are zero-extended, so 0xFF reads as 255.
			return b[0] & 0xff;
		default:
			throw new IllegalStateException("Bad size: " + size);
		}
   }    
    
	private void trace(Tracer.Tracing tracing, int dir, boolean big,
		int f, int a, double value) {
		if (tracing == null) return;
		// Prints eight significant digits.
		tracing.trace(dir, big, f, a, "" + String.format("%.8g", value));
	}

   /**
    * Returns the unsigned value of a number
    * @param value  the number
    * @param size   number of bytes
    * @return       the unsigned value
    */
   private static long unsignedValue(long value, int size) {
	   switch (size) {
	   case 0:
		   // Size 0 keeps only the lowest bit.
		   return value & 0x1;
	   case 1:
		   return value & 0xff;
	   case 2:
		   return value & 0xffff;
	   case 4:
		   return value & 0xffffffffL;
	   case 8:
		   return value;
	   default:
		   throw new IllegalStateException("Bad size: " + size);
	   }
   }
   
   /**
    * Returns a number formatted as a string
    * @param value     numerical value
    * @param size      number of bytes
    * @param signed    if number is signed
    * @param radix     numeric base
    * @return String   the formatted value
    */
   private static String toString(long value, int size, boolean signed,
	   int radix) {
	   switch(radix) {
	   case 8:
		   return Long.toOctalString(unsignedValue(value, size));
	   case 10:
		   if (signed) {
			   return "" + value;
		   }
		   // An unsigned 64-bit value does not fit a signed long, so 2^64 is added. -1 prints as
		   // 18446744073709551615.
		   if (size == 8 && value < 0) {
			   return
			   	   (BigInteger.valueOf(value).add(Numeric.TWO_POWER_64).toString());
		   }
		   return("" + unsignedValue(value, size));
	   case 16:
		   return Long.toHexString(unsignedValue(value, size));
	   case 2:
		   String s = Long.toBinaryString(unsignedValue(value, size));
		   // Pads with leading zeros to the full bit width. Size 1 with value 5 gives "00000101".
		   while (s.length() < size * 8) {
			   s = "0" + s;
		   }
		   return s;
	   case -1: // ASCII
		   byte[] bytes = new byte[size];
		   long v = value;
		   // The low size bytes are taken most significant first, then decoded as UTF-8.
		   for (int i = bytes.length - 1; i >= 0; --i) {
			   bytes[i] = (byte) v;
			   v >>= 8;
		   }
			try {
				return new String(bytes, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				throw new AssertionError("Unreachable");
			}
	   default:
		   throw new IllegalArgumentException(
		       "Invalid radix " + radix);
	   }
   }
   
	private void trace(Tracer.Tracing tracing, int dir, boolean big,
		int f, int a, long value) {
		if (tracing == null) return;
        String s;
        try {
            ModbusRegister reg = files.getRegisters(f).getRegister(a);
            s = toString(value, reg.getValueSize(), reg.isSigned(),
                reg.getRadix());
        }
        catch (ModbusException e) {
            s = "" + value;
        }
		tracing.trace(dir, big, f, a, s);
	}
   
    /**
     * Packs file values into a byte array
     * @param f     starting file number
     * @param a     starting register address
     * @param n     number of register values
     * @param tracing trace data, or null
     * @param dir   trace direction
     * @param big   trace direction
     * @return  a byte array containing the file values
     * @throws ModbusException if file or register does not exist, or is
     *   write-only
    */
   byte[] pack(int f, int a, int n, Tracer.Tracing tracing, int dir, boolean big)
    		throws ModbusException {
        // The buffer is sized by a separate walk with the same stepping rules, so offsets below
        // always fit.
        byte[] data = new byte[getTotalBytes(f, a, n)];
 	    Stepper stepper = new Stepper(f, a);
    	for (int i = 0; i < n; ++i) {
    		int size = stepper.getSize();
    		int address = stepper.getAddress();
        	ModbusRegister reg = files.getRegisters(f).getRegister(address);
        	if (reg.isFloat()) {
        		double value = reg.getDoubleValue();
	    		// The byte offset must be read before step(), which adds this register's size to
	    		// it.
	    		packValue(size, value, data, stepper.offset);
				trace(tracing, dir, big, f, address, value);
        	}
        	else {
        		long value = reg.getLongValue();
	    		packValue(size, value, data, stepper.offset);
				trace(tracing, dir, big, f, address, value);
        	}
        	stepper.step();
        }
        return data;
   }
   
   /**
    * Unpacks a byte array into file values
    * @param data  the byte array
    * @param f     starting file number
    * @param a     starting register address
    * @param n     number of registers
    * @param strictMode if excess message data is an error
    * @param dir   trace direction
    * @param big   trace direction
    * @param tracer receives the trace data
    * @throws ModbusException if file or register does not exist, or is
    *      read-only
    */
   void unpack(byte[] data, int f, int a, int n, boolean strictMode,
       int dir, boolean big, Tracer tracer) throws ModbusException {
	    Stepper stepper = new Stepper(f, a);
		for (int i = 0; i < n; ++i) {
    		stepper.getSize();
    		stepper.getAddress();
    		stepper.step();
    	}
    	// Sizes and register existence are checked over the whole range before any register is
    	// set. A short or bad message therefore changes no register values.
    	if (stepper.getTotalSize() > data.length) {
    		Modbus.dataError("M004",
                "Not enough data in message: " + data.length +
                " bytes when expecting " + stepper.getTotalSize());
    	}
    	// Without strictMode, trailing bytes beyond the expected total are ignored.
    	if (strictMode && stepper.getTotalSize() < data.length) {
    		Modbus.dataError("M005", 
                "Excess data in message: " + data.length +
                " bytes when expecting " + stepper.getTotalSize());
    	}
        Tracer.Tracing tracing = new Tracer.Tracing();
        // A fresh stepper restarts at the first register and at byte offset 0.
        stepper = new Stepper(f, a);
		for (int i = 0; i < n; ++i) {
    		int size = stepper.getSize();
    		int address = stepper.getAddress();
            ModbusRegister reg = files.getRegisters(f).getRegister(address);
            if (reg.isFloat()) {
				double value = unpackDoubleValue(size, data, stepper.offset);
				reg.setValue(value);
				trace(tracing, dir, big, f, address, value);
            }
            else {
				long value = unpackLongValue(size, data, stepper.offset);
				reg.setValue(value);
				trace(tracing, dir, big, f, address, value);
            }
    		stepper.step();
        }
		// The trace is handed over only after every value has been stored.
		tracer.trace(tracing);
   }
   
   private byte[] extractBytes(byte[] data, int offset, int size) {
	   byte[] bytes = new byte[size];
       switch (size) {
       case 8:
    	   // Little-endian here swaps the order of the 16-bit words but keeps each word's two
    	   // bytes in order. Data words A B C D become value bytes D C B A, with each word's bytes
    	   // unchanged.
    	   if (files.getBigValueFlags().getLittleEndian()) {
    		   bytes[0] = data[offset + 6]; bytes[1] = data[offset + 7];
    		   bytes[2] = data[offset + 4]; bytes[3] = data[offset + 5];
    		   bytes[4] = data[offset + 2]; bytes[5] = data[offset + 3];
    		   bytes[6] = data[offset + 0]; bytes[7] = data[offset + 1];
    	   }
    	   else {
    		   bytes[0] = data[offset + 0]; bytes[1] = data[offset + 1];
    		   bytes[2] = data[offset + 2]; bytes[3] = data[offset + 3];
    		   bytes[4] = data[offset + 4]; bytes[5] = data[offset + 5];
    		   bytes[6] = data[offset + 6]; bytes[7] = data[offset + 7];
    	   }
    	   break;
       case 4:
    	   if (files.getBigValueFlags().getLittleEndian()) {
    		   bytes[0] = data[offset + 2]; bytes[1] = data[offset + 3];
    		   bytes[2] = data[offset + 0]; bytes[3] = data[offset + 1];
    	   }
    	   else {
    		   bytes[0] = data[offset + 0]; bytes[1] = data[offset + 1];
    		   bytes[2] = data[offset + 2]; bytes[3] = data[offset + 3];
    	   }
    	   break;
       case 2:
    	   bytes[0] = data[offset + 0]; bytes[1] = data[offset + 1];
    	   break;
       case 1:
    	   bytes[0] = data[offset + 0];
    	   break;
       default:
    	   throw new IllegalStateException("Bad size: " + bytes.length);
       }
       return bytes;
   }
   
   private void storeBytes(byte[] b, byte[] data, int offset) {
       switch (b.length) {
       case 8:
    	   // Mirrors extractBytes: words are reversed, bytes within a word are not. One- and
    	   // two-byte values are never reordered.
    	   if (files.getBigValueFlags().getLittleEndian()) {
    		   data[offset + 6] = b[0]; data[offset + 7] = b[1];
    		   data[offset + 4] = b[2]; data[offset + 5] = b[3];
    		   data[offset + 2] = b[4]; data[offset + 3] = b[5];
    		   data[offset + 0] = b[6]; data[offset + 1] = b[7];
    	   }
    	   else {
    		   data[offset + 0] = b[0]; data[offset + 1] = b[1];
    		   data[offset + 2] = b[2]; data[offset + 3] = b[3];
    		   data[offset + 4] = b[4]; data[offset + 5] = b[5];
    		   data[offset + 6] = b[6]; data[offset + 7] = b[7];
    	   }
    	   break;
       case 4:
    	   if (files.getBigValueFlags().getLittleEndian()) {
    		   data[offset + 2] = b[0]; data[offset + 3] = b[1];
    		   data[offset + 0] = b[2]; data[offset + 1] = b[3];
    	   }
    	   else {
    		   data[offset + 0] = b[0]; data[offset + 1] = b[1];
    		   data[offset + 2] = b[2]; data[offset + 3] = b[3];
    	   }
    	   break;
       case 2:
    	   data[offset + 0] = b[0]; data[offset + 1] = b[1];
    	   break;
       case 1:
    	   data[offset + 0] = b[0];
    	   break;
       default:
    	   throw new IllegalStateException("Bad size: " + b.length);
       }
   }
   
   /**
    * Checks all registers referenced
    * @param f  initial file number
    * @param a  initial address
    * @param n  number of units
    * @throws ModbusException if the file does not exist, or it is read-only
    */
   void checkWritable(int f, int a, int n) throws ModbusException {
 	    // Each register is checked before stepping past it. A missing or read-only register throws
 	    // before later ones are looked at.
 	    Stepper stepper = new Stepper(f, a);
    	while (n > 0) {
    		--n;
    		stepper.checkWritable();
    		stepper.step();
    	}
   }

   /**
    * Calculates the number of registers starting at a given address which
    * can be transferred in one group write operation without breaching
    * the limit given by the amount of data that we can fit in a message.
    * 
    * @param f         the file on which to operate
    * @param a         starting register address
    * @param maxBytes  maximum number of bytes
    * @return          number of registers which can be written in one go
    */
   public int getGroup(int f, int a, int maxBytes) {
	   int group = 0;
	   try {
		   Stepper stepper = new Stepper(f, a);
		   ModbusRegisters registers = files.getRegisters(f);
		   registers.getRegister(a).isWritable();
		   // Adds the next register and then tests the limits. A register is counted only if the
		   // running byte total stays within maxBytes and the count stays within 65535.
		   for (;;) {
			   registers.getRegister(stepper.getAddress());
			   stepper.step();
			   if (stepper.getTotalSize() > maxBytes
				   || stepper.getCount() > 65535) {
				   break;
			   }
			   ++group;
		   }
	   } catch (ModbusException e) {
		   // do nothing
	   }
	   return group;
   }
   
}
