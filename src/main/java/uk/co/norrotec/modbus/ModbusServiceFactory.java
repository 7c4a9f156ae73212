package uk.co.norrotec.modbus;

import java.io.EOFException;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.Iterator;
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
 * Create Modbus service handlers for each channel that is opened. Each service
 * handler processes requests received from a single remote host, and sends the
 * responses.
 * <p>
 * The packet type is required, to determine the protocol being used.
 * <p>
 * Every request received is passed to the transaction handler. Once the
 * transaction is finished, its response is queued for transmission; this may
 * happen on a different thread from the one on which the transaction started.
 */
public class ModbusServiceFactory implements ServiceFactory {
    private final ModbusTransactionHandler handler;
    private final PacketType packetType;
    private final boolean alwaysRespond;
    private final Reporter reporter;
    private final ModbusCounters counters;
    private final TracerFactory tracerFactory;
    /**
     * Milliseconds; zero disables the delay. Read by the write thread of each service on every
     * response.
     */
    private volatile int responseDelay = 0;
    private String tracePrefix;
    /**
     * Seconds; zero disables the idle check. Volatile because every read thread reads it on each
     * pass while another thread may set it.
     */
    private volatile int idleTimeout = 0; // seconds

    /**
     * Create a service factory object. The transaction handler is used for
     * all transactions.
     * 
     * @param handler
     *            transaction handler
     * @param packetType
     *            packet type
     * @param alwaysRespond
     *            send a response, even to broadcast or exception 10 or 11
     * @param reporter
     *            reporter
     * @param counters
     *            Modbus message counters
     * @param tracerFactory
     *            tracer factory
     */
    public ModbusServiceFactory(ModbusTransactionHandler handler,
        PacketType packetType, boolean alwaysRespond,
        Reporter reporter, ModbusCounters counters,
        TracerFactory tracerFactory) {
        if (reporter == null)
            throw new NullPointerException("reporter must not be null");
        this.handler = handler;
        this.packetType = packetType;
        this.alwaysRespond = alwaysRespond;
        this.reporter = reporter;
        this.counters = counters;
        this.tracerFactory = tracerFactory;
        tracePrefix = "";
    }

    /**
     * Copied into each tracer when its service is created, so a change affects only services
     * created afterwards.
     */
    public void setTracePrefix(String tracePrefix) {
        this.tracePrefix = tracePrefix;
    }

    /**
     * Read on each pass of every read loop, so running services pick up a change within about one
     * second.
     */
    public void setIdleTimeout(int idleTimeout) {
        this.idleTimeout = idleTimeout;
    }

    /**
     * A Modbus service manages communication with a single remote host. The
     * service uses three threads: a read server to read and decode incoming
     * request messages, a handler server to pass each transaction to the
     * transaction handler, and a write server to transmit the responses.
     * <p>
     * When a request is read from the remote host, it is stored in a new
     * Modbus transaction object. If the remote host sends a request that
     * duplicates one still being processed, that request is discarded.
     */
    private class ModbusService implements Service {
        private final Connection connection;
        private final Tracer tracer;
        private final AtomicBoolean terminated;
        private final Thread readThread, handleThread, writeThread;

        /**
         * List of transactions that are ready to start, but not active
         */
        private final LinkedList<ModbusTransaction> readyQueue;

        /**
         * List of transactions that are being processed, but have no response
         * yet
         */
        private final LinkedList<ModbusTransaction> activeList;

        /**
         * Queue of transactions ready to be sent, in original order
         */
        private final LinkedList<ModbusTransaction> responseQueue;

        private final Object readyLock;
        private final Object activeLock;
        private final Object responseLock;

