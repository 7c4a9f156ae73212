package uk.co.norrotec.modbusgui;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.event.KeyEvent;

import javax.swing.Action;
import javax.swing.JPanel;

import uk.co.norrotec.event.Event;
import uk.co.norrotec.event.ValueEvent;
import uk.co.norrotec.event.ValueEventSource;
import uk.co.norrotec.event.ValueListener;
import uk.co.norrotec.gui.GridBagPanel;
import uk.co.norrotec.gui.Gui;
import uk.co.norrotec.gui.StatusBar;
import uk.co.norrotec.gui.WComponent;
import uk.co.norrotec.gui.WIntegerField;
import uk.co.norrotec.modbus.ModbusException;

/**
 * Function 2: Read Discrete Inputs
 * 
 * A panel managing settings and data for function 2 commands.
 */
public class Command2Panel implements CommandPanel {
	private final Frontend frontend;
	private final Settings settings;
	private final ValueEventSource listeners;
	private final boolean isTester;
	private final StatusBar statusBar;
	private final JPanel outerPanel;
	private final CommandDiscreteTableModel model;
	private final CommandValuePanel valuePanel;
	private final WComponent<Integer> addressField;
	private final WComponent<Integer> countField;
	private final WComponent<Integer> slaveIdField;
	
	/**
	 * Construct a GUI component for function 2.
	 * 
	 * @param frontend
	 *            the modbusgui frontend
	 * 
	 * @param settings
	 *            settings providing the default slave ID
	 * 
	 * @param statusBar
	 *            status bar used to display error messages
	 * 
	 * @param isTester
	 *            whether expected results are handled by this panel
	 */
	public Command2Panel
		(Frontend frontend, Settings settings, StatusBar statusBar,
		 boolean isTester)
	{
		Event.checkIsEventDispatchThread();
		
		this.frontend = frontend;
		this.settings = settings; 
		this.statusBar = statusBar;
		this.isTester = isTester;
		
		listeners = new ValueEventSource();
		
		outerPanel = new JPanel();
		outerPanel.setLayout(new BorderLayout());

		outerPanel.add(Gui.createDialogHeading
			("2 Read Discrete Inputs", 16), BorderLayout.NORTH); //$NON-NLS-1$
		
		GridBagPanel panel = new GridBagPanel();
		outerPanel.add(panel, BorderLayout.CENTER);

		GridBagPanel fieldPanel = new GridBagPanel();
		GridBagConstraints constraints = panel.createConstraints();
		panel.add(fieldPanel, constraints);
		
		// A stored slave ID of 0 becomes 1 because the field below accepts only 1 to 255.
		int slaveId = settings.getGeneral().getSlaveId().getValue();
		if (slaveId == 0)
			slaveId = 1;

		slaveIdField = new WIntegerField
			(
			 statusBar, "Slave ID", //$NON-NLS-1$
			 1, 255, slaveId
			 );
		slaveIdField.setToolTipText
			("Slave identifier"); //$NON-NLS-1$
		slaveIdField.setWidthChars(4);
		slaveIdField.setMnemonic(KeyEvent.VK_I);
		fieldPanel.addComponent(slaveIdField);

		addressField = new WIntegerField
			(
			 statusBar, "Address", //$NON-NLS-1$
			 0, 65535, 0
			 );
		addressField.setToolTipText
			("Address of first discrete input"); //$NON-NLS-1$
		addressField.setWidthChars(8);
		addressField.setMnemonic(KeyEvent.VK_A);
		fieldPanel.addComponent(addressField);
		
		countField = new WIntegerField
			(
			 statusBar, "Count", //$NON-NLS-1$
			 1, 65535, 1
			 );
		countField.setToolTipText
			("Number of discrete inputs"); //$NON-NLS-1$
		countField.setWidthChars(8);
		countField.setMnemonic(KeyEvent.VK_O);
		fieldPanel.addComponent(countField);
		
		// The model is seeded from the fields' starting values (base 0, size 1), so the fields
		// must be created first.
		model = new CommandDiscreteTableModel
			(addressField.getValue(), countField.getValue(), isTester, false);

		valuePanel = new CommandValuePanel
			("Received Data", model, //$NON-NLS-1$
			 statusBar, 10);

		// gridx 1 places the value panel to the right of the field panel, which uses the default
		// column.
		constraints.gridx = 1;
		panel.add(valuePanel, constraints);
		
		// The slave ID and the value panel have no model side effects, so their events are just
		// passed on.
		ValueListener panelListener = new ValueListener() {
			@Override
			public void valueChanged(ValueEvent event) {
				Event.checkIsEventDispatchThread();
				listeners.fireValueChanged(event);
			}
		};

		slaveIdField.addValueListener(panelListener);
		valuePanel.addValueListener(panelListener);

		// The model base follows the address only on a final value, but every event, including
		// in-progress ones, is still forwarded.
		addressField.addValueListener(new ValueListener() {
			@Override
			public void valueChanged(ValueEvent event) {
				if (!event.isChanging())
					model.setBase(addressField.getValue());
				listeners.fireValueChanged(event);
			}
		});

		countField.addValueListener(new ValueListener() {
			@Override
			public void valueChanged(ValueEvent event) {
				if (!event.isChanging())
					model.setSize(countField.getValue());
				listeners.fireValueChanged(event);
			}
		});
	}

