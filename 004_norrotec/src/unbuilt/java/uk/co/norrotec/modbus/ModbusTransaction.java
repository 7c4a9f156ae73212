package uk.co.norrotec.modbus;

import uk.co.norrotec.util.Metric;
import uk.co.norrotec.util.Reporter;

/**
 * A Modbus transaction: a request and, once available, its response. The
 * transaction is identified by the transId of its request.
 * <P>
 * A transaction starts in NEW state. Once the request has been sent, setActive
 * must be called.
 * <P>
 * When a timeout occurs and the transaction can be retried, it moves to
 * TO_BE_RETRIED state. To resend, the transaction returns to ACTIVE state.
 * <P>
 * When the maximum number of attempts has been made, setActive throws
 * IllegalStateException.
 */
public class ModbusTransaction {
    /**
     * Taken from the request's transId. doesMatchResponse compares replies against it.
     */
    private final int id;
    private final ModbusMessage request;
    private final ModbusResponseHandler responseHandler;
    private final Reporter reporter;
    private ResponseTimeMonitor responseTimeMonitor;
    private ModbusMessage response;
    private ModbusException exception;
    private long timeStart;
    private long timeRequest;
    private long timeResponse;
    /**
     * The default of 1 allows a single send with no retry.
     */
    private int maxAttempts;
    private int attemptsMade;
    private long responseTimeout;
    /**
     * Volatile so the state can be read without the lock, as the loop in waitUntilFinished does.
     */
    private volatile State state;

    public enum State {
        NEW, READY, TO_BE_RETRIED, ACTIVE, COMPLETED, FAILED, TIMED_OUT
    }

    public ModbusTransaction(ModbusMessage request, Reporter reporter,
            ModbusResponseHandler responseHandler) {
        if (reporter == null)
            throw new NullPointerException("reporter must not be null");
        this.id = request.getTransId();
        this.request = request;
        this.reporter = reporter;
        this.responseHandler = responseHandler;
        this.responseTimeMonitor = null;
        this.response = null;
        this.exception = null;
        this.timeStart = System.nanoTime();
        this.timeRequest = timeStart;
        this.timeResponse = 0;
        this.maxAttempts = 1;
        this.attemptsMade = 0;
        this.responseTimeout = 1000000000L; // 1s
        this.state = State.NEW;
    }

    public ModbusTransaction(ModbusMessage request, Reporter reporter) {
        this(request, reporter, null);
    }

    /**
     * Sets the response time monitor to be informed of response times.
     * 
     * @param responseTimeMonitor
     *            the monitor for the response time metric
     */
    public void setResponseTimeMonitor(ResponseTimeMonitor responseTimeMonitor) {
        this.responseTimeMonitor = responseTimeMonitor;
    }

    /**
     * A response time of 0 is not reported.
     */
    private void informResponseTimeMonitor() {
        if (responseTimeMonitor != null) {
            long responseTime = timeResponse - timeRequest;
            if (responseTime != 0) {
                reporter.debug("informResponseTimeMonitor " + id + " "
                        + Metric.formatNanoTime(responseTime));
                responseTimeMonitor.inform(responseTime);
            }
        }
    }

    public boolean hasResponseHandler() {
        return responseHandler != null;
    }

    public int getId() {
        return id;
    }

    public Reporter getReporter() {
        return reporter;
    }

    public State getState() {
        return state;
    }

    public boolean isFinished() {
        return state == State.COMPLETED || state == State.FAILED || state == State.TIMED_OUT;
    }

    public boolean isNew() {
        return state == State.NEW;
    }

    public boolean isReady() {
        return state == State.READY;
    }

    public boolean isToBeRetried() {
        return state == State.TO_BE_RETRIED;
    }

    public boolean isTimedOut() {
        return state == State.TIMED_OUT;
    }

    public boolean isActive() {
        return state == State.ACTIVE;
    }

    public boolean isCompleted() {
        return state == State.COMPLETED;
    }

    public boolean isFailed() {
        return state == State.FAILED;
    }

    public void setReady() {
        if (state != State.NEW)
            throw new IllegalStateException(state.toString());
        state = State.READY;
    }

    /**
     * With a handler, the callback runs on the thread that finished the transaction. Without one,
     * this wakes waitUntilFinished.
     */
    private void informWaiter() {
        if (responseHandler != null) {
            responseHandler.handleResponse(this);
        } else {
            synchronized (this) {
                notifyAll();
            }
        }
    }

    private void setCompleted() {
        assert state == State.ACTIVE || state == State.TO_BE_RETRIED : state;
        state = State.COMPLETED;
        exception = null;
        informWaiter();
    }

