/*
 * Checks the settings panes of ModTest and Modsak: each test starts its own front end, selects a
 * pane by its key and types into fields found by their label text, which includes the colon. A
 * value that is refused shows an error on a status bar and leaves the settings as they were, Apply
 * stores all the pane's fields together, and Reset fills the pane again from the settings,
 * discarding unapplied choices. Checks run on the event dispatch thread, except waits for mode
 * changes and the check on the log file's length, which happen after the task ends. The field
 * frontend lets the @After method close whichever front end the test started.
 */
package uk.co.norrotec.modbusgui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static uk.co.norrotec.modbusgui.Frontends.button;
import static uk.co.norrotec.modbusgui.Frontends.close;
import static uk.co.norrotec.modbusgui.Frontends.edt;
import static uk.co.norrotec.modbusgui.Frontends.hasError;
import static uk.co.norrotec.modbusgui.Frontends.settings;
import static uk.co.norrotec.modbusgui.Frontends.type;
import static uk.co.norrotec.modbusgui.Frontends.waitFor;

import java.io.File;

import org.junit.After;
import org.junit.Test;

import uk.co.norrotec.util.Reporter;

/**
 * Each settings pane keeps a bad value out of the settings with an error, and Apply keeps a good
 * one; Reset shows the settings again.
 */
public class SettingsPanesTest {
	private Frontend frontend;

	@After
	public void closeFrontend() throws Exception {
		close(frontend);
	}

	/** Types a value into a field of a pane and presses Apply. */
	private static void apply(String label, String value) {
		// Frontends.type searches every window that is shown and matches the label text exactly.
		type(label, value);
		button("Apply").doClick();
	}

	@Test
	public void general() throws Exception {
		frontend = Frontends.startModTest();
		edt(new Frontends.Task() {
			public void run() throws Exception {
				GeneralSettings general = settings(frontend).getGeneral();
				frontend.selectPanel("general");
				// 300 is refused; the Reset that follows clears the error by showing the stored
				// settings again.
				apply("Slave ID:", "300");
				assertTrue(hasError());
				button("Reset").doClick();
				assertFalse(hasError());
				apply("Slave ID:", "7");
				apply("Number of Retries:", "5");
				// Each Apply stored its own field, so the slave ID and the retries are both kept.
				assertEquals(7, (int) general.getSlaveId().getValue());
				assertEquals(5, (int) general.getRetries().getValue());
			}
		});
	}

	@Test
	public void interfaceTypesAndPacketTypes() throws Exception {
		frontend = Frontends.startModTest();
		edt(new Frontends.Task() {
			public void run() throws Exception {
				InterfaceSettings slave = settings(frontend).getSlaveInterface();
				frontend.selectPanel("slave_interface");
				button("UDP Socket").doClick();
				button("RTU").doClick();
				// The refused port keeps the UDP and RTU choices out too: the interface tag stays
				// "tcp".
				apply("Port:", "0");
				assertTrue(hasError());
				assertEquals("tcp", slave.getInterfaceTag());
				// A good port lets all three choices be stored together.
				apply("Port:", "1502");
				assertEquals("udp", slave.getInterfaceTag());
				assertEquals("rtu", slave.getPacketType());
				assertEquals(1502, slave.getUdpSettings().getRemotePort());
				button("Serial").doClick();
				button("ASCII").doClick();
				// On the serial interface the Port field takes a name; an empty one is refused.
				apply("Port:", "");
				assertTrue(hasError());
				apply("Port:", "ttyS9");
				assertEquals("serial", slave.getInterfaceTag());
				assertEquals("ascii", slave.getPacketType());
				assertEquals("ttyS9", slave.getSerialSettings().getPortName());
				button("TCP Socket").doClick();
				button("TCP").doClick();
				// Reset drops the unapplied TCP choices, so "serial" stays stored.
				button("Reset").doClick();
				assertEquals("serial", slave.getInterfaceTag());
			}
		});
	}

	@Test
	public void bigValues() throws Exception {
		frontend = Frontends.startModTest();
		edt(new Frontends.Task() {
			public void run() throws Exception {
				BigValueSettings bigValue = settings(frontend).getBigValue();
				frontend.selectPanel("big_values");
				button("Little-endian").doClick();
				// Reset clears the unapplied tick, because the stored value is false.
				button("Reset").doClick();
				assertFalse(button("Little-endian").isSelected());
				button("Little-endian").doClick();
				button("Word Count").doClick();
				button("Apply").doClick();
				assertTrue(bigValue.getValue().getLittleEndian());
				assertTrue(bigValue.getValue().getWordCount());
				// Word registers was not clicked, so it stays false after Apply.
				assertFalse(bigValue.getValue().getWordRegisters());
			}
		});
	}

