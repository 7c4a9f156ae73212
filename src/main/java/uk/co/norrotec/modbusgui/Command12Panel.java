/*
 * Builds and drives the Swing panel for the Modbus "12 Get Comm Event Log" command: a slave ID
 * field, read-only status, event count and message count fields, and an events table backed by the
 * inner EventsModel. In tester mode each response field gets a paired editable expected field and
 * the table gets an expected column, and highlightErrors paints mismatches between actual and
 * expected. setCommand, setActualResult and setExpectedResult load values into the fields and the
 * model and then re-run highlighting, while createCommand and haveValuesChanged read those values
 * back. Edits to the slave ID and, in tester mode, to the expected fields are re-fired to
 * listeners added through addValueListener.
 */
package uk.co.norrotec.modbusgui;

import static uk.co.norrotec.event.Event.checkIsEventDispatchThread;
import static uk.co.norrotec.gui.Gui.COLOUR_BACKGROUND_ERROR;
import static uk.co.norrotec.gui.Gui.COLOUR_BACKGROUND_INACTIVE;
import static uk.co.norrotec.util.Numeric.Type.int16;

import java.awt.GridBagConstraints;
import java.awt.event.KeyEvent;

import javax.swing.Action;
import javax.swing.JLabel;
import javax.swing.JPanel;

import uk.co.norrotec.event.ValueEvent;
import uk.co.norrotec.event.ValueEventSource;
import uk.co.norrotec.event.ValueListener;
import uk.co.norrotec.gui.GridBagPanel;
import uk.co.norrotec.gui.Gui;
import uk.co.norrotec.gui.HasCellLabels;
import uk.co.norrotec.gui.MirrorField;
import uk.co.norrotec.gui.StatusBar;
import uk.co.norrotec.gui.WComponent;
import uk.co.norrotec.gui.WIntegerField;
import uk.co.norrotec.gui.WNumericField;
import uk.co.norrotec.modbus.ModbusException;
import uk.co.norrotec.util.Numeric.PatVal;
import uk.co.norrotec.util.Numeric.Type;
import uk.co.norrotec.util.Numeric.Value;
import uk.co.norrotec.util.ValueException;

public class Command12Panel implements CommandPanel {

	/**
	 * Element type for the events table; actual and expected event values are parsed with it and
	 * start out as its undefined value.
	 */
	private static final Type type = Type.uint8;

	private final Frontend frontend;
	private final Settings settings;
	private final ValueEventSource listeners;
	private final boolean isTester;
	private final boolean isEditor;
	/**
	 * Whether mismatches are painted; it starts true and is changed only through
	 * highlightErrors(boolean).
	 */
	private boolean highlight;
	private final StatusBar statusBar;

	private final GridBagPanel panel;
	private final EventsModel model;
	private final CommandValuePanel valuePanel;

	private final WNumericField statusField;
	private final WNumericField expectedStatusField;
	private final WNumericField eventCountField;
	private final WNumericField expectedEventCountField;
	private final WNumericField msgCountField;
	private final WNumericField expectedMsgCountField;
	private final WComponent<Integer> slaveIdField;

	private final JLabel actualLabel;
	private final JLabel expectedLabel;
	private final JLabel eventsLabel;

	/**
	 * Last result given to setActualResult, or null when there is none; createCommand attaches it
	 * to every command it builds.
	 */
	private Command12.Result actualResult;

	// --------------------------------------------------------------

