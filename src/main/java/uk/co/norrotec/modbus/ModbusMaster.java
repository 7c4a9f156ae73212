package uk.co.norrotec.modbus;

import java.util.Arrays;

import uk.co.norrotec.util.Bytes;
import uk.co.norrotec.util.Reporter;

/**
 * A Modbus protocol master.
 * This class provides methods to perform Modbus commands.
 * <p>
 * You create a Modbus master by passing a {@link ModbusModel} to the
 * constructor.
 * The {@code ModbusMaster} will also need a {@link ModbusClient} on which
 * to send requests and receive responses.
 */
public class ModbusMaster {
	/**
	 * This waiter backs every blocking overload. The non-blocking form is started with it, and the
	 * caller then parks in waitUntilFinished. Both methods synchronize on the waiter, so the
	 * fields written by the informing thread are visible to the waiting one.
	 */
	private class Waiter implements ModbusWaiter {
		private ModbusException exception;
		private boolean finished;

		Waiter() {
			exception = null;
			finished = false;
		}
		
		@Override
		// Notify a waiting thread that an operation has ended.
		// <p>
		// Called when the slave has responded to the request or if the request
		// failed in some way.
		// @param exception An exception that indicates why an operation
		// did not succeed; {@code null} if the operation succeeded.
		synchronized
		public void inform(ModbusException exception) {
			// The exception is stored under the same lock that sets finished, so a woken waiter
			// always sees the outcome that goes with the wakeup.
			this.exception = exception;
			finished = true;
			notifyAll();
		}
		
		synchronized
		void waitUntilFinished()
			throws ModbusException, InterruptedException {
			// A loop rather than a single wait, for two reasons. It guards against spurious
			// wakeups. It also covers a reply handled before this method took the lock: finished
			// is then already true, no wait happens and the outcome is not lost.
			while (! finished) {
				wait();
			}
			if (exception != null) {
				// Rethrows, in the caller's thread, the failure recorded by whichever thread
				// handled the response.
				throw exception;
			}
		}
	}
	
	private final ModbusModel model;
	private ModbusFilePacker filePacker;
	private final ModbusClient client;
	private final int slaveId;
	private final int maxPdu;
	private final boolean checkCountLimits; 
	private final boolean strictChecking;
	private final boolean allowLongMessages;
	private final boolean singleWrite;
	private final ResponseTimeAverager responseTimer;
	private final Reporter reporter;

	/**
	 * Create a new instance, specifying various limits and option flags.
	 * 
	 * @param model MODBUS model.
	 * @param client Client to be used for communication.
	 * @param slaveId ID of slave device, or 0 for broadcast.
	 * @param maxPdu Maximum PDU size to use for this slave.
	 * @param checkCountLimits Whether to check counts in requests against
	 * the standard limits.
	 * @param strictChecking Whether to check strictly for compliance.
	 * @param allowLongMessages Whether to use long format messages when needed.
	 * @param singleWrite Whether to use the single-register, single-coil
	 * write functions (&lt;0x06&gt;, &lt;0x05&gt;)
	 * rather than the multiple write functions (&lt;0x10&gt;, &lt;0x0F&gt;).
	 */
	public
	ModbusMaster(ModbusModel model, ModbusClient client, int slaveId,
		     int maxPdu, boolean checkCountLimits, boolean strictChecking, 
		     boolean allowLongMessages, boolean singleWrite) {
		this.model = model;
		this.client = client;
		this.slaveId = slaveId;
		this.maxPdu = maxPdu;
		this.checkCountLimits = checkCountLimits;
		this.strictChecking = strictChecking;
		this.allowLongMessages = allowLongMessages;
		this.singleWrite = singleWrite;
		
		// The reporter is fetched once from the client, so client must not be null.
		reporter = client.getReporter();
		// The file-record functions need a packer, which can only be supplied later through
		// setModbusFilePacker.
		filePacker = null;
		// One averager is shared by every transaction this master starts, so the averages mix all
		// function codes.
		responseTimer = new ResponseTimeAverager();
	}
	
	/**
	 * Create a new instance, using default settings for various limits
	 * and option flags.
	 * This is equivalent to
	 * {@link #ModbusMaster(ModbusModel, ModbusClient, int, int, boolean,
	 * boolean, boolean, boolean) 
	 * <code>ModbusMaster(model, client, slaveId, 253, true, true, false, 
	 * false)</code>}.
	 * 
	 * @param model MODBUS model.
	 * @param client Client to be used for communication.
	 * @param slaveId ID of slave device, or 0 for broadcast.
	 */
	public
	ModbusMaster(ModbusModel model, ModbusClient client, int slaveId) {
		// 253 is the largest Modbus PDU: a 256-byte serial frame less the slave address byte and
		// the 2-byte CRC.
		this(model, client, slaveId, 253, true, true, false, false);
	}
	
	public
	void setModbusFilePacker(ModbusFilePacker filePacker) {
		this.filePacker = filePacker;
	}

	public
	int getSlaveId() {
		return slaveId;
	}
	
	private
	void cantBroadcast()
		throws ModbusException {
		// Slave ID 0 is broadcast, and devices do not answer a broadcast, so no reply can come
		// back for a read. Every read entry point calls this first.
		if (slaveId == 0) {
			reporter.warn("M123", "Invalid command: broadcasting a read request");
		}
	}

	private
	void checkWaiter(ModbusWaiter waiter) {
		// Rejects a null waiter before any request is built. Otherwise the null would only surface
		// when the response handler tries to inform it.
		if (waiter == null) {
			throw new NullPointerException("waiter");
		}
	}

	private
	void informWaiter(ModbusWaiter waiter, ModbusException e) {
		Tracer tracer = client.getTracer();
		
		// A tracer is optional on the client.
		if (tracer != null) {
			// The trace is closed before the waiter is informed, so a caller released by inform
			// finds this transaction's trace already ended.
			tracer.endTransaction();
		}
		waiter.inform(e);
	}
	
	/**
	 * Get an average of recent response times.
	 * 
	 * @return Average response time.
	 */
	public
	long getResponseTime() {
		return responseTimer.getAverage();
	}
	
	/**
	 * Get an average of recent response time deviations from the average.
	 * 
	 * @return Average deviation.
	 */
	public
	long getResponseTimeDeviation() {
		return responseTimer.getDeviation();
	}
	
	/**
	 * Read values from a selected range in a consecutive area of one
	 * address space using the standard functions
	 * (&lt;0x01&gt; - &lt;0x04&gt;).
	 * The address range objects
	 * establish which of these functions to use.
	 * The {@link #read(int, int)}
	 * method blocks until the operation completes; the
	 * {@link #read(int, int, ModbusWaiter)} method does not.
	 * 
	 * @param address Address of first (or only) register/coil/discrete
	 * containing the value
	 * @param nvalues Number of values to be read
	 *
	 * @throws InterruptedException If the thread is interrupted.
	 * @throws ModbusException If the operation fails for any reason.
	 */
	public
	void read(int address, int nvalues)
		throws ModbusException, InterruptedException {
		Waiter waiter = new Waiter();
		
		read(address, nvalues, waiter);
		waiter.waitUntilFinished();
	}
	
	/**
	 * Read values from a selected range in a consecutive area of one
	 * address space using the standard functions
	 * (&lt;0x01&gt; - &lt;0x04&gt;).
	 * The address range objects
	 * establish which of these functions to use.
	 * The {@link #read(int, int)}
	 * method blocks until the operation completes; the
	 * {@link #read(int, int, ModbusWaiter)} method does not.
	 * 
	 * @param address Address of first (or only) register/coil/discrete
	 * containing the value
	 * @param nvalues Number of values to be read
	 * @param waiter Object to be notified when the operation completes.
	 *
	 * @throws InterruptedException If the thread is interrupted.
	 * @throws ModbusException If the operation fails for any reason.
	 */
	public
	void read(int address, int nvalues, ModbusWaiter waiter)
		throws ModbusException, InterruptedException {
		checkWaiter(waiter);
		cantBroadcast();
		
		AddressMap addressMap = model.getAddressMap();
		AddressMap.Map addressSpace = addressMap.getAddressSpace(address);
		
		if (addressSpace == null) {
			// Exception code 2 is the Modbus illegal data address code.
			throw new ModbusException(2, "M010",
						  "Address " + address + " is not in any address range");
		}
		
		// Maps are compared by identity, so the space returned by getAddressSpace must be the same
		// object that one of the four map getters returns.
		if (addressSpace == addressMap.getHoldingRegisterMap()) {
			readHoldingRegisters(address, nvalues, waiter);
		} else if (addressSpace == addressMap.getInputRegisterMap()) {
			readInputRegisters(address, nvalues, waiter);
		} else if (addressSpace == addressMap.getCoilMap()) {
			int coilValueSize = model.getCoilValueSize();
			
			// Coil value size is in bytes, and 0 means one coil per value. Otherwise each value
			// spans size * 8 coils. For example, size 2 and nvalues 3 ask for 48 coils.
			nvalues = (coilValueSize == 0) ? nvalues : nvalues * coilValueSize * 8;
			readCoils(address, nvalues, waiter);
		} else if (addressSpace == addressMap.getDiscreteInputMap()) {
			int discreteInputValueSize = model.getDiscreteInputValueSize();
			
			// The same conversion as for coils, using the discrete input value size.
			nvalues = (discreteInputValueSize == 0) ? nvalues : nvalues * discreteInputValueSize * 8;
			readDiscreteInputs(address, nvalues, waiter);
		}
	}

