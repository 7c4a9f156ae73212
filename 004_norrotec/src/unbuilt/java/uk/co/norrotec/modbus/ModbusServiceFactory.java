/*
 * Serves Modbus requests on each connection with three threads per connection: a reader that
 * receives requests, a handler thread that passes them to the ModbusTransactionHandler, and a
 * writer that sends the responses. Each transaction moves from the ready queue to the active list,
 * and then to the response queue. The last move is made by the transaction's completion callback,
 * not by the handler thread. Trace and timing settings live in volatile factory fields that
 * running services re-read, so setters can be called at any time. Whichever thread ends first
 * calls terminate, which closes the connection, and the others stop at their next check of the
 * terminated flag.
 */
package uk.co.norrotec.modbus;

import java.io.EOFException;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.LinkedList;
import java.util.concurrent.atomic.AtomicBoolean;

import uk.co.norrotec.io.Connection;
import uk.co.norrotec.io.RecoverableIOException;
import uk.co.norrotec.io.Service;
import uk.co.norrotec.io.ServiceFactory;
import uk.co.norrotec.util.Exceptions;
import uk.co.norrotec.util.Metric;
import uk.co.norrotec.util.Reporter;
import uk.co.norrotec.util.WThread;

/**
 * The Modbus specific implementation of ServiceFactory, creating a service for
 * each connection.
 */
public class ModbusServiceFactory implements ServiceFactory {
    private final ModbusTransactionHandler handler;
    private final PacketType packetType;
    /**
     * When false, sendResponse drops responses to broadcast requests (slave id 0) and exception 10
     * or 11 responses.
     */
    private final boolean alwaysRespond;
    private final Reporter reporter;
    private final ModbusCounters counters;
    /**
     * Minimum milliseconds from transaction creation to sending its response; 0 disables the
     * delay.
     */
    private volatile int responseDelay;
    private volatile String tracePrefix;
    private volatile boolean tracing;
    private volatile boolean intTraceEnabled;
    private volatile boolean rawTraceEnabled;
    private volatile boolean readTraceEnabled;
    private volatile boolean writeTraceEnabled;
    private volatile boolean transMarkerEnabled;
    /**
     * Whole seconds without a write on the connection before the reader ends the service; 0
     * disables the check.
     */
    private volatile int idleTimeout;

    /**
     * Creates the factory.
     * 
     * @param handler
     *            the handler of received transactions
     * @param packetType
     *            the packet type to use for reading requests and sending
     *            responses
     * @param alwaysRespond
     *            whether to send response even when the request was broadcast or
     *            the response is an exception 10 or 11
     * @param reporter
     *            the destination for reporting
     * @param counters
     *            the destination for counters
     */
    public ModbusServiceFactory(ModbusTransactionHandler handler, PacketType packetType,
            boolean alwaysRespond, Reporter reporter, ModbusCounters counters) {
        // The reporter is checked eagerly because every service thread logs through it.
        if (reporter == null)
            throw new NullPointerException("reporter must not be null");
        this.responseDelay = 0;
        this.handler = handler;
        this.packetType = packetType;
        this.alwaysRespond = alwaysRespond;
        this.reporter = reporter;
        this.counters = counters;
        this.tracePrefix = "";
        this.tracing = false;
        this.intTraceEnabled = false;
        this.rawTraceEnabled = false;
        this.readTraceEnabled = false;
        this.writeTraceEnabled = false;
        this.transMarkerEnabled = true;
        this.idleTimeout = 0;
    }

    public void setTracing(boolean tracing) {
        this.tracing = tracing;
    }

    public void setIntTraceEnabled(boolean intTraceEnabled) {
        this.intTraceEnabled = intTraceEnabled;
    }

    public void setRawTraceEnabled(boolean rawTraceEnabled) {
        this.rawTraceEnabled = rawTraceEnabled;
    }

    public void setReadTraceEnabled(boolean readTraceEnabled) {
        this.readTraceEnabled = readTraceEnabled;
    }

    public void setWriteTraceEnabled(boolean writeTraceEnabled) {
        this.writeTraceEnabled = writeTraceEnabled;
    }

