package uk.co.norrotec.modbusgui;

import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.KeyEvent;
import java.io.UnsupportedEncodingException;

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
import uk.co.norrotec.gui.WTextField;
import uk.co.norrotec.modbus.ModbusException;
import uk.co.norrotec.util.Numeric;

/**
 * Panel for editing a "17 Report Slave ID" command.
 * 
 * In tester mode the received data is compared against the specified
 * expected data.
 */
public class Command17Panel implements CommandPanel {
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

	private final ByteTablePanel actualDataPanel;
	private final ByteTablePanel expectedDataPanel;
	private final WTextField actualDataField;
	private final WTextField expectedDataField;
	private final WComponent<Integer> expectedSizeField;
	private final WComponent<Integer> slaveIdField;	

	// Complex values
	private Command17.Result actualResult;
	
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
	public Command17Panel(
		Frontend frontend,
		Settings settings,
		StatusBar statusBar,
		MirrorField mirror,
		boolean isTester,
		boolean isEditor
	) {
		// Construction must happen on the event dispatch thread, as checked here, because every
		// component below is a Swing component.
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
		panel.addTitle("17 Report Slave ID", 3);

		// Left side.
		GridBagPanel startPanel = new GridBagPanel();
		GridBagConstraints gbc = panel.createConstraints();
		gbc.insets = new Insets(2, 0, 2, 5);
		gbc.gridwidth = 2;
		panel.add(startPanel, gbc);
		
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
		startPanel.addComponent(slaveIdField);

		// Expected data size.
		this.expectedSizeField = new WIntegerField(
			statusBar, 
			"Expected size", 
			0, 
			65533, 
			0);
		this.expectedSizeField.setToolTipText("Expected number of data bytes");
		this.expectedSizeField.setWidthChars(6);
		this.expectedSizeField.setMnemonic(KeyEvent.VK_O);
		this.expectedSizeField.setMirror(mirror);
		if (isTester) {
			startPanel.addComponent(expectedSizeField);
		}
		
		// Right side.
		GridBagPanel tablePanel = new GridBagPanel();
		gbc.gridx = 2;
		gbc.gridwidth = 1;
		gbc.insets = new Insets(2, 5, 2, 5);
		panel.add(tablePanel, gbc);
				
		if (isTester) {
			// Expected values table. 
			this.expectedDataPanel = new ByteTablePanel(
				"Expected Data",
				0,
				isEditor,
				true,
				true,
				statusBar,
				4);
			gbc = tablePanel.createConstraints();
			gbc.fill = GridBagConstraints.HORIZONTAL;
			gbc.weightx = 1;
			tablePanel.add(expectedDataPanel, gbc);
			
			// Expected values text.
			this.expectedDataField = new WTextField(statusBar, null);
			expectedDataField.setWidthChars(30);
			expectedDataField.setMirror(mirror, "Expected Data");
			gbc = tablePanel.createConstraints();
			gbc.fill = GridBagConstraints.HORIZONTAL;
			gbc.weightx = 1;
			tablePanel.add(expectedDataField.getComponent(), gbc);

			// Actual data table.
			this.actualDataPanel = new ByteTablePanel(
				"Actual Data",
				0,
				isEditor,
				false,
				false,
				statusBar,
				4);
			gbc = tablePanel.createConstraints();
			gbc.fill = GridBagConstraints.HORIZONTAL;
			gbc.weightx = 1;
			tablePanel.add(actualDataPanel, gbc);

			// Actual data text.
			this.actualDataField = new WTextField(statusBar, null);
			actualDataField.setWidthChars(30);
			actualDataField.setEditable(false);
			gbc = tablePanel.createConstraints();
			gbc.fill = GridBagConstraints.HORIZONTAL;
			gbc.weightx = 1;
			tablePanel.add(actualDataField.getComponent(), gbc);
			
			// Synchronise the tables.
			actualDataPanel.setCompareData(expectedDataPanel.getData());			
			
			// Listeners.
			expectedDataPanel.addValueListener(new ValueListener() {
				// Size and comparison data are only recomputed once an edit is final. Intermediate
				// events are still forwarded, so panel listeners see every change.
				public void valueChanged(ValueEvent e) {
					if (!e.isChanging()) {
						Numeric.Value[] expectedData = expectedDataPanel.getData();
						expectedSizeField.setValue(expectedData.length);
						setText(expectedDataField, expectedData);
						actualDataPanel.setCompareData(expectedData);
					}
					listeners.fireValueChanged(e);
				}
			});
			// Text typed here is encoded as UTF-8 and becomes the expected bytes, so one character
			// can yield several bytes. For example, "é" gives two bytes and sets the expected size
			// to 2. Changing events return early and, unlike the other listeners, are not
			// forwarded.
			expectedDataField.addValueListener(new ValueListener() {
				public void valueChanged(ValueEvent e) {
					if (e.isChanging()) {
						return;
					}
					try {
						Numeric.Value[] expectedData = Numeric.fromByteArray(
							expectedDataField.getValue().getBytes("UTF-8"));
						expectedDataPanel.setData(expectedData);
						expectedSizeField.setValue(expectedData.length);
						actualDataPanel.setCompareData(expectedData);
					} catch (UnsupportedEncodingException ex) {
						// UTF-8 is always supported
						throw new AssertionError("Unreachable");
					}
					listeners.fireValueChanged(e);
				}
			});
			// The expected table is resized to the entered count, and the comparison is then
			// refreshed from the resized table rather than from the old data.
			expectedSizeField.addValueListener(new ValueListener() {
				public void valueChanged(ValueEvent e) {
					if (!e.isChanging()) {
						expectedDataPanel.setSize(expectedSizeField.getValue());						
						Numeric.Value[] expectedData = expectedDataPanel.getData();
						setText(expectedDataField, expectedData);
						actualDataPanel.setCompareData(expectedData);
					}
					listeners.fireValueChanged(e);
				}
			});
		} else {
			// Actual data table.
			this.actualDataPanel = new ByteTablePanel(
				"Received Data",
				0,
				isEditor,
				false,
				false,
				statusBar,
				5);
			gbc = tablePanel.createConstraints();
			gbc.fill = GridBagConstraints.HORIZONTAL;
			gbc.weightx = 1;
			tablePanel.add(actualDataPanel, gbc);

			// Actual data text.
			this.actualDataField = new WTextField(statusBar, null);
			actualDataField.setWidthChars(30);
			actualDataField.setEditable(false);
			gbc = tablePanel.createConstraints();
			gbc.fill = GridBagConstraints.HORIZONTAL;
			gbc.weightx = 1;
			tablePanel.add(actualDataField.getComponent(), gbc);
			
			// In non-tester mode the expected components stay null. Every later use of them is
			// guarded by isTester.
			this.expectedDataPanel = null;
			this.expectedDataField = null;
		}

		// Listeners
		ValueListener forwardListener = new ValueListener() {
			public void valueChanged(ValueEvent e) {
				Event.checkIsEventDispatchThread();			
				listeners.fireValueChanged(e);
			}
		};
		slaveIdField.addValueListener(forwardListener);
	}
	
