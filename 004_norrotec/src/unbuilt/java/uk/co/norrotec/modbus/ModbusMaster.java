package uk.co.norrotec.modbus;

import java.util.Arrays;

import uk.co.norrotec.util.Bytes;
import uk.co.norrotec.util.Reporter;

/**
 * Modbus master functions.
 * 
 * All read and write operations are implemented in terms of the "handleTransaction" method of the ModbusClient that is
 * supplied when this class is initialised. A ModbusTransaction is created containing the details of the request to be
 * sent to the slave, and a handler is supplied for the response which is called when the response has been received
 * from the client. The response handler performs some checks and unpacks the data from the response into the model.
 */
public class ModbusMaster {

    /**
     * Waiter class for synchronising threads with completion of a ModbusMaster operation.
     * 
     * If a failure occurs, then it results in the waiter being informed with a valid exception.
     * 
     * The reference to the exception can be tested for nullity: non-null indicates failure, and null indicates success.
     */
    private class Waiter implements ModbusWaiter {

        /** The exception that was passed in, if any. */
        private ModbusException exception = null;

        /** Flag to say that the operation has finished. */
        private boolean finished = false;

        /* (non-Javadoc)
         * @see uk.co.norrotec.modbus.ModbusWaiter#inform(uk.co.norrotec.modbus.ModbusException)
         */
        @Override
        public synchronized void inform(final ModbusException exception) {

            // The result is stored before finished is set, both under the monitor, so a thread
            // that sees finished also sees the exception.
            this.exception = exception;
            finished = true;
            // notifyAll wakes every thread blocked in waitUntilFinished. If inform runs before
            // anyone waits, finished is already true and no wait happens.
            notifyAll();
        }

        /**
         * Wait until the <code>inform</code> method has been called. Throw the stored exception, if any.
         * 
         * @throws ModbusException
         *             If the operation failed.
         */
        synchronized void waitUntilFinished() throws ModbusException, InterruptedException {

            // A loop rather than a single wait, because wait can return spuriously. finished is
            // never reset, so a Waiter serves one operation only.
            while (!finished)
                wait();

            // A null exception means success. The stored exception is rethrown in the waiting
            // thread, not in the thread that called inform.
            if (exception != null)
                throw exception;
        }
    }

    /** Reference to the data model. */
    private final ModbusModel model;

    /** Reference to the Modbus client. */
    private final ModbusClient client;

    /** Device's Modbus slave ID. */
    private final int slaveId;

    /** Maximum length in bytes of the Modbus PDU. */
    private final int maxPdu;

    /** Configured enforcing of count limits. */
    private final boolean enforceCountLimits;

    /** Configured strict response checking. */
    private final boolean strictChecking;

    /** Configured allowing of long messages. */
    private final boolean allowLongMessages;

    /** Configured use of single-item write. */
    private final boolean singleWrite;

    /** Response time averager. */
    private final ResponseTimeAverager responseTimer;

    /** Reporting tool. */
    private final Reporter reporter;

    /** File Packer */
    private ModbusFilePacker filePacker;

    /**
     * Constructor.
     * 
     * @param model
     *            Model.
     * 
     * @param client
     *            Client.
     * 
     * @param slaveId
     *            Slave ID.
     * @param maxPdu
     *            Maximum PDU size.
     * @param enforceCountLimits
     *            Flag for enforcing Modbus count limits.
     * @param strictChecking
     *            Flag for strict response checking.
     * @param allowLongMessages
     *            Flag for allowing long (greater than one-byte length) messages.
     * @param singleWrite
     *            Flag for Single Writes
     */
    public ModbusMaster(final ModbusModel model,
                        final ModbusClient client,
                        final int slaveId,
                        final int maxPdu,
                        final boolean enforceCountLimits,
                        final boolean strictChecking,
                        final boolean allowLongMessages,
                        final boolean singleWrite) {

        this.model = model;
        this.client = client;
        this.slaveId = slaveId;
        this.maxPdu = maxPdu;
        this.enforceCountLimits = enforceCountLimits;
        this.strictChecking = strictChecking;
        this.allowLongMessages = allowLongMessages;
        this.singleWrite = singleWrite;

        // The reporter is taken from the client and is used here only for readFifoQueue debug
        // output.
        reporter = client.getReporter();

        filePacker = null;

        // The model shares the client's tracer. All register, coil and FIFO operations call the
        // model, so with a null model only the file record operations are usable.
        if (model != null)
            model.setTracer(client.getTracer());

        responseTimer = new ResponseTimeAverager();
    }

    /**
     * Constructor with defaults.
     * 
     * @param model
     *            Model instance.
     * @param client
     *            Client instance.
     * @param slaveId
     *            Slave ID of device to communicate with.
     */
    public ModbusMaster(final ModbusModel model, final ModbusClient client, final int slaveId) {

        // Defaults: maxPdu 253, the Modbus maximum PDU size; count limits enforced; strict
        // response checking; one-byte byte counts only; multiple-item writes.
        this(model, client, slaveId, 253, true, true, false, false);
    }

    /**
     * Set File Packer
     * 
     * @param filePacker
     *            File packer used for file record operations.
     */
    public void setModbusFilePacker(final ModbusFilePacker filePacker) {

        this.filePacker = filePacker;
    }

    /**
     * Return the slave ID with which this object is configured.
     * 
     * @return Slave ID.
     */
    public int getSlaveId() {

        return slaveId;
    }

    /**
     * Throw exception if the current slave ID specifies a broadcast, since the request being processed is one for
     * which a response is required.
     */
    private void cantBroadcast() throws ModbusException {

        // Slave ID 0 addresses every slave and none of them replies, so an operation that needs
        // response data cannot use it. Only reads call this; the write methods can be sent to
        // slave 0.
        if (slaveId == 0)
            throw new ModbusException(1, null, "Can't broadcast a read request");
    }

    /**
     * Throw exception if the waiter is null.
     * 
     * @param waiter
     *            Waiter to be tested for nullity.
     */
    private void checkWaiter(final ModbusWaiter waiter) {

        // Fails before any request is sent, so a response handler never meets a null waiter.
        if (waiter == null)
            throw new NullPointerException("waiter");
    }

    /**
     * End the transaction in the tracer and pass an exception to a waiter.
     * 
     * @param waiter
     *            Waiter to inform.
     * @param exception
     *            Exception to pass to the waiter.
     */
    private void informWaiter(final ModbusWaiter waiter, final ModbusException exception) {

        /* End the transaction in the tracer. */
        Tracer tracer = client.getTracer();
        // The trace transaction is ended before the waiter is told, so a thread released by the
        // waiter finds the trace already closed. Every response handler calls this exactly once,
        // on success or failure.
        if (tracer != null)
            tracer.endTransaction();

        /* Now inform the waiter. */
        waiter.inform(exception);
    }

    /**
     * Check total size of message, and return the byte count to use for unpacking.
     * 
     * If long messages are allowed, only the minimum size is checked and the number of bytes following the offset is
     * returned.
     * 
     * @param message
     *            Message being interpreted.
     * @param offset
     *            Offset of first value byte.
     * @param length
     *            Number of value bytes that should be present.
     * 
     * @return Number of value bytes.
     * 
     * @throws ModbusException
     *             If byte count wrong or message too short.
     */
    private int checkSize(final ModbusMessage message, final int offset, final int length)
            throws ModbusException {

        // Three modes. With long messages the declared byte count is not relied on, since it may
        // have been sent as 0 when it overflowed. The length is then taken from the actual message
        // size: offset 1 in a 300-byte message returns 299. In the other two modes, length is
        // returned unchanged.
        if (allowLongMessages) {
            message.checkMinSize(offset); // so can deal gracefully with *any* length of message
            return message.size() - offset;
        } else if (strictChecking) {
            // Strict mode needs the exact size: for offset 1 and length 10 the message must be
            // exactly 11 bytes.
            message.checkSize(offset + length); // strict check total size of message
        } else {
            // Non-strict mode tolerates trailing bytes beyond offset + length.
            message.checkMinSize(offset + length); // weak check total size of message against length
        }
        return length;
    }

    /**
     * Return the average response time.
     * 
     * @return Average response time.
     */
    public long getResponseTime() {

        return responseTimer.getAverage();
    }

    /**
     * Return the response time deviation estimate.
     * 
     * @return Response time deviation.
     */
    public long getResponseTimeDeviation() {

        return responseTimer.getDeviation();
    }