    public void setTransMarkerEnabled(boolean transMarkerEnabled) {
        this.transMarkerEnabled = transMarkerEnabled;
    }

    /**
     * Only read when a service is created, so a new prefix affects later connections only.
     */
    public void setTracePrefix(String tracePrefix) {
        this.tracePrefix = tracePrefix;
    }

    public void setIdleTimeout(int idleTimeout) {
        this.idleTimeout = idleTimeout;
    }

    /**
     * Per-connection service. Where locks are nested, readyLock is taken before activeLock, and
     * activeLock before responseLock; keep this order in any new code to avoid deadlock.
     */
    private class ModbusService implements Service {
        private final Connection connection;
        private final Tracer tracer;
        private final AtomicBoolean terminated;
        private final Thread readThread;
        private final Thread handleThread;
        private final Thread writeThread;
        private final LinkedList<ModbusTransaction> readyQueue;
        private final LinkedList<ModbusTransaction> activeList;
        private final LinkedList<ModbusTransaction> responseQueue;
        private final Object readyLock;
        private final Object activeLock;
        private final Object responseLock;

        /**
         * Each thread field is assigned before that thread starts, because each runnable reads its
         * own thread's name.
         */
        ModbusService(Connection connection) {
            this.connection = connection;
            tracer = new Tracer(reporter);
            tracer.setPrefix(tracePrefix);
            terminated = new AtomicBoolean(false);
            readyQueue = new LinkedList<>();
            activeList = new LinkedList<>();
            responseQueue = new LinkedList<>();
            readyLock = new Object();
            activeLock = new Object();
            responseLock = new Object();
            reporter.debug("Service starting " + connection.getName());
            readThread = WThread.create(connection.getName() + " reader", reporter, new ReadServer());
            readThread.start();
            handleThread = WThread.create(connection.getName() + " handler", reporter,
                    new HandleServer());
            handleThread.start();
            writeThread = WThread.create(connection.getName() + " writer", reporter,
                    new WriteServer());
            writeThread.start();
        }

        /**
         * Checks the three collections in the order transactions flow through them, each under its
         * own lock. A transaction that moves forward between two checks is therefore still found
         * in a later collection. A repeated request is treated as a duplicate until its response
         * has been sent.
         */
        private boolean isDuplicate(ModbusMessage request) {
            synchronized (readyLock) {
                for (ModbusTransaction trans : readyQueue)
                    if (trans.getRequest().equals(request))
                        return true;
            }
            synchronized (activeLock) {
                for (ModbusTransaction trans : activeList)
                    if (trans.getRequest().equals(request))
                        return true;
            }
            synchronized (responseLock) {
                for (ModbusTransaction trans : responseQueue)
                    if (trans.getRequest().equals(request))
                        return true;
            }
            return false;
        }

