/*
 * Builds the Swing panel for editing a raw byte command: a send byte table with its count field, a
 * table for the bytes actually received, and, only in tester mode, an expected-reply table with
 * its own count field. Listeners keep each count field and its table the same length once an edit
 * finishes, and push the expected bytes into the received table as compare data. Every edit event,
 * finished or still in progress, is re-fired to this panel's own value listeners. setCommand and
 * the result setters fill the tables from a CommandRaw, and createCommand builds one back from the
 * tables.
 */
package uk.co.norrotec.modbusgui;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.event.KeyEvent;

import javax.swing.Action;
import javax.swing.BoxLayout;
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
import uk.co.norrotec.util.Numeric;

public class CommandRawPanel implements CommandPanel {
	private final Frontend frontend;
	/**
	 * Listeners registered through addValueListener; each inner listener below re-fires its events
	 * here.
	 */
	private final ValueEventSource listeners;
	/**
	 * Tester mode adds the expected-reply controls to the layout and makes the result, expectation
	 * and command methods use them; otherwise those controls are built but never shown.
	 */
	private final boolean isTester;
	private final StatusBar statusBar;
	private final JPanel outerPanel;
	private final ByteTablePanel sendPanel;
	private final ByteTablePanel actualReceivePanel;
	private final ByteTablePanel expectedReceivePanel;
	private final WComponent<Integer> sendCountField;
	private final WComponent<Integer> receiveCountField;

	/**
	 * Must be called on the event dispatch thread, as the check below enforces.
	 */
	public CommandRawPanel(Frontend frontend, StatusBar statusBar,
			boolean isTester) {
		Event.checkIsEventDispatchThread();
		this.frontend = frontend;
		this.statusBar = statusBar;
		this.isTester = isTester;
		listeners = new ValueEventSource();

		outerPanel = new JPanel();
		outerPanel.setLayout(new BorderLayout());
		outerPanel.add(Gui.createDialogHeading("Send Raw Data", 16),
				BorderLayout.NORTH);

		GridBagPanel panel = new GridBagPanel();
		outerPanel.add(panel, BorderLayout.CENTER);

		GridBagPanel gbPanel = new GridBagPanel();
		GridBagConstraints gc = panel.createConstraints();
		panel.add(gbPanel, gc);

		// Starts at 1, the same count that setCommand(null) restores.
		sendCountField = new WIntegerField(statusBar, "Send count", 1, 65541, 1);
		sendCountField.setToolTipText("Number of data bytes to send");
		sendCountField.setWidthChars(6);
		sendCountField.setMnemonic(KeyEvent.VK_O);
		gbPanel.addComponent(sendCountField);

		// Created in every mode, since the listeners and setters below refer to it, but only added
		// to the layout in tester mode.
		receiveCountField = new WIntegerField(statusBar, "Receive count", 0,
				65533, 0);
		receiveCountField
				.setToolTipText("Expected number of data bytes");
		receiveCountField.setWidthChars(6);
		receiveCountField.setMnemonic(KeyEvent.VK_U);
		if (isTester)
			gbPanel.addComponent(receiveCountField);

		JPanel vertPanel = new JPanel();
		// The tables go in a second grid column, to the right of the count fields.
		gc.gridx = 1;
		panel.add(vertPanel, gc);
		vertPanel.setLayout(new BoxLayout(vertPanel, BoxLayout.Y_AXIS));

		sendPanel = new ByteTablePanel("Send Data", 1, true, false,
				statusBar, isTester ? 4 : 5);
		vertPanel.add(sendPanel);

		expectedReceivePanel = new ByteTablePanel("Expected Received Data",
				0, true, true, statusBar, 4);
		if (isTester)
			vertPanel.add(expectedReceivePanel);

		if (isTester)
			actualReceivePanel = new ByteTablePanel("Actual Received Data",
					0, false, true, statusBar, 4);
		else
			actualReceivePanel = new ByteTablePanel("Received Data", 0,
					false, true, statusBar, 5);
		vertPanel.add(actualReceivePanel);

		ValueListener forwardingListener = new ValueListener() {
			@Override
			public void valueChanged(ValueEvent e) {
				Event.checkIsEventDispatchThread();
				listeners.fireValueChanged(e);
			}
		};

		// Only a finished edit (not isChanging) sets the count field to the table's length;
		// intermediate events are still forwarded, so outside listeners see every change.
		sendPanel.addValueListener(new ValueListener() {
			@Override
			public void valueChanged(ValueEvent e) {
				if (!e.isChanging()) {
					sendCountField.setValue(sendPanel.getData().length);
				}
				listeners.fireValueChanged(e);
			}
		});

		// Mirror of the listener above: a committed count resizes the send table, so the table and
		// the field stay the same length whichever one the user edits.
		sendCountField.addValueListener(new ValueListener() {
			@Override
			public void valueChanged(ValueEvent e) {
				if (!e.isChanging()) {
					sendPanel
							.setSize(sendCountField.getValue().intValue());
				}
				listeners.fireValueChanged(e);
			}
		});

		// When the expected bytes are committed, the receive count follows their length and the
		// received table gets them as compare data.
		expectedReceivePanel.addValueListener(new ValueListener() {
			@Override
			public void valueChanged(ValueEvent e) {
				if (!e.isChanging()) {
					Numeric.Value[] d = expectedReceivePanel.getData();
					receiveCountField.setValue(d.length);
					actualReceivePanel.setCompareData(d);
				}
				listeners.fireValueChanged(e);
			}
		});

		// A committed receive count resizes both reply tables to the same length, then re-reads
		// the expected data after the resize and hands it to the received table for comparison.
		receiveCountField.addValueListener(new ValueListener() {
			@Override
			public void valueChanged(ValueEvent e) {
				if (!e.isChanging()) {
					int count = receiveCountField.getValue().intValue();
					expectedReceivePanel.setSize(count);
					actualReceivePanel.setSize(count);
					Numeric.Value[] d = expectedReceivePanel.getData();
					actualReceivePanel.setCompareData(d);
				}
				listeners.fireValueChanged(e);
			}
		});

	}

