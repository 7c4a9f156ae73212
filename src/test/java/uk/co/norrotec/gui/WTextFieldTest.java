/*
 * Drives text fields through their Swing components, as a user typing or choosing would, and
 * checks what each field keeps, reports on the status bar and tells its listeners. Every test body
 * runs inside SwingUtilities.invokeAndWait, so an assertion that fails on the event thread reaches
 * JUnit wrapped in the InvocationTargetException that invokeAndWait throws. A shared recorder
 * collects every value event, so each step can inspect the latest one.
 */
package uk.co.norrotec.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.Test;

import uk.co.norrotec.event.ValueEvent;
import uk.co.norrotec.event.ValueListener;

/**
 * Settings and command panels rely on their text fields to hold back a value that fails its
 * verifier, report why on the status bar, and tell their listeners when a value is accepted.
 */
public class WTextFieldTest {

	/**
	 * Events in arrival order; listeners are added after the initial setValue, so setup changes
	 * are not recorded.
	 */
	private final List<ValueEvent> events = new ArrayList<ValueEvent>();

	private final ValueListener recorder = new ValueListener() {
		public void valueChanged(ValueEvent event) {
			events.add(event);
		}
	};

	/**
	 * Throws IndexOutOfBoundsException when no event has arrived yet, which fails the test.
	 */
	private ValueEvent lastEvent() {
		return events.get(events.size() - 1);
	}

	@Test
	public void textFieldRefusesEmptyValueAndReportsIt() throws Exception {
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				StatusBar statusBar = new StatusBar("test");
				WTextField host = new WTextField(statusBar, "Host", false);
				host.setValue("127.0.0.1");
				host.addValueListener(recorder);
				JTextField text = (JTextField) host.getComponent();

				// Clearing the text fires a changing event at once, but while the verifier refuses
				// the empty text the field keeps its last accepted value.
				text.setText("");
				assertTrue(lastEvent().isChanging());
				assertFalse(host.checkValue());
				assertTrue(statusBar.hasError());
				assertEquals("127.0.0.1", host.getValue());

				// A valid entry clears the status bar error and becomes the value, reported as a
				// final, not changing, event; hasValueChanged compares it with the earlier value.
				text.setText("localhost");
				assertFalse(statusBar.hasError());
				assertTrue(host.checkValue());
				assertEquals("localhost", host.getValue());
				assertFalse(lastEvent().isChanging());
				assertTrue(host.hasValueChanged("127.0.0.1"));
			}
		});
	}

	@Test
	public void doubleFieldRefusesNaN() throws Exception {
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				StatusBar statusBar = new StatusBar("test");
				WDoubleField scale = new WDoubleField(statusBar, "Scale");
				((JTextField) scale.getComponent()).setText("NaN");
				assertFalse(scale.checkValue());
				assertTrue(statusBar.hasError());
				// The refused NaN leaves the field's starting value of zero; a delta of 0.0
				// demands an exact match.
				assertEquals(0.0, scale.getValue(), 0.0);
			}
		});
	}

	@Test
	public void comboBoxTakesChoiceFromListAndKeepsValueWhenListChanges() throws Exception {
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				// A null status bar is passed, so the combo box must work without one; 4800 is
				// deliberately absent from the list.
				WEditableComboBox speed = new WEditableComboBox(null, "Speed");
				speed.setItems(new String[] { "9600", "19200" });
				speed.setValue("4800");
				speed.addValueListener(recorder);

				((JComboBox) speed.getComponent()).setSelectedIndex(1);
				assertEquals("19200", speed.getValue());
				assertFalse(lastEvent().isChanging());

				events.clear();
				// The new list lacks the current choice, yet the value must stay and no event may
				// fire.
				speed.setItems(new String[] { "1200" });
				assertEquals("19200", speed.getValue());
				assertFalse(speed.hasValueChanged("19200"));
				assertTrue(events.isEmpty());
			}
		});
	}
}
