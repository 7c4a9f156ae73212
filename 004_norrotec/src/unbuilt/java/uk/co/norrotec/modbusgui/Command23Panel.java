package uk.co.norrotec.modbusgui;

import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.KeyEvent;

import javax.swing.Action;
import javax.swing.BoxLayout;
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
import uk.co.norrotec.modbus.ModbusException;
import uk.co.norrotec.util.Numeric;

/**
 * Command panel for function 23, Read/Write Multiple Holding Registers. <p>
 * 
 * The parameter fields are on the left; on the right the write data panel
 * is stacked above the read data panel.
 */
public class Command23Panel implements CommandPanel {

	private final Frontend frontend;
	private final Settings settings;
	private final ValueEventSource listeners;
	private final boolean isTester;
	private final boolean isEditor;
	private final StatusBar statusBar;

	private final GridBagPanel panel;
	private final CommandRegisterTableModel readModel;
	private final CommandRegisterTableModel writeModel;
	private final CommandValuePanel readPanel;
	private final CommandValuePanel writePanel;
	private final RadixSelector radixSelector;
	private final WComponent<Integer> readAddressField;
	private final WComponent<Integer> readCountField;
	private final WComponent<Integer> writeAddressField;
	private final WComponent<Integer> writeCountField;
	private final TypeSelector typeSelector;
	private final WComponent<Integer> slaveIdField;
	private Command23.Result actualResult;
	private boolean isEnabled = true;
	private boolean isConnected = true;

