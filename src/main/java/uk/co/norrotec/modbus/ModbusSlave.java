/*
 * Answers Modbus requests as a slave on top of a ModbusModel. handleTransaction checks the unit
 * ID, updates the diagnostic counters and dispatches on the function code to a handler. Each
 * handler validates the request PDU according to the strict, long-message and count-limit flags,
 * maps Modbus addresses to model addresses, and packs values out of or unpacks values into the
 * model. It then sets either a response or an exception on the transaction. Coil, input and
 * register reads and writes go through a ModbusForwarder whose waiter callback finishes the
 * transaction; functions that cannot be forwarded throw IllegalStateException when a forwarder
 * other than the built-in one is set. In monitor mode, writability checks are skipped and function
 * codes 65 to 69 are accepted as well.
 */
package uk.co.norrotec.modbus;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import uk.co.norrotec.modbus.AddressMap.Map;
import uk.co.norrotec.modbus.Tracer.Tracing;
import uk.co.norrotec.util.Bytes;
import uk.co.norrotec.util.Numeric;

/**
 * One instance serves one slave ID and creates its own counters; the model, file packer, forwarder
 * and device ID come from the caller.
 */
public class ModbusSlave implements ModbusTransactionHandler {
	/**
	 * Holds the values and the address mapping; every coil, input and register handler packs from
	 * it or unpacks into it.
	 */
	private final ModbusModel model;
	/**
	 * Backs function codes 20, 21 and 69; while it is null those codes are answered as not
	 * supported.
	 */
	private ModbusFilePacker filePacker;
	/**
	 * Event log and message counters reported by functions 11, 12 and 8, and updated by
	 * setException, setResponse and handleTransaction.
	 */
	private final ModbusCounters counters;
	/**
	 * Informs its waiter with null at once, so handlers build their response before requires or
	 * updated returns; handlers compare forwarder with it by identity to tell whether forwarding
	 * is in use.
	 */
	private final ModbusForwarder nullForwarder;
	/**
	 * Never null, because setForwarder replaces null with nullForwarder.
	 */
	private ModbusForwarder forwarder;
	/**
	 * When 0, checkSlaveId accepts a request with any ID.
	 */
	private int slaveId;
	/**
	 * Set only in the constructor; enables function codes 65 to 69 and suppresses every
	 * checkWritable call.
	 */
	private final boolean isMonitor;
	/**
	 * Compared against each response size plus its header bytes; the report-slave-ID and device-ID
	 * handlers clip data to fit it instead of failing.
	 */
	private int maxPdu = 0xfffe;
	/**
	 * When set, rejects requests above the counts named in the S011, S013, S014, S021 and S023
	 * messages.
	 */
	private boolean checkCountLimits = false;
	/**
	 * When set, zero counts are rejected, request sizes must match exactly and declared byte
	 * counts must agree with the data.
	 */
	private boolean strictChecking = false;
	/**
	 * When set, checkSize ignores declared byte counts and uses whatever data follows, and
	 * responses above 255 bytes are allowed with a byte count field of 0.
	 */
	private boolean allowLongMessages = false;
	/**
	 * Objects served by function 43/14; while it is null that sub-function is reported as not
	 * supported.
	 */
	private DeviceId deviceId = null;
	
	/**
	 * Payload returned by function 17, after a one-byte length.
	 */
	private byte[] cmd17Data;
	
	/**
	 * Starts with the null forwarder, no file packer and no device ID; the ID given here may be
	 * changed later with setSlaveId.
	 */
	public ModbusSlave(ModbusModel model, int slaveId, boolean isMonitor) {
		super();
		this.model = model;
		this.slaveId = slaveId;
		this.isMonitor = isMonitor;
		filePacker = null;
		counters = new ModbusCounters();
		
		try {
			// The default payload is the UTF-8 bytes of a fixed string; the empty array is used
			// only if that encoding throws.
			cmd17Data = "Norrotec".getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			cmd17Data = new byte[0];
		}
		
		// Both callbacks report success with no exception, so handlers go straight on to packing
		// or to building their echo response.
		nullForwarder = new ModbusForwarder() {
			@Override
			public void requires(int address, int count, long poll, ModbusWaiter waiter) {
				waiter.inform(null);
			}
			
			@Override
			public void updated(int address, int count, ModbusWaiter waiter) {
				waiter.inform(null);
			}
		};
		forwarder = nullForwarder;
	}
	
	/**
	 * Creates a standard, non-monitor slave.
	 */
	public ModbusSlave(ModbusModel model, int slaveId) {
		this(model, slaveId, false);
	}
	
	public void setForwarder(ModbusForwarder forwarder) {
		// Mapping null to nullForwarder keeps the field non-null and makes the identity checks in
		// the non-forwardable handlers pass again.
		if (forwarder == null) {
			forwarder = nullForwarder;
		}
		this.forwarder = forwarder;
	}
	
	public void setModbusFilePacker(ModbusFilePacker filePacker) {
		this.filePacker = filePacker;
	}
	
	public ModbusCounters getCounters() {
		return counters;
	}
	
	public void setDeviceId(DeviceId deviceId) {
		this.deviceId = deviceId;
	}
	
	/**
	 * Replaces the function 17 payload with the bytes produced by Numeric.toByteArray for the
	 * given values.
	 */
	public void setCmd17Data(Numeric.Value[] values) {
		cmd17Data = Numeric.toByteArray(values);
	}
	
	public void setCmd17Data(String s) {
		// If encoding fails, the previous payload is kept.
		try {
			cmd17Data = s.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
		}
	}
	
	public ModbusModel getModel() {
		return model;
	}
	
	public void setSlaveId(int slaveId) {
		this.slaveId = slaveId;
	}
	
	public int getSlaveId() {
		return slaveId;
	}
	
	/**
	 * Affects every later size check and the truncation done in handleReportSlaveID and
	 * handleReadDeviceIdentification.
	 */
	public void setMaxPdu(int maxPdu) {
		this.maxPdu = maxPdu;
	}
	
	public void setCheckCountLimits(boolean checkCountLimits) {
		this.checkCountLimits = checkCountLimits;
	}
	
	public void setStrictChecking(boolean strictChecking) {
		this.strictChecking = strictChecking;
	}
	
	public void setAllowLongMessages(boolean allowLongMessages) {
		this.allowLongMessages = allowLongMessages;
	}
	
	/**
	 * Accepts the request when its ID equals this slave's ID, or when this slave's ID is 0. A
	 * request ID of 0 passes only when this slave's ID is also 0; handleTransaction skips the call
	 * for ID 0, but handlers that call it again apply it as written.
	 */
	private void checkSlaveId(ModbusMessage request) throws ModbusException {
		int slaveId = request.getSlaveId();
		if (slaveId != this.slaveId && this.slaveId != 0) {
			throw new ModbusException(10, "S001", "Wrong slave ID: " + slaveId + " instead of " + this.slaveId);
		}
	}
	
	/**
	 * Validates the request length and returns the number of data bytes after the nominalSize
	 * header. Example with header 5 and count 4: strict mode needs exactly 9 bytes and returns 4;
	 * lax mode needs at least 9 and returns 4; long mode needs at least 5 and returns size minus
	 * 5. A 12-byte request therefore yields 7 in long mode.
	 */
	private int checkSize(ModbusMessage request, int nominalSize, int count) throws ModbusException {
		if (allowLongMessages) {
			request.checkMinSize(nominalSize);
			// In long mode the declared count is ignored, and the data length is whatever follows
			// the header.
			return request.size() - nominalSize;
		}
		
		if (strictChecking) {
			request.checkSize(nominalSize + count);
		} else {
			request.checkMinSize(nominalSize + count);
		}
		return count;
	}
	
	/**
	 * Every failed request goes through here, so the comm exception count and event 65 are
	 * recorded exactly once per setException call, before the transaction sees the error.
	 */
	private void setException(ModbusTransaction transaction, ModbusException e) {
		counters.incCommExceptionCount();
		counters.addEvent(65);
		transaction.setException(e);
	}
	
	/**
	 * Records event 64 and then hands the PDU data and its tracing to the transaction; diagnostics
	 * sub-function 1 bypasses this on purpose.
	 */
	private void setResponse(ModbusTransaction transaction, byte[] data, Tracing tracing) {
		counters.addEvent(64);
		transaction.setResponse(data, tracing);
	}
	
	/**
	 * Reports an unsupported code as a ModbusException with code 1, which also passes through the
	 * counters in setException.
	 */
	private void functionNotSupported(ModbusTransaction transaction, int cmd) {
		setException(transaction, new ModbusException(1, "S003", "Function " + cmd + " not supported"));
	}
	
