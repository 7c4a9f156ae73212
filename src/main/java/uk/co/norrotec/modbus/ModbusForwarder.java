package uk.co.norrotec.modbus;

/**
 * Passes a slave's reads and writes on to another party before the slave answers: the waiter is
 * informed once the values are fresh or written, or with the exception that stopped them.
 */
public interface ModbusForwarder {
    /**
     * Makes sure the model values are no older than the request before the waiter is informed.
     *
     * @param address the model address of the first value
     * @param nvalues the number of values
     * @param requestTime the System.nanoTime() of the request
     * @param waiter informed when the values are available
     */
    public void requires(int address, int nvalues, long requestTime, ModbusWaiter waiter)
            throws InterruptedException;

    /**
     * Passes on values that a request has just written into the model.
     *
     * @param address the model address of the first value
     * @param nvalues the number of values
     * @param waiter informed when the values have been written
     */
    public void updated(int address, int nvalues, ModbusWaiter waiter)
            throws InterruptedException;
}
