/*
 * Gathers every settings group of the application into one object and saves or restores them as a
 * unit. Which groups exist depends on the product: tester products have no registers, address or
 * column-visibility settings, and only products with slave mode get master-interface and device-id
 * settings. Groups that are absent stay null, and both save and load skip them. The XML has a
 * "settings" element wrapping the simple groups, followed by top-level "registers" and "commands"
 * elements.
 */
package uk.co.norrotec.modbusgui;

import java.io.IOException;

import uk.co.norrotec.util.Reporter;
import uk.co.norrotec.xml.Xml;

public class Settings implements Xml.Savable {

  private final Registers registers;
  private final AddressSettings address;
  private final CommandList commands;
  private final GeneralSettings general;
  private final BigValueSettings bigValue;
  private final InterfaceSettings slaveInterface;
  private final InterfaceSettings masterInterface;
  private final DeviceIdSettings deviceId;
  private final BooleanSettings columnVisibleSettings;
  private final boolean isTester;

  /**
   * All fields are final, so each branch assigns every one of them, using null for groups the
   * product lacks.
   */
  public Settings(Product product, Reporter reporter) {
    isTester = product.isTester();
    if (isTester) {
      registers = null;
      address = null;
    } else {
      // The address settings are created first because the register set is built around that same
      // AddressSettings instance.
      address = new AddressSettings();
      registers = new Registers(address);
    }
    commands = new CommandList();
    // A master-interface group exists only when the product has slave mode; it is built with the
    // flag set to true, while slaveInterface below always gets false.
    if (product.hasSlaveMode()) {
      masterInterface = new InterfaceSettings(product, reporter, true);
    } else {
      masterInterface = null;
    }
    general = new GeneralSettings(product);
    bigValue = new BigValueSettings();
    slaveInterface = new InterfaceSettings(product, reporter, false);
    if (product.hasSlaveMode()) {
      deviceId = new DeviceIdSettings(product);
    } else {
      deviceId = null;
    }
    if (isTester) {
      columnVisibleSettings = null;
    } else {
      columnVisibleSettings = new BooleanSettings();
    }
  }

  /**
   * Getters for optional groups return null when the product lacks that group, so callers must
   * check before use.
   */
  public Registers getRegisters() {
    return registers;
  }

  public CommandList getCommands() {
    return commands;
  }

  public GeneralSettings getGeneral() {
    return general;
  }

  public BigValueSettings getBigValue() {
    return bigValue;
  }

  public AddressSettings getAddress() {
    return address;
  }

  public InterfaceSettings getSlaveInterface() {
    return slaveInterface;
  }

  public InterfaceSettings getMasterInterface() {
    return masterInterface;
  }

  public DeviceIdSettings getDeviceId() {
    return deviceId;
  }

  public BooleanSettings getColumnVisible() {
    return columnVisibleSettings;
  }

  /**
   * Nulls are skipped, so a tester's file simply omits address, columns and registers.
   */
  @Override
  public void save(Xml.Saver saver) throws IOException {
    saver.startTag("settings");
    saver.saveValue("general", general);
    saver.saveValue("bigvalues", bigValue);
    if (address != null) {
      saver.saveValue("address", address);
    }
    saver.saveValue("slaveinterface", slaveInterface);
    if (masterInterface != null) {
      saver.saveValue("masterinterface", masterInterface);
    }
    if (columnVisibleSettings != null) {
      saver.saveValue("columns", columnVisibleSettings);
    }
    if (deviceId != null) {
      saver.saveValue("deviceid", deviceId);
    }
    // The settings element closes here, so registers and commands are saved as its siblings, not
    // as its children.
    saver.endTag("settings");
    if (registers != null) {
      saver.saveValue("registers", registers);
    }
    saver.saveValue("commands", commands);
  }

  public Xml.Loader getXmlLoader(Reporter reporter) {
    return new XmlLoader(reporter);
  }

  private class XmlLoader extends Xml.AbstractLoader {

    private final Reporter reporter;

    XmlLoader(Reporter reporter) {
      this.reporter = reporter;
    }

    /**
     * Mirrors save: a "settings" element gets a nested loader for the grouped children, and
     * "registers" and "commands" are matched at this outer level.
     */
    @Override
    public Xml.Loader startChild(String name) {
      if (name.equals("settings")) {
        return new Xml.AbstractLoader() {
          @Override
          public Xml.Loader startChild(String name) {
            // Both "general" and "master" feed the same general-settings loader, so a file using
            // either element name fills the same group.
            if (name.equals("general") || name.equals("master")) {
              return general.getXmlLoader();
            } else if (name.equals("bigvalues")) {
              return bigValue.getXmlLoader();
            } else if (address != null
                && name.equals("address")) {
              // Every optional group is tested for null before its name is matched, so a file
              // holding a group this product lacks falls through to null and is not loaded.
              return address.getXmlLoader();
            } else if (name.equals("slaveinterface")) {
              return slaveInterface.getXmlLoader(reporter);
            } else if (masterInterface != null
                && name.equals("masterinterface")) {
              return masterInterface.getXmlLoader(reporter);
            } else if (columnVisibleSettings != null
                && name.equals("columns")) {
              return columnVisibleSettings.getXmlLoader();
            } else if (deviceId != null
                && name.equals("deviceid")) {
              return deviceId.getXmlLoader();
            } else {
              return null;
            }
          }
        };
      } else if (registers != null
          && name.equals("registers")) {
        return registers.getXmlLoader();
      } else if (name.equals("commands")) {
        // The tester flag is passed into the command loader so the command list can be read
        // according to the product type.
        return commands.getXmlLoader(isTester);
      } else {
        return null;
      }
    }
  }
}
