/*
 * Builds a Swing form for a Get Comm Event Counter command with a slave ID field, read-only status
 * and event count fields, and, in tester mode, an extra column of editable expected values beside
 * them. setCommand and setActualResults copy a Command11 and its results into the fields, and
 * createCommand reads the fields back into a new Command11. Edits to the slave ID and the expected
 * fields are passed on to the panel's own listeners. In tester mode, whenever results or
 * expectations change, an actual field turns the error colour if it differs from its expected
 * value and highlighting is on.
 */
package uk.co.norrotec.modbusgui;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.KeyEvent;

import javax.swing.Action;
import javax.swing.JLabel;
import javax.swing.JPanel;

import uk.co.norrotec.event.Event;
import uk.co.norrotec.event.ValueEvent;
import uk.co.norrotec.event.ValueEventSource;
import uk.co.norrotec.event.ValueListener;
import uk.co.norrotec.gui.Gui;
import uk.co.norrotec.gui.StatusBar;
import uk.co.norrotec.gui.WComponent;
import uk.co.norrotec.gui.WIntegerField;
import uk.co.norrotec.gui.WNumericField;
import uk.co.norrotec.modbus.ModbusException;
import uk.co.norrotec.util.Numeric.Type;
import uk.co.norrotec.util.Numeric.Value;

/**
 * Panel for editing an 0x0B (11) Get Comm Event Counter PDU.
 */
public class Command11Panel implements CommandPanel {

    private final Frontend frontend;

    private final Settings settings;

    private final ValueEventSource listeners;

    /**
     * Fixed at construction; when false the expected fields and the two column labels are left
     * null.
     */
    private final boolean isTester;

    /**
     * Starts true and changes only through highlightErrors(boolean); when false, mismatches are
     * shown in the inactive colour instead of the error colour.
     */
    private boolean highlight;

    private final StatusBar statusBar;

    private final JPanel panel;

    private final WNumericField statusField;

    private final WNumericField expectedStatusField;

    private final WNumericField countField;

    private final WNumericField expectedCountField;

    private final WComponent<Integer> slaveIdField;

    private final JLabel actualLabel;

    private final JLabel expectedLabel;

