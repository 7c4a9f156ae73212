/*
 * Represents one write-single-coil request: a target slave, a coil address and an ON/OFF value,
 * plus an optional expected result for testers and the actual result of the last send. send builds
 * a ModbusMaster around a small private model that answers the coil value, calls writeCoil, and
 * stores either the response time or the caught ModbusException as the actual result. save writes
 * the fields as named XML values. The XmlLoader returned by getXmlLoader reads the same names back
 * and builds the command when the element ends.
 */
package uk.co.norrotec.modbusgui;

import java.io.IOException;

import uk.co.norrotec.modbus.BigValueFlags;
import uk.co.norrotec.modbus.ModbusClient;
import uk.co.norrotec.modbus.ModbusException;
import uk.co.norrotec.modbus.ModbusMaster;
import uk.co.norrotec.modbus.ModbusModel;
import uk.co.norrotec.util.ValueException;
import uk.co.norrotec.xml.Xml;

/** Modbus command 5 (write single coil). */

public class Command5 implements Command<CommandResult> {

  /**
   * The same tag is returned by getTag here and in Command5Panel.
   */
  public static final String tag = "cmd_5";

  public static final String typeName = "5 Write Single Coil";

  /**
   * A minimal model used only during send. It answers the one coil value whatever address is asked
   * for.
   */
  private static class Model extends ModbusModel {

    private boolean value;

    Model(boolean value, BigValueFlags bigValueFlags) {
      super(bigValueFlags, null);
      this.value = value;
      // The coil map is sized to 65536 so that every 16-bit address, 0 to 65535, falls inside it.
      getAddressMap().getCoilMap().setSize(65536);
    }

    @Override
    public int getValueSize(int type) {
      return 0;
    }

    @Override
    public long getLongValue(int address) {
      // The address is ignored: every address yields 0xFF for ON and 0x00 for OFF.
      return (value ? 0xFFL : 0x00L);
    }

    @Override
    public int getCoilValueSize() {
      return 0;
    }

  }

  private final String name;

  private final String description;

  private final int slaveId;

  private final int address;

  private final boolean value;

  /**
   * The only mutable field. It is set by send or setActualResult and is null until then.
   */
  private CommandResult actualResult;

  /**
   * This is always null when the five-argument constructor is used.
   */
  private final CommandResult expectedResult;

  /**
   * Create a command 5 for a tester.
   *
   * @param name user's name for this command
   * @param description user's description of this command
   * @param slaveId target Modbus slave identifier
   * @param address Modbus coil address
   * @param value status to write to coil
   * @param expectedException expected Modbus exception, or null
   */
  Command5(String name, String description, int slaveId, int address,
      boolean value, ModbusException expectedException) {
    this.name = name;
    this.description = description;
    this.slaveId = slaveId;
    this.address = address;
    this.value = value;
    expectedResult = CommandResult.create(expectedException);
    actualResult = null;
  }

  /**
   * Create a command 5 without an expected result.
   *
   * @param name user's name for this command
   * @param description user's description of this command
   * @param slaveId target Modbus slave identifier
   * @param address Modbus coil address
   * @param value status to write to coil
   */
  Command5(String name, String description, int slaveId, int address,
      boolean value) {
    this.name = name;
    this.description = description;
    this.slaveId = slaveId;
    this.address = address;
    this.value = value;
    expectedResult = null;
    actualResult = null;
  }

  /**
   * Get Modbus slave identifier.
   *
   * @return the slave identifier
   */
  public int getSlaveId() {
    return slaveId;
  }

  /**
   * Get coil address.
   *
   * @return the address
   */
  public int getAddress() {
    return address;
  }

  /**
   * Get coil value.
   *
   * @return the status to write to the coil
   */
  public boolean getValue() {
    return value;
  }

  @Override
  public CommandResult getActualResult() {
    return actualResult;
  }

  public void setActualResult(CommandResult actualResult) {
    this.actualResult = actualResult;
  }

  @Override
  public CommandResult getExpectedResult() {
    return expectedResult;
  }

  /**
   * Name, description, slave ID, address, value and expected result are compared. The actual result is ignored,
   * so sending a command does not change its equality.
   */
  @Override
  public boolean equals(Object other) {
    if (this == other) {
      return true;
    }
    if (other == null) {
      return false;
    }
    if (other.getClass() != getClass()) {
      return false;
    }
    Command5 that = (Command5) other;
    if (!that.name.equals(name)) {
      return false;
    }
    if (!that.description.equals(description)) {
      return false;
    }
    if (that.slaveId != this.slaveId) {
      return false;
    }
    if (that.address != address) {
      return false;
    }
    if (that.value != value) {
      return false;
    }
    if (expectedResult == null) {
      return that.expectedResult == null;
    }
    return expectedResult.equals(that.expectedResult);
  }

  @Override
  public int hashCode() {
    // The hash mixes the fields compared by equals, except the expected result. Commands that are
    // equal therefore still get equal hashes, because every hashed field is also compared in
    // equals.
    int hash = 3;
    hash = 29 * hash + name.hashCode();
    hash = 29 * hash + description.hashCode();
    hash = 29 * hash + slaveId;
    hash = 29 * hash + address;
    hash = 29 * hash + (value ? 1 : 0);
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
    return Command5.typeName;
  }

  @Override
  public String getTag() {
    return Command5.tag;
  }

