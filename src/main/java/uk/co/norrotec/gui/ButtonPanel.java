package uk.co.norrotec.gui;

import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionListener;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JPanel;

/**
 * A panel of push buttons, side by side and right-aligned, or one above the other.
 * <p>
 * Clicking a button does not take the focus from the field being edited, so the button's action
 * must check the field's value itself.
 */
public class ButtonPanel extends JPanel {

	private static final long serialVersionUID = 1L;

	public ButtonPanel() {
		setLayout(new FlowLayout(FlowLayout.RIGHT));
	}

	/**
	 * Create a panel with the buttons one above the other, all the same width.
	 * 
	 * @return the new panel
	 */
	public static ButtonPanel createVertical() {
		ButtonPanel panel = new ButtonPanel();
		panel.setLayout(new GridLayout(0, 1, 0, 5));
		return panel;
	}

	/**
	 * Add a button. The text, tool tip and mnemonic are taken from the action.
	 * 
	 * @param action
	 *            the action performed by the button
	 * @return the new button
	 */
	public JButton addButton(Action action) {
		JButton button = new JButton(action);
		button.setRequestFocusEnabled(false);
		add(button);
		return button;
	}

	/**
	 * Add a button.
	 * 
	 * @param text
	 *            the button text
	 * @param toolTip
	 *            the tool tip text, or null
	 * @param listener
	 *            the object to receive button activation events
	 * @return the new button
	 */
	public JButton addButton(String text, String toolTip, ActionListener listener) {
		JButton button = new JButton(text);
		button.setRequestFocusEnabled(false);
		if (toolTip != null) {
			button.setToolTipText(toolTip);
		}
		button.addActionListener(listener);
		add(button);
		return button;
	}
}
