/*
 * Collects a register definition from a Swing form and appends a block of identical registers to a
 * RegisterSet when Add is pressed. The constructor builds the form and wires its listeners. Type,
 * radix, offset and scale changes are pushed into the value, minimum and maximum fields, and
 * setEnabled rechecks which inputs may be edited. Every input is editable only while the frontend
 * reports stopped, and status bar changes are passed on to this card's own status listeners. After
 * each add, the address field moves past the last register added, so the next block follows on.
 */
package uk.co.norrotec.modbusgui;

import java.awt.BorderLayout;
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
import uk.co.norrotec.gui.WIntegerField;
import uk.co.norrotec.gui.WNumericField;
import uk.co.norrotec.gui.WTextField;
import uk.co.norrotec.modbus.BigValueFlags;
import uk.co.norrotec.util.Numeric;
import uk.co.norrotec.util.ValueException;

/**************************************************************************
 *
 * This panel allows the user to add registers to the list.
 *
 *************************************************************************/

public class RegisterAdd implements TreeCard
{
	private final Frontend frontend;
	private final RegisterSet registers;
	/**
	 * Selects file-register mode, which shows the file field, caps the address at 0xffff and picks
	 * the tag, name and help topic.
	 */
	private final boolean isFile;
	private final WComponent<Integer> numberField;
	private final WComponent<Integer> fileField;
	private final WComponent<Integer> addressField;
	private final WComponent<String> nameField;
	private final WComponent<String> unitField;
	private final WComponent<Double> offsetField;
	private final WComponent<Double> scaleField;
	/**
	 * The minimum, maximum and value fields always share the same type, radix, offset and scale,
	 * kept in step by the type listener and by setRadix, setScale and setOffset.
	 */
	private final WNumericField minField;
	private final WNumericField maxField;
	private final WNumericField valueField;
	private final TypeSelector typeSelector;
	private final RadixSelector radixSelector;
	private final WComponent<Boolean> writableCheckBox;
	private final JPanel outerPanel;
	private final JButton addButton;
	private final JButton resetButton;

	private final StatusBar statusBar;

	private final MirrorField mirror;

	/**
	 * Listeners told through fireStatusChanged whenever the status bar's state changes.
	 */
	private final ValueEventSource statusListeners;

