package uk.co.norrotec.modbusgui;

import java.awt.GridBagConstraints;
import java.awt.event.KeyEvent;

import javax.swing.Action;
import javax.swing.JLabel;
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
import uk.co.norrotec.gui.WNumericField;
import uk.co.norrotec.modbus.ModbusException;
import uk.co.norrotec.util.Numeric;
import uk.co.norrotec.util.ValueException;

/**
 * Panel to display a Function 12 command definition.
 */
public class Command12Panel implements CommandPanel {
	/**
	 * Each event in the log is held as one uint8 value.
	 */
	private static final Numeric.Type type = Numeric.Type.uint8;
	private final Frontend frontend;
	private final Settings settings;
	private final ValueEventSource listeners;
	private final boolean isTester;
	private final boolean isEditor;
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
	private Command12.Result actualResult;

	/**
	 * Class for TableModel representing the events.
	 */
	private class EventsModel extends CommandTableModel {
		private Numeric.Value[] actualData;
		private Numeric.Value[] expectedData;

		/**
		 * Unapplied items (edited but not "applied")
		 */
		private boolean[] unapplied;

		/**
		 * Construct table model.
		 */
		EventsModel(boolean isTester, boolean isEditor) {
			super(isTester, isEditor, false, false);
			Event.checkIsEventDispatchThread();
			actualData = type.createUndefArray(0);
			// Expected data always has 64 rows, matching unapplied. Actual data starts empty and
			// its length follows whatever result is set.
			expectedData = type.createUndefArray(64);
			unapplied = new boolean[64];
		}

		/**
		 * Get number of rows in Value table. For the tester this is the
		 * larger of the actual and expected data counts, otherwise the
		 * actual data count.
		 *
		 * @return the row count
		 */
		@Override
		public int getRowCount() {
			Event.checkIsEventDispatchThread();
			if (isTester)
				return Math.max(actualData.length, expectedData.length);
			return actualData.length;
		}

		/**
		 * Return value at given row and column.
		 *
		 * @param row
		 *            the row
		 * @param column
		 *            the column
		 * @return the value
		 */
		@Override
		public String getValueAt(int row, int column) {
			Event.checkIsEventDispatchThread();

			if (column == COL_ADDRESS)
				return row + "";

			if (isTester && column == COL_EXPECTED)
				return row >= expectedData.length ? "" : expectedData[row]
						.toString(2);

			// Any column other than address or tester-expected shows actual data. Rows past the
			// received events are blank.
			return row >= actualData.length ? "" : actualData[row].toString(2);
		}

		/**
		 * Get size of column.
		 *
		 * @param column
		 *            the column
		 * @return the size
		 */
		@Override
		public int getColumnWidth(int column) {
			int size = super.getColumnWidth(column);
			// Enforces a minimum of 6 characters for the address column and 12 for the value
			// columns, keeping the wider of the minimum and the inherited size.
			int min = Gui.getTextWidth(column == COL_ADDRESS ? 6 : 12);
			return size < min ? min : size;
		}

		/**
		 * Return value from string at given row and column.
		 *
		 * @param value
		 *            the string value
		 * @param row
		 *            the row
		 * @param column
		 *            the column
		 * @return the formatted expected value, or the input for other columns
		 * @throws ValueException
		 *             if an error occurs
		 */
		@Override
		public String fromString(String value, int row, int column)
				throws ValueException {
			Event.checkIsEventDispatchThread();

			if (isTester && column == COL_EXPECTED) {
				// Parses before storing, so a ValueException leaves the old expected value in
				// place. The row must be below 64.
				expectedData[row] = Command12Panel.type
						.fromString(value, 2);
				// Returns the stored value formatted the same way as getValueAt, so the caller
				// sees the text the cell will display.
				return expectedData[row].toString(2);
			}

			return value;
		}

		/**
		 * Set value as String at the given row and column.
		 *
		 * @param value
		 *            the value
		 * @param row
		 *            the row
		 * @param column
		 *            the column
		 */
		@Override
		public void setValueAt(Object value, int row, int column) {
			try {
				fromString((String) value, row, column);
			} catch (ValueException ex) {
				// TableModel.setValueAt cannot throw a checked exception, so a parse failure at
				// this point is treated as a broken state rather than a user error.
				throw new IllegalStateException(ex);
			}
		}