    /**
     * Read specified number of values at specified address into the data model.
     * 
     * Assumes the consecutive range is wholly in the same space.
     * 
     * @param address
     *            Address of first value.
     * @param nvalues
     *            Number of values.
     * @param waiter
     *            Waiter to inform when complete.
     * 
     * @throws ModbusException
     *             if slave ID has not been set to a non-broadcast value, or if address is out of range of all valid
     *             address spaces.
     */
    public void read(final int address, final int nvalues, final ModbusWaiter waiter)
            throws ModbusException,
            InterruptedException {

        // Exceptions thrown before handleTransaction, such as the broadcast check, reach the
        // caller directly and the waiter is never informed. Only failures found while handling the
        // response are passed to the waiter.
        checkWaiter(waiter);
        cantBroadcast();

        AddressMap addressMap = model.getAddressMap();
        AddressMap.Map addressSpace = addressMap.getAddressSpace(address);
        if (addressSpace == null) // address not in any range
            throw new ModbusException(2,
                                      "M010",
                                      "Address " + address + " is not in any address range");

        if (addressSpace == addressMap.getHoldingRegisterMap()) {
            readHoldingRegisters(address, nvalues, waiter);

        } else if (addressSpace == addressMap.getInputRegisterMap()) {
            readInputRegisters(address, nvalues, waiter);

        } else if (addressSpace == addressMap.getCoilMap()) {
            // A value size of 0 means each value is a single bit. Otherwise each value spans
            // valueSize bytes of coils, so 3 values of size 2 read 3 * 2 * 8 = 48 coils.
            int coilValueSize = model.getCoilValueSize();
            readCoils(address,
                      coilValueSize == 0
                              ? nvalues
                              : nvalues * coilValueSize * 8,
                      waiter);

        } else if (addressSpace == addressMap.getDiscreteInputMap()) {
            // The same value-to-bit conversion, applied to discrete inputs.
            int discreteInputValueSize = model.getDiscreteInputValueSize();
            readDiscreteInputs(address,
                               discreteInputValueSize == 0
                                       ? nvalues
                                       : nvalues * discreteInputValueSize * 8,
                               waiter);
        }
    }

    /**
     * Read specified number of values at specified address into the data model. This method delegates to
     * read(address, nvalues, waiter) and waits for the operation to finish before returning.
     * 
     * @param address
     *            Address of first value.
     * @param nvalues
     *            Number of values.
     * 
     * @throws ModbusException
     *             if slave ID has not been set to a non-broadcast value.
     */
    public void read(final int address, final int nvalues) throws ModbusException, InterruptedException {

        Waiter waiter = new Waiter();
        read(address, nvalues, waiter);
        // Blocks until a response handler has informed the waiter, then rethrows its exception if
        // there is one.
        waiter.waitUntilFinished();
    }

    /**
     * Write specified number of values at specified address from data model.
     * 
     * Assumes the consecutive range is wholly in the same space. If the <code>singleWrite</code> flag is set, then the
     * single-write functions are used, and an exception is thrown if more than one item would be written.
     * 
     * @param address
     *            Address of first value.
     * @param nvalues
     *            Number of values.
     * @param waiter
     *            Waiter to inform when complete.
     * 
     * @throws ModbusException
     *             if address is out of range of all valid address spaces or if writing into the input areas.
     */
    public void write(final int address, final int nvalues, final ModbusWaiter waiter)
            throws ModbusException,
            InterruptedException {

        AddressMap addressMap = model.getAddressMap();
        AddressMap.Map addressSpace = addressMap.getAddressSpace(address);
        if (addressSpace == null) // address not in any range
            Modbus.addressError("M010", "Address " + address + " is not in any address range");

        if (addressSpace == addressMap.getHoldingRegisterMap()) {

            if (singleWrite) {

                // Write Single Register carries exactly one register, so the values must occupy
                // one register in total.
                int count = model.getCount(address, nvalues, addressSpace);
                if (count != 1)
                    throw new ModbusException(1,
                                              null,
                                              "Can't use Write Single Register for"
                                                      + " multi-register value"
                                                      + " at address "
                                                      + address
                                                      + "(count "
                                                      + count
                                                      + ")");

                writeSingleRegister(address, waiter);

            } else
                writeMultipleRegisters(address, nvalues, waiter);

        } else if (addressSpace == addressMap.getCoilMap()) {
            int coilValueSize = model.getCoilValueSize();

            if (singleWrite) {

                // Write Single Coil sets one bit, so only a single one-bit value can use it.
                if (nvalues != 1 || coilValueSize != 0)
                    throw new ModbusException(1,
                                              null,
                                              "Can't use Write Single Coil"
                                                      + " for multiple"
                                                      + " coils"
                                                      + " at address "
                                                      + address);
                writeCoil(address, waiter);

            } else
                writeCoils(address, coilValueSize == 0
                                            ? nvalues
                                            : nvalues * coilValueSize * 8,
                           waiter);

        } else if (addressSpace == addressMap.getInputRegisterMap()) {
            // Input registers and discrete inputs are read-only in Modbus.
            throw new ModbusException(1,
                                      null,
                                      "Writing to Input Register not allowed");

        } else if (addressSpace == addressMap.getDiscreteInputMap()) {
            throw new ModbusException(1,
                                      null,
                                      "Writing to Discrete Input not allowed");
        }
    }

    /**
     * Write specified number of values, defined in the model, at specified address. This method delegates to
     * write(address, nvalues, waiter) and waits for the operation to finish before returning.
     * 
     * @param address
     *            Address of first value.
     * @param nvalues
     *            Number of values.
     * 
     * @throws ModbusException
     *             if address is out of range of all valid address spaces or if writing into the input areas.
     */
    public void write(final int address, final int nvalues) throws ModbusException, InterruptedException {

        Waiter waiter = new Waiter();
        write(address, nvalues, waiter);
        waiter.waitUntilFinished();
    }

    /**
     * Perform a Modbus "Read Holding Registers" operation.
     * 
     * @param address
     *            Address of the first value to be read.
     * @param nvalues
     *            Number of values to be read.
     * @param waiter
     *            Waiter to inform when complete.
     * 
     * @throws ModbusException
     *             if slave ID has not been set to a non-broadcast value.
     */
    public void readHoldingRegisters(final int address, final int nvalues, final ModbusWaiter waiter)
            throws ModbusException,
            InterruptedException {

        checkWaiter(waiter);
        cantBroadcast();

        final AddressMap.Map space = model.getAddressMap().getHoldingRegisterMap();
        // nbytes is the response data length and count is the register count sent in the request.
        // Both come from the model for the given values.
        final int nbytes = model.getTotalBytes(address, nvalues, space);
        // The response byte count field is a single byte, so more than 255 data bytes can only be
        // read when long messages are allowed.
        if (!allowLongMessages && nbytes > 255) {
            Modbus.dataError("M102", "Invalid read count ("
                                                             + nvalues
                                                             + ") - response byte count ("
                                                             + nbytes
                                                             + ") would not fit in a byte");
        }
        // The response PDU is the function code, the byte count and the data, nbytes + 2 bytes.
        // With the default maxPdu of 253 this allows 251 data bytes, so the 250-byte count limit
        // below is the tighter one.
        if (nbytes + 2 > maxPdu) {
            Modbus.dataError("M103", "Invalid read count ("
                                                             + nvalues
                                                             + ") - response would exceed max PDU size ("
                                                             + maxPdu
                                                             + " bytes)");
        }
        // 250 bytes is the Modbus limit of 125 registers per read.
        if (enforceCountLimits && nbytes > 250) {
            Modbus.dataError("M104", "Invalid read count ("
                                                             + nvalues
                                                             + ") - response would exceed count limit (125 * 2 bytes)");
        }
        final int count = model.getCount(address, nvalues, space);
        // The register count goes in a 16-bit request field.
        if (count > 65535) {
            Modbus.dataError("M114", "Invalid read count ("
                                                             + count
                                                             + ") - will not fit in 16 bits");
        }

        final int toHoldingRegister = model.toHoldingRegister(address);

        /* Create the request message. */
        MessageBuilder builder = new MessageBuilder();
        // Request: starting register and register count, each a 16-bit field. Function code 3.
        builder.addInt(toHoldingRegister);
        builder.addInt(count);

        ModbusResponseHandler responseHandler = new ModbusResponseHandler() {

            /** Check the response and unpack its data into the model. */
            @Override
            public void handleResponse(final ModbusTransaction transaction) {

                // A transport failure or exception response arrives as the transaction exception,
                // and the response is then not examined.
                ModbusException exception = transaction.getException();

                if (exception == null) { // no exception in transaction

                    try {
                        ModbusMessage response = transaction.getResponse();

                        // The expected data must be present in every mode, since exactly nbytes
                        // bytes are extracted below whatever the byte count says.
                        response.checkMinSize(1 + nbytes); // byte count + data
                        // In long message mode size is the actual number of bytes after the byte
                        // count; otherwise it is the byte count field itself.
                        final int size = checkSize(response, 1, response.getByte(0)); // byte count wrong or too small
                        if (strictChecking && size != nbytes) {
                            Modbus.dataError("M101", "Wrong byte count in response: "
                                                                             + size
                                                                             + " when expecting "
                                                                             + nbytes);
                        }
                        // Only the expected nbytes are unpacked. Any extra bytes tolerated by
                        // non-strict checking are ignored.
                        byte[] data = response.getData(1, nbytes);

                        /* Unpack the data into the model. */
                        model.unpack(data,
                                     address,
                                     nvalues,
                                     space,
                                     strictChecking,
                                     slaveId,
                                     false);
                    } catch (ModbusException e) {

                        // Errors from checking or unpacking go to the waiter rather than out of
                        // the handler, so the waiter is always informed.
                        exception = e;

                    }
                }
                informWaiter(waiter, exception); // success or failure
            }
        };

        /* Create, time, and handle the transaction. */
        ModbusTransaction transaction = client.createTransaction(slaveId,
                                                                 3,
                                                                 builder.getData(),
                                                                 responseHandler);
        // The measured response time feeds the averager behind getResponseTime and
        // getResponseTimeDeviation.
        transaction.setResponseTimeMonitor(responseTimer); // multi-response averaging
        client.handleTransaction(transaction);
    }

