/*
 * Starts ModTest or Modsak through Frontends, drives their Swing controls inside edt tasks, and
 * polls with waitFor from the test thread for effects that come later. The tests cover window
 * titles and the settings panes each product has, command-line options, the log window and tool
 * tips, help pages, and a full run in which Modsak polls a local ModbusSlave served by a
 * SocketServer. Each test closes its front end in finally. The look and feel one test sets is
 * reset there so later tests start from the cross-platform one.
 */
package uk.co.norrotec.modbusgui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static uk.co.norrotec.modbusgui.Frontends.button;
import static uk.co.norrotec.modbusgui.Frontends.close;
import static uk.co.norrotec.modbusgui.Frontends.components;
import static uk.co.norrotec.modbusgui.Frontends.edt;
import static uk.co.norrotec.modbusgui.Frontends.get;
import static uk.co.norrotec.modbusgui.Frontends.settings;
import static uk.co.norrotec.modbusgui.Frontends.type;
import static uk.co.norrotec.modbusgui.Frontends.waitFor;

import java.awt.Component;
import java.io.File;
import java.io.FileWriter;
import java.net.InetAddress;
import java.net.ServerSocket;

import javax.swing.JEditorPane;
import javax.swing.JTextArea;
import javax.swing.ToolTipManager;
import javax.swing.UIManager;

import org.junit.Test;

import uk.co.norrotec.gui.TreePanel;
import uk.co.norrotec.io.SocketServer;
import uk.co.norrotec.modbus.AddressMap;
import uk.co.norrotec.modbus.BigValueFlags;
import uk.co.norrotec.modbus.ModbusServiceFactory;
import uk.co.norrotec.modbus.ModbusSlave;
import uk.co.norrotec.modbus.TcpPacketType;
import uk.co.norrotec.modbus.Tracer;
import uk.co.norrotec.modbus.TracerFactory;
import uk.co.norrotec.util.BufferReporter;
import uk.co.norrotec.util.Reporter;

/**
 * The main windows of ModTest and Modsak, their command lines, menus, help and Run / Trace,
 * started behind the registration check.
 */
public class FrontendTest {

	/**
	 * Selects each present tag and checks that the tree follows it. It then selects the absent tag
	 * and expects the selection to stay on the last present one, since a pane the product lacks
	 * cannot be selected. present must not be empty.
	 */
	private static void assertPanes(Frontend frontend, String[] present, String absent)
			throws Exception {
		TreePanel tree = (TreePanel) get(frontend, "treePanel");
		for (String tag : present) {
			frontend.selectPanel(tag);
			assertEquals(tag, tree.getSelectedTag());
		}
		frontend.selectPanel(absent);
		assertEquals(present[present.length - 1], tree.getSelectedTag());
	}

	@Test
	public void mainWindowHasToolbarAndSettingsTree() throws Exception {
		final FrontendT modTest = Frontends.startModTest();
		try {
			edt(new Frontends.Task() {
				public void run() throws Exception {
					assertEquals("ModTest - Modbus Tester - Norrotec",
							modTest.getMainFrame().getTitle());
					assertTrue(button("Run").isShowing() && button("Trace").isShowing());
					// ModTest has no device id pane, so selecting deviceid must leave
					// command.table selected.
					assertPanes(modTest, new String[] {"general", "slave_interface",
							"big_values", "logging", "tracing", "command.table"}, "deviceid");
				}
			});
		} finally {
			close(modTest);
		}
		final FrontendR modsak = Frontends.startModsak();
		try {
			edt(new Frontends.Task() {
				public void run() throws Exception {
					assertEquals("Modsak - Modbus Diagnostic Tool - Norrotec",
							modsak.getMainFrame().getTitle());
					assertTrue(button("Poll").isShowing());
					// Modsak also has the master interface, address mapping, master and device id
					// panes; no pane has the tag none.
					assertPanes(modsak, new String[] {"general", "slave_interface",
							"master_interface", "address_mapping", "big_values", "master",
							"deviceid", "logging", "tracing", "register.table"}, "none");
				}
			});
		} finally {
			close(modsak);
		}
	}

