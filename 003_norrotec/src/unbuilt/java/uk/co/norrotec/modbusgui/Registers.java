/*
 * Keeps a set of Modbus registers keyed by address and serves them in two ways: by address to the
 * Modbus layer through the ModbusModel overrides, and by position to a Swing combo box through
 * ComboModel and Selector. addRegister and deleteRegister change only the address map.
 * registersChanged must run afterwards to rebuild the address-ordered array and the index map,
 * refresh the selection and fire list and value events. The CSV and XML loaders call it once,
 * after their last register. The selected register lives in a shared Variable, and a listener
 * remembers its position so that a rebuild can reselect the register at that position.
 */
package uk.co.norrotec.modbusgui;

import java.awt.Component;
import java.awt.Dimension;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.ComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;
import javax.swing.SwingConstants;
import javax.swing.event.ListDataListener;

import uk.co.norrotec.event.Event;
import uk.co.norrotec.event.ListEventSource;
import uk.co.norrotec.event.ValueEvent;
import uk.co.norrotec.event.ValueEventSource;
import uk.co.norrotec.event.ValueListener;
import uk.co.norrotec.gui.WAbstractComponent;
import uk.co.norrotec.modbus.BigValueFlags;
import uk.co.norrotec.modbus.ModbusException;
import uk.co.norrotec.modbus.ModbusModel;
import uk.co.norrotec.util.Csv;
import uk.co.norrotec.util.SimpleVariable;
import uk.co.norrotec.util.ValueException;
import uk.co.norrotec.util.Variable;
import uk.co.norrotec.xml.Xml;

public class Registers extends ModbusModel implements Xml.Savable {

    /**
     * Sorted by address, so iterating its keys or values always yields ascending address order;
     * the registers array, getAddresses and getValueSizes all rely on that order.
     */
    private final TreeMap<Integer, Register> registerMap;

    // From register to its index in the registers array
    private final Map<Register, Integer> indexMap;

    // All registers in address order. Built from registerMap above by
    // registersChanged(), and used by ComboModel to provide the register
    // list it needs.
    private Register[] registers;
    /**
     * The shared selection; it is null at the start, during a rebuild, and whenever the map is
     * empty after one.
     */
    private final Variable<Register> selectedRegister;
    private final ComboModel comboModel;
    /**
     * Position of the most recent non-null selection, or -1 before any; it is kept across rebuilds
     * and clamped by ensureRegisterSelected.
     */
    private int lastSelectedIndex;
    private final ValueEventSource valueListeners;
    private final ListEventSource listListeners;

    /**
     * Adapts the register list to JComboBox: rows come from the registers array, the selected item
     * is read and written through selectedRegister, and its data listeners are the same
     * listListeners that addListListener uses.
     */
    private class ComboModel implements ComboBoxModel {
        private ComboModel() {
            selectedRegister.addValueListener(new ValueListener() {
                @Override
                public void valueChanged(ValueEvent ev) {
                    // Any selection change, whether from the combo or from code, notifies list
                    // listeners with both indices -1, so they re-read the selected item rather
                    // than any row.
                    listListeners.fireChanged(Registers.this, -1, -1);
                }
            });
        }

        @Override
        public Register getElementAt(int index) {
            return registers[index];
        }

        @Override
        public int getSize() {
            return registerMap.size();
        }

        @Override
        public void setSelectedItem(Object anItem) {
            selectedRegister.setValue((Register) anItem);
        }

        @Override
        public Object getSelectedItem() {
            return selectedRegister.getValue();
        }

        @Override
        public void addListDataListener(ListDataListener l) {
            listListeners.addListener(l);
        }

        @Override
        public void removeListDataListener(ListDataListener l) {
            listListeners.removeListener(l);
        }

    }

