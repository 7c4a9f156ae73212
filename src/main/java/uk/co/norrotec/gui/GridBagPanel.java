package uk.co.norrotec.gui;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.Box;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

/**
 * Panel with a layout manager of type GridBagLayout.
 */
public class GridBagPanel extends JPanel {

  // ---------- instance variables ----------

  private int gridy;

  /** Save reference to avoid casts. */
  private final GridBagLayout layout = new GridBagLayout();

  // ---------- GridBagPanel ----------

  /**
   * Creates a grid-bag panel.
   */
  public GridBagPanel() {
    super();
    setLayout(layout);
    // gridy is the next free row. Each call to the no-argument createConstraints uses up one row.
    gridy = 0;
  }

  /**
   * Returns the layout manager.
   * 
   * @return layout manager
   */
  @Override
  public GridBagLayout getLayout() {
    return layout;
  }

  /**
   * Creates constraints for a grid-bag panel. Each component occupies a single
   * cell, is not stretched and is anchored to the north-west of its cell.
   * Insets give space around each component.
   * 
   * @param gridx
   *          grid x-position
   * @param gridy
   *          grid y-position
   * @return grid-bag constraints
   */
  public static GridBagConstraints createConstraints(int gridx, int gridy) {
    GridBagConstraints constraints;

    constraints = new GridBagConstraints();
    constraints.gridx = gridx;
    constraints.gridy = gridy;
    constraints.gridwidth = 1;
    constraints.gridheight = 1;
    constraints.weightx = 0.0;
    constraints.weighty = 0.0;
    // Gives 2 pixels above and below and 5 at each side. addSpacer zeroes these so its strut
    // height is exact.
    constraints.insets = new Insets(2, 5, 2, 5);
    constraints.anchor = GridBagConstraints.NORTHWEST;
    constraints.fill = GridBagConstraints.NONE;
    return constraints;
  }

  /**
   * Creates the constraints for the first column of the next row. The current
   * grid y-position is used and then incremented. The other values are the
   * same as those returned by
   * {@link GridBagPanel#createConstraints(int, int)}.
   * 
   * @return grid-bag constraints
   */
  public GridBagConstraints createConstraints() {
    // Post-increment returns the current row and then advances. For example, three addComponent
    // calls in a row fill rows 0, 1 and 2.
    return createConstraints(0, gridy++);
  }

  /**
   * Adds a centred title at the next row. The current grid-y position is
   * incremented.
   * 
   * @param title
   *          title
   * @param width
   *          number of columns for title
   */
  public void addTitle(String title, int width) {
    JLabel label;
    GridBagConstraints constraints;

    label = Gui.createDialogHeading(title, 16);
    constraints = createConstraints();
    // The title spans `width` columns. The one-argument overload uses 2 to match the
    // label-plus-component rows.
    constraints.gridwidth = width;
    constraints.anchor = GridBagConstraints.CENTER;
    add(label, constraints);
  }

  /**
   * Adds a centred title spanning two columns at the next row. The current
   * grid-y position is incremented.
   * 
   * @param title
   *          title
   */
  public void addTitle(String title) {
    addTitle(title, 2);
  }

  /**
   * Adds a two-column component with constraints. The label is placed at the
   * given position and the component in the next column.
   * 
   * @param label
   *          first column component
   * @param component
   *          second column component
   * @param constraints
   *          grid-bag constraints
   */
  public void addComponent(JLabel label, JComponent component,
      GridBagConstraints constraints) {
    add(label, constraints);
    // GridBagLayout copies the constraints on each add, so the same object can be reused for the
    // second column. The caller's object is left with gridx one greater.
    constraints.gridx++;
    add(component, constraints);
  }

  /**
   * Adds a two-column component at the next row. The current grid-y position is
   * incremented.
   * 
   * @param label
   *          first column component
   * @param component
   *          second column component
   */
  public void addComponent(JLabel label, JComponent component) {
    addComponent(label, component, createConstraints());
  }

