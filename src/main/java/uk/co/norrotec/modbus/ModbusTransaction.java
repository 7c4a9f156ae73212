package uk.co.norrotec.modbus;

import uk.co.norrotec.util.Metric;
import uk.co.norrotec.util.Reporter;

/**
 * Manage the exchange of a Modbus request and its response, including multiple
 * attempts. Another party (either a called-back object or a waiting thread) can
 * take some action when the response is ready, or in the case of failure.
 * <p>
 * A {@code FAILED} or {@code TIMED_OUT} object has an exception set, and an
 * exception response message. A {@code COMPLETED} object will have a response
 * message and no exception.
 * 
 * @see ModbusMessage
 * @see ModbusException
 */
public class ModbusTransaction {
    /**
     * NEW or READY becomes ACTIVE; ACTIVE may go to TO_BE_RETRIED and back while attempts remain.
     * COMPLETED, FAILED and TIMED_OUT are finished, and no method moves a transaction out of them.
     */
    public enum State {
        NEW, READY, TO_BE_RETRIED, ACTIVE, COMPLETED, FAILED, TIMED_OUT;
    }

    private final int id;

    private final ModbusMessage request;
    private final ModbusResponseHandler responseHandler;
    private final Reporter reporter;

    private ResponseTimeMonitor responseTimeMonitor;

    private ModbusMessage response;
    private ModbusException exception;

    private long timeStart;
    private long timeRequest;
    private boolean requestSent;
    private long timeResponse;

    private int maxAttempts;
    private int attemptsMade;
    private long responseTimeout;

    /**
     * Volatile so isFinished and getState see a change made on another thread without locking.
     */
    private volatile State state;

    /**
     * Create a transaction object, supplying a response handler that will run
     * when the transaction is finished.
     * 
     * @param request
     *            Modbus request message
     * @param reporter
     *            reporter
     * @param responseHandler
     *            response handler
     */
    public ModbusTransaction(ModbusMessage request, Reporter reporter,
        ModbusResponseHandler responseHandler) {
        if (reporter == null)
            throw new NullPointerException("reporter must not be null");
        // The request's transaction id, used by doesMatchResponse to match replies.
        id = request.getTransId();
        this.request = request;
        this.reporter = reporter;
        this.responseHandler = responseHandler;
        responseTimeMonitor = null;
        response = null;
        exception = null;
        timeStart = System.nanoTime();
        timeRequest = timeStart;
        requestSent = false;
        timeResponse = 0;
        // One attempt by default, so a timeout finishes the transaction unless setMaxAttempts
        // raises this.
        maxAttempts = 1;
        attemptsMade = 0;
        responseTimeout = 1000000000L;
        state = State.NEW;
    }

    /**
     * Create a transaction object when the response will be collected by the
     * requester.
     * 
     * @param request
     *            Modbus request message
     * @param reporter
     *            reporter
     */
    public ModbusTransaction(ModbusMessage request, Reporter reporter) {
        this(request, reporter, null);
    }

    /**
     * Set the object to be informed of the response time.
     * 
     * @param responseTimeMonitor
     *            response time monitor, or {@code null}
     */
    public void setResponseTimeMonitor(ResponseTimeMonitor responseTimeMonitor) {
        this.responseTimeMonitor = responseTimeMonitor;
    }

