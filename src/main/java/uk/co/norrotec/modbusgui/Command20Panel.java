/*
 * Builds the Swing panel for editing a read-file-record command: slave ID, type and radix fields,
 * a file group editor, and a table of received data (plus expected data for testers). Changes to
 * the groups, type, radix and big-value setting are pushed into one shared CommandFileTableModel
 * and then re-fired to this panel's own listeners, so the table tracks the fields. setCommand
 * loads a Command20, or defaults for null, into every field and the model, and createCommand reads
 * them back out. setEnabled stores its arguments so the type and group listeners can reapply the
 * same enable state after a change.
 */
package uk.co.norrotec.modbusgui;

import java.awt.EventQueue;
import java.awt.GridBagConstraints;
import java.awt.Insets;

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
import uk.co.norrotec.modbus.FileGroup;
import uk.co.norrotec.modbus.ModbusException;
import uk.co.norrotec.util.Numeric.Type;

/** Panel for a read file record command. */

public class Command20Panel implements CommandPanel {

	private final Frontend frontend;

	private final Settings settings;

	/**
	 * Listeners of this panel; every child change is forwarded through here, including events that
	 * are still changing.
	 */
	private final ValueEventSource listeners;

	/**
	 * When false, expected results are never loaded into the model and commands are built without
	 * expected data.
	 */
	private final boolean isTester;

	private final boolean isEditor;

	private final StatusBar statusBar;

	private final GridBagPanel panel;

	/**
	 * Table model behind valuePanel; it holds groups, type, radix and big-value flags as well as
	 * actual and expected data.
	 */
	private final CommandFileTableModel model;

	private final CommandValuePanel valuePanel;

	private final RadixSelector radixSelector;

	private final FileGroupPanel groupPanel;

	private final TypeSelector typeSelector;

	private final WComponent<Integer> slaveIdField;

	/** Most recent actual result. */
	private Command20.Result actualResult;

	/** Enabled states most recently requested by the caller. */
	private boolean lastEnabled = true;

	private boolean lastExpectedEnabled = true;

	/** Create read file record panel. */

	public Command20Panel(Frontend frontend, Settings settings,
			StatusBar statusBar, MirrorField mirror, boolean isTester,
			boolean isEditor) {
		// Construction must happen on the Swing event dispatch thread.
		Event.checkIsEventDispatchThread();

		this.frontend = frontend;
		this.settings = settings;
		this.statusBar = statusBar;
		this.isTester = isTester;
		this.isEditor = isEditor;
		listeners = new ValueEventSource();
		actualResult = null;

		panel = new GridBagPanel();
		panel.addTitle("20 Read File Record", 3);

		GridBagPanel fieldPanel = new GridBagPanel();

		GridBagConstraints c = panel.createConstraints();
		c.insets = new Insets(2, 0, 2, 5);
		c.gridwidth = 2;
		panel.add(fieldPanel, c);

		// The field starts at the slave ID from general settings; setCommand later overwrites it.
		int slaveId = settings.getGeneral().getSlaveId().getValue();
		// Accepts 0 to 255, the range of a one-byte Modbus slave address.
		slaveIdField = new WIntegerField(statusBar, "Slave ID", 0, 255,
				slaveId);
		slaveIdField.setToolTipText("Slave identifier");
		slaveIdField.setWidthChars(4);
		slaveIdField.setMnemonic('I');
		slaveIdField.setMirror(mirror);
		fieldPanel.addComponent(slaveIdField);

		typeSelector = TypeSelector.create(true, true);
		fieldPanel.addComponent(typeSelector);

		radixSelector = new RadixSelector(true);
		radixSelector.setRadix(10);
		fieldPanel.addComponent(radixSelector);

		groupPanel = new FileGroupPanel(isEditor, statusBar, mirror);
		c.gridx = 2;
		c.gridwidth = 1;
		c.insets = new Insets(2, 5, 2, 5);
		panel.add(groupPanel, c);

		// The model is seeded from the selectors' and group panel's initial values, so it must be
		// built after them.
		model = new CommandFileTableModel(settings.getBigValue().getValue(),
				groupPanel.getGroups(), typeSelector.getValue(), radixSelector
						.getValue(), isTester, isEditor, false);

		valuePanel = new CommandValuePanel("Received Data", model, statusBar,
				mirror, 7, isEditor);
		c = panel.createConstraints();
		c.gridwidth = 3;
		c.anchor = GridBagConstraints.CENTER;
		panel.add(valuePanel, c);

		// This shared listener only forwards slave ID and table edits; neither needs the model
		// updated.
		ValueListener listener = new ValueListener() {
			public void valueChanged(ValueEvent event) {
				Event.checkIsEventDispatchThread();
				listeners.fireValueChanged(event);
			}
		};

		slaveIdField.addValueListener(listener);
		valuePanel.addValueListener(listener);

		groupPanel.addValueListener(new ValueListener() {
			public void valueChanged(ValueEvent event) {
				// Only a finished change updates the model; intermediate events are still
				// forwarded below.
				if (!event.isChanging()) {
					FileGroup[] groups = groupPanel.getGroups();
					model.setGroups(groups);

					/* Groups may have changed size or number */

					setEnabled(lastEnabled, lastExpectedEnabled);
				}

				listeners.fireValueChanged(event);
			}
		});

		typeSelector.addValueListener(new ValueListener() {
			public void valueChanged(ValueEvent event) {
				if (!event.isChanging()) {
					Type type = typeSelector.getValue();
					model.setType(type);

					/* If float type selected, set radix to 10 and disable */

					setEnabled(lastEnabled, lastExpectedEnabled);
				}

				listeners.fireValueChanged(event);
			}
		});

		radixSelector.addValueListener(new ValueListener() {
			public void valueChanged(ValueEvent event) {
				if (!event.isChanging()) {
					int radix = radixSelector.getValue();
					model.setRadix(radix);
				}

				listeners.fireValueChanged(event);
			}
		});

		// Follows the global big-value setting so the model picks up changes made outside this
		// panel.
		settings.getBigValue().addValueListener(new ValueListener() {
			public void valueChanged(ValueEvent event) {
				if (!event.isChanging()) {
					BigValueFlags big = settings.getBigValue().getValue();
					model.setBigValueFlags(big);
				}

				listeners.fireValueChanged(event);
			}
		});
	}

