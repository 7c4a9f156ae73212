/*
 * Builds and drives a Swing form for the Modbus 43/14 Read Device Identification command: slave
 * ID, read code and hex object ID inputs, plus a view of the returned identification objects and
 * conformity level. The constructor picks one of two layouts from isTester. Tester mode adds an
 * editable object ID combo with Add/Delete buttons, a DeviceIdTestPanel comparing expected with
 * actual objects, and expected and actual conformity fields. Otherwise it shows a read-only
 * DeviceIdPanel and a single conformity field. setCommand and the result setters push data into
 * the widgets, and createCommand reads it back. selectedId is shared by the combo and the test
 * panel, and two listeners keep the two in step.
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
import javax.swing.JPanel;

import uk.co.norrotec.event.Event;
import uk.co.norrotec.event.ValueEvent;
import uk.co.norrotec.event.ValueEventSource;
import uk.co.norrotec.event.ValueListener;
import uk.co.norrotec.gui.ButtonPanel;
import uk.co.norrotec.gui.GridBagPanel;
import uk.co.norrotec.gui.Gui;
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

/** Read Device ID command panel. */

public class Command43Panel implements CommandPanel {
	/**
	 * Checks hex object IDs in two phases. While the value is still changing it accepts any text
	 * and only clears the status bar. On commit it parses the trimmed text as hex and, if the
	 * number is 0..0xff, returns it reformatted by DeviceIdPanel.idToString. For example, " 1A "
	 * parses to 26 and is accepted, while "100" gives 256 and is rejected. On rejection it shows
	 * the range error and returns null.
	 */
	private class ObjectIdVerifier implements Verifier {
		public String verify(String input, boolean valueChanging) {
			if (valueChanging) {
				statusBar.clear();
				return input;
			}

			try {
				// Non-hex or empty text throws NumberFormatException here. That is swallowed
				// below, so it falls through to the same error as an out-of-range value, such as
				// "-1".
				final int VALUE = Integer.parseInt(input.trim(), 16);
				if (0 <= VALUE && VALUE <= 0xff) {
					statusBar.clear();
					return DeviceIdPanel.idToString(VALUE);
				}
			} catch (NumberFormatException exception) {
				// ignore
			}
			statusBar.showError("ID must be hex integer in range 00..ff");
			return null;
		}
	}

	private final Frontend frontend;
	private final Settings settings;
	/**
	 * Receives re-fired change events from the input fields, so outside code can listen to the
	 * panel as a whole.
	 */
	private ValueEventSource listeners;
	private StatusBar statusBar;
	/**
	 * Fixes the layout for the panel's lifetime. The tester-only widgets stay null when it is
	 * false, and deviceIdPanel stays null when it is true, so every use of them is guarded by this
	 * flag.
	 */
	private final boolean isTester;

	/**
	 * Remembered so that the later internal highlightErrors() calls keep applying the last
	 * requested setting.
	 */
	private boolean highlight;

	private GridBagPanel panel;
	private WComponent<Integer> codeField;
	private WTextField objectIdField;
	private WNumericField expectedConformityField;
	private WNumericField actualConformityField;
	private DeviceIdPanel deviceIdPanel;
	private DeviceIdTestPanel deviceIdTestPanel;
	private WComponent<Integer> slaveIdField;
	private JButton addButton;
	private JButton deleteButton;
	private WEditableComboBox objectIdCombo;

	/**
	 * Object ID currently chosen in tester mode, or -1 for none. It is written both by the combo
	 * listener and by the test panel listener.
	 */
	private int selectedId;

