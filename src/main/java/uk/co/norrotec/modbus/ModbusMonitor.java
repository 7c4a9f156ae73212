package uk.co.norrotec.modbus;

import uk.co.norrotec.util.Reporter;

/**
 * Passes each request to a client, and copies the results to a slave. Write
 * requests (5, 6, 15, 16, 21, 22) are passed to the slave unchanged. For read
 * requests (1, 2, 3, 4, 20, 23), the response data is used to form a write
 * request to the slave.
 */
public class ModbusMonitor implements ModbusTransactionHandler
{
	private final ModbusClient client;
	private final ModbusTransactionHandler slave;
	private final Reporter reporter;

	/**
	 * The constructor requires both the client and the slave objects to have
	 * already been created.
	 * 
	 * @param client
	 *            the client to which requests are sent
	 * @param slave
	 *            the slave to which results are copied
	 * @param reporter
	 *            reporter for the actions
	 */
	public ModbusMonitor(ModbusClient client, ModbusTransactionHandler slave,
			Reporter reporter)
	{
		// Only the reporter is checked here; client and slave are stored as given.
		if (reporter == null)
		{
			throw new NullPointerException(
					"reporter must not be null");
		}
		this.client = client;
		this.slave = slave;
		this.reporter = reporter;
	}

	/**
	 * Creates a write message to a slave containing the values read from the
	 * response, then sends it to the slave. The function code of the message
	 * is given.
	 * 
	 * @throws InterruptedException
	 *             if the monitoring process is interrupted
	 */
	private void copyReplyToSlave(ModbusMessage request,
			ModbusMessage response, int functionCode, Reporter reporter)
			throws InterruptedException
	{
		MessageBuilder builder = new MessageBuilder();
		// Offsets 0 and 2 hold the address and count for functions 1–4, and the read address and
		// count for function 23.
		builder.addInt(request.getInt(0)); // address
		builder.addInt(request.getInt(2)); // count
		int byteCount = response.getByte(0); // bytes read
		builder.addByte((byte) byteCount);
		// Requires response size >= 1 + byteCount, otherwise getData throws.
		builder.addData(response.getData(1, byteCount)); // the value
		ModbusMessage slaveRequest = new ModbusMessage(true,
				request.getSlaveId(), functionCode, 0, builder.getData(),
				request.getTracer());
		ModbusTransaction transaction = new ModbusTransaction(slaveRequest,
				reporter);
		slave.handleTransaction(transaction);
		assert transaction.isFinished() : transaction.getState();
	}

	/**
	 * Creates a file record write message to a slave containing the values read
	 * from the response, then sends it to the slave.
	 * 
	 * @throws InterruptedException
	 *             if the monitoring process is interrupted
	 */
	private void copyFileRecordReplyToSlave(ModbusMessage request,
			ModbusMessage response, Reporter reporter)
			throws InterruptedException
	{
		reporter.debug("copyFileRecordReplyToSlave OK");
		MessageBuilder builder = new MessageBuilder();
		// Placeholder; the real byte count is written at the end, once the length is known.
		builder.addByte(0); // byte count
		int responseOffset = 1;
		// Each request sub-request is 7 bytes: ref type (1), file number (2), record address (2),
		// record length (2), starting after the byte count at offset 0.
		for (int requestOffset = 1; requestOffset < request.size();)
		{
			// Check request header
			int refType = request.getByte(requestOffset);
			if (refType != 6)
			{
				reporter.debug("copyFileRecordReplyToSlave " + requestOffset
						+ " " + responseOffset + ": bad request refType "
						+ refType);
				// Any bad sub-request or sub-response abandons the copy entirely; nothing is sent
				// to the slave.
				return;
			}
			int fileNum = request.getInt(requestOffset + 1);
			if (fileNum < 1)
			{
				reporter.debug("copyFileRecordReplyToSlave " + requestOffset
						+ " " + responseOffset + ": bad fileNum " + fileNum);
				return;
			}
			int recordAddress = request.getInt(requestOffset + 3);
			int recordLength = request.getInt(requestOffset + 5);
			// Check response header
			if (responseOffset + 2 >= response.size())
			{
				reporter.debug("copyFileRecordReplyToSlave " + requestOffset
						+ " " + responseOffset + ": bad response size "
						+ response.size());
				return;
			}
			// The sub-response length counts the ref type byte plus the data, so the data is
			// responseLen - 1 bytes.
			int responseLen = response.getByte(responseOffset);
			if (responseOffset + 1 + responseLen > response.size())
			{
				reporter.debug("copyFileRecordReplyToSlave " + requestOffset
						+ " " + responseOffset + ": bad response len "
						+ responseLen + " " + response.size());
				return;
			}
			int responseRefType = response.getByte(responseOffset + 1);
			if (responseRefType != 6)
			{
				reporter.debug("copyFileRecordReplyToSlave " + requestOffset
						+ " " + responseOffset + ": bad response refType "
						+ responseRefType);
				return;
			}
			// Add the data to the slave for this record
			byte[] data = response.getData(responseOffset + 2,
					responseLen - 1);
			builder.addByte(6);
			builder.addInt(fileNum);
			builder.addInt(recordAddress);
			builder.addInt(recordLength);
			builder.addData(data);
			// Move to next response and request
			requestOffset += 7;
			// Skip the length byte plus responseLen bytes; e.g. responseLen 5 advances by 6.
			responseOffset += 1 + responseLen;
		}
		// Now have byte count
		byte[] data = builder.getData();
		// The byte count excludes itself; e.g. one record with 4 data bytes gives 12 bytes and a
		// count of 11. A total above 256 cannot fit in a byte, so 0 is written.
		data[0] = (byte) (data.length > 256 ? 0 : data.length - 1);
		ModbusMessage slaveRequest = new ModbusMessage(true,
				request.getSlaveId(), 69, 0, data, request.getTracer()); // function code
		ModbusTransaction transaction = new ModbusTransaction(slaveRequest,
				reporter);
		slave.handleTransaction(transaction);
		assert transaction.isFinished() : transaction.getState();
		ModbusException exception = transaction.getException();
		if (exception != null)
		{
			reporter.debug("copyFileRecordReplyToSlave exception: "
					+ exception.getMessage());
		}
		else
		{
			reporter.debug("copyFileRecordReplyToSlave OK");
		}
	}

