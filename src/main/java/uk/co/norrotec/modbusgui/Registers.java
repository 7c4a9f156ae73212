/*
 * Keeps the GUI's set of Modbus registers keyed by address and answers the model's per-address
 * queries (size, type, radix, value, writability) by looking each address up and delegating to its
 * Register. Registers are added or updated one at a time into a sorted map. The sorted array
 * behind index lookups, the list model and the combo box is rebuilt only by registersChanged,
 * which the CSV and XML loaders and deleteAll call when they finish. That call also notifies list
 * and value listeners, so code that adds or deletes registers directly must call it afterwards.
 * Registers are saved and loaded in ascending address order as CSV rows or XML "register"
 * elements.
 */
package uk.co.norrotec.modbusgui;

import java.awt.Component;
import java.awt.Dimension;
import java.io.BufferedWriter;
import java.io.IOException;
import java.util.Arrays;
import java.util.TreeMap;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;
import javax.swing.ListModel;
import javax.swing.SwingConstants;
import javax.swing.event.ListDataListener;

import uk.co.norrotec.event.Event;
import uk.co.norrotec.event.ListEventSource;
import uk.co.norrotec.event.ValueEvent;
import uk.co.norrotec.event.ValueEventSource;
import uk.co.norrotec.event.ValueListener;
import uk.co.norrotec.gui.ToolTips;
import uk.co.norrotec.gui.WAbstractComponent;
import uk.co.norrotec.io.Utf8Reader;
import uk.co.norrotec.modbus.AddressMap;
import uk.co.norrotec.modbus.BigValueFlags;
import uk.co.norrotec.modbus.ModbusException;
import uk.co.norrotec.modbus.ModbusModel;
import uk.co.norrotec.util.Csv;
import uk.co.norrotec.util.SelectionVariable;
import uk.co.norrotec.util.ValueException;
import uk.co.norrotec.xml.Xml;

/**
 * Implement register reading and writing for the GUI.
 * Registers can be saved and loaded as XML or CSV, and are kept
 * sorted by address.
 */
public class Registers extends ModbusModel implements RegisterSet, Xml.Savable, CsvSavable {
    
    /** Map addresses to Register instances. */
    private final TreeMap<Integer,Register> registerMap;
    
    /** Registers in order of addresses. Rebuilt by {@link #registersChanged}. */
    private Register[] registers; 
    
    /** List model used when Registers are displayed in lists. */
    private final RegisterModel registerModel;
    
    /** Indicates which {@link Register} instances are selected. */
    private final SelectionVariable<Register> selectedRegister;
    
    /** The currently selected file. */
    private final SelectionVariable<Integer> selectedFile;
    
    /**
     * Listeners told when the whole register set is rebuilt by registersChanged, not when a single
     * value changes.
     */
    private final ValueEventSource valueListeners;
    
    public Registers(BigValueFlags bigValueFlags, AddressMap addressMap) {
        super(bigValueFlags, addressMap);
        registerMap = new TreeMap<Integer,Register>();
        registers = new Register[0];
        registerModel = new RegisterModel();
        // The selection is built on the list model, so the combo box in Selector lists whatever
        // registers the model currently exposes.
        selectedRegister = new SelectionVariable<Register>(registerModel,true);
        selectedFile = new SelectionVariable<Integer>();
        valueListeners = new ValueEventSource();
    }
    
    /** Get Register for specified address.
     * @throws ModbusException if address not found
     */
    public Register getRegister(int address) throws ModbusException {
        // Looks in the map, not the array, so a register added since the last registersChanged is
        // already found here.
        Register result = registerMap.get(address);
        if (result == null)
            throw new ModbusException(2);
        return result;
    }
    
    /** Get Register at specified index in list of addresses.
     * @param index within the sorted list of addresses (0 - N-1).
     * @return null if the index is beyond the end of the list */
    public Register getRegisterAt(int index) {
        // Only indexes past the end yield null; a negative index goes straight to the array
        // access.
        return index >= registers.length ? null : registers[index];
    }
    