	@Override
	public void handleTransaction(final ModbusTransaction transaction) throws InterruptedException {
		// Marks the transaction active before any check, so even a rejected request is seen as in
		// progress before its exception is set.
		transaction.setActive();
		final ModbusMessage request = transaction.getRequest();
		int slaveId = request.getSlaveId();
		// Requests with ID 0 skip the ID check and are counted below as needing no response.
		if (slaveId != 0) {
			try {
				checkSlaveId(request);
			} catch (ModbusException e) {
				setException(transaction, e);
				return;
			}
		}
		
		// The message count is incremented only after the ID check passes.
		counters.incMessageCount();
		if (slaveId == 0) counters.incNoResponseCount();
		
		int cmd = request.getFunctionCode();
		switch (cmd) {
		
		//**************************
		//* Standard function codes:
		//**************************
		
		case 1:
			handleReadCoils(transaction);
			break;
		case 2:
			handleReadDiscreteInputs(transaction);
			break;
		case 3:
			handleReadHoldingRegisters(transaction);
			break;
		case 4:
			handleReadInputRegisters(transaction);
			break;
		case 5:
			handleWriteCoil(transaction);
			break;
		case 6:
			handleWriteSingleRegister(transaction);
			break;
		case 15:
			handleWriteCoils(transaction);
			break;
		case 16:
			handleWriteMultipleRegisters(transaction);
			break;
		case 7:
			handleReadExceptionStatus(transaction);
			break;
		case 17:
			handleReportSlaveID(transaction);
			break;
		case 43:
			handleEncapsulatedInterfaceTransport(transaction);
			break;
		case 8:
			handleDiagnostics(transaction);
			break;
		case 11:
			handleGetCommEventCounter(transaction);
			// This decrement cancels the comm event increment after the switch, so function 11
			// leaves the comm event count unchanged.
			counters.decCommEventCount(); // this one is not counted
			break;
		case 12:
			handleGetCommEventLog(transaction);
			break;
		case 24:
			handleReadFifoQueue(transaction);
			break;
		case 20:
			handleReadFileRecord(transaction);
			break;
		case 21:
			handleWriteFileRecord(transaction);
			break;
		case 22:
			handleMaskWriteRegister(transaction);
			break;
		case 23:
			handleReadWriteRegisters(transaction);
			break;
		default:
			
			//*****************************
			//* Additional function codes:
			//*****************************
			
			if (isMonitor) {
				
				//**********************************
				//* Additional monitor function codes:
				//**********************************
				
				switch (cmd) {
				// These cases are reached only in monitor mode; they unpack supplied values into
				// the model for coils, discrete inputs, holding registers, input registers and
				// file records, instead of answering a read.
				case 68:
					handleMonitorCoils(transaction);
					break;
				case 66:
					handleMonitorDiscreteInputs(transaction);
					break;
				case 67:
					handleMonitorHoldingRegisters(transaction);
					break;
				case 65:
					handleMonitorInputRegisters(transaction);
					break;
				case 69:
					handleMonitorFileRecord(transaction);
					break;
				default:
					// Returning here skips the comm event increment and the wait below, since the
					// exception has already been set.
					functionNotSupported(transaction, cmd);
					return;
				}
			} else {
				// A non-monitor slave treats every code outside the standard set as not supported.
				functionNotSupported(transaction, cmd);
				return;
			}
			break;
		}
		
		// Every dispatched function, including ones whose handler set an exception, adds one to
		// the comm event count.
		counters.incCommEventCount();
		// Without a response handler, the caller thread waits here; with the null forwarder the
		// response is normally set already, so the wait ends at once.
		if (!transaction.hasResponseHandler()) {
			transaction.waitUntilFinished();
		}
	}
	
	/**
	 * Function 3. It checks the 4-byte header (start register and count), converts the count into
	 * a number of model values, and asks the forwarder to make them available. The waiter then
	 * packs them and returns a byte count followed by the data. Size errors found after packing
	 * become exceptions inside the callback.
	 */
	private void handleReadHoldingRegisters(final ModbusTransaction trans)
			throws InterruptedException {
		try {
			final ModbusMessage request = trans.getRequest();
			checkSlaveId(request);
			
			// With count 0 this is just the 4-byte header check; in long mode extra bytes are
			// tolerated.
			checkSize(request, 4, 0);
			final int register = request.getInt(0);
			final int count = request.getInt(2);
			if (strictChecking && count == 0) {
				Modbus.dataError("S008", "Invalid count (0)");
			}
			
			final Map space = model.getAddressMap().getHoldingRegisterMap();
			// Model addresses can differ from Modbus register numbers, so the count of registers
			// is turned into nvalues, the number of model values covering them.
			final int addr = model.fromHoldingRegister(register);
			final int nvalues = model.getNumValues(addr, count, space);
			
			// The current nanosecond time is passed as the poll time; the waiter may run later on
			// another thread, so everything it uses is final.
			forwarder.requires(addr, nvalues, System.nanoTime(), new ModbusWaiter() {
				@Override
				public void inform(ModbusException e) {
					if (e != null) {
						setException(trans, e);
						return;
					}
					
					try {
						final Tracing tracing = new Tracing();
						// Size limits are applied to the packed bytes rather than to the count,
						// because values may span several registers.
						byte[] result = model.pack(addr, nvalues, space, tracing, slaveId, false);
						// A byte count field holds at most 255, so larger results are rejected
						// unless long messages are allowed.
						if (!allowLongMessages && result.length > 255) {
							Modbus.dataError("S009", "Invalid count (" + count + ") - response byte count (" + result.length
									+ ") would not fit in a byte");
						}
						// The response needs 2 bytes beyond the data; with maxPdu 253, a 252-byte
						// result is rejected.
						if (result.length + 2 > maxPdu) {
							Modbus.dataError("S010", "Invalid count (" + count + ") - response would exceed max PDU size (" + maxPdu
									+ " bytes)");
						}
						
						// 250 bytes is the 125-register limit quoted in the message, enforced only
						// when count limits are on.
						if (checkCountLimits && result.length > 250) {
							Modbus.dataError("S011", "Invalid count (" + count + ") - response would exceed count limit"
									+ " (125 * 2 bytes)");
						}
						
						MessageBuilder builder = new MessageBuilder();
						// In long mode a result over 255 bytes is sent with a byte count of 0,
						// since the real length cannot be encoded.
						builder.addByte(result.length > 255 ? 0 : result.length);
						builder.addData(result);
						setResponse(trans, builder.getData(), tracing);
					} catch (ModbusException e2) {
						setException(trans, e2);
					}
				}
			});
		} catch (ModbusException e) {
			setException(trans, e);
		}
	}
	
	/**
	 * Function 4. It follows the same flow and limits as handleReadHoldingRegisters, but uses the
	 * input register map and fromInputRegister.
	 */
	private void handleReadInputRegisters(final ModbusTransaction trans)
			throws InterruptedException {
		try {
			final ModbusMessage request = trans.getRequest();
			checkSlaveId(request);
			
			checkSize(request, 4, 0);
			final int register = request.getInt(0);
			int count = request.getInt(2);
			if (strictChecking && count == 0) {
				Modbus.dataError("S008", "Invalid count (0)");
			}
			
			final Map space = model.getAddressMap().getInputRegisterMap();
			final int addr = model.fromInputRegister(register);
			// count is not modified after this point, so the waiter below can still capture it.
			final int nvalues = model.getNumValues(addr, count, space);

			forwarder.requires(addr, nvalues, System.nanoTime(), new ModbusWaiter() {
				@Override
				public void inform(ModbusException e) {
					if (e != null) {
						setException(trans, e);
						return;
					}
					
					try {
						final Tracing tracing = new Tracing();
						byte[] result = model.pack(addr, nvalues, space, tracing, slaveId, false);
						if (!allowLongMessages && result.length > 255) {
							Modbus.dataError("S009", "Invalid count (" + count + ") - response byte count (" + result.length
									+ ") would not fit in a byte");
						}
						if (result.length + 2 > maxPdu) {
							Modbus.dataError("S010", "Invalid count (" + count + ") - response would exceed max PDU size (" + maxPdu
									+ " bytes)");
						}
						if (checkCountLimits && result.length > 250) {
							Modbus.dataError("S011", "Invalid count (" + count + ") - response would exceed count limit"
									+ " (125 * 2 bytes)");
						}
						
						MessageBuilder builder = new MessageBuilder();
						builder.addByte(result.length > 255 ? 0 : result.length);
						builder.addData(result);
						setResponse(trans, builder.getData(), tracing);
					} catch (ModbusException e2) {
						setException(trans, e2);
					}
				}
			});
		} catch (ModbusException e) {
			setException(trans, e);
		}
	}
	
	/**
	 * Function 16. It parses start register, register count and byte count, unpacks the data into
	 * the holding registers, then tells the forwarder which model values changed. Its waiter
	 * echoes the address and count.
	 */
	private void handleWriteMultipleRegisters(final ModbusTransaction trans)
			throws InterruptedException {
		try {
			final ModbusMessage request = trans.getRequest();
			// The byte count at offset 4 must exist before it is read for checkSize.
			request.checkMinSize(5);
			final int address = request.getInt(0);
			final int count = request.getInt(2);
			if (strictChecking && count == 0) {
				Modbus.dataError("S008", "Invalid count (0)");
			}
			Map map;
			int addr;
			int nvalues;
			// actualByteCount is the declared byte count, except in long mode, where it is
			// everything after the 5-byte header.
			int actualByteCount = checkSize(request, 5, request.getByte(4));
			byte[] data = request.getData(5, actualByteCount);
			
			map = model.getAddressMap().getHoldingRegisterMap();
			addr = model.fromHoldingRegister(address);
			nvalues = model.getNumValues(addr, count, map);
			// In strict mode the byte count must equal the model's size for the requested values;
			// for example, 2 registers of 2 bytes each need a byte count of 4.
			if (strictChecking && model.getTotalBytes(addr, nvalues, map) != actualByteCount) {
				Modbus.dataError("S012", "Count (" + count + ") does not match number of data bytes (" + actualByteCount + ")");
			}
			// 246 bytes is the 123-register limit quoted in the message.
			if (checkCountLimits && actualByteCount > 246) {
				Modbus.dataError("S013", "Number of data bytes (" + actualByteCount + ") exceeds count limit" + " (123 * 2 bytes)");
			}
			
			// Writability is checked for the whole range before anything is unpacked, so a
			// read-only value rejects the request without a partial write.
			if (!isMonitor) model.checkWritable(addr, nvalues, map);
			// The model is updated before the forwarder is told, so updated sees the new values.
			model.unpack(data, addr, nvalues, map, strictChecking, slaveId, true, request.getTracer());
			final int addr2 = addr;
			final int nvalues2 = nvalues;
			
			// The response is produced only when the forwarder confirms; an exception from it
			// replaces the response.
			forwarder.updated(addr2, nvalues2, new ModbusWaiter() {
				@Override
				public void inform(ModbusException e) {
					if (e != null) {
						setException(trans, e);
						return;
					}
					
					MessageBuilder builder = new MessageBuilder();
					builder.addInt(address);
					builder.addInt(count);
					setResponse(trans, builder.getData(), null);
				}
			});
		} catch (ModbusException e) {
			setException(trans, e);
		}
	}
	