    public Registers(final AddressSettings addressSettings) {
        super(null);
        // The address map is taken from the settings now and again on every settings change.
        setAddressMap(addressSettings.getAddressMap());
        addressSettings.addValueListener(new ValueListener() {
            @Override
            public void valueChanged(ValueEvent ev) {
                setAddressMap(addressSettings.getAddressMap());
            }
        });
        registerMap = new TreeMap<Integer, Register>();
        indexMap = new IdentityHashMap<Register, Integer>();
        registers = new Register[0];
        selectedRegister = new SimpleVariable<Register>(null);
        // selectedRegister must already exist here, because ComboModel's constructor adds a
        // listener to it.
        comboModel = new ComboModel();
        valueListeners = new ValueEventSource();
        listListeners = new ListEventSource();
        lastSelectedIndex = -1;
        // Records the index of each non-null selection; the null set at the start of
        // registersChanged is skipped, so the previous position survives the rebuild.
        selectedRegister.addValueListener(new ValueListener() {
            @Override
            public void valueChanged(ValueEvent ev) {
                Register reg = selectedRegister.getValue();
                if (reg != null) {
                    lastSelectedIndex = getIndex(reg);
                }
            }
        });
    }

    /**
     * Throws ModbusException with code 2 when no register has that address; every address-based
     * ModbusModel method below goes through here, so they all fail the same way.
     */
    public Register getRegister(int address) throws ModbusException {
        Register register = registerMap.get(address);
        if (register == null) {
            throw new ModbusException(2);
        }
        return register;
    }

    /**
     * Positional lookup in the last rebuilt array; an index at or past its end gives null.
     */
    public Register getRegisterAt(int index) {
        return index >= registers.length ? null : registers[index];
    }

    /**
     * The map is an IdentityHashMap, so only the same Register object matches; a register not in
     * the last rebuild, such as one added since, gives -1.
     */
    public int getIndex(Register reg) {
        Integer index = indexMap.get(reg);
        return index == null ? -1 : index;
    }

    public int getSize() {
        return registerMap.size();
    }

    /**
     * Picks a register only when none is selected and the map is not empty, clamping the
     * remembered position into range: -1 becomes 0, and a remembered 5 with only 3 registers now
     * becomes 2.
     */
    private void ensureRegisterSelected() {
        int size = registerMap.size();
        if (selectedRegister.getValue() == null && size != 0) {
            if (lastSelectedIndex < 0) {
                lastSelectedIndex = 0;
            } else if (lastSelectedIndex >= size) {
                lastSelectedIndex = size - 1;
            }
            Register register = getRegisterAt(lastSelectedIndex);
            selectedRegister.setValue(register);
        }
    }

    /**
     * A register at an address already in the map replaces the old entry; it appears in the array,
     * the index map and the combo only after registersChanged.
     */
    public void addRegister(final Register reg) {
        Event.checkIsEventDispatchThread();
        int address = reg.getAddress();
        registerMap.put(address, reg);
        // Each value change of the register refreshes only its own row; until the next rebuild
        // getIndex gives -1 and no event is fired.
        reg.addValueListener(new ValueListener() {
            @Override
            public void valueChanged(ValueEvent ev) {
                int index = getIndex(reg);
                if (index >= 0) {
                    listListeners.fireChanged(Registers.this, index, index);
                }
            }
        });
    }

    /**
     * Removes whatever register is stored at that address; the array and the combo keep showing it
     * until registersChanged runs.
     */
    public void deleteRegister(Register reg) {
        Event.checkIsEventDispatchThread();
        registerMap.remove(reg.getAddress());
    }

    public void deleteAll() {
        Event.checkIsEventDispatchThread();
        registerMap.clear();
        registersChanged();
    }

    /**
     * Rebuilds in this order: clear the selection, copy the map into the array and the index map
     * in address order, tell list listeners the contents changed, reselect by remembered position,
     * then notify value listeners. Clearing first means no stale register stays selected while the
     * array is replaced.
     */
    public void registersChanged() {
        selectedRegister.setValue(null);
        registers = new Register[registerMap.size()];
        indexMap.clear();
        int i = 0;
        for (Register reg : registerMap.values()) {
            registers[i] = reg;
            indexMap.put(reg, i);
            i++;
        }
        listListeners.fireChanged(this, -1, 0);
        ensureRegisterSelected();
        valueListeners.fireValueChanged(this);
    }

