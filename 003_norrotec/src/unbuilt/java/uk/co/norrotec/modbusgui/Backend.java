/*
 * Runs Modbus communication away from the GUI thread, in one of three modes: master, slave or
 * monitor. Start, stop, mode changes and setting updates are queued on one single-threaded control
 * executor, so they run one at a time in the order they were requested. Each run gets its own
 * cached pool, created at start and shut down at stop, which hosts the polling loop, the slave
 * service and user tasks. Settings listeners push changed values into the live client, slave and
 * packet types. Listeners receive BackendState snapshots of the running/stopped flags and the
 * current mode's roles, and background task results are handed back on the AWT event queue.
 */
package uk.co.norrotec.modbusgui;

import java.awt.EventQueue;
import java.io.IOException;
import java.util.EnumMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

import uk.co.norrotec.event.ValueEvent;
import uk.co.norrotec.event.ValueListener;
import uk.co.norrotec.gui.StatusBar;
import uk.co.norrotec.io.Connection;
import uk.co.norrotec.modbus.AsciiPacketType;
import uk.co.norrotec.modbus.Logger;
import uk.co.norrotec.modbus.ModbusClient;
import uk.co.norrotec.modbus.ModbusException;
import uk.co.norrotec.modbus.ModbusMaster;
import uk.co.norrotec.modbus.ModbusModel;
import uk.co.norrotec.modbus.ModbusMonitor;
import uk.co.norrotec.modbus.ModbusService;
import uk.co.norrotec.modbus.ModbusSlave;
import uk.co.norrotec.modbus.PacketType;
import uk.co.norrotec.modbus.RtuPacketType;
import uk.co.norrotec.modbus.TcpPacketType;
import uk.co.norrotec.modbus.Tracer;
import uk.co.norrotec.util.Reporter;
import uk.co.norrotec.util.ThreadPool;
import uk.co.norrotec.util.ValueException;
import uk.co.norrotec.util.Variable;

/*
 * The Backend class contains the communication core of the program.
 * It uses several "worker threads" to perform functions asynchronously,
 * so that the GUI does not hang during potentially lengthy communication
 * events.
 */

public class Backend {
    
    /**
     * Keys of modeMap; when the backend is built in single mode only master has an entry.
     */
    public enum Mode {
        master,
        slave,
        monitor;
    }
    
    //
    // Start/stop state, reported to the state listeners
    //
    
    private volatile boolean isRunning = false; // Start operation complete and not yet
                                                // commenced subsequent Stop
    private boolean isStopped = true;  // Stop operation complete and not yet
                                       // commenced subsequent Start
    
    private BackendState.Source listeners = new BackendState.Source();
    
    /**
     * Sends the new listener a snapshot of the current state straight away, so it does not have to
     * wait for the next change to learn it.
     */
    public synchronized void addStateListener(BackendState.Listener listener) {
        listeners.addListener(listener);
        listener.stateChanged(new BackendState(isRunning, isStopped,
                mode.isMaster(), mode.isSlave()));
    }
    
    public synchronized void removeStateListener(BackendState.Listener listener) {
        listeners.removeListener(listener);
    }
    
    /**
     * Builds a fresh snapshot from both flags and the current mode's master/slave roles; it is
     * called from the control-thread tasks and from the constructor.
     */
    private void reportState() {
        listeners.reportState(new BackendState(isRunning, isStopped,
                mode.isMaster(), mode.isSlave()));
    }
    
    //
    // Fields
    //
    
    private final Frontend frontend;
    private final Settings settings;
    /**
     * Used by setupSlave and by the slave and monitor modes, whose service is started on this
     * interface; the shutdown hook checks it for null before closing it.
     */
    private final InterfaceSettings masterInterfaceSettings;
    /**
     * Opened by setupClient for the client connection; both master and monitor stop close it.
     */
    private final InterfaceSettings slaveInterfaceSettings;
    private Logger logger;
    /**
     * Read when the tracer and service are built, and also watched directly so tracing can be
     * switched while running.
     */
    private final Variable<Boolean> traceSetting, rawTraceSetting;
    
    private Thread.UncaughtExceptionHandler exceptionHandler;
    
    private EnumMap<Mode, BackendMode> modeMap;
    /**
     * Replaced only on the control thread and only while stopped, so a running mode is never
     * swapped under its own stop.
     */
    private BackendMode mode;
    
    /**
     * The single thread serialises lifecycle tasks and setting updates; code running here can use
     * isStopped and mode without further locking.
     */
    private final ExecutorService controlExecutor;
    /**
     * Non-null from StartTask until a StopTask finishes; callers copy it into a local before
     * checking and using it.
     */
    private volatile ExecutorService poolExecutor;
    
