/*
 * Builds and runs the Swing panel for a function 21 write-file-record command. It has a slave ID
 * field, type and radix selectors and a file group panel on top, and an editable value table
 * below, all backed by one CommandFileTableModel. Selector, group and big-value changes reach that
 * model only once an event stops changing, but every event, final or not, is re-fired to this
 * panel's own listeners. setCommand loads a Command21, or defaults, into the controls and model;
 * checkFields validates them; createCommand reads them back into a new Command21 together with the
 * stored actual result.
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
import uk.co.norrotec.modbus.FileGroup;
import uk.co.norrotec.modbus.ModbusException;
import uk.co.norrotec.util.Numeric;

/**
 * Panel for specifying a write-file-record command.
 */
public class Command21Panel implements CommandPanel {
	/**
	 * Used only to look up the help action.
	 */
	private final Frontend frontend;
	private final Settings settings;
	private final ValueEventSource listeners;
	/**
	 * Chooses which Command21 constructor createCommand calls; isEditor is handed on to the group
	 * panel, table model and value panel.
	 */
	private final boolean isTester;
	private final boolean isEditor;

	private final StatusBar statusBar;
	private final GridBagPanel panel;
	private final CommandFileTableModel model;
	private final CommandValuePanel valuePanel;
	private final RadixSelector radixSelector;
	private final FileGroupPanel groupPanel;
	private final TypeSelector typeSelector;
	private final WComponent<Integer> slaveIdField;

	/**
	 * Last result given to setActualResult, null until then; it is copied onto every command built
	 * by createCommand.
	 */
	private CommandResult actualResult;

