package uk.co.norrotec.modbus;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.util.LinkedList;
import java.util.List;

import uk.co.norrotec.util.Bytes;
import uk.co.norrotec.util.Exceptions;
import uk.co.norrotec.util.Numeric;
import uk.co.norrotec.util.ValueException;

/**
 * Base class for a Modbus register model. Subclasses supply the register values, sizes and attributes; this class
 * packs and unpacks them to and from message data, using the address map and the big-value flags.
 * <p>
 * An implementation class will usually redefine the default get and set methods. The default implementations of
 * those methods throw IllegalStateExceptions.
 */
abstract public class ModbusModel
{
   /**
    * Specifies the address layout for 32- and 64-bit values.
    */
   private BigValueFlags bigValueFlags;

   /**
    * Maps the Modbus message addresses onto the model's address space.
    */
   private AddressMap map;

   /**
    * Create a ModbusModel.
    *
    * @param bigValueFlags Specifies the address layout for 32- and 64-bit values. If null, a default is used
    * @param addressMap Maps Modbus addresses to the model's own address space. If null, a default is used
    */
   public ModbusModel(BigValueFlags bigValueFlags, AddressMap addressMap)
   {
      // A null argument gets a default object, so both fields are never null after construction.
      if (bigValueFlags == null) bigValueFlags = new BigValueFlags();
      if (addressMap == null) addressMap = new AddressMap();

      this.bigValueFlags = bigValueFlags;
      this.map = addressMap;
   }

   /**
    * Create a ModbusModel.
    *
    * @param bigValueFlags Specifies the address layout for 32- and 64-bit values
    */
   public ModbusModel(BigValueFlags bigValueFlags)
   {
      // This constructor always uses a default AddressMap.
      this(bigValueFlags, null);
   }

   /**
    * Tells whether the register contains a floating-point value. The default returns false.
    * @param address The model address to use
    * @return True iff the register contains a floating-point value
    * @throws ModbusException
    */
   public boolean isFloat(int address) throws ModbusException
   {
      return false;
   }

   /**
    * Set a register. The default implementation just calls the double version, which throws an IllegalStateException.
    * @param address The model address to use
    * @param value The (long) value
    * @throws ModbusException
    */
   public void setValue(int address, long value) throws ModbusException
   {
      // Converting to double loses precision for magnitudes above 2^53, so a model holding 64-bit
      // integers should override this method.
      setValue(address, (double)value);
   }

   /**
    * Set a register. The default implementation throws an IllegalStateException
    * @param address The model address to use
    * @param value The (double) value
    * @throws ModbusException
    */
   public void setValue(int address, double value) throws ModbusException
   {
      throw new IllegalStateException("Method setValue not implemented");
   }

   /**
    * Get a register value. The default implementation just casts the result of calling the double version
    * @param address The model address to use
    * @return Register value
    * @throws ModbusException
    */
   public long getLongValue(int address) throws ModbusException
   {
      // The cast truncates toward zero, turns NaN into 0, and clamps values outside the long
      // range.
      return (long)getDoubleValue(address);
   }

   /**
    * Get a register value. The default implementation throws IllegalStateException
    * @param address The model address to use
    * @return Register value
    * @throws ModbusException
    */
   public double getDoubleValue(int address) throws ModbusException
   {
      throw new IllegalStateException("Method getDoubleValue not implemented");
   }

   /**
    * Gets the number of bytes needed to represent a register value. The default implementation returns 2.
    * @param address The model address to use
    * @return The size of the register's underlying value, in bytes
    * @throws ModbusException
    */
   public int getValueSize(int address) throws ModbusException
   {
      return 2;
   }

   /**
    * Tells whether the register is a signed value. This method is not used for floating-point registers. The default
    * implementation returns true.
    * @param address The model address to use
    * @return True if the register is a signed value, false if it is an unsigned number
    * @throws ModbusException
    */
   public boolean isSigned(int address) throws ModbusException
   {
      return true;
   }

   /**
    * Gets the radix to use to display the value. The default implementation returns 10. This method is not used for
    * floating-point registers.
    * @param address The model address to use
    * @return The radix to use for a string representation.
    * @throws ModbusException
    */
   public int getRadix(int address) throws ModbusException
   {
      return 10;
   }

   /**
    * Gets a list of valid register addresses.
    * The default implementation throws an IllegalStateException
    * @return An int array with the addresses
    */
   public int[] getAddresses()
   {
      throw new IllegalStateException("Method getAddresses not implemented");
   }

   /**
    * Gets a list of value sizes (number of bytes), corresponding to the addresses returned from getAddresses().
    * The default implementation throws an IllegalStateException
    * @return An int array with the values
    */
   public int[] getValueSizes()
   {
      throw new IllegalStateException("Method getValueSizes not implemented");
   }

   /**
    * Check that a register is writable. The default implementation returns true.
    * @param address The model address to use
    * @return True if the register is writable, false if it is read-only
    * @throws ModbusException
    */
   public boolean writable(int address) throws ModbusException
   {
      return true;
   }

   /**
    * Calculate the address of the next value.
    * @param address The model address to use
    * @param size The size (number of bytes) of the value
    * @return The address of the next value
    */
   private int nextAddress(int address, int size)
   {
      // The step between model addresses depends on the current big-value flags, not directly on
      // the byte size.
      return address + bigValueFlags.addressIncrement(size);
   }

   /**
    * Calculates the address of the next value.
    * @param flags The BigValueFlags to use
    * @param address The model address to use
    * @param size The size (number of bytes) of the value
    * @return The address of the next value
    */
   private int nextAddress(BigValueFlags flags, int address, int size)
   {
      // This version uses caller-supplied flags, so candidate flags can be checked against the
      // registers before setBigValueFlags stores them.
      return address + flags.addressIncrement(size);
   }

   /**
    * This inner class is used to step through the values to be transferred, to check that they are writable,
    * calculate their total size, etc. Each step advances by one value. Single-bit values (size 0) are packed
    * eight to a byte, using bit shifts 0 to 7.
    */
   private class Stepper
   {
      int address; // The model address of the next value to step
      final AddressMap.Map space; // The address space we are traversing
      int offset; // The corresponding offset within the data array
      int shift; // If stepping 1-bit registers, the next bit position to use
      int count; // The count of values (not bytes) already stepped

