/*
 * Builds a form as a two-column GridBagLayout with one row per added item. A row holds either a
 * label in column 0 with its field in column 1, or one item spanning both columns. Each add method
 * takes its row from the gridy counter through createConstraints(), so rows appear in call order
 * and nothing can be inserted between them later.
 */
package uk.co.norrotec.gui;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.Box;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

@SuppressWarnings("serial")
public class GridBagPanel extends JPanel {

    /**
     * Next free row; createConstraints() returns it and then advances it, so it equals the number
     * of rows added so far.
     */
    private int gridy;


    public GridBagPanel() {

        setLayout(new GridBagLayout());
        gridy = 0;
    }


    /**
     * Fresh constraints for one cell at (x, y) with no weight, no stretching, 2-pixel top and
     * bottom and 5-pixel side insets, and top-left anchoring; callers adjust the returned object
     * before adding.
     */
    public static GridBagConstraints createConstraints(int x, int y) {

        GridBagConstraints c;

        c = new GridBagConstraints();
        c.gridx = x;
        c.gridy = y;
        c.gridwidth = 1;
        c.gridheight = 1;
        c.weightx = 0;
        c.weighty = 0;
        c.insets = new Insets(2, 5, 2, 5);
        c.anchor = GridBagConstraints.NORTHWEST;
        c.fill = GridBagConstraints.NONE;
        return c;
    }


    public GridBagConstraints createConstraints() {

        return createConstraints(0, gridy ++);
    }


    public void addTitle(String title) {

        JLabel heading;
        GridBagConstraints c;

        heading = Gui.createDialogHeading(title, 16);
        c = createConstraints();
        c.gridwidth = 2;
        c.anchor = GridBagConstraints.CENTER;
        add(heading, c);
    }


    public void addComponent(JLabel label, JComponent field) {

        GridBagConstraints c;

        c = createConstraints();
        add(label, c);

        // The same constraints object is moved to column 1 of the same row for the field;
        // GridBagLayout stores its own copy when a component is added, so this change does not
        // affect the label.
        c.gridx ++;
        add(field, c);
    }


    public JTextField addTextField(String name, String toolTip) {

        JLabel label;
        JTextField field;

        label = new JLabel(name + ":", SwingConstants.LEFT);
        if (toolTip != null)
            label.setToolTipText(toolTip);

        field = new JTextField(20);
        label.setLabelFor(field);

        addComponent(label, field);
        if (toolTip != null)
            field.setToolTipText(toolTip);

        return field;
    }


    public void addComponent(JComponent field) {

        GridBagConstraints c;

        c = createConstraints();
        c.gridwidth = 2;
        c.fill = GridBagConstraints.HORIZONTAL;
        add(field, c);
    }


    public JLabel addText(String text) {

        JLabel label;
        GridBagConstraints c;

        label = new JLabel(text);
        label.setHorizontalAlignment(SwingConstants.CENTER);
        label.setAlignmentX(0.5f);
        c = createConstraints();
        c.gridwidth = 2;
        add(label, c);
        return label;
    }


    public void addFiller() {

        GridBagConstraints c;

        c = createConstraints();
        c.gridwidth = 2;
        c.fill = GridBagConstraints.HORIZONTAL;
        // No other method in this class sets weighty, so this glue takes all spare vertical height
        // and pushes the rows above it to the top.
        c.weighty = 1;
        add(Box.createGlue(), c);
    }


    public void addSpacer(int height) {

        GridBagConstraints c;

        c = createConstraints();
        c.gridwidth = 2;
        // Zero insets so the strut's height alone sets the gap.
        c.insets = new Insets(0, 0, 0, 0);
        add(Box.createVerticalStrut(height), c);
    }


    public void addComponent(WComponent comp) {

        JLabel label;
        JComponent field;

        label = comp.getLabel();
        field = comp.getComponent();
        // With no label the component spans both columns instead of sitting in column 1.
        if (label != null)
            addComponent(label, field);
        else
            addComponent(field);
    }
}