		/**
		 * Get the actual data.
		 *
		 * @return a copy of the actual data
		 */
		@Override
		public Numeric.Value[] getActualData() {
			// Returns a copy so callers cannot alter the displayed data. getExpectedData, by
			// contrast, hands out the live array.
			return actualData.clone();
		}

		/**
		 * Get the expected data.
		 *
		 * @return the expected data
		 */
		@Override
		public Numeric.Value[] getExpectedData() {
			if (!isTester)
				throw new IllegalStateException("Not tester");
			return expectedData;
		}

		/**
		 * Set the actual data.
		 *
		 * @param values
		 *            the values
		 */
		public void setActualData(Numeric.Value[] values) {
			Event.checkIsEventDispatchThread();
			actualData = values.clone();
			fireTableDataChanged();
		}

		/**
		 * Set the expected data.
		 *
		 * @param values
		 *            the values
		 */
		public void setExpectedData(Numeric.Value[] values) {
			if (!isTester)
				throw new IllegalStateException("Not tester");
			// Always rebuilds exactly 64 entries so the expected array stays the same length as
			// unapplied. Extra values past 64 are dropped and missing ones stay undefined; for
			// example, 10 values give rows 0 to 9 set and rows 10 to 63 undefined.
			expectedData = type.createUndefArray(64);
			for (int i = 0; i < 64; i++) {
				if (i < values.length)
					expectedData[i] = values[i];
			}
			fireTableDataChanged();
		}

		/**
		 * Reset the actual values.
		 */
		public void resetActual() {
			actualData = type.createUndefArray(0);
			fireTableDataChanged();
		}

		/**
		 * Reset the expected values.
		 */
		public void resetExpected() {
			Event.checkIsEventDispatchThread();
			assert isTester;
			// Keeps the 64-entry length so the unapplied indices remain valid.
			expectedData = type.createUndefArray(64);
			fireTableDataChanged();
		}

		/**
		 * Does the given cell contain an error, i.e. does the actual value
		 * differ from the expected one?
		 *
		 * @param row
		 *            the row number
		 * @param column
		 *            the column
		 * @return TRUE if this combination of row and column contains an error,
		 *         otherwise FALSE
		 */
		@Override
		public boolean isError(int row, int column) {
			if (!isTester || column != COL_ACTUAL)
				return false;
			if (row >= expectedData.length)
				return false;
			// A row past the end of the actual data is an error only if a value was expected
			// there. An undefined expected value is satisfied by an absent reply.
			if (row >= actualData.length)
				return expectedData[row].isDefined();
			if (!expectedData[row].matches(actualData[row]))
				return true;
			return false;
		}

		/**
		 * Whether the value at the given row/column has been changed, but not
		 * yet applied.
		 *
		 * @param row
		 *            the row number
		 * @param column
		 *            the column
		 * @return TRUE if the value has been changed
		 */
		@Override
		public boolean isUnapplied(int row, int column) {
			// Needs the bound check because the tester's row count can exceed 64 when more actual
			// events arrive than there are unapplied flags.
			return isEditor && isCellEditable(row, column) && row
					< unapplied.length && unapplied[row];
		}

		/**
		 * Have values changed from the previous values?
		 *
		 * @param values
		 *            the previous values
		 * @return TRUE if any value has been changed
		 */
		@Override
		public boolean haveValuesChanged(Numeric.Value[] values) {
			// The simulator never edits expected events, so it always reports no change and leaves
			// the unapplied flags untouched.
			if (!isTester)
				return false;
			Numeric.Value[] values_ = isTester ? expectedData : actualData;
			boolean changed = false;
			// Loops over all 64 expected rows and rewrites every unapplied flag. A row with no
			// previous value counts as changed, so a shorter previous array marks the remaining
			// rows as unapplied.
			for (int i = 0; i < expectedData.length; i++) {
				boolean differs = i >= values.length || !values[i]
						.equals(expectedData[i]);
				if (differs)
					changed = true;
				unapplied[i] = differs;
			}
			// Repaints every row so the unapplied marking follows the flags just rewritten. For
			// the tester the row count is at least 64, so the range is never empty.
			fireTableRowsUpdated(0, getRowCount() - 1);
			return changed;
		}
	}

