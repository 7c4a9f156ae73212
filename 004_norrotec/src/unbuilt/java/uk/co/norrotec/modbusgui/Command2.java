/*
 * Defines the Read Discrete Inputs command: a slave ID, start address and bit count, with an
 * optional expected result for testing and an actual result filled in by send. send builds a
 * Modbus master over a discrete model backed by an array of undefined values, reads the inputs and
 * stores the data, any exception and the response time as a Result. save writes the settings and
 * any expected result as XML, and XmlLoader reads them back, building a Command2 when its element
 * ends.
 */
package uk.co.norrotec.modbusgui;

import java.io.IOException;
import java.util.Arrays;

import uk.co.norrotec.modbus.ModbusClient;
import uk.co.norrotec.modbus.ModbusException;
import uk.co.norrotec.modbus.ModbusMaster;
import uk.co.norrotec.util.Numeric;
import uk.co.norrotec.util.ValueException;
import uk.co.norrotec.xml.Xml;

public class Command2 implements Command<Command2.Result> {

  /**
   * Holds one reply: the bit values, the Modbus exception if the read failed, and the response
   * time. The array is cloned on entry and again in getData, so callers cannot change which values
   * a Result stores.
   */
  public class Result implements Command.Result {
    private final Numeric.Value[] data;
    private final ModbusException exception;
    private final long responseTime;

    Result(Numeric.Value[] data, ModbusException ex, long respTime) {
      this.data = data.clone();
      this.exception = ex;
      responseTime = respTime;
    }

    @Override
    public ModbusException getException() {
      return exception;
    }

    @Override
    public long getResponseTime() {
      return responseTime;
    }

    public Numeric.Value[] getData() {
      return data.clone();
    }

    @Override
    public boolean matches(Command.Result expect) {
      Result expectedResult = (Result) expect;

      if (expectedResult.exception != null) {
        return expectedResult.exception.matches(exception);
      }

      if (exception != null) {
        return false;
      }

      return Numeric.matches(expectedResult.data, data);
    }

    @Override
    public boolean equals(Object obj) {
      if (this == obj) {
        return true;
      }
      if (obj == null) {
        return false;
      }
      if (obj.getClass() != getClass()) {
        return false;
      }
      Result other = (Result) obj;

      if (other.exception != null) {
        return other.exception.equals(exception);
      }

      if (exception != null) {
        return false;
      }

      if (!Arrays.equals(other.data, data)) {
        return false;
      }

      return true;
    }

    @Override
    public int hashCode() {
      return 0;
    }
  }

  public static final String tag = "cmd_2";
  public static final String typeName = "2 Read Discrete Inputs";

  private final String name;
  private final String description;
  private final int slaveId;
  private final int address; // Start address of bits to read
  private final int count; // Number of bits to read
  /**
   * Replaced by each send and by setActualResult; null until one of these runs.
   */
  private Result actualResult;
  /**
   * Null for commands built without tester data, and fixed after construction.
   */
  private final Result expectedResult;

  // Creates Command without an expected result

  Command2(String name, String desc, int slaveId, int address, int count) {
    this.name = name;
    description = desc;
    this.slaveId = slaveId;
    this.address = address;
    this.count = count;
    expectedResult = null;
    actualResult = null;
  }

  // Creates Command for Tester

  Command2(String name, String desc, int slaveId, int address, int count,
      ModbusException exception, Numeric.Value[] data) {

    this.name = name;
    description = desc;
    this.slaveId = slaveId;
    this.address = address;
    this.count = count;
    // The expected result always has response time 0, as no reply was timed for it.
    expectedResult = new Result(data, exception, 0);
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

  public void setActualResult(Result result) {
    actualResult = result;
  }

  @Override
  public Result getExpectedResult() {
    return expectedResult;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null) {
      return false;
    }
    if (obj.getClass() != getClass()) {
      return false;
    }
    Command2 rhs = (Command2) obj;

    if (!rhs.name.equals(name)) {
      return false;
    }

    if (!rhs.description.equals(description)) {
      return false;
    }

    if (rhs.slaveId != slaveId) {
      return false;
    }

    if (rhs.address != address) {
      return false;
    }

    if (rhs.count != count) {
      return false;
    }

    if (expectedResult == null) {
      return rhs.expectedResult == null;
    }
    else {
      return expectedResult.equals(rhs.expectedResult);
    }
  }