	/**
	 * Function 6. Everything after the 2-byte address is treated as the value, so registers wider
	 * than 16 bits accept more data. The response echoes the address and the same data bytes.
	 */
	private void handleWriteSingleRegister(final ModbusTransaction trans)
			throws InterruptedException {
		try {
			final ModbusMessage request = trans.getRequest();
			request.checkMinSize(3);
			final int address = request.getInt(0);
			// No upper size check is made here; unpack receives all remaining bytes and applies
			// strictChecking to them.
			byte[] data = request.getData(2, request.size() - 2);
			final Map map = model.getAddressMap().getHoldingRegisterMap();
			int addr = model.fromHoldingRegister(address);
			final int addr2 = addr;
			final int nvalues = 1;
			// Exactly one model value is written, whatever the data length.
			if (!isMonitor) model.checkWritable(addr, nvalues, map);
			model.unpack(data, addr, nvalues, map, strictChecking, slaveId, true, request.getTracer());

			forwarder.updated(addr2, nvalues, new ModbusWaiter() {
				@Override
				public void inform(ModbusException e) {
					if (e != null) {
						setException(trans, e);
						return;
					}
					
					MessageBuilder builder = new MessageBuilder();
					builder.addInt(address);
					builder.addData(data);
					setResponse(trans, builder.getData(), null);
				}
			});
		} catch (ModbusException e) {
			setException(trans, e);
		}
	}
	
	/**
	 * Function 22. It reads the current value and applies the AND and OR masks from the request,
	 * then writes the result back. Masks are as wide as the value, and the response echoes the
	 * address and both masks.
	 */
	private void handleMaskWriteRegister(final ModbusTransaction transaction)
			throws InterruptedException {
		// The read-modify-write uses the local model directly, so it is refused when a forwarder
		// is in use.
		if (forwarder != nullForwarder)
			throw new IllegalStateException("Command cannot be forwarded");
		
		try {
			final ModbusMessage request = transaction.getRequest();
			request.checkMinSize(4);
			final int address = request.getInt(0);
			final Map map = model.getAddressMap().getHoldingRegisterMap();
			int addr = model.fromHoldingRegister(address);
			final int addr2 = addr;
			final int nvalues = 1;
			if (!isMonitor)
				model.checkWritable(addr2, nvalues, map);
			
			// Masking needs integer bits, so floating-point values are rejected with an address
			// error.
			if (model.isFloat(addr)) {
				Modbus.addressError("S005", "Can't mask float value (register " + addr + ")");
			}
			// getValueSize gives the value width in bytes; 0 marks a single-bit value, which
			// cannot carry masks.
			int nbytes = model.getValueSize(addr);
			if (nbytes == 0) {
				Modbus.addressError("S006", "Can't mask discrete value (register " + addr + ")");
			}
			// The request needs the address plus two masks of nbytes each, which is 6 bytes for a
			// 2-byte register.
			checkSize(request, 2 + nbytes * 2, 0);
			
			// The AND mask occupies the first nbytes of this slice and the OR mask the next
			// nbytes.
			byte[] data = request.getData(2, nbytes * 2);
			
			//* Get the values
			long andMask = model.unpackLongValue(nbytes, data, 0, 0);
			long orMask = model.unpackLongValue(nbytes, data, nbytes, 0);
			long result = model.getLongValue(addr2);
			
			//* Apply the mask
			result = (result & andMask) | (orMask & ~andMask);
			// Example: current 0x12, AND mask 0xF2, OR mask 0x25 give (0x12 & 0xF2) | (0x25 &
			// 0x0D) = 0x12 | 0x05 = 0x17; bits cleared in the AND mask take their value from the
			// OR mask.
			model.setValue(addr, result);
			
			MessageBuilder builder = new MessageBuilder();
			builder.addInt(address);
			builder.addData(data);
			setResponse(transaction, builder.getData(), null);
		} catch (ModbusException e) {
			setException(transaction, e);
		}
	}
	
	/**
	 * Function 1. Coils may be stored as single bits or packed into wider model values, so the
	 * handler reads whole values covering the requested bits. It shifts them down by the starting
	 * bit offset and masks off bits past the count.
	 */
	private void handleReadCoils(final ModbusTransaction trans)
			throws InterruptedException {
		try {
			final ModbusMessage request = trans.getRequest();
			checkSlaveId(request);
			
			checkSize(request, 4, 0);
			final int start = request.getInt(0);
			final int nbits = request.getInt(2);
			if (strictChecking && nbits == 0) {
				Modbus.dataError("S008", "Invalid count (0)");
			}
			// Rounds up to whole bytes; for example, 10 coils need 2 bytes.
			final int nbytes = (nbits + 7) / 8;
			
			if (!allowLongMessages && nbytes > 255) {
				Modbus.dataError("S009", "Invalid count (" + nbits + ") - response byte count (" + nbytes + ") would not fit in a byte");
			}
			if (nbytes + 2 > maxPdu) {
				Modbus.dataError("S010", "Invalid count (" + nbits + ") - response would exceed max PDU size (" + maxPdu + " bytes)");
			}
			
			// 2000 coils is the count limit named in the message.
			if (checkCountLimits && nbits > 2000) {
				Modbus.dataError("S014", "Count (" + nbits + ") exceeds count limit (2000)");
			}

			final Map space = model.getAddressMap().getCoilMap();
			// The coil range is checked in Modbus coil numbers before any conversion to model
			// addresses.
			space.checkInRange(start, nbits);
			// 0 means each coil is its own one-bit value; otherwise it is the byte width of the
			// values that hold coils.
			final int coilValueSize = model.getCoilValueSize();
			final ModelAddress address = model.fromCoil(start);
			int addr = address.getAddress();
			final int addr2 = addr;
			// shift is the bit position of the first requested coil within its model value.
			final int shift = address.getShift();
			final int valsize = (coilValueSize == 0) ? 1 : coilValueSize * 8;
			// Counts the values that cover bits shift to shift+nbits-1. Example with 2-byte
			// values: valsize 16, shift 5 and 20 coils give (20+5+15)/16 = 2 values.
			final int nvalues = (nbits + shift + valsize - 1) / valsize;

			forwarder.requires(addr2, nvalues, System.nanoTime(), new ModbusWaiter() {
				@Override
				public void inform(ModbusException e) {
					if (e != null) {
						setException(trans, e);
						return;
					}
					
					try {
						final Tracing tracing = new Tracing();
						byte[] result = model.pack(addr2, nvalues, space, tracing, slaveId, false);
						// Bit reversal and byte swapping put the model's stored layout into Modbus
						// order, where coil n is bit n%8 of byte n/8, before shifting.
						if (model.bitReverseCoils()) {
							Bytes.reverseBits(result);
						}
						if (model.byteSwapCoils()) {
							Bytes.byteSwap(result);
						}
						byte[] temp = new byte[nbytes];
						// Drops the leading shift bits so that the first requested coil lands in
						// bit 0 of byte 0.
						shiftRight(temp, result, shift);
						byte[] mask = new byte[nbytes];
						// Clears the unused high bits of the last byte; 10 coils give the mask
						// 0xFF, 0x03.
						setMask(mask, nbits);
						Bytes.and(temp, mask);
						MessageBuilder builder = new MessageBuilder();
						// Only in long mode can nbytes exceed 255; the field is then sent as 0.
						builder.addByte(nbytes > 255 ? 0 : nbytes);
						builder.addData(temp);
						setResponse(trans, builder.getData(), tracing);
					} catch (ModbusException e2) {
						setException(trans, e2);
					}
				}
			});
		} catch (ModbusException e) {
			setException(trans, e);
		}
	}
	
	/**
	 * Function 2. It mirrors handleReadCoils but uses the discrete input map, value size, address
	 * conversion and bit-order flags.
	 */
	private void handleReadDiscreteInputs(final ModbusTransaction trans)
			throws InterruptedException {
		try {
			final ModbusMessage request = trans.getRequest();
			checkSlaveId(request);
			
			checkSize(request, 4, 0);
			final int start = request.getInt(0);
			final int nbits = request.getInt(2);
			if (strictChecking && nbits == 0) {
				Modbus.dataError("S008", "Invalid count (0)");
			}
			final int nbytes = (nbits + 7) / 8;
			
			if (!allowLongMessages && nbytes > 255) {
				Modbus.dataError("S009", "Invalid count (" + nbits + ") - response byte count (" + nbytes + ") would not fit in a byte");
			}
			if (nbytes + 2 > maxPdu) {
				Modbus.dataError("S010", "Invalid count (" + nbits + ") - response would exceed max PDU size (" + maxPdu + " bytes)");
			}
			if (checkCountLimits && nbits > 2000) {
				Modbus.dataError("S014", "Count (" + nbits + ") exceeds count limit (2000)");
			}

			final Map space = model.getAddressMap().getDiscreteInputMap();
			space.checkInRange(start, nbits);
			final int dscrValueSize = model.getDiscreteInputValueSize();
			final ModelAddress address = model.fromDiscreteInput(start);
			int addr = address.getAddress();
			final int addr2 = addr;
			final int shift = address.getShift();
			final int valsize = (dscrValueSize == 0) ? 1 : dscrValueSize * 8;
			// Same covering-values formula as for coils; with one-bit values it gives nbits+shift.
			final int nvalues = (nbits + shift + valsize - 1) / valsize;

			forwarder.requires(addr2, nvalues, System.nanoTime(), new ModbusWaiter() {
				@Override
				public void inform(ModbusException e) {
					if (e != null) {
						setException(trans, e);
						return;
					}
					
					try {
						final Tracing tracing = new Tracing();
						byte[] result = model.pack(addr2, nvalues, space, tracing, slaveId, false);
						if (model.bitReverseDiscreteInputs()) {
							Bytes.reverseBits(result);
						}
						if (model.byteSwapDiscreteInputs()) {
							Bytes.byteSwap(result);
						}
						byte[] temp = new byte[nbytes];
						shiftRight(temp, result, shift);
						byte[] mask = new byte[nbytes];
						setMask(mask, nbits);
						Bytes.and(temp, mask);
						MessageBuilder builder = new MessageBuilder();
						builder.addByte(nbytes > 255 ? 0 : nbytes);
						builder.addData(temp);
						setResponse(trans, builder.getData(), tracing);
					} catch (ModbusException e2) {
						setException(trans, e2);
					}
				}
			});
		} catch (ModbusException e) {
			setException(trans, e);
		}
	}
	
