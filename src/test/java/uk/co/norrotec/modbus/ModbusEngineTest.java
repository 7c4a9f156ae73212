/*
 * Tests a Modbus master and the project's slave end to end over loopback TCP and UDP, and also the
 * client's shutdown handling and the RTU and ASCII frame checks. Each slave is a ModbusSlave
 * behind a ModbusServiceFactory with TCP framing, served either by a SocketServer or as a single
 * service on a UDP connection; the client's connection is opened before the ModbusClient is built.
 * Register models are created on the Swing event thread, and each test stops its client and server
 * in a finally block. Ports come from briefly binding an ephemeral loopback socket.
 */
package uk.co.norrotec.modbus;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingUtilities;

import org.junit.Test;

import uk.co.norrotec.io.Connection;
import uk.co.norrotec.io.RecoverableIOException;
import uk.co.norrotec.io.Service;
import uk.co.norrotec.io.SocketConnection;
import uk.co.norrotec.io.SocketServer;
import uk.co.norrotec.io.UdpConnection;
import uk.co.norrotec.modbusgui.Register;
import uk.co.norrotec.modbusgui.Registers;
import uk.co.norrotec.util.BufferReporter;
import uk.co.norrotec.util.Numeric;
import uk.co.norrotec.util.Reporter;

/**
 * A master and the project's slave, built as the backend builds them, exchange register and coil
 * values over loopback; the frames they use are checked byte by byte.
 */
public class ModbusEngineTest {
	private final Reporter reporter = new BufferReporter();

	private final TracerFactory tracers = new TracerFactory() {
		@Override
		public Tracer createTracer(Reporter reporter) {
			return new Tracer(reporter);
		}

		@Override
		public void deleteTracer(Tracer tracer) {
		}
	};

	/**
	 * Holding registers at model addresses 0 and 1, input registers at 10 and 11, coils at 20 to 23
	 * and discrete inputs at 30 to 33, each space's message addresses starting at 0.
	 */
	private static Registers registers(final int... extraHolding) throws Exception {
		// A one-slot array lets the Runnable hand the model back out of invokeAndWait.
		final Registers[] result = new Registers[1];
		SwingUtilities.invokeAndWait(new Runnable() {
			@Override
			public void run() {
				AddressMap map = new AddressMap();
				map.getHoldingRegisterMap().setSize(10);
				map.getInputRegisterMap().setBase(10);
				map.getInputRegisterMap().setSize(10);
				map.getCoilMap().setBase(20);
				map.getCoilMap().setSize(10);
				map.getDiscreteInputMap().setBase(30);
				map.getDiscreteInputMap().setSize(10);
				Registers registers = new Registers(new BigValueFlags(), map);
				int[] addresses = {0, 1, 10, 11, 20, 21, 22, 23, 30, 31, 32, 33};
				for (int address : addresses) {
					Register register = new Register(0, address);
					// Coils and discrete inputs, from model address 20 up, hold one bit each as
					// int1.
					if (address >= 20)
						register.setType(Numeric.Type.int1);
					register.setWritable(true);
					registers.addRegister(register);
				}
				// Extra holding registers exist only in the model that asks for them, so a master
				// can request an address its slave lacks.
				for (int address : extraHolding)
					registers.addRegister(new Register(0, address));
				registers.registersChanged();
				result[0] = registers;
			}
		});
		return result[0];
	}

	/**
	 * Port 0 lets the system pick a free port; the socket is closed again so the server or service
	 * can bind that port.
	 */
	private static int freePort() throws Exception {
		ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		int port = socket.getLocalPort();
		socket.close();
		return port;
	}

	private ModbusServiceFactory slaveFactory(Registers registers) {
		// Slave id 1, the id every master in these tests addresses.
		ModbusSlave slave = new ModbusSlave(registers, 1, false);
		return new ModbusServiceFactory(slave, new TcpPacketType(), false, reporter,
				slave.getCounters(), tracers);
	}

	private ModbusClient client(Connection connection) throws Exception {
		connection.open();
		// Opens the connection first, so the client is handed a connected channel.
		return new ModbusClient(connection, new TcpPacketType(), false, new Tracer(reporter),
				reporter);
	}

