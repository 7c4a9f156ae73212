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
import uk.co.norrotec.gui.MirrorField;
import uk.co.norrotec.gui.StatusBar;
import uk.co.norrotec.gui.WComponent;
import uk.co.norrotec.gui.WIntegerField;
import uk.co.norrotec.modbus.ModbusException;

/**
 * Panel for editing a "1 Read Coils" command.
 * 
 * In tester mode the received data is compared against the specified
 * expected data.
 */
public class Command1Panel implements CommandPanel {
	// Basic fields
	private final Frontend frontend;
	private final Settings settings;
	private final ValueEventSource listeners;
	
	// Context
	private final boolean isTester;
	private final boolean isEditor;	

	private final StatusBar statusBar;
	
	// State for this panel only
	private final GridBagPanel panel;

	private final CommandDiscreteTableModel model;
	private final CommandValuePanel valuePanel;
	private final WComponent<Integer> addressField;
	private final WComponent<Integer> countField;
	private final WComponent<Integer> slaveIdField;
	
	// Complex values
	private Command1.Result actualResult;
	
	/**
	 * Constructor.
	 * 
	 * @param frontend The frontend in which this panel is used.
	 * @param settings The settings in which this panel is used.
	 * @param statusBar Used for error messages.
	 * @param mirror Mirror field for the input fields.
	 * @param isTester True if this is a tester command.
	 * @param isEditor True if this command has an editor 
	 *  (rather than displayer).
	 */
	@SuppressWarnings("serial")
	public Command1Panel(
		Frontend frontend,
		Settings settings,
		StatusBar statusBar,
		MirrorField mirror,
		boolean isTester,
		boolean isEditor
	) {
		Event.checkIsEventDispatchThread();		

		this.frontend = frontend;
		this.settings = settings;
		this.statusBar = statusBar;
		this.isTester = isTester;
		this.isEditor = isEditor;
		this.listeners = new ValueEventSource();
		this.actualResult = null;
		
		// Top level panel.
		this.panel = new GridBagPanel();
		panel.addTitle("1 Read Coils", 3);

		// Left side.
		GridBagPanel gbp = new GridBagPanel();
		GridBagConstraints gbc = panel.createConstraints();
		gbc.insets = new Insets(2, 0, 2, 5);
		gbc.gridwidth = 2;
		panel.add(gbp, gbc);
		
		// Slave ID.
		int defaultSlaveId = settings.getGeneral().getSlaveId().getValue();
		this.slaveIdField = new WIntegerField(
			statusBar, 
			"Slave ID", 
			0, 
			255, 
			defaultSlaveId);
		this.slaveIdField.setToolTipText("Slave identifier");
		this.slaveIdField.setWidthChars(4);
		this.slaveIdField.setMnemonic(KeyEvent.VK_I);
		this.slaveIdField.setMirror(mirror);
		gbp.addComponent(slaveIdField);

		// Starting address.
		addressField = new WIntegerField(
			statusBar, 
			"Address", 
			0, 
			65535, 
			0);
		addressField.setToolTipText("Address of first coil");
		addressField.setWidthChars(8);
		addressField.setMnemonic(KeyEvent.VK_A);
		addressField.setMirror(mirror);
		gbp.addComponent(addressField);

		// Count.
		countField = new WIntegerField(
			statusBar, 
			"Count", 
			0, 
			65535, 
			1);
		countField.setToolTipText("Number of coils");
		countField.setWidthChars(8);
		countField.setMnemonic(KeyEvent.VK_O);
		countField.setMirror(mirror);
		gbp.addComponent(countField);
		
		// Right side.
		this.model = new CommandDiscreteTableModel(
			addressField.getValue(),
			countField.getValue(),
			isTester,
			isEditor,
			false);
		this.valuePanel = new CommandValuePanel(
			"Received Data",
			model,
			statusBar,
			null,
			10,
			isEditor);
		gbc.gridx = 2;
		gbc.gridwidth = 1;
		gbc.insets = new Insets(2, 5, 2, 5);
		panel.add(valuePanel, gbc);
		
		// Listeners
		ValueListener forwardListener = new ValueListener() {
			@Override
			public void valueChanged(ValueEvent e) {
				Event.checkIsEventDispatchThread();					
				listeners.fireValueChanged(e);
			}
		};
		slaveIdField.addValueListener(forwardListener);
		valuePanel.addValueListener(forwardListener);
		// Rebase the table only on a final address value, so intermediate keystrokes do not
		// rebuild it. Every event is still forwarded.
		addressField.addValueListener(new ValueListener() {
			@Override
			public void valueChanged(ValueEvent e) {
				if (!e.isChanging()) {
					model.setBase(addressField.getValue());	
				}
				listeners.fireValueChanged(e);
			}
		});
		// Resize the table only on a final count; a count of 0 is allowed by the field.
		countField.addValueListener(new ValueListener() {
			@Override
			public void valueChanged(ValueEvent e) {
				if (!e.isChanging()) {
					model.setSize(countField.getValue());	
				}
				listeners.fireValueChanged(e);
			}
		});
	}
	