	public JPanel getPanel() {
		return panel;
	}

	public String getTitle() {
		return "20 Read File Record";
	}

	public String getTag() {
		return "cmd_20";
	}

	public String getName() {
		return "20 Read File Record";
	}

	public Action getHelpAction() {
		return frontend.getHelpAction("cmd_20");
	}

	public void initialize() {
	}

	/**
	 * The requested states are stored first because the group and type listeners call back into
	 * this method with them.
	 */
	public void setEnabled(boolean enabled, boolean expectedEnabled) {
		lastEnabled = enabled;
		lastExpectedEnabled = expectedEnabled;
		slaveIdField.setEnabled(enabled);

		typeSelector.setEnabled(enabled);

		Type type = typeSelector.getValue();
		// Example: selecting a float type disables the radix selector and forces both it and the
		// model to radix 10, even when enabled is true. Switching to a non-float type other than
		// int1 re-enables it only if enabled is true.
		if (type.isFloat() || (type == Type.int1)) {

			/* Radix field should be disabled for float or discrete types */

			radixSelector.setEnabled(false);
			radixSelector.setRadix(10);
			model.setRadix(10);
		} else {
			radixSelector.setEnabled(enabled);
		}

		groupPanel.setEnabled(enabled);

		valuePanel.setEnabled(enabled);

		// A pending cell edit is cancelled when the panel or the expected column is disabled, so
		// no edit stays open on a disabled table.
		if (!enabled || !expectedEnabled)
			valuePanel.cancelEditing();
		model.enableExpected(expectedEnabled);
	}

	public void highlightErrors(boolean doHighlight) {
		valuePanel.highlightErrors(doHighlight);
	}

	/**
	 * Checks each field in order and stops at the first failure. stopEditing runs last, so a
	 * pending cell edit is ended only when all other fields are valid.
	 */
	public boolean checkFields() {
		assert EventQueue.isDispatchThread();

		if (!slaveIdField.checkValue())
			return false;

		if (!typeSelector.checkValue())
			return false;

		if (!radixSelector.checkValue())
			return false;

		if (!groupPanel.checkValues())
			return false;

		if (!valuePanel.stopEditing())
			return false;

		return true;
	}

