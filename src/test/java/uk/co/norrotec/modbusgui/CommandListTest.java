/*
 * Builds one command of each listed kind, with varied value types, radixes, expected exceptions
 * and patterns, adds them to one Settings object, saves it to a temporary XML file and loads that
 * file into a second Settings for the same product. Saving and loading run on the Swing event
 * thread, and any exception there is rethrown as a RuntimeException so the test fails. The loaded
 * list must hold the same number of commands, in the same order, each equal to its original.
 */
package uk.co.norrotec.modbusgui;

import static org.junit.Assert.assertEquals;

import java.io.File;

import javax.swing.SwingUtilities;

import org.junit.Test;

import uk.co.norrotec.modbus.DeviceId;
import uk.co.norrotec.modbus.FileGroup;
import uk.co.norrotec.modbus.ModbusException;
import uk.co.norrotec.util.Numeric;
import uk.co.norrotec.util.Numeric.Type;
import uk.co.norrotec.util.Numeric.Value;
import uk.co.norrotec.util.StderrReporter;
import uk.co.norrotec.xml.Xml;

/**
 * Commands go into the configuration file with the settings and come back from it unchanged.
 */
public class CommandListTest {

    /**
     * Makes one value of the given type per long, in order; with no longs it returns an empty
     * array, as the raw command's empty result uses.
     */
    private static Value[] values(Type type, long... longs) throws Exception {
        Value[] values = new Value[longs.length];
        for (int i = 0; i < longs.length; i++)
            values[i] = type.createValue(longs[i]);
        return values;
    }

    @Test
    public void testerCommandsAreSavedAndLoadedWithTheConfiguration() throws Exception {
        Product modTest = CommandTestSlave.product("uk.co.norrotec.modtest.ModTest$ModTestProduct");
        // Both settings share one product, so the loader knows every command kind the saver wrote.
        final Settings saved = new Settings(modTest, false);
        final Settings loaded = new Settings(modTest, false);
        Type u16 = Type.uint16;
        // Two differently built exceptions, one with a message and one without, so both forms must
        // survive the file.
        ModbusException busy = new ModbusException(6, null, null, true);
        ModbusException timedOut = new ModbusException(11, null, "Timed out", false);
        FileGroup[] groups = {new FileGroup(1, 2, 2), new FileGroup(3, 0, 1)};
        DeviceId deviceId = new DeviceId();
        deviceId.put(0, "Vendor");
        // Each entry is a different command class, named mostly by its number; getTypeName labels
        // any failure.
        final Command[] commands = {
            new CommandCustom("custom", "d", 2, 100, values(Type.uint8, 1, 2), null, values(Type.uint8, 3)),
            new CommandRaw("raw", "", values(Type.uint8, 1, 255), busy, values(Type.uint8)),
            new Command1("1", "", 3, 4, 2, null, values(Type.int1, 1, 0)),
            new Command2("2", "", 3, 4, 2, timedOut, values(Type.int1, 0, 0)),
            new Command3("3", "", 5, 6, 2, Type.uint32, 16, null, Numeric.createPatternArray(values(Type.uint32, 0xffffffffL, 7))),
            new Command4("4", "", 5, 6, 1, Type.float32, 10, null, new Numeric.Pattern[] {Type.float32.createPattern("1.5", 10)}),
            new Command5("5", "", 7, 8, true, busy),
            new Command6("6", "", 7, 8, u16, 16, u16.createValue(0xabcd), null),
            new Command7("7", "", 9, 2, null, Type.uint16.createPattern("0:3", 10)),
            new Command8("8", "", 9, 2, 16, 0xff, null, new Numeric.Pattern(u16.createValue(0xff))),
            new Command11("11", "", 9, null, u16.createPattern("65535", 10), u16.createPattern("1:9", 10)),
            new Command12("12", "", 9, null, u16.createValue(0), u16.createValue(3), u16.createValue(4), values(Type.uint8, 64)),
            new Command15("15", "", 1, 10, values(Type.int1, 1, 1, 0), null),
            new Command16("16", "", 1, 10, Type.int16, 10, values(Type.int16, -2, 2), busy),
            new Command17("17", "", 1, null, values(Type.uint8, 65, 66)),
            new Command20("20", "", 1, groups, u16, 10, Numeric.createPatternArray(values(u16, 1, 2, 3)), null),
            new Command21("21", "", 1, groups, u16, 10, values(u16, 4, 5, 6), null),
            new Command22("22", "", 1, 10, u16, 16, u16.createValue(1), u16.createValue(2), null),
            new Command23("23", "", 1, 0, 2, 10, values(u16, 8), u16, 10, null, Numeric.createPatternArray(values(u16, 1, 2))),
            new Command24("24", "", 1, 20, u16, 10, null, values(u16, 2, 5, 6)),
            new Command43("43", "", 1, 1, 0, null, deviceId),
        };
        // The temporary file is deleted in finally whether saving or loading fails.
        final File file = File.createTempFile("commands", ".xml");
        try {
            SwingUtilities.invokeAndWait(new Runnable() {
                public void run() {
                    try {
                        for (Command command : commands)
                            saved.getCommands().addCommand(command);
                        // As ConfigurationFile saves and loads a configuration
                        Xml.save("modsak", saved, file);
                        Xml.load("modsak", loaded.getXmlLoader(StderrReporter.getInstance()), file);
                    } catch (Exception e) {
                        // run cannot throw checked exceptions, so they are wrapped; invokeAndWait
                        // then hands the failure to the test thread.
                        throw new RuntimeException(e);
                    }
                }
            });
        } finally {
            file.delete();
        }
        // Counts first, so a lost command fails clearly before the commands are compared one by
        // one with equals.
        assertEquals(commands.length, loaded.getCommands().getSize());
        for (int i = 0; i < commands.length; i++)
            assertEquals(commands[i].getTypeName(), commands[i], loaded.getCommands().getCommandAt(i));
    }
}