	/**
	 * Get this panel.
	 * 
	 * @return This panel.
	 */
	@Override
	public JPanel getPanel() {
		return panel;
	}
	
	/**
	 * Return a title for the top of the panel.
	 * 
	 * @return A title for the top of the panel.
	 */
	@Override
	public String getTitle() {
		return "1 Read Coils";
	}

	/**
	 * Return a tag identifying this panel.
	 * 
	 * @return A tag identifying this panel
	 */
	@Override
	public String getTag() {
		return "cmd_1";
	}
	
	/**
	 * Return the name of this type of panel.
	 * 
	 * @return The name of this type of panel.
	 */
	@Override
	public String getName() {
		return "1 Read Coils";
	}
	
	/**
	 * Return a help action for this panel.
	 * 
	 * @return The help action for this panel.
	 */
	@Override
	public Action getHelpAction() {
		return frontend.getHelpAction("command_define");
	}
	
	/**
	 * No further initialisation is needed for this panel.
	 */
	@Override
	public void initialize() {
	}
	
	/**
	 * Enable or disable this panel's controls.
	 * 
	 * @param enable True if this panel should be enabled
	 * 
	 * @param enableExpected True if the panel's expected fields are enabled
	 */
	@Override
	public void setEnabled(boolean enable, boolean enableExpected) {
		slaveIdField.setEnabled(enable);
		countField.setEnabled(enable);
		addressField.setEnabled(enable);
		valuePanel.setEnabled(enable);
		// An open cell editor is discarded whenever editing is disabled, so a half-typed value
		// cannot be committed later.
		if (!enable || !enableExpected) {
			valuePanel.cancelEditing();
		}
		// The model decides whether the expected column can be edited.
		model.enableExpected(enableExpected);
	}
	
	/**
	 * Show or hide highlighting of any mismatch between actual and expected
	 * data.
	 * 
	 * @param highlight True for highlight.
	 */
	@Override
	public void highlightErrors(boolean highlight) {
		valuePanel.highlightErrors(highlight);
	}

	/**
	 * Check that field values are OK.
	 * 
	 * @return True if no problems.
	 */
	@Override
	public boolean checkFields() {
		Event.checkIsEventDispatchThread();		
	
		// Fields are checked in this order and the first failure stops the check. Any pending
		// table edit is committed last.
		if (!slaveIdField.checkValue()) {
			return false;
		}
		if (!countField.checkValue()) {
			return false;
		}
		if (!addressField.checkValue()) {
			return false;
		}
		if (!valuePanel.stopEditing()) {
			return false;
		}
		return true;		
	}	
	
	/**
	 * Set the slave ID field to the specified value.
	 * 
	 * @param value The slave ID field to the specified value.
	 */
	@Override
	public void setSlaveId(int value) {
		slaveIdField.setValue(value);
	}
	