    /**
     * Perform a Modbus "Read Holding Registers" operation. This method delegates to readHoldingRegisters(...,
     * waiter) and waits for the operation to finish before returning.
     * 
     * @param address
     *            Address of the first value to be read.
     * @param nvalues
     *            Number of values to be read.
     * 
     * @throws ModbusException
     *             if slave ID has not been set to a non-broadcast value.
     */
    public void readHoldingRegisters(final int address, int nvalues) throws ModbusException, InterruptedException {

        Waiter waiter = new Waiter();
        readHoldingRegisters(address, nvalues, waiter);
        waiter.waitUntilFinished();
    }

    /**
     * Perform a Modbus "Read Input Registers" operation.
     * 
     * @param address
     *            Address of the first value to be read.
     * @param nvalues
     *            Number of values to be read.
     * @param waiter
     *            Waiter to inform when complete.
     * 
     * @throws ModbusException
     *             if slave ID has not been set to a non-broadcast value.
     */
    public void readInputRegisters(final int address, final int nvalues, final ModbusWaiter waiter)
            throws ModbusException,
            InterruptedException {

        checkWaiter(waiter);
        cantBroadcast();

        final AddressMap.Map space = model.getAddressMap().getInputRegisterMap();
        // Same limits and response handling as readHoldingRegisters, using the input register
        // space and function code 4.
        final int nbytes = model.getTotalBytes(address, nvalues, space);
        if (!allowLongMessages && nbytes > 255) {
            Modbus.dataError("M102", "Invalid read count ("
                                                             + nvalues
                                                             + ") - response byte count ("
                                                             + nbytes
                                                             + ") would not fit in a byte");
        }
        if (nbytes + 2 > maxPdu) {
            Modbus.dataError("M103", "Invalid read count ("
                                                             + nvalues
                                                             + ") - response would exceed max PDU size ("
                                                             + maxPdu
                                                             + " bytes)");
        }
        if (enforceCountLimits && nbytes > 250) {
            Modbus.dataError("M104", "Invalid read count ("
                                                             + nvalues
                                                             + ") - response would exceed count limit (125 * 2 bytes)");
        }
        final int count = model.getCount(address, nvalues, space);
        if (count > 65535) {
            Modbus.dataError("M114", "Invalid read count ("
                                                             + count
                                                             + ") - will not fit in 16 bits");
        }

        final int toInputRegister = model.toInputRegister(address);
        /* Create the request message. */
        MessageBuilder builder = new MessageBuilder();
        builder.addInt(toInputRegister);
        builder.addInt(count);

        ModbusResponseHandler responseHandler = new ModbusResponseHandler() {

            /** Check the response and unpack its data into the model. */
            @Override
            public void handleResponse(final ModbusTransaction transaction) {

                ModbusException exception = transaction.getException();

                if (exception == null) { // no exception in transaction

                    try {
                        ModbusMessage response = transaction.getResponse();

                        response.checkMinSize(1 + nbytes); // byte count + data
                        final int size = checkSize(response, 1, response.getByte(0)); // byte count wrong or too small
                        if (strictChecking && size != nbytes) {
                            Modbus.dataError("M101", "Wrong byte count in response: "
                                                                             + size
                                                                             + " when expecting "
                                                                             + nbytes);
                        }
                        byte[] data = response.getData(1, nbytes);

                        /* Unpack the data into the model. */
                        model.unpack(data,
                                     address,
                                     nvalues,
                                     space,
                                     strictChecking,
                                     slaveId,
                                     false);
                    } catch (ModbusException e) {

                        exception = e;

                    }
                }
                informWaiter(waiter, exception); // success or failure
            }
        };

        /* Create, time, and handle the transaction. */
        ModbusTransaction transaction = client.createTransaction(slaveId,
                                                                 4,
                                                                 builder.getData(),
                                                                 responseHandler);
        transaction.setResponseTimeMonitor(responseTimer); // multi-response averaging
        client.handleTransaction(transaction);
    }

    /**
     * Perform a Modbus "Read Input Registers" operation and wait for it to finish. For the non-blocking version, see
     * {@link #readInputRegisters(int, int, ModbusWaiter)}.
     * 
     * @param address
     *            Address of the first value to be read.
     * @param nvalues
     *            Number of values to be read.
     * 
     * @throws ModbusException
     *             if slave ID has not been set to a non-broadcast value.
     */
    public void readInputRegisters(final int address, int nvalues) throws ModbusException, InterruptedException {

        Waiter waiter = new Waiter();
        readInputRegisters(address, nvalues, waiter);
        waiter.waitUntilFinished();
    }

    /**
     * Write the specified range of holding registers using Multiple Write. Obtain the values from the model.
     * 
     * @param address
     *            Address of the first item to be written.
     * @param nvalues
     *            Number of values to be written.
     * @param waiter
     *            Waiter to inform when complete.
     */
    public void writeMultipleRegisters(final int address, final int nvalues, final ModbusWaiter waiter)
            throws ModbusException,
            InterruptedException {

        // No broadcast check: a multiple register write may be sent to slave 0.
        checkWaiter(waiter);

        final AddressMap.Map space = model.getAddressMap().getHoldingRegisterMap();

        /* Make the final version of the value count and transformed address. */
        final int count = model.getCount(address, nvalues, space);
        final int addr = model.toHoldingRegister(address);

        /* Pack the data from the model. */
        byte[] data = model.pack(address, nvalues, space, true, slaveId, true);

        // The values are packed before the limits are checked, because the byte count depends on
        // the packed data.
        if (!allowLongMessages && data.length > 255) {
            Modbus.dataError("M105", "Invalid write count ("
                                                             + nvalues
                                                             + ") - byte count ("
                                                             + data.length
                                                             + ") would not fit in a byte");
        }
        // The request PDU is the function code, address, count and byte count (6 bytes) plus the
        // data. With maxPdu 253 that allows 247 data bytes, so the 246-byte limit below is the
        // tighter one.
        if (data.length + 6 > maxPdu) {
            Modbus.dataError("M106", "Invalid write count ("
                                                             + nvalues
                                                             + ") - request would exceed max PDU size ("
                                                             + maxPdu
                                                             + " bytes)");
        }

        // 246 bytes is the Modbus limit of 123 registers per write.
        if (enforceCountLimits && data.length > 246) {
            Modbus.dataError("M107", "Invalid write count ("
                                                             + nvalues
                                                             + ") - request would exceed count limit (123 * 2 bytes)");
        }
        if (count > 65535) {
            Modbus.dataError("M115", "Invalid write count ("
                                                             + count
                                                             + ") - will not fit in 16 bits");
        }

        /* Create the request message. */
        MessageBuilder builder = new MessageBuilder();
        builder.addInt(addr);
        builder.addInt(count);
        builder.addByte(data.length > 255
                                         ? 0
                                         : data.length); // 0 if field overflows
        builder.addData(data);

        /* Create the response handler. */
        ModbusResponseHandler responseHandler = new ModbusResponseHandler() {

            @Override
            public void handleResponse(final ModbusTransaction transaction) {

                ModbusException exception = transaction.getException();

                /* If strict checking, check the response. */
                if (exception == null) { // no exception in transaction

                    try {
                        ModbusMessage response = transaction.getResponse();

                        // The response echoes the starting address and register count, 4 bytes in
                        // all. Without strict checking, any response is accepted.
                        if (strictChecking) {

                            response.checkSize(4); // address + count

                            if (response.getInt(0) != addr) {
                                Modbus.dataError("M109", "Wrong address in response: "
                                                                                 + response.getInt(0)
                                                                                 + " instead of "
                                                                                 + addr);
                            }
                            if (response.getInt(2) != count) {
                                Modbus.dataError("M110", "Wrong count in response: "
                                                                                 + response.getInt(2)
                                                                                 + " instead of "
                                                                                 + count);
                            }
                        }
                    } catch (ModbusException e) {

                        exception = e;

                    }
                }
                informWaiter(waiter, exception); // success or failure
            }
        };

        /* Create, time, and handle the transaction. */
        ModbusTransaction transaction = client.createTransaction(slaveId,
                                                                 16,
                                                                 builder.getData(),
                                                                 responseHandler);
        transaction.setResponseTimeMonitor(responseTimer); // multi-response averaging
        client.handleTransaction(transaction);
    }

