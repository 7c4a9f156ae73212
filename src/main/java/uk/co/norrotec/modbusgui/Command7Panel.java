/*
 * Builds the Swing form for editing and showing a Read Exception Status command: a slave ID field,
 * a radix selector and a read-only status field. In tester mode it adds an expected-status pattern
 * field beside the actual status. setCommand fills the controls from a Command7, setActualResult
 * shows a response, and createCommand builds a Command7 from the current values, carrying the last
 * actual result over. Edits to the slave ID, radix or expected status are passed on as value
 * events to listeners registered on the panel. In tester mode the status field takes the error
 * colour while highlighting is on and the expected pattern does not match it.
 */
package uk.co.norrotec.modbusgui;

import java.awt.EventQueue;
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
import uk.co.norrotec.gui.MirrorField;
import uk.co.norrotec.gui.StatusBar;
import uk.co.norrotec.gui.WComponent;
import uk.co.norrotec.gui.WIntegerField;
import uk.co.norrotec.gui.WNumericField;
import uk.co.norrotec.gui.WNumericPatternField;
import uk.co.norrotec.modbus.ModbusException;
import uk.co.norrotec.util.Numeric;

public class Command7Panel implements CommandPanel
{
	private final Frontend frontend;
	private final Settings settings;
	private final ValueEventSource listeners;
	/**
	 * Fixed at construction. When it is false, the expected field and both column labels are null,
	 * so every use of them is guarded by this flag.
	 */
	private final boolean isTester;
	private final boolean isEditor;
	/**
	 * Whether mismatches are coloured. It starts true and is changed through
	 * highlightErrors(boolean).
	 */
	private boolean highlight;
	private final StatusBar statusBar;
	private final GridBagPanel panel;
	private final WNumericField statusField;
	private final WNumericPatternField expectedStatusField;
	private final WComponent <Integer> slaveIdField;
	private final uk.co.norrotec.modbusgui.RadixSelector radixSelector;
	private final JLabel actualLabel, expectedLabel;
	/**
	 * The last result shown, kept so that createCommand can pass it on to the command it builds.
	 */
	private Command7.Result actualResult;

	
	public Command7Panel (Frontend frontend, Settings settings,
		StatusBar statusBar, MirrorField slaveIdMirror, boolean isTester,
		boolean isEditor)
	{
		// The panel must be built on the event dispatch thread, like the Swing components it
		// creates.
		Event.checkIsEventDispatchThread ();
		this.frontend = frontend;
		this.settings = settings;
		this.statusBar = statusBar;
		this.isTester = isTester;
		this.isEditor = isEditor;
		listeners = new ValueEventSource ();
		highlight = true;
		actualResult = null;

		panel = new GridBagPanel ();
		// The title spans the three grid columns used below: label, expected and actual.
		panel.addTitle (Command7.typeName, 3);
		
		int startId = settings.getGeneral ().getSlaveId ().getValue ().intValue ();

		slaveIdField = new WIntegerField (
			statusBar, "Slave ID", 0, 255, startId);
		slaveIdField.setToolTipText ("Slave identifier");
		slaveIdField.setWidthChars (4);
		slaveIdField.setMnemonic (KeyEvent.VK_I);
		slaveIdField.setMirror (slaveIdMirror);
		GridBagConstraints constraints = panel.createConstraints ();
		panel.add (slaveIdField.getLabel (), constraints);
		constraints.gridx = 1;
		constraints.gridwidth = 2;
		panel.add (slaveIdField.getComponent (), constraints);

		radixSelector = new uk.co.norrotec.modbusgui.RadixSelector (false);
		radixSelector.setRadix (10);
		constraints = panel.createConstraints ();
		panel.add (radixSelector.getLabel (), constraints);
		constraints.gridx = 1;
		constraints.gridwidth = 2;
		panel.add (radixSelector.getComponent (), constraints);

		statusField = new WNumericField (statusBar, "Status");
		statusField.setType (Numeric.Type.uint16);
		statusField.setRadix (radixSelector.getValue ().intValue ());
		statusField.setToolTipText ("Returned exception status");
		// The status field only shows responses, so it is never editable.
		statusField.setEditable (false);
		statusField.setWidthChars (17);
		
		if (isTester)
		{
			actualLabel = new JLabel ("Actual Result");
			expectedLabel = new JLabel ("Expected Result");
			// Placed in the same row as statusField, whose label serves both fields.
			expectedStatusField = new WNumericPatternField (
				statusBar, null, true);
			expectedStatusField.setType (Numeric.Type.uint16);
			expectedStatusField.setRadix (radixSelector.getValue ().intValue ());
			expectedStatusField.setToolTipText ("Expected exception status");
			expectedStatusField.setWidthChars (17);
			expectedStatusField.setMirror (slaveIdMirror, "Status");

			constraints = panel.createConstraints ();
			constraints.gridx = 1;
			panel.add (expectedLabel, constraints);
			constraints.gridx = 2;
			panel.add (actualLabel, constraints);
			
			constraints = panel.createConstraints ();
			panel.add (statusField.getLabel (), constraints);
			constraints.gridx = 1;
			panel.add (expectedStatusField.getComponent (), constraints);
			constraints.gridx = 2;
			panel.add (statusField.getComponent (), constraints);
		}
		else
		{
			actualLabel = null;
			expectedLabel = null;
			expectedStatusField = null;
			
			constraints = panel.createConstraints ();
			panel.add (statusField.getLabel (), constraints);
			constraints.gridx = 1;
			// Without an expected column, the status field spans both value columns.
			constraints.gridwidth = 2;
			panel.add (statusField.getComponent (), constraints);
		}

		radixSelector.addValueListener (new ValueListener ()
		{
			public void valueChanged (ValueEvent event)
			{
				assert (EventQueue.isDispatchThread ());
				
				// Any earlier message is cleared on every radix event, including intermediate
				// ones.
				statusBar.clear ();
				
				// Only apply the radix once the selection has settled.
				if (! event.isChanging ())
				{
					int radix = radixSelector.getValue ().intValue ();
					statusField.setRadix (radix);
					if (isTester)
						expectedStatusField.setRadix (radix);
				}
				
				// Forwarded even while the selection is still changing, so panel listeners see
				// every step.
				listeners.fireValueChanged (event);
			}
		});

		// One shared listener relays slave ID and expected-status edits to the panel's listeners.
		// The read-only status field is not watched.
		ValueListener listener = new ValueListener ()
		{
			public void valueChanged (ValueEvent event)
			{
				Event.checkIsEventDispatchThread ();
				listeners.fireValueChanged (event);
			}
		};
		
		slaveIdField.addValueListener (listener);
		
		if (isTester)
			expectedStatusField.addValueListener (listener);
	}

	
	public JPanel getPanel ()
	{
		return panel;
	}
	
	
	public String getTitle ()
	{
		return Command7.typeName;
	}


