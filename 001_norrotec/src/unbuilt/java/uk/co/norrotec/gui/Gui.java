/*
 * Static helpers for Swing screens: shared colours taken from the current look and feel, keyboard
 * shortcuts bound through a component's input and action maps, per-item tool tips for lists and
 * combo boxes, dialog headings, and pixel measurement of text. The width helpers feed breakString,
 * which wraps words into an HTML string, and selectToolTipText uses both to keep long tool tips
 * narrow. All shared state is created once in the static initializer, before any method runs.
 */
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
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.InputMap;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JTextField;
import javax.swing.JToolTip;
import javax.swing.KeyStroke;
import javax.swing.ListCellRenderer;
import javax.swing.SwingConstants;
import javax.swing.ToolTipManager;
import javax.swing.UIManager;
import javax.swing.border.Border;

import uk.co.norrotec.util.Installer;

/**
 * GUI utilities.
 */
public class Gui {
    /**
     * Only the first two colours are fixed RGB values; the others come from UIManager, so they
     * follow whichever look and feel is installed when this class first loads.
     */
    public static final Color COLOUR_BACKGROUND_ERROR;
    public static final Color COLOUR_BACKGROUND_UNAPPLIED;
    public static final Color COLOUR_BACKGROUND_NORMAL;
    public static final Color COLOUR_BACKGROUND_INACTIVE;
    public static final Color COLOUR_BACKGROUND_SELECTED;
    public static final Color COLOUR_BACKGROUND_PANEL;
    /**
     * One shared action flips the global ToolTipManager on or off, so every component bound to it
     * toggles the same setting.
     */
    public static Action toolTipsAction;
    static {
        // The UIManager lookup is tried once on its own so that a failure to start the GUI toolkit
        // prints a message and exits with status 23, rather than failing later on a colour field.
        try {
            UIManager.getColor("TextField.background");
        } catch (Throwable t) {
            System.err.println(t.getMessage());
            System.err.println("You need to have an X-server running.");
            System.exit(23);
        }
        COLOUR_BACKGROUND_ERROR = new Color(255, 200, 200);
        COLOUR_BACKGROUND_UNAPPLIED = new Color(255, 255, 100);
        COLOUR_BACKGROUND_NORMAL =
            UIManager.getColor("TextField.background");
        COLOUR_BACKGROUND_INACTIVE =
            UIManager.getColor("TextField.inactiveBackground");
        COLOUR_BACKGROUND_SELECTED =
            UIManager.getColor("TextField.selectionBackground");
        COLOUR_BACKGROUND_PANEL =
            UIManager.getColor("Panel.background");
        toolTipsAction = new AbstractAction("Tool tips") {
            public void actionPerformed(ActionEvent evt) {
                ToolTipManager ttm = ToolTipManager.sharedInstance();
                ttm.setEnabled(! ttm.isEnabled());
            }
        };
        toolTipsAction.putValue(
            Action.SHORT_DESCRIPTION, "Enable display of tooltips");

    }

    /**
     * The id links the input map to the action map, so reusing an id on the same component
     * replaces the earlier binding. WHEN_ANCESTOR_OF_FOCUSED_COMPONENT makes the key work while
     * focus is anywhere inside comp.
     */
    public static void addShortCut(JComponent comp,
                                   String id,
                                   int key,
                                   int modifiers,
                                   Action action) {
        InputMap inputMap =
            comp.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        KeyStroke stroke = KeyStroke.getKeyStroke(key, modifiers);
        inputMap.put(stroke, id);
        ActionMap actionMap = comp.getActionMap();
        actionMap.put(id, action);

    }

    public static void addHelpShortCut(JComponent comp, Action helpAction) {
        addShortCut(comp,
                    "help",
                    KeyEvent.VK_F1,
                    0,
                    helpAction);
    }

    /**
     * This shares F1 with the help shortcut and differs only by the Shift modifier, so both can be
     * bound on the same component.
     */
    public static void addEnableToolTipShortCut(JComponent comp) {
        addShortCut(comp,
                    "tooltip",
                    KeyEvent.VK_F1,
                    InputEvent.SHIFT_MASK,
                    toolTipsAction);
    }

    // Disabled components are also made non-focusable.
    public static void setEnabled(JComponent comp, boolean enabled) {
        comp.setEnabled(enabled);
        comp.setFocusable(enabled);
    }

    /**
     * Wraps an existing renderer and only adds a tool tip, so the item's look stays as the wrapped
     * renderer draws it. The wrapped renderer must return a JComponent, because its result is cast
     * to one.
     */
    private static class WListCellRenderer
        implements ListCellRenderer {

        private ListCellRenderer renderer;
        private String[] tooltips;

        WListCellRenderer(ListCellRenderer renderer,
                          String[] tooltips) {
            this.renderer = renderer;
            // The array is cloned, so later changes to the caller's array do not alter the tool
            // tips.
            this.tooltips = (String[])tooltips.clone();

        }

        public Component getListCellRendererComponent(JList list,
                                                      Object value,
                                                      int index,
                                                      boolean isSelected,
                                                      boolean cellHasFocus) {
            JComponent comp = (JComponent)renderer.
                getListCellRendererComponent(list,
                                             value,
                                             index,
                                             isSelected,
                                             cellHasFocus);
            // An index outside the array, such as -1 or an item past the last tool tip, leaves the
            // component's tool tip as it was.
            if (index >= 0 && index < tooltips.length)
                comp.setToolTipText(tooltips[index]);
            return comp;
        }

    }