    /** Get index of specified register.
     * Uses binarySearch which requires that {@link #registers} is sorted by address.
     * @param reg to search for.
     * @return the index of the element, or a negative integer if it's not found.
     */
    public int getIndex(Register reg) {
        // A register added since the last registersChanged is not yet in the array, so it gets a
        // negative result here.
        return Arrays.binarySearch(registers, reg);
    }

    public int getSize() {
        // Counts the map, which can differ from the array length until registersChanged rebuilds
        // the array.
        return registerMap.size();
    }

    /** Add or update a Register.
     * If the address already exists then the existing values are simply changed
     * to match the specified register.
     */
    public void addRegister(final Register reg) {
        // Must run on the event dispatch thread, as the listener below fires list events.
        Event.checkIsEventDispatchThread();
        int address = reg.getAddress();
        Register existingRegister = registerMap.get(address);
        if (existingRegister != null) {
            // The existing instance is kept and updated in place, so listeners already attached to
            // it stay valid and the passed-in object is dropped.
            existingRegister.setValues(reg);
        }
        else {
            registerMap.put(address, reg);
            // Each new register refreshes its own list row when its value changes; the row index
            // is looked up at the time of the change because indexes shift when registers are
            // inserted.
            reg.addValueListener(new ValueListener() {
                public void valueChanged(ValueEvent valueEvent) {
                    int pos = Registers.this.getIndex(reg);
                    // Negative means the register is not in the current array yet, so there is no
                    // row to refresh.
                    if (pos >= 0)
                        registerModel.getListListeners().fireChanged(registerModel, pos, pos);
                }
            });
        }
    }
    
    /** Delete the specified register.
     */
    public void deleteRegister(Register reg) {
        Event.checkIsEventDispatchThread();
        // The array and list keep showing the register until registersChanged is called.
        registerMap.remove(reg.getAddress());
    }
    
    /** Delete all registers.
     */
    public void deleteAll() {
        Event.checkIsEventDispatchThread();
        registerMap.clear();
        registersChanged();
    }

    /** Check that the addresses are contiguous.
     * @param regArray the array of registers to check.
     * @return true if the array is empty, or if look-ahead addresses match the addresses found.
     */
    public boolean areContiguous(Register regArray[]) {
        // The first register's address seeds the expected address, and each register must sit
        // exactly there before the expectation moves past it by nextAddress over its value size; a
        // single register is always contiguous.
        if (regArray.length == 0)
            return true;
        BigValueFlags bigValueFlags = getBigValueFlags();
        int expectedAddress = regArray[0].getAddress();
        for (Register reg: regArray)
        {
            if (reg.getAddress() != expectedAddress)
                return false;
            expectedAddress = bigValueFlags.nextAddress(expectedAddress, reg.getValueSize());
        }
        return true;
    }
    
    public void checkRegisterSize(Register register, int count) throws ValueException {
        // Delegates to the address-based check in the model using this register's address.
        checkRegisterSize(register.getAddress(), count);
    }
    
    public void checkNewRegisters(int fileNumber, int startAddress, int registerCount, int port) throws ValueException {
        // Only file 0 is accepted; any other file number throws before the address checks run.
        if (fileNumber != 0)
            throw new IllegalArgumentException("Non-zero fileNum: " + fileNumber);
        checkNewRegisters(startAddress, registerCount, port);
    }
    
    public void csvCheck() throws ValueException  {
        checkModel();
    }
    
    public String csvName() {
        return "Registers";
    }
    
    public void registersChanged() {
        // Copies the map values in ascending address order, which keeps the array sorted for
        // getIndex.
        registers = new Register[registerMap.size()];
        int i = 0;
        for (Register reg: registerMap.values()) {
            registers[i] = reg;
            ++i;
        }
        // List listeners are told first so lists redraw, then value listeners learn the set was
        // rebuilt.
        registerModel.getListListeners().fireChanged(this, -1, 0);
        valueListeners.fireValueChanged(this);
    }
    
