package uk.co.norrotec.modbusgui;

import static uk.co.norrotec.gui.Gui.COLOUR_BACKGROUND_ERROR;
import static uk.co.norrotec.gui.Gui.COLOUR_BACKGROUND_INACTIVE;
import static uk.co.norrotec.util.Numeric.Type.int16;
import static uk.co.norrotec.util.Numeric.Type.uint16;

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
import uk.co.norrotec.gui.MirrorField;
import uk.co.norrotec.gui.StatusBar;
import uk.co.norrotec.gui.WComponent;
import uk.co.norrotec.gui.WIntegerField;
import uk.co.norrotec.gui.WNumericField;
import uk.co.norrotec.gui.WNumericPatternField;
import uk.co.norrotec.modbus.ModbusException;
import uk.co.norrotec.util.Numeric.Pattern;
import uk.co.norrotec.util.Numeric.Value;

/**
 * A GUI panel that allows editing and display of an 11 Get Comm Event Counter command and its result.
 */

public class Command11Panel implements CommandPanel
{
    /** The frontend that created this panel. */
    private final Frontend frontend;
    /** Allows access to application settings. */
    private final Settings settings;
    /** The source of events fired by this panel. */
    private final ValueEventSource listeners;
    /** True if this panel is part of the Modbus tester window and shows an expected result. */
    private final boolean isTester;
    /** True if this panel can be edited and new commands created. */
    private final boolean isEditor;
    /** Whether to highlight errors with different background colour. */
    private boolean highlight;
    /** The status bar where quick help and error messages are displayed. */
    private final StatusBar statusBar;
    /** The top level panel. */
    private final GridBagPanel panel;
    /** The field to display the actual status. */
    private final WNumericField statusField;
    /** The field to edit the expected status. */
    private final WNumericPatternField expectedStatusField;
    /** The field to display the actual event count. */
    private final WNumericField countField;
    /** The field to edit the expected event count. */
    private final WNumericPatternField expectedCountField;
    /** The field to edit the slave ID. */
    private final WComponent<Integer> slaveIdField;
    /** The label for the column of actual result fields. */
    private final JLabel actualLabel;
    /** The label for the column of expected result fields. */
    private final JLabel expectedLabel;
    /** The actual result received last time. */
    private Command11.Result actualResult;

    /**
     * Create a new GUI panel for 11 Get Comm Event Counter.
     * 
     * @param frontend
     *            The frontend that created this panel.
     * @param settings
     *            Gives access to the application settings.
     * @param statusBar
     *            The status bar used to display quick help and error messages.
     * @param mirror
     *            Optional field that the slave ID is mirrored into.
     * @param isTester
     *            {@code true} to include expected response fields.
     * @param isEditor
     *            {@code true} to allow creation of new commands.
     */

    public Command11Panel(Frontend frontend, Settings settings, StatusBar statusBar, MirrorField mirror,
        boolean isTester, boolean isEditor)
    {
        // Construction touches Swing components, so it must run on the event dispatch thread; the
        // check enforces that.
        Event.checkIsEventDispatchThread();
        this.frontend = frontend;
        this.settings = settings;
        this.statusBar = statusBar;
        this.isTester = isTester;
        this.isEditor = isEditor;
        listeners = new ValueEventSource();
        highlight = true;
        actualResult = null;

        panel = new GridBagPanel();
        panel.addTitle("11 Get Comm Event Counter", 3);

        // The slave ID field starts at the general-settings slave ID and accepts only 0 to 255.
        int slaveId = settings.getGeneral().getSlaveId().getValue();
        slaveIdField = new WIntegerField(statusBar, "Slave ID", 0, 255, slaveId);
        slaveIdField.setToolTipText("Slave identifier");
        slaveIdField.setWidthChars(4);
        slaveIdField.setMnemonic(KeyEvent.VK_I);
        slaveIdField.setMirror(mirror);
        GridBagConstraints c = panel.createConstraints();
        panel.add(slaveIdField.getLabel(), c);
        c.gridx = 1;
        panel.add(slaveIdField.getComponent(), c);

        statusField = new WNumericField(statusBar, "Status");
        statusField.setType(uint16);
        statusField.setEditable(false);
        statusField.setToolTipText("Status received in response");
        statusField.setWidthChars(8);

        countField = new WNumericField(statusBar, "Event Count");
        countField.setType(uint16);
        countField.setEditable(false);
        countField.setToolTipText("Event count received in response");
        countField.setWidthChars(8);

        // The tester layout is a grid with the row label in column 0, the expected value in column
        // 1 and the actual value in column 2. The non-tester layout shows only the read-only
        // actual fields.
        if (isTester)
        {
            actualLabel = new JLabel("Actual Result");
            expectedLabel = new JLabel("Expected Result");

            // The expected fields get no label of their own because each row reuses the label of
            // its actual field.
            expectedStatusField = new WNumericPatternField(statusBar, null, true);
            expectedStatusField.setType(uint16);
            expectedStatusField.setToolTipText("Status expected in response");
            expectedStatusField.setWidthChars(12);
            expectedStatusField.setMirror(mirror, "Status");

            expectedCountField = new WNumericPatternField(statusBar, null, true);
            expectedCountField.setType(uint16);
            expectedCountField.setToolTipText("Event count expected in response");
            expectedCountField.setWidthChars(12);
            expectedCountField.setMirror(mirror, "Event Count");

            c = panel.createConstraints();
            c.gridx = 1;
            panel.add(expectedLabel, c);
            c.gridx = 2;
            panel.add(actualLabel, c);

            c = panel.createConstraints();
            panel.add(statusField.getLabel(), c);
            c.gridx = 1;
            panel.add(expectedStatusField.getComponent(), c);
            c.gridx = 2;
            panel.add(statusField.getComponent(), c);

            c = panel.createConstraints();
            panel.add(countField.getLabel(), c);
            c.gridx = 1;
            panel.add(expectedCountField.getComponent(), c);
            c.gridx = 2;
            panel.add(countField.getComponent(), c);
        } else
        {
            // These fields stay null outside the tester, so every later use of them is guarded by
            // isTester.
            actualLabel = null;
            expectedLabel = null;
            expectedStatusField = null;
            expectedCountField = null;
            panel.addComponent(statusField);
            panel.addComponent(countField);
        }

        // Changes to the editable fields are re-fired to this panel's listeners. The read-only
        // status and count fields are not listened to, because only setActualResult changes them.
        ValueListener listener = new ValueListener()
        {
            @Override
            public void valueChanged(ValueEvent e)
            {
                Event.checkIsEventDispatchThread();
                listeners.fireValueChanged(e);
            }
        };

        slaveIdField.addValueListener(listener);

        if (isTester)
        {
            expectedStatusField.addValueListener(listener);
            expectedCountField.addValueListener(listener);
        }
    }

