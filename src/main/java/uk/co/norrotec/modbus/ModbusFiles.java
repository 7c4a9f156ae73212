package uk.co.norrotec.modbus;

/**
 * An interface to describe a set of data files, each of which contains
 * a set of registers.
 */
public interface ModbusFiles {
    
    /**
     * Returns the set of registers for this file
     * @param f the file number
     * @return the set of registers for the file
     * @throws ModbusException if this is not a valid file number
     */
    public ModbusRegisters getRegisters(int f)
    	throws ModbusException;
    
    /**
     * Returns the set of flags which control transmission
     * and receipt of register values (bigger than 16 bits)
     * @return the flag field for devices using these registers
     */
    public BigValueFlags getBigValueFlags();
}
