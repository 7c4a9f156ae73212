/*
 * Swing panel for editing a write-single-register command, with slave ID, address, value type,
 * radix and value fields laid out on one grid. Changes in any field are passed on to listeners
 * registered on the panel. Type and radix changes are also pushed into the value field, so it
 * parses and shows input to match. setCommand fills the fields from an existing command or from
 * defaults, and createCommand builds a new Command6 from them. The constructor and the event
 * handlers check that they run on the Swing event dispatch thread.
 */
package uk.co.norrotec.modbusgui;

import javax.swing.Action;
import javax.swing.JPanel;

import uk.co.norrotec.event.Event;
import uk.co.norrotec.event.ValueEvent;
import uk.co.norrotec.event.ValueEventSource;
import uk.co.norrotec.event.ValueListener;
import uk.co.norrotec.gui.GridBagPanel;
import uk.co.norrotec.gui.StatusBar;
import uk.co.norrotec.gui.WComponent;
import uk.co.norrotec.gui.WIntegerField;
import uk.co.norrotec.gui.WNumericField;
import uk.co.norrotec.modbus.ModbusException;
import uk.co.norrotec.util.Numeric;

public class Command6Panel implements CommandPanel {
	private final Frontend frontend;
	private final Settings settings;
	private final ValueEventSource listeners;
	private final boolean isTester;
	private final StatusBar statusBar;
	private final GridBagPanel panel;
	private final WNumericField valueField;
	private final RadixSelector radixSelector;
	private final WComponent<Integer> addressField;
	private final TypeSelector typeSelector;
	private final WComponent<Integer> slaveIdField;

	public Command6Panel(Frontend frontend, Settings settings,
			StatusBar statusBar, boolean isTester) {
		// The constructor builds and wires Swing components, so it must run on the event dispatch
		// thread.
		Event.checkIsEventDispatchThread();

		this.frontend = frontend;
		this.settings = settings;
		this.statusBar = statusBar;
		this.isTester = isTester;
		listeners = new ValueEventSource();
		panel = new GridBagPanel();
		panel.addTitle(Command6.typeName);

		// The initial slave ID comes from the general settings. The setting returns a plain
		// object, so it is cast to Integer.
		int slaveId = ((Integer) settings.getGeneral().getSlaveId().getValue())
				.intValue();
		slaveIdField = new WIntegerField(statusBar, "Slave ID",
				0, 255, slaveId);
		slaveIdField.setToolTipText("Slave identifier");
		slaveIdField.setWidthChars(4);
		slaveIdField.setMnemonic('I');
		panel.addComponent(slaveIdField);

		addressField = new WIntegerField(statusBar, "Address",
				0, 65535, 0);
		addressField.setToolTipText("Address of register");
		addressField.setWidthChars(8);
		addressField.setMnemonic('A');
		panel.addComponent(addressField);

		typeSelector = new TypeSelector();
		panel.addComponent(typeSelector);

		radixSelector = new RadixSelector(true);
		radixSelector.setRadix(10);
		panel.addComponent(radixSelector);

		valueField = new WNumericField(statusBar, "Value");
		// The value field starts with the type and radix the selectors hold, so its first input is
		// read the way the selectors show.
		valueField.setType(typeSelector.getValue());
		valueField.setRadix(radixSelector.getValue().intValue());
		valueField.setToolTipText("Value to write to register");
		valueField.setWidthChars(10);
		valueField.setMnemonic('V');
		panel.addComponent(valueField);

		// Shared listener that only relays events to the panel's listeners. It serves the slave
		// ID, address and value fields, which need no extra handling.
		ValueListener forwarder = new ValueListener() {
			@Override
			public void valueChanged(ValueEvent event) {
				Event.checkIsEventDispatchThread();
				listeners.fireValueChanged(event);
			}
		};

		slaveIdField.addValueListener(forwarder);

		typeSelector.addValueListener(new ValueListener() {
			@Override
			public void valueChanged(ValueEvent event) {
				Event.checkIsEventDispatchThread();
				// Only a finished change (not isChanging) updates the value field's type and
				// re-runs setEnabled. That call applies the radix rule for the new type. The event
				// is relayed to panel listeners in either case.
				if (!event.isChanging()) {
					Numeric.Type type = typeSelector.getValue();
					valueField.setType(type);
					setEnabled(true);
				}
				listeners.fireValueChanged(event);
			}
		});

		radixSelector.addValueListener(new ValueListener() {
			@Override
			public void valueChanged(ValueEvent event) {
				Event.checkIsEventDispatchThread();
				// Same pattern as the type selector: the value field's radix is updated only once
				// the change has finished.
				if (!event.isChanging()) {
					valueField.setRadix(radixSelector.getValue());
				}
				listeners.fireValueChanged(event);
			}
		});

		addressField.addValueListener(forwarder);
		valueField.addValueListener(forwarder);
	}