	/**
	 * Required by CommandPanel interface.
	 */
	@Override
	public JPanel getPanel() {
		return outerPanel;
	}

	/**
	 * Required by CommandPanel interface.
	 */
	@Override
	public String getTitle() {
		return "2 Read Discrete Inputs"; //$NON-NLS-1$
	}
	
	/**
	 * Required by CommandPanel interface.
	 */
	@Override
	public String getTag() { return "cmd_2"; } //$NON-NLS-1$
	
	/**
	 * Required by CommandPanel interface.
	 */
	@Override
	public String getName() {
		return "2 Read Discrete Inputs"; //$NON-NLS-1$
	}

	/**
	 * Required by CommandPanel interface.
	 */
	@Override
	public Action getHelpAction() {
		return frontend.getHelpAction("commands#commands_basic"); //$NON-NLS-1$
	}
	
	/**
	 * Required by CommandPanel interface.
	 */
	@Override
	public void initialize() {
		// does nothing
	}
	
	/**
	 * Required by CommandPanel interface.
	 */
	@Override
	public void setEnabled(boolean enabled) {
		slaveIdField.setEnabled(enabled);
		countField.setEnabled(enabled);
		addressField.setEnabled(enabled);
		valuePanel.setEnabled(enabled);
	}
	
	/**
	 * Required by CommandPanel interface.
	 */
	@Override
	public void enableExpected(boolean enable) {
		if (!enable)
			// cancel any edit in progress before disabling expected data
			valuePanel.cancelEditing();
		model.enableExpected(enable);
	}
	
	/**
	 * Required by CommandPanel interface.
	 */
	@Override
	public void highlightErrors(boolean highlight) {
		valuePanel.highlightErrors(highlight);
	}
	