	/**
	 * Write values into a selected range in a consecutive area of one
	 * address space using the standard functions
	 * (&lt;0x05&gt; - &lt;0x06&gt-, &lt;0x0F&gt;, &lt;0x010&gt;).
	 * The address range objects
	 * establish which of these functions to use.
	 * The {@link #write(int, int)}
	 * method blocks until the operation completes; the
	 * {@link #write(int, int, ModbusWaiter)} method does not.
	 * 
	 * @param address Address for the first (or only) register/coil/discrete.
	 * @param nvalues Number of values to be written.
	 *
	 * @throws InterruptedException If the thread is interrupted.
	 * @throws ModbusException If the operation fails for any reason.
	 */
	public
	void write(int address, int nvalues)
		throws ModbusException, InterruptedException {
		Waiter waiter = new Waiter();
		
		write(address, nvalues, waiter);
		waiter.waitUntilFinished();
	}

	/**
	 * Write values into a selected range in a consecutive area of one
	 * address space using the standard functions
	 * (&lt;0x05&gt; - &lt;0x06&gt-, &lt;0x0F&gt;, &lt;0x010&gt;).
	 * The address range objects
	 * establish which of these functions to use.
	 * The {@link #write(int, int)}
	 * method blocks until the operation completes; the
	 * {@link #write(int, int, ModbusWaiter)} method does not.
	 * 
	 * @param address Address for the first (or only) register/coil/discrete.
	 * @param nvalues Number of values to be written.
	 * @param waiter Object to be notified when the operation completes.
	 *
	 * @throws InterruptedException If the thread is interrupted.
	 */
	public
	void write(int address, int nvalues, ModbusWaiter waiter)
		throws ModbusException, InterruptedException {
		// No broadcast check here: write requests may be sent to slave ID 0.
		AddressMap addressMap = model.getAddressMap();
		AddressMap.Map addressSpace = addressMap.getAddressSpace(address);
		
		if (addressSpace == null) {
			Modbus.addressError("M010",
				    "Address " + address + " is not in any address range");
		}

		if (addressSpace == addressMap.getHoldingRegisterMap()) {
			// The singleWrite flag fixed in the constructor selects function 0x06 or 0x05 instead
			// of 0x10 or 0x0F.
			if (singleWrite) {
				int count = model.getCount(address, nvalues, addressSpace);
		
				// Write Single Register carries exactly one register, so a value that spans more
				// registers is rejected with exception code 1.
				if (count != 1) {
					throw new ModbusException(1, null, "Can't use Write Single Register for multi-register value at address " +
					                          address + "(count " + count + ")"); 
				} 
				writeSingleRegister(address, waiter);
			} else {
				writeMultipleRegisters(address, nvalues, waiter);
			}
		} else if (addressSpace == addressMap.getCoilMap()) {
			int coilValueSize = model.getCoilValueSize();
			int nCoils;
			
			if (singleWrite) {
				// Write Single Coil carries one coil, so only a single value of one-coil size is
				// accepted.
				if (nvalues != 1 || coilValueSize != 0) {
					throw new ModbusException(1, null, "Can't use Write Single Coil for multiple coils at address " +
					                          address);
				} 
				writeCoil(address, waiter);
			} else {
				// Converts values to coils exactly as read does; for example, size 2 and nvalues 3
				// write 48 coils.
				nCoils = (coilValueSize == 0) ? nvalues : nvalues * coilValueSize * 8;
				writeCoils(address, nCoils, waiter);
			}
		} else if (addressSpace == addressMap.getInputRegisterMap()) {
			// Input registers and discrete inputs are read-only in Modbus. Code 1 is the illegal
			// function code.
			throw new ModbusException(1, null, "Writing to Input Register not allowed");
		} else if (addressSpace == addressMap.getDiscreteInputMap()) {
			throw new ModbusException(1, null, "Writing to Discrete Input not allowed");
		}
	}
	
	/**
	 * Returns the number of data bytes after headerSize. With allowLongMessages the size comes
	 * from the message length, because a long message's one-byte count is sent as 0 and cannot
	 * give the size. For example, a 301-byte response with headerSize 1 yields 300. Strict mode
	 * demands exactly headerSize + size bytes. Otherwise trailing bytes are tolerated, and size is
	 * returned unchanged in both of these modes.
	 */
	private int checkSize(ModbusMessage message, int headerSize, int size)
	throws ModbusException {
		if (allowLongMessages) {
			message.checkMinSize(headerSize);
			size = message.size() - headerSize;
		} else if (strictChecking) {
			message.checkSize(headerSize + size);
		} else {
			message.checkMinSize(headerSize + size);
		}
		return size;
	}
	
	/**
	 * Read values from a consecutive area in the holding register address
	 * space (&lt;0x03&gt;).
	 * The {@link #readHoldingRegisters(int, int)}
	 * method blocks until the operation completes; the
	 * {@link #readHoldingRegisters(int, int, ModbusWaiter)}
	 * method does not.
	 * 
	 * @param address Address of the first (or only) register to be read.
	 * @param nvalues Number of values to be read.
	 *
	 * @throws InterruptedException If the thread is interrupted.
	 * @throws ModbusException If the operation fails for any reason.
	 */
	public
	void readHoldingRegisters(int address, int nvalues)
		throws ModbusException, InterruptedException {
		Waiter waiter = new Waiter();
		
		readHoldingRegisters(address, nvalues, waiter);
		waiter.waitUntilFinished();
	}

	/**
	 * Read values from a consecutive area in the holding register address
	 * space (&lt;0x03&gt;).
	 * The {@link #readHoldingRegisters(int, int)}
	 * method blocks until the operation completes; the
	 * {@link #readHoldingRegisters(int, int, ModbusWaiter)}
	 * method does not.
	 * 
	 * @param address Address of the first (or only) register to be read.
	 * @param nvalues Number of values to be read.
	 * @param waiter Object to be notified when operation completes.
	 *
	 * @throws InterruptedException If the thread is interrupted.
	 * @throws ModbusException If the operation fails for any reason.
	 */
	public
	void readHoldingRegisters(int address, int nvalues, ModbusWaiter waiter)
		throws ModbusException, InterruptedException {
		checkWaiter(waiter);
		cantBroadcast();
		
		AddressMap.Map space =
			model.getAddressMap().getHoldingRegisterMap();
		// The request carries the number of 16-bit registers the nvalues model values occupy, not
		// nvalues itself.
		int count = model.getCount(address, nvalues, space);
		
		if (strictChecking && count == 0) {
			reporter.warn("M125", "Invalid read count (0)");
		}
		// help the user find an error that might otherwise be difficult.
		if (count > 65535) {
			Modbus.dataError("M114",
				 "Invalid read count (" + count + ") - will not fit in 16 bits");
		}
		
		// The expected number of data bytes in the response, as computed by the model for these
		// values.
		final int nbytes = model.getTotalBytes(address, nvalues, space);
		
		// Response PDU is function code, byte count and data, hence nbytes + 2. These limits go to
		// the reporter as warnings rather than through Modbus.dataError.
		if (nbytes + 2 > maxPdu) {
			reporter.warn("M103",
				"Invalid read count (" + nvalues + ") - response would exceed max PDU size (" +
				maxPdu + " bytes)");
		} else if (! allowLongMessages && nbytes > 255) {
			reporter.warn("M102",
				"Invalid read count (" + nvalues + ") - response byte count (" + nbytes +
				") would not fit in a byte");
		} else if (checkCountLimits && nbytes > 250) {
			reporter.warn("M104",
				"Invalid read count (" + nvalues + ") - exceeds count limit (125 * 2 bytes)");
		}
		// Converts the model address to the register number sent on the wire. The response checks
		// compare against this converted value.
		final int embodiedAddress = model.toHoldingRegister(address);
		MessageBuilder builder = new MessageBuilder();
		
		// Request body: starting register and register count, each 16 bits.
		builder.addInt(embodiedAddress);
		builder.addInt(count);
		
		ModbusResponseHandler handler = new ModbusResponseHandler() {
			@Override
			public void handleResponse(ModbusTransaction transaction) {
				ModbusException exception = transaction.getException();
				
				if (exception == null) {
					try {
						ModbusMessage response = transaction.getResponse();
						
						// Ensures all the expected data is present before it is sliced out,
						// whatever the count byte says.
						response.checkMinSize(1 + nbytes);
						// In long-message mode the count byte may be 0, so the real data length is
						// taken from the message size.
						int nbytesInMsg = checkSize(response, 1, response.getByte(0));
						if (strictChecking && nbytesInMsg != nbytes) {
							Modbus.dataError("M101",
								"Wrong byte count in response: " + nbytesInMsg + 
								" when expecting " + nbytes);
						}
						// Only nbytes are used, so in non-strict mode any extra trailing bytes are
						// ignored.
						byte[] data = response.getData(1, nbytes);
						
						model.unpack(data, address, nvalues, space, strictChecking, slaveId, false, response.getTracer());
					} catch (ModbusException e) {
						exception = e;
					}
				}
				informWaiter(waiter, exception);
			}
		};
		ModbusTransaction transaction =
			client.createTransaction(slaveId, 0x03, builder.getData(), handler);
		
		transaction.setResponseTimeMonitor(responseTimer);
		client.handleTransaction(transaction);
	}

