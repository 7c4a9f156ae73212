/*
 * Builds the Swing form for Modbus function 8 (diagnostics). It lays out rows for slave ID,
 * sub-function, display radix, send data and received data, and in the Tester tab it adds a column
 * for the expected received value. Edits to any input are passed on to this panel's own listeners.
 * A radix change is also applied to every numeric field. setCommand fills the form from a Command8
 * or resets it to defaults, createCommand builds a Command8 from the current inputs, and
 * highlightErrors colours the received field when it differs from the expected one.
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
import uk.co.norrotec.gui.WComboBox;
import uk.co.norrotec.gui.WComponent;
import uk.co.norrotec.gui.WIntegerField;
import uk.co.norrotec.gui.WNumericField;
import uk.co.norrotec.modbus.ModbusException;
import uk.co.norrotec.util.Numeric;

/**
 * GUI panel for Modbus command 8: diagnostics.
 */
public class Command8Panel implements CommandPanel
{
    private final Frontend frontend;
    private final Settings settings;
    /**
     * Relay for outside listeners: edits to slave ID, sub-function, send data, expected data and
     * radix are all re-fired through this source, so a caller only registers with the panel.
     */
    private final ValueEventSource listeners;
    /**
     * Fixed at construction. When false, expectedRcvdDataField, actualLabel and expectedLabel stay
     * null, so each use of them below is guarded by this flag.
     */
    private final boolean isTester;
    /**
     * Starts true. highlightErrors() shows the error colour only while this is set.
     */
    private boolean highlight;

    private final StatusBar statusBar;
    private final JPanel panel;
    private final WComponent<Integer> subFunctionField;
    private final WIntegerField sendDataField;
    private final WNumericField actualRcvdDataField;
    private final WNumericField expectedRcvdDataField;
    /**
     * Single source of the display radix, copied into the send, received and expected fields.
     */
    private final RadixSelector radixSelector;
    private final WComponent<Integer> slaveIdField;
    private final JLabel actualLabel;
    private final JLabel expectedLabel;


