/*
 * Represents one Modbus "21 Write File Record" command: a slave ID, the file groups to write, the
 * numeric type and radix used to show the values, and the values themselves, plus an optional
 * expected result used in tester mode. send() packs the values through a FileRegisterModel, writes
 * them with a ModbusMaster configured from Settings, and stores either the response time or the
 * Modbus exception as the actual result. save() writes the command as XML, and the nested
 * XmlLoader reads it back, checks it and passes a new Command21 to a receiver once the element
 * ends.
 */
package uk.co.norrotec.modbusgui;

import java.io.IOException;
import java.util.Arrays;

import uk.co.norrotec.modbus.BigValueFlags;
import uk.co.norrotec.modbus.FileGroup;
import uk.co.norrotec.modbus.ModbusClient;
import uk.co.norrotec.modbus.ModbusException;
import uk.co.norrotec.modbus.ModbusFilePacker;
import uk.co.norrotec.modbus.ModbusMaster;
import uk.co.norrotec.util.Numeric;
import uk.co.norrotec.util.ValueException;
import uk.co.norrotec.xml.Xml;

public class Command21 implements Command<CommandResult> {
    public static final String tag = "cmd_21";
    public static final String typeName = "21 Write File Record";
    private final String name;
    private final String description;
    private final int slaveId;
    private final FileGroup[] groups;
    private final Numeric.Type type;
    private final int radix;
    /**
     * Copied on the way in and on the way out, so callers cannot change the stored values through
     * their own array references.
     */
    private final Numeric.Value[] data;
    /**
     * The outcome of the last send(), or one set from outside; it starts null and is not part of
     * equality or hashing.
     */
    private CommandResult actualResult;
    /**
     * Null unless the command was built with the tester constructor, which derives it from a
     * possibly null expected exception.
     */
    private final CommandResult expectedResult;
    
    /**
     * Tester constructor: the expected result is created from the exception, which may be null.
     * The data array must not be null, because clone() is called on it.
     */
    Command21(String name, String description, int slaveId,
              FileGroup[] groups, Numeric.Type type, int radix,
			  Numeric.Value[] data, ModbusException exception)
    {
        this.name = name;
        this.description = description;
        this.slaveId = slaveId;
        this.groups = groups;
        this.type = type;
        this.radix = radix;
        this.data = data.clone();
        expectedResult = CommandResult.create(exception);
        actualResult = null;
    }
 
    /**
     * Non-tester constructor: no expected result is kept, so save() writes no <result> element.
     */
    Command21(String name, String description, int slaveId,
              FileGroup[] groups, Numeric.Type type, int radix,
			  Numeric.Value[] data)
    {
        this.name = name;
        this.description = description;
        this.slaveId = slaveId;
        this.groups = groups;
        this.type = type;
        this.radix = radix;
        this.data = data.clone();
        expectedResult = null;
        actualResult = null;
    }
     
    public int getSlaveId() {
        return slaveId;
    }
    
    public FileGroup[] getGroups() {
        return groups;
    }
    
    public Numeric.Type getType() {
        return type;
    }
    
    public int getRadix() {
        return radix;
    }
    
    public Numeric.Value[] getData() {
        return data.clone();
    }
  
    public CommandResult getActualResult() {
        return actualResult;
    }
    
    public void setActualResult(CommandResult actualResult) {
        this.actualResult = actualResult;
    }

    public CommandResult getExpectedResult() {
        return expectedResult;
    }

    /**
     * Two commands are equal when the name, description, slave ID, groups (compared element by
     * element), type, radix and data all match and their expected results are both null or equal.
     * The actual result is ignored, so a command that has been run still equals its unrun copy.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null)
            return false;
        if (o.getClass() != getClass())
            return false;
        
        Command21 c21 = (Command21)o;

        if (!c21.name.equals(name))
            return false;
        if (!c21.description.equals(description))
            return false;
        if (c21.slaveId != slaveId)
            return false;
		if (!Arrays.equals(c21.groups, groups))
			return false;
        if (c21.type != type)
            return false;
        if (c21.radix != radix)
            return false;
        if (!Arrays.equals(c21.data, data))
            return false;
        if (expectedResult == null)
            return c21.expectedResult == null;
        return expectedResult.equals(c21.expectedResult);
    }

    /**
     * Uses every field that equals() uses except the expected result. Equal commands therefore
     * still get equal hashes.
     */
    @Override 
    public int hashCode() {
		final int prime = 29;
        int result = 3;
		
        result = prime * result + name.hashCode();
        result = prime * result + description.hashCode();
        result = prime * result + slaveId;
		// Folds each group's hash in order, so the same groups in a different order usually give a
		// different hash, in line with Arrays.equals in equals().
		for (FileGroup g : groups)
			result = prime * result + g.hashCode();
        result = prime * result + type.hashCode();
        result = prime * result + radix;
        result = prime * result + Arrays.hashCode(data);
    
        return result;
    }
    