	/**
	 * Read values from a consecutive area in the input register address
	 * space (&lt;0x04&gt;).
	 * The {@link #readInputRegisters(int, int)}
	 * method blocks until the operation completes; the
	 * {@link #readInputRegisters(int, int, ModbusWaiter)}
	 * method does not.
	 * 
	 * @param address Address of the first (or only) register to be read.
	 * @param nvalues Number of values to be read.
	 *
	 * @throws InterruptedException If the thread is interrupted.
	 * @throws ModbusException If the operation fails for any reason.
	 */
	public
	void readInputRegisters(int address, int nvalues)
		throws ModbusException, InterruptedException {
		Waiter waiter = new Waiter();
		
		readInputRegisters(address, nvalues, waiter);
		waiter.waitUntilFinished();
	}
	
	/**
	 * Read values from a consecutive area in the input register address
	 * space (&lt;0x04&gt;).
	 * The {@link #readInputRegisters(int, int)}
	 * method blocks until the operation completes; the
	 * {@link #readInputRegisters(int, int, ModbusWaiter)}
	 * method does not.
	 * 
	 * @param address Address of the first (or only) register to be read.
	 * @param nvalues Number of values to be read.
	 * @param waiter Object to be notified when operation completes.
	 *
	 * @throws InterruptedException If the thread is interrupted.
	 * @throws ModbusException If the operation fails for any reason.
	 */
	public
	void readInputRegisters(int address, int nvalues,
				ModbusWaiter waiter)
		throws ModbusException, InterruptedException {
		checkWaiter(waiter);
		cantBroadcast();
		
		AddressMap.Map space =
			model.getAddressMap().getInputRegisterMap();
		// The same checks, request layout and response handling as readHoldingRegisters, using the
		// input register map and function 0x04.
		int count = model.getCount(address, nvalues, space);

		if (strictChecking && count == 0) {
			reporter.warn("M125", "Invalid read count (0)");
		}
		// help the user find an error that might otherwise be difficult.
		if (count > 65535) {
			Modbus.dataError("M114",
				 "Invalid read count (" + count + ") - will not fit in 16 bits");
		}
		
		final int nbytes = model.getTotalBytes(address, nvalues, space);
		
		if (nbytes + 2 > maxPdu) {
			reporter.warn("M103",
				"Invalid read count (" + nvalues + ") - response would exceed max PDU size (" +
				maxPdu + " bytes)");
		} else if (! allowLongMessages && nbytes > 255) {
			reporter.warn("M102",
				"Invalid read count (" + nvalues + ") - response byte count (" + nbytes +
				") would not fit in a byte");
		} else if (checkCountLimits && nbytes > 250) {
			reporter.warn("M104",
				"Invalid read count (" + nvalues + ") - exceeds count limit (125 * 2 bytes)");
		}

		final int embodiedAddress = model.toInputRegister(address);
		MessageBuilder builder = new MessageBuilder();
		
		builder.addInt(embodiedAddress);
		builder.addInt(count);

		ModbusResponseHandler handler = new ModbusResponseHandler() {
			@Override
			public void handleResponse(ModbusTransaction transaction) {
				ModbusException exception = transaction.getException();
				
				if (exception == null) {
					try {
						ModbusMessage response = transaction.getResponse();
						
						response.checkMinSize(1 + nbytes);
						int nbytesInMsg = checkSize(response, 1, response.getByte(0));
						if (strictChecking && nbytesInMsg != nbytes) {
							Modbus.dataError("M101",
								"Wrong byte count in response: " + nbytesInMsg + 
								" when expecting " + nbytes);
						}
						byte[] data = response.getData(1, nbytes);
						
						model.unpack(data, address, nvalues, space, strictChecking, slaveId, false, response.getTracer());
					} catch (ModbusException e) {
						exception = e;
					}
				}
				informWaiter(waiter, exception);
			}
		};
		ModbusTransaction transaction =
			client.createTransaction(slaveId, 0x04, builder.getData(), handler);
		
		transaction.setResponseTimeMonitor(responseTimer);
		client.handleTransaction(transaction);
	}

	/**
	 * Write values into a consecutive area in the holding register address
	 * space (&lt;0x10&gt;).
	 * The {@link #writeMultipleRegisters(int, int)}
	 * method blocks until the operation completes; the
	 * {@link #writeMultipleRegisters(int, int, ModbusWaiter)}
	 * method does not.
	 * 
	 * @param address Address of the first (or only) register to be written.
	 * @param nvalues Number of values to be written.
	 *
	 * @throws InterruptedException If the thread is interrupted.
	 */
	public
	void writeMultipleRegisters(int address, int nvalues)
		throws ModbusException, InterruptedException {
		Waiter waiter = new Waiter();
		
		writeMultipleRegisters(address, nvalues, waiter);
		waiter.waitUntilFinished();
	}

	/**
	 * Write values into a consecutive area in the holding register address
	 * space (&lt;0x10&gt;).
	 * The {@link #writeMultipleRegisters(int, int)}
	 * method blocks until the operation completes; the
	 * {@link #writeMultipleRegisters(int, int, ModbusWaiter)}
	 * method does not.
	 * 
	 * @param address Address of the first (or only) register to be written.
	 * @param nvalues Number of values to be written.
	 * @param waiter Code to be run when the operation completes.
	 *
	 * @throws InterruptedException If the thread is interrupted.
	 * @throws ModbusException If the operation fails for any reason.
	 */
	public
	void writeMultipleRegisters(int address, int nvalues,
				    ModbusWaiter waiter)
		throws ModbusException, InterruptedException {
		// No broadcast check: write requests may be sent to slave ID 0.
		checkWaiter(waiter);
		
		AddressMap.Map space =
			model.getAddressMap().getHoldingRegisterMap();
		int count = model.getCount(address, nvalues, space);
		
		if (strictChecking && count == 0) {
			reporter.warn("M126", "Invalid write count (0)");
		}
		// help the user find an error that might otherwise be difficult.
		if (count > 65535) {
			Modbus.dataError("M115",
				 "Invalid write count (" + count + ") - will not fit in 16 bits");
		}
		
		final int embodiedAddress = model.toHoldingRegister(address);
		Tracer.Tracing tracing = new Tracer.Tracing();
		// Packs the current model values. The tracing records them and is attached to the request
		// before it is handled.
		byte[] data = model.pack(address, nvalues, space, tracing, slaveId, true);
		
		// Request PDU is function code, address, quantity, byte count and data, hence data.length
		// + 6. Limits that cannot be sent go through Modbus.dataError, not just the reporter.
		if (data.length + 6 > maxPdu) {
			Modbus.dataError("M106",
				"Invalid write count (" + nvalues + ") - request would exceed max PDU size (" +
				maxPdu + " bytes)");
		}
		if (! allowLongMessages && data.length > 255) {
			Modbus.dataError("M105",
				"Invalid write count (" + nvalues + ") - byte count (" + data.length +
				") would not fit in a byte");
		}
		// 246 bytes is the standard limit of 123 registers per write.
		if (checkCountLimits && data.length > 246) {
			reporter.warn("M107",
				"Invalid write count (" + nvalues + ") - exceeds count limit (123 * 2 bytes)");
		}
		
		MessageBuilder builder = new MessageBuilder();
		
		builder.addInt(embodiedAddress);
		builder.addInt(count);
		// A data length over 255 cannot be represented in the byte count, so 0 marks a long-format
		// message.
		builder.addByte(data.length > 255 ? 0 : data.length);
		builder.addData(data);
		
		ModbusResponseHandler handler = new ModbusResponseHandler() {
			@Override
			public void handleResponse(ModbusTransaction transaction) {
				ModbusException exception = transaction.getException();
				
				if (exception == null) {
					try {
						ModbusMessage response = transaction.getResponse();
						
						// A normal reply is exactly 4 bytes echoing the start register and count.
						// It is checked only in strict mode.
						if (strictChecking) {
							response.checkSize(4);
							if (response.getInt(0) != embodiedAddress) {
								Modbus.dataError("M109",
										 "Wrong address in response: " + response.getInt(0) +
										 " instead of " + embodiedAddress);
							}
							if (response.getInt(2) != count) {
								Modbus.dataError("M110",
										 "Wrong count in response: " + response.getInt(2) +
										 " instead of " + count);
							}
						}
					} catch (ModbusException e) {
						exception = e;
					}
				}
				informWaiter(waiter, exception);
			}
		};
		ModbusTransaction transaction =
			client.createTransaction(slaveId, 0x10, builder.getData(), handler);
		
		transaction.setResponseTimeMonitor(responseTimer);
		transaction.getRequest().setTracing(tracing);
		client.handleTransaction(transaction);
	}