    /**
     * Constructs a new <code>Command8Panel</code>.
     *
     * @param frontend for access to frontend functionality
     * @param settings the application settings
     * @param statusBar for status messages
     * @param isTester <code>true</code> if this is in the Tester tab
     */
    public Command8Panel (
            Frontend frontend,
            Settings settings,
            StatusBar statusBar,
            boolean isTester)
    {
        Event.checkIsEventDispatchThread ();

        this.frontend = frontend;
        this.settings = settings;
        this.statusBar = statusBar;
        this.isTester = isTester;
        listeners = new ValueEventSource ();
        highlight = true;

        panel = new JPanel ();
        panel.setLayout (new GridBagLayout ());
        // One constraints object is reused for every cell, and gridy is advanced after each row,
        // so rows appear in the order they are added.
        GridBagConstraints constraints = new GridBagConstraints ();
        constraints.gridx = 0;
        constraints.gridy = 0;
        constraints.gridwidth = 1;
        constraints.gridheight = 1;
        constraints.weightx = 0.0;
        constraints.weighty = 0.0;
        constraints.insets = new Insets (3, 5, 3, 5);
        constraints.fill = GridBagConstraints.NONE;

        JLabel label = Gui.createDialogHeading ("8 Diagnostics", 16);
        // The heading spans all three columns: label, expected and actual.
        constraints.gridwidth = 3;
        constraints.anchor = GridBagConstraints.CENTER;
        panel.add (label, constraints);
        constraints.gridy++;

        constraints.anchor = GridBagConstraints.NORTHWEST;

        int defaultSlave =
            settings.getGeneral ().getSlaveId ().getValue ();
        // A slave ID of 0 from the settings becomes 1, because the field accepts only 1 to 255.
        // setSlaveId and setCommand(null) apply the same rule.
        if (defaultSlave == 0)
            defaultSlave = 1;
        slaveIdField =
            new WIntegerField (statusBar, "Slave ID", 1, 255, defaultSlave);
        slaveIdField.setToolTipText ("Slave identifier");
        slaveIdField.setWidthChars (4);
        slaveIdField.setMnemonic (KeyEvent.VK_I);
        constraints.gridx = 0;
        constraints.gridwidth = 1;
        panel.add (slaveIdField.getLabel (), constraints);
        constraints.gridx = 1;
        constraints.gridwidth = 2;
        panel.add (slaveIdField.getComponent (), constraints);
        constraints.gridy++;

        // The code array and the text array are paired by index, so both must keep the same order
        // and length. Codes 5 to 9 are not offered.
        subFunctionField =
          new WComboBox<Integer>
            ("Sub-function",
             new Integer[] { 0, 1, 2, 3, 4, 10, 11, 12, 13 , 14 ,15, 16, 17,
                             18, 19, 20 },
             new String[] { "00 Query Data", "01 Restart Comm",
                            "02 Diagnostic Register", "03 Change ASCII Delimiter",
                            "04 Listen Only", "10 Clear Counters",
                            "11 Bus Message Count", "12 Bus Comm Error Count",
                            "13 Bus Exception Count", "14 Slave Message Count",
                            "15 Slave No Response Count", "16 Slave NAK Count",
                            "17 Slave Busy Count", "18 Bus Char Overrun Count",
                            "19 Overrun Error Count",
                            "20 Clear Overrun Counter" });
        subFunctionField.setToolTipText ("Diagnostic sub-function code");
          // Per-item tool tips, in the same order as the sub-function codes above.
          subFunctionField.setToolTipText
            (new String[] { "00 Return Query Data",
                            "01 Restart Comm Option",
                            "02 Return Diagnostic Register",
                            "03 Change ASCII Input Delimiter",
                            "04 Force Listen Only Mode",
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
                            "20 Clear Overrun Counter" });
        subFunctionField.setMnemonic (KeyEvent.VK_F);
        constraints.gridx = 0;
        constraints.gridwidth = 1;
        panel.add (subFunctionField.getLabel (), constraints);
        constraints.gridx = 1;
        constraints.gridwidth = 2;
        panel.add (subFunctionField.getComponent (), constraints);
        constraints.gridy++;

        radixSelector = new RadixSelector (false);
        // The same starting radix is copied into each numeric field as it is created, so all
        // fields begin in step with the selector.
        radixSelector.setRadix (0);

        constraints.gridx = 0;
        constraints.gridwidth = 1;
        panel.add (radixSelector.getLabel (), constraints);
        constraints.gridx = 1;
        constraints.gridwidth = 2;
        panel.add (radixSelector.getComponent (), constraints);
        constraints.gridy++;

        // Send data is limited to 0 to 65535, the range of one unsigned 16-bit word.
        sendDataField =
            new WIntegerField (statusBar, "Send Data", 0, 65535, 0);
        sendDataField.setRadix (radixSelector.getValue ());
        sendDataField.setToolTipText ("Data to send in request");
        sendDataField.setMnemonic (KeyEvent.VK_D, 5);
        sendDataField.setWidthChars (17);
        constraints.gridx = 0;
        constraints.gridwidth = 1;
        panel.add (sendDataField.getLabel (), constraints);
        constraints.gridx = 1;
        constraints.gridwidth = 2;
        panel.add (sendDataField.getComponent (), constraints);
        constraints.gridy++;

        actualRcvdDataField =
            new WNumericField (statusBar, "Received Data");
        actualRcvdDataField.setRadix (radixSelector.getValue ());
        actualRcvdDataField.setToolTipText ("Data received in response");
        // Read-only. It is filled only through setActualResults and setCommand.
        actualRcvdDataField.setEditable (false);
        actualRcvdDataField.setWidthChars (17);
        // Tester layout: a row of column headings first, then the shared row label in column 0,
        // the expected value in column 1 and the actual value in column 2, each one cell wide.
        if (isTester)
            {
            constraints.gridwidth = 1;
            actualLabel = new JLabel ("Actual Result");
            expectedLabel = new JLabel ("Expected Result");
            expectedRcvdDataField =
                new WNumericField (statusBar, null, true);
            expectedRcvdDataField.setRadix (radixSelector.getValue ());
            expectedRcvdDataField.setToolTipText
                ("Expected data received in response");
            expectedRcvdDataField.setWidthChars (17);
            constraints.gridx = 1;
            panel.add (expectedLabel, constraints);
            constraints.gridx = 2;
            panel.add (actualLabel, constraints);
            constraints.gridy++;
            constraints.gridx = 0;
            panel.add (actualRcvdDataField.getLabel (), constraints);
            constraints.gridx = 1;
            panel.add (expectedRcvdDataField.getComponent (), constraints);
            constraints.gridx = 2;
            panel.add (actualRcvdDataField.getComponent (), constraints);
            constraints.gridy++;
            }
        else
            {
            // The final fields must still be assigned on this path, so they are set to null.
            actualLabel = null;
            expectedLabel = null;
            expectedRcvdDataField = null;
            constraints.gridx = 0;
            constraints.gridwidth = 1;
            panel.add (actualRcvdDataField.getLabel (), constraints);
            constraints.gridx = 1;
            constraints.gridwidth = 2;
            panel.add (actualRcvdDataField.getComponent (), constraints);
            constraints.gridy++;
            }

        // One shared listener relays every input edit to this panel's listeners unchanged.
        ValueListener listener =
            new ValueListener ()
            {
            public void valueChanged (ValueEvent e)
                {
                Event.checkIsEventDispatchThread ();
                listeners.fireValueChanged (e);
                }
            };

        slaveIdField.addValueListener (listener);
        subFunctionField.addValueListener (listener);
        sendDataField.addValueListener (listener);
        if (isTester)
            expectedRcvdDataField.addValueListener (listener);

        /*
         * Update display radix when it is changed here
         */
        radixSelector.addValueListener (new ValueListener ()
          {
          // Clears the status bar on every radix event. The new radix is applied only once
          // e.isChanging() is false, so the fields are not reformatted mid-change. The event is
          // forwarded in both cases.
          public void valueChanged (ValueEvent e)
            {
            Event.checkIsEventDispatchThread ();

            statusBar.clear ();

            if (!e.isChanging ())
              {
              int radix = radixSelector.getValue ();
              sendDataField.setRadix (radix);
              actualRcvdDataField.setRadix (radix);
              if (isTester)
                expectedRcvdDataField.setRadix (radix);
              }

            listeners.fireValueChanged (e);
            }
          });
        }