    @Override
    public String toString() {
        return name;
    }
    
    public String getDescription() {
        return description;
    }
    
    public String getTypeName() {
        return typeName;
    }
    
    public String getTag() {
        return tag;
    }
    
    /**
     * The stored values are first loaded into a FileRegisterModel, which uses the current
     * big-value flags, type, radix and groups. That model is then given to the master as its file
     * packer, so writeFileRecord(groups) takes its register contents from this command's data
     * rather than from the groups alone.
     */
    public void send(ModbusClient channel, Settings settings)
    throws InterruptedException, IOException, ValueException
    {
        BigValueFlags bigValue = settings.getBigValue().getValue();
        FileRegisterModel frm = new FileRegisterModel(bigValue, type, radix, groups);
        frm.setData(data);
    
        try {
            GeneralSettings general = settings.getGeneral();
            // These settings are held as untyped values, so each is cast. A setting of the wrong
            // kind fails here with a ClassCastException instead of being reported as a
            // ModbusException.
            int maxPdu = (Integer)general.getMaxPdu().getValue();
            boolean enforceCountLimits
                = (Boolean)general.getEnforceCountLimits().getValue();
            boolean strictChecking = (Boolean)general.getStrictChecking().getValue();
            boolean allowLongMessages = (Boolean)general.getAllowLongMessages().getValue();
            ModbusMaster master = new ModbusMaster(null, channel, slaveId, 
                                                   maxPdu, enforceCountLimits, 
                                                   strictChecking, allowLongMessages, false);

            master.setModbusFilePacker(new ModbusFilePacker(frm));
            master.writeFileRecord(groups);
            // A successful write records only the round-trip time reported by the master.
            actualResult = CommandResult.create(master.getResponseTime());
        } catch (ModbusException e) {
            // Protocol failures become the actual result instead of propagating. IOException and
            // InterruptedException still escape to the caller.
            actualResult = CommandResult.create(e);
        }
    }

    /**
     * The elements are written in the order type, radix, groups, data. The loader depends on type
     * coming before radix and data, because radix can change the type and data is parsed with
     * whatever type is set when <data> starts.
     */
    public void save(Xml.Saver saver)
    throws IOException 
    {
        saver.saveValue("name", name);
        saver.saveValue("description", description);
        saver.saveValue("slaveid", slaveId);
        saver.saveValue("type", type.toString());
        saver.saveValue("radix", RadixSelector.convertRadix(radix));
        saver.startTag("groups");
        FileGroupXml.save(saver, groups);
        saver.endTag("groups");
        // Values are always written in base 10, whatever the display radix, and the loader reads
        // <data> back with radix 10.
        saver.saveValue("data", data, 10);
        if (expectedResult != null)
            saver.saveValue("result", expectedResult);
    }

    public static Xml.Loader getXmlLoader(Xml.Receiver<Command> receiver, final boolean isTester) {
        return new XmlLoader(receiver, isTester);
    }
        
    /**
     * Collects the child elements into fields and builds the command only in end(). This lets
     * elements arrive in any order, except the type/radix/data dependency described at save().
     */
    private static class XmlLoader extends Xml.AbstractLoader {
        private final Xml.Receiver<Command> receiver;
        private final boolean isTester;
        private String name;
        private String description;
        private int slaveId;
        private FileGroup[] groups;
        private Numeric.Type type;
        private int radix;
        private Numeric.Value[] data;
        private ModbusException exception;

        /**
         * These defaults apply when an optional element is absent: slave 1, int16, radix 10, an
         * empty description and no expected exception. Name, data and groups have no usable
         * default and are checked in end().
         */
        XmlLoader(Xml.Receiver<Command> receiver, boolean isTester) {
            this.receiver = receiver;
            this.isTester = isTester;
            name = "";
            description = "";
            slaveId = 1;
			groups = null;
            type = Numeric.Type.int16;
            radix = 10;
            data = null;
            exception = null;
        }
        
