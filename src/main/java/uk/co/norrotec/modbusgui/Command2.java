/*
 * Describes a Modbus function-2 read of discrete inputs that can be loaded from XML, sent to a
 * slave and saved back. XmlLoader collects child elements into its fields and, when the element
 * ends, builds a Command2 and hands it to the receiver. In tester mode it also builds an expected
 * Result. send reads count bits starting at address through a ModbusMaster and stores the outcome
 * as the actual Result. Two Results are compared with matches: when an exception is expected only
 * the exception counts, and otherwise the bit values do.
 */
package uk.co.norrotec.modbusgui;

import java.io.IOException;
import java.util.Arrays;

import uk.co.norrotec.modbus.ModbusClient;
import uk.co.norrotec.modbus.ModbusException;
import uk.co.norrotec.modbus.ModbusMaster;
import uk.co.norrotec.util.Numeric;
import uk.co.norrotec.util.Numeric.Type;
import uk.co.norrotec.util.Numeric.Value;
import uk.co.norrotec.util.ValueException;
import uk.co.norrotec.xml.Xml;

public class Command2 implements Command<Command2.Result> {

  /**
   * Holds defaults until child elements override them: slave 1, address 0, one input, comparison
   * on. Each field is set inside a receiver callback, so values arrive in document order and a
   * repeated tag overwrites the earlier one.
   */
  static private class XmlLoader extends Xml.AbstractLoader {
    private final Xml.Receiver<Command> receiver;
    private final boolean isTester;
    private String name;
    private String description;
    private int slaveId;
    private int address;
    private int count;
    private boolean compareData;
    private Numeric.Value[] data;
    private ModbusException exception;

    XmlLoader(Xml.Receiver<Command> receiver, boolean isTester) {
      this.receiver = receiver;
      this.isTester = isTester;
      name = "";
      description = "";
      slaveId = 1;
      address = 0;
      count = 1;
      compareData = true;
      data = null;
      exception = null;
    }