	public Command43Panel(final Frontend frontend,
			final Settings settings,
			final StatusBar statusBar,
			final boolean isTester) {

		// Construction must happen on the event dispatch thread, because it creates and wires
		// Swing components.
		Event.checkIsEventDispatchThread();
		this.frontend = frontend;
		this.settings = settings;
		this.statusBar = statusBar;
		this.isTester = isTester;
		listeners = new ValueEventSource();
		selectedId = -1;
		highlight = true;

		// Create panel
		panel = new GridBagPanel();
		GridBagConstraints constraints;

		// Add title
		constraints = panel.createConstraints();
		constraints.anchor = GridBagConstraints.CENTER;
		constraints.gridwidth = 2;
		String title = "43/14 Read Device Identification";
		panel.add(Gui.createDialogHeading(title, 16), constraints);

		// Create inner panels
		GridBagPanel innerPanel1 = new GridBagPanel();
		constraints = panel.createConstraints();
		constraints.anchor = GridBagConstraints.CENTER;
		panel.add(innerPanel1, constraints);

		GridBagPanel innerPanel2 = new GridBagPanel();
		// Reuses the inner-panel constraints with only gridx changed, so innerPanel2 sits beside
		// innerPanel1 in the same row.
		constraints.gridx = 1;
		panel.add(innerPanel2, constraints);

		// Add slave ID field
		int slaveId = settings.getGeneral().getSlaveId().getValue();
		// The slave ID field only accepts 1..255. A stored general slave ID of 0 is shown as 1 so
		// the initial value passes the field's range check.
		if (slaveId == 0) {
			slaveId = 1;
		}
		slaveIdField = new WIntegerField(
				statusBar,
				"Slave ID",
				1,
				255,
				slaveId);
		slaveIdField.setToolTipText("Slave identifier");
		slaveIdField.setWidthChars(4);
		slaveIdField.setMnemonic(KeyEvent.VK_I);
		innerPanel1.addComponent(slaveIdField);

		// Add code field
		Integer[] codes = {1, 2, 3, 4};
		// Descriptions, and the tool tips below, are matched to codes by index, so all three
		// arrays must keep the same order and length.
		String[] descriptions = {
				"01 Basic",
				"02 Regular",
				"03 Extended",
				"04 Specific"
		};
		codeField = new WComboBox<Integer>("Code", codes, descriptions);
		codeField.setToolTipText("Read Device ID code");
		String[] toolTips = {
				"Get basic device identification (stream access)",
				"Get regular device identification (stream access)",
				"Get extended device identification (stream access)",
				"Get one specific identification object (individual access)"
		};
		codeField.setToolTipText(toolTips);
		codeField.setMnemonic(KeyEvent.VK_D);
		innerPanel1.addComponent(codeField);

		// Add object ID field
		objectIdField = new WTextField(statusBar, "Object ID");
		objectIdField.setValue(Integer.toString(0));
		objectIdField.setToolTipText("Hex ID first object to obtain");
		objectIdField.setWidthChars(4);
		objectIdField.setMnemonic(KeyEvent.VK_O);
		// The same verifier class also checks the tester combo, so both hex ID inputs share one
		// format and range rule.
		objectIdField.setVerifier(new ObjectIdVerifier());
		innerPanel1.addComponent(objectIdField);

		// If tester, add ID input field and add/delete buttons
		if (isTester) {
			ButtonPanel panel1 = ButtonPanel.createVertical();
			innerPanel2.add(panel1, innerPanel2.createConstraints());

			// Add button
			addButton = panel1.addButton("Add", null, new ActionListener() {
				public void actionPerformed(final ActionEvent event) {
					// Validates and commits the combo text first, so selectedId reflects what the
					// user typed before it is added.
					if (!objectIdCombo.checkValue()) {
						return;
					}

					// Adds only a real selection that is not already expected. It then selects the
					// new entry, rebuilds the combo list and recomputes the button states.
					if (selectedId >= 0
							&& !deviceIdTestPanel.isExpected(selectedId)) {
						deviceIdTestPanel.addId(selectedId);
						deviceIdTestPanel.setSelectedId(selectedId);
						setComboItems();
						enableAddRemoveButtons(false);
					}
				}
			});
			addButton.setMnemonic(KeyEvent.VK_A);
			addButton.setToolTipText("Add expected object");

			// Delete button
			deleteButton = panel1.addButton(
					"Delete", null, new ActionListener() {
						public void actionPerformed(final ActionEvent event) {
							if (!objectIdCombo.checkValue()) {
								return;
							}

							// Delete acts on the test panel's own selection rather than on
							// selectedId. The listeners normally keep the two equal.
							final int id = deviceIdTestPanel.getSelectedId();
							if (deviceIdTestPanel.isExpected(id)) {
								deviceIdTestPanel.removeId(id);
								setComboItems();
								enableAddRemoveButtons(false);
							}
						}
					});
			deleteButton.setMnemonic(KeyEvent.VK_D);
			deleteButton.setToolTipText("Delete expected object");

			// Editable ID combobox
			objectIdCombo = new WEditableComboBox(statusBar, null);
			objectIdCombo.setToolTipText(
					"Hex ID of expected object to be added/deleted");
			objectIdCombo.setMnemonic(KeyEvent.VK_O);
			GridBagConstraints c = innerPanel2.createConstraints();
			c.gridy = 0;
			c.gridx = 1;
			innerPanel2.add(objectIdCombo.getComponent(), c);
			objectIdCombo.setVerifier(new ObjectIdVerifier());

			// Add device ID test panel
			deviceIdPanel = null;
			deviceIdTestPanel = new DeviceIdTestPanel(
					new DeviceId(),
					new DeviceId(),
					null,
					statusBar);
			constraints = panel.createConstraints();
			constraints.fill = GridBagConstraints.BOTH;
			constraints.weightx = 1.0;
			constraints.weighty = 1.0;
			constraints.insets = new Insets(15, 5, 2, 5);
			constraints.gridwidth = 2;
			panel.add(deviceIdTestPanel, constraints);

			// Add expected and actual conformity level fields
			GridBagPanel resultsPanel = new GridBagPanel();
			constraints = panel.createConstraints();
			constraints.anchor = GridBagConstraints.CENTER;
			constraints.gridwidth = 2;
			panel.add(resultsPanel, constraints);
			expectedConformityField = new WNumericField(
					statusBar,
					"Conformity Level:    Expected",
					true);
			expectedConformityField.setRadix(16);
			// Expected starts undefined and actual starts at zero, and highlightErrors compares
			// them with matches().
			expectedConformityField.setValue(Numeric.Type.int8.undef);
			expectedConformityField.setToolTipText(
					"Expected hex conformity level");
			expectedConformityField.setWidthChars(4);
			actualConformityField = new WNumericField(
					statusBar,
					"Actual");
			actualConformityField.setRadix(16);
			actualConformityField.setValue(Numeric.Type.int8.zero);
			actualConformityField.setToolTipText(
					"Actual hex conformity level");
			actualConformityField.setWidthChars(4);
			actualConformityField.setEditable(false);

			// Places the label and component of each conformity field by hand in columns 0 to 3 of
			// a single row.
			GridBagConstraints resultsCons = resultsPanel.createConstraints();
			resultsPanel.add(expectedConformityField.getLabel(), resultsCons);

			resultsCons.gridx = 1;
			resultsPanel.add(expectedConformityField.getComponent(),
					resultsCons);

			resultsCons.gridx = 2;
			resultsPanel.add(actualConformityField.getLabel(), resultsCons);

			resultsCons.gridx = 3;
			resultsPanel.add(actualConformityField.getComponent(),
					resultsCons);
		}
		// Else add device ID panel
		else {
			objectIdCombo = null;
			addButton = null;
			deleteButton = null;
			deviceIdPanel = new DeviceIdPanel(new DeviceId(), false, statusBar, 8);
			constraints = panel.createConstraints();
			constraints.fill = GridBagConstraints.BOTH;
			constraints.weightx = 1.0;
			constraints.weighty = 1.0;
			constraints.insets = new Insets(15, 5, 2, 5);
			constraints.gridwidth = 2;
			panel.add(deviceIdPanel, constraints);
			deviceIdTestPanel = null;

			// Add conformity level field
			GridBagPanel resultsPanel = new GridBagPanel();
			constraints = panel.createConstraints();
			constraints.anchor = GridBagConstraints.CENTER;
			constraints.gridwidth = 2;
			panel.add(resultsPanel, constraints);
			actualConformityField = new WNumericField(
					statusBar,
					"Conformity Level");
			actualConformityField.setRadix(16);
			actualConformityField.setValue(Numeric.Type.int8.zero);
			actualConformityField.setToolTipText("Hex conformity level");
			actualConformityField.setWidthChars(4);
			actualConformityField.setEditable(false);
			resultsPanel.addComponent(actualConformityField);
			expectedConformityField = null;
		}

		// If tester, add combobox listener
		if (isTester) {
			objectIdCombo.addValueListener(new ValueListener() {
				public void valueChanged(final ValueEvent event) {
					// On commit an empty combo means no selection (-1); otherwise the text is read
					// as hex, so "1a" becomes 26. The new value goes to the test panel only when
					// it differs, which keeps the two listeners from echoing each other.
					if (!event.isChanging()) {
						final String s = objectIdCombo.getValue();
						final int targetId = s.equals("") ? -1 :
								Integer.parseInt(s.trim(), 16);
						if (targetId != selectedId) {
							selectedId = targetId;
							deviceIdTestPanel.setSelectedId(selectedId);
						}
					} else {
						statusBar.clear("DI3");
					}

					// While the user is typing, both buttons are enabled. The click handlers'
					// checkValue call then decides whether the text is usable.
					final boolean isChanging = event.isChanging();
					enableAddRemoveButtons(isChanging);
				}
			});

			deviceIdTestPanel.addValueListener(new ValueListener() {
				public void valueChanged(final ValueEvent event) {
					if (event.isChanging()) {
						statusBar.clear("DI4");
					}

					final int targetId = deviceIdTestPanel.getSelectedId();
					// Copies a non-negative test panel selection into the combo as hex text. A
					// negative selection leaves the combo unchanged.
					if (targetId >= 0 && targetId != selectedId) {
						selectedId = targetId;
						objectIdCombo.setValue(
								DeviceIdTestPanel.idToString(selectedId));
					}
					enableAddRemoveButtons(false);
				}
			});

			// selectedId is still -1 at this point, so both buttons start disabled.
			enableAddRemoveButtons(false);
		}

		// Forward value changes to the panel's listeners
		final ValueListener listener = new ValueListener() {
			public void valueChanged(final ValueEvent event) {
				Event.checkIsEventDispatchThread();
				listeners.fireValueChanged(event);
			}
		};
		slaveIdField.addValueListener(listener);
		codeField.addValueListener(listener);
		objectIdField.addValueListener(listener);
		if (isTester) {
			deviceIdTestPanel.addValueListener(listener);
		}
	}