    /**
     * These three fields are set during a mode's start and nulled in its stop; readers on other
     * threads copy them to a local before testing for null.
     */
    private volatile ModbusClient client;
    private volatile ModbusSlave slave;
    private volatile ModbusService service;
    
    /**
     * Kept so that maxPdu and allowLongMessages changes can reach the packet types already in use.
     */
    private volatile PacketType masterPacketType, slavePacketType;
    
    //
    // Constructor
    //
    
    public Backend(Frontend frontend, Settings settings, boolean singleMode,
            Thread.UncaughtExceptionHandler exceptionHandler) {
        this.frontend = frontend;
        this.settings = settings;
        this.exceptionHandler = exceptionHandler;
        logger = null;
        
        GeneralSettings generalSettings = settings.getGeneral();
        
        traceSetting = generalSettings.getTraceSetting();
        rawTraceSetting = generalSettings.getRawTraceSetting();
        
        masterInterfaceSettings = settings.getMasterInterface();
        slaveInterfaceSettings = settings.getSlaveInterface();
        
        // The hook closes the interfaces when the JVM exits. Registering it throws if shutdown has
        // already begun or if it is not permitted; either case is ignored and the backend still
        // works.
        try {
            Runtime.getRuntime().addShutdownHook(new Thread(
                new Runnable() {
                    public void run() {
                        // The slave interface settings are closed without a check, while the
                        // master ones may be null and are tested first.
                        slaveInterfaceSettings.getInterface().close();
                        if (masterInterfaceSettings != null)
                            masterInterfaceSettings.getInterface().close();
                    }
                }, "Backend-Shutdown"));
        } catch (IllegalStateException | SecurityException ex) {
        }
        
        // One thread, so a setting update queued behind a StopTask sees the fields already
        // cleared.
        controlExecutor = ThreadPool.createSingle("Backend-Control",
                exceptionHandler);
        poolExecutor = null;
        
        client = null;
        slave = null;
        service = null;
        masterPacketType = null;
        slavePacketType = null;
        
        modeMap = new EnumMap<Mode, BackendMode>(Mode.class);
        modeMap.put(Mode.master, new MasterMode());
        // Slave and monitor are only registered when not in single mode.
        if (! singleMode) {
            modeMap.put(Mode.slave, new SlaveMode());
            modeMap.put(Mode.monitor, new MonitorMode());
        }
        
        // The backend always begins in master mode and in the stopped state.
        mode = modeMap.get(Mode.master);
        reportState();
        
        Variable<? extends Number> slaveId = generalSettings.getSlaveId();
        // Every setting listener below follows the same pattern: it posts a Runnable to the
        // control executor, which reads the variable's latest value when it runs. If the target
        // object is null because nothing is running, the change is dropped; the next start picks
        // the value up again when it builds its objects.
        slaveId.addValueListener(new ValueListener()  {
            public void valueChanged(ValueEvent event) {
                controlExecutor.execute(
                    new Runnable() {
                        public void run() {
                            if (slave != null) {
                                slave.setSlaveId(slaveId.getValue().intValue());
                            }
                        }
                    }
                );
            }
        });
        
        // maxPdu goes to the slave and to both packet types, because each of them enforces the
        // limit on its own side.
        Variable<? extends Number> maxPdu = generalSettings.getMaxPdu();
        maxPdu.addValueListener(new ValueListener()  {
            public void valueChanged(ValueEvent event) {
                controlExecutor.execute(
                    new Runnable() {
                        public void run() {
                            int value = maxPdu.getValue().intValue();
                            if (slave != null) slave.setMaxPdu(value);
                            if (masterPacketType != null)
                                masterPacketType.setMaxPdu(value);
                            if (slavePacketType != null)
                                slavePacketType.setMaxPdu(value);
                        }
                    }
                );
            }
        });
        
        // Only the slave takes this one; client-side requests read it afresh in read, write and
        // poll.
        Variable<Boolean> enforceCountLimits =
                settings.getGeneral().getEnforceCountLimits();
        enforceCountLimits.addValueListener(new ValueListener()  {
            public void valueChanged(ValueEvent event) {
                controlExecutor.execute(
                    new Runnable() {
                        public void run() {
                            if (slave != null) {
                                slave.setEnforceCountLimits(
                                        enforceCountLimits.getValue());
                            }
                        }
                    }
                );
            }
        });
        
        Variable<Boolean> strictChecking =
              settings.getGeneral().getStrictChecking();
        strictChecking.addValueListener(new ValueListener()  {
            public void valueChanged(ValueEvent event) {
                controlExecutor.execute(
                    new Runnable() {
                        public void run() {
                            if (slave != null) {
                                slave.setStrictChecking(strictChecking.getValue());
                            }
                        }
                    }
                );
            }
        });
        
        Variable<Boolean> allowLongMessages =
                settings.getGeneral().getAllowLongMessages();
        // Like maxPdu, this is applied to the slave and to both packet types.
        allowLongMessages.addValueListener(new ValueListener()  {
            public void valueChanged(ValueEvent event) {
                controlExecutor.execute(
                    new Runnable() {
                        public void run() {
                            boolean allow = allowLongMessages.getValue();
                            if (slave != null) slave.setAllowLongMessages(allow);
                            if (masterPacketType != null)
                                masterPacketType.setAllowLongMessages(allow);
                            if (slavePacketType != null)
                                slavePacketType.setAllowLongMessages(allow);
                        }
                    }
                );
            }
        });
        
        // Retries and timeout affect only the client, so they matter in master and monitor modes.
        Variable<? extends Number> retries = generalSettings.getRetries();
        retries.addValueListener(new ValueListener()  {
            public void valueChanged(ValueEvent event) {
                controlExecutor.execute(
                    new Runnable() {
                        public void run() {
                            if (client != null)
                                client.setRetries(retries.getValue().intValue());
                        }
                    }
                );
            }
        });
        
        Variable<? extends Number> replyTimeout =
                generalSettings.getReplyTimeout();
        replyTimeout.addValueListener(new ValueListener() {
            public void valueChanged(ValueEvent event) {
                controlExecutor.execute(
                    new Runnable() {
                        public void run() {
                            if (client != null) {
                                client.setTimeout(replyTimeout.getValue()
                                        .intValue());
                            }
                        }
                    }
                );
            }
        });
        
        final Variable<? extends Number> responseDelay =
                generalSettings.getResponseDelay();
        // The listener is only attached when the setting exists.
        if (responseDelay != null) {
            responseDelay.addValueListener(new ValueListener() {
                public void valueChanged(ValueEvent event) {
                    controlExecutor.execute(
                        new Runnable() {
                            public void run() {
                                if (service != null) {
                                    service.setResponseDelay(responseDelay.
                                        getValue().intValue());
                                }
                            }
                        }
                    );
                }
            });
        }
        
        // The trace listeners act at once on the caller's thread instead of going through the
        // control executor. Each copies the volatile field into a local first, so a stop that
        // nulls the field between the check and the call cannot cause a NullPointerException.
        traceSetting.addValueListener(new ValueListener()  {
            public void valueChanged(ValueEvent event) {
                boolean enabled = traceSetting.getValue();
                ModbusClient currentClient = client;
                if (currentClient != null)
                    currentClient.getTracer().setTraceEnabled(enabled);
                ModbusService currentService = service;
                if (currentService != null)
                    currentService.setTraceEnabled(enabled);
            }
        });
        
        rawTraceSetting.addValueListener(new ValueListener()  {
            public void valueChanged(ValueEvent event) {
                boolean enabled = rawTraceSetting.getValue();
                ModbusClient currentClient = client;
                if (currentClient != null)
                    currentClient.getTracer().setRawTraceEnabled(enabled);
                ModbusService currentService = service;
                if (currentService != null)
                    currentService.setRawTraceEnabled(enabled);
            }
        });
    }
    
