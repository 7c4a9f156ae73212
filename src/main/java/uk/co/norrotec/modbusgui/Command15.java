/*
 * Holds one Modbus function 15 request that writes a run of coil values to one slave. The request
 * fields are fixed at construction, and the actual result is filled in after each run. send wraps
 * the data in a CommandDiscreteModbusModel and builds a ModbusMaster from the general settings. It
 * then writes the coils and records either the response time or the caught ModbusException. save
 * writes the fields as named XML values, and the nested XmlLoader reads the same elements back,
 * checks them when the element closes, and passes a new command to a receiver.
 */
package uk.co.norrotec.modbusgui;

import java.io.IOException;
import java.util.Arrays;

import uk.co.norrotec.modbus.ModbusClient;
import uk.co.norrotec.modbus.ModbusException;
import uk.co.norrotec.modbus.ModbusMaster;
import uk.co.norrotec.util.Numeric.Value;
import uk.co.norrotec.util.ValueException;
import uk.co.norrotec.xml.Xml.AbstractLoader;
import uk.co.norrotec.xml.Xml.BitArrayLoader;
import uk.co.norrotec.xml.Xml.IntegerLoader;
import uk.co.norrotec.xml.Xml.Loader;
import uk.co.norrotec.xml.Xml.Receiver;
import uk.co.norrotec.xml.Xml.Saver;
import uk.co.norrotec.xml.Xml.StringLoader;

public class Command15 implements Command<CommandResult>
{
  public static final String tag = "cmd_15";
  public static final String typeName = "15 Write Multiple Coils";
  private final String name;
  private final String description;
  private final int slaveId;
  private final int address;
  private final Value[] data;
  /**
   * The only field that changes after construction; it stays null until send runs or
   * setActualResult assigns it.
   */
  private CommandResult actualResult;
  private final CommandResult expectedResult;

  Command15 (
    String name,
    String description,
    int slaveId,
    int address,
    Value[] data,
    ModbusException exception)
  {
    this.name = name;
    this.description = description;
    this.slaveId = slaveId;
    this.address = address;
    // A shallow copy, so later changes to the caller's array do not alter this command, though the
    // Value elements are still shared; getData copies again for the same reason.
    this.data = data.clone ();
    this.expectedResult = CommandResult.create (exception);
    this.actualResult = null;
  }

  Command15 (
    String name,
    String description,
    int slaveId,
    int address,
    Value[] data)
  {
    this.name = name;
    this.description = description;
    this.slaveId = slaveId;
    this.address = address;
    this.data = data.clone ();
    // Without an expected result, equals and save treat the command as having no expectation.
    this.expectedResult = null;
    this.actualResult = null;
  }

  public int getSlaveId ()
  {
    return slaveId;
  }

  public int getAddress ()
  {
    return address;
  }

  public Value[] getData ()
  {
    return data.clone ();
  }

  @Override
  public CommandResult getActualResult ()
  {
    return actualResult;
  }

  public void setActualResult (CommandResult actualResult)
  {
    this.actualResult = actualResult;
  }

  @Override
  public CommandResult getExpectedResult ()
  {
    return expectedResult;
  }

  @Override
  public boolean equals (Object object)
  {
    if (this == object)
      return true;
    if (object == null)
      return false;
    if (object.getClass () != this.getClass ())
      return false;

    Command15 other = (Command15)object;
    if (!other.name.equals (this.name))
      return false;
    if (!other.description.equals (this.description))
      return false;
    if (other.slaveId != this.slaveId)
      return false;
    if (other.address != this.address)
      return false;
    // Compares element by element with Value.equals, so two commands with equal coil values in the
    // same order match even if their arrays are different objects.
    if (!Arrays.equals (other.data, this.data))
      return false;
    // Null-safe comparison of the expected results; actualResult is deliberately not part of
    // equality.
    if (this.expectedResult == null)
      return other.expectedResult == null;
    return expectedResult.equals (other.expectedResult);
  }

  @Override
  public int hashCode ()
  {
    // The hash omits expectedResult, which stays consistent with equals: commands differing only
    // in expected result hash alike but are unequal.
    int result = 3;

    result = 29 * result + name.hashCode ();
    result = 29 * result + description.hashCode ();
    result = 29 * result + slaveId;
    result = 29 * result + address;
    result = 29 * result + Arrays.hashCode (data);
    return result;
  }

  @Override
  public String toString ()
  {
    return name;
  }

  @Override
  public String getDescription ()
  {
    return description;
  }

  @Override
  public String getTypeName ()
  {
    return typeName;
  }

  @Override
  public String getTag ()
  {
    return tag;
  }

  @Override
  public void send (ModbusClient channel, Settings settings)
    throws InterruptedException,
    IOException,
    ValueException
  {
    try
    {
      // writeCoils is given only the address and count, so the model is what carries the coil
      // values into the master.
      CommandDiscreteModbusModel model =
        new CommandDiscreteModbusModel (address, data);
      GeneralSettings general = settings.getGeneral ();
      int maxPdu = general.getMaxPdu ().getValue ();
      boolean checkCountLimits =
        general.getCheckCountLimits ().getValue ();
      boolean strictChecking =
        general.getStrictChecking ().getValue ();
      boolean allowLongMessages =
        general.getAllowLongMessages ().getValue ();
      ModbusMaster master =
        new ModbusMaster (model, channel, slaveId, maxPdu,
          checkCountLimits, strictChecking, allowLongMessages,
          false);

      master.writeCoils (address, data.length);
      // On success the actual result records how long the slave took to respond.
      actualResult = CommandResult.create (master.getResponseTime ());
    }
    catch (ModbusException exception)
    {
      // Modbus protocol errors become the actual result instead of propagating;
      // InterruptedException, IOException and ValueException still escape and leave the previous
      // actualResult in place.
      actualResult = CommandResult.create (exception);
    }
  }

