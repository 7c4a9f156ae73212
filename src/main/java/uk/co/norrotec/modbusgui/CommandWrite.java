/*
 * A command that, when sent, calls write(address, count) on a ModbusMaster built from the general
 * settings and stores the outcome as its actual result. It has no expected result. Equality and
 * hash depend only on name, address and count, never on the last result. save writes the three
 * values as child elements; the nested XmlLoader reads them back and passes a new command to its
 * receiver when the element ends.
 */
package uk.co.norrotec.modbusgui;

import java.io.IOException;

import uk.co.norrotec.modbus.ModbusClient;
import uk.co.norrotec.modbus.ModbusException;
import uk.co.norrotec.modbus.ModbusMaster;
import uk.co.norrotec.util.ValueException;
import uk.co.norrotec.xml.Xml;

public class CommandWrite implements Command<CommandResult>
{
    public static final String tag = "cmd_write";
    public static final String typeName = "High-level Write";

    private final String name;
    private final int address;
    private final int count;
    /**
     * Null until the first send; each send that gets a response or a ModbusException replaces it.
     */
    private CommandResult actualResult;

    CommandWrite(String name, int address, int count)
    {
        this.name = name;
        this.address = address;
        this.count = count;

        this.actualResult = null;
    }

    public int getAddress()
    {
        return address;
    }

    public int getCount()
    {
        return count;
    }

    public CommandResult getActualResult()
    {
        return actualResult;
    }

    /**
     * A write has no expected outcome to compare against, so this is always null.
     */
    public CommandResult getExpectedResult()
    {
        return null;
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o)
            return true;

        if (o == null)
            return false;

        // Comparing classes instead of using instanceof means an instance of a subclass never
        // equals a CommandWrite.
        if (o.getClass() != this.getClass())
            return false;

        CommandWrite other = (CommandWrite)o;

        if (!other.name.equals(name))
            return false;

        if (other.address != address)
            return false;

        if (other.count != count)
            return false;

        return true;
    }

    @Override
    public int hashCode()
    {
        // Example: for name hash h, address 10 and count 2 the steps give 87+h, then 2533+29h,
        // then 73459+841h, with int overflow wrapping.
        int hash = 3;
        hash = 29 * hash + name.hashCode();
        hash = 29 * hash + address;
        hash = 29 * hash + count;
        return hash;
    }

    @Override
    public String toString()
    {
        return name;
    }

    public String getDescription()
    {
        return "";
    }

    public String getTypeName()
    {
        return typeName;
    }

    public String getTag()
    {
        return tag;
    }

    public void send(ModbusClient client, Settings settings)
        throws InterruptedException, IOException, ValueException
    {
        try
        {
            int slaveId = settings.getGeneral().getSlaveId().getValue();
            Registers registers = settings.getRegisters();
            GeneralSettings general = settings.getGeneral();
            int maxPdu = general.getMaxPdu().getValue();
            boolean enforceCountLimits = general.getCheckCountLimits().getValue();
            boolean strictChecking = general.getStrictChecking().getValue();
            boolean allowLongMessages = general.getAllowLongMessages().getValue();
            // A new master is built on every send, so each send uses the settings as they are at
            // that moment.
            ModbusMaster master = new ModbusMaster
                (registers, client, slaveId, maxPdu, enforceCountLimits,
                 strictChecking, allowLongMessages, false);
            master.write(address, count);
            // Only ModbusException becomes a result; InterruptedException, IOException and
            // ValueException propagate and leave actualResult as it was.
            actualResult = CommandResult.create(master.getResponseTime());
        }
        catch (ModbusException e)
        {
            actualResult = CommandResult.create(e);
        }
    }

    public void save(Xml.Saver saver) throws IOException
    {
        saver.saveValue("name", name);
        saver.saveValue("address", address);
        saver.saveValue("count", count);
    }

    public static Xml.Loader getXmlLoader(Xml.Receiver<Command> r)
    {
        return new XmlLoader(r);
    }

    private static class XmlLoader extends Xml.AbstractLoader
    {
        private final Xml.Receiver<Command> r;
        private String name;
        private int address;
        private int count;

        XmlLoader(Xml.Receiver<Command> r)
        {
            this.r = r;
            // Defaults used when a child element is absent: count 1, address 0; the name stays
            // empty, so end rejects a command with no name.
            name = "";
            address = 0;
            count = 1;
        }

        public Xml.Loader startChild(String name)
        {
            if (name.equals("name"))
                return new Xml.StringLoader
                    (new Xml.Receiver<String>()
                    {
                        public void receive(String s) throws ValueException
                        {
                            // An empty name is rejected at its own element, before end checks for
                            // a missing one.
                            if (s.equals(""))
                                throw new ValueException("Name missing");
                            XmlLoader.this.name = s;
                        }
                    });
            // The bounds passed to IntegerLoader are 0 to Integer.MAX_VALUE for address and 1 to
            // 65535 for count.
            if (name.equals("address"))
                return new Xml.IntegerLoader
                    (0, Integer.MAX_VALUE,
                     new Xml.Receiver<Integer>()
                        {
                            public void receive(Integer v)
                            {
                                XmlLoader.this.address = v;
                            }
                        });
            if (name.equals("count"))
                return new Xml.IntegerLoader
                    (1, 65535,
                     new Xml.Receiver<Integer>()
                    {
                        public void receive(Integer v)
                        {
                            XmlLoader.this.count = v;
                        }
                    });
            // null for any other child tag; how that is handled is up to the Xml loader.
            return null;
        }

        public void end(String data) throws ValueException
        {
            // The element may hold child elements only; any text of its own raises a
            // ValueException.
            if (!data.equals(""))
                throw new ValueException("Value not allowed");
            if (name.equals(""))
                throw new ValueException("<name> missing");
            CommandWrite c = new CommandWrite(name, address, count);
            r.receive(c);
        }
    }
}