      /**
       * Creates a stepper
       * @param address The model address to use
       * @param space The address space to use
       */
      Stepper(int address, AddressMap.Map space)
      {
         this.address = address;
         this.space = space;

         // This check runs only when assertions are enabled. getSize checks the range again on
         // every step.
         assert space.inRange(address);
         offset = 0;
         shift = 0;
         count = 0;
      }

      /**
       * Gets the current address
       * @return The current address
       */
      int getAddress()
      {
         return address;
      }

      /**
       * Gets the value size for the current address
       * @return Value size in bytes
       * @throws ModbusException
       */
      int getSize() throws ModbusException
      {
         int size;

         if (!space.inRange(address))
         {
            Modbus.addressError("M001", "Message address " +
               space.fromModel(new ModelAddress(address, shift)) +
               " is not in the " + space.getName() + " range");
         }
         try
         {
            size = getValueSize(address);
         }
         catch (ModbusException e)
         {
            Modbus.addressError("M013", "No " + 
               space.getName() + 
               " at model address " +
               address + " (message address " +
               space.fromModel(new ModelAddress(address, shift)) + ")");
            // The compiler needs this throw to treat size as assigned below, so execution must
            // never continue past this catch.
            throw new AssertionError("Unreachable");
         }
         // A single-bit value keeps filling the current byte. Any value also stays put when no
         // bits are pending, because offset is already on a byte boundary.
         if (size == 0 || shift == 0) return size;

         // a multi-byte value after single-bit values starts at the next byte
         shift = 0;
         offset++;
         return size;
      }

      /**
       * Checks that the address is writable
       * @throws ModbusException
       */
      void checkWritable() throws ModbusException
      {
         // getSize runs first, so an out-of-range address or a missing register is reported before
         // writability is asked.
         getSize();
         if (!writable(address))
         {
            Modbus.addressError("M002", "Register " +
               address + " (message address " +
               space.fromModel(new ModelAddress(address, shift)) +
               ") is not writable");
         }
      }

      /**
       * Gets the total number of bytes passed to step() so far
       * @return total number of bytes
       */
      int getTotalSize()
      {
         // A partly filled byte counts as a whole byte. For example, 10 bits leave offset 1 and
         // shift 2, giving 2 bytes.
         return shift == 0 ? offset : offset + 1;
      }

      /**
       * Gets the number of values passed to step() so far, or the number of words if word counting is used
       * @return number of values
       */
      int getCount()
      {
         // Word counting rounds the byte total up to 16-bit words. For example, 3 bytes give 2
         // words and an 8-byte value gives 4.
         if (bigValueFlags.getWordCount()) return (getTotalSize() + 1) / 2;
         return count;
      }

      /**
       * Advances the stepper to the next value. Single-bit values are advanced one bit at a time
       * @throws ModbusException
       */
      void step() throws ModbusException
      {
         int size;

         size = getSize();
         if (size == 0)
         {
            shift++;
            // After the eighth bit the position rolls over to bit 0 of the next byte. So 9 bits
            // end at offset 1, shift 1.
            if (shift == 8)
            {
               shift = 0;
               offset++;
            }
            // Each single-bit value takes exactly one model address, whatever the big-value flags
            // say.
            address++;
            count++;
            return;
         }
         offset += size;
         // Multi-byte values advance by the flag-dependent address increment, not by their byte
         // size.
         address = nextAddress(address, size);
         count++;
      }
   }

   /**
    * Gets the message count for a number of values starting at an address.
    * @param address The model address to use
    * @param count The number of values
    * @param space The address space to use
    * @return The message count
    * @throws ModbusException
    */
   public int getCount(int address, int count, AddressMap.Map space) throws ModbusException
   {
      final Stepper stepper;

      stepper = new Stepper(address, space);
      // A count of zero or less gives 0 values (or 0 words with word counting).
      for (; count > 0; count--) stepper.step();
      return stepper.getCount();
   }

   /**
    * Gets the total length in bytes for a number of values starting at an address. Single-bit values are
    * packed 8 per byte.
    * @param address The model address to use
    * @param count The number of values
    * @param space The address space to use
    * @return The total byte size
    * @throws ModbusException
    */
   public int getTotalBytes(int address, int count, AddressMap.Map space) throws ModbusException
   {
      final Stepper stepper;

      stepper = new Stepper(address, space);
      for (; count > 0; count--) stepper.step();
      return stepper.getTotalSize();
   }

   /**
    * Gets the number of values, given the message count. It is an error to have the transfer ending in the
    * middle of a value.
    * @param address The model address to use
    * @param count The message count
    * @param space The address space to use
    * @return The number of values
    * @throws ModbusException
    */
   public int getNumValues(int address, int count, AddressMap.Map space) throws ModbusException
   {
      final Stepper stepper;
      int num;

      num = 0;
      stepper = new Stepper(address, space);
      // Whole values are stepped until the message count is reached or passed. With word counting
      // and 4-byte values, a count of 3 stops at 4 words after two values and raises M003. Without
      // word counting the count always matches exactly. A count of zero or less returns 0.
      while (stepper.getCount() < count)
      {
         stepper.step();
         num++;
      }
      if (stepper.getCount() != count)
      {
         int addr;

         addr = stepper.getAddress();
         Modbus.addressError("M003",  "Transfer ends in middle of register " + addr + 
             " (message address " + space.fromModel(new ModelAddress(addr, 0)) + ")");
      }
      return num;
   }

   /**
    * Packs a value into a byte array.
    * @param size The size (in bytes) of the data element
    * @param value The value to be packed
    * @param bytes The destination byte array
    * @param offset The offset of the value in the byte array
    */
   void packValue(int size, double value, byte[] bytes, int offset)
   {
      byte[] buf;

      buf = new byte[size];
      switch (size)
      {
         case 4:
            // Narrowing to float can lose precision, and a double outside the float range becomes
            // infinity.
            Bytes.fromFloat((float)value, buf, 0);
            break;

         case 8:
            Bytes.fromDouble(value, buf, 0);
            break;

         default:
            throw new IllegalStateException("Bad size: " + size);
      }
      storeBytes(buf, bytes, offset);
   }

