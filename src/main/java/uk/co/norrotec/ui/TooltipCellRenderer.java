package uk.co.norrotec.ui;

import java.awt.Component;

import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

/**
 * A class that displays tooltips in ComboBox drop-down lists.
 */
final class TooltipCellRenderer implements ListCellRenderer {
    private ListCellRenderer delegate;
    private String[] tooltips;

    /**
     * Constructor.
     * 
     * @param delegate the renderer that handles rendering
     * @param tooltips an array of help strings, one for each item in the list
     */
    TooltipCellRenderer(ListCellRenderer delegate, String[] tooltips) {
        this.delegate = delegate;
        // A copy is kept, so later changes to the caller's array do not alter the tooltips.
        this.tooltips = tooltips.clone();
    }

    /**
     * @see javax.swing.ListCellRenderer#getListCellRendererComponent(javax.swing.JList,
     *      java.lang.Object, int, boolean, boolean)
     */
    public final Component getListCellRendererComponent(
            JList list, Object value, int index,
            boolean isSelected, boolean cellHasFocus) {
        // The delegate must return a JComponent, or this cast fails.
        JComponent component = (JComponent) delegate
                .getListCellRendererComponent(list, value, index, isSelected,
                        cellHasFocus);

        // Index -1 and indexes past the array keep whatever tooltip the delegate's component
        // already has.
        if ((index >= 0) && (index < tooltips.length))
            component.setToolTipText(tooltips[index]);
        return component;
    }
}