    /**
     * Write the specified range of values using Multiple Write. Obtain the values from the model.
     * 
     * @param address
     *            Address of the first item to be written.
     * @param nvalues
     *            Number of values to be written.
     */
    public void writeMultipleRegisters(final int address, final int nvalues) throws ModbusException, InterruptedException {

        Waiter waiter = new Waiter();
        writeMultipleRegisters(address, nvalues, waiter);
        waiter.waitUntilFinished();
    }

    /**
     * Write single holding register value into slave device.
     * 
     * @param address
     *            Data address argument.
     * @param waiter
     *            Waiter to inform when done.
     */
    public void writeSingleRegister(final int address, final ModbusWaiter waiter)
            throws ModbusException,
            InterruptedException {

        checkWaiter(waiter);

        final AddressMap.Map space = model.getAddressMap().getHoldingRegisterMap();

        /* Make the final version of the address and pack the data from the model. */
        final int addr = model.toHoldingRegister(address);
        // Only one value is packed. It must fit in one register, which write ensures when
        // singleWrite is set.
        byte[] data = model.pack(address, 1, space, true, slaveId, true);

        /* Create the request message. */
        MessageBuilder builder = new MessageBuilder();
        builder.addInt(addr);
        // Request: the register address followed directly by the packed value. Function code 6.
        builder.addData(data);

        /* Create the response handler. */
        ModbusResponseHandler responseHandler = new ModbusResponseHandler() {

            @Override
            public void handleResponse(final ModbusTransaction transaction) {

                ModbusException exception = transaction.getException();

                /* If strict checking, check the response. */
                if (exception == null) { // no exception in transaction

                    try {
                        ModbusMessage response = transaction.getResponse();

                        if (strictChecking) {

                            // Function 6 answers with an echo of the request, so the response must
                            // have the request's size and the same data.
                            response.checkSize(transaction.getRequest().size());

                            if (response.getInt(0) != addr) {
                                Modbus.dataError("M109", "Wrong address in response: "
                                                                                 + response.getInt(0)
                                                                                 + " instead of "
                                                                                 + addr);
                            }
                            if (!Arrays.equals(transaction.getRequest().getData(),
                                               response.getData())) {
                                Modbus.dataError("M111", "Wrong value in response");
                            }
                        }
                    } catch (ModbusException e) {

                        exception = e;

                    }
                }
                informWaiter(waiter, exception); // success or failure
            }
        };

        /* Create, time, and handle the transaction. */
        ModbusTransaction transaction = client.createTransaction(slaveId,
                                                                 6,
                                                                 builder.getData(),
                                                                 responseHandler);
        transaction.setResponseTimeMonitor(responseTimer); // multi-response averaging
        client.handleTransaction(transaction);
    }

    /**
     * Write single holding register value into slave device and wait for completion.
     * 
     * @param address
     *            Data address argument.
     */
    public void writeSingleRegister(final int address) throws ModbusException, InterruptedException {

        Waiter waiter = new Waiter();
        writeSingleRegister(address, waiter);
        waiter.waitUntilFinished();
    }

    /**
     * Mask write.
     * 
     * @param address
     *            Data address argument.
     * @param andMask
     *            Mask bits to be applied to current value in slave device.
     * @param orMask
     *            Mask bits to be applied to adjusted value in slave device.
     * @param waiter
     *            Waiter to inform when complete.
     */
    public void maskWriteRegister(final int address,
                                  final long andMask,
                                  final long orMask,
                                  final ModbusWaiter waiter)
            throws ModbusException,
            InterruptedException {

        // No broadcast check: a mask write may be sent to slave 0.
        checkWaiter(waiter);

        final int addr = model.toHoldingRegister(address);
        // valueSize is used as a byte count here. For 2, data is 4 bytes, with the AND mask in
        // bytes 0-1 and the OR mask in bytes 2-3.
        final int valueSize = model.getValueSize(address);

        /* Pack the data. */
        byte[] data = new byte[valueSize * 2];
        model.packValue(valueSize, andMask, data, 0, 0);
        model.packValue(valueSize, orMask, data, valueSize, 0);

        /* Create the request message. */
        MessageBuilder builder = new MessageBuilder();
        builder.addInt(addr);
        builder.addData(data);

        /* Create the response handler. */
        ModbusResponseHandler responseHandler = new ModbusResponseHandler() {

            @Override
            public void handleResponse(final ModbusTransaction transaction) {

                ModbusException exception = transaction.getException();

                /* If strict checking, check the response. */
                if (exception == null) { // no exception in transaction

                    try {
                        ModbusMessage response = transaction.getResponse();

                        if (strictChecking) {

                            // Function 22 answers with an echo of the address and both masks, so
                            // under strict checking the response must match the request exactly.
                            response.checkSize(transaction.getRequest().size());

                            if (response.getInt(0) != addr) {
                                Modbus.dataError("M109", "Wrong address in response: "
                                                                                 + response.getInt(0)
                                                                                 + " instead of "
                                                                                 + addr);
                            }
                            if (!Arrays.equals(transaction.getRequest().getData(),
                                               response.getData())) {
                                Modbus.dataError("M112", "Wrong masks in response");
                            }
                        }
                    } catch (ModbusException e) {

                        exception = e;

                    }
                }
                informWaiter(waiter, exception); // success or failure
            }
        };

        /* Create, time, and handle the transaction. */
        ModbusTransaction transaction = client.createTransaction(slaveId,
                                                                 22,
                                                                 builder.getData(),
                                                                 responseHandler);
        transaction.setResponseTimeMonitor(responseTimer); // multi-response averaging
        client.handleTransaction(transaction);
    }

    /**
     * Mask write.
     * 
     * @param address
     *            Data address argument.
     * @param andMask
     *            Mask bits to be applied to current value in slave device.
     * @param orMask
     *            Mask bits to be applied to adjusted value in slave device.
     */
    public void maskWriteRegister(final int address, final long andMask, final long orMask)
            throws ModbusException,
            InterruptedException {

        Waiter waiter = new Waiter();
        maskWriteRegister(address, andMask, orMask, waiter);
        waiter.waitUntilFinished();
    }

    /**
     * Perform a Modbus "Read Coils" operation.
     * 
     * @param address
     *            Address of the first coil to be read.
     * @param nbits
     *            Number of coils to be read (i.e. number of bits).
     * @param waiter
     *            Waiter to inform when complete.
     * 
     * @throws ModbusException
     *             if slave ID has not been set to a non-broadcast value.
     */
    public void readCoils(final int address, final int nbits, final ModbusWaiter waiter)
            throws ModbusException,
            InterruptedException {

        checkWaiter(waiter);
        cantBroadcast();

        final int coilValueSize = model.getCoilValueSize();
        // Coils pack 8 to a byte, rounded up: 10 coils need 2 bytes.
        final int nbytes = (nbits + 7) / 8;
        if (!allowLongMessages && nbytes > 255) {
            Modbus.dataError("M102", "Invalid read count ("
                                                             + nbits
                                                             + ") - response byte count ("
                                                             + nbytes
                                                             + ") would not fit in a byte");
        }
        // The response PDU is nbytes + 2. With maxPdu 253 that allows 251 bytes, or 2008 coils, so
        // the 2000-coil limit below is the tighter one.
        if (nbytes + 2 > maxPdu) {
            Modbus.dataError("M103", "Invalid read count ("
                                                             + nbits
                                                             + ") - response would exceed max PDU size ("
                                                             + maxPdu
                                                             + " bytes)");
        }
        // 2000 is the Modbus limit for coils per read.
        if (enforceCountLimits && nbits > 2000) {
            Modbus.dataError("M108", "Count ("
                                                             + nbits
                                                             + ") exceeds count limit (2000)");
        }
        if (nbits > 65535) {
            Modbus.dataError("M114", "Invalid read count ("
                                                             + nbits
                                                             + ") - will not fit in 16 bits");
        }

        final AddressMap.Map space = model.getAddressMap().getCoilMap();
        // bitsPerValue converts the coil count back into model values, rounded up. 20 coils with a
        // value size of 2 give bitsPerValue 16 and nvalues 2.
        final int bitsPerValue = (coilValueSize == 0
                                                    ? 1
                                                    : coilValueSize * 8);
        final int toCoil = model.toCoil(new ModelAddress(address, 0));
        final int nvalues = (nbits + bitsPerValue - 1) / bitsPerValue; // rounded up
        final int expectedBytes = (coilValueSize == 0
                                                     ? (nvalues + 7) / 8
                                                     : nvalues * coilValueSize);

        /* Create the request message. */
        MessageBuilder builder = new MessageBuilder();
        builder.addInt(toCoil);
        // The request count is in coils, not values. Function code 1.
        builder.addInt(nbits);

        /* Create the response handler. */
        ModbusResponseHandler responseHandler = new ModbusResponseHandler() {

            @Override
            public void handleResponse(final ModbusTransaction transaction) {

                ModbusException exception = transaction.getException();

                if (exception == null) {

                    try {
                        ModbusMessage response = transaction.getResponse();

                        // Checks the total size against the computed nbytes, not against the byte
                        // count field; that field is compared separately under strict checking.
                        checkSize(response, 1, nbytes);
                        if (strictChecking && response.getByte(0) != nbytes) {
                            Modbus.dataError("M101",
                                             "Wrong byte count in response: "
                                                     + response.getByte(0)
                                                     + " when expecting "
                                                     + nbytes);
                        }
                        // The raw bytes are then bit-reversed and byte-swapped, in the same order
                        // writeCoils uses, before being unpacked as nvalues model values.
                        byte[] data = response.getData(1, nbytes);

                        /* Optionally reverse the bit order. */
                        if (model.bitReverseCoils())
                            Bytes.reverseBits(data);

                        /* Optionally swap bytes. */
                        if (model.byteSwapCoils())
                            Bytes.byteSwap(data);

                        /* Unpack the data. */
                        model.unpack(data,
                                     address,
                                     nvalues,
                                     space,
                                     strictChecking,
                                     slaveId,
                                     false);
                    } catch (ModbusException e) {

                        exception = e;
                    }
                }
                informWaiter(waiter, exception); // success or failure
            }
        };

        /* Create, time, and handle the transaction. */
        ModbusTransaction transaction = client.createTransaction(slaveId,
                                                                 1,
                                                                 builder.getData(),
                                                                 responseHandler);
        transaction.setResponseTimeMonitor(responseTimer); // multi-response averaging
        client.handleTransaction(transaction);
    }