	/*
	 * @see uk.co.norrotec.modbus.ModbusTransactionHandler#handleTransaction(
	 * uk.co.norrotec.modbus.ModbusTransaction) Interprets the request to decide
	 * whether to perform special processing based on the response.
	 */
	@Override
	public void handleTransaction(ModbusTransaction transaction)
			throws InterruptedException
	{
		transaction.setActive();
		// Perform the request on the client
		ModbusTransaction clientTransaction = new ModbusTransaction(
				transaction.getRequest(), transaction.getReporter());
		client.handleTransaction(clientTransaction);
		assert clientTransaction.isFinished() : clientTransaction.getState();
		ModbusException exception = clientTransaction.getException();
		// If the client fails, the failure is passed back, the trace transaction is ended, and the
		// slave is not updated.
		if (exception != null)
		{
			transaction.setException(exception);
			Tracer tracer = client.getTracer();
			if (tracer != null)
			{
				tracer.endTransaction();
			}
			return;
		}
		// Now the request has been processed, process the response
		ModbusMessage request = transaction.getRequest();
		ModbusMessage response = clientTransaction.getResponse();

		switch (request.getFunctionCode())
		{
		case 1: // Read coils
			// Each read function maps to its own slave write function code, taken as given.
			copyReplyToSlave(request, response, 68, reporter);
			break;
		case 2: // Read inputs
			copyReplyToSlave(request, response, 66, reporter);
			break;
		case 3: // Read holding registers
			copyReplyToSlave(request, response, 67, reporter);
			break;
		case 4: // Read input registers
			copyReplyToSlave(request, response, 65, reporter);
			break;
		case 5: // Write coil value
		case 6: // Write register value
		case 15: // Write multiple coils
		case 16: // Write multiple registers
		case 21: // Write file record
		case 22: // Mask write register
		{
			ModbusTransaction slaveTransaction = new ModbusTransaction(request,
					reporter);
			slave.handleTransaction(slaveTransaction);
			assert slaveTransaction.isFinished() : slaveTransaction.getState();
			break;
		}
		case 20: // Read file record
			copyFileRecordReplyToSlave(request, response, reporter);
			break;
		case 23: // Read/write multiple registers
			// Pass on the write, then copy the read result
			{
				ModbusTransaction slaveTransaction = new ModbusTransaction(
						request, reporter);
				slave.handleTransaction(slaveTransaction);
				assert slaveTransaction
						.isFinished() : slaveTransaction.getState();
				copyReplyToSlave(request, response, 67, reporter);
			}
			break;
		// Other functions are not copied to the slave; only this path and the client-failure path
		// end the trace transaction.
		default:
			Tracer tracer = client.getTracer();
			if (tracer != null)
			{
				tracer.endTransaction();
			}
		}

		// The caller always gets the client's response; the outcome of the slave copies does not
		// affect it.
		transaction.setResponse(clientTransaction.getResponse());

		// With no response handler, block until the transaction completes.
		if (!transaction.hasResponseHandler())
		{
			transaction.waitUntilFinished();
		}
	}
}