    //
    // ModbusModel implementation
    //

    @Override
    public void setBigValueFlags(BigValueFlags flags) {
        super.setBigValueFlags(flags);
    }

    /**
     * Keys come out in ascending order, so addresses[i] and getValueSizes()[i] describe the same
     * register.
     */
    @Override
    public int[] getAddresses() {
        int[] addresses = new int[registerMap.size()];
        int i = 0;
        for (Integer address : registerMap.keySet()) {
            addresses[i++] = address;
        }
        return addresses;
    }

    @Override
    public int[] getValueSizes() {
        int[] sizes = new int[registerMap.size()];
        int i = 0;
        for (Register reg : registerMap.values()) {
            sizes[i++] = reg.getType().getSize();
        }
        return sizes;
    }

    @Override
    public int getValueSize(int address) throws ModbusException {
        Register reg = getRegister(address);
        return reg.getType().getSize();
    }

    @Override
    public boolean isFloat(int address) throws ModbusException {
        Register reg = getRegister(address);
        return reg.getType().isFloat();
    }

    @Override
    public void setValue(int address, long arg) throws ModbusException {
        Register reg = getRegister(address);
        reg.setValue(arg);
    }

    @Override
    public void setValue(int address, double arg) throws ModbusException {
        Register reg = getRegister(address);
        reg.setValue(arg);
    }

    @Override
    public long getLongValue(int address) throws ModbusException {
        Register reg = getRegister(address);
        return reg.getValue().getLongValue();
    }

    @Override
    public double getDoubleValue(int address) throws ModbusException {
        Register reg = getRegister(address);
        return reg.getValue().getDoubleValue();
    }

    @Override
    public boolean writable(int address) throws ModbusException {
        Register reg = getRegister(address);
        return reg.getWritable();
    }

    //
    // Event handlers
    //

    public void addValueListener(ValueListener valueListener) {
        valueListeners.addListener(valueListener);
    }

    public void removeValueListener(ValueListener valueListener) {
        valueListeners.removeListener(valueListener);
    }

    public void addListListener(ListDataListener dataListener) {
        listListeners.addListener(dataListener);
    }

    public void removeListListener(ListDataListener dataListener) {
        listListeners.removeListener(dataListener);
    }

    /**
     * Writes the header row, then one row per register in address order, in the shape csvLoad
     * reads back.
     */
    public void csvSave(BufferedWriter out) throws IOException {
        Register.csvSaveHeader(out);
        for (Register reg : registerMap.values()) {
            reg.csvSave(out);
        }
    }

    public void csvLoad(BufferedReader in) throws IOException, ValueException {
        String line;
        // Counts every physical line, blank and comment lines included, so error messages point at
        // the real line of the file.
        int lineno = 1;
        String[] header = null;

        try {
            while ((line = in.readLine()) != null) {
                line = line.trim();
                // Blank lines and lines starting with # are skipped anywhere, before or after the
                // header.
                if (line.equals("") || line.startsWith("#")) {
                    ++lineno;
                    continue;
                }
                try {
                    // The first remaining line is the header. csvCheckHeader must accept it, and
                    // column names must be unique ignoring case, so a header of Address,Name,NAME
                    // is rejected.
                    if (header == null) {
                        header = Csv.splitLine(line);
                        if (!Register.csvCheckHeader(header)) {
                            throw new ValueException("Address field missing");
                        }
                        for (int i = 0; i < header.length; ++i) {
                            for (int j = i + 1; j < header.length; ++j) {
                                if (header[i].equalsIgnoreCase(header[j])) {
                                    throw new ValueException(
                                            "Duplicate header '" + header[i]
                                                    + "'");
                                }
                            }
                        }
                    } else {
                        // Each later line becomes a register read through the header's column
                        // names; it goes into the map only and is indexed by the rebuild in the
                        // finally block.
                        addRegister(Register.csvLoad(header,
                                Csv.splitLine(line)));
                    }
                } catch (ValueException e) {
                    // Any ValueException from the header or a row is rethrown with the same help
                    // id and with the line number added to its message.
                    throw new ValueException(e.getHelpId(),
                            "Invalid CSV file format" + "\nLine " + lineno
                                    + ": " + e.getMessage());
                }
                ++lineno;
            }
        } finally {
            // The rebuild runs even when loading stops on an error, so registers read before the
            // bad line are still indexed and shown.
            registersChanged();
        }
    }