    /**
     * Perform a Modbus "Read Coils" operation and wait for it to finish. For the non-blocking version, see
     * {@link #readCoils(int, int, ModbusWaiter)}.
     * 
     * @param address
     *            Address of the first coil to be read.
     * @param nbits
     *            Number of coils to be read (i.e. number of bits).
     * 
     * @throws ModbusException
     *             if slave ID has not been set to a non-broadcast value.
     */
    public void readCoils(final int address, int nbits) throws ModbusException, InterruptedException {

        Waiter waiter = new Waiter();
        readCoils(address, nbits, waiter);
        waiter.waitUntilFinished();
    }

    /**
     * Perform a Modbus "Read Discrete Inputs" operation.
     * 
     * @param address
     *            Address of the first discrete input to be read.
     * @param nbits
     *            Number of discrete inputs to be read (i.e. number of bits).
     * @param waiter
     *            Waiter to inform when complete.
     * 
     * @throws ModbusException
     *             if slave ID has not been set to a non-broadcast value.
     */
    public void readDiscreteInputs(final int address, final int nbits, final ModbusWaiter waiter)
            throws ModbusException,
            InterruptedException {

        checkWaiter(waiter);
        cantBroadcast();

        final AddressMap.Map space = model.getAddressMap().getDiscreteInputMap();
        final int discreteInputValueSize = model.getDiscreteInputValueSize();
        // Same limits and response handling as readCoils, with function code 2 and the discrete
        // input settings for bit reversal and byte swapping.
        final int nbytes = (nbits + 7) / 8;
        if (!allowLongMessages && nbytes > 255) {
            Modbus.dataError("M102", "Invalid read count ("
                                                             + nbits
                                                             + ") - response byte count ("
                                                             + nbytes
                                                             + ") would not fit in a byte");
        }
        if (nbytes + 2 > maxPdu) {
            Modbus.dataError("M103", "Invalid read count ("
                                                             + nbits
                                                             + ") - response would exceed max PDU size ("
                                                             + maxPdu
                                                             + " bytes)");
        }
        if (enforceCountLimits && nbits > 2000) {
            Modbus.dataError("M108", "Count ("
                                                             + nbits
                                                             + ") exceeds count limit (2000)");
        }
        if (nbits > 65535) {
            Modbus.dataError("M114", "Invalid read count ("
                                                             + nbits
                                                             + ") - will not fit in 16 bits");
        }

        final int bitsPerValue = (discreteInputValueSize == 0
                                                             ? 1
                                                             : discreteInputValueSize * 8);
        final int toDiscreteInput = model.toDiscreteInput(new ModelAddress(address, 0));
        final int nvalues = (nbits + bitsPerValue - 1) / bitsPerValue; // rounded up
        final int expectedBytes = (discreteInputValueSize == 0
                                                                 ? (nvalues + 7) / 8
                                                                 : nvalues * discreteInputValueSize);

        /* Create the request message. */
        MessageBuilder builder = new MessageBuilder();
        builder.addInt(toDiscreteInput);
        builder.addInt(nbits);

        /* Create the response handler. */
        ModbusResponseHandler responseHandler = new ModbusResponseHandler() {

            @Override
            public void handleResponse(final ModbusTransaction transaction) {

                ModbusException exception = transaction.getException();

                if (exception == null) {

                    try {
                        ModbusMessage response = transaction.getResponse();

                        checkSize(response, 1, nbytes);
                        if (strictChecking && response.getByte(0) != nbytes) {
                            Modbus.dataError("M101",
                                             "Wrong byte count in response: "
                                                     + response.getByte(0)
                                                     + " when expecting "
                                                     + nbytes);
                        }
                        byte[] data = response.getData(1, nbytes);

                        /* Optionally reverse the bit order. */
                        if (model.bitReverseDiscreteInputs())
                            Bytes.reverseBits(data);

                        /* Optionally swap bytes. */
                        if (model.byteSwapDiscreteInputs())
                            Bytes.byteSwap(data);

                        /* Unpack the data. */
                        model.unpack(data,
                                     address,
                                     nvalues,
                                     space,
                                     strictChecking,
                                     slaveId,
                                     false);
                    } catch (ModbusException e) {

                        exception = e;
                    }
                }
                informWaiter(waiter, exception); // success or failure
            }
        };

        /* Create, time, and handle the transaction. */
        ModbusTransaction transaction = client.createTransaction(slaveId,
                                                                 2,
                                                                 builder.getData(),
                                                                 responseHandler);
        transaction.setResponseTimeMonitor(responseTimer); // multi-response averaging
        client.handleTransaction(transaction);
    }

    /**
     * Perform a Modbus "Read Discrete Inputs" operation and wait for it to finish. For the non-blocking version, see
     * {@link #readDiscreteInputs(int, int, ModbusWaiter)}.
     * 
     * @param address
     *            Address of the first discrete input to be read.
     * @param nbits
     *            Number of discrete inputs to be read (i.e. number of bits).
     * 
     * @throws ModbusException
     *             if slave ID has not been set to a non-broadcast value.
     */
    public void readDiscreteInputs(final int address, int nbits) throws ModbusException, InterruptedException {

        Waiter waiter = new Waiter();
        readDiscreteInputs(address, nbits, waiter);
        waiter.waitUntilFinished();
    }