    private void informResponseTimeMonitor() {
        if (responseTimeMonitor != null) {
            long responseTime = timeResponse - timeRequest;

            /*
             * Zero response times are not reported.
             */
            if (responseTime != 0) {
                assert reporter.debug("informResponseTimeMonitor %d %s",
                    id, Metric.formatNanoTime(responseTime));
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
        return (state == State.COMPLETED)
            || (state == State.FAILED)
            || (state == State.TIMED_OUT);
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
     * Exactly one way is used: the callback when supplied, otherwise threads in waitUntilFinished
     * are woken. The callback runs on the thread that finished the transaction.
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
        /*
         * The response may arrive after the transaction has been marked for
         * retry.
         */
        assert (state == State.ACTIVE) ||
            (state == State.TO_BE_RETRIED) : state;

        state = State.COMPLETED;
        exception = null;
        informWaiter();
    }

    public void setActive() {
        if ((state != State.NEW)
            && (state != State.READY)
            && (state != State.TO_BE_RETRIED))
            throw new IllegalStateException(state.toString());
        // With maxAttempts 3, the fourth activation throws.
        if (attemptsMade >= maxAttempts)
            throw new IllegalStateException(
                "attemptsMade " + attemptsMade +
                " >= maxAttempts " + maxAttempts);
        state = State.ACTIVE;
        attemptsMade++;
        assert reporter.debug("setActive %d %d", id, attemptsMade);
    }

    public void setTimedOut(boolean retry) {
        assert reporter.debug("setTimedOut %d %s", id, state);

        if ((state != State.ACTIVE) && (state != State.READY) &&
            (state != State.TO_BE_RETRIED))
            throw new IllegalStateException(state.toString());
        // With attempts left the transaction waits to be activated again and nobody is told.
        // Otherwise it finishes as exception 11, keeping any exception and response already set,
        // as after an exception-11 reply.
        if (retry && (attemptsMade < maxAttempts)) {
            state = State.TO_BE_RETRIED;
        } else {
            if (exception == null)
                exception = new ModbusException(11, "I120", "Timed out");
            if (response == null) {
                // Exception reply: the function code with its high bit set (3 becomes 0x83) and
                // the single data byte 11.
                response = new ModbusMessage(false, request.getSlaveId(),
                    request.getFunctionCode() | 0x80, request.getTransId(),
                    new byte[] { 11 },
                    request.getTracer());
                response.setException(exception);
            }
            state = State.TIMED_OUT;
            informWaiter();
        }
    }

    /**
     * Wait for the transaction to finish, if not already. This method can
     * only be called when no response handler was supplied.
     * <p>
     * In the event of an exception response or timeout, there is still a
     * response object, holding the Modbus exception code. Use
     * {@link #getException} to discover whether an exception was involved.
     */
    public void waitUntilFinished() throws InterruptedException {
        if (responseHandler != null)
            throw new IllegalStateException(
                "waitUntilFinished called when response handler supplied");
        synchronized (this) {
            assert reporter.debug("waitUntilFinished %d %s", id, state);
            // Looped because wait can return before the state changes.
            while (!isFinished())
                wait();
            assert reporter.debug("waitUntilFinished %d done", id);
        }
    }

    public ModbusMessage getRequest() {
        return request;
    }

    public ModbusMessage getResponse() {
        return response;
    }

    public boolean doesMatchResponse(ModbusMessage message) {
        if ((state == State.NEW) || (state == State.READY))
            throw new IllegalStateException(state.toString());
        if (message.getSlaveId() != request.getSlaveId())
            return false;
        // A transaction id of 0 matches any transaction.
        int tid = message.getTransId();
        if ((tid != 0) && (tid != id))
            return false;
        // Masking with 0x7f lets an exception reply such as 0x83 match request function 3.
        if ((message.getFunctionCode() & 0x7f) != request.getFunctionCode())
            return false;
        return true;
    }
    
    public void setResponse(ModbusMessage message) {
        assert doesMatchResponse(message);

        if ((state == State.NEW) || (state == State.READY))
            throw new IllegalStateException(state.toString());
        // The response time is recorded even for a late reply to a finished transaction, which is
        // then ignored.
        setTimeResponse();
        informResponseTimeMonitor();
        if (isFinished())
            return;
        assert (state == State.ACTIVE) ||
            (state == State.TO_BE_RETRIED) : state;

        // Rebuilt with the request's transaction id, so a reply matched through id 0 still carries
        // the request's id.
        response = new ModbusMessage(false, message.getSlaveId(),
                                     message.getFunctionCode(), request.getTransId(), 
                                     message.getData(), message.getTracer());
        if (message.isError()) {
            exception = new ModbusException(message);
            response.setException(exception);
            // Exception 11 is treated as a timeout and retried while attempts remain.
            if (exception.getErrorCode() == 11)
                setTimedOut(true);
            else {
                state = State.FAILED;
                informWaiter();
            }
        } else
            setCompleted();
        assert (state == State.TIMED_OUT) || 
               (state == State.TO_BE_RETRIED) ||
               (state == State.FAILED) ||
               (state == State.COMPLETED) : state;
    }

    public void setResponse(byte[] data, Tracer.Tracing tracing) {
        if (state != State.ACTIVE)
            throw new IllegalStateException(state.toString());
        response = new ModbusMessage(false, request.getSlaveId(),
            request.getFunctionCode(), request.getTransId(), data,
            request.getTracer());
        response.setTracing(tracing);
        setTimeResponse();
        informResponseTimeMonitor();
        setCompleted();
    }

    public void setResponse() {

        /*
         * Build a normal response from the request data. Function codes not
         * listed get a response with empty data.
         */
        if (state != State.ACTIVE)
            throw new IllegalStateException(state.toString());
        MessageBuilder mb = new MessageBuilder();
        // Functions whose normal reply echoes the request: 5, 6, 8 and 22 return the whole request
        // data; 15 and 16 return the starting address and quantity, the values at offsets 0 and 2.
        switch (request.getFunctionCode()) {
        case 5:
        case 6:
        case 8:
        case 22:
            mb.addData(request.getData());
            break;
        case 15:
        case 16:
            mb.addInt(request.getInt(0));
            mb.addInt(request.getInt(2));
            break;
        default:
            break;
        }

        response = new ModbusMessage(false, request.getSlaveId(),
            request.getFunctionCode(), request.getTransId(),
            mb.getData(), request.getTracer());
        setTimeResponse();
        setCompleted();
    }

    public void setException(ModbusException exception) {
        if (state != State.ACTIVE)
            throw new IllegalStateException(state.toString());
        this.exception = exception;
        // The data is the single exception code byte.
        response = new ModbusMessage(false, request.getSlaveId(),
            request.getFunctionCode() | 0x80, request.getTransId(),
            new byte[] { (byte) exception.getErrorCode() },
            request.getTracer());
        response.setException(this.exception);
        setTimeResponse();
        state = State.FAILED;
        informWaiter();
    }
    
    public ModbusException getException() {
        return exception;
    }

    public void setMaxAttempts(int max) {
        // Resets the count, so a transaction gets a fresh set of attempts.
        attemptsMade = 0;
        maxAttempts = max;
    }
    
    public int getMaxAttempts() {
        return maxAttempts;
    }
    
    public int getAttemptsMade() {
        return attemptsMade;
    }

    public void clearTimeRequest() {
        timeRequest = 0;
        requestSent = false;
        timeResponse = 0;
    }

    public void setTimeRequest() {
        timeRequest = System.nanoTime();
        requestSent = true;
        timeResponse = 0;
    }

    public long getAge() {
        return System.nanoTime() - timeStart;
    }

    /**
     * Zero until a request send has been recorded.
     */
    public long getAgeRequest() {
        if (!requestSent)
            return 0;
        return System.nanoTime() - timeRequest;
    }

    private void setTimeResponse() {
        timeResponse = System.nanoTime();

        /*
         * If no request time was recorded, measure from the start of the
         * transaction.
         */
        if (!requestSent) {
            timeRequest = timeStart;
            requestSent = true;
        }
    }

    public long getResponseTime() {
        // Zero means no response time has been recorded yet.
        if (timeResponse == 0)
            return 0;
        return timeResponse - timeRequest;
    }

    public void setResponseTimeout(long timeout) {
        responseTimeout = timeout;
    }

    public long getResponseTimeout() {
        return responseTimeout;
    }
}
