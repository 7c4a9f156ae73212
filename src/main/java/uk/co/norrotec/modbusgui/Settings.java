/*
 * Creates each settings group to suit the product and keeps the register tables in step with the
 * address and big-value settings. Tester products get no registers, file registers, address or
 * column settings. Products without slave mode get no master interface or device ID. Those fields
 * and their getters are then null, save skips them, and the loader returns no loader for their
 * elements. Save writes the configuration groups inside a settings element, then registers, file
 * registers and commands as siblings after it. The loader walks the same layout, matching names
 * without regard to case.
 */
package uk.co.norrotec.modbusgui;

import java.io.IOException;

import uk.co.norrotec.event.ValueEvent;
import uk.co.norrotec.event.ValueListener;
import uk.co.norrotec.util.Reporter;
import uk.co.norrotec.xml.Xml;

/**
 * The complete set of settings objects, saved to and loaded from XML.
 */
public class Settings implements Xml.Savable {
    private final BigValueSettings bigValue;
    private final AddressSettings address;
    private final GeneralSettings general;
    private final InterfaceSettings slaveInterface;
    private final InterfaceSettings masterInterface;
    private final Registers registers;
    private final FileRegisters fileRegisters;
    private final DeviceIdSettings deviceId;
    private final LogSettings logging;
    private final CommandList commands;
    private final BooleanSettings columnVisibleSettings;
    private final BooleanSettings fileColumnVisibleSettings;
    /**
     * Copied from product.isTester() at construction and also passed to the commands loader.
     */
    private final boolean isTester;
    private final boolean debugging;
    
    /**
     * Constructs the complete set of settings objects. The registers,
     * file registers, address and column settings are not constructed
     * for the tester.
     * @param product   the product the settings are for
     * @param debugging true to allow extra debugging settings
     */
    public Settings(Product product, boolean debugging) {
        this.debugging = debugging;
        isTester = product.isTester();
        // Built first, because the registers below take its current flags when they are
        // constructed.
        bigValue = new BigValueSettings();
        if (isTester) {
            registers = null;
            fileRegisters = null;
            address = null;
        } else {
            address = new AddressSettings();
            // Starts from the current big-value flags and address map; the two listeners below
            // push any later changes.
            registers = new Registers(bigValue.getValue(), 
                    address.getAddressMap());
            fileRegisters = new FileRegisters(bigValue.getValue());
            // On each address change, registers is given the new address map.
            address.addValueListener(new ValueListener() {
                @Override
                public void valueChanged(ValueEvent event) {
                    registers.setAddressMap(address.getAddressMap());
                }
            });
            // Big-value changes go to both register tables, so the two always use the same flags.
            bigValue.addValueListener(new ValueListener() {
                @Override
                public void valueChanged(ValueEvent event) {
                    registers.setBigValueFlags(bigValue.getValue());
                    fileRegisters.setBigValueFlags(bigValue.getValue());
                }
            });
        }
        commands = new CommandList();
        // The master interface and device ID exist only for products with slave mode; the slave
        // interface is always built.
        if (product.hasSlaveMode())
            masterInterface = new InterfaceSettings(product, true);
        else
            masterInterface = null;
        general = new GeneralSettings(product);
        slaveInterface = new InterfaceSettings(product, false);
        if (product.hasSlaveMode())
            deviceId = new DeviceIdSettings(product);
        else
            deviceId = null;
        if (isTester) {
            columnVisibleSettings = null;
            fileColumnVisibleSettings = null;
        } else {
            columnVisibleSettings = new BooleanSettings();
            fileColumnVisibleSettings = new BooleanSettings();
        }
        // Logging is built for every product, with the debugging flag passed through.
        logging = new LogSettings(debugging);
    }

    /**
     * Null for tester products, as are getFileRegisters, getAddress and both column getters.
     */
    public Registers getRegisters() {
        return registers;
    }
    
