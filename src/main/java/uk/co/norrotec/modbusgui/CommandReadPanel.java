/*
 * Builds the form for a high-level read: a register selector and a count field in a grid panel.
 * The selected register lives in a Variable taken from the shared Registers settings, so a
 * selection made elsewhere shows here and one made here is seen there. Changes to that variable
 * and to the count are forwarded to this panel's listeners. checkFields, createCommand and
 * haveValuesChanged all read the selection and count, and setCommand loads them back from a
 * CommandRead.
 */
package uk.co.norrotec.modbusgui;

import java.awt.event.KeyEvent;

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
import uk.co.norrotec.modbus.ModbusException;
import uk.co.norrotec.util.Variable;

public class CommandReadPanel implements CommandPanel {
	private final Frontend frontend;
	private final ValueEventSource listeners;
	private final Registers registers;
	/**
	 * Exception from the last setActualResult; null when there is no result or it carried none.
	 */
	private ModbusException exception;
	private final StatusBar statusBar;
	private final GridBagPanel panel;
	private final Registers.Selector registerSelector;
	private final WComponent<Integer> countField;
	private final Variable<Register> selectedRegister;

	public CommandReadPanel(Frontend frontend, Settings settings,
			StatusBar statusBar) {
		Event.checkIsEventDispatchThread();

		this.frontend = frontend;
		this.statusBar = statusBar;
		listeners = new ValueEventSource();

		exception = null;

		registers = settings.getRegisters();
		selectedRegister = registers.getSelectedRegister();

		panel = new GridBagPanel();
		panel.addTitle("High-level Read");

		registerSelector = registers.createSelector();
		registerSelector.setEnabled(true);
		registerSelector
				.setToolTipText("Address of first register");
		registerSelector.setMnemonic(KeyEvent.VK_A);
		panel.addComponent(registerSelector);

		countField = new WIntegerField(statusBar, "Count", 1, 65535, 1);
		countField.setToolTipText("Number of values");
		countField.setWidthChars(8);
		countField.setMnemonic(KeyEvent.VK_O);
		panel.addComponent(countField);

		ValueListener forwardingListener = new ValueListener() {
			@Override
			public void valueChanged(ValueEvent e) {
				Event.checkIsEventDispatchThread();
				listeners.fireValueChanged(e);
			}
		};

		// Listening on the shared variable means register selections made outside this panel also
		// fire this panel's events.
		selectedRegister.addValueListener(forwardingListener);
		countField.addValueListener(forwardingListener);
	}

	@Override
	public JPanel getPanel() {
		return panel;
	}

	@Override
	public String getTitle() {
		return "High-level Read";
	}

	@Override
	public String getTag() {
		return "cmd_read";
	}

	@Override
	public String getName() {
		return "High-level Read";
	}

	@Override
	public Action getHelpAction() {
		return frontend.getHelpAction("commands#commands_read_write");
	}

	@Override
	public void initialize() {
		// Nothing to do
	}

	@Override
	public void setEnabled(boolean flag, boolean hasExpected) {
		// Expected values are not supported
		countField.setEnabled(flag);
		registerSelector.setEnabled(flag);
	}

	@Override
	public void highlightErrors(boolean errors) {
		// Nothing to do
	}

	/**
	 * The count is checked first; then a register must be selected, and a message goes to the
	 * status bar when none is.
	 */
	@Override
	public boolean checkFields() {
		if (!countField.checkValue())
			return false;

		Register reg = selectedRegister.getValue();
		if (reg == null) {
			statusBar.showError("Address: Must select first register");
			return false;
		}

		return true;
	}

	@Override
	public void setSlaveId(int slaveId) {
		// Nothing to do
	}

	/**
	 * A null command resets only the count to 1 and leaves the register selection as it was.
	 * Otherwise the register at the command's address is looked up; if that throws, the selection
	 * is cleared and the error shown, and the count is still loaded.
	 */
	@Override
	public void setCommand(Command command) {
		if (command == null)
			countField.setValue(1);
		else {
			CommandRead commandRead = (CommandRead) command;
			try {
				Register reg = registers.getRegister(commandRead.getAddress());
				selectedRegister.setValue(reg);
			} catch (ModbusException ex) {
				selectedRegister.setValue(null);
				statusBar.showException(ex);
			}
			countField.setValue(commandRead.getCount());
		}
	}

	/**
	 * Stores the result's exception, or clears it on a null result, and shows any exception on the
	 * status bar.
	 */
	@Override
	public void setActualResult(Command.Result result) {
		if (result == null) {
			exception = null;
		} else {
			exception = result.getException();
			if (exception != null)
				statusBar.showException(exception);
		}
	}

	@Override
	public void expectActual() {
		// Nothing to do
	}

	/**
	 * Returns null when no register is selected, the case checkFields rejects. The description and
	 * exception arguments are not used.
	 */
	@Override
	public CommandRead createCommand(String name, String description,
			ModbusException exception) {
		Register reg = selectedRegister.getValue();
		if (reg == null)
			return null;
		return new CommandRead(name, reg.getAddress(), countField.getValue()
				.intValue());
	}

	/**
	 * Reports a change when no register is selected or its address differs from the command's;
	 * otherwise the answer is whether the count field differs from the command's count.
	 */
	@Override
	public boolean haveValuesChanged(Command command) {
		CommandRead commandRead = (CommandRead) command;
		Register reg = selectedRegister.getValue();
		if (reg == null || reg.getAddress() != commandRead.getAddress())
			return true;
		return countField.hasValueChanged(commandRead.getCount());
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
