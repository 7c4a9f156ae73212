/*
 * Runs the Modbus side of the GUI in one of three modes: a client that talks to a remote device, a
 * slave that serves the configured registers, or a monitor that builds both and hands them to a
 * ModbusMonitor as the handler of the serving side. Start, stop and mode changes are queued on one
 * single-thread control executor, so they run one at a time in call order. Settings listeners push
 * changed values to the live client, slave and packet types through that same queue. Each run
 * creates a fresh pool executor for reads, writes, file-record transfers and polling, whose
 * results reach the caller on the AWT event thread. The isRunning and isStopped flags together
 * encode stopped, in transition and running, and each change is pushed to state listeners.
 */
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
 * Callers construct it, register state listeners, pick a mode while stopped, call start, and only
 * then issue read, write or poll requests, which are dropped while not running.
 */
public class Backend {
	/**
	 * Keys of modeMap; when the backend is built master-only, just master has an entry.
	 */
	public enum Mode { master, slave, monitor }

	/**
	 * isStopped true with isRunning false means stopped, both false means starting or stopping,
	 * and isRunning true means running; both true must not occur, as the asserts in StartTask and
	 * StopTask check. They are volatile because pool and AWT threads read them while the control
	 * thread writes them.
	 */
	private volatile boolean isRunning = false, isStopped = true;

	private BackendState.Source listeners = new BackendState.Source();

	/**
	 * Synchronized with removal so the two don't interleave; the new listener gets the current
	 * state at once instead of waiting for the next change.
	 */
	public synchronized void addStateListener(BackendState.Listener listener) {
		listeners.addListener(listener);
		listener.stateChanged(new BackendState(isRunning, isStopped, mode.isMaster(), mode.isSlave()));
	}

	public synchronized void removeStateListener(BackendState.Listener listener) {
		listeners.removeListener(listener);
	}

	/**
	 * Builds the snapshot from both flags and the current mode, so it is called after every flag
	 * or mode change.
	 */
	private void reportState() {
		listeners.reportState(new BackendState(isRunning, isStopped, mode.isMaster(), mode.isSlave()));
	}

	private final Frontend frontend;
	private final Reporter reporter;
	private final Reporter reporterNSB; // reporter without the status bar
	private final Settings settings;
	private final InterfaceSettings masterInterfaceSettings;
	private final InterfaceSettings slaveInterfaceSettings;
	private final Variable<Boolean> tracing;
	private final Variable<Boolean> intTraceSetting;
	private final Variable<Boolean> rawTraceSetting;
	private final Variable<Boolean> readTraceSetting;
	private final Variable<Boolean> writeTraceSetting;

	private Thread.UncaughtExceptionHandler exceptionHandler;
	private BackendMode mode;
	private EnumMap<Mode, BackendMode> modeMap;
	private final ExecutorService controlExecutor;

	/**
	 * Null while stopped; StartTask creates it and StopTask clears it, so readers copy it to a
	 * local before the null check and use.
	 */
	private volatile ExecutorService poolExecutor;
	/**
	 * Set by setupClient and cleared by closeClient; operations read it without locking, so they
	 * can see null once a stop has begun.
	 */
	private volatile ModbusClient client;
	private volatile ModbusSlave slave;
	private volatile ModbusServiceFactory serviceFactory;
	private volatile Service service;
	/**
	 * Only the TCP serving side sets this; it is touched from the control thread and from the
	 * shutdown hook.
	 */
	private SocketServer server;
	private volatile PacketType masterPacketType;
	private volatile PacketType slavePacketType;

	/**
	 * Last formatted response time shown by poll, so an unchanged time is not posted again on
	 * every pass.
	 */
	private volatile String lastResponseTime = "";