	public Command12Panel(Frontend frontend, Settings settings,
			StatusBar statusBar, MirrorField mirror, boolean isTester,
			boolean isEditor) {
		// The constructor builds Swing components, so it must run on the event dispatch thread.
		checkIsEventDispatchThread();
		this.frontend = frontend;
		this.settings = settings;
		this.statusBar = statusBar;
		this.isTester = isTester;
		this.isEditor = isEditor;
		listeners = new ValueEventSource();
		highlight = true;
		actualResult = null;

		panel = new GridBagPanel();
		// The title spans three grid columns: the label, the expected value and the actual value.
		panel.addTitle("12 Get Comm Event Log", 3);

		// Slave ID field
		int defSlaveId = settings.getGeneral().getSlaveId().getValue();
		// The slave ID is limited to 0 to 255 and starts from the general settings' default.
		slaveIdField = new WIntegerField(statusBar, "Slave ID", 0, 255,
				defSlaveId);
		slaveIdField.setToolTipText("Slave identifier");
		slaveIdField.setWidthChars(4);
		slaveIdField.setMnemonic(KeyEvent.VK_I);
		slaveIdField.setMirror(mirror);

		GridBagConstraints c = panel.createConstraints();
		panel.add(slaveIdField.getLabel(), c);
		c.gridx = 1;
		// Spanning columns 1 and 2 lines the slave ID up under both the expected and actual
		// columns of the tester layout.
		c.gridwidth = 2;
		panel.add(slaveIdField.getComponent(), c);

		// Status fields
		statusField = new WNumericField(statusBar, "Status");
		// The response fields only display what came back, so they are uint16 and not editable.
		statusField.setType(Type.uint16);
		statusField.setEditable(false);
		statusField.setToolTipText("Status received in response");
		statusField.setWidthChars(8);

		eventCountField = new WNumericField(statusBar, "Event Count");
		eventCountField.setType(Type.uint16);
		eventCountField.setEditable(false);
		eventCountField.setToolTipText("Event count received in response");
		eventCountField.setWidthChars(8);

		msgCountField = new WNumericField(statusBar, "Message Count");
		msgCountField.setType(Type.uint16);
		msgCountField.setEditable(false);
		msgCountField.setToolTipText("Message count received in response");
		msgCountField.setWidthChars(8);

		// The tester layout has a header row, then one row per response value: the actual field's
		// label in column 0, the expected field in column 1 and the actual field in column 2.
		if (isTester) {
			actualLabel = new JLabel("Actual Result");
			expectedLabel = new JLabel("Expected Result");
			expectedStatusField = new WNumericField(statusBar, null, true);
			// Expected values start undefined until a command or expectActual fills them.
			expectedStatusField.setValue(Type.uint16.undef);
			expectedStatusField.setToolTipText("Status expected in response");
			expectedStatusField.setWidthChars(8);
			expectedStatusField.setMirror(mirror, "Status");

			expectedEventCountField = new WNumericField(statusBar, null, true);
			expectedEventCountField.setValue(Type.uint16.undef);
			expectedEventCountField
					.setToolTipText("Event count expected in response");
			expectedEventCountField.setWidthChars(8);
			expectedEventCountField.setMirror(mirror, "Event Count");

			expectedMsgCountField = new WNumericField(statusBar, null, true);
			expectedMsgCountField.setValue(Type.uint16.undef);
			expectedMsgCountField
					.setToolTipText("Message count expected in response");
			expectedMsgCountField.setWidthChars(8);
			expectedMsgCountField.setMirror(mirror, "Message Count");

			c = panel.createConstraints();
			c.gridx = 1;
			panel.add(expectedLabel, c);
			c.gridx = 2;
			panel.add(actualLabel, c);

			c = panel.createConstraints();
			panel.add(statusField.getLabel(), c);
			c.gridx = 1;
			panel.add(expectedStatusField.getComponent(), c);
			c.gridx = 2;
			panel.add(statusField.getComponent(), c);

			c = panel.createConstraints();
			panel.add(eventCountField.getLabel(), c);
			c.gridx = 1;
			panel.add(expectedEventCountField.getComponent(), c);
			c.gridx = 2;
			panel.add(eventCountField.getComponent(), c);

			c = panel.createConstraints();
			panel.add(msgCountField.getLabel(), c);
			c.gridx = 1;
			panel.add(expectedMsgCountField.getComponent(), c);
			c.gridx = 2;
			panel.add(msgCountField.getComponent(), c);
		} else {
			// Outside tester mode these fields stay null; every use of them below sits behind an
			// isTester check.
			actualLabel = null;
			expectedLabel = null;
			expectedStatusField = null;
			expectedEventCountField = null;
			expectedMsgCountField = null;
			panel.addComponent(statusField);
			panel.addComponent(eventCountField);
			panel.addComponent(msgCountField);
		}

		// Data values
		model = new EventsModel(isTester, isEditor);
		valuePanel = new CommandValuePanel(null, model, statusBar,
				mirror, 6, isEditor);
		eventsLabel = new JLabel("Events:");
		c = panel.createConstraints();
		panel.add(eventsLabel, c);
		c.gridx = 1;
		c.gridwidth = 2;
		panel.add(valuePanel, c);

		// Re-fires each change from a child field as this panel's own event, so outside code needs
		// only one listener.
		ValueListener vl = new ValueListener() {

			@Override
			public void valueChanged(ValueEvent e) {
				checkIsEventDispatchThread();
				listeners.fireValueChanged(e);
			}
		};

		slaveIdField.addValueListener(vl);
		// Only tester mode has editable expected fields, so outside it only slave ID changes are
		// forwarded.
		if (isTester) {
			expectedStatusField.addValueListener(vl);
			expectedEventCountField.addValueListener(vl);
			expectedMsgCountField.addValueListener(vl);
			valuePanel.addValueListener(vl);
		}
	}