	/**
	 * Function 15. It merges the requested coil bits into the stored values without disturbing
	 * neighbouring bits. The new bits and a mask of the written positions are shifted into the
	 * model's layout, the current values are read, the masked bits are cleared, and the new bits
	 * are ORed in. The result is unpacked and then reported to the forwarder.
	 */
	private void handleWriteCoils(final ModbusTransaction trans)
			throws InterruptedException {
		try {
			final ModbusMessage request = trans.getRequest();
			request.checkMinSize(5);
			final int address = request.getInt(0);
			final int nbits = request.getInt(2);
			if (strictChecking && nbits == 0) {
				Modbus.dataError("S008", "Invalid count (0)");
			}
			// The expected byte count is derived from the coil count, not read from the request;
			// the declared byte count at offset 4 is compared only in strict mode.
			int byteCount = checkSize(request, 5, (nbits + 7) / 8);
			if (strictChecking && byteCount != request.getByte(4)) {
				Modbus.dataError("S015", "Number of coils (" + nbits + ") does not match byte count (" + byteCount + ")");
			}
			// 1968 coils is the count limit named in the message.
			if (checkCountLimits && nbits > 1968) {
				Modbus.dataError("S014", "Count (" + nbits + ") exceeds count limit (1968)");
			}
			final byte[] data = request.getData(5, byteCount);

			Map space;
			int addr;
			int nvalues;
			int shift;

			space = model.getAddressMap().getCoilMap();
			space.checkInRange(address, nbits);
			final int coilValueSize = model.getCoilValueSize();
			// Forwarding is limited to one-bit coils; wider values would be rewritten as a whole
			// and could overwrite bits changed elsewhere.
			if (coilValueSize != 0 && forwarder != nullForwarder)
				throw new IllegalStateException("Can only forward write-coils for 1-bit registers");
			final ModelAddress addressObj = model.fromCoil(address);
			addr = addressObj.getAddress();
			shift = addressObj.getShift();
			final int valsize = (coilValueSize == 0) ? 1 : coilValueSize * 8;
			// Example with 2-byte values, shift 3 and 4 coils: valsize 16 and nvalues (4+3+15)/16
			// = 1.
			nvalues = (nbits + shift + valsize - 1) / valsize;
			if (!isMonitor) model.checkWritable(addr, nvalues, space);

			// For one-bit values, 8 values fit per byte; otherwise each value takes coilValueSize
			// bytes. The example above gives 2 bytes.
			int totalBytes = ((coilValueSize == 0) ? (nvalues + 7) / 8 : nvalues * coilValueSize);

			byte[] temp = new byte[totalBytes];
			// Moves request bit 0 to bit position shift; in the example the coil data starts at
			// bit 3 of byte 0.
			shiftLeft(temp, data, shift);
			byte[] mask = new byte[byteCount];
			setMask(mask, nbits);
			byte[] mask2 = new byte[temp.length];
			// The mask gets the same shift; in the example the mask 0x0F becomes 0x78, 0x00,
			// marking bits 3 to 6.
			shiftLeft(mask2, mask, shift);
			// Data and mask are transformed identically, so they stay aligned in the model's
			// stored order.
			if (model.bitReverseCoils()) {
				Bytes.reverseBits(temp);
				Bytes.reverseBits(mask2);
			}
			if (model.byteSwapCoils()) {
				Bytes.byteSwap(temp);
				Bytes.byteSwap(mask2);
			}

			//* Combine the masked bytes with the existing coils:
			byte[] temp2 = model.pack(addr, nvalues, space, null, slaveId, true);
			// The merge assumes the packed current values are exactly as long as the new-bit
			// buffer.
			assert (temp2.length == totalBytes);
			// Clears the written positions in the current values and then ORs in the new bits, so
			// bits outside the mask keep their stored state.
			Bytes.andNot(temp2, mask2);
			Bytes.or(temp, temp2);
			model.unpack(temp, addr, nvalues, space, strictChecking, slaveId, true, request.getTracer());
			
			final int addr2 = addr;
			final int nvalues2 = nvalues;
			
			// The response echoes the start address and coil count once the forwarder confirms.
			forwarder.updated(addr2, nvalues2, new ModbusWaiter() {
				@Override
				public void inform(ModbusException e) {
					if (e != null) {
						setException(trans, e);
						return;
					}
					
					MessageBuilder builder = new MessageBuilder();
					builder.addInt(address);
					builder.addInt(nbits);
					setResponse(trans, builder.getData(), null);
				}
			});
		} catch (ModbusException e) {
			setException(trans, e);
		}
	}
	
	/**
	 * Function 5. It sets or clears one coil by building a single-bit pattern at the coil's bit
	 * offset and ORing it into, or masking it out of, the stored value that holds the coil.
	 */
	private void handleWriteCoil(final ModbusTransaction trans)
			throws InterruptedException {
		try {
			final ModbusMessage request = trans.getRequest();
			checkSize(request, 4, 0);
			final int address = request.getInt(0);
			final int value = request.getInt(2);
			// Strict mode accepts only 0x0000 and 0xFF00; otherwise any nonzero value turns the
			// coil on.
			if (strictChecking && value != 0 && value != 0xff00) {
				Modbus.dataError("S016", "Value should be 0000 or FF00");
			}
			final boolean valueBit = (value != 0);
			
			Map space;
			int addr;
			int nvalues;
			int shift;

			space = model.getAddressMap().getCoilMap();
			space.checkInRange(address, 1);
			final int coilValueSize = model.getCoilValueSize();
			// As with function 15, forwarding is allowed only when each coil is its own one-bit
			// value.
			if (coilValueSize != 0 && forwarder != nullForwarder)
				throw new IllegalStateException("Can only forward write-coil for 1-bit register");
			final ModelAddress addressObj = model.fromCoil(address);
			addr = addressObj.getAddress();
			final int addr2 = addr;
			nvalues = 1;
			shift = addressObj.getShift();
			if (!isMonitor) model.checkWritable(addr2, nvalues, space);

			byte[] data = new byte[1];
			data[0] = 1;
			// Here valsize is a byte count, used only in the length assertion below.
			final int valsize = (coilValueSize == 0) ? 1 : coilValueSize;
			int totalBytes = (coilValueSize == 0) ? (nvalues + 7) / 8 : nvalues * coilValueSize;

			byte[] temp = new byte[totalBytes];
			// A single 1 bit is placed at the coil's offset within the value.
			shiftLeft(temp, data, shift);
			if (model.bitReverseCoils()) {
				Bytes.reverseBits(temp);
			}
			if (model.byteSwapCoils()) {
				Bytes.byteSwap(temp);
			}

			//* Combine the masked bytes with the existing coils:
			byte[] temp2 = model.pack(addr2, nvalues, space, null, slaveId, true);
			// The packed current value must have the value's byte width.
			assert (temp2.length == valsize);
			// Setting ORs the bit in, clearing removes it with andNot; the value's other bits are
			// left as read.
			if (valueBit) {
				Bytes.or(temp2, temp);
			} else {
				Bytes.andNot(temp2, temp);
			}
			model.unpack(temp2, addr2, nvalues, space, strictChecking, slaveId, true, request.getTracer());
			
			forwarder.updated(addr2, nvalues, new ModbusWaiter() {
				@Override
				public void inform(ModbusException e) {
					if (e != null) {
						setException(trans, e);
						return;
					}
					
					MessageBuilder builder = new MessageBuilder();
					builder.addInt(address);
					builder.addInt(value);
					setResponse(trans, builder.getData(), null);
				}
			});
		} catch (ModbusException e) {
			setException(trans, e);
		}
	}
	
