/*
 * A Swing panel for editing a custom Modbus command: slave ID, function code and a table of data
 * bytes to send, plus a table showing the bytes received. In tester mode it also shows a receive
 * count and an expected-data table, and the actual data is compared against the expected data.
 * Value listeners keep each count field and its byte table in step: a settled table edit updates
 * the count, and a settled count change resizes the tables. Changes from the editing fields and
 * the send and expected tables are re-fired to this panel's own listeners. setCommand loads the
 * controls from a CommandCustom or from defaults, and createCommand builds one back from them.
 */
package uk.co.norrotec.modbusgui;

import java.awt.BorderLayout;
import java.awt.EventQueue;
import java.awt.GridBagConstraints;
import java.awt.event.KeyEvent;

import javax.swing.Action;
import javax.swing.BoxLayout;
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
import uk.co.norrotec.util.Numeric;

public class CommandCustomPanel implements CommandPanel {
    private final Frontend frontend;

    private final Settings settings;

    /**
     * Listeners added through addValueListener; they receive the events forwarded from the slave
     * ID, function and count fields and from the send and expected tables.
     */
    private final ValueEventSource listeners;

    /**
     * Decides whether the receive count and expected table are laid out, whether expected results
     * are stored or shown, and which row argument the tables get.
     */
    private final boolean isTester;

    private final StatusBar statusBar;

    private final JPanel outerPanel;

    private final ByteTablePanel sendPanel;

    /**
     * Receives no listener of its own; in tester mode it is given the expected data through
     * setCompareData so the two can be compared.
     */
    private final ByteTablePanel actualReceivePanel;

    /**
     * Created in both modes so that setEnabled and the other methods can use it without a null
     * check, but it is added to the layout only in tester mode.
     */
    private final ByteTablePanel expectedReceivePanel;

    private final WComponent<Integer> functionField;

    private final WComponent<Integer> sendCountField;

    /**
     * Also created in both modes; its settled value sets the size of both receive tables.
     */
    private final WComponent<Integer> receiveCountField;

    private final WComponent<Integer> slaveIdField;

    /** Create a customizable command panel. */
    public CommandCustomPanel(final Frontend frontend,
                              final Settings settings,
                              final StatusBar statusBar,
                              final boolean isTester) {
        // The constructor builds and wires Swing components, so it must run on the event dispatch
        // thread.
        Event.checkIsEventDispatchThread();

        this.frontend = frontend;
        this.settings = settings;
        this.statusBar = statusBar;
        this.isTester = isTester;

        listeners = new ValueEventSource();

        outerPanel = new JPanel();
        outerPanel.setLayout(new BorderLayout());

        outerPanel.add(Gui.createDialogHeading("Custom Command", 16),
                       BorderLayout.NORTH);
        GridBagPanel panel = new GridBagPanel();
        outerPanel.add(panel, BorderLayout.CENTER);

        GridBagPanel panel1 = new GridBagPanel();
        GridBagConstraints constraints = panel.createConstraints();
        panel.add(panel1, constraints);

        // The initial slave ID comes from the general settings, which is also the default that
        // setCommand(null) restores.
        int slaveId = settings.getGeneral().getSlaveId().getValue();
        slaveIdField = new WIntegerField(statusBar, "Slave ID", 0, 255, slaveId);
        slaveIdField.setToolTipText("Slave identifier");
        slaveIdField.setWidthChars(4);
        slaveIdField.setMnemonic(KeyEvent.VK_I);
        panel1.addComponent(slaveIdField);

        functionField = new WIntegerField(statusBar, "Function", 0, 255, 1);
        functionField.setToolTipText("Modbus function code, in decimal");
        functionField.setWidthChars(4);
        functionField.setMnemonic(KeyEvent.VK_F);
        panel1.addComponent(functionField);

        // The send count is limited to 0 through 0xfffd, that is 65533 bytes.
        sendCountField = new WIntegerField(statusBar, "Send count", 0, 0xfffd, 0);
        sendCountField.setToolTipText("Number of data bytes to send");
        sendCountField.setWidthChars(6);
        sendCountField.setMnemonic(KeyEvent.VK_O);
        panel1.addComponent(sendCountField);

        receiveCountField = new WIntegerField(statusBar, "Receive count", 0, 0xfffd, 0);
        receiveCountField.setToolTipText("Expected number of data bytes");
        receiveCountField.setWidthChars(6);
        receiveCountField.setMnemonic(KeyEvent.VK_U);
        // The receive count only applies to expected data, so it is shown only to testers.
        if (isTester)
            panel1.addComponent(receiveCountField);

        JPanel panel2 = new JPanel();
        constraints.gridx = 1;
        panel.add(panel2, constraints);
        panel2.setLayout(new BoxLayout(panel2, BoxLayout.Y_AXIS));

        sendPanel = new ByteTablePanel("Send Data", 0, true, false, statusBar,
                                       isTester ? 4 : 5);
        panel2.add(sendPanel);

        // The expected table is laid out only in tester mode, and the actual table's title and row
        // argument depend on the mode.
        expectedReceivePanel = new ByteTablePanel("Expected Received Data",
                                                  0, true, true, statusBar, 4);
        if (isTester) {
            panel2.add(expectedReceivePanel);
            actualReceivePanel = new ByteTablePanel("Actual Received Data",
                                                    0, false, true, statusBar, 4);
        } else {
            actualReceivePanel = new ByteTablePanel("Received Data",
                                                    0, false, true, statusBar, 5);
        }
        panel2.add(actualReceivePanel);

        // The slave ID and function need no syncing with other controls, so one shared listener
        // just re-fires their events.
        ValueListener forwarder = new ValueListener() {
            @Override
            public void valueChanged(ValueEvent event) {
                Event.checkIsEventDispatchThread();
                listeners.fireValueChanged(event);
            }
        };
        slaveIdField.addValueListener(forwarder);
        functionField.addValueListener(forwarder);

        sendPanel.addValueListener(new ValueListener() {
            @Override
            public void valueChanged(ValueEvent event) {
                // Only a settled edit (not one still changing) updates the count; for example,
                // growing a 3-byte send table to 4 bytes sets the send count to 4.
                if (!event.isChanging())
                    sendCountField.setValue(sendPanel.getData().length);
                listeners.fireValueChanged(event);
            }
        });

        sendCountField.addValueListener(new ValueListener() {
            @Override
            public void valueChanged(ValueEvent event) {
                // A settled count resizes the send table; for example, a count of 2 on a 5-entry
                // table leaves 2 entries.
                if (!event.isChanging())
                    sendPanel.setSize(sendCountField.getValue());
                listeners.fireValueChanged(event);
            }
        });

        expectedReceivePanel.addValueListener(new ValueListener() {
            @Override
            public void valueChanged(ValueEvent event) {
                // A settled expected-data edit updates the receive count and refreshes the data
                // the actual table is compared with.
                if (!event.isChanging()) {
                    Numeric.Value[] expected = expectedReceivePanel.getData();
                    receiveCountField.setValue(expected.length);
                    actualReceivePanel.setCompareData(expected);
                }
                listeners.fireValueChanged(event);
            }
        });

        receiveCountField.addValueListener(new ValueListener() {
            @Override
            public void valueChanged(ValueEvent event) {
                // Both receive tables are resized together so that actual and expected entries
                // line up, and the compare data is taken again because resizing changes the
                // expected data.
                if (!event.isChanging()) {
                    int count = receiveCountField.getValue();
                    expectedReceivePanel.setSize(count);
                    actualReceivePanel.setSize(count);
                    Numeric.Value[] expected = expectedReceivePanel.getData();
                    actualReceivePanel.setCompareData(expected);
                }
                listeners.fireValueChanged(event);
            }
        });
    }