	@Override
	public JPanel getPanel() {
		return outerPanel;
	}

	@Override
	public String getTitle() {
		return "Send Raw Data";
	}

	@Override
	public String getTag() {
		return "cmd_raw";
	}

	@Override
	public String getName() {
		return "Send Raw Data";
	}

	@Override
	public Action getHelpAction() {
		return frontend.getHelpAction("commands#commands_basic");
	}

	@Override
	public void initialize() {
		// Nothing to do
	}

	/**
	 * Turns every edit control on or off together, whatever the mode.
	 */
	@Override
	public void setEnabled(boolean flag) {
		sendPanel.setEnabled(flag);
		sendCountField.setEnabled(flag);
		actualReceivePanel.setEnabled(flag);
		receiveCountField.setEnabled(flag);
		actualReceivePanel.setEnabled(flag);
		expectedReceivePanel.setEnabled(flag);
	}

	/**
	 * Touches only the expected-reply controls; the send and received tables keep their current
	 * state.
	 */
	@Override
	public void enableExpected(boolean flag) {
		receiveCountField.setEnabled(flag);
		expectedReceivePanel.setEnabled(flag);
	}

	@Override
	public void highlightErrors(boolean errors) {
		// Nothing to do
	}

	/**
	 * Commits pending table edits and validates the fields in the order send table, send count,
	 * receive count, expected table, and returns false at the first failure. The received table is
	 * not checked.
	 */
	@Override
	public boolean checkFields() {
		Event.checkIsEventDispatchThread();

		if (!sendPanel.stopEditing())
			return false;
		if (!sendCountField.checkValue())
			return false;
		if (!receiveCountField.checkValue())
			return false;
		if (!expectedReceivePanel.stopEditing())
			return false;

		return true;
	}

	@Override
	public void setSlaveId(int slaveId) {
		// Nothing to do
	}

	/**
	 * A null command resets to a single send byte and clears both result sets. Otherwise the count
	 * is set first and the send table gets a clone of the command's bytes, so edits in the table
	 * do not write into the command's own array.
	 */
	@Override
	public void setCommand(Command command) {
		if (command == null) {
			sendCountField.setValue(1);
			sendPanel.setSize(1);
			sendPanel.reset();
			setExpectedResults(null);
			setActualResults(null);
		} else {
			CommandRaw commandRaw = (CommandRaw) command;
			sendCountField.setValue(commandRaw.getSendData().length);
			sendPanel.setData(commandRaw.getSendData().clone());
			setExpectedResults(commandRaw.getExpectedResult());
			setActualResults(commandRaw.getActualResult());
		}
	}

	/**
	 * With no result in tester mode, the received table is resized to the receive count before it
	 * is reset, so it keeps the expected length. A real result's bytes are shown, and any
	 * ModbusException carried by it goes to the status bar.
	 */
	@Override
	public void setActualResults(Command.Result result) {
		if (result == null) {
			if(isTester)
				actualReceivePanel.setSize(receiveCountField.getValue().intValue());
			actualReceivePanel.reset();
		} else {
			CommandRaw.Result rawResult = (CommandRaw.Result) result;
			Numeric.Value[] data = rawResult.getReceiveData();
			actualReceivePanel.setData(data);
			ModbusException exception = result.getException();
			if (exception != null)
				statusBar.showException(exception);
		}
	}

	/**
	 * Does nothing outside tester mode. A null result empties the expected table, sets the count
	 * to zero and removes the compare data; otherwise the expected table, count and compare data
	 * all take the result's bytes.
	 */
	private void setExpectedResults(Command.Result result) {
		if (!isTester)
			return;

		if (result == null) {
			expectedReceivePanel.reset();
			receiveCountField.setValue(0);
			expectedReceivePanel.setSize(0);
			actualReceivePanel
					.setCompareData((Numeric.Value[]) null);
		} else {
			CommandRaw.Result rawResult = (CommandRaw.Result) result;
			Numeric.Value[] data = rawResult.getReceiveData();
			expectedReceivePanel.setData(data);
			receiveCountField.setValue(data.length);
			actualReceivePanel.setCompareData(data);
		}
	}

	/**
	 * Tester mode only: copies the received bytes into the expected table, so afterwards the
	 * received table is compared against its own contents.
	 */
	@Override
	public void expectActual() {
		if (!isTester)
			return;

		Numeric.Value[] data = actualReceivePanel.getData();
		expectedReceivePanel.setData(data);
		receiveCountField.setValue(data.length);
		actualReceivePanel.setCompareData(data);
	}

	/**
	 * In tester mode the command also carries the exception and the expected bytes; otherwise it
	 * holds only the send bytes, and the exception argument is not passed on.
	 */
	@Override
	public CommandRaw createCommand(String name, ModbusException exception) {
		if (isTester)
			return new CommandRaw(name, sendPanel.getData(), exception,
					expectedReceivePanel.getData());

		return new CommandRaw(name, sendPanel.getData());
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