	/**
	 * Write a value into a single register in the holding register address
	 * space (&lt;0x06&gt;).
	 * The {@link #writeSingleRegister(int)}
	 * method blocks until the operation completes; the
	 * {@link #writeSingleRegister(int, ModbusWaiter)}
	 * method does not.
	 * 
	 * @param address Address of the register to be written.
	 *
	 * @throws InterruptedException If the thread is interrupted.
	 * @throws ModbusException If the operation fails for any reason.
	 */
	public
	void writeSingleRegister(int address)
		throws ModbusException, InterruptedException {
		Waiter waiter = new Waiter();
		
		writeSingleRegister(address, waiter);
		waiter.waitUntilFinished();
	}

	/**
	 * Write a value into a single register in the holding register address
	 * space (&lt;0x06&gt;).
	 * The {@link #writeSingleRegister(int)}
	 * method blocks until the operation completes; the
	 * {@link #writeSingleRegister(int, ModbusWaiter)}
	 * method does not.
	 * 
	 * @param address Address of the register to be written.
	 * @param waiter Object to be notified when operation completes.
	 *
	 * @throws InterruptedException If the thread is interrupted.
	 * @throws ModbusException If the operation fails for any reason.
	 */
	public
	void writeSingleRegister(int address, ModbusWaiter waiter)
		throws ModbusException, InterruptedException {
		checkWaiter(waiter);
		
		AddressMap.Map space =
			model.getAddressMap().getHoldingRegisterMap();
		final int embodiedAddress = model.toHoldingRegister(address);
		Tracer.Tracing tracing = new Tracer.Tracing();
		// The request body is the register number followed by the packed bytes of the one value at
		// address.
		final byte[] data = model.pack(address, 1, space, tracing, slaveId, true);
		
		MessageBuilder builder = new MessageBuilder();
		
		builder.addInt(embodiedAddress);
		builder.addData(data);
		
		ModbusResponseHandler handler = new ModbusResponseHandler() {
			@Override
			public void handleResponse(ModbusTransaction transaction) {
				ModbusException exception = transaction.getException();
				
				if (exception == null) {
					try {
						ModbusMessage response = transaction.getResponse();
						
						if (strictChecking) {
							// A normal reply is an exact echo of the request, so its size and
							// bytes are compared with the request.
							response.checkSize(transaction.getRequest().size());
							if (response.getInt(0) != embodiedAddress) {
								Modbus.dataError("M109",
									"Wrong address in response: " + response.getInt(0) + 
									" instead of " + embodiedAddress);
							}
							if (! Arrays.equals(transaction.getRequest().getData(),
									      response.getData())) {
								Modbus.dataError("M111",
										 "Wrong value in response");
							}
						}
					} catch (ModbusException e) {
						exception = e;
					}
				}
				informWaiter(waiter, exception);
			}
		};
		ModbusTransaction transaction =
			client.createTransaction(slaveId, 0x06, builder.getData(), handler);
		
		transaction.setResponseTimeMonitor(responseTimer);
		transaction.getRequest().setTracing(tracing);
		client.handleTransaction(transaction);
	}

	/**
	 * Write a value into a single register in the holding register address
	 * space using a logical ANDing and/or ORing operation, based on the
	 * existing value, (&lt;0x16&gt;).
	 * <p>
	 * The {@link #maskWriteRegister(int, long, long)}
	 * method blocks until the operation completes; the
	 * {@link #maskWriteRegister(int, long, long, ModbusWaiter)}
	 * method does not.
	 * 
	 * @param address Address of the register to be written.
	 * @param andMask ANDed with the existing value
	 * @param orMask ORed with the existing value
	 *
	 * @throws InterruptedException If the thread is interrupted.
	 * @throws ModbusException If the operation fails for any reason.
	 */
	public
	void maskWriteRegister(int address, long andMask, long orMask)
		throws ModbusException, InterruptedException {
		Waiter waiter = new Waiter();
		
		maskWriteRegister(address, andMask, orMask, waiter);
		waiter.waitUntilFinished();
	}

	/**
	 * Write a value into a single register in the holding register address
	 * space using a logical ANDing and/or ORing operation, based on the
	 * existing value, (&lt;0x16&gt;).
	 * <p>
	 * The {@link #maskWriteRegister(int, long, long)}
	 * method blocks until the operation completes; the
	 * {@link #maskWriteRegister(int, long, long, ModbusWaiter)}
	 * method does not.
	 * 
	 * @param address Address of the register to be written.
	 * @param andMask ANDed with the existing value
	 * @param orMask ORed with the existing value
	 * @param waiter Object to be notified when operation completes.
	 *
	 * @throws InterruptedException If the thread is interrupted.
	 * @throws ModbusException If the operation fails for any reason.
	 */
	public
	void maskWriteRegister(int address, long andMask, long orMask,
			    ModbusWaiter waiter)
		throws ModbusException, InterruptedException {
		checkWaiter(waiter);
		
		final int embodiedAddress = model.toHoldingRegister(address);
		int valueSize = model.getValueSize(address);
		// Each mask takes valueSize bytes: the AND mask at offset 0 and the OR mask at offset
		// valueSize. For example, valueSize 2 gives a 4-byte payload after the register number.
		byte[] data = new byte[valueSize * 2];
		
		model.packValue(valueSize, andMask, data, 0, 0);
		model.packValue(valueSize, orMask, data, valueSize, 0);
		
		MessageBuilder builder = new MessageBuilder();
		
		builder.addInt(embodiedAddress);
		builder.addData(data);
		
		ModbusResponseHandler handler = new ModbusResponseHandler() {
			@Override
			public void handleResponse(ModbusTransaction transaction) {
				ModbusException exception = transaction.getException();
				
				if (exception == null) {
					try {
						ModbusMessage response = transaction.getResponse();
						
						if (strictChecking) {
							// A normal reply is an exact echo of the request, so its size and
							// bytes are compared with the request.
							response.checkSize(transaction.getRequest().size());
							if (response.getInt(0) != embodiedAddress) {
								Modbus.dataError("M109",
										 "Wrong address in response: " + response.getInt(0) +
										 " instead of " + embodiedAddress);
							}
							if (! Arrays.equals(transaction.getRequest().getData(),
										 response.getData())) {
								Modbus.dataError("M112",
										 "Wrong masks in response");
							}
						}
					} catch (ModbusException e) {
						exception = e;
					}
				}
				informWaiter(waiter, exception);
			}
		};
		ModbusTransaction transaction =
			client.createTransaction(slaveId, 0x16, builder.getData(), handler);
		
		transaction.setResponseTimeMonitor(responseTimer);
		client.handleTransaction(transaction);
	}

	/**
	 * Read a number of successive coils (&lt;0x01&gt;).
	 * The {@link #readCoils(int, int)} method blocks until the operation
	 * completes; the {@link #readCoils(int, int, ModbusWaiter)} method
	 * does not.
	 * <p>
	 * If a model coil value size of greater that 1 is specified, nbits must
	 * be a multiple of (model coil value size * 8).
	 * 
	 * @param address Address of the first (or only) coil to be read.
	 * @param nbits Number of coils to be read.
	 *
	 * @throws InterruptedException If the thread is interrupted.
	 * @throws ModbusException If the operation fails for any reason.
	 */
	public
	void readCoils(int address, int nbits)
		throws ModbusException, InterruptedException {
		Waiter waiter = new Waiter();
		
		readCoils(address, nbits, waiter);
		waiter.waitUntilFinished();
	}