    //
    // Xml.Savable implementation
    //

    @Override
    public void save(Xml.Saver saver) throws IOException {
        // One register element per register, in address order.
        for (Register reg : registerMap.values()) {
            saver.saveValue("register", reg);
        }
    }

    /**
     * Accepts only register child elements and adds each parsed register to the map; cleanup then
     * rebuilds once for the whole load.
     */
    private class XmlLoader extends Xml.AbstractLoader {
        @Override
        public Xml.Loader startChild(String elementName) throws ValueException {
            if (!elementName.equals("register")) {
                throw new ValueException(elementName + ": Invalid element");
            }
            return Register.getXmlLoader(new Xml.Receiver<Register>() {
                @Override
                public void receive(Register reg) {
                    addRegister(reg);
                }
            });
        }

        @Override
        public void cleanup() {
            registersChanged();
        }
    }

    public Xml.Loader getXmlLoader() {
        return new XmlLoader();
    }

    //
    // The register selector component
    //

    public Variable<Register> getSelectedRegister() {
        return selectedRegister;
    }

    public Selector createSelector() {
        return new Selector();
    }

    /**
     * Address combo box bound to comboModel, so its selection is selectedRegister and its value
     * listeners are attached there directly.
     */
    public class Selector extends WAbstractComponent<String> {
        private JComboBox combo;

        private Selector() {
            combo = new JComboBox(comboModel);
            initialize(combo, "Address");
            Dimension size = combo.getPreferredSize();
            // Fixed preferred width of 100 pixels, with the combo's own preferred height.
            combo.setPreferredSize(new Dimension(100, size.height));
            // The default renderer is kept and wrapped below; when it is a JLabel, its text is
            // right-aligned.
            final ListCellRenderer renderer = combo.getRenderer();
            if (renderer instanceof JLabel) {
                ((JLabel) renderer).setHorizontalAlignment(SwingConstants.RIGHT);
            }
            combo.setRenderer(new ListCellRenderer() {
                @Override
                public Component getListCellRendererComponent(JList list,
                        Object value, int index, boolean isSelected,
                        boolean cellHasFocus) {
                    JComponent comp = (JComponent) renderer.getListCellRendererComponent(
                            list, value, index, isSelected, cellHasFocus);
                    // The combo box interprets "-1" as "current selection".
                    // Tooltips are disabled for index < 0.
                    String desc = null;
                    // A row with a real index gets the register's name as its tooltip; an empty
                    // name, like the -1 case, leaves desc null, which removes the tooltip.
                    if (index >= 0 && index < registers.length) {
                        String s = registers[index].getName();
                        if (!s.equals("")) {
                            desc = s;
                        }
                    }
                    comp.setToolTipText(desc);
                    return comp;
                }
            });
            setToolTipText("Address of register");
            setMnemonic('A');

        }

        @Override
        public void addValueListener(ValueListener listener) {
            selectedRegister.addValueListener(listener);
        }

        @Override
        public void removeValueListener(ValueListener listener) {
            selectedRegister.removeValueListener(listener);
        }

        @Override
        public void setValue(String value) {
            throw new UnsupportedOperationException();
        }

        @Override
        public String getValue() {
            // Text of the selected item as given by its toString.
            return combo.getSelectedItem().toString();
        }
    }

}