        /**
         * Initialise the Modbus service, and start the read, handler and write
         * servers.
         * 
         * @param connection
         *            connection for comms with this client
         */
        ModbusService(Connection connection) {
            this.connection = connection;
            // Each service has its own tracer, deleted again in terminate.
            tracer = tracerFactory.createTracer(reporter);
            tracer.setPrefix(tracePrefix);
            terminated = new AtomicBoolean(false);
            readyQueue = new LinkedList<ModbusTransaction>();
            activeList = new LinkedList<ModbusTransaction>();
            responseQueue = new LinkedList<ModbusTransaction>();
            readyLock = new Object();
            activeLock = new Object();
            responseLock = new Object();

            // Debug output runs only when assertions are enabled; the same holds for every assert
            // reporter.debug below.
            assert reporter.debug("Service starting %s", connection.getName());
            // Each thread field is assigned before its thread starts, because each server names
            // its own thread in its debug and error output.
            readThread = WThread.create(
                connection.getName() + " reader", reporter, new ReadServer());
            readThread.start();
            handleThread = WThread.create(
                connection.getName() + " handler", reporter,
                new HandleServer());
            handleThread.start();
            writeThread = WThread.create(
                connection.getName() + " writer", reporter,
                new WriteServer());
            writeThread.start();
        }

        /**
         * A request is a duplicate while an equal one sits in any of the three lists. The lists
         * are checked in the order transactions move through them, and each move holds the locks
         * of both lists it touches, so a transaction moving during the check is still found in the
         * later list. A transaction leaves responseQueue only after its response is sent, so a
         * repeat arriving after that is processed afresh.
         */
        private boolean isDuplicate(ModbusMessage request) {
            synchronized (readyLock) {
                for (ModbusTransaction trn : readyQueue) {
                    if (trn.getRequest().equals(request))
                        return true;
                }
            }

            synchronized (activeLock) {
                for (ModbusTransaction trn : activeList) {
                    if (trn.getRequest().equals(request))
                        return true;
                }
            }

            synchronized (responseLock) {
                for (ModbusTransaction trn : responseQueue) {
                    if (trn.getRequest().equals(request))
                        return true;
                }
            }

            return false;
        }

        /**
         * Read requests from the remote host. Loop until the connection is
         * closed, the connection is idle for too long, or an interrupt
         * arrives.
         * <p>
         * Create a transaction object for each request, add it to the ready
         * queue, and notify the handler server.
         */
        private class ReadServer implements Runnable {
            @Override
            public void run() {
                try {
                    while (!terminated.get()) {
                        if (Thread.interrupted()) {
                            assert reporter.debug(
                                "%s interrupted", readThread.getName());
                            break;
                        }
                        // Idleness is measured from the connection's last write. Whole seconds are
                        // truncated: 2.9 s gives 2, so with idleTimeout 3 the loop goes on until 3
                        // full seconds have passed.
                        if (idleTimeout != 0) {
                            long timeLastWrite =
                                connection.getTimeLastWrite();
                            int idleSeconds = (int) ((System.nanoTime() -
                                timeLastWrite) / 1000000000L);
                            if (idleSeconds >= idleTimeout) {
                                assert reporter.debug("Connection %s" +
                                    " idle for %d seconds", connection
                                    .getName(), idleSeconds);
                                break;
                            }
                        }
                        ModbusMessage request;

                        try {
                            // A one-second receive timeout makes the loop recheck termination,
                            // interrupts and idle time at least once a second.
                            packetType.setTimeout(1000);
                            request =
                                packetType.receiveRequest(
                                    connection, tracer, counters);
                        } catch (InterruptedIOException exc) {
                            // The receive timed out with nothing read; loop again.
                            continue;
                        } catch (RecoverableIOException exc) {
                            // Reading carries on with the next message; only other IOExceptions
                            // end the service.
                            continue;
                        }

                        if (isDuplicate(request)) {
                            ModbusMessage.traceDiscard(tracer, "S404",
                                "Duplicate");
                            continue;
                        }

                        /*
                         * Finished transactions are moved to the response
                         * queue for transmission.
                         */
                        ModbusTransaction trn =
                            new ModbusTransaction(request, reporter,
                                new ModbusResponseHandler() {
                                    // Runs on whichever thread finishes the transaction, possibly
                                    // the handler thread inside handleTransaction. Both locks are
                                    // held so the transaction is in one list at every moment
                                    // isDuplicate can look; activeLock is taken before
                                    // responseLock to keep the lock order.
                                    @Override
                                    public void handleResponse(
                                        ModbusTransaction trn) {
                                        synchronized(activeLock) {
                                            synchronized(responseLock) {
                                                activeList.remove(trn);
                                                responseQueue.add(trn);
                                                responseLock.notifyAll();
                                            }
                                        }
                                    }
                                });

                        assert reporter.debug(
                            "%s: %d %s age %s", readThread.getName(),
                            trn.getId(), trn.getState(),
                            Metric.formatNanoTime(trn.getAge()));

                        assert !Thread.holdsLock(readyLock);
                        synchronized (readyLock) {
                            // Transactions reach the handler in arrival order.
                            readyQueue.add(trn);
                            readyLock.notifyAll();
                        }
                    }
                } catch (InterruptedException exc) {
                    assert reporter.debug(
                        "%s interrupted", readThread.getName());
                } catch (EOFException exc) {
                    assert reporter.debug(
                        "%s connection closed", readThread.getName());
                } catch (IOException exc) {
                    // An IOException after termination is expected, since terminate closes the
                    // connection under a blocked read; only earlier failures are reported.
                    if (!terminated.get())
                        reporter.error(Exceptions.getHelpId(exc),
                            "%s: %s: %s", readThread.getName(),
                            connection.getName(), Exceptions.getMessage(exc));
                } finally {
                    // Any server ending terminates the whole service; the other two see the flag
                    // within their wait or receive timeout.
                    terminate();
                }

                assert reporter.debug("%s finished", readThread.getName());
            }
        }

