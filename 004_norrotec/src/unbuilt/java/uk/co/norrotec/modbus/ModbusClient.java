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
 * A Modbus client.
 *
 * <p> The client contains two background threads: a reader and a writer.
 */

public class ModbusClient implements ModbusTransactionHandler {

/**
 * Delays between attempts to reopen the connection, in milliseconds. Each failed open doubles the
 * delay (500, 1000, 2000 and so on) until it reaches the 60000 cap. A successful open resets it to
 * 500.
 */
private static final int MIN_REOPEN_DELAY = 500;
private static final int MAX_REOPEN_DELAY = 60000;
/**
 * A late-list entry is purged once its age exceeds this factor times its maximum attempts times
 * its response timeout, e.g. 10 × 4 × 1 s = 40 s.
 */
private static final long MAX_TIME_LATE = 10;
private static final int MAX_SIZE_LATE = 100;
/**
 * A ready-queue entry is timed out once its age exceeds this factor times its maximum attempts
 * times its response timeout, e.g. 1.5 × 4 × 1 s = 6 s.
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
 * In nanoseconds, so the default is one second. It is copied into each transaction when the
 * transaction is created.
 */
private long responseTimeout = 1000000000L;
private int idleTimeout = 0;
/**
 * This is static, so IDs come from one sequence shared by every client in the process.
 */
private static int transId = 0;
private long lastOpenTime = 0;
private long reopenDelay = MIN_REOPEN_DELAY;
private final AtomicBoolean terminated;

// threads
private final Thread readThread;
private final Thread writeThread;

// list of requests waiting to be written
private final LinkedList<ModbusTransaction> readyQueue;

// list of requests that have been written and are awaiting a response
private final LinkedList<ModbusTransaction> waitList;

// list of requests that have been abandoned, sitting here awaiting a
// late response.
private final LinkedList<ModbusTransaction> lateList;

// lock to control access to the waitList and readyQueue
private final Object listLock;

// lock to control opening the connection
private final Object openLock;

// lock to control seizing the connection
private final Object seizeLock;
/**
 * Guarded by seizeLock. While seized is set, the reader and writer threads block before touching
 * the connection. The reading and writing flags record whether either thread is using the
 * connection right now.
 */
private boolean seized;
private boolean reading;
private boolean writing;

/**
 * Create a Modbus client.
 *
 * @param connection the connection to use
 * @param packetType the type of packet to use
 * @param tracer the tracer to use
 */

public ModbusClient(Connection connection, PacketType packetType,
                    boolean alwaysResponds, Tracer tracer,
                    Reporter reporter) {

    if (reporter == null)
        throw new NullPointerException("reporter must not be null");

    this.connection = connection;
    this.packetType = packetType;
    this.alwaysResponds = alwaysResponds;
    this.tracer = tracer;
    this.reporter = reporter;
    retries = 3;
    terminated = new AtomicBoolean(false);

    readyQueue = new LinkedList<ModbusTransaction>();
    waitList = new LinkedList<ModbusTransaction>();
    lateList = new LinkedList<ModbusTransaction>();
    listLock = new Object();
    openLock = new Object();
    seizeLock = new Object();
    seized = false;
    reading = false;
    writing = false;

    // Both threads start here, so the client is live as soon as the constructor returns.
    // shutdown() stops them.
    readThread = WThread.create(connection.getName() + " reader", reporter,
                                new ReadServer());
    readThread.start();

    writeThread = WThread.create(connection.getName() + " writer", reporter,
                                 new WriteServer());
    writeThread.start();
    }

/**
 * Receive loop. Each pass first times out overdue transactions, so retries and failures go ahead
 * even while the connection is closed. It then reads one response and matches it.
 */
private class ReadServer implements Runnable {