	/**
	 * Read a number of successive coils (&lt;0x01&gt;).
	 * The {@link #readCoils(int, int)} method blocks until the operation
	 * completes; the {@link #readCoils(int, int, ModbusWaiter)} method
	 * does not.
	 * <p>
	 * If a model coil 
	 * value size of greater than 1 is specified, nbits must be a multiple
	 * of (model coil value size * 8).
	 * 
	 * @param address Address of the first (or only) coil to be read.
	 * @param nbits Number of coils to be read.
	 * @param waiter Object to be notified when operation completes.
	 *
	 * @throws InterruptedException If the thread is interrupted.
	 * @throws ModbusException If the operation fails for any reason.
	 */
	public
	void readCoils(int address, int nbits, ModbusWaiter waiter)
		throws ModbusException, InterruptedException {
		checkWaiter(waiter);
		cantBroadcast();
		if (strictChecking && nbits == 0) {
			reporter.warn("M125", "Invalid read count (0)");
		}
		// help the user find an error that might otherwise be difficult.
		if (nbits > 65535) {
			Modbus.dataError("M114",
				 "Invalid read count (" + nbits + ") - will not fit in 16 bits");
		}
		
		// Bytes needed for nbits packed bits, rounded up. For example, 10 coils need 2 bytes.
		final int nbytes = (nbits + 7) / 8;
		
		// The response PDU is function code, byte count and data, hence nbytes + 2. With the
		// default maxPdu of 253, up to 251 data bytes fit.
		if (nbytes + 2 > maxPdu) {
			reporter.warn("M103",
				"Invalid read count (" + nbits + ") - response would exceed max PDU size (" +
				maxPdu + " bytes)");
		} else if (! allowLongMessages && nbytes > 255) {
			reporter.warn("M102",
				"Invalid read count (" + nbits + ") - response byte count (" + nbytes +
				") would not fit in a byte");
		} else if (checkCountLimits && nbits > 2000) {
			reporter.warn("M104",
				"Invalid read count (" + nbits + ") - exceeds count limit (2000)");
		}

		AddressMap.Map space = model.getAddressMap().getCoilMap();
		final int coilValueSize = model.getCoilValueSize();
		final int bitsPerValue = (coilValueSize == 0) ? 1 : coilValueSize * 8;
		final int embodiedAddress = model.toCoil(new ModelAddress(address, 0));
		// The number of model values that cover nbits coils, rounded up. For example,
		// coilValueSize 2 gives 16 bits per value, so nbits 40 gives num 3.
		final int num = (nbits + bitsPerValue - 1) / bitsPerValue;
		final int expectedLength = (coilValueSize == 0) ? (num + 7) / 8 : num * coilValueSize;
		MessageBuilder builder = new MessageBuilder();
		
		builder.addInt(embodiedAddress);
		// The quantity on the wire is the coil count nbits, not the number of model values.
		builder.addInt(nbits);
		
		ModbusResponseHandler handler = new ModbusResponseHandler() {
			@Override
			public void handleResponse(ModbusTransaction transaction) {
				ModbusException exception = transaction.getException();
				
				if (exception == null) {
					try {
						ModbusMessage response = transaction.getResponse();
						
						checkSize(response, 1, nbytes);
						// In strict mode the count byte must equal nbytes exactly.
						if (strictChecking && response.getByte(0) != nbytes) {
							Modbus.dataError("M101",
								"Wrong byte count in response: " + response.getByte(0) + 
									" when expecting " + nbytes);
						}
						byte[] data = response.getData(1, nbytes);
						
						// The bytes are reshaped according to the model's coil layout settings
						// before they are unpacked.
						if (model.bitReverseCoils()) {
							Bytes.reverseBits(data);
						}
						if (model.byteSwapCoils()) {
							Bytes.byteSwap(data);
						}
						// Unpacks num model values rather than nbits single coils.
						model.unpack(data, address, num, space, strictChecking, slaveId, false, response.getTracer());
					} catch (ModbusException e) {
						exception = e;
					}
				}
				informWaiter(waiter, exception);
			}
		};
		ModbusTransaction transaction =
			client.createTransaction(slaveId, 0x01, builder.getData(), handler);
		
		transaction.setResponseTimeMonitor(responseTimer);
		client.handleTransaction(transaction);
	}

	/**
	 * Read a number of successive discrete inputs (&lt;0x02&gt;).
	 * The {@link #readDiscreteInputs(int, int)} method blocks until the
	 * operation completes; the {@link #readDiscreteInputs(int, int,
	 * ModbusWaiter)} method does not.
	 * <p>
	 * If a model input
	 * value size of greater that 1 is specified, nbits must be a multiple
	 * of (model discrete input value size * 8).
	 * 
	 * @param address Address of the first (or only) discrete input to be read.
	 * @param nbits Number of discrete inputs to be read.
	 *
	 * @throws InterruptedException If the thread is interrupted.
	 * @throws ModbusException If the operation fails for any reason.
	 */
	public
	void readDiscreteInputs(int address, int nbits)
		throws ModbusException, InterruptedException {
		Waiter waiter = new Waiter();
		
		readDiscreteInputs(address, nbits, waiter);
		waiter.waitUntilFinished();
	}

	/**
	 * Read a number of successive discrete inputs (&lt;0x02&gt;).
	 * The {@link #readDiscreteInputs(int, int)} method blocks until the
	 * operation completes; the {@link #readDiscreteInputs(int, int,
	 * ModbusWaiter)} method does not.
	 * <p>
	 * If a model input
	 * value size of greater than 1 is specified, nbits must be a multiple
	 * of (model discrete input value size * 8).
	 * <p>
	 * The data will be byte swapped and/or
	 * bit reversed according to the {@link ModbusModel} properties
	 * {@link ModbusModel#byteSwapDiscreteInputs()} and
	 * {@link ModbusModel#bitReverseDiscreteInputs()}.
	 * 
	 * @param address Address of the first (or only) discrete input to be read.
	 * @param nbits Number of discrete inputs to be read.
	 * @param waiter Object to be notified when operation completes.
	 *
	 * @throws InterruptedException If the thread is interrupted.
	 * @throws ModbusException If the operation fails for any reason.
	 */
	public
	void readDiscreteInputs(int address, int nbits, ModbusWaiter waiter)
		throws ModbusException, InterruptedException {
		checkWaiter(waiter);
		cantBroadcast();
		if (strictChecking && nbits == 0) {
			reporter.warn("M125", "Invalid read count (0)");
		}
		// help the user find an error that might otherwise be difficult.
		if (nbits > 65535) {
			Modbus.dataError("M114",
				 "Invalid read count (" + nbits + ") - will not fit in 16 bits");
		}
		
		// The same size rules as readCoils, applied to the discrete input map with function 0x02.
		AddressMap.Map space = model.getAddressMap().getDiscreteInputMap();
		final int discreteInputValueSize = model.getDiscreteInputValueSize();
		final int nbytes = (nbits + 7) / 8;
		
		if (nbytes + 2 > maxPdu) {
			reporter.warn("M103",
				"Invalid read count (" + nbits + ") - response would exceed max PDU size (" +
				maxPdu + " bytes)");
		} else if (! allowLongMessages && nbytes > 255) {
			reporter.warn("M102",
				"Invalid read count (" + nbits + ") - response byte count (" + nbytes +
				") would not fit in a byte");
		} else if (checkCountLimits && nbits > 2000) {
			reporter.warn("M104",
				"Invalid read count (" + nbits + ") exceeds count limit (2000)");
		}
		final int bitsPerValue = (discreteInputValueSize == 0) ? 1 : discreteInputValueSize * 8;
		final int embodiedAddress = model.toDiscreteInput(new ModelAddress(address, 0));
		final int num = (nbits + bitsPerValue - 1) / bitsPerValue;
		final int expectedLength = (discreteInputValueSize == 0) ? (num + 7) / 8 : num * discreteInputValueSize;
		MessageBuilder builder = new MessageBuilder();
		
		builder.addInt(embodiedAddress);
		builder.addInt(nbits);
		
		ModbusResponseHandler handler = new ModbusResponseHandler() {
			@Override
			public void handleResponse(ModbusTransaction transaction) {
				ModbusException exception = transaction.getException();
				
				if (exception == null) {
					try {
						ModbusMessage response = transaction.getResponse();
						
						checkSize(response, 1, nbytes);
						if (strictChecking && response.getByte(0) != nbytes) {
							Modbus.dataError("M101",
								"Wrong byte count in response: " + response.getByte(0) +
								" when expecting " + nbytes);
						}
						byte[] data = response.getData(1, nbytes);
						
						if (model.bitReverseDiscreteInputs()) {
							Bytes.reverseBits(data);
						}
						if (model.byteSwapDiscreteInputs()) {
							Bytes.byteSwap(data);
						}
						model.unpack(data, address, num, space, strictChecking, slaveId, false, response.getTracer());
					} catch (ModbusException e) {
						exception = e;
					}
				}
				informWaiter(waiter, exception);
			}
		};
		ModbusTransaction transaction =
			client.createTransaction(slaveId, 0x02, builder.getData(), handler);
		
		transaction.setResponseTimeMonitor(responseTimer);
		client.handleTransaction(transaction);
	}

	/**
	 * Write a number of successive coils (&lt;0x0F&gt;).
	 * The {@link #writeCoils(int, int)} method blocks until the operation
	 * completes; the {@link #writeCoils(int, int, ModbusWaiter)} method
	 * does not.
	 * <p>
	 * If a model
	 * coil value size of greater that 1 is specified, nbits must be a multiple
	 * of (model coil value size * 8).
	 * <p>
	 * The data will be byte swapped and/or
	 * bit reversed according to the {@link ModbusModel} properties
	 * {@link ModbusModel#byteSwapCoils()} and {@link ModbusModel#bitReverseCoils()}.
	 * 
	 * @param address Address of the first (or only) coil to be written.
	 * @param nbits Number of coils to be written.
	 *
	 * @throws InterruptedException If the thread is interrupted.
	 * @throws ModbusException If the operation fails for any reason.
	 */
	public
	void writeCoils(int address, int nbits)
		throws ModbusException, InterruptedException {
		Waiter waiter = new Waiter();
		
		writeCoils(address, nbits, waiter);
		waiter.waitUntilFinished();
	}

