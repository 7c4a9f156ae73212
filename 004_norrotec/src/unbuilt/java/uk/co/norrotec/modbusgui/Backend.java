package uk.co.norrotec.modbusgui;

import java.awt.EventQueue;
import java.io.IOException;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

import uk.co.norrotec.event.ValueEvent;
import uk.co.norrotec.event.ValueListener;
import uk.co.norrotec.gui.StatusBar;
import uk.co.norrotec.io.Connection;
import uk.co.norrotec.io.SerialConnection;
import uk.co.norrotec.io.Service;
import uk.co.norrotec.io.SocketServer;
import uk.co.norrotec.io.UdpConnection;
import uk.co.norrotec.modbus.AsciiPacketType;
import uk.co.norrotec.modbus.BigValueFlags;
import uk.co.norrotec.modbus.FileGroup;
import uk.co.norrotec.modbus.ModbusClient;
import uk.co.norrotec.modbus.ModbusCounters;
import uk.co.norrotec.modbus.ModbusException;
import uk.co.norrotec.modbus.ModbusFilePacker;
import uk.co.norrotec.modbus.ModbusMaster;
import uk.co.norrotec.modbus.ModbusModel;
import uk.co.norrotec.modbus.ModbusMonitor;
import uk.co.norrotec.modbus.ModbusRegister;
import uk.co.norrotec.modbus.ModbusServiceFactory;
import uk.co.norrotec.modbus.ModbusSlave;
import uk.co.norrotec.modbus.ModbusTransactionHandler;
import uk.co.norrotec.modbus.PacketType;
import uk.co.norrotec.modbus.RtuPacketType;
import uk.co.norrotec.modbus.TcpPacketType;
import uk.co.norrotec.modbus.Tracer;
import uk.co.norrotec.util.Exceptions;
import uk.co.norrotec.util.Metric;
import uk.co.norrotec.util.Reporter;
import uk.co.norrotec.util.ThreadPool;
import uk.co.norrotec.util.ValueException;
import uk.co.norrotec.util.Variable;

/**
 * The data behind the main frame.
 */
public class Backend {
    /**
     * The possible backend modes.
     *
     */
    public static enum Mode {
        /**
         * The master mode.
         */
        master,
        /**
         * The slave mode.
         */
        slave,
        /**
         * The monitor mode.
         */
        monitor
    }

    /**
     * isRunning becomes true only after mode.start has returned. isStopped becomes true only after
     * teardown has finished. Both false means starting or stopping is in progress, and the asserts
     * rule out both true. They are changed only inside tasks run on controlExecutor.
     */
    private volatile boolean isRunning = false;
    private boolean isStopped = true;
    private BackendState.Source listeners = new BackendState.Source();

    /**
     * Add a state change listener.
     * 
     * @param listener
     *            the listener to add.
     */
    public synchronized void addStateListener(BackendState.Listener listener) {
        // A new listener gets the current state at once instead of waiting for the next change.
        listeners.addListener(listener);
        listener.stateChanged(new BackendState(isRunning, isStopped, mode
                .isMaster(), mode.isSlave()));
    }

    /**
     * Remove a state change listener.
     * 
     * @param listener
     *            the listener to remove.
     */
    public synchronized void removeStateListener(BackendState.Listener listener) {
        listeners.removeListener(listener);
    }

    /**
     * Report a state change.
     */
    private void reportState() {
        // The snapshot includes the current mode's master and slave categories, so a mode change
        // is reported as well.
        listeners.reportState(new BackendState(isRunning, isStopped, mode
                .isMaster(), mode.isSlave()));
    }

    private final Frontend frontend;
    private final Reporter reporter, reporterNSB;
    private final Settings settings;
    private final InterfaceSettings masterInterfaceSettings,
            slaveInterfaceSettings;

    private final Variable<Boolean> tracing, intTraceSetting,
            rawTraceSetting, readTraceSetting,
            writeTraceSetting;

    /**
     * Given to both thread pools for exceptions that escape their tasks.
     */
    private Thread.UncaughtExceptionHandler exceptionHandler;

    /**
     * Holds only master when masterOnly is set.
     */
    private EnumMap<Mode, BackendMode> modeMap;

    /**
     * Replaced only while stopped, by setMode.
     */
    private BackendMode mode;

    /**
     * One worker thread runs start, stop, mode changes and every settings update. They therefore
     * run one at a time, in the order they were queued, and never overlap while client, slave or
     * serviceFactory are being replaced.
     */
    private final ExecutorService controlExecutor;

    /**
     * Volatile because it is created and cleared on the control thread but read by execute and
     * doPoll on other threads.
     */
    private volatile ExecutorService poolExecutor;

    /**
     * client, slave, serviceFactory, service and the packet types are replaced on the control
     * thread and read from pool threads and the event thread, hence volatile.
     */
    private volatile ModbusClient client;

    private volatile ModbusSlave slave;

    private volatile ModbusServiceFactory serviceFactory;

    private volatile Service service;

    private SocketServer server;

    private volatile PacketType masterPacketType, slavePacketType;

    /**
     * Holds the last response time shown by poll.
     */
    private volatile String lastResponseTime = "";

