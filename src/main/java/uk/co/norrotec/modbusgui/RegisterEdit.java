/*
 * A Swing card that edits one register from a RegisterSet. It follows the set's selected-register
 * variable, copies that register's properties into its input fields, and writes them back when
 * Apply passes validation. Ten of the input components share one change listener, which compares
 * field contents with the register to decide whether Apply and Reset are enabled. A separate model
 * listener, attached only to the register being edited, reloads the fields when that register
 * changes. setEnabled recomputes which controls are usable from the selection, type signedness,
 * radix and backend state, and the constructor must run on the event dispatch thread.
 */
package uk.co.norrotec.modbusgui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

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
import uk.co.norrotec.gui.WCheckBox;
import uk.co.norrotec.gui.WComponent;
import uk.co.norrotec.gui.WDoubleField;
import uk.co.norrotec.gui.WNumericField;
import uk.co.norrotec.gui.WSelector;
import uk.co.norrotec.gui.WTextField;
import uk.co.norrotec.util.Numeric;
import uk.co.norrotec.util.ValueException;
import uk.co.norrotec.util.Variable;

/**
 * Implements the TreeCard contract, so a container can show the panel, ask for unapplied changes
 * or errors, and listen for status changes.
 */
public class RegisterEdit
implements TreeCard {
	private final Frontend frontend;
	private final RegisterSet registers;
	/**
	 * Decides between file-register and plain-register mode: it controls whether the file selector
	 * is shown, the label of the register selector, the tag, title and help topic, and the first
	 * flag passed to TypeSelector.create.
	 */
	private final boolean isFile;

	private final WSelector<Integer> fileSelector;

	private final WSelector<Register> registerSelector;

	private final WComponent<String> nameField;

	private final WComponent<String> unitField;

	private final WComponent<Double> offsetField;

	private final WComponent<Double> scaleField;

	private final WNumericField minField, maxField;

	private final WNumericField valueField;

	private final TypeSelector typeSelector;

	private final RadixSelector radixSelector;

	private final WComponent<Boolean> writableCheckBox;

	private final JButton applyButton;

	private final JButton resetButton;

	private final JPanel outerPanel;

	private final StatusBar statusBar;

	private final MirrorField mirror;

	/**
	 * Registered only on the register currently being edited, so edits made to that register
	 * elsewhere are reflected here.
	 */
	private final ValueListener modelListener;

	/**
	 * selectedRegister is the set's shared selection variable, while register is the one that
	 * currently holds modelListener; it is null until a selection arrives.
	 */
	private final Variable<Register> selectedRegister;
	private Register register;

	/**
	 * Notified whenever the status bar changes or the button enablement is recomputed, so a
	 * container can refresh its own view of this card.
	 */
	private final ValueEventSource statusListeners;

	public RegisterEdit(Frontend f, RegisterSet regs, boolean useFile) {
		// Creating the components and listeners off the event dispatch thread is rejected by this
		// check.
		Event.checkIsEventDispatchThread();
		frontend = f;
		registers = regs;
		isFile = useFile;
		statusListeners = new ValueEventSource();
		statusBar = new StatusBar("regedit", f.getHelpViewer());
		// Status bar messages are forwarded as status changes of the card itself.
		statusBar.addStatusListener(new ValueListener() {
			@Override
			public void valueChanged(ValueEvent e) {
				fireStatusChanged();
			}
		});
		mirror = new MirrorField();

		outerPanel = new JPanel();
		outerPanel.setLayout(new BorderLayout());
		JLabel heading = Gui.createDialogHeading("Edit Register");
		outerPanel.add(heading, BorderLayout.NORTH);

		JPanel panel = new JPanel();
		outerPanel.add(panel, BorderLayout.CENTER);
		panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
		
		ButtonPanel buttons = new ButtonPanel();
		selectedRegister = regs.getSelectedRegister();
		register = null;

		GridBagPanel gridBag = new GridBagPanel();
		panel.add(gridBag);
		panel.add(Box.createVerticalGlue());
		panel.add(buttons);
		panel.add(mirror.getComponent());
		panel.add(statusBar);

		fileSelector =
			new WSelector<Integer>("File", regs.getSelectedFile());
		fileSelector.setToolTipText("Select file number");
		fileSelector.setWidthChars(10);
		// Both selectors start disabled; setEnabled later enables each one only when its selection
		// variable has a non-zero size.
		fileSelector.setEnabled(false);
		if (isFile)
			gridBag.addComponent(fileSelector);

		registerSelector =
			new WSelector<Register>(isFile ? "Register" : "Address",
									regs.getSelectedRegister());
		registerSelector.setToolTipText("Address of register");
		registerSelector.setWidthChars(10);
		registerSelector.setEnabled(false);
		gridBag.addComponent(registerSelector);

		nameField = new WTextField(statusBar, "Name");
		nameField.setToolTipText("Optional name for register");
		nameField.setMnemonic(KeyEvent.VK_N);
		nameField.setEnabled(false);
		nameField.setWidthChars(20);
		nameField.setMirror(mirror);
		gridBag.addComponent(nameField);

		unitField = new WTextField(statusBar, "Unit");
		unitField.setToolTipText("Optional unit for value");
		unitField.setEnabled(false);
		unitField.setMnemonic(KeyEvent.VK_U);
		unitField.setWidthChars(10);
		unitField.setMirror(mirror);
		gridBag.addComponent(unitField);

		typeSelector = TypeSelector.create(isFile == false, true);
		typeSelector.setEnabled(false);
		gridBag.addComponent(typeSelector);
		// A new type is pushed into the value, minimum and maximum fields, so they parse and show
		// numbers in that type, and then enablement is recomputed because signedness restricts the
		// radix.
		typeSelector.addValueListener(new ValueListener() {
			@Override
			public void valueChanged(ValueEvent e) {
				statusBar.clear("re4");
				Numeric.Type t = typeSelector.getValue();
				valueField.setType(t);
				minField.setType(t);
				maxField.setType(t);
				setEnabled();
			}
		});

		radixSelector = new RadixSelector(true);
		radixSelector.setEnabled(false);
		gridBag.addComponent(radixSelector);
		// The radix is applied to all three numeric fields together, and setEnabled may then reset
		// offset and scale.
		radixSelector.addValueListener(new ValueListener() {
			@Override
			public void valueChanged(ValueEvent e) {
				setRadix(radixSelector.getRadix());
				setEnabled();
			}
		});

		offsetField = new WDoubleField(statusBar, "Offset");
		offsetField.setToolTipText("Offset to be used when displaying value");
		offsetField.setEnabled(false);
		offsetField.setMnemonic(KeyEvent.VK_O);
		offsetField.setWidthChars(10);
		offsetField.setMirror(mirror);
		gridBag.addComponent(offsetField);
		// The offset and scale are applied to the three numeric fields as soon as they change,
		// before Apply, so the displayed value, minimum and maximum always use the same transform.
		offsetField.addValueListener(new ValueListener() {
			@Override
			public void valueChanged(ValueEvent e) {
				setOffset(offsetField.getValue().doubleValue());
			}
		});

		scaleField = new WDoubleField(statusBar, "Scale");
		scaleField.setToolTipText("Scale to be used when displaying value");
		scaleField.setEnabled(false);
		scaleField.setMnemonic(KeyEvent.VK_S);
		scaleField.setWidthChars(10);
		scaleField.setMirror(mirror);
		gridBag.addComponent(scaleField);
		scaleField.addValueListener(new ValueListener() {
			@Override
			public void valueChanged(ValueEvent e) {
				setScale(scaleField.getValue().doubleValue());
			}
		});

		// The minimum and maximum start as float64 and the value as int16; the type listener
		// replaces all three types once a type is selected.
		minField = new WNumericField(statusBar, "Minimum", true);
		minField.setType(Numeric.Type.float64);
		minField.setToolTipText("Minimum register value");
		minField.setWidthChars(17);
		minField.setEnabled(false);
		minField.setMirror(mirror);
		gridBag.addComponent(minField);

		maxField = new WNumericField(statusBar, "Maximum", true);
		maxField.setType(Numeric.Type.float64);
		maxField.setToolTipText("Maximum register value");
		maxField.setWidthChars(17);
		maxField.setEnabled(false);
		maxField.setMirror(mirror);
		gridBag.addComponent(maxField);

		valueField = new WNumericField(statusBar, "Value");
		valueField.setType(Numeric.Type.int16);
		valueField.setToolTipText("Value in register");
		valueField.setMnemonic(KeyEvent.VK_V);
		valueField.setWidthChars(17);
		valueField.setEnabled(false);
		valueField.setMirror(mirror);
		gridBag.addComponent(valueField);

		writableCheckBox = new WCheckBox("Write", "Enable", false);
		writableCheckBox.setToolTipText("Whether value can written to by master");
		writableCheckBox.setMnemonic(KeyEvent.VK_W);
		writableCheckBox.setEnabled(false);
		// The checkbox is always created and still takes part in the checks and the model writes,
		// but it is laid out only for plain registers or when the product supports slave mode.
		if (isFile == false || frontend.getProduct().hasSlaveMode())
			gridBag.addComponent(writableCheckBox);

		applyButton =
			buttons.addButton("Apply", null, new ApplyButtonListener());
		resetButton =
			buttons.addButton("Reset", null, new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					reset();
				}
			});
		resetButton.setMnemonic(KeyEvent.VK_R);
		buttons.addButton(getHelpAction());
		// Any edit clears the "re5" status and enables Apply and Reset only while some field
		// differs from the register.
		final ValueListener changeListener =
		  new ValueListener() {
			@Override
			public void valueChanged(ValueEvent e) {
				statusBar.clear("re5");
				setButtonsEnabled(hasUnappliedChanges());
			}
		};
		nameField.addValueListener(changeListener);
		unitField.addValueListener(changeListener);
		valueField.addValueListener(changeListener);
		typeSelector.addValueListener(changeListener);
		radixSelector.addValueListener(changeListener);
		offsetField.addValueListener(changeListener);
		scaleField.addValueListener(changeListener);
		minField.addValueListener(changeListener);
		maxField.addValueListener(changeListener);
		writableCheckBox.addValueListener(changeListener);

		// Reloads every field from the register and recomputes enablement whenever the edited
		// register reports a change.
		modelListener = new ValueListener() {
			@Override
			public void valueChanged(ValueEvent e) {
				getValuesFromModel();
				setEnabled();
			}
		};

		selectedRegister.addValueListener(new ValueListener() {
			@Override
			public void valueChanged(ValueEvent e) {
				selectRegister();
			}
		});

		// Backend state matters because the type selector is enabled only while the frontend is
		// stopped.
		frontend.addBackendStateListener(new BackendState.Listener() {
			@Override
			public void stateChanged(BackendState state) {
				setEnabled();
			}
		});
		// Any change to the register set clears status messages tagged "re1".
		regs.addValueListener(statusBar.getClearListener("re1"));
	}

	/* ========================= Implementation Methods =======================*/

	@Override
	public JPanel getPanel() {
		return(outerPanel);
	}

	@Override
	public String getTag() {
		return(isFile ? "fileregister.edit" : "register.edit");
	}

	@Override
	public String getName() {
		return(isFile ? "Edit File Register" : "Edit Register");
	}

	@Override
	public Action getHelpAction() {
		return(frontend.getHelpAction(isFile ? "file_registers_adding"
										   : "registers_adding"));
	}

	@Override
	public JButton getDefaultButton() {
		return(applyButton);
	}

	@Override
	public String getToolTipText() {
		return(null);
	}

	/**
	 * Compares by identity, so selecting the same register again does nothing. When the selection
	 * becomes null the fields keep their old contents, but setEnabled disables them.
	 */
	private void selectRegister() {
		Register r = selectedRegister.getValue();
		if (r != register) {
			if (register != null)
				register.removeValueListener(modelListener);
			register = r;
			if (register != null) {
				register.addValueListener(modelListener);
				getValuesFromModel();
			}
			setEnabled();
		}
	}

	private void setRadix(int radix) {
		valueField.setRadix(radix);
		minField.setRadix(radix);
		maxField.setRadix(radix);
	}

	private void setScale(double scale) {
		valueField.setScale(scale);
		minField.setScale(scale);
		maxField.setScale(scale);
	}

	private void setOffset(double offset) {
		valueField.setOffset(offset);
		minField.setOffset(offset);
		maxField.setOffset(offset);
	}

	/**
	 * Marks the value field with the error colour when it lies outside a defined bound, for
	 * example minimum 0, maximum 100 and value 150; an undefined bound is not checked.
	 */
	private void setValueBackground() {
		Numeric.Value val = valueField.getValue();
		Numeric.Value min = minField.getValue();
		Numeric.Value max = maxField.getValue();
		Color c = Gui.COLOUR_BACKGROUND_NORMAL;
		if (min.isDefined() && val.compareTo(min) < 0)
			c = Gui.COLOUR_BACKGROUND_ERROR;
		if (max.isDefined() && val.compareTo(max) > 0)
			c = Gui.COLOUR_BACKGROUND_ERROR;
		valueField.setBackground(c);
	}

	/**
	 * The file and register selectors depend only on their selection sizes, and every other
	 * control requires a selected register.
	 */
	private void setEnabled() {
		boolean en = register != null;
		fileSelector.setEnabled(registers.getSelectedFile().getSize() != 0);
		registerSelector.setEnabled(registers.getSelectedRegister().getSize() != 0);
		nameField.setEnabled(en);
		unitField.setEnabled(en);
		minField.setEnabled(en);
		maxField.setEnabled(en);
		valueField.setEnabled(en);
		typeSelector.setEnabled(en && frontend.isStopped());
		// Signed types are forced to decimal, with the selector disabled and all three fields
		// switched to radix 10.
		if (typeSelector.getValue().isSigned()) {
			radixSelector.setEnabled(false);
			radixSelector.setRadix(10);
			setRadix(10);
		} else {
			radixSelector.setEnabled(en);
		}
		// With any radix other than 10, the offset and scale are reset to the identity transform
		// (offset 0.0, scale 1.0), both in their fields and in the numeric fields, and both fields
		// are always disabled; with radix 10 they follow the selection.
		if (radixSelector.getRadix() != 10) {
			offsetField.setValue(0.0);
			scaleField.setValue(1.0);
			setOffset(0.0);
			setScale(1.0);
			offsetField.setEnabled(en && false);
			scaleField.setEnabled(en && false);
		} else {
			offsetField.setEnabled(en);
			scaleField.setEnabled(en);
		}
		writableCheckBox.setEnabled(en);
	}

	@Override
	public void selected() {
		selectRegister();
		setButtonsEnabled(hasUnappliedChanges());
	}

	@Override
	public void reset() {
		getValuesFromModel();
		setEnabled();
	}

	@Override
	public boolean hasUnappliedChanges() {
		if (register == null)
			return(false);
		boolean changed = false;

		if (nameField.hasValueChanged(register.getName()))
			changed = true;
		if (unitField.hasValueChanged(register.getUnit()))
			changed = true;
		if (typeSelector.hasValueChanged(register.getType()))
			changed = true;
		if (valueField.hasValueChanged(register.getValue()))
			changed = true;
		if (radixSelector.hasValueChanged(register.getRadix()))
			changed = true;
		if (offsetField.hasValueChanged(register.getOffset()))
			changed = true;
		if (scaleField.hasValueChanged(register.getScale()))
			changed = true;
		if (minField.hasValueChanged(register.getMin()))
			changed = true;
		if (maxField.hasValueChanged(register.getMax()))
			changed = true;
		if (valueField.hasValueChanged(register.getValue()))
			changed = true;
		else
			setValueBackground();
		if (writableCheckBox.hasValueChanged(register.isWritable()))
			changed = true;
		return(changed);
	}

	@Override
	public boolean hasError() {
		return(statusBar.hasError());
	}

	/**
	 * The fields are checked in a fixed order, and the && stops at the first field whose check
	 * fails.
	 */
	private boolean checkValues() {
		return( nameField.checkValue()
		     && unitField.checkValue()
			 && valueField.checkValue()
			 && typeSelector.checkValue()
			 && radixSelector.checkValue()
			 && offsetField.checkValue()
			 && scaleField.checkValue()
			 && minField.checkValue()
			 && maxField.checkValue()
			 && writableCheckBox.checkValue());
	}

	/**
	 * Apply and Reset are always enabled or disabled together, and status listeners are notified
	 * each time.
	 */
	private void setButtonsEnabled(boolean en) {
		Gui.setEnabled(applyButton, en);
		Gui.setEnabled(resetButton, en);
		fireStatusChanged();
	}

	/**
	 * The radix, offset and scale are applied to the numeric fields before the value, minimum and
	 * maximum are loaded. The buttons are disabled at the end, even with no register, because the
	 * fields now match the model.
	 */
	private void getValuesFromModel() {
		statusBar.clear("re2");
		if (register != null) {
			nameField.setValue(register.getName());
			unitField.setValue(register.getUnit());
			typeSelector.setValue(register.getType());
			int radix = register.getRadix();
			radixSelector.setRadix(radix);
			setRadix(radix);

			double o = register.getOffset();
			double s = register.getScale();
			offsetField.setValue(o);
			scaleField.setValue(s);
			setOffset(o);
			setScale(s);
			valueField.setValue(register.getValue());
			minField.setValue(register.getMin());
			maxField.setValue(register.getMax());
			boolean wr = register.isWritable();
			writableCheckBox.setValue(wr);
			setValueBackground();
		}
		setButtonsEnabled(false);
	}

	/**
	 * All edited properties are passed in one setValues call; the buttons are then disabled
	 * because the fields and the register agree.
	 */
	private void putValuesToModel() {
		if (register != null)
			register.setValues(nameField.getValue(),
							   valueField.getValue(),
							   unitField.getValue(),
							   radixSelector.getRadix(),
							   offsetField.getValue().doubleValue(),
							   scaleField.getValue().doubleValue(),
							   minField.getValue(),
							   maxField.getValue(),
							   writableCheckBox.getValue());

		setButtonsEnabled(false);
	}

	/**
	 * Apply does nothing without a register or when a field check fails. Otherwise the register
	 * set validates the size implied by the chosen type before anything is written.
	 */
	private class ApplyButtonListener
	implements ActionListener {
		@Override
		public void actionPerformed(ActionEvent e) {
			Event.checkIsEventDispatchThread();
			if (register == null)
				return;
			if (! checkValues())
				return;
			try {
				// checkRegisterSize can throw a ValueException before putValuesToModel runs; the
				// register is then left unchanged and the error is shown with its help id.
				int size = valueField.getType().getSize();
				registers.checkRegisterSize(register, size);
				putValuesToModel();
				statusBar.clear("re3");
			} catch (ValueException ex) {
				statusBar.showError(ex.getHelpId(),
						"Invalid register definition\n" + ex.getMessage());
			}
		}
	}

	/**
	 * Passes the card itself as the event source.
	 */
	private void fireStatusChanged() {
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