	/**
	 * Function 23. It validates both the read and the write halves, then performs the write first
	 * and the read second, so the returned data already reflects any overlap with the written
	 * registers. It works only without a forwarder.
	 */
	private void handleReadWriteRegisters(ModbusTransaction transaction)
			throws InterruptedException {
		if (forwarder != nullForwarder)
			throw new IllegalStateException("Command cannot be forwarded");
		
		try {
			final ModbusMessage request = transaction.getRequest();
			checkSlaveId(request);
			// Nine bytes cover read address, read count, write address, write count and the byte
			// count at offset 8.
			request.checkMinSize(9);
			Map map;

			final int readRegister = request.getInt(0);
			final int readCount = request.getInt(2);
			if (strictChecking && readCount == 0) {
				Modbus.dataError("S017", "Invalid read count (0)");
			}
			final int writeRegister = request.getInt(4);
			final int writeCount = request.getInt(6);
			if (strictChecking && writeCount == 0) {
				Modbus.dataError("S018", "Invalid write count (0)");
			}
			// Data for the write starts at offset 9; its length comes from checkSize as for
			// function 16.
			int byteCount = checkSize(request, 9, request.getByte(8));
			byte[] data = request.getData(9, byteCount);

			final int addr;
			final int nvalues;
			byte[] result;
			map = model.getAddressMap().getHoldingRegisterMap();
			addr = model.fromHoldingRegister(readRegister);
			nvalues = model.getNumValues(addr, readCount, map);
			// The read size is computed up front, so oversized reads are rejected before anything
			// is written.
			int nbytes = model.getTotalBytes(addr, nvalues, map);
			if (!allowLongMessages && nbytes > 255) {
				Modbus.dataError("S019", "Invalid read count (" + readCount + ") - response byte count (" + nbytes
						+ ") would not fit in a byte");
			}
			if (nbytes + 2 > maxPdu) {
				Modbus.dataError("S020", "Invalid read count (" + readCount + ") - response would exceed max PDU size (" + maxPdu
						+ " bytes)");
			}
			// 250 bytes is the 125-register read limit quoted in the message.
			if (checkCountLimits && nbytes > 250) {
				Modbus.dataError("S021", "Invalid read count (" + readCount + ") - response would exceed count limit"
						+ " (125 * 2 bytes)");
			}
			final int writeAddr = model.fromHoldingRegister(writeRegister);
			final int writeNvalues = model.getNumValues(writeAddr, writeCount, map);
			if (strictChecking && model.getTotalBytes(writeAddr, writeNvalues, map) != byteCount) {
				Modbus.dataError("S022", "Write count (" + writeCount + ") does not match number of data bytes (" + byteCount + ")");
			}
			// 242 bytes is the 121-register write limit quoted in the message.
			if (checkCountLimits && byteCount > 242) {
				Modbus.dataError("S023", "Number of bytes to write (" + byteCount + ") exceeds count limit" + " (121 * 2 bytes)");
			}
			if (!isMonitor) model.checkWritable(writeAddr, writeNvalues, map);
			// All checks, including writability, happen before this unpack, so a rejected request
			// changes nothing.
			model.unpack(data, writeAddr, writeNvalues, map, strictChecking, slaveId, true, request.getTracer());
			
			//* Build the response for the read portion:
			Tracing tracing = new Tracing();
			// In monitor mode the read part is answered with no data and a byte count of 0.
			result = isMonitor
					? new byte[0]
					: model.pack(addr, model.getNumValues(addr, readCount, map), map, tracing, slaveId, false);
			MessageBuilder builder = new MessageBuilder();
			builder.addByte(result.length > 255 ? 0 : result.length);
			builder.addData(result);
			setResponse(transaction, builder.getData(), tracing);
		} catch (ModbusException e) {
			setException(transaction, e);
		}
	}
	
	/**
	 * Function 7. It reads the model's exception status register, taking 8 bit values when the
	 * register holds bits or 1 value otherwise, and returns the last packed byte.
	 */
	private void handleReadExceptionStatus(ModbusTransaction transaction)
			throws InterruptedException {
		if (forwarder != nullForwarder)
			throw new IllegalStateException("Command cannot be forwarded");
		
		try {
			final ModbusMessage request = transaction.getRequest();
			checkSlaveId(request);
			
			checkSize(request, 0, 0);
			final int reg = model.getExceptionStatusRegister();
			// A negative register number, or one with no address space, means the model has no
			// status register.
			if (reg < 0) {
				Modbus.addressError("S025", "No exception status register");
			}
			Map map = model.getAddressMap().getAddressSpace(reg);
			if (map == null) {
				Modbus.addressError("S025", "No exception status register");
			}
			MessageBuilder builder = new MessageBuilder();
			int valsize;
			int count;
			try {
				valsize = model.getValueSize(reg);
				count = (valsize == 0) ? 8 : 1;
			} catch (ModbusException e) {
				Modbus.addressError("S025", "No exception status register");
				throw new AssertionError("Unreachable");
			}
			Tracing tracing = new Tracing();
			byte[] result = model.pack(reg, count, map, tracing, slaveId, false);
			// Bit reversal applies only to bit-valued registers, and only when the model asks for
			// it.
			if (valsize == 0 && model.getBitReverse()) {
				Bytes.reverseBits(result);
			}
			// The last byte is used, so wider values contribute only their final packed byte.
			builder.addByte(result[result.length - 1]);
			setResponse(transaction, builder.getData(), tracing);
		} catch (ModbusException e) {
			setException(transaction, e);
		}
	}
	
	/**
	 * Function 11. It returns status 0 followed by the comm event count; handleTransaction ensures
	 * the request itself is not counted.
	 */
	private void handleGetCommEventCounter(
			ModbusTransaction transaction) throws InterruptedException {
		if (forwarder != nullForwarder)
			throw new IllegalStateException("Command cannot be forwarded");
		
		try {
			final ModbusMessage request = transaction.getRequest();
			checkSlaveId(request);
			
			checkSize(request, 0, 0);
			MessageBuilder builder = new MessageBuilder();
			builder.addInt(0);	// status
			builder.addInt(counters.getCommEventCount());
			setResponse(transaction, builder.getData(), null);
		} catch (ModbusException e) {
			setException(transaction, e);
		}
	}
	
	/**
	 * Function 12. The response holds a byte count, status 0, the event count, the bus message
	 * count and then the event log bytes.
	 */
	private void handleGetCommEventLog(ModbusTransaction transaction)
			throws InterruptedException {
		if (forwarder != nullForwarder)
			throw new IllegalStateException("Command cannot be forwarded");
		
		try {
			final ModbusMessage request = transaction.getRequest();
			checkSlaveId(request);
			
			checkSize(request, 0, 0);
			MessageBuilder builder = new MessageBuilder();
			byte[] log = counters.getCommEventLog();
			// 6 covers the three 2-byte fields before the log.
			builder.addByte(6 + log.length);	// byte count
			builder.addInt(0);					// status
			builder.addInt(counters.getCommEventCount());
			builder.addInt(counters.getBusMessageCount());
			builder.addData(log);
			setResponse(transaction, builder.getData(), null);
		} catch (ModbusException e) {
			setException(transaction, e);
		}
	}
	
	/**
	 * Function 17. It returns a length byte followed by cmd17Data.
	 */
	private void handleReportSlaveID(ModbusTransaction transaction)
			throws InterruptedException {
		if (forwarder != nullForwarder)
			throw new IllegalStateException("Command cannot be forwarded");
		
		try {
			final ModbusMessage request = transaction.getRequest();
			checkSlaveId(request);
			checkSize(request, 0, 0);
			MessageBuilder builder = new MessageBuilder();
			int len2 = cmd17Data.length;
			// The payload is clipped so that it plus 2 bytes fits in maxPdu; the length byte then
			// reports the clipped size.
			if (len2 > (maxPdu - 2)) {
				len2 = maxPdu - 2;
			}
			builder.addByte(len2);
			builder.addData(cmd17Data, 0, len2);
			setResponse(transaction, builder.getData(), null);
		} catch (ModbusException e) {
			setException(transaction, e);
		}
	}
	
	/**
	 * Function 8. Sub-function 0 echoes the request data, while the others take one data word and
	 * return it, or a counter value, after the sub-function code. Unknown sub-functions raise an
	 * exception with code 1.
	 */
	private void handleDiagnostics(
			ModbusTransaction transaction) throws InterruptedException {
		if (forwarder != nullForwarder)
			throw new IllegalStateException("Command cannot be forwarded");
		
		try {
			final ModbusMessage request = transaction.getRequest();
			checkSlaveId(request);
			
			request.checkMinSize(2);
			final int subFunction = request.getInt(0);
			// The echo returns the whole request data unchanged, including the sub-function code
			// and any length of data.
			if (subFunction == 0) {
				setResponse(transaction, request.getData(), null);
				return;
			}

			// Every other sub-function requires at least the 2-byte data word after the
			// sub-function code.
			checkSize(request, 4, 0);
			int dataWord = request.getInt(2);
			int result = dataWord;
			Tracing tracing = new Tracing();
			switch (subFunction) {
			case 1: {
				// Resets the counters and clears the event log when the data word is nonzero, then
				// records event 0. The response is set directly on the transaction, so setResponse
				// does not add an event after the reset.
				counters.reset();
				if (dataWord != 0) counters.clearCommEventLog();
				counters.addEvent(0);
				MessageBuilder builder = new MessageBuilder();
				builder.addInt(subFunction);
				builder.addInt(result);
				transaction.setResponse(builder.getData(), null);
				return;
			}
			case 2: {
				// Returns the last two packed bytes of the diagnostic register. Bit values pack 16
				// bits, byte values pack 2 values, and wider values pack 1 value.
				int reg = model.getDiagnosticRegister();
				if (reg < 0) {
					Modbus.addressError("S026", "No diagnostic register");
				}
				Map map = model.getAddressMap().getAddressSpace(reg);
				if (map == null) {
					Modbus.addressError("S026", "No diagnostic register");
				}
				int valsize;
				int count;
				try {
					valsize = model.getValueSize(reg);
					count = (valsize == 0) ? 16 : (valsize == 1) ? 2 : 1;
				} catch (ModbusException e) {
					Modbus.addressError("S026", "No diagnostic register");
					throw new AssertionError("Unreachable");
				}
				byte[] bytes = model.pack(reg, count, map, tracing, slaveId, false);
				if (valsize == 0 && model.getBitReverse()) {
					Bytes.reverseBits(bytes);
				}
				// Byte swapping applies only to bit and one-byte values, so that the two bytes are
				// in the order Bytes.toShort expects.
				if (valsize <= 1 && model.getByteSwap()) {
					Bytes.byteSwap(bytes);
				}
				result = Bytes.toShort(bytes, bytes.length - 2);
				break;
			}
			case 10: { // 0x000a
				// Resets the counters and zeroes the diagnostic register when there is one; the
				// data word is echoed unchanged.
				counters.reset();
				int reg = model.getDiagnosticRegister();
				if (reg >= 0) model.setValue(reg, 0L);
				break;
			}
			case 11: // 0x000b
				result = counters.getBusMessageCount();
				break;
			case 12: // 0x000c
				result = counters.getCommErrorCount();
				break;
			case 13: // 0x000d
				result = counters.getCommExceptionCount();
				break;
			case 14: // 0x000e
				result = counters.getMessageCount();
				break;
			case 15: // 0x000f
				result = counters.getNoResponseCount();
				break;
			// Sub-functions 0x10 and 0x11 are accepted and always return 0.
			case 0x0010:
				//* Not supported (just return 0)
				result = 0;
				break;
			case 0x0011:
				//* Not supported (just return 0)
				result = 0;
				break;
			// Both sub-functions report the same overrun counter.
			case 0x0012:
			case 0x0013:
				result = counters.getOverrunCount();
				break;
			// Clears the overrun count and echoes the data word.
			case 0x0014:
				counters.clearOverrunCount();
				break;
			default:
				throw new ModbusException(1, "S004", "Unknown sub-function (" + subFunction + ")");
			}
			
			MessageBuilder builder = new MessageBuilder();
			builder.addInt(subFunction);
			builder.addInt(result);
			setResponse(transaction, builder.getData(), tracing);
		} catch (ModbusException e) {
			setException(transaction, e);
		}
	}
	