    @Override
    public JPanel getPanel()
    {
        return panel;
    }

    @Override
    public String getTitle()
    {
        return "11 Get Comm Event Counter";
    }

    @Override
    public String getTag()
    {
        return "cmd_11";
    }

    @Override
    public String getName()
    {
        return "11 Get Comm Event Counter";
    }

    @Override
    public Action getHelpAction()
    {
        return frontend.getHelpAction("command_define");
    }

    @Override
    public void initialize()
    {}

    @Override
    public void setEnabled(boolean enabled, boolean expectedEnabled)
    {
        // Actual fields follow only the enabled flag. The expected fields and their label are also
        // disabled when expectedEnabled is false.
        slaveIdField.setEnabled(enabled);
        statusField.setEnabled(enabled);
        countField.setEnabled(enabled);

        if (isTester)
        {
            actualLabel.setEnabled(enabled);
            expectedLabel.setEnabled(enabled && expectedEnabled);
            expectedStatusField.setEnabled(enabled && expectedEnabled);
            expectedCountField.setEnabled(enabled && expectedEnabled);
        }
    }

    @Override
    public void highlightErrors(boolean highlight)
    {
        // Colours are recomputed only when the flag really changes.
        if (highlight != this.highlight)
        {
            this.highlight = highlight;
            highlightErrors();
        }
    }

    @Override
    public boolean checkFields()
    {
        Event.checkIsEventDispatchThread();

        // Fields are checked in order and the first invalid one stops the check, so a bad slave ID
        // is reported before any expected-value error.
        if (!slaveIdField.checkValue())
            return false;

        if (isTester)
        {
            if (!expectedStatusField.checkValue())
                return false;

            if (!expectedCountField.checkValue())
                return false;
        }

        return true;
    }

    @Override
    public void setSlaveId(int slaveId)
    {
        slaveIdField.setValue(slaveId);
    }

    /**
     * Update background colour of value fields to highlight errors.
     */

    private void highlightErrors()
    {
        // A non-tester panel has no expected patterns to compare against, so its backgrounds are
        // left alone.
        if (!isTester)
            return;

        Value status = statusField.getValue();
        Pattern expectedStatus = expectedStatusField.getValue();
        // The error colour is shown only when highlighting is on and the actual value does not
        // match the expected pattern.
        statusField.setBackground((!highlight || expectedStatus.matches(status)) ? COLOUR_BACKGROUND_INACTIVE
            : COLOUR_BACKGROUND_ERROR);

        Value eventCount = countField.getValue();
        Pattern expectedEventCount = expectedCountField.getValue();
        countField.setBackground((!highlight || expectedEventCount.matches(eventCount)) ? COLOUR_BACKGROUND_INACTIVE
            : COLOUR_BACKGROUND_ERROR);
    }

    /**
     * Set the data fields to match the specified command.
     * 
     * @param command
     *            the command to display.
     */