    /**
     * Call this to indicate that the request is being sent. Counts the
     * attempt made.
     * 
     * @throws IllegalStateException
     *             if the state is incompatible, or if max attempts would be
     *             exceeded.
     */
    public void setActive() {
        // Each call counts one send, and no send is allowed once attemptsMade reaches maxAttempts.
        // With maxAttempts 3, the fourth call throws.
        if (state != State.NEW && state != State.READY && state != State.TO_BE_RETRIED)
            throw new IllegalStateException(state.toString());
        if (attemptsMade >= maxAttempts)
            throw new IllegalStateException("attemptsMade " + attemptsMade + " >= maxAttempts "
                    + maxAttempts);
        state = State.ACTIVE;
        ++attemptsMade;
        reporter.debug("setActive " + id + " " + attemptsMade);
    }

    /**
     * Call this to indicate that a timeout has occurred. If the transaction can
     * be retried, then the state changes to TO_BE_RETRIED. Otherwise the state
     * changes to TIMED_OUT.
     * 
     * @param canRetry
     *            whether the transaction can be retried
     * @throws IllegalStateException
     *             if the state is incompatible
     */
    public void setTimedOut(boolean canRetry) {
        reporter.debug("setTimedOut " + id + " " + state);
        if (state != State.ACTIVE && state != State.READY && state != State.TO_BE_RETRIED)
            throw new IllegalStateException(state.toString());
        // When out of attempts, an exception-11 response is built unless one already exists:
        // function 0x03 gives 0x83 with data 0x0b. An exception or response that is already set,
        // such as a received exception 11, is kept.
        if (!canRetry || attemptsMade >= maxAttempts) {
            if (exception == null)
                exception = new ModbusException(11, "I120", "Timed out");
            if (response == null) {
                response = new ModbusMessage(false, request.getSlaveId(),
                        request.getFunctionCode() | 0x80, request.getTransId(),
                        new byte[] { 0x0b }); // exception code 11
                response.setException(exception);
            }
            state = State.TIMED_OUT;
            informWaiter();
        } else {
            state = State.TO_BE_RETRIED;
        }
    }

    /**
     * Call this after the request has been sent to wait for the response.
     * 
     * @throws InterruptedException
     *             if interrupted while waiting
     */
    public void waitUntilFinished() throws InterruptedException {
        // Only for use without a response handler, since with one informWaiter never notifies.
        if (responseHandler != null)
            throw new IllegalStateException(
                    "waitUntilFinished called when response handler supplied");
        synchronized (this) {
            reporter.debug("waitUntilFinished " + id + " " + state);
            // Loops on isFinished because wait can return spuriously.
            while (!isFinished()) {
                wait();
            }
            reporter.debug("waitUntilFinished " + id + " done");
        }
    }

    public ModbusMessage getRequest() {
        return request;
    }

    public ModbusMessage getResponse() {
        return response;
    }

    /**
     * A transId of 0 matches any transaction. The function code is masked with 127 so an exception
     * reply matches too: 0x83 & 127 is 0x03.
     */
    public boolean doesMatchResponse(ModbusMessage response) {
        if (state == State.NEW || state == State.READY)
            throw new IllegalStateException(state.toString());
        if (response.getSlaveId() != request.getSlaveId())
            return false;
        int transId = response.getTransId();
        if (transId != 0 && transId != id)
            return false;
        if ((response.getFunctionCode() & 127) != request.getFunctionCode())
            return false;
        return true;
    }

    /**
     * Call this to indicate that a response has been received to the request. It
     * is the caller's responsibility to ensure that the response has the right
     * function code, unit number and transId for this transaction.
     * <P>
     * If the response is an exception 11, it is handled as a timeout that may
     * be retried. Otherwise the transaction changes to COMPLETED or FAILED.
     * If the transaction has already finished, only the response time is
     * recorded.
     * 
     * @param response
     *            is the message received.
     * @throws IllegalStateException
     *             if the state is NEW or READY
     */
    public void setResponse(ModbusMessage response) {
        assert doesMatchResponse(response);
        if (state == State.NEW || state == State.READY) {
            throw new IllegalStateException(state.toString());
        }
        // The response time is recorded even for a late reply to a finished transaction, and
        // nothing else changes.
        setTimeResponse();
        informResponseTimeMonitor();
        if (isFinished())
            return;
        assert state == State.ACTIVE || state == State.TO_BE_RETRIED : state;
        // The stored copy carries the request's transId, so a reply with transId 0 takes this
        // transaction's id.
        this.response = new ModbusMessage(false, response.getSlaveId(),
                response.getFunctionCode(), request.getTransId(), response.getData());
        if (response.isError()) {
            exception = new ModbusException(response);
            this.response.setException(exception);
            // Exception 11 is retried while attempts remain, and otherwise ends as TIMED_OUT.
            if (exception.getErrorCode() == 11) {
                setTimedOut(true);
            } else {
                state = State.FAILED;
                informWaiter();
            }
        } else {
            setCompleted();
        }
        assert state == State.TIMED_OUT || state == State.TO_BE_RETRIED || state == State.FAILED
                || state == State.COMPLETED : state;
    }