	public void setSlaveId(int slaveId) {
		slaveIdField.setValue(slaveId);
	}

	/**
	 * Null resets to defaults: the settings slave ID, int16, radix 10, no groups and no results.
	 * Groups, type and radix are set on both the widgets and the model directly instead of relying
	 * on the listeners.
	 */
	public void setCommand(Command command) {
		if (command == null) {
			int slaveId = settings.getGeneral().getSlaveId().getValue();
			slaveIdField.setValue(slaveId);

			Type type = Type.int16;
			typeSelector.setValue(type);
			radixSelector.setValue(10);

			FileGroup[] groups = new FileGroup[0];
			groupPanel.setGroups(groups);
			model.setGroups(groups);

			model.setType(type);
			model.setRadix(10);

			setActualResult(null);
			setExpectedResult(null);
		} else {
			// The cast throws ClassCastException if given any other command type.
			Command20 command20 = (Command20) command;

			slaveIdField.setValue(command20.getSlaveId());

			typeSelector.setValue(command20.getType());
			radixSelector.setValue(command20.getRadix());

			FileGroup[] groups = command20.getGroups();
			groupPanel.setGroups(groups);
			model.setGroups(groups);

			model.setType(command20.getType());
			model.setRadix(command20.getRadix());

			setActualResult(command20.getActualResult());
			setExpectedResult(command20.getExpectedResult());
		}
	}

	/**
	 * Null clears the received data. Otherwise the data is shown and any Modbus exception is
	 * reported on the status bar. The result is kept so createCommand can copy it onto the new
	 * command.
	 */
	public void setActualResult(Command.Result result) {
		actualResult = (Command20.Result) result;

		if (result == null) {
			model.reset();
		} else {
			model.setActualData(actualResult.getActualData());

			ModbusException exception = actualResult.getException();
			if (exception != null)
				statusBar.showException(exception);
		}
	}

	/**
	 * Ignored for non-testers. An open edit is cancelled first so the loaded values replace
	 * whatever was being typed.
	 */
	private void setExpectedResult(Command.Result result) {
		if (isTester) {
			valuePanel.cancelEditing();

			if (result == null) {
				model.resetExpected();
			} else {
				Command20.Result result20 = (Command20.Result) result;
				model.setExpectedData(result20.getExpectedData());
			}
		}
	}

	/**
	 * Copies the received data into the expected column, making the last actual response the test
	 * expectation.
	 */
	public void expectActual() {
		if (!isTester)
			return;

		valuePanel.cancelEditing();
		model.setExpectedData(model.getActualData());
	}

	/**
	 * Testers get the variant that carries expected data and the expected exception; the actual
	 * result is carried over in both cases.
	 */
	public Command20 createCommand(String name, String description,
			ModbusException expectedException) {
		Command20 command;

		if (isTester) {
			command = new Command20(name, description, slaveIdField
					.getValue(), groupPanel.getGroups(), typeSelector
					.getValue(), radixSelector.getValue(), model
					.getExpectedData(), expectedException);
		} else {
			command = new Command20(name, description, slaveIdField
					.getValue(), groupPanel.getGroups(), typeSelector
					.getValue(), radixSelector.getValue());
		}

		command.setActualResult(actualResult);

		return command;
	}

	/**
	 * Every check runs even after a change is found, because changed is only set and never
	 * returned early. For testers, the expected data is compared as well.
	 */
	public boolean haveValuesChanged(Command command) {
		boolean changed = false;

		Command20 command20 = (Command20) command;

		if (slaveIdField.hasValueChanged(command20.getSlaveId()))
			changed = true;

		if (groupPanel.haveValuesChanged(command20.getGroups()))
			changed = true;

		if (typeSelector.hasValueChanged(command20.getType()))
			changed = true;

		if (radixSelector.hasValueChanged(command20.getRadix()))
			changed = true;

		if (isTester) {
			Command20.Result expectedResult = command20.getExpectedResult();

			if (valuePanel.haveExpectedValuesChanged(expectedResult
					.getExpectedData()))
				changed = true;
		}

		return changed;
	}

	public void addValueListener(ValueListener listener) {
		listeners.addListener(listener);
	}

	public void removeValueListener(ValueListener listener) {
		listeners.removeListener(listener);
	}

}