	/**
	 * Writes holding registers and coils, then reads them back with all four read functions into
	 * cleared master values.
	 */
	private void exchange(ModbusClient client, Registers slaveRegisters) throws Exception {
		// Input registers and discrete inputs are set on the slave directly, since Modbus lets a
		// master only read them.
		slaveRegisters.setValue(10, 1234L);
		slaveRegisters.setValue(11, -5L);
		slaveRegisters.setValue(31, 1L);
		slaveRegisters.setValue(33, 1L);
		Registers registers = registers();
		ModbusMaster master = new ModbusMaster(registers, client, 1, 253, true, true, false, false);
		registers.setValue(0, 700L);
		registers.setValue(1, -2L);
		registers.setValue(21, 1L);
		registers.setValue(22, 1L);
		// Sends holding registers 0 and 1, then the four coils; the master's copies are then
		// zeroed, so only the reads can restore them.
		master.write(0, 2);
		master.write(20, 4);
		registers.setValue(0, 0L);
		registers.setValue(1, 0L);
		registers.setValue(21, 0L);
		registers.setValue(22, 0L);
		// One read per space: holding registers, input registers, coils, then discrete inputs.
		master.read(0, 2);
		master.read(10, 2);
		master.read(20, 4);
		master.read(30, 4);
		long[] values = new long[12];
		int[] addresses = {0, 1, 10, 11, 20, 21, 22, 23, 30, 31, 32, 33};
		for (int i = 0; i < addresses.length; i++)
			values[i] = registers.getLongValue(addresses[i]);
		// Expected values follow the address order: 700 and -2 written and read back, 1234 and -5
		// set on the slave, coils 0 1 1 0 from the write, inputs 0 1 0 1 from the slave; -2 and -5
		// must keep their sign.
		assertArrayEquals(new long[] {700, -2, 1234, -5, 0, 1, 1, 0, 0, 1, 0, 1}, values);
	}

	@Test
	public void masterAndSlaveOverTcp() throws Exception {
		Registers slaveRegisters = registers();
		int port = freePort();
		SocketServer server = new SocketServer("127.0.0.1", port, slaveFactory(slaveRegisters),
				reporter);
		ModbusClient client = client(new SocketConnection("127.0.0.1", port, null, 0, reporter));
		try {
			exchange(client, slaveRegisters);
		} finally {
			client.shutdown();
			server.shutdown();
		}
	}

	@Test
	public void masterAndSlaveOverUdp() throws Exception {
		Registers slaveRegisters = registers();
		int port = freePort();
		// UDP has no server: one service is made directly on a UDP connection at the port, and the
		// client's UdpConnection sends to it.
		Service service = slaveFactory(slaveRegisters).createService(
				new UdpConnection("127.0.0.1", port, reporter));
		ModbusClient client = client(new UdpConnection("127.0.0.1", port, null, 0, reporter));
		try {
			exchange(client, slaveRegisters);
		} finally {
			client.shutdown();
			service.terminate();
		}
	}

	/** The master asks for holding register 5, which the slave does not have. */
	@Test
	public void illegalAddressReachesMasterAsExceptionResponse() throws Exception {
		int port = freePort();
		SocketServer server = new SocketServer("127.0.0.1", port, slaveFactory(registers()),
				reporter);
		ModbusClient client = client(new SocketConnection("127.0.0.1", port, null, 0, reporter));
		try {
			// The master's model has holding register 5, so the request goes out; the slave's
			// model lacks it and answers with exception code 2, illegal data address in Modbus.
			new ModbusMaster(registers(5), client, 1).read(5, 1);
			fail("no exception");
		} catch (ModbusException e) {
			assertEquals(2, e.getErrorCode());
			// The error must have arrived as a slave response.
			assertTrue(e.isResponse());
		} finally {
			client.shutdown();
			server.shutdown();
		}
	}

	/** A value in char radix holding 0x2541 is traced as the text "%A", not used as a format. */
	@Test
	public void charRadixValueTracedAsText() throws Exception {
		final List<String> lines = new ArrayList<String>();
		// Formats every trace the way it would be written and keeps the text, so the test can see
		// exactly what was traced.
		Tracer tracer = new Tracer(new BufferReporter() {
			@Override
			public void trace(String helpId, String format, Object... args) {
				super.trace(helpId, format, args);
				lines.add(String.format(format, args));
			}
		});
		tracer.setReadTraceEnabled(true);
		Registers slaveRegisters = registers();
		slaveRegisters.setValue(0, 0x2541L);
		int port = freePort();
		SocketServer server = new SocketServer("127.0.0.1", port, slaveFactory(slaveRegisters),
				reporter);
		Connection connection = new SocketConnection("127.0.0.1", port, null, 0, reporter);
		connection.open();
		ModbusClient client = new ModbusClient(connection, new TcpPacketType(), false, tracer,
				reporter);
		try {
			Registers registers = registers();
			// Radix -1 selects char display for register 0, so the value read is traced as
			// characters.
			registers.getRegister(0).setRadix(-1);
			new ModbusMaster(registers, client, 1).read(0, 1);
			// The collected lines serve as the failure message, showing what was traced instead.
			assertTrue(lines.toString(), lines.toString().contains("%A"));
		} finally {
			client.shutdown();
			server.shutdown();
		}
	}

