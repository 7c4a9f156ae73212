package uk.co.norrotec.gui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.lang.reflect.Field;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.InputMap;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.ListCellRenderer;
import javax.swing.SwingConstants;
import javax.swing.ToolTipManager;
import javax.swing.UIManager;

/**
 * Container class for macros and other definitions for the GUI.
 */
public class Gui {

  // ---------- Gui ----------

  static {
    // Static initialisers run in textual order, so this probe runs before the colour constants
    // below, which also query the UI manager. Throwable is caught because the failure may be an
    // Error rather than an Exception.
    try {
      /*
       * Probe the UI manager so that a missing X-server gives an error
       * message and exit status instead of a backtrace.
       */
      UIManager.getColor("TextField.background");
    } catch (Throwable e) {
      System.err.println(e.getMessage());
      System.err.println("You need to have an X-server running.");
      // Exits with status 7 instead of letting the class fail to initialise.
      System.exit(7);
    }
  }

  /**
   * Background colour for fields with errors.
   */
  public final static Color COLOUR_BACKGROUND_ERROR =
      new Color(0xffC8C8);

  /**
   * Background colour for fields with edits not applied.
   */
  public final static Color COLOUR_BACKGROUND_UNAPPLIED =
      new Color(0xffff64);

  /**
   * Background colour for fields that are normal.
   */
  public final static Color COLOUR_BACKGROUND_NORMAL =
      UIManager.getColor("TextField.background");

  /**
   * Background colour for fields that are disabled.
   */
  public final static Color COLOUR_BACKGROUND_INACTIVE =
      UIManager.getColor("TextField.inactiveBackground");

  /**
   * Background colour for fields that are selected.
   */
  public final static Color COLOUR_BACKGROUND_SELECTED =
      UIManager.getColor("TextField.selectionBackground");

  /**
   * Background colour for panels.
   */
  public final static Color COLOUR_BACKGROUND_PANEL =
      UIManager.getColor("Panel.background");

  /**
   * Action to enable toggling of tool tips.
   */
  public static Action toolTipsAction;

  static {
    // A single shared action, so every Shift-F1 shortcut toggles the same state.
    toolTipsAction = new AbstractAction("Tool tips") {
      public void actionPerformed(ActionEvent event) {
        ToolTipManager manager;

        manager = ToolTipManager.sharedInstance();
        // The shared ToolTipManager is application-wide, so each call flips tool-tips on or off
        // for every component.
        manager.setEnabled(!manager.isEnabled());
      }
    };
    toolTipsAction.putValue(Action.SHORT_DESCRIPTION,
        "Enable display of tooltips");
  }

  /**
   * Creates a named key-board short-cut.
   * 
   * @param parent
   *          parent component
   * @param name
   *          short-cut name
   * @param code
   *          code for key (VK_HELP etc.)
   * @param modifier
   *          a value to pass to {@link KeyStroke#getKeyStroke(int, int)}
   * @param action
   *          action to handle short-cut
   */
  public static void addShortCut(JComponent parent, String name,
      int code, int modifier, Action action) {
    InputMap map;

    // The key works whenever focus is anywhere inside parent. The name links the InputMap entry to
    // the ActionMap entry, and reusing a name on the same parent replaces the earlier action.
    map = parent.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
    map.put(KeyStroke.getKeyStroke(code, modifier), name);
    parent.getActionMap().put(name, action);
  }

  /**
   * Creates an F1 key-board short-cut to help.
   * 
   * @param parent
   *          parent component
   * @param action
   *          action that implements help
   */
  public static void addHelpShortCut(JComponent parent, Action action) {
    addShortCut(parent, "help", KeyEvent.VK_F1, 0, action);
  }

  /**
   * Creates a Shift-F1 key-board short-cut to toggle display of tool-tips.
   * 
   * @param parent
   *          parent component
   */
  public static void addEnableToolTipShortCut(JComponent parent) {
    // Uses the same key as help. The Shift modifier gives a distinct keystroke, so both shortcuts
    // can be bound on one component.
    addShortCut(parent, "tooltip", KeyEvent.VK_F1, KeyEvent.SHIFT_MASK,
        toolTipsAction);
  }

  /**
   * Sets a component's enabled and focusable states to be the same.
   * 
   * @param component
   *          component to alter
   * @param state
   *          new state
   */
  public static void setEnabled(JComponent component, boolean state) {
    component.setEnabled(state);
    // Disabled components are also left out of focus traversal.
    component.setFocusable(state);
  }

  /**
   * List cell renderer that supports tool-tips.
   */
  private static class WListCellRenderer implements ListCellRenderer {
    /** Cell renderer delegate. */
    private ListCellRenderer renderer;

    /** Array of tool tips specific to each row. */
    private String[] tooltips;

    /**
     * Creates a WListCellRenderer. A reference to the list cell renderer
     * existing at the time this method is called is saved, and a clone of the
     * tool-tip array is saved.
     * 
     * @param renderer
     *          List cell renderer
     * @param tooltips
     *          array of tool-tip strings
     */
    WListCellRenderer(ListCellRenderer renderer, String[] tooltips) {
      this.renderer = renderer;
      // The array is cloned, so later changes to the caller's array do not alter the tips. The
      // strings themselves are shared.
      this.tooltips = tooltips.clone();
    }

