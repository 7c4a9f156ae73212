/*
 * Builds the Swing card that edits the address map held by AddressSettings. It has base/size
 * integer fields for the four Modbus ranges, two register fields for slave mode, and
 * byte-swap/bit-reverse check boxes. Every edit goes through one shared listener that refreshes
 * the status bar and turns Apply/Reset on only while the controls differ from the stored map.
 * Apply checks each field, builds a new AddressMap, has Registers check it, and only then stores
 * it in AddressSettings, whose change event reloads the controls through getValuesFromModel. A
 * backend-state listener greys out the inputs unless the backend is stopped, and status changes
 * are passed on to listeners added through addStatusListener.
 */
package uk.co.norrotec.modbusgui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.UIDefaults;
import javax.swing.UIManager;

import uk.co.norrotec.event.ValueEvent;
import uk.co.norrotec.event.ValueEventSource;
import uk.co.norrotec.event.ValueListener;
import uk.co.norrotec.gui.ButtonPanel;
import uk.co.norrotec.gui.GridBagPanel;
import uk.co.norrotec.gui.Gui;
import uk.co.norrotec.gui.StatusBar;
import uk.co.norrotec.gui.TreeCard;
import uk.co.norrotec.gui.WCheckBox;
import uk.co.norrotec.gui.WComponent;
import uk.co.norrotec.gui.WIntegerField;
import uk.co.norrotec.modbus.AddressMap;
import uk.co.norrotec.util.ValueException;

/**
 * GUI that displays/alters address mapping settings.
 */
public class AddressSettingsPanel implements TreeCard {
	/**
	 * Bounds for the base and size fields; they match the bounds AddressSettings applies when
	 * loading the save file, so a value accepted here also loads back.
	 */
	private static final int MIN_BASE = 0;
	private static final int MAX_BASE = Integer.MAX_VALUE;
	private static final int MIN_SIZE = 0;
	/**
	 * A size range of 0..65536 allows a range to be empty or to cover every address of a 16-bit
	 * address space.
	 */
	private static final int MAX_SIZE = 65536;

	private final Registers registers;
	private final Frontend frontend;
	private final AddressSettings addressSettings;
	/**
	 * Receives this panel as the event source whenever its button state or status-bar state may
	 * have changed, so the hosting container can re-query hasError or hasUnappliedChanges.
	 */
	private final ValueEventSource statusListeners;

	private final WComponent<Boolean> byteSwapCheckBox;
	private final WComponent<Boolean> bitReverseCheckBox;

	private final JButton applyButton;
	private final JButton resetButton;
	private final WComponent<Integer> coilBaseField;
	private final WComponent<Integer> coilSizeField;
	private final WComponent<Integer> discreteBaseField;
	private final WComponent<Integer> discreteSizeField;
	private final WComponent<Integer> holdingBaseField;
	private final WComponent<Integer> holdingSizeField;
	private final WComponent<Integer> inputBaseField;
	private final WComponent<Integer> inputSizeField;
	private final WComponent<Integer> exceptionStatusField;
	private final WComponent<Integer> diagnosticField;

	private final JLabel baseLabel;
	private final JLabel sizeLabel;
	private final JLabel holdingLabel;
	private final JLabel inputLabel;
	private final JLabel coilLabel;
	private final JLabel discreteLabel;

	private final JPanel outerPanel;
	private final StatusBar statusBar;