    public void run() {
        long receiveTimeout;
        ModbusMessage message;
        int idleSeconds;
        long timeLastRead;

        reporter.debug("Read thread '" + connection.getName() + "' starting");

        try {
            while (! terminated.get() && ! Thread.interrupted()) {

                // The result caps how long the receive below may block, so the timeout scan runs
                // again at least that often.
                receiveTimeout = checkForTimeouts();

                assert ! Thread.holdsLock(openLock);

                synchronized (openLock) {
                    if (! connection.isOpen()) {
                        // Woken by checkOpen when the writer opens the connection. The 200 ms
                        // limit also lets the loop check for termination.
                        openLock.wait(200);
                        continue;
                    }

                    if (idleTimeout != 0) {
                        timeLastRead = connection.getTimeLastRead();
                        // Integer division truncates, so 2.9 s of idle time counts as 2 seconds.
                        idleSeconds = (int)((System.nanoTime()
                                             - timeLastRead) / 1000000000);
                        if (idleSeconds >= idleTimeout) {
                            reporter.debug("Connection "
                                           + connection.getName()
                                           + " idle for "
                                           + idleSeconds + " seconds");
                            // Reopening is left to the next write. The next pass waits on openLock
                            // until that happens.
                            connection.close();
                            continue;
                            }
                        }
                    }

                // The reading flag must be cleared even if the receive throws, or seizeConnection
                // would wait forever.
                try {
                    startRead();
                    message = receiveResponse(receiveTimeout);
                    }
                finally {
                    finishRead();
                    }

                if (message != null)
                    handleResponse(message);
                }
            }
        catch (InterruptedException x) {
            }

        reporter.debug("Read thread '" + connection.getName() + "' stopping");
        }
    }

/**
 * Must be called holding listLock. Without transaction IDs, a response can only be paired with the
 * single outstanding request, so nothing more is sent until the wait list is empty. With IDs, up
 * to maxActive requests may be outstanding.
 */
private boolean canWrite() {
    assert Thread.holdsLock(listLock);

    if (readyQueue.isEmpty())
        return false;

    if (packetType.hasTransactionIds())
        ;
    else if (! waitList.isEmpty())
        return false;

    if (waitList.size() >= maxActive)
        return false;

    return true;
    }

/**
 * Send loop. The transaction is taken off the ready queue under listLock but sent outside it, so
 * the reader can match responses while a write blocks.
 */
private class WriteServer implements Runnable {

