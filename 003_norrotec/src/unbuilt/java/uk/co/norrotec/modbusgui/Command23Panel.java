/*
 * Builds the Swing panel for Modbus function 23, which writes one block of holding registers and
 * reads another in a single command. Edits to the fields and selectors flow through listeners into
 * two table models, one holding the data to write and one holding the data read back. Each of
 * those listeners also re-fires its event to this panel's own listeners. setCommand loads a
 * Command23 into the fields and both models, and setActualResults and setExpectedResults fill the
 * read model. createCommand builds a new Command23 from the current fields and write data, adding
 * the expected exception and read data only when the panel was built as a tester.
 */
package uk.co.norrotec.modbusgui;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.event.KeyEvent;

import javax.swing.Action;
import javax.swing.BoxLayout;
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
import uk.co.norrotec.util.Numeric;

/**
 * Function 23: Read/Write Multiple Holding Registers
 */
public class Command23Panel implements CommandPanel {
	private final Frontend frontend;
	private final Settings settings;
	/**
	 * Listeners registered from outside; every listener wired up in the constructor forwards its
	 * event here, including events still marked as changing.
	 */
	private final ValueEventSource listeners;
	/**
	 * When false, setExpectedResults and expectActual do nothing, and createCommand leaves out the
	 * expected exception and expected data.
	 */
	private final boolean isTester;
	private final StatusBar statusBar;
	private final JPanel outerPanel;
	/**
	 * Holds the values read from the slave, plus expected values when built in tester mode;
	 * writeModel holds the register values to send.
	 */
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

