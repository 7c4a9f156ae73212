/*
 * Builds and drives the Swing editor for a read-discrete-inputs command: slave ID, address and
 * count fields above a table of received and, in tester mode, expected bits. Field edits feed a
 * shared table model and are re-broadcast to this panel's value listeners, so a container can
 * follow every change. A caller loads a command with setCommand, checks input with checkFields and
 * builds a new command with createCommand, while results arrive through setActualResult.
 * Construction and field checking are only valid on the event dispatch thread.
 */
package uk.co.norrotec.modbusgui;

import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.KeyEvent;

import javax.swing.Action;
import javax.swing.JPanel;

import uk.co.norrotec.event.Event;
import uk.co.norrotec.event.ValueEvent;
import uk.co.norrotec.event.ValueEventSource;
import uk.co.norrotec.event.ValueListener;
import uk.co.norrotec.gui.GridBagPanel;
import uk.co.norrotec.gui.MirrorField;
import uk.co.norrotec.gui.StatusBar;
import uk.co.norrotec.gui.WComponent;
import uk.co.norrotec.gui.WIntegerField;
import uk.co.norrotec.modbus.ModbusException;

public class Command2Panel implements CommandPanel {
	private final Frontend frontend;
	private final Settings settings;
	private final ValueEventSource listeners;
	private final boolean isTester;
	private final boolean isEditor;
	private final StatusBar statusBar;
	private final GridBagPanel panel;
	private final CommandDiscreteTableModel model;
	private final CommandValuePanel valuePanel;
	private final WComponent<Integer> addressField;
	private final WComponent<Integer> countField;
	private final WComponent<Integer> slaveIdField;
	/**
	 * Last actual result shown, kept so createCommand can attach it to the command it builds. It
	 * is null until a result or command is set.
	 */
	private Command2.Result actualResult;
	
	public Command2Panel(Frontend frontend, Settings settings,
			StatusBar statusBar,
			MirrorField mirror, boolean isTester, boolean isEditor) {
		// Construction is only valid on the event dispatch thread, and this call checks that.
		Event.checkIsEventDispatchThread();
		
		this.frontend = frontend;
		this.settings = settings;
		this.statusBar = statusBar;
		this.isTester = isTester;
		this.isEditor = isEditor;
		listeners = new ValueEventSource();
		actualResult = null;
		
		panel = new GridBagPanel();
		panel.addTitle("2 Read Discrete Inputs", 3);
		// The inner panel holds the three fields in a row and spans two grid columns, which leaves
		// column 2 for the value panel.
		GridBagPanel panel2 = new GridBagPanel();
		GridBagConstraints constraints = panel.createConstraints();
		constraints.insets = new Insets(2, 0, 2, 5);
		constraints.gridwidth = 2;
		panel.add(panel2, constraints);
		
		// The slave ID starts from the general settings, the address at 0 and the count at 1.
		// These are the same defaults that setCommand(null) restores.
		int slaveId = settings.getGeneral().getSlaveId().getValue();
		slaveIdField = new WIntegerField(statusBar, "Slave ID", 0, 255, slaveId);
		slaveIdField.setToolTipText("Slave identifier");
		slaveIdField.setWidthChars(4);
		slaveIdField.setMnemonic(KeyEvent.VK_I);
		slaveIdField.setMirror(mirror);
		panel2.addComponent(slaveIdField);
		
		addressField = new WIntegerField(statusBar, "Address", 0, 65535, 0);
		addressField.setToolTipText("Address of first discrete input");
		addressField.setWidthChars(8);
		addressField.setMnemonic(KeyEvent.VK_A);
		addressField.setMirror(mirror);
		panel2.addComponent(addressField);
		
		countField = new WIntegerField(statusBar, "Count", 0, 65535, 1);
		countField.setToolTipText("Number of discrete inputs");
		countField.setWidthChars(8);
		countField.setMnemonic(KeyEvent.VK_O);
		countField.setMirror(mirror);
		panel2.addComponent(countField);
		
		// The model starts from the initial field values, base 0 and size 1. The address and count
		// listeners keep it in step afterwards.
		model = new CommandDiscreteTableModel(
				addressField.getValue(), countField.getValue(),
				isTester, isEditor, false);
		valuePanel = new CommandValuePanel("Received Data", model,
				statusBar, null, 10, isEditor);
		constraints.gridx = 2;
		constraints.gridwidth = 1;
		constraints.insets = new Insets(2, 5, 2, 5);
		panel.add(valuePanel, constraints);

		// This shared listener forwards slave ID and table edits unchanged to the panel's own
		// listeners.
		ValueListener listener = new ValueListener() {
		    public void valueChanged(ValueEvent event) {
		        Event.checkIsEventDispatchThread();
		        
		        listeners.fireValueChanged(event);
		    }};
		slaveIdField.addValueListener(listener);
		valuePanel.addValueListener(listener);
		
		addressField.addValueListener(new ValueListener() {
		    public void valueChanged(ValueEvent event) {
		    	// The base is pushed to the model only once an event is no longer changing, but
		    	// every event, changing or not, is still forwarded.
		    	if (!event.isChanging())
		    		model.setBase(addressField.getValue());
		        listeners.fireValueChanged(event);
		    }});
		
		countField.addValueListener(new ValueListener() {
		    public void valueChanged(ValueEvent event) {
		    	// The size follows the same rule as the address: the model is resized only on a
		    	// settled event, while every event is forwarded.
		    	if (!event.isChanging())
		    		model.setSize(countField.getValue());
		        listeners.fireValueChanged(event);
		    }});
	}
	