    //
    // Configuration
    //
    
    public void setLogger(Logger logger) {
        // The logger is only read when a Tracer or ModbusService is built at start, so a change
        // takes effect on the next start.
        this.logger = logger;
    }
    
    //
    // Backend lifecycle
    //
    
    private class StartTask implements Runnable {

        /**
         * Runs on the control thread. Clearing isStopped before mode.start puts the backend in a
         * visible "starting" state, neither running nor stopped, until the start succeeds.
         */
        public void run() {
            
            // Invariant kept by both tasks: the backend is never running and stopped at the same
            // time.
            assert(! isRunning || ! isStopped);
            // A second start queued while already running, or while starting, finds isStopped
            // false and does nothing.
            if (! isStopped) return;
            
            try {
                isStopped = false;
                reportState();
                
                // A new pool is made for each run because StopTask shuts down the previous one.
                poolExecutor = ThreadPool.createCached("Backend-Pool",
                    exceptionHandler);
                mode.start();
                isRunning = true;
                reportState();
            } catch (IOException ex) {
                // Undoes a partial start. mode.stop closes the interfaces and nulls whatever setup
                // had already assigned, even when the failure happened halfway through setupClient
                // or setupSlave.
                mode.stop();
                poolExecutor.shutdownNow();
                isStopped = true;
                reportState();
                // isRunning is still false here, so the queued StopTask returns at its first
                // check, but its finally block still runs: it nulls poolExecutor and reports the
                // stopped state once more.
                controlExecutor.execute(new StopTask());
                frontend.getStatusBar().showException(ex);
            }
            assert(isRunning || isStopped);
        }
    }
    
