/*
 * Builds the Swing editor for a Modbus function 23 command, which writes one block of holding
 * registers and reads another block in one request. Integer fields for the slave ID and the write
 * and read addresses and counts, plus type and radix selectors, drive two
 * CommandRegisterTableModel instances: writeModel holds the values to send, and readModel shows
 * the actual read data and, in tester mode, the expected values. Each field listener pushes
 * committed values into the models and re-fires the event through one shared ValueEventSource, so
 * outside listeners hear of every edit. setCommand loads a Command23 or defaults into the panel,
 * checkFields validates it, createCommand builds a new Command23 from the current state, and
 * haveValuesChanged compares the panel against a stored command.
 */
package uk.co.norrotec.modbusgui;

import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.KeyEvent;

import javax.swing.Action;
import javax.swing.BoxLayout;
import javax.swing.JPanel;

import uk.co.norrotec.event.Event;
import uk.co.norrotec.event.ValueEvent;
import uk.co.norrotec.event.ValueEventSource;
import uk.co.norrotec.event.ValueListener;
import uk.co.norrotec.gui.GridBagPanel;
import uk.co.norrotec.gui.MirrorField;
import uk.co.norrotec.gui.StatusBar;
import uk.co.norrotec.gui.WComponent;
import uk.co.norrotec.gui.WIntegerField;
import uk.co.norrotec.modbus.BigValueFlags;
import uk.co.norrotec.modbus.ModbusException;
import uk.co.norrotec.util.Numeric;
import uk.co.norrotec.util.Numeric.Type;

public class Command23Panel implements CommandPanel {
    /**
     * Used only to look up the help action.
     */
    private final Frontend frontend;
    private final Settings settings;
    /**
     * Shared source that re-fires every event from the fields, selectors, tables and the big-value
     * setting to listeners added through addValueListener.
     */
    private final ValueEventSource listeners;
    /**
     * When false, expected read data is never loaded, copied, compared or stored, and
     * createCommand uses the shorter Command23 constructor.
     */
    private final boolean isTester;
    private final boolean isEditor;
    private final StatusBar statusBar;
    private final GridBagPanel panel;
    private final CommandRegisterTableModel readModel;
    private final CommandRegisterTableModel writeModel;
    private final CommandValuePanel readPanel;
    private final CommandValuePanel writePanel;
    private final RadixSelector radixSelector;
    private final WComponent<Integer> readAddressField;
    private final WComponent<Integer> readCountField;
    private final WComponent<Integer> writeAddressField;
    private final WComponent<Integer> writeCountField;
    private final TypeSelector typeSelector;
    private final WComponent<Integer> slaveIdField;
    /**
     * Last result given to setActualResult, or null for none; createCommand copies it into each
     * command it builds.
     */
    private Command23.Result actualResult;
    /**
     * Enabled flags from the last setEnabled call, kept so the type listener can re-apply
     * setEnabled with the same states.
     */
    private boolean fieldsEnabled = true;
    private boolean expectedEnabled = true;