    // Give each item of the combo box its own tool tip.
    public static void setToolTipText(JComboBox comp,
                                      String[] tooltips) {
        ListCellRenderer renderer = comp.getRenderer();
        comp.setRenderer(new WListCellRenderer(renderer,
                                               tooltips));

    }

    // Give each item of the list its own tool tip.
    public static void setToolTipText(JList comp,
                                      String[] tooltips) {
        ListCellRenderer renderer = comp.getCellRenderer();
        comp.setCellRenderer(new WListCellRenderer(renderer,
                                                   tooltips));

    }

    /**
     * The text is centred inside the label and the label is centred in a BoxLayout, with 3 pixels
     * of empty space above and 5 below.
     */
    public static JLabel createDialogHeading(String txt, int fontSize) {
        JLabel label = new JLabel(txt);
        label.setFont(new Font("SansSerif", Font.BOLD, fontSize));
        label.setHorizontalAlignment(SwingConstants.CENTER);
        label.setAlignmentX(JComponent.CENTER_ALIGNMENT);
        Border border = BorderFactory.createEmptyBorder(3, 0, 5, 0);
        label.setBorder(border);
        return label;
    }

    public static JLabel createDialogHeading(String txt) {
        return createDialogHeading(txt, 16);
    }

    /**
     * This does anything only when Installer.getJavaVersion() is below 9. Otherwise the call has
     * no effect.
     */
    public static void setAppClassName(String name) {
        //------------------------------------------------------
        // Use introspection to change the value of the private
        // awtAppClassName attribute in the toolkit.
        //------------------------------------------------------
        if (Installer.getJavaVersion() < 9) {
            try {
                Toolkit tk = Toolkit.getDefaultToolkit();
                Class<?> clazz = tk.getClass();
                Field field = clazz.getDeclaredField("awtAppClassName");
                field.setAccessible(true);
                field.set(tk, name);
            } catch (Exception e) {
                // If we get an exception, deliberately do nothing.
            }
        }
    }

    /**
     * Adds the left and right insets to the width of the text in the component's own font. The
     * overloads without a component measure against a new JTextField.
     */
    public static int getTextWidth(String text, JComponent comp) {
        Insets insets = comp.getInsets();
        FontMetrics fm = comp.getFontMetrics(comp.getFont());
        return fm.stringWidth(text) + insets.left + insets.right;
    }

    public static int getTextWidth(String text) {
        return getTextWidth(text, new JTextField());
    }

    /**
     * Estimates width from the digit '0'. For example, if '0' is 7 pixels wide and each inset is
     * 2, a length of 40 gives 7*40+2+2 = 284.
     */
    public static int getTextWidth(int length, JComponent comp) {
        Insets insets = comp.getInsets();
        FontMetrics fm = comp.getFontMetrics(comp.getFont());
        return fm.charWidth('0') * length + insets.left + insets.right;
    }

    public static int getTextWidth(int length) {
        return getTextWidth(length, new JTextField());
    }

    public static String breakString(String s0, int width, JComponent comp) {
        // The limit is first raised to the widest single word, so each line holds at least one
        // word. With a width of 50 and a word measuring 80, lines may reach 80.
        String[] wordList = s0.split(" ");
        for (int i = 0; i < wordList.length; i++) {
            int wordWidth = getTextWidth(wordList[i], comp);
            if (wordWidth > width)
                width = wordWidth;
        }
        String s = "<html>";
        String acc = "";
        for (int i = 0; i < wordList.length; i++) {
            String word = wordList[i];
            if (i != 0) {
                // Each candidate line is measured with insets included, the same way as the limit,
                // and a word that would overflow starts a new <br> line.
                if (getTextWidth(acc + " " + word, comp) > width) {
                    s += "<br>";
                    acc = "";
                } else {
                    s += " ";
                    acc += " ";
                }
            }
            s += word;
            acc += word;
        }
        return s;
    }

    public static String selectToolTipText(String s0,
                                           String s1,
                                           int width) {
        String s;
        JToolTip tip = new JToolTip();
        // A width of 0 turns off the check. Note that when s1 fits, s0 is returned, not s1.
        if (width == 0 || getTextWidth(s1, tip) <= width) {
            // no restriction on width or s1 narrower than width
            s = s0;
        } else {
            // The given width only decides whether to wrap. The wrapped lines use a fixed limit of
            // forty '0' characters in the tool tip font.
            s = breakString(s1, getTextWidth(40, tip), tip);
        }
        return s;
    }
}