	/** A configuration file, -debug and -laf= on the command line; a bad file cancels -auto. */
	@Test
	public void commandLine() throws Exception {
		File file = File.createTempFile("modtest", ".xml");
		file.deleteOnExit();
		FileWriter writer = new FileWriter(file);
		// Only the slave id is set, to 9, so the load must succeed and show it.
		writer.write("<modsak><settings><general><slaveid>9</slaveid></general></settings></modsak>");
		writer.close();
		// The asserts below expect -debug to raise the terminal log level to DEBUG and -laf=nimbus
		// to select Nimbus.
		final FrontendT frontend = Frontends.startModTest(file.getPath(), "-debug", "-laf=nimbus");
		try {
			edt(new Frontends.Task() {
				public void run() throws Exception {
					assertEquals(9, (int) settings(frontend).getGeneral().getSlaveId().getValue());
					assertEquals(Reporter.Level.DEBUG,
							settings(frontend).getLogging().getTerminalLevel().getValue());
					assertEquals("Nimbus", UIManager.getLookAndFeel().getName());
				}
			});
		} finally {
			close(frontend);
			// The look and feel is global to the JVM, so it is reset for the tests that follow.
			UIManager.setLookAndFeel(UIManager.getCrossPlatformLookAndFeelClassName());
		}
		// No file exists at this path, so the load fails and -auto must leave the front end
		// stopped.
		final FrontendT failed = Frontends.startModTest(file.getPath() + ".missing", "-auto");
		try {
			// Gives the failed start a moment to settle before its state is checked.
			Thread.sleep(500);
			edt(new Frontends.Task() {
				public void run() throws Exception {
					assertTrue(failed.isStopped());
					assertTrue(failed.getStatusBar().hasError());
				}
			});
		} finally {
			close(failed);
		}
	}

	@Test
	public void viewLogAndToolTips() throws Exception {
		final FrontendT frontend = Frontends.startModTest();
		try {
			edt(new Frontends.Task() {
				public void run() throws Exception {
					((Reporter) get(frontend, "reporter")).info(null, "Message %d", 42);
					button("Log").doClick();
					// Tool tips toggles the shared ToolTipManager: off on the first click, back on
					// with the second.
					button("Tool tips").doClick();
					assertFalse(ToolTipManager.sharedInstance().isEnabled());
					button("Tool tips").doClick();
					assertTrue(ToolTipManager.sharedInstance().isEnabled());
				}
			});
			// The log window may fill in later, so the test thread polls for a showing text area
			// holding the message.
			assertTrue(waitFor(new Frontends.Condition() {
				public boolean holds() {
					for (Component c : components())
						if (c instanceof JTextArea && c.isShowing()
								&& ((JTextArea) c).getText().contains("Message 42"))
							return true;
					return false;
				}
			}));
		} finally {
			close(frontend);
		}
	}

	/**
	 * Returns the first showing editor pane, or fails the test when no help page is shown.
	 */
	private static JEditorPane helpPage() {
		for (Component c : components())
			if (c instanceof JEditorPane && c.isShowing())
				return (JEditorPane) c;
		throw new AssertionError("no help page shown");
	}

