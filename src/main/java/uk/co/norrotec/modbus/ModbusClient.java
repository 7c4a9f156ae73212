package uk.co.norrotec.modbus;

import java.io.EOFException;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import uk.co.norrotec.io.Connection;
import uk.co.norrotec.io.HEOFException;
import uk.co.norrotec.io.HIOException;
import uk.co.norrotec.io.RecoverableIOException;
import uk.co.norrotec.util.Exceptions;
import uk.co.norrotec.util.Metric;
import uk.co.norrotec.util.Reporter;
import uk.co.norrotec.util.WThread;

/**
 * Client that runs one reader thread and one writer thread per connection. A transaction moves
 * from readyQueue to waitList and then to finished or back for retry; lateList keeps finished ones
 * briefly to catch late responses. All three lists are guarded by listLock.
 */
public class ModbusClient implements ModbusTransactionHandler {
    /**
     * Reopen delays are in milliseconds. Each failed open doubles the delay, up to the maximum:
     * 500, 1000, 2000, … 32000, 60000.
     */
    private static final int MIN_REOPEN_DELAY = 500;

    private static final int MAX_REOPEN_DELAY = 60000;

    /**
     * Multiplier on maxAttempts × responseTimeout for how long a finished transaction stays on the
     * late list.
     */
    private static final long MAX_TIME_LATE = 10;

    private static final int MAX_SIZE_LATE = 100;

    /**
     * Multiplier on maxAttempts × responseTimeout for how long a transaction may sit in the ready
     * queue.
     */
    private static final double MAX_TIME_READY = 1.5;

    private static final int MAX_SIZE_READY = 100;

    private int maxActive = 10;

    private final Connection connection;

    private final PacketType packetType;

    private final Tracer tracer;

    private final boolean alwaysResponds;

    private final Reporter reporter;

    private int retries;

    /**
     * Nanoseconds. It is copied into each transaction at creation, so a change affects only later
     * transactions.
     */
    private long responseTimeout = 1_000_000_000;

    // idle timeout in seconds: 0 means no timeout
    private int idleTimeout = 0;

    /**
     * Shared by every ModbusClient instance and kept to 16 bits.
     */
    private static int transId = 0;

    private long lastOpenTime = 0;

    private long reopenDelay = MIN_REOPEN_DELAY;

    private final AtomicBoolean terminated;

    private final Thread readThread;

    private final Thread writeThread;

    private final LinkedList<ModbusTransaction> readyQueue;

    private final LinkedList<ModbusTransaction> waitList;

    private final LinkedList<ModbusTransaction> lateList;

    private final Object listLock;

    private final Object openLock;

    private final Object seizeLock;

    // indicates that a client thread has exclusive use of the client
    private boolean seized;

    // indicates that the read thread has use of the connection
    private boolean reading;

    // indicates that the write thread has use of the connection
    private boolean writing;

    /**
     * Creates a ModbusClient.
     *
     * @param connection
     *            the Connection to the slave device
     * @param packetType
     *            the protocol type being used
     * @param alwaysResponds
     *            whether slave always responds
     * @param tracer
     *            where to write messages to
     * @param reporter
     *            where to send diagnostics
     */
    public ModbusClient(Connection connection, PacketType packetType,
            boolean alwaysResponds, Tracer tracer, Reporter reporter) {
        if (reporter == null)
            throw new NullPointerException("reporter must not be null");
        this.connection = connection;
        this.packetType = packetType;
        this.alwaysResponds = alwaysResponds;
        this.tracer = tracer;
        this.reporter = reporter;
        this.retries = 3;
        this.terminated = new AtomicBoolean(false);
        readyQueue = new LinkedList<ModbusTransaction>();
        waitList = new LinkedList<ModbusTransaction>();
        lateList = new LinkedList<ModbusTransaction>();
        listLock = new Object();
        openLock = new Object();
        seizeLock = new Object();
        seized = false;
        reading = false;
        writing = false;
        readThread = WThread.create(connection.getName() + " reader",
                reporter, new ReadServer());
        readThread.start();
        writeThread = WThread.create(connection.getName() + " writer",
                reporter, new WriteServer());
        writeThread.start();
    }

