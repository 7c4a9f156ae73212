package uk.co.norrotec.modbusgui;

import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.KeyEvent;
import java.io.UnsupportedEncodingException;

import javax.swing.Action;
import javax.swing.JPanel;

import uk.co.norrotec.event.Event;
import uk.co.norrotec.event.ValueEvent;
import uk.co.norrotec.event.ValueEventSource;
import uk.co.norrotec.event.ValueListener;
import uk.co.norrotec.gui.GridBagPanel;
import uk.co.norrotec.gui.StatusBar;
import uk.co.norrotec.gui.WComponent;
import uk.co.norrotec.gui.WIntegerField;
import uk.co.norrotec.gui.WTextField;
import uk.co.norrotec.modbus.ModbusException;
import uk.co.norrotec.util.Numeric;
import uk.co.norrotec.util.Numeric.Value;

/**
 * GUI panel for a Report Slave ID command.
 */
public class Command17Panel implements CommandPanel {
    private final boolean isTester;
    private final boolean isEditor;
    private final StatusBar statusBar;
    private final Frontend frontend;
    private final Settings settings;
    private final ValueEventSource listeners;
    private final GridBagPanel panel;
    private WComponent<Integer> slaveIdField;
    /**
     * expectedDataPanel and expectedDataField are null outside tester mode. expectedSizeField
     * always exists but is shown and read only in tester mode.
     */
    private WComponent<Integer> expectedSizeField;
    private ByteTablePanel expectedDataPanel;
    private ByteTablePanel actualDataPanel;
    private WTextField expectedDataField;
    private WTextField actualDataField;
    private Command17.Result actualResult;