	/**
	 * Creates the panel.
	 * 
	 * @param frontend
	 *            the frontend providing the help action
	 * @param settings
	 *            current program settings
	 * @param statusBar
	 *            where to show error messages
	 * @param isTester
	 *            true iff expected values are used
	 * @param isEditor
	 *            true iff the GUI is/should be editable
	 */
	public Command23Panel(Frontend frontend, Settings settings,
			StatusBar statusBar, boolean isTester,
			boolean isEditor) {

		// Must be called on the Swing event dispatch thread; the check enforces this before any
		// component is built.
		Event.checkIsEventDispatchThread();
		
		this.frontend = frontend;
		this.settings = settings;
		this.statusBar = statusBar;
		this.isTester = isTester;
		this.isEditor = isEditor;
		listeners = new ValueEventSource();
		actualResult = null;

		panel = new GridBagPanel();
		panel.addTitle("23 Read/Write Multiple Holding Registers", 3);

		// Parameter fields on the left
		GridBagPanel param = new GridBagPanel();
		GridBagConstraints leftConstraints = panel.createConstraints();
		leftConstraints.insets = new Insets(2, 0, 2, 5);
		leftConstraints.gridwidth = 2;
		panel.add(param, leftConstraints);

		int slaveId = settings.getGeneral().getSlaveId().getValue();
		// The Slave ID field only accepts 1 to 255, so a settings value of 0 is shown as 1 to keep
		// the initial value in range.
		if (slaveId == 0)
			slaveId = 1;

		slaveIdField = new WIntegerField(statusBar, "Slave ID", 1, 255, slaveId);
		slaveIdField.setToolTipText("Slave identifier");
		slaveIdField.setWidthChars(4);
		slaveIdField.setMnemonic(KeyEvent.VK_I);
		param.addComponent(slaveIdField);

		// Addresses and counts are limited to 0 to 65535 and 1 to 65535, the 16-bit range of a
		// Modbus register address or quantity.
		writeAddressField = new WIntegerField(statusBar, "Write Address", 0, 65535, 0);
		writeAddressField.setToolTipText("Address of first register to write to");
		writeAddressField.setWidthChars(10);
		param.addComponent(writeAddressField);

		writeCountField = new WIntegerField(statusBar, "Write Count", 1, 65535, 1);
		writeCountField.setToolTipText("Number of values to write");
		writeCountField.setWidthChars(10);
		param.addComponent(writeCountField);

		readAddressField = new WIntegerField(statusBar, "Read Address", 0, 65535, 0);
		readAddressField.setToolTipText("Address of first register to read from");
		readAddressField.setWidthChars(10);
		param.addComponent(readAddressField);

		readCountField = new WIntegerField(statusBar, "Read Count", 1, 65535, 1);
		readCountField.setToolTipText("Number of values to read");
		readCountField.setWidthChars(10);
		param.addComponent(readCountField);

		typeSelector = TypeSelector.create(true, true);
		param.addComponent(typeSelector);

		radixSelector = new RadixSelector(true);
		radixSelector.setRadix(10);
		param.addComponent(radixSelector);

		// Write and read data panels stacked vertically on the right
		JPanel rightPanel = new JPanel();
		// The same constraints object is reused for the right-hand panel. The parameter panel
		// spans columns 0 and 1, so the data panels go in column 2, matching the title width of 3.
		leftConstraints.gridx = 2;
		leftConstraints.gridwidth = 1;
		leftConstraints.insets = new Insets(2, 5, 2, 5);
		panel.add(rightPanel, leftConstraints);
		
		rightPanel.setLayout(new BoxLayout(rightPanel, BoxLayout.Y_AXIS));

		// Only the read model receives isTester, so expected values can apply only to read data;
		// the write model always gets false.
		readModel = new CommandRegisterTableModel(
				settings.getBigValue().getValue(),
				readAddressField.getValue(), typeSelector.getValue(), radixSelector.getValue(),
				readCountField.getValue(), isTester, isEditor, false);
		readPanel = new CommandValuePanel("Read Data", readModel,
				statusBar, 5, isEditor);
		writeModel = new CommandRegisterTableModel(
				settings.getBigValue().getValue(),
				writeAddressField.getValue(), typeSelector.getValue(), radixSelector.getValue(),
				writeCountField.getValue(), false, isEditor, true);
		writePanel = new CommandValuePanel("Write Data", writeModel,
				statusBar, 5, isEditor);
		writePanel.setMnemonic(KeyEvent.VK_D);
		rightPanel.add(writePanel);
		rightPanel.add(readPanel);

		// Handle value changes
		
		ValueListener listener = new ValueListener() {
			@Override
			public void valueChanged(ValueEvent event) {
				Event.checkIsEventDispatchThread();
				// Every event is forwarded, including intermediate "changing" ones, so panel
				// listeners see edits as they happen.
				listeners.fireValueChanged(event);
			}
		};
		slaveIdField.addValueListener(listener);
		writePanel.addValueListener(listener);
		readPanel.addValueListener(listener);
		
		typeSelector.addValueListener(new ValueListener() {
			@Override
			public void valueChanged(ValueEvent event) {
				// Models are only updated on final events, but listeners are notified of every
				// event.
				if (!event.isChanging()) {
					Numeric.Type type = typeSelector.getValue();
					readModel.setType(type);
					writeModel.setType(type);
					// Update the enable state in case it has changed radix
					setEnabled(isEnabled, isConnected);
				}
				listeners.fireValueChanged(event);
			}
		});

		radixSelector.addValueListener(new ValueListener() {
			@Override
			public void valueChanged(ValueEvent event) {
				if (!event.isChanging()) {
					int radix = radixSelector.getValue();
					readModel.setRadix(radix);
					writeModel.setRadix(radix);
				}
				listeners.fireValueChanged(event);
			}
		});

		writeAddressField.addValueListener(new ValueListener() {
			@Override
			public void valueChanged(ValueEvent event) {
				if (!event.isChanging())
					writeModel.setAddress(writeAddressField.getValue());
				listeners.fireValueChanged(event);
			}
		});

		writeCountField.addValueListener(new ValueListener() {
			@Override
			public void valueChanged(ValueEvent event) {
				if (!event.isChanging())
					writeModel.setSize(writeCountField.getValue());
				listeners.fireValueChanged(event);
			}
		});

		readAddressField.addValueListener(new ValueListener() {
			@Override
			public void valueChanged(ValueEvent event) {
				if (!event.isChanging())
					readModel.setAddress(readAddressField.getValue());
				listeners.fireValueChanged(event);
			}
		});

		readCountField.addValueListener(new ValueListener() {
			@Override
			public void valueChanged(ValueEvent event) {
				if (!event.isChanging())
					readModel.setSize(readCountField.getValue());
				listeners.fireValueChanged(event);
			}
		});

		settings.getBigValue().addValueListener(new ValueListener() {
			@Override
			public void valueChanged(ValueEvent event) {
				if (!event.isChanging()) {
					BigValueFlags flags = settings.getBigValue().getValue();
					readModel.setBigValueFlags(flags);
					writeModel.setBigValueFlags(flags);
				}
				listeners.fireValueChanged(event);
			}
		});
	}

	/** Returns the panel containing the controls. */
	@Override
	public JPanel getPanel() {
		return panel;
	}

	/** Returns the command title.
	 * @return the command title 
	 */
	@Override
	public String getTitle() {
		return "23 Read/Write Multiple Holding Registers";
	}

	/** Returns the command tag.
	 * @return the command tag
	 */
	@Override
	public String getTag() {
		return "cmd_23";
	}

	/** Returns the short command name.
	 * @return the short command name
	 */
	@Override
	public String getName() {
		return "23 Read/Write Registers";
	}