	@Override
	public JPanel getPanel() {
		return panel;
	}

	@Override
	public String getTitle() {
		return Command6.typeName;
	}

	@Override
	public String getTag() {
		return Command6.tag;
	}

	@Override
	public String getName() {
		return "6 Write Holding Register";
	}

	@Override
	public Action getHelpAction() {
		return frontend.getHelpAction("commands#commands_basic");
	}

	@Override
	public void initialize() {
	}

	/**
	 * For float or int1 types the radix selector is disabled, and both it and the value field are
	 * reset to radix 10 even when enable is true. For example, picking a float type after radix 16
	 * puts both back to 10. Other types let the radix selector follow enable.
	 */
	@Override
	public void setEnabled(boolean enable) {
		slaveIdField.setEnabled(enable);
		typeSelector.setEnabled(enable);

		Numeric.Type type = typeSelector.getValue();
		if (type.isFloat() || (type == Numeric.Type.int1)) {
			radixSelector.setEnabled(false);
			radixSelector.setRadix(10);
			valueField.setRadix(10);
		} else {
			radixSelector.setEnabled(enable);
		}

		addressField.setEnabled(enable);
		valueField.setEnabled(enable);
	}

	@Override
	public void enableExpected(boolean enable) {
	}

	@Override
	public void highlightErrors(boolean enable) {
	}

	@Override
	public boolean checkFields() {
		// Returns false at the first field whose check fails, so the fields after it are not
		// checked.
		Event.checkIsEventDispatchThread();

		if (!slaveIdField.checkValue()) {
			return false;
		}
		if (!typeSelector.checkValue()) {
			return false;
		}
		if (!radixSelector.checkValue()) {
			return false;
		}
		if (!addressField.checkValue()) {
			return false;
		}
		if (!valueField.checkValue()) {
			return false;
		}
		return true;
	}

	@Override
	public void setSlaveId(int slaveId) {
		slaveIdField.setValue(slaveId);
	}

	@Override
	public void setCommand(Command command) {
		// A null command resets every field to defaults, taking the slave ID from the settings.
		// Any non-null command must be a Command6, or the cast throws. In both branches the type
		// and radix reach the value field before the value itself.
		if (command == null) {
			int slaveId = ((Integer) settings.getGeneral().getSlaveId()
					.getValue()).intValue();
			slaveIdField.setValue(slaveId);
			addressField.setValue(0);
			Numeric.Type type = Numeric.Type.int16;
			typeSelector.setValue(type);
			valueField.setType(type);
			radixSelector.setValue(10);
			valueField.setRadix(10);
			valueField.setValue(type.zero);
		} else {
			Command6 cmd6 = (Command6) command;
			slaveIdField.setValue(cmd6.getSlaveId());
			addressField.setValue(cmd6.getAddress());
			typeSelector.setValue(cmd6.getType());
			valueField.setType(cmd6.getType());
			radixSelector.setValue(cmd6.getRadix());
			valueField.setRadix(cmd6.getRadix());
			valueField.setValue(cmd6.getValue());
		}
	}

	@Override
	public void setActualResults(Command.Result result) {
		// Only an exception is acted on, by showing it in the status bar. A null result, or a
		// result without an exception, leaves the panel unchanged.
		if (result != null) {
			ModbusException exception = result.getException();
			if (exception != null) {
				statusBar.showException(exception);
			}
		}
	}

	@Override
	public void expectActual() {
	}

	@Override
	public Command6 createCommand(String name, ModbusException exception) {
		// Tester mode keeps the given exception as the expected result; outside tester mode it is
		// dropped.
		if (isTester) {
			return new Command6(name, slaveIdField.getValue().intValue(),
					addressField.getValue().intValue(),
					typeSelector.getValue(),
					radixSelector.getValue().intValue(), valueField.getValue(),
					exception);
		}
		return new Command6(name, slaveIdField.getValue().intValue(),
				addressField.getValue().intValue(), typeSelector.getValue(),
				radixSelector.getValue().intValue(), valueField.getValue());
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