	/**
	 * Set the field values from the specified command.
	 * 
	 * @param commandObj The command object to use, or null for defaults.
	 */
	@Override
	public void setCommand(Command commandObj) {
		
		if (commandObj == null) {
			int defaultSlaveId = settings.getGeneral().getSlaveId().getValue();
			slaveIdField.setValue(defaultSlaveId);
			addressField.setValue(0);
			countField.setValue(1);
			// The model is set directly, as well as the fields, so the table matches the command
			// whether or not setValue fires the field listeners. These defaults equal the
			// constructor's initial values.
			model.setBase(0);
			model.setSize(1);
			setActualResult(null);
			setExpectedResult(null);	
			
		} else {
			// The command must be a Command1, otherwise the cast throws ClassCastException.
			Command1 command = (Command1) commandObj;

			slaveIdField.setValue(command.getSlaveId());
			addressField.setValue(command.getAddress());
			countField.setValue(command.getCount());
			model.setBase(command.getAddress());
			model.setSize(command.getCount());
			setActualResult(command.getActualResult());
			setExpectedResult(command.getExpectedResult());
		}
	}

	/**
	 * Set the fields from the recorded actual result.
	 * 
	 * @param result The result to use for updating the fields. May be null.
	 */
	@Override
	public void setActualResult(Command.Result result) {

		// The result is stored even when null, so createCommand then attaches no actual result.
		actualResult = (Command1.Result) result;

		if (result == null) {
			model.reset();
		} else {
			model.setActualData(actualResult.getActualData());
			ModbusException ex = actualResult.getException();
			if (ex != null) {
				statusBar.showException(ex);
			}
		}
	}
	
	/**
	 * Set the fields from the recorded expected result.
	 * 
	 * @param result The result to use for updating the fields. May be null.
	 */
	private void setExpectedResult(Command1.Result result) {

		if (!isTester) {
			return;
		}

		// Discard any cell edit in progress before the expected data is replaced, so the editor's
		// value is not written over the new data.
		valuePanel.cancelEditing();
		if (result == null) {
			model.resetExpected();
		} else {
			model.setExpectedData(result.getExpectedData());
		}
	}
	
	/**
	 * Designate the current actual result as the expected result.
	 */
	@Override
	public void expectActual() {
		// Only tester panels have expected data. Here the actual values are copied into the
		// expected column.
		if (!isTester) {
			return;
		}
		valuePanel.cancelEditing();
		model.setExpectedData(model.getActualData());
	}
	
	/**
	 * Create a new Command 1 from the field values.
	 * 
	 * @param name The name to use for the command.
	 * @param description The description to use for the command.
	 * @param ex The exception to use for the command, or null.
	 * 
	 * @return The new command.
	 */
	@Override
	public Command1 createCommand(
			String name, String description, ModbusException ex) {

		Command1 command;
		// Only the tester variant carries the exception and expected data. The recorded actual
		// result is attached in both cases.
		if (isTester) {
			command = new Command1(
				name,
				description,
				slaveIdField.getValue(),
				addressField.getValue(),
				countField.getValue(),
				ex,
				model.getExpectedData());

		} else {
			command = new Command1(
					name,
					description,
					slaveIdField.getValue(),
					addressField.getValue(),
					countField.getValue());
		}
		command.setActualResult(actualResult);
		return command;
	}
	
	/**
	 * Check if the values in a specified command object differ from the values 
	 * in this panel.
	 * 
	 * @param commandObj The command against which to compare.
	 * 
	 * @return True if one or more values have changed.
	 */
	@Override
	public boolean haveValuesChanged(Command commandObj) {

		// Every field is compared rather than returning at the first change; expected data only
		// counts in tester mode.
		boolean changed = false;
		Command1 command = (Command1) commandObj;

		if (slaveIdField.hasValueChanged(command.getSlaveId())) {
			changed = true;
		}

		if (addressField.hasValueChanged(command.getAddress())) {
			changed = true;
		}

		if (countField.hasValueChanged(command.getCount())) {
			changed = true;
		}

		if (isTester) {
			Command1.Result result = command.getExpectedResult();
			if (valuePanel.haveExpectedValuesChanged(result.getExpectedData())) {
				changed = true;
			}
		}
		return changed;
	}
	
	/**
	 * Add a value listener for this panel.
	 * 
	 * @param listener The listener to add.
	 */
	@Override
	public void addValueListener(ValueListener listener) {
		listeners.addListener(listener);
	}
	
	/**
	 * Remove a value listener for this panel.
	 * 
	 * @param listener The listener to remove.
	 */
	@Override
	public void removeValueListener(ValueListener listener) {
		listeners.removeListener(listener);
	}
}