	public AddressSettingsPanel(Frontend frontend,
			AddressSettings addressSettings, Registers registers) {
		this.frontend = frontend;
		this.addressSettings = addressSettings;
		this.registers = registers;

		statusListeners = new ValueEventSource();

		statusBar = new StatusBar("addrmap", frontend.getHelpViewer());
		// Passes status-bar changes (such as an error appearing or clearing) on to this card's own
		// status listeners.
		statusBar.addStatusListener(new ValueListener() {
			public void valueChanged(ValueEvent event) {
				fireStatusChanged();
			}
		});

		outerPanel = new JPanel();
		outerPanel.setLayout(new BorderLayout());
		JLabel heading = Gui.createDialogHeading("Address Mapping");
		outerPanel.add(heading, BorderLayout.NORTH);
		outerPanel.add(statusBar, BorderLayout.SOUTH);

		JPanel innerPanel = new JPanel();
		outerPanel.add(innerPanel, BorderLayout.CENTER);
		innerPanel.setLayout(new BorderLayout());

		ButtonPanel buttonPanel = new ButtonPanel();
		innerPanel.add(buttonPanel, BorderLayout.SOUTH);

		// One listener shared by all twelve controls: any edit clears the status message left by
		// an earlier action and recomputes whether Apply/Reset should be active.
		ValueListener fieldListener = new ValueListener() {
			public void valueChanged(ValueEvent event) {
				statusBar.clear("ad3");
				setButtonsEnabled(hasUnappliedChanges());
			}
		};

		// Starting values come from a clone of the stored map; getValuesFromModel at the end of
		// the constructor loads them again and sets the buttons.
		AddressMap addressMap = addressSettings.getAddressMap();
		coilBaseField = buildBaseField(statusBar, addressMap.getCoilMap().getBase(), "Coil", fieldListener);
		coilSizeField = buildSizeField(statusBar, addressMap.getCoilMap().getSize(), "Coil", fieldListener);
		discreteBaseField = buildBaseField(statusBar, addressMap.getDiscreteInputMap().getBase(), "Discrete Input", fieldListener);
		discreteSizeField = buildSizeField(statusBar, addressMap.getDiscreteInputMap().getSize(), "Discrete Input", fieldListener);
		holdingBaseField = buildBaseField(statusBar, addressMap.getHoldingRegisterMap().getBase(), "Holding Register", fieldListener);
		holdingSizeField = buildSizeField(statusBar, addressMap.getHoldingRegisterMap().getSize(), "Holding Register", fieldListener);
		inputBaseField = buildBaseField(statusBar, addressMap.getInputRegisterMap().getBase(), "Input Register", fieldListener);
		inputSizeField = buildSizeField(statusBar, addressMap.getInputRegisterMap().getSize(), "Input Register", fieldListener);

		coilLabel = new JLabel("Coil:");
		coilLabel.setDisplayedMnemonic(KeyEvent.VK_C);
		// The mnemonic moves focus to the range's base field, so Alt+C lands in the coil base
		// address.
		coilLabel.setLabelFor(coilBaseField.getComponent());

		discreteLabel = new JLabel("Discrete Input:");
		discreteLabel.setDisplayedMnemonic(KeyEvent.VK_D);
		discreteLabel.setLabelFor(discreteBaseField.getComponent());

		holdingLabel = new JLabel("Holding Register:");
		holdingLabel.setDisplayedMnemonic(KeyEvent.VK_O);
		holdingLabel.setLabelFor(holdingBaseField.getComponent());

		inputLabel = new JLabel("Input Register:");
		inputLabel.setDisplayedMnemonic(KeyEvent.VK_I);
		inputLabel.setLabelFor(inputBaseField.getComponent());

		baseLabel = new JLabel("<html>Base<br>Address");
		baseLabel.setToolTipText("Base address of range");
		sizeLabel = new JLabel("<html>Number of<br>Addresses");
		sizeLabel.setToolTipText("Number of addresses in range");

		// Byte swap starts ticked and bit reverse starts unticked, but both are overwritten from
		// the model before the panel is shown.
		byteSwapCheckBox = new WCheckBox(
			"Swap Bytes for Coils/Discrete Inputs", true);
		byteSwapCheckBox.setToolTipText("<html>Whether to swap bytes within " +
				"each 16-bit word<br>for Coils/Discrete Inputs");
		byteSwapCheckBox.setMnemonic(KeyEvent.VK_S);
		byteSwapCheckBox.addValueListener(fieldListener);

		bitReverseCheckBox = new WCheckBox(
			"Reverse Bits for Coils/Discrete Inputs", false);
		bitReverseCheckBox.setToolTipText("<html>Whether to reverse bits " +
				"within each byte<br>for Coils/Discrete Inputs");
		bitReverseCheckBox.setMnemonic(KeyEvent.VK_R);
		bitReverseCheckBox.addValueListener(fieldListener);

		// Its range starts at -1, not 0, the same range the save-file loader accepts for this
		// register.
		exceptionStatusField = new WIntegerField(statusBar,
				"Exception Status Register", -1, Integer.MAX_VALUE, 0);
		exceptionStatusField.setWidthChars(8);
		exceptionStatusField.setAlignment(SwingConstants.RIGHT);
		exceptionStatusField
		.setToolTipText("Model address of exception status register");
		exceptionStatusField.setMnemonic(KeyEvent.VK_E);
		exceptionStatusField.addValueListener(fieldListener);

		diagnosticField = new WIntegerField(statusBar,
				"Diagnostic Register", -1, Integer.MAX_VALUE, 0);
		diagnosticField.setWidthChars(8);
		diagnosticField.setAlignment(SwingConstants.RIGHT);
		diagnosticField.setToolTipText("Model address of diagnostic register");
		diagnosticField.setMnemonic(KeyEvent.VK_G);
		diagnosticField.addValueListener(fieldListener);

		// layout main panel

		GridBagPanel panel = new GridBagPanel();
		innerPanel.add(panel, BorderLayout.CENTER);
		GridBagConstraints gbc;

		// Header row: the base and size captions sit in grid columns 1 and 2, above the two field
		// columns of each range row below.
		gbc = panel.createConstraints();
		gbc.gridx = 1;
		panel.add(baseLabel, gbc);
		gbc.gridx = 2;
		panel.add(sizeLabel, gbc);

		gbc = panel.createConstraints();
		panel.add(holdingLabel, gbc);
		gbc.gridx = 1;
		panel.add(holdingBaseField.getComponent(), gbc);
		gbc.gridx = 2;
		panel.add(holdingSizeField.getComponent(), gbc);

		gbc = panel.createConstraints();
		panel.add(inputLabel, gbc);
		gbc.gridx = 1;
		panel.add(inputBaseField.getComponent(), gbc);
		gbc.gridx = 2;
		panel.add(inputSizeField.getComponent(), gbc);

		gbc = panel.createConstraints();
		panel.add(coilLabel, gbc);
		gbc.gridx = 1;
		panel.add(coilBaseField.getComponent(), gbc);
		gbc.gridx = 2;
		panel.add(coilSizeField.getComponent(), gbc);

		gbc = panel.createConstraints();
		panel.add(discreteLabel, gbc);
		gbc.gridx = 1;
		panel.add(discreteBaseField.getComponent(), gbc);
		gbc.gridx = 2;
		panel.add(discreteSizeField.getComponent(), gbc);

		// The two register fields are laid out only when the product has a slave mode. Otherwise
		// they stay hidden but are still checked, compared and copied into the applied map with
		// their model values.
		if (frontend.getProduct().hasSlaveMode()) {
			panel.addComponent(exceptionStatusField);
			panel.addComponent(diagnosticField);
		}

		gbc = panel.createConstraints();
		// A grid width of 3 makes the check box span the label, base and size columns.
		gbc.gridwidth = 3;
		panel.add(byteSwapCheckBox.getComponent(), gbc);

		gbc = panel.createConstraints();
		gbc.gridwidth = 3;
		panel.add(bitReverseCheckBox.getComponent(), gbc);

		// add buttons and listeners

		applyButton = buttonPanel.addButton("Apply", null, new ActionListener()
		{
			public void actionPerformed(ActionEvent event) {
				// Steps run in this order: field checks stop at the first invalid entry; Registers
				// may reject the assembled map with a ValueException; the map is stored only after
				// both pass. A rejected map leaves the edits and the enabled buttons in place and
				// shows the error.
				if (!checkValues())
				return;
				try {
					AddressMap map = buildAddressMap();
					registers.checkAddressMap(map);
					// Storing fires AddressSettings' listener when the map differs, which reloads
					// the fields from the stored copy.
					addressSettings.setAddressMap(map);
					statusBar.clear("ad4");
					// Buttons are disabled here too, which covers a map equal to the stored one,
					// where no change event fires.
					setButtonsEnabled(false);
				} catch (ValueException e) {
					statusBar.showException(e);
				}
			}
		});

		resetButton = buttonPanel.addButton("Reset", null,
		new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				reset();
			}
		});
		resetButton.setMnemonic(KeyEvent.VK_T);
		buttonPanel.addButton(getHelpAction());

		// Editing is allowed only while the backend is stopped. The two slave register fields also
		// need slave mode without master mode, and Apply/Reset need unapplied changes as well.
		frontend.addBackendStateListener(new BackendState.Listener() {
			public void stateChanged(BackendState state) {
				// The two HTML header labels are dimmed by changing their foreground colour
				// through setLabelEnabled, while the other labels use setEnabled.
				setLabelEnabled(baseLabel, state.isStopped);
				setLabelEnabled(sizeLabel, state.isStopped);
				holdingLabel.setEnabled(state.isStopped);
				inputLabel.setEnabled(state.isStopped);
				coilLabel.setEnabled(state.isStopped);
				discreteLabel.setEnabled(state.isStopped);
				coilBaseField.setEnabled(state.isStopped);
				coilSizeField.setEnabled(state.isStopped);
				discreteBaseField.setEnabled(state.isStopped);
				discreteSizeField.setEnabled(state.isStopped);
				holdingBaseField.setEnabled(state.isStopped);
				holdingSizeField.setEnabled(state.isStopped);
				inputBaseField.setEnabled(state.isStopped);
				inputSizeField.setEnabled(state.isStopped);
				byteSwapCheckBox.setEnabled(state.isStopped);
				bitReverseCheckBox.setEnabled(state.isStopped);
				exceptionStatusField.setEnabled(state.isStopped
						&& state.isSlave && !state.isMaster);
				diagnosticField.setEnabled(state.isStopped
						&& state.isSlave && !state.isMaster);
				setButtonsEnabled(state.isStopped && hasUnappliedChanges());
			}
		});

		// Any change to the stored map, from Apply or from loading a save file, overwrites the
		// controls and drops unapplied edits.
		addressSettings.addValueListener(new ValueListener() {
			public void valueChanged(ValueEvent event) {
				getValuesFromModel();
			}
		});
		// Changes in Registers clear the status-bar message tied to this key.
		registers.addValueListener(statusBar.getClearListener("ad1"));

		getValuesFromModel();
	}

	/**
	 * Builds a base-address field that accepts 0..Integer.MAX_VALUE and is wired to the shared
	 * edit listener. It passes null where the slave register fields pass a display name.
	 */
	private WComponent<Integer> buildBaseField(StatusBar statusBar, int val,
		String rangeName, ValueListener listener) {
		WComponent<Integer> baseField = new WIntegerField(
			statusBar, null, MIN_BASE, MAX_BASE, val);
		baseField.setWidthChars(8);
		baseField.setAlignment(SwingConstants.RIGHT);
		baseField.setToolTipText("Base address of " + rangeName
		+ " address range");
		baseField.addValueListener(listener);
		return baseField;
	}

	/**
	 * Same as buildBaseField, but the accepted range is 0..65536 addresses.
	 */
	private WComponent<Integer> buildSizeField(StatusBar statusBar, int val,
		String rangeName, ValueListener listener) {
		WComponent<Integer> sizeField = new WIntegerField(
			statusBar, null, MIN_SIZE, MAX_SIZE, val);
		sizeField.setWidthChars(8);
		sizeField.setAlignment(SwingConstants.RIGHT);
		sizeField.setToolTipText("Number of addresses in " + rangeName
		+ " address range");
		sizeField.addValueListener(listener);
		return sizeField;
	}

	/**
	 * Sets the label's foreground to the current look-and-feel colour for normal or disabled
	 * labels, read from UIManager defaults at call time.
	 */
	private void setLabelEnabled(JLabel label, boolean enabled) {
		UIDefaults uiDefaults = UIManager.getDefaults();
		label.setForeground((Color) uiDefaults
				.get(enabled ? "Label.foreground"
				: "Label.disabledForeground"));
	}

	// --- TreeCard ---

	public JPanel getPanel() {
		return outerPanel;
	}

	public String getTag() {
		return "address_mapping";
	}

	public String getName() {
		return "Address Mapping";
	}

	public Action getHelpAction() {
		return frontend.getHelpAction("settings#address_mapping");
	}

	public JButton getDefaultButton() {
		return applyButton;
	}

	public String getToolTipText() {
		return null;
	}

	public void selected() {
	}

	/**
	 * Discards edits by copying the stored map back into every control, which also disables
	 * Apply/Reset.
	 */
	public void reset() {
		getValuesFromModel();
	}

	/**
	 * Compares each of the twelve controls against a fresh copy of the stored map. It runs every
	 * check instead of returning early and returns true if any control differs. For example,
	 * changing only the coil size from 100 to 200 makes just coilSizeField report a change, and
	 * the result is true.
	 */
	public boolean hasUnappliedChanges() {
		boolean changed = false;
		AddressMap addressMap = addressSettings.getAddressMap();
		if (byteSwapCheckBox.hasValueChanged(addressMap.getByteSwap())) {
			changed = true;
		}
		if (bitReverseCheckBox.hasValueChanged(addressMap.getBitReverse())) {
			changed = true;
		}
		if (exceptionStatusField.hasValueChanged(addressMap
				.getExceptionStatusRegister())) {
			changed = true;
		}
		if (diagnosticField.hasValueChanged(addressMap
				.getDiagnosticRegister())) {
			changed = true;
		}
		if (coilBaseField.hasValueChanged(addressMap.getCoilMap().getBase())) {
			changed = true;
		}
		if (coilSizeField.hasValueChanged(addressMap.getCoilMap().getSize())) {
			changed = true;
		}
		if (discreteBaseField.hasValueChanged(addressMap
				.getDiscreteInputMap().getBase())) {
			changed = true;
		}
		if (discreteSizeField.hasValueChanged(addressMap
				.getDiscreteInputMap().getSize())) {
			changed = true;
		}
		if (holdingBaseField.hasValueChanged(addressMap
				.getHoldingRegisterMap().getBase())) {
			changed = true;
		}
		if (holdingSizeField.hasValueChanged(addressMap
				.getHoldingRegisterMap().getSize())) {
			changed = true;
		}
		if (inputBaseField.hasValueChanged(addressMap
				.getInputRegisterMap().getBase())) {
			changed = true;
		}
		if (inputSizeField.hasValueChanged(addressMap
				.getInputRegisterMap().getSize())) {
			changed = true;
		}
		return changed;
	}

	/**
	 * Delegates to the status bar, so any error it shows, whether from a field check or a rejected
	 * Apply, counts.
	 */
	public boolean hasError() {
		return statusBar.hasError();
	}

	// --- private ---

	private boolean checkValues() {
		// The && chain stops at the first failing check, so only the earliest invalid control in
		// this order reports its problem.
		return coilBaseField.checkValue()
		&& coilSizeField.checkValue()
		&& discreteBaseField.checkValue()
		&& discreteSizeField.checkValue()
		&& holdingBaseField.checkValue()
		&& holdingSizeField.checkValue()
		&& inputBaseField.checkValue()
		&& inputSizeField.checkValue()
		&& exceptionStatusField.checkValue()
		&& diagnosticField.checkValue()
		&& byteSwapCheckBox.checkValue()
		&& bitReverseCheckBox.checkValue();
	}

	/**
	 * Apply and Reset are always switched together, and status listeners are told afterwards so
	 * they can read the new state.
	 */
	private void setButtonsEnabled(boolean enabled) {
		Gui.setEnabled(applyButton, enabled);
		Gui.setEnabled(resetButton, enabled);
		fireStatusChanged();
	}

	/**
	 * Clears this key's status message, then copies every value from one snapshot of the stored
	 * map into the controls.
	 */
	private void getValuesFromModel() {
		statusBar.clear("ad2");
		AddressMap addressMap = addressSettings.getAddressMap();
		coilBaseField.setValue(addressMap.getCoilMap().getBase());
		coilSizeField.setValue(addressMap.getCoilMap().getSize());
		discreteBaseField.setValue(addressMap.getDiscreteInputMap().getBase());
		discreteSizeField.setValue(addressMap.getDiscreteInputMap().getSize());
		holdingBaseField.setValue(addressMap.getHoldingRegisterMap().getBase());
		holdingSizeField.setValue(addressMap.getHoldingRegisterMap().getSize());
		inputBaseField.setValue(addressMap.getInputRegisterMap().getBase());
		inputSizeField.setValue(addressMap.getInputRegisterMap().getSize());
		byteSwapCheckBox.setValue(addressMap.getByteSwap());
		bitReverseCheckBox.setValue(addressMap.getBitReverse());
		exceptionStatusField.setValue(addressMap.getExceptionStatusRegister());
		diagnosticField.setValue(addressMap.getDiagnosticRegister());
		// The controls now equal the model, so nothing is left to apply or reset.
		setButtonsEnabled(false);
	}

	/**
	 * Builds a new map from the control values; it is meant to run after checkValues has accepted
	 * every field. Sizes are unboxed with intValue, while bases and the register values are passed
	 * as Integer objects.
	 */
	private AddressMap buildAddressMap() {
		AddressMap addressMap = new AddressMap();
		addressMap.getCoilMap().setBase(coilBaseField.getValue());
		addressMap.getCoilMap().setSize(coilSizeField.getValue().intValue());
		addressMap.getDiscreteInputMap().setBase(discreteBaseField.getValue());
		addressMap.getDiscreteInputMap().setSize(discreteSizeField.getValue().intValue());
		addressMap.getHoldingRegisterMap().setBase(holdingBaseField.getValue());
		addressMap.getHoldingRegisterMap().setSize(holdingSizeField.getValue().intValue());
		addressMap.getInputRegisterMap().setBase(inputBaseField.getValue());
		addressMap.getInputRegisterMap().setSize(inputSizeField.getValue().intValue());
		addressMap.setExceptionStatusRegister(exceptionStatusField.getValue());
		addressMap.setDiagnosticRegister(diagnosticField.getValue());
		addressMap.setByteSwap(byteSwapCheckBox.getValue());
		addressMap.setBitReverse(bitReverseCheckBox.getValue());
		return addressMap;
	}

	private void fireStatusChanged() {
		// The event source is this panel, not the status bar or a field.
		statusListeners.fireValueChanged(this);
	}

	public void addStatusListener(ValueListener listener) {
		statusListeners.addListener(listener);
	}

	public void removeStatusListener(ValueListener listener) {
		statusListeners.removeListener(listener);
	}
}