    /**
     * Write to a number of coils. Obtain the values from the model.
     * 
     * @param address
     *            Address of the first coil to be written.
     * @param nbits
     *            Number of coils to be written (i.e. number of bits).
     * @param waiter
     *            Waiter to inform when complete.
     * 
     */
    public void writeCoils(final int address, final int nbits, final ModbusWaiter waiter)
            throws ModbusException,
            InterruptedException {

        checkWaiter(waiter);

        final AddressMap.Map space = model.getAddressMap().getCoilMap();
        final int coilValueSize = model.getCoilValueSize();
        // Data bytes needed for nbits coils, 8 to a byte, rounded up.
        final int nbytes = (nbits + 7) / 8;
        final int bitsPerValue = (coilValueSize == 0
                                                    ? 1
                                                    : coilValueSize * 8);
        final int addr = model.toCoil(new ModelAddress(address, 0));
        final int nvalues = (nbits + bitsPerValue - 1) / bitsPerValue; // rounded up
        final int expectedBytes = (coilValueSize == 0
                                                     ? (nvalues + 7) / 8
                                                     : nvalues * coilValueSize);

        /* Pack the data from the model. */
        byte[] data = model.pack(address, nvalues, space, true, slaveId, true);
        // Assertions run only when enabled. They state that the packed data must be exactly nbytes
        // long, which is also nvalues times the per-value size. For 16 coils with value size 1,
        // nvalues is 2 and all three lengths are 2.
        assert data.length == nbytes;
        assert data.length == expectedBytes;

        /* Check Modbus limits. */
        if (!allowLongMessages && nbytes > 255) {
            Modbus.dataError("M105", "Invalid write count ("
                                                             + nbits
                                                             + ") - byte count ("
                                                             + data.length
                                                             + ") would not fit in a byte");
        }
        // The request PDU is the function code, address, count and byte count (6 bytes) plus the
        // data. With maxPdu 253 that allows 247 bytes, or 1976 coils, so the 1968-coil limit (246
        // bytes) is the tighter one.
        if (nbytes + 6 > maxPdu) {
            Modbus.dataError("M106", "Invalid write count ("
                                                             + nbits
                                                             + ") - request would exceed max PDU size ("
                                                             + maxPdu
                                                             + " bytes)");
        }
        // 1968 is the Modbus limit for coils per write.
        if (enforceCountLimits && nbits > 1968) {
            Modbus.dataError("M108", "Count ("
                                                             + nbits
                                                             + ") exceeds count limit (1968)");
        }
        if (nbits > 65535) {
            Modbus.dataError("M115", "Invalid write count ("
                                                             + nbits
                                                             + ") - will not fit in 16 bits");
        }

        /* Optionally reverse the bit order. */
        if (model.bitReverseCoils())
            Bytes.reverseBits(data);

        /* Optionally swap bytes. */
        if (model.byteSwapCoils())
            Bytes.byteSwap(data);

        /* Create the request message. */
        MessageBuilder builder = new MessageBuilder();
        // Request: coil address, coil count, byte count and data. Function code 15. Bit reversal
        // and byte swapping were applied after the limit checks, in the same order readCoils uses
        // on received data.
        builder.addInt(addr);
        builder.addInt(nbits);
        builder.addByte(nbytes > 255
                                     ? 0
                                     : nbytes); // 0 if field overflows
        builder.addData(data);

        /* Create the response handler. */
        ModbusResponseHandler responseHandler = new ModbusResponseHandler() {

            @Override
            public void handleResponse(final ModbusTransaction transaction) {

                ModbusException exception = transaction.getException();

                /* If strict checking, check the response. */
                if (exception == null) { // no exception in transaction

                    try {
                        ModbusMessage response = transaction.getResponse();

                        if (strictChecking) {

                            // The response echoes the address and coil count. A length of 0 makes
                            // checkSize demand exactly 4 bytes normally, or at least 4 with long
                            // messages.
                            checkSize(response, 4, 0);

                            if (response.getInt(0) != addr) {
                                Modbus.dataError("M109", "Wrong address in response: "
                                                                                 + response.getInt(0)
                                                                                 + " instead of "
                                                                                 + addr);
                            }
                            if (response.getInt(2) != nbits) {
                                Modbus.dataError("M110", "Wrong count in response: "
                                                                                 + response.getInt(2)
                                                                                 + " instead of "
                                                                                 + nbits);
                            }
                        }

                    } catch (ModbusException e) {

                        exception = e;
                    }
                }
                informWaiter(waiter, exception); // success or failure
            }
        };

        /* Create, time, and handle the transaction. */
        ModbusTransaction transaction = client.createTransaction(slaveId,
                                                                 15,
                                                                 builder.getData(),
                                                                 responseHandler);
        transaction.setResponseTimeMonitor(responseTimer); // multi-response averaging
        client.handleTransaction(transaction);
    }

    /**
     * Write to a number of coils. Obtain the values from the model.
     * 
     * @param address
     *            Address of the first coil to be written.
     * @param nbits
     *            Number of coils to be written (i.e. number of bits).
     * 
     */
    public void writeCoils(final int address, final int nbits) throws ModbusException, InterruptedException {

        Waiter waiter = new Waiter();
        writeCoils(address, nbits, waiter);
        waiter.waitUntilFinished();
    }

    /**
     * Write a coil. Obtain the values from the model.
     * 
     * @param address
     *            Address of the coil to be written.
     * @param waiter
     *            Waiter to inform when complete.
     * 
     */
    public void writeCoil(final int address, final ModbusWaiter waiter) throws ModbusException, InterruptedException {

        checkWaiter(waiter);

        final AddressMap.Map space = model.getAddressMap().getCoilMap();
        final int coilValueSize = model.getCoilValueSize();
        final int bitsPerValue = (coilValueSize == 0
                                                    ? 1
                                                    : coilValueSize * 8);
        final int bytesPerValue = (coilValueSize == 0
                                                     ? 1
                                                     : coilValueSize);
        final int addr = model.toCoil(new ModelAddress(address, 0));

        /* Pack the data from the model. */
        byte[] data = model.pack(address, 1, space, true, slaveId, true);
        // One value packs to one byte for single-bit coils, or to coilValueSize bytes otherwise.
        // write only takes this path for single-bit values.
        assert data.length == bytesPerValue;

        /* Optionally reverse the bit order. */
        if (model.bitReverseCoils())
            Bytes.reverseBits(data);

        /* Optionally swap bytes. */
        if (model.byteSwapCoils())
            Bytes.byteSwap(data);

        // use the low bit as the coil state (ON = 0xFF00)
        final int value = ((data[0] & 0x01) != 0
                                                ? 0xFF00
                                                : 0);

        /* Create the request message. */
        MessageBuilder builder = new MessageBuilder();
        // Only the low bit of the first byte decides the coil state, taken after bit reversal and
        // byte swapping. ON is sent as 0xFF00 and OFF as 0x0000. Function code 5.
        builder.addInt(addr);
        builder.addInt(value);

        /* Create the response handler. */
        ModbusResponseHandler responseHandler = new ModbusResponseHandler() {

            @Override
            public void handleResponse(final ModbusTransaction transaction) {

                ModbusException exception = transaction.getException();

                /* If strict checking, check the response. */
                if (exception == null) { // no exception in transaction

                    try {
                        ModbusMessage response = transaction.getResponse();

                        if (strictChecking) {

                            // The response echoes the address and the value, 4 bytes in all. As in
                            // writeCoils, a length of 0 makes checkSize demand exactly 4 bytes, or
                            // at least 4 with long messages.
                            checkSize(response, 4, 0);

                            if (response.getInt(0) != addr) {
                                Modbus.dataError("M109", "Wrong address in response: "
                                                                                 + response.getInt(0)
                                                                                 + " instead of "
                                                                                 + addr);
                            }
                            if (response.getInt(2) != value) {
                                Modbus.dataError("M111", "Wrong value in response: "
                                                                                 + response.getInt(2)
                                                                                 + " instead of "
                                                                                 + value);
                            }
                        }

                    } catch (ModbusException e) {

                        exception = e;
                    }
                }
                informWaiter(waiter, exception); // success or failure
            }
        };

        /* Create, time, and handle the transaction. */
        ModbusTransaction transaction = client.createTransaction(slaveId,
                                                                 5,
                                                                 builder.getData(),
                                                                 responseHandler);
        transaction.setResponseTimeMonitor(responseTimer); // multi-response averaging
        client.handleTransaction(transaction);
    }

    /**
     * Write a coil. Obtain the values from the model.
     * 
     * @param address
     *            Address of the coil to be written.
     * 
     */
    public void writeCoil(final int address) throws ModbusException, InterruptedException {

        Waiter waiter = new Waiter();
        writeCoil(address, waiter);
        waiter.waitUntilFinished();
    }