	/**
	 * Write a number of successive coils (&lt;0x0F&gt;).
	 * The {@link #writeCoils(int, int)} method blocks until the operation
	 * completes; the {@link #writeCoils(int, int, ModbusWaiter)} method
	 * does not.
	 * <p>
	 * If the model
	 * coil value size of greater than 1 is specified, nbits must be a multiple
	 * of (model coil value size * 8).
	 * <p>
	 * The data will be byte swapped and/or
	 * bit reversed according to the {@link ModbusModel} properties
	 * {@link ModbusModel#byteSwapCoils()} and {@link ModbusModel#bitReverseCoils()}.
	 * 
	 * @param address Address of the first (or only) coil to be written.
	 * @param nbits Number of coils to be written.
	 * @param waiter Object to be notified when operation completes.
	 *
	 * @throws InterruptedException If the thread is interrupted.
	 * @throws ModbusException If the operation fails for any reason.
	 */
	public
	void writeCoils(int address, int nbits, ModbusWaiter waiter)
		throws ModbusException, InterruptedException {
		checkWaiter(waiter);
		
		AddressMap.Map space = model.getAddressMap().getCoilMap();
		if (strictChecking && nbits == 0) {
			reporter.warn("M126", "Invalid write count (0)");
		}
		// help the user find an error that might otherwise be difficult.
		if (nbits > 65535) {
			Modbus.dataError("M115",
				 "Invalid write count (" + nbits + ") - will not fit in 16 bits");
		}

		final int coilValueSize = model.getCoilValueSize();
		final int nbytes = (nbits + 7) / 8;
		final int bitsPerValue = (coilValueSize == 0) ? 1 : coilValueSize * 8;
		final int embodiedAddress = model.toCoil(new ModelAddress(address, 0));
		final int num = (nbits + bitsPerValue - 1) / bitsPerValue;
		final int expectedLength = (coilValueSize == 0) ? (num + 7) / 8 : num * coilValueSize;
		Tracer.Tracing tracing = new Tracer.Tracing();
		byte[] data = model.pack(address, num, space, tracing, slaveId, true);
		// Holds only when nbits is a multiple of bitsPerValue, as the contract above requires,
		// because pack always produces num whole values. For example, coilValueSize 2 with nbits
		// 32 gives num 2 and 4 bytes, equal to nbytes. With nbits 40 it gives num 3 and 6 bytes
		// against an nbytes of 5. This is checked only when assertions are enabled.
		assert data.length == nbytes;
		assert data.length == expectedLength;
		
		// The same 6-byte request overhead as a multiple-register write.
		if (nbytes + 6 > maxPdu) {
			Modbus.dataError("M106",
				"Invalid write count (" + nbits + ") - request would exceed max PDU size (" +
				maxPdu + " bytes)");
		}
		if (! allowLongMessages && nbytes > 255) {
			Modbus.dataError("M105",
				"Invalid write count (" + nbits + ") - byte count (" + data.length +
				") would not fit in a byte");
		}
		// 1968 coils, or 246 bytes, is the standard limit for one multiple-coil write.
		if (checkCountLimits && nbits > 1968) {
			reporter.warn("M107",
				"Invalid write count (" + nbits + ") - exceeds count limit (1968)");
		}

		// Bit reversal and byte swap are applied to the packed bytes only after the size checks,
		// and in the same order readCoils applies them to received bytes.
		if (model.bitReverseCoils()) {
			Bytes.reverseBits(data);
		}
		if (model.byteSwapCoils()) {
			Bytes.byteSwap(data);
		}
		MessageBuilder builder = new MessageBuilder();
		
		builder.addInt(embodiedAddress);
		// The quantity is the coil count nbits, which is also the count the reply must echo.
		builder.addInt(nbits);
		// Over 255 bytes the byte count cannot fit, so 0 marks a long-format message.
		builder.addByte(nbytes > 255 ? 0 : nbytes);
		builder.addData(data);
		
		ModbusResponseHandler handler = new ModbusResponseHandler() {
			@Override
			public void handleResponse(ModbusTransaction transaction) {
				ModbusException exception = transaction.getException();
				
				if (exception == null) {
					try {
						ModbusMessage response = transaction.getResponse();
						
						if (strictChecking) {
							// The reply echoes the address and coil count in 4 bytes. With
							// allowLongMessages only that minimum size is required.
							checkSize(response, 4, 0);
							if (response.getInt(0) != embodiedAddress) {
								Modbus.dataError("M109",
										 "Wrong address in response: " + response.getInt(0) +
										 " instead of " + embodiedAddress);
							}
							if (response.getInt(2) != nbits) {
								Modbus.dataError("M110",
										 "Wrong count in response: " + response.getInt(2) +
										 " instead of " + nbits);
							}
						}
					} catch (ModbusException e) {
						exception = e;
					}
				}
				informWaiter(waiter, exception);
			}
		};
		ModbusTransaction transaction =
			client.createTransaction(slaveId, 0x0F, builder.getData(), handler);
		
		transaction.setResponseTimeMonitor(responseTimer);
		transaction.getRequest().setTracing(tracing);
		client.handleTransaction(transaction);
	}

	/**
	 * Write a single coil (&lt;0x05&gt;).
	 * The {@link #writeCoil(int)} method blocks until the operation
	 * completes; the {@link #writeCoil(int, ModbusWaiter)} method
	 * does not.
	 * <p>
	 * The data will be byte swapped and/or
	 * bit reversed according to the {@link ModbusModel} properties
	 * {@link ModbusModel#byteSwapCoils()} and {@link ModbusModel#bitReverseCoils()}.
	 * 
	 * @param address Address of the coil to be written.
	 *
	 * @throws InterruptedException If the thread is interrupted.
	 * @throws ModbusException If the operation fails for any reason.
	 */
	public
	void writeCoil(int address)
		throws ModbusException, InterruptedException {
		Waiter waiter = new Waiter();
		
		writeCoil(address, waiter);
		waiter.waitUntilFinished();
	}

	/**
	 * Write a single coil (&lt;0x05&gt;).
	 * The {@link #writeCoil(int)} method blocks until the operation
	 * completes; the {@link #writeCoil(int, ModbusWaiter)} method
	 * does not.
	 * <p>
	 * The data will be byte swapped and/or
	 * bit reversed according to the {@link ModbusModel} properties
	 * {@link ModbusModel#byteSwapCoils()} and {@link ModbusModel#bitReverseCoils()}.
	 * @param address Address of the coil to be written.
	 * @param waiter Object to be notified when operation completes.
	 *
	 * @throws InterruptedException If the thread is interrupted.
	 * @throws ModbusException If the operation fails for any reason.
	 */
	public
	void writeCoil(int address, ModbusWaiter waiter)
		throws ModbusException, InterruptedException {
		checkWaiter(waiter);

		AddressMap.Map space = model.getAddressMap().getCoilMap();
		final int coilValueSize = model.getCoilValueSize();
		final int bitsPerValue = (coilValueSize == 0) ? 1 : coilValueSize * 8;
		// A single coil packs to one byte when each value is one coil, and otherwise to one whole
		// value of coilValueSize bytes.
		final int valueBytes = (coilValueSize == 0) ? 1 : coilValueSize;
		final int embodiedAddress = model.toCoil(new ModelAddress(address, 0));
		Tracer.Tracing tracing = new Tracer.Tracing();
		byte[] data = model.pack(address, 1, space, tracing, slaveId, true);
		assert data.length == valueBytes;
		
		if (model.bitReverseCoils()) {
			Bytes.reverseBits(data);
		}
		if (model.byteSwapCoils()) {
			Bytes.byteSwap(data);
		}
		// Only the lowest bit of the first byte, after the transforms, decides the state. The
		// single-coil request encodes ON as 0xFF00 and OFF as 0x0000.
		final int value = (data[0] & 1) != 0 ? 0XFF00 : 0;

		MessageBuilder builder = new MessageBuilder();
		
		builder.addInt(embodiedAddress);
		builder.addInt(value);
		
		ModbusResponseHandler handler = new ModbusResponseHandler() {
			@Override
			public void handleResponse(ModbusTransaction transaction) {
				ModbusException exception = transaction.getException();
				
				if (exception == null) {
					try {
						ModbusMessage response = transaction.getResponse();
						
						if (strictChecking) {
							checkSize(response, 4, 0);
							if (response.getInt(0) != embodiedAddress) {
								Modbus.dataError("M109",
										 "Wrong address in response: " + response.getInt(0) +
										 " instead of " + embodiedAddress);
							}
							// The reply echoes the address and the same 0xFF00 or 0 value.
							if (response.getInt(2) != value) {
								Modbus.dataError("M111",
										 "Wrong value in response: " + response.getInt(2) +
										 " instead of " + value);
							}
						}
					} catch (ModbusException e) {
						exception = e;
					}
				}
				informWaiter(waiter, exception);
			}
		};
		ModbusTransaction transaction =
			client.createTransaction(slaveId, 0x05, builder.getData(), handler);
		
		transaction.setResponseTimeMonitor(responseTimer);
		transaction.getRequest().setTracing(tracing);
		client.handleTransaction(transaction);
	}