        private class ReadServer implements Runnable {
            @Override
            public void run() {
                try {
                    while (!terminated.get()) {
                        if (Thread.interrupted()) {
                            reporter.debug(readThread.getName() + " interrupted");
                            break;
                        }
                        // Idle time is the nanoTime difference divided by 10^9 and truncated; e.g.
                        // 2.7e9 ns gives 2, so an idleTimeout of 2 ends the loop, but one of 3
                        // does not.
                        if (idleTimeout != 0) {
                            long lastWrite = connection.getTimeLastWrite();
                            int idle = (int) ((System.nanoTime() - lastWrite) / 1000000000L);
                            if (idle >= idleTimeout) {
                                reporter.debug("Connection " + connection.getName() + " idle for "
                                        + idle + " seconds");
                                break;
                            }
                        }
                        // The factory's flags are copied into this connection's tracer on every
                        // pass, so setter changes reach running services within about one receive
                        // timeout.
                        tracer.setTracing(tracing);
                        tracer.setIntTraceEnabled(intTraceEnabled);
                        tracer.setRawTraceEnabled(rawTraceEnabled);
                        tracer.setReadTraceEnabled(readTraceEnabled);
                        tracer.setWriteTraceEnabled(writeTraceEnabled);
                        tracer.setTransMarkerEnabled(transMarkerEnabled);

                        ModbusMessage request;
                        try {
                            // The 1s receive timeout makes the loop revisit the terminated,
                            // interrupt and idle checks regularly; a timeout or a recoverable
                            // error just starts another pass.
                            packetType.setTimeout(1000); // 1s
                            request = packetType.receiveRequest(connection, tracer, counters);
                        } catch (InterruptedIOException e) {
                            continue;
                        } catch (RecoverableIOException e) {
                            continue;
                        }

                        if (isDuplicate(request)) {
                            ModbusMessage.traceDiscard(tracer, "S404", "Duplicate");
                            continue;
                        }
                        // The callback runs when the transaction finishes, on whichever thread
                        // finishes it. It moves the transaction from the active list to the
                        // response queue under both locks and wakes the writer.
                        ModbusTransaction trans = new ModbusTransaction(request, reporter,
                                new ModbusResponseHandler() {
                                    @Override
                                    public void handleResponse(ModbusTransaction t) {
                                        synchronized (activeLock) {
                                            synchronized (responseLock) {
                                                activeList.remove(t);
                                                responseQueue.add(t);
                                                responseLock.notifyAll();
                                            }
                                        }
                                    }
                                });
                        reporter.debug(readThread.getName() + ": " + trans.getId() + " "
                                + trans.getState() + " age "
                                + Metric.formatNanoTime(trans.getAge()));
                        assert !Thread.holdsLock(readyLock);
                        // notifyAll wakes the handler thread if it is in its 200 ms wait.
                        synchronized (readyLock) {
                            readyQueue.add(trans);
                            readyLock.notifyAll();
                        }
                    }
                } catch (InterruptedException e) {
                    reporter.debug(readThread.getName() + " interrupted");
                } catch (EOFException e) {
                    // Connection closed by client
                    reporter.debug(readThread.getName() + " connection closed");
                } catch (IOException e) {
                    // Failures after termination are not reported, since terminate has already
                    // closed the connection.
                    if (!terminated.get()) {
                        reporter.error(readThread.getName() + ": " + Exceptions.getHelpId(e),
                                connection.getName() + ": " + Exceptions.getMessage(e));
                    }
                } finally {
                    // Any exit of the reader, normal or by exception, ends the whole service.
                    terminate();
                }
                reporter.debug(readThread.getName() + " finished");
            }
        }

        private class HandleServer implements Runnable {
            @Override
            public void run() {
                try {
                    while (!terminated.get()) {
                        if (Thread.interrupted()) {
                            reporter.debug(handleThread.getName() + " interrupted");
                            break;
                        }
                        // A 1 ms pause per pass; it is also a point where a pending interrupt
                        // raises InterruptedException.
                        Thread.sleep(1);
                        ModbusTransaction trans;
                        synchronized (readyLock) {
                            if (readyQueue.isEmpty()) {
                                // The wait returns early when the reader adds work; continue then
                                // re-checks termination before taking it.
                                readyLock.wait(200); // 0.2s
                                continue;
                            }
                            // The remove and the add happen under both locks, so the transaction
                            // is never missing from both collections.
                            synchronized (activeLock) {
                                trans = readyQueue.removeFirst();
                                activeList.add(trans);
                            }
                        }
                        reporter.debug(handleThread.getName() + ": " + trans.getId() + " "
                                + trans.getState() + " age "
                                + Metric.formatNanoTime(trans.getAge()));
                        // The transaction stays in the active list until the handler finishes it,
                        // because only that triggers the callback. Until then, repeats of its
                        // request are discarded as duplicates.
                        handler.handleTransaction(trans);
                        reporter.debug(handleThread.getName() + ": " + trans.getId() + " "
                                + trans.getState() + " age "
                                + Metric.formatNanoTime(trans.getAge()));
                        // do no more with trans
                    }
                } catch (InterruptedException e) {
                    reporter.debug(handleThread.getName() + " interrupted");
                } finally {
                    terminate();
                }
                reporter.debug(handleThread.getName() + " finished");
            }
        }