   /**
    * Packs a value into a byte array.
    * @param size The size (in bytes) of the data element
    * @param value The value to be packed
    * @param bytes The destination byte array
    * @param offset The starting offset in the byte array
    * @param shift For single-bit values (size zero), the bit to be used
    */
   void packValue(int size, long value, byte[] bytes, int offset, int shift)
   {
      byte[] buf;

      if (size == 0)
      {
         // Bits are only ever set here, never cleared, so the destination byte must start at zero.
         // pack relies on the freshly allocated array for this.
         if (value != 0) bytes[offset] |= (1 << shift);
         return;
      }

      buf = new byte[size];
      switch (size)
      {
         case 8:
            Bytes.fromLong(value, buf, 0);
            break;

         case 4:
            // Only the low 32 bits of value are kept; higher bits are dropped.
            Bytes.fromInt((int)value, buf, 0);
            break;

         case 2:
            // Only the low 16 bits of value are kept.
            Bytes.fromShort((short)value, buf, 0);
            break;

         case 1:
            buf[0] = (byte)value;
            break;

         default:
            throw new IllegalStateException("Bad size: " + size);
      }
      storeBytes(buf, bytes, offset);
   }

   /**
    * Unpacks a value from a byte array.
    * @param size The size (in bytes) of the data element
    * @param bytes The source byte array
    * @param offset The offset in the byte array
    * @return The unpacked value
    */
   double unpackDoubleValue(int size, byte[] bytes, int offset)
   {
      byte[] buf;

      buf = extractBytes(bytes, offset, size);
      switch (size)
      {
         case 4:
            return Bytes.toFloat(buf, 0);

         case 8:
            return Bytes.toDouble(buf, 0);

         default:
            throw new IllegalStateException("Bad size: " + size);
      }
   }

   /**
    * Unpack a value from a byte array
    * @param size The size (in bytes) of the data element
    * @param bytes The source byte array
    * @param offset The offset in the byte array
    * @param shift For single-bit values (size == 0), the bit to be used
    * @return The unpacked value
    */
   long unpackLongValue(int size, byte[] bytes, int offset, int shift)
   {
      byte[] buf;

      if (size == 0)
      {
         if ((bytes[offset] & (1 << shift)) != 0) return 1;
         return 0;
      }

      buf = extractBytes(bytes, offset, size);
      switch (size)
      {
         case 8:
            return Bytes.toLong(buf, 0);

         case 4:
            return Bytes.toInt(buf, 0);

         case 2:
            return Bytes.toShort(buf, 0);

         case 1:
            // A one-byte value is returned as 0 to 255, regardless of isSigned.
            return buf[0] & 0xff;

         default:
            throw new IllegalStateException("Bad size: " + size);
      }
   }

   /**
    * Adds a trace entry for a floating-point value.
    * @param tracing A Tracing object
    * @param what param0 of Tracing.trace()
    * @param isWrite param1 of Tracing.trace()
    * @param addr param3 of Tracing.trace()
    * @param value The value, formatted as param4 of Tracing.trace()
    */
   public void trace(Tracer.Tracing tracing, int what, boolean isWrite, int addr, double value)
   {
      if (tracing == null) return;
      // Floating-point values are traced with eight significant digits, whatever the register's
      // radix.
      tracing.trace(what, isWrite, 0, addr, String.format("%.8g", value));
   }

   /**
    * Unsigned value
    * @param value The value to use
    * @param size The byte size
    * @return The unsigned value
    */
   private static long unsignedValue(long value, int size)
   {
      switch (size)
      {
         // An 8-byte value cannot be widened further, so it is returned unchanged and a negative
         // value stays negative.
         case 8:
            return value;

         case 4:
            return value & 0xffffffffL;

         case 2:
            return value & 0xffff;

         case 1:
            return value & 0xff;

         // A single-bit value keeps only its lowest bit.
         case 0:
            return value & 1;

         default:
            throw new IllegalStateException("Bad size: " + size);
      }
   }

   /**
    * Gets the string representation of a value. A radix of -1 gives the value's bytes as a UTF-8 string.
    * @param value The value to use
    * @param size The byte size
    * @param signed True if signed
    * @param radix The radix
    * @return The value as a string
    */
   private static String toString(long value, int size, boolean signed, int radix)
   {
      String str;

      switch (radix)
      {
         case 16:
            return Long.toHexString(unsignedValue(value, size));

         case 8:
            return Long.toOctalString(unsignedValue(value, size));

         case 10:
            if (signed) return value + "";
            // Only decimal needs this step. Long.toHexString, toOctalString and toBinaryString
            // already print a negative long in unsigned two's-complement form, but plain decimal
            // would keep the sign.
            if (size == 8 && value < 0)
            {
               BigInteger uint;

               uint = BigInteger.valueOf(value).add(Numeric.TWO_POWER_64);
               return uint.toString();
            }
            return unsignedValue(value, size) + "";

         case 2:
            // Binary output is zero-padded to the full bit width, so 5 in a 1-byte register gives
            // 00000101. A single-bit value (size 0) gets no padding.
            str = Long.toBinaryString(unsignedValue(value, size));
            while (str.length() < size * 8) str = "0" + str;
            return str;

         case -1:
            byte[] chars;

            chars = new byte[size];
            // The low byte of the value goes last, so the string reads from the most significant
            // byte. A 2-byte value 0x4142 gives bytes 0x41 then 0x42. Size 0 gives an empty
            // string.
            for (int i = chars.length - 1; i >= 0; i--, value >>= 8) chars[i] = (byte)value;
            try
            {
               return new String(chars, "UTF-8");
            }
            catch (UnsupportedEncodingException e)
            {
               // Every Java platform must support UTF-8, so this exception cannot occur.
               throw new AssertionError("Unreachable");
            }

         default:
            throw new IllegalArgumentException("Invalid radix " + radix);
      }
   }

   /**
    * Adds a trace entry for an integer value, formatted using the register's size, signedness and radix.
    * @param tracing A Tracing object
    * @param what param0 of Tracing.trace()
    * @param isWrite param1 of Tracing.trace()
    * @param addr param3 of Tracing.trace()
    * @param value The value, formatted as param4 of Tracing.trace()
    */
   public void trace(Tracer.Tracing tracing, int what, boolean isWrite, int addr, long value)
   {
      String str;

      if (tracing == null) return;
      try
      {
         str = toString(value, getValueSize(addr), isSigned(addr), getRadix(addr));
      }
      catch (ModbusException e)
      {
         // If the register's size, signedness or radix cannot be read, the value is traced as a
         // plain signed decimal.
         str = value + "";
      }
      tracing.trace(what, isWrite, 0, addr, str);
   }

