package uk.co.norrotec.modbus;

/**
 * A callback interface to be informed of a Modbus exception.
 */
public interface ModbusWaiter {
    
    /**
     * Informs the waiter of an exception.
     * 
     * @param cause the exception
     */
    public void inform(ModbusException cause);
}
