/*
 * Builds a form for Write Multiple Coils: slave ID, start address and count fields beside a table
 * of coil values held in a CommandDiscreteTableModel. Finished edits to the address and count move
 * and resize the table model, and every change from the fields or table is re-fired to the panel's
 * listeners. setCommand loads a Command15 into the fields and model, and createCommand builds a
 * new Command15 from the slave ID, address and model data. No expected values are shown, so the
 * highlight and expected-value methods do nothing.
 */
package uk.co.norrotec.modbusgui;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.event.KeyEvent;

import javax.swing.Action;
import javax.swing.JLabel;
import javax.swing.JPanel;

import uk.co.norrotec.event.Event;
import uk.co.norrotec.event.ValueEvent;
import uk.co.norrotec.event.ValueEventSource;
import uk.co.norrotec.event.ValueListener;
import uk.co.norrotec.gui.GridBagPanel;
import uk.co.norrotec.gui.Gui;
import uk.co.norrotec.gui.StatusBar;
import uk.co.norrotec.gui.WComponent;
import uk.co.norrotec.gui.WIntegerField;
import uk.co.norrotec.modbus.ModbusException;

/**
 * Panel for editing an 0x0F (15) Write Multiple Coils PDU.
 */
public class Command15Panel implements CommandPanel {

    private final Frontend frontend;

    private final Settings settings;

    private final ValueEventSource listeners;

    private final boolean isTester;

    private final StatusBar statusBar;

    private final JPanel outerPanel;

    /**
     * Its base and size follow the address and count fields, and it holds the coil values that
     * createCommand sends.
     */
    private final CommandDiscreteTableModel model;

    private final CommandValuePanel valuePanel;

    private final WComponent<Integer> addressField;

    private final WComponent<Integer> countField;

    private final WComponent<Integer> slaveIdField;

    public Command15Panel(Frontend frontend, Settings settings, StatusBar statusBar, boolean isTester) {
        Event.checkIsEventDispatchThread();

        this.frontend = frontend;
        this.settings = settings;
        this.statusBar = statusBar;
        this.isTester = isTester;
        listeners = new ValueEventSource();

        outerPanel = new JPanel();
        outerPanel.setLayout(new BorderLayout());
        JLabel label = Gui.createDialogHeading(getTitle(), 16);
        outerPanel.add(label, BorderLayout.NORTH);

        GridBagPanel panel = new GridBagPanel();
        outerPanel.add(panel, BorderLayout.CENTER);

        GridBagPanel fieldsPanel = new GridBagPanel();
        GridBagConstraints c = panel.createConstraints();
        panel.add(fieldsPanel, c);

        int slaveId = settings.getGeneral().getSlaveId().getValue();
        // This field accepts 0 to 255, so the settings value is used as it stands.
        slaveIdField = new WIntegerField(statusBar, "Slave ID", 0, 255, slaveId);
        slaveIdField.setToolTipText("Slave identifier");
        slaveIdField.setWidthChars(4);
        slaveIdField.setMnemonic(KeyEvent.VK_I);
        fieldsPanel.addComponent(slaveIdField);

        addressField = new WIntegerField(statusBar, "Address", 0, 65535, 0);
        addressField.setToolTipText("Address of first coil");
        addressField.setWidthChars(8);
        addressField.setMnemonic(KeyEvent.VK_A);
        fieldsPanel.addComponent(addressField);

        // At least one coil; the count defaults to 1.
        countField = new WIntegerField(statusBar, "Count", 1, 65535, 1);
        countField.setToolTipText("Number of coils");
        countField.setWidthChars(8);
        countField.setMnemonic(KeyEvent.VK_O);
        fieldsPanel.addComponent(countField);

        // Starts from the fields' initial values: base 0 and one coil.
        model = new CommandDiscreteTableModel(addressField.getValue(), countField.getValue(), false, true);
        valuePanel = new CommandValuePanel("Values", model, statusBar, 10);
        valuePanel.setMnemonic(KeyEvent.VK_V);
        // The value table goes in column 1, to the right of the fields panel.
        c.gridx = 1;
        panel.add(valuePanel, c);

        final ValueListener valueListener = new ValueListener() {
            @Override
            public void valueChanged(ValueEvent ev) {
                Event.checkIsEventDispatchThread();
                listeners.fireValueChanged(ev);
            }
        };

        slaveIdField.addValueListener(valueListener);
        valuePanel.addValueListener(valueListener);
        // The model is rebased only on a finished edit (not isChanging), so partly typed numbers
        // do not disturb the table. The event is forwarded either way.
        addressField.addValueListener(new ValueListener() {
            @Override
            public void valueChanged(final ValueEvent ev) {
                if (!ev.isChanging()) {
                    model.setBase(addressField.getValue());
                }
                listeners.fireValueChanged(ev);
            }
        });
        // Resizes the table only once the count edit is finished; for example, typing 16 does not
        // first resize the table to 1 row.
        countField.addValueListener(new ValueListener() {
            @Override
            public void valueChanged(final ValueEvent ev) {
                if (!ev.isChanging()) {
                    model.setSize(countField.getValue());
                }
                listeners.fireValueChanged(ev);
            }
        });
    }

