/*
 * Builds and drives the Swing form for a function 7 command: slave ID, display radix and a
 * read-only status field that shows the actual result. In tester mode a second column adds an
 * editable expected status, and the actual field turns to the error colour when the two do not
 * match. setCommand and setActualResult fill the fields from a Command7, and createCommand builds
 * a new one from them. Edits to the slave ID, radix or expected status are re-fired to the panel's
 * own listeners through a single ValueEventSource. The constructor must run on the event dispatch
 * thread.
 */
package uk.co.norrotec.modbusgui;

import java.awt.EventQueue;
import java.awt.GridBagConstraints;
import java.awt.event.KeyEvent;

import javax.swing.Action;
import javax.swing.JLabel;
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
import uk.co.norrotec.gui.WNumericField;
import uk.co.norrotec.modbus.ModbusException;
import uk.co.norrotec.util.Numeric;

// status: read exception status

public class Command7Panel implements CommandPanel {
	private final Frontend frontend;
	private final Settings settings;
	private final ValueEventSource listeners;
	private final boolean isTester;
	private final boolean isEditor;
	private boolean highlight;
	private final StatusBar statusBar;
	private final GridBagPanel panel;
	private final WNumericField statusField;
	private final WNumericField expectedStatusField;
	private final WComponent<Integer> slaveIdField;
	private final RadixSelector radixSelector;
	private final JLabel actualLabel;
	private final JLabel expectedLabel;
	private Command7.Result actualResult;

	public Command7Panel(Frontend aFrontend, Settings aSettings,
		StatusBar aStatusBar, boolean isTester, boolean isEditor) {
		Event.checkIsEventDispatchThread();
		frontend = aFrontend;
		settings = aSettings;
		statusBar = aStatusBar;
		this.isTester = isTester;
		this.isEditor = isEditor;
		listeners = new ValueEventSource();
		highlight = true;
		actualResult = null;
		panel = new GridBagPanel();
		panel.addTitle(Command7.typeName, 3);
		// The field only allows 1 to 255, so a configured slave ID of 0 is shown as 1.
		int id = settings.getGeneral().getSlaveId().getValue();
		if (id == 0)
			id = 1;
		slaveIdField = new WIntegerField(aStatusBar,
			"Slave ID", 1, 255, id);
		slaveIdField.setToolTipText("Slave identifier");
		slaveIdField.setWidthChars(4);
		slaveIdField.setMnemonic(KeyEvent.VK_I);
		GridBagConstraints gbc = panel.createConstraints();
		panel.add(slaveIdField.getLabel(), gbc);
		gbc.gridx = 1;
		gbc.gridwidth = 2;
		panel.add(slaveIdField.getComponent(), gbc);
		radixSelector = new RadixSelector(false);
		radixSelector.setRadix(10);
		gbc = panel.createConstraints();
		panel.add(radixSelector.getLabel(), gbc);
		gbc.gridx = 1;
		gbc.gridwidth = 2;
		panel.add(radixSelector.getComponent(), gbc);
		statusField = new WNumericField(aStatusBar, "Status");
		statusField.setType(Numeric.Type.uint16);
		statusField.setRadix(radixSelector.getValue());
		statusField.setToolTipText("Returned exception status");
		statusField.setEditable(false);
		statusField.setWidthChars(17);
		// Tester layout: a header row puts "Expected Result" in column 1 and "Actual Result" in
		// column 2, then the status row places the expected field left of the actual one.
		if (isTester) {
			actualLabel = new JLabel("Actual Result");
			expectedLabel = new JLabel("Expected Result");
			expectedStatusField = new WNumericField(aStatusBar, null, true);
			expectedStatusField.setType(Numeric.Type.uint16);
			expectedStatusField.setRadix(radixSelector.getValue());
			expectedStatusField.setToolTipText("Expected exception status");
			expectedStatusField.setWidthChars(17);
			gbc = panel.createConstraints();
			gbc.gridx = 1;
			panel.add(expectedLabel, gbc);
			gbc.gridx = 2;
			panel.add(actualLabel, gbc);
			gbc = panel.createConstraints();
			panel.add(statusField.getLabel(), gbc);
			gbc.gridx = 1;
			panel.add(expectedStatusField.getComponent(), gbc);
			gbc.gridx = 2;
			panel.add(statusField.getComponent(), gbc);
		}
		else {
			actualLabel = null;
			expectedLabel = null;
			expectedStatusField = null;
			gbc = panel.createConstraints();
			panel.add(statusField.getLabel(), gbc);
			gbc.gridx = 1;
			gbc.gridwidth = 2;
			panel.add(statusField.getComponent(), gbc);
		}
		radixSelector.addValueListener(new ValueListener() {
			@Override
			public void valueChanged(ValueEvent e) {
				assert EventQueue.isDispatchThread();
				statusBar.clear();
				// The radix is applied only once the selector stops changing, but every event
				// clears the status bar and is forwarded.
				if (!e.isChanging()) {
					int radix = radixSelector.getValue();
					statusField.setRadix(radix);
					if (isTester)
						expectedStatusField.setRadix(radix);
				}
				listeners.fireValueChanged(e);
			}
		});
		// The read-only actual status field gets no listener, since only user edits count as value
		// changes.
		ValueListener listener = new ValueListener() {
			@Override
			public void valueChanged(ValueEvent e) {
				Event.checkIsEventDispatchThread();
				listeners.fireValueChanged(e);
			}
		};
		slaveIdField.addValueListener(listener);
		if (isTester)
			expectedStatusField.addValueListener(listener);
	}