    private class ReadServer implements Runnable {
        @Override
        public void run() {
            assert reporter.debug("Read thread '%s' starting",
                    connection.getName());
            while (!terminated.get() && !Thread.interrupted()) {
                try {
                    // Runs the timeout checks on every pass. The result, at most 200 ms, bounds
                    // the receive timeout, so the checks run at least that often.
                    long timeout = checkForTimeouts();
                    assert !Thread.holdsLock(openLock);
                    synchronized (openLock) {
                        if (!connection.isOpen()) {
                            // The read thread never opens the connection. It waits until
                            // checkOpen, called for a send or a seize, opens it and notifies.
                            openLock.wait(200);
                            continue;
                        }
                        if (idleTimeout != 0) {
                            long timeLastRead = connection.getTimeLastRead();
                            // Whole seconds, truncated; 2.9 s counts as 2. Assumes getTimeLastRead
                            // is on the System.nanoTime scale.
                            int idleSeconds = (int) ((System.nanoTime()
                                    - timeLastRead) / 1_000_000_000);
                            if (idleSeconds >= idleTimeout) {
                                assert reporter.debug(
                                        "Connection %s idle for %d seconds",
                                        connection.getName(), idleSeconds);
                                // After an idle close the connection stays closed until the next
                                // send or seize reopens it.
                                connection.close();
                                continue;
                            }
                        }
                    }
                    ModbusMessage response;
                    try {
                        startRead();
                        response = receiveResponse(timeout);
                    } finally {
                        // Always clears the reading flag, so that a pending seizeConnection is not
                        // blocked forever.
                        finishRead();
                    }
                    if (response != null)
                        handleResponse(response);
                } catch (InterruptedException e) {
                    break;
                }
            }
            assert reporter.debug("Read thread '%s' stopping",
                    connection.getName());
        }
    };

    /**
     * Caller must hold listLock.
     */
    private boolean canWrite() {
        assert Thread.holdsLock(listLock);
        if (readyQueue.isEmpty())
            return false;
        // a protocol without transaction ids can only handle one transaction
        // at a time
        if (!packetType.hasTransactionIds() && !waitList.isEmpty())
            return false;
        // Applies to every protocol, and after the check above a protocol without transaction ids
        // is held to one.
        if (waitList.size() >= maxActive)
            return false;
        return true;
    }

    private class WriteServer implements Runnable {
        @Override
        public void run() {
            assert reporter.debug("Write thread '%s' starting",
                    connection.getName());
            while (!terminated.get() && !Thread.interrupted()) {
                try {
                    ModbusTransaction transaction;
                    assert !Thread.holdsLock(listLock);
                    synchronized (listLock) {
                        // There is no notification when the wait list shrinks, so the 200 ms poll
                        // is what lets the writer continue after responses or failures.
                        if (!canWrite()) {
                            listLock.wait(200);
                            continue;
                        }
                        // Between removal here and being added to the wait list in sendRequest,
                        // the transaction is on no list.
                        transaction = readyQueue.removeFirst();
                        assert reporter.debug(
                                "WriteThread process %d %s age %s",
                                transaction.getId(), transaction.getState(),
                                Metric.formatNanoTime(transaction.getAge()));
                    }
                    try {
                        startWrite();
                        sendRequest(transaction);
                    } catch (InterruptedException e) {
                        // Only a transaction not yet on the wait list; shutdown closes the others.
                        if (transaction.isReady() || transaction.isToBeRetried())
                            setClosed(transaction);
                        throw e;
                    } finally {
                        finishWrite();
                    }
                } catch (InterruptedException e) {
                    break;
                }
            }
            assert reporter.debug("Write thread '%s' stopping",
                    connection.getName());
        }
    };