	/**
	 * Construct the command panel.
	 *
	 * @param frontend
	 *            the frontend containing this panel
	 * @param settings
	 *            the modbus settings
	 * @param statusBar
	 *            the status bar
	 * @param isTester
	 *            TRUE if this is the tester, FALSE if simulator
	 * @param isEditor
	 *            TRUE if editing is permitted, otherwise FALSE
	 */
	public Command12Panel(Frontend frontend, Settings settings,
			StatusBar statusBar, boolean isTester, boolean isEditor) {
		Event.checkIsEventDispatchThread();

		this.frontend = frontend;
		this.settings = settings;
		this.statusBar = statusBar;
		this.isTester = isTester;
		this.isEditor = isEditor;
		listeners = new ValueEventSource();
		highlight = true;
		actualResult = null;

		panel = new GridBagPanel();
		panel.addTitle("12 Get Comm Event Log", 3);

		// Slave ID 0 is replaced by 1 because the field only accepts 1 to 255.
		int i = (Integer) settings.getGeneral().getSlaveId().getValue();
		if (i == 0)
			i = 1;
		slaveIdField = new WIntegerField(statusBar, "Slave ID", 1, 255, i);
		slaveIdField.setToolTipText("Slave identifier");
		slaveIdField.setWidthChars(4);
		slaveIdField.setMnemonic(KeyEvent.VK_I);
		GridBagConstraints cons = panel.createConstraints();
		panel.add(slaveIdField.getLabel(), cons);
		cons.gridx = 1;
		cons.gridwidth = 2;
		panel.add(slaveIdField.getComponent(), cons);

		statusField = new WNumericField(statusBar, "Status");
		statusField.setType(Numeric.Type.uint16);
		statusField.setEditable(false);
		statusField.setToolTipText("Status received in response");
		statusField.setWidthChars(8);

		eventCountField = new WNumericField(statusBar, "Event Count");
		eventCountField.setType(Numeric.Type.uint16);
		eventCountField.setEditable(false);
		eventCountField.setToolTipText("Event count received in response");
		eventCountField.setWidthChars(8);

		msgCountField = new WNumericField(statusBar, "Message Count");
		msgCountField.setType(Numeric.Type.uint16);
		msgCountField.setEditable(false);
		msgCountField.setToolTipText("Message count received in response");
		msgCountField.setWidthChars(8);

		if (isTester) {
			actualLabel = new JLabel("Actual Result");
			expectedLabel = new JLabel("Expected Result");
			expectedStatusField = new WNumericField(statusBar, null, true);
			expectedStatusField.setValue(Numeric.Type.uint16.undef);
			expectedStatusField.setToolTipText("Status expected in response");
			expectedStatusField.setWidthChars(8);
			expectedEventCountField = new WNumericField(statusBar, null, true);
			expectedEventCountField.setValue(Numeric.Type.uint16.undef);
			expectedEventCountField.setToolTipText(
					"Event count expected in response");
			expectedEventCountField.setWidthChars(8);
			expectedMsgCountField = new WNumericField(statusBar, null, true);
			expectedMsgCountField.setValue(Numeric.Type.uint16.undef);
			expectedMsgCountField.setToolTipText(
					"Message count expected in response");
			expectedMsgCountField.setWidthChars(8);

			cons = panel.createConstraints();
			cons.gridx = 1;
			panel.add(expectedLabel, cons);
			cons.gridx = 2;
			panel.add(actualLabel, cons);

			cons = panel.createConstraints();
			panel.add(statusField.getLabel(), cons);
			cons.gridx = 1;
			panel.add(expectedStatusField.getComponent(), cons);
			cons.gridx = 2;
			panel.add(statusField.getComponent(), cons);

			cons = panel.createConstraints();
			panel.add(eventCountField.getLabel(), cons);
			cons.gridx = 1;
			panel.add(expectedEventCountField.getComponent(), cons);
			cons.gridx = 2;
			panel.add(eventCountField.getComponent(), cons);

			cons = panel.createConstraints();
			panel.add(msgCountField.getLabel(), cons);
			cons.gridx = 1;
			panel.add(expectedMsgCountField.getComponent(), cons);
			cons.gridx = 2;
			panel.add(msgCountField.getComponent(), cons);
		} else {
			actualLabel = null;
			expectedLabel = null;
			expectedStatusField = null;
			expectedEventCountField = null;
			expectedMsgCountField = null;
			panel.addComponent(statusField);
			panel.addComponent(eventCountField);
			panel.addComponent(msgCountField);
		}

		// Created after the result fields so the events table comes below them in the grid.
		model = new EventsModel(isTester, isEditor);
		valuePanel = new CommandValuePanel(null, model,
				statusBar, 10, isEditor);
		eventsLabel = new JLabel("Events:");
		cons = panel.createConstraints();
		panel.add(eventsLabel, cons);
		cons.gridx = 1;
		cons.gridwidth = 2;
		panel.add(valuePanel, cons);

		// Forwards changes from the editable inputs to this panel's listeners. The simulator
		// forwards only slave ID changes, since it has no expected fields.
		ValueListener listener = new ValueListener() {
			@Override
			public void valueChanged(ValueEvent ev) {
				Event.checkIsEventDispatchThread();
				listeners.fireValueChanged(ev);
			}
		};
		slaveIdField.addValueListener(listener);
		if (isTester) {
			expectedStatusField.addValueListener(listener);
			expectedEventCountField.addValueListener(listener);
			expectedMsgCountField.addValueListener(listener);
			valuePanel.addValueListener(listener);
		}
	}