    /**
     * Do a combined holding register read and holding register write in one Modbus transaction.
     * 
     * @param readAddress
     *            Read address.
     * @param readNValues
     *            Read count.
     * @param writeAddress
     *            Write address.
     * @param writeNValues
     *            Write count.
     * @param waiter
     *            Waiter to inform when complete.
     */
    public void readWriteRegisters(final int readAddress,
                                   final int readNValues,
                                   final int writeAddress,
                                   final int writeNValues,
                                   final ModbusWaiter waiter)
            throws ModbusException,
            InterruptedException {

        checkWaiter(waiter);
        cantBroadcast();

        final AddressMap.Map space = model.getAddressMap().getHoldingRegisterMap();

        /* Compute the read values. */
        final int count = model.getCount(readAddress, readNValues, space);
        final int toHoldingRegister = model.toHoldingRegister(readAddress);

        /* Compute the write values and pack the write data from the model. */
        final int writeCount = model.getCount(writeAddress, writeNValues, space);
        final int toWriteRegister = model.toHoldingRegister(writeAddress);
        // The write values are packed from the model before the request is sent, and the read
        // values are unpacked into the model afterwards. Where the two ranges overlap, the model
        // ends up holding the values read.
        byte[] wdata = model.pack(writeAddress, writeNValues, space, true, slaveId, true);

        if (!allowLongMessages && wdata.length > 255) {
            Modbus.dataError("M105", "Invalid write count ("
                                                             + writeNValues
                                                             + ") - request byte count ("
                                                             + wdata.length
                                                             + ") would not fit in a byte");
        }
        // The request PDU is the function code, read address, read count, write address, write
        // count and byte count (10 bytes) plus the write data. With maxPdu 253 that allows 243
        // data bytes, so the 242-byte limit below is the tighter one.
        if (wdata.length + 10 > maxPdu) {
            Modbus.dataError("M106", "Invalid write count ("
                                                             + writeNValues
                                                             + ") - request would exceed max PDU size ("
                                                             + maxPdu
                                                             + "bytes)");
        }
        // 242 bytes is the Modbus limit of 121 registers written by function 23.
        if (enforceCountLimits && wdata.length > 242) {
            Modbus.dataError("M107", "Invalid write count ("
                                                             + writeNValues
                                                             + ") - request would exceed count limit (121 * 2 bytes)");
        }

        if (writeCount > 65535) {
            Modbus.dataError("M115", "Invalid write count ("
                                                             + writeCount
                                                             + ") - will not fit in 16 bits");
        }

        // The read side is checked just as in readHoldingRegisters, since the response carries
        // only the read data.
        final int readBytes = model.getTotalBytes(readAddress, readNValues, space);
        if (!allowLongMessages && readBytes > 255) {
            Modbus.dataError("M102", "Invalid read count ("
                                                             + readNValues
                                                             + ") - response byte count ("
                                                             + readBytes
                                                             + ") would not fit in a byte");
        }
        if (readBytes + 2 > maxPdu) {
            Modbus.dataError("M103", "Invalid read count ("
                                                             + readNValues
                                                             + ") - response would exceed max PDU size ("
                                                             + maxPdu
                                                             + " bytes)");
        }

        if (enforceCountLimits && readBytes > 250) {
            Modbus.dataError("M104", "Invalid read count ("
                                                             + readNValues
                                                             + ") - request would exceed count limit (125 * 2 bytes)");
        }
        if (count > 65535) {
            Modbus.dataError("M114", "Invalid read count ("
                                                             + count
                                                             + ") - will not fit in 16 bits");
        }

        /* Create the request message. */
        MessageBuilder builder = new MessageBuilder();
        // The field order is fixed by function 23: the read address and count come before the
        // write address and count.
        builder.addInt(toHoldingRegister); // read address
        builder.addInt(count); // read count
        builder.addInt(toWriteRegister); // write address
        builder.addInt(writeCount); // write count
        builder.addByte(wdata.length > 255
                                         ? 0
                                         : wdata.length); // 0 if field
        // overflows
        builder.addData(wdata); // write data

        /* Create the response handler. */
        ModbusResponseHandler responseHandler = new ModbusResponseHandler() {

            /** Check the response and unpack its data into the model. */
            @Override
            public void handleResponse(final ModbusTransaction transaction) {

                ModbusException exception = transaction.getException();

                if (exception == null) { // no exception in transaction

                    try {
                        ModbusMessage response = transaction.getResponse();

                        // Response handling is that of readHoldingRegisters, with the data
                        // unpacked into the read range.
                        response.checkMinSize(1 + readBytes); // byte count + data
                        final int size = checkSize(response, 1, response.getByte(0)); // byte count wrong or too small
                        if (strictChecking && size != readBytes) {
                            Modbus.dataError("M101", "Wrong byte count in response: "
                                                                             + size
                                                                             + " when expecting "
                                                                             + readBytes);
                        }
                        byte[] data = response.getData(1, readBytes);

                        /* Unpack the data into the model. */
                        model.unpack(data,
                                     readAddress,
                                     readNValues,
                                     space,
                                     strictChecking,
                                     slaveId,
                                     false);
                    } catch (ModbusException e) {

                        exception = e;
                    }
                }
                informWaiter(waiter, exception); // success or failure
            }
        };

        /* Create, time, and handle the transaction. */
        ModbusTransaction transaction = client.createTransaction(slaveId,
                                                                 23,
                                                                 builder.getData(),
                                                                 responseHandler);
        transaction.setResponseTimeMonitor(responseTimer); // multi-response averaging
        client.handleTransaction(transaction);
    }

    /**
     * Do a combined holding register read and holding register write in one Modbus transaction, and wait for it to
     * finish. For the non-blocking version, see {@link #readWriteRegisters(int, int, int, int, ModbusWaiter)}.
     * 
     * @param readAddress
     *            Read address.
     * @param readNValues
     *            Read count.
     * @param writeAddress
     *            Write address.
     * @param writeNValues
     *            Write count.
     */
    public void readWriteRegisters(final int readAddress,
                                   final int readNValues,
                                   final int writeAddress,
                                   final int writeNValues)
            throws ModbusException,
            InterruptedException {

        Waiter waiter = new Waiter();
        readWriteRegisters(readAddress, readNValues, writeAddress, writeNValues, waiter);
        waiter.waitUntilFinished();
    }

    /**
     * Read file record and wait for it to finish.
     * 
     * @param groups
     *            File group objects.
     */
    public void readFileRecord(FileGroup... groups) throws ModbusException, InterruptedException {

        Waiter waiter = new Waiter();
        readFileRecord(waiter, groups);
        waiter.waitUntilFinished();
    }

    /**
     * Read file record.
     * 
     * @param waiter
     *            Waiter to inform when complete.
     * @param groups
     *            File group objects.
     */
    public void readFileRecord(final ModbusWaiter waiter, final FileGroup... groups)
            throws ModbusException,
            InterruptedException {

        checkWaiter(waiter);
        cantBroadcast();

        // filePacker starts as null and is only set by setModbusFilePacker, so that must be called
        // before any file record operation.
        int responseBytes = 0;

        /* Build the request message and compute the response byte count. */
        MessageBuilder builder = new MessageBuilder();
        // Placeholder for the request byte count. It is patched in at msgData[0] once every
        // sub-request has been added and the total length is known.
        builder.addByte(0); // allow for length byte
        // Each group adds a 7-byte sub-request: reference type 6, then file number, record address
        // and register count as 16-bit fields. An empty groups array leaves a one-byte request
        // with a byte count of 0.
        for (FileGroup group : groups) {

            /* Get and check register count. */
            final int count = filePacker.getCount(group.fileNum, group.address, group.nvalues);
            if (count > 65535) {
                Modbus.dataError("M114", "Invalid read count ("
                                                                 + count
                                                                 + ") - will not fit in 16 bits");
            }
            builder.addByte(6);
            builder.addInt(group.fileNum);
            builder.addInt(group.address);
            builder.addInt(count);

            // sub-response length and reference type bytes + data bytes
            responseBytes += 2 + filePacker.getTotalBytes(group.fileNum, group.address, group.nvalues);
        }
        // responseBytes predicts the response data length. Each sub-response is its length byte
        // and reference type byte plus the group's data, so two groups of 4 and 10 data bytes give
        // 2 + 4 + 2 + 10 = 18.
        final byte[] msgData = builder.getData();
        // The byte count excludes itself, so two groups make a 15-byte message with a byte count
        // of 14. Above 256 bytes the count cannot fit in one byte and 0 is sent instead. The cast
        // keeps the low 8 bits, so a count of 255 goes out as 0xFF.
        msgData[0] = (byte) (msgData.length > 256
                                                 ? 0
                                                 : msgData.length - 1); // byte
                                                                        // count

        if (!allowLongMessages && msgData.length > 256) {
            Modbus.dataError("M105", "Invalid request - byte count ("
                                                             + (msgData.length - 1)
                                                             + ") would not fit in a byte");
        }
        // The request PDU is the function code plus msgData, so with the default maxPdu of 253
        // msgData may be at most 252 bytes.
        if (msgData.length + 1 > maxPdu) {
            Modbus.dataError("M106", "Invalid request - would exceed max PDU size ("
                                                             + maxPdu
                                                             + " bytes)");
        }
        // Copied into a final local so the anonymous handler can capture it; responseBytes itself
        // is reassigned inside the loop.
        final int responseBytes1 = responseBytes;

        /* Create the response handler. */
        ModbusResponseHandler responseHandler = new ModbusResponseHandler() {

            /** Check the response and unpack each sub-response into the file packer. */
            @Override
            public void handleResponse(final ModbusTransaction transaction) {

                ModbusException exception = transaction.getException();

                if (exception == null) { // no exception in transaction

                    try {
                        ModbusMessage response = transaction.getResponse();

                        // All predicted sub-response bytes must be present before parsing starts.
                        // This holds in every mode, including when long messages are allowed.
                        response.checkMinSize(1 + responseBytes1); // byte count +
                                                                   // data
                        // byte count wrong or too small
                        final int size = checkSize(response, 1, response.getByte(0));
                        if (strictChecking && size != responseBytes1) {
                            Modbus.dataError("M101", "Wrong byte count in response: "
                                                                             + size
                                                                             + " when expecting "
                                                                             + responseBytes1);
                        }

                        /* Process each sub-response. */
                        int offset = 1;
                        // Sub-responses are read in the same order as the groups in the request.
                        // Their length and reference type are checked whether or not strict
                        // checking is on.
                        for (FileGroup group : groups) {
                            final int totalBytes = filePacker.getTotalBytes(group.fileNum,
                                                                            group.address,
                                                                            group.nvalues);

                            // The sub-response length byte counts the reference type byte as well
                            // as the data, hence totalBytes + 1.
                            final int subLength = response.getByte(offset);
                            if (subLength != totalBytes + 1)
                                Modbus.dataError("M117", "Wrong sub-response length: "
                                                                                 + subLength
                                                                                 + " instead of "
                                                                                 + totalBytes);

                            final int refType = response.getByte(offset + 1);
                            if (refType != 6) {
                                Modbus.dataError("M116", "Incorrect reference type: "
                                                                                 + refType
                                                                                 + "instead of 6");
                            }
                            byte[] data = response.getData(offset + 2, totalBytes);

                            /* Unpack the data. */
                            filePacker.unpack(data,
                                              group.fileNum,
                                              group.address,
                                              group.nvalues,
                                              strictChecking,
                                              slaveId,
                                              false);

                            // Step over the length byte, the reference type byte and the data to
                            // reach the next sub-response.
                            offset += 2 + totalBytes;
                        }

                        /* Additional bytes are probably an error. */
                        if (strictChecking && offset < size)
                            Modbus.dataError("M005", "Excess data in message: "
                                                                             + size
                                                                             + " bytes when expecting "
                                                                             + offset);
                    } catch (ModbusException e) {

                        exception = e;
                    }
                }
                informWaiter(waiter, exception); // success or failure
            }
        };

        /* Create, time, and pass on the transaction. */
        ModbusTransaction transaction = client.createTransaction(slaveId,
                                                                 20,
                                                                 msgData,
                                                                 responseHandler);
        transaction.setResponseTimeMonitor(responseTimer); // multi-response averaging
        client.handleTransaction(transaction);
    }