    /**
     * Creates a ModbusTransaction for a given protocol data unit.
     *
     * @param slaveId
     *            the slave id for the transaction
     * @param functionCode
     *            the function code
     * @param data
     *            the protocol data
     * @param responseHandler
     *            the object to invoke when a response is received
     * @return the new transaction
     */
    public synchronized ModbusTransaction createTransaction(int slaveId,
            int functionCode, byte[] data,
            ModbusResponseHandler responseHandler) throws ModbusException {
        if (terminated.get())
            throw new ModbusException(new HEOFException("I100",
                    "Connection " + connection.getName() + " closed"));
        // Wraps after 0xFFFF: 65535 + 1 gives 0.
        int id;
        synchronized (ModbusClient.class) {
            transId = (transId + 1) & 0xFFFF;
            id = transId;
        }
        ModbusMessage request = new ModbusMessage(true, slaveId, functionCode,
                id, data, tracer);
        ModbusTransaction transaction = new ModbusTransaction(request,
                reporter, responseHandler);
        // Retries count attempts after the first; 3 retries give 4 attempts.
        transaction.setMaxAttempts(retries + 1);
        transaction.setResponseTimeout(responseTimeout);
        return transaction;
    }

    /**
     * Creates a ModbusTransaction without a response handler for a given
     * protocol data unit.
     *
     * @param slaveId
     *            the slave id for the transaction
     * @param functionCode
     *            the function code
     * @param data
     *            the protocol data
     * @return the new transaction
     */
    public ModbusTransaction createTransaction(int slaveId, int functionCode,
            byte[] data) throws ModbusException {
        return createTransaction(slaveId, functionCode, data, null);
    }

    /**
     * Blocks all threads that want to use the client and reserves exclusive use
     * of the Connection.
     * 
     * @throws InterruptedException
     *             if the thread is interrupted while waiting
     */
    public Connection seizeConnection() throws InterruptedException {
        // The order matters: first wait out any other seizer, then set seized so the reader and
        // writer start no new operation, then wait until both finish their current one.
        assert !Thread.holdsLock(seizeLock);
        synchronized (seizeLock) {
            while (seized)
                seizeLock.wait();
            seized = true;
            while (reading || writing)
                seizeLock.wait();
        }
        assert reporter.debug("Connection '%s' seized", connection.getName());
        // this will cause a closed connection to get reopened
        // but the caller is responsible for doing something useful with it
        try {
            // checkOpen may throw, for example within the reopen delay. The connection is returned
            // whether or not it is open.
            checkOpen();
        } catch (IOException e) {
            // return the unusable connection to the caller
        }
        return connection;
    }

    /**
     * Allows other threads to use the client after a call to seizeConnection.
     */
    public void releaseConnection() {
        // Must follow a seizeConnection by the same caller. notifyAll wakes the reader, the writer
        // and any other seizer.
        assert !Thread.holdsLock(seizeLock);
        synchronized (seizeLock) {
            assert seized;
            assert !reading;
            assert !writing;
            seized = false;
            seizeLock.notifyAll();
            assert reporter.debug("Connection '%s' released",
                    connection.getName());
        }
    }

    private void startRead() throws InterruptedException {
        assert !Thread.holdsLock(seizeLock);
        synchronized (seizeLock) {
            assert !reading;
            // wait while a client thread has seized the connection
            while (seized)
                seizeLock.wait();
            reading = true;
        }
    }

    private void finishRead() {
        assert !Thread.holdsLock(seizeLock);
        synchronized (seizeLock) {
            assert reading;
            reading = false;
            // Wakes a seizer waiting for the read to finish.
            seizeLock.notifyAll();
        }
    }

    private void startWrite() throws InterruptedException {
        assert !Thread.holdsLock(seizeLock);
        synchronized (seizeLock) {
            assert !writing;
            // wait while a client thread has seized the connection
            while (seized)
                seizeLock.wait();
            writing = true;
        }
    }

    private void finishWrite() {
        assert !Thread.holdsLock(seizeLock);
        synchronized (seizeLock) {
            assert writing;
            writing = false;
            seizeLock.notifyAll();
        }
    }

