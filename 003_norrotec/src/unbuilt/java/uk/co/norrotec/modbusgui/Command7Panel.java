/*
 * Builds the Swing editor panel for a "7 Read Exception Status" command: a slave ID field, a radix
 * selector and a read-only status field, plus an editable expected-status field beside it in
 * tester mode. setCommand loads a Command7, or defaults when given null, into the fields.
 * setActualResults and setExpectedResults fill the two status fields, and each of these ends by
 * recomputing the error highlight. createCommand reads the fields back into a new Command7. Edits
 * to the slave ID, radix or expected status are passed on to listeners registered through
 * addValueListener.
 */
package uk.co.norrotec.modbusgui;

import java.awt.EventQueue;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.KeyEvent;

import javax.swing.Action;
import javax.swing.JLabel;
import javax.swing.JPanel;

import uk.co.norrotec.event.Event;
import uk.co.norrotec.event.ValueEvent;
import uk.co.norrotec.event.ValueEventSource;
import uk.co.norrotec.event.ValueListener;
import uk.co.norrotec.gui.Gui;
import uk.co.norrotec.gui.StatusBar;
import uk.co.norrotec.gui.WComponent;
import uk.co.norrotec.gui.WIntegerField;
import uk.co.norrotec.gui.WNumericField;
import uk.co.norrotec.modbus.ModbusException;
import uk.co.norrotec.util.Numeric;

public class Command7Panel implements CommandPanel {
	private final Frontend frontend;
	private final Settings settings;
	/**
	 * Listeners of this panel, which receive every event forwarded from the slave ID field, the
	 * radix selector and, in tester mode, the expected-status field.
	 */
	private final ValueEventSource listeners;
	/**
	 * When false, actualLabel, expectedLabel and expectedStatusField are left null and only the
	 * actual status is shown.
	 */
	private final boolean isTester;
	/**
	 * Whether a mismatch between actual and expected status is coloured; starts true and is
	 * changed only through highlightErrors(boolean).
	 */
	private boolean highlight;
	private final StatusBar statusBar;

	private final JPanel panel;
	private final WNumericField statusField;
	private final WNumericField expectedStatusField;
	private final WComponent<Integer> slaveIdField;
	private final RadixSelector radixSelector;
	private final JLabel actualLabel;
	private final JLabel expectedLabel;