	/**
	 * Get this panel.
	 * 
	 * @return This panel.
	 */
	public JPanel getPanel() {
		return panel;
	}
	
	/**
	 * Return a title for the top of the panel.
	 * 
	 * @return A title for the top of the panel.
	 */
	public String getTitle() {
		return "17 Report Slave ID";
	}

	/**
	 * Return a tag identifying this panel.
	 * 
	 * @return A tag identifying this panel
	 */
	public String getTag() {
		return "cmd_17";
	}
	
	/**
	 * Return the name of this type of panel.
	 * 
	 * @return The name of this type of panel.
	 */
	public String getName() {
		return "17 Report Slave ID";
	}
	
	/**
	 * Return a help action for this panel.
	 * 
	 * @return The help action for this panel.
	 */
	public Action getHelpAction() {
		return frontend.getHelpAction("command_define");
	}
	
	/**
	 * No further initialisation is needed for this panel.
	 */
	public void initialize() {
	}
	
	/**
	 * Enable or disable this panel's controls.
	 * 
	 * @param enable True if this panel should be enabled
	 * 
	 * @param enableExpected True if the panel's expected fields are enabled
	 */
	public void setEnabled(boolean enable, boolean enableExpected) {
		slaveIdField.setEnabled(enable);
		actualDataPanel.setEnabled(enable);
		if (isTester) {
			// Expected-value controls are only enabled when both the panel and its expected fields
			// are enabled.
			expectedSizeField.setEnabled(enable && enableExpected);
			expectedDataPanel.setEnabled(enable && enableExpected);
			expectedDataField.setEnabled(enable && enableExpected);		
		}
	}
	
	/**
	 * Show or hide highlighting of any mismatch between actual and expected
	 * data.
	 * 
	 * @param highlight True for highlight.
	 */
	public void highlightErrors(boolean highlight) {
		actualDataPanel.highlightErrors(highlight);
	}

	/**
	 * Check that field values are OK.
	 * 
	 * @return True if no problems.
	 */
	public boolean checkFields() {
		Event.checkIsEventDispatchThread();
		
		// Clear any earlier message so that only a failure from this check remains visible.
		statusBar.clear();
		
		if (!slaveIdField.checkValue()) {
			return false;
		}
		if (isTester) {
			// Commit any cell edit in progress in the expected table. This fails if the pending
			// edit cannot be committed.
			if (!expectedDataPanel.stopEditing()) {
				return false;
			}
			if (!expectedSizeField.checkValue()) {
				return false;
			}	
		}
		return true;
	}
	
	/**
	 * Set the slave ID field to the specified value.
	 * 
	 * @param value The slave ID field to the specified value.
	 */
	public void setSlaveId(int value) {
		slaveIdField.setValue(value);
	}
		