	@Test
	public void addressMapping() throws Exception {
		frontend = Frontends.startModsak();
		edt(new Frontends.Task() {
			public void run() throws Exception {
				AddressSettings address = settings(frontend).getAddress();
				frontend.selectPanel("address_mapping");
				// A negative base is refused and 100 is stored as the holding register map's base.
				apply("Holding Register:", "-1");
				assertTrue(hasError());
				apply("Holding Register:", "100");
				assertEquals(100, address.getAddressMap().getHoldingRegisterMap().getBase());
			}
		});
	}

	@Test
	public void polling() throws Exception {
		frontend = Frontends.startModsak();
		edt(new Frontends.Task() {
			public void run() throws Exception {
				frontend.selectPanel("master");
				// Pass delay sits on the "master" pane; -5 is refused and 100 kept.
				apply("Pass Delay:", "-5");
				assertTrue(hasError());
				apply("Pass Delay:", "100");
				assertEquals(100, (int) settings(frontend).getGeneral().getPassDelay().getValue());
			}
		});
	}

	/** Device identification is set in slave mode. */
	@Test
	public void deviceId() throws Exception {
		frontend = Frontends.startModsak();
		edt(new Frontends.Task() {
			public void run() throws Exception {
				frontend.selectPanel("general");
				// The device ID pane needs slave mode, so the mode is applied first and then
				// waited for, since the change finishes on other threads.
				button("Slave").doClick();
				button("Apply").doClick();
			}
		});
		assertTrue(waitFor(new Frontends.Condition() {
			public boolean holds() {
				return frontend.isSlave();
			}
		}));
		edt(new Frontends.Task() {
			public void run() throws Exception {
				frontend.selectPanel("deviceid");
				// "zz" is not a number, so Add fails; "80" is then read as hex and stored as 0x80.
				type("Object ID:", "zz");
				button("Add").doClick();
				assertTrue(hasError());
				type("Object ID:", "80");
				button("Add").doClick();
				// Add only fills the pane's list; Apply stores it in the settings.
				button("Apply").doClick();
				assertTrue(settings(frontend).getDeviceId().getDeviceId().getIds().contains(0x80));
			}
		});
	}

	@Test
	public void log() throws Exception {
		// -debug sets the front end's debugging flag, which the terminal level check below expects
		// to show as DEBUG.
		frontend = Frontends.startModTest("-debug");
		final File file = File.createTempFile("modtest", ".log");
		file.deleteOnExit();
		edt(new Frontends.Task() {
			public void run() throws Exception {
				LogSettings logging = settings(frontend).getLogging();
				frontend.selectPanel("logging");
				apply("Maximum File Size (MB):", "5000");
				assertTrue(hasError());
				// The refused 5000 leaves the stored size at 10.
				assertEquals(10, (int) logging.getFileSize().getValue());
				// The size is typed without Apply, so the following Apply stores it together with
				// the log file name, giving 1 MB.
				type("Maximum File Size (MB):", "1");
				apply("Log File:", file.getPath());
				assertEquals(file.getPath(), logging.getFileName());
				assertEquals(1, (int) logging.getFileSize().getValue());
				// A file that can't be opened leaves the one in use.
				apply("Log File:", new File(file, "x.log").getPath());
				// The new path names a file under a regular file, so it cannot be opened and the
				// old name stays.
				assertEquals(file.getPath(), logging.getFileName());
				assertEquals(Reporter.Level.DEBUG, logging.getTerminalLevel().getValue());
			}
		});
		// A non-empty temp file shows that logging went to the file applied above.
		assertTrue(file.length() > 0);
	}

	@Test
	public void tracing() throws Exception {
		frontend = Frontends.startModTest();
		edt(new Frontends.Task() {
			public void run() throws Exception {
				GeneralSettings general = settings(frontend).getGeneral();
				frontend.selectPanel("tracing");
				// Trace raw data is ticked, reset, ticked again and applied; interrupt tracing is
				// never touched, so it stays false.
				button("Trace raw data").doClick();
				button("Reset").doClick();
				assertFalse(button("Trace raw data").isSelected());
				button("Trace raw data").doClick();
				button("Apply").doClick();
				assertTrue(general.getRawTraceSetting().getValue());
				assertFalse(general.getIntTraceSetting().getValue());
			}
		});
	}
}
