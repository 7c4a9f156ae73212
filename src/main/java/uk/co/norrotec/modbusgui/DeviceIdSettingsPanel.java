/*
 * A Swing settings card for editing Modbus device identification objects and the data returned for
 * Report Slave ID (command 17), backed by a DeviceIdSettings model. The constructor builds the
 * form and wires listeners so that the object ID combo box and the DeviceIdPanel follow each
 * other's selection. The same listeners keep the count field, byte table and text field as three
 * consistent views of the command 17 bytes. Apply validates through checkValues and writes through
 * putValuesToModel; any model change reloads the form via getValuesFromModel. A backend state
 * listener enables the fields only when the backend is a stopped slave that is not a master, and
 * Apply/Reset enablement follows hasUnappliedChanges.
 */
package uk.co.norrotec.modbusgui;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Action;
import javax.swing.Box;
import javax.swing.BoxLayout;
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
import uk.co.norrotec.gui.TreeCard;
import uk.co.norrotec.gui.Verifier;
import uk.co.norrotec.gui.WComponent;
import uk.co.norrotec.gui.WEditableComboBox;
import uk.co.norrotec.gui.WIntegerField;
import uk.co.norrotec.gui.WTextField;
import uk.co.norrotec.modbus.DeviceId;
import uk.co.norrotec.util.Numeric;

/**
 * Panel for editing the device identification settings.
 * The fields can only be edited when we are a slave, not a master, and stopped.
 */

public class DeviceIdSettingsPanel implements TreeCard {

	private final Frontend frontend;
	/**
	 * The stored model; edits are made on copies and only reach it through putValuesToModel.
	 */
	private final DeviceIdSettings deviceIdSettings;
	private JPanel outerPanel;

	/**
	 * User interface components referenced in Java code.
	 */

	private JButton applyButton;
	private JButton resetButton;

	private JButton addButton;
	private JButton deleteButton;
	private WEditableComboBox objectIdField;
	/**
	 * Edits a clone of the model's DeviceId, so adding or deleting objects changes nothing stored
	 * until Apply.
	 */
	private final DeviceIdPanel deviceIdPanel;
	/**
	 * Count, byte table and text field all describe the same command 17 bytes; the listeners below
	 * rewrite the other two whenever one changes.
	 */
	private final WComponent<Integer> countField;
	private final ByteTablePanel dataPanel;
	private final WTextField dataField;

	/**
	 * The ID number of the object currently selected for editing.
	 * A value of -1 means that none is selected.
	 */

	private int selectedId;

	private final ValueEventSource statusListeners;
	private final StatusBar statusBar;
	private final MirrorField mirror;