	@Override
	public JPanel getPanel() {
		return panel;
	}

	@Override
	public String getTitle() {
		return Command7.typeName;
	}

	@Override
	public String getTag() {
		return Command7.tag;
	}

	@Override
	public String getName() {
		return Command7.typeName;
	}

	@Override
	public Action getHelpAction() {
		return frontend.getHelpAction("commands#command_define");
	}

	@Override
	public void initialize() {
	}

	@Override
	public void setEnabled(boolean connected, boolean responding) {
		slaveIdField.setEnabled(connected);
		radixSelector.setEnabled(connected);
		// Only tester mode creates the column labels, hence the null check.
		if (actualLabel != null)
			actualLabel.setEnabled(connected);
		statusField.setEnabled(connected);
		if (isTester) {
			// The expected column is enabled only while the device is also responding.
			expectedLabel.setEnabled(connected && responding);
			expectedStatusField.setEnabled(connected && responding);
		}
	}

	@Override
	public void highlightErrors(boolean aHighlight) {
		// The backgrounds are recomputed only when the flag actually changes.
		if (aHighlight != highlight) {
			highlight = aHighlight;
			highlightErrors();
		}
	}

	@Override
	public boolean checkFields() {
		assert EventQueue.isDispatchThread();
		if (!slaveIdField.checkValue())
			return false;
		if (isTester && !expectedStatusField.checkValue())
			return false;
		return true;
	}

	@Override
	public void setSlaveId(int slaveId) {
		if (slaveId == 0)
			slaveId = 1;
		slaveIdField.setValue(slaveId);
	}

	private void highlightErrors() {
		if (!isTester)
			return;
		Numeric.Value a = statusField.getValue();
		Numeric.Value e = expectedStatusField.getValue();
		// Highlighting is off for non-testers; otherwise the actual value is matched against the
		// expected one, and a mismatch uses the error background.
		statusField.setBackground(
			(!highlight || a.matches(e)) ? Gui.COLOUR_BACKGROUND_INACTIVE
			: Gui.COLOUR_BACKGROUND_ERROR);
	}

	@Override
	public void setCommand(Command aCommand) {
		if (aCommand == null) {
			// A null command resets the form to the configured slave ID, decimal radix and no
			// results.
			int id = settings.getGeneral().getSlaveId().getValue();
			if (id == 0)
				id = 1;
			slaveIdField.setValue(id);
			radixSelector.setValue(10);
			statusField.setRadix(10);
			if (isTester)
				expectedStatusField.setRadix(10);
			setActualResult(null);
			setExpectedResult(null);
		}
		else {
			Command7 command = (Command7) aCommand;
			slaveIdField.setValue(command.getSlaveId());
			int radix = command.getRadix();
			radixSelector.setValue(radix);
			statusField.setRadix(radix);
			if (isTester)
				expectedStatusField.setRadix(radix);
			setActualResult(command.getActualResult());
			setExpectedResult(command.getExpectedResult());
		}
		// Runs after both results are set, so the highlight reflects the final pair.
		highlightErrors();
	}

	@Override
	public void setActualResult(Command.Result aResult) {
		actualResult = (Command7.Result) aResult;
		if (aResult == null) {
			// Clearing the actual result also resets its background, since highlightErrors does
			// nothing outside tester mode.
			statusField.setValue(Numeric.Type.uint16.undef);
			statusField.setBackground(Gui.COLOUR_BACKGROUND_INACTIVE);
		}
		else {
			statusField.setValue(actualResult.getStatus());
			ModbusException exception = actualResult.getException();
			// A failed run shows its exception on the status bar; its status is undefined.
			if (exception != null)
				statusBar.showException(exception);
		}
		highlightErrors();
	}

	private void setExpectedResult(Command.Result aResult) {
		if (isTester) {
			if (aResult == null)
				expectedStatusField.setValue(Numeric.Type.uint16.undef);
			else {
				Command7.Result expectedResult =
					(Command7.Result) aResult;
				expectedStatusField.setValue(expectedResult.getStatus());
			}
		}
		highlightErrors();
	}

	@Override
	public void expectActual() {
		if (!isTester)
			return;
		// Copies the current actual status into the expected field, so "expect actual" makes the
		// pair match.
		expectedStatusField.setValue(statusField.getValue());
		highlightErrors();
	}

	@Override
	public Command7 createCommand(String name, String description,
		ModbusException exception) {
		Command7 command;
		if (isTester) {
			command = new Command7(name, description,
			    slaveIdField.getValue(), radixSelector.getValue(),
			    exception, expectedStatusField.getValue());
		}
		else {
			command = new Command7(name, description,
			    slaveIdField.getValue(), radixSelector.getValue());
		}
		// Carries the displayed actual result into the new command, so a result already received
		// is kept with it.
		command.setActualResult(actualResult);
		return command;
	}

	@SuppressWarnings("null")
	@Override
	public boolean haveValuesChanged(Command aCommand) {
		boolean changed = false;
		Command7 command = (Command7) aCommand;
		if (slaveIdField.hasValueChanged(command.getSlaveId()))
			changed = true;
		if (radixSelector.hasValueChanged(command.getRadix()))
			changed = true;
		if (isTester) {
			// In tester mode the command must have an expected result, because its status is read
			// without a null check.
			Command7.Result expectedResult =
				(Command7.Result) command.getExpectedResult();
			if (expectedStatusField.hasValueChanged(
				expectedResult.getStatus())) {
				changed = true;
			}
		}
		return changed;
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
