/*
 * A numeric input field for a double within a fixed range, built on a WTextField that holds the
 * text. Every WComponent call other than getValue is passed on to that field. A DoubleVerifier on
 * the text field accepts any text while typing. Once editing ends, it rejects empty, unparsable,
 * NaN or out-of-range text and shows a message on the status bar. A value listener reparses the
 * text on each change, so getValue follows the user's edits.
 */
package uk.co.norrotec.gui;

import java.awt.Color;

import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JLabel;

import uk.co.norrotec.event.Event;
import uk.co.norrotec.event.ValueEvent;
import uk.co.norrotec.event.ValueListener;

public class WDoubleField implements WComponent<Double> {

	private class DoubleVerifier implements Verifier {

		private String rangeMessage() {
			return "Must be a number in the range " + minValue + " to "
					+ maxValue;
		}

		/**
		 * Prefixes the message with the label text, as in "Width: Value missing". Without a status
		 * bar the message is not shown.
		 */
		private void reportError(String message) {
			if (WDoubleField.this.label != null) {
				message = WDoubleField.this.label + ": " + message;
			}
			if (statusBar != null) {
				statusBar.showError(message, new Action[0]);
			}
		}

		@Override
		public String verify(String text, boolean partial) {
			// A partial check runs while the user is still typing, so any text passes and an
			// earlier error is cleared.
			if (partial) {
				if (statusBar != null) {
					statusBar.clear();
				}
				return text;
			}
			if (text.equals("")) {
				reportError("Value missing");
				return null;
			}

			double x;
			try {
				x = Double.parseDouble(text);
			} catch (NumberFormatException ex) {
				reportError(rangeMessage());
				return null;
			}

			// The NaN test is needed because every comparison with NaN is false, so "NaN" would
			// pass the range test alone. "Infinity" parses but fails the test under the default
			// range.
			if (Double.isNaN(x) || x < minValue || x > maxValue) {
				reportError(rangeMessage());
				return null;
			}

			if (statusBar != null) {
				statusBar.clear();
			}
			// Returns the text in canonical form, so "1e3" becomes "1000.0". A null return rejects
			// the text.
			return Double.toString(x);
		}
	}

	private final WTextField field;
	private double value;
	private final StatusBar statusBar;
	private final String label;
	private final double minValue;
	private final double maxValue;
	private final DoubleVerifier verifier;

	public WDoubleField(StatusBar statusBar, String label, double minValue,
			double maxValue, double value) {
		Event.checkIsEventDispatchThread();
		this.statusBar = statusBar;
		this.label = label;
		this.minValue = minValue;
		this.maxValue = maxValue;
		this.verifier = new DoubleVerifier();
		this.field = new WTextField(statusBar, label);

		// setValue runs after minValue and maxValue are set, since its range check reads them. An
		// out-of-range initial value throws from the constructor.
		setValue(value);
		field.setVerifier(verifier);
		field.addValueListener(new ValueListener() {
			@Override
			public void valueChanged(ValueEvent ev) {
				WDoubleField.this.value = Double.parseDouble(field.getValue()
						.trim());
			}
		});
	}

	public WDoubleField(StatusBar statusBar, String label) {
		// Accepts every finite double, starting at 0.
		this(statusBar, label, -Double.MAX_VALUE, Double.MAX_VALUE, 0);
	}

	//
	// Methods implementing Variable<Double>
	//

	@Override
	public Double getValue() {
		return value;
	}

	@Override
	public void setValue(Double value) {
		Event.checkIsEventDispatchThread();
		// The bounds are inclusive: with a range of 0 to 10, 10.0 is accepted and 10.5 throws.
		if (value < minValue || value > maxValue) {
			throw new IllegalArgumentException("Value out of range: " + value);
		}
		this.value = value;
		field.setValue(Double.toString(this.value));
	}

	@Override
	public boolean hasValueChanged(Double value) {
		// The original is converted with Double.toString, the same form setValue writes, so 2.0
		// matches the text "2.0".
		return field.hasValueChanged(Double.toString(value));
	}

	@Override
	public boolean checkValue() {
		return field.checkValue();
	}

	@Override
	public void setAlignment(int value) {
		field.setAlignment(value);
	}

	@Override
	public void setEditable(boolean editable) {
		field.setEditable(editable);
	}

	@Override
	public void setBackground(Color c) {
		field.setBackground(c);
	}

	//
	// Methods implementing WComponent
	//

	@Override
	public void requestFocusInWindow() {
		field.requestFocusInWindow();
	}

	@Override
	public void setToolTipText(String text) {
		field.setToolTipText(text);
	}

	@Override
	public void setToolTipText(String[] text) {
		field.setToolTipText(text);
	}

	@Override
	public void setMnemonic(int mnemonic) {
		field.setMnemonic(mnemonic);
	}

	@Override
	public void setMnemonic(int mnemonic, int index) {
		field.setMnemonic(mnemonic, index);

	}

	@Override
	public void setEnabled(boolean enabled) {
		field.setEnabled(enabled);

	}

	@Override
	public void setWidth(int width) {
		field.setWidth(width);
	}

	@Override
	public void setWidthChars(int chars) {
		field.setWidthChars(chars);
	}

	@Override
	public JComponent getComponent() {
		return field.getComponent();
	}

	@Override
	public JLabel getLabel() {
		return field.getLabel();
	}

	@Override
	public void setMirror(MirrorField mirror) {
		field.setMirror(mirror);
	}

	@Override
	public void addValueListener(ValueListener listener) {
		field.addValueListener(listener);
	}

	@Override
	public void removeValueListener(ValueListener listener) {
		field.removeValueListener(listener);
	}
}