        public Xml.Loader startChild(String tag) {
            if (tag.equalsIgnoreCase("name")) {
                return new Xml.StringLoader(new Xml.Receiver<String>() {
                    public void receive(String name) throws ValueException {
                        // An empty <name> is rejected at once, while a missing <name> is caught in
                        // end().
                        if (name.equals(""))
                            throw new ValueException("Name missing");
                        XmlLoader.this.name = name;
                    }
                });
            } 
            if (tag.equalsIgnoreCase("description")) {
                return new Xml.StringLoader(new Xml.Receiver<String>() {
                    public void receive(String description) throws ValueException {
                        XmlLoader.this.description = description;
                    }
                });
            } 
            if (tag.equalsIgnoreCase("slaveid")) {
                return new Xml.IntegerLoader(0, 255, new Xml.Receiver<Integer>() {
                    public void receive(Integer slaveId) {
                        XmlLoader.this.slaveId = slaveId;
                    }
                });
            } 
            if (tag.equalsIgnoreCase("groups")) {
                return FileGroupXml.getXmlLoader(
                        new Xml.Receiver<FileGroup[]>() {
                            public void receive(FileGroup[] groups) {
                                XmlLoader.this.groups = groups;
                            }
                        }
                    );
            } 
            if (tag.equalsIgnoreCase("type")) {
                return new Xml.StringLoader(new Xml.Receiver<String>() {
                    public void receive(String type) throws ValueException {
                        try {
                            // "discrete" is accepted as an alias for int1. Any other text must
                            // exactly match a Numeric.Type constant name, otherwise valueOf's
                            // IllegalArgumentException is turned into a ValueException.
                            if (type.equals("discrete"))
                                XmlLoader.this.type = Numeric.Type.int1;
                            else
                                XmlLoader.this.type = Numeric.Type.valueOf(type);
                        } catch (IllegalArgumentException e) {
                            throw new ValueException(e.getMessage());
                        }
                    }
                });
            } 
            if (tag.equalsIgnoreCase("radix")) {
                return new Xml.StringLoader(new Xml.Receiver<String>() {
                    public void receive(String r) throws ValueException {
                        // Any radix other than signed decimal implies an unsigned type
                        if (! r.equals("10")) {
                            if (r.equals("10U"))
                                r = "10";
                            XmlLoader.this.type = XmlLoader.this.type.unsigned();
                        }
                        XmlLoader.this.radix = RadixSelector.convertRadix(r);
                    }
                });
            } 
            if (tag.equalsIgnoreCase("data")) {
                // The type field is read when the <data> element starts, not when the values
                // arrive, so the values are parsed with whatever type and radix handling applied
                // at that moment.
                return new Xml.NumericArrayLoader(type, 10, false,
                        new Xml.Receiver<Numeric.Value[]>() {
                            public void receive(Numeric.Value[] data)
                                throws ValueException
                            {
                                // Between 1 and 255 values are accepted. The total must also match
                                // the groups, which is checked in end().
                                if (data.length == 0)
                                    throw new ValueException("Values missing");
                                if (data.length > 255)
                                    throw new ValueException("Too many values (> 255)");
                                XmlLoader.this.data = data;
                            }
                        }
                    );
            }
            if (tag.equalsIgnoreCase("result")) {
                // Inside <result>, only an <exception> child is handled. Its parsed exception
                // becomes the expected exception used when the loader runs in tester mode.
                return new Xml.AbstractLoader() {
                    public Xml.Loader startChild(String tag) {
                        if (tag.equalsIgnoreCase("exception")) {
                            return CommandResult.getExceptionLoader(
                                    new Xml.Receiver<ModbusException>() {
                                        public void receive(ModbusException e) {
                                            XmlLoader.this.exception = e;
                                        }
                                    });
                        }
                        return null;
                    }
                };
            }
			// A null return is how this loader signals a tag it does not handle.
			return null;
        }
        
		/**
		 * Called once the element closes, after all children have been received. Stray text
		 * content, a missing name, data or groups, or a value count that disagrees with the groups
		 * all raise ValueException, and no command is built.
		 */
		public void end(String text)
		throws ValueException 
		{
			if (! text.equals(""))
				throw new ValueException("Value not allowed");
			if (name.equals(""))
				throw new ValueException("<name> missing");
			if (data == null)
				throw new ValueException("<data> missing");
			if (groups == null)
				throw new ValueException("<groups> missing");

			// For example, groups that FileGroup.countValues totals to 5 need exactly 5 data
			// values; 4 or 6 fail here.
			int count = FileGroup.countValues(groups);
			if (data.length != count)
				throw new ValueException("Wrong number of values");
			// Only tester mode keeps the expected exception. Otherwise a parsed <result> is
			// dropped and the command has no expected result.
			if (isTester) {
				Command21 c21 = new Command21(name, description, slaveId, 
											  groups, type, radix, data, exception);
				receiver.receive(c21);
			} else {
				Command21 c21 = new Command21(name, description, slaveId, 
											  groups, type, radix, data);
				receiver.receive(c21);
			}
		}
	}
}