    /**
     * Must be called on the event dispatch thread. Row 0 holds the heading, and row 1 holds the
     * slave ID. In tester mode a header row follows, then one row each for status and count, laid
     * out as label, expected and actual. Otherwise status and count take two label and value rows.
     */
    public Command11Panel(Frontend frontend, Settings settings, StatusBar statusBar, boolean isTester) {
        Event.checkIsEventDispatchThread();

        this.frontend = frontend;
        this.settings = settings;
        this.statusBar = statusBar;
        this.isTester = isTester;
        listeners = new ValueEventSource();
        highlight = true;

        panel = new JPanel();
        panel.setLayout(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();

        c.gridx = 0;
        c.gridy = 0;
        c.gridwidth = 1;
        c.gridheight = 1;
        c.weightx = 0;
        c.weighty = 0;
        c.insets = new Insets(3, 5, 3, 5);
        c.anchor = GridBagConstraints.NORTHWEST;
        c.fill = GridBagConstraints.NONE;

        JLabel label = Gui.createDialogHeading(getTitle(), 16);
        // The heading spans three columns so it sits over both the expected and actual columns;
        // the width is set back to 1 before the field rows.
        c.gridwidth = 3;
        c.fill = GridBagConstraints.HORIZONTAL;
        panel.add(label, c);
        c.gridy += 1;

        // The field only accepts 1 to 255, so a stored slave ID of 0 is shown as 1.
        int slaveId = settings.getGeneral().getSlaveId().getValue();
        if (slaveId == 0) {
            slaveId = 1;
        }
        slaveIdField = new WIntegerField(statusBar, "Slave ID", 1, 255, slaveId);
        slaveIdField.setToolTipText("Slave identifier");
        slaveIdField.setWidthChars(4);
        slaveIdField.setMnemonic(KeyEvent.VK_I);
        c.gridwidth = 1;
        c.gridx = 0;
        panel.add(slaveIdField.getLabel(), c);
        c.gridx = 1;
        panel.add(slaveIdField.getComponent(), c);
        c.gridy += 1;

        // Status and count only display what the response returned, so the user cannot edit them.
        statusField = new WNumericField(statusBar, "Status");
        statusField.setEditable(false);
        statusField.setToolTipText("Status received in response");
        statusField.setWidthChars(8);

        countField = new WNumericField(statusBar, "Event Count");
        countField.setEditable(false);
        countField.setToolTipText("Event count received in response");
        countField.setWidthChars(8);

        if (isTester) {
            actualLabel = new JLabel("Actual Result");
            expectedLabel = new JLabel("Expected Result");

            // Created with no label, because the row label in column 0 comes from the matching
            // actual field.
            expectedStatusField = new WNumericField(statusBar, null, true);
            expectedStatusField.setToolTipText("Status expected in response");
            expectedStatusField.setWidthChars(8);

            expectedCountField = new WNumericField(statusBar, null, true);
            expectedCountField.setToolTipText("Event count expected in response");
            expectedCountField.setWidthChars(8);

            // Column headers for the expected column (1) and the actual column (2), placed one row
            // above the status and count rows.
            c.gridx = 1;
            panel.add(expectedLabel, c);
            c.gridx = 2;
            panel.add(actualLabel, c);
            c.gridy += 1;

            c.gridx = 0;
            panel.add(statusField.getLabel(), c);
            c.gridx = 1;
            panel.add(expectedStatusField.getComponent(), c);
            c.gridx = 2;
            panel.add(statusField.getComponent(), c);
            c.gridy += 1;

            c.gridx = 0;
            panel.add(countField.getLabel(), c);
            c.gridx = 1;
            panel.add(expectedCountField.getComponent(), c);
            c.gridx = 2;
            panel.add(countField.getComponent(), c);
            c.gridy += 1;
        }
        else {
            actualLabel = null;
            expectedLabel = null;
            expectedStatusField = null;
            expectedCountField = null;

            c.gridx = 0;
            panel.add(statusField.getLabel(), c);
            c.gridx = 1;
            panel.add(statusField.getComponent(), c);
            c.gridy += 1;

            c.gridx = 0;
            panel.add(countField.getLabel(), c);
            c.gridx = 1;
            panel.add(countField.getComponent(), c);
            c.gridy += 1;
        }
        // Re-fires each change to this panel's listeners. Only editable fields are registered; the
        // read-only status and count fields are not.
        final ValueListener valueListener = new ValueListener() {
            @Override
            public void valueChanged(ValueEvent ev) {
                Event.checkIsEventDispatchThread();
                listeners.fireValueChanged(ev);
            }
        };

        slaveIdField.addValueListener(valueListener);
        if (isTester) {
            expectedStatusField.addValueListener(valueListener);
            expectedCountField.addValueListener(valueListener);
        }
    }

    @Override
    public JPanel getPanel() {
        return panel;
    }

    @Override
    public String getTitle() {
        return "11 Get Comm Event Counter";
    }

    @Override
    public String getTag() {
        return "cmd_11";
    }

    @Override
    public String getName() {
        return "11 Get Event Counter";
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
        statusField.setEnabled(enabled);
        countField.setEnabled(enabled);
        if (isTester) {
            expectedStatusField.setEnabled(enabled);
            expectedCountField.setEnabled(enabled);
        }
    }

    @Override
    public void enableExpected(boolean enabled) {
        expectedStatusField.setEnabled(enabled);
        expectedCountField.setEnabled(enabled);
    }

    @Override
    public void highlightErrors(boolean highlight) {
        // Redraws only when the setting actually changes; a repeat of the same value does nothing.
        if (highlight != this.highlight) {
            this.highlight = highlight;
            highlightErrors();
        }
    }

    @Override
    public boolean checkFields() {
        Event.checkIsEventDispatchThread();

        // Stops at the first invalid field. Status and count are not checked, since they are not
        // user input.
        if (!slaveIdField.checkValue()) {
            return false;
        }
        if (isTester) {
            if (!expectedStatusField.checkValue()) {
                return false;
            }
            if (!expectedCountField.checkValue()) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void setSlaveId(int slaveId) {
        // Same mapping as in the constructor: slave ID 0 becomes 1, because the field's range
        // starts at 1.
        if (slaveId == 0) {
            slaveId = 1;
        }
        slaveIdField.setValue(slaveId);
    }

    /**
     * Highlight fields for which the actual and expected values do not match.
     * 
     * Only applicable when isTester is true.
     */
    private void highlightErrors() {
        // The colouring compares actual against expected, so it only applies when the expected
        // fields exist.
        if (!isTester) {
            return;
        }
        Value status = statusField.getValue();
        Value expectedStatus = expectedStatusField.getValue();
        // Each field is coloured on its own. For example, a matching status with a differing count
        // colours only the count field as an error.
        statusField.setBackground(highlight && !status.matches(expectedStatus) ? Gui.COLOUR_BACKGROUND_ERROR
                : Gui.COLOUR_BACKGROUND_INACTIVE);
        Value count = countField.getValue();
        Value expectedCount = expectedCountField.getValue();
        countField.setBackground(highlight && !count.matches(expectedCount) ? Gui.COLOUR_BACKGROUND_ERROR
                : Gui.COLOUR_BACKGROUND_INACTIVE);
    }

    @Override
    public void setCommand(Command command) {
        // No command means defaults: the slave ID comes from settings (0 becomes 1), and both
        // actual and expected values become int16 undefined.
        if (command == null) {
            int slaveId = settings.getGeneral().getSlaveId().getValue();
            if (slaveId == 0) {
                slaveId = 1;
            }
            slaveIdField.setValue(slaveId);
            setActualResults(null);
            setExpectedResults(null);
        }
        else {
            // Casts to Command11, so a command of any other type throws ClassCastException.
            Command11 cmd = (Command11) command;
            slaveIdField.setValue(cmd.getSlaveId());
            setActualResults(cmd.getActualResult());
            setExpectedResults(cmd.getExpectedResult());
        }
        // Recomputed once both actual and expected values are in place, since the highlight done
        // inside setActualResults still used the old expected values.
        highlightErrors();
    }

    @Override
    public void setActualResults(Command.Result actualResult) {
        // Clearing sets both fields to undefined and resets their colour. In tester mode,
        // highlightErrors below then recolours them by comparing undefined against the expected
        // values.
        if (actualResult == null) {
            statusField.setValue(Type.int16.undef);
            countField.setValue(Type.int16.undef);
            statusField.setBackground(Gui.COLOUR_BACKGROUND_INACTIVE);
            countField.setBackground(Gui.COLOUR_BACKGROUND_INACTIVE);
        }
        else {
            final Command11.Result r = (Command11.Result) actualResult;

            statusField.setValue(r.getStatus());
            countField.setValue(r.getCount());
            // Any exception carried by the result is shown in the status bar, while the status and
            // count fields still take the result's values.
            ModbusException exception = actualResult.getException();
            if (exception != null) {
                statusBar.showException(exception);
            }
        }
        highlightErrors();
    }

    @Override
    public void expectActual() {
        if (!isTester) {
            return;
        }
        // Copies the displayed actual values into the expected fields, so the comparison that
        // follows finds them matching.
        expectedStatusField.setValue(statusField.getValue());
        expectedCountField.setValue(countField.getValue());

        highlightErrors();
    }

    /**
     * Tester-only counterpart of setActualResults. Null resets both expected fields to int16
     * undefined.
     */
    private void setExpectedResults(Command.Result expectedResult) {
        if (!isTester) {
            return;
        }
        if (expectedResult == null) {
            expectedStatusField.setValue(Type.int16.undef);
            expectedCountField.setValue(Type.int16.undef);
        }
        else {
            final Command11.Result r = (Command11.Result) expectedResult;

            expectedStatusField.setValue(r.getStatus());
            expectedCountField.setValue(r.getCount());
        }
        highlightErrors();
    }

    @Override
    public Command11 createCommand(String name, ModbusException expectedException) {
        // In tester mode the command also carries the expected exception and the expected status
        // and count. Otherwise only the name and slave ID are used, and expectedException is
        // ignored.
        if (isTester) {
            return new Command11(name, slaveIdField.getValue(), expectedException,
                    expectedStatusField.getValue(), expectedCountField.getValue());
        }
        return new Command11(name, slaveIdField.getValue());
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
