package uk.co.norrotec.ui;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

/**
 * Defines a layout strategy where labels and controls are in parallel columns.
 */
public class FormPanel extends JPanel {

    /**
     * Shared cursor for every add method. gridy is the next free row. fill, gridx and gridwidth
     * keep whatever the last adder set, so each adder sets them again before adding.
     */
    private GridBagConstraints constraints;

    /**
     * Constructor.
     */
    public FormPanel() {
        // Every row inherits these settings: start at row 0, 5-pixel insets on all sides, and west
        // anchoring.
        setLayout(new GridBagLayout());
        constraints = new GridBagConstraints();
        constraints.gridx = 0;
        constraints.gridy = 0;
        constraints.gridwidth = 1;
        constraints.gridheight = 1;
        constraints.insets = new Insets(5, 5, 5, 5);
        constraints.anchor = GridBagConstraints.WEST;
    }

    /**
     * Appends a colon, so "Name" is shown as "Name:". A null tooltip leaves the label without one.
     */
    public static JLabel createLabel(String text, String tooltipText) {
        JLabel label = new JLabel(text + ":", SwingConstants.LEFT);

        if (tooltipText != null)
            label.setToolTipText(tooltipText);

        return label;
    }

    /**
     * Puts the control in column 1 and the label in column 0 of the current row, then advances to
     * the next row. Only text fields stretch horizontally; the label never does.
     */
    public final void addLabeledRow(JLabel prompt, JComponent control) {
        constraints.fill = (control instanceof JTextField) ? GridBagConstraints.HORIZONTAL
                : GridBagConstraints.NONE;
        // Links the label to the control, so the label's mnemonic and accessibility refer to it.
        prompt.setLabelFor(control);
        constraints.gridx = 1;
        constraints.gridwidth = 1;
        add(control, constraints);
        constraints.gridx = 0;
        constraints.fill = GridBagConstraints.NONE;
        add(prompt, constraints);
        constraints.gridy++;
    }

    /**
     * Adds a row containing a single control only.
     * 
     * @param control the control to add
     */
    public final void addControl(JComponent control) {
        // Column 0 of this row stays empty.
        constraints.fill = (control instanceof JTextField) ? GridBagConstraints.HORIZONTAL
                : GridBagConstraints.NONE;
        constraints.gridx = 1;
        constraints.gridwidth = 1;
        add(control, constraints);
        constraints.gridy++;
    }

    /**
     * Adds a <code>JTextField</code> to the end of this panel.
     * 
     * @param prompt the label to display next to the text field
     * 
     * @return the text field
     */
    public final JTextField addTextField(JLabel prompt) {
        // Twenty columns sets only the preferred width; horizontal fill can still stretch the
        // field.
        JTextField textField = new JTextField(20);
        addLabeledRow(prompt, textField);
        return textField;
    }

    /**
     * Displays a new row, a label followed by a text field.
     */
    public final JTextField addLabeledTextField(String labelText,
            String tooltipText) {
        JTextField textField = addTextField(createLabel(labelText, tooltipText));

        if (tooltipText != null)
            textField.setToolTipText(tooltipText);

        return textField;
    }

    /**
     * Displays a row with a single component spanning two columns (label and
     * control).
     */
    public final void addSpanningRow(JComponent component, String tooltipText) {
        // The other adders reset gridwidth to 1, so this span does not carry into later rows.
        constraints.gridwidth = 2;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.gridx = 0;
        add(component, constraints);
        if (tooltipText != null)
            component.setToolTipText(tooltipText);
        constraints.gridy++;
    }
}