        /**
         * The handler server passes each ready transaction to the transaction
         * handler.
         */
        private class HandleServer implements Runnable {
            @Override
            public void run() {
                try {
                    while (!terminated.get()) {
                        if (Thread.interrupted()) {
                            assert reporter.debug("%s interrupted",
                                handleThread.getName());
                            break;
                        }

                        ModbusTransaction trn;

                        Thread.sleep(1);

                        synchronized (readyLock) {
                            if (readyQueue.isEmpty()) {
                                // Timed so the terminated flag and interrupts are rechecked at
                                // least every 200 ms.
                                readyLock.wait(200);
                                continue;
                            }
                            // Moved under both locks so the transaction is in exactly one list
                            // whenever isDuplicate looks.
                            synchronized (activeLock) {
                                trn = readyQueue.removeFirst();
                                activeList.add(trn);
                            }
                        }

                        assert reporter.debug(
                            "%s: %d %s age %s",
                            handleThread.getName(), trn.getId(),
                            trn.getState(),
                            Metric.formatNanoTime(trn.getAge()));

                        // Called outside all locks, because the response handler takes activeLock
                        // and responseLock and may run on this thread.
                        handler.handleTransaction(trn);

                        assert reporter.debug("%s: %d %s age %s",
                            handleThread.getName(), trn.getId(),
                            trn.getState(),
                            Metric.formatNanoTime(trn.getAge()));
                    }
                } catch (InterruptedException exc) {
                    assert reporter.debug("%s interrupted",
                        handleThread.getName());
                } finally {
                    terminate();
                }

                assert reporter.debug("%s finished",
                    handleThread.getName());
            }
        }

