package uk.co.norrotec.modbus;

/**
 * Callback interface for the server user. The user's handleTransaction method
 * is called on the service's handler thread for each received transaction.
 */
public interface ModbusTransactionHandler {
    /**
     * Handles a ModbusTransaction.
     * <P>
     * @param trans the Modbus transaction to be processed
     * @throws InterruptedException if interrupted
     */
    public void handleTransaction(ModbusTransaction trans) throws InterruptedException;
}
