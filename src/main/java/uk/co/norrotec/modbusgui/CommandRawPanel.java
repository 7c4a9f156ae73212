/*
 * Builds the Swing form for viewing and editing a raw command: a send count with its byte table, a
 * table for the bytes actually received, and in tester mode a receive count and an expected-data
 * table. Listeners keep each count field and its table the same size, pass the expected data to
 * the actual table for comparison, and forward every change to listeners registered on the panel.
 * setCommand and setActualResult load a command into the form, and createCommand builds a new
 * CommandRaw from it, carrying over the last actual result. Construction and checkFields check
 * that they run on the event dispatch thread.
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
import uk.co.norrotec.modbus.ModbusException;
import uk.co.norrotec.util.Numeric;

/**
 * A panel that allows a user to create and edit a raw command.
 */
public class CommandRawPanel implements CommandPanel {
    private final Frontend frontend;
    private final ValueEventSource listeners;
    private final boolean isTester;
    private final boolean isEditor;
    private final StatusBar statusBar;

    private final GridBagPanel panel;
    private final ByteTablePanel sendPanel;
    private final ByteTablePanel actualReceivePanel;
    private final ByteTablePanel expectedReceivePanel;
    private final WComponent<Integer> sendCountField;
    private final WComponent<Integer> receiveCountField;

    /**
     * Kept so that createCommand can attach the last shown result to the command it builds.
     */
    private CommandRaw.Result actualResult;