   /**
    * Packs a set of registers into a byte array
    * @param addr The address of first register
    * @param count The number of registers
    * @param space The address space to use
    * @param tracing A tracing object
    * @param what param0 of Tracing.trace()
    * @param isWrite param1 of Tracing.trace()
    * @return The register data in a byte array
    * @throws ModbusException
    */
   byte[] pack(int addr, int count, AddressMap.Map space, Tracer.Tracing tracing, int what, boolean isWrite)
      throws ModbusException
   {
      byte[] bytes;
      final Stepper stepper;

      // The sizing pass walks every address, so a range error or a missing register is raised
      // before any value is read. Java zero-fills the new array, which the bit ORing in packValue
      // requires.
      bytes = new byte[getTotalBytes(addr, count, space)];
      stepper = new Stepper(addr, space);
      for (int i = 0; i < count; i++)
      {
         int size;
         int address;

         // getSize must run before stepper.offset and stepper.shift are read. When a multi-byte
         // value follows single bits, getSize moves offset to the next byte.
         size = stepper.getSize();
         address = stepper.getAddress();
         if (isFloat(address))
         {
            double value;

            value = getDoubleValue(address);
            packValue(size, value, bytes, stepper.offset);
            trace(tracing, what, isWrite, address, value);
         }
         else
         {
            long value;

            value = getLongValue(address);
            packValue(size, value, bytes, stepper.offset, stepper.shift);
            trace(tracing, what, isWrite, address, value);
         }
         stepper.step();
      }
      return bytes;
   }

   /**
    * Unpacks a set of registers from a byte array
    * @param bytes The source byte array
    * @param addr The address of first register
    * @param count The number of registers
    * @param space The address space to use
    * @param strict If true, there shouldn't be any excess data, otherwise excess data is silently ignored.
    * @param what param0 of Tracing.trace()
    * @param isWrite param1 of Tracing.trace()
    * @param tracer A tracer object
    * @throws ModbusException
    */
   void unpack(byte[] bytes, int addr, int count, AddressMap.Map space, boolean strict, int what, boolean isWrite, Tracer tracer)
      throws ModbusException
   {
      final Stepper stepper;
      final Stepper back;

      // do a sanity check before starting the decoding: make sure the addresses are
      // within bounds and that the amount of data is right

      stepper = new Stepper(addr, space);
      // This first pass checks every address and the total length before any setValue call, so a
      // rejected request changes no register.
      for (int i = 0; i < count; i++)
      {
         stepper.getSize(); // checks space.inRange()
         stepper.getAddress();
         stepper.step();
      }
      if (stepper.getTotalSize() > bytes.length) Modbus.dataError(
         "M004", "Not enough data in message: " + bytes.length + " bytes when expecting " +
         stepper.getTotalSize());
      // When strict is false, trailing bytes beyond the expected total are ignored.
      if (strict && stepper.getTotalSize() < bytes.length) Modbus.dataError(
         "M005", "Excess data in message: " + bytes.length + " bytes when expecting " +
         stepper.getTotalSize());
      Tracer.Tracing tracing;
      tracing = new Tracer.Tracing(); // aggregate all updates

      back = new Stepper(addr, space);
      // If setValue fails part way, the values already set stay set and nothing reaches the
      // tracer.
      for (int i = 0; i < count; i++)
      {
         int size;
         int address;

         size = back.getSize();
         address = back.getAddress();
         if (isFloat(address))
         {
            double value;

            value = unpackDoubleValue(size, bytes, back.offset);
            setValue(address, value);
            trace(tracing, what, isWrite, address, value);
         }
         else
         {
            long value;

            value = unpackLongValue(size, bytes, back.offset, back.shift);
            setValue(address, value);
            trace(tracing, what, isWrite, address, value);
         }
         back.step();
      }
      // tracer must not be null. It receives all the updates as one aggregated entry, after the
      // last value is set.
      tracer.trace(tracing);
   }

   /**
    * Extracts the bytes of a value and adjusts for word order.
    * @param bytes The source byte array
    * @param offset The offset in the byte array
    * @param size The size in bytes of the value
    * @return The value in a byte array
    */
   private byte[] extractBytes(byte[] bytes, int offset, int size)
   {
      byte[] buf;

      buf = new byte[size];
      // When the little-endian flag is set, the 16-bit words of a 4- or 8-byte value are taken in
      // reverse order, but the two bytes inside each word keep their order. For example, message
      // bytes A B C D become C D A B. Two-byte and one-byte values are never reordered.
      switch (size)
      {
         case 8:
            if (bigValueFlags.getLittleEndian())
            {
               buf[0] = bytes[offset+6];
               buf[1] = bytes[offset+7];
               buf[2] = bytes[offset+4];
               buf[3] = bytes[offset+5];
               buf[4] = bytes[offset+2];
               buf[5] = bytes[offset+3];
               buf[6] = bytes[offset+0];
               buf[7] = bytes[offset+1];
            }
            else
            {
               buf[0] = bytes[offset+0];
               buf[1] = bytes[offset+1];
               buf[2] = bytes[offset+2];
               buf[3] = bytes[offset+3];
               buf[4] = bytes[offset+4];
               buf[5] = bytes[offset+5];
               buf[6] = bytes[offset+6];
               buf[7] = bytes[offset+7];
            }
            break;

         case 4:
            if (bigValueFlags.getLittleEndian())
            {
               buf[0] = bytes[offset+2];
               buf[1] = bytes[offset+3];
               buf[2] = bytes[offset+0];
               buf[3] = bytes[offset+1];
            }
            else
            {
               buf[0] = bytes[offset+0];
               buf[1] = bytes[offset+1];
               buf[2] = bytes[offset+2];
               buf[3] = bytes[offset+3];
            }
            break;

         case 2:
            buf[0] = bytes[offset+0];
            buf[1] = bytes[offset+1];
            break;

         case 1:
            buf[0] = bytes[offset+0];
            break;

         default:
            throw new IllegalStateException("Bad size: " + size);
      }
      return buf;
   }