    private class StopTask implements Runnable {

        /**
         * Runs on the control thread. Its finally block runs even on the early return, so every
         * StopTask ends with poolExecutor null and isStopped true.
         */
        public void run() {
            
            try {
                assert(! isRunning || ! isStopped);
                if (! isRunning) return;
                
                // Cleared first so that execute and doPoll refuse new work while the mode is being
                // torn down.
                isRunning = false;
                reportState();
                
                // The interfaces are closed first, then pool threads are interrupted through
                // shutdownNow and awaited for up to 10 seconds. A timeout or an interrupt is
                // ignored, and stopped is reported anyway.
                mode.stop();
                poolExecutor.shutdownNow();
                poolExecutor.awaitTermination(10, TimeUnit.SECONDS);
            } catch (SecurityException ex) {
            } catch (InterruptedException ex) {
            } finally {
                poolExecutor = null;
                isStopped = true;
                reportState();
                assert(isRunning || isStopped);
            }
        }
    }
    
    /**
     * Both methods only queue a task and return at once; the real outcome reaches callers through
     * the state listeners.
     */
    public void start() {
        controlExecutor.execute(new StartTask());
    }
    
    public void stop() {
        controlExecutor.execute(new StopTask());
    }
    
    /**
     * The map lookup happens on the caller's thread, but the switch happens on the control thread
     * and only if stopped at that moment; otherwise the request is silently dropped. Because it
     * queues behind pending tasks, calling setMode right after stop() takes effect once that stop
     * has finished.
     */
    public void setMode(Mode newModeType) {
        final BackendMode newMode = modeMap.get(newModeType);
        
        controlExecutor.execute(new Runnable() {
            public void run() {
                if (isStopped) {
                    mode = newMode;
                    reportState();
                }
            }
        });
    }
    
    //
    // Returns the configured packet type for the specified interface
    //
    
    private PacketType getPacketType(InterfaceSettings interfaceSettings) {
        
        // Every call creates a new packet type from the interface's string setting. An
        // unrecognised string throws IllegalStateException, which is not the IOException that
        // StartTask catches.
        String packetField = interfaceSettings.getPacketType();
        PacketType packetType;
        
        if (packetField.equals("tcp")) {
            packetType = new TcpPacketType();
        } else if (packetField.equals("rtu")) {
            packetType = new RtuPacketType();
        } else if (packetField.equals("ascii")) {
            packetType = new AsciiPacketType();
        } else {
            throw new IllegalStateException("Bad packet type: " + packetField);
        }
        
        // The packet type is seeded with the current general values; later changes arrive through
        // the constructor's listeners.
        GeneralSettings general = settings.getGeneral();
        packetType.setMaxPdu(general.getMaxPdu().getValue().intValue());
        packetType.setAllowLongMessages(general.getAllowLongMessages()
                .getValue().booleanValue());
        packetType.setEomTimeout(interfaceSettings.getEomTimeout());
        return packetType;
    }
    
    //
    // Called for master and 'monitor' modes
    //
    
    private void setupClient() throws IOException {
        GeneralSettings general = settings.getGeneral();
        // masterPacketType is assigned before the interface is opened, so if open throws the
        // packet type is set while the client is still null; mode.stop in StartTask's catch then
        // clears it.
        Interface iface = slaveInterfaceSettings.getInterface();
        masterPacketType = getPacketType(slaveInterfaceSettings);
        Connection c = iface.open(frontend.getStatusBar());
        // The tracer is given the current trace flags and the connection before the client is
        // built around it.
        Tracer tracer = new Tracer(logger);
        tracer.setTraceEnabled(traceSetting.getValue().booleanValue());
        tracer.setRawTraceEnabled(rawTraceSetting.getValue().booleanValue());
        tracer.setConnection(c);
        
        client = new ModbusClient(c, masterPacketType, tracer,
                slaveInterfaceSettings.getAlwaysRespond(),
                frontend.getStatusBar());
        // Retries and timeout are copied in now; the listeners keep them current afterwards.
        client.setRetries(general.getRetries().getValue().intValue());
        client.setTimeout(general.getReplyTimeout().getValue().intValue());
    }
    
