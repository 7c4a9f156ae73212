/*
 * Starts a CommandTestSlave and a ModbusClient of its own on a TCP connection to it, then sends
 * commands of many types and reads back the Command.Result that each send leaves in its command.
 * The slave, settings and client are static, shared by both tests and closed once after them.
 * Registers 0 and 1 are never written here, so the checks that read them hold whatever order JUnit
 * runs the tests in. In the first test the array order matters, because each read checks what the
 * writes before it left.
 */
package uk.co.norrotec.modbusgui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import uk.co.norrotec.io.Connection;
import uk.co.norrotec.modbus.FileGroup;
import uk.co.norrotec.modbus.ModbusClient;
import uk.co.norrotec.modbus.ModbusException;
import uk.co.norrotec.modbus.TcpPacketType;
import uk.co.norrotec.util.Numeric;
import uk.co.norrotec.util.Numeric.Type;
import uk.co.norrotec.util.Numeric.Value;
import uk.co.norrotec.util.StderrReporter;

/**
 * Each command type sends its request to the project's slave and keeps the reply as its actual
 * result; the tester compares that with the expected result.
 */
public class CommandSendTest {
    /**
     * Shorthand for the register type most commands below use.
     */
    private static final Type U16 = Type.uint16;
    private static CommandTestSlave slave;
    private static Settings settings;
    private static ModbusClient client;

    @BeforeClass
    public static void start() throws Exception {
        slave = new CommandTestSlave();
        // The ModTest product's settings are pointed at the slave's port by connect before the
        // connection is created from them.
        settings = new Settings(
                CommandTestSlave.product("uk.co.norrotec.modtest.ModTest$ModTestProduct"), false);
        slave.connect(settings);
        // As Backend's master mode sets up its client
        Connection connection = settings.getSlaveInterface().getTcpSettings()
                .createConnection(StderrReporter.getInstance());
        // The connection is opened before the client is built on it, and the client's tracer comes
        // from the same settings.
        connection.open();
        client = new ModbusClient(connection, new TcpPacketType(), false,
                settings.getGeneral().createTracer(StderrReporter.getInstance()),
                StderrReporter.getInstance());
    }

    @AfterClass
    public static void stop() {
        // The client is shut down before the slave's server it talks to.
        client.shutdown();
        slave.shutdown();
    }

    /**
     * Builds one value of the given type per long, in order; no longs gives an empty array.
     */
    private static Value[] values(Type type, long... longs) throws Exception {
        Value[] values = new Value[longs.length];
        for (int i = 0; i < longs.length; i++)
            values[i] = type.createValue(longs[i]);
        return values;
    }

    /**
     * Sends on the shared client and settings, then returns the result send stored in the command,
     * which callers may also read later through getActualResult.
     */
    private static Command.Result send(Command command) throws Exception {
        command.send(client, settings);
        return command.getActualResult();
    }

