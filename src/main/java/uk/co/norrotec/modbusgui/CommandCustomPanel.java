/*
 * Builds the Swing form for a custom Modbus command: slave ID, function code, send byte count with
 * a table of send bytes, and a table of received bytes. In tester mode it also shows a receive
 * count and an expected-data table beside the actual one. Listeners keep each count field and its
 * byte table in step once an edit finishes, and pass every input change on to this panel's own
 * listeners. setCommand loads a command into the inputs, createCommand builds one from them, and
 * haveValuesChanged compares the two.
 */
package uk.co.norrotec.modbusgui;

import java.awt.EventQueue;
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
import uk.co.norrotec.modbus.ModbusException;
import uk.co.norrotec.util.Numeric;

/**
 * Input panel for a custom command.
 */
public class CommandCustomPanel implements CommandPanel {

    private final Frontend frontend;
    private final Settings settings;
    private final ValueEventSource listeners;
    /**
     * When false, the receive count field and the expected-data table are still built and wired,
     * but never added to the layout, and setExpectedResult and expectActual return at once.
     */
    private final boolean isTester;
    /**
     * Passed unchanged to every byte table this panel creates.
     */
    private final boolean isEditor;

    private final StatusBar statusBar; // to display user prompts

    private final GridBagPanel panel;
    private final ByteTablePanel sendPanel;
    private final ByteTablePanel actualReceivePanel;
    private final ByteTablePanel expectedReceivePanel;

    private final WComponent<Integer> functionField;
    private final WComponent<Integer> sendCountField;
    private final WComponent<Integer> receiveCountField;
    private final WComponent<Integer> slaveIdField;

    /**
     * The result last given to setActualResult, or null if there is none; createCommand attaches
     * it to each command it builds.
     */
    private CommandCustom.Result actualResult;

    public CommandCustomPanel(Frontend frontend, Settings settings,
            StatusBar statusBar, MirrorField slaveIdMirror,
            boolean isTester, boolean isEditor) {
        // Construction must happen on the event dispatch thread, like the listener callbacks
        // below.
        Event.checkIsEventDispatchThread();
        this.frontend = frontend;
        this.settings = settings;
        this.statusBar = statusBar;
	this.isTester = isTester;
	this.isEditor = isEditor;
        listeners = new ValueEventSource();
        actualResult = null;

        panel = new GridBagPanel();
        panel.addTitle("Custom Command", 3);

        GridBagPanel topPanel = new GridBagPanel();
        GridBagConstraints c = panel.createConstraints();
        c.insets = new Insets(2, 0, 2, 5);
        c.gridwidth = 2;
        panel.add(topPanel, c);

        // The starting slave ID comes from the general settings; setCommand(null) reads the same
        // setting again to reset the field.
        int slaveId = settings.getGeneral().getSlaveId().getValue();
        slaveIdField = new WIntegerField(statusBar, "Slave ID", 0, 255,
                slaveId);
        slaveIdField.setToolTipText("Slave identifier");
        slaveIdField.setWidthChars(4);
        slaveIdField.setMnemonic(KeyEvent.VK_I);
        slaveIdField.setMirror(slaveIdMirror);
        topPanel.addComponent(slaveIdField);

        functionField = new WIntegerField(statusBar, "Function", 0, 255, 1);
        functionField.setToolTipText(
                "Modbus function code, in decimal");
        functionField.setWidthChars(4);
        functionField.setMnemonic(KeyEvent.VK_F);
        functionField.setMirror(slaveIdMirror);
        topPanel.addComponent(functionField);

        sendCountField = new WIntegerField(statusBar, "Send count", 0,
                65533, 0);
        sendCountField.setToolTipText("Number of data bytes to send");
        sendCountField.setWidthChars(6);
        sendCountField.setMnemonic(KeyEvent.VK_O);
        sendCountField.setMirror(slaveIdMirror);
        topPanel.addComponent(sendCountField);

        receiveCountField = new WIntegerField(statusBar, "Receive count", 0,
                65533, 0);
        receiveCountField.setToolTipText("Expected number of data bytes");
        receiveCountField.setWidthChars(6);
        receiveCountField.setMnemonic(KeyEvent.VK_U);
        receiveCountField.setMirror(slaveIdMirror);
	// Only added to the layout in tester mode, though its listener below is registered in both
	// modes.
	if (isTester) {
	    topPanel.addComponent(receiveCountField);
	}

        // Second column
        JPanel column2Panel = new JPanel();
        c.gridx = 2;
        c.gridwidth = 1;
        c.insets = new Insets(2, 5, 2, 5);
        panel.add(column2Panel, c);
        column2Panel.setLayout(new BoxLayout(
                column2Panel, BoxLayout.Y_AXIS));

        // The last argument is 4 when three tables share the second column (tester mode) and 5
        // when only the send and received tables appear, matching the received table built below.
        sendPanel = new ByteTablePanel("Send Data", 0, isEditor, true, false,
                statusBar, isTester ? 4 : 5);
        column2Panel.add(sendPanel);

        expectedReceivePanel = new ByteTablePanel("Expected Received Data",
                0, isEditor, true, true, statusBar, 4);
	if (isTester) {
	    column2Panel.add(expectedReceivePanel);
	    actualReceivePanel = new ByteTablePanel("Actual Received Data",
		    0, isEditor, false, true, statusBar, 4);
	} else {
	    actualReceivePanel = new ByteTablePanel("Received Data",
		    0, isEditor, false, true, statusBar, 5);
	}
	column2Panel.add(actualReceivePanel);

        // Slave ID and function changes need no syncing with other inputs, so one shared listener
        // just passes them on.
        ValueListener listener = new ValueListener() {
            @Override
            public void valueChanged(ValueEvent e) {
                Event.checkIsEventDispatchThread();
                listeners.fireValueChanged(e);
            }
        };
        slaveIdField.addValueListener(listener);
        functionField.addValueListener(listener);

        sendPanel.addValueListener(new ValueListener() {
            public void valueChanged(ValueEvent e) {
                // Don't update the other fields while the value
                // is changing
                if (!e.isChanging()) {
                    // The count follows the table: a send table edited to 6 bytes sets the send
                    // count to 6.
                    sendCountField.setValue(sendPanel.getData().length);
                }
                listeners.fireValueChanged(e);
            }
        });

        sendCountField.addValueListener(new ValueListener() {
            public void valueChanged(ValueEvent e) {
                // Don't update the other fields while the value
                // is changing
                if (!e.isChanging()) {
                    // The table follows the count: entering 3 resizes the send table to 3 bytes.
                    sendPanel.setSize(sendCountField.getValue());
                }
                listeners.fireValueChanged(e);
            }
        });

        expectedReceivePanel.addValueListener(new ValueListener() {
            public void valueChanged(ValueEvent e) {
                // Don't update the other fields while the value
                // is changing
                if (!e.isChanging()) {
		    // The expected bytes both set the receive count and become the baseline the actual
		    // table is compared against.
		    Numeric.Value[] data = expectedReceivePanel.getData();
                    receiveCountField.setValue(data.length);
                    actualReceivePanel.setCompareData(data);
                }
                listeners.fireValueChanged(e);
            }
        });

        receiveCountField.addValueListener(new ValueListener() {
            public void valueChanged(ValueEvent e) {
                // Don't update the other fields while the value
                // is changing
                if (!e.isChanging()) {
                    int length = receiveCountField.getValue();
                    // Both receive tables are resized to the same length, and the comparison data
                    // is then read again because resizing may have changed the expected table's
                    // contents.
                    expectedReceivePanel.setSize(length);
                    actualReceivePanel.setSize(length);
		    Numeric.Value[] data = expectedReceivePanel.getData();
                    actualReceivePanel.setCompareData(data);
                }
                listeners.fireValueChanged(e);
            }
        });
    }