    /** Get the GUI of this command. */
    @Override
    public JPanel getPanel() {
        return outerPanel;
    }

    /** Get the name of this command. */
    @Override
    public String getTitle() {
        return "Custom Command";
    }

    /** Get a machine-readable string describing the command. */
    @Override
    public String getTag() {
        return "cmd_custom";
    }

    /** Get the human-readable name of this command. */
    @Override
    public String getName() {
        return "Custom Command";
    }

    /** Get the action for the help command. */
    @Override
    public Action getHelpAction() {
        return frontend.getHelpAction("commands#commands_basic");
    }

    /** Set up the text field actions. */
    @Override
    public void initialize() {
        // No additional actions
    }

    /**
     * Set this panel to be enabled or disabled.
     * @param on Whether to enable or disable this panel
     */
    @Override
    public void setEnabled(final boolean on) {
        // Every control is switched, including those not laid out in non-tester mode.
        slaveIdField.setEnabled(on);
        sendPanel.setEnabled(on);
        functionField.setEnabled(on);
        sendCountField.setEnabled(on);
        receiveCountField.setEnabled(on);
        actualReceivePanel.setEnabled(on);
        expectedReceivePanel.setEnabled(on);
    }

    /**
     * Allow the expected result of the command to be changed.
     * @param on Whether to enable it
     */
    @Override
    public void enableExpected(final boolean on) {
        // Only the expected-result controls change, and the other controls keep their state.
        receiveCountField.setEnabled(on);
        expectedReceivePanel.setEnabled(on);
    }

    /**
     * Ensures that invalid fields are highlighted in a distinctive style.
     * Does nothing in this panel.
     */
    @Override
    public void highlightErrors(final boolean enable) {
        // Not used.
    }

    /**
     * Check all of the fields in this panel for validity.
     * This should only be called from the event dispatch thread.
     * @return true if all fields validate; false if any field fails
     */
    @Override
    public boolean checkFields() {
        // The assert is checked only when assertions are enabled.
        assert EventQueue.isDispatchThread();

        if (!slaveIdField.checkValue())
            return false;
        // The tables are checked through stopEditing, so a cell still being edited is part of the
        // check. The actual-data table is never checked. The first failure ends the check.
        if (!sendPanel.stopEditing())
            return false;
        if (!functionField.checkValue())
            return false;
        if (!sendCountField.checkValue())
            return false;
        if (!receiveCountField.checkValue())
            return false;
        if (!expectedReceivePanel.stopEditing())
            return false;

        return true;
    }