    public void run() {
        ModbusTransaction transaction;

        reporter.debug("Write thread '" + connection.getName()
                       + "' starting");

        try {
            while (! terminated.get() && ! Thread.interrupted()) {
                assert ! Thread.holdsLock(listLock);

                synchronized (listLock) {
                    if (! canWrite()) {
                        // addToReadyQueue wakes this wait. Space freed in the wait list is not
                        // signalled, so the 200 ms limit is what notices it.
                        listLock.wait(200);
                        continue;
                        }

                    transaction = readyQueue.removeFirst();

                    reporter.debug("WriteThread process "
                                   + transaction.getId()
                                   + " " + transaction.getState()
                                   + " age " +
                                   Metric.formatNanoTime(
                                       transaction.getAge()));

                    }

                // The finally block clears the writing flag whatever sendRequest throws, so a
                // pending seizure can proceed.
                try {
                    startWrite();
                    sendRequest(transaction);
                    }
                catch (InterruptedException x) {
                    // Only a transaction not yet on the wait list; shutdown closes the others.
                    if (transaction.isReady() || transaction.isToBeRetried())
                        setClosed(transaction);
                    throw x;
                    }
                finally {
                    finishWrite();
                    }
                }
            }
        catch (InterruptedException x) {
            }

        reporter.debug("Write thread '" + connection.getName()
                       + "' stopping");
        }
    }

/**
 * Create a transaction.
 * This is the first step in sending a request.
 *
 * @param slaveId the slave ID to talk to
 * @param function the Modbus function code
 * @param request the request data
 * @param handler the response handler
 *
 * @return the transaction
 *
 * @throws ModbusException if the client has been shut down
 */

public synchronized ModbusTransaction createTransaction(int slaveId,
                                                        int function,
                                                        byte[] request,
                                                        ModbusResponseHandler
                                                        handler)
                                                        throws
                                                        ModbusException {

    if (terminated.get()) {
        throw new ModbusException(new HEOFException(
                                       "I100", "Connection "
                                         + connection.getName()
                                         + " closed"));
        }

    // Wraps at 16 bits: after 65535 the next ID is 0.
    int id;
    synchronized (ModbusClient.class) {
        transId = (transId + 1) & 0xffff;
        id = transId;
        }
    ModbusMessage message = new ModbusMessage(true, slaveId,
                                              function, id, request);
    ModbusTransaction transaction = new ModbusTransaction(message, reporter,
                                                          handler);
    // Retries are counted beyond the first try, so 3 retries give 4 attempts. Both values are
    // copied now, so later setter calls leave this transaction alone.
    transaction.setMaxAttempts(retries + 1);
    transaction.setResponseTimeout(responseTimeout);

    return transaction;
    }

/**
 * Create a transaction.
 * This is the first step in sending a request.
 *
 * @param slaveId the slave ID to talk to
 * @param function the Modbus function code
 * @param request the request data
 *
 * @return the transaction
 *
 * @throws ModbusException if the client has been shut down
 */

public ModbusTransaction createTransaction(int slaveId, int function,
                                           byte[] request)
                                           throws ModbusException {

    return createTransaction(slaveId, function, request, null);
    }

/**
 * Seize the connection.
 * The connection is now only used by the calling thread.
 * This lasts until {@link #releaseConnection()} is called.
 *
 * @return the connection object
 *
 * @throws InterruptedException if the thread is interrupted
 *
 */

public Connection seizeConnection() throws InterruptedException {
    assert ! Thread.holdsLock(seizeLock);

    // seized is set before waiting on the in-progress flags, so no new read or write can start
    // while the current ones finish. A read in progress may block for up to its receive timeout.
    synchronized (seizeLock) {

        // wait for any competing seizures to be released
        while (seized)
            seizeLock.wait();

        // block any new reads and writes
        seized = true;

        // wait for reads and writes which are in progress to finish
        while (reading || writing)
            seizeLock.wait();
        }

    reporter.debug("Connection "
                   + connection.getName() + " seized");

    // ensure it is open
    try {
        // An open failure is ignored here, so the connection returned may still be closed. Each
        // seize must be paired with exactly one releaseConnection call.
        checkOpen();
        }
    catch (IOException x) {
        }

    return connection;
    }

/**
 * Release the connection.
 * The connection is now available for normal use.
 */

public void releaseConnection() {
    assert ! Thread.holdsLock(seizeLock);

    synchronized (seizeLock) {
        assert seized;
        assert ! reading;
        assert ! writing;

        seized = false;

        // Wakes competing seizers as well as the reader and writer blocked in startRead or
        // startWrite.
        seizeLock.notifyAll();

        reporter.debug("Connection "
                       + connection.getName() + " released");
        }
    }

/**
 * Must be paired with finishRead in a finally block. The notifyAll there lets a waiting seizure
 * see that reading has been cleared.
 */
private void startRead() throws InterruptedException {
    assert ! Thread.holdsLock(seizeLock);

    synchronized (seizeLock) {
        assert ! reading;

        // wait for any seizures to be released
        while (seized)
            seizeLock.wait();

        reading = true;
        }
    }

private void finishRead() {
    assert ! Thread.holdsLock(seizeLock);

    synchronized (seizeLock) {
        assert reading;

        reading = false;
        seizeLock.notifyAll();
        }
    }

/**
 * Must be paired with finishWrite in a finally block, for the same reason as startRead.
 */
private void startWrite() throws InterruptedException {
    assert ! Thread.holdsLock(seizeLock);

    synchronized (seizeLock) {
        assert ! writing;

        // wait for any seizures to be released
        while (seized)
            seizeLock.wait();

        writing = true;
        }
    }

private void finishWrite() {
    assert ! Thread.holdsLock(seizeLock);

    synchronized (seizeLock) {
        assert writing;

        writing = false;
        seizeLock.notifyAll();
        }
    }

/**
 * Get the tracer for this client.
 *
 * @return the tracer
 */

public Tracer getTracer() {
    return tracer;
    }

/**
 * Get the reporter for this client.
 *
 * @return the reporter
 */

public Reporter getReporter() {
    return reporter;
    }

/**
 * Set the response timeout for this client.
 *
 * <p> If several transactions are in progress, each transaction
 * has response timeout set when the transaction is created.
 *
 * <p> This method may be called at any time: changing the response
 * timeout does not affect existing transactions.
 *
 * @param timeout the timeout in nanoseconds
 */

public void setResponseTimeout(long timeout) {
    // In nanoseconds. receiveResponse converts the value to whole milliseconds, truncating any
    // fraction.
    responseTimeout = timeout;
    }

/**
 * Set the number of retries for this client.
 *
 * <p> Each transaction has its retry count set from the client
 * when the transaction is created.
 *
 * <p> This method may be called at any time: changing the retry
 * count does not affect existing transactions.
 *
 * @param retries the number of times to retry a transaction
 */

public void setRetries(int retries) {

    if (terminated.get())
        return;

    // Zero is allowed and means a single attempt.
    if (retries < 0)
        throw new IllegalArgumentException(
                       "'retries' cannot be negative");

    assert ! Thread.holdsLock(listLock);
    synchronized (listLock) {
        this.retries = retries;
        }
    }

/**
 * Set the maximum number of waiting requests.
 *
 * <p> No more than this number of requests will be sent until a
 * response arrives.
 *
 * @param maxActive the maximum number of active requests.
 */

public void setMaxActive(int maxActive) {

    if (terminated.get())
        return;

    // At least one request must be allowed outstanding, or the writer could never send.
    if (maxActive < 1)
        throw new IllegalArgumentException("setMaxActive: " + maxActive);

    assert ! Thread.holdsLock(listLock);
    synchronized (listLock) {
        this.maxActive = maxActive;
        }
    }

/**
 * Set the maximum idle time for the connection.
 *
 * @param seconds the maximum number of seconds between read operations.
 *                If a ModbusClient is idle for a period
 *                of time greater than this, the connection will be closed.
 *                A value of 0 means that the connection will never be
 *                closed due to inactivity.
 *                The default setting is 0.
 */

public void setIdleTimeout(int seconds) {
    // There is no range check. 0 disables the idle close, and the reader compares whole seconds
    // against this value.
    idleTimeout = seconds;
    }

/**
 * Shuts down the client.
 *
 * <p> This client must not be used after calling this method.
 */

public void shutdown() {

    // getAndSet makes repeated calls no-ops. The interrupts wake both threads from their waits so
    // they leave their loops.
    if (terminated.getAndSet(true))
        return;

    readThread.interrupt();
    writeThread.interrupt();

    assert ! Thread.holdsLock(openLock);
    synchronized (openLock) {
        if (connection.isOpen()) {
            connection.close();
            }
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
    if (! transaction.isActive())
        transaction.setActive();
    transaction.setException(new ModbusException(new HEOFException(
        "I100", "Connection " + connection.getName() + " closed")));
    }

private void checkOpen() throws IOException {
    long now;

    assert ! Thread.holdsLock(openLock);

    // Serialises opening with the reader's open check and with shutdown.
    synchronized (openLock) {
        if (connection.isOpen())
            return;

        // if enough time has elapsed since the last attempt to open
        // the connection, try again now
        now = System.currentTimeMillis();
        // Compares wall-clock milliseconds against reopenDelay. lastOpenTime is set before the
        // attempt, so a failed attempt also starts the delay.
        if (now >= lastOpenTime + reopenDelay) {
            lastOpenTime = now;

            reporter.clear();
            try {
                connection.open();
                reopenDelay = MIN_REOPEN_DELAY;
                // Wakes the reader, which waits on openLock while the connection is closed.
                openLock.notifyAll();
                }
            catch (IOException x) {
                String id;
                if (x instanceof HIOException)
                    id = ((HIOException)x).getHelpId();
                else
                    id = null;
                reporter.error(id, Exceptions.getMessage(x));

                // increase the reopen delay exponentially
                reopenDelay *= 2;
                if (reopenDelay > MAX_REOPEN_DELAY)
                    reopenDelay = MAX_REOPEN_DELAY;
                throw x;
                }
            }
        else {
            // Within the reopen delay no attempt is made. The caller fails its transaction with
            // this error instead.
            throw new IOException("Connection '" + connection.getName()
                                                 + "' not open");
            }
        }
    }

private void setException(ModbusTransaction transaction, IOException x) {
    assert ! Thread.holdsLock(listLock);

    synchronized (listLock) {
        // A transaction already taken off the wait list, by the timeout path, a reply or
        // shutdown, is left to that path.
        if (! waitList.remove(transaction))
            return;
        reporter.debug("waitList.remove "
                       + transaction.getId()
                       + " " + transaction.getState()
                       + " age " +
                       Metric.formatNanoTime(transaction.getAge()));
        }

    reporter.debug("setException " + transaction.getId() + ": "
                   + x.getMessage());

    transaction.setException(new ModbusException(x));

    assert transaction.isFinished() : transaction.getState();
    }

private
void sendRequest(ModbusTransaction transaction) throws InterruptedException {

    reporter.debug("sendRequest " + transaction.getId()
                   + " " + transaction.getState()
                   + " age " +
                       Metric.formatNanoTime(transaction.getAge()));

    // Only fresh transactions and those queued for retry may be sent.
    if (! transaction.isReady()
        && ! transaction.isToBeRetried())
        throw new IllegalStateException("Transaction not ready: "
                                            + transaction.getState());

    assert ! Thread.holdsLock(listLock);

    // The transaction joins the wait list before the connection is opened and the request sent.
    // This lets the reader time it out, and match a reply that arrives before this method returns.
    boolean closed;
    synchronized (listLock) {
        transaction.setActive();
        transaction.clearTimeRequest();
        reporter.debug("addToWaitList " + transaction.getId()
                       + " " + transaction.getState()
                       + " age " +
                           Metric.formatNanoTime(transaction.getAge()));
        closed = terminated.get();
        if (! closed)
            waitList.add(transaction);
        }

    if (closed) {
        setClosed(transaction);
        return;
        }

    try {
        checkOpen();
        }
    catch (IOException x) {
        setException(transaction, x);
        return;
        }

    if (! packetType.hasTransactionIds())
        connection.flush();

    // The reader may have timed the transaction out or finished it while the connection was being
    // opened.
    if (transaction.isFinished())
        return;

    ModbusMessage request = transaction.getRequest();

    try {
        packetType.send(connection, request, tracer);
        }
    catch (EOFException x) {
        // End-of-file on send means the connection was closed, so it is reopened and the request
        // resent once. If the reopen delay has not elapsed, checkOpen throws and the transaction
        // fails.
        try {
            checkOpen();
            packetType.send(connection, request, tracer);
            }
        catch (IOException y) {
            setException(transaction, y);
            return;
            }
        }
    catch (IOException x) {
        setException(transaction, x);
        return;
        }

    boolean expectReply = true;

    assert ! Thread.holdsLock(listLock);
    synchronized (listLock) {
        // Rechecked under the lock, because the reader may already have finished the transaction
        // during the send.
        if (transaction.isFinished())
            return;

        // requests to slave zero get no reply unless the slave
        // always responds
        if (! alwaysResponds
            && transaction.getRequest().getSlaveId() == 0) {
            reporter.debug("waitList.remove "
                           + transaction.getId()
                           + " " + transaction.getState()
                           + " age " +
                               Metric.formatNanoTime(transaction.getAge()));
            expectReply = ! waitList.remove(transaction);
            }
        }

    if (! expectReply) {
        // Completes a no-reply request at once instead of letting it wait for a timeout.
        transaction.setResponse();
        assert transaction.isFinished() : transaction.getState();
        return;
        }

    // The response timer starts only after drain returns, so time spent sending is not counted
    // against the response timeout.
    connection.drain();

    transaction.setTimeRequest();
    }

/**
 * Finished transactions are kept here so that a reply arriving after they gave up is recognised as
 * late rather than unexpected.
 */
private void addToLateList(ModbusTransaction transaction) {
    ModbusTransaction other;
    assert ! Thread.holdsLock(listLock);

    reporter.debug("addToLateList " + transaction.getId()
                   + " " + transaction.getState()
                   + ", " + lateList.size()
                   + " entries,"
                   + " age " +
                       Metric.formatNanoTime(transaction.getAge()));

    assert transaction.isFinished() : transaction.getState();

    synchronized (listLock) {
        // Capped at 100 entries. The oldest entry is dropped without any further handling.
        lateList.add(transaction);

         // ensure the late list doesn't grow too big
        if (lateList.size() > MAX_SIZE_LATE) {
            other = lateList.removeFirst();
            reporter.debug("lateList.remove "
                               + other.getId()
                               + " " + other.getState()
                               + " age " +
                                   Metric.formatNanoTime(other.getAge()));
            }
        }
    }

private void addToReadyQueue(ModbusTransaction transaction) {
    ModbusTransaction other = null;

    assert ! Thread.holdsLock(listLock);

    reporter.debug("addToReadyQueue " + transaction.getId()
                   + " " + transaction.getState()
                   + " age " +
                       Metric.formatNanoTime(transaction.getAge()));

    assert transaction.isReady() || transaction.isToBeRetried()
           : transaction.getState();

    boolean closed;
    synchronized (listLock) {
        // Capped at 100 entries. The oldest entry is dropped and timed out without retry.
        // notifyAll wakes the writer.
        closed = terminated.get();
        if (! closed)
            readyQueue.add(transaction);

         // ensure the ready queue doesn't grow too big
        if (readyQueue.size() > MAX_SIZE_READY)
            other = readyQueue.removeFirst();

        listLock.notifyAll();
        }

    if (closed)
        setClosed(transaction);

    // time out the transaction dropped from the queue
    if (other != null) {
        // setTimedOut runs after the lock is released because it calls back into the list methods,
        // which assert that listLock is not held.
        reporter.debug("readyQueue.remove "
                           + other.getId()
                           + " " + other.getState()
                           + " age " +
                               Metric.formatNanoTime(other.getAge()));
        setTimedOut(other, false);
        }
    }

/**
 * Removes and returns the first sent transaction in the list that matches the response, or returns
 * null. Must be called without listLock, because moving the transaction to the ready queue or late
 * list takes the lock again.
 */
private ModbusTransaction handleResponse(ModbusMessage response,
                                         List<ModbusTransaction> list) {

    assert ! Thread.holdsLock(listLock);
    ModbusTransaction transaction = null;

    synchronized (listLock) {
        Iterator<ModbusTransaction> iterator = list.iterator();
        while (iterator.hasNext()) {
            transaction = iterator.next();

            // ready transactions have not been sent, so they cannot
            // be matched by a response
            if (! transaction.isReady()
                && transaction.doesMatchResponse(response)) {

                reporter.debug("ReadServer.handleResponse "
                               + transaction.getId()
                               + " " + transaction.getState()
                               + " age " +
                                   Metric.formatNanoTime(
                                       transaction.getAge()));
                iterator.remove();
                break;
                }
            // Reset here so that null after the loop means no match. The break keeps the matched
            // transaction.
            transaction = null;
            }
        }

    if (transaction != null) {
        transaction.setResponse(response);
        assert transaction.isFinished()
               || transaction.isToBeRetried()
               : transaction.getState();

        // A transaction that finished after more than one attempt may still get replies to earlier
        // attempts, so it goes to the late list where those replies can be recognised.
        if (transaction.isToBeRetried())
            addToReadyQueue(transaction);
        else if (transaction.getAttemptsMade() > 1)
            addToLateList(transaction);
        }

    return transaction;
    }

private void handleResponse(ModbusMessage response) {
    ModbusTransaction transaction;

    reporter.debug("ReadServer.handleResponse");

    if (handleResponse(response, waitList) != null)
        return;
    // Transactions queued for retry have already been sent once, so a delayed reply to an earlier
    // attempt can still complete them here.
    if (handleResponse(response, readyQueue) != null)
        return;

    // A match here only removes the entry. The reply itself is traced as discarded.
    transaction = handleResponse(response, lateList);

    if (transaction != null) {
        ModbusMessage.traceDiscard(tracer, "C006",
                                   "Late response: "
                                   + "response time "
                                   + Metric.formatNanoTime(
                                       transaction.getResponseTime()));
        return;
        }

    ModbusMessage.traceDiscard(tracer, "C005", "Unexpected");
    }

private ModbusMessage receiveResponse(long timeout)
                                      throws InterruptedException {

    try {
        // Converts nanoseconds to milliseconds, e.g. 200000000 to 200.
        packetType.setTimeout((int)(timeout / 1000000));
        return packetType.receiveResponse(connection, tracer, null);
        }
    catch (InterruptedIOException x) {
        }
    catch (RecoverableIOException x) {
        }
    catch (HEOFException x) {
        }
    catch (HIOException x) {
        reporter.error(x.getHelpId(), Exceptions.getMessage(x));
        }
    catch (IOException x) {
        reporter.error(null, Exceptions.getMessage(x));
        }

    // Timeouts, recoverable errors and end-of-file return null quietly, while other I/O errors are
    // reported. Either way the read loop simply goes round again.
    return null;
    }

/**
 * forceRetry is true only for wait-list timeouts. Otherwise the transaction must finish, as the
 * assert below requires. A transaction to be retried goes back on the ready queue; anything else
 * goes to the late list.
 */
private void setTimedOut(ModbusTransaction transaction, boolean forceRetry) {
    assert ! Thread.holdsLock(listLock);
    assert transaction.isActive()
           || transaction.isReady()
           || transaction.isToBeRetried()
           : transaction.getState();

    transaction.setTimedOut(forceRetry);

    assert transaction.isFinished()
           || forceRetry && transaction.isToBeRetried()
           : transaction.getState();

    if (transaction.isToBeRetried())
        addToReadyQueue(transaction);
    else
        addToLateList(transaction);
    }

/**
 * Returns how long the next receive may block: 200 ms, or less if a waiting transaction has a
 * shorter response timeout.
 */
private long checkForTimeouts() {
    // In nanoseconds, i.e. 200 ms.
    long minimumTimeout = 200000000L;
    long timeout;
    long age;
    long now;
    ModbusTransaction transaction;

    now = System.nanoTime();

    // Each scan stops at the first expired entry and restarts after handling it, because
    // setTimedOut must run outside listLock and changes the lists being iterated.
    while (true) {
        transaction = null;

        assert ! Thread.holdsLock(listLock);

        synchronized (listLock) {
            Iterator<ModbusTransaction> iterator = waitList.iterator();
            while (iterator.hasNext()) {
                transaction = iterator.next();
                assert transaction.isActive() : transaction.getState();
                timeout = transaction.getResponseTimeout();
                // Wait-list entries expire on the time since their request was sent. Ready-queue
                // entries below expire on total age.
                age = transaction.getAgeRequest();
                if (age > timeout) {
                    reporter.debug("waitList timeout "
                                   + transaction.getId()
                                   + " " + transaction.getState()
                                   + " age "
                                   + Metric.formatNanoTime(age)
                                   + " timeout "
                                   + Metric.formatNanoTime(timeout));
                    iterator.remove();
                    break;
                    }
                transaction = null;
                if (timeout < minimumTimeout)
                    minimumTimeout = timeout;
                }
            }
        if (transaction != null) {
            setTimedOut(transaction, true);
            continue;
            }

        assert ! Thread.holdsLock(listLock);

        synchronized (listLock) {
            Iterator<ModbusTransaction> iterator = readyQueue.iterator();
            while (iterator.hasNext()) {
                transaction = iterator.next();
                assert transaction.isReady()
                       || transaction.isToBeRetried() : transaction.getState();
                timeout = (long)(MAX_TIME_READY
                                 * transaction.getMaxAttempts()
                                 * transaction.getResponseTimeout());
                age = transaction.getAge();
                if (age > timeout) {
                    reporter.debug("readyQueue timeout "
                                   + transaction.getId()
                                   + " " + transaction.getState()
                                   + " age "
                                   + Metric.formatNanoTime(age)
                                   + " timeout "
                                   + Metric.formatNanoTime(timeout));
                    iterator.remove();
                    break;
                    }
                transaction = null;
                }
            }

        if (transaction == null)
            break;
        setTimedOut(transaction, false);
        }

    assert ! Thread.holdsLock(listLock);
    synchronized (listLock) {
        Iterator<ModbusTransaction> iterator = lateList.iterator();

        while (iterator.hasNext()) {
            transaction = iterator.next();
            assert transaction.isFinished() : transaction.getState();
            // Purged entries need no further handling because they have already finished.
            timeout = (long)(MAX_TIME_LATE
                             * transaction.getMaxAttempts()
                             * transaction.getResponseTimeout());
            age = transaction.getAge();
            if (age > timeout) {
                reporter.debug("lateList timeout "
                               + transaction.getId()
                               + " " + transaction.getState()
                               + " age "
                               + Metric.formatNanoTime(age)
                               + " timeout "
                               + Metric.formatNanoTime(timeout));

                iterator.remove();
                }
            }
        }

    return minimumTimeout;
    }

/**
 * Handle a transaction.
 *
 * @param transaction the Modbus transaction to handle
 *
 * @throws InterruptedException if the thread is interrupted
 */

public void handleTransaction(ModbusTransaction transaction)
                              throws InterruptedException {

    // After shutdown, the failure is reported through the transaction's own exception rather than
    // by throwing.
    if (terminated.get()) {
        transaction.setException(new ModbusException(new HEOFException(
                                                         "I100",
                                                         "Connection "
                                                         + connection.getName()
                                                         + " closed")));
        return;
        }

    if (! transaction.isNew())
        throw new IllegalStateException("Transaction not new: "
                                            + transaction.getState());

    assert ! Thread.holdsLock(listLock);

    transaction.setReady();
    addToReadyQueue(transaction);

    // With a response handler the call returns at once. Otherwise it blocks until the transaction
    // finishes.
    if (transaction.hasResponseHandler())
        return;

    transaction.waitUntilFinished();
    }
}