  @Override
  public void send(ModbusClient client, Settings settings)
      throws InterruptedException, IOException, ValueException {
    // Settings are read on each send, so any change to them applies to the next send without
    // rebuilding the command.
    try {
      BigValueFlags bigValueFlags = settings.getBigValue().getValue();
      GeneralSettings generalSettings = settings.getGeneral();
      int maxPdu = generalSettings.getMaxPdu().getValue();
      boolean checkCountLimits =
          generalSettings.getCheckCountLimits().getValue();
      boolean strictChecking = generalSettings.getStrictChecking().getValue();
      boolean allowLongMessages =
          generalSettings.getAllowLongMessages().getValue();
      // A new master and model are built for each send. writeCoil takes only the address, so the
      // value reaches the master through the model.
      ModbusMaster modbusMaster = new ModbusMaster(
          new Model(value, bigValueFlags), client, slaveId, maxPdu,
          checkCountLimits, strictChecking, allowLongMessages, false);
      modbusMaster.writeCoil(address);
      // On success, the actual result records the response time. A ModbusException instead becomes
      // the actual result, while an InterruptedException, IOException or ValueException propagates
      // and leaves the previous actual result in place.
      actualResult = CommandResult.create(modbusMaster.getResponseTime());
    } catch (ModbusException exc) {
      actualResult = CommandResult.create(exc);
    }
  }

  @Override
  public void save(Xml.Saver saver) throws IOException {
    saver.saveValue("name", name);
    saver.saveValue("description", description);
    saver.saveValue("slaveid", slaveId);
    saver.saveValue("address", address);
    saver.saveValue("value", value);

    // The result element is written only when there is an expected result, and the loader reads an
    // expected exception only from an exception child inside result.
    if (expectedResult != null) {
      saver.saveValue("result", expectedResult);
    }
  }

  /**
   * Create a loader for this command type.
   *
   * @param receiver the receiver for the loaded command
   * @param isTester true for a tester, false otherwise
   * @return the loader
   */
  public static Xml.Loader getXmlLoader(final Xml.Receiver<Command> receiver,
      boolean isTester) {
    return new XmlLoader(receiver, isTester);
  }

  /**
   * Collects child values into fields and builds the command in end. Any missing child keeps its
   * default; for example, input without slaveid, address and value loads slave 1, address 0 and
   * OFF.
   */
  private static class XmlLoader extends Xml.AbstractLoader {

    private final Xml.Receiver<Command> receiver;

    private final boolean isTester;

    private String name;

    private String description;

    private int slaveId;

    private int address;

    private boolean value;

    private ModbusException exception;

    XmlLoader(Xml.Receiver<Command> receiver, boolean isTester) {
      this.receiver = receiver;
      this.isTester = isTester;
      name = "";
      description = "";
      slaveId = 1;
      address = 0;
      value = false;
      exception = null;
    }

    @Override
    public Xml.Loader startChild(String localName) {
      if (localName.equals("name")) {
        return new Xml.StringLoader(new Xml.Receiver<String>() {
          @Override
          public void receive(String value) throws ValueException {
            // An empty name element is rejected as soon as it is read.
            if (value.equals("")) {
              throw new ValueException("Name missing");
            }
            name = value;
          }
        });
      }
      if (localName.equals("description")) {
        return new Xml.StringLoader(new Xml.Receiver<String>() {
          @Override
          public void receive(String value) {
            description = value;
          }
        });
      }
      if (localName.equals("slaveid")) {
        // Slave ID accepts 0 to 255, the same range as the panel's field.
        return new Xml.IntegerLoader(0, 255, new Xml.Receiver<Integer>() {
          @Override
          public void receive(Integer value) {
            slaveId = value;
          }
        });
      }
      if (localName.equals("address")) {
        // The address is limited to the 16-bit range that the model's coil map covers.
        return new Xml.IntegerLoader(0, 65535, new Xml.Receiver<Integer>() {
          @Override
          public void receive(Integer value) {
            address = value;
          }
        });
      }
      if (localName.equals("value")) {
        return new Xml.BooleanLoader(new Xml.Receiver<Boolean>() {
          @Override
          public void receive(Boolean value) {
            XmlLoader.this.value = value;
          }
        });
      }
      if (localName.equals("result")) {
        return new Xml.AbstractLoader() {
          @Override
          public Xml.Loader startChild(String localName) {
            // Inside result, only the exception child is read; it becomes the expected exception.
            if (localName.equals("exception")) {
              return CommandResult.getExceptionLoader(
                  new Xml.Receiver<ModbusException>() {
                    @Override
                    public void receive(ModbusException value) {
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
    public void end(String value) throws ValueException {
      // The command element itself may hold no text, only child elements.
      if (!value.equals("")) {
        throw new ValueException("Value not allowed");
      }
      // The name is checked again here because, without a name element, the empty check in its
      // receiver never runs.
      if (name.equals("")) {
        throw new ValueException("<name> missing");
      }
      // Tester loaders keep the loaded exception as the expected result; other loaders discard it.
      if (isTester) {
        Command5 command5 = new Command5(name, description, slaveId, address,
            this.value, exception);
        receiver.receive(command5);
      } else {
        Command5 command5 = new Command5(name, description, slaveId, address,
            this.value);
        receiver.receive(command5);
      }
    }

  }

}