	public JPanel getPanel() {
		return panel;
	}
	
	public String getTitle() {
		return "2 Read Discrete Inputs";
	}
	
	public String getTag() {
		return "cmd_2";
	}
	
	public String getName() {
		return getTitle();
	}
	
	public Action getHelpAction() {
		return frontend.getHelpAction("command_define");
	}
	
	public void initialize() {
	}
	
	public void setEnabled(boolean enabled, boolean expected) {
		slaveIdField.setEnabled(enabled);
		countField.setEnabled(enabled);
		addressField.setEnabled(enabled);
		valuePanel.setEnabled(enabled);
		// Editing is cancelled when the panel is disabled or expected values are switched off, so
		// no half-entered expected value stays open.
		if (!enabled || !expected)
			valuePanel.cancelEditing();
		model.enableExpected(expected);
	}
	
	public void highlightErrors(boolean highlight) {
		valuePanel.highlightErrors(highlight);
	}
	
	/**
	 * Checking stops at the first invalid field. stopEditing comes last, so a pending table edit
	 * is committed only when all fields pass, and an edit it rejects also fails the check.
	 */
	public boolean checkFields() {
		Event.checkIsEventDispatchThread();
		
		if (!slaveIdField.checkValue())
			return false;
		if (!countField.checkValue())
			return false;
		if (!addressField.checkValue())
			return false;
		if (!valuePanel.stopEditing())
			return false;
		return true;
	}
	
	public void setSlaveId(int slaveId) {
		slaveIdField.setValue(slaveId);
	}
	
	public void setCommand(Command command) {
		// A null command resets the panel to defaults. The model base and size are set directly as
		// well, so the table follows the fields whether or not setValue notifies listeners.
		if (command == null) {
			int defaultSlaveId =
				settings.getGeneral().getSlaveId().getValue();
			slaveIdField.setValue(defaultSlaveId);
			addressField.setValue(0);
			countField.setValue(1);
			model.setBase(0);
			model.setSize(1);
			setActualResult(null);
			setExpectedResult(null);
		} else {
			Command2 command2 = (Command2)command;
			slaveIdField.setValue(command2.getSlaveId());
			addressField.setValue(command2.getAddress());
			countField.setValue(command2.getCount());
			model.setBase(command2.getAddress());
			model.setSize(command2.getCount());
			setActualResult(command2.getActualResult());
			setExpectedResult(command2.getExpectedResult());
		}
	}
	
	public void setActualResult(Command.Result result) {
		// The result is stored even when null, so a later createCommand carries no stale result. A
		// null result clears the model; otherwise the actual data are shown and any Modbus
		// exception is reported in the status bar.
		actualResult = (Command2.Result)result;
		if (result == null) {
			model.reset();
		} else {
			model.setActualData(actualResult.getActualData());
			ModbusException e = actualResult.getException();
			if (e != null)
				statusBar.showException(e);
		}
	}
	
	private void setExpectedResult(Command2.Result result) {
		// Expected data exist only in tester mode, and elsewhere this does nothing. Open edits are
		// cancelled before the expected data are replaced.
		if (isTester) {
			valuePanel.cancelEditing();
			if (result == null) {
				model.resetExpected();
			} else {
				model.setExpectedData(result.getExpectedData());
			}
		}
	}
	
	public void expectActual() {
		if (!isTester)
			return;
		
		// Copies what was actually received into the expected column. This runs in tester mode
		// only.
		valuePanel.cancelEditing();
		model.setExpectedData(model.getActualData());
	}
	
	public Command2 createCommand(String name,
			String description, ModbusException e) {
		Command2 command;
		// Tester commands carry the given exception and the expected data from the table, while
		// plain ones carry only the slave, address and count. Both get the panel's current actual
		// result.
		if (isTester) {
			command = new Command2(
				name,
				description,
				slaveIdField.getValue(),
				addressField.getValue(),
				countField.getValue(),
				e,
				model.getExpectedData());
		} else {
			command = new Command2(
				name,
				description,
				slaveIdField.getValue(),
				addressField.getValue(),
				countField.getValue());
		}
		command.setActualResult(actualResult);
		return command;
	}
	
	public boolean haveValuesChanged(Command command) {
		boolean result = false;
		Command2 command2 = (Command2)command;
		
		if (slaveIdField.hasValueChanged(command2.getSlaveId()))
			result = true;
		if (addressField.hasValueChanged(command2.getAddress()))
			result = true;
		if (countField.hasValueChanged(command2.getCount()))
			result = true;
		// In tester mode the command must carry an expected result, because its data are read
		// without a null check.
		if (isTester) {
			Command2.Result expectedResult = command2.getExpectedResult();
			if (valuePanel.haveExpectedValuesChanged(
					expectedResult.getExpectedData())) {
				result = true;
			}
		}
		
		return result;
	}

	public void addValueListener(ValueListener listener) {
	    listeners.addListener(listener);
	}
	
	public void removeValueListener(ValueListener listener) {
	    listeners.removeListener(listener);
	}
}