	public RegisterAdd(Frontend frontend, RegisterSet registers,
		boolean isFile)
	{
		// Checks that construction runs on the event dispatch thread before any Swing component is
		// built.
		Event.checkIsEventDispatchThread();
		this.frontend = frontend;
		this.registers = registers;
		this.isFile = isFile;
		statusListeners = new ValueEventSource();
		statusBar = new StatusBar("regadd", frontend.getHelpViewer());
		// Relays status bar changes so that holders of this card, registered through
		// addStatusListener, see errors appear and clear.
		statusBar.addStatusListener(new ValueListener()
		{
			public void valueChanged(ValueEvent event)
			{
				fireStatusChanged();
			}
		});

		mirror = new MirrorField();

		outerPanel = new JPanel();
		outerPanel.setLayout(new BorderLayout());
		JLabel heading = Gui.createDialogHeading("Add Registers");
		outerPanel.add(heading, BorderLayout.NORTH);

		JPanel panel = new JPanel();
		outerPanel.add(panel, BorderLayout.CENTER);
		panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
		ButtonPanel buttons = new ButtonPanel();
		GridBagPanel gridPanel = new GridBagPanel();
		panel.add(gridPanel);
		panel.add(Box.createVerticalGlue());
		panel.add(buttons);
		panel.add(mirror.getComponent());
		panel.add(statusBar);

		numberField =
			new WIntegerField(statusBar, "Quantity", 1, 65536, 1);
			numberField.setToolTipText("How many registers to add");
			numberField.setMnemonic(KeyEvent.VK_Q);
			numberField.setWidthChars(10);
			numberField.setMirror(mirror);
			gridPanel.addComponent(numberField);

		// The file field is always created, defaulted and enabled, but it is placed on the form
		// only in file mode. The add listener ignores its value otherwise.
		fileField =
			new WIntegerField(statusBar, "File", 1,
				65535, 1);
		fileField.setToolTipText("File number");
		fileField.setMnemonic(KeyEvent.VK_F);
		fileField.setWidthChars(10);
		fileField.setMirror(mirror);
		if (isFile)
			gridPanel.addComponent(fileField);

		// The address limit depends on the mode: 0xffff for file registers, otherwise
		// Integer.MAX_VALUE.
		addressField =
			new WIntegerField(statusBar, "Address", 0, isFile ? 0xffff
				: Integer.MAX_VALUE, 0);
		addressField.setToolTipText("Address of register");
		addressField.setMnemonic(KeyEvent.VK_A);
		addressField.setWidthChars(10);
		addressField.setMirror(mirror);
		gridPanel.addComponent(addressField);

		nameField = new WTextField(statusBar, "Name");
		nameField.setToolTipText("Optional name for register");
		nameField.setMnemonic(KeyEvent.VK_N);
		nameField.setWidthChars(20);
		nameField.setMirror(mirror);
		gridPanel.addComponent(nameField);

		unitField = new WTextField(statusBar, "Unit");
		unitField.setToolTipText("Optional unit for value");
		unitField.setMnemonic(KeyEvent.VK_U);
		unitField.setWidthChars(10);
		unitField.setMirror(mirror);
		gridPanel.addComponent(unitField);

		typeSelector = TypeSelector.create(!isFile, true);
		gridPanel.addComponent(typeSelector);
		// On a type change, clears the status message tagged ra2 and retypes the three numeric
		// fields. It then reruns setEnabled, which may force a decimal radix for a signed type.
		typeSelector.addValueListener(new ValueListener()
		{
			public void valueChanged(ValueEvent e)
			{
				statusBar.clear("ra2");
				Numeric.Type type =
					typeSelector.getValue();
				valueField.setType(type);
				minField.setType(type);
				maxField.setType(type);
				setEnabled();
			}
		});

		radixSelector = new RadixSelector(true);
		gridPanel.addComponent(radixSelector);
		// A radix change is applied to the numeric fields first, then setEnabled resets offset and
		// scale if the new radix is not decimal.
		radixSelector.addValueListener(new ValueListener()
		{
			public void valueChanged(ValueEvent e)
			{
				setRadix(radixSelector.getRadix());
				setEnabled();
			}
		});

		offsetField = new WDoubleField(statusBar, "Offset");
		offsetField.setToolTipText(
			"Offset to be used when displaying value");
		offsetField.setMnemonic(KeyEvent.VK_O);
		offsetField.setWidthChars(10);
		offsetField.setMirror(mirror);
		gridPanel.addComponent(offsetField);
		// Offset and scale edits are copied into the value, minimum and maximum fields so all
		// three display with the same adjustment.
		offsetField.addValueListener(new ValueListener()
		{
			public void valueChanged(ValueEvent e)
			{
				setOffset(offsetField.getValue());
			}
		});

		scaleField = new WDoubleField(statusBar, "Scale");
		// This is set before the listener is added, so setScale is not called here. setDefaults at
		// the end of the constructor applies the scale to the numeric fields.
		scaleField.setValue(1.0);
		scaleField.setToolTipText(
			"Scale to be used when displaying value");
		scaleField.setMnemonic(KeyEvent.VK_S);
		scaleField.setWidthChars(10);
		scaleField.setMirror(mirror);
		gridPanel.addComponent(scaleField);
		scaleField.addValueListener(new ValueListener()
		{
			public void valueChanged(ValueEvent e)
			{
				setScale(scaleField.getValue());
			}
		});

		minField =
			new WNumericField(statusBar, "Minimum", true);
		minField.setType(Numeric.Type.float64);
		minField.setToolTipText("Minimum register value");
		minField.setWidthChars(17);
		// Starts disabled; setEnabled enables it once the frontend reports stopped.
		minField.setEnabled(false);
		minField.setMirror(mirror);
		gridPanel.addComponent(minField);

		maxField =
			new WNumericField(statusBar, "Maximum", true);
		maxField.setType(Numeric.Type.float64);
		maxField.setToolTipText("Maximum register value");
		maxField.setWidthChars(17);
		maxField.setEnabled(false);
		maxField.setMirror(mirror);
		gridPanel.addComponent(maxField);

		valueField = new WNumericField(statusBar, "Value");
		valueField.setType(Numeric.Type.int16);
		valueField.setToolTipText("Value in register");
		valueField.setMnemonic(KeyEvent.VK_V);
		valueField.setWidthChars(17);
		valueField.setMirror(mirror);
		gridPanel.addComponent(valueField);

		writableCheckBox = new
			WCheckBox("Write", "Enable", false);
		writableCheckBox.setToolTipText(
			"Whether value can written to by master");
		writableCheckBox.setMnemonic(KeyEvent.VK_W);
		// Shown for ordinary registers, and for file registers only when the product has slave
		// mode. Its value is read on add either way.
		if (!isFile || frontend.getProduct().hasSlaveMode())
			gridPanel.addComponent(writableCheckBox);

		addButton = buttons.addButton(
			"Add",
			"Add register definition",
			new AddButtonListener());
		resetButton = buttons.addButton(
			"Reset",
			null,
			new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					setDefaults();
				}
			});
		resetButton.setMnemonic(KeyEvent.VK_R);

		buttons.addButton(getHelpAction());

		// Recomputes enabling on every backend state change, so editing is possible only while
		// stopped.
		frontend.addBackendStateListener(new BackendState.Listener()
		{
			public void stateChanged(BackendState state)
			{
				setEnabled();
			}
		});

		// Any change to the register set clears the status message tagged ra1.
		registers.addValueListener(statusBar.getClearListener("ra1"));

		// Must come last, because it touches every field and ends with setEnabled, which reads
		// both selectors.
		setDefaults();
	}

	/**
	 * Updates only the numeric fields. Callers that force a radix also set radixSelector
	 * themselves.
	 */
	private void setRadix(int radix)
	{
		valueField.setRadix(radix);
		minField.setRadix(radix);
		maxField.setRadix(radix);
	}

	private void setScale(double scale)
	{
		valueField.setScale(scale);
		minField.setScale(scale);
		maxField.setScale(scale);
	}

	private void setOffset(double offset)
	{
		valueField.setOffset(offset);
		minField.setOffset(offset);
		maxField.setOffset(offset);
	}

	/**
	 * Gates every input on frontend.isStopped(). A signed type forces decimal and disables the
	 * radix selector. Any radix other than 10 then zeroes the offset, sets the scale to 1 and
	 * disables both fields, so hex on uint16 shows raw values. The radix test comes after the
	 * signed test, so a forced decimal leaves offset and scale editable.
	 */
	private void setEnabled()
	{
		boolean stopped = frontend.isStopped();
		numberField.setEnabled(stopped);
		fileField.setEnabled(stopped);
		addressField.setEnabled(stopped);
		nameField.setEnabled(stopped);
		unitField.setEnabled(stopped);
		minField.setEnabled(stopped);
		maxField.setEnabled(stopped);
		valueField.setEnabled(stopped);
		typeSelector.setEnabled(stopped);
		if (typeSelector.getValue().isSigned())
		{
			radixSelector.setEnabled(false);
			radixSelector.setRadix(10); // decimal
			setRadix(10);
		}
		else
			radixSelector.setEnabled(stopped);
		if (radixSelector.getRadix() != 10)
		{
			offsetField.setValue(0.0);
			scaleField.setValue(1.0);
			setOffset(0.0);
			setScale(1.0);
			offsetField.setEnabled(false);
			scaleField.setEnabled(false);
		}
		else
		{
			offsetField.setEnabled(stopped);
			scaleField.setEnabled(stopped);
		}
		writableCheckBox.setEnabled(stopped);
		Gui.setEnabled(addButton, stopped);
	}

	public JPanel getPanel()
	{
		return outerPanel;
	}

	public String getTag()
	{
		// Each mode returns its own tag, name and help topic.
		return isFile ? "fileregister.add" : "register.add";
	}

	public String getName()
	{
		return isFile ? "Add File Registers" : "Add Registers";
	}

	public Action getHelpAction()
	{
		return frontend.getHelpAction(
			isFile ? "file_registers_adding" : "registers_adding");
	}

	public JButton getDefaultButton()
	{
		return addButton;
	}

	public String getToolTipText()
	{
		return null;
	}

	/**
	 * Nothing to do on selection or reset, and no unapplied changes are reported, since Add
	 * applies registers at once.
	 */
	public void selected()
	{
	}

	public void reset()
	{
	}

	public boolean hasUnappliedChanges()
	{
		return false;
	}

	public boolean hasError()
	{
		// Reports only what the status bar currently shows as an error, such as a failed field
		// check or a rejected register block.
		return statusBar.hasError();
	}

	/**
	 * Restores the form to one uint16 register at address 0 in file 1, with value zero, undefined
	 * minimum and maximum, decimal radix, offset 0, scale 1 and not writable. Each display setting
	 * is set both on its own field and on the numeric fields. setEnabled then applies gating, and
	 * the status bar is cleared.
	 */
	private void setDefaults()
	{
		numberField.setValue(1);
		fileField.setValue(1);
		addressField.setValue(0);
		nameField.setValue("");
		unitField.setValue("");
		Numeric.Type defaultType = Numeric.Type.uint16;
		typeSelector.setValue(defaultType);
		valueField.setValue(defaultType.zero);
		minField.setValue(defaultType.undef);
		maxField.setValue(defaultType.undef);
		radixSelector.setRadix(10); // decimal
		setRadix(10);
		offsetField.setValue(0.0);
		setOffset(0.0);
		scaleField.setValue(1.0);
		setScale(1.0);
		writableCheckBox.setValue(false);
		setEnabled();
		statusBar.clear();
	}

	private boolean checkValues()
	{
		// Checks fields in form order and stops at the first one that fails, so the later fields
		// are not checked.
		return numberField.checkValue() &&
			fileField.checkValue() &&
			addressField.checkValue() &&
			nameField.checkValue() &&
			unitField.checkValue() &&
			valueField.checkValue() &&
			typeSelector.checkValue() &&
			radixSelector.checkValue() &&
			offsetField.checkValue() &&
			scaleField.checkValue() &&
			minField.checkValue() &&
			maxField.checkValue() &&
			writableCheckBox.checkValue();
	}

	/**
	 * Reads the whole form once, validates the block against the register set, then creates the
	 * registers one by one.
	 */
	private class AddButtonListener implements ActionListener
	{
		public void actionPerformed(ActionEvent e)
		{
			Event.checkIsEventDispatchThread();
			if (!checkValues())
				return;
			int n = numberField.getValue();
			// File is 0 outside file mode, whatever the hidden file field holds.
			int file = isFile ? fileField.getValue() : 0;
			int address = addressField.getValue();
			String name = nameField.getValue();
			String unit = unitField.getValue();
			int radix = radixSelector.getRadix();
			double offset = offsetField.getValue();
			double scale = scaleField.getValue();
			Numeric.Value min = minField.getValue();
			Numeric.Value max = maxField.getValue();
			boolean writable = writableCheckBox.getValue();

			try
			{
				// Validates the whole block before anything is added, using the size of the value
				// field's type, so a rejected block adds no registers.
				registers.checkNewRegisters(
					file, address, valueField.getType().getSize(), n);
			}
			catch (ValueException ex)
			{
				statusBar.showError(ex.getHelpId(),
					"Invalid register definition\n" + ex.getMessage());
				return;
			}
			BigValueFlags bigValueFlags = registers.getBigValueFlags();

			int firstAddress = address;
			int lastAddress = address;
			// Each step adds bigValueFlags.addressIncrement of the register's type size. If that
			// increment is 2, quantity 3 from address 10 adds 10, 12 and 14, and leaves 16 as the
			// next address.
			for (int i = 0; i < n; ++i)
			{
				Register r = new Register(file, address);
				r.setName(name);
				r.setUnit(unit);
				r.setValue(valueField.getValue());
				r.setRadix(radix);
				r.setOffset(offset);
				r.setScale(scale);
				r.setMin(min);
				r.setMax(max);
				r.setWritable(writable);
				registers.addRegister(r);
				lastAddress = address;
				address += bigValueFlags.addressIncrement(
					r.getType().getSize());
			}
			// One change notification is sent for the whole block, after all registers are in.
			registers.registersChanged();
			// Leaves the address just past the block, so pressing Add again continues the
			// sequence.
			addressField.setValue(address);
			// Reports the first and last addresses actually used, which differ from the field's
			// new value when the increment is above zero.
			statusBar.showInfo(n == 1
				? "Register " + firstAddress + " added"
				: "Registers " + firstAddress + " to " + lastAddress +
				" added");
		}
	}

	// ------------------------------------------------------------------
	// Status events
	// ------------------------------------------------------------------

	private void fireStatusChanged()
	{
		// This card is passed as the event source.
		statusListeners.fireValueChanged(this);
	}

	public void addStatusListener(ValueListener listener)
	{
		statusListeners.addListener(listener);
	}

	public void removeStatusListener(ValueListener listener)
	{
		statusListeners.removeListener(listener);
	}
}
