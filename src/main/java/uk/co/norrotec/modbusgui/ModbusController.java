/*
 * Runs a Modbus master in one of several modes chosen by the general settings, and keeps a backend
 * thread group and the current poller. The constructor builds the mode objects, applies the
 * selected mode, and registers listeners for mode changes and polling-setting changes; updateMode
 * enables exactly one mode. start stops any previous run, creates a fresh thread group and starts
 * the current mode, while stop tears the group down and stops the mode. startPoller chains a
 * connection, a transport and a ModbusConnection into a ModbusMaster2, and pollRegisters walks a
 * register map through it. Package-level static accessors let helper classes reach the private
 * state.
 */
package uk.co.norrotec.modbusgui;

import java.io.IOException;

import uk.co.norrotec.data.ListenerRegistry;
import uk.co.norrotec.data.OptionData;
import uk.co.norrotec.connection.Connection;
import uk.co.norrotec.modbus.AsciiProtocol;
import uk.co.norrotec.modbus.ModbusConnection;
import uk.co.norrotec.modbus.ModbusException;
import uk.co.norrotec.modbus.RegisterMapMaster;
import uk.co.norrotec.modbus.ModbusMaster2;
import uk.co.norrotec.modbus.ModbusTransport;
import uk.co.norrotec.modbus.RegisterMap;
import uk.co.norrotec.modbus.RtuFramer;
import uk.co.norrotec.modbus.TcpTransport;
import uk.co.norrotec.thread.ExitableThread;
import uk.co.norrotec.thread.StoppableThreadGroup;
import uk.co.norrotec.util.Logger;
import uk.co.norrotec.value.OptionValue;

/**
 * A configurable master/slave controller.
 */

public final class ModbusController
{
	private final SlaveConfig	config;
	private final SettingsGroup	dataSource;
	private final Logger		log;
	private final Pollable		masterMode;
	private final Pollable		manualMasterMode;
	private final Pollable		slaveMode;
	private final Pollable		monitorMode;
	private Pollable		currentMode;
	private final ErrorDialog	errorHandler;
	private final OptionValue	modeOption;
	private ModbusMaster2		poller;
	/**
	 * Volatile so that getBackendThread and getCurrentBackendThread see the latest group from
	 * threads that do not hold the controller lock.
	 */
	private volatile StoppableThreadGroup backendThread;
	private ActiveListener		listener;

	/**
	 * Creates a controller.
	 */

	public ModbusController (final SlaveConfig config, final boolean master,
			final Logger log, final ErrorDialog errorHandler,
			final ActiveListener listener)
	{
		super ();
		this.config = config;
		dataSource = config.getSettingsPanel ();
		this.log = log;
		this.errorHandler = errorHandler;
		this.listener = listener;
		backendThread = null;

		masterMode = new PollController (this);
		masterMode.setEnabled (false);
		manualMasterMode = new ConnectionControl (this);
		manualMasterMode.setEnabled (false);

		dataSource.getMasterPanel ().setEnabled (false);
		dataSource.getSlaveInterfacePanel ().setEnabled (false);

		// With slaveMode and monitorMode left null, selecting slave or monitor leaves currentMode
		// null, and updateMode throws IllegalStateException.
		slaveMode = null;
		monitorMode = null;

		// currentMode must be non-null before updateMode runs, because updateMode disables the
		// previous mode first.
		currentMode = manualMasterMode;
		poller = null;

		modeOption = (OptionValue) dataSource.getGeneralPanel().
			getMode ();
		// Applies the initial option before the listener is added, so later changes arrive only
		// through ModeRefreshListener.
		updateMode ();
		modeOption.addListener (new ModeRefreshListener (this));

		final PollingSettings polling = dataSource.getMasterPanel ();

		((ListenerRegistry) polling.getSettings ()).addListener(new ConfigChangeListener(this, polling));
	}

	private void updateMode ()
	{
		// The previous mode is disabled before the new one is looked up, so at most one mode
		// object is enabled whenever this returns normally.
		currentMode.setEnabled (false);

		final String mode = modeOption.getOption ();

		currentMode = null;
		if (mode.equals ("master"))
			currentMode = masterMode;
		else if (mode.equals ("manual_master"))
			currentMode = manualMasterMode;
		else if (mode.equals ("slave"))
			currentMode = slaveMode;
		else if (mode.equals ("monitor"))
			currentMode = monitorMode;

		if (currentMode == null)
			throw new IllegalStateException (
					"Unknown mode: " + mode);

		currentMode.setEnabled (true);
	}

	/**
	 * Starts the controller.
	 */

	public final synchronized void start ()
	{
		// Calling stop first shuts down any running thread group and mode, so repeated start calls
		// do not leave an earlier backend running.
		stop ();
		try {
			backendThread = new StoppableThreadGroup ("backend");
			backendThread.addListener (
					new ThreadErrorHandler (this));
			currentMode.start ();
			if (listener != null)
				listener.setActive (true);
		} catch (Exception ex) {
			// Runtime exceptions are also printed with a stack trace. Every exception is then
			// shown to the user, and stop runs again so no half-started backend remains.
			if (ex instanceof RuntimeException)
				ex.printStackTrace ();
			errorHandler.showError (ex, null);
			stop ();
		}
	}

	/**
	 * Stops the controller.
	 */

	public final synchronized void stop ()
	{
		// The group is stopped and marked daemon before the field is cleared. The mode's stop and
		// the listener's inactive notice still follow when no group was running.
		if (backendThread != null) {
			backendThread.stopAll ();
			backendThread.setDaemon (true);
			backendThread = null;
		}
		currentMode.stop ();
		if (listener != null)
			listener.setActive (false);
	}