	/**
	 * Write a consecutive area of holding registers and read from a
	 * consecutive area of holding registers (&lt;0x17&gt;).
	 * The {@link #readWriteRegisters(int, int, int, int)} method blocks
	 * until the operation completes; the {@link
	 * #readWriteRegisters(int, int, int, int, ModbusWaiter)} method does
	 * not.
	 * 
	 * @param readAddress Address of first (or only) register to be read.
	 * @param nReadNValues Number of registers to be read.
	 * @param writeAddress Address of first (or only) register to be written.
	 * @param writeNvalues Number of registers to be written.
	 *
	 * @throws InterruptedException If the thread is interrupted.
	 * @throws ModbusException If the operation fails for any reason.
	 */
	public
	void readWriteRegisters(int readAddress, int nReadNValues,
				int writeAddress, int writeNvalues)
		throws ModbusException, InterruptedException {
		Waiter waiter = new Waiter();
			
		readWriteRegisters(readAddress, nReadNValues, writeAddress, writeNvalues, waiter);
		waiter.waitUntilFinished();
	}

	/**
	 * Write a consecutive area of holding registers and read from a
	 * consecutive area of holding registers (&lt;0x17&gt;).
	 * The {@link #readWriteRegisters(int, int, int, int)} method blocks
	 * until the operation completes; the {@link
	 * #readWriteRegisters(int, int, int, int, ModbusWaiter)} method does
	 * not.
	 * 
	 * @param readAddress Address of first (or only) register to be read.
	 * @param nReadNValues Number of registers to be read.
	 * @param writeAddress Address of first (or only) register to be written.
	 * @param writeNvalues Number of registers to be written.
	 * @param waiter Object to be notified when operation completes.
	 *
	 * @throws InterruptedException If the thread is interrupted.
	 * @throws ModbusException If the operation fails for any reason.
	 */
	public
	void readWriteRegisters(int readAddress, int nReadNValues,
				int writeAddress, int writeNvalues,
				ModbusWaiter waiter)
		throws ModbusException, InterruptedException {
		checkWaiter(waiter);
		cantBroadcast();
		
		AddressMap.Map space =
			model.getAddressMap().getHoldingRegisterMap();
		int count = model.getCount(readAddress, nReadNValues, space);
		
		if (strictChecking && count == 0) {
			reporter.warn("M125", "Invalid read count (0)");
		}
		// help the user find an error that might otherwise be difficult.
		if (count > 65535) {
			Modbus.dataError("M114",
					 "Invalid read count (" + count + ") - will not fit in 16 bits");
		}
		final int readEmbodiedAddress = model.toHoldingRegister(readAddress);

		// The write count uses the same holding register space as the read.
		int writeCount = model.getCount(writeAddress, writeNvalues, space);
		
		if (strictChecking && writeCount == 0) {
			reporter.warn("M126", "Invalid write count (0)");
		}
		// help the user find an error that might otherwise be difficult.
		if (writeCount > 65535) {
			Modbus.dataError("M115",
					 "Invalid write count (" + writeCount + ") - will not fit in 16 bits");
		}
		
		final int writeEmbodiedAddress = model.toHoldingRegister(writeAddress);
		Tracer.Tracing tracing = new Tracer.Tracing();
		final byte[] data = model.pack(writeAddress, writeNvalues, space, tracing, slaveId, true);
		
		// Request PDU is function code, read address, read count, write address, write count and
		// byte count, hence data.length + 10.
		if (data.length + 10 > maxPdu) {
			Modbus.dataError("M106",
				"Invalid write count (" + writeNvalues + ") - request would exceed max PDU size (" +
				maxPdu + "bytes)");
		}
		if (! allowLongMessages && data.length > 255) {
			Modbus.dataError("M105",
				"Invalid write count (" + writeNvalues + ") - request byte count (" + data.length +
				") would not fit in a byte");
		}
		// 242 bytes is the standard limit of 121 registers for the write part.
		if (checkCountLimits && data.length > 242) {
			reporter.warn("M107",
				"Invalid write count (" + writeNvalues + ") - exceeds count limit (121 * 2 bytes)");
		}
		
		// The read part is checked against the same response limits as a holding register read.
		final int readNBytes = model.getTotalBytes(readAddress, nReadNValues, space);
		if (readNBytes + 2 > maxPdu) {
			reporter.warn("M103",
				"Invalid read count (" + nReadNValues + ") - response would exceed max PDU size (" +
				maxPdu + " bytes)");
		} else if (! allowLongMessages && readNBytes > 255) {
			reporter.warn("M102",
				"Invalid read count (" + nReadNValues + ") - response byte count (" + readNBytes +
				") would not fit in a byte");
		} else if (checkCountLimits && readNBytes > 250) {
			reporter.warn("M104",
				"Invalid read count (" + nReadNValues + ") - exceeds count limit (125 * 2 bytes)");
		}
		
		MessageBuilder builder = new MessageBuilder();
		
		builder.addInt(readEmbodiedAddress);
		builder.addInt(count);
		builder.addInt(writeEmbodiedAddress);
		builder.addInt(writeCount);
		// Over 255 data bytes cannot fit in the byte count, so 0 marks a long-format message.
		builder.addByte(data.length > 255 ? 0 : data.length);
		builder.addData(data);
	
		ModbusResponseHandler handler = new ModbusResponseHandler() {
			@Override
			public void handleResponse(ModbusTransaction transaction) {
				ModbusException exception = transaction.getException();
				
				if (exception == null) {
					try {
						ModbusMessage response = transaction.getResponse();
						
						// The reply has the same layout as a holding register read: a byte count
						// followed by the read data.
						response.checkMinSize(1 + readNBytes);
						int nbytesInMsg = checkSize(response, 1, response.getByte(0));
						if (strictChecking && nbytesInMsg != readNBytes) {
							Modbus.dataError("M101",
								"Wrong byte count in response: " + nbytesInMsg +
								" when expecting " + readNBytes);
						}
						byte[] data = response.getData(1, readNBytes);
						
						model.unpack(data, readAddress, nReadNValues, space, strictChecking, slaveId, false, response.getTracer());
					} catch (ModbusException e) {
						exception = e;
					}
				}
				informWaiter(waiter, exception);
			}
		};

		ModbusTransaction transaction =
			client.createTransaction(slaveId, 0x17, builder.getData(), handler);
		
		transaction.setResponseTimeMonitor(responseTimer);
		transaction.getRequest().setTracing(tracing);
		client.handleTransaction(transaction);
	}

	/**
	 * Read data from remote files using the Read File Record function
	 * (&lt;0x14&gt;).
	 * 
	 * @param waiter Object to be notified when operation completes.
	 * @param groups Groups of sub-requests
	 *
	 * @throws InterruptedException If the waiting thread is interrupted.
	 * @throws ModbusException If the operation fails for any reason.
	 */
	public
	void readFileRecord(ModbusWaiter waiter, FileGroup... groups)
		throws ModbusException, InterruptedException {
		checkWaiter(waiter);
		cantBroadcast();
		
		int responseBytes = 0;
		MessageBuilder builder = new MessageBuilder();
		
		// Placeholder for the request byte count. It is filled in once all sub-requests have been
		// added and the total length is known.
		builder.addByte(0);	// byte count not known yet
		for (FileGroup group: groups) {
			// filePacker must have been set through setModbusFilePacker before either file-record
			// method is called.
			int count = filePacker.getCount(group.fileNum, group.address, group.nvalues);
			// help the user find an error that might otherwise be difficult.
			if (count > 65535) {
				Modbus.dataError("M114",
					 "Invalid read count (" + count + ") - will not fit in 16 bits");
			}
			// Each sub-request is 7 bytes: reference type 6, then the file number, record number
			// and record length as 16-bit values.
			builder.addByte(6);
			builder.addInt(group.fileNum);
			builder.addInt(group.address);
			builder.addInt(count);
			// Each sub-response carries a length byte and a reference-type byte ahead of its data,
			// hence the 2.
			responseBytes += 2 + filePacker.getTotalBytes(group.fileNum, group.address, group.nvalues);
		}
		byte [] data = builder.getData();
		// The byte count excludes itself. For example, two groups give 1 + 2 * 7 = 15 bytes and a
		// count of 14. With no groups the count is 0 and expectedBytes is 0. Above 255 bytes the
		// count cannot fit in a byte, and 0 is written to mark the long form.
		data[0] = (byte)((data.length > 256) ? 0 : (data.length - 1));
		if (! allowLongMessages && data.length > 256) {
			Modbus.dataError("M105",
				"Invalid request - byte count (" + (data.length - 1) +
				") would not fit in a byte");
		}
		// Adds 1 for the function code in front of the body.
		if (data.length + 1 > maxPdu) {
			Modbus.dataError("M106",
				"Invalid request - would exceed max PDU size (" + maxPdu + " bytes)");
		}
		final int expectedBytes = responseBytes;		

		ModbusResponseHandler handler = new ModbusResponseHandler() {
			@Override
			public void handleResponse(ModbusTransaction transaction) {
				ModbusException exception = transaction.getException();
				
				if (exception == null) {
					try {
						ModbusMessage response = transaction.getResponse();
						
						response.checkMinSize(1 + expectedBytes);
						int nbytesInMsg = checkSize(response, 1, response.getByte(0));
						if (strictChecking && nbytesInMsg != expectedBytes) {
							Modbus.dataError("M101",
								"Wrong byte count in response: " + nbytesInMsg +
								" when expecting " + expectedBytes);
						}
						int offset = 1;
						for (FileGroup group: groups) {
							int totalBytes = filePacker.getTotalBytes(group.fileNum, group.address, group.nvalues);
							int subLength = response.getByte(offset);
							// The sub-response length counts the reference-type byte as well as
							// the data, so it must equal totalBytes + 1.
							if (subLength != totalBytes + 1) {
								Modbus.dataError("M117",
									"Wrong sub-response length: " + subLength +
									" instead of " + totalBytes);							
							}
							int refType = response.getByte(offset + 1);
							if (refType != 6) {
								Modbus.dataError("M116",
									"Incorrect reference type: " + refType +
									"instead of 6");
							}
							byte[] groupData = response.getData(offset + 2, totalBytes);
							filePacker.unpack(groupData, group.fileNum, group.address, group.nvalues,
							           strictChecking, slaveId, false, response.getTracer());
							// Steps over the length byte, the reference-type byte and the data to
							// reach the next group's sub-response.
							offset += 2 + totalBytes;
						}
						if (strictChecking && offset < nbytesInMsg) {
							Modbus.dataError("M005",
								"Excess data in message: " + nbytesInMsg +
								" bytes when expecting " + offset);
						}
					} catch (ModbusException e) {
						exception = e;
					}
				}
				informWaiter(waiter, exception);
			}
		};

		ModbusTransaction transaction =
			client.createTransaction(slaveId, 0x14, data, handler);
		
		transaction.setResponseTimeMonitor(responseTimer);
		client.handleTransaction(transaction);
	}

