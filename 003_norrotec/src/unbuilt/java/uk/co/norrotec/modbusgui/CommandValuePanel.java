/*
 * A Swing panel showing a CommandTableModel in a table under an optional caption label, with
 * right-aligned cells that get the error background when highlighting is on and the model flags
 * that cell. Every column after the first gets a WCellEditor that shares the panel's listener
 * source and uses this panel as its verifier, so edited text passes through verify, which converts
 * it with the model and reports failures on the status bar. stopEditing and cancelEditing act on
 * whichever editor is active, and highlightErrors switches the flag and makes the table redraw.
 */
package uk.co.norrotec.modbusgui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableColumn;

import uk.co.norrotec.event.ValueEventSource;
import uk.co.norrotec.event.ValueListener;
import uk.co.norrotec.gui.Gui;
import uk.co.norrotec.gui.StatusBar;
import uk.co.norrotec.gui.TableVerifier;
import uk.co.norrotec.gui.WCellEditor;
import uk.co.norrotec.gui.WTable;
import uk.co.norrotec.gui.WTableCellRenderer;
import uk.co.norrotec.util.ValueException;

@SuppressWarnings("serial")
public class CommandValuePanel extends JPanel implements TableVerifier
{
    private final JTable table;
    private final CommandTableModel model;
    private final StatusBar statusBar;
    private final JLabel label;
    private final ValueEventSource listeners;
    /**
     * Read by the renderer each time a cell is painted; it starts true, so flagged cells are
     * coloured until highlightErrors(false) is called.
     */
    private boolean highlight;

    /**
     * rows sets the visible height only: the viewport is rows times the row height tall, e.g. 8
     * rows of 16 px gives 128 px, and as wide as the sum of the model's column widths.
     */
    public CommandValuePanel(String title, CommandTableModel model,
                             StatusBar statusBar, int rows)
    {
        this.model = model;
        this.statusBar = statusBar;

        listeners = new ValueEventSource();

        table = new WTable();
        table.setRowSelectionAllowed(false);

        highlight = true;

        table.setModel(model);
        int cols = model.getColumnCount();
        int width = 0;

        // One renderer serves all columns; it reads highlight through CommandValuePanel.this at
        // paint time, so a change shows on the next repaint without building a new renderer.
        WTableCellRenderer renderer = new WTableCellRenderer()
        {
            public Component getTableCellRendererComponent
               (JTable table, Object value, boolean isSelected,
                boolean hasFocus, int row, int column)
            {
                Component component = super.getTableCellRendererComponent
                    (table, value, isSelected, hasFocus, row, column);
                // The error colour needs both conditions: highlighting on and model.isError true
                // for this row and column; otherwise the normal colour is set.
                component.setBackground
                    (CommandValuePanel.this.highlight && model.isError(row, column) ?
                     Gui.COLOUR_BACKGROUND_ERROR :
                     Gui.COLOUR_BACKGROUND_NORMAL);
                return component;
            }
        };

        renderer.setHorizontalAlignment(SwingConstants.RIGHT);

        for (int c = 0; c < cols; c++)
        {
            int columnWidth = model.getColumnWidth(c);
            width += columnWidth;
            TableColumn column = table.getColumnModel().getColumn(c);
            column.setPreferredWidth(columnWidth);
            column.setCellRenderer(renderer);
            // Column 0 gets the shared renderer and its width but no WCellEditor, so it keeps the
            // table's default editor.
            if (c == 0)
                continue;
            // Each editable column gets its own editor, but all of them are handed the same
            // listeners, which addValueListener and removeValueListener manage.
            WCellEditor editor = new WCellEditor(listeners);
            editor.setVerifier(this);
            column.setCellEditor(editor);
        }

        table.setPreferredScrollableViewportSize
            (new Dimension(width, rows * table.getRowHeight()));

        setLayout(new BorderLayout());

        // With a null title no label is made and label stays null, which is why setEnabled and
        // both setMnemonic methods check for it.
        if (title != null)
        {
            label = new JLabel(title + ":");
            add(label, BorderLayout.NORTH);
            label.setLabelFor(table);
        }
        else
            label = null;

        // The vertical scroll bar is always shown and the horizontal one never, so the width comes
        // from the preferred column widths.
        add(new JScrollPane
            (table,
             JScrollPane.VERTICAL_SCROLLBAR_ALWAYS,
             JScrollPane.HORIZONTAL_SCROLLBAR_NEVER),
            BorderLayout.CENTER);
    }

    /**
     * Only the label and the table change state; super.setEnabled is not called, so the panel's
     * own enabled flag stays as it was.
     */
    public void setEnabled(boolean enabled)
    {
        if (label != null)
            label.setEnabled(enabled);
        table.setEnabled(enabled);
    }

    public void setMnemonic(int mnemonic)
    {
        if (label != null)
            label.setDisplayedMnemonic(mnemonic);
    }

    /**
     * index picks which character of the label text is underlined; the label text is the title
     * with ":" appended.
     */
    public void setMnemonic(int mnemonic, int index)
    {
        if (label != null)
        {
            label.setDisplayedMnemonic(mnemonic);
            label.setDisplayedMnemonicIndex(index);
        }
    }

    /**
     * On cancel the status bar is cleared and the text is returned as given, without conversion.
     * Otherwise the model's fromString result is returned, or null after a ValueException has been
     * shown on the status bar.
     */
    public String verify(String text, int rowIndex, int columnIndex,
                         boolean cancelled)
    {
        if (cancelled)
        {
            statusBar.clear();
            return text;
        }
        try
        {
            String result = model.fromString(text, rowIndex, columnIndex);
            statusBar.clear();
            return result;
        }
        catch (ValueException e)
        {
            statusBar.showException(e);
            return null;
        }
    }

    /**
     * Returns whatever the active editor's stopCellEditing reports, and true when no cell is being
     * edited.
     */
    public boolean stopEditing()
    {
        TableCellEditor e = table.getCellEditor();
        if (e != null)
            return e.stopCellEditing();
        return true;
    }

    public void cancelEditing()
    {
        TableCellEditor e = table.getCellEditor();
        if (e != null)
            e.cancelCellEditing();
    }

    /**
     * fireTableDataChanged makes the table repaint every cell, so the renderer applies the new
     * flag to cells already on screen.
     */
    public void highlightErrors(boolean highlight)
    {
        this.highlight = highlight;
        model.fireTableDataChanged();
    }

    public void addValueListener(ValueListener l)
    {
        listeners.addListener(l);
    }

    public void removeValueListener(ValueListener l)
    {
        listeners.removeListener(l);
    }
}
