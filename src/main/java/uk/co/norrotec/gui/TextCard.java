package uk.co.norrotec.gui;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

import uk.co.norrotec.event.ValueListener;

/** A card containing static text, with no data to keep track of. */
public class TextCard implements TreeCard {
	/**
	 * Static content. reset and selected do nothing, the card never reports an error or unapplied
	 * changes, and status listeners are not kept because the status never changes.
	 */
	private String tag;
	private String name;
	private String text;
	private String toolTip;
	private Action helpAction;
	private GridBagPanel panel;

	/** Creates a new text card. */
	public TextCard(String tag, String name, Action helpAction, String message) {
		this.tag = tag;
		this.name = name;
		this.helpAction = helpAction;
		text = message;
		// No tool tip is shown until setToolTipText is called.
		toolTip = null;

		panel = new GridBagPanel();
		panel.addTitle(name);

		// Text starting with "<html>" is rendered by the label as HTML.
		JLabel label = new JLabel(text);
		label.setHorizontalAlignment(SwingConstants.CENTER);
		panel.addComponent(label);
	}

	@Override
	public JComponent getPanel() {
		return (panel);
	}

	@Override
	public String getTag() {
		return tag;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public JButton getDefaultButton() {
		// The card has no default button for RETURN.
		return null;
	}

	@Override
	public String getToolTipText() {
		return toolTip;
	}

	@Override
	public Action getHelpAction() {
		return helpAction;
	}

	@Override
	public void selected() {}

	@Override
	public void reset() {}

	/**
	 * Set the tool tip text for the card, used in the tool tip for the tree branch. If this method is not invoked then no tool tip is shown for the branch.
	 * 
	 * @param toolTip
	 *            the text of the tool tip
	 */
	public void setToolTipText(String toolTip) {
		this.toolTip = toolTip;
	}

	@Override
	public boolean hasUnappliedChanges() {
		return false;
	}

	@Override
	public boolean hasError() {
		return false;
	}

	@Override
	public void addStatusListener(ValueListener listener) {}

	@Override
	public void removeStatusListener(ValueListener listener) {}
}