	// --------------------------------------------------------------

	@Override
	public JPanel getPanel() {
		return panel;
	}

	// --------------------------------------------------------------

	@Override
	public String getTitle() {
		return "12 Get Comm Event Log";
	}

	// --------------------------------------------------------------

	@Override
	public String getTag() {
		return "cmd_12";
	}

	// --------------------------------------------------------------

	@Override
	public String getName() {
		return "12 Get Comm Event Log";
	}

	// --------------------------------------------------------------

	@Override
	public Action getHelpAction() {
		return frontend.getHelpAction("command_define");
	}

	// --------------------------------------------------------------

	@Override
	public void initialize() {
		// nothing needs to be done
	}

	// --------------------------------------------------------------

	@Override
	public void setEnabled(boolean enabled, boolean expectedEnabled) {
		// Actual fields follow enabled alone; expected fields, the events label and the table need
		// both flags.
		slaveIdField.setEnabled(enabled);
		statusField.setEnabled(enabled);
		eventCountField.setEnabled(enabled);
		msgCountField.setEnabled(enabled);
		if (isTester) {
			actualLabel.setEnabled(enabled);
			expectedLabel.setEnabled(enabled && expectedEnabled);
			expectedStatusField.setEnabled(enabled && expectedEnabled);
			expectedEventCountField.setEnabled(enabled && expectedEnabled);
			expectedMsgCountField.setEnabled(enabled && expectedEnabled);

			model.enableExpected(enabled && expectedEnabled);
			valuePanel.setEnabled(enabled && expectedEnabled);
			eventsLabel.setEnabled(enabled && expectedEnabled);

			// Drops any in-progress cell edit once the table is disabled, so no open editor is
			// left behind.
			if (!enabled || !expectedEnabled) {
				valuePanel.cancelEditing();
			}
		}
	}

	// --------------------------------------------------------------

	@Override
	public void highlightErrors(boolean highlight) {
		// Highlighting is recomputed only when the flag actually changes.
		if (highlight != this.highlight) {
			this.highlight = highlight;
			highlightErrors();
		}
	}

	// --------------------------------------------------------------

	@Override
	public boolean checkFields() {
		checkIsEventDispatchThread();
		// Stops at the first invalid field; in tester mode stopEditing also commits any open table
		// edit and fails the check if it cannot.
		if (!slaveIdField.checkValue()) {
			return false;
		}
		if (isTester) {
			if (!expectedStatusField.checkValue()) {
				return false;
			}
			if (!expectedEventCountField.checkValue()) {
				return false;
			}
			if (!expectedMsgCountField.checkValue()) {
				return false;
			}
			if (!valuePanel.stopEditing()) {
				return false;
			}
		}

		return true;
	}

	// --------------------------------------------------------------

	@Override
	public void setSlaveId(int slaveId) {
		slaveIdField.setValue(slaveId);
	}

	// --------------------------------------------------------------

