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
import uk.co.norrotec.gui.StatusBar;
import uk.co.norrotec.gui.WComponent;
import uk.co.norrotec.gui.WIntegerField;
import uk.co.norrotec.modbus.BigValueFlags;
import uk.co.norrotec.modbus.FileGroup;
import uk.co.norrotec.modbus.ModbusException;
import uk.co.norrotec.util.Numeric;

/**
 * GUI for the Read File Record command.
 */
public class Command20Panel implements CommandPanel {
	/** The user frontend (Editor or Tester). */
	private final Frontend frontend;
	/** Settings which this panel can affect. */
	private final Settings settings;
	/** Listeners for value events. */
	private final ValueEventSource listeners;
	/** True if this is a tester. */
	private final boolean isTester;
	/** True if this is an editor. */
	private final boolean isEditor;
	/** Containing panel. */
	private final GridBagPanel panel;
	/** Status bar. */
	private final StatusBar statusBar;
	/** Table model. */
	private final CommandFileTableModel model;
	/** Value panel. */
	private final CommandValuePanel valuePanel;
	/** Radix selector. */
	private final RadixSelector radixSelector;
	/** Group panel. */
	private final FileGroupPanel groupPanel;
	/** Data type selector. */
	private final TypeSelector typeSelector;
	/** Slave ID field. */
	private final WComponent<Integer> slaveIdField;
	/** The actual result. */
	private Command20.Result actualResult;
	/** The enabled states last given to setEnabled. */
	private boolean lastEnable = true;
	private boolean lastDesired = true;

	/**
	 * Creates the panel to edit a Read File Record command.
	 */
	public Command20Panel(Frontend frontend, Settings settings,
		StatusBar statusBar, boolean isTester, boolean isEditor) {
		Event.checkIsEventDispatchThread();
		this.frontend = frontend;
		this.settings = settings;
		this.statusBar = statusBar;
		this.isTester = isTester;
		this.isEditor = isEditor;
		this.listeners = new ValueEventSource();
		this.actualResult = null;

		panel = new GridBagPanel();
		panel.addTitle(Command20.typeName, 3);

		GridBagPanel p1 = new GridBagPanel();
		GridBagConstraints gc = panel.createConstraints();
		gc.insets = new Insets(2, 0, 2, 5);
		gc.gridwidth = 2;
		panel.add(p1, gc);

		// Slave ID 0 from the settings is shown as 1, because the field only accepts 1 to 255.
		int id = settings.getGeneral().getSlaveId().getValue();
		if (id == 0)
			id = 1;
		slaveIdField = new WIntegerField(statusBar, "Slave ID", 1, 255, id);
		slaveIdField.setToolTipText("Slave identifier");
		slaveIdField.setWidthChars(4);
		slaveIdField.setMnemonic(KeyEvent.VK_I);
		p1.addComponent(slaveIdField);

		typeSelector = TypeSelector.create(true, true);
		p1.addComponent(typeSelector);

		radixSelector = new RadixSelector(true);
		radixSelector.setRadix(10);
		p1.addComponent(radixSelector);

		groupPanel = new FileGroupPanel(isEditor, statusBar);
		gc.gridx = 2;
		gc.gridwidth = 1;
		gc.insets = new Insets(2, 5, 2, 5);
		panel.add(groupPanel, gc);

		// The table model starts from the initial group, type and radix values. The listeners
		// below keep it in step afterwards.
		model =
			new CommandFileTableModel(settings.getBigValue().getValue(),
				groupPanel.getGroups(), typeSelector.getValue(),
				radixSelector.getValue(), isTester, isEditor, false);

		valuePanel =
			new CommandValuePanel("Received Data", model, statusBar, 8,
				isEditor);
		gc = panel.createConstraints();
		gc.gridwidth = 3;
		gc.anchor = GridBagConstraints.CENTER;
		panel.add(valuePanel, gc);

		ValueListener vl = new ValueListener() {
			public void valueChanged(ValueEvent e) {
				Event.checkIsEventDispatchThread();
				listeners.fireValueChanged(e);
			}
		};
		slaveIdField.addValueListener(vl);
		valuePanel.addValueListener(vl);

		groupPanel.addValueListener(new ValueListener() {
			public void valueChanged(ValueEvent e) {
				// The model is updated only once the change is final. Listeners are notified of
				// every event, including intermediate ones.
				if (!e.isChanging()) {
					FileGroup[] groups = groupPanel.getGroups();
					model.setGroups(groups);
					// Reapplies the radix rule for the current type after the group layout changes,
					// keeping the enabled states last set.
					setEnabled(lastEnable, lastDesired);
				}
				listeners.fireValueChanged(e);
			}
		});

		typeSelector.addValueListener(new ValueListener() {
			public void valueChanged(ValueEvent e) {
				if (!e.isChanging()) {
					Numeric.Type type = typeSelector.getValue();
					model.setType(type);
					// A change to float or int1 must reset the radix to 10, which setEnabled does.
					setEnabled(lastEnable, lastDesired);
				}
				listeners.fireValueChanged(e);
			}
		});

		radixSelector.addValueListener(new ValueListener() {
			public void valueChanged(ValueEvent e) {
				if (!e.isChanging()) {
					model.setRadix(radixSelector.getValue());
				}
				listeners.fireValueChanged(e);
			}
		});

		settings.getBigValue().addValueListener(new ValueListener() {
			public void valueChanged(ValueEvent e) {
				if (!e.isChanging()) {
					BigValueFlags f = settings.getBigValue().getValue();
					model.setBigValueFlags(f);
				}
				listeners.fireValueChanged(e);
			}
		});
	}