    /**
     * Command 23 Panel.
     */
    public Command23Panel(Frontend frontend, Settings settings,
            StatusBar statusBar, MirrorField mirror, boolean isTester, boolean isEditor) {
        // Checked before any Swing component is built, since all of them are created below.
        Event.checkIsEventDispatchThread();
        
        this.frontend = frontend;
        this.settings = settings;
        this.statusBar = statusBar;
        this.isTester = isTester;
        this.isEditor = isEditor;
        listeners = new ValueEventSource();
        
        actualResult = null;

        panel = new GridBagPanel();
        panel.addTitle("23 Read/Write Multiple Holding Registers", 3);
        GridBagPanel cmdPanel = new GridBagPanel();
        // This constraints object is reused and changed further down for the values column, so the
        // command fields span two grid columns and the tables go in column 2.
        GridBagConstraints gbc = panel.createConstraints(); 
        gbc.insets = new Insets(2, 0, 2, 5);
        gbc.gridwidth = 2;
        panel.add(cmdPanel, gbc);
        
        // The slave ID starts from the general settings and is limited to 0 to 255; the addresses
        // and counts allow 0 to 65535, and both counts start at 1.
        int slaveId = settings.getGeneral().getSlaveId().getValue();
        slaveIdField = new WIntegerField(statusBar, "Slave ID", 
                0, 255, slaveId);
        slaveIdField.setToolTipText("Slave identifier");
        slaveIdField.setWidthChars(4);
        slaveIdField.setMnemonic(KeyEvent.VK_I);
        slaveIdField.setMirror(mirror);
        cmdPanel.addComponent(slaveIdField);
        
        writeAddressField = new WIntegerField(statusBar, "Write Address", 
                0, 65535, 0);
        writeAddressField.setToolTipText("Address of first register to write to");
        writeAddressField.setWidthChars(10);
        writeAddressField.setMirror(mirror);
        cmdPanel.addComponent(writeAddressField);
        
        writeCountField = new WIntegerField(statusBar, "Write Count", 
                0, 65535, 1);
        writeCountField.setToolTipText("Number of values to write");
        writeCountField.setWidthChars(10);
        writeCountField.setMirror(mirror);
        cmdPanel.addComponent(writeCountField);
        
        readAddressField = new WIntegerField(statusBar, "Read Address", 
                0, 65535, 0);
        readAddressField.setToolTipText("Address of first register to read from");
        readAddressField.setWidthChars(10);
        readAddressField.setMirror(mirror);
        cmdPanel.addComponent(readAddressField);
        
        readCountField = new WIntegerField(statusBar, "Read Count", 
                0, 65535, 1);
        readCountField.setToolTipText("Number of values to read");
        readCountField.setWidthChars(10);
        readCountField.setMirror(mirror);
        cmdPanel.addComponent(readCountField);
        
        typeSelector = TypeSelector.create(true, true);
        cmdPanel.addComponent(typeSelector);
        radixSelector = new RadixSelector(true);
        // Starts at 10 so that the radix read into both models below matches what the selector
        // shows.
        radixSelector.setRadix(10);
        cmdPanel.addComponent(radixSelector);
        
        JPanel valuesPanel = new JPanel();
        gbc.gridx = 2;
        gbc.gridwidth = 1;
        gbc.insets = new Insets(2, 5, 2, 5);
        panel.add(valuesPanel, gbc);
        valuesPanel.setLayout(new BoxLayout(valuesPanel, BoxLayout.Y_AXIS));
        
        // Both models are seeded from the fields' initial values and the big-value flags in
        // settings, so the tables agree with the fields before any listener fires.
        readModel = new CommandRegisterTableModel(settings.getBigValue().getValue(),
                readAddressField.getValue(), typeSelector.getValue(),
                radixSelector.getValue(), readCountField.getValue(),
                isTester, isEditor, false);
        readPanel = new CommandValuePanel("Read Data", readModel, statusBar, mirror,
                5, isEditor);
        
        writeModel = new CommandRegisterTableModel(settings.getBigValue().getValue(), 
                writeAddressField.getValue(), typeSelector.getValue(),
                radixSelector.getValue(), writeCountField.getValue(),
                false, isEditor, true);
        writePanel = new CommandValuePanel("Write Data", writeModel, statusBar, mirror,
                5, isEditor);
        writePanel.setMnemonic(KeyEvent.VK_D);
        // Added before the read panel, so with the Y_AXIS box layout the write table sits above
        // the read table.
        valuesPanel.add(writePanel);
        valuesPanel.add(readPanel);
        
        // The slave ID and both tables need no model update here, because each table edits its own
        // model directly; their events are only passed on.
        ValueListener forwarder = new ValueListener() {
            @Override
            public void valueChanged(final ValueEvent event) {
                Event.checkIsEventDispatchThread();
                listeners.fireValueChanged(event);
            }
        };
        slaveIdField.addValueListener(forwarder);
        writePanel.addValueListener(forwarder);
        readPanel.addValueListener(forwarder);

        // Intermediate (changing) events are forwarded too, but the models only switch type on a
        // committed change, and both always get the same type.
        typeSelector.addValueListener(new ValueListener() {
            @Override
            public void valueChanged(final ValueEvent event) {
                if (!event.isChanging()) {
                    Type type = typeSelector.getValue();
                    readModel.setType(type);
                    writeModel.setType(type);
                    // Re-applies the radix rule for the new type, keeping the current enabled
                    // states.
                    setEnabled(fieldsEnabled, expectedEnabled);
                }
                listeners.fireValueChanged(event);
            }
        });

        // Both tables share one radix, so a committed change updates both models at once.
        radixSelector.addValueListener(new ValueListener() {
            @Override
            public void valueChanged(final ValueEvent event) {
                if (!event.isChanging()) {
                    int radix = radixSelector.getValue(); 
                    readModel.setRadix(radix);
                    writeModel.setRadix(radix);
                }
                listeners.fireValueChanged(event);
            }
        });

        // Addresses and counts each affect only their own model; for example a Write Count of 4
        // resizes writeModel to four values and leaves readModel unchanged.
        writeAddressField.addValueListener(new ValueListener() {
            @Override
            public void valueChanged(final ValueEvent event) {
                if (!event.isChanging()) {
                    writeModel.setAddress(writeAddressField.getValue());
                }
                listeners.fireValueChanged(event);
            }
        });

        writeCountField.addValueListener(new ValueListener() {
            @Override
            public void valueChanged(final ValueEvent event) {
                if (!event.isChanging()) {
                    writeModel.setSize(writeCountField.getValue());
                }
                listeners.fireValueChanged(event);
            }
        });

        readAddressField.addValueListener(new ValueListener() {
            @Override
            public void valueChanged(final ValueEvent event) {
                if (!event.isChanging()) {
                    readModel.setAddress(readAddressField.getValue());
                }
                listeners.fireValueChanged(event);
            }
        });

        readCountField.addValueListener(new ValueListener() {
            @Override
            public void valueChanged(final ValueEvent event) {
                if (!event.isChanging()) {
                    readModel.setSize(readCountField.getValue());
                }
                listeners.fireValueChanged(event);
            }
        });

        // Big-value flag changes made in the settings reach both models even though no field on
        // this panel edits them.
        settings.getBigValue().addValueListener(new ValueListener() {
            @Override
            public void valueChanged(final ValueEvent event) {
                if (!event.isChanging()) {
                    BigValueFlags flags = settings.getBigValue().getValue();
                    readModel.setBigValueFlags(flags);
                    writeModel.setBigValueFlags(flags);
                }
                listeners.fireValueChanged(event);
            }
        });
    }
    