    //
    // Called for slave and 'monitor' modes
    //
    
    private void setupSlave(boolean singleSlave) {
        // singleSlave is false for slave mode and true for monitor mode. The slave is configured
        // from the current general settings, just as the listeners would.
        slavePacketType = getPacketType(masterInterfaceSettings);
        slave = new ModbusSlave(settings.getRegisters(), 1, singleSlave);
        slave.setPacketType(slavePacketType);
        GeneralSettings general = settings.getGeneral();
        slave.setSlaveId(general.getSlaveId().getValue().intValue());
        slave.setMaxPdu(general.getMaxPdu().getValue().intValue());
        slave.setEnforceCountLimits(general.getEnforceCountLimits()
            .getValue().booleanValue());
        slave.setStrictChecking(general.getStrictChecking().getValue());
        slave.setAllowLongMessages(general.getAllowLongMessages()
            .getValue().booleanValue());
    }
    
    /**
     * Returns null whenever no master or monitor run is active.
     */
    public ModbusClient getClient() { return client; }
    
    //
    // Classes representing 'modes'
    //
    
    private interface BackendMode {
        /**
         * start runs on the control thread after poolExecutor has been created. stop is also
         * called after a failed start, so it may meet partly set-up state.
         */
        public void start() throws IOException;
        public void stop();
        public boolean isMaster();
        public boolean isSlave();
    }
    
    //
    // MASTER mode
    //
    
    private class MasterMode implements BackendMode {
        
        public boolean isMaster() { return true; }
        public boolean isSlave() { return false; }

        public void start() throws IOException {
            // The empty trace prefix is used here because only one side is traced in master mode.
            setupClient();
            
            client.getTracer().setPrefix("");
        
            //
            // Start the polling task if configured
            //

            if (settings.getGeneral().getPoll() != null) {
                // The loop runs a pass while the poll flag is true, stops when a pass returns
                // false, and sleeps passDelay milliseconds between passes, where 0 means no pause.
                // While the flag is false it checks again every 200 ms. It ends on interruption
                // from shutdownNow, on an IOException, which is shown, or on a failed pass, and in
                // every case it queues a stop. poll() signals a missing client by throwing
                // InterruptedException, which also ends the loop.
                poolExecutor.execute(new Runnable() {
                    public void run() {
                        GeneralSettings general = settings.getGeneral();
                        Variable<Boolean> poll = general.getPoll();
                        
                        try {
                            while (! Thread.interrupted()) {
                                if (poll.getValue()) {
                                    boolean ok = poll();
                                    if (! ok) break;
                                    int delay =
                                            general.getPassDelay().getValue()
                                            .intValue();
                                    if (delay != 0) {
                                        Thread.sleep(delay);
                                    }
                                } else {
                                    Thread.sleep(200);
                                }
                            }
                        } catch (IOException ex) {
                            frontend.getStatusBar().showException(ex);
                        } catch (InterruptedException ex) {
                        }
                        // When the loop ended because a stop was already in progress, this extra
                        // StopTask finds isRunning false and only repeats its finally block.
                        Backend.this.stop();
                    }
                });
            }
        }
        
        public void stop() {
            // Closes the client's interface and forgets the client and its packet type.
            slaveInterfaceSettings.getInterface().close();
            client = null;
            masterPacketType = null;
        }
    }
    
    //
    // SLAVE mode
    //
    
    private class SlaveReporter implements Reporter {
        
        /**
         * Wraps the status bar for the service. warning() also counts a communication error on the
         * slave; every other method forwards unchanged.
         */
        private final ModbusSlave slave;
        private final StatusBar statusBar;
        
        private SlaveReporter(ModbusSlave slave) {
            this.slave = slave;
            // The status bar is captured once, when the reporter is built.
            this.statusBar = frontend.getStatusBar();
        }
        
        public void warning(String helpId, String text) {
            slave.incrementCommErrorCount();
            statusBar.warning(helpId, text);
        }
            
        public void fatal(String text) {
            statusBar.fatal(text);
        }
            
        public void fatal(String text, Throwable t) {
            statusBar.fatal(text, t);
        }
            
        public void error(String helpId, String text) {
            statusBar.error(helpId, text);
        }
            
        public void info(String helpId, String text) {
            statusBar.info(helpId, text);
        }
            
        public void debug(String text) {
            statusBar.debug(text);
        }
            