    /**
     * Create a panel for a raw command.
     * 
     * @param frontend current frontend
     * @param statusBar the status bar
     * @param mirror the mirror field
     * @param isTester Modbus tester mode
     * @param isEditor Modbus editor mode
     */
    public CommandRawPanel(Frontend frontend, StatusBar statusBar, MirrorField mirror,
            boolean isTester, boolean isEditor) {
        // Requires the event dispatch thread, where the Swing components below are created.
        Event.checkIsEventDispatchThread();
        this.frontend = frontend;
        this.statusBar = statusBar;
        this.isTester = isTester;
        this.isEditor = isEditor;
        listeners = new ValueEventSource();
        actualResult = null;

        // Create the panel
        panel = new GridBagPanel();
        // The title spans three columns; the upper part below takes two of them and the lower part
        // the third, at gridx 2.
        panel.addTitle(CommandRaw.typeName, 3);
        final GridBagConstraints c = panel.createConstraints();
        c.insets = new Insets(2, 0, 2, 5);
        c.gridwidth = 2;

        // Create the upper part
        GridBagPanel upperPanel = new GridBagPanel();
        panel.add(upperPanel, c);

        // Send count
        sendCountField = new WIntegerField(statusBar, "Send count", 1, CommandRaw.MAX_BYTES, 1);
        sendCountField.setToolTipText("Number of data bytes to send");
        sendCountField.setWidthChars(6);
        sendCountField.setMnemonic(KeyEvent.VK_O);
        sendCountField.setMirror(mirror);
        upperPanel.addComponent(sendCountField);

        // Receive count
        receiveCountField = new WIntegerField(statusBar, "Receive count", 0, CommandRaw.MAX_BYTES - 8, 0);
        receiveCountField.setToolTipText("Expected number of data bytes");
        receiveCountField.setWidthChars(6);
        receiveCountField.setMnemonic(KeyEvent.VK_U);
        receiveCountField.setMirror(mirror);
        if (isTester)
            upperPanel.addComponent(receiveCountField);

        // create the lower part
        JPanel lowerPanel = new JPanel();
        c.gridx = 2;
        c.gridwidth = 1;
        c.insets = new Insets(2, 5, 2, 5);
        panel.add(lowerPanel, c);
        lowerPanel.setLayout(new BoxLayout(lowerPanel, BoxLayout.Y_AXIS));

        sendPanel = new ByteTablePanel("Send Data",
                1, isEditor, true, false, statusBar, isTester ? 4 : 5);
        lowerPanel.add(sendPanel);

        expectedReceivePanel = new ByteTablePanel("Expected Received Data",
                0, isEditor, true, true, statusBar, 4);
        // The expected table is always created, but it is added to the layout only in tester mode.
        if (isTester) {
            lowerPanel.add(expectedReceivePanel);
            actualReceivePanel = new ByteTablePanel("Actual Received Data",
                    0, isEditor, false, true, statusBar, 4);
        } else {
            actualReceivePanel = new ByteTablePanel("Received Data",
                    0, isEditor, false, true, statusBar, 5);
        }
        lowerPanel.add(actualReceivePanel);

        // Event handlers

        ValueListener listener = new ValueListener() {
            @Override
            public void valueChanged(ValueEvent e) {
                Event.checkIsEventDispatchThread();
                listeners.fireValueChanged(e);
            }
        };

        // After a finished edit (not while a value is still changing) each table sets its count
        // field to its length, and each count field resizes its table. Every event, finished or
        // not, is forwarded to the panel's own listeners.
        sendPanel.addValueListener(new ValueListener() {
            @Override
            public void valueChanged(ValueEvent e) {
                if (!e.isChanging()) {
                    sendCountField.setValue(sendPanel.getData().length);
                }
                listeners.fireValueChanged(e);
            }
        });

        sendCountField.addValueListener(new ValueListener() {
            @Override
            public void valueChanged(ValueEvent e) {
                if (!e.isChanging()) {
                    sendPanel.setSize(sendCountField.getValue());
                }
                listeners.fireValueChanged(e);
            }
        });

        expectedReceivePanel.addValueListener(new ValueListener() {
            @Override
            public void valueChanged(ValueEvent e) {
                // The actual table is given the new expected data to compare against, so it
                // follows edits at once.
                if (!e.isChanging()) {
                    Numeric.Value[] expected = expectedReceivePanel.getData();
                    receiveCountField.setValue(expected.length);
                    actualReceivePanel.setCompareData(expected);
                }
                listeners.fireValueChanged(e);
            }
        });

        receiveCountField.addValueListener(new ValueListener() {
            @Override
            public void valueChanged(ValueEvent e) {
                // A new receive count resizes both receive tables together, then reads the resized
                // expected data back as the comparison data.
                if (!e.isChanging()) {
                    int n = receiveCountField.getValue();
                    expectedReceivePanel.setSize(n);
                    actualReceivePanel.setSize(n);
                    Numeric.Value[] expected = expectedReceivePanel.getData();
                    actualReceivePanel.setCompareData(expected);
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
        return CommandRaw.typeName;
    }

    @Override
    public String getTag() {
        return CommandRaw.tag;
    }

    @Override
    public String getName() {
        return CommandRaw.typeName;
    }

    @Override
    public Action getHelpAction() {
        return frontend.getHelpAction("comdef_raw");
    }

    /**
     * Called when the panel is about to be displayed.
     */
    @Override
    public void initialize() {
        // nothing here
    }

    @Override
    public void setEnabled(boolean enabled, boolean editable) {
        // Send controls follow enabled alone; the receive count and the expected table also need
        // editable.
        sendPanel.setEnabled(enabled);
        sendCountField.setEnabled(enabled);

        actualReceivePanel.setEnabled(enabled);
        receiveCountField.setEnabled(enabled && editable);
        actualReceivePanel.setEnabled(enabled);
        expectedReceivePanel.setEnabled(enabled && editable);
    }

    @Override
    public void highlightErrors(boolean haveErrors) {
    }

    /**
     * Check the fields for valid values.
     * 
     * @return false if a problem found
     */
    @Override
    public boolean checkFields() {
        Event.checkIsEventDispatchThread();
        // Any pending edit in the send table is stopped first, so the counts are checked against
        // committed data; the first failing check skips the rest.
        if (!sendPanel.stopEditing()) {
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
    public void setSlaveId(int slaveId) {
        // nothing here
    }

    /**
     * Set the command to be displayed. If <code>cmd</code> is null, reset the panel
     * to default values.
     * 
     * @param cmd command to be displayed, or null
     */
    @Override
    public void setCommand(Command cmd) {
        if (cmd == null) {
            // With no command, the form returns to one send byte and cleared expected and actual
            // data.
            sendCountField.setValue(1);
            sendPanel.setSize(1);
            sendPanel.reset();
            setExpectedResult(null);
            setActualResult(null);
        } else {
            CommandRaw command = (CommandRaw) cmd;
            sendCountField.setValue(command.getSendData().length);
            // The send data is cloned because getSendData returns the command's own array, so the
            // table never holds that array.
            sendPanel.setData(command.getSendData().clone());
            setExpectedResult(command.getExpectedResult());
            setActualResult(command.getActualResult());
        }
    }

    /**
     * Set the actual result of the command.
     * 
     * @param result result, or null
     */
    @Override
    public void setActualResult(Command.Result result) {
        // The cast throws ClassCastException for any result that is not a raw command result.
        actualResult = (CommandRaw.Result) result;
        if (result == null) {
            // In tester mode the cleared actual table is sized to the receive count field.
            if (isTester)
                actualReceivePanel.setSize(receiveCountField.getValue());
            actualReceivePanel.reset();
        } else {
            Numeric.Value[] data = actualResult.getReceiveData();
            actualReceivePanel.setData(data);

            ModbusException ex = actualResult.getException();
            // A failed run is reported on the status bar in addition to showing its data, which is
            // empty for failures caught by send().
            if (ex != null) {
                statusBar.showException(ex);
            }
        }
    }

    /**
     * Set the expected result of the command.
     * 
     * @param result result, or null
     */
    private void setExpectedResult(Command.Result result) {
        // Expected data exists only in tester mode, so outside it this method does nothing.
        if (!isTester)
            return;

        if (result == null) {
            expectedReceivePanel.reset();
            // Clearing sets the count to 0 and removes the comparison data from the actual table.
            receiveCountField.setValue(0);
            expectedReceivePanel.setSize(0);
            actualReceivePanel.setCompareData(null);
        } else {
            CommandRaw.Result cr = (CommandRaw.Result) result;
            Numeric.Value[] expected = cr.getReceiveData();
            expectedReceivePanel.setData(expected);
            receiveCountField.setValue(expected.length);
            actualReceivePanel.setCompareData(expected);
        }
    }

    /**
     * Copy the actual result value(s) to the expected result field(s).
     */
    @Override
    public void expectActual() {
        if (!isTester) {
            return;
        }
        // Copies whatever the actual table holds, length included, so the next createCommand
        // expects exactly the bytes last shown as received.
        Numeric.Value[] data = actualReceivePanel.getData();
        expectedReceivePanel.setData(data);
        receiveCountField.setValue(data.length);
        actualReceivePanel.setCompareData(data);
    }

    /**
     * Create a command from the current contents of the panel.
     * 
     * @param name command name
     * @param description command description
     * @param exception expected exception, or null for success
     * @return the new command
     */
    @Override
    public CommandRaw createCommand(String name, String description, ModbusException exception) {
        CommandRaw result;
        // In tester mode the exception argument and the expected table become the expected result;
        // otherwise both are dropped and the command has no checking.
        if (isTester) {
            result = new CommandRaw(name, description, sendPanel.getData(), exception,
                    expectedReceivePanel.getData());
        } else {
            result = new CommandRaw(name, description, sendPanel.getData());
        }
        // The last actual result is carried over, so a rebuilt command still holds its run
        // outcome.
        result.setActualResult(actualResult);
        return result;
    }

    /**
     * Check whether the user has changed any values.
     * 
     * @param cmd command to compare with
     * @return true if a change has been made
     */
    @Override
    public boolean haveValuesChanged(Command cmd) {
        boolean result = false;

        CommandRaw command = (CommandRaw) cmd;
        // Every check runs, and any one difference makes the result true; the send count field is
        // compared against the send table's current length.
        if (sendCountField.hasValueChanged(sendPanel.getData().length)) {
            result = true;
        }
        if (sendPanel.haveValuesChanged(command.getSendData())) {
            result = true;
        }
        if (isTester) {
            // In tester mode the expected table is also compared with the command's expected
            // receive data.
            CommandRaw.Result expected = command.getExpectedResult();
            if (expectedReceivePanel.haveValuesChanged(expected.getReceiveData())) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Add a value listener. The listener will be notified when a value changes.
     * 
     * @param listener value listener
     */
    @Override
    public void addValueListener(ValueListener listener) {
        // Registered listeners receive the events forwarded by the table and count-field handlers
        // set up in the constructor.
        listeners.addListener(listener);
    }

    /**
     * Remove a value listener.
     * 
     * @param listener value listener
     */
    @Override
    public void removeValueListener(ValueListener listener) {
        listeners.removeListener(listener);
    }
}