    public JPanel getPanel ()
        {
        return panel;
        }


    public String getTitle ()
        {
        return "8 Diagnostics";
        }


    public String getTag ()
        {
        return "cmd_8";
        }


    public String getName ()
        {
        return "8 Diagnostics";
        }


    public Action getHelpAction ()
        {
        return frontend.getHelpAction ("commands#commands_basic");
        }


    /**
     * Nothing to prepare, since all fields are built in the constructor.
     */
    public void initialize ()
        {
        }


    /**
     * Covers every field, including the read-only received field and the radix selector. The
     * expected field is touched only in tester mode.
     */
    public void setEnabled (boolean isEnabled)
        {
        slaveIdField.setEnabled (isEnabled);
        subFunctionField.setEnabled (isEnabled);
        sendDataField.setEnabled (isEnabled);
        actualRcvdDataField.setEnabled (isEnabled);
        if (isTester)
            expectedRcvdDataField.setEnabled (isEnabled);
        radixSelector.setEnabled (isEnabled);
        }


    /**
     * Toggles just the expected field, leaving the others as setEnabled left them.
     */
    public void enableExpected (boolean isEnabled)
        {
        expectedRcvdDataField.setEnabled (isEnabled);
        }


    /**
     * Recolours only when the flag actually changes, so repeated calls with the same value do
     * nothing.
     */
    public void highlightErrors (boolean highlight)
        {
        if (highlight != this.highlight)
            {
            this.highlight = highlight;
            highlightErrors ();
            }
        }


    /**
     * Checks the inputs in order and returns false at the first failure. The radix selector and
     * the read-only received field are not checked.
     */
    public boolean checkFields ()
        {
        Event.checkIsEventDispatchThread ();

        if (!slaveIdField.checkValue ())
            return (false);
        if (!subFunctionField.checkValue ())
            return (false);
        if (!sendDataField.checkValue ())
            return (false);
        if (isTester && !expectedRcvdDataField.checkValue ())
            return (false);

        return (true);
        }


    public void setSlaveId (int slaveId)
        {
        // As in the constructor, 0 is replaced by 1 to stay inside the field's 1 to 255 range.
        if (slaveId == 0)
            slaveId = 1;

        slaveIdField.setValue (slaveId);
        }


    /**
     * When highlighting is on, marks the actual value with the error colour when it does not match
     * the expected value. The
     * test uses Numeric.Value.matches rather than equality.
     */
    private void highlightErrors ()
        {
        if (!isTester)
            /*
             * We're in the commands tab - don't do this
             */
            return;

        // Example: with highlight on and matches returning false, the background becomes the error
        // colour. When they match, or highlight is off, it returns to the inactive colour.
        Numeric.Value actual = actualRcvdDataField.getValue ();
        Numeric.Value expected = expectedRcvdDataField.getValue ();
        actualRcvdDataField.setBackground 
            (highlight && !actual.matches (expected) ?
             Gui.COLOUR_BACKGROUND_ERROR :
             Gui.COLOUR_BACKGROUND_INACTIVE); 
        }