	private void highlightErrors() {
		// Outside tester mode there are no expected values to compare, so nothing is coloured.
		if (!isTester) {
			return;
		}

		Value actualStatus = statusField.getValue();
		Value expectedStatus = expectedStatusField.getValue();
		// Each actual field gets the error background only when highlighting is on and its value
		// does not match the expected one; otherwise it gets the inactive background.
		statusField
				.setBackground(highlight && !actualStatus.matches(expectedStatus) ? COLOUR_BACKGROUND_ERROR
						: COLOUR_BACKGROUND_INACTIVE);

		Value actualEventCount = eventCountField.getValue();
		Value expectedEventCount = expectedEventCountField.getValue();
		eventCountField
				.setBackground(highlight
						&& !actualEventCount.matches(expectedEventCount) ? COLOUR_BACKGROUND_ERROR
						: COLOUR_BACKGROUND_INACTIVE);

		Value actualMsgCount = msgCountField.getValue();
		Value expectedMsgCount = expectedMsgCountField.getValue();
		msgCountField
				.setBackground(highlight
						&& !actualMsgCount.matches(expectedMsgCount) ? COLOUR_BACKGROUND_ERROR
						: COLOUR_BACKGROUND_INACTIVE);
		// The table does its own row-by-row highlighting with the same flag.
		valuePanel.highlightErrors(this.highlight);
	}

	// --------------------------------------------------------------

	@Override
	public void setCommand(Command command) {
		// With no command the panel falls back to the default slave ID and clears both results.
		if (command == null) {
			int defSlaveId = settings.getGeneral().getSlaveId().getValue();
			slaveIdField.setValue(defSlaveId);
			setActualResult(null);
			setExpectedResult(null);
		} else {
			// Any non-null command must be a Command12, or the cast throws ClassCastException.
			Command12 command12 = (Command12) command;
			slaveIdField.setValue(command12.getSlaveId());
			setActualResult(command12.getActualResult());
			setExpectedResult(command12.getExpectedResult());
		}
		highlightErrors();
	}

	// --------------------------------------------------------------

	@Override
	public void setActualResult(uk.co.norrotec.modbusgui.Command.Result result) {
		// Casting null is legal in Java, so the cast can come before the null check.
		actualResult = (Command12.Result) result;
		if (result == null) {
			// Clearing sets undefined values and the inactive background and empties the actual
			// event list.
			statusField.setValue(int16.undef);
			eventCountField.setValue(int16.undef);
			msgCountField.setValue(int16.undef);
			statusField.setBackground(COLOUR_BACKGROUND_INACTIVE);
			eventCountField.setBackground(COLOUR_BACKGROUND_INACTIVE);
			msgCountField.setBackground(COLOUR_BACKGROUND_INACTIVE);
			model.resetActual();
		} else {
			statusField.setValue(actualResult.getStatus());
			eventCountField.setValue(actualResult.getEventCount());
			msgCountField.setValue(actualResult.getMsgCount());
			model.setActualData(actualResult.getEvents());
			// A response that carries an exception still shows its values; the exception is also
			// reported on the status bar.
			ModbusException e = actualResult.getException();
			if (e != null) {
				statusBar.showException(e);
			}
		}
		highlightErrors();
	}

	// --------------------------------------------------------------

	@Override
	public void expectActual() {
		if (!isTester) {
			return;
		}

		// Copies the displayed actual values into the expected fields, so a recorded response
		// becomes the expectation.
		expectedStatusField.setValue(statusField.getValue());
		expectedEventCountField.setValue(eventCountField.getValue());
		expectedMsgCountField.setValue(msgCountField.getValue());
		// Any open cell edit is cancelled before the expected data is replaced, so a half-typed
		// cell is not committed over the copied values.
		valuePanel.cancelEditing();
		// getActualData returns a copy, and setExpectedData copies it again into a fresh 64-entry
		// array.
		model.setExpectedData(model.getActualData());
		highlightErrors();
	}

	// --------------------------------------------------------------

	private void setExpectedResult(uk.co.norrotec.modbusgui.Command.Result result) {
		if (!isTester) {
			return;
		}
		// Loading new expected data first discards any cell being edited.
		valuePanel.cancelEditing();
		if (result == null) {
			expectedStatusField.setValue(int16.undef);
			expectedEventCountField.setValue(int16.undef);
			expectedMsgCountField.setValue(int16.undef);
			model.resetExpected();
		} else {
			Command12.Result result12 = (Command12.Result) result;
			expectedStatusField.setValue(result12.getStatus());
			expectedEventCountField.setValue(result12.getEventCount());
			expectedMsgCountField.setValue(result12.getMsgCount());
			model.setExpectedData(result12.getEvents());
		}
		highlightErrors();
	}