	/** {@inheritDoc} */
	@Override
	public JPanel getPanel() {
		return panel;
	}

	/** {@inheritDoc} */
	@Override
	public String getTitle() {
		return "43/14 Read Device Identification";
	}

	/** {@inheritDoc} */
	@Override
	public String getTag() {
		return "cmd_43";
	}

	/** {@inheritDoc} */
	@Override
	public String getName() {
		return "43/14 Read Device ID";
	}

	/** {@inheritDoc} */
	@Override
	public Action getHelpAction() {
		return frontend.getHelpAction("commands#commands_basic");
	}

	/** {@inheritDoc} */
	@Override
	public void initialize() {
		// Do nothing
	}

	/** {@inheritDoc} */
	@Override
	public void setEnabled(final boolean isEnabled) {
		slaveIdField.setEnabled(isEnabled);
		codeField.setEnabled(isEnabled);
		objectIdField.setEnabled(isEnabled);
		if (isTester) {
			deviceIdTestPanel.setEnabled(isEnabled);
		} else {
			deviceIdPanel.setEnabled(isEnabled);
		}
	}

	/** {@inheritDoc} */
	@Override
	public void enableExpected(final boolean isExpected) {
		// Toggles only the test panel, which holds the expected objects.
		deviceIdTestPanel.setEnabled(isExpected);
	}