	public JPanel getPanel() {
		return (panel);
	}

	public String getTitle() {
		return (Command20.typeName);
	}

	public String getTag() {
		return (Command20.tag);
	}

	public String getName() {
		return (Command20.typeName);
	}

	public Action getHelpAction() {
		return (frontend.getHelpAction("commands#command_define"));
	}

	/** Initializes the panel once all GUI items added. */
	public void initialize() {
	}

	/**
	 * Enables or disables the panel fields, and enables or disables the
	 * expected values. The radix selector stays disabled for float and
	 * discrete types.
	 */
	public void setEnabled(boolean enable, boolean desired) {
		lastEnable = enable;
		lastDesired = desired;
		slaveIdField.setEnabled(enable);
		typeSelector.setEnabled(enable);
		Numeric.Type type = typeSelector.getValue();
		// Float and int1 values are always shown in radix 10. Both the selector and the model are
		// reset, so they never disagree.
		if (type.isFloat() || type == Numeric.Type.int1) {
			radixSelector.setEnabled(false);
			radixSelector.setRadix(10);
			model.setRadix(10);
		}
		else
			radixSelector.setEnabled(enable);
		groupPanel.setEnabled(enable);
		valuePanel.setEnabled(enable);
		// Any edit in progress is dropped when the panel is disabled or expected values are not
		// wanted.
		if (!enable || !desired)
			valuePanel.cancelEditing();
		model.enableExpected(desired);
	}

	/**
	 * Enables or disables highlighting of errors in the value panel.
	 */
	public void highlightErrors(boolean enable) {
		valuePanel.highlightErrors(enable);
	}

	public boolean checkFields() {
		assert (EventQueue.isDispatchThread());
		// The value panel is asked to stop editing only after all the other fields are valid.
		if (!slaveIdField.checkValue())
			return (false);
		if (!typeSelector.checkValue())
			return (false);
		if (!radixSelector.checkValue())
			return (false);
		if (!groupPanel.checkValues())
			return (false);
		if (!valuePanel.stopEditing())
			return (false);
		return (true);
	}

	/**
	 * Sets the slave ID, using 1 in place of 0.
	 */
	public void setSlaveId(int id) {
		if (id == 0)
			id = 1;
		slaveIdField.setValue(id);
	}