    public Tracer getTracer() {
        return tracer;
    }

    public Reporter getReporter() {
        return reporter;
    }

    /**
     * Sets the time to wait for a response from a slave.
     *
     * @param responseTimeout
     *            the timeout in nanoseconds
     */
    public void setResponseTimeout(long responseTimeout) {
        this.responseTimeout = responseTimeout;
    }

    /**
     * Sets the number of times to retry a transaction.
     *
     * @param retries
     *            the number of retries
     */
    public void setRetries(int retries) {
        // Ignored after shutdown.
        if (terminated.get())
            return;
        if (retries < 0)
            throw new IllegalArgumentException("'retries' cannot be negative");
        assert !Thread.holdsLock(listLock);
        synchronized (listLock) {
            this.retries = retries;
        }
    }

    /**
     * Sets the number of Modbus transactions that can be outstanding with a
     * particular slave device. <code>maxActive</code> cannot be less than one.
     * If maxActive is less that the number of transactions on the wait list it
     * will have no immediate effect - no transactions will be removed from the
     * wait list. Protocols without transaction ids are limited to one
     * transaction on the wait list. A higher value only takes effect if the
     * ModbusClient was created for a protocol with transaction ids.
     *
     * @param maxActive
     *            the number of Modbus transactions
     */
    public void setMaxActive(int maxActive) {
        if (terminated.get())
            return;
        if (maxActive < 1)
            throw new IllegalArgumentException("setMaxActive: " + maxActive);
        assert !Thread.holdsLock(listLock);
        synchronized (listLock) {
            this.maxActive = maxActive;
        }
    }

    /**
     * Sets the idle timout for closing inactive connections. A value of 0
     * (default) results in no timeout - the connection will not be closed by
     * inactivity.
     *
     * @param idleTimeout
     *            the timeout in seconds after which a connection will be closed
     *            if no messages have been received. A value of 0 means no
     *            timeout.
     */
    public void setIdleTimeout(int idleTimeout) {
        this.idleTimeout = idleTimeout;
    }

    /**
     * Stops the ModbusClient by interrupting its threads and closing the
     * Connection.
     */
    public void shutdown() {
        // Only the first call does the shutdown. Interrupting ends the thread loops, both at their
        // checks and from within waits.
        if (terminated.getAndSet(true))
            return;
        readThread.interrupt();
        writeThread.interrupt();
        assert !Thread.holdsLock(openLock);
        synchronized (openLock) {
            if (connection.isOpen())
                connection.close();
        }
        List<ModbusTransaction> pending = new LinkedList<ModbusTransaction>();
        synchronized (listLock) {
            pending.addAll(readyQueue);
            pending.addAll(waitList);
            readyQueue.clear();
            waitList.clear();
        }
        for (ModbusTransaction transaction : pending)
            setClosed(transaction);
    }

    private void setClosed(ModbusTransaction transaction) {
        // setException takes only an active transaction.
        if (!transaction.isActive())
            transaction.setActive();
        transaction.setException(new ModbusException(new HEOFException("I100",
                "Connection " + connection.getName() + " closed")));
    }

    /**
     * Makes sure the connection is open so that data can be read/written.
     */
    private void checkOpen() throws IOException {
        assert !Thread.holdsLock(openLock);
        synchronized (openLock) {
            if (connection.isOpen())
                return;
            long now = System.currentTimeMillis();
            // Within the reopen delay no open is attempted and the call fails at once. After two
            // failed opens, for example, a further attempt must wait 2000 ms.
            if (now < lastOpenTime + reopenDelay) {
                throw new IOException(
                        "Connection '" + connection.getName() + "' not open");
            }
            lastOpenTime = now;
            // Clears earlier diagnostics before each open attempt.
            reporter.clear();
            try {
                connection.open();
                reopenDelay = MIN_REOPEN_DELAY;
                // Wakes the read thread, which waits on openLock while the connection is closed.
                openLock.notifyAll();
            } catch (IOException e) {
                String helpId = (e instanceof HIOException)
                        ? ((HIOException) e).getHelpId() : null;
                reporter.error(helpId, "%s", Exceptions.getMessage(e));
                reopenDelay *= 2;
                if (reopenDelay > MAX_REOPEN_DELAY)
                    reopenDelay = MAX_REOPEN_DELAY;
                throw e;
            }
        }
    }