    /**
     * Returns a component for an item in a list. This method gets a component
     * from the delegate renderer, and sets the tool-tip for the row on that
     * component.
     * 
     * @return List cell renderer component
     */
    @Override
    public Component getListCellRendererComponent(JList list,
        Object value, int index, boolean isSelected, boolean cellHasFocus) {
      JComponent component;

      // The delegate must return a JComponent, or the cast throws. Index -1 (a combo box's closed
      // display) and indices beyond the array leave the component's tool-tip as it was.
      component = (JComponent) renderer.getListCellRendererComponent(list,
          value, index, isSelected, cellHasFocus);
      /*
       * Set the row tool-tip here, since the delegate may share one
       * component between all the rows.
       */
      if (index >= 0 && index < tooltips.length)
        component.setToolTipText(tooltips[index]);
      return component;
    }
  }

  /**
   * Sets tool tips for a combo box. The combo box's renderer is wrapped so that
   * the component returned for each row gets the tool-tip for that row.
   * 
   * @param comboBox
   *          combo box
   * @param tooltips
   *          array of tool-tip strings
   */
  public static void setToolTipText(JComboBox comboBox, String[] tooltips) {
    ListCellRenderer renderer;

    renderer = comboBox.getRenderer();
    // Each call wraps the current renderer. Calling twice nests wrappers, and the outer tips are
    // set last, so they win where in range.
    comboBox.setRenderer(new WListCellRenderer(renderer, tooltips));
  }

  /**
   * Sets tool-tips for a list box.
   * 
   * @param list
   *          list box
   * @param tooltips
   *          array of tool-tip strings
   */
  public static void setToolTipText(JList list, String[] tooltips) {
    ListCellRenderer renderer;

    renderer = list.getCellRenderer();
    list.setCellRenderer(new WListCellRenderer(renderer, tooltips));
  }

  /**
   * Creates a centred heading of bold text with the given font size.
   * 
   * @param text
   *          label text
   * @param fontSize
   *          font size
   * @return label
   */
  public static JLabel createDialogHeading(String text, int fontSize) {
    JLabel label;

    label = new JLabel(text);
    // "SansSerif" is a Java logical font name and maps to an available font on every platform.
    label.setFont(new Font("SansSerif", Font.BOLD, fontSize));
    label.setHorizontalAlignment(SwingConstants.CENTER);
    label.setAlignmentX(Component.CENTER_ALIGNMENT);
    label.setBorder(BorderFactory.createEmptyBorder(3, 0,
        5, 0));
    return label;
  }

  /**
   * Creates a heading of bold text with a default size of 16
   * 
   * @param text
   *          label text
   * @return label
   */
  public static JLabel createDialogHeading(String text) {
    return createDialogHeading(text, 16);
  }

  /**
   * Sets the application class name used by the toolkit, by writing its
   * private field "awtAppClassName". Failures are ignored.
   * 
   * @param name
   *          class name for application
   */
  public static void setAppClassName(String name) {
    try {
      Toolkit toolkit = Toolkit.getDefaultToolkit();

      Class<?> cl = toolkit.getClass();

      // get private field awtAppClassName
      Field field = cl.getDeclaredField("awtAppClassName");
      field.setAccessible(true);
      // This only works where the toolkit class has this field and reflective access is allowed.
      // Otherwise the exception is swallowed and nothing changes.
      field.set(toolkit, name);
    } catch (Exception e) {
      // Simply ignore.
    }
  }

  /**
   * Measures the width of some text in the text-field font, including the
   * insets of a text field's border.
   * 
   * @param text
   *          text to measure
   * @return width including left and right insets
   */
  public static int getTextWidth(String text) {
    JComponent component;
    Insets insets;

    // A new text field is made on each call, so the width follows the current look-and-feel font
    // and border.
    component = new JTextField();
    insets = component.getInsets();
    return component.getFontMetrics(component.getFont()).stringWidth(text) +
        insets.left + insets.right;
  }

  /**
   * Returns the width of a defined number of characters in the text-field font.
   * 
   * @param count
   *          number of characters
   * @return width including left and right insets
   */
  public static int getTextWidth(int count) {
    JComponent component;
    Insets insets;

    component = new JTextField();
    insets = component.getInsets();
    // Width is the width of '0' times count plus the side insets. For example, 10 characters at 7
    // pixels with insets of 2 and 2 give 74.
    return component.getFontMetrics(component.getFont()).charWidth('0') *
        count + insets.left + insets.right;
  }

  /**
   * Selects a tool-tip text. If a width limit is given and the long text is at
   * least that wide, the long text is returned, cut to 80 characters plus
   * "..." if it is longer; otherwise the short text is returned.
   * 
   * @param shortText
   *          text to use if the long text fits in the width
   * @param longText
   *          text to use if it does not fit in the width
   * @param maxWidth
   *          maximum width in pixels, or 0 for no limit
   * @return selected text
   */
  public static String selectToolTipText(String shortText,
      String longText, int maxWidth) {
    // A maxWidth of 0 always selects the short text. Otherwise the long text is chosen when it is
    // at least maxWidth wide; a 100-character text is cut to its first 80 characters plus "...",
    // 83 in all.
    if (maxWidth != 0 && getTextWidth(longText) >= maxWidth) {
      if (longText.length() > 80)
        longText = longText.substring(0, 80) + "...";
      return longText;
    } else
      return shortText;
  }

}