    /**
     * Create a new backend.
     * 
     * @param frontend
     *            this component's frontend.
     * @param settings
     *            the settings.
     * @param masterOnly
     *            true to only allow master mode.
     * @param exceptionHandler
     *            the UncaughtExceptionHandler to use.
     * @param reporter
     *            the reporter for logging.
     * @param reporterNSB
     *            the no-status-bar reporter.
     */
    public Backend(Frontend frontend, Settings settings,
            boolean masterOnly,
            Thread.UncaughtExceptionHandler exceptionHandler,
            Reporter reporter,
            Reporter reporterNSB) {
        if (reporter == null) {
            throw new NullPointerException("reporter must not be null");
        }
        if (reporterNSB == null) {
            throw new NullPointerException("reporterNSB must not be null");
        }

        this.frontend = frontend;
        this.settings = settings;
        this.exceptionHandler = exceptionHandler;
        this.reporter = reporter;
        this.reporterNSB = reporterNSB;
        tracing = settings.getGeneral().getTracingSetting();
        intTraceSetting = settings.getGeneral().getIntTraceSetting();
        rawTraceSetting = settings.getGeneral().getRawTraceSetting();
        readTraceSetting = settings.getGeneral().getReadTraceSetting();
        writeTraceSetting = settings.getGeneral().getWriteTraceSetting();
        masterInterfaceSettings = settings.getMasterInterface();
        slaveInterfaceSettings = settings.getSlaveInterface();

        // Closes the client and slave when the JVM exits. addShutdownHook throws
        // IllegalStateException if shutdown has already begun.
        try {
            Runtime.getRuntime().addShutdownHook(
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            closeClient();
                            closeSlave();
                        }
                    }, "Backend-Shutdown"));
        } catch (IllegalStateException | SecurityException e) {
            /*
             * May be shutting down already - ignore.
             */
        }
        controlExecutor = ThreadPool.createSingle("Backend-Control",
                exceptionHandler);
        poolExecutor = null;

        client = null;
        slave = null;
        serviceFactory = null;
        service = null;
        server = null;
        masterPacketType = null;
        slavePacketType = null;

        modeMap = new EnumMap<>(Mode.class);
        modeMap.put(Mode.master, new MasterMode());
        if (!masterOnly) {
            modeMap.put(Mode.slave, new SlaveMode());
            modeMap.put(Mode.monitor, new MonitorMode());
        }

        // Master is always present in modeMap, so it is the starting mode even when masterOnly is
        // set.
        mode = modeMap.get(Mode.master);
        // No listener is registered yet. addStateListener sends the current state to each new
        // listener.
        reportState();

        // Each general setting is forwarded to the control thread, so it is applied in order with
        // start and stop. When the backend is stopped there is nothing to update, and the next
        // start reads the values again.
        final Variable slaveId = settings.getGeneral().getSlaveId();
        slaveId.addValueListener(new ValueListener() {
            @Override
            public void valueChanged(ValueEvent e) {
                controlExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        if (slave != null) {
                            slave.setSlaveId((int) slaveId.getValue());
                        }
                    }
                });
            }
        });

        final Variable maxPdu = settings.getGeneral().getMaxPdu();
        maxPdu.addValueListener(new ValueListener() {
            @Override
            public void valueChanged(ValueEvent e) {
                controlExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        // Max PDU goes to the slave and to both packet types.
                        int mp = (int) maxPdu.getValue();
                        if (slave != null) {
                            slave.setMaxPdu(mp);
                        }
                        if (masterPacketType != null) {
                            masterPacketType.setMaxPdu(mp);
                        }
                        if (slavePacketType != null) {
                            slavePacketType.setMaxPdu(mp);
                        }
                    }
                });
            }
        });

        final Variable enforceCountLimits = settings.getGeneral()
                .getEnforceCountLimits();
        enforceCountLimits.addValueListener(new ValueListener() {
            @Override
            public void valueChanged(ValueEvent e) {
                controlExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        if (slave != null) {
                            slave.setEnforceCountLimits((boolean) enforceCountLimits
                                    .getValue());
                        }
                    }
                });
            }
        });

        final Variable strictChecking = settings.getGeneral()
                .getStrictChecking();
        strictChecking.addValueListener(new ValueListener() {
            @Override
            public void valueChanged(ValueEvent e) {
                controlExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        if (slave != null) {
                            slave.setStrictChecking((boolean) strictChecking
                                    .getValue());
                        }
                    }
                });
            }
        });

        final Variable allowLongMessages = settings.getGeneral()
                .getAllowLongMessages();
        allowLongMessages.addValueListener(new ValueListener() {
            @Override
            public void valueChanged(ValueEvent e) {
                controlExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        // The long-message flag goes to the slave and to both packet types, like
                        // max PDU.
                        boolean flag = (boolean) allowLongMessages
                                .getValue();
                        if (slave != null) {
                            slave.setAllowLongMessages(flag);
                        }
                        if (masterPacketType != null) {
                            masterPacketType.setAllowLongMessages(flag);
                        }
                        if (slavePacketType != null) {
                            slavePacketType.setAllowLongMessages(flag);
                        }
                    }
                });
            }
        });

        final Variable retries = settings.getGeneral()
                .getRetries();
        retries.addValueListener(new ValueListener() {
            @Override
            public void valueChanged(ValueEvent e) {
                controlExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        if (client != null) {
                            client.setRetries((int) retries.getValue());
                        }
                    }
                });
            }
        });

        final Variable replyTimeout = settings.getGeneral()
                .getReplyTimeout();
        replyTimeout.addValueListener(new ValueListener() {
            @Override
            public void valueChanged(ValueEvent e) {
                controlExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        if (client != null) {
                            /* Reply timeout converted from ms to ns */
                            client.setResponseTimeout(((int) replyTimeout
                                    .getValue()) * 1000000L);
                        }
                    }
                });
            }
        });

        final Variable responseDelay = settings.getGeneral()
                .getResponseDelay();
        // This setting may be absent, and then no listener is attached.
        if (responseDelay != null) {
            responseDelay.addValueListener(new ValueListener() {
                @Override
                public void valueChanged(ValueEvent e) {
                    controlExecutor.execute(new Runnable() {
                        @Override
                        public void run() {
                            if (serviceFactory != null) {
                                serviceFactory.setResponseDelay((int) responseDelay
                                        .getValue());
                            }
                        }
                    });
                }
            });
        }

        // The trace listeners act directly on the thread that fires the event rather than going
        // through controlExecutor.
        tracing.addValueListener(new ValueListener() {
            @Override
            public void valueChanged(ValueEvent e) {
                boolean flag = tracing.getValue();
                final ModbusClient client = Backend.this.client;
                if (client != null) {
                    client.getTracer().setTracing(flag);
                }
                if (serviceFactory != null) {
                    serviceFactory.setTracing(flag);
                }
            }
        });

        intTraceSetting
                .addValueListener(new ValueListener() {
                    @Override
                    public void valueChanged(ValueEvent e) {
                        boolean flag = intTraceSetting.getValue();
                        final ModbusClient client = Backend.this.client;
                        if (client != null) {
                            client.getTracer().setIntTraceEnabled(flag);
                        }
                        if (serviceFactory != null) {
                            serviceFactory.setIntTraceEnabled(flag);
                        }
                    }
                });

        rawTraceSetting
                .addValueListener(new ValueListener() {
                    @Override
                    public void valueChanged(ValueEvent e) {
                        boolean flag = rawTraceSetting.getValue();
                        final ModbusClient client = Backend.this.client;
                        if (client != null) {
                            client.getTracer().setRawTraceEnabled(flag);
                        }
                        if (serviceFactory != null) {
                            serviceFactory.setRawTraceEnabled(flag);
                        }
                    }
                });

        readTraceSetting
                .addValueListener(new ValueListener() {
                    @Override
                    public void valueChanged(ValueEvent e) {
                        boolean flag = readTraceSetting.getValue();
                        final ModbusClient client = Backend.this.client;
                        if (client != null) {
                            client.getTracer()
                                    .setReadTraceEnabled(flag);
                        }
                        if (serviceFactory != null) {
                            serviceFactory.setReadTraceEnabled(flag);
                        }
                    }
                });

        writeTraceSetting
                .addValueListener(new ValueListener() {
                    @Override
                    public void valueChanged(ValueEvent e) {
                        boolean flag = writeTraceSetting.getValue();
                        final ModbusClient client = Backend.this.client;
                        if (client != null) {
                            client.getTracer()
                                    .setWriteTraceEnabled(flag);
                        }
                        if (serviceFactory != null) {
                            serviceFactory.setWriteTraceEnabled(flag);
                        }
                    }
                });
    }

    /**
     * Runs on controlExecutor. A start is ignored unless the backend is fully stopped. isStopped
     * is cleared and reported first so listeners see the starting phase before isRunning is set.
     */
    private class StartTask implements Runnable {
        @Override
        public void run() {
            assert !isRunning || !isStopped;
            if (!isStopped) {
                return;
            }
            try {
                isStopped = false;
                reportState();
                // The pool must exist before mode.start because MasterMode.start submits its
                // polling loop to it.
                poolExecutor = ThreadPool.createCached("Backend-Pool",
                        exceptionHandler);
                mode.start();
                // isRunning is set only after the mode has started, so execute and doPoll drop
                // work until the connections are ready.
                isRunning = true;
                reportState();
            } catch (IOException ex) {
                mode.stop();
                poolExecutor.shutdownNow();
                poolExecutor = null;
                isStopped = true;
                reportState();
                controlExecutor.execute(new StopTask());
                reporter.error(Exceptions.getHelpId(ex),
                        Exceptions.getMessage(ex));
            }
            assert isRunning || isStopped;
        }
    }

    /**
     * Runs on controlExecutor and does nothing unless running. isRunning is cleared before
     * teardown so execute and doPoll stop queueing new work while the mode closes its connections.
     */
    private class StopTask implements Runnable {
        @Override
        public void run() {
            try {
                assert !isRunning || !isStopped;
                if (!isRunning) {
                    return;
                }
                isRunning = false;
                reportState();
                mode.stop();
                // shutdownNow interrupts pool threads, so the polling loop and running tasks leave
                // through InterruptedException.
                poolExecutor.shutdownNow();
                // Waits at most 10 seconds. The result is not checked, so the backend is reported
                // stopped whether or not every pool thread has ended.
                poolExecutor.awaitTermination(10, TimeUnit.SECONDS);
            } catch (SecurityException ex) {
                /*
                 * We won't make any progress if we can't stop the executor.
                 * Best ignore it.
                 */
            } catch (InterruptedException ex) {
                /*
                 * OK, we'll stop asking for now.
                 */
            } finally {
                // The finally block always ends in the stopped state, even after an interrupt or a
                // SecurityException.
                poolExecutor = null;
                isStopped = true;
                reportState();
                assert isRunning || isStopped;
            }
        }
    }

    /**
     * Start the backend. This method starts the backend if it was stopped and
     * reports it to its listeners.
     */
    public void start() {
        // Returns before the start happens; the outcome reaches callers through state listeners
        // and the reporter.
        controlExecutor.execute(new StartTask());
    }

    /**
     * Stop the backend. This method stops the backend if it was running and
     * reports to its listeners when it's stopped.
     */
    public void stop() {
        // Returns before the stop happens; listeners see isStopped once teardown has finished.
        controlExecutor.execute(new StopTask());
    }

    /**
     * A mode of operation - master, slave or monitor.
     */
    private interface BackendMode {
        /**
         * Start the mode.
         * 
         * @throws IOException
         *             if we can't start without breaking.
         */
        public void start() throws IOException;

        /**
         * Stop the mode.
         */
        public void stop();

        /**
         * Is this mode in the master category?
         * 
         * @return true if this is a master mode.
         */
        public boolean isMaster();

        /**
         * Is this mode in the slave category?
         * 
         * @return true if this is a slave mode.
         */
        public boolean isSlave();
    }

    /**
     * Set the backend mode.
     * 
     * @param mode
     *            the mode to use.
     */
    public void setMode(Mode mode) {
        // The lookup runs on the caller's thread. The change is applied only if the backend is
        // stopped when the task runs; otherwise the request is dropped without notice.
        final BackendMode newMode = modeMap.get(mode);
        controlExecutor.execute(new Runnable() {
            @Override
            public void run() {
                if (isStopped) {
                    Backend.this.mode = newMode;
                    reportState();
                }
            }
        });
    }

    private class MasterMode implements BackendMode {
        @Override
        public boolean isMaster() {
            return true;
        }

        @Override
        public boolean isSlave() {
            return false;
        }

        @Override
        public void start() throws IOException {
            setupClient();
            client.getTracer().setPrefix("");
            if (settings.getGeneral().getPoll() != null) {
                poolExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        GeneralSettings genSet = settings.getGeneral();
                        Variable poll = genSet.getPoll();
                        try {
                            // Thread.interrupted clears the flag. An interrupt during a sleep
                            // arrives instead as InterruptedException.
                            while (!Thread.interrupted()) {
                                if ((boolean) poll.getValue()) {
                                    if (!Backend.this.poll(frontend
                                            .getStatusBar())) {
                                        /*
                                         * Poll had an error already reported.
                                         */
                                        break;
                                    }
                                    /* Delay between passes in ms */
                                    int passDelay = (int) genSet
                                            .getPassDelay()
                                            .getValue();
                                    // A pass delay of 0 runs the next pass straight away.
                                    if (passDelay != 0) {
                                        Thread.sleep(passDelay);
                                    }
                                } else {
                                    /*
                                     * Polling is off - check again in 200ms.
                                     */
                                    Thread.sleep(200);
                                }
                            }
                        } catch (IOException ex) {
                            reporter.error(Exceptions.getHelpId(ex),
                                    Exceptions.getMessage(ex));
                        } catch (InterruptedException ex) {
                            /*
                             * Must have been stopped.
                             */
                        }
                        // Every way out of the loop requests a stop. If the loop ended because
                        // StopTask interrupted it, isRunning is already false and the queued
                        // StopTask returns at once.
                        Backend.this.stop();
                    }
                });
            }
        }

        @Override
        public void stop() {
            closeClient();
        }
    }

    private class SlaveMode implements BackendMode {
        @Override
        public boolean isMaster() {
            return false;
        }

        @Override
        public boolean isSlave() {
            return true;
        }

        @Override
        public void start() throws IOException {
            // The device identification data is set after setupSlave and before the service
            // starts, so the first request already sees it.
            setupSlave(false);
            slave.setDeviceId(settings.getDeviceId().getDeviceId());
            slave.setCmd17Data(settings.getDeviceId().getCmd17Data());
            startSlave(slave, "", reporter, slave.getCounters());
        }

        @Override
        public void stop() {
            closeSlave();
        }
    }

    private class MonitorMode implements BackendMode {
        @Override
        public boolean isMaster() {
            return true;
        }

        @Override
        public boolean isSlave() {
            return true;
        }

        @Override
        public void start() throws IOException {
            // Builds both sides. The local slave listens on the master interface and the client
            // connects to the slave interface, and both are handed to ModbusMonitor as the request
            // handler.
            setupSlave(true);
            setupClient();
            Tracer tracer = client.getTracer();
            // Prefix "S" marks client-side traces and "M", given below, marks service-side traces,
            // so both directions can be told apart in one trace.
            tracer.setPrefix("S");
            tracer.setTransMarkerEnabled(false);
            ModbusMonitor monitor = new ModbusMonitor(client, slave, reporter);
            settings.getGeneral();
            // No counters are passed, so the monitor keeps none.
            startSlave(monitor, "M", reporter, null);
        }

        @Override
        public void stop() {
            closeClient();
            closeSlave();
        }
    }

    /**
     * Set up the client component.
     * 
     * @throws IOException
     *             if the connection can't be set up.
     */
    private void setupClient() throws IOException {
        // The client talks to the slave device, so it is built from slaveInterfaceSettings. The
        // local slave answers a master, so it uses masterInterfaceSettings. The names cross over
        // on purpose; swapping them would point each side at the wrong interface.
        GeneralSettings general = settings.getGeneral();
        masterPacketType = getPacketType(slaveInterfaceSettings);
        Connection connection;
        // Only TCP uses an idle timeout; serial and UDP keep 0.
        int idleTimeout = 0;
        String tag = slaveInterfaceSettings.getInterfaceTag();
        if (tag.equals("serial")) {
            SerialSettings serSet = slaveInterfaceSettings
                    .getSerialSettings();
            connection = serSet.createConnection(reporter);
        } else if (tag.equals("tcp")) {
            TcpSettings tcpSet = slaveInterfaceSettings.getTcpSettings();
            connection = tcpSet.createConnection(reporter);
            idleTimeout = tcpSet.getIdleTimeout();
        } else if (tag.equals("udp")) {
            UdpSettings udpSet = slaveInterfaceSettings.getUdpSettings();
            connection = udpSet.createConnection(reporter);
        } else {
            // Thrown for a tag that is not serial, tcp or udp. This is not an IOException, so
            // StartTask's catch does not handle it.
            throw new IllegalStateException("Invalid interface tag: " + tag);
        }
        // The connection is opened before the client is built, so an open failure leaves client
        // null.
        connection.open();
        // The tracer starts from the current trace settings; later changes arrive through the
        // trace listeners.
        Tracer tracer = new Tracer(reporter);
        tracer.setTracing(tracing.getValue());
        tracer.setIntTraceEnabled(intTraceSetting.getValue());
        tracer.setRawTraceEnabled(rawTraceSetting.getValue());
        tracer.setReadTraceEnabled(readTraceSetting.getValue());
        tracer.setWriteTraceEnabled(writeTraceSetting.getValue());
        client = new ModbusClient(connection, masterPacketType,
                slaveInterfaceSettings.getAlwaysRespond(), tracer, reporter);
        /* Reply timeout converted from ms to ns */
        client.setRetries((int) general.getRetries().getValue());
        // The L suffix makes this a long multiplication. As int, anything over 2147 ms would
        // overflow: 3000 ms is 3,000,000,000 ns, above Integer.MAX_VALUE.
        client.setResponseTimeout(
                ((int) general.getReplyTimeout().getValue()) * 1000000L);
        client.setIdleTimeout(idleTimeout);
    }

    /**
     * Close down the client component. Note that the client connection,
     * whether serial or socket, is managed by the client.
     */
    private void closeClient() {
        // The method can be called repeatedly, both from StopTask and from the shutdown hook; a
        // second call finds client null.
        if (client != null) {
            client.shutdown();
            client = null;
        }
        masterPacketType = null;
    }

    /**
     * Set up a local slave.
     * 
     * @param monitor
     *            true if we are running in monitor mode.
     */
    private void setupSlave(boolean monitor) {
        // The slave ID is given as 1 here and replaced from settings a few lines below.
        slavePacketType = getPacketType(masterInterfaceSettings);
        slave = new ModbusSlave(settings.getRegisters(), 1, monitor);
        ModbusFilePacker packer = new ModbusFilePacker(
                settings.getFileRegisters());
        slave.setModbusFilePacker(packer);
        GeneralSettings general = settings.getGeneral();
        slave.setSlaveId((int) general.getSlaveId().getValue());
        slave.setMaxPdu((int) general.getMaxPdu().getValue());
        slave.setEnforceCountLimits(
                (boolean) general.getEnforceCountLimits().getValue());
        slave.setStrictChecking(
                (boolean) general.getStrictChecking().getValue());
        slave.setAllowLongMessages(
                (boolean) general.getAllowLongMessages().getValue());
    }

    /**
     * Start the slave component.
     * 
     * @param handler
     *            the message handler to use.
     * @param tracePrefix
     *            the trace prefix.
     * @param reporter
     *            the reporter for logging.
     * @param counters
     *            the counters to maintain, or null.
     * @throws IOException
     *             if the connection can't be set up.
     */
    private void startSlave(ModbusTransactionHandler handler,
            String tracePrefix,
            Reporter reporter,
            ModbusCounters counters) throws IOException {
        // Trace settings are copied when the factory is created; later changes arrive through the
        // trace listeners.
        serviceFactory = new ModbusServiceFactory(handler,
                slavePacketType, masterInterfaceSettings.getAlwaysRespond(),
                reporter, counters);
        serviceFactory.setTracePrefix(tracePrefix);
        serviceFactory.setTracing(tracing.getValue());
        serviceFactory.setIntTraceEnabled(intTraceSetting.getValue());
        serviceFactory.setRawTraceEnabled(rawTraceSetting.getValue());
        serviceFactory.setReadTraceEnabled(readTraceSetting.getValue());
        serviceFactory.setWriteTraceEnabled(writeTraceSetting.getValue());
        serviceFactory.setResponseDelay(
                (int) settings.getGeneral().getResponseDelay().getValue());
        String tag = masterInterfaceSettings.getInterfaceTag();
        // Serial opens its connection and creates one service now. TCP creates a SocketServer that
        // uses the factory for the connections it accepts. Only TCP uses a non-zero idle timeout.
        if (tag.equals("serial")) {
            SerialSettings serialSettings = masterInterfaceSettings
                    .getSerialSettings();
            SerialConnection connection = serialSettings
                    .createConnection(reporter);
            connection.open();
            serviceFactory.setIdleTimeout(0);
            service = serviceFactory.createService(connection);
        } else if (tag.equals("tcp")) {
            TcpSettings tcpSet = masterInterfaceSettings.getTcpSettings();
            serviceFactory.setIdleTimeout(tcpSet.getIdleTimeout());
            server = new SocketServer(tcpSet.getLocalHost(),
                    tcpSet.getLocalPort(), serviceFactory, reporter);
        } else if (tag.equals("udp")) {
            UdpSettings udpSet = masterInterfaceSettings.getUdpSettings();
            UdpConnection connection = new UdpConnection(udpSet.getLocalHost(),
                    udpSet.getLocalPort(), reporter);
            serviceFactory.setIdleTimeout(0);
            service = serviceFactory.createService(connection);
        } else {
            throw new IllegalStateException("Invalid interface tag: " + tag);
        }
    }

    /**
     * Close down the slave component. Note that the slave connection, whether
     * serial or socket, is managed by the slave.
     */
    private void closeSlave() {
        // Either service or server is set, depending on the interface tag. The method can be
        // called repeatedly, and a second call finds nothing left to close.
        slave = null;
        if (service != null) {
            service.terminate();
            service = null;
        }
        if (server != null) {
            server.shutdown();
            server = null;
        }
        serviceFactory = null;
        slavePacketType = null;
    }

    /**
     * Get the current Modbus client.
     * 
     * @return the current client, or null if there is none.
     */
    public ModbusClient getClient() {
        return client;
    }

    /**
     * Create a PacketType per the current settings.
     * 
     * @param ifSet
     *            the InterfaceSettings to use.
     * @return the packet type to use.
     */
    private PacketType getPacketType(InterfaceSettings ifSet) {
        // The packet type is "tcp", "rtu" or "ascii"; anything else throws IllegalStateException.
        // Max PDU and long-message settings are copied now, and the listeners keep them in sync
        // later.
        PacketType pt;
        String type = ifSet.getPacketType();
        if (type.equals("tcp")) {
            pt = new TcpPacketType();
        } else if (type.equals("rtu")) {
            pt = new RtuPacketType();
        } else if (type.equals("ascii")) {
            pt = new AsciiPacketType();
        } else {
            throw new IllegalStateException("Bad packet type: " + type);
        }
        GeneralSettings general = settings.getGeneral();
        pt.setMaxPdu((int) general.getMaxPdu().getValue());
        pt.setAllowLongMessages(
                (boolean) general.getAllowLongMessages().getValue());
        pt.setEomTimeout(ifSet.getEomTimeout());
        return pt;
    }

    /**
     * Represents a task to execute.
     *
     */
    public interface Task {
        /**
         * Execute the task.
         * 
         * @throws InterruptedException
         *             if we are interrupted.
         * @throws IOException
         *             for an I/O error.
         * @throws ModbusException
         *             for a Modbus error.
         * @throws ValueException
         *             if the data is bad.
         */
        public void run() throws InterruptedException, IOException,
                ModbusException, ValueException;

        /**
         * Called on the event thread after the task has run successfully.
         */
        public void done();

        /**
         * Handle an exception that occurred when running the task.
         * 
         * @param ex
         *            the exception to handle.
         */
        public void exceptionOccurred(Exception ex);
    }

    /**
     * Hand a runnable to the pool. It is dropped if the pool has already been shut down.
     */
    private static void submit(ExecutorService pool, Runnable runnable) {
        try {
            pool.execute(runnable);
        } catch (RejectedExecutionException ex) {
            /* The backend is stopping. */
        }
    }

    /**
     * Execute a task in the backend thread pool.
     * 
     * @param task
     *            the task to execute.
     */
    public void execute(final Task task) {
        // A task sent while the backend is not running is dropped without calling done or
        // exceptionOccurred. On success done runs on the event thread, and any other exception
        // goes to exceptionOccurred there. An interrupt calls neither.
        final ExecutorService pool = poolExecutor;
        if (!isRunning || pool == null) {
            return;
        }
        submit(pool, new Runnable() {
            @Override
            public void run() {
                try {
                    task.run();
                    EventQueue.invokeLater(new Runnable() {
                        @Override
                        public void run() {
                            task.done();
                        }
                    });
                } catch (InterruptedException ex) {
                    /* Transaction was stopped. */
                } catch (Exception ex) {
                    EventQueue.invokeLater(new Runnable() {
                        @Override
                        public void run() {
                            task.exceptionOccurred(ex);
                        }
                    });
                }
            }
        });
    }

    /**
     * Initiate one poll operation in the backend thread pool.
     * 
     * @param statusBar
     *            the StatusBar to report to.
     */
    public void doPoll(final StatusBar statusBar) {
        // The return value of poll is ignored because poll has already shown any Modbus error. An
        // I/O error also stops the backend.
        final ExecutorService pool = poolExecutor;
        if (!isRunning || pool == null) {
            return;
        }
        submit(pool, new Runnable() {
            @Override
            public void run() {
                try {
                    poll(statusBar);
                } catch (IOException ex) {
                    reporter.error(Exceptions.getHelpId(ex),
                            Exceptions.getMessage(ex));
                    stop();
                } catch (InterruptedException ex) {
                    /* Transaction was stopped. */
                }
            }
        });
    }

    /**
     * Read the specified registers from the slave. This method returns
     * immediately - status information is written to the given status bar.
     * 
     * @param regs
     *            the registers of the same type to read, sorted by ascending
     *            address.
     * @param statusBar
     *            the status bar to show status and error messages in.
     */
    public void read(final Register[] regs, StatusBar statusBar) {
        if (regs.length == 0) {
            return;
        }

        final ModbusClient client = getClient();
        if (client == null) {
            statusBar.showError("I100", "Connection closed");
            return;
        }

        statusBar.clear();
        statusBar.showMessage("Reading registers ...");

        execute(new Task() {
            ModbusMaster master;

            @Override
            public void run()
                    throws InterruptedException, IOException, ModbusException,
                    ValueException {
                GeneralSettings genSet = settings.getGeneral();
                int slaveId = (int) genSet.getSlaveId().getValue();
                int pduSize = (int) genSet.getMaxPdu().getValue();
                boolean enforceCount = (boolean) genSet.
                        getEnforceCountLimits().getValue();
                boolean strict = (boolean) genSet.
                        getStrictChecking().getValue();
                boolean allowLong = (boolean) genSet.
                        getAllowLongMessages().getValue();
                Registers registers = settings.getRegisters();
                BigValueFlags bigValue = settings.getBigValue().getValue();
                master = new ModbusMaster(registers, client, slaveId, pduSize,
                        enforceCount, strict, allowLong, false);
                int nextIndex;
                int requestDelay = (int) genSet.getRequestDelay().getValue();
                for (int i = 0; i < regs.length; i = nextIndex) {
                    // The delay comes only between requests, never before the first one.
                    if (i != 0 && requestDelay != 0) {
                        Thread.sleep(requestDelay);
                    }
                    // Builds a run of consecutive registers. A register joins while its address
                    // equals the previous address advanced by bigValue.nextAddress over the
                    // previous value's size, up to maxVals entries. For example, if
                    // nextAddress(10, 1) is 11, registers at 10 and 11 share a request, and one at
                    // 13 starts a new one.
                    int address = regs[i].getAddress();
                    int maxVals = getMaxValues(address, false, true);
                    int nextAddress = address;
                    nextIndex = i;
                    for (int count = 0; count < maxVals
                            && nextIndex < regs.length; count++, nextIndex++) {
                        Register reg = regs[nextIndex];
                        if (nextAddress != reg.getAddress()) {
                            break;
                        }
                        nextAddress = bigValue.nextAddress(nextAddress,
                                reg.getValueSize());
                    }
                    // The first register always matches, since nextAddress starts at its own
                    // address. This holds whenever maxVals is at least 1.
                    assert nextIndex > i;
                    int regCount = nextIndex - i;
                    master.read(address, regCount);
                }
            }

            @Override
            public void done() {
                statusBar.showMessage("OK - response time "
                        + Metric.formatNanoTime(master.getResponseTime()));
            }

            @Override
            public void exceptionOccurred(Exception ex) {
                showException(ex, statusBar);
                // An I/O failure stops the backend. A Modbus error leaves it running for the next
                // request.
                if (ex instanceof IOException) {
                    stop();
                }
            }
        });
    }

    /**
     * Write the specified registers to the slave. This method returns
     * immediately - status information is written to the given status bar.
     * 
     * @param regs
     *            the registers of the same type to write, sorted by ascending
     *            address.
     * @param statusBar
     *            the status bar to show status and error messages in.
     */
    public void write(final Register[] regs, StatusBar statusBar) {
        if (regs.length == 0) {
            return;
        }

        final ModbusClient client = getClient();
        if (client == null) {
            statusBar.showError("I100", "Connection closed");
            return;
        }

        statusBar.clear();
        statusBar.showMessage("Writing registers ...");

        execute(new Task() {
            ModbusMaster master;

            @Override
            public void run()
                    throws InterruptedException, IOException, ModbusException,
                    ValueException {
                GeneralSettings genSet = settings.getGeneral();
                int slaveId = (int) genSet.getSlaveId().getValue();
                int pduSize = (int) genSet.getMaxPdu().getValue();
                boolean enforceCount = (boolean) genSet.
                        getEnforceCountLimits().getValue();
                boolean strict = (boolean) genSet.
                        getStrictChecking().getValue();
                boolean allowLong = (boolean) genSet.
                        getAllowLongMessages().getValue();
                boolean singleWrite = (boolean) genSet.getSingleWrite().
                        getValue();
                Registers registers = settings.getRegisters();
                BigValueFlags bigValue = settings.getBigValue().getValue();
                master = new ModbusMaster(registers, client, slaveId, pduSize,
                        enforceCount, strict, allowLong, singleWrite);
                int nextIndex;
                int requestDelay = (int) genSet.getRequestDelay().getValue();
                for (int i = 0; i < regs.length; i = nextIndex) {
                    if (i != 0 && requestDelay != 0) {
                        Thread.sleep(requestDelay);
                    }
                    int address = regs[i].getAddress();
                    // With singleWrite each register goes in its own request.
                    if (!singleWrite) {
                        int maxVals = getMaxValues(address, true, true);
                        int nextAddress = address;
                        nextIndex = i;
                        for (int count = 0; count < maxVals
                                && nextIndex < regs.length;
                                count++, nextIndex++) {
                            Register reg = regs[nextIndex];
                            if (nextAddress != reg.getAddress()) {
                                break;
                            }
                            nextAddress = bigValue.nextAddress(nextAddress,
                                    reg.getValueSize());
                        }
                        assert nextIndex > i;
                    } else {
                        nextIndex = i + 1;
                    }
                    int regCount = nextIndex - i;
                    master.write(address, regCount);
                }
            }

            @Override
            public void done() {
                statusBar.showMessage("OK - response time "
                        + Metric.formatNanoTime(master.getResponseTime()));
            }

            @Override
            public void exceptionOccurred(Exception ex) {
                showException(ex, statusBar);
                if (ex instanceof IOException) {
                    stop();
                }
            }
        });
    }

    /**
     * Get the maximum number of values to send in one read or write
     * transaction.
     * 
     * @param address
     *            the first register address to send.
     * @param write
     *            true to get the write maximum, false to get the read maximum.
     * @param big
     *            passed on to the register model when grouping registers.
     * @return the maximum number of registers to send.
     */
    public int getMaxValues(int address, boolean write, boolean big) {
        // With singleWrite every write is one value, whatever the PDU size. For example, with
        // pduSize 253 a read gives 253 - 2 = 251 and a write gives 247. Without long messages the
        // cap is 255, so a pduSize of 300 gives 298 for a read, cut to 255. With count limits a
        // read is capped at 250 and a write at 246. getGroup then makes the final choice for the
        // group starting at address.
        GeneralSettings genSet = settings.getGeneral();
        int pduSize = (int) genSet.getMaxPdu().getValue();
        boolean enforceCount = (boolean) genSet.getEnforceCountLimits().
                getValue();
        boolean strict = (boolean) genSet.getStrictChecking().getValue();
        boolean allowLong = (boolean) genSet.getAllowLongMessages().getValue();
        boolean singleWrite = (boolean) genSet.getSingleWrite().getValue();
        ModbusModel regs = settings.getRegisters();
        if (write && singleWrite) {
            return 1;
        }
        /*
         * 6 bytes is for Slave ID, function code, start address
         * and value count. A read or write single register is fewer
         * bytes, but we don't use the max to send it.
         */
        int maxVals = pduSize - (write ? 6 : 2);
        if (!allowLong && maxVals > 255) {
            /* Max count is one byte */
            maxVals = 255;
        }
        if (enforceCount) {
            /* Limits per PI */
            int maxLimit = (write ? 123 * 2 : 125 * 2);
            if (maxVals > maxLimit) {
                maxVals = maxLimit;
            }
        }
        return regs.getGroup(address, maxVals, big);
    }

    /**
     * Get the maximum number of values to send in one read or write file
     * record transaction.
     * 
     * @param packer
     *            the ModbusFilePacker providing information.
     * @param fileNum
     *            the file number.
     * @param address
     *            the record number.
     * @param write
     *            true to get the write maximum, false to get the read maximum.
     * @return the maximum number of registers to send.
     */
    public int getMaxFileValues(ModbusFilePacker packer, int fileNum,
            int address, boolean write) {
        // With pduSize 253 a write gives 253 - 9 = 244 and a read gives 249. The count-limit caps
        // of 246 and 250 leave both unchanged. singleWrite is not considered for file records. The
        // packer makes the final choice for the group.
        GeneralSettings genSet = settings.getGeneral();
        int pduSize = (int) genSet.getMaxPdu().getValue();
        boolean enforceCount = (boolean) genSet.getEnforceCountLimits()
                .getValue();
        boolean strict = (boolean) genSet.getStrictChecking().getValue();
        boolean allowLong = (boolean) genSet.getAllowLongMessages().getValue();
        /*
         * 9 bytes is for Slave ID, function code, record data length and file
         * subrecord data. The 1 byte sub-request count, byte count and file
         * response length are taken care of in the register packer.
         */
        int maxVals = pduSize - (write ? 9 : 4);
        if (!allowLong && maxVals > 255) {
            /* Max count is one byte */
            maxVals = 255;
        }
        if (enforceCount) {
            /* Limits per PI */
            int maxLimit = (write ? 123 * 2 : 125 * 2);
            if (maxVals > maxLimit) {
                maxVals = maxLimit;
            }
        }
        return packer.getGroup(fileNum, address, maxVals);
    }

    /**
     * Poll the slave.
     *
     * @param statusBar
     *            the status bar to show the response time in.
     * @return true if we completed without error.
     * @throws IOException
     *             if a non-Modbus error occurs.
     * @throws InterruptedException
     *             if we are interrupted.
     */
    private boolean poll(StatusBar statusBar)
            throws InterruptedException, IOException {
        // Makes one pass over every address in the model. Writable registers are written and the
        // rest are read. ModbusException is handled here; IOException and InterruptedException go
        // to the caller.
        boolean success = true;
        // The field is read once, so a concurrent closeClient cannot set it to null partway
        // through the pass.
        final ModbusClient client = this.client;
        if (client == null) {
            statusBar.showError("I100", "Connection closed");
            // A missing client is reported as an interrupt, so the polling loop treats it like a
            // stop and reports no second error.
            throw new InterruptedException();
        }
        GeneralSettings genSet = settings.getGeneral();
        int slaveId = (int) genSet.getSlaveId().getValue();
        int pduSize = (int) genSet.getMaxPdu().getValue();
        boolean enforceCount = (boolean) genSet.getEnforceCountLimits().
                getValue();
        boolean strict = (boolean) genSet.getStrictChecking().getValue();
        boolean allowLong = (boolean) genSet.getAllowLongMessages().getValue();
        boolean singleWrite = (boolean) genSet.getSingleWrite().getValue();
        ModbusModel registers = settings.getRegisters();
        ModbusMaster master = new ModbusMaster(registers, client, slaveId,
                pduSize, enforceCount, strict, allowLong, singleWrite);
        int[] addresses = registers.getAddresses();
        int nextIndex;
        int requestDelay = (int) genSet.getRequestDelay().getValue();
        for (int i = 0; i < addresses.length; i = nextIndex) {
            if (Thread.interrupted()) {
                throw new InterruptedException();
            }
            if (i != 0 && requestDelay != 0) {
                /* Delay between requests in ms */
                Thread.sleep(requestDelay);
            }
            int address = addresses[i];
            boolean writable;
            int maxVals = 0;
            try {
                // The address comes from the model's own address list, so a failure here is
                // treated as a program error rather than a Modbus error.
                writable = registers.writable(address);
            } catch (ModbusException ex) {
                throw new AssertionError(ex);
            }
            int regCount;
            if ((boolean) genSet.getSingleValue().getValue()) {
                regCount = 1;
            } else {
                /* Request maximum size */
                regCount = getMaxValues(address, writable, false);
            }
            // Skips as many address entries as there are values in this request.
            nextIndex = i + regCount;
            try {
                if (writable) {
                    master.write(address, regCount);
                } else {
                    master.read(address, regCount);
                }
            } catch (ModbusException ex) {
                String kind = (writable ? "Write" : "Read");
                String regDesc = kind + " register " + address;
                if (regCount > 1) {
                    regDesc += " (" + regCount + " values)";
                }
                String message = regDesc + "\n" + ex.getMessage();
                statusBar.showError(ex.getHelpId(), message,
                        statusBar.getClearAction());
                reporterNSB.error(ex.getHelpId(), ex.getMessage());
                if (!(boolean) genSet.getContinuePolling().getValue()
                        || (!ex.isResponse()
                                && ex.getErrorCode() != 0x0b)) {
                    /*
                     * Stop unless continuing is enabled and the error was an
                     * exception response or has error code 0x0b.
                     */
                    success = false;
                    break;
                }
            }
        }
        String resTime = Metric.formatNanoTime(master.getResponseTime());
        // The status bar is updated only when the formatted response time changes, so repeated
        // passes do not flood it.
        if (!resTime.equals(lastResponseTime)) {
            statusBar.showMessage("Response time: " + resTime);
            lastResponseTime = resTime;
        }
        return success;
    }

    /**
     * Given an array of registers of the same function number, return an array
     * of read or write file record groups based on the registers and current
     * settings.
     * 
     * @param regs
     *            the register array, ordered by ascending register index.
     * @param write
     *            true to get an array of write groups, false to get an array of
     *            read groups.
     * @return the FileGroup array.
     */
    private FileGroup[] getFileGroups(ModbusRegister[] regs, boolean write) {
        // Uses the same run-building rule as read and write, but each group also carries the file
        // number of its first register. An empty input gives an empty array.
        if (regs.length == 0) {
            return new FileGroup[0];
        }
        ArrayList<FileGroup> fileGroupList = new ArrayList<>();
        FileRegisters fileRegisters = settings.getFileRegisters();
        ModbusFilePacker packer = new ModbusFilePacker(fileRegisters);
        int regIndex, nextRegIndex;
        BigValueFlags bigValue = settings.getBigValue().getValue();
        for (regIndex = 0; regIndex < regs.length; regIndex = nextRegIndex) {
            ModbusRegister reg = regs[regIndex];
            int fileNum = reg.getFileNum();
            int address = reg.getAddress();
            int maxVals = getMaxFileValues(packer, fileNum, address, write);
            int count = 0;
            int nextAddress = address;
            nextRegIndex = regIndex;
            for (; count < maxVals && nextRegIndex < regs.length;
                    count++, nextRegIndex++) {
                ModbusRegister nextReg = regs[nextRegIndex];
                if (nextAddress != nextReg.getAddress()) {
                    break;
                }
                nextAddress = bigValue.nextAddress(nextAddress,
                        nextReg.getValueSize());
            }
            assert nextRegIndex > regIndex;
            int valueCount = nextRegIndex - regIndex;
            FileGroup fileGroup = new FileGroup(fileNum, address, valueCount);
            fileGroupList.add(fileGroup);
        }
        return fileGroupList.toArray(new FileGroup[fileGroupList.size()]);
    }

    /**
     * Read the specified file registers from the slave. This method returns
     * immediately - status information is written to the given status bar.
     * 
     * @param regs
     *            the registers of the same type to read, sorted by ascending
     *            address.
     * @param statusBar
     *            the status bar to show status and error messages in.
     */
    public void readFileRecord(final Register[] regs, StatusBar statusBar) {
        // An empty array is not rejected here. getFileGroups then returns no groups, no request is
        // sent, and done still reports OK.
        final ModbusClient client = getClient();
        if (client == null) {
            statusBar.showError("I100", "Connection closed");
            return;
        }

        statusBar.clear();
        statusBar.showMessage("Reading file registers ...");

        execute(new Task() {
            ModbusMaster master;

            @Override
            public void run()
                    throws InterruptedException, IOException, ModbusException,
                    ValueException {
                GeneralSettings genSet = settings.getGeneral();
                int slaveId = (int) genSet.getSlaveId().getValue();
                int pduSize = (int) genSet.getMaxPdu().getValue();
                boolean enforceCount = (boolean) genSet.
                        getEnforceCountLimits().getValue();
                boolean strict = (boolean) genSet.
                        getStrictChecking().getValue();
                boolean allowLong = (boolean) genSet.
                        getAllowLongMessages().getValue();
                // No register model is given. The file packer set below supplies the file register
                // data.
                master = new ModbusMaster(null, client, slaveId, pduSize,
                        enforceCount, strict, allowLong, false);
                FileRegisters fileRegisters = settings.getFileRegisters();
                ModbusFilePacker packer = new ModbusFilePacker(fileRegisters);
                master.setModbusFilePacker(packer);
                int requestDelay = (int) genSet.getRequestDelay().getValue();
                FileGroup[] fileGroups = getFileGroups(regs, false);
                for (int i = 0; i < fileGroups.length; i++) {
                    if (i != 0 && requestDelay != 0) {
                        Thread.sleep(requestDelay);
                    }
                    master.readFileRecord(fileGroups[i]);
                }
            }

            @Override
            public void done() {
                statusBar.showMessage("OK - response time "
                        + Metric.formatNanoTime(master.getResponseTime()));
            }

            @Override
            public void exceptionOccurred(Exception ex) {
                showException(ex, statusBar);
                if (ex instanceof IOException) {
                    stop();
                }
            }
        });
    }

    /**
     * Write the specified file registers to the slave. This method returns
     * immediately - status information is written to the given status bar.
     * 
     * @param regs
     *            the registers of the same type to write, sorted by ascending
     *            address.
     * @param statusBar
     *            the status bar to show status and error messages in.
     */
    public void writeFileRecord(final Register[] regs, StatusBar statusBar) {
        final ModbusClient client = getClient();
        if (client == null) {
            statusBar.showError("I100", "Connection closed");
            return;
        }

        statusBar.clear();
        statusBar.showMessage("Writing file registers ...");

        execute(new Task() {
            ModbusMaster master;

            @Override
            public void run()
                    throws InterruptedException, IOException, ModbusException,
                    ValueException {
                GeneralSettings genSet = settings.getGeneral();
                int slaveId = (int) genSet.getSlaveId().getValue();
                int pduSize = (int) genSet.getMaxPdu().getValue();
                boolean enforceCount = (boolean) genSet.
                        getEnforceCountLimits().getValue();
                boolean strict = (boolean) genSet.
                        getStrictChecking().getValue();
                boolean allowLong = (boolean) genSet.
                        getAllowLongMessages().getValue();
                boolean singleWrite = (boolean) genSet.getSingleWrite().
                        getValue();
                master = new ModbusMaster(null, client, slaveId, pduSize,
                        enforceCount, strict, allowLong, singleWrite);
                FileRegisters fileRegisters = settings.getFileRegisters();
                ModbusFilePacker packer = new ModbusFilePacker(fileRegisters);
                master.setModbusFilePacker(packer);
                int requestDelay = (int) genSet.getRequestDelay().getValue();
                FileGroup[] fileGroups = getFileGroups(regs, true);

                for (int i = 0; i < fileGroups.length; i++) {
                    if (i != 0 && requestDelay != 0) {
                        Thread.sleep(requestDelay);
                    }
                    master.writeFileRecord(fileGroups[i]);
                }
            }

            @Override
            public void done() {
                statusBar.showMessage("OK - response time "
                        + Metric.formatNanoTime(master.getResponseTime()));
            }

            @Override
            public void exceptionOccurred(Exception ex) {
                showException(ex, statusBar);
                if (ex instanceof IOException) {
                    stop();
                }
            }
        });
    }

    /**
     * Private convenience method to show an error in the status bar and the
     * Reporter when a Modbus transaction fails.
     * 
     * @param ex
     *            the exception to handle.
     * @param statusBar
     *            the status bar.
     */
    private void showException(Throwable ex, StatusBar statusBar) {
        // Logged through the no-status-bar reporter, so the message appears once in the status bar
        // rather than twice.
        String helpId = Exceptions.getHelpId(ex);
        String message = Exceptions.getMessage(ex);
        reporterNSB.error(helpId, message);
        statusBar.showError(helpId, message, statusBar.getClearAction());
    }
}