    @Override
    public JPanel getPanel() {
        return panel;
    }

    @Override
    public String getTitle() {
        return "Custom Command";
    }

    @Override
    public String getTag() {
        return "cmd_custom";
    }

    @Override
    public String getName() {
        return "Custom Command";
    }

    @Override
    public Action getHelpAction() {
        return frontend.getHelpAction("comdef_custom");
    }

    @Override
    public void initialize() {
    }

    /**
     * Every input follows enabled; only the receive count and expected table also need
     * expectedEnabled.
     */
    @Override
    public void setEnabled(boolean enabled, boolean expectedEnabled) {
        slaveIdField.setEnabled(enabled);
        sendPanel.setEnabled(enabled);

        functionField.setEnabled(enabled);
        sendCountField.setEnabled(enabled);
        // Unlike the other inputs, the receive count and the expected data can only be edited
        // while expectedEnabled is true.
        receiveCountField.setEnabled(enabled && expectedEnabled);

        actualReceivePanel.setEnabled(enabled);
        expectedReceivePanel.setEnabled(enabled && expectedEnabled);
    }

    @Override
    public void highlightErrors(boolean b) {
    }

    @Override
    public boolean checkFields() {
        // Validates the inputs in layout order and returns false at the first failure; stopEditing
        // is used for the tables so a cell still being edited is committed or rejected first. The
        // receive count is checked in both modes.
        assert EventQueue.isDispatchThread();
        if (!slaveIdField.checkValue()) {
            return false;
        }
        if (!sendPanel.stopEditing()) {
            return false;
        }

        if (!functionField.checkValue()) {
            return false;
        }
        if (!sendCountField.checkValue()) {
            return false;
        }
        if (!receiveCountField.checkValue()) {
            return false;
        }

        if (!expectedReceivePanel.stopEditing()) {
            return false;
        }

        return true;
    }

    @Override
    public void setSlaveId (int slaveId) {
        slaveIdField.setValue(slaveId);
    }