	/** Returns an action for opening the help page for this command.
	 * @return the help action 
	 */
	@Override
	public Action getHelpAction() {
		return frontend.getHelpAction("commands#command_define");
	}

	@Override
	public void initialize() {
		// Nothing to do
	}

	/** Enables or disables GUI controls in this panel.
	 * @param enable is true if the panel is being enabled
	 * @param connected is true if the expected values are enabled
	 */
	@Override
	public void setEnabled(boolean enable, boolean connected) {
		isEnabled = enable;
		isConnected = connected;
		slaveIdField.setEnabled(enable);
		typeSelector.setEnabled(enable);
		Numeric.Type type = typeSelector.getValue();
		// Float and int1 values are always shown in decimal. The selector is disabled, and both
		// models are set to radix 10 directly, so they agree with the selector whatever setRadix
		// notifies.
		if (type.isFloat() || type == Numeric.Type.int1) {
			radixSelector.setEnabled(false);
			radixSelector.setRadix(10);
			readModel.setRadix(10);
			writeModel.setRadix(10);
		} else
			radixSelector.setEnabled(enable);
		writePanel.setEnabled(enable);
		readAddressField.setEnabled(enable);
		readCountField.setEnabled(enable);
		writeAddressField.setEnabled(enable);
		writeCountField.setEnabled(enable);
		readPanel.setEnabled(enable);
		// Only read-data editing is cancelled here; write-data editing is left alone.
		if (!enable || !connected) {
			// Get out of data editing if no longer allowed
			readPanel.cancelEditing();
		}
		// Expected read values are enabled exactly when connected is true.
		readModel.enableExpected(connected);
	}
	
	/** Highlights the errors in the read data.
	 * @param enable   true if the error cells are to be highlighted, false otherwise
	 */
	@Override
	public void highlightErrors(boolean enable) {
		readPanel.highlightErrors(enable);
	}

	/** Checks the fields in this panel.
	 * @return true if all fields are valid
	 */
	@Override
	public boolean checkFields() {
	
		Event.checkIsEventDispatchThread();

		if (!slaveIdField.checkValue())
			return false;
		if (!typeSelector.checkValue())
			return false;
		if (!radixSelector.checkValue())
			return false;
		// Write-data editing is committed before the address and count fields are checked, and
		// read data is committed last. The method returns false at the first failure and clears
		// the status bar only when every check passes.
		if (!writePanel.stopEditing())
			return false;
		if (!readAddressField.checkValue()
			|| !readCountField.checkValue()
			|| !writeAddressField.checkValue()
			|| !writeCountField.checkValue())
			return false;
		if (!readPanel.stopEditing())
			return false;
		
		statusBar.clear();
		return true;
	}

	/** Updates the slave id in this panel; 0 is replaced by 1.
	 * @param slaveId the new slave id
	 */
	@Override
	public void setSlaveId(int slaveId) {
		if (slaveId == 0)
			slaveId = 1;
		slaveIdField.setValue(slaveId);
	}

	/** Updates or clears the command details in this panel.
	 * 
	 * @param command the command to set, or null to clear it
	 */
	@Override
	public void setCommand(Command command) {

		// Pending edits are abandoned, not committed, so they cannot be applied to the command
		// being loaded.
		writePanel.cancelEditing();
		readPanel.cancelEditing();
		if (command == null) {
			int slaveId = settings.getGeneral().getSlaveId().getValue();
			if (slaveId == 0)
				slaveId = 1;
			slaveIdField.setValue(slaveId);
			// Each model is updated explicitly next to its field, so the models match the fields
			// even if setValue fires no listener.
			readAddressField.setValue(0);
			readModel.setAddress(0);
			readCountField.setValue(1);
			writeAddressField.setValue(0);
			writeModel.setAddress(0);
			writeCountField.setValue(1);
			Numeric.Type type = Numeric.Type.int16;
			typeSelector.setValue(type);
			writeModel.setType(type);
			readModel.setType(type);
			radixSelector.setValue(10);
			writeModel.setRadix(10);
			readModel.setRadix(10);
			// The write data is sized and then reset to defaults, so a cleared panel holds one
			// default value at address 0.
			writeModel.setSize(writeCountField.getValue());
			writeModel.reset();
			readModel.setSize(readCountField.getValue());
			setActualResult(null);
			setExpectedResult(null);
		} else {
			Command23 command23 = (Command23) command;
			slaveIdField.setValue(command23.getSlaveId());
			readAddressField.setValue(command23.getReadAddress());
			readModel.setAddress(command23.getReadAddress());
			readCountField.setValue(command23.getReadCount());
			writeAddressField.setValue(command23.getWriteAddress());
			writeModel.setAddress(command23.getWriteAddress());
			// The command stores no separate write count; it is the length of the write data.
			writeCountField.setValue(command23.getWriteData().length);
			typeSelector.setValue(command23.getType());
			writeModel.setType(command23.getType());
			readModel.setType(command23.getType());
			radixSelector.setValue(command23.getRadix());
			writeModel.setRadix(command23.getRadix());
			readModel.setRadix(command23.getRadix());
			// A copy is passed, so editing the write table never changes the command's own array.
			writeModel.setActualData(command23.getWriteData().clone());
			readModel.setSize(readCountField.getValue());
			setActualResult(command23.getActualResult());
			setExpectedResult(command23.getExpectedResult());
		}
	}