        public void debug(String text, Throwable t) {
            statusBar.debug(text, t);
        }
            
        public void trace(String text) {
            statusBar.trace(text);
        }
            
        public void clear() {
            statusBar.clear();
        }

    }
    
    private class SlaveMode implements BackendMode {
        
        public boolean isMaster() { return false; }
        public boolean isSlave() { return true; }

        public void start() throws IOException {
            // The slave is built first, because the service below wraps it and reuses
            // slavePacketType.
            setupSlave(false);
            slave.setDeviceId(settings.getDeviceId().getDeviceId());
            slave.setCmd17Data(settings.getDeviceId().getCmd17Data());
                    
            Interface iface = masterInterfaceSettings.getInterface();
            service = new ModbusService(slave, slavePacketType, logger,
                masterInterfaceSettings.getAlwaysRespond(),
                    new SlaveReporter(slave));
            service.setTracePrefix("");
            service.setTraceEnabled(traceSetting.getValue());
            service.setRawTraceEnabled(rawTraceSetting.getValue());
            service.setResponseDelay(settings.getGeneral().getResponseDelay()
                    .getValue());
            // The service is handed the run's pool, so its threads are interrupted by StopTask's
            // shutdownNow.
            iface.startSlave(poolExecutor, service, frontend.getStatusBar());
        }
        
        public void stop() {
            // Closes the interface the service listens on and drops the slave-side objects.
            masterInterfaceSettings.getInterface().close();
            slave = null;
            service = null;
            slavePacketType = null;
        }
    }
    
    //
    // MONITOR mode
    //
    
    private class MonitorMode implements BackendMode {
        
        public boolean isMaster() { return true; }
        public boolean isSlave() { return true; }
        
        public void start() throws IOException {
            // The slave is built in single-slave form and the client is opened on the other
            // interface. ModbusMonitor combines the two, and the service receives requests on
            // masterInterfaceSettings' interface.
            setupSlave(true);
            setupClient();
            
            // The prefixes "S" for the client tracer and "M" for the service tell the two
            // directions apart in one log.
            client.getTracer().setPrefix("S");
                    
            ModbusMonitor monitor = new ModbusMonitor(client, slave);
            GeneralSettings general = settings.getGeneral();
            Interface iface = masterInterfaceSettings.getInterface();
            service = new ModbusService(monitor, slavePacketType, logger,
                masterInterfaceSettings.getAlwaysRespond(),
                    new SlaveReporter(slave));
            service.setTracePrefix("M");
            service.setTraceEnabled(traceSetting.getValue());
            service.setRawTraceEnabled(rawTraceSetting.getValue());
            service.setResponseDelay(settings.getGeneral().getResponseDelay()
                    .getValue());
            iface.startSlave(poolExecutor, service, frontend.getStatusBar());
        }
        
        public void stop() {
            // Both interfaces are closed, and every field set by setupSlave, setupClient and start
            // is cleared.
            slaveInterfaceSettings.getInterface().close();
            masterInterfaceSettings.getInterface().close();
            client = null;
            slave = null;
            service = null;
            masterPacketType = null;
            slavePacketType = null;
        }
    }
    
    //
    // Asynchronous task execution
    //

    public interface Task  {
        /**
         * run executes on a pool thread; afterwards exactly one of done or exceptionOccurred is
         * called on the AWT event thread, unless run ended with InterruptedException, in which
         * case neither is called.
         */
        public void run() throws InterruptedException, IOException,
                ModbusException, ValueException;
        public void done();
        public void exceptionOccurred(Exception ex);
    }
    
    public void execute(final Task task) {
        
        // The task is silently dropped when the backend is not running, or when the pool is shut
        // down between this check and submission (RejectedExecutionException). A dropped task gets
        // no callback at all.
        ExecutorService pool = poolExecutor;
        if (! isRunning || pool == null) return;
        
        try {
            pool.execute(new Runnable() {
                public void run() {
                    try {
                        task.run();
                        EventQueue.invokeLater(new Runnable() {
                            public void run() {
                                task.done();
                            }
                        });
                    } catch (final InterruptedException ex) {
                    } catch (final Exception ex) {
                        EventQueue.invokeLater(new Runnable() {
                            public void run() {
                                task.exceptionOccurred(ex);
                            }
                        });
                    }
                }
            });
        } catch (RejectedExecutionException ex) {
        }
    }
    
    //
    // Single poll pass, run in the background
    //
    