    @Override
    public void setCommand(Command command)
    {
        // A null command resets the panel to the default slave ID from settings and clears both
        // results.
        if (command == null)
        {
            int slaveId = settings.getGeneral().getSlaveId().getValue();
            slaveIdField.setValue(slaveId);
            setActualResult(null);
            setExpectedResult(null);
        } else
        {
            // A command that is not a Command11 fails here with a ClassCastException.
            Command11 s = (Command11) command;
            slaveIdField.setValue(s.getSlaveId());
            setActualResult(s.getActualResult());
            setExpectedResult(s.getExpectedResult());
        }
        // setActualResult recolours while the old expected values are still present. This final
        // call recolours against the new expected values.
        highlightErrors();
    }

    /**
     * Set the actual result fields to match the specified result.
     * 
     * @param result
     *            the result to display.
     */

    @Override
    public void setActualResult(Command.Result result)
    {
        // The cast comes before the null test; casting null is allowed and leaves actualResult
        // null.
        actualResult = (Command11.Result) result;
        if (result == null)
        {
            statusField.setValue(int16.undef);
            countField.setValue(int16.undef);
            // In the tester, the highlightErrors call below recomputes these colours. The reset
            // matters only for a non-tester panel.
            statusField.setBackground(COLOUR_BACKGROUND_INACTIVE);
            countField.setBackground(COLOUR_BACKGROUND_INACTIVE);
        } else
        {
            statusField.setValue(actualResult.getActualStatus());
            countField.setValue(actualResult.getActualCount());
            // The values are displayed even when the result carries an exception; the exception is
            // reported in the status bar as well.
            ModbusException e = actualResult.getException();
            if (e != null)
                statusBar.showException(e);
        }
        highlightErrors();
    }

    /**
     * Set the expected result from the actual result.
     */

    @Override
    public void expectActual()
    {
        if (!isTester)
            return;

        // The patterns are built from the values currently shown, not from actualResult, so they
        // always match what the user sees.
        expectedStatusField.setValue(new Pattern(statusField.getValue()));
        expectedCountField.setValue(new Pattern(countField.getValue()));
        highlightErrors();
    }

    /**
     * Set the expected result fields to match the specified result.
     * 
     * @param result
     *            the result to display.
     */

    private void setExpectedResult(Command.Result result)
    {
        if (!isTester)
            return;

        if (result == null)
        {
            // With no expected result, both expected fields are set to the empty pattern.
            expectedStatusField.setValue(int16.emptyPattern);
            expectedCountField.setValue(int16.emptyPattern);
        } else
        {
            Command11.Result r = (Command11.Result) result;
            expectedStatusField.setValue(r.getExpectedStatus());
            expectedCountField.setValue(r.getExpectedCount());
        }
        highlightErrors();
    }

    /**
     * Create a new command to match the parameters displayed in the fields.
     * 
     * @param name
     *            the name of the command.
     * @param description
     *            the command's description.
     * @param exception
     *            for tester commands only, the exception expected to be thrown by the command when
     *            applied to a real slave. Null indicates a normal command.
     * @return the created command.
     */

    @Override
    public Command11 createCommand(String name, String description, ModbusException exception)
    {
        Command11 command;

        if (isTester)
        {
            // A tester command also carries the expected exception and the two expected patterns.
            command = new Command11(name, description, slaveIdField.getValue(), exception,
                expectedStatusField.getValue(), expectedCountField.getValue());
        } else
            command = new Command11(name, description, slaveIdField.getValue());

        // The last actual result is copied into the new command so it is not lost when a command
        // is rebuilt from the panel.
        command.setActualResult(actualResult);

        return command;
    }

    /**
     * Check whether this panel's fields contain values that are different from the corresponding
     * fields in the specified command.
     * 
     * @param command
     *            the command to compare with.
     * @return true if any values have changed, false if all values are the same.
     */

    @Override
    public boolean haveValuesChanged(Command command)
    {
        // The command must be a Command11. In tester mode it must also carry an expected result,
        // because that result is dereferenced without a null test.
        Command11 s = (Command11) command;
        boolean changed = false;

        if (slaveIdField.hasValueChanged(s.getSlaveId()))
            changed = true;

        if (isTester)
        {
            Command11.Result expectedResult = s.getExpectedResult();

            if (expectedStatusField.hasValueChanged(expectedResult.getExpectedStatus()))
                changed = true;

            if (expectedCountField.hasValueChanged(expectedResult.getExpectedCount()))
                changed = true;
        }
        return changed;
    }

    /**
     * Add a listener to this field.
     * 
     * @param listener
     *            the listener to add.
     */

    @Override
    public void addValueListener(ValueListener listener)
    {
        listeners.addListener(listener);
    }

    /**
     * Remove a listener from this field.
     * 
     * @param listener
     *            the listener to remove.
     */

    @Override
    public void removeValueListener(ValueListener listener)
    {
        listeners.removeListener(listener);
    }

}