    /**
     * Sets the slave id shown in this panel.
     */
    @Override
    public void setSlaveId(final int slaveId) {
        slaveIdField.setValue(slaveId);
    }


    /**
     * Show the attributes of a command.
     * @param command The command to display, or null to display an
     * empty new command.
     */
    @Override
    public void setCommand(final Command command) {
        // Null restores the constructor's defaults: the slave ID from settings, function 1 and no
        // send data.
        if (command == null) {
            int slaveId = settings.getGeneral().getSlaveId().getValue();
            slaveIdField.setValue(slaveId);
            functionField.setValue(1);
            sendCountField.setValue(0);
            sendPanel.setSize(0);
            sendPanel.reset();
            setExpectedResults(null);
            setActualResults(null);
        } else {
            // The cast assumes the command is a CommandCustom; any other type throws
            // ClassCastException.
            CommandCustom customCommand = (CommandCustom) command;
            slaveIdField.setValue(customCommand.getSlaveId());
            functionField.setValue(customCommand.getFunction());
            // The count is set before the data, and the data is a clone, so edits made in the
            // table do not change the command's own array.
            sendCountField.setValue(customCommand.getSendData().length);
            sendPanel.setData(customCommand.getSendData().clone());
            // Expected results are set before actual ones, so in tester mode the receive count is
            // already set when a null actual result sizes the actual table from it.
            setExpectedResults(customCommand.getExpectedResult());
            setActualResults(customCommand.getActualResult());
        }
    }

    /** Show the actual results of this command. */
    @Override
    public void setActualResults(final Command.Result result) {
        if (result == null) {
            // In tester mode a blank actual table is sized to the receive count so that it lines
            // up with the expected table.
            if (isTester)
                actualReceivePanel.setSize(receiveCountField.getValue());
            actualReceivePanel.reset();
        } else {
            CommandCustom.Result cResult = (CommandCustom.Result) result;
            Numeric.Value[] data = cResult.getReceiveData();
            actualReceivePanel.setData(data);
            // Any exception in the result is shown on the status bar, and the received data is
            // still displayed.
            ModbusException exception = result.getException();
            if (exception != null)
                statusBar.showException(exception);
        }
    }

    /** Show the expected results of this command. */
    private void setExpectedResults(final Command.Result result) {
        // Outside tester mode the expected controls are not laid out, so expected results are
        // ignored.
        if (!isTester)
            return;
        if (result == null) {
            // Clearing sets the expected table and count to zero and removes the actual table's
            // compare data.
            expectedReceivePanel.reset();
            receiveCountField.setValue(0);
            expectedReceivePanel.setSize(0);
            actualReceivePanel.setCompareData(null);
        } else {
            CommandCustom.Result cResult = (CommandCustom.Result) result;
            Numeric.Value[] data = cResult.getReceiveData();
            expectedReceivePanel.setData(data);
            // The receive count and compare data follow the loaded expected data, so the actual
            // table is compared against it.
            receiveCountField.setValue(data.length);
            actualReceivePanel.setCompareData(data);
        }
    }

    /**
     * Sets the expected result from the actual result, if this is a tester.
     * Has no effect otherwise.
     */
    @Override
    public void expectActual() {
        if (!isTester)
            return;
        // Copies the actual data into the expected data; for example, 3 received bytes give an
        // expected table of 3 bytes, a receive count of 3 and compare data equal to the actual
        // data.
        Numeric.Value[] data = actualReceivePanel.getData();
        expectedReceivePanel.setData(data);
        receiveCountField.setValue(data.length);
        actualReceivePanel.setCompareData(data);
    }

    /**
     * Creates a custom command with the values of this panel.
     * @param name the name of the command
     * @param exception Expected exception, if this is a tester
     */
    @Override
    public CommandCustom createCommand(final String name,
                                       final ModbusException exception) {
        // Only a tester command stores the expected exception and the expected data; in the other
        // branch the exception argument is not used.
        if (isTester) {
            return new CommandCustom(
                name,
                slaveIdField.getValue(),
                functionField.getValue(),
                sendPanel.getData(),
                exception,
                expectedReceivePanel.getData());
        } else {
            return new CommandCustom(
                name,
                slaveIdField.getValue(),
                functionField.getValue(),
                sendPanel.getData());
        }
    }

    /** Add a value change listener. */
    @Override
    public void addValueListener(final ValueListener vl) {
        // Added listeners receive the events re-fired from the panel's fields and tables.
        listeners.addListener(vl);
    }

    /** Remove a value change listener. */
    @Override
    public void removeValueListener(final ValueListener vl) {
        listeners.removeListener(vl);
    }
}