    public void doPoll() {
        
        // Runs a single pass whose boolean result is ignored. An IOException is shown and queues a
        // stop; an interruption ends the pass quietly.
        ExecutorService pool = poolExecutor;
        if (! isRunning || pool == null) return;
        
        try {
            pool.execute(new Runnable() {
                public void run() {
                    try {
                        poll();
                    } catch (IOException ex) {
                        frontend.getStatusBar().showException(ex);
                        stop();
                    } catch (InterruptedException ex) {
                    }
                }
            });
        } catch (RejectedExecutionException ex) {
        }
    }
    
    //
    // Response time display
    //
    
    private volatile long lastResponseTime = 0;

    // Converts the response time to a human-readable string
    public static String responseTimeToString(long micros) {
        // Values under 1000 are printed whole, for example 850 gives "850µS"; larger ones are
        // divided by 1000 with two decimals, for example 2500 gives "2.50mS", using the default
        // locale's decimal separator.
        if (micros < 1000) {
            return micros + "\u00B5S";
        } else {
            return String.format("%.2fmS", micros/1000.0);
        }
    }
    
    /**
     * Called at the end of each poll pass; it does nothing when no client exists.
     */
    public void updateResponseTime() {
        ModbusClient client = this.client;
        if (client == null) return;
        long responseTime = client.getResponseTime();
        if (responseTime != lastResponseTime) {
            frontend.getStatusBar().showMessage("Response time: " +
                    responseTimeToString(responseTime));
            lastResponseTime = responseTime;
        }
    }
    
    //
    // Read a specified register
    //
    
    public void read(final int address) {
        
        // The client is checked on the caller's thread, and if it is missing the method reports
        // I100 and returns. The captured reference lets done() read the response time even after
        // the field has been nulled by a stop.
        final StatusBar statusBar = frontend.getStatusBar();
        final ModbusClient modbusClient = getClient();
        if (modbusClient == null) {
            statusBar.showError("I100", "Connection closed");
            return;
        }
        statusBar.clear();
        statusBar.showMessage("Reading register " + address + " ...");
        
        // Launch a background task to read the register.
        execute(new Task() {
            
            public void run() throws InterruptedException, IOException,
                    ModbusException, ValueException {
                
                // A fresh ModbusMaster is built for each request from the settings as they are at
                // run time, and it reads a count of 1 at the address.
                GeneralSettings general = settings.getGeneral();
                int slaveId = general.getSlaveId().getValue().intValue();
                int maxPdu = general.getMaxPdu().getValue().intValue();
                boolean enforceCountLimits =
                    general.getEnforceCountLimits().getValue();
                boolean strictChecking = general.getStrictChecking().getValue();
                boolean allowLongMessages =
                    general.getAllowLongMessages().getValue();

                Registers registers = settings.getRegisters();
                ModbusMaster master = new ModbusMaster(registers, modbusClient,
                    slaveId, maxPdu, enforceCountLimits, strictChecking,
                        allowLongMessages);
                master.read(address, 1);
            }

            public void done() {
                long responseTime = modbusClient.getResponseTime();
                statusBar.showMessage("OK - response time " +
                    responseTimeToString(responseTime));

            }

            // Only an IOException stops the backend; Modbus and value errors are only shown.
            public void exceptionOccurred(Exception ex) {
                showException(ex);

                if (ex instanceof IOException) {
                    stop();
                }
            }
        });
    }

    //
    // Write a specified register
    //
    
    public void write(final int address) {

        final StatusBar statusBar = frontend.getStatusBar();
        // Mirrors read: the client is checked on the caller's thread and the background task
        // builds a fresh ModbusMaster with count 1.
        final ModbusClient modbusClient = getClient();
        if (modbusClient == null) {
            statusBar.showError("I100", "Connection closed");
            return;
        }
        statusBar.clear();
        statusBar.showMessage("Writing register " + address + " ...");
        
        execute(new Task() {
            
            public void run() throws InterruptedException, IOException,
                    ModbusException, ValueException {
                
                GeneralSettings general = settings.getGeneral();
                int slaveId = general.getSlaveId().getValue().intValue();
                int maxPdu = general.getMaxPdu().getValue().intValue();
                boolean enforceCountLimits =
                    general.getEnforceCountLimits().getValue();
                boolean strictChecking = general.getStrictChecking().getValue();
                boolean allowLongMessages =
                    general.getAllowLongMessages().getValue();

                Registers registers = settings.getRegisters();
                ModbusMaster master = new ModbusMaster(registers, modbusClient,
                    slaveId, maxPdu, enforceCountLimits, strictChecking,
                        allowLongMessages);
                master.write(address, 1);
            }

            public void done() {
                long responseTime = modbusClient.getResponseTime();
                statusBar.showMessage("OK - response time " +
                    responseTimeToString(responseTime));

            }

            // As in read, only an IOException stops the backend.
            public void exceptionOccurred(Exception ex) {
                showException(ex);
                if (ex instanceof IOException) {
                    stop();
                }
            }
        });
    }