  /**
   * Adds a two-column component with a label and a text field at the next row.
   * The current grid-y position is incremented.
   * 
   * @param label
   *          label
   * @param toolTip
   *          tool tip
   * @param length
   *          text field length
   * @return text field
   */
  public JTextField addTextField(String label, String toolTip, int length) {
    JLabel widget;
    JTextField textField;

    // A colon is appended, so "Port" is shown as "Port:".
    widget = new JLabel(label + ":", SwingConstants.LEFT);
    if (toolTip != null) {
      widget.setToolTipText(toolTip);
    }
    textField = new JTextField(length);
    // Links the label to the field so that a label mnemonic moves focus to the field.
    widget.setLabelFor(textField);
    addComponent(widget, textField);
    if (toolTip != null) {
      textField.setToolTipText(toolTip);
    }
    return textField;
  }

  /**
   * Adds a component that spans two columns at the position given by the
   * constraints.
   * 
   * @param component
   *          component
   * @param constraints
   *          grid-bag constraints
   */
  public void addComponent(JComponent component,
      GridBagConstraints constraints) {
    // This changes the caller's constraints: gridwidth 2 and horizontal fill stay set after the
    // call.
    constraints.gridwidth = 2;
    constraints.fill = GridBagConstraints.HORIZONTAL;
    add(component, constraints);
  }

  /**
   * Adds a component that spans two columns. The current grid-y position is
   * incremented.
   * 
   * @param component
   *          component
   */
  public void addComponent(JComponent component) {
    addComponent(component, createConstraints());
  }

  /**
   * Adds a text-only component that spans two columns. The current grid-y
   * position is incremented.
   * 
   * @param text
   *          text
   * @return label
   */
  public JLabel addText(String text) {
    JLabel label = new JLabel(text);
    label.setHorizontalAlignment(SwingConstants.CENTER);
    label.setAlignmentX(Component.CENTER_ALIGNMENT);
    GridBagConstraints constraints = createConstraints();
    constraints.gridwidth = 2;
    add(label, constraints);
    return label;
  }

  /**
   * Adds a vertical filler that spans two columns. The current grid-y position
   * is incremented.
   */
  public void addFiller() {
    GridBagConstraints constraints;

    constraints = createConstraints();
    constraints.gridwidth = 2;
    constraints.fill = GridBagConstraints.HORIZONTAL;
    // The only weighty here is in this filler row, so it takes all the spare height and keeps the
    // earlier rows packed at the top.
    constraints.weighty = 1.0;
    add(Box.createGlue(), constraints);
  }

  /**
   * Adds a vertical spacer that spans two columns. The current grid-y position
   * is incremented.
   * 
   * @param size
   *          spacer size
   */
  public void addSpacer(int size) {
    GridBagConstraints constraints;

    constraints = createConstraints();
    constraints.gridwidth = 2;
    // Zero insets make the strut add exactly `size` pixels, rather than size plus the default 4.
    constraints.insets = new Insets(0, 0, 0, 0);
    add(Box.createVerticalStrut(size), constraints);
  }

  /**
   * Adds a {@link WComponent} at the position given by the constraints. If
   * the component has a label, that is added to the left column and the
   * component itself is added to the right column, otherwise the component
   * spans the two columns.
   * 
   * @param widget
   *          {@link WComponent}
   * @param constraints
   *          grid-bag constraints
   */
  public void addComponent(WComponent widget, GridBagConstraints constraints) {
    JLabel label;
    JComponent component;

    label = widget.getLabel();
    component = widget.getComponent();
    // Without a label the component spans both columns instead of leaving the left column empty.
    if (label != null) {
      addComponent(label, component, constraints);
    } else {
      addComponent(component, constraints);
    }
  }

  /**
   * Adds a {@link WComponent} at the next row. The current grid-y position is
   * incremented. If the component has a label, that is added to the left
   * column and the component itself is added to the right column, otherwise
   * the component spans the two columns.
   * 
   * @param widget
   *          {@link WComponent}
   */
  public void addComponent(WComponent widget) {
    addComponent(widget, createConstraints());
  }

  /**
   * Prints the panel dimensions.
   */
  public void printDimensions() {
    int dims[][];

    // Index 0 holds the column widths and index 1 the row heights. The values reflect the last
    // layout pass.
    dims = layout.getLayoutDimensions();
    System.out.println("GridBag dimensions:");
    System.out.println("  column widths:");
    for (int i = 0; i < dims[0].length; i++)
      System.out.print(" " + dims[0][i]);
    System.out.println();
    System.out.println("  row heights:");
    for (int i = 0; i < dims[1].length; i++)
      System.out.print(" " + dims[1][i]);
    System.out.println();
  }

}