	/**
	 * Construct a GUI component for function 23.
	 * 
	 * @param frontend
	 *            the modbusgui frontend
	 * 
	 * @param settings
	 *            settings providing the default slave ID and big value flags
	 * 
	 * @param statusBar
	 *            status bar used to display error messages
	 * 
	 * @param isTester
	 *            whether expected results are handled by this panel
	 */
	public Command23Panel(Frontend frontend, Settings settings,
			StatusBar statusBar, boolean isTester) {
		// All construction must happen on the event dispatch thread, like the other Swing work
		// here.
		Event.checkIsEventDispatchThread();

		this.frontend = frontend;
		this.settings = settings;
		this.statusBar = statusBar;
		this.isTester = isTester;

		listeners = new ValueEventSource();

		outerPanel = new JPanel();
		outerPanel.setLayout(new BorderLayout());

		outerPanel.add(Gui.createDialogHeading(
				"23 Read/Write Multiple Holding Registers", 16), //$NON-NLS-1$
				BorderLayout.NORTH);

		GridBagPanel panel = new GridBagPanel();
		outerPanel.add(panel, BorderLayout.CENTER);

		GridBagPanel fieldPanel = new GridBagPanel();
		GridBagConstraints constraints = panel.createConstraints();
		panel.add(fieldPanel, constraints);

		// A stored slave ID of 0 is replaced with 1 because the field below only accepts 1 to 255;
		// for example, a setting of 0 shows as 1.
		int slaveId = settings.getGeneral().getSlaveId().getValue();
		if (slaveId == 0)
			slaveId = 1;

		slaveIdField = new WIntegerField(statusBar,
				"Slave ID", //$NON-NLS-1$
				1, 255, slaveId);
		slaveIdField
				.setToolTipText("Slave identifier"); //$NON-NLS-1$
		slaveIdField.setWidthChars(4);
		slaveIdField.setMnemonic(KeyEvent.VK_I);
		fieldPanel.addComponent(slaveIdField);

		writeAddressField = new WIntegerField(statusBar,
				"Write Address", //$NON-NLS-1$
				0, 65535, 0);
		writeAddressField
				.setToolTipText("Address of first register to write to"); //$NON-NLS-1$
		writeAddressField.setWidthChars(10);
		fieldPanel.addComponent(writeAddressField);

		writeCountField = new WIntegerField(statusBar,
				"Write Count", //$NON-NLS-1$
				1, 65535, 1);
		writeCountField
				.setToolTipText("Number of values to write"); //$NON-NLS-1$
		writeCountField.setWidthChars(10);
		fieldPanel.addComponent(writeCountField);

		readAddressField = new WIntegerField(statusBar,
				"Read Address", //$NON-NLS-1$
				0, 65535, 0);
		readAddressField
				.setToolTipText("Address of first register to read from"); //$NON-NLS-1$
		readAddressField.setWidthChars(10);
		fieldPanel.addComponent(readAddressField);

		readCountField = new WIntegerField(statusBar,
				"Read Count", //$NON-NLS-1$
				1, 65535, 1);
		readCountField
				.setToolTipText("Number of values to read"); //$NON-NLS-1$
		readCountField.setWidthChars(10);
		fieldPanel.addComponent(readCountField);

		typeSelector = new TypeSelector();
		fieldPanel.addComponent(typeSelector);

		radixSelector = new RadixSelector(true);
		// Start in decimal; the models below read this radix when they are built, so they also
		// start at 10.
		radixSelector.setRadix(10);
		fieldPanel.addComponent(radixSelector);

		JPanel valuePanels = new JPanel();
		constraints.gridx = 1;
		panel.add(valuePanels, constraints);
		valuePanels.setLayout(new BoxLayout(valuePanels, BoxLayout.Y_AXIS));

		// Both models are built from the field values as they stand at this point, so they share
		// the same big-value flags, type and radix from the start. Only the read model receives
		// isTester; the write model is always given false there.
		readModel = new CommandRegisterTableModel(settings.getBigValue()
				.getValue(), readAddressField.getValue(),
				typeSelector.getValue(), radixSelector.getValue(),
				readCountField.getValue(), isTester, false);

		readPanel = new CommandValuePanel(
				"Read Data", //$NON-NLS-1$
				readModel, statusBar, 5);

		writeModel = new CommandRegisterTableModel(settings.getBigValue()
				.getValue(), writeAddressField.getValue(),
				typeSelector.getValue(), radixSelector.getValue(),
				writeCountField.getValue(), false, true);

		writePanel = new CommandValuePanel(
				"Write Data", //$NON-NLS-1$
				writeModel, statusBar, 5);
		writePanel.setMnemonic(KeyEvent.VK_D);
		// Write panel is added first, so in the vertical box it sits above the read panel.
		valuePanels.add(writePanel);
		valuePanels.add(readPanel);

		// Forwards events from the slave ID field and both value panels unchanged, checking that
		// it runs on the event dispatch thread.
		ValueListener panelListener = new ValueListener() {
			@Override
			public void valueChanged(ValueEvent event) {
				Event.checkIsEventDispatchThread();
				listeners.fireValueChanged(event);
			}
		};

		slaveIdField.addValueListener(panelListener);
		writePanel.addValueListener(panelListener);
		readPanel.addValueListener(panelListener);

		// A type change is applied to both models only once the value is final. setEnabled(true)
		// then recomputes whether the radix selector may be used, and it also re-enables every
		// other field.
		typeSelector.addValueListener(new ValueListener() {
			@Override
			public void valueChanged(ValueEvent event) {
				if (!event.isChanging()) {
					Numeric.Type type = typeSelector.getValue();
					readModel.setType(type);
					writeModel.setType(type);
					setEnabled(true); // update radix enabled
				}

				listeners.fireValueChanged(event);
			}
		});

		// Radix, like type, is shared by both models and pushed to both when the value is final.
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

		// Address and count listeners update their model only for final values, but they still
		// forward in-progress events to outside listeners.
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

		// Listens on the shared settings object, so a change to the big-value flags elsewhere
		// updates both models here.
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

	@Override
	public JPanel getPanel() {
		return outerPanel;
	}

	@Override
	public String getTitle() {
		return "23 Read/Write Multiple Holding Registers"; //$NON-NLS-1$
	}

	@Override
	public String getTag() {
		return "cmd_23"; //$NON-NLS-1$
	}

	@Override
	public String getName() {
		return "23 Read/Write Registers"; //$NON-NLS-1$
	}

	@Override
	public Action getHelpAction() {
		return frontend.getHelpAction("commands#commands_basic"); //$NON-NLS-1$
	}

	@Override
	public void initialize() {
	}

	@Override
	public void setEnabled(boolean enabled) {
		slaveIdField.setEnabled(enabled);
		typeSelector.setEnabled(enabled);
		Numeric.Type type = typeSelector.getValue();

		if (type.isFloat() || type == Numeric.Type.int1) {
			radixSelector.setEnabled(false);
			radixSelector.setRadix(10);
			readModel.setRadix(10);
			writeModel.setRadix(10);
		} else
			radixSelector.setEnabled(enabled);

		writePanel.setEnabled(enabled);
		readAddressField.setEnabled(enabled);
		readCountField.setEnabled(enabled);
		writeAddressField.setEnabled(enabled);
		writeCountField.setEnabled(enabled);
		readPanel.setEnabled(enabled);
	}

	@Override
	public void enableExpected(boolean enable) {
		// Any edit in progress in the read table is cancelled before expected data is turned off.
		if (!enable)
			readPanel.cancelEditing();
		readModel.enableExpected(enable);
	}

	@Override
	public void highlightErrors(boolean highlight) {
		readPanel.highlightErrors(highlight);
	}

	/**
	 * Check that the data fields on the panel contain the right types and
	 * ranges of values.
	 * 
	 * @return true if all fields are valid, false on error
	 */
	@Override
	public boolean checkFields() {
		// Checks run in order and stop at the first failure. The write table's edit is committed
		// before the address and count fields are checked. The status bar is cleared only when
		// every check passes.
		Event.checkIsEventDispatchThread();

		if (!slaveIdField.checkValue())
			return false;

		if (!typeSelector.checkValue())
			return false;

		if (!radixSelector.checkValue())
			return false;

		if (!writePanel.stopEditing())
			return false;

		if (!readAddressField.checkValue() || !readCountField.checkValue()
				|| !writeAddressField.checkValue()
				|| !writeCountField.checkValue())
			return false;

		if (!readPanel.stopEditing())
			return false;

		statusBar.clear();
		return true;
	}

	/**
	 * Set a new slave ID.
	 * 
	 * Must be called on the EDT.
	 * 
	 * @param slaveId
	 *            the new slave ID to set
	 */
	@Override
	public void setSlaveId(int slaveId) {
		// Same 0-to-1 mapping as the constructor, to stay within the field's 1 to 255 range.
		if (slaveId == 0)
			slaveId = 1;
		slaveIdField.setValue(slaveId);
	}

	/**
	 * Set the values displayed for a command
	 * 
	 * Must be called on the EDT.
	 * 
	 * @param command
	 *            A Command23, or null to set the model to its default values
	 */
	@Override
	public void setCommand(Command command) {
		// Any cell edit in progress is discarded before the models are loaded with new contents.
		writePanel.cancelEditing();
		readPanel.cancelEditing();
		// With no command, the panel falls back to defaults: the settings slave ID, address 0,
		// count 1, type int16 and radix 10. Each value is also set on the models directly, so they
		// match the fields without relying on the field listeners.
		if (command == null) {
			int slaveId = settings.getGeneral().getSlaveId().getValue();
			if (slaveId == 0)
				slaveId = 1;

			slaveIdField.setValue(slaveId);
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
			// The sizes are read back from the count fields just set, so they are 1 here.
			int size = writeCountField.getValue();
			writeModel.setSize(size);
			writeModel.reset();
			size = readCountField.getValue();
			readModel.setSize(size);
			setActualResults(null);
			setExpectedResults(null);
		} else {
			// Any command that is not a Command23 fails this cast with a ClassCastException.
			Command23 command23 = (Command23) command;
			slaveIdField.setValue(command23.getSlaveId());
			readAddressField.setValue(command23.getReadAddress());
			readModel.setAddress(command23.getReadAddress());
			readCountField.setValue(command23.getReadCount());
			writeAddressField.setValue(command23.getWriteAddress());
			writeModel.setAddress(command23.getWriteAddress());
			// Write count is taken from the length of the write data, not from a stored count.
			writeCountField.setValue(command23.getWriteData().length);
			typeSelector.setValue(command23.getType());
			writeModel.setType(command23.getType());
			readModel.setType(command23.getType());
			radixSelector.setValue(command23.getRadix());
			writeModel.setRadix(command23.getRadix());
			readModel.setRadix(command23.getRadix());
			// A clone is passed, so later edits in the write table do not change the command's own
			// array.
			writeModel.setActualData(command23.getWriteData().clone());
			readModel.setSize(readCountField.getValue());
			setActualResults(command23.getActualResult());
			setExpectedResults(command23.getExpectedResult());
		}
	}

	/**
	 * Update the model with actual results
	 * 
	 * Must be called on the EDT.
	 * 
	 * @param result
	 *            The actual results returned from the slave, or null if no
	 *            results were returned
	 */
	@Override
	public void setActualResults(Command.Result result) {
		// Null clears the read model. Otherwise the returned data is shown even when an exception
		// came back, and the exception is also reported on the status bar.
		if (result == null)
			readModel.reset(); // clear data
		else {
			Command23.Result res = (Command23.Result) result;
			readModel.setActualData(res.getReadData());
			ModbusException ex = result.getException();
			if (ex != null)
				statusBar.showException(ex);
		}
	}

	/**
	 * Update the model with expected results
	 * 
	 * Must be called on the EDT.
	 * 
	 * @param result
	 *            The expected results, or null for default values
	 */
	private void setExpectedResults(Command.Result result) {
		// Outside tester mode, expected results are ignored entirely.
		if (!isTester)
			return;

		if (result == null)
			readModel.resetExpected();
		else {
			Command23.Result res = (Command23.Result) result;
			readModel.setExpectedData(res.getReadData());
		}
	}

	/**
	 * Expect the actual results
	 */
	@Override
	public void expectActual() {
		if (!isTester)
			return;

		// Copies the current actual read data into the expected column, making the last response
		// the expected one.
		readModel.setExpectedData(readModel.getActualData());
	}

	/**
	 * Return a command to match the slave id, range and model contents.
	 * 
	 * Must be called on the EDT.
	 * 
	 * @param name
	 *            the name of the command
	 * @param exception
	 *            expected exception
	 * @return a new Command23 object
	 */
	@Override
	public Command23 createCommand(String name, ModbusException exception) {
		// The write data always comes from the write model's actual data. In tester mode the
		// expected exception and expected read data are included; otherwise the exception argument
		// is ignored.
		if (isTester)
			return new Command23(name, slaveIdField.getValue(), readAddressField.getValue(), readCountField.getValue(),
					writeAddressField.getValue(), writeModel.getActualData(), typeSelector.getValue(),
					radixSelector.getValue(), exception, readModel.getExpectedData());
		else
			return new Command23(name, slaveIdField.getValue(), readAddressField.getValue(), readCountField.getValue(),
					writeAddressField.getValue(), writeModel.getActualData(), typeSelector.getValue(),
					radixSelector.getValue());
	}

	@Override
	public void addValueListener(ValueListener listener) {
		listeners.addListener(listener);
	}

	@Override
	public void removeValueListener(ValueListener listener) {
		listeners.removeListener(listener);
	}
}