        /*
         * Send the response of a transaction, unless it is to be suppressed.
         */
        private void sendResponse(ModbusTransaction trn)
            throws IOException, InterruptedException {
            ModbusMessage response = trn.getResponse();

            if (!alwaysRespond) {

                /*
                 * No response is sent to a broadcast request.
                 */
                if (response.getSlaveId() == 0) {
                    if (response.isError() && (response.getErrorCode() != 11))
                        response.traceInterpretation();
                    response.traceExplanation("S402",
                        "Response not sent: Request was broadcast");
                    // Every path ends the tracer's transaction, whether the response is sent or
                    // suppressed.
                    tracer.endTransaction();
                    return;
                }

                /*
                 * Gateway errors (exception 10 or 11) are not sent.
                 */
                if (response.isError()) {
                    int ec = response.getErrorCode();
                    if ((ec == 10) || (ec == 11)) {
                        response.traceInterpretation();
                        response.traceExplanation("S403",
                            "Response not sent: Exception 10/11");
                        tracer.endTransaction();
                        return;
                    }
                }
            }

            /*
             * If we are supposed to delay before responding, find out how long
             * it took to process the request, and calculate the individual
             * delay remaining.
             */
            if (responseDelay != 0) {
                // Age runs from when the request was read, so the delay counts from arrival.
                // Example: responseDelay 50 with 20 ms spent processing gives a 30 ms sleep; 60 ms
                // spent gives no sleep.
                int duration = (int) (trn.getAge() / 1000000L);
                int delay = responseDelay - duration;
                if (delay > 0) {
                    assert reporter.debug("%s sleeping for %d ms",
                        writeThread.getName(), delay);
                    Thread.sleep(delay);
                }
            }

            packetType.send(connection, response);
            tracer.endTransaction();
        }

        private class WriteServer implements Runnable {
            @Override
            public void run() {
                try {
                    while (!terminated.get()) {
                        if (Thread.interrupted()) {
                            assert reporter.debug("%s interrupted",
                                writeThread.getName());
                            break;
                        }

                        ModbusTransaction trn;

                        assert !Thread.holdsLock(responseLock);
                        synchronized (responseLock) {
                            if (responseQueue.isEmpty()) {
                                responseLock.wait(200);
                                continue;
                            }
                            // The transaction stays at the head of the queue while its response is
                            // sent, so isDuplicate still rejects a repeat of it.
                            trn = responseQueue.getFirst();
                            assert reporter.debug(
                                "%s: %d %s age %s",
                                writeThread.getName(), trn.getId(),
                                trn.getState(),
                                Metric.formatNanoTime(trn.getAge()));
                        }

                        sendResponse(trn);

                        synchronized (responseLock) {
                            // Only this thread removes entries, so this removes the same
                            // transaction that was just sent.
                            responseQueue.removeFirst();
                        }
                    }
                } catch (InterruptedException exc) {
                    assert reporter.debug("%s interrupted",
                        writeThread.getName());
                } catch (EOFException exc) {
                    assert reporter.debug("%s connection closed",
                        writeThread.getName());
                } catch (IOException exc) {
                    if (!terminated.get())
                        reporter.error(Exceptions.getHelpId(exc),
                            "%s: %s: %s", writeThread.getName(),
                            connection.getName(), Exceptions.getMessage(exc));
                } finally {
                    terminate();
                }

                assert reporter.debug("%s finished",
                    writeThread.getName());
            }
        }

        @Override
        public void terminate() {
            // Only the first caller goes on; each of the three servers calls this as it finishes.
            if (terminated.getAndSet(true))
                return;

            assert reporter.debug(
                "ModbusService terminating %s", connection.getName());
            // Closing the connection ends the other threads' blocked reads and writes.
            connection.close();
            tracerFactory.deleteTracer(tracer);
        }

        @Override
        public boolean isAlive() {
            return !terminated.get();
        }
    }

    /**
     * Create a service to handle a connection to a single remote host.
     */
    @Override
    public Service createService(Connection connection) {
        // Each call starts three new threads for the connection.
        return new ModbusService(connection);
    }

    /**
     * Milliseconds, counted from request arrival.
     */
    public void setResponseDelay(int delay) {
        responseDelay = delay;
    }
}