    /**
     * Create a new Report Slave ID command panel.
     * 
     * @param frontend
     * @param settings
     * @param statusBar
     * @param isTester
     * @param isEditor
     */
    public Command17Panel (Frontend frontend, Settings settings,
            StatusBar statusBar, boolean isTester, boolean isEditor) {
        super ();
        // Swing components are built here, so construction must run on the event dispatch thread.
        Event.checkIsEventDispatchThread ();

        this.frontend = frontend;
        this.settings = settings;
        this.statusBar = statusBar;
        this.isTester = isTester;
        this.isEditor = isEditor;
        listeners = new ValueEventSource ();
        actualResult = null;

        panel = new GridBagPanel ();
        panel.addTitle (Command17.typeName, 3);
        GridBagPanel headerPanel = new GridBagPanel ();
        GridBagConstraints gbc = panel.createConstraints ();
        gbc.insets = new Insets (2, 0, 2, 5);
        gbc.gridwidth = 2;
        panel.add (headerPanel, gbc);

        // slave id
        int defaultSlaveId = settings.getGeneral ().getSlaveId ().getValue ();
        // The field range starts at 1, so a configured slave ID of 0 is shown as 1.
        if (defaultSlaveId == 0) {
            defaultSlaveId = 1;
        }
        slaveIdField = new WIntegerField (statusBar, "Slave ID", 1, 255,
                defaultSlaveId);
        slaveIdField.setToolTipText ("Slave identifier");
        slaveIdField.setWidthChars (4);
        slaveIdField.setMnemonic (KeyEvent.VK_I);
        headerPanel.addComponent (slaveIdField);

        // expected data size field (tester only)
        expectedSizeField = new WIntegerField (statusBar, "Expected size", 0,
                0xfffd, 0);
        expectedSizeField.setToolTipText ("Expected number of data bytes");
        expectedSizeField.setWidthChars (6);
        expectedSizeField.setMnemonic (KeyEvent.VK_O);
        // The size field is created in every mode, but only testers see it.
        if (isTester) {
            headerPanel.addComponent (expectedSizeField);
        }

        GridBagPanel contentPanel = new GridBagPanel ();
        gbc.gridx = 2;
        gbc.gridwidth = 1;
        gbc.insets = new Insets (2, 5, 2, 5);
        panel.add (contentPanel, gbc);

        if (isTester) {

            // expected data
            expectedDataPanel = new ByteTablePanel ("Expected Data", 0,
                    isEditor, true, true, statusBar, 4);
            gbc = contentPanel.createConstraints ();
            gbc.fill = GridBagConstraints.HORIZONTAL;
            gbc.weightx = 1.0;
            contentPanel.add (expectedDataPanel, gbc);
            expectedDataField = new WTextField (statusBar, null);
            expectedDataField.setWidthChars (30);
            gbc = contentPanel.createConstraints ();
            gbc.fill = GridBagConstraints.HORIZONTAL;
            gbc.weightx = 1.0;
            contentPanel.add (expectedDataField.getComponent (), gbc);

            // actual data
            actualDataPanel = new ByteTablePanel ("Actual Data", 0, isEditor,
                    false, false, statusBar, 4);
            gbc = contentPanel.createConstraints ();
            gbc.fill = GridBagConstraints.HORIZONTAL;
            gbc.weightx = 1.0;
            contentPanel.add (actualDataPanel, gbc);
            actualDataField = new WTextField (statusBar, null);
            actualDataField.setWidthChars (30);
            actualDataField.setEditable (false);
            gbc = contentPanel.createConstraints ();
            gbc.fill = GridBagConstraints.HORIZONTAL;
            gbc.weightx = 1.0;
            contentPanel.add (actualDataField.getComponent (), gbc);
            // This seeds the actual table's comparison with the initial, empty expected data.
            actualDataPanel.setCompareData (expectedDataPanel.getData ());

            // propagate expected data table edits to size field
            expectedDataPanel.addValueListener (new ValueListener () {
                @Override
                public void valueChanged (ValueEvent event) {

                    // Size and comparison are updated only once an edit has finished. The event is
                    // forwarded to the panel's listeners either way.
                    if (!event.isChanging ()) {
                        // propagate expected data size
                        Value [] data = expectedDataPanel.getData ();
                        expectedSizeField.setValue (data.length);
                        setText (expectedDataField, data);
                        actualDataPanel.setCompareData (data);
                    }

                    // fire change on to parent
                    listeners.fireValueChanged (event);
                }
            });

            // propagate expected data edits to table
            expectedDataField.addValueListener (new ValueListener () {
                @Override
                public void valueChanged (ValueEvent event) {
                    if (event.isChanging ()) {
                        return;
                    }

                    try {
                        // Text is stored as its UTF-8 bytes, so the size counts bytes, not
                        // characters: "é" becomes 2 bytes. UTF-8 is always supported, so the catch
                        // cannot run.
                        Value [] data = Numeric.fromByteArray (
                                expectedDataField.getValue ().getBytes
                                ("UTF-8"));
                        expectedDataPanel.setData (data);
                        expectedSizeField.setValue (data.length);
                        actualDataPanel.setCompareData (data);
                    } catch (UnsupportedEncodingException uee) {
                        throw new AssertionError ("Unreachable");
                    }

                    // fire change on to parent
                    listeners.fireValueChanged (event);
                }
            });

            // propagate expected data size edits to table
            expectedSizeField.addValueListener (new ValueListener () {
                @Override
                public void valueChanged (ValueEvent event) {
                    if (!event.isChanging ()) {

                        // propagate expected data size
                        expectedDataPanel.setSize (expectedSizeField
                                .getValue ());
                        Value [] data = expectedDataPanel.getData ();
                        setText (expectedDataField, data);
                        actualDataPanel.setCompareData (data);
                    }

                    // fire change on to parent
                    listeners.fireValueChanged (event);
                }
            });

        } else {
            expectedDataPanel = null;
            expectedDataField = null;

            // just the actual data table
            actualDataPanel = new ByteTablePanel ("Received Data", 0, isEditor,
                    false, false, statusBar, 5);
            gbc = contentPanel.createConstraints ();
            gbc.fill = GridBagConstraints.HORIZONTAL;
            gbc.weightx = 1.0;
            contentPanel.add (actualDataPanel, gbc);
            actualDataField = new WTextField (statusBar, null);
            actualDataField.setWidthChars (30);
            actualDataField.setEditable (false);
            gbc = contentPanel.createConstraints ();
            gbc.fill = GridBagConstraints.HORIZONTAL;
            gbc.weightx = 1.0;
            contentPanel.add (actualDataField.getComponent (), gbc);
        }

        // fire parent change listener when the slave id changes
        ValueListener firingListener = new ValueListener () {
            @Override
            public void valueChanged (ValueEvent event) {
                // Panel listeners are fired only on the event dispatch thread.
                Event.checkIsEventDispatchThread ();
                listeners.fireValueChanged (event);
            }
        };
        slaveIdField.addValueListener (firingListener);

    }