  @Override
  public void save (Saver saver)
    throws IOException
  {
    // These element names must match the ones XmlLoader.startChild accepts, which compares them
    // ignoring case.
    saver.saveValue ("name", name);
    saver.saveValue ("description", description);
    saver.saveValue ("slaveid", slaveId);
    saver.saveValue ("address", address);
    saver.saveBitArrayValue ("data", data);
    // The result element is written only when an expectation exists, so a reloaded non-tester
    // command again has none.
    if (expectedResult != null)
      saver.saveValue ("result", expectedResult);
  }

  public static Loader getXmlLoader (
    Receiver<Command> commandReceiver,
    boolean isTester)
  {
    return new XmlLoader (commandReceiver, isTester);
  }

  // -----------------------------------------------------------------------

  private static class XmlLoader
    extends AbstractLoader
  {
    /**
     * Collects values from child elements into the fields below and builds the command only in
     * end, once all children have been seen.
     */
    private final Receiver<Command> commandReceiver;
    private final boolean isTester;
    private String name;
    private String description;
    private int slaveId;
    private int address;
    private Value[] data;
    private ModbusException exception;

    XmlLoader (Receiver<Command> commandReceiver, boolean isTester)
    {
      this.commandReceiver = commandReceiver;
      this.isTester = isTester;

      // Defaults for omitted elements: empty description, slave 1, address 0; name and data have
      // no usable default and are rejected in end if they never arrive.
      name = "";
      description = "";
      slaveId = 1;
      address = 0;
      data = null;
      exception = null;
    }

    @Override
    public Loader startChild (String name)
    {
      if (name.equalsIgnoreCase ("name"))
      {
        return new StringLoader (new Receiver<String> ()
          {
            @Override
            public void receive (String value)
              throws ValueException
            {
              // An element that is present but empty is rejected here, before end's own check for
              // an absent name.
              if (value.equals (""))
                throw new ValueException ("Name missing");
              XmlLoader.this.name = value;
            }
          });
      }
      if (name.equalsIgnoreCase ("description"))
      {
        return new StringLoader (new Receiver<String> ()
          {
            @Override
            public void receive (String value)
              throws ValueException
            {
              XmlLoader.this.description = value;
            }
          });
      }
      if (name.equalsIgnoreCase ("slaveid"))
      {
        // The IntegerLoader is given the bounds 0 to 255, the same range the panel's Slave ID
        // field uses.
        return new IntegerLoader (0, 255, new Receiver<Integer> ()
          {
            @Override
            public void receive (Integer value)
            {
              XmlLoader.this.slaveId = value;
            }
          });
      }
      if (name.equalsIgnoreCase ("address"))
      {
        return new IntegerLoader (0, 65535, new Receiver<Integer> ()
          {
            @Override
            public void receive (Integer value)
            {
              XmlLoader.this.address = value;
            }
          });
      }
      if (name.equalsIgnoreCase ("data"))
      {
        return new BitArrayLoader (new Receiver<Value[]> ()
          {
            @Override
            public void receive (Value[] value)
              throws ValueException
            {
              // Caps the bit count at 65535, matching the panel's Count field; for example, 65536
              // bits fail here.
              if (value.length > 65535)
                throw new ValueException ("Too many values (> 65535)");
              XmlLoader.this.data = value;
            }
          });
      }
      if (name.equalsIgnoreCase ("result"))
      {
        // The result element has its own nested loader, and only an exception child inside it sets
        // anything.
        return new AbstractLoader ()
        {
          @Override
          public Loader startChild (String name)
          {
            if (name.equalsIgnoreCase ("exception"))
            {
              return CommandResult.getExceptionLoader (
                new Receiver<ModbusException> ()
                {
                  @Override
                  public void receive (ModbusException value)
                  {
                    XmlLoader.this.exception = value;
                  }
                });
            }
            return null;
          }
        };
      }
      return null;
    }

    @Override
    public void end (String value)
      throws ValueException
    {
      // The command element itself may carry child elements but no text of its own.
      if (!value.equals (""))
        throw new ValueException ("Value not allowed");
      if (name.equals (""))
        throw new ValueException ("<name> missing");
      if (data == null)
        throw new ValueException ("<data> missing");
      // In tester mode the parsed exception, which is null if none was given, becomes the expected
      // result; otherwise any result element is read and then dropped.
      if (isTester)
      {
        Command15 command = new Command15 (name, description, slaveId,
          address, data, exception);
        commandReceiver.receive (command);
      }
      else
      {
        Command15 command = new Command15 (name, description, slaveId,
          address, data);
        commandReceiver.receive (command);
      }
    }
  }
}