    @Override
    public JPanel getPanel() {
        return outerPanel;
    }

    @Override
    public String getTitle() {
        return Command15.typeName;
    }

    @Override
    public String getTag() {
        return Command15.tag;
    }

    @Override
    public String getName() {
        return "15 Write Coils";
    }

    @Override
    public Action getHelpAction() {
        return frontend.getHelpAction("commands#commands_basic");
    }

    @Override
    public void initialize() {
        // Nothing to do
    }

    @Override
    public void setEnabled(boolean enabled) {
        slaveIdField.setEnabled(enabled);
        countField.setEnabled(enabled);
        addressField.setEnabled(enabled);
        valuePanel.setEnabled(enabled);
    }

    @Override
    public void enableExpected(boolean enabled) {
        // Nothing to do
    }

    @Override
    public void highlightErrors(boolean enabled) {
        // Nothing to do
    }

    @Override
    public boolean checkFields() {
        Event.checkIsEventDispatchThread();
        // Clears any earlier message so that only a fresh failure is shown.
        statusBar.clear();

        if (!slaveIdField.checkValue()) {
            return false;
        }
        if (!countField.checkValue()) {
            return false;
        }
        if (!addressField.checkValue()) {
            return false;
        }
        // Commits any cell still being edited in the table, and fails if that value cannot be
        // accepted.
        if (!valuePanel.stopEditing()) {
            return false;
        }

        return true;
    }

    @Override
    public void setSlaveId(int slaveId) {
        slaveIdField.setValue(slaveId);
    }

    @Override
    public void setCommand(Command command) {
        // Drops any unfinished cell edit so it cannot leak into the values being loaded.
        valuePanel.cancelEditing();
        // No command means the defaults: the settings slave ID, address 0 and a single coil.
        if (command == null) {
            int slaveId = settings.getGeneral().getSlaveId().getValue();
            slaveIdField.setValue(slaveId);
            addressField.setValue(0);
            countField.setValue(1);
            model.setBase(0);
            model.setSize(countField.getValue());
            model.reset();
        }
        else {
            Command15 cmd = (Command15) command;
            slaveIdField.setValue(cmd.getSlaveId());
            addressField.setValue(cmd.getAddress());
            // The count is taken from the data length so the field matches the number of values;
            // for example, 16 values set the count to 16.
            countField.setValue(cmd.getData().length);
            model.setBase(cmd.getAddress());
            model.setActualData(cmd.getData().clone());
        }
    }

    /**
     * There are no result fields to fill, so only an exception, if any, is reported to the status
     * bar.
     */
    @Override
    public void setActualResults(Command.Result actualResult) {
        if (actualResult != null) {
            ModbusException exception = actualResult.getException();
            if (exception != null) {
                statusBar.showException(exception);
            }
        }
    }

    @Override
    public void expectActual() {
        // Nothing to do
    }

    @Override
    public Command15 createCommand(String name, ModbusException expectedException) {
        // In tester mode the expected exception is stored with the command; otherwise it is
        // ignored.
        if (isTester) {
            return new Command15(name, slaveIdField.getValue(), addressField.getValue(), model.getActualData(),
                    expectedException);
        }
        return new Command15(name, slaveIdField.getValue(), addressField.getValue(), model.getActualData());
    }

    @Override
    public void addValueListener(ValueListener listener) {
        listeners.addListener(listener);
    }

    @Override
    public void removeValueListener(ValueListener listener) {
        listeners.removeListener(listener);
    }

}
