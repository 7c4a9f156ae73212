package uk.co.norrotec.modbusgui;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BoxLayout;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.KeyStroke;

import uk.co.norrotec.event.Event;
import uk.co.norrotec.gui.Gui;
import uk.co.norrotec.gui.HelpViewer;
import uk.co.norrotec.gui.StatusBar;
import uk.co.norrotec.gui.WAbstractComponent;
import uk.co.norrotec.modbus.Modbus;
import uk.co.norrotec.modbus.ModbusException;

/**
 * {@code ...Field} which can display an error explanation and have a button
 * which gives more information about the error (in the help file). {@code null}
 * should be used for no value.
 */
public class ExceptionField extends WAbstractComponent<ModbusException> {
	/** Panel for the field and optional help button */
	private final JPanel panel;
	
	/** Field to show error string */
	private final JLabel field;
	
	/** Help button */
	private final JButton button;
	
	/** Action for the help button */
	private final Action helpAction;
	
	/** Current error message */
	private ModbusException value;
	
	/** Help viewer to use for the button */
	private final HelpViewer helpViewer;
	
	/** Help ID to use, or null if no button */
	private String helpId;

	/**
	 * Constructor for component.
	 * @param	statusBar		Main window status bar
	 * @param	labelText		Text for label
	 * @param	helpViewer		Help viewer used to view error help messages
	 */
	public ExceptionField(final StatusBar statusBar, String labelText, final HelpViewer helpViewer) {
		this.helpViewer = helpViewer;
		value = null;
		helpId = null;
		panel = new JPanel();
		panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
		// Three sample lines fix the size of the field
		String sampleLine = "This_is_an_example_line_that_is_45_chars_long<br>";
		field = new JLabel("<html>" + sampleLine + sampleLine + sampleLine);
		Dimension size = field.getMinimumSize();
		field.setPreferredSize(size);
		field.setMaximumSize(size);
		panel.add(field);
		// This replaces the sample text, which was needed only to measure the size.
		setText();
		helpAction = new AbstractAction("Error Help") {
			public void actionPerformed(ActionEvent e) {
				Event.checkIsEventDispatchThread();
				if (helpViewer != null && helpId != null)
					helpViewer.viewError(helpId);
			}
		};
		helpAction.putValue(Action.SHORT_DESCRIPTION, "Get help on this error message");
		// Registered under "error_help" so the F4 binding added in setValue can find it.
		panel.getActionMap().put("error_help", helpAction);
		button = new JButton(helpAction);
		// Clicking the button does not take focus away from the current component.
		button.setRequestFocusEnabled(false);
		panel.add(button);
		panel.setPreferredSize(new Dimension(size.width + 2,
			size.height + 2));
		// There is no help ID yet, so this removes the button that was just added.
		setValue(null);
		initialize(panel, labelText);
	}

	/**
	 * Set text in field. A null exception means no error, and an error code
	 * of 0 is shown as "OK". Response exceptions are shown with their error
	 * code and message. The text is always shown on at least two lines.
	 */
	private void setText() {
		String p = "";
		if (value != null) {
			int errorCode = value.getErrorCode();
			String explanation = value.getExplanation();
			if (value.isResponse())
				p = "Error response " + errorCode + ": " + Modbus.getErrorMessage(errorCode);
			else if (errorCode == 0)
				p = "OK";
			else if (errorCode == 11 && explanation != null &&
				explanation.equals("Timed out"))
				p = "Timed out";
			else
				p = value.getMessage();
		}
		String[] lines = p.split("\n");
		p = "<html>";
		for (int i = 0; i < lines.length; ++i) {
			if (i != 0)
				p += "<br>";
			p += lines[i];
		}
		// Padding with a blank second line keeps one-line messages placed like two-line ones.
		if (lines.length == 1)
			p += "<br>&nbsp;";
		field.setText(p);
	}

	/**
	 * Get the error being displayed.
	 * @return	Error which is being displayed
	 */
	@Override
	public ModbusException getValue() {
		return value;
	}

	/**
	 * Set the error to display. The button will be available if the error has
	 * associated help.
	 * @param	value	Exception to display, or null for no exception
	 */
	@Override
	public void setValue(ModbusException value) {
		this.value = value;
		// The panel is rebuilt each time, so the button appears only when the error has a help ID.
		panel.removeAll();
		panel.add(field);
		setText();
		// WHEN_IN_FOCUSED_WINDOW lets F4 open error help from anywhere in the window. The binding
		// is removed when there is no help.
		InputMap inputMap = panel.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
		if (value == null || value.getHelpId() == null) {
			helpId = null;
			inputMap.remove(KeyStroke.getKeyStroke(KeyEvent.VK_F4, 0));
		}
		else {
			helpId = value.getHelpId();
			panel.add(button);
			inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_F4, 0), "error_help");
		}
		panel.revalidate();
		panel.repaint();
	}
	
	/**
	 * Set the error to display. If there is an error, the button will be
	 * available if the error has associated help.
	 * If there is an error, set the background of the field to an error colour.
	 * @param	value	Exception to display, or null for no exception
	 * @param	error	True if the exception represents an error
	 */
	public void setValue(ModbusException value, boolean error) {
		setValue(value);
		if (error) {
			// A JLabel paints its background only when opaque; otherwise the inactive colour set
			// below is not painted.
			field.setOpaque(true);
			field.setBackground(Gui.COLOUR_BACKGROUND_ERROR);
		}
		else {
			field.setOpaque(false);
			field.setBackground(Gui.COLOUR_BACKGROUND_INACTIVE);
		}
	}
}