	/** The Help menu's pages, and a page for the Help button of every pane. */
	@Test
	public void helpPages() throws Exception {
		final FrontendR frontend = Frontends.startModsak();
		try {
			edt(new Frontends.Task() {
				public void run() throws Exception {
					String[][] menu = {{"Manual", "modsak.html"},
							{"Troubleshooting", "troubleshoot.html"},
							{"Release Notes", "releases.html"}};
					for (String[] item : menu) {
						button(item[0]).doClick();
						assertTrue(helpPage().getPage().getPath().endsWith("/doc/" + item[1]));
					}
					TreePanel tree = (TreePanel) get(frontend, "treePanel");
					// Walks the first 30 tree rows and presses the Help action of each pane.
					for (int row = 0; row < 30; row++) {
						tree.setSelected(row);
						// Showing the release notes first means a pane whose Help action showed
						// nothing new would leave releases.html in view and fail the check below.
						frontend.getHelpViewer().view("releases");
						tree.getHelpAction().actionPerformed(null);
						String page = helpPage().getPage().getPath();
						assertEquals(tree.getSelectedTag(), "text/html", helpPage().getContentType());
						assertTrue(tree.getSelectedTag(), !page.endsWith("/releases.html"));
					}
				}
			});
		} finally {
			close(frontend);
		}
	}

	private static int freePort() throws Exception {
		ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		int port = socket.getLocalPort();
		socket.close();
		return port;
	}

	/**
	 * Modsak as master polls holding register 100 of the project's slave on 127.0.0.1, with
	 * tracing on, and stops.
	 */
	@Test
	public void runPollTraceAndStop() throws Exception {
		final Reporter reporter = new BufferReporter();
		// The slave's own registers, apart from the front end's settings, with 1234 at address
		// 100.
		final Registers slaveRegisters = new Registers(new BigValueFlags(), new AddressMap());
		edt(new Frontends.Task() {
			public void run() throws Exception {
				slaveRegisters.addRegister(new Register(0, 100));
				slaveRegisters.registersChanged();
				slaveRegisters.setValue(100, 1234L);
			}
		});
		ModbusSlave slave = new ModbusSlave(slaveRegisters, 1, false);
		final int port = freePort();
		SocketServer server = new SocketServer("127.0.0.1", port, new ModbusServiceFactory(slave,
				new TcpPacketType(), false, reporter, slave.getCounters(), new TracerFactory() {
					public Tracer createTracer(Reporter reporter) {
						return new Tracer(reporter);
					}

					public void deleteTracer(Tracer tracer) {
					}
				}), reporter);
		final FrontendR frontend = Frontends.startModsak();
		try {
			edt(new Frontends.Task() {
				public void run() throws Exception {
					// Points the slave interface at the local server, adds register 100 with
					// quantity 1 to poll, turns on message tracing, opens the log window, then
					// switches on Poll and Trace and presses Run.
					frontend.selectPanel("slave_interface");
					type("Host:", "127.0.0.1");
					type("Port:", "" + port);
					button("Apply").doClick();
					frontend.selectPanel("register.add");
					type("Quantity:", "1");
					type("Address:", "100");
					button("Add").doClick();
					frontend.selectPanel("tracing");
					button("Trace messages").doClick();
					button("Apply").doClick();
					button("Log").doClick();
					button("Poll").doClick();
					button("Trace").doClick();
					button("Run").doClick();
				}
			});
			// Holds once a log text area shows the traced request while the front end is running
			// and has read 1234 into its own register 100. A text area with the request but no
			// value yet makes this check return false, and waitFor tries again.
			assertTrue(waitFor(new Frontends.Condition() {
				public boolean holds() throws Exception {
					for (Component c : components())
						if (c instanceof JTextArea && ((JTextArea) c).getText().contains(
								"Request: Read Holding Registers: address 100, count 1"))
							return frontend.isRunning()
									&& settings(frontend).getRegisters().getLongValue(100) == 1234;
					return false;
				}
			}));
			edt(new Frontends.Task() {
				public void run() throws Exception {
					// A second click on Run stops the run, and the next wait checks that it
					// stopped.
					button("Run").doClick();
				}
			});
			assertTrue(waitFor(new Frontends.Condition() {
				public boolean holds() {
					return frontend.isStopped();
				}
			}));
		} finally {
			close(frontend);
			server.shutdown();
		}
	}
}