    public void setBigValueFlags(BigValueFlags bigValueFlags) {
        super.setBigValueFlags(bigValueFlags);
    }
  
    public int[] getAddresses() {
        // Addresses in ascending order, parallel by index with getValueSizes.
        int[] result = new int[registerMap.size()];
        int i = 0;
        for (Integer address: registerMap.keySet())
            result[i++] = address;
        return result;
    }
    
    public int[] getValueSizes() {
        int[] result = new int[registerMap.size()];
        int i = 0;
        for (Register reg: registerMap.values())
            result[i++] = reg.getType().getSize();
        return result;
    }
    
    public int getValueSize(int address) throws ModbusException {
        return getRegister(address).getType().getSize();
    }
    
    public boolean isFloat(int address) throws ModbusException {
        return getRegister(address).getType().isFloat();
    }
    
    public boolean isSigned(int address) throws ModbusException {
        return getRegister(address).getType().isSigned();
    }
    
    public int getRadix(int address) throws ModbusException {
        return getRegister(address).getRadix();
    }
   
    public void setValue(int address, long value) throws ModbusException {
        // Each per-address accessor throws ModbusException through getRegister when the address is
        // absent.
        getRegister(address).setValue(value);
    }

    public void setValue(int address, double value) throws ModbusException {
        getRegister(address).setValue(value);
    }

    public long getLongValue(int address) throws ModbusException {
        return getRegister(address).getValue().getLongValue();
    }

    public double getDoubleValue(int address) throws ModbusException {
        return getRegister(address).getValue().getDoubleValue();
    }

    public boolean writable(int address) throws ModbusException {
        return getRegister(address).isWritable();
    }

    public void addValueListener(ValueListener listener) {
        valueListeners.addListener(listener);
    }

    public void removeValueListener(ValueListener listener) {
        valueListeners.removeListener(listener);
    }

    public void addListListener(ListDataListener listener) {
        registerModel.getListListeners().addListener(listener);
    }
    
    public void csvSave(BufferedWriter writer) throws IOException {
        // Writes the header row first so csvLoad can read it back as the first data-bearing line.
        Register.csvSaveHeader(writer, false);
        for (Register reg: registerMap.values()) {
            reg.csvSave(writer);
        }
    }
    
    public void csvLoad(Utf8Reader reader) throws IOException, ValueException {
        String[] header = null;
        try {
            // Counts every physical line, blank and comment lines included, so error messages give
            // the real line number in the file.
            int i = 1;
            for (;;) {
                String line = reader.readLine();
                if (line == null)
                    break;
                line = line.trim();
                // Blank lines and lines starting with # are skipped; the first remaining line is
                // taken as the header and checked before any rows are read.
                if (!line.equals("") && !line.startsWith("#")) {
                    try {
                        if (header == null) {
                            header = Csv.splitLine(line);
                            Register.csvCheckHeader(header, false);
                        }
                        else {
                            // Each row is parsed against the header; a row with an existing
                            // address updates that register rather than adding a second one.
                            Register reg = Register.csvLoad(header, Csv.splitLine(line));
                            addRegister(reg);
                        }
                    }
                    catch (ValueException ex) {
                        // Keeps the help id of the original error but prefixes the message with
                        // the line number; I/O errors pass through unwrapped.
                        throw new ValueException(ex.getHelpId(), "Invalid CSV file format\n" + "Line " + i + ": " + ex.getMessage());
                    }
                }
                ++i;
            }
        }
        finally {
            // Runs even when a line fails, so registers read before the bad line stay in the map
            // and become visible.
            registersChanged();
        }
    }
    
    private class XmlLoader extends Xml.AbstractLoader {
        
        public Xml.Loader startChild(String qName) throws ValueException {
            // Only "register" children are accepted, compared without case; any other element
            // aborts the load.
            if (!qName.equalsIgnoreCase("register"))
                throw new ValueException(qName + ": Invalid element");
            return Register.getXmlLoader(0, new Xml.Receiver<Register>() {
                    @Override public void receive(Register register) {
                        addRegister(register);
                    }
                });
        }
        
