/*
 * A Swing panel for editing a function 16 command. Fields for slave id, address, count, type and
 * radix feed a CommandRegisterTableModel that is shown in a CommandValuePanel. Each field's
 * listener pushes finished changes into the model, and every event, changing or not, is passed on
 * to this panel's own listeners. `setCommand` loads a command into the fields and model,
 * `checkFields` validates the fields and commits any table edit, and `createCommand` builds a
 * Command16 from the current values. The constructor checks that it runs on the event dispatch
 * thread.
 */
package uk.co.norrotec.modbusgui;

import java.awt.BorderLayout;
import java.awt.EventQueue;
import java.awt.GridBagConstraints;
import java.awt.event.KeyEvent;

import javax.swing.Action;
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

public class Command16Panel
implements CommandPanel
{
    private final Frontend frontend;
    private final Settings settings;
	/**
	 * Outside listeners registered through addValueListener; they hear every change from the
	 * fields, the table and the big-value setting.
	 */
	private final ValueEventSource listeners;
    /**
     * Decides which Command16 constructor `createCommand` uses, and so whether an expected
     * exception is stored.
     */
    private final boolean isTester;
    private final StatusBar statusBar;

	private final JPanel outerPanel;

    private final CommandRegisterTableModel model;

    private final CommandValuePanel valuePanel;

    private final RadixSelector radixSelector;
    private final WComponent<Integer> addressField;
    private final WComponent<Integer> countField;
    private final TypeSelector typeSelector;
    private final WComponent<Integer> slaveIdField;

    public Command16Panel (Frontend frontend,
    Settings settings,
    StatusBar statusBar,
    final boolean useExpected)
    {
        Event.checkIsEventDispatchThread ();

        this.frontend = frontend;
        this.settings = settings;
        this.statusBar = statusBar;
        this.isTester = useExpected;

        listeners = new ValueEventSource ();

        outerPanel = new JPanel ();
        outerPanel.setLayout (new BorderLayout ());
        outerPanel.add (
            Gui.createDialogHeading (Command16.typeName, 16),
                BorderLayout.NORTH
            );

        GridBagPanel gridPanel = new GridBagPanel ();
        outerPanel.add (gridPanel, BorderLayout.CENTER);

        // Left hand panel
        GridBagPanel leftPanel = new GridBagPanel ();
        GridBagConstraints configGc = gridPanel.createConstraints ();
        gridPanel.add (leftPanel, configGc);

        // Slave id and address
        int slaveId = settings.getGeneral ().getSlaveId ().getValue ();
        // Starts from the slave id in general settings and accepts 0 to 255, the same range the
        // XML loader enforces.
        slaveIdField = new WIntegerField (statusBar, "Slave ID", 0, 255, slaveId);
        slaveIdField.setToolTipText ("Slave identifier");
        slaveIdField.setWidthChars (4);
        slaveIdField.setMnemonic (KeyEvent.VK_I);
        leftPanel.addComponent (slaveIdField);

        addressField = new WIntegerField (statusBar, "Address", 0, 65535, 0);
        addressField.setToolTipText ("Address of first register");
        addressField.setWidthChars (8);
        addressField.setMnemonic (KeyEvent.VK_A);
        leftPanel.addComponent (addressField);

        // Count
        countField = new WIntegerField (statusBar, "Count", 1, 65535, 1);
        countField.setToolTipText ("Number of values");
        countField.setMnemonic (KeyEvent.VK_O);
        countField.setWidthChars (8);
        leftPanel.addComponent (countField);

        // Data type
        typeSelector = new TypeSelector ();
        leftPanel.addComponent (typeSelector);

        // Radix
        radixSelector = new RadixSelector (true);
        radixSelector.setRadix (10);
        leftPanel.addComponent (radixSelector);

        // Register table model
        model = new CommandRegisterTableModel (
            settings.getBigValue ().getValue (),
            addressField.getValue ().intValue (),
            typeSelector.getValue (),
            radixSelector.getValue ().intValue (),
            countField.getValue ().intValue (),
            false,
            true);

        // Right hand panel
        valuePanel = new CommandValuePanel ("Values", model, statusBar, 10);
        valuePanel.setMnemonic (KeyEvent.VK_V);
        configGc.gridx = 1;
        gridPanel.add (valuePanel, configGc);

        // Used only for the slave id and the value table, whose changes need no model update and
        // are just passed on.
        ValueListener forwarder = new ValueListener ()
        {
            public void valueChanged (ValueEvent event)
            {
                Event.checkIsEventDispatchThread ();
                listeners.fireValueChanged (event);
            }
        };
        slaveIdField.addValueListener (forwarder);
        valuePanel.addValueListener (forwarder);

        typeSelector.addValueListener (
            new ValueListener ()
            {
                public void valueChanged (ValueEvent ev)
                {
                    // Events still in progress are not applied to the model, so it only sees
                    // settled values, but they are still forwarded.
                    if (!ev.isChanging ()) {
                        Numeric.Type newType = typeSelector.getValue ();
                        model.setType (newType);
                        // Calling setEnabled(true) recomputes whether the radix selector applies
                        // to the new type; it also enables every other field.
                        setEnabled (true);  // enable/disable radix display
                    }
                    listeners.fireValueChanged (ev);
                }
            }
        );

        radixSelector.addValueListener (
            new ValueListener ()
            {
                public void valueChanged (ValueEvent ev)
                {
                    if (!ev.isChanging ()) {
                        model.setRadix (radixSelector.getValue ().intValue ());
                    }
                    listeners.fireValueChanged (ev);
                }
            }
        );

        addressField.addValueListener (
            new ValueListener ()
            {
                public void valueChanged (ValueEvent ev)
                {
                    if (!ev.isChanging ()) {
                        model.setAddress (addressField.getValue ().intValue ());
                    }
                    listeners.fireValueChanged (ev);
                }
            }
        );

        countField.addValueListener (
            new ValueListener ()
            {
                public void valueChanged (ValueEvent ev)
                {
                    if (!ev.isChanging ()) {
                        model.setSize (countField.getValue ().intValue ());
                    }
                    listeners.fireValueChanged (ev);
                }
            }
        );

        settings.getBigValue ().addValueListener (
            new ValueListener ()
            {
                public void valueChanged (ValueEvent ev)
                {
                    if (!ev.isChanging ()) {
                        // The big-value flags are shared settings, so a change made elsewhere
                        // reformats this panel's table.
                        model.setBigValueFlags (settings.getBigValue ().getValue ());
                    }
                    listeners.fireValueChanged (ev);
                }
            }
        );
    }

    //-----
    // Interface CommandPanel
    //-----

    public JPanel getPanel () { return outerPanel; }

    public String getTitle () { return Command16.typeName; }

    public String getTag () { return Command16.tag; }

    public String getName () { return "16 Write Registers"; }

    public Action getHelpAction () {
        return frontend.getHelpAction ("commands#commands_basic");
    }

    public void initialize () { }

    public void setEnabled (boolean enabled)
    {
        slaveIdField.setEnabled (enabled);
    // Enable or disable the type and radix selectors
        typeSelector.setEnabled (enabled);
        Numeric.Type type = typeSelector.getValue ();

        // Float and single-bit types have no radix choice, so the selector is disabled and forced
        // to 10 even when the panel is being enabled; the model is updated directly so it matches.
        if (type.isFloat () || type == Numeric.Type.int1) {
            radixSelector.setEnabled (false);
            radixSelector.setRadix (10);
            model.setRadix (10);
        } else {
            radixSelector.setEnabled (enabled);
        }
        countField.setEnabled (enabled);
        addressField.setEnabled (enabled);
        valuePanel.setEnabled (enabled);
    }

    // Satisfy CommandPanel interface
    public void enableExpected (boolean state) { }

    // Satisfy CommandPanel interface
    public void highlightErrors (boolean state) { }

    /**
     * Checks each field in turn and stops at the first that fails, then commits a cell edit still
     * open in the table. It returns false if that edit cannot be committed.
     */
    public boolean checkFields ()
    {
    assert EventQueue.isDispatchThread ();

    boolean success;
    success = slaveIdField.checkValue ();
    if (!success) {
        return false;
    }

        success = typeSelector.checkValue ();
        if (!success) {
            return false;
        }

    success = radixSelector.checkValue ();
    if (!success) {
        return false;
    }

    success = countField.checkValue ();
    if (!success) {
        return false;
    }

    success = addressField.checkValue ();
    if (!success) {
        return false;
    }

        // Commit any edit in progress in the value table
if (!valuePanel.stopEditing ()) {
            return false;
        }

        return true;
    }

    public void setSlaveId (int slaveId)
    {
        slaveIdField.setValue (slaveId);
    }

    public void setCommand (Command command)
    {
        // Drops any open cell edit first, so half-typed text is not applied to the command being
        // loaded.
        valuePanel.cancelEditing ();
        // A null command resets everything to defaults, and the model is set directly as well as
        // through the fields, so it matches them without depending on listener events firing.
        if (command == null) {
            int slaveId = settings.getGeneral ().getSlaveId ().getValue ();
            slaveIdField.setValue (slaveId);
            addressField.setValue (0);
            countField.setValue (1);
            typeSelector.setValue (Numeric.Type.int16);
            radixSelector.setValue (10);
            model.setAddress (0);
            model.setType (typeSelector.getValue ());
            model.setRadix (radixSelector.getValue ().intValue ());
            model.setSize (countField.getValue ().intValue ());
            model.reset ();
        } else {
            // Any non-null command passed here must be a Command16, otherwise the cast throws
            // ClassCastException.
            Command16 cmdModel = (Command16) command;
            slaveIdField.setValue (cmdModel.getSlaveId ());
            addressField.setValue (cmdModel.getAddress ());
            // The count is taken from the number of stored values, not stored separately, since
            // the command keeps no count of its own.
            countField.setValue (cmdModel.getData ().length);
            typeSelector.setValue (cmdModel.getType ());
            radixSelector.setValue (cmdModel.getRadix ());
            model.setAddress (cmdModel.getAddress ());
            model.setType (cmdModel.getType ());
            model.setRadix (cmdModel.getRadix ());
            model.setActualData (cmdModel.getData ().clone ());
        }
    }

    public void setActualResults (Command.Result result)
    {
    ModbusException ex;
    // Only a failure is shown: a null result, or one with no exception, leaves the status bar
    // unchanged.
    if (result != null) {
        ex = result.getException ();
        if (ex != null) {
            statusBar.showException (ex);
        }
    }
    }

    public void expectActual () { }

    /**
     * `ex` is used only when the panel is in tester mode; otherwise it is ignored and the command
     * has no expected result.
     */
    public Command16 createCommand (String name, ModbusException ex)
    {
    if (isTester) {
            Command16 cmd = new Command16 (name,
                slaveIdField.getValue ().intValue (),
                addressField.getValue ().intValue (),
                typeSelector.getValue (),
        radixSelector.getValue ().intValue (),
        model.getActualData (),
                ex);
            return cmd;
    }
    else {
            Command16 cmd = new Command16 (name,
                slaveIdField.getValue ().intValue (),
                addressField.getValue ().intValue (),
                typeSelector.getValue (),
                radixSelector.getValue ().intValue (),
                model.getActualData ());
            return cmd;
    }
    }

    public void addValueListener (ValueListener l)
    {
        listeners.addListener (l);
    }

    public void removeValueListener (ValueListener l)
    {
        listeners.removeListener (l);
    }
}