    @Override
    public JPanel getPanel() {
        return panel;
    }

    @Override
    public String getTitle() {
        return "23 Read/Write Multiple Holding Registers";
    }

    @Override
    public String getTag() {
        return "cmd_23";
    }

    @Override
    public String getName() {
        return "23 Read/Write Registers";
    }

    @Override
    public Action getHelpAction() {
        return frontend.getHelpAction("command_define");
    }

    /**
     * All setup happens in the constructor.
     */
    @Override
    public void initialize() {
        // Do nothing
    }

    @Override
    public void setEnabled(boolean enableFields, boolean enableExpected) {
        // Stored before the type rule below runs, because that rule is also reached from the type
        // listener through this method.
        fieldsEnabled = enableFields;
        expectedEnabled = enableExpected;
        slaveIdField.setEnabled(enableFields);
        typeSelector.setEnabled(enableFields);
        Type type = typeSelector.getValue();
        // Float types and int1 both force radix 10 and lock the selector. Both models are set to
        // 10 directly here rather than left to the radix listener. For example, switching from
        // int16 at radix 16 to a float type leaves both tables showing base 10.
        if (type.isFloat()) {
            radixSelector.setEnabled(false);
            radixSelector.setRadix(10);
            readModel.setRadix(10);
            writeModel.setRadix(10);
        } else if (type == Type.int1) {
            radixSelector.setEnabled(false);
            radixSelector.setRadix(10);
            readModel.setRadix(10);
            writeModel.setRadix(10);
        } else {
            // Other types only follow enableFields and keep the current radix, so after leaving a
            // float type the radix stays 10 until the user changes it.
            radixSelector.setEnabled(enableFields);
        }
        writePanel.setEnabled(enableFields);
        readAddressField.setEnabled(enableFields);
        readCountField.setEnabled(enableFields);
        writeAddressField.setEnabled(enableFields);
        writeCountField.setEnabled(enableFields);
        readPanel.setEnabled(enableFields);
        // Any pending edit in the read table is dropped once the fields or the expected values are
        // disabled, so no half-typed value survives.
        if (!enableFields || !enableExpected) {
            readPanel.cancelEditing();
        }
        // Expected read values can only be used while enableExpected is true.
        readModel.enableExpected(enableExpected);
    }