    /**
     * @return the GUI panel
     */
    @Override
    public JPanel getPanel () {
        return panel;
    }

    @Override
    public String getTitle () {
        return Command17.typeName;
    }

    @Override
    public String getTag () {
        return Command17.tag;
    }

    @Override
    public String getName () {
        return Command17.typeName;
    }

    /**
     * @return the help action
     */
    @Override
    public Action getHelpAction () {
        return frontend.getHelpAction ("commands#command_define");
    }

    /**
     * Initialize the command GUI.
     */
    @Override
    public void initialize () {
    }

    /**
     * Enable or disable the controls on the panel.
     * 
     * @param enable enables all controls
     * @param selected together with enable, enables the expected-result
     *        controls
     */
    @Override
    public void setEnabled (boolean enable, boolean selected) {
        slaveIdField.setEnabled (enable);
        actualDataPanel.setEnabled (enable);
        if (isTester) {
            // Expected-result controls need both enable and selected. The slave ID field and the
            // actual table follow enable alone.
            expectedSizeField.setEnabled (enable && selected);
            expectedDataPanel.setEnabled (enable && selected);
            expectedDataField.setEnabled (enable && selected);
        }
    }

    /**
     * Enable or disable highlighting.
     * 
     * @param enable
     */
    @Override
    public void highlightErrors (boolean enable) {
        actualDataPanel.highlightErrors (enable);
    }

    /**
     * Work through the component fields on the panel and check them.
     * 
     * @return true if all values are valid, false if validation failed.
     */
    @Override
    public boolean checkFields () {
        Event.checkIsEventDispatchThread ();
        // The status bar is cleared first, so only messages from this check remain. The first
        // failing field ends the check.
        statusBar.clear ();

        // slave id
        if (!slaveIdField.checkValue ()) {
            return false;
        }

        if (isTester) {
            // expected data
            if (!expectedDataPanel.stopEditing ()) {
                return false;
            }

            // expected size
            if (!expectedSizeField.checkValue ()) {
                return false;
            }
        }

        return true;
    }

    /**
     * Set the slave identifier.
     * 
     * @param slaveId Slave identifier to use on the command panel.
     */
    @Override
    public void setSlaveId (int slaveId) {
        // The field range starts at 1, so 0 is shown as 1.
        if (slaveId == 0) {
            slaveId = 1;
        }
        slaveIdField.setValue (slaveId);
    }

    /**
     * Load a command into the fields on the panel.
     * 
     * @param command
     */
    @Override
    public void setCommand (Command command) {
        if (command == null) {
            int slaveId = settings.getGeneral ().getSlaveId ().getValue ();
            // A null command falls back to the configured slave ID, with 0 mapped to 1 as in the
            // constructor.
            if (slaveId == 0) {
                slaveId = 1;
            }
            slaveIdField.setValue (slaveId);
            setActualResult (null);
            setExpectedResult (null);
        } else {
            Command17 command17 = (Command17) command;
            slaveIdField.setValue (command17.getSlaveId ());
            setActualResult (command17.getActualResult ());
            setExpectedResult (command17.getExpectedResult ());
        }
    }