	/** {@inheritDoc} */
	@Override
	public void highlightErrors(final boolean highlight) {
		this.highlight = highlight;
		if (isTester) {
			deviceIdTestPanel.highlightErrors(highlight);
		}
		highlightErrors();
	}

	/** Enable add/delete buttons. */
	private void enableAddRemoveButtons(final boolean isChanging) {
		// Return unless is tester
		if (!isTester) {
			return;
		}

		// Add is enabled for a chosen ID that is not yet expected, and Delete for one that is. For
		// example, selectedId 3 not yet expected gives Add on and Delete off, and -1 gives both
		// off unless editing.
		final boolean isExpected = deviceIdTestPanel.isExpected(selectedId);
		addButton.setEnabled(isChanging
				|| (selectedId >= 0 && !isExpected));
		deleteButton.setEnabled(isChanging
				|| (selectedId >= 0 && isExpected));
	}

	/** {@inheritDoc} */
	@Override
	public boolean checkFields() {
		// Checks the fields in order and stops at the first failure. In tester mode it also checks
		// the expected conformity field and ends any pending table edit through stopEditing.
		Event.checkIsEventDispatchThread();

		if (!slaveIdField.checkValue()) {
			return false;
		}

		if (!codeField.checkValue()) {
			return false;
		}

		if (!objectIdField.checkValue()) {
			return false;
		}

		if (isTester) {
			if (!expectedConformityField.checkValue()) {
				return false;
			}

			if (!deviceIdTestPanel.stopEditing()) {
				return false;
			}
		}
		return true;
	}