	/** Sets the actual results of the command.
	 * @param result   the results of the command, or null to clear them
	 */
	@Override
	public void setActualResult(Command.Result result) {
		// The result must be a Command23.Result or null; any other result type throws
		// ClassCastException.
		this.actualResult = (Command23.Result) result;
		if (result == null)
			readModel.reset();
		else {
			readModel.setActualData(actualResult.getReadData());
			ModbusException exception = actualResult.getException();
			// A Modbus exception in the result is reported on the status bar in addition to
			// loading the read data.
			if (exception != null)
				statusBar.showException(exception);
		}
	}

	/** Sets the expected results of the command.
	 * @param result   the expected results, or null to clear them
	 */
	private void setExpectedResult(Command.Result result) {
		// Expected values exist only in tester mode; otherwise this method does nothing.
		if (isTester) {
			if (result == null)
				readModel.resetExpected();
			else {
				Command23.Result command23Result = (Command23.Result) result;
				readModel.setExpectedData(command23Result.getReadData());
			}
		}
	}

	/** Copies actual result to expected values. */
	@Override
	public void expectActual() {
		if (!isTester)
			return;
		// Overwrites the expected read values with the last actual read data.
		readModel.setExpectedData(readModel.getActualData());
	}
	
	/** Creates a Command object from the values in the panel. */
	@Override
	public Command23 createCommand(String name, String description, ModbusException exception) {
		Command23 command23;
		// In tester mode, the command also records the expected exception and the expected read
		// data.
		if (isTester)
			command23 = new Command23(name,
					description,
					slaveIdField.getValue(),
					readAddressField.getValue(),
					readCountField.getValue(),
					writeAddressField.getValue(),
					writeModel.getActualData(),
					typeSelector.getValue(),
					radixSelector.getValue(),
					exception,
					readModel.getExpectedData());
		else
			command23 = new Command23(name,
					description,
					slaveIdField.getValue(),
					readAddressField.getValue(),
					readCountField.getValue(),
					writeAddressField.getValue(),
					writeModel.getActualData(),
					typeSelector.getValue(),
					radixSelector.getValue());
		// The panel's current actual result is carried into the new command, so creating a command
		// does not discard the last response.
		command23.setActualResult(actualResult);
		return command23;
	}

	/** Checks if any values in the panel differ from those in the command. */
	@Override
	public boolean haveValuesChanged(Command command) {
		// Every comparison runs rather than stopping at the first difference.
		boolean changed = false;
		Command23 command23 = (Command23) command;
		if (slaveIdField.hasValueChanged(command23.getSlaveId()))
			changed = true;
		if (readAddressField.hasValueChanged(command23.getReadAddress()))
			changed = true;
		if (readCountField.hasValueChanged(command23.getReadCount()))
			changed = true;
		if (writeAddressField.hasValueChanged(command23.getWriteAddress()))
			changed = true;
		// The write count is compared with the length of the command's write data, which is how
		// the command stores it.
		if (writeCountField.hasValueChanged(command23.getWriteData().length))
			changed = true;
		if (typeSelector.hasValueChanged(command23.getType()))
			changed = true;
		if (radixSelector.hasValueChanged(command23.getRadix()))
			changed = true;
		if (writePanel.haveValuesChanged(command23.getWriteData()))
			changed = true;
		if (isTester) {
			// In tester mode the command is assumed to have an expected result; its read data is
			// compared with the read table.
			Command23.Result result = command23.getExpectedResult();
			if (readPanel.haveValuesChanged(result.getReadData()))
				changed = true;
		}
		return changed;
	}

	/** Adds a listener for changes in any value. */
	@Override
	public void addValueListener(ValueListener listener) {
		listeners.addListener(listener);
	}
	
	/** Removes a listener for changes in any value. */
	@Override
	public void removeValueListener(ValueListener listener) {
		listeners.removeListener(listener);
	}
	
}
