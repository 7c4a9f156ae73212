package uk.co.norrotec.modbus;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Implements a "Modbus multi slave". The purpose of this is to direct messages
 * to a number of different slaves, based on the slave ID in the message.
 * <p>
 * This checks the slave ID in each message, and passes the transaction on to
 * the corresponding handler. If the message is a broadcast message (
 * {@code slaveId == 0}), this is passed to every slave in turn.
 */
public class ModbusMultiSlave implements ModbusTransactionHandler
{
	/**
	 * The TreeMap makes broadcasts visit slaves in ascending ID order. Each ID holds one handler,
	 * and adding the same ID again replaces it.
	 */
	private final Map<Integer, ModbusTransactionHandler> slaves;

	/**
	 * Creates a new multi-slave.
	 */
	public ModbusMultiSlave()
	{
		slaves = new TreeMap<Integer, ModbusTransactionHandler>();
	}

	/**
	 * Add a {@link ModbusSlave} to this multi-slave.
	 * 
	 * @param slave
	 *            the slave to add.
	 */
	public void add(ModbusSlave slave)
	{
		slaves.put(slave.getSlaveId(), slave);
	}

	/**
	 * Add a {@link ModbusTransactionHandler} to this multi-slave.
	 * 
	 * @param slaveId
	 *            the slave ID to associate with the transaction handler.
	 * @param handler
	 *            the handler to add.
	 */
	public void add(int slaveId, ModbusTransactionHandler handler)
	{
		slaves.put(slaveId, handler);
	}

	/**
	 * Add multiple {@link ModbusSlave} objects to this multi-slave.
	 * 
	 * @param slaveList
	 *            the list of slaves to add.
	 */
	public void add(List<ModbusSlave> slaveList)
	{
		for (ModbusSlave slave : slaveList)
		{
			add(slave);
		}
	}

	/**
	 * Remove a {@link ModbusSlave} object from this multi-slave.
	 * 
	 * @param slave
	 *            the slave to remove.
	 */
	public void remove(ModbusSlave slave)
	{
		slaves.remove(slave.getSlaveId());
	}

	/**
	 * Remove the slave with the given ID. Has no effect if there is no such
	 * slave ID.
	 * 
	 * @param slaveId
	 *            The ID of the slave to remove.
	 */
	public void remove(int slaveId)
	{
		slaves.remove(slaveId);
	}

	/**
	 * Remove all slaves from this multi-slave.
	 */
	public void clear()
	{
		slaves.clear();
	}

	/*
	 * @see uk.co.norrotec.modbus.ModbusTransactionHandler#handleTransaction(
	 * uk.co.norrotec.modbus.ModbusTransaction) Redirects to the handler for the
	 * given slave ID.
	 */
	@Override
	public void handleTransaction(ModbusTransaction transaction)
			throws InterruptedException
	{
		int slaveId = transaction.getRequest().getSlaveId();
		if (slaveId == 0)
		{
			// For a broadcast, each slave gets its own transaction, so slave responses and
			// exceptions are dropped. The original is completed with an empty response.
			transaction.setActive();

			// Broadcast: send the request to every slave
			for (ModbusTransactionHandler handler : slaves.values())
			{
				ModbusTransaction slaveTransaction = new ModbusTransaction(
						transaction.getRequest(), transaction.getReporter());
				handler.handleTransaction(slaveTransaction);
				assert slaveTransaction.isFinished() : slaveTransaction.getState();
			}
			transaction.setResponse();
			assert transaction.isFinished() : transaction.getState();
		}
		else
		{
			ModbusTransactionHandler handler = slaves.get(slaveId);
			if (handler != null)
			{
				// The chosen handler is responsible for completing the transaction.
				handler.handleTransaction(transaction);
			}
			else
			{
				// An unknown ID fails the transaction instead of being ignored.
				transaction.setException(new ModbusException(
						10, "S101",
						"No such slave ID: " + slaveId));
			}
		}
		if (!transaction.hasResponseHandler())
		{
			transaction.waitUntilFinished();
		}
	}
}