    /**
     * A null command resets every field to its default. Otherwise cmd must be a Command8, because
     * it is cast. Each field's radix is set directly here as well as on the selector. Expected
     * results are loaded before actual ones so the final highlightErrors() compares the two new
     * values.
     */
    public void setCommand (Command cmd)
        {
        if (cmd == null)
            {
            int defaultSlave =
                settings.getGeneral ().getSlaveId ().getValue ();
            if (defaultSlave == 0)
                defaultSlave = 1;
            slaveIdField.setValue (defaultSlave);
            subFunctionField.setValue (0);
            radixSelector.setValue (0);
            sendDataField.setRadix (0);
            // Send data goes back to 0 in radix 0, matching the constructor's starting state.
            sendDataField.setValue (Integer.valueOf (0));
            actualRcvdDataField.setRadix (0);
            if (isTester)
                expectedRcvdDataField.setRadix (0);
            setExpectedResults (null);
            setActualResults (null);
            }
        else
            {
            Command8 cmd8 = (Command8)cmd;
            slaveIdField.setValue (cmd8.getSlaveId ());
            subFunctionField.setValue (cmd8.getSubFunction ());
            int radix = cmd8.getRadix ();
            radixSelector.setValue (radix);
            sendDataField.setRadix (radix);
            sendDataField.setValue (Integer.valueOf (cmd8.getSendData ()));
            actualRcvdDataField.setRadix (radix);
            if (isTester)
                expectedRcvdDataField.setRadix (radix);
            setExpectedResults (cmd8.getExpectedResult ());
            setActualResults (cmd8.getActualResult ());
            }

        // Recomputes the colour once both values are in place.
        highlightErrors ();
        }


    /**
     * A null result shows the undefined int16 value and the inactive background. Otherwise the
     * result must be a Command8.Result. Its received value is shown even when it carries an
     * exception, which is also reported on the status bar.
     */
    public void setActualResults (Command.Result result)
        {
        if (result == null)
            {
            actualRcvdDataField.setValue (Numeric.Type.int16.undef);
            actualRcvdDataField.setBackground
                (Gui.COLOUR_BACKGROUND_INACTIVE);
            }
        else
            {
            Command8.Result r8 = (Command8.Result)result;
            actualRcvdDataField.setValue (r8.getRcvdData ());

            ModbusException e = result.getException ();
            if (e != null)
                statusBar.showException (e);
            }

        highlightErrors ();
        }


    /**
     * Does nothing outside tester mode. null shows the undefined int16 value, as for the actual
     * field.
     */
    private void setExpectedResults (Command.Result result)
        {
        if (isTester)
            {
            if (result == null)
                expectedRcvdDataField.setValue (Numeric.Type.int16.undef);
            else
                {
                Command8.Result r8 = (Command8.Result)result;
                expectedRcvdDataField.setValue (r8.getRcvdData ());
                }
            highlightErrors ();
            }
        }


    /**
     * Copies the current received value into the expected field and recomputes the highlight
     * against it. Does nothing in the commands tab.
     */
    public void expectActual ()
        {
        if (!isTester)
            return;

        expectedRcvdDataField.setValue
            (actualRcvdDataField.getValue ());
        highlightErrors ();      
        }


    /**
     * Reads the current field values. The tester form also carries expectedException and the
     * expected received value. The commands-tab form omits both, so expectedException is ignored
     * there.
     */
    public Command8 createCommand (String name,
                                   ModbusException expectedException)
        {
        Command8 cmd;

        if (isTester)
            {
            cmd = new Command8 (name,
                                slaveIdField.getValue ().intValue (),
                                subFunctionField.getValue ().intValue (),
                                radixSelector.getValue ().intValue (),
                                sendDataField.getValue ().intValue (),
                                expectedException,
                                expectedRcvdDataField.getValue ());
            }
        else
            {
            cmd = new Command8 (name,
                                slaveIdField.getValue ().intValue (),
                                subFunctionField.getValue ().intValue (),
                                radixSelector.getValue ().intValue (),
                                sendDataField.getValue ().intValue ());
            }

        return cmd;
        }


    /**
     * Listeners receive the events relayed from the field and radix listeners set up in the
     * constructor.
     */
    public void addValueListener (ValueListener listener)
      {
      listeners.addListener (listener);
      }


    public void removeValueListener (ValueListener listener)
      {
      listeners.removeListener (listener);
      }
    }
