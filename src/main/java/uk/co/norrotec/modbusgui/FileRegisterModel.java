package uk.co.norrotec.modbusgui;

import java.util.TreeMap;

import uk.co.norrotec.modbus.BigValueFlags;
import uk.co.norrotec.modbus.FileGroup;
import uk.co.norrotec.modbus.ModbusException;
import uk.co.norrotec.modbus.ModbusFiles;
import uk.co.norrotec.modbus.ModbusRegister;
import uk.co.norrotec.modbus.ModbusRegisters;
import uk.co.norrotec.util.Numeric;
import uk.co.norrotec.util.ValueException;

/**
 * Modbus file register model. Permits access to the register groups and the
 * underlying value array.
 *
 */
public class FileRegisterModel implements ModbusFiles {
	/** Big value flags */
	private BigValueFlags bigValueFlags;
	/** Register data type */
	private Numeric.Type type;
	/** Radix */
	private int radix;
	/** Array of register groups */
	private FileGroup[] groups;
	/** Map of file numbers to ModbusFiles */
	private TreeMap<Integer,ModbusFile> fileMap;
	/** Array of all register objects in array order */
	private FileRegister[] registers;

	/** Modbus register implementation. */
	private class FileRegister implements ModbusRegister {
		/** File number of register */
		final int fileNum;
		/** Address of register */
		final int address;
		/** Register contents */
		Numeric.Value value;

		/**
		 * Constructor.
		 *
		 * @param fileNum file number of register
		 * @param address address of register
		 */
		FileRegister(int fileNum, int address) {
			this.fileNum = fileNum;
			this.address = address;
			// A new register holds the type's undefined value until it is set.
			value = type.undef;
		}

		@Override
		public int getFileNum() {
			return fileNum;
		}

		@Override
		public int getAddress() {
			return address;
		}

		@Override
		public boolean isFloat() {
			return type.isFloat();
		}

		@Override
		public void setValue(long value) {
			// If the type rejects the value, the previous value is kept and no error is reported.
			try {
				this.value = type.createValue(value);
			} catch (ValueException ex) {
			}
		}

		@Override
		public void setValue(double value) {
			try {
				this.value = type.createValue(value);
			} catch (ValueException ex) {
			}
		}

		@Override
		public long getLongValue() {
			return value.getLongValue();
		}

		@Override
		public double getDoubleValue() {
			return value.getDoubleValue();
		}

		@Override
		public int getValueSize() {
			return type.getSize();
		}

		@Override
		public boolean isSigned() {
			return type.isSigned();
		}

		@Override
		public int getRadix() {
			return radix;
		}

		@Override
		public boolean isWritable() {
			return true;
		}
	}

	/** The registers of a single file */
	private class ModbusFile implements ModbusRegisters {
		/** Map of registers */
		private TreeMap<Integer,FileRegister> registerMap;
		/** Array of registers defined in file */
		private FileRegister[] registers;

		ModbusFile() {
			registerMap = new TreeMap<Integer,FileRegister>();
			registers = new FileRegister[0];
		}

		@Override
		public FileRegister getRegister(int address) throws ModbusException {
			FileRegister r = registerMap.get(address);
			if (r == null) {
				// Modbus exception code 2 means illegal data address.
				throw new ModbusException(2);
			}
			return r;
		}

		@Override
		public FileRegister[] getRegisters() {
			return registers;
		}

		/**
		 * Build array of register objects from map of the same.
		 */
		void buildRegisters() {
			registers = new FileRegister[registerMap.size()];
			// The TreeMap yields the registers in ascending address order.
			registerMap.values().toArray(registers);
		}
	}

	/**
	 * Constructor.
	 *
	 * @param bigValueFlags big value flags
	 * @param type register data type
	 * @param radix radix
	 * @param groups register groups
	 */
	public FileRegisterModel(BigValueFlags bigValueFlags, Numeric.Type type,
			int radix, FileGroup[] groups) {
		this.bigValueFlags = bigValueFlags;
		this.type = type;
		this.radix = radix;
		this.groups = groups;
		setGroups(groups);
	}

	/**
	 * Set the register groups. This builds the map of files and the
	 * array of individual values.
	 *
	 * @param groups the new register groups
	 */
	public void setGroups(FileGroup[] groups) {
		// Everything is rebuilt, so every register starts undefined again, and previous values are
		// not carried over.
		fileMap = new TreeMap<Integer,ModbusFile>();
		// There is one slot per value across all groups. Where groups overlap, the same register
		// object fills several slots.
		registers = new FileRegister[FileGroup.countValues(groups)];
		int regIndex = 0;
		for (FileGroup g : groups) {
			ModbusFile f = fileMap.get(g.fileNum);
			if (f == null) {
				f = new ModbusFile();
				fileMap.put(g.fileNum, f);
			}
			int addr = g.address;
			for (int i = 0; i < g.nvalues; i++) {
				// An existing register is reused, so overlapping groups alias one register and one
				// value.
				FileRegister r = f.registerMap.get(addr);
				if (r == null) {
					r = new FileRegister(g.fileNum, addr);
					f.registerMap.put(addr, r);
				}
				registers[regIndex] = r;
				++regIndex;
				// The next address is decided by the flags and the type size, not simply by adding
				// 1.
				addr = bigValueFlags.nextAddress(addr, type.getSize());
			}
		}
		// This runs only after every group has been added, so each file's array holds registers
		// from all of its groups.
		for (ModbusFile f: fileMap.values()) {
			f.buildRegisters();
		}
	}

	/**
	 * Get the current register values.
	 *
	 * @return the current values
	 */
	public Numeric.Value[] getData() {
		Numeric.Value[] a = new Numeric.Value[registers.length];
		for (int i = 0; i < registers.length; i++) {
			a[i] = registers[i].value;
		}
		return a;
	}

	/**
	 * Set the register values.
	 *
	 * @param data the new values
	 */
	public void setData(Numeric.Value[] data) {
		// The data must match the registers array slot for slot. Where registers are aliased, the
		// last slot written wins.
		if (data.length != registers.length) {
			throw new IllegalArgumentException("data wrong length");
		}
		for (int i = 0; i < registers.length; i++) {
			registers[i].value = data[i];
		}
	}

	@Override
	public ModbusRegisters getRegisters(int fileNum) throws ModbusException {
		ModbusFile f = fileMap.get(fileNum);
		if (f == null) {
			throw new ModbusException(2);
		}
		return f;
	}

	@Override
	public BigValueFlags getBigValueFlags() {
		return bigValueFlags;
	}
}