	/**
	 * Function 43. It dispatches on the MEI type in the first data byte; any type other than 14
	 * raises a not-supported exception.
	 */
	private void handleEncapsulatedInterfaceTransport(ModbusTransaction transaction)
			throws InterruptedException {
		//* Only the Read Device Identification sub-function (14) is supported
		try {
			final ModbusMessage request = transaction.getRequest();
			checkSlaveId(request);
			
			request.checkMinSize(1);
			switch (request.getByte(0)) {
			case 14: // Read Device Identification
				handleReadDeviceIdentification(transaction);
				break;
			default:
				throw new ModbusException(1, "S003", "Function 43/" + request.getByte(0) + " not supported");
			}
		} catch (ModbusException e) {
			setException(transaction, e);
		}
	}
	
	/**
	 * Function 43/14. Request bytes 1 and 2 give the read code and starting object ID. The handler
	 * selects the object list for that code, packs as many objects as fit in maxPdu, and reports
	 * the first object left out as the next ID, with the more-follows flag set.
	 */
	private void handleReadDeviceIdentification(ModbusTransaction transaction)
			throws InterruptedException {
		if (forwarder != nullForwarder) {
			throw new IllegalStateException("Command cannot be forwarded");
		}
		
		try {
			final ModbusMessage request = transaction.getRequest();
			checkSlaveId(request);
			// Without a DeviceId, 43/14 is answered like an unsupported function.
			if (deviceId == null) {
				//* Device ID not supported
				throw new ModbusException(1, "S003", "Function 43/14 not supported");
			}
			checkSize(request, 3, 0);
			int deviceIdCode = request.getByte(1);
			int objectId = request.getByte(2);
			// For stream reads (codes 1 to 3), an unknown starting object restarts the list at 0;
			// code 4 instead reports the unknown ID as an error below.
			if (objectId != 0 && deviceId.get(objectId) == null && deviceIdCode != 4) {
				objectId = 0;
			}
			
			List<Integer> ids;
			switch (deviceIdCode) {
			case 1:	//* Basic Device Identification
				ids = deviceId.getBasicIds(objectId);
				break;
			case 2:	//* Regular Device Identification
				ids = deviceId.getRegularIds(objectId);
				break;
			case 3:	//* Extended Device Identification
				ids = deviceId.getExtendedIds(objectId);
				break;
			case 4:	//* One Specific Identification Object
				// Code 4 returns exactly one object and requires it to exist.
				if (deviceId.get(objectId) == null) {
					Modbus.addressError("S007", "Invalid object ID: " + String.format("%02x", objectId));
				}
				ids = new ArrayList<Integer>();
				ids.add(objectId);
				break;
			default:
				Modbus.dataError("S024", "Invalid Read Device ID code: " + String.format("%02x", deviceIdCode));
				// dataError throws, so this line is never reached; it satisfies the compiler's
				// definite-assignment check for ids.
				throw new AssertionError("Unreachable");
			}
			
			int count = 0;
			int nextId = 0;
			// The first pass only measures: each object costs an ID byte, a length byte and its
			// data. Example with maxPdu 20 and three 5-byte objects: 7+7 = 14, then 14+7 = 21 >
			// 20, so two objects are sent and the third one's ID becomes nextId.
			int byteCount = 7;	//* reserve space for header
			for (int id : ids) {
				byte[] bytes = deviceId.getBytes(id);
				// An object's data is clipped to maxPdu-9 bytes, so a single oversized object can
				// still be sent.
				int len = (bytes.length > (maxPdu - 9)) ? maxPdu - 9 : bytes.length;
				int itemSize = 2 + len;
				if (byteCount + itemSize > maxPdu) {
					nextId = id;
					break;
				}
				++count;
				byteCount += itemSize;
			}
			
			//* Build the response:
			MessageBuilder builder = new MessageBuilder();
			builder.addByte(0x0e);	// MEI Type (Read Device Identification)
			builder.addByte(deviceIdCode);
			//* Conformity level:
			builder.addByte(deviceId.computeConformityLevel());
			// More-follows is 0xFF exactly when the loop stopped early with a nonzero nextId.
			builder.addByte((nextId == 0) ? 0 : 0xff);	//* More follows
			builder.addByte(nextId);				//* Next object ID
			builder.addByte(count);		//* Number of objects
			int i = 0;
			// The second pass writes the same first count objects with the same clipped lengths as
			// the first pass measured.
			for (int id : ids) {
				if (i >= count) break;
				builder.addByte(id);
				byte[] bytes = deviceId.getBytes(id);
				int len1 = (bytes.length > (maxPdu - 9)) ? maxPdu - 9 : bytes.length;
				builder.addByte(len1);
				builder.addData(bytes, 0, len1);
				++i;
			}
			
			setResponse(transaction, builder.getData(), null);
			return;
		} catch (ModbusException e) {
			setException(transaction, e);
		}
	}
	
	/**
	 * Function 20. Each sub-request is 7 bytes: reference type 6, file number, starting register
	 * and register count. Each one produces a sub-response of a length byte, reference type 6 and
	 * the packed file data. A leading byte count for the whole response is filled in at the end.
	 */
	private void handleReadFileRecord(
			ModbusTransaction transaction) throws InterruptedException {
		if (filePacker == null) {
			functionNotSupported(transaction, 20);
			return;
		}
		
		if (forwarder != nullForwarder)
			throw new IllegalStateException("Command cannot be forwarded");
		
		try {
			final ModbusMessage request = transaction.getRequest();
			checkSlaveId(request);
			// Strict mode insists on one full sub-request after the byte count; otherwise only the
			// byte count itself is required.
			request.checkMinSize(strictChecking ? 7 : 1);
			// size is the number of sub-request bytes after the byte count, which sit at offsets 1
			// to size.
			int size = checkSize(request, 1, request.getByte(0));
			transaction.getReporter().debug("size " + size);
			Tracing tracing = new Tracing();
			MessageBuilder builder = new MessageBuilder();
			// Placeholder for the total byte count, overwritten once the response length is known.
			builder.addByte(0);		// length
			int offset = 1;
			while (offset <= size) {
				transaction.getReporter().debug("offset " + offset);
				// Stops when fewer than 7 bytes remain; strict mode reports the leftover. Example:
				// size 14 reads sub-requests at offsets 1 and 8, then offset 15 ends the loop.
				if (offset + 7 > size + 1) {
					if (strictChecking) {
						Modbus.dataError("M005", "Excess data in message: "
								+ (size + 1) + " bytes when expecting " + offset);
					}
					break;
				}
				int ref = request.getByte(offset + 0);
				if (ref != 6) {
					Modbus.dataError("S028", "Incorrect reference type: " + ref + " instead of 6");
				}
				int filenum = request.getInt(offset + 1);
				if (filenum < 1) {
					Modbus.dataError("S029", "Invalid file number: " + filenum);
				}
				int reg = request.getInt(offset + 3);
				if (strictChecking && reg > 9999) {
					Modbus.dataError("S030", "Invalid register address: " + reg);
				}
				int count = request.getInt(offset + 5);
				if (strictChecking && count == 0) {
					Modbus.dataError("S008", "Invalid count (0)");
				}
				// The register count is converted to the number of file values before packing.
				count = filePacker.getNumValues(filenum, reg, count);
				byte[] data = filePacker.pack(filenum, reg, count, tracing, slaveId, false);
				// The sub-response length covers the reference byte plus the data; above 254 data
				// bytes it cannot fit and is sent as 0.
				builder.addByte((data.length > 254) ? 0 : (1 + data.length));
				builder.addByte(6);		// ref
				builder.addData(data);
				offset += 7;
			}
			
			byte[] result = builder.getData();
			// The total byte count excludes the byte itself; a response longer than 256 bytes gets
			// 0 here and is rejected below unless long messages are allowed.
			result[0] = (byte) ((result.length > (256)) ? 0 : (result.length - 1));
			if (!allowLongMessages && result.length > (256)) {
				Modbus.dataError("S009", "Invalid request - response byte count (" + (result.length - 1)
						+ ") would not fit in a byte");
			}
			// This counts one more byte than the built data when comparing with maxPdu.
			if (result.length + 1 > maxPdu) {
				Modbus.dataError("S010", "Invalid request - response would exceed max PDU size (" + maxPdu + " bytes)");
			}
			
			setResponse(transaction, result, tracing);
		} catch (ModbusException e) {
			setException(transaction, e);
		}
	}
	