	/**
	 * Required by CommandPanel interface.
	 * 
	 * Check that the data fields on the panel contain the right types and
	 * ranges of values.
	 * 
	 * @return true if all fields are valid, false on error
	 */
	@Override
	public boolean checkFields() {
		// The fields are checked in order and the first failure returns. A pending cell edit is
		// committed only after the fields are valid.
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
	
	/**
	 * Required by CommandPanel interface.
	 * 
	 * Set a new slave ID.
	 * 
	 * @param slaveId the new slave ID to set
	 */
	@Override
	public void setSlaveId(int slaveId) {
		// A slave ID of 0 becomes 1 so the value stays within the field's range of 1 to 255.
		if (slaveId == 0)
			slaveId = 1;
		slaveIdField.setValue(slaveId);
	}

	/**
	 * Required by CommandPanel interface.
	 * 
	 * Set the values displayed for a command
	 * 
	 * @param command A Command2, or null to set the model to its default values
	 */
	@Override
	public void setCommand(Command command) {
		// With no command, the fields and model return to slave ID from settings, address 0 and
		// count 1. The model is updated explicitly alongside each field.
		if (command == null) {
			int slaveId = settings.getGeneral().getSlaveId().getValue();
			if (slaveId == 0)
				slaveId = 1;
			
			slaveIdField.setValue(slaveId);
			addressField.setValue(0);
			countField.setValue(1);
			model.setBase(0);
			model.setSize(1);
			setActualResults(null);
			setExpectedResults(null);
		}
		else {
			// Any command other than a Command2 fails here with a ClassCastException.
			Command2 command2 = (Command2)command; 
			slaveIdField.setValue(command2.getSlaveId());
			addressField.setValue(command2.getAddress());
			countField.setValue(command2.getCount());
			model.setBase(command2.getAddress());
			model.setSize(command2.getCount());
			setActualResults(command2.getActualResult());
			setExpectedResults(command2.getExpectedResult());
		}
	}

	/**
	 * Required by CommandPanel interface.
	 * 
	 * Update the model with actual results
	 * 
	 * @param result The actual results returned from the slave, or null if no
	 * results were returned
	 */
	@Override
	public void setActualResults(Command.Result result) {
		// A null result means nothing came back, so the received data is cleared.
		if (result == null)
			model.reset(); // clear data
		else {
			Command2.Result res = (Command2.Result)result;
			model.setActualData(res.getData());
			// A returned exception is shown in the status bar, and any data in the result is still
			// loaded.
			ModbusException ex = result.getException();
			if (ex != null)
				statusBar.showException(ex);
		}
	}

	/**
	 * Update the model with expected results
	 * 
	 * Must be called on the EDT.
	 * 
	 * @param result The expected results, or null for default values
	 */
	private void setExpectedResults(Command.Result result) {
		if (!isTester)
			return;
		
		// A pending edit is cancelled before expected data is replaced so that it is not applied
		// over the new values.
		valuePanel.cancelEditing();
		if (result == null)
			model.resetExpected();
		else {
			Command2.Result res = (Command2.Result)result;
			model.setExpectedData(res.getData());
		}
	}
	
	/**
	 * Required by CommandPanel interface.
	 * 
	 * Expect the actual results
	 */
	@Override
	public void expectActual() {
		if (!isTester)
			return;
		
		// The current actual data becomes the expected data, so the next run is compared against
		// it.
		model.setExpectedData(model.getActualData());
	}
	
	/**
	 * Required by CommandPanel interface.
	 * 
	 * Return a command to match the slave id, range and model contents.
	 * 
	 * @param name
	 *            The name of the command
	 * @param exception
	 *            expected exception
	 * @return a new Command2 object
	 */
	@Override
	public Command2 createCommand(String name, ModbusException exception) {
		// In tester mode the command also carries the expected exception and expected data.
		// Otherwise only the slave ID, address and count are recorded.
		if (isTester)
			return
				new Command2
				(
				 name, slaveIdField.getValue(), addressField.getValue(),
				 countField.getValue(), exception, model.getExpectedData()
				 );
		else
			return
				new Command2
				(
				 name, slaveIdField.getValue(), addressField.getValue(),
				 countField.getValue()
				 );
	}

	/**
	 * Required by CommandPanel interface.
	 */
	@Override
	public void addValueListener(ValueListener listener) {
		listeners.addListener(listener);
	}

	/**
	 * Required by CommandPanel interface.
	 */
	@Override
	public void removeValueListener(ValueListener listener) {
		listeners.removeListener(listener);
	}
}
