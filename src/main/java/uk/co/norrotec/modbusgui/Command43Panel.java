/*
 * Builds and runs the Swing editor for a Modbus 43/14 Read Device Identification command: slave
 * ID, read code, hex first object ID, the received identification objects and the conformity
 * level. A constructor flag picks one of two layouts. Tester mode pairs a DeviceIdTestPanel with
 * an editable expected conformity level and an Object ID combo whose Add/Delete buttons manage the
 * expected objects. The other mode shows a plain DeviceIdPanel. setCommand, setActualResult and
 * setExpectedResult load the fields from a Command43, while createCommand and haveValuesChanged
 * read them back. In tester mode the combo and the test panel share selectedId and keep each
 * other's selection in step.
 */
package uk.co.norrotec.modbusgui;

import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.ArrayList;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

import uk.co.norrotec.event.Event;
import uk.co.norrotec.event.ValueEvent;
import uk.co.norrotec.event.ValueEventSource;
import uk.co.norrotec.event.ValueListener;
import uk.co.norrotec.gui.ButtonPanel;
import uk.co.norrotec.gui.GridBagPanel;
import uk.co.norrotec.gui.Gui;
import uk.co.norrotec.gui.MirrorField;
import uk.co.norrotec.gui.StatusBar;
import uk.co.norrotec.gui.Verifier;
import uk.co.norrotec.gui.WComboBox;
import uk.co.norrotec.gui.WComponent;
import uk.co.norrotec.gui.WEditableComboBox;
import uk.co.norrotec.gui.WIntegerField;
import uk.co.norrotec.gui.WNumericField;
import uk.co.norrotec.gui.WTextField;
import uk.co.norrotec.modbus.DeviceId;
import uk.co.norrotec.modbus.ModbusException;
import uk.co.norrotec.util.Numeric;
import uk.co.norrotec.util.ValueException;

public class Command43Panel implements CommandPanel {

	/**
	 * Checks hex object ID text for both the first-object field and the tester combo. Committed
	 * text must parse as hex in 0..255 and is replaced by DeviceIdPanel.idToString of the parsed
	 * value; anything else shows an error and returns null.
	 */
	private final class ObjectIdVerifier implements Verifier {

		@Override
		public String verify(String newValue, boolean stillEditing) {
			
			// While the text is still being edited, it is passed through unchanged and only the
			// status bar is cleared. Range checking happens only on commit.
			if (stillEditing) {
				statusBar.clear();
				return newValue;
			}
			
			try {
				// The text is trimmed and read as base 16, so " 8a " gives 138. "-1" parses but
				// fails the range check, and an empty string throws, which also ends in the error
				// message.
				int id = Integer.parseInt(newValue.trim(), 16);
				if (id >= 0 && id <= 255) {
					statusBar.clear();
					// The normalised string is returned in place of what was typed.
					return DeviceIdPanel.idToString(id);
				}
			} catch (NumberFormatException exc) {
				// do nothing - status bar will show message
			}
			statusBar.showError("ID must be hex integer in range 00..ff");
			return null;
		}
	}

	private final Frontend frontend;
	
	private final Settings settings;
	
	private final ValueEventSource listeners;
	
	/**
	 * Chooses the layout. The fields that belong to one mode are left null in the other, so each
	 * use of them below is guarded by isTester.
	 */
	private final boolean isTester;

	private final boolean isEditor;

	/**
	 * When false, highlightErrors leaves the actual conformity field on the inactive background
	 * even on a mismatch.
	 */
	private boolean highlight;

	private final StatusBar statusBar;

	private final GridBagPanel panel;

	private final WComponent<Integer> codeField;

	private final WTextField objectIdField;

	private final WNumericField actualConformityField;

	private final WNumericField expectedConformityField;

	private final JLabel conformityLabel;

	private final DeviceIdPanel deviceIdPanel;

	private final DeviceIdTestPanel deviceIdTestPanel;

	private final WComponent<Integer> slaveIdField;

	private final JButton addButton;

	private final JButton deleteButton;

	private final WEditableComboBox objectIdCombo;

	/**
	 * Object ID currently selected in tester mode, or -1 for none, which is what empty combo text
	 * maps to. setExpectedResult resets it to 0.
	 */
	private int selectedId;