	// --------------------------------------------------------------

	@Override
	public Command12 createCommand(String name, String description,
			ModbusException exception) {
		Command12 command;
		if (isTester) {
			// In tester mode the expected values, the events and the exception go into the
			// command; otherwise only name, description and slave ID are used, and the exception
			// is not stored.
			command = new Command12(name, description, slaveIdField.getValue(),
					exception, expectedStatusField.getValue(),
					expectedEventCountField.getValue(),
					expectedMsgCountField.getValue(), model.getExpectedData());
		} else {
			command = new Command12(name, description, slaveIdField.getValue());
		}
		// The actual result, possibly null, is attached in both modes.
		command.setActualResult(actualResult);
		return command;
	}

	// --------------------------------------------------------------

	@Override
	public boolean haveValuesChanged(Command command) {
		Command12 command12 = (Command12) command;
		// Every check runs, even after a change is found, so each field and the table compare
		// against the command.
		boolean changed = false;
		if (slaveIdField.hasValueChanged(command12.getSlaveId())) {
			changed = true;
		}
		if (isTester) {
			// In tester mode the command's expected result is dereferenced without a null check.
			Command12.Result result = command12.getExpectedResult();
			if (expectedStatusField.hasValueChanged(result.getStatus())) {
				changed = true;
			}
			if (expectedEventCountField.hasValueChanged(result.getEventCount())) {
				changed = true;
			}
			if (expectedMsgCountField.hasValueChanged(result.getMsgCount())) {
				changed = true;
			}
			if (valuePanel.haveExpectedValuesChanged(result.getEvents())) {
				changed = true;
			}
		}
		return changed;
	}

	// --------------------------------------------------------------

	@Override
	public void addValueListener(ValueListener l) {
		listeners.addListener(l);
	}

	// --------------------------------------------------------------

	@Override
	public void removeValueListener(ValueListener l) {
		listeners.removeListener(l);
	}

	// --------------------------------------------------------------

	/**
	 * Table model for events in command 12.
	 */
	private class EventsModel extends CommandTableModel implements HasCellLabels {

		/**
		 * Actual events exactly as received, of any length; it starts empty.
		 */
		private Value[] actualData;
		/**
		 * Expected events; every assignment here creates 64 entries, and fromString replaces
		 * single entries in place.
		 */
		private Value[] expectedData;
		/**
		 * Per-row flags set by haveExpectedValuesChanged, marking expected cells that differ from
		 * the stored command.
		 */
		private boolean[] unapplied;

		EventsModel(boolean isTester, boolean isEditor) {
			super(isTester, isEditor, false, false);
			checkIsEventDispatchThread();
			actualData = type.createUndefArray(0);
			expectedData = type.createUndefArray(64);
			unapplied = new boolean[64];
		}

		@Override
		public int getRowCount() {
			checkIsEventDispatchThread();
			if (isTester) {
				// The row count covers the longer of the two lists; with 64 expected entries, 10
				// actual events give 64 rows and 70 give 70.
				return Math.max(actualData.length, expectedData.length);
			} else {
				return actualData.length;
			}
		}

		@Override
		public String getValueAt(int row, int col) {
			checkIsEventDispatchThread();
			if (col == COL_ADDRESS) {
				return "" + row;
			} else if (isTester && col == COL_EXPECTED) {
				// Rows past the end of an array show an empty cell.
				return (row >= expectedData.length ? ""
						: expectedData[row].toString(2));
			} else {
				return (row >= actualData.length ? "" : actualData[row]
						.toString(2));
			}
		}

		@Override
		public String getCellLabel(int row, int col) {
			// Builds labels such as "5 Expected" or "5 Actual"; any other column yields just the
			// row number.
			String label = row + "";
			if (col == COL_EXPECTED) {
				label += " Expected";
			} else if (col == COL_ACTUAL) {
				label += " Actual";
			}
			return label;
		}