    /**
     * Sets an I/O exception into a transaction that cannot be processed.
     *
     * @param transaction
     *            the transaction
     * @param exception
     *            the exception
     */
    private void setException(ModbusTransaction transaction,
            IOException exception) {
        assert !Thread.holdsLock(listLock);
        synchronized (listLock) {
            // A transaction already taken off the wait list, by checkForTimeouts, a response or
            // shutdown, has been requeued or finished there, so it is left alone here.
            if (!waitList.remove(transaction))
                return;
            assert reporter.debug("waitList.remove %d %s age %s",
                    transaction.getId(), transaction.getState(),
                    Metric.formatNanoTime(transaction.getAge()));
        }
        assert reporter.debug("setException %d: %s", transaction.getId(),
                exception.getMessage());
        transaction.setException(new ModbusException(exception));
        assert transaction.isFinished() : transaction.getState();
    }

    /**
     * Sends a request message to a slave device. The transaction is added to
     * the wait list first. If the connection cannot be opened or the send
     * fails, the transaction is set exceptional. If the send fails with an
     * end of file, the connection is checked and the send is tried once more.
     * If the transaction is a broadcast and the slave does not always respond,
     * the transaction is removed from the wait list and set as responded.
     * Otherwise the time of the request is recorded.
     *
     * @param transaction
     *            the transaction containing the request message
     * @throws InterruptedException
     *             if the thread gets interrupted
     */
    private void sendRequest(final ModbusTransaction transaction)
            throws InterruptedException {
        assert reporter.debug("sendRequest %d %s age %s", transaction.getId(),
                transaction.getState(),
                Metric.formatNanoTime(transaction.getAge()));
        if (!transaction.isReady() && !transaction.isToBeRetried())
            throw new IllegalStateException(
                    "Transaction not ready: " + transaction.getState());
        boolean closed = false;
        assert !Thread.holdsLock(listLock);
        synchronized (listLock) {
            // Added to the wait list before sending, so that a response arriving straight after
            // the send can be matched rather than traced as unexpected.
            transaction.setActive();
            // a transaction may have been retried several times
            transaction.clearTimeRequest();
            assert reporter.debug("addToWaitList %d %s age %s",
                    transaction.getId(), transaction.getState(),
                    Metric.formatNanoTime(transaction.getAge()));
            if (terminated.get())
                closed = true;
            else
                waitList.add(transaction);
        }
        if (closed) {
            setClosed(transaction);
            return;
        }
        try {
            checkOpen();
        } catch (IOException e) {
            setException(transaction, e);
            return;
        }
        if (!packetType.hasTransactionIds())
            connection.flush();
        // The transaction may already have been finished by another thread while the connection
        // was being opened.
        if (transaction.isFinished())
            return;
        ModbusMessage request = transaction.getRequest();
        try {
            packetType.send(connection, request);
        } catch (EOFException e) {
            try {
                checkOpen();
                packetType.send(connection, request);
            } catch (IOException e1) {
                // give up on this transaction. One way or another it's toast
                setException(transaction, e1);
                return;
            }
        } catch (IOException e) {
            setException(transaction, e);
            return;
        }
        // a broadcast gets no response unless the slave always responds
        boolean complete = false;
        assert !Thread.holdsLock(listLock);
        synchronized (listLock) {
            // A response or a timeout may already have finished the transaction during the send.
            if (transaction.isFinished())
                return;
            // Slave id 0 is a broadcast. Unless the slave always responds, it completes with no
            // response and is never timed.
            if (!alwaysResponds
                    && transaction.getRequest().getSlaveId() == 0) { // broadcast
                assert reporter.debug("waitList.remove %d %s age %s",
                        transaction.getId(), transaction.getState(),
                        Metric.formatNanoTime(transaction.getAge()));
                complete = waitList.remove(transaction);
            }
        }
        if (complete) {
            transaction.setResponse();
            assert transaction.isFinished() : transaction.getState();
        } else {
            connection.drain();
            // Starts the response timer for this attempt. Until then checkForTimeouts measures age
            // from the cleared request time.
            transaction.setTimeRequest();
        }
    }