	public Command7Panel(final Frontend frontend, final Settings settings, final StatusBar statusBar,
			final boolean isTester) {
		Event.checkIsEventDispatchThread();

		this.frontend = frontend;
		this.settings = settings;
		this.statusBar = statusBar;
		this.isTester = isTester;
		listeners = new ValueEventSource();
		highlight = true;

		panel = new JPanel();
		panel.setLayout(new GridBagLayout());
		final GridBagConstraints constraints = new GridBagConstraints();
		constraints.gridx = 0;
		constraints.gridy = 0;
		constraints.gridwidth = 1;
		constraints.gridheight = 1;
		constraints.weightx = 0.0;
		constraints.weighty = 0.0;
		constraints.insets = new Insets(3, 5, 3, 5); // top, left, bottom, right
		constraints.fill = GridBagConstraints.NONE;

		final JLabel label = Gui.createDialogHeading("7 Read Exception Status", 16);
		constraints.gridwidth = 3;
		constraints.anchor = GridBagConstraints.CENTER;
		panel.add(label, constraints);

		constraints.gridy++;
		constraints.anchor = GridBagConstraints.WEST;

		// A slave ID of 0 in the settings is shown as 1 because the field only accepts 1 to 255;
		// the same mapping is used in setSlaveId and setCommand.
		int intValue = (Integer) settings.getGeneral().getSlaveId().getValue();
		if (intValue == 0)
			intValue = 1;
		slaveIdField = new WIntegerField(statusBar, "Slave ID", 1, 255, intValue);
		slaveIdField.setToolTipText("Slave identifier");
		slaveIdField.setWidthChars(4);
		slaveIdField.setMnemonic(KeyEvent.VK_I);
		constraints.gridx = 0;
		constraints.gridwidth = 1;
		panel.add(slaveIdField.getLabel(), constraints);
		constraints.gridx = 1;
		constraints.gridwidth = 2;
		panel.add(slaveIdField.getComponent(), constraints);
		constraints.gridy++;

		radixSelector = new RadixSelector(false);
		// Starts the selector at radix value 0, the same value setCommand(null) restores.
		radixSelector.setRadix(0);
		constraints.gridx = 0;
		constraints.gridwidth = 1;
		panel.add(radixSelector.getLabel(), constraints);
		constraints.gridx = 1;
		constraints.gridwidth = 2;
		panel.add(radixSelector.getComponent(), constraints);
		constraints.gridy++;

		statusField = new WNumericField(statusBar, "Status");
		statusField.setRadix(radixSelector.getValue());
		statusField.setToolTipText("Returned exception status");
		statusField.setEditable(false);
		statusField.setWidthChars(17);
		// Tester layout puts a header row of two labels over columns 1 and 2, then the status
		// label in column 0 with the expected field in column 1 and the actual field in column 2.
		if (isTester) {
			constraints.gridwidth = 1;
			actualLabel = new JLabel("Actual Result");
			expectedLabel = new JLabel("Expected Result");
			expectedStatusField = new WNumericField(statusBar, null, true);
			expectedStatusField.setRadix(radixSelector.getValue());
			expectedStatusField.setToolTipText("Expected exception status");
			expectedStatusField.setWidthChars(17);
			constraints.gridx = 1;
			panel.add(expectedLabel, constraints);
			constraints.gridx = 2;
			panel.add(actualLabel, constraints);
			constraints.gridy++;
			constraints.gridx = 0;
			panel.add(statusField.getLabel(), constraints);
			constraints.gridx = 1;
			panel.add(expectedStatusField.getComponent(), constraints);
			constraints.gridx = 2;
			panel.add(statusField.getComponent(), constraints);
			constraints.gridy++;
		} else {
			actualLabel = null;
			expectedLabel = null;
			expectedStatusField = null;
			constraints.gridx = 0;
			constraints.gridwidth = 1;
			panel.add(statusField.getLabel(), constraints);
			constraints.gridx = 1;
			constraints.gridwidth = 2;
			panel.add(statusField.getComponent(), constraints);
			constraints.gridy++;
		}

		// Every radix event clears the status bar and is forwarded, but the new radix is applied
		// to the status fields only once the event reports it is no longer changing, so
		// intermediate values are not displayed.
		radixSelector.addValueListener(new ValueListener() {
			@Override
			public void valueChanged(final ValueEvent e) {
				assert EventQueue.isDispatchThread();
				statusBar.clear();
				if (!e.isChanging()) {
					final int radix = radixSelector.getValue();
					statusField.setRadix(radix);
					if (isTester)
						expectedStatusField.setRadix(radix);
				}

				/* Notify the listeners. */
				listeners.fireValueChanged(e);
			}
		});
		// Shared by the slave ID and expected-status fields so that edits to either reach this
		// panel's listeners unchanged.
		final ValueListener forwarder = new ValueListener() {
			@Override
			public void valueChanged(final ValueEvent e) {
				Event.checkIsEventDispatchThread();
				listeners.fireValueChanged(e);
			}
		};
		slaveIdField.addValueListener(forwarder);
		if (isTester)
			expectedStatusField.addValueListener(forwarder);
	}

	@Override
	public JPanel getPanel() {
		return panel;
	}

	@Override
	public String getTitle() {
		return "7 Read Exception Status";
	}

	@Override
	public String getTag() {
		return "cmd_7";
	}

	@Override
	public String getName() {
		return "7 Read Exception Status";
	}

	@Override
	public Action getHelpAction() {
		return frontend.getHelpAction("commands#commands_basic");
	}

	@Override
	public void initialize() {
		// Nothing to do
	}

	@Override
	public void setEnabled(final boolean enable) {
		slaveIdField.setEnabled(enable);
		radixSelector.setEnabled(enable);
		statusField.setEnabled(enable);
		if (isTester)
			expectedStatusField.setEnabled(enable);
	}

	@Override
	public void enableExpected(final boolean enable) {
		expectedStatusField.setEnabled(enable);
	}