	/**
	 * Set the field values from the specified command.
	 * 
	 * @param commandObj The command object to use, or null for defaults.
	 */
	public void setCommand(Command commandObj) {
		
		// A null command resets to the configured default slave ID with empty actual and expected
		// data.
		if (commandObj == null) {
			int defaultSlaveId = settings.getGeneral().getSlaveId().getValue();
			slaveIdField.setValue(defaultSlaveId);
			setActualResult(null);
			setExpectedResult(null);
			
		} else {
			// The command must be a Command17, otherwise the cast throws ClassCastException.
			Command17 command = (Command17) commandObj;

			slaveIdField.setValue(command.getSlaveId());
			
			setActualResult(command.getActualResult());
			setExpectedResult(command.getExpectedResult());			
		}
	}
	
	/**
	 * Set the specified text field from the specified value.
	 * 
	 * @param tf The text field to update
	 * @param data The byte values to use for the update
	 */
	private void setText(WTextField tf, Numeric.Value[] data) {
		try {
			// The received bytes are decoded as UTF-8. Byte sequences that are not valid UTF-8 are
			// shown as replacement characters rather than raising an error.
			tf.setValue(new String(Numeric.toByteArray(data), "UTF-8"));
		} catch (UnsupportedEncodingException ex) {
			// UTF-8 is always supported
			throw new AssertionError("Unreachable");
		}		
	}
	
	/**
	 * Set the fields from the recorded actual result.
	 * 
	 * @param result The result to use for updating the fields. May be null.
	 */
	public void setActualResult(Command.Result result) {

		// The result is stored before the null test, so a null result also clears the result that
		// createCommand attaches to new commands.
		actualResult = (Command17.Result) result;

		if (result == null) {
			actualDataPanel.reset();
			actualDataField.setValue("");
		} else {
			Numeric.Value[] actualData = actualResult.getData();
			actualDataPanel.setData(actualData);
			setText(actualDataField, actualData);
			ModbusException ex = actualResult.getException();
			if (ex != null) {
				statusBar.showException(ex);
			}
		}
	}
	
	/**
	 * Set the fields from the recorded expected result.
	 * 
	 * @param obj The result to use for updating the fields. May be null.
	 */
	private void setExpectedResult(Command.Result obj) {

		if (!isTester) {
			return;
		}

		Numeric.Value[] expectedData;
		if (obj == null) {
			expectedData = new Numeric.Value[0];
		} else {
			Command17.Result result = (Command17.Result) obj;
			expectedData = result.getData();			
		}
		
		expectedDataPanel.setData(expectedData);
		setText(expectedDataField, expectedData);
		expectedSizeField.setValue(expectedData.length);
		actualDataPanel.setCompareData(expectedData);
	}
	
	/**
	 * Designate the current actual result as the expected result.
	 */
	public void expectActual() {
		if (!isTester) {
			return;
		}
		// The current actual bytes are copied into every expected view and become the comparison
		// data, so no mismatch is highlighted afterwards.
		Numeric.Value[] data = actualDataPanel.getData();
		expectedDataPanel.setData(data);
		setText(expectedDataField, data);
		expectedSizeField.setValue(data.length);
		actualDataPanel.setCompareData(data);
	}
	
	/**
	 * Create a new Command 17 from the field values.
	 * 
	 * @param name The name to use for the command.
	 * @param description The description to use for the command.
	 * @param ex The exception to use for the command, or null.
	 * 
	 * @return The new Command 17.
	 */
	public Command17 createCommand(
			String name, String description, ModbusException ex) {

		Command17 command;
		// Only the tester variant carries the exception and expected data. The recorded actual
		// result is attached in both cases.
		if (isTester) {
			command = new Command17(
				name,
				description,
				slaveIdField.getValue(),
				ex,
				expectedDataPanel.getData());

		} else {
			command = new Command17(
					name,
					description,
					slaveIdField.getValue());
		}
		command.setActualResult(actualResult);
		return command;
	}

	/**
	 * Check if the values in a specified Command 17 differs from the values 
	 * in this panel.
	 * 
	 * @param commandObj The command against which to compare.
	 * 
	 * @return True if one or more values have changed.
	 */
	public boolean haveValuesChanged(Command commandObj) {

		// Every check runs rather than returning at the first change; the result is true if any
		// differs.
		boolean changed = false;
		Command17 command = (Command17) commandObj;

		if (slaveIdField.hasValueChanged(command.getSlaveId())) {
			changed = true;
		}

		// Expected data is only part of the comparison in tester mode.
		if (isTester) {
			Command17.Result result = command.getExpectedResult();
			if (expectedDataPanel.haveValuesChanged(result.getData())) {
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
	public void addValueListener(ValueListener listener) {
		listeners.addListener(listener);
	}
	
	/**
	 * Remove a value listener for this panel.
	 * 
	 * @param listener The listener to remove.
	 */
	public void removeValueListener(ValueListener listener) {
		listeners.removeListener(listener);
	}

}
