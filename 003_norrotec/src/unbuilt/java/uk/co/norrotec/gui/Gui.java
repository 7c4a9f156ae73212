package uk.co.norrotec.gui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.lang.reflect.Field;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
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

public class Gui {

    public static final Color
        COLOUR_BACKGROUND_ERROR = new Color(255, 200, 200);

    public static final Color
        COLOUR_BACKGROUND_UNAPPLIED = new Color(255, 255, 200);

    /**
     * Read once when the class loads, from the look and feel installed at that time; null if it
     * defines no such key.
     */
    public static final Color
        COLOUR_BACKGROUND_NORMAL
            = UIManager.getColor("TextField.background");

    public static final Color
        COLOUR_BACKGROUND_INACTIVE
            = UIManager.getColor("TextField.inactiveBackground");

    public static final Color
        COLOUR_BACKGROUND_SELECTED
            = UIManager.getColor("TextField.selectionBackground");


    /**
     * The name links the input map and action map entries, so reusing it on one component replaces
     * the earlier shortcut. The binding works while focus is anywhere inside comp.
     */
    public static void addShortCut(
        JComponent comp, String name, int keyCode, int modifiers, Action action) {

        comp.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(
            KeyStroke.getKeyStroke(keyCode, modifiers), name);
        comp.getActionMap().put(name, action);
    }


    public static void addHelpShortCut(JComponent comp, Action action) {

        addShortCut(comp, "help", KeyEvent.VK_F1, 0, action);
    }


    /**
     * Action to toggle the enabled state of the {@link ToolTipManager}.
     */
    public static Action toolTipsAction = new AbstractAction("Tool tips") {

        // The shared ToolTipManager covers the whole application, so this turns tool tips on or
        // off in every window.
        public void actionPerformed(ActionEvent ev) {
            ToolTipManager tooltips = ToolTipManager.sharedInstance();
            tooltips.setEnabled(! tooltips.isEnabled());
        }
    };

    // we have to do this after initializing the toolTipsAction variable
    static { toolTipsAction.putValue(
        Action.SHORT_DESCRIPTION, "Enable display of tooltips"); }


    /**
     * Add a Shift-F1 shortcut to the component, which toggles the
     * display of tooltips.
     *
     * @param comp Component, typically a dialog or frame.
     */
    public static void addEnableToolTipShortCut(JComponent comp) {

        // Shift-F1 shares F1 with the help shortcut; only the Shift modifier tells them apart.
        addShortCut(comp, "tooltip", KeyEvent.VK_F1, InputEvent.SHIFT_MASK,
                    toolTipsAction);
    }


    /**
     * Disabling also takes the component out of focus traversal.
     */
    public static void setEnabled(JComponent comp, boolean enabled) {

        comp.setEnabled(enabled);
        comp.setFocusable(enabled);
    }


    /**
     * Tool tip renderer for lists with different tool tips
     */
    private static class WListCellRenderer implements ListCellRenderer {

        private ListCellRenderer renderer;
        private String tooltips[];

        WListCellRenderer(ListCellRenderer renderer, String[] tooltips) {

            this.renderer = renderer;
            // Copied, so later changes to the caller's array do not alter the tips.
            this.tooltips = tooltips.clone();
        }