    @Override
    public void setCommand(Command c) {
        // A null command resets the form: slave ID from settings, function 1, and an empty send
        // table; the expected and actual results are then cleared.
        if (c == null) {
            int slaveId = settings.getGeneral().getSlaveId().getValue();
            slaveIdField.setValue(slaveId);
            functionField.setValue(1);
            sendCountField.setValue(0);
            sendPanel.setSize(0);
            sendPanel.reset();

            setExpectedResult(null);
            setActualResult(null);
        } else {
            CommandCustom cmd = (CommandCustom) c;
            slaveIdField.setValue(cmd.getSlaveId());
            functionField.setValue(cmd.getFunction());
            sendCountField.setValue(cmd.getSendData().length);
            // The table is given a copy of the array, so later edits in the table do not change
            // the command's own send data.
            sendPanel.setData(cmd.getSendData().clone());

            // Call setExpectedResult before setActualResult
            // as the former sets the receive byte count used
            // by the latter.
            setExpectedResult(cmd.getExpectedResult());
            setActualResult(cmd.getActualResult());
	}
    }

    @Override
    public void setActualResult(Command.Result result) {
        // Any non-null result must be a CommandCustom.Result, or the cast fails.
        actualResult = (CommandCustom.Result) result;
        if (result == null) {
	    // In tester mode the actual table is first resized to the receive count before being
	    // cleared; in other modes it keeps its current size.
	    if (isTester) {
		actualReceivePanel.setSize(receiveCountField.getValue());
	    }
            actualReceivePanel.reset();
        } else {            
            Numeric.Value[] data = actualResult.getReceiveData();
            actualReceivePanel.setData(data);
            ModbusException e = actualResult.getException();
            if (e != null) {
                // A Modbus error carried by the result is shown on the status bar, in addition to
                // any received bytes.
                statusBar.showException(e);
	    }
        }
    }

    /**
     * Shows the expected bytes, sets the receive count to their length and uses them as comparison
     * data; null clears all three to zero length. Does nothing outside tester mode.
     */
    private void setExpectedResult(Command.Result result) {
	if (!isTester) {
	    return;
	}

	if (result == null) {
	    expectedReceivePanel.reset();
	    receiveCountField.setValue(0);
	    expectedReceivePanel.setSize(0);
	    actualReceivePanel.setCompareData(null);
	} else {            
	    CommandCustom.Result cmdResult = (CommandCustom.Result) result;
	    Numeric.Value[] receiveData = cmdResult.getReceiveData();
	    expectedReceivePanel.setData(receiveData);
	    receiveCountField.setValue(receiveData.length);
	    actualReceivePanel.setCompareData(receiveData);
	}
    }

    @Override
    public void expectActual() {
	if (!isTester) {
	    return;
	}

	// Makes the last actual response the expected one, so the comparison afterwards finds both
	// tables identical; e.g. 4 received bytes set the receive count to 4.
	Numeric.Value[] actual = actualReceivePanel.getData();
	expectedReceivePanel.setData(actual);
	receiveCountField.setValue(actual.length);
	actualReceivePanel.setCompareData(actual);
    }

    @Override
    public CommandCustom createCommand(String name, String description,
            ModbusException e) {
        CommandCustom cmd;
        // In tester mode the command also carries the exception passed in and the expected data;
        // otherwise it holds only the slave ID, function and send bytes.
        if (isTester) {
            cmd = new CommandCustom(name, description,
                slaveIdField.getValue(),
                functionField.getValue(),
                sendPanel.getData(),
                e, expectedReceivePanel.getData());
        } else {
            cmd = new CommandCustom(name, description,
                slaveIdField.getValue(),
                functionField.getValue(),
                sendPanel.getData());
        }
        // Carries the displayed actual result over, possibly null, so a rebuilt command keeps its
        // last response.
        cmd.setActualResult(actualResult);
        return cmd;
    }

    @Override
    public boolean haveValuesChanged(Command command) {
        // Every check runs rather than stopping at the first difference; the result is true if any
        // input differs from the command.
        boolean changed = false;

        CommandCustom cmd = (CommandCustom) command;
        if (slaveIdField.hasValueChanged(cmd.getSlaveId())) {
            changed = true;
        }
        if (functionField.hasValueChanged(cmd.getFunction())) {
            changed = true;
        }
        if (sendCountField.hasValueChanged(cmd.getSendData().length)) {
            changed = true;
        }
        if (sendPanel.haveValuesChanged(cmd.getSendData())) {
            changed = true;
        }
	if (isTester) {
	    // In tester mode the command must have an expected result, since its receive data is read
	    // here without a null check.
	    Numeric.Value[] receiveData = cmd.getExpectedResult().getReceiveData();
	    if (receiveCountField.hasValueChanged(receiveData.length)) {
		changed = true;
	    }
	    if (expectedReceivePanel.haveValuesChanged(receiveData)) {
		changed = true;
	    }
	}

        return changed;
    }

    @Override
    public void addValueListener(ValueListener listener) {
        // Listeners here receive the events forwarded from the input listeners set up in the
        // constructor.
        listeners.addListener(listener);
    }

    @Override
    public void removeValueListener(ValueListener listener) {
        listeners.removeListener(listener);
    }
}