	/**
	 * Repaints only when the setting actually changes; a repeated call with the current value does
	 * nothing.
	 */
	@Override
	public void highlightErrors(final boolean highlighting) {
		if (highlighting != highlight) {
			highlight = highlighting;
			highlightErrors();
		}
	}

	@Override
	public boolean checkFields() {
		assert EventQueue.isDispatchThread();
		if (!slaveIdField.checkValue())
			return false;
		if (isTester)
			if (!expectedStatusField.checkValue())
				return false;
		return true;
	}

	@Override
	public void setSlaveId(int slaveId) {
		if (slaveId == 0)
			slaveId = 1;
		slaveIdField.setValue(Integer.valueOf(slaveId));
	}

	/**
	 * Colours the actual field with the error background only when highlighting is on and the
	 * actual value does not match the expected one; otherwise it gets the inactive background.
	 * Outside tester mode there is no expected value, so nothing is coloured.
	 */
	private void highlightErrors() {
		if (!isTester)
			return;
		final Numeric.Value actual = statusField.getValue();
		final Numeric.Value expected = expectedStatusField.getValue();
		statusField.setBackground(
				highlight && !actual.matches(expected) ? Gui.COLOUR_BACKGROUND_ERROR : Gui.COLOUR_BACKGROUND_INACTIVE);
	}

	@Override
	public void setCommand(final Command command) {
		int radix;
		// A null command resets the panel: slave ID from the settings (0 becoming 1), radix 0 and
		// both results undefined.
		if (command == null) {
			int intValue = (Integer) settings.getGeneral().getSlaveId().getValue();
			if (intValue == 0)
				intValue = 1;
			slaveIdField.setValue(Integer.valueOf(intValue));
			radix = 0;
			radixSelector.setValue(radix);
			statusField.setRadix(radix);
			if (isTester)
				expectedStatusField.setRadix(radix);
			setActualResults(null);
			setExpectedResults(null);
		} else {
			// Any non-null command passed here must be a Command7, or the cast throws
			// ClassCastException.
			final Command7 command7 = (Command7) command;
			slaveIdField.setValue(Integer.valueOf(command7.getSlaveId()));
			radix = command7.getRadix();
			radixSelector.setValue(radix);
			// The radix is applied to the fields before the results are loaded into them.
			statusField.setRadix(radix);
			if (isTester)
				expectedStatusField.setRadix(radix);
			setActualResults(command7.getActualResult());
			setExpectedResults(command7.getExpectedResult());
		}
		highlightErrors();
	}

	@Override
	public void setActualResults(final Command.Result result) {
		// With no result, the actual field shows an undefined int16 and its background is reset to
		// inactive.
		if (result == null) {
			statusField.setValue(Numeric.Type.int16.undef);
			statusField.setBackground(Gui.COLOUR_BACKGROUND_INACTIVE);
		} else {
			final Command7.Result cRes = (Command7.Result) result;
			statusField.setValue(cRes.getStatus());
			// The status value is shown even when the result carries an exception; the exception
			// is additionally reported on the status bar.
			final ModbusException e = result.getException();
			if (e != null) {
				statusBar.showException(e);
			}
		}
		highlightErrors();
	}

	/**
	 * Outside tester mode there is no expected field, so only the highlight is recomputed.
	 */
	private void setExpectedResults(final Command.Result result) {
		if (isTester) {
			if (result == null) {
				expectedStatusField.setValue(Numeric.Type.int16.undef);
			} else {
				final Command7.Result cRes = (Command7.Result) result;
				expectedStatusField.setValue(cRes.getStatus());
			}
		}
		highlightErrors();
	}

	@Override
	public void expectActual() {
		if (!isTester)
			return;
		expectedStatusField.setValue(statusField.getValue());
		highlightErrors();
	}

	@Override
	public Command7 createCommand(final String name, final ModbusException e) {
		if (isTester)
			return new Command7(name, slaveIdField.getValue(), radixSelector.getValue(), e,
					expectedStatusField.getValue());
		else
			return new Command7(name, slaveIdField.getValue(), radixSelector.getValue());
	}

	@Override
	public void addValueListener(final ValueListener l) {
		listeners.addListener(l);
	}

	@Override
	public void removeValueListener(final ValueListener l) {
		listeners.removeListener(l);
	}
}
