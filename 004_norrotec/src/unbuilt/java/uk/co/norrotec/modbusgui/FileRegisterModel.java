package uk.co.norrotec.modbusgui;

import java.util.TreeMap;

import uk.co.norrotec.modbus.BigValueFlags;
import uk.co.norrotec.modbus.FileGroup;
import uk.co.norrotec.modbus.ModbusException;
import uk.co.norrotec.modbus.ModbusFiles;
import uk.co.norrotec.modbus.ModbusRegister;
import uk.co.norrotec.modbus.ModbusRegisters;
import uk.co.norrotec.modbus.Tracer;
import uk.co.norrotec.util.Numeric;
import uk.co.norrotec.util.ValueException;

/** A data model for the Modbus register file interface */

public class FileRegisterModel implements ModbusFiles {

    private BigValueFlags bigValueFlags;
    private Numeric.Type type;
    private int radix;
    private FileGroup[] groups;

    private TreeMap<Integer, ModbusFile> fileMap;
    private FileRegister[] registers;
    private Tracer tracer;

    /**
     * Construct a file register model.
     * @param bigValueFlags indicate for which register values the "high"
     *          word is first
     * @param type is the register value numeric type
     * @param radix is the radix to be used for displaying register values
     * @param groups are the register groups for the model
     */

    public FileRegisterModel(BigValueFlags bigValueFlags,
            Numeric.Type type, int radix, FileGroup[] groups) {
        this.bigValueFlags = bigValueFlags;
        this.type = type;
        this.radix = radix;
        this.groups = groups;
        // tracer is only ever assigned null here, so getTracer returns null.
        tracer = null;
        setGroups(groups);
    }
    
    /**
     * Set new register groups. After this call, the values of any existing
     * registers are lost.
     * @param groups is the new set of register groups
     */
    
    public void setGroups(FileGroup[] groups) {
        int index;
        
        // Both maps are rebuilt from scratch, so every register starts again with an undefined
        // value.
        fileMap = new TreeMap<Integer, ModbusFile>();
        // One slot per value, filled in group order by the loop below.
        registers = new FileRegister[FileGroup.countValues(groups)];
        index = 0;
        for (FileGroup group : groups) {
            ModbusFile file;
            
            // Groups with the same file number share a single ModbusFile.
            file = fileMap.get(group.fileNum);
            if (file == null) {
                file = new ModbusFile();
                fileMap.put(group.fileNum, file);
            }
            int address = group.address;
            for (int i = 0; i < group.nvalues; i++) {
                FileRegister register;

                // Overlapping groups reuse the same FileRegister. The registers array can then
                // hold one object at several positions, and a write through one position shows at
                // the others. In setData, the later position wins.
                register = file.registerMap.get(address);
                if (register == null) {
                    register = new FileRegister(group.fileNum, address);
                    file.registerMap.put(address, register);
                }
                registers[index] = register;
                index++;
                // The step between successive values comes from bigValueFlags.nextAddress for the
                // type's size.
                address = bigValueFlags.nextAddress(address, type.getSize());
            }
        }
        // Each file's array is built only after all groups have been added. It comes from the
        // TreeMap, so it is in ascending address order with no duplicate addresses.
        for (ModbusFile file : fileMap.values())
            file.buildRegisters();
    }

    /**
     * Return the values of all registers. The array order is the same
     * as the order of the register groups.
     * @return the register values
     */

    public Numeric.Value[] getData() {
        Numeric.Value[] result;

        // Returns a new array in group order. Shared registers appear once per position.
        result = new Numeric.Value[registers.length];
        for (int i = 0; i < registers.length; i++)
            result[i] = registers[i].value;
        return result;
    }

    /**
     * Set the values of all registers.
     * @param data are the new values, specified in same order as
     *          the order of the register groups
     */

    public void setData(Numeric.Value[] data) {
        // The length must equal the total value count of the groups exactly.
        if (data.length != registers.length)
            throw new IllegalArgumentException("data wrong length");
        for (int i = 0; i < registers.length; i++)
            registers[i].value = data[i];
    }

    public ModbusRegisters getRegisters(int fileNum) throws ModbusException {
        ModbusFile file;

        file = fileMap.get(fileNum);
        if (file == null)
            throw new ModbusException(2);    // Illegal data address
        return file;
    }

    public BigValueFlags getBigValueFlags() {
        return bigValueFlags;
    }

    public Tracer getTracer() {
        return tracer;
    }

    private class FileRegister implements ModbusRegister {

        final int fileNum;
        final int address;
        Numeric.Value value;

        FileRegister(int fileNum, int address) {
            this.fileNum = fileNum;
            this.address = address;
            // Registers start with the type's undefined value until they are written.
            value = type.undef;
        }

        public int getFileNum() {
            return fileNum;
        }

        public int getAddress() {
            return address;
        }

        public boolean isFloat() {
            return type.isFloat();
        }

        public void setValue(long value) {
            try {
                this.value = type.createValue(value);
            } catch (ValueException e) {
                // Values the type cannot represent are ignored
            }
        }

        public void setValue(double value) {
            try {
                this.value = type.createValue(value);
            } catch (ValueException e) {
                // Values the type cannot represent are ignored
            }
        }

        public long getLongValue() {
            return value.getLongValue();
        }

        public double getDoubleValue() {
            return value.getDoubleValue();
        }

        public int getValueSize() {
            return type.getSize();
        }

        public boolean isSigned() {
            return type.isSigned();
        }

        public int getRadix() {
            return radix;
        }

        public boolean isWritable() {
            return true;
        }

    }

    private class ModbusFile implements ModbusRegisters {

        private TreeMap<Integer, FileRegister> registerMap;
        private FileRegister[] registers;

        ModbusFile() {
            registerMap = new TreeMap<Integer, FileRegister>();
            registers = new FileRegister[0];
        }

        public FileRegister getRegister(int address) throws ModbusException {
            FileRegister register = registerMap.get(address);
            if (register == null)
                throw new ModbusException(2);    // Illegal data address
            return register;
        }

        public FileRegister[] getRegisters() {
            // Returns the internal array itself, ordered by ascending address.
            return registers;
        }

        void buildRegisters() {
            registers = new FileRegister[registerMap.size()];
            registerMap.values().toArray(registers);
        }

    }

}