	/**
	 * Get the panel.
	 *
	 * @return the panel
	 */
	@Override
	public JPanel getPanel() {
		return panel;
	}

	/**
	 * Get the title.
	 *
	 * @return the title
	 */
	@Override
	public String getTitle() {
		return "12 Get Comm Event Log";
	}

	/**
	 * Get the string representation of the command code.
	 *
	 * @return the string representation
	 */
	@Override
	public String getTag() {
		return "cmd_12";
	}

	/**
	 * Get the description of the command code.
	 *
	 * @return the description
	 */
	@Override
	public String getName() {
		return "12 Get Comm Event Log";
	}

	/**
	 * Get GUI help action.
	 *
	 * @return the help action
	 */
	@Override
	public Action getHelpAction() {
		return frontend.getHelpAction("commands#command_define");
	}

	/**
	 * Initialize the panel.
	 */
	@Override
	public void initialize() {
		// nothing to do
	}

	/**
	 * Set the fields enabled/disabled.
	 *
	 * @param isEditable
	 *            TRUE if enabled, FALSE if disabled
	 * @param isTest
	 *            TRUE if results are being tested
	 */
	@Override
	public void setEnabled(boolean isEditable, boolean isTest) {
		slaveIdField.setEnabled(isEditable);

		// actualLabel exists only in the tester layout.
		if (actualLabel != null)
			actualLabel.setEnabled(isEditable);
		statusField.setEnabled(isEditable);
		eventCountField.setEnabled(isEditable);
		msgCountField.setEnabled(isEditable);

		if (isTester) {
			expectedLabel.setEnabled(isEditable && isTest);
			expectedStatusField.setEnabled(isEditable && isTest);
			expectedEventCountField.setEnabled(isEditable && isTest);
			expectedMsgCountField.setEnabled(isEditable && isTest);
			model.enableExpected(isEditable && isTest);
			valuePanel.setEnabled(isEditable && isTest);
			eventsLabel.setEnabled(isEditable && isTest);
			// Cancels an open cell edit when expected values become read-only, so a half-typed
			// value is not committed later.
			if (!isEditable || !isTest)
				valuePanel.cancelEditing();
		}
	}

	/**
	 * Turn highlighting of errors on or off.
	 *
	 * @param highlight
	 *            TRUE to enable highlighting
	 */
	@Override
	public void highlightErrors(boolean highlight) {
		// Recolours only when the setting actually toggles.
		if (highlight != this.highlight) {
			this.highlight = highlight;
			highlightErrors();
		}
	}