        private void sendResponse(ModbusTransaction trans) throws IOException,
                InterruptedException {
            ModbusMessage response = trans.getResponse();

            // Unless alwaysRespond is set, no response is sent to a broadcast
            // request or for an exception 10 or 11.

            if (!alwaysRespond) {
                // Slave id 0 marks a broadcast. Error responses other than exception 11 get their
                // interpretation traced before the not-sent note. Every exit path ends the tracer
                // transaction.
                if (response.getSlaveId() == 0) {
                    if (response.isError() && response.getErrorCode() != 11)
                        response.traceInterpretation(tracer);
                    ModbusMessage.traceExplanation(tracer, "S402", "Response not sent: Request was broadcast");
                    tracer.endTransaction();
                    return;
                }
                if (response.isError()) {
                    int ex = response.getErrorCode();
                    if (ex == 10 || ex == 11) {
                        response.traceInterpretation(tracer);
                        ModbusMessage.traceExplanation(tracer, "S403", "Response not sent: Exception 10/11");
                        tracer.endTransaction();
                        return;
                    }
                }
            }
            // Example: responseDelay 500 and a transaction aged 120.9 ms gives ageMs 120 and a 380
            // ms sleep. At an age of 500 ms or more, no sleep happens.
            if (responseDelay != 0) {
                int ageMs = (int) (trans.getAge() / 1000000);
                int delay = responseDelay - ageMs;
                if (delay > 0) {
                    reporter.debug(writeThread.getName() + " sleeping for " + delay + "ms");
                    Thread.sleep(delay);
                }
            }
            packetType.send(connection, response, tracer);
            tracer.endTransaction();
        }

        private class WriteServer implements Runnable {
            @Override
            public void run() {
                try {
                    while (!terminated.get()) {
                        if (Thread.interrupted()) {
                            reporter.debug(writeThread.getName() + " interrupted");
                            break;
                        }
                        ModbusTransaction trans;
                        assert !Thread.holdsLock(responseLock);
                        synchronized (responseLock) {
                            if (responseQueue.isEmpty()) {
                                responseLock.wait(200); // 0.2s
                                continue;
                            }
                            // The transaction is read with getFirst, not removed, so it stays
                            // visible to isDuplicate while it is being sent.
                            trans = responseQueue.getFirst();
                            reporter.debug(writeThread.getName() + ": " + trans.getId() + " "
                                    + trans.getState() + " age "
                                    + Metric.formatNanoTime(trans.getAge()));
                        }
                        sendResponse(trans);
                        synchronized (responseLock) {
                            // Only this thread removes from the response queue, so the head is
                            // still the transaction just sent. If sending throws, the loop exits
                            // with it still queued.
                            responseQueue.removeFirst();
                        }
                    }
                } catch (InterruptedException e) {
                    reporter.debug(writeThread.getName() + " interrupted");
                } catch (EOFException e) {
                    // Connection closed by client
                    reporter.debug(writeThread.getName() + " connection closed");
                } catch (IOException e) {
                    if (!terminated.get()) {
                        reporter.error(writeThread.getName() + ": " + Exceptions.getHelpId(e),
                                connection.getName() + ": " + Exceptions.getMessage(e));
                    }
                } finally {
                    terminate();
                }
                reporter.debug(writeThread.getName() + " finished");
            }
        }

        @Override
        public void terminate() {
            // getAndSet lets only the first caller log and close the connection; later calls,
            // including each thread's finally block, return at once.
            if (terminated.getAndSet(true))
                return;
            reporter.debug("ModbusService terminating " + connection.getName());
            connection.close();
        }

        @Override
        public boolean isAlive() {
            return !terminated.get();
        }
    }

    /**
     * Each call starts three new threads for the connection; they run until the service
     * terminates.
     */
    @Override
    public Service createService(Connection connection) {
        return new ModbusService(connection);
    }

    /**
     * Sets a delay before each response is sent, measured from the creation
     * of the transaction.
     * 
     * @param responseDelay
     *            the number of ms which sending of the response should be delayed
     */
    public void setResponseDelay(int responseDelay) {
        // Read by the writer for each response, so a change applies to responses sent afterwards
        // on existing connections too.
        this.responseDelay = responseDelay;
    }
}