	/** {@inheritDoc} */
	@Override
	public void setSlaveId(final int slaveId) {
		// Applies the same 0-to-1 mapping as the constructor, to stay inside the field's 1..255
		// range.
		int actualSlaveId = slaveId;
		if (actualSlaveId == 0) {
			actualSlaveId = 1;
		}
		slaveIdField.setValue(actualSlaveId);
	}

	/** Set object ID combobox items. */
	private void setComboItems() {
		// Return unless is tester
		if (!isTester) {
			return;
		}

		// Rebuilds the combo list from the test panel's IDs in hex form. It then restores the
		// selected ID's text, since replacing the items can change the shown value.
		final ArrayList<String> list = new ArrayList<>();
		for (final int id : deviceIdTestPanel.getIds()) {
			list.add(DeviceIdTestPanel.idToString(id));
		}

		objectIdCombo.setItems(list);
		objectIdCombo.setValue(DeviceIdTestPanel.idToString(selectedId));
	}

	/** Highlight a mismatch between expected and actual conformity level. */
	private void highlightErrors() {
		// Return unless is tester
		if (!isTester) {
			return;
		}

		final Numeric.Value expected = expectedConformityField.getValue();
		final Numeric.Value actual = actualConformityField.getValue();

		// The actual field gets the error background only when highlighting is on and the values
		// do not match. Otherwise it gets the inactive background.
		boolean diff = !actual.matches(expected);
		actualConformityField.setBackground(
				highlight && diff ? Gui.COLOUR_BACKGROUND_ERROR :
				Gui.COLOUR_BACKGROUND_INACTIVE);
	}

	/** {@inheritDoc} */
	@Override
	public void setCommand(final Command command) {
		if (command == null) {
			// A null command resets every field to its default: the configured slave ID (0 shown
			// as 1), code 1, object ID 0, and empty results.
			int slaveId = settings.getGeneral().getSlaveId().getValue();
			if (slaveId == 0) {
				slaveId = 1;
			}
			slaveIdField.setValue(slaveId);
			codeField.setValue(1);
			objectIdField.setValue(Integer.toString(0));
			setActualResults(null);
			setExpectedResults(null);
		} else {
			final Command43 command43 = (Command43) command;
			slaveIdField.setValue(command43.getSlaveId());
			codeField.setValue(command43.getCode());
			// The object ID is shown as hex text, so 26 appears as "1a". createCommand parses it
			// back with radix 16.
			objectIdField.setValue(Integer.toString(
					command43.getObjectId(), 16));
			setActualResults(command43.getActualResult());
			setExpectedResults(command43.getExpectedResult());
		}
		highlightErrors();
		setComboItems();
	}

