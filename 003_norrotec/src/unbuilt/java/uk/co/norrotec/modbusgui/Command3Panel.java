/*
 * Builds the Swing editor for a Read Holding Registers command. Fields for slave ID, address,
 * count, type and radix drive a CommandRegisterTableModel that CommandValuePanel shows. Listeners
 * push each finished field change into the model and re-fire every event, finished or not, to the
 * panel's own listeners. setCommand copies a Command3 into the fields and model, and createCommand
 * builds one back from them. Expected data is handled only in tester mode. The constructor checks
 * that it runs on the event dispatch thread.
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
import uk.co.norrotec.modbus.BigValueFlags;
import uk.co.norrotec.modbus.ModbusException;
import uk.co.norrotec.util.Numeric.Type;

public class Command3Panel implements CommandPanel
{
    /* Members */
    
    private final Frontend frontend;
    private final Settings settings;
    /**
     * Holds the panel's own listeners; every event from the fields, the value panel and the
     * big-value setting is re-fired to them.
     */
    private final ValueEventSource listeners;

    /**
     * When false, expected-result handling is skipped in setExpectedResults, expectActual and
     * createCommand.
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


    /* Methods */
    
    public Command3Panel
    (
        final Frontend frontend,
        final Settings settings,
        StatusBar statusBar,
        boolean isTester
    )
    {
        Event.checkIsEventDispatchThread ();
        this.frontend = frontend;
        this.settings = settings;
        this.statusBar = statusBar;
        this.isTester = isTester;
        listeners = new ValueEventSource ();
        
        outerPanel = new JPanel ();
        outerPanel.setLayout (new BorderLayout ());
        outerPanel.add (Gui.createDialogHeading ("3 Read Holding Registers", 16), BorderLayout.NORTH);
        
        GridBagPanel mainPanel = new GridBagPanel ();
        outerPanel.add (mainPanel, BorderLayout.CENTER);
        
        GridBagPanel fieldPanel = new GridBagPanel ();
        GridBagConstraints constraints = mainPanel.createConstraints ();
        mainPanel.add (fieldPanel, constraints);
        
        // A stored slave ID of 0 is replaced by 1 because the field below accepts only 1 to 255.
        int slaveId = settings.getGeneral ().getSlaveId ().getValue ();
        
        if (slaveId == 0)
            slaveId = 1;
        
        slaveIdField = new WIntegerField (statusBar, "Slave ID", 1, 255, slaveId);
        slaveIdField.setToolTipText ("Slave identifier");
        slaveIdField.setWidthChars (4);
        slaveIdField.setMnemonic (KeyEvent.VK_I);
        fieldPanel.addComponent (slaveIdField);
        
        addressField = new WIntegerField (statusBar, "Address", 0, 65535, 0);
        addressField.setToolTipText ("Address of first register");
        addressField.setWidthChars (8);
        addressField.setMnemonic (KeyEvent.VK_A);
        fieldPanel.addComponent (addressField);
        
        // This field allows counts up to 65535, while the XML loader accepts at most 255.
        countField = new WIntegerField (statusBar, "Count", 1, 65535, 1);
        countField.setToolTipText ("Number of values");
        countField.setWidthChars (8);
        countField.setMnemonic (KeyEvent.VK_O);
        fieldPanel.addComponent (countField);
        
        typeSelector = new TypeSelector ();
        fieldPanel.addComponent (typeSelector);

        radixSelector = new RadixSelector (true);
        radixSelector.setRadix (10);
        fieldPanel.addComponent (radixSelector);
        
        // The model starts from the fields' initial values so that table and fields agree before
        // any event fires.
        model = new CommandRegisterTableModel
        (
            settings.getBigValue ().getValue (),
            addressField.getValue (),
            typeSelector.getValue (),
            radixSelector.getValue (),
            countField.getValue (),
            isTester,
            false
        );
        
        valuePanel = new CommandValuePanel ("Received Data", model, statusBar, 10);
        // Reuses the same constraints with gridx 1, placing the value table to the right of the
        // field panel.
        constraints.gridx = 1;
        mainPanel.add (valuePanel, constraints);
        
        // Slave ID and value-table changes do not affect the model, so they are only passed on.
        ValueListener forwarder = new ValueListener ()
        {
            @Override
            public void valueChanged (ValueEvent event)
            {
                Event.checkIsEventDispatchThread ();
                listeners.fireValueChanged (event);
            }
        };
        
        slaveIdField.addValueListener (forwarder);
        valuePanel.addValueListener (forwarder);
        
        // Add our own value listeners and forward events
        
        typeSelector.addValueListener
        (
            new ValueListener ()
            {
                @Override
                public void valueChanged (ValueEvent event)
                {
                    // Only final events update the model; intermediate ones are still forwarded.
                    // setEnabled(true) re-runs the radix rule, so switching to a float type or
                    // int1 disables the radix selector and resets it to 10.
                    if (!event.isChanging ())
                    {
                        Type type = typeSelector.getValue ();
                        model.setType (type);
                        setEnabled (true);
                    }
                    
                    listeners.fireValueChanged (event);
                }
            }
        );
        
        radixSelector.addValueListener
        (
            new ValueListener ()
            {
                @Override
                public void valueChanged (ValueEvent event)
                {
                    if (!event.isChanging ())
                        model.setRadix (radixSelector.getValue ());
                    
                    listeners.fireValueChanged (event);
                }
            }
        );
        
        addressField.addValueListener
        (
            new ValueListener ()
            {
                @Override
                public void valueChanged (ValueEvent event)
                {
                    if (!event.isChanging ())
                        model.setAddress (addressField.getValue ());
                    
                    listeners.fireValueChanged (event);
                }
            }
        );
        
        countField.addValueListener
        (
            new ValueListener ()
            {
                @Override
                public void valueChanged (ValueEvent event)
                {
                    // Resizes the table to the new count.
                    if (!event.isChanging ())
                        model.setSize (countField.getValue ());
                    
                    listeners.fireValueChanged (event);
                }
            }
        );
        
        // Keeps the model's big-value flags in step with the shared setting.
        settings.getBigValue ().addValueListener
        (
            new ValueListener ()
            {
                @Override
                public void valueChanged (ValueEvent event)
                {
                    if (!event.isChanging ())
                    {
                        BigValueFlags bigValue = settings.getBigValue ().getValue ();
                        model.setBigValueFlags (bigValue);
                    }
                    
                    listeners.fireValueChanged (event);
                }
            }
        );
    }
    
    
    @Override
    public JPanel getPanel ()
    {
        return outerPanel;
    }
    
    
    @Override
    public String getTitle ()
    {
        return Command3.typeName;
    }
    
    
    @Override
    public String getTag ()
    {
        return Command3.tag;
    }
    
    
    @Override
    public String getName ()
    {
        return getTitle ();
    }
    
    
    @Override
    public Action getHelpAction ()
    {
        return frontend.getHelpAction ("commands#commands_basic");
    }
    
    
    @Override
    public void initialize ()
    {
    }
    
    
    /**
     * The radix selector is enabled only for types that are neither floating point nor int1. For
     * those two kinds, selector and model are both forced to radix 10, whatever enabled is, so
     * display and any command created afterwards agree.
     */
    @Override
    public void setEnabled (boolean enabled)
    {
        slaveIdField.setEnabled (enabled);
        typeSelector.setEnabled (enabled);
        Type type = typeSelector.getValue ();
        
        if (!type.isFloat () && type != Type.int1)
            radixSelector.setEnabled (enabled);
        else
        {
            radixSelector.setEnabled (false);
            radixSelector.setRadix (10);
            model.setRadix (10);
        }
        
        countField.setEnabled (enabled);
        addressField.setEnabled (enabled);
        valuePanel.setEnabled (enabled);
    }
    
    
    /**
     * Sets whether the expected data column is enabled or disabled.
     */
    @Override
    public void enableExpected (boolean enabled)
    {
        // A pending cell edit is cancelled first so that it is not left open in a column being
        // disabled.
        if (!enabled)
            valuePanel.cancelEditing ();
        
        model.enableExpected (enabled);
    }
    
    
    /**
     * Sets whether errors are to be highlighted or not.
     */
    @Override
    public void highlightErrors (boolean highlight)
    {
        valuePanel.highlightErrors (highlight);
    }
    
    
    /**
     * Checks the validity of all fields.
     * 
     * Assumes we are running in the event dispatch thread.
     * 
     * @return whether all fields are valid.
     */
    @Override
    public boolean checkFields ()
    {
        // Checks the fields in order and stops at the first invalid one. The table edit is
        // committed last, only once every field has passed.
        assert EventQueue.isDispatchThread ();
        if (!slaveIdField.checkValue ())
            return false;

        if (!typeSelector.checkValue ())
            return false;
        
        if (!radixSelector.checkValue ())
            return false;
        
        if (!countField.checkValue ())
            return false;

        if (!addressField.checkValue ())
            return false;

        if (!valuePanel.stopEditing ())
            return false;

        return true;
    }
    
    
    /**
     * Sets the slave ID field.
     * 
     * @param slaveId the slave ID.
     */
    @Override
    public void setSlaveId (int slaveId)
    {
        // Maps 0 to 1, as the constructor does, to stay within the field's 1 to 255 range.
        if (slaveId == 0)
            slaveId = 1;
        
        slaveIdField.setValue (slaveId);
    }
    
    
    /**
     * Updates the display with the command details. If <code>null</code>
     * then the fields are reset to their defaults and the data is cleared.
     * 
     * @param command the command or <code>null</code>.
     */
    @Override
    public void setCommand (Command command)
    {
        // Null restores the defaults: slave ID from settings (0 becomes 1), address 0, count 1,
        // int16, radix 10. The model is set directly as well as through the fields, and then both
        // result views are cleared.
        if (command == null)
        {
            int slaveId = settings.getGeneral ().getSlaveId ().getValue ();
            
            if (slaveId == 0)
                slaveId = 1;
            
            slaveIdField.setValue (slaveId);
            addressField.setValue (0);
            countField.setValue (1);
            Type type = Type.int16;
            typeSelector.setValue (type);
            radixSelector.setValue (10);
            model.setAddress (0);
            model.setType (type);
            model.setRadix (10);
            model.setSize (1);
            setActualResults (null);
            setExpectedResults (null);
        }
        else
        {
            // Throws ClassCastException if the command is not a Command3.
            Command3 command3 = (Command3)command;
            slaveIdField.setValue (command3.getSlaveId ());
            addressField.setValue (command3.getAddress ());
            countField.setValue (command3.getCount ());
            typeSelector.setValue (command3.getType ());
            radixSelector.setValue (command3.getRadix ());
            model.setAddress (command3.getAddress ());
            model.setType (command3.getType ());
            model.setRadix (command3.getRadix ());
            model.setSize (command3.getCount ());
            // The actual result is null for a command that was never sent, which resets the model.
            setActualResults (command3.getActualResult ());
            setExpectedResults (command3.getExpectedResult ());
        }
    }
    
    
    /**
     * Updates the display with the results.
     * If the result is <code>null</code> then the panel is reset.
     * 
     * @param result the results or <code>null</code>.
     */
    @Override
    public void setActualResults (Command.Result result)
    {
        if (result == null)
            model.reset ();
        else
        {
            Command3.Result result3 = (Command3.Result)result;
            // The data is shown even when an exception was received; the exception also goes to
            // the status bar.
            model.setActualData (result3.getData ());
            ModbusException e = result.getException ();
            
            if (e != null)
                statusBar.showException (e);
        }
    }
    
    
    /**
     * Updates the display with the expected results, in tester mode only.
     * If the result is <code>null</code> then the expected data is reset.
     * 
     * @param result the expected results or <code>null</code>.
     */
    private void setExpectedResults (Command.Result result)
    {
        // Outside tester mode the expected column is left untouched.
        if (!isTester)
            return;
        
        // Discards any in-progress cell edit before the expected data is replaced.
        valuePanel.cancelEditing ();
        
        if (result == null)
            model.resetExpected ();
        else
        {
            Command3.Result result3 = (Command3.Result)result;
            model.setExpectedData (result3.getData ());
        }
    }
    
    
    /**
     * Sets the expected values to the actual values.
     */

    @Override
    public void expectActual ()
    {
        if (!isTester)
            return;
        
        valuePanel.cancelEditing ();
        // Copies the model's current actual data into the expected column, in tester mode only.
        model.setExpectedData (model.getActualData ());
    }
    
    
    /**
     * Creates a command from the current panel's state.
     * 
     * @param name the name for the command.
     * @param exception the expected exception.
     * @return the command.
     */
    @Override
    public Command3 createCommand (String name, ModbusException exception)
    {
        // In tester mode the expected data comes from the table and the given exception is stored
        // with it. Outside tester mode the exception argument is ignored and the command has no
        // expected result.
        if (isTester)
            return new Command3
            (
                name,
                slaveIdField.getValue (),
                addressField.getValue (),
                countField.getValue (),
                typeSelector.getValue (),
                radixSelector.getValue (),
                exception,
                model.getExpectedData ()
            );
        else
            return new Command3
            (
                name,
                slaveIdField.getValue (),
                addressField.getValue (),
                countField.getValue (),
                typeSelector.getValue (),
                radixSelector.getValue ()
            );
    }

    
    @Override
    public void addValueListener (ValueListener listener)
    {
        // Listeners added here receive every event the panel forwards, including intermediate
        // ones.
        listeners.addListener (listener);
    }

    
    @Override
    public void removeValueListener (ValueListener listener)
    {
        listeners.removeListener (listener);
    }
}
