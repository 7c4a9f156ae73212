package uk.co.norrotec.modbusgui;

import java.io.BufferedWriter;
import java.io.IOException;
import java.util.Arrays;
import java.util.TreeMap;

import javax.swing.ListModel;
import javax.swing.event.ListDataListener;

import uk.co.norrotec.event.Event;
import uk.co.norrotec.event.ListEventSource;
import uk.co.norrotec.event.ValueEvent;
import uk.co.norrotec.event.ValueEventSource;
import uk.co.norrotec.event.ValueListener;
import uk.co.norrotec.gui.ToolTips;
import uk.co.norrotec.io.Utf8Reader;
import uk.co.norrotec.modbus.BigValueFlags;
import uk.co.norrotec.modbus.ModbusException;
import uk.co.norrotec.modbus.ModbusFiles;
import uk.co.norrotec.modbus.ModbusRegisters;
import uk.co.norrotec.util.Csv;
import uk.co.norrotec.util.SelectionVariable;
import uk.co.norrotec.util.ValueException;
import uk.co.norrotec.xml.Xml;

/**
 * Maintain registers and files on this slave device
 */
public class FileRegisters implements ModbusFiles, RegisterSet, Xml.Savable,
        CsvSavable {
    /**
     * Implementation of ModbusRegisters for an individual file
     */
    private class ModbusFile implements ModbusRegisters {

        public ModbusFile() {
        }

        /**
         * get register at specified address
         *
         * @param address
         *            to read
         * @return Register for the address
         */
        public Register getRegister(int address) throws ModbusException {
            Register register = registerMap.get(address);
            if (register == null)
                throw new ModbusException(2);
            return register;
        }

        public Register[] getRegisters() {
            return registers;
        }

        public void addRegister(Register register) {
            registerMap.put(register.getAddress(), register);
        }

        public void deleteRegister(Register register) {
            registerMap.remove(register.getAddress());
        }

        public int size() {
            return registerMap.size();
        }

        /**
         * Signal that one or more registers have changed. This rebuilds the
         * register array.
         */
        public void changed() {
            // The array is a snapshot in address order taken from the map. Until this runs,
            // getRegisters, getRegisterAt and getIndex do not reflect registers added or deleted
            // since the last call.
            registers = new Register[registerMap.size()];
            int i = 0;
            for (Register r : registerMap.values()) {
                registers[i++] = r;
            }
        }

        private int getIndex(Register reg) {
            // Binary search needs the snapshot sorted in the same order as Register's natural
            // ordering; the snapshot is in address order. A missing register gives some negative
            // value, not necessarily -1.
            return Arrays.binarySearch(registers, reg);
        }

        public Register getRegisterAt(int index) {
            if (index < 0 || index >= registers.length)
                return null;
            return registers[index];
        }

        private TreeMap<Integer, Register> registerMap = new TreeMap<Integer, Register>();
        private Register[] registers = new Register[0];
    }

    /** Implementation of ListModel for files */
    private class FileModel implements ListModel {

        /**
         * Get number of files
         *
         * @return number of files defined
         */
        public int getSize() {
            // Size comes from the live map but elements come from the files snapshot, so the two
            // agree only after registersChanged.
            return fileMap.size();
        }

        /**
         * Get file number at specified index
         */
        public Integer getElementAt(int index) {
            if (index < 0 || index >= files.length)
                return null;
            return files[index];
        }

        public void addListDataListener(ListDataListener listener) {
            listListeners.addListener(listener);
        }

        public void removeListDataListener(ListDataListener listener) {
            listListeners.removeListener(listener);
        }

        ListEventSource getListListeners() {
            return listListeners;
        }

        private final ListEventSource listListeners = new ListEventSource();
    }

    /** Implementation of ListModel for registers */
    private class RegisterModel implements ListModel, ToolTips {

        /**
         * Get number of registers in current file, 0 if no file chosen
         */
        public int getSize() {
            Integer filenum = selectedFile.getValue();
            if (filenum == null)
                return 0;
            // The selected file number must be a key of fileMap, or this throws a
            // NullPointerException.
            return fileMap.get(filenum).size();
        }

        /**
         * Get register at specified index
         */
        public Register getElementAt(int index) {
            Integer filenum = selectedFile.getValue();
            if (filenum == null)
                return null;
            return fileMap.get(filenum).getRegisterAt(index);
        }

        /**
         * Get tool tip for register at given index
         */
        public String getToolTip(int index) {
            Register reg = getElementAt(index);
            if (reg == null)
                return null; // no tool tip

            String name = reg.getName();
            // An unnamed register gets no tool tip.
            if (!name.equals("")) {
                return name;
            }
            return null;
        }

        public void addListDataListener(ListDataListener listener) {
            listListeners.addListener(listener);
        }

        public void removeListDataListener(ListDataListener listener) {
            listListeners.removeListener(listener);
        }

        ListEventSource getListListeners() {
            return listListeners;
        }

        private final ListEventSource listListeners = new ListEventSource();
    }

    /** Construct FileRegisters object */
    public FileRegisters(BigValueFlags bigValueFlags) {
        this.bigValueFlags = bigValueFlags;
        this.fileMap = new TreeMap<Integer, ModbusFile>();
        fileModel = new FileModel();
        // fileModel must exist before the selection variable that takes it; the same holds for
        // registerModel at the next selection variable.
        selectedFile = new SelectionVariable<Integer>(fileModel, true);
        // Starts empty so getElementAt works before the first registersChanged.
        files = new int[0];
        registerModel = new RegisterModel();
        selectedRegister = new SelectionVariable<Register>(registerModel, true);
        valueListeners = new ValueEventSource();
    }

    /*
     * (non-Javadoc)
     *
     * @see uk.co.norrotec.modbusgui.RegisterSet#getBigValueFlags()
     */
    public BigValueFlags getBigValueFlags() {
        return bigValueFlags;
    }

    /**
     * Set bigValueFlags
     *
     * @param bigValueFlags
     *            the bigValueFlags to set
     */
    public void setBigValueFlags(BigValueFlags bigValueFlags) {
        this.bigValueFlags = bigValueFlags;
    }

    /**
     * Get individual file registers
     *
     * @param num
     *            - file number to retrieve
     * @return ModbusRegisters for specified file
     * @throws ModbusException
     *             if file does not exist
     */
    public ModbusRegisters getRegisters(int num) throws ModbusException {
        // Returns the live per-file object rather than a copy, so the caller sees later additions
        // and deletions; its register array only changes when registersChanged runs.
        ModbusFile f = fileMap.get(num);
        if (f == null)
            throw new ModbusException(2);
        return f;
    }

    /**
     * Get register with given index within the current file
     *
     * @param index
     *            - register index
     * @return register at given index or null if index is invalid
     */
    public Register getRegisterAt(int index) {
        Integer filenum = selectedFile.getValue();
        if (filenum == null)
            return null;
        return fileMap.get(filenum).getRegisterAt(index);
    }

    /**
     * Get index of specified register within the current file
     *
     * @param reg
     *            - register to look for
     * @return index - index of register, or -1 if not found
     */
    public int getIndex(Register reg) {
        Integer filenum = selectedFile.getValue();
        if (filenum == null)
            return -1;
        return fileMap.get(filenum).getIndex(reg);
    }

    /** Add a single register, replacing any with the same key */
    public void addRegister(final Register reg) {
        Event.checkIsEventDispatchThread();
        int filenum = reg.getFileNum();
        ModbusFile modbusFile = fileMap.get(filenum);
        // Files are created on demand for any file number the register carries.
        if (modbusFile == null) {
            modbusFile = new ModbusFile();
            fileMap.put(filenum, modbusFile);
        }
        try {
            // An existing register at this address keeps its identity and only takes the new
            // values. The passed object is then not stored and gets no listener.
            modbusFile.getRegister(reg.getAddress()).setValues(reg);
        } catch (ModbusException me) {
            // register not found - add a new one
            modbusFile.addRegister(reg);

            // The row index is looked up when the event fires, against the selected file's
            // snapshot. No list event is fired while the register is not in that snapshot.
            reg.addValueListener(new ValueListener() {
                public void valueChanged(ValueEvent e) {
                    int index = getIndex(reg);
                    if (index >= 0) {
                        registerModel.getListListeners().fireChanged(
                                registerModel, index, index);
                    }
                }
            });
        }
    }

    /** Delete a single register */
    public void deleteRegister(Register reg) {
        Event.checkIsEventDispatchThread();
        Integer num = selectedFile.getValue();

        if (num == null)
            return;

        ModbusFile modbusFile = fileMap.get(num);
        // Removes by address from the selected file, not from reg's own file. Neither this method
        // nor addRegister rebuilds the snapshots; the caller must call registersChanged
        // afterwards.
        modbusFile.deleteRegister(reg);

        // if the file is now empty, delete it
        if (modbusFile.size() == 0)
            fileMap.remove(num);
    }

    /** delete current file */
    public void deleteFile() {
        Event.checkIsEventDispatchThread();
        Integer num = selectedFile.getValue();

        if (num == null)
            return;

        fileMap.remove(num);
        // Rebuilds the file list and snapshots so the deleted file disappears from the display.
        registersChanged();
    }

    /**
     * Check the register list of each file.
     *
     * @throws ValueException
     *             if registers are not valid
     */
    public void checkRegisters(BigValueFlags bigValueFlags)
            throws ValueException {
        for (int num : fileMap.keySet()) {
            ModbusFile modbusFile = fileMap.get(num);
            // Only the snapshot arrays are checked, so registers added since the last
            // registersChanged are not included.
            bigValueFlags.checkRegisters(modbusFile.getRegisters());
        }
    }

    public void checkRegisters() throws ValueException {
        checkRegisters(bigValueFlags);
    }

    /**
     * Check that a register's block size is permitted for its new register size
     * within the current register set.
     *
     * @param reg
     *            Register to check
     * @param maxSize
     *            Maximum permitted size in registers
     */
    public void checkRegisterSize(Register reg, int maxSize)
            throws ValueException {
        int filenum = reg.getFileNum();
        // The register's file must already exist; there is no null check here.
        ModbusFile modbusFile = fileMap.get(filenum);

        bigValueFlags.checkRegisterSize(modbusFile.getRegisters(), reg, maxSize);
    }

    /** Check that new registers can be added to a file's existing registers */
    public void checkNewRegisters(int filenum, int start, int count, int maxSize)
            throws ValueException {
        // If filenum does not exist, there cannot yet be any overlap, so
        // deem the new registers to be valid
        ModbusFile modbusFile = fileMap.get(filenum);
        if (modbusFile == null)
            return;

        bigValueFlags.checkNewRegisters(modbusFile.getRegisters(), start, count,
                maxSize, 0xFFFF);
    }

    /** Validate registers for CSV */
    public void csvCheck() throws ValueException {
        checkRegisters();
    }

    /** Get CSV descriptive name */
    public String csvName() {
        return "File Registers";
    }

    /** Delete all file and register definitions from this slave. */
    public void deleteAllFiles() {
        Event.checkIsEventDispatchThread();
        fileMap.clear();
        registersChanged();
    }

    /**
     * Register list has been changed. Notify all listeners, including GUI
     * components
     */
    public void registersChanged() {
        // rebuild file number array
        files = new int[fileMap.size()];
        // The files array and the per-file snapshots must be rebuilt before any event fires, so
        // listeners read consistent data.
        int i = 0;
        for (int num : fileMap.keySet()) {
            files[i++] = num;
        }

        // register lists for each file have changed
        for (ModbusFile f : fileMap.values()) {
            f.changed();
        }

        // GUI list components need updating
        fileModel.getListListeners().fireChanged(this, -1, 0);
        registerModel.getListListeners().fireChanged(this, -1, 0);

        // value listeners need updating
        valueListeners.fireValueChanged(this);
    }

    /**
     * Add a ValueListener to get value change events for this object
     * 
     * @param listener
     *            will be notified of any value change
     */
    public void addValueListener(ValueListener listener) {
        valueListeners.addListener(listener);
    }

    /**
     * Remove a ValueListener
     *
     * @param listener
     *            to remove
     */
    public void removeValueListener(ValueListener listener) {
        valueListeners.removeListener(listener);
    }

    /**
     * Save to CSV file
     *
     * @param out
     *            - Output file writer
     */
    public void csvSave(BufferedWriter out) throws IOException {
        Register.csvSaveHeader(out, true);
        for (ModbusFile f : fileMap.values()) {
            // Registers are written in file number order, then address order, as held in the
            // snapshots.
            for (Register reg : f.getRegisters()) {
                reg.csvSave(out);
            }
        }
    }

    /**
     * Load from CSV file
     *
     * @param in
     *            - Input file reader
     */
    public void csvLoad(Utf8Reader in) throws IOException, ValueException {
        // Counts every physical line, including blank and comment lines, so error messages match
        // the file.
        int lineNum = 1; // file line number for error messages
        String[] schema = null;
        String line;

        try {
            while ((line = in.readLine()) != null) {
                line = line.trim();
                // Lines are trimmed first, so indented '#' lines also count as comments.
                if (line.equals("") || line.startsWith("#")) {
                    lineNum++;
                    continue;
                }
                try {
                    // The first line that is not blank or a comment is taken as the header. A file
                    // with no such line adds nothing and raises no error.
                    if (schema == null) {
                        schema = Csv.splitLine(line);
                        Register.csvCheckHeader(schema, true);
                    } else {
                        String[] fields = Csv.splitLine(line);
                        Register reg = Register.csvLoad(schema, fields);
                        // Loaded registers merge into the existing set, replacing values at
                        // matching addresses.
                        addRegister(reg);
                    }
                } catch (ValueException ve) {
                    // The help id is kept and the line number is added to the message.
                    throw new ValueException(ve.getHelpId(), "Invalid CSV file format\nLine "
                            + lineNum + ": " + ve.getMessage());
                }
                lineNum++;
            }
        } finally {
            // Runs even after a failed line, so registers loaded before the error are published.
            registersChanged();
        }
    }

    /**
     * Save to XML file
     *
     * @param out
     *            - output
     */
    public void save(Xml.Saver out) throws IOException {
        // Each file's filenum is written before its registers, because the loader rejects a
        // register that comes before its filenum.
        for (int num : fileMap.keySet()) {
            out.startTag("file");
            ModbusFile f = fileMap.get(num);
            out.saveValue("filenum", num);
            for (Register reg : f.getRegisters()) {
                out.saveValue("register", reg);
            }
            out.endTag("file");
        }
    }

    public Xml.Loader getXmlLoader() {
        return new XmlLoader();
    }

    /**
     * Loader for file registers on slave
     */
    private class XmlLoader extends Xml.AbstractLoader {

        public Xml.Loader startChild(String tag) throws ValueException {
            if (tag.equalsIgnoreCase("file")) {
                // in case filenum tag is missing or out of sequence
                return new Xml.AbstractLoader() {

                    // The value -1 means no filenum seen yet; accepted values are 1 to 65535, so
                    // any value below 1 means unset.
                    int fileNum = -1;

                    public Xml.Loader startChild(String tag)
                            throws ValueException {
                        if (tag.equalsIgnoreCase("filenum")) {
                            return new Xml.IntegerLoader(1, 65535, 10,
                                    new Xml.Receiver<Integer>() {
                                        public void receive(Integer value) {
                                            fileNum = value;
                                        }
                                    });
                        }
                        else if (tag.equalsIgnoreCase("register")) {
                            // The filenum element must come before any register element of the
                            // same file.
                            if (fileNum < 1)
                                throw new ValueException("filenum missing");
                            return Register.getXmlLoader(fileNum,
                                    new Xml.Receiver<Register>() {
                                        public void receive(Register reg) {
                                            addRegister(reg);
                                        }
                                    });
                        }

                        // Unrecognised child tags are returned null and left to the Xml framework.
                        return null;
                    }

                    public void end(String value) throws ValueException {
                        // A file element may contain only child elements, with no text of its own.
                        if (!value.equals(""))
                            throw new ValueException("Value not allowed");
                    }
                };
            }
            return null;
        }

        public void cleanup() {
            // Registers were added without rebuilding the snapshots, so this publishes the whole
            // load at once.
            registersChanged();
        }
    }

    /** Get the selected file variable */
    public SelectionVariable<Integer> getSelectedFile() {
        return selectedFile;
    }

    /** Get the selected register variable */
    public SelectionVariable<Register> getSelectedRegister() {
        return selectedRegister;
    }

    /**
     * Listen for changes to the displayed list of registers
     */
    public void addListListener(ListDataListener listener) {
        registerModel.getListListeners().addListener(listener);
    }

    private BigValueFlags bigValueFlags;
    private final TreeMap<Integer, ModbusFile> fileMap;
    private final FileModel fileModel;
    private final SelectionVariable<Integer> selectedFile;
    private int[] files;
    private final RegisterModel registerModel;
    private final SelectionVariable<Register> selectedRegister;
    private final ValueEventSource valueListeners;
}
