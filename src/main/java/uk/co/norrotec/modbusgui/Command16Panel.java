/*
 * Swing panel for defining a function 16 command, with slave ID, start address, count, numeric
 * type and radix fields beside a table of values to write. Listeners on the fields and on the
 * shared big-value setting keep the table model in step and forward every event to the panel's own
 * listeners. setCommand loads a command into the fields and the model, createCommand builds a
 * command back from them, and haveValuesChanged compares the two. The constructor requires the
 * event dispatch thread.
 */
package uk.co.norrotec.modbusgui;

import java.awt.EventQueue;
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
import uk.co.norrotec.gui.MirrorField;
import uk.co.norrotec.gui.StatusBar;
import uk.co.norrotec.gui.WComponent;
import uk.co.norrotec.gui.WIntegerField;
import uk.co.norrotec.modbus.BigValueFlags;
import uk.co.norrotec.modbus.ModbusException;
import uk.co.norrotec.util.Numeric.Type;

/** Display/edit panel for function 16 (write holding registers). */
public class Command16Panel
	implements CommandPanel
{
	private final Frontend frontend;
	private final Settings settings;
	/**
	 * Listeners of this panel. Every field event is forwarded here, whether or not it changed the
	 * model.
	 */
	private final ValueEventSource listeners;

	private final boolean isTester;
	private final boolean isEditor;

	private final StatusBar statusBar;
	private final GridBagPanel panel;

	/**
	 * Holds the values shown in the table. The constructor's listeners keep it in step with
	 * address, type, radix, count and the big-value settings.
	 */
	private final CommandRegisterTableModel model;
	private final CommandValuePanel valuePanel;
	private final RadixSelector radixSelector;
	private final WComponent<Integer> addressField;
	private final WComponent<Integer> countField;
	private final TypeSelector typeSelector;
	private final WComponent<Integer> slaveIdField;
	/**
	 * Last result passed to setActualResult; each command made by createCommand receives it.
	 */
	private CommandResult actualResult;

	/**
	 * Create the panel for function 16.
	 *
	 * @param frontend  Parent frontend
	 * @param settings  Modbus settings
	 * @param statusBar  Status bar for value errors
	 * @param field	 Mirrored numeric field
	 * @param isTester  Panel is used in the tester
	 * @param isEditor  Values are editable
	 */
	public Command16Panel(Frontend frontend, Settings settings,
		StatusBar statusBar, MirrorField field,
		boolean isTester, boolean isEditor)
	{
		// The constructor builds Swing components, so it must run on the event dispatch thread.
		Event.checkIsEventDispatchThread();
		this.frontend = frontend;
		this.settings = settings;
		this.statusBar = statusBar;
		this.isTester = isTester;
		this.isEditor = isEditor;
		listeners = new ValueEventSource();
		actualResult = null;

		panel = new GridBagPanel();
		// The title spans three grid columns: the sub-panel of fields takes two and the value
		// panel the third.
		panel.addTitle("16 Write Multiple Holding Registers", 3);

		GridBagPanel subPanel = new GridBagPanel();
		GridBagConstraints c = panel.createConstraints();
		c.insets = new Insets(2, 0, 2, 5);
		c.gridwidth = 2;
		panel.add(subPanel, c);

		// The slave ID starts from the general settings. The other fields start at address 0,
		// count 1, int16 and radix 10.
		int id = settings.getGeneral().getSlaveId().getValue();
		slaveIdField = new WIntegerField(statusBar, "Slave ID",
			0, 255, id);
		slaveIdField.setToolTipText("Slave identifier");
		slaveIdField.setWidthChars(4);
		slaveIdField.setMnemonic(KeyEvent.VK_I);
		slaveIdField.setMirror(field);
		subPanel.addComponent(slaveIdField);

		addressField = new WIntegerField(statusBar, "Address",
			0, 65535, 0);
		addressField.setToolTipText("Address of first register");
		addressField.setWidthChars(8);
		addressField.setMnemonic(KeyEvent.VK_A);
		addressField.setMirror(field);
		subPanel.addComponent(addressField);

		countField = new WIntegerField(statusBar, "Count",
			0, 65535, 1);
		countField.setToolTipText("Number of values");
		countField.setMnemonic(KeyEvent.VK_O);
		countField.setWidthChars(8);
		countField.setMirror(field);
		subPanel.addComponent(countField);

		typeSelector = TypeSelector.create(true, true);
		subPanel.addComponent(typeSelector);

		radixSelector = new RadixSelector(true);
		radixSelector.setRadix(10);
		subPanel.addComponent(radixSelector);

		BigValueFlags bigValue =
			settings.getBigValue().getValue();
		// The model is built from the fields' starting values, so the two start out in step.
		model = new CommandRegisterTableModel(bigValue,
			addressField.getValue(),
			typeSelector.getValue(), radixSelector.getValue(),
			countField.getValue(), false, isEditor, true);
		valuePanel = new CommandValuePanel("Values", model, statusBar,
			field, 10, isEditor);
		valuePanel.setMnemonic(KeyEvent.VK_V);
		c.gridx = 2;
		c.gridwidth = 1;
		c.insets = new Insets(2, 5, 2, 5);
		panel.add(valuePanel, c);

		// Slave ID and value edits do not change the model's layout, so these events are only
		// passed on.
		ValueListener forwarder = new ValueListener()
		{
			@Override
			public void valueChanged(ValueEvent e)
			{
				Event.checkIsEventDispatchThread();
				listeners.fireValueChanged(e);
			}
		};
		slaveIdField.addValueListener(forwarder);
		valuePanel.addValueListener(forwarder);

		typeSelector.addValueListener(new ValueListener()
		{
			@Override
			public void valueChanged(ValueEvent e)
			{
				// The model changes only on a final event, not while the user is still adjusting
				// the value. Every event is forwarded either way.
				if (! e.isChanging())
				{
					Type type = typeSelector.getValue();
					model.setType(type);
					// Re-applying the enabled state lets a float or one-bit type force radix 10
					// and disable the radix selector.
					setEnabled(true, false);
				}
				listeners.fireValueChanged(e);
			}
		});

		radixSelector.addValueListener(new ValueListener()
		{
			@Override
			public void valueChanged(ValueEvent e)
			{
				if (! e.isChanging())
					model.setRadix(radixSelector.getValue());
				listeners.fireValueChanged(e);
			}
		});

		addressField.addValueListener(new ValueListener()
		{
			@Override
			public void valueChanged(ValueEvent e)
			{
				if (! e.isChanging())
					model.setAddress(addressField.getValue());
				listeners.fireValueChanged(e);
			}
		});

		countField.addValueListener(new ValueListener()
		{
			@Override
			public void valueChanged(ValueEvent e)
			{
				// Count becomes the model's size, so together with address, type and radix the
				// table matches the fields.
				if (! e.isChanging())
					model.setSize(countField.getValue());
				listeners.fireValueChanged(e);
			}
		});

		// Big-value flags live in the shared settings, so a change made there also reaches this
		// panel's model.
		settings.getBigValue().addValueListener(new ValueListener()
		{
			@Override
			public void valueChanged(ValueEvent e)
			{
				if (! e.isChanging())
				{
					model.setBigValueFlags(
						settings.getBigValue().
							getValue());
				}
				listeners.fireValueChanged(e);
			}
		});
	}

	@Override
	public JPanel getPanel()
	{
		return panel;
	}

	@Override
	public String getTitle()
	{
		return Command16.typeName;
	}

	@Override
	public String getTag()
	{
		return Command16.tag;
	}

	@Override
	public String getName()
	{
		return "16 Write Registers";
	}

	@Override
	public Action getHelpAction()
	{
		return frontend.getHelpAction("command_define");
	}

	@Override
	public void initialize()
	{
		// No customisation required
	}

	/**
	 * Set the visual state depending on the type.
	 *
	 * @param enable  Enable the panel
	 * @param enableExpected  Ignored
	 */
	@Override
	public void setEnabled(boolean enable, boolean enableExpected)
	{
		slaveIdField.setEnabled(enable);
		typeSelector.setEnabled(enable);

		Type type = typeSelector.getValue();
		// Float and one-bit types are shown only in decimal. The selector is locked to 10 and the
		// model is set to match, whatever enable says.
		if (type.isFloat() || type == Type.int1)
		{
			radixSelector.setEnabled(false);
			radixSelector.setRadix(10);
			model.setRadix(10);
		}
		else
		{
			radixSelector.setEnabled(enable);
		}
		countField.setEnabled(enable);
		addressField.setEnabled(enable);
		valuePanel.setEnabled(enable);
	}

	@Override
	public void highlightErrors(boolean set)
	{
		// Not done for command definition panel
	}

	/**
	 * Check the GUI fields for validity.
	 *
	 * @return  True if no field in error
	 */
	@Override
	public boolean checkFields()
	{
		assert EventQueue.isDispatchThread();

		// Fields are checked in display order, and the first failure ends the check. stopEditing
		// runs last to commit any table cell still being edited.
		if (! slaveIdField.checkValue())
			return false;
		if (! typeSelector.checkValue())
			return false;
		if (! radixSelector.checkValue())
			return false;
		if (! countField.checkValue())
			return false;
		if (! addressField.checkValue())
			return false;
		if (! valuePanel.stopEditing())
			return false;
		return true;
	}

	@Override
	public void setSlaveId(int id)
	{
		slaveIdField.setValue(id);
	}

	/**
	 * Set the panel from a Command16 instance.
	 *
	 * @param cmd  Command16 instance or null
	 */
	@Override
	public void setCommand(Command cmd)
	{
		// Cancelling a pending cell edit first keeps it from being written into the data loaded
		// below.
		valuePanel.cancelEditing();
		if (cmd == null)
		{
			// With no command, the fields and model go back to the constructor's defaults before
			// the model is reset.
			final int id = settings.getGeneral().
				getSlaveId().getValue();
			slaveIdField.setValue(id);
			addressField.setValue(0);
			countField.setValue(1);
			typeSelector.setValue(Type.int16);
			radixSelector.setValue(10);
			model.setAddress(0);
			model.setType(typeSelector.getValue());
			model.setRadix(radixSelector.getValue());
			model.setSize(countField.getValue());
			model.reset();
		}
		else
		{
			final Command16 command = (Command16)cmd;
			slaveIdField.setValue(command.getSlaveId());
			addressField.setValue(command.getAddress());
			// The count comes from the number of values, and the model receives its own copy of
			// the data.
			countField.setValue(command.getData().length);
			typeSelector.setValue(command.getType());
			radixSelector.setValue(command.getRadix());
			model.setAddress(command.getAddress());
			model.setType(command.getType());
			model.setRadix(command.getRadix());
			model.setActualData(command.getData().clone());
		}
	}

	/**
	 * Set the actual result from the Modbus request.
	 *
	 * This is called by the tester, after sending the command.
	 *
	 * @param result  Actual result
	 */
	@Override
	public void setActualResult(Command.Result result)
	{
		CommandResult r = (CommandResult)result;
		actualResult = r;
		// A null result is stored without any status message. A result holding an exception shows
		// it in the status bar.
		if (result != null)
		{
			ModbusException e = r.getException();
			if (e != null)
				statusBar.showException(e);
		}
	}

	/**
	 * Copy the actual result to the expected result.
	 */
	@Override
	public void expectActual()
	{
		// Nothing to do.
	}

	/**
	 * Create a Command16 instance from the panel contents.
	 *
	 * Also copies the current actual result.
	 *
	 * @param name  Command name
	 * @param description  Command description
	 * @param exception  Expected exception
	 * @return  Command16 instance
	 */
	@Override
	public Command16 createCommand(String name, String description,
		ModbusException exception)
	{
		Command16 command;
		// Only the tester keeps the expected exception; otherwise the exception argument is
		// ignored.
		if (isTester)
		{
			command = new Command16(name, description,
				slaveIdField.getValue(), addressField.getValue(),
				typeSelector.getValue(), radixSelector.getValue(),
				model.getActualData(), exception);
		}
		else
		{
			command = new Command16(name, description,
				slaveIdField.getValue(), addressField.getValue(),
				typeSelector.getValue(), radixSelector.getValue(),
				model.getActualData());
		}
		// The last actual result goes with the new command, so a rebuilt command keeps the outcome
		// of the last send.
		command.setActualResult(actualResult);
		return command;
	}

	/**
	 * Test if the panel values differ from the command.
	 *
	 * @param c  Command used to initialise the panel
	 * @return  True if values have changed
	 */
	@Override
	public boolean haveValuesChanged(Command c)
	{
		// Every field is compared without stopping early. The count is compared with the command's
		// number of values.
		boolean changed = false;
		Command16 command = (Command16)c;

		if (slaveIdField.hasValueChanged(command.getSlaveId()))
			changed = true;
		if (addressField.hasValueChanged(command.getAddress()))
			changed = true;
		if (countField.hasValueChanged(command.getData().length))
			changed = true;
		if (typeSelector.hasValueChanged(command.getType()))
			changed = true;
		if (radixSelector.hasValueChanged(command.getRadix()))
			changed = true;
		if (valuePanel.haveActualValuesChanged(command.getData()))
			changed = true;
		return changed;
	}

	@Override
	public void addValueListener(ValueListener listener)
	{
		// Listeners added here receive every event the constructor's field listeners forward.
		listeners.addListener(listener);
	}

	@Override
	public void removeValueListener(ValueListener listener)
	{
		listeners.removeListener(listener);
	}
}
