/*
 * Builds the Swing panel for the slave ID report command and moves data between it and a
 * Command17. Outside tester mode it shows a slave ID field and a read-only byte table and text
 * view of the received data. In tester mode it adds an expected-size field and an editable
 * expected byte table and text view. Three listeners keep these views in step and push the
 * expected bytes into the received table as compare data. Events from the slave ID field and, in
 * tester mode, from the expected views are forwarded to listeners registered through
 * addValueListener.
 */
package uk.co.norrotec.modbusgui;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.event.KeyEvent;
import java.io.UnsupportedEncodingException;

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
import uk.co.norrotec.gui.WTextField;
import uk.co.norrotec.modbus.ModbusException;
import uk.co.norrotec.util.Numeric;

// 17 Report slave ID command panel
// ---------------------------------------------------------------------

public class Command17Panel implements CommandPanel {

	/**
	 * In tester mode, the expected data is shown three ways: as a byte table, as text and as a
	 * size. The listeners below keep these views and the actual table's compare data in step.
	 */
	private final Frontend frontend;
	private final Settings settings;
	/**
	 * Receives the events forwarded from the panel's own fields, so a listener added through
	 * addValueListener sees every change, including intermediate ones from most fields.
	 */
	private final ValueEventSource listeners;
	/**
	 * Decides which components exist: when false, the expected table and text field are null and
	 * the expected-size field is created but never added to the layout.
	 */
	private final boolean isTester;
	private final StatusBar statusBar;
	private final JPanel outerPanel;
	/**
	 * Present in both modes, titled "Actual Data" in tester mode and "Received Data" otherwise; it
	 * is the only data view shown outside tester mode.
	 */
	private final ByteTablePanel actualDataPanel;
	private final ByteTablePanel expectedDataPanel;
	private final WTextField actualDataField;
	private final WTextField expectedDataField;
	/**
	 * Created in both modes so the field reference is never null, but it only gets a listener and
	 * a place in the layout when isTester is true.
	 */
	private final WComponent<Integer> expectedSizeField;
	private final WComponent<Integer> slaveIdField;

	// -----------------------------------------------------------------