   /**
    * Stores the bytes of a value and adjusts for word order
    * @param bytes The source bytes of the value
    * @param buf The destination byte array
    * @param offset The offset of the value in the destination array
    */
   private void storeBytes(byte[] bytes, byte[] buf, int offset)
   {
      switch (bytes.length)
      {
         case 8:
            // This is the exact inverse of extractBytes, so a value packed and then unpacked with
            // the same flags comes back unchanged. Changing the word order in one method without
            // the other breaks that round trip.
            if (bigValueFlags.getLittleEndian())
            {
               buf[offset+6] = bytes[0];
               buf[offset+7] = bytes[1];
               buf[offset+4] = bytes[2];
               buf[offset+5] = bytes[3];
               buf[offset+2] = bytes[4];
               buf[offset+3] = bytes[5];
               buf[offset+0] = bytes[6];
               buf[offset+1] = bytes[7];
            }
            else
            {
               buf[offset+0] = bytes[0];
               buf[offset+1] = bytes[1];
               buf[offset+2] = bytes[2];
               buf[offset+3] = bytes[3];
               buf[offset+4] = bytes[4];
               buf[offset+5] = bytes[5];
               buf[offset+6] = bytes[6];
               buf[offset+7] = bytes[7];
            }
            break;

         case 4:
            if (bigValueFlags.getLittleEndian())
            {
               buf[offset+2] = bytes[0];
               buf[offset+3] = bytes[1];
               buf[offset+0] = bytes[2];
               buf[offset+1] = bytes[3];
            }
            else
            {
               buf[offset+0] = bytes[0];
               buf[offset+1] = bytes[1];
               buf[offset+2] = bytes[2];
               buf[offset+3] = bytes[3];
            }
            break;

         case 2:
            buf[offset+0] = bytes[0];
            buf[offset+1] = bytes[1];
            break;

         case 1:
            buf[offset+0] = bytes[0];
            break;

         default:
            throw new IllegalStateException("Bad size: " + bytes.length);
      }
   }

   /**
    * Check that a set of registers are writable. Throws an exception if there is a problem
    * @param addr The address of first register
    * @param count The number of registers
    * @param space The address space to use
    * @throws ModbusException
    */
   void checkWritable(int addr, int count, AddressMap.Map space) throws ModbusException
   {
      final Stepper stepper;

      stepper = new Stepper(addr, space);
      // A count of zero or less checks nothing.
      for (; count > 0; count--)
      {
         stepper.checkWritable();
         stepper.step();
      }
   }

   /**
    * Tells how many contiguous values starting at a given address, in the same address space, fit within a
    * certain number of bytes.
    * @param address The model address to use
    * @param maxBytes The maximum number of bytes
    * @param ignoreWritable If true, don't consider whether the values differ in writability
    * @return The number of values
    */
   public int getGroup(int address, int maxBytes, boolean ignoreWritable)
   {
      int num;
      final AddressMap.Map addrspace;

      num = 0;
      // Any ModbusException ends the group and returns the count so far. Examples are stepping
      // past the end of the range or onto an address with no register.
      try
      {
         addrspace = map.getAddressSpace(address);
         // An address outside every address space gives a group of 0.
         if (addrspace == null) return num;
         Stepper stepper = new Stepper(address, addrspace);
         boolean writable = writable(address);
         for (;;)
         {
            int addr;

            addr = stepper.getAddress();
            // The group stops at the first value whose writability differs from the first value's,
            // so a group is all writable or all read-only.
            if (!ignoreWritable && writable(addr) != writable) return num;
            if (map.getAddressSpace(addr) != addrspace) return num;
            // The step comes before the size test, so num counts only values whose bytes fit
            // entirely. With 2-byte registers and maxBytes 5, the result is 2.
            stepper.step();
            if (stepper.getTotalSize() > maxBytes) return num; 
            if (stepper.getCount() > 65535) return num; // address space is only 16 bits
            num++;
         }
      }
      catch (ModbusException e)
      {
      }
      return num;
   }

   /**
    * Converts a holding register message address to a model address.
    * @param address A message address
    * @return The model address
    * @throws ModbusException
    */
   int fromHoldingRegister(int address) throws ModbusException
   {
      ModelAddress maddr;

      maddr = map.getHoldingRegisterMap().toModel(address);
      return maddr.getAddress();
   }
     
   /**
    * Converts a model address to a message address in the holding register space.
    * @param address An address in the model space
    * @return The message address
    */
   int toHoldingRegister(int address)
   {
      return map.getHoldingRegisterMap().fromModel(new ModelAddress(address, 0));
   }
     
   /**
    * Converts an input register message address to a model address.
    * @param address A message address
    * @return The model address
    * @throws ModbusException
    */
   int fromInputRegister(int address) throws ModbusException
   {
      ModelAddress maddr;

      maddr = map.getInputRegisterMap().toModel(address);
      return maddr.getAddress();
   }
     
   /**
    * Converts a model address to a message address in the input register space.
    * @param address An address in the model space
    * @return The message address
    */
   int toInputRegister(int address)
   {
      return map.getInputRegisterMap().fromModel(new ModelAddress(address, 0));
   }
     
   /**
    * Converts a discrete input message address to a model address.
    * @param address A message address
    * @return The model address
    * @throws ModbusException
    */
   ModelAddress fromDiscreteInput(int address) throws ModbusException
   {
      return map.getDiscreteInputMap().toModel(address);
   }
     
   /**
    * Converts a model address to a message address in the discrete input space.
    * @param address An address in the model space
    * @return The message address
    */
   int toDiscreteInput(ModelAddress address)
   {
      return map.getDiscreteInputMap().fromModel(address);
   }
     
   /**
    * Converts a coil message address to a model address.
    * @param address A message address
    * @return The model address
    * @throws ModbusException
    */
   ModelAddress fromCoil(int address) throws ModbusException
   {
      return map.getCoilMap().toModel(address);
   }
     
   /**
    * Converts a model address to a message address in the coil space.
    * @param address An address in the model space
    * @return The message address
    */
   int toCoil(ModelAddress address)
   {
      return map.getCoilMap().fromModel(address);
   }
     
