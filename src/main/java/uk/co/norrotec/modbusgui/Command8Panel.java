/*
 * Builds the Swing form for a Modbus function 8 diagnostics command. It has a slave ID, a
 * sub-function combo, a radix selector and a send-data word, and shows the received word
 * read-only. In tester mode an editable expected-data pattern sits beside the received word. Edits
 * in any field are re-fired to listeners registered on the panel, and radix changes are pushed
 * into every numeric field once the selector settles. setCommand loads a Command8 into the fields,
 * createCommand builds one back from them, and haveValuesChanged compares the two. After each load
 * or result, the actual word is coloured against the expected pattern.
 */
package uk.co.norrotec.modbusgui;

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
import uk.co.norrotec.gui.MirrorField;
import uk.co.norrotec.gui.StatusBar;
import uk.co.norrotec.gui.WComboBox;
import uk.co.norrotec.gui.WComponent;
import uk.co.norrotec.gui.WIntegerField;
import uk.co.norrotec.gui.WNumericField;
import uk.co.norrotec.gui.WNumericPatternField;
import uk.co.norrotec.modbus.ModbusException;
import uk.co.norrotec.util.Numeric;

public class Command8Panel
implements CommandPanel
{
    private final Frontend frontend;
    private final Settings settings;
    private final ValueEventSource listeners;
    /**
     * When false, expectedRcvdDataField, actualLabel and expectedLabel are left null, so every use
     * of them is guarded by this flag.
     */
    private final boolean isTester;
    private final boolean isEditor;
    /**
     * Starts true, so mismatches are coloured until highlightErrors(false) turns it off.
     */
    private boolean highlight;
    private final StatusBar statusBar;
    private final GridBagPanel panel;
    private final WComponent <Integer> subFunctionField;
    private final WIntegerField sendDataField;
    private final WNumericField actualRcvdDataField;
    private final WNumericPatternField expectedRcvdDataField;
    private final RadixSelector radixSelector;
    private final WComponent <Integer> slaveIdField;
    private final JLabel actualLabel;
    private final JLabel expectedLabel;
    /**
     * Last result passed to setActualResult, or null; createCommand copies it into each new
     * command so it survives a rebuild.
     */
    private Command8.Result actualResult;

    public Command8Panel (Frontend frontend, Settings settings,
        StatusBar statusBar, MirrorField mirror, boolean isTester,
        boolean isEditor)
    {
        Event.checkIsEventDispatchThread ();

        this.frontend = frontend;
        this.settings = settings;
        this.statusBar = statusBar;
        this.isTester = isTester;
        this.isEditor = isEditor;
        this.listeners = new ValueEventSource ();
        this.highlight = true;
        this.actualResult = null;

        panel = new GridBagPanel ();
        panel.addTitle ("8 Diagnostics", 3);

        // Slave ID
        {
            // The initial slave ID comes from the general settings, the same source
            // setCommand(null) uses to reset it.
            int id = settings.getGeneral().getSlaveId ().getValue ();
            // Limited to 0..255, one byte.
            slaveIdField = new WIntegerField (statusBar, "Slave ID", 0, 255,
                id);
            slaveIdField.setToolTipText ("Slave identifier");
            slaveIdField.setWidthChars (4);
            slaveIdField.setMnemonic (KeyEvent.VK_I);
            slaveIdField.setMirror (mirror);

            GridBagConstraints constraints = panel.createConstraints ();
            panel.add (slaveIdField.getLabel (), constraints);
            constraints.gridx = 1;
            constraints.gridwidth = 2;
            panel.add (slaveIdField.getComponent (), constraints);
        }

        // Sub-function
        {
            // Parallel to names: codes[i] is shown as names[i], so both arrays must keep the same
            // order and length.
            Integer [] codes = new Integer []
            {
                 0,  1,  2, 10, 11, 12, 13, 14,
                15, 16, 17, 18, 19, 20
            };
            String [] names = new String []
            {
                "00 Query Data",
                "01 Restart Comm",
                "02 Diagnostic Register",
                "10 Clear Counters",
                "11 Bus Message Count",
                "12 Bus Comm Error Count",
                "13 Bus Exception Count",
                "14 Slave Message Count",
                "15 Slave No Response Count",
                "16 Slave NAK Count",
                "17 Slave Busy Count",
                "18 Bus Char Overrun Count",
                "19 Overrun Error Count",
                "20 Clear Overrun Counter",
            };

            subFunctionField = new WComboBox <> ("Sub-function",
                codes, names);
            subFunctionField.setToolTipText ("Diagnostic sub-function code");
            // A second call with an array whose entries follow the order of codes.
            subFunctionField.setToolTipText (new String []
            {
                "00 Return Query Data",
                "01 Restart Comm Option",
                "02 Return Diagnostic Register",
                "10 Clear Counters",
                "11 Return Bus Message Count",
                "12 Return Bus Comm Error Count",
                "13 Return Bus Exception Count",
                "14 Return Slave Message Count",
                "15 Return Slave No Response Count",
                "16 Return Slave NAK Count",
                "17 Return Slave Busy Count",
                "18 Return Bus Character Overrun Count",
                "19 Return Overrun Error Count",
                "20 Clear Overrun Counter"
            });
            subFunctionField.setMnemonic (KeyEvent.VK_F);

            GridBagConstraints constraints = panel.createConstraints ();
            panel.add (subFunctionField.getLabel (), constraints);
            constraints.gridx = 1;
            constraints.gridwidth = 2;
            panel.add (subFunctionField.getComponent (), constraints);
        }

        // Radix
        {
            radixSelector = new RadixSelector (false);
            // Set before the numeric fields are built, because each of them reads
            // radixSelector.getValue() when it is created.
            radixSelector.setRadix (10);

            GridBagConstraints constraints = panel.createConstraints ();
            panel.add (radixSelector.getLabel (), constraints);
            constraints.gridx = 1;
            constraints.gridwidth = 2;
            panel.add (radixSelector.getComponent (), constraints);
        }

        // Send data
        {
            // The range 0..65535 matches the uint16 type of the received field.
            sendDataField = new WIntegerField (statusBar, "Send Data",
                             0, 65535, 0);
            sendDataField.setRadix (radixSelector.getValue ());
            sendDataField.setToolTipText ("Data to send in request");
            sendDataField.setMnemonic (KeyEvent.VK_D, 5);
            sendDataField.setWidthChars (17);
            sendDataField.setMirror (mirror);

            GridBagConstraints constraints = panel.createConstraints ();
            panel.add (sendDataField.getLabel (), constraints);
            constraints.gridx = 1;
            constraints.gridwidth = 2;
            panel.add (sendDataField.getComponent (), constraints);
        }

        // Received data
        actualRcvdDataField = new WNumericField (statusBar, "Received Data");
        actualRcvdDataField.setType (Numeric.Type.uint16);
        actualRcvdDataField.setRadix (radixSelector.getValue ());
        actualRcvdDataField.setToolTipText ("Data received in response");
        // Read-only here; its value changes through setActualResult and is copied out by
        // expectActual.
        actualRcvdDataField.setEditable (false);
        {
            actualRcvdDataField.setWidthChars (17);

            // Tester layout puts a header row with Expected in column 1 and Actual in column 2,
            // then one row holding both fields under the shared Received Data label. The other
            // layout lets the received field span both columns.
            if (isTester)
            {
                // Actual and expected labels
                actualLabel = new JLabel ("Actual Result");
                expectedLabel = new JLabel ("Expected Result");
                // Built with no label of its own, because its row label is the received field's
                // label.
                expectedRcvdDataField = new WNumericPatternField (statusBar,
                                                                   null, true);
                expectedRcvdDataField.setType (Numeric.Type.uint16);
                expectedRcvdDataField.setRadix (radixSelector.getValue ());
                expectedRcvdDataField.setToolTipText (
                    "Expected data received in response");
                expectedRcvdDataField.setWidthChars (17);
                // Given the name "Received Data" for the mirror because the field itself has no
                // label.
                expectedRcvdDataField.setMirror (mirror,
                                                  "Received Data");

                GridBagConstraints constraints = panel.createConstraints ();
                constraints.gridx = 1;
                panel.add (expectedLabel, constraints);
                constraints.gridx = 2;
                panel.add (actualLabel, constraints);

                constraints = panel.createConstraints ();
                panel.add (actualRcvdDataField.getLabel (), constraints);
                constraints.gridx = 1;
                panel.add (expectedRcvdDataField.getComponent (), constraints);
                constraints.gridx = 2;
                panel.add (actualRcvdDataField.getComponent (), constraints);
            }
            else
            {
                actualLabel = null;
                expectedLabel = null;
                expectedRcvdDataField = null;
                GridBagConstraints constraints = panel.createConstraints ();
                panel.add (actualRcvdDataField.getLabel (), constraints);
                constraints.gridx = 1;
                constraints.gridwidth = 2;
                panel.add (actualRcvdDataField.getComponent (), constraints);
                constraints.gridy++;
            }
        }

        // One shared listener re-fires each field's event, so a panel listener hears any edit
        // without knowing the individual fields.
        ValueListener vl = new ValueListener ()
            {
                public void valueChanged (ValueEvent event)
                {
                    Event.checkIsEventDispatchThread ();
                    listeners.fireValueChanged (event);
                }
            };

        slaveIdField.addValueListener (vl);
        subFunctionField.addValueListener (vl);
        sendDataField.addValueListener (vl);
        if (isTester)
        {
            expectedRcvdDataField.addValueListener (vl);
        }

        // Every radix event clears the status bar and is forwarded. The fields are re-radixed only
        // when the event is not marked as still changing, which avoids reformatting on
        // intermediate selections.
        radixSelector.addValueListener (new ValueListener ()
            {
                public void valueChanged (ValueEvent event)
                {
                    Event.checkIsEventDispatchThread ();
                    statusBar.clear ();
                    if (!event.isChanging ())
                    {
                        int radix = radixSelector.getValue ();
                        sendDataField.setRadix (radix);
                        actualRcvdDataField.setRadix (radix);
                        if (isTester)
                        {
                            expectedRcvdDataField.setRadix (radix);
                        }
                    }
                    listeners.fireValueChanged (event);
                }
            });
    }

    @Override
    public JPanel getPanel ()
    {
        return panel;
    }

    @Override
    public String getTitle ()
    {
        return "8 Diagnostics";
    }

    @Override
    public String getTag ()
    {
        return "cmd_8";
    }

    @Override
    public String getName ()
    {
        return "8 Diagnostics";
    }

    @Override
    public Action getHelpAction ()
    {
        return frontend.getHelpAction ("command_define");
    }

    @Override
    public void initialize ()
    {
    }

    /**
     * The editable flag only gates the expected field and its label. Slave ID, sub-function, send
     * data, radix and the read-only received field follow enabled alone.
     */
    @Override
    public void setEnabled (boolean enabled, boolean editable)
    {
        slaveIdField.setEnabled (enabled);
        subFunctionField.setEnabled (enabled);
        sendDataField.setEnabled (enabled);
        actualRcvdDataField.setEnabled (enabled);
        if (isTester)
        {
            actualLabel.setEnabled (enabled);
            expectedLabel.setEnabled (enabled && editable);
            expectedRcvdDataField.setEnabled (enabled && editable);
        }
        radixSelector.setEnabled (enabled);
    }

    @Override
    public void highlightErrors (boolean highlight)
    {
        // Recolouring happens only when the flag actually flips, so repeated calls with the same
        // value do nothing.
        if (highlight != this.highlight)
        {
            this.highlight = highlight;
            highlightErrors ();
        }
    }

    /**
     * Stops at the first field that fails, in the order slave ID, sub-function, send data, then
     * the expected pattern in tester mode.
     */
    @Override
    public boolean checkFields ()
    {
        Event.checkIsEventDispatchThread ();
        if (!slaveIdField.checkValue ())
        {
            return false;
        }
        if (!subFunctionField.checkValue ())
        {
            return false;
        }
        if (!sendDataField.checkValue ())
        {
            return false;
        }
        if (isTester && !expectedRcvdDataField.checkValue ())
        {
            return false;
        }
        return true;
    }

    @Override
    public void setSlaveId (int id)
    {
        slaveIdField.setValue (id);
    }

    /**
     * Colours the received field with the error background only when highlighting is on and the
     * expected pattern does not match the actual value. With highlight false, the background is
     * always the inactive colour.
     */
    private void highlightErrors ()
    {
        if (!isTester)
        {
            return;
        }

        Numeric.Value actual = actualRcvdDataField.getValue ();
        Numeric.Pattern expected = expectedRcvdDataField.getValue ();
        actualRcvdDataField.setBackground (highlight && !expected.matches (actual)
            ? Gui.COLOUR_BACKGROUND_ERROR
            : Gui.COLOUR_BACKGROUND_INACTIVE);
    }

    /**
     * A null command resets to defaults: the slave ID from settings, sub-function 0, radix 10,
     * send data 0 and no expected or actual result. The radix is pushed into the numeric fields
     * directly, ahead of setting their values, so the send value is shown in the new radix.
     */
    @Override
    public void setCommand (Command command)
    {
        if (command == null)
        {
            int slaveId = settings.getGeneral().getSlaveId ().getValue ();
            slaveIdField.setValue (slaveId);
            subFunctionField.setValue (0);
            radixSelector.setValue (10);
            sendDataField.setRadix (10);
            sendDataField.setValue (0);
            actualRcvdDataField.setRadix (10);
            if (isTester)
            {
                expectedRcvdDataField.setRadix (10);
            }
            setExpectedResult (null);
            setActualResult (null);
        }
        else
        {
            // Any command that is not a Command8 fails here with a ClassCastException.
            Command8 command8 = (Command8) command;
            slaveIdField.setValue (command8.getSlaveId ());
            subFunctionField.setValue (command8.getSubFunction ());
            int radix = command8.getRadix ();
            radixSelector.setValue (radix);
            sendDataField.setRadix (radix);
            sendDataField.setValue (command8.getSendData ());
            actualRcvdDataField.setRadix (radix);
            if (isTester)
            {
                expectedRcvdDataField.setRadix (radix);
            }
            setExpectedResult (command8.getExpectedResult ());
            setActualResult (command8.getActualResult ());
        }
        // Recolours once more after both results are in place, since the colour depends on the
        // pair.
        highlightErrors ();
    }

    @Override
    public void setActualResult (Command.Result result)
    {
        // A null result casts to null without error; that case is handled below.
        actualResult = (Command8.Result) result;
        if (result == null)
        {
            // The undef uint16 value with the inactive background marks that there is no response
            // yet.
            actualRcvdDataField.setValue (Numeric.Type.uint16.undef);
            actualRcvdDataField.setBackground (
                Gui.COLOUR_BACKGROUND_INACTIVE);
        }
        else
        {
            actualRcvdDataField.setValue (actualResult.getActualData ());
            ModbusException exception = actualResult.getException ();
            if (exception != null)
            {
                // The exception is reported on the status bar while the received value from the
                // result is still displayed.
                statusBar.showException (exception);
            }
        }
        // In tester mode this may replace the inactive background set above with the error colour,
        // when the expected pattern does not match the undef value.
        highlightErrors ();
    }

    /**
     * Does nothing outside tester mode, because the expected field does not exist there.
     */
    private void setExpectedResult (Command.Result result)
    {
        if (isTester)
        {
            if (result == null)
            {
                // No expected result clears the pattern to the uint16 empty pattern.
                expectedRcvdDataField.setValue (Numeric.Type.uint16.emptyPattern);
            }
            else
            {
                Command8.Result r8 = (Command8.Result) result;
                expectedRcvdDataField.setValue (r8.getExpectedData ());
            }
            highlightErrors ();
        }
    }

    @Override
    public void expectActual ()
    {
        if (!isTester)
        {
            return;
        }

        // Copies whatever is currently shown as the received value into the expected pattern, then
        // recolours.
        Numeric.Value value = actualRcvdDataField.getValue ();
        expectedRcvdDataField.setValue (new Numeric.Pattern (value));
        highlightErrors ();
    }

    @Override
    public Command8 createCommand (String name, String description,
        ModbusException expectedException)
    {
        Command8 command;
        if (isTester)
        {
            // The tester form carries the expected exception and pattern. The non-tester form
            // below drops the expectedException argument.
            command = new Command8 (name, description,
                slaveIdField.getValue (), subFunctionField.getValue (),
                radixSelector.getValue (), sendDataField.getValue (),
                expectedException,
                expectedRcvdDataField.getValue ());
        }
        else
        {
            command = new Command8 (name, description,
                slaveIdField.getValue (), subFunctionField.getValue (),
                    radixSelector.getValue (), sendDataField.getValue ());
        }
        // Attaches the panel's last actual result, or null, so rebuilding a command keeps the last
        // run's outcome.
        command.setActualResult (actualResult);
        return command;
    }

    @Override
    public boolean haveValuesChanged (Command command)
    {
        // Every field is checked without stopping early, and the method returns true if any field
        // differs from the command.
        boolean changed = false;
        Command8 command8 = (Command8) command;
        if (slaveIdField.hasValueChanged (command8.getSlaveId ()))
        {
            changed = true;
        }
        if (subFunctionField.hasValueChanged (command8.getSubFunction ()))
        {
            changed = true;
        }
        if (radixSelector.hasValueChanged (command8.getRadix ()))
        {
            changed = true;
        }
        if (sendDataField.hasValueChanged (command8.getSendData ()))
        {
            changed = true;
        }
        if (isTester)
        {
            // In tester mode the command must carry an expected result, because its expected data
            // is read without a null check.
            Command8.Result result = command8.getExpectedResult ();
            if (expectedRcvdDataField.hasValueChanged (result.getExpectedData ()))
            {
                changed = true;
            }
        }
        return changed;
    }

    @Override
    public void addValueListener (ValueListener listener)
    {
        listeners.addListener (listener);
    }

    @Override
    public void removeValueListener (ValueListener listener)
    {
        listeners.removeListener (listener);
    }
}