    @Test
    public void eachCommandTypeSendsItsRequestAndShowsTheReply() throws Exception {
        // One file group shared by w21 and r20, so the read gets back the three values the write
        // stores.
        FileGroup[] file1 = {new FileGroup(1, 0, 3)};
        Command3 read3 = new Command3("r3", "", 1, 0, 8, U16, 10);
        Command1 read1 = new Command1("r1", "", 1, 0, 8);
        Command2 read2 = new Command2("r2", "", 1, 0, 8);
        Command23 readWrite23 = new Command23("rw23", "", 1, 0, 4, 10, values(U16, 3, 9), U16, 10);
        Command24 fifo24 = new Command24("q24", "", 1, 10, U16, 10);
        Command20 read20 = new Command20("r20", "", 1, file1, U16, 10);
        Command8 echo8 = new Command8("d8", "", 1, 0, 16, 0x1234);
        Command43 id43 = new Command43("id43", "", 1, 1, 0);
        CommandCustom custom = new CommandCustom("cu", "", 1, 4, values(Type.uint8, 0, 3, 0, 1));
        CommandRaw raw = new CommandRaw("raw", "",
                values(Type.uint8, 0, 9, 0, 0, 0, 6, 1, 3, 0, 4, 0, 1));
        // Order matters. w16 writes 7 and 8 from register 5 before read3 reads registers 0 to 7,
        // so they land at indices 5 and 6. w5 sets coil 2 and w15 writes 1, 0, 1 from coil 4, so
        // read1 finds coils 2, 4 and 6 set. rw23 writes 3 and 9 at 10 before q24 reads at 10, and
        // w21 comes before r20.
        Command[] commands = {
            new Command6("w6", "", 1, 3, U16, 10, U16.createValue(0x1234)),
            new Command16("w16", "", 1, 5, U16, 10, values(U16, 7, 8)),
            new Command22("m22", "", 1, 3, U16, 16, U16.createValue(0x00f0), U16.createValue(0x0f0f)),
            read3,
            new Command4("r4", "", 1, 0, 8, U16, 10),
            new Command5("w5", "", 1, 2, true),
            new Command15("w15", "", 1, 4, values(Type.int1, 1, 0, 1)),
            read1, read2, readWrite23, fifo24,
            new Command21("w21", "", 1, file1, U16, 10, values(U16, 11, 12, 13)),
            read20,
            new Command7("s7", "", 1, 10), echo8,
            new Command11("c11", "", 1), new Command12("l12", "", 1), new Command17("id17", "", 1),
            id43, custom, raw,
        };
        for (Command command : commands) {
            Command.Result result = send(command);
            // An exception or a response time that is not positive fails with the command's type
            // name as the message.
            assertNull(command.getTypeName(), result.getException());
            assertTrue(command.getTypeName(), result.getResponseTime() > 0);
        }
        // Each reply shows what the writes before it left in the slave
        assertEquals("[0, 0, 0, 756, 0, 7, 8, 0]", Arrays.toString(read3.getActualResult().getActualData()));
        assertEquals("[0, 0, 1, 0, 1, 0, 1, 0]", Arrays.toString(read1.getActualResult().getActualData()));
        // Discrete inputs read the same bits as the coils because the slave maps both to model
        // addresses 100 to 115.
        assertEquals("[0, 0, 1, 0, 1, 0, 1, 0]", Arrays.toString(read2.getActualResult().getActualData()));
        // The read half of rw23 covers registers 0 to 3, so its last value is the same register 3
        // that read3 shows fourth.
        assertEquals("[0, 0, 0, 756]", Arrays.toString(readWrite23.getActualResult().getActualReadData()));
        // The 3 and 9 that rw23 wrote at 10 come back from the read at the same address.
        assertEquals("[3, 9, 0, 0]", Arrays.toString(fifo24.getActualResult().getData()));
        assertEquals("[11, 12, 13]", Arrays.toString(read20.getActualResult().getActualData()));
        assertEquals(0x1234, echo8.getActualResult().getActualData().getLongValue());
        assertEquals("Example Devices Co", id43.getActualResult().getDeviceId().get(0));
        assertEquals("[2, 2, 244]", Arrays.toString(custom.getActualResult().getReceiveData()));
        assertEquals("[0, 9, 0, 0, 0, 5, 1, 3, 2, 0, 0]",
                Arrays.toString(raw.getActualResult().getReceiveData()));
    }

    @Test
    public void testerComparesExpectedWithActual() throws Exception {
        // Pattern for two registers: the first must be exactly 0, and the second is built by the
        // type from the text "0:10".
        Numeric.Pattern[] first = {new Numeric.Pattern(U16.createValue(0)),
            U16.createPattern("0:10", 10)};
        // Error response 2, expected where a command addresses beyond the slave's registers or
        // coils.
        ModbusException illegalAddress = new ModbusException(2, null, null, true);
        Command3 pass = new Command3("p", "", 1, 0, 2, U16, 10, null, first);
        Command3 wrongData = new Command3("d", "", 1, 0, 2, U16, 10, null,
                Numeric.createPatternArray(values(U16, 0, 11)));
        // Address 200 is beyond the slave's registers 0 to 19, so this and the next command both
        // get an exception; only this one expects it.
        Command3 expectedError = new Command3("e", "", 1, 200, 1, U16, 10, illegalAddress,
                U16.createEmptyPatternArray(1));
        Command3 unexpectedError = new Command3("u", "", 1, 200, 1, U16, 10, null,
                U16.createEmptyPatternArray(1));
        Command8 echo = new Command8("8", "", 1, 0, 16, 7, null,
                new Numeric.Pattern(U16.createValue(7)));
        // Coil 8 lies inside the slave's 16 coils, while coil 99 does not and its error is
        // expected.
        Command5 coil = new Command5("5", "", 1, 8, true, null);
        Command5 coilError = new Command5("5e", "", 1, 99, true, illegalAddress);
        // Each of these must match, through the expected data or the expected exception.
        for (Command command : new Command[] {pass, echo, coil, expectedError, coilError}) {
            send(command);
            assertTrue(command.toString(), command.getExpectedResult().matches(command.getActualResult()));
        }
        // Register 1 holds 0, not 11, and the second command's exception has no expected
        // counterpart, so both must fail to match.
        for (Command command : new Command[] {wrongData, unexpectedError}) {
            send(command);
            assertFalse(command.toString(), command.getExpectedResult().matches(command.getActualResult()));
        }
    }
}