   /**
    * Reads the address of the exception status register.
    * @return The address of the exception status register, negative if none
    */
   int getExceptionStatusRegister()
   {
      return map.getExceptionStatusRegister();
   }

   /**
    * Reads the address of the diagnostic register.
    * @return The address of the diagnostic register, negative if none
    */
   int getDiagnosticRegister()
   {
      return map.getDiagnosticRegister();
   }

   /**
    * Sets the multiplier for one of the discrete address spaces (coils or discrete inputs) from the size of the
    * first register in the space. A size of 0 gives a multiplier of 1, otherwise the size in bits is used.
    * @param space The address space (coil or discrete input)
    * @param addresses A list of addresses from the model
    * @param mult The multiplier to use if the space contains no registers
    */
   private void setDiscreteMultiplier(AddressMap.Map space, int[] addresses, int mult)
   {
      try
      {
         // The default multiplier covers a space with no registers. The first register found in
         // the space, in getAddresses order, then overrides it: size 0 gives 1 and size 2 gives
         // 16.
         space.setMultiplier(mult);
         for (int i = 0; i < addresses.length; i++)
         {
            int addr = addresses[i];
            if (space.inRange(addr))
            {
               int size = getValueSize(addr);
               space.setMultiplier(size == 0 ? 1 : size * 8);
               break;
            }
         }
      }
      catch (ModbusException e)
      {
         // The addresses come from the model itself, so failing to get their sizes is treated as a
         // programming error rather than a user error.
         throw new IllegalStateException("Unexpected " + 
            Exceptions.getName(e) + ": " + 
            Exceptions.getMessage(e));
      }
   }

   /**
    * Sets the size of the exception status register from the model.
    * @param map The address map to use
    */
   private void setExceptionStatusRegisterSize(AddressMap map)
   {
      try
      {
         int addr;

         addr = map.getExceptionStatusRegister();
         if (addr < 0) return;
         map.setExceptionStatusRegisterSize(getValueSize(addr));
      }
      catch (ModbusException e)
      {
         // If the register's size cannot be read, a size of 1 is recorded.
         map.setExceptionStatusRegisterSize(1);
      }
   }

   /**
    * Sets the size of the diagnostic register from the model.
    * @param map The address map to use
    */
   private void setDiagnosticRegisterSize(AddressMap map)
   {
      try
      {
         int addr;

         addr = map.getDiagnosticRegister();
         if (addr < 0) return;
         map.setDiagnosticRegisterSize(getValueSize(addr));
      }
      catch (ModbusException e)
      {
         // If the register's size cannot be read, a size of 2 is recorded.
         map.setDiagnosticRegisterSize(2);
      }
   }

   /**
    * Sets the multipliers for both discrete address spaces.
    * At the same time, sets the exception status and diagnostic register sizes.
    * @param map The address map to use
    * @param addresses A list of addresses from the model
    * @param mult The multiplier to use for a space that contains no registers
    */
   private void setDiscreteMultipliers(AddressMap map, int[] addresses, int mult)
   {
      setDiscreteMultiplier(map.getCoilMap(), addresses, mult);
      setDiscreteMultiplier(map.getDiscreteInputMap(), addresses, mult);
      setExceptionStatusRegisterSize(map);
      setDiagnosticRegisterSize(map);
   }

   /**
    * Gets a value's size, in bytes, for a coil register. The coil map's multiplier determines the size.
    * @param map The address map to use
    * @return The coil size
    */
   private int getCoilValueSize(AddressMap map)
   {
      // A multiplier of 1 (single-bit coils) gives 0, which is the size code for a single-bit
      // value. A multiplier of 16 gives 2.
      return map.getCoilMap().getMultiplier() / 8;
   }

   public int getCoilValueSize()
   {
      return getCoilValueSize(map);
   }

   private int getDiscreteInputValueSize(AddressMap map)
   {
      return map.getDiscreteInputMap().getMultiplier() / 8;
   }

   public int getDiscreteInputValueSize()
   {
      return getDiscreteInputValueSize(map);
   }

   boolean byteSwapCoils() throws ModbusException
   {
      // Byte swapping applies only when coils are wider than one byte.
      return map.getByteSwap() && getCoilValueSize() > 1;
   }

   boolean byteSwapDiscreteInputs() throws ModbusException
   {
      // Byte swapping applies only when discrete inputs are wider than one byte.
      return map.getByteSwap() && getDiscreteInputValueSize() > 1;
   }

   boolean getByteSwap()
   {
      return map.getByteSwap();
   }

   boolean bitReverseCoils() throws ModbusException
   {
      return map.getBitReverse() && getCoilValueSize() > 1;
   }

   boolean bitReverseDiscreteInputs() throws ModbusException
   {
      return map.getBitReverse() && getDiscreteInputValueSize() > 1;
   }

   boolean getBitReverse()
   {
      return map.getBitReverse();
   }

   public BigValueFlags getBigValueFlags()
   {
      return bigValueFlags;
   }

   public AddressMap getAddressMap()
   {
      return map;
   }

   /**
    * Used to get ranges of addresses.
    */
   private class Range
   {
      int first; // The first address
      int last; // The last address

      Range(int first, int last)
      {
         this.first = first;
         this.last = last;
      }
   }