	public Command17Panel(Frontend frontend, Settings settings,
			StatusBar statusBar, boolean isTester) {
		// Must be constructed on the event dispatch thread.
		Event.checkIsEventDispatchThread();
		this.frontend = frontend;
		this.settings = settings;
		this.statusBar = statusBar;
		this.isTester = isTester;
		listeners = new ValueEventSource();

		// Heading goes at the top and the grid of fields and data below it in the centre.
		outerPanel = new JPanel();
		outerPanel.setLayout(new BorderLayout());
		outerPanel.add(
				Gui.createDialogHeading(Command17.typeName, 16),
				BorderLayout.NORTH);

		GridBagPanel mainPanel = new GridBagPanel();
		outerPanel.add(mainPanel, BorderLayout.CENTER);

		GridBagPanel slavePanel = new GridBagPanel();
		// These constraints are reused for the data panel after gridx is set to 1, which places
		// the data to the right of the slave ID column.
		GridBagConstraints mainConstraints = mainPanel.createConstraints();
		mainPanel.add(slavePanel, mainConstraints);

		// The field's range starts at 1, so a configured slave ID of 0 is shown as 1.
		int slaveId = (Integer) settings.getGeneral().getSlaveId().getValue();
		if (slaveId == 0)
			slaveId = 1;
		slaveIdField = new WIntegerField(statusBar, "Slave ID", 1, 255, slaveId);
		slaveIdField.setToolTipText("Slave identifier");
		slaveIdField.setWidthChars(4);
		slaveIdField.setMnemonic(KeyEvent.VK_I);
		slavePanel.addComponent(slaveIdField);

		// Accepts 0 to 65533 bytes; the initial 0 matches the expected table, which is created
		// with no data.
		expectedSizeField = new WIntegerField(statusBar, "Expected size", 0,
				65535 - 2, 0);
		expectedSizeField.setToolTipText("Expected number of data bytes");
		expectedSizeField.setWidthChars(6);
		expectedSizeField.setMnemonic(KeyEvent.VK_O);
		if (isTester)
			slavePanel.addComponent(expectedSizeField);

		GridBagPanel dataPanel = new GridBagPanel();
		mainConstraints.gridx = 1;
		mainPanel.add(dataPanel, mainConstraints);

		if (isTester) {
			expectedDataPanel = new ByteTablePanel("Expected Data", 0, true,
					true, statusBar, 4);
			GridBagConstraints c = dataPanel.createConstraints();
			c.fill = GridBagConstraints.HORIZONTAL;
			c.weightx = 1;
			dataPanel.add(expectedDataPanel, c);
			expectedDataField = new WTextField(statusBar, null);
			expectedDataField.setWidthChars(30);
			c = dataPanel.createConstraints();
			c.fill = GridBagConstraints.HORIZONTAL;
			c.weightx = 1;
			dataPanel.add(expectedDataField.getComponent(), c);

			actualDataPanel = new ByteTablePanel("Actual Data", 0, false, false,
					statusBar, 4);
			c = dataPanel.createConstraints();
			c.fill = GridBagConstraints.HORIZONTAL;
			c.weightx = 1;
			dataPanel.add(actualDataPanel, c);
			actualDataField = new WTextField(statusBar, null);
			actualDataField.setWidthChars(30);
			actualDataField.setEditable(false);
			c = dataPanel.createConstraints();
			c.fill = GridBagConstraints.HORIZONTAL;
			c.weightx = 1;
			dataPanel.add(actualDataField.getComponent(), c);
			// Seeds the comparison before any listener fires.
			actualDataPanel.setCompareData(expectedDataPanel.getData());
			// Table edits update the size and the compare data only once editing finishes. Every
			// event, including intermediate ones, is still forwarded.
			ValueListener l1 = new ValueListener() {
				@Override
				public void valueChanged(ValueEvent event) {
					if (!event.isChanging()) {
						Numeric.Value[] data;
						data = expectedDataPanel.getData();
						// Reads back from the table, so the size and text follow whatever the
						// table holds after the edit.
						expectedSizeField.setValue(data.length);
						setText(expectedDataField, data);
						actualDataPanel.setCompareData(data);
					}
					listeners.fireValueChanged(event);
				}
			};
			expectedDataPanel.addValueListener(l1);
			// The text is encoded as UTF-8, so a non-ASCII character yields several bytes. For
			// example, "é" gives 2 bytes and a size of 2. Intermediate changes are neither applied
			// nor forwarded.
			ValueListener l2 = new ValueListener() {
				@Override
				public void valueChanged(ValueEvent event) {
					if (event.isChanging())
						return;
					try {
						String s = expectedDataField.getValue();
						Numeric.Value[] data = Numeric
								.fromByteArray(s.getBytes("UTF-8"));
						// Table, size and compare data all take the same array, so they agree; the
						// text field keeps the text exactly as typed.
						expectedDataPanel.setData(data);
						expectedSizeField.setValue(data.length);
						actualDataPanel.setCompareData(data);
					} catch (UnsupportedEncodingException e) {
						// Every Java platform supports UTF-8.
						throw new AssertionError("Unreachable");
					}
					listeners.fireValueChanged(event);
				}
			};
			expectedDataField.addValueListener(l2);
			// The table is resized first and then re-read, so the compare data has the new length.
			ValueListener l3 = new ValueListener() {
				@Override
				public void valueChanged(ValueEvent event) {
					if (!event.isChanging()) {
						// For example, with 5 bytes in the table and a new size of 3, the table is
						// resized to 3 and the text and compare data are rebuilt from the values
						// read back.
						int size = expectedSizeField.getValue();
						Numeric.Value[] data;
						expectedDataPanel.setSize(size);
						data = expectedDataPanel.getData();
						setText(expectedDataField, data);
						actualDataPanel.setCompareData(data);
					}
					listeners.fireValueChanged(event);
				}
			};
			expectedSizeField.addValueListener(l3);
		} else {
			// With these null, the methods that touch expected views check isTester first, except
			// enableExpected.
			expectedDataPanel = null;
			expectedDataField = null;
			actualDataPanel = new ByteTablePanel("Received Data", 0, false,
					false, statusBar, 5);
			GridBagConstraints c = dataPanel.createConstraints();
			c.fill = GridBagConstraints.HORIZONTAL;
			c.weightx = 1;
			dataPanel.add(actualDataPanel, c);
			actualDataField = new WTextField(statusBar, null);
			actualDataField.setWidthChars(30);
			actualDataField.setEditable(false);
			c = dataPanel.createConstraints();
			c.fill = GridBagConstraints.HORIZONTAL;
			c.weightx = 1;
			dataPanel.add(actualDataField.getComponent(), c);
		}

		// Forwards every slave ID event, intermediate ones included, after checking that it runs
		// on the event dispatch thread.
		ValueListener slaveIdListener = new ValueListener() {
			@Override
			public void valueChanged(ValueEvent e) {
				Event.checkIsEventDispatchThread();
				listeners.fireValueChanged(e);
			}
		};
		slaveIdField.addValueListener(slaveIdListener);
	}