    public FileRegisters getFileRegisters() {
        return fileRegisters;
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
    
    /**
     * Null when the product has no slave mode, as is getDeviceId.
     */
    public InterfaceSettings getMasterInterface() {
        return masterInterface;
    }
    
    public DeviceIdSettings getDeviceId() {
        return deviceId;
    }
    
    public LogSettings getLogging() {
        return logging;
    }
    
    public BooleanSettings getColumnVisible() {
        return columnVisibleSettings;
    }
    
    public BooleanSettings getFileColumnVisible() {
        return fileColumnVisibleSettings;
    }
    
    @Override
    public void save(Xml.Saver saver) throws IOException {
        // Only configuration groups go inside the settings element; registers, file registers and
        // commands follow it at the same level, which is the layout XmlLoader reads.
        saver.startTag("settings");
        saver.saveValue("general", general);
        saver.saveValue("bigvalues", bigValue);
        if (address != null)
            saver.saveValue("address", address);
        saver.saveValue("slaveinterface", slaveInterface);
        if (masterInterface != null)
            saver.saveValue("masterinterface", masterInterface);
        if (columnVisibleSettings != null)
            saver.saveValue("columns", columnVisibleSettings);
        if (fileColumnVisibleSettings != null)
            saver.saveValue("filecolumns", fileColumnVisibleSettings);
        if (deviceId != null)
            saver.saveValue("deviceid", deviceId);
        if (logging != null)
            saver.saveValue("logging", logging);
        saver.endTag("settings");
        if (registers != null)
            saver.saveValue("registers", registers);
        if (fileRegisters != null)
            saver.saveValue("fileregisters", fileRegisters);
        saver.saveValue("commands", commands);
    }

    /**
     * The reporter is handed to both interface loaders, so a null one is rejected here at once
     * rather than during a load.
     */
    public Xml.Loader getXmlLoader(Reporter reporter) {
        if (reporter == null)
            throw(new NullPointerException("reporter must not be null"));
        return(new XmlLoader(reporter));
    }
    
    /**
     * Top-level loader: a settings element gets an inner loader for the configuration groups,
     * while registers, fileregisters and commands are read at this level.
     */
    private class XmlLoader extends Xml.AbstractLoader {
        private final Reporter reporter;
        
        XmlLoader(Reporter reporter) {
            this.reporter = reporter;
        }
        
        @Override
        public Xml.Loader startChild(String name) {
            if (name.equalsIgnoreCase("settings"))
                return(new Xml.AbstractLoader() {
                    @Override
                    public Xml.Loader startChild(String name) {
                        // "master" is accepted as another name for the general group.
                        if (name.equalsIgnoreCase("general") ||
                                name.equalsIgnoreCase("master"))
                            return(general.getXmlLoader());
                        else if (name.equalsIgnoreCase("bigvalues"))
                            return(bigValue.getXmlLoader());
                        else if (address != null && 
                                name.equalsIgnoreCase("address"))
                            return(address.getXmlLoader());
                        else if (name.equalsIgnoreCase("slaveinterface"))
                            return(slaveInterface.getXmlLoader(reporter));
                        else if (masterInterface != null && 
                                name.equalsIgnoreCase("masterinterface"))
                            return(masterInterface.getXmlLoader(reporter));
                        else if (columnVisibleSettings != null && 
                                name.equalsIgnoreCase("columns"))
                            return(columnVisibleSettings.getXmlLoader());
                        else if (fileColumnVisibleSettings != null && 
                                name.equalsIgnoreCase("filecolumns"))
                            return(fileColumnVisibleSettings.getXmlLoader());
                        else if (deviceId != null && 
                                name.equalsIgnoreCase("deviceid"))
                            return(deviceId.getXmlLoader());
                        else if (logging != null && 
                                name.equalsIgnoreCase("logging"))
                            return(logging.getXmlLoader());
                        // Reached for unknown names and for groups this product lacks, such as
                        // address on a tester, so no loader is fetched from a null field.
                        return null;
                    }
                });
            else if (registers != null && name.equalsIgnoreCase("registers"))
                return(registers.getXmlLoader());
            else if (fileRegisters != null && name.equalsIgnoreCase("fileregisters"))
                return(fileRegisters.getXmlLoader());
            else if (name.equalsIgnoreCase("commands"))
                return(commands.getXmlLoader(isTester));
            // Also covers registers or fileregisters elements in a tester's file, since those
            // objects were never created; commands always get a loader, told whether this is a
            // tester.
            return null;
        }
    }
}
