/*
 * Runs two application instances side by side, one switched to slave mode and listening on a free
 * local port, the other left in its starting mode and pointed at that port. The pair is built once
 * in start and shared by every test through the static fields. Each test acts on the master's
 * table on the event thread through edt, then polls with waitFor until the value shows up in the
 * other side's settings or table. Each test checks register or record indices that no other test
 * writes, so the order JUnit picks does not change any assertion.
 */
package uk.co.norrotec.modbusgui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static uk.co.norrotec.modbusgui.Frontends.edt;
import static uk.co.norrotec.modbusgui.Frontends.settings;
import static uk.co.norrotec.modbusgui.Frontends.waitFor;
import static uk.co.norrotec.modbusgui.RegisterTestSupport.click;
import static uk.co.norrotec.modbusgui.RegisterTestSupport.freePort;
import static uk.co.norrotec.modbusgui.RegisterTestSupport.table;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * One Modsak in slave mode on 127.0.0.1 serves its register and file register tables to another
 * Modsak in master mode, which reads, writes and polls them from its own tables.
 */
public class SlaveModeTest {

	private static FrontendR slave;
	private static FrontendR master;
	private static Settings slaveSettings;
	private static Settings masterSettings;

	/**
	 * Registers 0 to 3 and records 0 to 3 of file 5 on both sides. The slave's hold values and
	 * take writes; the master's are read only, so that polling reads them all.
	 */
	@BeforeClass
	public static void start() throws Exception {
		slave = Frontends.startModsak();
		master = Frontends.startModsak();
		slaveSettings = settings(slave);
		masterSettings = settings(master);
		// Taken before the edt task so that the anonymous class can capture it as a final local.
		final int port = freePort();
		edt(new Frontends.Task() {
			public void run() {
				slaveSettings.getGeneral().getMode().setValue(Backend.Mode.slave);
				// The slave listens on the local address of its master interface, and the master
				// connects to the remote address of its slave interface, so both name the same
				// port.
				TcpSettings tcp = slaveSettings.getMasterInterface().getTcpSettings();
				tcp.setLocalHost("127.0.0.1");
				tcp.setLocalPort(port);
				tcp = masterSettings.getSlaveInterface().getTcpSettings();
				tcp.setRemoteHost("127.0.0.1");
				tcp.setRemotePort(port);
				for (Settings settings : new Settings[] {slaveSettings, masterSettings}) {
					boolean isSlave = settings == slaveSettings;
					// For example, register 2 is 102 on the slave and 0 on the master, and record
					// 2 of file 5 is 202 and 0. A master value of 103 can therefore only have come
					// from the slave.
					for (int i = 0; i < 4; i++) {
						Register register = new Register(0, i);
						register.setWritable(isSlave);
						register.setValue(isSlave ? 100L + i : 0L);
						settings.getRegisters().addRegister(register);
						register = new Register(5, i);
						register.setWritable(isSlave);
						register.setValue(isSlave ? 200L + i : 0L);
						settings.getFileRegisters().addRegister(register);
					}
					settings.getRegisters().registersChanged();
					settings.getFileRegisters().registersChanged();
				}
				// The slave is started first, and the waitFor below must see it running before the
				// master's Run is clicked, so the master never connects to a port with nothing
				// listening on it.
				click(slave, "Run");
			}
		});
		// waitFor returns false when the condition never holds, and assertTrue then fails the
		// whole class setup.
		assertTrue(waitFor(new Frontends.Condition() {
			public boolean holds() {
				return slave.isRunning();
			}
		}));
		edt(new Frontends.Task() {
			public void run() {
				click(master, "Run");
			}
		});
		assertTrue(waitFor(new Frontends.Condition() {
			public boolean holds() {
				return master.isRunning();
			}
		}));
	}

	@AfterClass
	public static void close() throws Exception {
		Frontends.close(master);
		Frontends.close(slave);
	}

	@Test
	public void slaveAnswersWithItsTableAndTakesWrites() throws Exception {
		edt(new Frontends.Task() {
			public void run() {
				master.selectPanel("register.table");
				table(master).selectAll();
				click(master, "Read");
			}
		});
		// Waits on register 3, the last in the selection, and then checks register 1 without
		// waiting.
		assertTrue(waitFor(new Frontends.Condition() {
			public boolean holds() throws Exception {
				return masterSettings.getRegisters().getLongValue(3) == 103;
			}
		}));
		assertEquals(101, masterSettings.getRegisters().getLongValue(1));

		edt(new Frontends.Task() {
			public void run() {
				// Column 2 is the value column, the same one pollingUpdatesTheTable reads. Only
				// row 2 is selected, so Write sends register 2 alone.
				table(master).setValueAt("555", 2, 2);
				table(master).setRowSelectionInterval(2, 2);
				click(master, "Write");
			}
		});
		assertTrue(waitFor(new Frontends.Condition() {
			public boolean holds() throws Exception {
				return slaveSettings.getRegisters().getLongValue(2) == 555;
			}
		}));
	}

	@Test
	public void fileRecordsReadAndWritten() throws Exception {
		final FileRegisters masterFile = masterSettings.getFileRegisters();
		edt(new Frontends.Task() {
			public void run() {
				master.selectPanel("fileregister.table");
				// File 5 is selected so that the table shows that file's records before Read.
				masterFile.getSelectedFile().setValue(5);
				table(master).selectAll();
				click(master, "Read");
			}
		});
		assertTrue(waitFor(new Frontends.Condition() {
			public boolean holds() throws Exception {
				return masterFile.getRegisters(5).getRegister(3).getLongValue() == 203;
			}
		}));

		edt(new Frontends.Task() {
			public void run() {
				table(master).setValueAt("999", 1, 2);
				table(master).setRowSelectionInterval(1, 1);
				click(master, "Write");
			}
		});
		assertTrue(waitFor(new Frontends.Condition() {
			public boolean holds() throws Exception {
				return slaveSettings.getFileRegisters().getRegisters(5).getRegister(1)
						.getLongValue() == 999;
			}
		}));
	}

	@Test
	public void pollingUpdatesTheTable() throws Exception {
		edt(new Frontends.Task() {
			public void run() throws Exception {
				// The slave's value is changed before Poll is clicked, so the master can only see
				// 777 by polling.
				slaveSettings.getRegisters().setValue(0, 777L);
				master.selectPanel("register.table");
				click(master, "Poll");
			}
		});
		// The finally block clicks Poll again whether or not the wait succeeds, so the master does
		// not stay in the state left by the first click.
		try {
			assertTrue(waitFor(new Frontends.Condition() {
				public boolean holds() {
					return "777".equals(table(master).getValueAt(0, 2));
				}
			}));
		} finally {
			edt(new Frontends.Task() {
				public void run() {
					click(master, "Poll");
				}
			});
		}
	}
}