    //
    // Poll all relevant slave register addresses
    //
    
    private boolean poll() throws InterruptedException, IOException {
        
        StatusBar statusBar = frontend.getStatusBar();
        // A missing client ends polling by throwing InterruptedException, which callers catch
        // without showing a second error.
        ModbusClient client = this.client;
        if (client == null) {
            statusBar.showError("I100", "Connection closed");
            throw new InterruptedException();
        }
        
        GeneralSettings general = settings.getGeneral();
        int slaveId = general.getSlaveId().getValue().intValue();
        int maxPdu = general.getMaxPdu().getValue().intValue();
        boolean enforceCountLimits =
            general.getEnforceCountLimits().getValue();
        boolean strictChecking = general.getStrictChecking().getValue();
        boolean allowLongMessages =
            general.getAllowLongMessages().getValue();

        ModbusModel registers = settings.getRegisters();
        ModbusMaster master = new ModbusMaster(registers, client,
            slaveId, maxPdu, enforceCountLimits, strictChecking,
            allowLongMessages);
        // The addresses array is walked with index i, which moves on by count after each request.
        // So a grouped request skips the next count-1 entries; for example, with {100,101,102,200}
        // and a group of 3 at 100, the next request is at 200.
        int[] addresses = registers.getAddresses();

        boolean ok = true;
        int i = 0;
        while (i < addresses.length) {
            
            // Checked before each request, so shutdownNow ends a pass between requests rather than
            // only at its end.
            if (Thread.interrupted()) throw new InterruptedException();
            
            int address = addresses[i];
            // With the single-value setting on, every address is requested alone; otherwise
            // getGroup chooses how many to combine.
            int count = general.getSingleValue().getValue() ? 1 :
                registers.getGroup(address, maxPdu, enforceCountLimits,
                    allowLongMessages);
            
            boolean isWrite = false;
            try {
                
                isWrite = registers.writable(address);
                if (isWrite) {
                    master.write(address, count);
                } else {
                    master.read(address, count);
                }
            } catch (ModbusException ex) {
                String reason = ex.getMessage();
                
                // For an exception that is not a response, error code 11 replaces the message with
                // the exception's explanation.
                if (! ex.isResponse()) {
                    int errorCode = ex.getErrorCode();
                    if (errorCode == 11) {
                        reason = ex.getExplanation();
                    }
                }
                
                String operation = isWrite ? "Write" : "Read";
                String sourcing = operation + " register " +
                    address;

                if (count > 1) {
                    sourcing += " (" + count + " values)";
                }

                String message = sourcing + "\n" + reason;
                statusBar.showError(ex.getHelpId(), message,
                    statusBar.getClearAction());

                // With continuePolling off, any Modbus error ends the pass with false. With it on,
                // the pass goes on after response errors and after non-response errors with code
                // 11, and stops on other non-response codes.
                if (! general.getContinuePolling().getValue() ||
                        (! ex.isResponse() &&
                        ex.getErrorCode() != 11)) {
                    ok = false;
                    break;
                }
            } catch (ValueException ex) {
                // A ValueException is treated here as something that cannot happen, and it escapes
                // as an AssertionError.
                throw new AssertionError(ex);
            }
            i += count;
            // The delay is re-read before each request, so a change applies in the middle of a
            // pass; 0 means no pause.
            int requestDelay =
                general.getRequestDelay().getValue().intValue();
            if (requestDelay != 0) {
                Thread.sleep(requestDelay);
            }

        }
        // Runs after a break as well, so a failed pass still refreshes the response time.
        updateResponseTime();
        return ok;
    }
    
    //
    // Display an exception in the status bar
    //
    
    private void showException(Throwable ex) {
        
        // Applies the same code-11 rule as poll: that case shows the explanation as an error with
        // its help id, and everything else goes to the generic exception display.
        StatusBar statusBar = frontend.getStatusBar();
        if (ex instanceof ModbusException) {
            ModbusException mex = (ModbusException) ex;
            
            if (! mex.isResponse()) {
                int errorCode = mex.getErrorCode();
                if (errorCode == 11) {
                    statusBar.error(mex.getHelpId(),
                            mex.getExplanation());
                    return;
                }
            }
        }
        statusBar.showException(ex);
    }

}