	/** {@inheritDoc} */
	@Override
	public void setActualResults(final Command.Result result) {
		// If no result, clear fields
		if (result == null) {
			// A null result clears whichever view the current mode shows and resets the actual
			// conformity to zero.
			if (isTester) {
				deviceIdTestPanel.setActualDeviceId(new DeviceId());
			} else {
				deviceIdPanel.setDeviceId(new DeviceId());
			}
			actualConformityField.setValue(Numeric.Type.int8.zero);
		}

		// Else fill in from result
		else {
			final DeviceId deviceId =
					((Command43.Result) result).getDeviceId();

			if (isTester) {
				deviceIdTestPanel.setActualDeviceId(deviceId);
			} else {
				deviceIdPanel.setDeviceId(deviceId);
			}

			// The conformity level carried in the DeviceId goes into the separate hex field, where
			// highlightErrors compares it with the expected level.
			final int level = deviceId.getConformityLevel();
			actualConformityField.setValue(
					Numeric.Type.int8.createValue(level));

			// Update status bar
			final ModbusException exception = result.getException();
			// The exception is reported after the objects are shown, so partial results stay
			// visible next to the error.
			if (exception != null) {
				statusBar.showException(exception);
			}
		}

		highlightErrors();
		setComboItems();
	}

	/** Set expected results of command. */
	private void setExpectedResults(final Command.Result result) {
		// Return unless is tester
		if (!isTester) {
			return;
		}

		// If no result, clear fields
		if (result == null) {
			deviceIdTestPanel.setExpectedDeviceId(new DeviceId());
			expectedConformityField.setValue(Numeric.Type.int8.undef);
		}

		// Else fill in from result
		else {
			final DeviceId deviceId =
					((Command43.Result) result).getDeviceId();

			deviceIdTestPanel.setExpectedDeviceId(deviceId);

			final int level = deviceId.getConformityLevel();
			expectedConformityField.setValue(
					Numeric.Type.int8.createValue(level));
		}

		// Loading expected results resets the selection to object 0. It refreshes the combo, then
		// pushes the selection to the test panel.
		selectedId = 0;
		setComboItems();
		deviceIdTestPanel.setSelectedId(selectedId);
		highlightErrors();
		setComboItems();
	}

	/** {@inheritDoc} */
	@Override
	public void expectActual() {
		// Return unless is tester
		if (!isTester) {
			return;
		}

		// Makes the expected objects and conformity level equal to the current actual ones.
		// Afterwards highlightErrors finds no mismatch in the level.
		deviceIdTestPanel.setExpectedDeviceId(
				deviceIdTestPanel.getActualDeviceId().clone());
		expectedConformityField.setValue(actualConformityField.getValue());
		highlightErrors();
		setComboItems();
	}

	/** {@inheritDoc} */
	@Override
	public Command43 createCommand(
			final String name,
			final ModbusException exception) {

		// If tester, create command with expected result
		if (isTester) {
			// Create device ID with props from expected device ID test panel
			final DeviceId id = deviceIdTestPanel.getExpectedDeviceId();
			// Now set conformity level value (separate)
			final int level = (int) expectedConformityField.getValue()
					.getLongValue();
			// The conformity level is kept in its own field, so it is written into the expected
			// DeviceId here. The long value is narrowed to int.
			id.setConformityLevel(level);
			return new Command43(
					name,
					slaveIdField.getValue(),
					codeField.getValue(),
					Integer.parseInt(objectIdField.getValue().trim(), 16),
					exception,
					id);
		}

		// Else create plain command
		else {
			// Without tester mode the command carries no exception and no expected result.
			return new Command43(
					name,
					slaveIdField.getValue(),
					codeField.getValue(),
					Integer.parseInt(objectIdField.getValue().trim(), 16));
		}
	}

	/** {@inheritDoc} */
	@Override
	public void addValueListener(final ValueListener listener) {
		listeners.addListener(listener);
	}

	/** {@inheritDoc} */
	@Override
	public void removeValueListener(final ValueListener listener) {
		listeners.removeListener(listener);
	}
}
