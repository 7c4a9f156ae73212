/*
 * Starts Modsak and sets values across general, slave interface, logging, address map, device id
 * and registers, then saves them with backupConfiguration. It changes each of them again and loads
 * the file back, checking that each value set is restored. A second test writes a file by hand
 * with one refused value and checks that the load returns false, reports an error and changes
 * nothing. All settings work runs in one edt task, and the front end is closed in finally.
 */
package uk.co.norrotec.modbusgui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static uk.co.norrotec.modbusgui.Frontends.close;
import static uk.co.norrotec.modbusgui.Frontends.edt;
import static uk.co.norrotec.modbusgui.Frontends.get;
import static uk.co.norrotec.modbusgui.Frontends.settings;

import java.io.File;
import java.io.FileWriter;

import org.junit.Test;

import uk.co.norrotec.modbus.AddressMap;
import uk.co.norrotec.modbus.DeviceId;
import uk.co.norrotec.util.Reporter;

/**
 * Modsak's configuration saved to a file and loaded back through ConfigurationFile, xml.Xml and
 * the settings' Savables; a file with a bad value is refused and leaves the settings as they were.
 */
public class ConfigurationFileTest {

	@Test
	public void saveAndLoad() throws Exception {
		final FrontendR frontend = Frontends.startModsak();
		try {
			edt(new Frontends.Task() {
				public void run() throws Exception {
					Settings settings = settings(frontend);
					ConfigurationFile configurationFile =
							(ConfigurationFile) get(frontend, "configurationFile");
					// Each value set here differs from what the block after saving gives it, so an
					// assert after loading passes only if the file restored it.
					settings.getGeneral().getSlaveId().setValue(7);
					settings.getGeneral().getMode().setValue(Backend.Mode.slave);
					InterfaceSettings slaveInterface = settings.getSlaveInterface();
					slaveInterface.setInterface("udp");
					slaveInterface.setPacketType("ascii");
					slaveInterface.getUdpSettings().setRemotePort(1502);
					settings.getLogging().getFileLevel().setValue(Reporter.Level.WARN);
					settings.getLogging().getFileSize().setValue(3);
					AddressMap map = settings.getAddress().getAddressMap();
					map.getCoilMap().setSize(100);
					// The changed map is set back through the address settings.
					settings.getAddress().setAddressMap(map);
					DeviceId deviceId = settings.getDeviceId().getDeviceId();
					deviceId.put(0x80, "Private");
					settings.getDeviceId().setDeviceId(deviceId);
					settings.getRegisters().addRegister(new Register(0, 100));
					settings.getRegisters().registersChanged();
					// Writes the current settings out and returns the file written.
					File file = configurationFile.backupConfiguration();

					// Overwrites the saved values so the load has something to restore.
					settings.getGeneral().getSlaveId().setValue(1);
					settings.getGeneral().getMode().setValue(Backend.Mode.master);
					slaveInterface.setInterface("serial");
					slaveInterface.setPacketType("tcp");
					slaveInterface.getUdpSettings().setRemotePort(502);
					settings.getLogging().getFileLevel().setValue(Reporter.Level.INFO);
					settings.getLogging().getFileSize().setValue(10);
					settings.getAddress().setAddressMap(new AddressMap());
					deviceId.put(0x80, null);
					settings.getDeviceId().setDeviceId(deviceId);
					settings.getRegisters().deleteAll();
					// True means the file was read and each of its values accepted.
					assertTrue(configurationFile.loadAndCheckConfigurationFile(file));
					file.delete();

					assertEquals(7, (int) settings.getGeneral().getSlaveId().getValue());
					assertEquals(Backend.Mode.slave, settings.getGeneral().getMode().getValue());
					assertEquals("udp", slaveInterface.getInterfaceTag());
					assertEquals("ascii", slaveInterface.getPacketType());
					assertEquals(1502, slaveInterface.getUdpSettings().getRemotePort());
					assertEquals(Reporter.Level.WARN, settings.getLogging().getFileLevel().getValue());
					assertEquals(3, (int) settings.getLogging().getFileSize().getValue());
					assertEquals(100, settings.getAddress().getAddressMap().getCoilMap().getSize());
					assertEquals("Private", settings.getDeviceId().getDeviceId().get(0x80));
					// Only the one register added before saving; deleteAll emptied the list before
					// the load.
					assertEquals(1, settings.getRegisters().getSize());
				}
			});
		} finally {
			close(frontend);
		}
	}

	@Test
	public void badFileLeavesSettings() throws Exception {
		final File file = File.createTempFile("modsak", ".xml");
		file.deleteOnExit();
		FileWriter writer = new FileWriter(file);
		// The slave id 9 alone loads in FrontendTest, so the refusal here comes from the file size
		// 5000.
		writer.write("<modsak><settings><general><slaveid>9</slaveid></general>"
				+ "<logging><filesize>5000</filesize></logging></settings></modsak>");
		writer.close();
		final FrontendR frontend = Frontends.startModsak();
		try {
			edt(new Frontends.Task() {
				public void run() throws Exception {
					ConfigurationFile configurationFile =
							(ConfigurationFile) get(frontend, "configurationFile");
					assertFalse(configurationFile.loadAndCheckConfigurationFile(file));
					// The valid slave id is not applied either: a refused file changes nothing, so
					// the id stays 1.
					assertEquals(1, (int) settings(frontend).getGeneral().getSlaveId().getValue());
					// The refusal is reported on the main status bar.
					assertTrue(frontend.getStatusBar().hasError());
				}
			});
		} finally {
			close(frontend);
		}
	}
}