	/** Sets the panel to be displaying the given command. */
	public void setCommand(Command command) {
		// A null command resets the panel to defaults: the settings' slave ID (0 shown as 1),
		// int16, radix 10, and no groups.
		if (command == null) {
			int id = settings.getGeneral().getSlaveId().getValue();
			if (id == 0)
				id = 1;
			slaveIdField.setValue(id);
			Numeric.Type type = Numeric.Type.int16;
			typeSelector.setValue(type);
			radixSelector.setValue(10);
			FileGroup[] groups = new FileGroup[0];
			groupPanel.setGroups(groups);
			model.setGroups(groups);
			model.setType(type);
			model.setRadix(10);
			setActualResult(null);
			setExpectedResult(null);
			return;
		}
		Command20 c = (Command20) command;
		slaveIdField.setValue(c.getSlaveId());
		typeSelector.setValue(c.getType());
		radixSelector.setValue(c.getRadix());
		FileGroup[] groups = c.getGroups();
		groupPanel.setGroups(groups);
		model.setGroups(groups);
		model.setType(c.getType());
		model.setRadix(c.getRadix());
		setActualResult(c.getActualResult());
		setExpectedResult(c.getExpectedResult());
	}

	/** Sets the given result to be displayed as the actual result. */
	public void setActualResult(Command.Result result) {
		actualResult = (Command20.Result) result;
		// A null result clears all displayed data.
		if (result == null)
			model.reset();
		else {
			// Data is shown even when an exception was returned. The exception is also reported in
			// the status bar.
			model.setActualData(actualResult.getData());
			ModbusException e = actualResult.getException();
			if (e != null)
				statusBar.showException(e);
		}
	}

	/** Sets the given result to be displayed as the expected result. */
	private void setExpectedResult(Command.Result result) {
		// Expected values are only kept in tester mode.
		if (!isTester)
			return;
		// Any edit in progress is cancelled before the expected values are replaced.
		valuePanel.cancelEditing();
		if (result == null)
			model.resetExpected();
		else {
			Command20.Result r = (Command20.Result) result;
			model.setExpectedData(r.getData());
		}
	}

	/** Copies the actual result to the expected result. */
	public void expectActual() {
		if (!isTester)
			return;
		model.setExpectedData(model.getActualData());
	}

	/**
	 * Creates a command which reflects the current content in the panel.
	 */
	public Command20 createCommand(String name, String description,
		ModbusException me) {
		Command20 command;
		// The expected data from the model must hold exactly one value per group value, or the
		// Result constructor throws IllegalArgumentException.
		if (isTester)
			command =
				new Command20(name, description, slaveIdField.getValue(),
					groupPanel.getGroups(), typeSelector.getValue(),
					radixSelector.getValue(), model.getExpectedData(),
					me);
		else
			command =
				new Command20(name, description, slaveIdField.getValue(),
					groupPanel.getGroups(), typeSelector.getValue(),
					radixSelector.getValue());
		// The last actual result is carried over, so rebuilding the command from the panel does
		// not lose it.
		command.setActualResult(actualResult);
		return (command);
	}

	/**
	 * Returns true if any of the user-specified fields in the panel differ
	 * from those in the command.
	 */
	public boolean haveValuesChanged(Command command) {
		boolean changed = false;
		Command20 c = (Command20) command;
		if (slaveIdField.hasValueChanged(c.getSlaveId()))
			changed = true;
		if (groupPanel.haveValuesChanged(c.getGroups()))
			changed = true;
		if (typeSelector.hasValueChanged(c.getType()))
			changed = true;
		if (radixSelector.hasValueChanged(c.getRadix()))
			changed = true;
		// In tester mode the command's expected values are compared as well.
		if (isTester) {
			Command20.Result r = c.getExpectedResult();
			if (valuePanel.haveValuesChanged(r.getData()))
				changed = true;
		}

		return (changed);
	}

	public void addValueListener(ValueListener vl) {
		listeners.addListener(vl);
	}

	public void removeValueListener(ValueListener vl) {
		listeners.removeListener(vl);
	}
}