	/**
	 * Returns the thread group running the backend functions.
	 */

	public final StoppableThreadGroup getBackendThread ()
	{
		return backendThread;
	}

	/**
	 * The option strings must match those in InterfacePanel; any other value throws
	 * IllegalStateException.
	 */
	private static ModbusTransport createPacketHandler (
			final InterfacePanel settings)
	{
		final OptionData selection = settings.getPacketType();
		final String type = selection.getOption ();
		ModbusTransport handler;

		if (type.equals ("tcp"))
			handler = new TcpTransport ();
		else if (type.equals ("rtu"))
			handler = new RtuFramer ();
		else if (type.equals ("ascii"))
			handler = new AsciiProtocol ();
		else
			throw new IllegalStateException ("Bad packet type: "
					+ type);

		return handler;
	}

	public final ModbusMaster2 getPoller ()
	{
		return poller;
	}

	/**
	 * Polls the registers of the given master once.
	 * 
	 * @return True if completed, false if stopped early.
	 */

	public final boolean pollRegisters(final RegisterMapMaster poller)
	{
		final PollingSettings settings = dataSource.getMasterPanel();
		final RegisterMap registers = poller.getRegisters ();
		// Addresses are taken in the map's own order, and each iteration checks for a stop request
		// before sending anything.
		final int[] addresses = registers.getAddresses ();

		for (int i = 0; i < addresses.length; ++i) {
			ExitableThread.exitThreadIfStopped ();

			int base = addresses[i];
			int count;

			// With single-value polling each request covers one register; otherwise
			// countConsecutive groups registers starting at base, up to the packet size.
			if (settings.isSingleValue ())
				count = 1;
			else
				count = registers.countConsecutive (base,
						settings.getPacketSize ());

			try {
				// Registers for which isWritable is true are written; all others are read.
				if (registers.isWritable (base))
					poller.write (base, count);
				else
					poller.read (base, count);
			} catch (final RuntimeException ex) {
				// Runtime exceptions pass straight through, so only checked communication failures
				// reach the error dialog.
				throw ex;
			} catch (final Exception ex) {
				ExitableThread.exitThreadIfStopped ();

				String question = "Continue polling?";
				int code;

				if (ex instanceof ModbusException) {
					code = ((ModbusException) ex).getErrorCode ();
					// For error codes 10 and 11 the question is dropped, so the dialog only
					// reports the error and polling ends with false.
					if (code == 10 || code == 11)
						question = null;
				}

				final boolean confirmed = errorHandler
						.showError (ex, question);

				// Polling moves on to the next address only when the user confirms the question; a
				// declined question or a report-only dialog returns false.
				if (!confirmed || question == null)
					return false;
			}
			// Skips the entries covered by the request. For example, count 4 at i 0 makes i 3, and
			// the loop increment then moves on to entry 4.
			i += count - 1;
			// A zero delay sends requests back to back; an interrupt during the pause ends polling
			// with false.
			int delay = settings.getRequestDelay ();
			if (delay != 0)
				try {
					Thread.sleep (delay);
				} catch (final InterruptedException ex) {
					return false;
				}
		}

		return true;
	}

	static ErrorDialog getErrorHandler (final ModbusController controller)
	{
		return controller.errorHandler;
	}

	static void refreshMode (final ModbusController controller)
	{
		controller.updateMode ();
	}

	static ModbusMaster2 getCurrentPoller (final ModbusController controller)
	{
		return controller.poller;
	}

	static SettingsGroup getDataSource (final ModbusController controller)
	{
		return controller.dataSource;
	}

	static Logger getLog (final ModbusController controller)
	{
		return controller.log;
	}

	/**
	 * Creates the poller for the given interface settings.
	 */

	static void startPoller (final ModbusController controller,
			final InterfacePanel settings,
			final Logger log)
			throws IOException
	{
		// Reply timeout and retries come from the master polling settings, while the connection
		// and packet type come from the given interface settings.
		final PollingSettings polling = controller.dataSource
				.getMasterPanel ();
		// If opening the connection or choosing the packet type throws, the existing poller field
		// is left unchanged, because it is only assigned at the end.
		final Connection connection = settings
				.getSelectedInterface ()
				.openConnection ();
		final ModbusTransport packetHandler = 
			createPacketHandler (settings);
		
		packetHandler.setInitialTimeout(polling.getReplyTimeout());
		packetHandler.setInterByteTimeout(settings.getEomTimeout());

		final ModbusConnection rawPoller = 
			new ModbusConnection (connection, packetHandler);
		rawPoller.setLog (log);

		controller.poller = new ModbusMaster2 (rawPoller);
		controller.poller.setRetries (polling.getRetries ());
	}

	static StoppableThreadGroup getCurrentBackendThread (
			final ModbusController controller)
	{
		return controller.backendThread;
	}

	static SlaveConfig getConfig (final ModbusController controller)
	{
		return controller.config;
	}

	/**
	 * Discards the current poller and resets it.
	 */

	static void stopPoller (final ModbusController controller)
	{
		// The field is cleared before reset is called, so getPoller returns null while the old
		// poller is being reset. With no current poller this does nothing beyond clearing the
		// field.
		final ModbusMaster2 oldpoller = controller.poller;

		controller.poller = null;
		if (oldpoller != null)
			oldpoller.reset ();
	}
}