	// -----------------------------------------------------------------

	@Override
	public JPanel getPanel() {
		// Returns the same panel built in the constructor on every call.
		return outerPanel;
	}

	// -----------------------------------------------------------------

	@Override
	public String getTitle() {
		return Command17.typeName;
	}

	// -----------------------------------------------------------------

	@Override
	public String getTag() {
		return Command17.tag;
	}

	// -----------------------------------------------------------------

	@Override
	public String getName() {
		return Command17.typeName;
	}

	@Override
	public Action getHelpAction() {
		// Uses the same help topic key as the holding-register panel.
		return frontend.getHelpAction("commands#commands_basic");
	}

	// -----------------------------------------------------------------

	@Override
	public void initialize() {
	}

	// -----------------------------------------------------------------

	@Override
	public void setEnabled(boolean enabled) {
		// The received table follows the enabled state in both modes; the expected views are
		// touched only in tester mode, where they are not null.
		slaveIdField.setEnabled(enabled);
		actualDataPanel.setEnabled(enabled);
		if (isTester) {
			expectedSizeField.setEnabled(enabled);
			expectedDataPanel.setEnabled(enabled);
			expectedDataField.setEnabled(enabled);
		}
	}

	// -----------------------------------------------------------------

	@Override
	public void enableExpected(boolean enable) {
		// Only valid in tester mode, because the expected fields are null otherwise.
		expectedSizeField.setEnabled(enable);
		expectedDataPanel.setEnabled(enable);
		expectedDataField.setEnabled(enable);
	}

	// -----------------------------------------------------------------

	@Override
	public void highlightErrors(boolean highlight) {
		// The actual table holds the compare data set by the listeners, so highlighting is
		// delegated to it alone.
		actualDataPanel.highlightErrors(highlight);
	}

	// -----------------------------------------------------------------

	@Override
	public boolean checkFields() {
		Event.checkIsEventDispatchThread();
		// Clears the status bar first, so a message from an earlier check does not remain.
		statusBar.clear();
		// Checks stop at the first failure and return false without checking the rest.
		if (!slaveIdField.checkValue())
			return false;
		if (isTester) {
			// Commits any pending table edit before the size is checked.
			if (!expectedDataPanel.stopEditing())
				return false;
			if (!expectedSizeField.checkValue())
				return false;
		}
		return true;
	}

	// -----------------------------------------------------------------

	@Override
	public void setSlaveId(int slaveId) {
		// Keeps the value within the field's range of 1 to 255.
		if (slaveId == 0)
			slaveId = 1;
		slaveIdField.setValue(slaveId);
	}