	public DeviceIdSettingsPanel(Frontend frontend, Settings settings) {
		this.frontend = frontend;
		statusListeners = new ValueEventSource();

		// Starts with no selection; the getValuesFromModel call at the end of the constructor then
		// selects object 0.
		deviceIdSettings = settings.getDeviceId();
		selectedId = -1;
		statusBar = new StatusBar("deviceid", frontend.getHelpViewer());
		// Status bar changes are re-announced to this card's own status listeners.
		statusBar.addStatusListener(new ValueListener() {
			@Override
			public void valueChanged(ValueEvent event) {
				fireStatusChanged();
			}
		});
		mirror = new MirrorField();

		/*
		 * Build the user interface.
		 */

		outerPanel = new JPanel();
		outerPanel.setLayout(new BorderLayout());

		JLabel label = Gui.createDialogHeading("Device Identification");
		outerPanel.add(label, BorderLayout.NORTH);

		outerPanel.add(statusBar, BorderLayout.SOUTH);

		JPanel panel = new JPanel();
		outerPanel.add(panel, BorderLayout.CENTER);
		panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));

		ButtonPanel buttonPanel = new ButtonPanel();
		GridBagPanel formPanel = new GridBagPanel();

		panel.add(formPanel);
		panel.add(Box.createVerticalGlue());
		panel.add(buttonPanel);
		panel.add(mirror.getComponent());
		panel.add(statusBar);

		/*
		 * Object ID selection.
		 */

		objectIdField = new WEditableComboBox(statusBar, "Object ID");
		objectIdField.setToolTipText("Hex object ID");
		objectIdField.setMnemonic('O');

		GridBagConstraints constraints = formPanel.createConstraints();
		formPanel.add(objectIdField.getLabel(), constraints);
		constraints.gridx = 1;
		constraints.gridwidth = 2;
		formPanel.add(objectIdField.getComponent(), constraints);

		// While typing the text is accepted unchanged; on commit it must parse as hex in 0..255
		// and is returned reformatted by idToString, or null is returned after showing the error.
		objectIdField.setVerifier(new Verifier() {
			@Override
			public String verify(String text, boolean changing) {

				if (changing) {
					statusBar.clear("DI1");
					return text;
				}

				try {
					// For example "ff" gives 255 and is accepted, "100" gives 256 and "-1" gives
					// -1, both rejected.
					int id = Integer.parseInt(text, 16);

					if (id >= 0 && id <= 255) {
						statusBar.clear("DI2");
						return DeviceIdPanel.idToString(id);
					}
				}
				catch (NumberFormatException nfx) {
					/* Fall through to error message */
				}

				statusBar.showError("ID must be hex integer in range 00..ff");

				return null;
			}
		});

		ButtonPanel addPanel = ButtonPanel.createVertical();
		constraints.gridx = 3;
		constraints.gridwidth = 1;
		formPanel.add(addPanel, constraints);

		/*
		 * Device identification objects.
		 */

		deviceIdPanel = new DeviceIdPanel(null, deviceIdSettings.getDeviceId().clone(), true, true, statusBar, mirror, 10);
		deviceIdPanel.setToolTipText("Data to send - as hex bytes");

		constraints = formPanel.createConstraints();
		constraints.gridwidth = 4;
		constraints.fill = GridBagConstraints.HORIZONTAL;
		constraints.weightx = 1.0;
		formPanel.add(deviceIdPanel, constraints);

		label = new JLabel("Data for Report Slave ID:");
		label.setToolTipText("Data to send in response to Command 17 - Report Slave ID command");

		constraints = formPanel.createConstraints();
		constraints.gridwidth = 4;
		constraints.fill = GridBagConstraints.HORIZONTAL;
		constraints.weightx = 1.0;
		formPanel.add(label, constraints);

		// Range 0..255 with initial value 0, matching the 255-byte limit the text verifier
		// enforces.
		countField = new WIntegerField(statusBar, "Count", 0, 255, 0);
		countField.setToolTipText("Number of data bytes to send");
		countField.setWidthChars(6);
		countField.setMnemonic('C');
		countField.setMirror(mirror);

		constraints = formPanel.createConstraints();
		formPanel.add(countField.getLabel(), constraints);
		constraints.gridx = 1;
		formPanel.add(countField.getComponent(), constraints);

		// The byte table starts with zero bytes; getValuesFromModel fills it.
		dataPanel = new ByteTablePanel(null, 0, true, true, false, statusBar, 5);

		constraints.gridx = 2;
		constraints.gridwidth = 2;
		constraints.fill = GridBagConstraints.HORIZONTAL;
		constraints.weightx = 1.0;
		formPanel.add(dataPanel, constraints);

		dataField = new WTextField(statusBar, "Text");
		dataField.setWidthChars(30);
		dataField.setToolTipText("Data to send - as text");
		dataField.setMnemonic('T');
		dataField.setMirror(mirror);

		constraints = formPanel.createConstraints();
		formPanel.add(dataField.getLabel(), constraints);
		constraints.gridx = 1;
		constraints.gridwidth = 4;
		constraints.fill = GridBagConstraints.HORIZONTAL;
		constraints.weightx = 1.0;
		formPanel.add(dataField.getComponent(), constraints);

		// Runs on every keystroke as well as on commit, so the byte table and count track the text
		// as it is typed.
		dataField.setVerifier(new Verifier() {
			@Override
			public String verify(String text, boolean changing) {

				try {
					byte[] bytes = text.getBytes("UTF-8");
					// The limit is on UTF-8 bytes, not characters: 128 two-byte characters make
					// 256 bytes and are rejected.
					if (bytes.length > 255) {
						statusBar.showError("Value too long: must be < 256 characters");
						return null;
					}

					/* This updates the byte and count fields */

					dataPanel.setData(Numeric.fromByteArray(bytes));
					countField.setValue(bytes.length);

					/*
					 * When changing, return the supplied text; otherwise
					 * return it after conversion to and from UTF-8.
					 */

					return changing? text: new String(bytes, "UTF-8");
				}
				catch (java.io.UnsupportedEncodingException uee) {
					throw new AssertionError("Unreachable");
				}
			}
		});

		/*
		 * Add the Apply, Reset and Help buttons.
		 */

		applyButton = buttonPanel.addButton("Apply", null, new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				// Nothing is written unless every field validates.
				if (checkValues()) {
					putValuesToModel();
				}
			}
		});

		resetButton = buttonPanel.addButton("Reset", null, new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				reset();
			}
		});
		resetButton.setMnemonic('R');

		buttonPanel.addButton(getHelpAction());

		/*
		 * On the object panel, add the Add and Delete buttons.
		 */

		addButton = addPanel.addButton("Add", null, new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				// Committing the combo value runs its value listener, which updates selectedId
				// before the object is added.
				if (!objectIdField.checkValue()) {
					return;
				}

				// An object is added only when the panel reports no selected object for the chosen
				// ID, which is the same case in which the Add button is enabled.
				if (deviceIdPanel.getSelectedId() < 0) {
					deviceIdPanel.addId(selectedId);
					deviceIdPanel.setSelectedId(selectedId);
					setComboItems();

					enableApplyResetButtons(false);
					enableAddRemoveButtons(false);
				}
			}
		});
		addButton.setMnemonic('A');
		addButton.setToolTipText("Add object definition");

		deleteButton = addPanel.addButton("Delete", null, new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				int id;

				if (!objectIdField.checkValue()) {
					return;
				}

				// Deletes whatever object the DeviceIdPanel has selected, then rebuilds the combo
				// list from the edited DeviceId.
				id = deviceIdPanel.getSelectedId();
				if (id >= 0) {
					deviceIdPanel.removeId(id);
					setComboItems();

					enableApplyResetButtons(false);
					enableAddRemoveButtons(false);
				}

			}
		});
		deleteButton.setMnemonic('D');
		deleteButton.setToolTipText("Delete object definition");

		/* Respond to any change of backend state by enabling buttons and fields appropriately. */

		frontend.addBackendStateListener(new BackendState.Listener() {
			@Override
			public void stateChanged(BackendState state) {
				// Same condition that enableApplyResetButtons and enableAddRemoveButtons test
				// through the frontend.
				boolean enabled = state.isSlave && !state.isMaster && state.isStopped;

				objectIdField.setEnabled(enabled);
				deviceIdPanel.setEnabled(enabled);
				countField.setEnabled(enabled);
				dataPanel.setEnabled(enabled);
				dataField.setEnabled(enabled);

				enableApplyResetButtons(false);
				enableAddRemoveButtons(false);
			}
		});

		/*
		 * Add controlling listeners.
		 */

		objectIdField.addValueListener(new ValueListener() {
			@Override
			public void valueChanged(ValueEvent event) {
				String text;
				int id;

				if (!event.isChanging()) {
					text = objectIdField.getValue();
					// The verifier has already normalised committed text to hex, so parsing
					// succeeds; empty text means no selection.
					id = text.equals("")? -1: Integer.parseInt(text.trim(), 16);

					// The inequality check stops a feedback loop with the DeviceIdPanel listener,
					// which writes the ID back into this field.
					if (id != selectedId) {
						selectedId = id;
						deviceIdPanel.setSelectedId(id);
					}
				}
				else {
					statusBar.clear("DI3");
				}

				enableApplyResetButtons(false);
				// While an ID is being typed, both Add and Delete are enabled so the user can act
				// on the uncommitted ID.
				enableAddRemoveButtons(event.isChanging());
			}
		});

		deviceIdPanel.addValueListener(new ValueListener() {
			@Override
			public void valueChanged(ValueEvent event) {
				int id;

				if (event.isChanging()) {
					statusBar.clear("DI4");
				}

				// Selecting an object in the DeviceIdPanel pushes its ID into the combo box only
				// when it differs from selectedId.
				enableApplyResetButtons(event.isChanging());
				enableAddRemoveButtons(false);

				id = deviceIdPanel.getSelectedId();
				if (id >= 0 && id != selectedId) {
					selectedId = id;
					objectIdField.setValue(DeviceIdPanel.idToString(id));
				}
			}
		});

		countField.addValueListener(new ValueListener() {
			@Override
			public void valueChanged(ValueEvent event) {
				if (!event.isChanging()) {
					// A committed count resizes the byte table and regenerates the text from the
					// resized bytes.
					dataPanel.setSize(countField.getValue().intValue());
					updateDataField(dataPanel.getData());
					enableApplyResetButtons(false);
				}
			}
		});

		dataPanel.addValueListener(new ValueListener() {
			@Override
			public void valueChanged(ValueEvent event) {
				// A byte edit updates the count to the new length and re-renders the text.
				Numeric.Value data[] = dataPanel.getData();

				countField.setValue(data.length);
				updateDataField(data);
				enableApplyResetButtons(event.isChanging());
			}
		});

		dataField.addValueListener(new ValueListener() {
			@Override
			public void valueChanged(ValueEvent event) {
				String text = dataField.getValue();

				try {
					// The text is re-encoded on each change; for example "é" becomes two bytes, so
					// the count becomes 2.
					Numeric.Value data[] = Numeric.fromByteArray(text.getBytes("UTF-8"));

					dataPanel.setData(data);
					countField.setValue(data.length);
					enableApplyResetButtons(event.isChanging());
				}
				catch (java.io.UnsupportedEncodingException uee) {
					throw new AssertionError("Unreachable");
				}
			}
		});

		// Fires after putValuesToModel too, so Apply also reloads the form from the stored values.
		deviceIdSettings.addValueListener(new ValueListener() {
			@Override
			public void valueChanged(ValueEvent event) {
				getValuesFromModel();
			}
		});

		getValuesFromModel();
	}

	/**
	 * Rebuilds the combo list from the IDs in the edited DeviceId, not the model, then reselects
	 * selectedId.
	 */
	private void setComboItems() {
		List<String> ids = new ArrayList<String>();

		for (int id: deviceIdPanel.getDeviceId().getIds()) {
			ids.add(DeviceIdPanel.idToString(id));
		}

		objectIdField.setItems(ids);
		objectIdField.setValue(DeviceIdPanel.idToString(selectedId));
	}

	/* Enable or disable the Add and Delete buttons */

	private void enableAddRemoveButtons(boolean readyToCommit) {
		// Add needs an ID being typed or no current selection; Delete needs an ID being typed or
		// an existing selection.
		boolean enabled = frontend.isSlave() && !frontend.isMaster() && frontend.isStopped();
		int id = deviceIdPanel.getSelectedId();

		addButton.setEnabled(enabled && (readyToCommit || id < 0));
		deleteButton.setEnabled(enabled && (readyToCommit || id >= 0));
	}

	/* Enable or disable the Apply and Reset buttons */

	private void enableApplyResetButtons(boolean readyToCommit) {
		// Even when passed false, the buttons stay enabled if any view differs from the model; the
		// status change is then re-announced.
		boolean enabled = frontend.isSlave() && !frontend.isMaster() && frontend.isStopped() &&
			(readyToCommit || hasUnappliedChanges());

		Gui.setEnabled(applyButton, enabled);
		Gui.setEnabled(resetButton, enabled);

		fireStatusChanged();
	}

	/*
	 * Implementation of TreeCard methods.
	 */

	@Override
	public JPanel getPanel() {
		return outerPanel;
	}

	@Override
	public String getTag() {
		return "deviceid";
	}

	@Override
	public String getName() {
		return "Device Identification";
	}

	@Override
	public Action getHelpAction() {
		return frontend.getHelpAction("device_id_settings");
	}

	@Override
	public JButton getDefaultButton() {
		return applyButton;
	}

	@Override
	public String getToolTipText() {
		return null;
	}

	@Override
	public void selected() {
	}

	@Override
	public void reset() {
		getValuesFromModel();
	}

	@Override
	public boolean hasUnappliedChanges() {
		// Every comparison is made, with none skipped after an earlier one finds a change.
		DeviceId spec;
		Numeric.Value[] data;
		boolean changed = false;

		spec = deviceIdSettings.getDeviceId();
		if (deviceIdPanel.haveValuesChanged(spec)) {
			changed = true;
		}

		data = deviceIdSettings.getCmd17Data();

		if (countField.hasValueChanged(data.length)) {
			changed = true;
		}

		if (dataPanel.haveValuesChanged(data)) {
			changed = true;
		}

		try {
			// The text is compared with the model bytes decoded as UTF-8, the same conversion
			// updateDataField uses.
			if (dataField.hasValueChanged(new String(Numeric.toByteArray(data), "UTF-8"))) {
				changed = true;
			}
		}
		catch (java.io.UnsupportedEncodingException uee) {
			throw new AssertionError("Unreachable");
		}

		return changed;
	}

	@Override
	public boolean hasError() {
		return statusBar.hasError();
	}

	/**
	 * Check that all the entered values are correct.
	 *
	 * @return true to indicate that all the entered values are OK; false
	 *	 to indicate that there is a problem.
	 */

	public boolean checkValues() {
		// Count and text are committed before the byte table, because their commits rewrite the
		// table; stopEditing then commits any pending cell edit.
		if (!countField.checkValue()) {
			return false;
		}

		if (!dataField.checkValue()) {
			return false;
		}

		if (!dataPanel.stopEditing()) {
			return false;
		}

		if (!deviceIdPanel.checkValues()) {
			return false;
		}

		return true;
	}

	/**
	 * Renders the bytes as UTF-8 text; byte sequences that are not valid UTF-8 are decoded by
	 * String into replacement characters.
	 */
	private void updateDataField(Numeric.Value[] data) {
		try {
			dataField.setValue(new String(Numeric.toByteArray(data), "UTF-8"));
		}
		catch (java.io.UnsupportedEncodingException uee) {
			throw new AssertionError("Unreachable");
		}
	}

	public void getValuesFromModel() {
		// Must run on the event dispatch thread, as it updates Swing components.
		Event.checkIsEventDispatchThread();

		statusBar.clear("DI5");

		deviceIdPanel.setDeviceId(deviceIdSettings.getDeviceId().clone());

		Numeric.Value[] data = deviceIdSettings.getCmd17Data();
		countField.setValue(data.length);
		dataPanel.setData(data);
		updateDataField(data);

		// Set before setComboItems so that the rebuilt combo box shows object 0 as selected.
		selectedId = 0;
		setComboItems();
		deviceIdPanel.setSelectedId(selectedId);

		enableApplyResetButtons(false);
		enableAddRemoveButtons(false);
	}

	public void putValuesToModel() {
		// The clone keeps later panel edits separate from the stored DeviceId; the count is not
		// stored separately because it equals the data length.
		deviceIdSettings.setDeviceId(deviceIdPanel.getDeviceId().clone());
		deviceIdSettings.setCmd17Data(dataPanel.getData());
		enableApplyResetButtons(false);
	}

	private void fireStatusChanged() {
		// Passes this card as the event source to every registered status listener.
		statusListeners.fireValueChanged(this);
	}

	@Override
	public void addStatusListener(ValueListener listener) {
		statusListeners.addListener(listener);
	}

	@Override
	public void removeStatusListener(ValueListener listener) {
		statusListeners.removeListener(listener);
	}
}