    /**
     * Adds a transaction to the list of late transactions. If there are more
     * than MAX_SIZE_LATE transactions in the list already, an old one is
     * removed.
     *
     * @param transaction
     *            the transaction to add to the list of late transactions
     */
    private void addToLateList(ModbusTransaction transaction) {
        assert !Thread.holdsLock(listLock);
        assert reporter.debug("addToLateList %d %s, %d entries, age %s",
                transaction.getId(), transaction.getState(), lateList.size(),
                Metric.formatNanoTime(transaction.getAge()));
        assert transaction.isFinished() : transaction.getState();
        synchronized (listLock) {
            lateList.add(transaction);
            // Caps the late list at 100 entries. A response to a dropped entry will be traced as
            // unexpected.
            if (lateList.size() > MAX_SIZE_LATE) {
                // some responses will never be received
                ModbusTransaction oldTran = lateList.removeFirst();
                assert reporter.debug("lateList.remove %d %s age %s",
                        oldTran.getId(), oldTran.getState(),
                        Metric.formatNanoTime(oldTran.getAge()));
            }
        }
    }

    /**
     * Adds a transaction to the list of transactions waiting to be sent. If
     * there are more than MAX_SIZE_READY transactions in the list already, an
     * old one is removed and timed out.
     *
     * @param transaction
     *            the transaction to add to the readyQueue
     */
    private void addToReadyQueue(ModbusTransaction transaction) {
        assert !Thread.holdsLock(listLock);
        assert reporter.debug("addToReadyQueue %d %s age %s",
                transaction.getId(), transaction.getState(),
                Metric.formatNanoTime(transaction.getAge()));
        assert transaction.isReady() || transaction.isToBeRetried() : transaction
                .getState();
        ModbusTransaction oldTran = null;
        boolean closed;
        synchronized (listLock) {
            closed = terminated.get();
            if (!closed)
                readyQueue.add(transaction);
            // Caps the ready queue at 100 entries. The oldest is timed out without retry, outside
            // the lock, since setTimedOut requires listLock not to be held.
            if (readyQueue.size() > MAX_SIZE_READY) {
                oldTran = readyQueue.removeFirst();
            }
            // Wakes the write thread waiting in its loop.
            listLock.notifyAll();
        }
        if (closed)
            setClosed(transaction);
        if (oldTran != null) {
            assert reporter.debug("readyQueue.remove %d %s age %s",
                    oldTran.getId(), oldTran.getState(),
                    Metric.formatNanoTime(oldTran.getAge()));
            setTimedOut(oldTran, false);
        }
    }

    /**
     * Finds and removes the transaction in a list that matches a response, and
     * passes the response to it.
     *
     * @param response
     *            the response message
     * @param list
     *            the list of transactions to search
     *
     * @return the transaction that matches the response or null
     */
    private ModbusTransaction handleResponse(ModbusMessage response,
            List<ModbusTransaction> list) {
        assert !Thread.holdsLock(listLock);
        ModbusTransaction transaction = null;
        synchronized (listLock) {
            for (Iterator<ModbusTransaction> iterator = list.iterator(); iterator
                    .hasNext();) {
                transaction = iterator.next();
                // Ready transactions have not been sent and cannot match. A to-be-retried
                // transaction in the ready queue can still take a response to an earlier attempt.
                if (transaction.isReady()
                        || !transaction.doesMatchResponse(response)) {
                    transaction = null;
                    continue;
                }
                assert reporter.debug("ReadServer.handleResponse %d %s age %s",
                        transaction.getId(), transaction.getState(),
                        Metric.formatNanoTime(transaction.getAge()));
                iterator.remove();
                break;
            }
        }
        if (transaction != null) {
            transaction.setResponse(response);
            assert transaction.isFinished() || transaction.isToBeRetried() : transaction
                    .getState();
            // A to-be-retried transaction goes back on the ready queue. A finished one that needed
            // more than one attempt goes on the late list, so that a response to one of its other
            // attempts is traced as late rather than unexpected.
            if (transaction.isToBeRetried()) {
                addToReadyQueue(transaction);
            } else if (transaction.getAttemptsMade() > 1) {
                addToLateList(transaction);
            }
        }
        return transaction;
    }