	/**
	 * Only the two reporters are checked for null; settings is dereferenced straight away, so it
	 * must be non-null as well.
	 */
	public Backend(Frontend frontend, Settings settings, boolean masterOnly,
			Thread.UncaughtExceptionHandler exHandler, Reporter reporter, Reporter reporterNSB) {
		if (reporter == null) {
			throw new NullPointerException("reporter must not be null");
		}
		if (reporterNSB == null) {
			throw new NullPointerException("reporterNSB must not be null");
		}
		this.frontend = frontend;
		this.settings = settings;
		this.exceptionHandler = exHandler;
		this.reporter = reporter;
		this.reporterNSB = reporterNSB;
		this.tracing = settings.getGeneral().getTracingSetting();
		this.intTraceSetting = settings.getGeneral().getIntTraceSetting();
		this.rawTraceSetting = settings.getGeneral().getRawTraceSetting();
		this.readTraceSetting = settings.getGeneral().getReadTraceSetting();
		this.writeTraceSetting = settings.getGeneral().getWriteTraceSetting();
		this.masterInterfaceSettings = settings.getMasterInterface();
		this.slaveInterfaceSettings = settings.getSlaveInterface();

		// Closes the client and slave on JVM exit even when stop never ran; the hook calls them
		// directly rather than through the control executor.
		try {
			Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() {
				@Override
				public void run() {
					closeClient();
					closeSlave();
				}
			}, "Backend-Shutdown"));
		} catch (IllegalStateException | SecurityException ex) {
			// Ignore if shutdown is in progress.
			// Ignore if security manager disallows.
		}

		// A single thread serialises start, stop, mode changes and settings updates, so none of
		// them sees another half-done.
		this.controlExecutor = ThreadPool.createSingle("Backend-Control", exHandler);
		this.poolExecutor = null;
		this.client = null;
		this.slave = null;
		this.serviceFactory = null;
		this.service = null;
		this.server = null;
		this.masterPacketType = null;
		this.slavePacketType = null;
		this.modeMap = new EnumMap<>(Mode.class);
		this.modeMap.put(Mode.master, new MasterMode());
		if (!masterOnly) {
			this.modeMap.put(Mode.slave, new SlaveMode());
			this.modeMap.put(Mode.monitor, new MonitorMode());
		}
		// Master is the starting mode in every case, since it is the only mode present when
		// masterOnly is set.
		this.mode = this.modeMap.get(Mode.master);
		reportState();

		{
			// Each listener below runs on whatever thread changed the variable, so the update is
			// queued on the control executor to keep it ordered with start and stop; the null
			// checks cover the stopped state and modes that lack that object.
			final Variable<Integer> slaveId = settings.getGeneral().getSlaveId();
			slaveId.addValueListener(new ValueListener() {
				@Override
				public void valueChanged(ValueEvent event) {
					controlExecutor.execute(new Runnable() {
						@Override
						public void run() {
							if (slave != null) {
								slave.setSlaveId(slaveId.getValue());
							}
						}
					});
				}
			});
		}
		{
			// The new PDU limit reaches the slave and both packet types, so a running link picks
			// it up without a restart.
			final Variable<Integer> maxPdu = settings.getGeneral().getMaxPdu();
			maxPdu.addValueListener(new ValueListener() {
				@Override
				public void valueChanged(ValueEvent event) {
					controlExecutor.execute(new Runnable() {
						@Override
						public void run() {
							int v = maxPdu.getValue();
							if (slave != null) {
								slave.setMaxPdu(v);
							}
							if (masterPacketType != null) {
								masterPacketType.setMaxPdu(v);
							}
							if (slavePacketType != null) {
								slavePacketType.setMaxPdu(v);
							}
						}
					});
				}
			});
		}
		{
			final Variable<Boolean> checkCountLimits = settings.getGeneral().getCheckCountLimits();
			checkCountLimits.addValueListener(new ValueListener() {
				@Override
				public void valueChanged(ValueEvent event) {
					controlExecutor.execute(new Runnable() {
						@Override
						public void run() {
							if (slave != null) {
								slave.setCheckCountLimits(checkCountLimits.getValue());
							}
						}
					});
				}
			});
		}
		{
			final Variable<Boolean> strictChecking = settings.getGeneral().getStrictChecking();
			strictChecking.addValueListener(new ValueListener() {
				@Override
				public void valueChanged(ValueEvent event) {
					controlExecutor.execute(new Runnable() {
						@Override
						public void run() {
							if (slave != null) {
								slave.setStrictChecking(strictChecking.getValue());
							}
						}
					});
				}
			});
		}
		{
			final Variable<Boolean> allowLongMessages = settings.getGeneral().getAllowLongMessages();
			allowLongMessages.addValueListener(new ValueListener() {
				@Override
				public void valueChanged(ValueEvent event) {
					controlExecutor.execute(new Runnable() {
						@Override
						public void run() {
							boolean v = allowLongMessages.getValue();
							if (slave != null) {
								slave.setAllowLongMessages(v);
							}
							if (masterPacketType != null) {
								masterPacketType.setAllowLongMessages(v);
							}
							if (slavePacketType != null) {
								slavePacketType.setAllowLongMessages(v);
							}
						}
					});
				}
			});
		}
		{
			final Variable<Integer> retries = settings.getGeneral().getRetries();
			retries.addValueListener(new ValueListener() {
				@Override
				public void valueChanged(ValueEvent event) {
					controlExecutor.execute(new Runnable() {
						@Override
						public void run() {
							if (client != null) {
								client.setRetries(retries.getValue());
							}
						}
					});
				}
			});
		}
		{
			// Multiplying by a long literal keeps the product in long arithmetic: a setting of
			// 3000 gives 3,000,000,000, which would overflow int.
			final Variable<Integer> replyTimeout = settings.getGeneral().getReplyTimeout();
			replyTimeout.addValueListener(new ValueListener() {
				@Override
				public void valueChanged(ValueEvent event) {
					controlExecutor.execute(new Runnable() {
						@Override
						public void run() {
							if (client != null) {
								client.setResponseTimeout(replyTimeout.getValue() * 1000000L);
							}
						}
					});
				}
			});
		}
		{
			// Only this setting is checked for null before a listener is attached; when absent, no
			// listener is registered.
			final Variable<Integer> responseDelay = settings.getGeneral().getResponseDelay();
			if (responseDelay != null) {
				responseDelay.addValueListener(new ValueListener() {
					@Override
					public void valueChanged(ValueEvent event) {
						controlExecutor.execute(new Runnable() {
							@Override
							public void run() {
								if (serviceFactory != null) {
									serviceFactory.setResponseDelay(responseDelay.getValue());
								}
							}
						});
					}
				});
			}
		}
	}

	/**
	 * Moves from stopped through starting to running, creating the pool before the mode starts
	 * because MasterMode.start submits its poll loop to that pool.
	 */
	private class StartTask implements Runnable {
		@Override
		public void run() {
			assert !(isRunning && isStopped);
			// Any state other than stopped makes a repeated start a no-op, including a start
			// queued behind another start.
			if (!isStopped) {
				return;
			}

			try {
				// Reporting here, before mode.start, lets listeners show the starting state while
				// a connection opens.
				isStopped = false;
				reportState();
				poolExecutor = ThreadPool.createCached("Backend-Pool", exceptionHandler);
				mode.start();
				isRunning = true;
				reportState();
			} catch (IOException ex) {
				// On failure what the mode opened is closed and the backend is marked stopped
				// again. The queued StopTask runs after this task; with isRunning still false it
				// skips mode.stop, clears poolExecutor and reports the stopped state once more.
				mode.stop();
				poolExecutor.shutdownNow();
				isStopped = true;
				reportState();
				controlExecutor.execute(new StopTask());
				reporter.error(Exceptions.getHelpId(ex), "%s", Exceptions.getMessage(ex));
			}

			assert isRunning || isStopped;
		}
	}

	/**
	 * Clearing isRunning first makes execute and doPoll turn away new work before the mode closes
	 * its client or slave.
	 */
	private class StopTask implements Runnable {
		@Override
		public void run() {
			assert !(isRunning && isStopped);
			try {
				// After a failed start or a second stop isRunning is already false, so only the
				// finally block runs.
				if (isRunning) {
					isRunning = false;
					reportState();
					mode.stop();
					// shutdownNow interrupts the poll loop and running tasks; the wait is capped
					// at ten seconds, and the finally block still marks the backend stopped if the
					// wait is interrupted.
					poolExecutor.shutdownNow();
					poolExecutor.awaitTermination(10, TimeUnit.SECONDS);
				}
			} catch (SecurityException ex) {
				// ignore
			} catch (InterruptedException ex) {
				// ignore
			} finally {
				poolExecutor = null;
				isStopped = true;
				reportState();
			}

			assert isRunning || isStopped;
		}
	}

	/**
	 * Returns at once; the outcome arrives through state listeners and failures through the
	 * reporter.
	 */
	public void start() {
		controlExecutor.execute(new StartTask());
	}

	public void stop() {
		controlExecutor.execute(new StopTask());
	}

	/**
	 * The lookup runs on the caller's thread, but the switch is applied only if the backend is
	 * stopped when the queued task runs; a start queued earlier therefore makes the change be
	 * dropped.
	 */
	public void setMode(Mode mode) {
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

	/**
	 * After an IOException from start, StartTask calls stop on a mode that may be only partly set
	 * up, so stop must cope with objects that were never created.
	 */
	private interface BackendMode {
		void start() throws IOException;
		void stop();
		boolean isMaster();
		boolean isSlave();
	}

	/**
	 * Maps the interface's packet type text to a new packet type and applies the current PDU and
	 * long-message settings plus the interface's end-of-message timeout; any other text throws
	 * IllegalStateException.
	 */
	private PacketType getPacketType(InterfaceSettings interfaceSettings) {
		String pt;
		PacketType packetType = null;

		pt = interfaceSettings.getPacketType();
		if (pt.equals("tcp"))
			packetType = new TcpPacketType();
		else if (pt.equals("rtu"))
			packetType = new RtuPacketType();
		else if (pt.equals("ascii"))
			packetType = new AsciiPacketType();
		else {
			throw new IllegalStateException("Bad packet type: " + pt);
		}

		GeneralSettings general = settings.getGeneral();
		packetType.setMaxPdu(general.getMaxPdu().getValue());
		packetType.setAllowLongMessages(general.getAllowLongMessages().getValue());
		packetType.setEomTimeout(interfaceSettings.getEomTimeout());
		return packetType;
	}

	/**
	 * Builds the client from slaveInterfaceSettings: the connection is opened first, then wrapped
	 * with a fresh tracer, and retries, timeouts and idle timeout are copied from the settings.
	 * masterPacketType is stored so the settings listeners can update it while running.
	 */
	private void setupClient() throws IOException {
		GeneralSettings general = settings.getGeneral();

		masterPacketType = getPacketType(slaveInterfaceSettings);
		String connTag = slaveInterfaceSettings.getInterfaceTag();
		Connection connection;
		if (connTag.equals("serial")) {
			connection = slaveInterfaceSettings.getSerialSettings().createConnection(reporter);
		} else if (connTag.equals("tcp")) {
			connection = slaveInterfaceSettings.getTcpSettings().createConnection(reporter);
		} else if (connTag.equals("udp")) {
			connection = slaveInterfaceSettings.getUdpSettings().createConnection(reporter);
		} else {
			throw new IllegalStateException("Invalid interface tag: " + connTag);
		}
		connection.open();
		Tracer tracer = general.createTracer(reporter);
		client = new ModbusClient(connection, masterPacketType,
				slaveInterfaceSettings.getAlwaysRespond(), tracer, reporter);
		client.setRetries(general.getRetries().getValue());
		client.setResponseTimeout(general.getReplyTimeout().getValue() * 1000000L);
		client.setIdleTimeout(slaveInterfaceSettings.getIdleTimeout());
	}

	/**
	 * The field is cleared before shutdown so readers see null rather than a closing client; a
	 * second call, say from the shutdown hook after a stop, finds null and only clears
	 * masterPacketType.
	 */
	private void closeClient() {
		ModbusClient c = client;
		if (c != null) {
			client = null;
			c.shutdown();
			settings.getGeneral().deleteTracer(c.getTracer());
		}
		masterPacketType = null;
	}

	/**
	 * Builds the slave over the register model and the file packer, then applies the current
	 * general settings; the flag selects monitor behaviour in ModbusSlave. It also sets
	 * slavePacketType, which startSlave needs.
	 */
	private void setupSlave(boolean monitor) {
		slavePacketType = getPacketType(masterInterfaceSettings);
		slave = new ModbusSlave(settings.getRegisters(), 1, monitor);
		ModbusFilePacker packer = new ModbusFilePacker(settings.getFileRegisters());
		slave.setModbusFilePacker(packer);

		GeneralSettings general = settings.getGeneral();
		slave.setSlaveId(general.getSlaveId().getValue());
		slave.setMaxPdu(general.getMaxPdu().getValue());
		slave.setCheckCountLimits(general.getCheckCountLimits().getValue());
		slave.setStrictChecking(general.getStrictChecking().getValue());
		slave.setAllowLongMessages(general.getAllowLongMessages().getValue());
	}

	/**
	 * Wraps the handler in a service factory and attaches it to the interface from
	 * masterInterfaceSettings: serial opens a connection and creates one service, TCP starts a
	 * SocketServer, UDP creates a service on a local UdpConnection. The idle timeout is set only
	 * in the TCP branch.
	 */
	private void startSlave(ModbusTransactionHandler handler, String tracePrefix, Reporter reporter,
			ModbusCounters counters) throws IOException {
		GeneralSettings general = settings.getGeneral();
		serviceFactory = new ModbusServiceFactory(handler, slavePacketType,
				masterInterfaceSettings.getAlwaysRespond(),
				reporter, counters, general);
		serviceFactory.setTracePrefix(tracePrefix);
		serviceFactory.setResponseDelay(general.getResponseDelay().getValue());
		String connTag = masterInterfaceSettings.getInterfaceTag();
		if (connTag.equals("serial")) {
			SerialConnection connection =
				masterInterfaceSettings.getSerialSettings().createConnection(reporter);
			connection.open();
			service = serviceFactory.createService(connection);
		} else if (connTag.equals("tcp")) {
			TcpSettings tcpSettings = masterInterfaceSettings.getTcpSettings();
			serviceFactory.setIdleTimeout(masterInterfaceSettings.getIdleTimeout());
			server = new SocketServer(tcpSettings.getLocalHost(), tcpSettings.getLocalPort(),
					serviceFactory, reporter);
		} else if (connTag.equals("udp")) {
			UdpSettings udpSettings = masterInterfaceSettings.getUdpSettings();
			UdpConnection connection = new UdpConnection(udpSettings.getLocalHost(),
				udpSettings.getLocalPort(), reporter);
			service = serviceFactory.createService(connection);
		} else {
			throw new IllegalStateException("Invalid interface tag: " + connTag);
		}
	}

	/**
	 * Clears slave first so queued settings updates stop reaching it, then ends whichever of
	 * service or server the interface created.
	 */
	private void closeSlave() {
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
	 * May return null when stopped or while a stop is under way.
	 */
	public ModbusClient getClient() {
		return client;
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

		/**
		 * Opens the client and, when the poll setting exists, starts a loop on the pool that runs
		 * one pass at a time while polling is switched on.
		 */
		@Override
		public void start() throws IOException {
			setupClient();
			client.getTracer().setPrefix("");
			if (settings.getGeneral().getPoll() != null) {
				poolExecutor.execute(new Runnable() {
					@Override
					public void run() {
						GeneralSettings general = settings.getGeneral();
						Variable<Boolean> poll = general.getPoll();

						try {
							// The loop ends on interrupt, as StopTask causes via shutdownNow, on a
							// pass that returns false, or on an IOException.
							while (!Thread.interrupted()) {
								if (poll.getValue()) {
									if (!poll(frontend.getStatusBar())) {
										break;
									}
									int passDelay = general.getPassDelay().getValue();
									if (passDelay != 0) {
										Thread.sleep(passDelay);
									}
								} else {
									// While polling is switched off the switch is checked about
									// five times a second.
									Thread.sleep(200);
								}
							}
						} catch (IOException ex) {
							reporter.error(Exceptions.getHelpId(ex), "%s", Exceptions.getMessage(ex));
						} catch (InterruptedException ex) {
							// do nothing
						}

						// Every exit queues a stop, so a failed pass or link error ends the run;
						// when StopTask caused the exit, the extra StopTask finds isRunning false
						// and only reports stopped again.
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

		/**
		 * setupSlave runs first because startSlave needs the slavePacketType it sets, and
		 * setupClient must finish before the ModbusMonitor is built from the client. The S and M
		 * prefixes keep the client's trace lines apart from the serving side's, and no counters
		 * are passed here.
		 */
		@Override
		public void start() throws IOException {
			setupSlave(true);
			setupClient();

			Tracer tracer = client.getTracer();
			tracer.setPrefix("S");
			tracer.setTransMarkerEnabled(false);

			ModbusMonitor monitor = new ModbusMonitor(client, slave, reporter);
			GeneralSettings general = settings.getGeneral();
			startSlave(monitor, "M", reporter, null);
		}

		/**
		 * Both objects were opened by start, so both are closed; each close method tolerates a
		 * missing object.
		 */
		@Override
		public void stop() {
			closeClient();
			closeSlave();
		}
	}

	/**
	 * run executes on a pool thread; done or exceptionOccurred follows on the AWT event thread,
	 * and neither is called if run is interrupted.
	 */
	public interface Task {
		void run() throws InterruptedException, IOException, ModbusException, ValueException;
		void done();
		void exceptionOccurred(Exception ex);
	}

	/**
	 * Silently drops the task when not running; the pool is read once into a local because
	 * StopTask may clear the field between the check and the submit.
	 */
	public void execute(final Task task) {
		final ExecutorService pool = poolExecutor;
		if (!isRunning || pool == null) {
			return;
		}

		try {
			pool.execute(new Runnable() {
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
						// do nothing
					} catch (final Exception ex) {
						EventQueue.invokeLater(new Runnable() {
							@Override
							public void run() {
								task.exceptionOccurred(ex);
							}
						});
					}
				}
			});
		} catch (RejectedExecutionException ex) {
			// The pool is shutting down, so the task is dropped.
		}
	}

	/**
	 * Runs one poll pass on the pool; an IOException is reported and stops the run, while an
	 * interrupt, including the one poll throws when no client is left, ends the pass quietly.
	 */
	public void doPoll(final StatusBar statusBar) {
		final ExecutorService pool = poolExecutor;
		if (!isRunning || pool == null) {
			return;
		}

		try {
			pool.execute(new Runnable() {
				@Override
				public void run() {
					try {
						poll(statusBar);
					} catch (IOException ex) {
						reporter.error(Exceptions.getHelpId(ex), "%s", Exceptions.getMessage(ex));
						Backend.this.stop();
					} catch (InterruptedException ex) {
						// do nothing
					}
				}
			});
		} catch (RejectedExecutionException ex) {
			// The pool is shutting down, so the pass is dropped.
		}
	}

	/**
	 * Splits regs into read requests of consecutive registers, bounded by getMaxValues, and sends
	 * them one after another with the request delay between them.
	 */
	public void read(final Register[] regs, final StatusBar statusBar) {
		if (regs.length == 0) {
			return;
		}
		final ModbusClient cl = getClient();
		if (cl == null) {
			statusBar.showError("I100", "Connection closed");
			return;
		}

		statusBar.clear();
		statusBar.showMessage("Reading registers ...");

		execute(new Task() {
			ModbusMaster master;

			@Override
			public void run() throws InterruptedException, IOException,
					ModbusException, ValueException {

				GeneralSettings general = settings.getGeneral();
				int slaveId = general.getSlaveId().getValue();
				int maxPdu = general.getMaxPdu().getValue();
				final boolean checkCountLimits = general.getCheckCountLimits().getValue();
				boolean strictChecking = general.getStrictChecking().getValue();
				boolean allowLongMessages = general.getAllowLongMessages().getValue();
				Registers registers = settings.getRegisters();
				BigValueFlags bigValue = settings.getBigValue().getValue();
				master = new ModbusMaster(registers, cl, slaveId, maxPdu,
						checkCountLimits, strictChecking, allowLongMessages, false);
				int requestDelay = general.getRequestDelay().getValue();
				int maxValues, n;
				int i, j, address;

				// Only entries that are adjacent in the array and chain by address are merged. For
				// example, if nextAddress steps 10 to 11 and 11 to 12, registers at 10, 11, 12 and
				// 20 with a limit above 3 give a read of 3 at 10, then a read of 1 at 20.
				for (i = 0; i < regs.length; i += n) {
					if (i != 0 && requestDelay != 0) {
						Thread.sleep(requestDelay);
					}
					address = regs[i].getAddress();

					maxValues = getMaxValues(address, false, true);

					j = address;
					for (n = 0; n < maxValues && i + n < regs.length; ++n) {
						Register reg = regs[i + n];
						if (j != reg.getAddress()) {
							break;
						}
						j = bigValue.nextAddress(j, reg.getValueSize());
					}

					// The first register always matches j, so n is at least 1 whenever
					// getMaxValues returns at least 1, and the loop advances.
					assert (n > 0);

					// n counts registers from the array, not address steps.
					master.read(address, n);
				}
			}

			@Override
			public void done() {
				statusBar.showMessage("OK - response time " + Metric.formatNanoTime(master.getResponseTime()));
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
	 * Same grouping as read, with the write limits; with single write enabled each register goes
	 * in its own request.
	 */
	public void write(final Register regs[], final StatusBar statusBar) {
		if (regs.length == 0) {
			return;
		}
		final ModbusClient cl = getClient();
		if (cl == null) {
			statusBar.showError("I100", "Connection closed");
			return;
		}

		statusBar.clear();
		statusBar.showMessage("Writing registers ...");

		execute(new Task() {
			ModbusMaster master;

			@Override
			public void run() throws InterruptedException, IOException,
					ModbusException, ValueException {

				GeneralSettings general = settings.getGeneral();
				int slaveId = general.getSlaveId().getValue();
				int maxPdu = general.getMaxPdu().getValue();
				final boolean checkCountLimits = general.getCheckCountLimits().getValue();
				boolean strictChecking = general.getStrictChecking().getValue();
				boolean allowLongMessages = general.getAllowLongMessages().getValue();
				boolean singleWrite = general.getSingleWrite().getValue();
				Registers registers = settings.getRegisters();
				BigValueFlags bigValue = settings.getBigValue().getValue();
				master = new ModbusMaster(registers, cl, slaveId, maxPdu,
						checkCountLimits, strictChecking, allowLongMessages, singleWrite);
				int requestDelay = general.getRequestDelay().getValue();
				int maxValues, n;
				int i, j, address;

				for (i = 0; i < regs.length; i += n) {
					if (i != 0 && requestDelay != 0) {
						Thread.sleep(requestDelay);
					}
					address = regs[i].getAddress();

					if (!singleWrite) {
						maxValues = getMaxValues(address, true, true);

						j = address;
						for (n = 0; n < maxValues && i + n < regs.length; ++n) {
							Register reg = regs[i + n];
							if (j != reg.getAddress()) {
								break;
							}
							j = bigValue.nextAddress(j, reg.getValueSize());
						}

						assert (n > 0);
					} else {
						n = 1;
					}

					master.write(address, n);
				}
			}

			@Override
			public void done() {
				statusBar.showMessage("OK - response time " + Metric.formatNanoTime(master.getResponseTime()));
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
	 * Budget for one request: maxPdu minus 6 for a write or 2 for a read, capped at 255 unless
	 * long messages are allowed, then at 246 or 250 when count limits are checked. For example,
	 * maxPdu 253 gives 251 for a read, cut to 250 with limits, and 247 for a write, cut to 246.
	 */
	public int getMaxValues(int address, boolean write, boolean grouped) {
		GeneralSettings general = settings.getGeneral();
		int maxPdu = general.getMaxPdu().getValue();
		boolean checkCountLimits = general.getCheckCountLimits().getValue();
		boolean allowLongMessages = general.getAllowLongMessages().getValue();
		boolean singleWrite = general.getSingleWrite().getValue();
		ModbusModel registers = settings.getRegisters();
		int maxValues;

		int overhead;

		if (write && singleWrite) {
			return 1;
		} else {
			overhead = write ? 6 : 2;
			maxValues = maxPdu - overhead;
			if (!allowLongMessages && maxValues > 255) {
				maxValues = 255;
			}

			if (checkCountLimits) {
				int limit = write ? 246 : 250;
				if (maxValues > limit)
					maxValues = limit;
			}
		}

		// The register model turns the budget into the count the callers use, with grouped passed
		// on unchanged.
		return registers.getGroup(address, maxValues, grouped);
	}

	/**
	 * Same budget rule as getMaxValues, with overheads of 9 and 4 and the same caps written in hex
	 * (246 and 250); for example, maxPdu 253 for a write leaves 244, under the cap, and the packer
	 * then sizes the group.
	 */
	public int getMaxFileValues(ModbusFilePacker packer, int fileNum, int address, boolean write) {
		GeneralSettings general = settings.getGeneral();
		int maxPdu = general.getMaxPdu().getValue();
		boolean checkCountLimits = general.getCheckCountLimits().getValue();
		boolean allowLongMessages = general.getAllowLongMessages().getValue();
		int overhead;
		int maxValues;

		// Space left in the PDU after the file record header fields
		overhead = write ? 9 : 4;
		maxValues = maxPdu - overhead;
		if (!allowLongMessages && maxValues > 255) {
			maxValues = 255;
		}

		if (checkCountLimits) {
			int limit = write ? 0xf6 : 0xfa;
			if (maxValues > limit)
				maxValues = limit;
		}

		return packer.getGroup(fileNum, address, maxValues);
	}

	/**
	 * Walks every address in the register model once, writing writable addresses and reading the
	 * rest, and returns false when a Modbus error ends the pass early.
	 */
	private boolean poll(StatusBar statusBar) throws InterruptedException, IOException {
	        ModbusClient cl = client;
                // Throwing InterruptedException lets both callers end quietly: the poll loop then
                // queues a stop, and doPoll just returns.
                if (cl == null) {
                	statusBar.showError("I100", "Connection closed");
                	throw new InterruptedException();
                }

                GeneralSettings general = settings.getGeneral();
                int slaveId = general.getSlaveId().getValue();
                int maxPdu = general.getMaxPdu().getValue();
                boolean checkCountLimits = general.getCheckCountLimits().getValue();
                boolean strictChecking = general.getStrictChecking().getValue();
                boolean allowLongMessages = general.getAllowLongMessages().getValue();
                boolean singleWrite = general.getSingleWrite().getValue();
                ModbusModel registers = settings.getRegisters();
                ModbusMaster master = new ModbusMaster(registers, cl, slaveId, maxPdu,
                    checkCountLimits, strictChecking, allowLongMessages, singleWrite);
                int[] addresses = registers.getAddresses();
                int requestDelay = general.getRequestDelay().getValue();
                boolean writable;
                boolean success = true;
                int i, address, maxValues;

                // The index advances by the count just sent, so each count is treated as the
                // number of entries in addresses one request covers.
                for (i = 0; i < addresses.length; i += maxValues) {

                        if (Thread.interrupted()) {
                                throw new InterruptedException();
                        }

                        if (i != 0 && requestDelay != 0) {
                                Thread.sleep(requestDelay);
                        }
                        address = addresses[i];
                        try {
                                writable = registers.writable(address);
                        } catch (ModbusException ex) {
                                // The address comes from the model's own list, so a failed lookup
                                // is treated as a programming error.
                                throw new AssertionError(ex);
                        }
                        if (general.getSingleValue().getValue()) {
                                maxValues = 1;
                        } else {
                                maxValues = getMaxValues(address, writable, false);
                        }
                        try {
                                if (writable) {
                                        master.write(address, maxValues);
                                } else {
                                        master.read(address, maxValues);
                                }
                        } catch (ModbusException ex) {
                                String st;
                                String msg;
                                st = writable ? "Write" : "Read";
                                msg = st + " register " + address;
                                if (maxValues > 1) {
                                        msg += " (" + maxValues + " values)";
                                }
                                msg += "\n" + ex.getMessage();
                                statusBar.showError(ex.getHelpId(), msg, statusBar.getClearAction());
                                reporterNSB.error(ex.getHelpId(), "%s", ex.getMessage());
                                // With continue polling on, the for update still adds maxValues,
                                // so the failing group is skipped and the pass goes on; otherwise
                                // the pass ends and returns false.
                                if (general.getContinuePolling().getValue()
                                    && (ex.isResponse() || ex.getErrorCode() == 0xb)) {
                                        continue;
                                }
                                success = false;
                                break;
                        }
                }

                // Posted only when the formatted time differs from the last one, to avoid
                // repeating the same message every pass.
                String rt = Metric.formatNanoTime(master.getResponseTime());
                if (!rt.equals(lastResponseTime)) {
                        statusBar.showMessage("Response time: " + rt);
                        lastResponseTime = rt;
                }

		return success;
	}

	/**
	 * Groups registers like read does, but the budget also depends on the file number of each
	 * group's first register, which becomes the FileGroup's file number; an empty array yields no
	 * groups.
	 */
	private FileGroup[] getFileGroups(ModbusRegister[] regs, boolean write) {
		if (regs.length == 0) {
			return new FileGroup[]{};
		}

		ArrayList<FileGroup> list = new ArrayList<FileGroup>();
		FileRegisters fileRegisters = settings.getFileRegisters();
		ModbusFilePacker packer = new ModbusFilePacker(fileRegisters);
		BigValueFlags bigValue = settings.getBigValue().getValue();
		int i, j, n, address, fileNum, maxValues;

		for (i = 0; i < regs.length; i += n) {
			ModbusRegister r = regs[i];
			fileNum = r.getFileNum();
			address = r.getAddress();
			maxValues = getMaxFileValues(packer, fileNum, address, write);

			j = address;
			for (n = 0; n < maxValues && i + n < regs.length; ++n) {
				ModbusRegister reg = regs[i + n];
				if (j != reg.getAddress()) {
					break;
				}
				j = bigValue.nextAddress(j, reg.getValueSize());
			}

			assert (n > 0);
			list.add(new FileGroup(fileNum, address, n));
		}

		return list.toArray(new FileGroup[list.size()]);
	}

	/**
	 * Builds a master with no register model and a file packer as the data source; an empty
	 * selection produces no groups, so no request is sent.
	 */
	public void readFileRecord(final Register regs[], final StatusBar statusBar) {
		final ModbusClient cl = getClient();
		if (cl == null) {
			statusBar.showError("I100", "Connection closed");
			return;
		}

		statusBar.clear();
		statusBar.showMessage("Reading file registers ...");

		execute(new Task() {
			ModbusMaster master;

			@Override
			public void run() throws InterruptedException, IOException,
					ModbusException, ValueException {

				GeneralSettings general = settings.getGeneral();
				int slaveId = general.getSlaveId().getValue();
				int maxPdu = general.getMaxPdu().getValue();
				final boolean checkCountLimits = general.getCheckCountLimits().getValue();
				boolean strictChecking = general.getStrictChecking().getValue();
				boolean allowLongMessages = general.getAllowLongMessages().getValue();
				master = new ModbusMaster(null, cl, slaveId, maxPdu,
						checkCountLimits, strictChecking, allowLongMessages, false);
				FileRegisters fileRegisters = settings.getFileRegisters();
				ModbusFilePacker packer = new ModbusFilePacker(fileRegisters);
				master.setModbusFilePacker(packer);
				int requestDelay = general.getRequestDelay().getValue();
				FileGroup[] groups = getFileGroups(regs, false);
				int i;

				for (i = 0; i < groups.length; ++i) {
					if (i != 0 && requestDelay != 0) {
						Thread.sleep(requestDelay);
					}

					master.readFileRecord(groups[i]);
				}
			}

			@Override
			public void done() {
				statusBar.showMessage("OK - response time " + Metric.formatNanoTime(master.getResponseTime()));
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
	 * Mirrors readFileRecord with the write budget; single write is passed to the master, but the
	 * grouping itself does not depend on it.
	 */
	public void writeFileRecord(final Register regs[], final StatusBar statusBar) {
		final ModbusClient cl = getClient();
		if (cl == null) {
			statusBar.showError("I100", "Connection closed");
			return;
		}

		statusBar.clear();
		statusBar.showMessage("Writing file registers ...");

		execute(new Task() {
			ModbusMaster master;

			@Override
			public void run() throws InterruptedException, IOException,
					ModbusException, ValueException {

				GeneralSettings general = settings.getGeneral();
				int slaveId = general.getSlaveId().getValue();
				int maxPdu = general.getMaxPdu().getValue();
				final boolean checkCountLimits = general.getCheckCountLimits().getValue();
				boolean strictChecking = general.getStrictChecking().getValue();
				boolean allowLongMessages = general.getAllowLongMessages().getValue();
				boolean singleWrite = general.getSingleWrite().getValue();
				master = new ModbusMaster(null, cl, slaveId, maxPdu,
						checkCountLimits, strictChecking, allowLongMessages, singleWrite);
				FileRegisters fileRegisters = settings.getFileRegisters();
				ModbusFilePacker packer = new ModbusFilePacker(fileRegisters);
				master.setModbusFilePacker(packer);
				int requestDelay = general.getRequestDelay().getValue();
				FileGroup[] groups = getFileGroups(regs, true);
				int i;

				for (i = 0; i < groups.length; ++i) {
					if (i != 0 && requestDelay != 0) {
						Thread.sleep(requestDelay);
					}

					master.writeFileRecord(groups[i]);
				}
			}

			@Override
			public void done() {
				statusBar.showMessage("OK - response time " + Metric.formatNanoTime(master.getResponseTime()));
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
	 * Logs through the reporter that skips the status bar, then shows the error on the given
	 * status bar with its clear action.
	 */
	private void showException(Throwable t, StatusBar statusBar) {
		String helpId = Exceptions.getHelpId(t);
		String msg = Exceptions.getMessage(t);
		reporterNSB.error(helpId, "%s", msg);
		statusBar.showError(helpId, msg, statusBar.getClearAction());
	}
}