        @Override
        public Component getListCellRendererComponent(JList list,
                Object value, int index, boolean isSelected, boolean cellHasFocus) {
            
            // The wrapped renderer must return a JComponent.
            JComponent comp =
                (JComponent) renderer.getListCellRendererComponent(
                    list, value, index, isSelected, cellHasFocus);

            // A combo box passes -1 for its closed display; for that, and for any index beyond the
            // array, the component keeps whatever tool tip it already had.
            if (index >= 0 && index < tooltips.length)
                comp.setToolTipText(tooltips[index]);
            return comp;
        }
    }

    
    /**
     * Make the tooltip text of items in a combo box variable.
     * 
     * @param box The combo box
     * @param tips An array of tooltip strings, corresponding to the items
     *     in the combo box.
     */
    public static void setToolTipText(JComboBox box, String[] tips) {

        // Wraps the current renderer, so calling this twice nests wrappers and the outer tips take
        // effect.
        ListCellRenderer prev = box.getRenderer();
        box.setRenderer(new WListCellRenderer(prev, tips));
    }

    
    /**
     * Make the tooltip text of items in a list variable.
     * 
     * @param list The list
     * @param tips An array of tooltip strings, corresponding to the items
     *     in the list.
     */
    public static void setToolTipText(JList list, String[] tips) {

        ListCellRenderer prev = list.getCellRenderer();
        list.setCellRenderer(new WListCellRenderer(prev, tips));
    }


    public static JLabel createDialogHeading(String text, int size) {

        JLabel heading = new JLabel(text);
        heading.setFont(new Font("SansSerif", Font.BOLD, size));
        heading.setHorizontalAlignment(SwingConstants.CENTER);
        heading.setAlignmentX(0.5f);
        heading.setBorder(BorderFactory.createEmptyBorder(3, 0, 5, 0));
        return heading;
    }


    public static JLabel createDialogHeading(String text) {

        return createDialogHeading(text, 16);
    }


    /**
     * Sets the toolkit's private awtAppClassName field by reflection; on a toolkit without it, or
     * when access is refused, the exception is dropped and nothing changes.
     */
    public static void setAppClassName(String name) {

        try {

            Toolkit tk;
            Class<?> clas;
            Field field;

            tk = Toolkit.getDefaultToolkit();
            clas = tk.getClass();
            field = clas.getDeclaredField("awtAppClassName");
            field.setAccessible(true);
            field.set(tk, name);
        }
        catch (Exception e) {
            // not defined
        }
    }


    /**
     * Get the width of a string as rendered in a text field.
     *
     * @param s String
     * @return The width of the string as rendered, in pixels.
     */
    public static int getTextWidth(String s) {

        // A new text field supplies the look and feel's default font and insets; only its
        // measurements are used.
        JComponent comp = new JTextField();
        Insets insets = comp.getInsets();
        FontMetrics fm = comp.getFontMetrics(comp.getFont());
        return fm.stringWidth(s) + insets.left + insets.right;
    }


    /**
     * Get the width of a text string, as rendered in a text field.
     *
     * @return The width of the string as rendered, in pixels.
     */
    public static int getTextWidth(int numChars) {

        JComponent comp = new JTextField();
        Insets insets = comp.getInsets();
        FontMetrics fm = comp.getFontMetrics(comp.getFont());
        // Example: a 7-pixel '0', 10 characters and insets of 2 on each side give 74 pixels.
        return fm.charWidth('0') * numChars + insets.left + insets.right;
    }


    /**
     * Choose the appropriate tooltip text for a list item, depending
     * on the width.  The purpose of this is to show the full text
     * of a list item if it is too long to be fully displayed.
     *
     * Note:<ul>
     * <li>If the string is longer than 80 characters, it is truncated
     * to 80 characters followed by an ellipsis ("...").
     * </ul>
     *
     * @param small Short text to be displayed if the list item occupies
     *     at least the given width.
     * @param big Full text to be displayed if the list item is wider that
     *     the given width.
     * @param width The maximum width in pixels.
     *
     * @return String.
     */
    public static String selectToolTipText(String small, String big, int width) {

        String s;

        // A width of 0 always selects small. Text exactly as wide as width counts as not fitting.
        if (width != 0 && getTextWidth(big) >= width) {

            // truncate if too long for the tool tip
            s = big;
            // Example: a 100-character text becomes its first 80 characters plus "...", 83 in all.
            if (s.length() > 80)
                s = s.substring(0, 80) + "...";
        }
        else
            s = small;

        return s;
    }
}