    private void setText (WTextField textField, Value [] data) {
        try {
            // Bytes are decoded as UTF-8, and sequences that are not valid UTF-8 become
            // replacement characters. The text may therefore not convert back to the same bytes.
            textField.setValue (new String (Numeric.toByteArray
                    (data), "UTF-8"));
        } catch (UnsupportedEncodingException uee) {
            throw new AssertionError ("Unreachable");
        }
    }

    /**
     * Set actual result display areas from stored actual results.
     * 
     * @param result
     */
    @Override
    public void setActualResult (Command.Result result) {
        // The result is kept so that createCommand can carry it into the next command.
        actualResult = (Command17.Result) result;
        if (result == null) {
            actualDataPanel.reset ();
            actualDataField.setValue ("");
        } else {
            Value [] data = actualResult.getData ();
            actualDataPanel.setData (data);
            setText (actualDataField, data);
            ModbusException exception = actualResult.getException ();
            if (exception != null) {
                // A result with an exception has empty data, so the table shows nothing and the
                // error goes to the status bar.
                statusBar.showException (exception);
            }
        }
    }

    /**
     * Set expected result display areas from stored expected results.
     * 
     * @param result
     */
    private void setExpectedResult (Command.Result result) {
        if (isTester) {
            // Table, text, size and comparison are all set from one array so the four stay in
            // step. A null result shows as zero bytes.
            Value[] data;
            if (result == null) {
                data = new Value[0];
            } else {
                data = ((Command17.Result) result).getData ();
            }
            expectedDataPanel.setData (data);
            setText (expectedDataField, data);
            expectedSizeField.setValue (data.length);
            actualDataPanel.setCompareData (data);
        }
    }

    /**
     * Set expected result from previous actual result.
     */
    @Override
    public void expectActual () {
        if (!isTester) {
            return;
        }

        // This copies what the actual table shows, not the stored result, into every expected
        // view.
        Value [] data = actualDataPanel.getData ();
        expectedDataPanel.setData (data);
        setText (expectedDataField, data);
        expectedSizeField.setValue (data.length);
        actualDataPanel.setCompareData (data);
    }

    /**
     * Create a command from the parameters on the panel.
     * 
     * @return new command using parameters shown on panel
     */
    @Override
    public Command17 createCommand (String name, String description,
            ModbusException exception) {
        Command17 command;
        if (isTester) {
            // Expected data comes from the table. The size field acts only through the table's
            // size.
            command = new Command17 (
                    name,
                    description,
                    slaveIdField.getValue (),
                    exception,
                    expectedDataPanel.getData ());
        } else {
            command = new Command17 (
                    name,
                    description,
                    slaveIdField.getValue ());
        }
        // The last actual result is carried over, so rebuilding a command after an edit keeps the
        // displayed response.
        command.setActualResult (actualResult);

        return command;
    }

    /**
     * Check whether editable values on the panel have changed from a
     * previous command.
     * 
     * @param command
     * @return true if field values have changed
     */
    @Override
    public boolean haveValuesChanged (Command command) {
        boolean changed = false;
        Command17 command17 = (Command17) command;

        // slave id
        if (slaveIdField.hasValueChanged (command17.getSlaveId ())) {
            changed = true;
        }

        if (isTester) {
            // expected data
            Command17.Result expectedResult
                    = (Command17.Result) command17.getExpectedResult ();
            if (expectedDataPanel.haveValuesChanged
                    (expectedResult.getData ())) {
                changed = true;
            }

            // expected size
            // a change of expected size just changes the contents of
            // the table
        }

        return changed;
    }

    /**
     * Add a value listener to the panel.
     * 
     * @param listener Listener to add.
     */
    @Override
    public void addValueListener (ValueListener listener) {
        listeners.addListener (listener);
    }

    /**
     * Remove a value listener from the panel.
     * 
     * @param listener Listener to remove.
     */
    @Override
    public void removeValueListener (ValueListener listener) {
        listeners.removeListener (listener);
    }
}