	public Command21Panel(Frontend frontend, Settings settings, StatusBar statusBar,
			MirrorField mirrorField, boolean isTester, boolean isEditor) {
		// The constructor must run on the Swing event dispatch thread.
		Event.checkIsEventDispatchThread();

		this.frontend = frontend;
		this.settings = settings;
		this.statusBar = statusBar;
		this.isTester = isTester;
		this.isEditor = isEditor;

		listeners = new ValueEventSource();
		actualResult = null;

		// Top panel (settings)
		panel = new GridBagPanel();
		// The title spans all three grid columns.
		panel.addTitle("21 Write File Record", 3);

		GridBagPanel settingsPanel = new GridBagPanel();
		GridBagConstraints c = panel.createConstraints();
		c.insets = new Insets(2, 0, 2, 5);
		c.gridwidth = 2;
		// The settings panel spans columns 0 and 1, so the group panel can sit in column 2 beside
		// it.
		panel.add(settingsPanel, c);

		// Slave ID
		int defaultSlaveId = settings.getGeneral().getSlaveId().getValue();
		// Accepts 0 to 255 and starts from the slave ID in the general settings.
		slaveIdField = new WIntegerField(statusBar, "Slave ID", 0, 255,
				defaultSlaveId);
		slaveIdField.setToolTipText("Slave identifier");
		slaveIdField.setWidthChars(4);
		slaveIdField.setMnemonic(KeyEvent.VK_I);
		slaveIdField.setMirror(mirrorField);
		settingsPanel.addComponent(slaveIdField);

		// Type selector
		typeSelector = TypeSelector.create(true, true);
		settingsPanel.addComponent(typeSelector);

		// Radix selector
		radixSelector = new RadixSelector(true);
		// Starts in decimal; setEnabled may later force it back to 10.
		radixSelector.setRadix(10);
		settingsPanel.addComponent(radixSelector);

		// File group selector
		groupPanel = new FileGroupPanel(isEditor, statusBar, mirrorField);
		c.gridx = 2;
		c.gridwidth = 1;
		c.insets = new Insets(2, 5, 2, 5);
		panel.add(groupPanel, c);

		// Bottom panel (values)
		model = new CommandFileTableModel(
				settings.getBigValue().getValue(),
				groupPanel.getGroups(),
				typeSelector.getValue(),
				radixSelector.getValue(),
				false,	// not read
				isEditor,
				true);

		// Shows the model built just above, which starts from the current big-value flags, groups,
		// type and radix, with its not-read flag false.
		valuePanel = new CommandValuePanel("Data to be written", model,
				statusBar, mirrorField, 7, isEditor);
		valuePanel.setMnemonic(KeyEvent.VK_V);

		c = panel.createConstraints();
		c.gridwidth = 3;
		c.anchor = GridBagConstraints.CENTER;
		// The value table sits below everything, centred across all three columns.
		panel.add(valuePanel, c);

		// Event listeners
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
				// The model is updated only on the final event of a change, and setEnabled(true,
				// false) then re-applies the radix rule for the current type.
				if (!event.isChanging()) {
					FileGroup[] groups = groupPanel.getGroups();
					model.setGroups(groups);
					setEnabled(true, false);
				}

				listeners.fireValueChanged(event);
			}
		});

		typeSelector.addValueListener(new ValueListener() {
			public void valueChanged(ValueEvent event) {
				// For example, choosing a float type here makes setEnabled disable the radix
				// selector and set both selector and model radix to 10.
				if (!event.isChanging()) {
					Numeric.Type type = typeSelector.getValue();
					model.setType(type);
					setEnabled(true, false);
				}

				listeners.fireValueChanged(event);
			}
		});

		radixSelector.addValueListener(new ValueListener() {
			public void valueChanged(ValueEvent event) {
				// Intermediate events are still forwarded even though the model keeps its old
				// radix until the change ends.
				if (!event.isChanging())
					model.setRadix(radixSelector.getValue());
				listeners.fireValueChanged(event);
			}
		});

		// The big-value flags come from the global settings, so a change there is passed to this
		// panel's model as well.
		settings.getBigValue().addValueListener(new ValueListener() {
			public void valueChanged(ValueEvent event) {
				if (!event.isChanging())
					model.setBigValueFlags(settings.getBigValue().getValue());
				listeners.fireValueChanged(event);
			}
		});
	}

	/*
	 * Implementation of CommandPanel inteface.
	 */

	/**
	 * Return the panel containing the command's configuration.
	 */
	public JPanel getPanel() {
		return panel;
	}

	/**
	 * Return the panel's title.
	 */
	public String getTitle() {
		return "21 Write File Record";
	}

	/**
	 * Return the panel's tag.
	 */
	public String getTag() {
		return "cmd_21";
	}

	/**
	 * Return the panel's name.
	 */
	public String getName() {
		return "21 Write File Record";
	}

	/**
	 * Return the action associated with the panel's help command
	 */
	public Action getHelpAction() {
		// Help is looked up under the same tag that getTag returns.
		return frontend.getHelpAction("cmd_21");
	}

	/**
	 * Initialise the panel.
	 */
	public void initialize() {
	}

	/**
	 * Set the enabled state of the panel.
	 */
	public void setEnabled(boolean isEnabled, boolean expectedEnabled) {
		// Enables or disables every control together, except the radix selector, which stays
		// disabled for float types and int1.
		slaveIdField.setEnabled(isEnabled);
		typeSelector.setEnabled(isEnabled);

		Numeric.Type type = typeSelector.getValue();
		// These types only use decimal, so the radix is forced to 10 in the selector and in the
		// model to keep them in step.
		if (type.isFloat() || type == Numeric.Type.int1) {
			radixSelector.setEnabled(false);
			radixSelector.setRadix(10);
			model.setRadix(10);
		} else
			radixSelector.setEnabled(isEnabled);
		groupPanel.setEnabled(isEnabled);
		valuePanel.setEnabled(isEnabled);
	}

	/**
	 * Highlight errors in the fields managed by the panel.
	 * 
	 * @param highlight
	 *            Flag indicating whether errors are highlighted.
	 */
	public void highlightErrors(boolean highlight) {
	}

	/**
	 * Check the command's values.
	 * 
	 * @return Flag indicating whether the command passed the checks
	 */
	public boolean checkFields() {
		assert EventQueue.isDispatchThread();

		// Checks run in order and stop at the first failure; stopEditing comes last, so a cell
		// still being edited must also be accepted before the panel passes.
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
	 * Set the data presently displayed in the panel.
	 * 
	 * @param command
	 *            The data to be set, or <code>null</code>.
	 */
	public void setCommand(Command command) {
		// Drops any cell edit in progress so it is not applied to the newly loaded contents.
		valuePanel.cancelEditing();
		// A null command resets the panel to defaults: the settings' slave ID, int16, radix 10 and
		// no file groups.
		if (command == null) {
			int slaveId = settings.getGeneral().getSlaveId().getValue();
			slaveIdField.setValue(slaveId);
			typeSelector.setValue(Numeric.Type.int16);
			radixSelector.setValue(10);
			// The same empty array goes to the group panel and the model so both start with no
			// groups.
			FileGroup[] groups = new FileGroup[0];
			groupPanel.setGroups(groups);
			model.setGroups(groups);
			model.setType(typeSelector.getValue());
			model.setRadix(radixSelector.getValue());
			model.reset();
		} else {
			// The cast means any command that is not a Command21 throws ClassCastException.
			Command21 cmd21 = (Command21) command;
			slaveIdField.setValue(cmd21.getSlaveId());
			typeSelector.setValue(cmd21.getType());
			radixSelector.setValue(cmd21.getRadix());
			FileGroup[] groups = cmd21.getGroups();
			groupPanel.setGroups(groups);
			model.setGroups(groups);
			model.setType(cmd21.getType());
			model.setRadix(cmd21.getRadix());
			// The model gets a clone, so it does not share the command's own data object.
			model.setActualData(cmd21.getData().clone());
		}
	}

	/**
	 * Set the command's actual result.
	 */
	public void setActualResult(Command.Result actualResult) {
		// Null is accepted and clears the stored result.
		this.actualResult = (CommandResult) actualResult;
		if (actualResult != null) {
			ModbusException exception = actualResult.getException();
			// Only an exception is shown in the status bar; a successful result is just stored.
			if (exception != null)
				statusBar.showException(exception);
		}
	}

	/**
	 * Copy the command's actual result to the expected result.
	 */
	public void expectActual() {
		// Not used
	}

	/**
	 * Create a Command from the panel's data.
	 */
	public Command21 createCommand(String name, String description,
			ModbusException exception) {
		Command21 command;

		// Tester commands carry the given exception as their expected result; the other
		// constructor takes none.
		if (isTester)
			command = new Command21(
					name,
					description,
					slaveIdField.getValue(),
					groupPanel.getGroups(),
					typeSelector.getValue(),
					radixSelector.getValue(),
					model.getActualData(),
					exception);
		else
			command = new Command21(name, description, slaveIdField.getValue(),
					groupPanel.getGroups(), typeSelector.getValue(),
					radixSelector.getValue(), model.getActualData());
		// The new command keeps the last actual result this panel was given.
		command.setActualResult(actualResult);

		return command;
	}

	public boolean haveValuesChanged(Command command) {
		// All five comparisons run, and the result is true if any of them reports a difference.
		boolean changed = false;
		// The cast means any command that is not a Command21 throws ClassCastException.
		Command21 cmd21 = (Command21) command;

		if (slaveIdField.hasValueChanged(cmd21.getSlaveId()))
			changed = true;
		if (groupPanel.haveValuesChanged(cmd21.getGroups()))
			changed = true;
		if (typeSelector.hasValueChanged(cmd21.getType()))
			changed = true;
		if (radixSelector.hasValueChanged(cmd21.getRadix()))
			changed = true;
		if (valuePanel.haveActualValuesChanged(cmd21.getData()))
			changed = true;

		return changed;
	}

	/**
	 * Add a listener for value events such as edits.
	 * 
	 * @param listener
	 *            The listener to be added
	 */
	public void addValueListener(ValueListener listener) {
		listeners.addListener(listener);
	}

	/**
	 * Remove a value event listener.
	 * 
	 * @param listener
	 *            The listener to be removed.
	 */
	public void removeValueListener(ValueListener listener) {
		listeners.removeListener(listener);
	}
}
