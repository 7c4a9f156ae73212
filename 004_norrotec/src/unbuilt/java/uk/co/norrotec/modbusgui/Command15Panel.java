/*
 * Swing panel for editing a write-multiple-coils command: slave ID, first-coil address and coil
 * count fields beside a table of coil values. The table model follows the address and count
 * fields, and every field change is forwarded to listeners added through addValueListener, so a
 * container can tell that the panel was edited. setCommand loads a command or the defaults into
 * the fields, checkFields validates them, and createCommand builds a Command15 from the current
 * values plus the last actual result. The constructor and the checks require the event dispatch
 * thread.
 */
package uk.co.norrotec.modbusgui;

import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.KeyEvent;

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
import uk.co.norrotec.modbus.ModbusException;
import uk.co.norrotec.util.Numeric;

/**
 * Panel holding editable fields for command #15.
 */

public class Command15Panel implements CommandPanel
{
    private final Frontend frontend;
    private final Settings settings;
    private final ValueEventSource listeners;
    private final boolean isTester;
    private final boolean isEditor;
    private final StatusBar statusBar;
    private final GridBagPanel panel;
    private final CommandDiscreteTableModel model;
    private final CommandValuePanel valuePanel;
    private final WComponent<Integer> addressField;
    private final WComponent<Integer> countField;
    private final WComponent<Integer> slaveIdField;
    /**
     * Last result passed to setActualResult; it is copied onto each command that createCommand
     * builds.
     */
    private CommandResult actualResult;

    public Command15Panel (Frontend frontend, Settings settings,
	    StatusBar statusBar, boolean isTester, boolean isEditor)
    {
	Event.checkIsEventDispatchThread ();
	this.frontend = frontend;
	this.settings = settings;
	this.statusBar = statusBar;
	this.isTester = isTester;
	this.isEditor = isEditor;
	actualResult = null;
	listeners = new ValueEventSource ();

	panel = new GridBagPanel ();
	// The title spans three grid columns, the field sub-panel takes two, and the value panel sits
	// in column 2.
	panel.addTitle (getTitle (), 3);
	GridBagPanel subPanel = new GridBagPanel ();
	GridBagConstraints c = panel.createConstraints ();
	c.insets = new Insets (2, 0, 2, 5);
	c.gridwidth = 2;
	panel.add (subPanel, c);

	// The initial slave ID comes from the general settings, the same source setCommand uses when
	// resetting.
	int slaveId = (Integer)settings.getGeneral ().getSlaveId ().getValue ();
	slaveIdField = new WIntegerField (statusBar, "Slave ID",
		0, 255, slaveId);
	slaveIdField.setToolTipText ("Slave identifier");
	slaveIdField.setWidthChars (4);
	slaveIdField.setMnemonic (KeyEvent.VK_I);
	subPanel.addComponent (slaveIdField);

	addressField = new WIntegerField (statusBar, "Address", 0, 0xFFFF, 0);
	addressField.setToolTipText ("Address of first coil");
	addressField.setWidthChars (8);
	addressField.setMnemonic (KeyEvent.VK_A);
	subPanel.addComponent (addressField);

	// The minimum of 1 keeps the coil table from ever being empty.
	countField = new WIntegerField (statusBar, "Count", 1, 0xFFFF, 1);
	countField.setToolTipText ("Number of coils");
	countField.setWidthChars (8);
	countField.setMnemonic (KeyEvent.VK_O);
	subPanel.addComponent (countField);

	// The table starts at the fields' initial values, base 0 and size 1.
	model = new CommandDiscreteTableModel
	    (addressField.getValue (), countField.getValue (), false, isEditor,
		true);
	valuePanel = new CommandValuePanel ("Values", model, statusBar, 10,
		isEditor);
	valuePanel.setMnemonic (KeyEvent.VK_V);
	c.gridx = 2;
	c.gridwidth = 1;
	c.insets = new Insets (2, 5, 2, 5);
	panel.add (valuePanel, c);

	// If any fields change, have the container notice that
	// the panel has changed.
	ValueListener valueListener = new ValueListener ()
	{
	    @Override
	    public void valueChanged (ValueEvent event)
	    {
		Event.checkIsEventDispatchThread ();
		listeners.fireValueChanged (event);
	    }
	};
	// These two only forward events; the address and count fields below also resize or move the
	// table.
	slaveIdField.addValueListener (valueListener);
	valuePanel.addValueListener (valueListener);

	// If the address or size fields change, we must keep the table
	// model up-to-date.
	addressField.addValueListener (new ValueListener ()
	{
	    @Override
	    public void valueChanged (ValueEvent event)
	    {
		// The model is moved only once an edit is final, while listeners still hear every
		// intermediate event.
		if (!event.isChanging ())
		    model.setBase (addressField.getValue ());
		listeners.fireValueChanged (event);
	    }
	});
	countField.addValueListener (new ValueListener ()
	{
	    @Override
	    public void valueChanged (ValueEvent event)
	    {
		if (!event.isChanging ())
		    model.setSize (countField.getValue ());
		listeners.fireValueChanged (event);
	    }
	});
    }