  @Override
  public int hashCode() {
    int result = 3;
    final int P = 29;

    result = P * result + name.hashCode();
    result = P * result + description.hashCode();
    result = P * result + slaveId;
    result = P * result + address;
    result = P * result + count;

    return result;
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
  public void send(ModbusClient client, Settings settings
      ) throws InterruptedException, IOException, ValueException {

    // The array starts undefined and is created before the try, so a failed read still yields a
    // Result holding count values, undefined wherever nothing was written.
    Numeric.Value[] data = Numeric.Type.int1.createUndefArray(count);

    try {
      // The model wraps the same array, so the values the master reads end up in data, which the
      // Result then copies.
      CommandDiscreteModbusModel model = new CommandDiscreteModbusModel(address, data);
      GeneralSettings gs = settings.getGeneral();
      // Limits and checking options are read from the general settings on every send, so changed
      // settings apply to the next read.
      int maxPdu = gs.getMaxPdu().getValue();
      boolean enforceCountLimits = gs.getEnforceCountLimits().getValue();
      boolean strict = gs.getStrictChecking().getValue();
      boolean allowLong = gs.getAllowLongMessages().getValue();
      ModbusMaster master = new ModbusMaster(
          model, client, slaveId, maxPdu, enforceCountLimits, strict, allowLong, false
          );
      master.readDiscreteInputs(address, count);
      actualResult = new Result(data, null, master.getResponseTime());
    }
    catch (ModbusException e) {
      // A Modbus error is stored as a result with response time 0 rather than thrown; IO and
      // interrupt errors propagate and leave the previous actual result in place.
      actualResult = new Result(data, e, 0);
    }
  }

  @Override
  public void save(Xml.Saver saver) throws IOException {
    saver.saveValue("name", name);
    saver.saveValue("description", description);
    saver.saveValue("slaveid", slaveId);
    saver.saveValue("address", address);
    saver.saveValue("count", count);

    // Only the expected result is written, never the actual one; its data goes out as a bit array,
    // followed by the exception only if one was expected.
    if (expectedResult != null) {
      saver.startTag("result");
      saver.saveBitArrayValue("data", expectedResult.data);
      if (expectedResult.exception != null) {
        CommandResult.saveException(saver, expectedResult.exception);
      }
      saver.endTag("result");
    }
  }

  public static Xml.Loader getXmlLoader(final Xml.Receiver<Command> receiver,
      final boolean isTester) {

    return new XmlLoader(receiver, isTester);
  }

  /**
   * Collects the child elements of one command into fields, starting from defaults of slave 1,
   * address 0, count 1 and comparing data, and builds the command in end. startChild returns null
   * for tags it does not handle.
   */
  private static class XmlLoader extends Xml.AbstractLoader {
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
            // An empty name is rejected here, and end separately rejects a command whose name
            // element was never given.
            if (value.equals("")) {
              throw new ValueException("Name missing");
            }
            name = value;
          }
        });
      }
      else if (tag.equalsIgnoreCase("description")) {
        return new Xml.StringLoader(new Xml.Receiver<String>() {
          @Override
          public void receive(String value) throws ValueException {
            description = value;
          }
        });
      }
      else if (tag.equalsIgnoreCase("slaveid")) {
        return new Xml.IntegerLoader(1, 255, new Xml.Receiver<Integer>() {
          @Override
          public void receive(Integer value) {
            slaveId = value;
          }
        });
      }
      else if (tag.equalsIgnoreCase("address")) {
        return new Xml.IntegerLoader(0, 65535, new Xml.Receiver<Integer>() {
          @Override
          public void receive(Integer value) {
            address = value;
          }
        });
      }
      else if (tag.equalsIgnoreCase("count")) {
        // Count is limited to 1 to 2040, the same limit applied to stored result data below.
        return new Xml.IntegerLoader(1, 2040, new Xml.Receiver<Integer>() {
          @Override
          public void receive(Integer value) {
            count = value;
          }
        });
      }
      else if (tag.equalsIgnoreCase("comparevalues")) {
        return new Xml.BooleanLoader(new Xml.Receiver<Boolean>() {
          @Override
          public void receive(Boolean value) throws ValueException {
            compareData = value;
          }
        });
      }
      else if (tag.equalsIgnoreCase("result")) {
        return new Xml.AbstractLoader() {
          @Override
          public Xml.Loader startChild(String tag) {
            if (tag.equalsIgnoreCase("data")) {
              return new Xml.BitArrayLoader(new Xml.Receiver<Numeric.Value[]>() {
                @Override
                public void receive(Numeric.Value[] value) throws ValueException {
                  // Stored data must hold between 1 and 2040 values; its length is not checked
                  // against count here.
                  if (value.length == 0) {
                    throw new ValueException("Values missing");
                  }

                  if (value.length > 2040) {
                    throw new ValueException("Too many values (> 2040)");
                  }

                  data = value;
                }
              });
            }
            else if (tag.equalsIgnoreCase("exception")) {
              return CommandResult.getExceptionLoader(new Xml.Receiver<ModbusException>() {
                @Override
                public void receive(ModbusException exceptionValue) {
                  exception = exceptionValue;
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
    public void end(String text) throws ValueException {
      // The command element itself may carry no text, only child elements.
      if (!text.equals("")) {
        throw new ValueException("Value not allowed");
      }

      if (name.equals("")) {
        throw new ValueException("<name> missing");
      }

      if (isTester) {
        // Tester data falls back to count undefined values when none was stored, when an exception
        // is expected, or when comparevalues is false; e.g. count 16 with comparevalues false
        // gives 16 undefined values and discards any loaded data.
        if (data == null || exception != null || !compareData) {
          data = Numeric.Type.int1.createUndefArray(count);
        }
        Command2 cmd = new Command2(name, description, slaveId, address, count, exception, data);
        receiver.receive(cmd);
      }
      else {
        // Outside tester mode any stored result is dropped and the command has no expected result.
        Command2 cmd = new Command2(name, description, slaveId, address, count);
        receiver.receive(cmd);
      }
    }
  }
}