    @Override
    public Xml.Loader startChild(String tag) {
      if (tag.equalsIgnoreCase("name")) {
        return new Xml.StringLoader(new Xml.Receiver<String>() {
          @Override
          public void receive(String value) throws ValueException {
            // An empty name element is rejected here. end separately rejects the case where no
            // name element appeared at all, since the field starts empty.
            if (value.equals(""))
              throw new ValueException("Name missing");
            name = value;
          }
        });
      } else if (tag.equalsIgnoreCase("description")) {
        return new Xml.StringLoader(new Xml.Receiver<String>() {
          @Override
          public void receive(String value) throws ValueException {
            description = value;
          }
        });
      } else if (tag.equalsIgnoreCase("slaveid")) {
        // Slave ids accept 0..255, while address and count further down are bounded to 0..65535,
        // the 16-bit range of a Modbus address.
        return new Xml.IntegerLoader(0, 255, new Xml.Receiver<Integer>() {
          @Override
          public void receive(Integer value) {
            slaveId = value;
          }
        });
      } else if (tag.equalsIgnoreCase("address")) {
        return new Xml.IntegerLoader(0, 65535, new Xml.Receiver<Integer>() {
          @Override
          public void receive(Integer value) {
            address = value;
          }
        });
      } else if (tag.equalsIgnoreCase("count")) {
        return new Xml.IntegerLoader(0, 65535, new Xml.Receiver<Integer>() {
          @Override
          public void receive(Integer value) {
            count = value;
          }
        });
      } else if (tag.equalsIgnoreCase("comparevalues")) {
        return new Xml.BooleanLoader(new Xml.Receiver<Boolean>() {
          @Override
          public void receive(Boolean value) throws ValueException {
            compareData = value;
          }
        });
      } else if (tag.equalsIgnoreCase("result")) {
        // The result element gets its own nested loader, whose children write straight into this
        // XmlLoader's data and exception fields.
        return new Xml.AbstractLoader() {
          @Override
          public Xml.Loader startChild(final String tag) {
            if (tag.equalsIgnoreCase("data")) {
              return new Xml.BitArrayLoader(new Xml.Receiver<Numeric.Value[]>() {
                @Override
                public void receive(Value[] values) throws ValueException {
                  // Caps the bit list at 65535 entries, the same upper bound as count, so an
                  // oversized list fails here rather than at the length check in end.
                  if (values.length > 65535)
                    throw new ValueException("Too many values (> 65535)");
                  data = values;
                }
              });
            } else if (tag.equalsIgnoreCase("exception")) {
              return CommandResult.getExceptionLoader(new Xml.Receiver<ModbusException>() {
                @Override
                public void receive(ModbusException exc) {
                  exception = exc;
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
    public void end(String value) throws ValueException {
      // The command element carries no text of its own, only children.
      if (!value.equals(""))
        throw new ValueException("Value not allowed");
      if (name.equals(""))
        throw new ValueException("<name> missing");
      // In tester mode, count undefined bits replace the expected data when no data was given, an
      // exception is expected, or comparison is off. Otherwise the loaded bits must number exactly
      // count: count 8 with 7 bits fails.
      if (isTester) {
        Numeric.Value[] dt;
        if (data == null || exception != null || !compareData) {
          dt = Numeric.Type.int1.createUndefArray(count);
        } else {
          if (data.length != count)
            throw new ValueException("Number of data values does not match count");
          dt = data;
        }
        Command2 cmd = new Command2(name, description, slaveId, address, count, exception, dt);
        receiver.receive(cmd);
      } else {
        // Outside tester mode any loaded data, exception or compare flag is dropped, and the
        // command has no expected result.
        Command2 cmd = new Command2(name, description, slaveId, address, count);
        receiver.receive(cmd);
      }
    }

  }

  /**
   * An inner class, so each Result belongs to a Command2 instance. It holds a copy of the bits,
   * the exception or null, and the response time.
   */
  public class Result implements Command.Result {
    private final Numeric.Value[] data;
    private final ModbusException exception;
    private final long responseTime;

    Result(Numeric.Value[] data, ModbusException exception, long responseTime) {
      super();
      // Cloning here and in both getters keeps the array itself unshared; the Value elements
      // inside are still the same objects.
      this.data = data.clone();
      this.exception = exception;
      this.responseTime = responseTime;
    }

    @Override
    public ModbusException getException() {
      return exception;
    }

    @Override
    public long getResponseTime() {
      return responseTime;
    }

    public Value[] getActualData() {
      return data.clone();
    }

    public Numeric.Value[] getExpectedData() {
      return data.clone();
    }

    /**
     * The argument is cast to this Result type. If this result carries an exception, only the
     * exceptions are compared and the data is ignored. If it has none, the other result must have
     * none too, and the bits are then compared with Numeric.matches.
     */
    public boolean matches(Command.Result other0) {
      Result other = (Result)other0;
      if (exception != null)
        return exception.matches(other.exception);
      else if (other.exception != null)
        return false;
      else
        return Numeric.matches(data, other.data);
    }

    @Override
    public boolean equals(Object obj) {
      if (this == obj)
        return true;
      if (obj == null)
        return false;
      if (obj.getClass() != getClass())
        return false;
      Result other = (Result)obj;
      // If the other result has an exception, equality rests on the exception alone. The data is
      // compared only when neither side has one.
      if (other.exception != null) {
        return other.exception.equals(exception);
      } else {
        if (exception != null)
          return false;
      }
      if (!Arrays.equals(other.data, data))
        return false;
      return true;
    }

    @Override
    public int hashCode() {
      return 0;
    }

  }

  static public final String tag = "cmd_2";
  static public final String typeName = "2 Read Discrete Inputs";
  private final String name;
  private final String description;
  private final int slaveId;
  private final int address;
  private final int count;
  /**
   * Null until send runs or setActualResult is called. expectedResult is null for commands built
   * outside tester mode.
   */
  private Result actualResult;
  private final Result expectedResult;

  /**
   * Constructs a command for testing.
   * 
   * @param data treated as a list of booleans (bit 0 of each element)
   * @param exception expected exception; null if expected execution is normal
   */
  Command2(String name, String description, int slaveId, int address, int count,
           ModbusException exception, Numeric.Value[] data) {
    this.name = name;
    this.description = description;
    this.slaveId = slaveId;
    this.address = address;
    this.count = count;
    // The expected response time is fixed at 0, and Result clones the given data array.
    expectedResult = new Result(data, exception, 0);
    actualResult = null;
  }

  /**
   * Constructs a command for normal use (not testing).
   */
  Command2(String name, String description, int slaveId, int address, int count) {
    this.name = name;
    this.description = description;
    this.slaveId = slaveId;
    this.address = address;
    this.count = count;
    expectedResult = null;
    actualResult = null;
  }

  public int getSlaveId() {
    return slaveId;
  }

  public int getAddress() {
    return address;
  }

  public int getCount() {
    return count;
  }

  @Override
  public Result getActualResult() {
    return actualResult;
  }

  public void setActualResult(Result actualResult) {
    this.actualResult = actualResult;
  }

  @Override
  public Result getExpectedResult() {
    return expectedResult;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    if (obj.getClass() != getClass())
      return false;
    Command2 other = (Command2)obj;
    // Equality covers the request fields and the expected result but not the actual result, so
    // sending a command does not change what it equals.
    if (!other.name.equals(name))
      return false;
    if (!other.description.equals(description))
      return false;
    if (other.slaveId != slaveId)
      return false;
    if (other.address != address)
      return false;
    if (other.count != count)
      return false;
    if (expectedResult == null) {
      if (other.expectedResult == null)
        return true;
      else
        return false;
    } else {
      return expectedResult.equals(other.expectedResult);
    }
  }

  @Override
  public int hashCode() {
    // Combines the request fields that equals compares, multiplying by 29 at each step. Both
    // results are left out, which stays consistent because equal commands always have equal
    // request fields.
    int hash = 3;
    hash = hash * 29 + name.hashCode();
    hash = hash * 29 + description.hashCode();
    hash = hash * 29 + slaveId;
    hash = hash * 29 + address;
    hash = hash * 29 + count;
    return hash;
  }

  @Override
  public String toString() {
    return name;
  }

  @Override
  public String getDescription() {
    return description;
  }

  @Override
  public String getTypeName() {
    return typeName;
  }

  @Override
  public String getTag() {
    return tag;
  }

  @Override
  public void send(ModbusClient client, Settings settings) throws InterruptedException, IOException,
      ValueException {
    // A fresh buffer of count undefined bits is handed to the model at address. The master reads
    // count inputs through that model, and the same buffer is copied into the Result on both
    // success and ModbusException.
    Value[] buffer = Type.int1.createUndefArray(count);
    try {
      CommandDiscreteModbusModel model = new CommandDiscreteModbusModel(address, buffer);
      GeneralSettings generalSettings = settings.getGeneral();
      // Protocol limits are read from the general settings on every send, so a settings change
      // applies to the next send.
      int maxPdu = generalSettings.getMaxPdu().getValue();
      boolean checkCountLimits = generalSettings.getCheckCountLimits().getValue();
      boolean strictChecking = generalSettings.getStrictChecking().getValue();
      boolean allowLongMessages = generalSettings.getAllowLongMessages().getValue();
      ModbusMaster master = new ModbusMaster(model, client, slaveId, maxPdu, checkCountLimits,
                                             strictChecking, allowLongMessages, false);
      master.readDiscreteInputs(address, count);
      actualResult = new Result(buffer, null, master.getResponseTime());
    } catch (ModbusException e) {
      // A Modbus error still records a Result, holding the exception and response time 0.
      // IOException and InterruptedException propagate and leave actualResult as it was.
      actualResult = new Result(buffer, e, 0);
    }
  }

  @Override
  public void save(Xml.Saver xml) throws IOException {
    xml.saveValue("name", name);
    xml.saveValue("description", description);
    xml.saveValue("slaveid", slaveId);
    xml.saveValue("address", address);
    xml.saveValue("count", count);
    // The result block is written only for tester commands. It holds the expected bits under data,
    // which the loader's BitArrayLoader reads back, plus the expected exception if there is one.
    if (expectedResult != null) {
      xml.startTag("result");
      xml.saveBitArrayValue("data", expectedResult.data);
      if (expectedResult.exception != null)
        CommandResult.saveException(xml, expectedResult.exception);
      xml.endTag("result");
    }
  }

  /**
   * Entry point for XML loading; isTester selects whether the built command carries an expected
   * result.
   */
  static public Xml.Loader getXmlLoader(Xml.Receiver<Command> receiver, boolean isTester) {
    return new XmlLoader(receiver, isTester);
  }

}