	/** Requests to a silent slave, one sent and one queued behind it, fail when the client stops. */
	@Test
	public void shutdownFailsPendingRequests() throws Exception {
		// Accepts connections at the socket level but never answers, so requests get no response.
		ServerSocket silent = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		ModbusClient client = client(
				new SocketConnection("127.0.0.1", silent.getLocalPort(), null, 0, reporter));
		// One active transaction at a time makes the second request wait in the queue.
		client.setMaxActive(1);
		ModbusResponseHandler none = new ModbusResponseHandler() {
			@Override
			public void handleResponse(ModbusTransaction transaction) {
			}
		};
		// Function 3 with data 0,0,0,1 reads one holding register at address 0; the queued request
		// reads one at address 1.
		ModbusTransaction sent = client.createTransaction(1, 3, new byte[] {0, 0, 0, 1}, none);
		ModbusTransaction queued = client.createTransaction(1, 3, new byte[] {0, 1, 0, 1}, none);
		client.handleTransaction(sent);
		client.handleTransaction(queued);
		// Gives the client time to send the first request before shutdown.
		Thread.sleep(300);
		client.shutdown();
		silent.close();
		// Both must end failed; otherwise the message shows their states.
		assertTrue(sent.getState() + " " + queued.getState(), sent.isFailed() && queued.isFailed());
	}

	/**
	 * Loops because a read may return fewer bytes than asked; the last argument is true only for
	 * the first read of the frame, with a timeout of 1000 each time.
	 */
	private static byte[] read(Connection connection, int length) throws Exception {
		byte[] bytes = new byte[length];
		for (int n = 0; n < length;)
			n += connection.read(bytes, n, length - n, 1000, n == 0);
		return bytes;
	}

	/**
	 * Read holding register 0 from slave 1, as an RTU frame (CRC 0x0a84, low byte first) and as an
	 * ASCII frame (LRC 0xfb); a frame with one check byte changed is rejected.
	 */
	@Test
	public void rtuCrcAndAsciiLrcFraming() throws Exception {
		// Two socket ends over loopback carry raw bytes with no Modbus service between them: a
		// sends and receives through the packet types, b plays the far side.
		ServerSocket listener = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		Connection a = new SocketConnection("127.0.0.1", listener.getLocalPort(), null, 0, reporter);
		a.open();
		Connection b = new SocketConnection(listener.accept(), reporter);
		listener.close();
		// Slave 1, function 3, data 0,0,0,1, then the two CRC bytes.
		byte[] rtu = {1, 3, 0, 0, 0, 1, (byte) 0x84, 0x0a};
		byte[] ascii = ":010300000001FB\r\n".getBytes("US-ASCII");
		PacketType[] types = {new RtuPacketType(), new AsciiPacketType()};
		byte[][] frames = {rtu, ascii};
		try {
			for (int i = 0; i < types.length; i++) {
				byte[] frame = frames[i];
				// Sending the request must put exactly the expected frame on the wire.
				types[i].send(a, new ModbusMessage(true, 1, 3, -1, new byte[] {0, 0, 0, 1}, null));
				assertArrayEquals(frame, read(b, frame.length));

				// The same bytes sent back must parse into the same slave id, function and data.
				b.write(frame, 0, frame.length);
				ModbusMessage request = types[i].receiveRequest(a, null, null);
				assertEquals(1, request.getSlaveId());
				assertEquals(3, request.getFunctionCode());
				assertArrayEquals(new byte[] {0, 0, 0, 1}, request.getData());

				byte[] corrupted = frame.clone();
				// Index 7 is the RTU frame's high CRC byte and 14 the second LRC hex digit; only
				// the check changes and the frame stays well formed, so it must be refused for the
				// check alone.
				corrupted[i == 0 ? 7 : 14]++;
				b.write(corrupted, 0, corrupted.length);
				try {
					types[i].receiveRequest(a, null, null);
					fail("corrupted frame accepted");
				} catch (RecoverableIOException e) {
					// expected
				}
			}
		} finally {
			// Closes both ends even when a frame check fails.
			a.close();
			b.close();
		}
	}
}