	public String getTag ()
	{
		return Command7.tag;
	}
		

	public String getName ()
	{
		return Command7.typeName;
	}


	public Action getHelpAction ()
	{
		return frontend.getHelpAction ("command_define");
	}


	public void initialize ()
	{
	}	


	public void setEnabled (boolean isEnabled, boolean expectedEnabled)
	{
		slaveIdField.setEnabled (isEnabled);
		radixSelector.setEnabled (isEnabled);
		
		statusField.setEnabled (isEnabled);
		
		if (isTester)
		{
			actualLabel.setEnabled (isEnabled);
			// Expected values can be edited only while expectedEnabled is true. The actual side
			// follows isEnabled alone.
			expectedLabel.setEnabled (isEnabled && expectedEnabled);
		
			expectedStatusField.setEnabled (isEnabled && expectedEnabled);
		}
	}


	public void highlightErrors (boolean highlight)
	{
		// Colours are recomputed only when the flag actually changes.
		if (highlight != this.highlight)
		{
			this.highlight = highlight;
			highlightErrors ();
		}
	}
	
	
	public boolean checkFields ()
	{
		assert (EventQueue.isDispatchThread ());

		if (! slaveIdField.checkValue ())
			return false;
	
		// The status field is not checked, since it only displays results.
		if (isTester && ! expectedStatusField.checkValue ())
			return false;
	
		return true;
	}
	
	
	public void setSlaveId (int slaveId)
	{
		slaveIdField.setValue (slaveId);
	}
	
	
	private void highlightErrors ()
	{
		if (! isTester)
			return;
		
		Numeric.Value status = statusField.getValue ();
		Numeric.Pattern expectedStatus = expectedStatusField.getValue ();
		
		// For example, with highlighting on and an expected pattern that does not match the shown
		// status, the background turns to the error colour. Otherwise it returns to the inactive
		// colour.
		statusField.setBackground ((highlight && ! expectedStatus.matches (status)) ?
			Gui.COLOUR_BACKGROUND_ERROR : Gui.COLOUR_BACKGROUND_INACTIVE);
	}
	