		@Override
		public int getColumnWidth(int col) {
			int w = super.getColumnWidth(col);
			// The address column is at least six characters wide and the other columns at least
			// twelve.
			int minWidth = Gui.getTextWidth(col == COL_ADDRESS ? 6 : 12);
			if (w < minWidth) {
				w = minWidth;
			}
			return w;
		}

		@Override
		public String fromString(String str, int row, int col)
				throws ValueException {
			checkIsEventDispatchThread();
			// Only the expected column is parsed and stored; the formatted form of the parsed
			// value is returned, and other columns echo the input unchanged. The row must be below
			// 64 or the array index fails.
			if (isTester && col == COL_EXPECTED) {
				expectedData[row] = type.fromString(str, 2);
				return expectedData[row].toString(2);
			} else {
				return str;
			}
		}

		@Override
		public void setValueAt(Object aValue, int row, int col) {
			// The override cannot throw the checked ValueException, so a parse failure surfaces as
			// an unchecked IllegalStateException.
			try {
				fromString((String) aValue, row, col);
			} catch (ValueException e) {
				throw new IllegalStateException(e);
			}
		}

		public Value[] getActualData() {
			// Returns a copy of the array, so callers cannot resize or replace the model's
			// entries.
			return actualData.clone();
		}

		public Value[] getExpectedData() {
			// Expected data exists only in tester mode.
			if (!isTester) {
				throw new IllegalStateException("Not tester");
			}
			return expectedData;
		}

		public void setActualData(Value[] data) {
			checkIsEventDispatchThread();
			// The caller's array is copied, so later changes to it do not reach the table.
			actualData = data.clone();
			fireTableDataChanged();
		}

		public void setExpectedData(Value[] data) {
			if (!isTester) {
				throw new IllegalStateException("Not tester");
			}
			// Rebuilds all 64 undefined slots and copies what fits: 3 values fill slots 0 to 2 and
			// leave 3 to 63 undefined, while 80 values keep only the first 64.
			expectedData = Type.uint8.createUndefArray(64);
			for (int i = 0; i < expectedData.length; i++) {
				if (i < data.length) {
					expectedData[i] = data[i];
				}
			}
			fireTableDataChanged();
		}

		public void resetActual() {
			// Resetting empties the actual list, so the row count falls back to the expected
			// length.
			actualData = type.createUndefArray(0);
			fireTableDataChanged();
		}

		public void resetExpected() {
			checkIsEventDispatchThread();
			assert (isTester);
			expectedData = type.createUndefArray(64);
			fireTableDataChanged();
		}

		@Override
		public boolean isError(int row, int col) {
			// Only cells in the actual column, and only in tester mode, are flagged as errors.
			if (!isTester || col != COL_ACTUAL) {
				return false;
			}
			if (row >= expectedData.length) {
				return false;
			} else if (row >= actualData.length) {
				return expectedData[row].isDefined();
			} else {
				return !expectedData[row].matches(actualData[row]);
			}
		}

		@Override
		public boolean isUnapplied(int row, int col) {
			// Unapplied markers show only in editor mode, on editable cells, for rows the flag
			// array covers.
			return isEditor && isCellEditable(row, col) && (row < unapplied.length)
					&& unapplied[row];
		}

		@Override
		public boolean haveActualValuesChanged(Value[] actualValues) {
			// Actual values are never edited here, so they never count as changed.
			return false;
		}

		@Override
		public boolean haveExpectedValuesChanged(PatVal[] patVals) {
			assert (isTester);
			boolean changed = false;
			// The array must be a Value[] at runtime, or this cast throws ClassCastException.
			Value[] newData = (Value[]) patVals;
			for (int i = 0; i < expectedData.length; i++) {
				// Any slot past the end of the stored events counts as changed: with 3 stored
				// events, slots 3 to 63 are all marked and the result is true.
				boolean newChanged = (i >= newData.length)
						|| !newData[i].equals(expectedData[i]);
				if (newChanged) {
					changed = true;
				}
				unapplied[i] = newChanged;
			}
			// Repaints every row so the new unapplied markers appear.
			int lastRow = getRowCount() - 1;
			fireTableRowsUpdated(0, lastRow);
			return changed;
		}
	}
}