    /**
     * Handles a response message from a slave device. The response is matched
     * against the transactions on the waitList, then the readyQueue, then the
     * lateList. A late or unexpected response is traced as discarded.
     *
     * @param response
     *            the response message
     */
    private void handleResponse(ModbusMessage response) {
        assert reporter.debug("ReadServer.handleResponse");
        // Matching order: wait list, then ready queue, then late list.
        if (handleResponse(response, waitList) != null)
            return;
        if (handleResponse(response, readyQueue) != null)
            return;
        // it could be a response to an old transaction that has since timed out
        ModbusTransaction transaction = handleResponse(response, lateList);
        if (transaction != null) {
            ModbusMessage.traceDiscard(tracer, "C006", "Late response: "
                    + "response time "
                    + Metric.formatNanoTime(transaction.getResponseTime()));
        } else {
            ModbusMessage.traceDiscard(tracer, "C005", "Unexpected");
        }
    }

    /**
     * Waits for a response from the slave device. I/O errors are reported to
     * the user, but not to the caller.
     *
     * @param timeout
     *            the timeout in nanoseconds for reading a response
     * @return the response or null if there was an I/O error or a timeout
     */
    private ModbusMessage receiveResponse(long timeout)
            throws InterruptedException {
        try {
            // Nanoseconds to milliseconds; 200_000_000 becomes 200.
            packetType.setTimeout((int) (timeout / 1_000_000));
            return packetType.receiveResponse(connection, tracer, null);
        } catch (InterruptedIOException e) {
            // thread interrupted - let loop deal with it
        } catch (RecoverableIOException e) {
            // transient condition - let loop deal with it
        } catch (HEOFException e) {
            // let loop detect closed connection
        } catch (HIOException e) {
            reporter.error(e.getHelpId(), "%s", Exceptions.getMessage(e));
        } catch (IOException e) {
            reporter.error(null, "%s", Exceptions.getMessage(e));
        }
        return null;
    }

    /**
     * Sets the timedOut flag in a transaction and moves it to the right queue:
     * ready, to retry, or late.
     *
     * @param transaction
     *            the transaction
     * @param allowRetry
     *            whether the transaction may be retried
     */
    private void setTimedOut(ModbusTransaction transaction, boolean allowRetry) {
        assert !Thread.holdsLock(listLock);
        assert transaction.isActive() || transaction.isReady()
                || transaction.isToBeRetried() : transaction.getState();
        // With allowRetry false the transaction always ends finished and goes to the late list.
        transaction.setTimedOut(allowRetry);
        assert transaction.isFinished()
                || allowRetry && transaction.isToBeRetried() : transaction
                        .getState();
        if (transaction.isToBeRetried()) {
            // give it another try
            addToReadyQueue(transaction);
        } else {
            addToLateList(transaction);
        }
    }

