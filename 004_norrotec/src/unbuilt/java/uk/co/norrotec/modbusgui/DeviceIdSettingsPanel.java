/*
 * Builds a Swing settings card for editing Modbus device identification objects and the Report
 * Slave ID data kept in a DeviceIdSettings model. Edits happen on local copies: DeviceIdPanel
 * holds a clone of the model's DeviceId, and the count, hex-table and text fields are kept in step
 * with each other by value listeners. Apply runs checkValues and then putValuesToModel. Reset, and
 * any change event from the model, reload every field through getValuesFromModel. The object ID
 * combo and DeviceIdPanel share selectedId, and editing is enabled only while the backend is a
 * slave, not a master, and stopped.
 */
package uk.co.norrotec.modbusgui;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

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
 * GUI for editing Modbus device ID settings.
 * 
 */
public class DeviceIdSettingsPanel implements TreeCard {
	private final Frontend frontend;
	private final DeviceIdSettings deviceIdSettings;
	private WEditableComboBox objectIdField;
	private JButton applyButton;
	private JButton resetButton;
	private JButton addButton;
	private JButton deleteButton;
	private JPanel outerPanel;
	final private DeviceIdPanel deviceIdPanel;
	final private WComponent<Integer> countField;
	final private ByteTablePanel dataPanel;
	final private WTextField dataField;
	/**
	 * Object ID currently chosen in the combo and the ID panel; -1 means the combo text is empty.
	 * Each listener updates it only when the new id differs, so the two controls do not keep
	 * echoing updates back and forth.
	 */
	private int selectedId;
	private final StatusBar statusBar;
	/**
	 * Listeners told of status-bar changes and button-state recomputations, so a container can
	 * refresh its view of this card.
	 */
	private final ValueEventSource statusListeners;

