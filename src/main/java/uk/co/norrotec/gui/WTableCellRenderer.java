package uk.co.norrotec.gui;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Subclass of DefaultTableCellRenderer which adds support for tooltips; in
 * addition, it sets a tooltip only when necessary, i.e. when the cell text is
 * truncated in the current table display. To do so, it uses the width of the
 * physical column.
 */
public class WTableCellRenderer extends DefaultTableCellRenderer {

    /**
     * Base tooltip. The tooltip actually shown is chosen from this for each cell as it is
     * rendered.
     */
    private String tooltip = null;

    /**
     * Constructor
     */
    public WTableCellRenderer() {
        super();
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value,
            boolean isSelected, boolean hasFocus, int row, int column) {
        Component component;

        component = super.getTableCellRendererComponent(
                table, value, isSelected, hasFocus, row, column);
        int width =
                table.getColumnModel().getColumn(column).getWidth();
        // Calls super directly because this class's override only stores the base tooltip. The
        // choice depends on the cell text and the current column width.
        super.setToolTipText(Gui.selectToolTipText(tooltip,
                this.getText(), width));
        return component;
    }

    /**
     * Set the tooltip for this renderer; the actual tooltip used for a specific
     * call will be this tooltip, or null, as appropriate.
     *
     * @param tooltip
     *            base tooltip setting
     */
    @Override
    public void setToolTipText(String tooltip) {
        // Only recorded here; it takes effect the next time a cell is rendered.
        this.tooltip = tooltip;
    }
}