	/**
	 * Function 21. Each sub-request has a 7-byte header followed by its data. A first pass checks
	 * every header, the data length and writability; a second pass writes. Because of this, an
	 * invalid later sub-request rejects the whole request before any file is changed. The response
	 * echoes the request data.
	 */
	private void handleWriteFileRecord(ModbusTransaction transaction)
			throws InterruptedException {
		if (filePacker == null) {
			functionNotSupported(transaction, 21);
			return;
		}
		
		if (forwarder != nullForwarder)
			throw new IllegalStateException("Command cannot be forwarded");
		
		try {
			final ModbusMessage request = transaction.getRequest();
			request.checkMinSize(strictChecking ? 10 : 1);
			int size = checkSize(request, 1, request.getByte(0));
			int offset = 1;
			while (offset <= size) {
				// Fewer than 7 bytes left means a partial header; strict mode reports it,
				// otherwise the remainder is ignored.
				if (size + 1 - (offset + 7) < 0) {
					if (strictChecking) {
						Modbus.dataError("S027", "Excess data in message");
					}
					break;
				}
				int ref = request.getByte(offset + 0);
				if (ref != 6) {
					Modbus.dataError("S028", "Incorrect reference type: " + ref + " instead of 6");
				}
				int filenum = request.getInt(offset + 1);
				if (filenum < 1) {
					Modbus.dataError("S029", "Invalid file number: " + filenum);
				}
				int reg = request.getInt(offset + 3);
				if (strictChecking && reg > 9999) {
					Modbus.dataError("S030", "Invalid register address: " + reg);
				}
				int count = request.getInt(offset + 5);
				if (strictChecking && count == 0) {
					Modbus.dataError("S008", "Invalid count (0)");
				}
				int nvalues = filePacker.getNumValues(filenum, reg, count);
				int totalBytes = filePacker.getTotalBytes(filenum, reg, nvalues);
				// The data this sub-request needs must fit within the bytes remaining after its
				// header.
				if (totalBytes > size + 1 - (offset + 7)) {
					Modbus.dataError("S031", "Insufficient data for file " + filenum
							+ " register " + reg + " length " + count + ": "
							+ (size + 1 - (offset + 7)) + " bytes");
				}
				if (!isMonitor) filePacker.checkWritable(filenum, reg, nvalues);
				// The next header follows this sub-request's data.
				offset += 7 + totalBytes;
			}
			
			// The second pass repeats the walk with the same offsets, this time unpacking each
			// sub-request's data into the file.
			offset = 1;
			while (offset + 7 <= size + 1) {
				request.getByte(offset + 0);
				int filenum = request.getInt(offset + 1);
				int reg = request.getInt(offset + 3);
				int count = request.getInt(offset + 5);
				count = filePacker.getNumValues(filenum, reg, count);
				int totalBytes = filePacker.getTotalBytes(filenum, reg, count);
				byte[] data = request.getData(offset + 7, totalBytes);
				filePacker.unpack(data, filenum, reg, count, strictChecking, slaveId, true, request.getTracer());
				offset += 7 + totalBytes;
			}
			
			setResponse(transaction, request.getData(), null);
		} catch (ModbusException e) {
			setException(transaction, e);
		}
	}
	
	/**
	 * Function 24. The value at the given holding register is the queue count; the handler returns
	 * that value followed by the queued values, with a 2-byte byte count in front.
	 */
	private void handleReadFifoQueue(final ModbusTransaction transaction)
			throws InterruptedException {
		if (forwarder != nullForwarder)
			throw new IllegalStateException("Command cannot be forwarded");
		
		try {
			final ModbusMessage request = transaction.getRequest();
			checkSlaveId(request);
			checkSize(request, 2, 0);
			final int address = request.getInt(0);
			Map map = model.getAddressMap().getHoldingRegisterMap();
			int addr = model.fromHoldingRegister(address);
			final long queueCount = model.getLongValue(addr);
			// Queue counts above 31 are rejected before packing.
			if (queueCount > 31) {
				Modbus.dataError("S032", "Queue count exceeds 31: " + queueCount);
			}
			Tracing tracing = new Tracing();
			// Packs the count value plus queueCount entries after it; a count of 3 packs 4 values.
			byte[] result = model.pack(addr, (int) queueCount + 1, map, tracing, slaveId, false);
			if (result.length + 2 > maxPdu) {
				Modbus.dataError("S010", "Invalid queue size (" + queueCount + ") - response would exceed max PDU size ("
						+ maxPdu + " bytes)");
			}
			MessageBuilder builder = new MessageBuilder();
			// Unlike the register reads, the byte count here is a 2-byte field.
			builder.addInt(result.length);
			builder.addData(result);
			setResponse(transaction, builder.getData(), tracing);
		} catch (ModbusException e) {
			setException(transaction, e);
		}
	}
	
	/**
	 * Monitor function 67. It takes the same layout as function 16 and unpacks the supplied values
	 * into the holding registers, then echoes address and count; it never calls the forwarder.
	 */
	private void handleMonitorHoldingRegisters(final ModbusTransaction transaction)
			throws InterruptedException {
		if (forwarder != nullForwarder)
			throw new IllegalStateException("Command cannot be forwarded");
		
		try {
			ModbusMessage request = transaction.getRequest();
			request.checkMinSize(5);
			int address = request.getInt(0);
			final int count = request.getInt(2);
			if (strictChecking && count == 0) {
				Modbus.dataError("S008", "Invalid count (0)");
			}
			int actualByteCount = checkSize(request, 5, request.getByte(4));
			byte[] data = request.getData(5, actualByteCount);

			Map map = model.getAddressMap().getHoldingRegisterMap();
			int addr = model.fromHoldingRegister(address);
			final int addr2 = addr;
			final int nvalues = model.getNumValues(addr2, count, map);
			if (strictChecking && model.getTotalBytes(addr2, nvalues, map) != actualByteCount) {
				Modbus.dataError("S012", "Count (" + count + ") does not match number of data bytes (" + actualByteCount + ")");
			}
			if (checkCountLimits && actualByteCount > 246) {
				Modbus.dataError("S013", "Number of data bytes (" + actualByteCount + ") exceeds count limit" + " (123 * 2 bytes)");
			}
			if (!isMonitor) model.checkWritable(addr2, nvalues, map);
			// Monitor writes pass false where the standard writes pass true as this unpack
			// argument.
			model.unpack(data, addr2, nvalues, map, strictChecking, slaveId, false, request.getTracer());
			MessageBuilder builder = new MessageBuilder();
			builder.addInt(address);	// echo address
			builder.addInt(count);		// echo count
			setResponse(transaction, builder.getData(), null);
		} catch (ModbusException e) {
			setException(transaction, e);
		}
	}
	
	/**
	 * Monitor function 65. It has the same layout as function 16, but stores into the input
	 * register map, which standard functions cannot write, and performs no writability check.
	 */
	private void handleMonitorInputRegisters(final ModbusTransaction transaction)
			throws InterruptedException {
		if (forwarder != nullForwarder)
			throw new IllegalStateException("Command cannot be forwarded");
		
		try {
			ModbusMessage request = transaction.getRequest();
			request.checkMinSize(5);
			int address = request.getInt(0);
			int count = request.getInt(2);
			if (strictChecking && count == 0) {
				Modbus.dataError("S008", "Invalid count (0)");
			}
			int actualByteCount = checkSize(request, 5, request.getByte(4));
			byte[] data = request.getData(5, actualByteCount);

			Map map = model.getAddressMap().getInputRegisterMap();
			int addr = model.fromInputRegister(address);
			int nvalues = model.getNumValues(addr, count, map);
			if (strictChecking && model.getTotalBytes(addr, nvalues, map) != actualByteCount) {
				Modbus.dataError("S012", "Count (" + count + ") does not match number of data bytes (" + actualByteCount + ")");
			}
			if (checkCountLimits && actualByteCount > 246) {
				Modbus.dataError("S013", "Number of data bytes (" + actualByteCount + ") exceeds count limit" + " (123 * 2 bytes)");
			}
			model.unpack(data, addr, nvalues, map, strictChecking, slaveId, false, request.getTracer());
			MessageBuilder builder = new MessageBuilder();
			builder.addInt(address);	// echo address
			builder.addInt(count);		// echo count
			setResponse(transaction, builder.getData(), null);
		} catch (ModbusException e) {
			setException(transaction, e);
		}
	}
	
	/**
	 * Monitor function 68. It merges coil bits into the stored values the same way as
	 * handleWriteCoils: shift data and mask into place, clear the masked bits in the current
	 * values, OR in the new bits, and unpack. It echoes address and coil count.
	 */
	private void handleMonitorCoils(final ModbusTransaction transaction)
			throws InterruptedException {
		if (forwarder != nullForwarder)
			throw new IllegalStateException("Command cannot be forwarded");
		
		try {
			final ModbusMessage request = transaction.getRequest();
			request.checkMinSize(5);
			final int address = request.getInt(0);
			final int nbits = request.getInt(2);
			if (strictChecking && nbits == 0) {
				Modbus.dataError("S008", "Invalid count (0)");
			}
			int byteCount = checkSize(request, 5, (nbits + 7) / 8);
			if (strictChecking && byteCount != request.getByte(4)) {
				Modbus.dataError("S015", "Number of coils (" + nbits + ") does not match byte count (" + byteCount + ")");
			}
			if (checkCountLimits && nbits > 1968) {
				Modbus.dataError("S014", "Count (" + nbits + ") exceeds count limit (1968)");
			}
			byte[] data = request.getData(5, byteCount);

			Map space = model.getAddressMap().getCoilMap();
			space.checkInRange(address, nbits);
			final int coilValueSize = model.getCoilValueSize();
			final ModelAddress addressObj = model.fromCoil(address);
			int addr = addressObj.getAddress();
			final int addr2 = addr;
			int shift = addressObj.getShift();
			int valsize = (coilValueSize == 0) ? 1 : coilValueSize * 8;
			int nvalues = (nbits + shift + valsize - 1) / valsize;
			if (!isMonitor) model.checkWritable(addr2, nvalues, space);

			int totalBytes = ((coilValueSize == 0) ? (nvalues + 7) / 8 : nvalues * coilValueSize);

			byte[] temp = new byte[totalBytes];
			shiftLeft(temp, data, shift);
			byte[] mask = new byte[byteCount];
			setMask(mask, nbits);
			byte[] mask2 = new byte[temp.length];
			shiftLeft(mask2, mask, shift);
			if (model.bitReverseCoils()) {
				Bytes.reverseBits(temp);
				Bytes.reverseBits(mask2);
			}
			if (model.byteSwapCoils()) {
				Bytes.byteSwap(temp);
				Bytes.byteSwap(mask2);
			}

			//* Combine the masked bytes with the existing coils:
			byte[] temp2 = model.pack(addr2, nvalues, space, null, slaveId, false);
			// The current values must pack to the same length as the shifted data for the merge to
			// line up.
			assert (temp2.length == totalBytes);
			Bytes.andNot(temp2, mask2);
			Bytes.or(temp, temp2);
			model.unpack(temp, addr2, nvalues, space, strictChecking, slaveId, false, request.getTracer());
			MessageBuilder builder = new MessageBuilder();
			builder.addInt(address);	// echo address
			builder.addInt(nbits);		// echo number of bits
			setResponse(transaction, builder.getData(), null);
		} catch (ModbusException e) {
			setException(transaction, e);
		}
	}
	