	/**
	 * Check values in fields.
	 *
	 * @return TRUE if all fields are valid, otherwise FALSE
	 */
	@Override
	public boolean checkFields() {
		Event.checkIsEventDispatchThread();

		if (!slaveIdField.checkValue())
			return false;
		if (isTester) {
			if (!expectedStatusField.checkValue())
				return false;
			if (!expectedEventCountField.checkValue())
				return false;
			if (!expectedMsgCountField.checkValue())
				return false;
			// Commits any open cell edit. If the text does not parse, the panel is reported
			// invalid.
			if (!valuePanel.stopEditing())
				return false;
		}

		return true;
	}

	/**
	 * Set the slave ID in the command panel.
	 *
	 * @param slave
	 *            the slave ID
	 */
	@Override
	public void setSlaveId(int slave) {
		// if slave == 0 (broadcast), display slave == 1
		if (slave == 0)
			slave = 1;
		slaveIdField.setValue(slave);
	}

	/**
	 * Highlight any errors in actual values. <br>
	 * Turn red any actual values that do not match expected values.
	 */
	private void highlightErrors() {
		// The simulator has no expected values to compare against.
		if (!isTester)
			return;

		Numeric.Value value = statusField.getValue();
		Numeric.Value evalue = expectedStatusField.getValue();
		// Red only when highlighting is on and the value does not match. Otherwise the inactive
		// colour is set, so turning highlighting off clears earlier red.
		statusField.setBackground(highlight && !value.matches(evalue)
				? Gui.COLOUR_BACKGROUND_ERROR
				: Gui.COLOUR_BACKGROUND_INACTIVE);

		value = eventCountField.getValue();
		evalue = expectedEventCountField.getValue();
		eventCountField.setBackground(highlight && !value.matches(evalue)
				? Gui.COLOUR_BACKGROUND_ERROR
				: Gui.COLOUR_BACKGROUND_INACTIVE);

		value = msgCountField.getValue();
		evalue = expectedMsgCountField.getValue();
		msgCountField.setBackground(highlight && !value.matches(evalue)
				? Gui.COLOUR_BACKGROUND_ERROR
				: Gui.COLOUR_BACKGROUND_INACTIVE);

		valuePanel.highlightErrors(highlight);
	}

	/**
	 * Set the command to be displayed in the panel.
	 *
	 * @param cmd0
	 *            the displayed command
	 */
	@Override
	public void setCommand(Command cmd0) {
		if (cmd0 == null) {
			// Uses the same fallback from 0 to 1 as the constructor, so a blank command shows a
			// valid slave ID.
			int i = (Integer) settings.getGeneral().getSlaveId().getValue();
			if (i == 0)
				i = 1;
			slaveIdField.setValue(i);
			setActualResult(null);
			setExpectedResult(null);
		} else {
			Command12 cmd = (Command12) cmd0;
			slaveIdField.setValue(cmd.getSlaveId());
			setActualResult(cmd.getActualResult());
			setExpectedResult(cmd.getExpectedResult());
		}

		highlightErrors();
	}

	/**
	 * Set the actual result of the command.
	 *
	 * @param result0
	 *            the actual result (original)
	 */
	@Override
	public void setActualResult(Command.Result result0) {
		// Keeps the actual result so createCommand can attach it to the command it builds. Casting
		// null is allowed, so the null check can come after the cast.
		actualResult = (Command12.Result) result0;
		if (result0 == null) {
			statusField.setValue(Numeric.Type.int16.undef);
			eventCountField.setValue(Numeric.Type.int16.undef);
			msgCountField.setValue(Numeric.Type.int16.undef);
			statusField.setBackground(Gui.COLOUR_BACKGROUND_INACTIVE);
			eventCountField.setBackground(Gui.COLOUR_BACKGROUND_INACTIVE);
			msgCountField.setBackground(Gui.COLOUR_BACKGROUND_INACTIVE);
			model.resetActual();
		} else {
			statusField.setValue(actualResult.getStatus());
			eventCountField.setValue(actualResult.getEventCount());
			msgCountField.setValue(actualResult.getMsgCount());
			model.setActualData(actualResult.getEvents());
			ModbusException ex = actualResult.getException();
			// An exception reply is reported in the status bar. The received fields are still
			// shown.
			if (ex != null)
				statusBar.showException(ex);
		}

		highlightErrors();
	}