	/**
	 * Read data from remote files using the Read File Record function
	 * (&lt;0x14&gt;).
	 * This method blocks until the operation completes.
	 * 
	 * @param groups Groups of sub-requests
	 *
	 * @throws InterruptedException If the waiting thread is interrupted.
	 * @throws ModbusException If the operation fails for any reason.
	 */
	public
	void readFileRecord(FileGroup... groups)
		throws ModbusException, InterruptedException {
		Waiter waiter = new Waiter();
		
		readFileRecord(waiter, groups);
		waiter.waitUntilFinished();
	}

	/**
	 * Write data to remote files using the Write File Record function
	 * (&lt;0x15&gt;).
	 * 
	 * @param waiter Object to be notified when operation completes.
	 * @param groups Groups of sub-requests
	 *
	 * @throws InterruptedException If the waiting thread is interrupted.
	 * @throws ModbusException If the operation fails for any reason.
	 */
	public
	void writeFileRecord(ModbusWaiter waiter, FileGroup... groups)
		throws ModbusException, InterruptedException {
		checkWaiter(waiter);
		Tracer.Tracing tracing = new Tracer.Tracing();
		
		MessageBuilder builder = new MessageBuilder();
		builder.addByte(0); // Length not known yet
		for (FileGroup group: groups) {
			final int count = filePacker.getCount(group.fileNum, group.address, group.nvalues);
			if (count > 65535) {
				Modbus.dataError("M115",
					 "Invalid write count (" + count + ") - will not fit in 16 bits");
			}
			byte[] groupData = filePacker.pack(group.fileNum, group.address, group.nvalues, tracing, slaveId, true);
			// The sub-request header has the same layout as for a read. The packed record data
			// follows it directly.
			builder.addByte(6);
			builder.addInt(group.fileNum);
			builder.addInt(group.address);
			builder.addInt(count);
			builder.addData(groupData);
		}
		byte [] data = builder.getData();
		data[0] = (byte)((data.length > 256) ? 0 : (data.length - 1));
		if (! allowLongMessages && data.length > 256) {
			Modbus.dataError("M105",
				"Invalid request - byte count (" + (data.length - 1) +
				") would not fit in a byte");
		}
		if (data.length + 1 > maxPdu) {
			Modbus.dataError("M106",
				"Invalid request - would exceed max PDU size (" + maxPdu + " bytes)");
		}

		ModbusResponseHandler handler = new ModbusResponseHandler() {
			@Override
			public void handleResponse(ModbusTransaction transaction) {
				ModbusException exception = transaction.getException();
				
				if (exception == null) {
					try {
						ModbusMessage response = transaction.getResponse();
						
						// A normal reply is an exact echo of the request. This is compared only in
						// strict mode.
						if (strictChecking &&
							! Arrays.equals(transaction.getRequest().getData(),
									   response.getData())) {
							Modbus.dataError("M113",
                                                         "Response is not echo of request");
						}
					} catch (ModbusException e) {
						exception = e;
					}
				}
				informWaiter(waiter, exception);
			}
		};

		ModbusTransaction transaction =
			client.createTransaction(slaveId, 0x15, data, handler);
		
		transaction.setResponseTimeMonitor(responseTimer);
		transaction.getRequest().setTracing(tracing);
		client.handleTransaction(transaction);
	}

	/**
	 * Write data to remote files using the Write File Record function
	 * (&lt;0x15&gt;).
	 * This method blocks until the operation completes.
	 * 
	 * @param groups Groups of sub-requests
	 *
	 * @throws InterruptedException If the waiting thread is interrupted.
	 * @throws ModbusException If the operation fails for any reason.
	 */
	public
	void writeFileRecord(FileGroup... groups)
		throws ModbusException, InterruptedException {
		Waiter waiter = new Waiter();
		
		writeFileRecord(waiter, groups);
		waiter.waitUntilFinished();
	}

	/**
	 * Read values from a queue in a FIFO (first in first out) data queue
	 * (&lt;0x18&gt;).
	 * The {@link #readFifoQueue(int)} method blocks until the operation
	 * completes; the {@link #readFifoQueue(int, ModbusWaiter)} method does not.
	 * 
	 * @param address Address of the FIFO register.
	 * @param waiter Object to be notified when operation completes.
	 *
	 * @throws InterruptedException If the waiting thread is interrupted.
	 * @throws ModbusException If the operation fails for any reason.
	 */
	public
	void readFifoQueue(int address, ModbusWaiter waiter)
		throws ModbusException, InterruptedException {
		checkWaiter(waiter);
		cantBroadcast();
		
		AddressMap.Map space =
			model.getAddressMap().getHoldingRegisterMap();
		final int embodiedAddress = model.toHoldingRegister(address);
		MessageBuilder builder = new MessageBuilder();
		
		builder.addInt(embodiedAddress);
		
		ModbusResponseHandler handler = new ModbusResponseHandler() {
			@Override
			public void handleResponse(ModbusTransaction transaction) {
				ModbusException exception = transaction.getException();
				
				if (exception == null) {
					try {
						ModbusMessage response = transaction.getResponse();
						
						// The first 4 bytes are the 16-bit byte count and the 16-bit FIFO count.
						// Both must be present before either is read.
						response.checkMinSize(4);
						// The byte count covers the FIFO count field plus the queued values, but
						// not itself, so the whole response is 2 + nbytes. For example, a FIFO
						// count of 3 with 2-byte values gives nbytes 8 and a 10-byte response.
						int nbytes = response.getInt(0);
						// Runs only when assertions are enabled.
						assert reporter.debug("readFifoQueue: nbytes %d", nbytes);
						if (strictChecking) {
							response.checkSize(2 + nbytes);
						} else {
							response.checkMinSize(2 + nbytes);
						}
						// The body must hold at least the 2-byte FIFO count.
						if (nbytes < 2) {
							Modbus.dataError("M121",
								"Byte count too small: " + nbytes +
								" when expecting at least 2");
						}
						byte[] data = response.getData(2, nbytes);
						
						// The first pass unpacks only the FIFO count into the model at address,
						// without strict checking. This lets the count be read back before the
						// number of values to unpack is known.
						model.unpack(data, address, 1, space, false, slaveId, false, response.getTracer());
						long nvalues = model.getLongValue(address);
						assert reporter.debug("readFifoQueue: nvalues %d", nvalues);
						// 31 is the largest queue count the FIFO read function allows.
						if (nvalues > 31) {
							Modbus.dataError("M122",
								"Queue count exceeds 31: " + nvalues);
						}
						// The second pass unpacks the count plus the nvalues queued values. The
						// queued values land at the addresses that follow address.
						model.unpack(data, address, (int)nvalues + 1, space, strictChecking, slaveId, false, response.getTracer());
					} catch (ModbusException e) {
						exception = e;
					}
				}
				informWaiter(waiter, exception);
			}
		};
		ModbusTransaction transaction =
			client.createTransaction(slaveId, 0x18, builder.getData(), handler);
		
		transaction.setResponseTimeMonitor(responseTimer);
		client.handleTransaction(transaction);
	}

	/**
	 * Read values from a queue in a FIFO (first in first out) data queue
	 * (&lt;0x18&gt;).
	 * The {@link #readFifoQueue(int)} method blocks until the operation
	 * completes; the {@link #readFifoQueue(int, ModbusWaiter)} method does not.
	 * 
	 * @param address Address of the FIFO register.
	 *
	 * @throws InterruptedException If the waiting thread is interrupted.
	 * @throws ModbusException If the operation fails for any reason.
	 */
	public
	void readFifoQueue(int address)
		throws ModbusException, InterruptedException {
		Waiter waiter = new Waiter();
		
		readFifoQueue(address, waiter);
		waiter.waitUntilFinished();
	}
}
