/*
 * Describes a Modbus function-20 read of file records that is built from XML, sent to a slave and
 * saved back. XmlLoader gathers a name, slave id, file groups, value type and radix. In tester
 * mode it also gathers expected value patterns or an exception, and end builds the command from
 * all of these. The FileGroup array drives everything: FileGroup.countValues(groups) fixes how
 * many values every Result must hold. send passes the groups both to a FileRegisterModel that
 * collects the returned values and to readFileRecord.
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
import uk.co.norrotec.util.Numeric.Pattern;
import uk.co.norrotec.util.Numeric.Type;
import uk.co.norrotec.util.Numeric.Value;
import uk.co.norrotec.util.ValueException;
import uk.co.norrotec.xml.Xml;

public class Command20 implements Command<Command20.Result> {

  /**
   * Defaults are slave 1, int16 values in radix 10, comparison on and no groups. groups has no
   * default, so end fails unless a groups element was read.
   */
  static private class XmlLoader extends Xml.AbstractLoader {
    private final Xml.Receiver<Command> receiver;
    private final boolean isTester;
    private String name;
    private String description;
    private int slaveId;
    private FileGroup[] groups;
    private Numeric.Type type;
    private int radix;
    private boolean compareData;
    private Pattern[] data;
    private ModbusException exception;

    XmlLoader(Xml.Receiver<Command> receiver, boolean isTester) {
      this.receiver = receiver;
      this.isTester = isTester;
      name = "";
      description = "";
      slaveId = 1;
      groups = null;
      type = Type.int16;
      radix = 10;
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
        return new Xml.IntegerLoader(0, 255, new Xml.Receiver<Integer>() {
          @Override
          public void receive(Integer value) {
            slaveId = value;
          }
        });
      } else if (tag.equalsIgnoreCase("groups")) {
        // Parsing of the group list is delegated to FileGroupXml, and the resulting array is
        // stored as received.
        return FileGroupXml.getXmlLoader(new Xml.Receiver<FileGroup[]>() {
          @Override
          public void receive(FileGroup[] value) {
            groups = value;
          }
        });
      } else if (tag.equalsIgnoreCase("type")) {
        return new Xml.StringLoader(new Xml.Receiver<String>() {
          @Override
          public void receive(String value) throws ValueException {
            // The text discrete maps to the one-bit type; any other text goes to Type.valueOf. An
            // unknown name's IllegalArgumentException is rethrown as ValueException.
            try {
              if (value.equals("discrete"))
                type = Type.int1;
              else
                type = Type.valueOf(value);
            } catch (IllegalArgumentException e) {
              throw new ValueException(e.getMessage());
            }
          }
        });
      } else if (tag.equalsIgnoreCase("radix")) {
        return new Xml.StringLoader(new Xml.Receiver<String>() {
          @Override
          public void receive(String value) throws ValueException {
            // Any radix other than plain 10 switches the type loaded so far to its unsigned form,
            // and 10U is rewritten to 10 before conversion. For example, int16 with radix 10U
            // becomes int16.unsigned() with radix 10. A type element read after radix would
            // overwrite this.
            if (!value.equals("10")) {
              if (value.equals("10U"))
                value = "10";
              type = type.unsigned();
            }
            radix = RadixSelector.convertRadix(value);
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
        // Both data forms are parsed with the type in effect when result starts, and always in
        // radix 10, whatever the radix field holds. pdata holds patterns directly, while data
        // holds plain values that Numeric.createPatternArray turns into patterns.
        return new Xml.AbstractLoader() {
          @Override
          public Xml.Loader startChild(final String tag) {
            if (tag.equalsIgnoreCase("pdata")) {
              return new Xml.NumericPatternArrayLoader(type, 10, new Xml.Receiver<Numeric.Pattern[]>() {
                @Override
                public void receive(Pattern[] values) throws ValueException {
                  // Up to 65535 values are accepted here; the exact length check against the
                  // groups happens in end.
                  if (values.length > 65535)
                    throw new ValueException("Too many values (> 65535)");
                  data = values;
                }
              });
            } else if (tag.equalsIgnoreCase("data")) {
              return new Xml.NumericArrayLoader(type, 10, true, new Xml.Receiver<Numeric.Value[]>() {
                @Override
                public void receive(Value[] values) throws ValueException {
                  if (values.length > 65535)
                    throw new ValueException("Too many values (> 65535)");
                  data = Numeric.createPatternArray(values);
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
      if (!value.equals(""))
        throw new ValueException("Value not allowed");
      if (name.equals(""))
        throw new ValueException("<name> missing");
      if (groups == null)
        throw new ValueException("<groups> missing");
      if (isTester) {
        // The expected patterns must number exactly FileGroup.countValues(groups). When no data
        // was given, an exception is expected or comparison is off, that many empty patterns are
        // used instead, which also meets the length check in the Result constructor.
        int wordCount = FileGroup.countValues(groups);
        Numeric.Pattern[] dt;
        if (data == null || exception != null || compareData == false) {
          dt = type.createEmptyPatternArray(wordCount);
        } else {
          if (data.length != wordCount)
            throw new ValueException("Wrong number of values");
          dt = data;
        }
        Command20 cmd = new Command20(name, description, slaveId, groups, type, radix, dt, exception);
        receiver.receive(cmd);
      } else {
        // Outside tester mode the loaded result is dropped and only the request fields are kept.
        Command20 cmd = new Command20(name, description, slaveId, groups, type, radix);
        receiver.receive(cmd);
      }
    }

  }

  /**
   * An inner class whose constructor reads the enclosing command's groups, so a Result can only be
   * built once groups is assigned. The PatVal array holds either expected patterns from the loader
   * or actual data from the model.
   */
  public class Result implements Command.Result {
    private final Numeric.PatVal[] data;
    private final ModbusException exception;
    private final long responseTime;

    Result(Numeric.PatVal[] data, ModbusException exception, long responseTime) {
      super();
      int wordCount = FileGroup.countValues(groups);
      // A length mismatch, such as 7 values for groups totalling 8, throws
      // IllegalArgumentException. The loader reports such input earlier as ValueException, so in
      // practice this check applies to the model data passed in by send.
      if (data.length != wordCount)
        throw new IllegalArgumentException("data wrong length: " + data.length + " instead of "
                                           + wordCount);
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
      return (Value[]) data.clone();
    }

    public Pattern[] getExpectedData() {
      return (Pattern[]) data.clone();
    }

    /**
     * With an expected exception, only the exceptions are compared. Otherwise the other result
     * must have no exception, and this result's entries, viewed as patterns, are matched against
     * the other's entries viewed as values.
     */
    public boolean matches(Command.Result other0) {
      Result other = (Result)other0;
      if (exception != null)
        return exception.matches(other.exception);
      else if (other.exception != null)
        return false;
      else
        return Numeric.matches((Pattern[]) data, (Value[]) other.data);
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
      // Data is compared only when neither side holds an exception.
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

  static public final String tag = "cmd_20";
  static public final String typeName = "20 Read File Record";
  private final String name;
  private final String description;
  private final int slaveId;
  private final FileGroup[] groups;
  private final Numeric.Type type;
  private final int radix;
  private Result actualResult;
  /**
   * Null for commands built outside tester mode. actualResult stays null until send or
   * setActualResult runs.
   */
  private final Result expectedResult;

  /**
   * Constructs a command for testing.
   * 
   * @param type data type
   * @param radix data radix
   * @param data expected values
   * @param exception expected exception; null if expected execution is normal
   */
  Command20(String name, String description, int slaveId, FileGroup[] groups, Type type,
            int radix, Pattern[] data, ModbusException exception) {
    this.name = name;
    this.description = description;
    this.slaveId = slaveId;
    // groups must be non-null before expectedResult is created, because the Result constructor
    // counts its values.
    if (groups == null)
      throw new NullPointerException();
    this.groups = groups;
    this.type = type;
    this.radix = radix;
    expectedResult = new Result(data, exception, 0);
    actualResult = null;
  }

  /**
   * Constructs a command for normal use (not testing).
   */
  Command20(String name, String description, int slaveId, FileGroup[] groups, Type type,
            int radix) {
    this.name = name;
    this.description = description;
    this.slaveId = slaveId;
    this.groups = groups;
    if (groups == null)
      throw new NullPointerException();
    this.type = type;
    this.radix = radix;
    expectedResult = null;
    actualResult = null;
  }

  public int getSlaveId() {
    return slaveId;
  }

  public FileGroup[] getGroups() {
    // Returns the stored array itself, so changes made by the caller affect this command and its
    // hash.
    return groups;
  }

  public Type getType() {
    return type;
  }

  public int getRadix() {
    return radix;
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
    Command20 other = (Command20)obj;
    if (!other.name.equals(name))
      return false;
    if (!other.description.equals(description))
      return false;
    if (other.slaveId != slaveId)
      return false;
    // Groups compare element by element, matching hashCode's loop over them. The actual result
    // takes no part in equality.
    if (!Arrays.equals(other.groups, groups))
      return false;
    if (other.type != type)
      return false;
    if (other.radix != radix)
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
    // Folds in each group's hash in order, so commands whose groups are equal by Arrays.equals
    // hash alike. Neither result is included.
    int hash = 3;
    hash = hash * 29 + name.hashCode();
    hash = hash * 29 + description.hashCode();
    hash = hash * 29 + slaveId;
    for (FileGroup g : groups)
      hash = hash * 29 + g.hashCode();
    hash = hash * 29 + type.hashCode();
    hash = hash * 29 + radix;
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
    // The model is created before the try, so its data is still available when a ModbusException
    // is caught. It is configured with the big-value flags, type, radix and groups.
    BigValueFlags bigFlags = settings.getBigValue().getValue();
    FileRegisterModel model = new FileRegisterModel(bigFlags, type, radix, groups);
    try {
      GeneralSettings generalSettings = settings.getGeneral();
      int maxPdu = generalSettings.getMaxPdu().getValue();
      boolean checkCountLimits = generalSettings.getCheckCountLimits().getValue();
      boolean strictChecking = generalSettings.getStrictChecking().getValue();
      boolean allowLongMessages = generalSettings.getAllowLongMessages().getValue();
      // No register model is passed to the master. File record data goes instead through the
      // ModbusFilePacker that wraps the FileRegisterModel, and the packer is set before
      // readFileRecord is called.
      ModbusMaster master = new ModbusMaster(null, client, slaveId, maxPdu, checkCountLimits,
                                             strictChecking, allowLongMessages, false);
      master.setModbusFilePacker(new ModbusFilePacker(model));
      master.readFileRecord(groups);
      actualResult = new Result(model.getData(), null, master.getResponseTime());
    } catch (ModbusException e) {
      // On a Modbus error the result still takes the model's data, whose length must equal the
      // group count or the Result constructor throws; response time is 0. IOException and
      // InterruptedException propagate and leave actualResult unchanged.
      actualResult = new Result(model.getData(), e, 0);
    }
  }

  @Override
  public void save(Xml.Saver xml) throws IOException {
    xml.saveValue("name", name);
    xml.saveValue("description", description);
    xml.saveValue("slaveid", slaveId);
    // type is written ahead of radix and result, the order the loader relies on: radix may make
    // type unsigned, and result data is parsed with type.
    xml.saveValue("type", type.toString());
    xml.saveValue("radix", RadixSelector.convertRadix(radix));
    xml.startTag("groups");
    FileGroupXml.save(xml, groups);
    xml.endTag("groups");
    if (expectedResult != null) {
      xml.startTag("result");
      // Expected data is always written as pdata patterns in radix 10, which the loader's pdata
      // branch reads back.
      xml.saveValue("pdata", (Pattern[]) expectedResult.data, 10);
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