    @Override
    public void highlightErrors(boolean highlight) {
        readPanel.highlightErrors(highlight);
    }

    @Override
    public boolean checkFields() {
        // Checks run in this order and stop at the first failure, so later fields are left
        // unchecked. The status bar is cleared only when every check passes.
        Event.checkIsEventDispatchThread();

        if (!slaveIdField.checkValue()) {
            return false;
        }
        if (!typeSelector.checkValue()) {
            return false;
        }
        if (!radixSelector.checkValue()) {
            return false;
        }
        // A false from stopEditing on either table fails the whole check, in the same way as an
        // invalid field.
        if (!writePanel.stopEditing()) {
            return false;
        }
        if (!readAddressField.checkValue()
                || !readCountField.checkValue()
                || !writeAddressField.checkValue()
                || !writeCountField.checkValue()) {
            return false;
        }
        if (!readPanel.stopEditing()) {
            return false;
        }
        statusBar.clear();
        return true;
    }

    @Override
    public void setSlaveId(int slaveId) {
        slaveIdField.setValue(slaveId);
    }
    
    @Override
    public void setCommand(Command cmd) {
        // Pending table edits are dropped first so that no half-typed cell is carried into the
        // loaded data.
        writePanel.cancelEditing();
        readPanel.cancelEditing();
        // A null command resets the panel to defaults: the slave ID from settings, addresses 0,
        // counts 1, type int16 and radix 10. Each model is set directly alongside its field.
        if (cmd == null) {
            int slaveId = settings.getGeneral().getSlaveId().getValue();
            slaveIdField.setValue(slaveId);
            readAddressField.setValue(0);
            readModel.setAddress(0);
            readCountField.setValue(1);
            writeAddressField.setValue(0);
            writeModel.setAddress(0);
            writeCountField.setValue(1);
            
            Type type = Type.int16;
            typeSelector.setValue(type);
            writeModel.setType(type);
            readModel.setType(type);

            radixSelector.setValue(10);
            writeModel.setRadix(10);
            readModel.setRadix(10);
            writeModel.setSize(writeCountField.getValue());
            writeModel.reset();
            readModel.setSize(readCountField.getValue());
            setActualResult(null);
            setExpectedResult(null);
        } else {
            // Any command that is not a Command23 fails this cast with a ClassCastException.
            Command23 cmd23 = (Command23) cmd;
            slaveIdField.setValue(cmd23.getSlaveId());
            readAddressField.setValue(cmd23.getReadAddress());
            readModel.setAddress(cmd23.getReadAddress());
            readCountField.setValue(cmd23.getReadCount());
            writeAddressField.setValue(cmd23.getWriteAddress());
            writeModel.setAddress(cmd23.getWriteAddress());
            // The write count is not stored on its own but taken from the length of the write
            // data; three values give a Write Count of 3.
            writeCountField.setValue(cmd23.getWriteData().length);

            Type type = cmd23.getType();
            typeSelector.setValue(type);
            writeModel.setType(type);
            readModel.setType(type);

            radixSelector.setValue(cmd23.getRadix());
            writeModel.setRadix(cmd23.getRadix());
            readModel.setRadix(cmd23.getRadix());
            // A clone is handed to the table, so edits in the table do not change the command's
            // own array.
            writeModel.setActualData(cmd23.getWriteData().clone());
            readModel.setSize(readCountField.getValue());
            // Results are applied last, after readModel has been given its address, type, radix
            // and size.
            setActualResult(cmd23.getActualResult());
            setExpectedResult(cmd23.getExpectedResult());
        }
    }

