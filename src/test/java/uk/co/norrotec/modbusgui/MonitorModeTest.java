package uk.co.norrotec.modbusgui;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static uk.co.norrotec.modbusgui.Frontends.edt;
import static uk.co.norrotec.modbusgui.Frontends.get;
import static uk.co.norrotec.modbusgui.Frontends.settings;
import static uk.co.norrotec.modbusgui.Frontends.waitFor;
import static uk.co.norrotec.modbusgui.RegisterTestSupport.click;
import static uk.co.norrotec.modbusgui.RegisterTestSupport.freePort;
import static uk.co.norrotec.modbusgui.RegisterTestSupport.table;

import java.util.concurrent.ExecutorService;

import javax.swing.JTextArea;

import org.junit.Test;

/**
 * A Modsak in monitor mode stands between a Modsak master and a Modsak slave on 127.0.0.1: it
 * relays the master's requests to the slave and the answers back, and traces both sides. The
 * monitor holds the register and file record that it relays, so the answers are copied to its
 * own tables.
 */
public class MonitorModeTest {

	/**
	 * Clicks Run on the event dispatch thread, then polls outside it for up to five seconds until
	 * the front end reports running, so the back end can start on its own threads meanwhile.
	 */
	private static void run(final FrontendR modsak) throws Exception {
		edt(new Frontends.Task() {
			public void run() {
				click(modsak, "Run");
			}
		});
		assertTrue(waitFor(new Frontends.Condition() {
			public boolean holds() {
				return modsak.isRunning();
			}
		}));
	}

	/**
	 * Adds record 0 of file 3 with the given value and calls registersChanged after the addition;
	 * every front end in the first test needs this record for the file read to have a place to
	 * land.
	 */
	private static void addFileRecord(Settings settings, long value) {
		Register register = new Register(3, 0);
		register.setValue(value);
		settings.getFileRegisters().addRegister(register);
		settings.getFileRegisters().registersChanged();
	}

	/**
	 * Called only from waitFor conditions, so it runs on the event dispatch thread like the other
	 * settings reads.
	 */
	private static long fileRecord(FrontendR modsak) throws Exception {
		return settings(modsak).getFileRegisters().getRegisters(3).getRegister(0).getLongValue();
	}