    /**
     * Call this to indicate that a response has been received to the request.
     * 
     * @param data
     *            is the response data
     * @throws IllegalStateException
     *             if the state is not ACTIVE
     */
    public void setResponse(byte[] data) {
        if (state != State.ACTIVE)
            throw new IllegalStateException(state.toString());
        response = new ModbusMessage(false, request.getSlaveId(), request.getFunctionCode(),
                request.getTransId(), data);
        setTimeResponse();
        informResponseTimeMonitor();
        setCompleted();
    }

    /**
     * Call this to indicate that a good response has been received to a write
     * request. The response is built from the request data.
     * 
     * @throws IllegalStateException
     *             if the state is not ACTIVE
     * @throws IllegalArgumentException
     *             if this is not a write request
     */
    public void setResponse() {
        if (state != State.ACTIVE)
            throw new IllegalStateException(state.toString());
        MessageBuilder builder = new MessageBuilder();
        // Builds the normal echo reply. For these codes it echoes the whole request data; for
        // 0x0f/0x10 it echoes the two values at offsets 0 and 2.
        switch (request.getFunctionCode()) {
        case 0x05:
        case 0x06:
        case 0x08:
        case 0x16:
            builder.addData(request.getData());
            break;
        case 0x0f:
        case 0x10:
            builder.addInt(request.getInt(0));
            builder.addInt(request.getInt(2));
            break;
        default:
            throw new IllegalArgumentException("Must be a write request");
        }
        response = new ModbusMessage(false, request.getSlaveId(), request.getFunctionCode(),
                request.getTransId(), builder.getData());
        setTimeResponse();
        setCompleted();
    }

    /**
     * Call this to indicate the transaction cannot be completed. The response
     * consists of an exception response header containing the error code, and
     * the transaction changes to FAILED.
     * <P>
     * @param e the failure scenario and error code
     */
    public void setException(ModbusException e) {
        if (state != State.ACTIVE)
            throw new IllegalStateException(state.toString());
        exception = e;
        response = new ModbusMessage(false, request.getSlaveId(),
                request.getFunctionCode() | 0x80, request.getTransId(),
                new byte[] { (byte)e.getErrorCode() });
        response.setException(exception);
        setTimeResponse();
        state = State.FAILED;
        informWaiter();
    }

    /**
     * Call this to obtain details of the failure scenario and exception code.
     * <P>
     * @return the exception of the transaction, or null.
     */
    public ModbusException getException() {
        return exception;
    }

    /**
     * Also resets attemptsMade, so each call starts the attempt count again.
     */
    public void setMaxAttempts(int maxAttempts) {
        this.attemptsMade = 0;
        this.maxAttempts = maxAttempts;
    }

    public int getMaxAttempts() {
        return maxAttempts;
    }

    public int getAttemptsMade() {
        return attemptsMade;
    }

    /**
     * While cleared, getAgeRequest returns 0. A later response replaces the cleared time with the
     * start time.
     */
    public void clearTimeRequest() {
        timeRequest = 0;
        timeResponse = 0;
    }

    /**
     * Sets the request time to now and clears the response time.
     */
    public void setTimeRequest() {
        timeRequest = System.nanoTime();
        timeResponse = 0;
    }

    /**
     * Returns the age of the transaction.
     * 
     * @return the time since creation, in ns
     */
    public long getAge() {
        return System.nanoTime() - timeStart;
    }

    /**
     * Returns the age of the request.
     * <P>
     * @return 0 if the request time has been cleared, otherwise the time since
     *         the request time, in ns.
     */
    public long getAgeRequest() {
        return timeRequest == 0 ? 0 : System.nanoTime() - timeRequest;
    }

    /**
     * Updates the response time. If the request time had been cleared then it is
     * reinitialised with the starting time.
     */
    private void setTimeResponse() {
        timeResponse = System.nanoTime();
        // After clearTimeRequest, the response time is measured from creation.
        if (timeRequest == 0)
            timeRequest = timeStart;
    }

    /**
     * Returns the time between the request time and the response time.
     * 
     * @return 0 if no response time has been recorded, otherwise the
     *         response time in ns
     */
    public long getResponseTime() {
        return timeResponse == 0 ? 0 : timeResponse - timeRequest;
    }

    /**
     * Sets the response timeout.
     * <P>
     * @param responseTimeout the timeout, in ns
     */
    public void setResponseTimeout(long responseTimeout) {
        this.responseTimeout = responseTimeout;
    }

    /**
     * Returns the response timeout.
     * <P>
     * @return the timeout, in ns
     */
    public long getResponseTimeout() {
        return responseTimeout;
    }
}