    @Override
    public void setActualResult(Command.Result res) {
        // A null result clears the read table. Otherwise the table shows the actual read data, and
        // any ModbusException the result carries is shown on the status bar.
        actualResult = (Command23.Result) res;
        if (res == null) {
            readModel.reset();
        } else {
            readModel.setActualData(actualResult.getActualReadData());
            ModbusException ex = actualResult.getException();
            if (ex != null) {
                statusBar.showException(ex);
            }
        }
    }

    /**
     * Does nothing outside tester mode; a null result clears the expected values.
     */
    private void setExpectedResult(Command.Result res) {
        if (!isTester) {
            return;
        }
        if (res == null) {
            readModel.resetExpected();
        } else {
            Command23.Result res23 = (Command23.Result) res;
            readModel.setExpectedData(res23.getExpectedReadData());
        }
    }
    
    @Override
    public void expectActual() {
        if (!isTester) {
            return;
        }
        // The pending edit is cancelled first so that it cannot overwrite the values just copied.
        // This copies the actual read data into the expected column.
        readPanel.cancelEditing();
        readModel.setExpectedData(readModel.getActualData());
    }
    
    @Override
    public Command23 createCommand(String name, String description, ModbusException ex) {
        Command23 c;
        // Only the tester form stores the exception and the expected read data, so ex is ignored
        // in the other branch. The write count is implied by the length of the write data, while
        // the read count is passed explicitly.
        if (isTester) {
            c = new Command23(
                    name,
                    description,
                    slaveIdField.getValue(),
                    readAddressField.getValue(),
                    readCountField.getValue(),
                    writeAddressField.getValue(),
                    writeModel.getActualData(),
                    typeSelector.getValue(),
                    radixSelector.getValue(),
                    ex,
                    readModel.getExpectedData());
        } else {
            c = new Command23(
                    name,
                    description,
                    slaveIdField.getValue(),
                    readAddressField.getValue(),
                    readCountField.getValue(),
                    writeAddressField.getValue(),
                    writeModel.getActualData(),
                    typeSelector.getValue(),
                    radixSelector.getValue());
        }
        // Attached in both branches, so the new command carries the panel's latest result, which
        // may be null.
        c.setActualResult(actualResult);
        return c;
    }

    @Override
    public boolean haveValuesChanged(Command cmd) {
        // Every comparison is made rather than stopping at the first difference, and any single
        // mismatch makes the result true.
        boolean changed = false;
        Command23 cmd23 = (Command23) cmd;
        if (slaveIdField.hasValueChanged(cmd23.getSlaveId())) {
            changed = true;
        }
        if (readAddressField.hasValueChanged(cmd23.getReadAddress())) {
            changed = true;
        }
        if (readCountField.hasValueChanged(cmd23.getReadCount())) {
            changed = true;
        }
        if (writeAddressField.hasValueChanged(cmd23.getWriteAddress())) {
            changed = true;
        }
        // As in setCommand, the count field is compared with the length of the stored write data.
        if (writeCountField.hasValueChanged(cmd23.getWriteData().length)) {
            changed = true;
        }
        if (typeSelector.hasValueChanged(cmd23.getType())) {
            changed = true;
        }
        if (radixSelector.hasValueChanged(cmd23.getRadix())) {
            changed = true;
        }
        if (writePanel.haveActualValuesChanged(cmd23.getWriteData())) {
            changed = true;
        }
        // Expected read data matters only in tester mode, so it is compared only then.
        if (isTester) {
            Command23.Result res = cmd23.getExpectedResult();
            if (readPanel.haveExpectedValuesChanged(
                    res.getExpectedReadData())) {
                changed = true;
            }
        }
        return changed;
    }

    @Override
    public void addValueListener(ValueListener listener) {
        // The listener receives every event forwarded by the panel's fields, tables and the
        // big-value setting.
        listeners.addListener(listener);
    }

    @Override
    public void removeValueListener(ValueListener listener) {
        listeners.removeListener(listener);
    }
}