    /**
     * Checks transactions in the queues for timeouts. Timed-out transactions
     * are removed from the wait list and the ready queue and are retried or
     * moved to the late list. Old transactions are purged from the late list.
     *
     * @return the shortest response timeout of the transactions still waiting
     *         for a response, at most 200 milliseconds, in nanoseconds
     */
    private long checkForTimeouts() {
        // Nanoseconds; 200 ms is the most the reader waits between checks.
        long waitTime = 200_000_000;
        // lock the list while searching, but release the lock before
        // handling a timed-out transaction
        while (true) {
            ModbusTransaction oldestTran;
            assert !Thread.holdsLock(listLock);
            synchronized (listLock) {
                oldestTran = null;
                for (Iterator<ModbusTransaction> iterator = waitList
                        .iterator(); iterator.hasNext();) {
                    oldestTran = iterator.next();
                    assert oldestTran.isActive() : oldestTran.getState();
                    long time = oldestTran.getResponseTimeout();
                    long age = oldestTran.getAgeRequest();
                    if (age <= time) {
                        // track the shortest response timeout
                        if (time < waitTime)
                            waitTime = time;
                        oldestTran = null;
                        continue;
                    }
                    assert reporter.debug(
                            "waitList timeout %d %s age %s timeout %s",
                            oldestTran.getId(), oldestTran.getState(),
                            Metric.formatNanoTime(age),
                            Metric.formatNanoTime(time));
                    iterator.remove();
                    break;
                }
            }
            if (oldestTran != null) {
                setTimedOut(oldestTran, true);
                continue;
            }
            ModbusTransaction readyTran;
            assert !Thread.holdsLock(listLock);
            synchronized (listLock) {
                readyTran = null;
                for (Iterator<ModbusTransaction> iterator = readyQueue
                        .iterator(); iterator.hasNext();) {
                    readyTran = iterator.next();
                    assert readyTran.isReady() || readyTran.isToBeRetried() : readyTran
                            .getState();
                    // A queued transaction that has not been sent in time is given up without
                    // retry. With 4 attempts and a 1 s response timeout, it times out after 1.5 ×
                    // 4 × 1 s = 6 s.
                    long time = (long) (MAX_TIME_READY
                            * readyTran.getMaxAttempts()
                            * readyTran.getResponseTimeout());
                    long age = readyTran.getAge();
                    if (age <= time) {
                        readyTran = null;
                        continue;
                    }
                    assert reporter.debug(
                            "readyQueue timeout %d %s age %s timeout %s",
                            readyTran.getId(), readyTran.getState(),
                            Metric.formatNanoTime(age),
                            Metric.formatNanoTime(time));
                    iterator.remove();
                    break;
                }
            }
            if (readyTran == null)
                break;
            setTimedOut(readyTran, false);
        }
        assert !Thread.holdsLock(listLock);
        synchronized (listLock) {
            for (Iterator<ModbusTransaction> iterator = lateList
                    .iterator(); iterator.hasNext();) {
                ModbusTransaction transaction = iterator.next();
                // purge items in the list that are old enough that the
                // response is never likely to arrive
                assert transaction.isFinished() : transaction.getState();
                // Late entries are purged by age. With 4 attempts and a 1 s response timeout, an
                // entry is kept for 10 × 4 × 1 s = 40 s.
                long time = MAX_TIME_LATE * transaction.getMaxAttempts()
                        * transaction.getResponseTimeout();
                long age = transaction.getAge();
                if (age > time) {
                    assert reporter.debug(
                            "lateList timeout %d %s age %s timeout %s",
                            transaction.getId(), transaction.getState(),
                            Metric.formatNanoTime(age),
                            Metric.formatNanoTime(time));
                    iterator.remove();
                }
            }
        }
        return waitTime;
    }

    @Override
    public void handleTransaction(ModbusTransaction transaction)
            throws InterruptedException {
        // After shutdown the transaction is finished with an exception at once instead of being
        // queued.
        if (terminated.get()) {
            transaction.setException(new ModbusException(new HEOFException(
                    "I100", "Connection " + connection.getName() + " closed")));
            return;
        }
        if (!transaction.isNew())
            throw new IllegalStateException(
                    "Transaction not new: " + transaction.getState());
        assert !Thread.holdsLock(listLock);
        // Marked ready first, as addToReadyQueue requires.
        transaction.setReady();
        addToReadyQueue(transaction);
        // Without a handler the caller blocks until the transaction finishes. With one, the call
        // returns at once.
        if (!transaction.hasResponseHandler())
            transaction.waitUntilFinished();
    }
}