	/**
	 * Create the panel.
	 * 
	 * @param frontend The controlling frontend object.
	 * @param settings The datastore containing the settings.
	 */
	public DeviceIdSettingsPanel(final Frontend frontend, Settings settings) {
		this.frontend = frontend;
		statusListeners = new ValueEventSource();

		deviceIdSettings = settings.getDeviceId();
		// Stays -1 only until the getValuesFromModel call at the end of the constructor sets it to
		// 0.
		selectedId = -1;
		statusBar = new StatusBar(getTag(), frontend.getHelpViewer());
		statusBar.addStatusListener(new ValueListener() {
			
			@Override
			public void valueChanged(ValueEvent event) {
				fireStatusChanged();
			}
		});
		
		outerPanel = new JPanel();
		outerPanel.setLayout(new BorderLayout());
		JLabel title = Gui.createDialogHeading("Device Identification");
		outerPanel.add(title, BorderLayout.NORTH);
		outerPanel.add(statusBar, BorderLayout.SOUTH);
		
		JPanel innerPanel = new JPanel();
		outerPanel.add(innerPanel, BorderLayout.CENTER);
		innerPanel.setLayout(new BorderLayout());
		
		ButtonPanel buttonPanel = new ButtonPanel();
		innerPanel.add(buttonPanel, BorderLayout.SOUTH);
		
		GridBagPanel panel = new GridBagPanel();
		innerPanel.add(panel, BorderLayout.CENTER);

		/* Object ID */
		objectIdField = new WEditableComboBox(statusBar, "Object ID");
		objectIdField.setToolTipText("Hex object ID");
		objectIdField.setMnemonic(KeyEvent.VK_O);
		GridBagConstraints gbc = panel.createConstraints();
		panel.add(objectIdField.getLabel(), gbc);
		gbc.gridx = 1;
		gbc.gridwidth = 2;
		panel.add(objectIdField.getComponent(), gbc);
		// With force set, the text is accepted as typed. Otherwise it must parse as hex in 0..255
		// and is rewritten into DeviceIdPanel's id format. On failure the verifier shows an error
		// and returns null.
		objectIdField.setVerifier(new Verifier() {
			
			@Override
			public String verify(String text, boolean force) {
				if (force) {
					statusBar.clear("DI1");
					return text;
				} else {
					try {
						int value = Integer.parseInt(text, 16);
						// For example, "ff" gives 255 and passes, while "100" gives 256 and is
						// rejected through the same catch as non-hex text.
						if (value < 0 || value > 255) {
							throw new NumberFormatException("Fail!");
						} else {
							/* Normalise the ID text */
							statusBar.clear("DI2");
							return DeviceIdPanel.idToString(value);
						}
					} catch (NumberFormatException ex) {
						statusBar.showError("ID must be hex integer in range 00..ff");
						return null;
					}
				}
			}
		});

		/* Add and Delete buttons */
		ButtonPanel idListButtons = ButtonPanel.createVertical();
		gbc.gridx = 3;
		gbc.gridwidth = 1;
		panel.add(idListButtons, gbc);
		

		/* Device ID field */
		deviceIdPanel = new DeviceIdPanel(null, deviceIdSettings.getDeviceId().clone(), true, true, statusBar, 10);
		deviceIdPanel.setToolTipText("Data to send - as hex bytes");
		gbc = panel.createConstraints();
		gbc.gridwidth = 4;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.weightx = 1;
		panel.add(deviceIdPanel, gbc);
		
		/* Data Text Label */
		JLabel label = new JLabel("Data for Report Slave ID:");
		label.setToolTipText("Data to send in response to Command 17 - Report Slave ID command");

		gbc = panel.createConstraints();
		gbc.gridwidth = 4;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.weightx = 1;
		panel.add(label, gbc);
		
		/* Count field */
		countField = new WIntegerField(statusBar, "Count", 0, 255, 0);
		countField.setToolTipText("Number of data bytes to send");
		countField.setWidthChars(6);
		countField.setMnemonic(KeyEvent.VK_C);
		gbc = panel.createConstraints();
		panel.add(countField.getLabel(), gbc);
		gbc.gridx = 1;
		panel.add(countField.getComponent(), gbc);

		/* Data hex table field */
		dataPanel = new ByteTablePanel(null, 0, true, true, false, statusBar, 5);
		gbc.gridx = 2;
		gbc.gridwidth = 2;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.weightx = 1;
		panel.add(dataPanel, gbc);
		
		/* Data text field */
		dataField = new WTextField(statusBar, "Text");
		dataField.setWidthChars(30);
		dataField.setToolTipText("Data to send - as text");
		dataField.setMnemonic(KeyEvent.VK_T);
		gbc = panel.createConstraints();
		panel.add(dataField.getLabel(), gbc);
		gbc.gridx = 1;
		gbc.gridwidth = 4;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.weightx = 1;
		panel.add(dataField.getComponent(), gbc);
		// The length limit counts UTF-8 bytes, not characters. For example, 128 two-byte
		// characters make 256 bytes and are rejected.
		dataField.setVerifier(new Verifier() {
			@Override
			public String verify(String s, boolean force) {
				try {
					/* Getting UTF-8 bytes cannot normally fail */
					byte [] data = s.getBytes("UTF-8");
					if (data.length > 255) {
						statusBar.showError("Value too long: must be < 256 characters");
						return null;
					} else {
						// An accepted text also refills the hex table and count, so all three
						// views show the same bytes.
						dataPanel.setData(Numeric. fromByteArray(data));
						countField.setValue(data.length);
						if (force) {
							return s;
						} else {
							/* Present the text as decoded from its UTF-8 bytes */
							return new String(data, "UTF-8");
						}
					}
				} catch (UnsupportedEncodingException ex) {
					/* Should never get here. Failure would mean unsupported coding */
					throw new AssertionError("Unreachable");
				} 
			}
			
		});
		
		/* Apply button */
		applyButton = buttonPanel.addButton("Apply", null, new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				// Nothing is written unless every field passes checkValues.
				if (checkValues()) {
					putValuesToModel();
				}
			}
		});
		
		/* Reset button */
		resetButton = buttonPanel.addButton("Reset", null, new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				reset();
			}
		});
		resetButton.setMnemonic(KeyEvent.VK_R);

		/* Help button */
		buttonPanel.addButton(getHelpAction());
		
		/* Add button */
		addButton = idListButtons.addButton("Add", null, new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				// A failed object ID check returns early, so the selected id stays unchanged.
				if (!objectIdField.checkValue()) {
					/* Leave selected id unchanged */
					return;
				}
				// Adds only when the id typed in the combo is not already an object; a negative
				// selection in the panel means no existing match.
				if (deviceIdPanel.getSelectedId() < 0) {
					// Uses selectedId, which the combo listener has already set from the committed
					// text.
					deviceIdPanel.addId(selectedId);
					deviceIdPanel.setSelectedId(selectedId);
					setComboItems();
					enableApplyResetButtons(false);
					enableAddRemoveButtons(false);
				}
			}
		});
		addButton.setMnemonic(KeyEvent.VK_A);
		addButton.setToolTipText("Add object definition");
		
		/* Delete button */
		deleteButton = idListButtons.addButton("Delete", null, new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				if (!objectIdField.checkValue()) {
					/* Leave selected id unchanged */
					return;
				}
				// Deletes only when the panel has an object selected.
				int existingId = deviceIdPanel.getSelectedId();
				if (existingId >= 0) {
					deviceIdPanel.removeId(existingId);
					setComboItems();
					enableApplyResetButtons(false);
					enableAddRemoveButtons(false);
				}
			}
		});
		deleteButton.setMnemonic(KeyEvent.VK_D);
		deleteButton.setToolTipText("Delete object definition");
		
		
		/* Listen for changes in the backend state */
		frontend.addBackendStateListener(new BackendState.Listener() {

			@Override
			public void stateChanged(BackendState backendState) {
				// The same three backend conditions are checked again inside both enable helpers,
				// so button states stay consistent with the fields.
				boolean enable = 
						backendState.isSlave  &&
						!backendState.isMaster && 
						backendState.isStopped;
				objectIdField.setEnabled(enable);
				deviceIdPanel.setEnabled(enable);
				countField.setEnabled(enable);
				dataPanel.setEnabled(enable);
				dataField.setEnabled(enable);
				enableApplyResetButtons(false);
				enableAddRemoveButtons(false);
			}
		});

		/* Object ID field */
		objectIdField.addValueListener(new ValueListener() {
			@Override
			public void valueChanged(ValueEvent event) {
				// This branch runs on a committed value. An empty combo maps to -1, meaning no
				// selection; any other text is read as hex.
				if (!event.isChanging()) {
					String text = objectIdField.getValue();
					int newId = text.equals("") ? -1 : Integer.parseInt(text.trim(), 16);
					if (newId != selectedId) {
						selectedId = newId;
						deviceIdPanel.setSelectedId(newId);
					}
				} else {
					statusBar.clear("DI3");
				}
				enableApplyResetButtons(false);
				// While the user is typing, both Add and Delete are enabled; once the value is
				// committed, they follow the selection.
				enableAddRemoveButtons(event.isChanging());
			}
		});

		/* Id panel */
		deviceIdPanel.addValueListener(new ValueListener() {
			@Override
			public void valueChanged(ValueEvent event) {
				if (event.isChanging()) {
					statusBar.clear("DI4");
				}
				enableApplyResetButtons(event.isChanging());
				enableAddRemoveButtons(false);
				int id = deviceIdPanel.getSelectedId();
				// Mirrors the panel's selection into the combo. A negative id leaves the combo as
				// it is.
				if (id >= 0 && id != selectedId) {
					selectedId = id;
					objectIdField.setValue(DeviceIdPanel.idToString(id));
				}
			}
		});
		
		/* Count field */
		countField.addValueListener(new ValueListener() {
			@Override
			public void valueChanged(ValueEvent event) {
				if (!event.isChanging()) {
					// A new count resizes the hex table, and the text is then rebuilt from the
					// resized data.
					dataPanel.setSize(countField.getValue());
					updateDataField(dataPanel.getData());
					enableApplyResetButtons(false);
				}
			}
		});

		/* Data hex field */
		dataPanel.addValueListener(new ValueListener() {
			@Override
			public void valueChanged(ValueEvent event) {
				// Edits in the hex table set the count to the table length and rebuild the text
				// from the bytes.
				Numeric.Value[] values = dataPanel.getData();
				countField.setValue(values.length);
				updateDataField(values);
				enableApplyResetButtons(event.isChanging());
			} 
		});
		
		/* Data text field */
		dataField.addValueListener(new ValueListener() {
			@Override
			public void valueChanged(ValueEvent event) {
				try {
					/* Getting UTF-8 bytes cannot normally fail */
					byte [] data =dataField.getValue().getBytes("UTF-8");
					Numeric.Value[] values = Numeric.fromByteArray(data);
					dataPanel.setData(values);
					countField.setValue(values.length);
					enableApplyResetButtons(event.isChanging());
				} catch (UnsupportedEncodingException ex) {
					/* Should never get here. Failure would mean unsupported coding */
					throw new AssertionError("Unreachable");
				}
			} 
		});

		/* Device ID settings */
		deviceIdSettings.addValueListener(new ValueListener() {
			@Override
			public void valueChanged(ValueEvent event) {
				// Any model change reloads all fields, discarding edits that have not been
				// applied.
				getValuesFromModel();
			} 
		});
		
		/* Initialise the data values */
		getValuesFromModel();
	}

	/**
	 * Set the ID combo item values from the device ID.
	 */
	private void setComboItems() {
		List<String> items = new ArrayList<String>();
		// Lists every object id in the edited copy, not in the model, so objects added or deleted
		// here appear before Apply.
		for (int id : deviceIdPanel.getDeviceId().getIds()) {
			items.add(DeviceIdPanel.idToString(id));
		}
		objectIdField.setItems(items);
		// The item list is replaced first, and then the current selection is shown again.
		objectIdField.setValue(DeviceIdPanel.idToString(selectedId));
	}
	
	/**
	 * Enable/disable the Add and Delete buttons
	 * 
	 * @param changing True if the user is making changes
	 */
	private void enableAddRemoveButtons(boolean changing) {
		// Add is enabled when no object is selected and Delete when one is. For example, with
		// object 3 selected and no edit in progress, Add is off and Delete is on.
		boolean enable = 
				frontend.isSlave() &&
				!frontend.isMaster() && 
				frontend.isStopped();
		int id = deviceIdPanel.getSelectedId();
		addButton.setEnabled(enable && (changing || id < 0));
		deleteButton.setEnabled(enable && (changing || id >= 0));
	}
	
	/**
	 * Enable/disable the Apply and Reset buttons
	 * 
	 * @param changing True if the value has changed but not been applied
	 */
	private void enableApplyResetButtons(boolean changing) {
		// When changing is false, the buttons are enabled only if hasUnappliedChanges finds a
		// difference from the model.
		boolean enable = 
				frontend.isSlave() &&
				!frontend.isMaster() && 
				frontend.isStopped() &&
				(changing || hasUnappliedChanges());
		Gui.setEnabled(applyButton, enable);
		Gui.setEnabled(resetButton, enable);
		// Fired here because a recomputation can change the card's unapplied-changes state.
		fireStatusChanged();
	}
	
	@Override
	public JPanel getPanel(){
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
		return frontend.getHelpAction("settings#device_id_settings");
	}
	
	@Override
	public String getToolTipText() {
		return null;
	}
	
	@Override
	public JButton getDefaultButton() {
		return applyButton;
	}
	
	@Override
	public void selected() {
	}
	
	@Override
	public void reset() {
		// Discards local edits by reloading from the model.
		getValuesFromModel();
	}
	
	@Override
	public boolean hasUnappliedChanges() {
		// Compares the object set, the count, the hex bytes and the text against the model's data.
		// All four checks run even after one has found a change.
		boolean changed = false;
		DeviceId deviceId = deviceIdSettings.getDeviceId();
		if (deviceIdPanel.haveValuesChanged(deviceId)) {
			changed = true;
		}
		Numeric.Value[] data = deviceIdSettings.getCmd17Data();
		if (countField.hasValueChanged(data.length)) {
			changed = true;
		}
		if (dataPanel.haveValuesChanged(data)) {
			changed = true;
		}
		try {
			/* Getting UTF-8 bytes cannot normally fail */
			byte [] dataBytes = Numeric.toByteArray(data);
			if (dataField.hasValueChanged(new String(dataBytes, "UTF-8"))) {
				changed = true;
			}
		} catch (UnsupportedEncodingException ex) {
			/* Should never get here. Failure would mean unsupported coding */
			throw new AssertionError("Unreachable");
		}
		
		return changed;
	}
	
	@Override
	public boolean hasError() {
		return statusBar.hasError();
	}

	/**
	 * Check the current field values.
	 * 
	 * @return <code>true</code> if the values are OK, <code>false</code> otherwise.
	 */
	public boolean checkValues() {
		// Checks stop at the first failure. stopEditing commits any hex cell still being edited
		// before the object definitions are checked.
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
	 * Update the data text field to reflect the new data values.
	 * 
	 * @param data The data values.
	 */
	private void updateDataField(Numeric.Value[] data) {
		try {
			/* Getting UTF-8 bytes cannot normally fail */
			dataField.setValue(new String(Numeric.toByteArray(data), "UTF-8"));
		} catch (UnsupportedEncodingException ex) {
			/* Should never get here. Failure would mean unsupported coding */
			throw new AssertionError("Unreachable");
		} 	
	}
	
	/**
	 * Get the data values from the model.
	 */
	public void getValuesFromModel() {
		// Must run on the Swing event dispatch thread, because it sets many components directly.
		Event.checkIsEventDispatchThread();
		
		statusBar.clear("DI5");
		deviceIdPanel.setDeviceId(deviceIdSettings.getDeviceId().clone());

		Numeric.Value[] data = deviceIdSettings.getCmd17Data();
		countField.setValue(data.length);
		dataPanel.setData(data);
		updateDataField(data);

		/* Set the object ID combo to include all objects, 
		 * and set the object ID to point at start object */
		selectedId = 0;
		setComboItems();
		deviceIdPanel.setSelectedId(selectedId);
		// Passing false makes the buttons reflect only real differences from the model, which just
		// after loading means none.
		enableApplyResetButtons(false);
		enableAddRemoveButtons(false);
	}
	
	/** 
	 * Put the field values to the model.
	 */
	public void putValuesToModel() {
		// setDeviceId notifies the model's listeners only when the objects differ. In that case
		// this panel reloads through getValuesFromModel, and the selection returns to object 0.
		deviceIdSettings.setDeviceId(deviceIdPanel.getDeviceId().clone());
		// setCmd17Data sends no event, so a change to the data alone does not reload the fields.
		deviceIdSettings.setCmd17Data(dataPanel.getData());
		enableApplyResetButtons(false);
	}
	
	private void fireStatusChanged() {
		// Passes this panel as the event source to each registered status listener.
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