	// -----------------------------------------------------------------

	@Override
	public void setCommand(Command command) {
		// With no command, the slave ID is reset from the general settings with the same 0-to-1
		// rule, and both actual and expected data are cleared.
		if (command == null) {
			int slaveId = (Integer) settings.getGeneral().getSlaveId()
					.getValue();
			if (slaveId == 0)
				slaveId = 1;
			slaveIdField.setValue(slaveId);
			setActualResults(null);
			setExpectedResults(null);
		} else {
			// A command of any other type makes this cast throw ClassCastException.
			Command17 c = (Command17) command;
			slaveIdField.setValue(c.getSlaveId());
			setActualResults(c.getActualResult());
			setExpectedResults(c.getExpectedResult());
		}
	}

	// -----------------------------------------------------------------

	private void setText(WTextField field, Numeric.Value[] values) {
		try {
			// Bytes that are not valid UTF-8 are decoded to replacement characters. The text may
			// therefore not give back the same bytes.
			field.setValue(new String(Numeric.toByteArray(values), "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			throw new AssertionError("Unreachable");
		}
	}

	// -----------------------------------------------------------------

	@Override
	public void setActualResults(Command.Result result) {
		// A null result empties both the received table and its text view.
		if (result == null) {
			actualDataPanel.reset();
			actualDataField.setValue("");
		} else {
			Numeric.Value[] values;
			// The data is shown in the table and its text view before any exception is reported.
			Command17.Result r = (Command17.Result) result;
			values = r.getData();
			actualDataPanel.setData(values);
			setText(actualDataField, values);
			ModbusException exception = result.getException();
			// With an exception the data is empty, so the status bar carries the outcome.
			if (exception != null)
				statusBar.showException(exception);
		}
	}

	// -----------------------------------------------------------------

	private void setExpectedResults(Command.Result result) {
		// Does nothing outside tester mode; a null result becomes an empty array, so the size is
		// set to 0 and the compare data is emptied.
		if (isTester) {
			Numeric.Value[] values;
			if (result == null)
				values = new Numeric.Value[0];
			else {
				Command17.Result r = (Command17.Result) result;
				values = r.getData();
			}
			expectedDataPanel.setData(values);
			setText(expectedDataField, values);
			expectedSizeField.setValue(values.length);
			// Set last, so the compare data matches the expected table, text and size filled in
			// above.
			actualDataPanel.setCompareData(values);
		}
	}

	// -----------------------------------------------------------------

	@Override
	public void expectActual() {
		// Copies the received data into all expected views and makes it the comparison target.
		if (!isTester)
			return;
		// Takes what the received table holds now, so calling this before any result arrives
		// copies whatever that table holds.
		Numeric.Value[] data = actualDataPanel.getData();
		expectedDataPanel.setData(data);
		setText(expectedDataField, data);
		expectedSizeField.setValue(data.length);
		actualDataPanel.setCompareData(data);
	}

	// -----------------------------------------------------------------

	@Override
	public Command17 createCommand(String name, ModbusException exception) {
		// The exception argument is used only in tester mode.
		int slaveId = slaveIdField.getValue();
		// In tester mode the command carries the expected bytes and the given exception; otherwise
		// it is built from the name and slave ID only.
		if (isTester) {
			Numeric.Value[] data = expectedDataPanel.getData();
			return new Command17(name, slaveId, exception, data);
		} else
			return new Command17(name, slaveId);
	}

	// -----------------------------------------------------------------

	@Override
	public void addValueListener(ValueListener listener) {
		// Listeners added here get events through the forwarding set up in the constructor.
		listeners.addListener(listener);
	}

	// -----------------------------------------------------------------

	@Override
	public void removeValueListener(ValueListener listener) {
		listeners.removeListener(listener);
	}

	// -----------------------------------------------------------------

}