	/**
	 * Last result given to setActualResult, or null. createCommand copies it into each command it
	 * builds.
	 */
	private Command43.Result actualResult;
	
	public Command43Panel(Frontend frontend, Settings settings, 
			StatusBar statusBar, MirrorField mirror, boolean isTester, 
			boolean isEditor) {
		
		// Construction must run on the event dispatch thread, like the listener callbacks below.
		Event.checkIsEventDispatchThread();
		
		this.frontend = frontend;
		this.settings = settings;
		this.statusBar = statusBar;
		this.isTester = isTester;
		this.isEditor = isEditor;
		
		listeners = new ValueEventSource();
		
		selectedId = -1;
		highlight = true;
		actualResult = null;
		
		panel = new GridBagPanel();
		// The title spans 3 columns: the main panel takes two and the right panel takes one.
		panel.addTitle(getTitle(), 3);

		GridBagPanel mainPanel = new GridBagPanel();
		GridBagConstraints gc = panel.createConstraints();
		gc.insets = new Insets(2, 0, 2, 5);
		gc.gridwidth = 2;
		panel.add(mainPanel, gc);
		
		GridBagPanel rightPanel = new GridBagPanel();
		gc.gridx = 2;
		gc.gridwidth = 1;
		gc.insets = new Insets(2, 5, 2, 5);
		panel.add(rightPanel, gc);

		// The initial slave ID comes from the general settings. setCommand(null) reads the same
		// value again.
		int intId = settings.getGeneral().getSlaveId().getValue();

		slaveIdField = new WIntegerField(statusBar, "Slave ID", 
				0, 255, intId);
		slaveIdField.setToolTipText("Slave identifier");
		slaveIdField.setWidthChars(4);
		slaveIdField.setMnemonic(KeyEvent.VK_I);
		slaveIdField.setMirror(mirror);
		mainPanel.addComponent(slaveIdField);
		
		// Codes 1..4 are matched by index to the labels and the tool tips below.
		Integer[] codes = new Integer[] { 1, 2, 3, 4 };
		String[] labels = new String[] {
				"01 Basic", "02 Regular", "03 Extended", "04 Specific"};
		codeField = new WComboBox<Integer>("Code", codes, labels);
		codeField.setToolTipText("Read Device ID code");
		codeField.setToolTipText(new String[] { 
				"Get basic device identification (stream access)",
				"Get regular device identification (stream access)",
				"Get extended device identification (stream access)",
				"Get one specific identification object (individual access)"});
		codeField.setMnemonic(KeyEvent.VK_D);
		mainPanel.addComponent(codeField);

		objectIdField = new WTextField(statusBar, "First Object ID");
		objectIdField.setValue("0");
		objectIdField.setToolTipText("Hex ID of first object to obtain");
		objectIdField.setWidthChars(4);
		objectIdField.setMnemonic(KeyEvent.VK_F);
		objectIdField.setVerifier(new ObjectIdVerifier());
		objectIdField.setMirror(mirror);
		mainPanel.addComponent(objectIdField);

		GridBagPanel conformancePanel = new GridBagPanel();
		
		if (isTester) {
			
			ButtonPanel buttonPanel = ButtonPanel.createVertical();
			// Add first commits the combo text through its verifier. It adds selectedId only if an
			// ID is selected and not already expected, then selects it in the test panel and
			// rebuilds the combo list.
			addButton = buttonPanel.addButton("Add", null, new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					if (objectIdCombo.checkValue() == false) {
						return;
					}
					if (selectedId >= 0
							&& deviceIdTestPanel.isExpected(selectedId) == false) {
						deviceIdTestPanel.addId(selectedId);
						deviceIdTestPanel.setSelectedId(selectedId);
						setComboItems();
						enableAddRemoveButtons(false);
					}
				}
			});
			addButton.setMnemonic(KeyEvent.VK_A);
			addButton.setToolTipText("Add expected object");
			deleteButton = buttonPanel.addButton("Delete", null, new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					if (objectIdCombo.checkValue() == false) {
						return;
					}
					// Delete acts on the test panel's own selection, not on selectedId. The two
					// listeners further down keep these the same.
					int id = deviceIdTestPanel.getSelectedId();
					if (deviceIdTestPanel.isExpected(id)) {
						deviceIdTestPanel.removeId(id);
						setComboItems();
						enableAddRemoveButtons(false);
					}
				}
			});
			deleteButton.setMnemonic(KeyEvent.VK_D);
			deleteButton.setToolTipText("Delete expected object");
			
			objectIdCombo = new WEditableComboBox(statusBar, "Object ID");
			objectIdCombo.setToolTipText("Hex ID of expected object to be added/deleted");
			objectIdCombo.setMnemonic(KeyEvent.VK_O);
			objectIdCombo.setVerifier(new ObjectIdVerifier());
			
			gc = rightPanel.createConstraints();
			rightPanel.add(objectIdCombo.getLabel(), gc);
			gc.gridx = 1;
			rightPanel.add(objectIdCombo.getComponent(), gc);
			gc.gridx = 2;
			rightPanel.add(buttonPanel, gc);

			// Both device IDs start empty until setActualResult and setExpectedResult replace
			// them.
			deviceIdTestPanel = new DeviceIdTestPanel("Received Data",  
					new DeviceId(), new DeviceId(), statusBar, mirror, 
					isEditor, 7);
			gc = panel.createConstraints();
			gc.anchor = GridBagConstraints.CENTER;
			gc.gridwidth = 3;
			panel.add(deviceIdTestPanel, gc);
			
			deviceIdPanel = null;

			gc = panel.createConstraints();
			gc.anchor = GridBagConstraints.CENTER;
			gc.gridwidth = 3;
			panel.add(conformancePanel, gc);

			conformityLabel = new JLabel("Conformity Level:");

			expectedConformityField = new WNumericField(statusBar, "Expected", true);
			expectedConformityField.setRadix(16);
			// The expected level starts undefined while the actual level starts at zero.
			// setExpectedResult(null) restores the same undefined state.
			expectedConformityField.setValue(Numeric.Type.uint8.undef);
			expectedConformityField.setToolTipText("Expected hex conformity level");
			expectedConformityField.setWidthChars(4);
			expectedConformityField.setMirror(mirror);
			
			actualConformityField = new WNumericField(statusBar, "Actual");
			actualConformityField.setRadix(16);
			actualConformityField.setValue(Numeric.Type.uint8.zero);
			actualConformityField.setToolTipText("Actual hex conformity level");
			actualConformityField.setWidthChars(4);
			// Read-only; it is filled only from results.
			actualConformityField.setEditable(false);
			
			gc = conformancePanel.createConstraints();
			conformancePanel.add(conformityLabel, gc);
			gc.gridx = 1;
			conformancePanel.add(expectedConformityField.getLabel(), gc);
			gc.gridx = 2;
			conformancePanel.add(expectedConformityField.getComponent(), gc);
			gc.gridx = 3;
			conformancePanel.add(actualConformityField.getLabel(), gc);
			gc.gridx = 4;
			conformancePanel.add(actualConformityField.getComponent(), gc);
			
		} else {
			
			objectIdCombo = null;
			addButton = null;
			deleteButton = null;
			
			deviceIdPanel = new DeviceIdPanel("Received Data", 
					new DeviceId(), isEditor, false, statusBar, mirror, 7);
			gc = panel.createConstraints();
			gc.anchor = GridBagConstraints.CENTER;
			gc.gridwidth = 3;
			panel.add(deviceIdPanel, gc);

			deviceIdTestPanel = null;
			
			gc = panel.createConstraints();
			gc.anchor = GridBagConstraints.CENTER;
			gc.gridwidth = 3;
			panel.add(conformancePanel, gc);

			actualConformityField = new WNumericField(statusBar, "Conformity Level");
			actualConformityField.setRadix(16);
			actualConformityField.setValue(Numeric.Type.uint8.zero);
			actualConformityField.setToolTipText("Hex conformity level");
			actualConformityField.setWidthChars(4);
			actualConformityField.setEditable(false);
			conformancePanel.addComponent(actualConformityField);
			
			conformityLabel = null;
			expectedConformityField = null;
		}

		// Listeners are wired after both branches so that every field they touch already exists.
		if (isTester) {
			
			objectIdCombo.addValueListener(new ValueListener() {

				@Override
				public void valueChanged(ValueEvent e) {
					// A committed change maps empty text to -1 and other text to its hex value,
					// for example "1a" to 26.
					if (e.isChanging() == false) {
						
						String idString = objectIdCombo.getValue();
						int newId;
						if (idString.equals("")) {
							newId = -1;
						} else {
							newId = Integer.parseInt(idString.trim(), 16);
						}
						// The test panel is updated only when the ID differs. Its own listener
						// writes back to the combo only on a difference, so the two cannot bounce
						// forever.
						if (newId != selectedId) {
							selectedId = newId;
							deviceIdTestPanel.setSelectedId(newId);
						}
						
					} else {
						// While typing, the status bar is cleared and both buttons stay enabled.
						// Their handlers then commit the text through checkValue before acting.
						statusBar.clear("DI3");
					}
					enableAddRemoveButtons(e.isChanging());
				}
			});
			
			deviceIdTestPanel.addValueListener(new ValueListener() {

				@Override
				public void valueChanged(ValueEvent e) {
					if (e.isChanging() == true) {
						statusBar.clear("DI4");
					}
					// A negative test panel selection is ignored, so the combo keeps the last ID
					// it showed.
					int id = deviceIdTestPanel.getSelectedId();
					if (id >= 0 && id != selectedId) {
						selectedId = id;
						objectIdCombo.setValue(DeviceIdTestPanel.idToString(id));
					}
					enableAddRemoveButtons(false);
				}
			});
			
			enableAddRemoveButtons(false);
		}
		
		// Re-fires every field change to this panel's own listeners after checking it is on the
		// event dispatch thread.
		ValueListener valueForwarder = new ValueListener() {
			
			@Override
			public void valueChanged(ValueEvent e) {
				Event.checkIsEventDispatchThread();
				listeners.fireValueChanged(e);
			}
		};
		
		slaveIdField.addValueListener(valueForwarder);
		codeField.addValueListener(valueForwarder);
		objectIdField.addValueListener(valueForwarder);
		if (isTester) {
			expectedConformityField.addValueListener(valueForwarder);
			// The test panel now has two listeners: the selection sync above and this forwarder.
			deviceIdTestPanel.addValueListener(valueForwarder);
		}
	}

	public JPanel getPanel() {
		return panel;
	}

	public String getTitle() {
		return "43/14 Read Device Identification";
	}

	public String getTag() {
		return "cmd_43";
	}

	public String getName() {
		return "43/14 Read Device ID";
	}

	public Action getHelpAction() {
		return frontend.getHelpAction(getTag());
	}
	
	public void initialize() {
		
	}
	
	/**
	 * Expected conformity and the combo also need editable. Add and Delete follow the same
	 * selection rule as enableAddRemoveButtons, further limited by enabled and editable.
	 */
	public void setEnabled(boolean enabled, boolean editable) {
		
		slaveIdField.setEnabled(enabled);
		codeField.setEnabled(enabled);
		objectIdField.setEnabled(enabled);
		if (isTester) {
			deviceIdTestPanel.setEnabled(enabled, editable);
			conformityLabel.setEnabled(enabled);
			expectedConformityField.setEnabled(enabled && editable);
			actualConformityField.setEnabled(enabled);
			objectIdCombo.setEnabled(enabled && editable);
			boolean isExpected = deviceIdTestPanel.isExpected(selectedId);
			addButton.setEnabled(enabled && editable && selectedId >= 0
					&& isExpected == false);
			deleteButton.setEnabled(enabled && editable && selectedId >= 0
					&& isExpected);
		} else {
			deviceIdPanel.setEnabled(enabled);
			actualConformityField.setEnabled(enabled);
		}
	}
	
	/**
	 * The flag is stored before highlightErrors() reads it. The test panel gets the same flag for
	 * its own fields.
	 */
	public void highlightErrors(boolean highlight) {
		
		this.highlight = highlight;
		if (isTester) {
			deviceIdTestPanel.highlightErrors(highlight);
		}
		highlightErrors();
	}
	
	/**
	 * While the combo is being edited, both buttons are enabled. Otherwise Add needs a selected ID
	 * that is not expected, and Delete needs one that is. For example, with selectedId 5 and 5 not
	 * expected, Add is on and Delete is off. It ignores the enabled and editable state set by
	 * setEnabled.
	 */
	private void enableAddRemoveButtons(boolean isChanging) {

		if (isTester == false) {
			return;
		}
		boolean isExpected = deviceIdTestPanel.isExpected(selectedId);
		addButton.setEnabled(isChanging || 
				(selectedId >= 0 && isExpected == false));
		deleteButton.setEnabled(isChanging || 
				(selectedId >= 0 && isExpected));
	}

	/**
	 * Fields are checked in order, and the method stops at the first failure. In tester mode it
	 * also ends any edit in progress in the test panel.
	 */
	public boolean checkFields() {

		Event.checkIsEventDispatchThread();

		if (slaveIdField.checkValue() == false) {
			return false;
		}
		if (codeField.checkValue() == false) {
			return false;
		}
		if (objectIdField.checkValue() == false) {
			return false;
		}
		if (isTester) {
			if (expectedConformityField.checkValue() == false) {
				return false;
			}
			if (deviceIdTestPanel.stopEditing() == false) {
				return false;
			}
		}
		return true;
	}

	public void setSlaveId(int id) {
		
		slaveIdField.setValue(id);
	}

	/**
	 * Rebuilds the combo list from the IDs the test panel reports, then shows selectedId again,
	 * because replacing the items can change the shown value.
	 */
	private void setComboItems() {
		
		if (isTester == false) {
			return;
		}
		
		ArrayList<String> editorList = new ArrayList<String>();
		for (int id : deviceIdTestPanel.getIds()) {
			editorList.add(DeviceIdTestPanel.idToString(id));
		}
		objectIdCombo.setItems(editorList);
		objectIdCombo.setValue(DeviceIdTestPanel.idToString(selectedId));
	}

	/**
	 * The actual level is compared with the expected one through Numeric.Value.matches. The error
	 * colour is used only when highlighting is on and they do not match.
	 */
	private void highlightErrors() {
		
		if (isTester == false) {
			return;
		}
		Numeric.Value expected = expectedConformityField.getValue();
		boolean isMismatch = !actualConformityField.getValue().matches(expected);
		actualConformityField.setBackground(
				(highlight && isMismatch) 
				? Gui.COLOUR_BACKGROUND_ERROR 
						: Gui.COLOUR_BACKGROUND_INACTIVE);
	}

	public void setCommand(Command command) {

		// A null command resets everything: the slave ID from settings, code 1 (Basic), object 0
		// and empty actual and expected results.
		if (command == null) {
			
			int intId = settings.getGeneral().getSlaveId().getValue();
			slaveIdField.setValue(intId);
			
			codeField.setValue(1);
			objectIdField.setValue("0");
			
			setActualResult(null);
			setExpectedResult(null);
		} else {
			Command43 command43 = (Command43) command;
			
			slaveIdField.setValue(command43.getSlaveId());
			codeField.setValue(command43.getCode());
			// The object ID is shown as lowercase hex without padding, so 10 becomes "a".
			// haveValuesChanged formats it the same way, so unchanged values compare equal.
			objectIdField.setValue(Integer.toString(command43.getObjectId(), 16));

			setActualResult(command43.getActualResult());
			setExpectedResult(command43.getExpectedResult());
		}
		highlightErrors();
		setComboItems();
	}

	public void setActualResult(Command.Result result) {
		
		// The result must be a Command43.Result or null, otherwise this cast throws.
		actualResult = (Command43.Result) result;
		
		if (result == null) {
			if (isTester) {
				deviceIdTestPanel.setActualDeviceId(new DeviceId());
			} else {
				deviceIdPanel.setDeviceId(new DeviceId());
			}
			actualConformityField.setValue(Numeric.Type.uint8.zero);
		} else {
			DeviceId deviceId = actualResult.getDeviceId();
			if (isTester) {
				deviceIdTestPanel.setActualDeviceId(deviceId);
			} else {
				deviceIdPanel.setDeviceId(deviceId);
			}
			// The conformity level shown comes from the received device ID.
			int conformity = deviceId.getConformityLevel();
			try {
				actualConformityField.setValue(Numeric.Type.uint8.createValue(conformity));
			} catch (ValueException exc) {
				// cannot get here
			}
			// A Modbus exception carried in the result is reported on the status bar. The received
			// data is still shown.
			ModbusException exc = actualResult.getException();
			if (exc != null) {
				statusBar.showException(exc);
			}
		}
		highlightErrors();
		setComboItems();
	}

	/**
	 * Loads the expected objects and conformity level in tester mode and resets the selection to
	 * object 0.
	 */
	private void setExpectedResult(Command.Result result) {
		
		if (isTester == false) {
			return;
		}
		if (result == null) {
			deviceIdTestPanel.setExpectedDeviceId(new DeviceId());
			expectedConformityField.setValue(Numeric.Type.uint8.undef);
		} else {
			DeviceId deviceId =((Command43.Result) result).getDeviceId();
			deviceIdTestPanel.setExpectedDeviceId(deviceId);
			int conformity = deviceId.getConformityLevel();
			try {
				expectedConformityField.setValue(Numeric.Type.uint8.createValue(conformity));
			} catch (ValueException exc) {
				// cannot get here
			}
		}
		// selectedId is set before the test panel selection. When the test panel listener then
		// fires, it finds the same ID and does not write back to the combo.
		selectedId = 0;
		setComboItems();
		deviceIdTestPanel.setSelectedId(selectedId);
		highlightErrors();
		setComboItems();
	}

	/**
	 * The actual device ID is cloned, so later actual results do not change the expected copy.
	 */
	public void expectActual() {
		
		if (isTester == false) {
			return;
		}
		deviceIdTestPanel.setExpectedDeviceId(
				deviceIdTestPanel.getActualDeviceId().clone());
		expectedConformityField.setValue(actualConformityField.getValue());
		highlightErrors();
		setComboItems();
	}

	public Command43 createCommand(String name, String description, 
			ModbusException exception) {
		
		Command43 command43;
		
		if (isTester) {
			DeviceId expectedDeviceId = deviceIdTestPanel.getExpectedDeviceId();
			// The expected conformity level is written into the expected device ID, because
			// Command43 receives the level only through that object.
			int conformity = (int) expectedConformityField.getValue().getLongValue();
			expectedDeviceId.setConformityLevel(conformity);
			// The object ID text is read back as hex. This relies on the field having passed its
			// verifier.
			command43 = new Command43(
					name, description, 
					slaveIdField.getValue(), 
					codeField.getValue(), 
					Integer.parseInt(objectIdField.getValue().trim(), 16),
					exception,
					expectedDeviceId);
		} else {
			command43 = new Command43(
					name, description, 
					slaveIdField.getValue(), 
					codeField.getValue(), 
					Integer.parseInt(objectIdField.getValue().trim(), 16));
		}
		// The last received result is carried over, so a rebuilt command keeps what was received.
		command43.setActualResult(actualResult);
		return command43;
	}
	
	/**
	 * Every field is compared without stopping early, and the result is true if any one differs.
	 */
	public boolean haveValuesChanged(Command command) {
		
		boolean isChanged = false;
		
		Command43 command43 = (Command43) command;
		
		if (slaveIdField.hasValueChanged(command43.getSlaveId())) { 
			isChanged = true;
		}
		if (codeField.hasValueChanged(command43.getCode())) { 
			isChanged = true;
		}
		if (objectIdField.hasValueChanged(
				Integer.toString(command43.getObjectId(), 16))) { 
			isChanged = true;
		}

		if (isTester) {
			// Tester mode expects the command to hold a non-null expected result. Both its
			// conformity level and its objects are compared.
			DeviceId expected = command43.getExpectedResult().getDeviceId();
			try {
				if (expectedConformityField.hasValueChanged(
						Numeric.Type.uint8.createValue(expected.getConformityLevel()))) {
					isChanged = true;
				}
			} catch (ValueException e) {
				// cannot get here
			}
			if (deviceIdTestPanel.haveValuesChanged(expected)) {
				isChanged = true;
			}
		}
		
		return isChanged;
	}
	
	@Override
	public void addValueListener(ValueListener l) {
		
		listeners.addListener(l);
	}

	@Override
	public void removeValueListener(ValueListener l) {
		
		listeners.removeListener(l);
	}
}
