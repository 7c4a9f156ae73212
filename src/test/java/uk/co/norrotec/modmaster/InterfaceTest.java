/*
 * Tests the interface settings for reaching a slave, and how the framers read a reply. The first
 * test reads holding register 4 over TCP with RTU and ASCII framing, over UDP, and over a serial
 * line across a socat pseudo-terminal pair. select sets the interface and framing before each
 * read. Each read starts its own slave with a new value, so a reply left over from an earlier read
 * cannot pass. The second test feeds each framer a noise byte and then a frame through an
 * in-memory Connection. The fields let stop release whatever a failed test left open.
 */
package uk.co.norrotec.modmaster;

import static org.junit.Assert.assertEquals;

import java.awt.Container;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.util.LinkedList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Assume;
import org.junit.Test;

import uk.co.norrotec.connection.Connection;
import uk.co.norrotec.io.SerialConnection;
import uk.co.norrotec.io.UdpConnection;
import uk.co.norrotec.modbus.AsciiPacketType;
import uk.co.norrotec.modbus.AsciiProtocol;
import uk.co.norrotec.modbus.FrameTransport;
import uk.co.norrotec.modbus.ModbusPacket;
import uk.co.norrotec.modbus.ModbusResponse;
import uk.co.norrotec.modbus.RtuFramer;
import uk.co.norrotec.modbus.RtuPacketType;
import uk.co.norrotec.modbus.TcpPacketType;
import uk.co.norrotec.modbusgui.SerialSettings;
import uk.co.norrotec.util.DummyReporter;
import uk.co.norrotec.value.BoundedInt;
import uk.co.norrotec.value.OptionValue;
import uk.co.norrotec.value.RecordValue;
import uk.co.norrotec.value.StringValue;

/**
 * The Interface to Slave settings: ModMaster reads a holding register from the project's slave
 * over each interface and framing, and reads a frame that follows line noise.
 */
public class InterfaceTest {
    private ModMaster master;
    private Slave slave;
    private Process socat;

    @After
    public void stop() throws Exception {
        // Each resource is null-checked because a test may fail before creating it, and
        // frameAfterLineNoise creates none of them.
        if (master != null)
            EventThread.stop(master);
        if (slave != null)
            slave.close();
        if (socat != null)
            socat.destroy();
    }

    /**
     * Selects the interface and packet type and returns the interface's own settings.
     */
    private RecordValue select(String type, String packet) throws Exception {
        // One record names the chosen interface in "interface" and the framing in "packet", and
        // holds every interface's own settings under "interfaces".
        RecordValue settings = (RecordValue) ModMaster.getSettingsModel(master)
                .getSlaveInterfacePanel().getSettings();
        ((OptionValue) settings.getField("interface")).setOption(type);
        ((OptionValue) settings.getField("packet")).setOption(packet);
        return (RecordValue) ((RecordValue) settings.getField("interfaces")).getField(type);
    }

    /**
     * Runs, reads holding register 4 with function 3, stops and closes the slave.
     */
    private void read(Slave slave, long value) throws Exception {
        // Kept in the field before any step that can fail, so stop closes the slave if the read
        // fails.
        this.slave = slave;
        slave.set(4, value);
        // Run is pressed once before the read and once after it, so each read starts and ends in
        // the same Run state and the next select acts on a stopped interface.
        EventThread.press(ModMaster.getFrameOf(master), "Run");
        EventThread.perform(ModMaster.getReadHoldingAction(master));
        Container w = EventThread.dialog("3 Read Holding Registers");
        EventThread.type(w, 1, "4");
        EventThread.press(w, "Send");
        // Waits at most 100 × 50 ms for row 0, column 1 of the reply table to show the value.
        for (int i = 0; i < 100 && !String.valueOf(value).equals(
                EventThread.table(w, 0).getModel().getValueAt(0, 1)); i++)
            Thread.sleep(50);
        assertEquals(String.valueOf(value), EventThread.table(w, 0).getModel().getValueAt(0, 1));
        EventThread.press(ModMaster.getFrameOf(master), "Run");
        // The slave is closed and the field cleared so that stop does not close it a second time.
        slave.close();
        this.slave = null;
    }