        @Override public void cleanup() {
            // Rebuilds the sorted array once after all registers have been received.
            registersChanged();
        }
        
    }
    
    public Xml.Loader getXmlLoader() {
        return new XmlLoader();
    }

    public void save(Xml.Saver saver) throws IOException {
        for (Register reg: registerMap.values()) {
            // Each register is written as its own "register" element in address order, matching
            // what XmlLoader accepts.
            saver.saveValue("register", reg);
        }
    }
    
    public SelectionVariable<Register> getSelectedRegister() {
        return selectedRegister;
    }
    
    public SelectionVariable<Integer> getSelectedFile() {
        return selectedFile;
    }

    public Selector createSelector() {
        return new Selector();
    }

    /**
     * A combo box of the register addresses, on the selected register.
     */
    public class Selector extends WAbstractComponent<String> {
        private JComboBox combo;

        private Selector() {
            // The selection variable is used directly as the combo box model, so the combo box and
            // selectedRegister always show the same selection.
            combo = new JComboBox(selectedRegister);
            initialize(combo, "Address");
            Dimension size = combo.getPreferredSize();
            // Fixes the width at 100 pixels while keeping the look-and-feel's preferred height.
            combo.setPreferredSize(new Dimension(100, size.height));
            final ListCellRenderer renderer = combo.getRenderer();
            // The alignment is only set when the default renderer is a JLabel.
            if (renderer instanceof JLabel) {
                ((JLabel) renderer).setHorizontalAlignment(SwingConstants.RIGHT);
            }
            // Wraps the default renderer so each entry's tooltip is its register name.
            combo.setRenderer(new ListCellRenderer() {
                @Override
                public Component getListCellRendererComponent(JList list,
                        Object value, int index, boolean isSelected,
                        boolean cellHasFocus) {
                    JComponent comp = (JComponent) renderer.getListCellRendererComponent(
                            list, value, index, isSelected, cellHasFocus);
                    // The combo box interprets "-1" as "current selection", which has no tooltip.
                    comp.setToolTipText(registerModel.getToolTip(index));
                    return comp;
                }
            });
            setToolTipText("Address of register");
            setMnemonic('A');
        }

        @Override
        public void addValueListener(ValueListener listener) {
            // Listening to the component means listening to the shared register selection.
            selectedRegister.addValueListener(listener);
        }

        @Override
        public void removeValueListener(ValueListener listener) {
            selectedRegister.removeValueListener(listener);
        }

        @Override
        public void setValue(String value) {
            // The selection is changed through the combo box or selectedRegister, not by text.
            throw new UnsupportedOperationException();
        }

        @Override
        public String getValue() {
            // Requires a selection; with none, getSelectedItem returns null and toString cannot be
            // called.
            return combo.getSelectedItem().toString();
        }
    }
    
    /**
     * List view over the registers array, so it shows the registers as of the last
     * registersChanged.
     */
    private class RegisterModel implements ListModel, ToolTips {
        private final ListEventSource listListeners = new ListEventSource();

        public int getSize() {
            return registers.length;
        }

        public Register getElementAt(int index) {
            // Out-of-range indexes, including the -1 a combo box may pass, yield null instead of
            // an exception.
            if (index < 0 || index >= registers.length)
                return null;
            return registers[index];
        }

        public void addListDataListener(ListDataListener listener) {
            listListeners.addListener(listener);
        }

        public void removeListDataListener(ListDataListener listener) {
            listListeners.removeListener(listener);
        }

        public String getToolTip(int index) {
            if (index < 0 || index >= registers.length)
                return null;
            String result = registers[index].getName();
            // An empty name becomes null so that no empty tooltip is shown.
            return result.equals("") ? null : result;
        }

        ListEventSource getListListeners() {
            return listListeners;
        }
    }

}