    //
    // CommandPanel
    //

    @Override
    public JPanel getPanel ()
    {
	return (panel);
    }

    @Override
    public String getTitle ()
    {
	return (Command15.typeName);
    }

    @Override
    public String getTag ()
    {
	return (Command15.tag);
    }

    @Override
    public String getName ()
    {
	return ("15 Write Coils");
    }

    @Override
    public Action getHelpAction ()
    {
	return (frontend.getHelpAction ("commands#command_define"));
    }

    @Override
    public void initialize ()
    {
    }

    @Override
    public void setEnabled (boolean enabled, boolean isPlayer)
    {
	// isPlayer does not affect which fields are enabled.
	slaveIdField.setEnabled (enabled);
	countField.setEnabled (enabled);
	addressField.setEnabled (enabled);
	valuePanel.setEnabled (enabled);
    }

    @Override
    public void highlightErrors (boolean errors)
    {
    }

    @Override
    public boolean checkFields ()
    {
	Event.checkIsEventDispatchThread ();
	// Clearing first removes stale messages. Checks run in the order slave ID, count, address, and
	// stop at the first failure. Last, any cell being edited in the table is committed, and a
	// value that cannot be committed fails the whole check.
	statusBar.clear ();
	if (!slaveIdField.checkValue ())
	    return (false);
	if (!countField.checkValue ())
	    return (false);
	if (!addressField.checkValue ())
	    return (false);
	if (!valuePanel.stopEditing ())
	    return (false);
	return (true);
    }

    @Override
    public void setSlaveId (int slaveId)
    {
	slaveIdField.setValue (slaveId);
    }

    @Override
    public void setCommand (Command cmd)
    {
	// Dropping an unfinished cell edit keeps it from being written into the values about to be
	// loaded.
	valuePanel.cancelEditing ();
	if (cmd == null)
	{
	    // With no command, every field returns to its default and the table is reset to one coil
	    // at address 0.
	    int slaveId = (Integer)
		settings.getGeneral ().getSlaveId ().getValue ();
	    slaveIdField.setValue (slaveId);
	    addressField.setValue (0);
	    countField.setValue (1);
	    model.setBase (0);
	    model.setSize (countField.getValue ());
	    model.reset ();
	}
	else
	{
	    Command15 cmd15 = (Command15)cmd;
	    slaveIdField.setValue (cmd15.getSlaveId ());
	    addressField.setValue (cmd15.getAddress ());
	    // For a command at address 100 with 8 coils, the count becomes 8 and the table base 100,
	    // and the table then receives a copy of the values.
	    countField.setValue (cmd15.getData ().length);
	    model.setBase (cmd15.getAddress ());
	    model.setActualData (cmd15.getData ().clone ());
	}
    }

    @Override
    public void setActualResult (Command.Result result)
    {
	// A null result clears the stored one without touching the status bar.
	actualResult = (CommandResult)result;
	if (result != null)
	{
	    ModbusException exception = result.getException ();
	    if (exception != null)
		statusBar.showException (exception);
	}
    }

    @Override
    public void expectActual ()
    {
    }

    @Override
    public Command15 createCommand (String name, String description,
	    ModbusException exception)
    {
	Command15 cmd;
	// Only in tester mode does the new command carry the expected exception.
	if (isTester)
	{
	    cmd = new Command15 (name, description, slaveIdField.getValue (),
		addressField.getValue (), model.getActualData (), exception);
	}
	else
	{
	    cmd = new Command15 (name, description, slaveIdField.getValue (),
		addressField.getValue (), model.getActualData ());
	}
	cmd.setActualResult (actualResult);
	return (cmd);
    }

    @Override
    public boolean haveValuesChanged (Command cmd)
    {
	// All four checks always run rather than stopping at the first difference.
	boolean changed = false;
	Command15 cmd15 = (Command15)cmd;

	if (slaveIdField.hasValueChanged (cmd15.getSlaveId ()))
	    changed = true;
	if (addressField.hasValueChanged (cmd15.getAddress ()))
	    changed = true;
	if (countField.hasValueChanged (cmd15.getData ().length))
	    changed = true;
	if (valuePanel.haveValuesChanged (cmd15.getData ()))
	    changed = true;
	return (changed);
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