    /**
     * Write file record and wait for it to finish.
     * 
     * @param groups
     *            File group objects.
     */
    public void writeFileRecord(FileGroup... groups) throws ModbusException, InterruptedException {

        Waiter waiter = new Waiter();
        writeFileRecord(waiter, groups);
        waiter.waitUntilFinished();
    }

    /**
     * Write file record.
     * 
     * @param groups
     *            File group objects.
     * @param waiter
     *            Waiter to inform when complete.
     */
    public void writeFileRecord(final ModbusWaiter waiter, final FileGroup... groups)
            throws ModbusException,
            InterruptedException {

        checkWaiter(waiter);

        /* Build the request message. */
        MessageBuilder builder = new MessageBuilder();
        builder.addByte(0); // allow for length byte
        // Each sub-request carries reference type 6, file number, record address, register count
        // and the packed data, so its size grows with the data. There is no broadcast check here,
        // so a file write may be sent to slave 0.
        for (FileGroup group : groups) {

            /* Get and check register count. */
            final int count = filePacker.getCount(group.fileNum, group.address, group.nvalues);
            if (count > 65535) {
                Modbus.dataError("M115", "Invalid write count ("
                                                                 + count
                                                                 + ") - will not fit in 16 bits");
            }
            final byte[] data = filePacker.pack(group.fileNum,
                                                group.address,
                                                group.nvalues,
                                                true,
                                                slaveId,
                                                true);

            /* Assemble the message. */
            builder.addByte(6); // reference type
            builder.addInt(group.fileNum);
            builder.addInt(group.address);
            builder.addInt(count);
            builder.addData(data);
        }
        final byte[] msgData = builder.getData();
        // Same byte count rule as in readFileRecord: the message length minus the byte count
        // itself, or 0 when that will not fit in one byte.
        msgData[0] = (byte) (msgData.length > 256
                                                 ? 0
                                                 : msgData.length - 1); // byte
                                                                        // count

        if (!allowLongMessages && msgData.length > 256) {
            Modbus.dataError("M105", "Invalid request - byte count ("
                                                             + (msgData.length - 1)
                                                             + ") would not fit in a byte");
        }
        if (msgData.length + 1 > maxPdu) {
            Modbus.dataError("M106", "Invalid request - would exceed max PDU size ("
                                                             + maxPdu
                                                             + " bytes)");
        }

        /* Create the response handler. */
        ModbusResponseHandler responseHandler = new ModbusResponseHandler() {

            @Override
            public void handleResponse(final ModbusTransaction transaction) {

                ModbusException exception = transaction.getException();

                /* If strict checking, check the response (echo of request). */
                if (exception == null) { // no exception in transaction

                    try {
                        ModbusMessage response = transaction.getResponse();

                        if (strictChecking) {

                            // Function 21 answers with an echo of the request, so under strict
                            // checking the whole response data must equal the request data.
                            // Without strict checking, any response counts as success.
                            if (!Arrays.equals(transaction.getRequest().getData(),
                                               response.getData())) {
                                Modbus.dataError("M113", "Response is not echo of request");
                            }
                        }
                    } catch (ModbusException e) {

                        exception = e;
                    }
                }
                informWaiter(waiter, exception); // success or failure
            }
        };

        /* Create, time, and pass on the transaction. */
        ModbusTransaction transaction = client.createTransaction(slaveId,
                                                                 21,
                                                                 msgData,
                                                                 responseHandler);
        transaction.setResponseTimeMonitor(responseTimer); // multi-response averaging
        client.handleTransaction(transaction);
    }

    /**
     * Read FIFO Queue.
     * 
     * @param address
     *            FIFO register address.
     * @param waiter
     *            Waiter to inform when complete.
     */
    public void readFifoQueue(final int address, final ModbusWaiter waiter)
            throws ModbusException,
            InterruptedException {

        checkWaiter(waiter);
        cantBroadcast();

        final AddressMap.Map space = model.getAddressMap().getHoldingRegisterMap();
        final int toHoldingRegister = model.toHoldingRegister(address);

        /* Create the request message. */
        MessageBuilder builder = new MessageBuilder();
        // The request carries only the FIFO pointer address, and the slave decides how many values
        // come back. Function code 24.
        builder.addInt(toHoldingRegister);

        ModbusResponseHandler responseHandler = new ModbusResponseHandler() {

            /** Check the response and unpack the queue count and values into the model. */
            @Override
            public void handleResponse(final ModbusTransaction transaction) {

                ModbusException exception = transaction.getException();

                if (exception == null) { // no exception in transaction

                    try {
                        ModbusMessage response = transaction.getResponse();

                        // Four bytes must be present before getInt(0) is used: the two-byte byte
                        // count and the two-byte FIFO count.
                        response.checkMinSize(4); // byte count + queue count
                        // Unlike the other read responses, the FIFO response starts with a
                        // two-byte byte count, read here with getInt. It is followed by a two-byte
                        // FIFO count and then the queued values.
                        final int nbytes = response.getInt(0);
                        reporter.debug("readFifoQueue: nbytes " + nbytes);
                        if (strictChecking) {
                            // The byte count covers everything after itself, so the whole response
                            // is 2 + nbytes. With a FIFO count of 3 and one-register values,
                            // nbytes is 2 + 3 * 2 = 8 and the response is 10 bytes.
                            response.checkSize(2 + nbytes); // byte count + data
                        } else {
                            response.checkMinSize(2 + nbytes);
                        }
                        // The byte count must at least cover the FIFO count field. This test comes
                        // after the size check, so a message shorter than its own byte count is
                        // reported by the size check first.
                        if (nbytes < 2) {
                            Modbus.dataError("M121", "Byte count too small: "
                                                                             + nbytes
                                                                             + " when expecting at least 2");
                        }
                        // data starts with the FIFO count itself, so the count is unpacked into
                        // the model at address as an ordinary value, ahead of the queue values
                        // that follow it.
                        byte[] data = response.getData(2, nbytes);

                        /* Extract number of values. */
                        model.unpack(data,
                                     address,
                                     1,
                                     space,
                                     false,
                                     slaveId,
                                     false);
                        // The first unpack wrote only the FIFO count into the model at address,
                        // with strict checking off because data holds more than that one value.
                        // The count is read back here to learn how many values follow.
                        final long longValue = model.getLongValue(address);
                        // At most 31 queued values are accepted. The second unpack covers the
                        // count plus the queue values, so a count of 3 unpacks 4 values from
                        // address onward, rewriting the count slot with the same value.
                        reporter.debug("readFifoQueue: nvalues " + longValue);

                        /* Verify number of values. */
                        if (longValue > 31)
                            Modbus.dataError("M122", "Queue count exceeds 31: " + longValue);

                        /* Extract queue values. */
                        model.unpack(data,
                                     address,
                                     (int) longValue + 1,
                                     space,
                                     strictChecking,
                                     slaveId,
                                     false);
                    } catch (ModbusException e) {

                        exception = e;

                    }
                }
                informWaiter(waiter, exception); // success or failure
            }
        };

        /* Create, time, and handle the transaction. */
        ModbusTransaction transaction = client.createTransaction(slaveId,
                                                                 24,
                                                                 builder.getData(),
                                                                 responseHandler);
        transaction.setResponseTimeMonitor(responseTimer); // multi-response averaging
        client.handleTransaction(transaction);
    }

    /**
     * Read FIFO Queue and wait for it to finish. For the non-blocking version, see
     * {@link #readFifoQueue(int, ModbusWaiter)}.
     * 
     * @param address
     *            FIFO register address.
     */
    public void readFifoQueue(int address) throws ModbusException, InterruptedException {

        Waiter waiter = new Waiter();
        readFifoQueue(address, waiter);
        waiter.waitUntilFinished();
    }

} // end of class ModbusMaster