	@Test
	public void monitorRelaysAndTracesBothSides() throws Exception {
		final FrontendR slave = Frontends.startModsak();
		final FrontendR monitor = Frontends.startModsak();
		final FrontendR master = Frontends.startModsak();
		final int slavePort = freePort();
		final int monitorPort = freePort();
		try {
			// All settings are set before any Run, in a single task on the event dispatch thread.
			edt(new Frontends.Task() {
				public void run() throws Exception {
					Settings settings = settings(slave);
					// The slave holds 4321 at address 7 and 333 in file 3 record 0; these are the
					// values the master and monitor must later show.
					settings.getGeneral().getMode().setValue(Backend.Mode.slave);
					settings.getMasterInterface().getTcpSettings().setLocalHost("127.0.0.1");
					settings.getMasterInterface().getTcpSettings().setLocalPort(slavePort);
					Register register = new Register(0, 7);
					register.setValue(4321L);
					settings.getRegisters().addRegister(register);
					settings.getRegisters().registersChanged();
					addFileRecord(settings, 333L);

					settings = settings(monitor);
					// The monitor starts with an empty register 7 and a record of 0, so the waits
					// below can tell when the relayed answers have been copied in.
					settings.getRegisters().addRegister(new Register(0, 7));
					settings.getRegisters().registersChanged();
					addFileRecord(settings, 0L);
					settings.getGeneral().getMode().setValue(Backend.Mode.monitor);
					// Both trace settings are on so that the Log window gets the request and
					// response lines checked at the end.
					settings.getGeneral().getTracingSetting().setValue(true);
					settings.getGeneral().getIntTraceSetting().setValue(true);
					settings.getMasterInterface().getTcpSettings().setLocalHost("127.0.0.1");
					settings.getMasterInterface().getTcpSettings().setLocalPort(monitorPort);
					settings.getSlaveInterface().getTcpSettings().setRemoteHost("127.0.0.1");
					settings.getSlaveInterface().getTcpSettings().setRemotePort(slavePort);

					// The master's mode is left as it is, and it is pointed at the monitor's port,
					// never at the slave directly.
					settings = settings(master);
					settings.getSlaveInterface().getTcpSettings().setRemoteHost("127.0.0.1");
					settings.getSlaveInterface().getTcpSettings().setRemotePort(monitorPort);
					settings.getRegisters().addRegister(new Register(0, 7));
					settings.getRegisters().registersChanged();
					addFileRecord(settings, 0L);
				}
			});
			// Started in this order, and each only once the one before reports running, so the
			// slave is up before the monitor and the monitor before the master.
			run(slave);
			run(monitor);
			run(master);
			edt(new Frontends.Task() {
				public void run() {
					master.selectPanel("register.table");
					table(master).selectAll();
					click(master, "Read");
				}
			});
			// 4321 at the master shows the request was relayed; 4321 at the monitor shows the
			// answer was also copied into its own table.
			assertTrue(waitFor(new Frontends.Condition() {
				public boolean holds() throws Exception {
					return settings(master).getRegisters().getLongValue(7) == 4321
							&& settings(monitor).getRegisters().getLongValue(7) == 4321;
				}
			}));
			edt(new Frontends.Task() {
				public void run() throws Exception {
					// File 3 is selected so the table shows its record before all rows are
					// selected and read.
					master.selectPanel("fileregister.table");
					settings(master).getFileRegisters().getSelectedFile().setValue(3);
					table(master).selectAll();
					click(master, "Read");
				}
			});
			assertTrue(waitFor(new Frontends.Condition() {
				public boolean holds() throws Exception {
					return fileRecord(master) == 333 && fileRecord(monitor) == 333;
				}
			}));
			assertTrue(monitor.isRunning());
			// the monitor's Log window
			final JTextArea log = (JTextArea) get(get(monitor, "windowReporter"), "textArea");
			// Both lines must appear: the monitor's request for one register at address 7, and the
			// response whose byte count of 2 is that one 16-bit register.
			assertTrue(waitFor(new Frontends.Condition() {
				public boolean holds() {
					String trace = log.getText();
					return trace.contains(" M      Request: Read Holding Registers: address 7, count 1")
							&& trace.contains(" S      Response: Read Holding Registers: byte count 2");
				}
			}));
		} finally {
			// Frontends.close disposes every window of every front end, so the first call closes
			// them all and the later calls only stop their own back ends.
			Frontends.close(master);
			Frontends.close(monitor);
			Frontends.close(slave);
		}
	}

	@Test
	public void failedStartClosesTheSlaveConnection() throws Exception {
		final FrontendR slave = Frontends.startModsak();
		final FrontendR monitor = Frontends.startModsak();
		final int slavePort = freePort();
		try {
			edt(new Frontends.Task() {
				public void run() throws Exception {
					Settings settings = settings(slave);
					settings.getGeneral().getMode().setValue(Backend.Mode.slave);
					settings.getMasterInterface().getTcpSettings().setLocalHost("127.0.0.1");
					settings.getMasterInterface().getTcpSettings().setLocalPort(slavePort);
					// the monitor connects to the slave, then cannot listen on the slave's port
					settings = settings(monitor);
					settings.getGeneral().getMode().setValue(Backend.Mode.monitor);
					settings.getMasterInterface().getTcpSettings().setLocalHost("127.0.0.1");
					settings.getMasterInterface().getTcpSettings().setLocalPort(slavePort);
					settings.getSlaveInterface().getTcpSettings().setRemoteHost("127.0.0.1");
					settings.getSlaveInterface().getTcpSettings().setRemotePort(slavePort);
				}
			});
			// Only the slave is started through run, because the monitor is expected never to
			// reach running.
			run(slave);
			// The back end is fetched before the click so that its controlExecutor can be reached
			// once Run has been pressed.
			final Backend backend = (Backend) get(monitor, "backend");
			edt(new Frontends.Task() {
				public void run() {
					click(monitor, "Run");
				}
			});
			// waits for the start to end
			((ExecutorService) get(backend, "controlExecutor")).submit(new Runnable() {
				// An empty task; only the moment its future completes matters.
				public void run() {
				}
			}).get();
			// A null client shows that the connection the monitor opened to the slave was dropped
			// when listening on the same port failed.
			assertNull(backend.getClient());
		} finally {
			Frontends.close(monitor);
			Frontends.close(slave);
		}
	}
}