	/**
	 * Monitor function 66. It applies the coil-style bit merge to discrete inputs, using their
	 * value size, address conversion and bit-order flags, and performs no writability check.
	 */
	private void handleMonitorDiscreteInputs(final ModbusTransaction transaction)
			throws InterruptedException {
		if (forwarder != nullForwarder)
			throw new IllegalStateException("Command cannot be forwarded");
		
		try {
			final ModbusMessage request = transaction.getRequest();
			request.checkMinSize(5);
			final int address = request.getInt(0);
			final int nbits = request.getInt(2);
			if (strictChecking && nbits == 0) {
				Modbus.dataError("S008", "Invalid count (0)");
			}
			int byteCount = checkSize(request, 5, (nbits + 7) / 8);
			if (strictChecking && byteCount != request.getByte(4)) {
				Modbus.dataError("S015", "Number of discrete inputs (" + nbits + ") does not match byte count (" + byteCount + ")");
			}
			if (checkCountLimits && nbits > 1968) {
				Modbus.dataError("S014", "Count (" + nbits + ") exceeds count limit (1968)");
			}
			byte[] data = request.getData(5, byteCount);

			Map space = model.getAddressMap().getDiscreteInputMap();
			space.checkInRange(address, nbits);
			final int dscrValueSize = model.getDiscreteInputValueSize();
			final ModelAddress addressObj = model.fromDiscreteInput(address);
			int addr = addressObj.getAddress();
			final int addr2 = addr;
			int shift = addressObj.getShift();
			int valsize = (dscrValueSize == 0) ? 1 : dscrValueSize * 8;
			int nvalues = (nbits + shift + valsize - 1) / valsize;

			int totalBytes = ((dscrValueSize == 0) ? (nvalues + 7) / 8 : nvalues * dscrValueSize);

			byte[] temp = new byte[totalBytes];
			shiftLeft(temp, data, shift);
			byte[] mask = new byte[byteCount];
			setMask(mask, nbits);
			byte[] mask2 = new byte[temp.length];
			shiftLeft(mask2, mask, shift);
			if (model.bitReverseDiscreteInputs()) {
				Bytes.reverseBits(temp);
				Bytes.reverseBits(mask2);
			}
			if (model.byteSwapDiscreteInputs()) {
				Bytes.byteSwap(temp);
				Bytes.byteSwap(mask2);
			}

			//* Combine the masked bytes with the existing inputs:
			byte[] temp2 = model.pack(addr2, nvalues, space, null, slaveId, false);
			assert (temp2.length == totalBytes);
			Bytes.andNot(temp2, mask2);
			Bytes.or(temp, temp2);
			model.unpack(temp, addr2, nvalues, space, strictChecking, slaveId, false, request.getTracer());
			MessageBuilder builder = new MessageBuilder();
			builder.addInt(address);	// echo address
			builder.addInt(nbits);		// echo number of bits
			setResponse(transaction, builder.getData(), null);
		} catch (ModbusException e) {
			setException(transaction, e);
		}
	}
	
	/**
	 * Monitor function 69. It has the same layout and two-pass check-then-write walk as function
	 * 21; the unpack argument is false, and the request data is echoed back.
	 */
	private void handleMonitorFileRecord(
			ModbusTransaction transaction) throws InterruptedException {
		if (filePacker == null) {
			functionNotSupported(transaction, 69);
			return;
		}
		
		if (forwarder != nullForwarder)
			throw new IllegalStateException("Command cannot be forwarded");
		
		try {
			final ModbusMessage request = transaction.getRequest();
			request.checkMinSize(strictChecking ? 10 : 1);
			int size = checkSize(request, 1, request.getByte(0));
			int offset = 1;
			while (offset <= size) {
				if (size + 1 - (offset + 7) < 0) {
					if (strictChecking) {
						Modbus.dataError("S027", "Excess data in message");
					}
					break;
				}
				int ref = request.getByte(offset + 0);
				if (ref != 6) {
					Modbus.dataError("S028", "Incorrect reference type: " + ref + " instead of 6");
				}
				int filenum = request.getInt(offset + 1);
				if (filenum < 1) {
					Modbus.dataError("S029", "Invalid file number: " + filenum);
				}
				int reg = request.getInt(offset + 3);
				if (strictChecking && reg > 9999) {
					Modbus.dataError("S030", "Invalid register address: " + reg);
				}
				int count = request.getInt(offset + 5);
				if (strictChecking && count == 0) {
					Modbus.dataError("S008", "Invalid count (0)");
				}
				int nvalues = filePacker.getNumValues(filenum, reg, count);
				int totalBytes = filePacker.getTotalBytes(filenum, reg, nvalues);
				if (totalBytes > size + 1 - (offset + 7)) {
					Modbus.dataError("S031", "Insufficient data for file " + filenum
							+ " register " + reg + " length " + count);
				}
				if (!isMonitor) filePacker.checkWritable(filenum, reg, nvalues);
				offset += 7 + totalBytes;
			}
			
			offset = 1;
			while (offset + 7 <= size + 1) {
				request.getByte(offset + 0);
				int filenum = request.getInt(offset + 1);
				int reg = request.getInt(offset + 3);
				int count = request.getInt(offset + 5);
				count = filePacker.getNumValues(filenum, reg, count);
				int totalBytes = filePacker.getTotalBytes(filenum, reg, count);
				byte[] data = request.getData(offset + 7, totalBytes);
				filePacker.unpack(data, filenum, reg, count, strictChecking, slaveId, false, request.getTracer());
				offset += 7 + totalBytes;
			}
			
			setResponse(transaction, request.getData(), null);
		} catch (ModbusException e) {
			setException(transaction, e);
		}
	}
	
	//*****************
	//* Private methods
	//*****************
	
	private static void setMask(byte[] bytes, int bits)
	{
		// Fills bytes so that exactly the low bits positions, counted from bit 0 of byte 0, are
		// set. Example: bits 10 gives 0xFF, 0x03, 0x00; when bits is a multiple of 8, the byte at
		// index whole becomes 0.
		int whole = bits / 8;
		int partial = bits % 8;
		for (int i = 0; i < bytes.length; i++) {
			if (i < whole) {
				bytes[i] = (byte) 0xff;
			} else if (i == whole) {
				bytes[i] = (byte) (0xff >> (8 - partial));
			} else {
				bytes[i] = 0x00;
			}
		}
	}
	
	/**
	 * Shifts the bit string in from left by shift into to, carrying bits from each byte into the
	 * next higher byte; bits beyond to are dropped, and a negative shift goes right. Example: from
	 * {0xAB} and shift 3 give {0x58, 0x05}.
	 */
	private static void shiftLeft(byte[] to, byte[] from, int shift)
	{
		if (to.length == 0) {
			return;
		}
		
		if (shift < 0) {
			shiftRight(to, from, -shift);
			return;
		}
		
		int whole = shift / 8;
		int partial = shift % 8;
		
		byte prev = 0;
		for (int i = 0; i < to.length; i++) {
			int j = i - whole;
			byte b = ((j >= 0) && (j < from.length)) ? from[j] : 0;
			// The carry comes from the top partial bits of the previous source byte; masking prev
			// with 0xff prevents sign extension.
			to[i] = (byte) (((0xff & prev) >> (8 - partial)) | (b << partial));
			prev = b;
		}
	}
	
	/**
	 * Inverse of shiftLeft: it drops the low shift bits of from and writes the rest into to.
	 * Example: from {0x58, 0x05} and shift 3 give {0xAB}. from must hold at least whole+1 bytes,
	 * because prev starts at from[whole].
	 */
	private static void shiftRight(byte[] to, byte[] from, int shift)
	{
		if (to.length == 0) {
			return;
		}
		
		if (shift < 0) {
			shiftLeft(to, from, -shift);
			return;
		}
		
		int whole = shift / 8;
		int partial = shift % 8;
		
		byte prev = from[whole];
		for (int i = 0; i < to.length; i++) {
			int j = i + whole + 1;
			byte b = ((j >= 0) && (j < from.length)) ? from[j] : 0;
			// The low bits come from the current source byte shifted down, the high bits from the
			// next byte shifted up; with partial 0 the upper term falls outside the byte and is
			// dropped by the cast.
			to[i] = (byte) (((0xff & prev) >> partial) | (b << (8 - partial)));
			prev = b;
		}
	}
	
}