    @Test
    public void tcpRtuAsciiUdpAndSerial() throws Exception {
        // One port serves every slave in this test, which works because read closes each slave
        // before the next one opens.
        int port = Slave.freePort();
        master = EventThread.start(port);
        select("socket", "rtu");
        read(Slave.tcp(new RtuPacketType(), port), 101);
        select("socket", "ascii");
        read(Slave.tcp(new AsciiPacketType(), port), 102);

        // UDP keeps its own host and port fields, which EventThread.start does not set, so they
        // are set here.
        RecordValue udp = select("udpsocket", "tcp");
        ((StringValue) udp.getField("host")).setText("127.0.0.1");
        ((BoundedInt) udp.getField("port")).setValue(port);
        read(Slave.on(new TcpPacketType(),
                new UdpConnection("127.0.0.1", port, new DummyReporter())), 103);

        // The slave on one end of a pseudo-terminal pair, opened as Backend opens it.
        try {
            // With -d -d, socat logs a "PTY is <path>" line on stderr for each end, and the loop
            // below reads stderr until it has both paths.
            socat = new ProcessBuilder("socat", "-d", "-d", "pty,raw,echo=0", "pty,raw,echo=0")
                    .start();
        } catch (java.io.IOException e) {
            // The test is skipped instead of failed where socat cannot be started, after the TCP
            // and UDP reads have already passed.
            Assume.assumeNoException("socat is not installed", e);
        }
        BufferedReader log = new BufferedReader(new InputStreamReader(socat.getErrorStream()));
        Pattern pty = Pattern.compile("PTY is (\\S+)");
        String[] ptys = new String[2];
        for (int n = 0; n < 2;) {
            Matcher m = pty.matcher(log.readLine());
            if (m.find())
                ptys[n++] = m.group(1);
        }
        // The slave opens end 1 through SerialSettings, and the master is given end 0, so bytes
        // written on one end arrive at the other.
        SerialSettings settings = new SerialSettings();
        settings.setPortName(ptys[1]);
        SerialConnection connection = settings.createConnection(new DummyReporter());
        connection.open();
        ((StringValue) select("serial", "rtu").getField("port")).setText(ptys[0]);
        read(Slave.on(new RtuPacketType(), connection), 104);
    }

    /**
     * A reply read in two parts, a noise byte and then the frame, is taken from the frame.
     */
    @Test
    public void frameAfterLineNoise() throws Exception {
        FrameTransport[] transports = {new RtuFramer(), new AsciiProtocol()};
        for (int i = 0; i < transports.length; i++) {
            final ByteArrayOutputStream sent = new ByteArrayOutputStream();
            final LinkedList parts = new LinkedList();
            Connection connection = new Connection() {
                public int read(byte[] bytes, int offset, int count, int timeout,
                        boolean firstTime) throws InterruptedIOException {
                    // An empty queue throws InterruptedIOException, standing for a read that times
                    // out.
                    if (parts.isEmpty())
                        throw new InterruptedIOException();
                    byte[] part = (byte[]) parts.removeFirst();
                    // Each call returns one whole queued part whatever count asks for, so the
                    // first read yields only the noise byte.
                    System.arraycopy(part, 0, bytes, offset, part.length);
                    return part.length;
                }

                public void write(byte[] bytes, int offset, int count) {
                    sent.write(bytes, offset, count);
                }

                public int readAvailable(byte[] bytes) {
                    return 0;
                }

                public void close() {
                }
            };
            // Slave 1, function 3, then byte count 2 and the register value 0x0007, so
            // readUnsignedShort(1), which skips the count byte, must give 7.
            ModbusResponse reply = new ModbusResponse(1, 3);
            reply.writeBytes(new byte[] {2, 0, 7});
            transports[i].writeMessage(connection, reply);
            // The noise byte 0x55 is queued ahead of the frame that writeMessage produced, so the
            // reader must skip it to find the frame.
            parts.add(new byte[] {0x55});
            parts.add(sent.toByteArray());
            ModbusPacket read = transports[i].readMessage(connection, null, false);
            assertEquals(1, read.getSlave());
            assertEquals(3, read.getFunction());
            assertEquals(7, read.readUnsignedShort(1));
        }
    }
}