	/**
	 * Copy actual values to expected (Tester command panel only)
	 */
	@Override
	public void expectActual() {
		if (!isTester)
			return;
		expectedStatusField.setValue(statusField.getValue());
		expectedEventCountField.setValue(eventCountField.getValue());
		expectedMsgCountField.setValue(msgCountField.getValue());
		// Copies the actual events into the expected rows, padded with undefined values or cut to
		// 64 as setExpectedData requires.
		model.setExpectedData(model.getActualData());
		highlightErrors();
	}

	/**
	 * Set the expected result of the command. Only the tester command panel
	 * needs this.
	 *
	 * @param result0
	 *            the expected result (original)
	 */
	private void setExpectedResult(Command.Result result0) {
		if (!isTester)
			return;
		// Drops any cell edit in progress before the expected data is replaced. Otherwise the
		// pending value would be written into the new rows.
		valuePanel.cancelEditing();
		if (result0 == null) {
			expectedStatusField.setValue(Numeric.Type.int16.undef);
			expectedEventCountField.setValue(Numeric.Type.int16.undef);
			expectedMsgCountField.setValue(Numeric.Type.int16.undef);
			model.resetExpected();
		} else {
			Command12.Result result
					= (Command12.Result) result0;
			expectedStatusField.setValue(result.getStatus());
			expectedEventCountField.setValue(result.getEventCount());
			expectedMsgCountField.setValue(result.getMsgCount());
			model.setExpectedData(result.getEvents());
		}

		highlightErrors();
	}

	/**
	 * Create a test or simulator command from the panel contents.
	 *
	 * @param tag
	 *            the tag of the command
	 * @param name
	 *            the name of the command
	 * @param ex
	 *            the exception which should occur
	 * @return the command
	 */
	@Override
	public Command12 createCommand(String tag, String name,
			ModbusException ex) {
		Command12 cmd;
		if (isTester)
			cmd = new Command12(tag, name,
					slaveIdField.getValue(), ex,
					expectedStatusField.getValue(),
					expectedEventCountField.getValue(),
					expectedMsgCountField.getValue(),
					model.getExpectedData());
		else
			cmd = new Command12(tag, name, slaveIdField.getValue());
		// Carries the last actual result into the built command so it is not lost when the panel
		// contents are turned back into a command.
		cmd.setActualResult(actualResult);

		return cmd;
	}

	/**
	 * Test whether any value has changed (previous value differs from current
	 * panels).
	 *
	 * @param command
	 *            the previous value
	 * @return true if there has been a change
	 */
	@Override
	public boolean haveValuesChanged(Command command) {
		Command12 cmd = (Command12) command;
		boolean hasChanged = false;

		if (slaveIdField.hasValueChanged(cmd.getSlaveId()))
			hasChanged = true;
		if (isTester) {
			Command12.Result res = cmd.getExpectedResult();
			// Assumes a tester command always carries an expected result; a null result would fail
			// at this point.
			if (expectedStatusField.hasValueChanged(res.getStatus()))
				hasChanged = true;
			if (expectedEventCountField.hasValueChanged(res.getEventCount()))
				hasChanged = true;
			if (expectedMsgCountField.hasValueChanged(res.getMsgCount()))
				hasChanged = true;
			if (valuePanel.haveValuesChanged(res.getEvents()))
				hasChanged = true;
		}

		return hasChanged;
	}

	/**
	 * Add a value listener to the panel.
	 *
	 * @param listener
	 *            the listener
	 */
	@Override
	public void addValueListener(ValueListener listener) {
		listeners.addListener(listener);
	}

	/**
	 * Remove a value listener from the panel.
	 *
	 * @param listener
	 *            the listener
	 */
	@Override
	public void removeValueListener(ValueListener listener) {
		listeners.removeListener(listener);
	}
}