	public void setCommand (Command command)
	{
		if (command == null)
		{
			// A null command resets the form to the settings' slave ID, radix 10 and no results.
			int startId = settings.getGeneral ().getSlaveId ().getValue ().intValue ();
			slaveIdField.setValue (startId);
			radixSelector.setValue (10);
			statusField.setRadix (10);
			if (isTester)
				expectedStatusField.setRadix (10);
			
			setActualResult (null);
			setExpectedResult (null);
		}
		else
		{
			Command7 c = (Command7) command; 
			slaveIdField.setValue (c.getSlaveId ());
			int radix = c.getRadix ();
			radixSelector.setValue (radix);
			// The fields get the radix directly as well as through the selector.
			statusField.setRadix (radix);
			if (isTester)
				expectedStatusField.setRadix (radix);
			
			setActualResult (c.getActualResult ());
			setExpectedResult (c.getExpectedResult ());
		}
		
		// Colours are refreshed once more with both results in place. setActualResult and
		// setExpectedResult each refreshed them while only one side had been updated.
		highlightErrors ();
	}
	
	
	public void setActualResult (Command.Result result)
	{
		// The result must be a Command7.Result or null; the cast fails on any other type.
		actualResult = (Command7.Result) result;
		if (result == null)
		{
			// With no result, the field shows the undefined value on the neutral background.
			statusField.setValue (Numeric.Type.uint16.undef);
			statusField.setBackground (Gui.COLOUR_BACKGROUND_INACTIVE);
		}
		else {
			statusField.setValue (actualResult.getActualStatus ());
		
			ModbusException exception = actualResult.getException ();
			// Failed exchanges are reported on the status bar. The status field then shows the
			// undefined value stored with the exception.
			if (exception != null)
				statusBar.showException (exception);
			}
		
		highlightErrors ();
	}

	
	private void setExpectedResult (Command.Result result)
	{
		if (isTester)
		{
			if (result == null)
			{
				// Null sets the expected status to the type's empty pattern.
				expectedStatusField.setValue (Numeric.Type.uint16.emptyPattern);
			}
			else
			{
				Command7.Result r = (Command7.Result) result;
				expectedStatusField.setValue (r.getExpectedStatus ());
			}
		}
		
		highlightErrors ();
	}


	public void expectActual ()
	{
		if (! isTester)
			return;
		

		// Copies the shown actual status into the expected field as a pattern, so the current
		// response becomes the expectation.
		expectedStatusField.setValue (new Numeric.Pattern (statusField.getValue ()));
		highlightErrors ();
	}


	public Command7 createCommand (String name, String description, ModbusException expectedException)
	{
		Command7 result;
		
		if (isTester)
		{
			// The expected exception comes from the caller rather than from a control on this
			// panel.
			result = new Command7 (
				name, description, slaveIdField.getValue ().intValue (),
				radixSelector.getValue ().intValue (), expectedException,
				expectedStatusField.getValue ());
		}
		else
		{
			// Outside tester mode, expectedException is ignored and the command carries no
			// expected result.
			result = new Command7 (
				name, description, slaveIdField.getValue ().intValue (),
				radixSelector.getValue ().intValue ());
		}
		
		// The new command keeps the panel's last actual result, which may be null.
		result.setActualResult (actualResult);
		
		return result;
	}


	public boolean haveValuesChanged (Command command)
	{
		boolean result = false;

		Command7 c = (Command7) command;
		// Every field is checked rather than stopping at the first change.
		if (slaveIdField.hasValueChanged (c.getSlaveId ()))
			result = true;
		if (radixSelector.hasValueChanged (c.getRadix ()))
			result = true;
		if (isTester)
		{
			// In tester mode the command is expected to carry an expected result, as commands
			// built by the tester branches of this panel and the loader do.
			Command7.Result r = c.getExpectedResult ();
			if (expectedStatusField.hasValueChanged (r.getExpectedStatus ()))
				result = true;
		}
		return result;
	}

		
	public void addValueListener (ValueListener listener)
	{
		listeners.addListener (listener);
	}


	public void removeValueListener (ValueListener listener)
	{
		listeners.removeListener (listener);
	}
}