   /**
    * This routine checks that all addresses are in an address range. It is used by checkModel() and
    * checkAddressMap().
    * @param map The address map to use
    * @param addresses A list of addresses from the model
    * @param sizes The corresponding list of sizes
    * @throws ValueException
    */
   private void checkMapped(AddressMap map, int[] addresses, int[] sizes) throws ValueException
   {
      List<Range> ranges; // List of ranges
      int first; // The index of the first address of the range under construction
      int last; // The index of the last address

      ranges = new LinkedList<Range>();
      first = -1;
      last = -1;
      for (int i = 0; i < addresses.length; i++)
      {
         int addr = addresses[i];
         // The exception status and diagnostic registers may lie outside every address space.
         if (map.isExceptionStatusRegister(addr)) continue; // special values
         if (map.isDiagnosticRegister(addr)) continue;
         if (map.getAddressSpace(addr) != null) continue; // otherwise unmapped
         if (first < 0)
         {
            first = i;
            last = i;
            continue;
         }
         // The addresses are assumed ascending. An unmapped address joins the current run if the
         // previous unmapped value ends at or beyond it; otherwise a new run starts. first and
         // last hold array indices, not addresses.
         if (nextAddress(addresses[last], sizes[last]) >= addr)
         {
            last = i;
            continue;
         }
         ranges.add(new Range(addresses[first], addresses[last]));
         first = i;
         last = i;
      }
      if (first >= 0) ranges.add(new Range(addresses[first], addresses[last]));
      if (ranges.size() != 0)
      {
         String values;
         int bits;

         values = "";
         bits = 0;
         for (Range range : ranges)
         {
            if (bits != 0) values += ", ";
            // bits totals the addresses spanned by the runs listed so far, and it chooses between
            // the plural M011 and singular M010 messages. A single run 10-11 gives 2, so the
            // plural message is used.
            bits += range.last - range.first + 1;
            // The list stops growing once it passes 20 characters and then ends with "...".
            if (values.length() > 20)
            {
               values += "...";
               break;
            }
            values += range.first;
            if (range.last != range.first) values += "-" + range.last;
         }
         if (bits > 1) throw new ValueException("M011",
            "Addresses " + values + " are not in any address range");
         throw new ValueException("M010",
            "Address " + values + " is not in any address range");
         }
   }

   /**
    * This routine checks for overlapping of values, i.e., a value that extends past the address of the next value.
    * It is used by checkModel() and checkBigValueFlags().
    */
   private void checkOverlap(BigValueFlags flags, int[] addresses, int[] sizes) throws ValueException
   {
      // getAddresses is assumed to return addresses in ascending order, so each value only needs
      // comparing with the next one.
      for (int i = 0; i < addresses.length - 1; i++)
      {
         int addr;
         int len;
         int naddr;

         addr = addresses[i];
         len = sizes[i];
         naddr = addresses[i+1];
         if (nextAddress(flags, addr, len) > naddr) throw new ValueException("Registers " +
            addr + " and " + naddr + " overlap");
      }
   }

   /**
    * Checks that all coils have the coil value size.
    * @param map The address map to use
    * @param addresses A list of addresses from the model
    * @param sizes The corresponding list of sizes
    */
   private void checkCoilSizes(AddressMap map, int[] addresses, int[] sizes) throws ValueException
   {
      int csize;

      csize = getCoilValueSize(map);
      for (int i = 0; i < addresses.length; i++)
      {
         int size;
         int addr;

         addr = addresses[i];
         size = sizes[i];
         if (!map.isCoil(addr)) continue;
         if (size != csize) throw new ValueException("M006",
            "Inconsistent sizes for coils");
      }
   }

   /**
    * Checks that all discrete inputs have the discrete input value size.
    * @param map The address map to use
    * @param addresses A list of addresses from the model
    * @param sizes The corresponding list of sizes
    */
   private void checkDiscreteInputSizes(AddressMap map, int[] addresses, int[] sizes) throws ValueException
   {
      int dsize;

      dsize = getDiscreteInputValueSize(map);
      for (int i = 0; i < addresses.length; i++)
      {
         int addr;
         int size;

         addr = addresses[i];
         size = sizes[i];
         if (!map.isDiscreteInput(addr)) continue;
         if (size != dsize) throw new ValueException("M007",
            "Inconsistent sizes for discrete inputs");
      }
   }

   /**
    * Makes sure that the size of the exception status register is consistent.
    * @param map The address map to use
    * @param addresses A list of addresses from the model
    * @param sizes The corresponding list of sizes
    */
   private void checkExceptionStatusRegisterSizes(AddressMap map, int[] addresses, int[] sizes) throws ValueException
   {
      int esize;

      if (map.getExceptionStatusRegister() < 0) return;
      esize = map.getExceptionStatusRegisterSize();
      for (int i = 0; i < addresses.length; i++)
      {
         int addr;
         int size;

         addr = addresses[i];
         size = sizes[i];
         if (!map.isExceptionStatusRegister(addr)) continue;
         if (size != esize) throw new ValueException(
            "Inconsistent sizes for exception status register");
      }
   }

   /**
    * Makes sure that the size of the diagnostic register is consistent.
    * @param map The address map to use
    * @param addresses A list of addresses from the model
    * @param sizes The corresponding list of sizes
    */
   private void checkDiagnosticRegisterSizes(AddressMap map, int[] addresses, int[] sizes) throws ValueException
   {
      int dsize;

      if (map.getDiagnosticRegister() < 0) return;
      dsize = map.getDiagnosticRegisterSize();
      for (int i = 0; i < addresses.length; i++)
      {
         int addr;
         int size;

         addr = addresses[i];
         size = sizes[i];
         if (!map.isDiagnosticRegister(addr)) continue;
         if (size != dsize) throw new ValueException(
            "Inconsistent sizes for diagnostic register");
      }
   }

   /**
    * Checks the BigValueFlags.
    * @param flags The BigValueFlags to use
    * @throws ValueException
    */
   public void checkBigValueFlags(BigValueFlags flags) throws ValueException
   {
      int[] addresses;
      int[] sizes;

      addresses = getAddresses();
      sizes = getValueSizes();
      // As a side effect, this resets the multipliers of the current address map.
      setDiscreteMultipliers(map, addresses, 1);
      checkOverlap(flags, addresses, sizes);
   }

   /**
    * Saves the BigValueFlags for this model.
    */
   public void setBigValueFlags(BigValueFlags flags)
        {
           // The flags are stored as given. A null is not replaced by a default as it is in the
           // constructor, and checkBigValueFlags is what validates candidate flags.
           this.bigValueFlags = flags;
   }

   /**
    * Checks that an AddressMap has valid address ranges, and is consistent with the model.
    * @param addrMap The address map to use
    * @throws ValueException
    */
   public void checkAddressMap(AddressMap addrMap) throws ValueException
   {
      int[] addresses;
      int[] sizes;

      addresses = getAddresses();
      sizes = getValueSizes();
      addrMap.check();
      // The multipliers must be set before the coil and discrete-input size checks, because those
      // checks derive the expected sizes from them.
      setDiscreteMultipliers(addrMap, addresses, 1);
      checkCoilSizes(addrMap, addresses, sizes);
      checkDiscreteInputSizes(addrMap, addresses, sizes);
      checkExceptionStatusRegisterSizes(addrMap, addresses, sizes);
      checkDiagnosticRegisterSizes(addrMap, addresses, sizes);
      checkMapped(addrMap, addresses, sizes);
   }

