/*
 * Runs a real Modbus exchange, and checks the Connection read contract, over two pseudo-terminals
 * joined by a socat process. Before each test socat is started and its error output is scanned for
 * the two pty paths; the After method kills the process. When socat is missing, gives no pair, or
 * serial support is unavailable, the tests are skipped, not failed. Register models are built on
 * the Swing event thread, and each framing round gets its own slave service and client, which are
 * stopped in a finally block.
 */
package uk.co.norrotec.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Assume;
import org.junit.Before;
import org.junit.Test;

import uk.co.norrotec.modbus.AddressMap;
import uk.co.norrotec.modbus.AsciiPacketType;
import uk.co.norrotec.modbus.BigValueFlags;
import uk.co.norrotec.modbus.ModbusClient;
import uk.co.norrotec.modbus.ModbusMaster;
import uk.co.norrotec.modbus.ModbusServiceFactory;
import uk.co.norrotec.modbus.ModbusSlave;
import uk.co.norrotec.modbus.PacketType;
import uk.co.norrotec.modbus.RtuPacketType;
import uk.co.norrotec.modbus.Tracer;
import uk.co.norrotec.modbus.TracerFactory;
import uk.co.norrotec.modbusgui.Register;
import uk.co.norrotec.modbusgui.Registers;
import uk.co.norrotec.modbusgui.SerialSettings;
import uk.co.norrotec.util.DummyReporter;
import uk.co.norrotec.util.Reporter;

/**
 * A master and the project's slave, each on a serial port opened from the serial settings as the
 * backend opens it, read holding registers over a pseudo-terminal pair made by socat, in RTU and
 * in ASCII framing. Reads follow the Connection contract: time out with I120, and report end of
 * file once closed.
 */
public class SerialConnectionTest {
	private final Reporter reporter = new DummyReporter();
	private Process socat;
	private final String[] ptys = new String[2];

	/**
	 * Supplies a new Tracer on each createTracer call and does nothing on deleteTracer.
	 */
	private final TracerFactory tracers = new TracerFactory() {
		@Override
		public Tracer createTracer(Reporter reporter) {
			return new Tracer(reporter);
		}

		@Override
		public void deleteTracer(Tracer tracer) {
		}
	};

	@Before
	public void startPtyPair() throws IOException {
		try {
			socat = new ProcessBuilder("socat", "-d", "-d", "pty,raw,echo=0", "pty,raw,echo=0")
					.start();
		} catch (IOException e) {
			// Turns a missing socat into a skipped test rather than an error.
			Assume.assumeNoException("socat is not installed", e);
		}
		// socat names each pseudo-terminal on its error output as it makes it.
		BufferedReader log = new BufferedReader(new InputStreamReader(socat.getErrorStream()));
		Pattern pty = Pattern.compile("PTY is (\\S+)");
		// n only advances on a matching line, so other log lines are passed over until both paths
		// are found; end of output skips the test.
		for (int n = 0; n < 2;) {
			String line = log.readLine();
			Assume.assumeTrue("socat made no pty pair", line != null);
			Matcher m = pty.matcher(line);
			if (m.find())
				ptys[n++] = m.group(1);
		}
		// Skips the test when the serial layer reports itself unavailable, after the pair exists
		// so the After method still destroys socat.
		Assume.assumeTrue(SerialConnection.isAvailable());
	}

	@After
	public void stopPtyPair() {
		// socat is null only when it could not be started.
		if (socat != null)
			socat.destroy();
	}

	/** Opens a port as the backend does, from serial settings that name it. */
	private SerialConnection open(String portName) throws IOException {
		SerialSettings settings = new SerialSettings();
		settings.setPortName(portName);
		// Both ends are opened at the same speed, since each test opens its two ends through this
		// method.
		settings.setSpeed(19200);
		SerialConnection connection = settings.createConnection(reporter);
		connection.open();
		return connection;
	}

	/** Holding registers 0 and 1, made on the event thread as the model requires. */
	private static Registers registers() throws Exception {
		final Registers[] result = new Registers[1];
		SwingUtilities.invokeAndWait(new Runnable() {
			@Override
			public void run() {
				AddressMap map = new AddressMap();
				map.getHoldingRegisterMap().setSize(10);
				Registers registers = new Registers(new BigValueFlags(), map);
				registers.addRegister(new Register(0, 0));
				registers.addRegister(new Register(0, 1));
				registers.registersChanged();
				result[0] = registers;
			}
		});
		return result[0];
	}

	@Test
	public void readHoldingRegistersOverThePair() throws Exception {
		Registers slaveRegisters = registers();
		slaveRegisters.setValue(0, 1234L);
		slaveRegisters.setValue(1, 5678L);
		// Each row pairs the slave's framing with the client's, so both sides agree; RTU runs
		// first, then ASCII.
		PacketType[][] types = {{new RtuPacketType(), new RtuPacketType()},
				{new AsciiPacketType(), new AsciiPacketType()}};
		for (PacketType[] type : types) {
			ModbusSlave slave = new ModbusSlave(slaveRegisters, 1, false);
			Service service = new ModbusServiceFactory(slave, type[0], false, reporter,
					slave.getCounters(), tracers).createService(open(ptys[1]));
			ModbusClient client = new ModbusClient(open(ptys[0]), type[1], false,
					new Tracer(reporter), reporter);
			try {
				Registers registers = registers();
				// Reads holding registers 0 and 1 from slave id 1 into a fresh model, so the
				// values can only have come over the link.
				new ModbusMaster(registers, client, 1).read(0, 2);
				assertEquals(1234L, registers.getLongValue(0));
				assertEquals(5678L, registers.getLongValue(1));
			} finally {
				// Stopping both sides in finally frees the ptys for the next round even when an
				// assertion fails.
				client.shutdown();
				service.terminate();
			}
		}
	}

	@Test
	public void readTimesOutAndEndsOnClose() throws Exception {
		SerialConnection connection = open(ptys[0]);
		try {
			// Asks for one byte with a timeout of 50; nothing is sent from the other end, so the
			// read must time out with help id I120.
			connection.read(new byte[1], 0, 1, 50, true);
			fail("read with nothing sent");
		} catch (HInterruptedIOException e) {
			assertEquals("I120", e.getHelpId());
		}
		// Once closed, the same read must end with HEOFException and help id I100 instead of
		// waiting.
		connection.close();
		try {
			connection.read(new byte[1], 0, 1, 50, true);
			fail("read when closed");
		} catch (HEOFException e) {
			assertEquals("I100", e.getHelpId());
		}
	}
}