   /**
    * Saves the AddressMap for this model.
    */
   public void setAddressMap(AddressMap addrMap)
        {
           // The map is stored without checks; checkAddressMap validates a candidate map.
           this.map = addrMap;
   }

     /**
    * Checks that the model is consistent
    * @throws ValueException
    */
   public void checkModel() throws ValueException
   {
      int[] addresses;
      int[] sizes;

      addresses = getAddresses();
      sizes = getValueSizes();
      map.check();
      // The multipliers are recomputed from the registers before the size checks that read them.
      setDiscreteMultipliers(map, addresses, 1);
      checkCoilSizes(map, addresses, sizes);
      checkDiscreteInputSizes(map, addresses, sizes);
      checkExceptionStatusRegisterSizes(map, addresses, sizes);
      checkDiagnosticRegisterSizes(map, addresses, sizes);
      checkMapped(map, addresses, sizes);
      checkOverlap(bigValueFlags, addresses, sizes);
   }

   /**
    * Checks that a value size is valid for a register.
    * @param addr The address of the register
    * @param size The size (in bytes) of the register. Size 0 is a single-bit value
    * @throws ValueException
    */
   public void checkRegisterSize(int addr, int size) throws ValueException
   {
      int[] addresses;
      int[] sizes;

      addresses = getAddresses();
      sizes = getValueSizes();
      // The multiplier derived from size remains in effect only if the space has no registers.
      setDiscreteMultipliers(map, addresses, size == 0 ? 1 : size * 8);
      for (int i = 0; i < addresses.length; i++)
      {
         int naddr;

         naddr = addresses[i];
         // Only registers above addr are compared, and the new register must end at or before each
         // of them.
         if (addr >= naddr) continue;
         if (nextAddress(addr, size) <= naddr) continue;
         throw new ValueException("Registers " + addr + " and " + naddr + " overlap");
      }
      if (map.isCoil(addr))
      {
         // all coils have the same size, so just compare with the first one
         for (int i = 0; i < addresses.length; i++)
         {
            int naddr;

            naddr = addresses[i];
            if (!map.isCoil(naddr)) continue;
            if (sizes[i] != size) throw new ValueException("M008",
               "Inconsistent size for coil");
            break;
         }
      }
      if (map.isDiscreteInput(addr))
      {
         for (int i = 0; i < addresses.length; i++)
         {
            int naddr;

            naddr = addresses[i];
            if (!map.isDiscreteInput(naddr)) continue;
            if (sizes[i] != size) throw new ValueException("M009",
               "Inconsistent size for discrete input register");
            break;
         }
      }
   }

   /**
    * Checks the validity of a group of new registers.
    * @param addr The starting address
    * @param size The size (in bytes) of each register. Size 0 is a single-bit value
    * @param num The number of registers to be added
    * @throws ValueException
    */
   public void checkNewRegisters(int addr, int size, int num) throws ValueException
   {
      int step;
      int raddr;
      int last;
      int[] addresses;
      int[] sizes;

      // last is the final model address the new registers span. With an increment of 2, addr 100
      // and num 3 give last 105. If the arithmetic overflows, last wraps below addr and the range
      // is rejected. A num of 0 makes last equal addr - 1, so it is rejected the same way.
      step = bigValueFlags.addressIncrement(size);
      last = addr + num * step - 1;
      if (last < addr) throw new ValueException("Address must be in range 0 to " + Integer.MAX_VALUE);

      addresses = getAddresses();
      sizes = getValueSizes();
      setDiscreteMultipliers(map, addresses, size == 0 ? 1 : size * 8); // in case there are no registers in the map

      // check that the range does not overwrite an existing register
      for (int i = 0; i < addresses.length; i++)
      {
         int naddr;

         naddr = addresses[i];
         if (naddr < addr) continue;
         if (naddr > last) continue;
         // An existing address on a step boundary is the same address as a new register. Any other
         // existing address falls inside a new register, and the message names that register: with
         // addr 100 and step 2, existing 103 lies inside new register 102.
         if ((naddr - addr) % step == 0) throw new ValueException("Address " + naddr + " is already used");
         throw new ValueException("Registers " + (naddr - (naddr - addr) % step) + " and " + naddr + " overlap");
      }

      // check that we are using the model's address ranges
      for (raddr = addr; raddr <= last && raddr >= 0; raddr += step)
      {
         // The raddr >= 0 test in the loop condition ends the walk if raddr + step overflows.
         if (map.getAddressSpace(raddr) != null) continue;
         throw new ValueException("M010", "Address " + raddr + " is not in any address range");
      }

      // check that the range does not overwrite the doubleword of an existing register
      for (int i = 0; i < addresses.length; i++)
      {
         int naddr;

         naddr = addresses[i];
         if (naddr >= addr) continue;
         // An earlier register whose extent reaches addr or beyond would be partly overwritten by
         // the new range.
         if (nextAddress(naddr, sizes[i]) <= addr) continue;
         throw new ValueException("M012", "Registers " + naddr + " and " + addr + " overlap");
      }

      // check that all coils are same size
      for (raddr = addr; raddr <= last && raddr >= 0; raddr += step)
      {
         // Only the first new address that is a coil is checked, and only against the first
         // existing coil. If there are no existing coils, any size is accepted.
         if (!map.isCoil(raddr)) continue;
         for (int i = 0; i < addresses.length; i++)
         {
            int naddr;

            naddr = addresses[i];
            if (!map.isCoil(naddr)) continue;
            if (sizes[i] != size) throw new ValueException("M008", "Inconsistent size for coil");
            break;
         }
         break;
      }

      // check that all discrete inputs are same size
      for (raddr = addr; raddr <= last && raddr >= 0; raddr += step)
      {
         // The same rule applies to discrete inputs: only the first new one is checked, and only
         // against the first existing one.
         if (!map.isDiscreteInput(raddr)) continue;
         for (int i = 0; i < addresses.length; i++)
         {
            int naddr;

            naddr = addresses[i];
            if (!map.isDiscreteInput(naddr)) continue;
            if (sizes[i] != size) throw new ValueException("M009", "Inconsistent size for discrete input");
            break;
         }
         break;
      }
   }
}
