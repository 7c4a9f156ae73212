/*
 * Lets a JTable move one contiguous block of selected rows by drag-and-drop or by Ctrl+X then
 * Ctrl+V, handing the actual move to the model's Reorderable.reorder. setHandler builds the
 * handler, whose constructor binds the keys, turns on dragging with insert-row drops and listens
 * to the model. createTransferable records the selected range and sets validClip. Any model change
 * clears validClip, so a range whose row indices may no longer hold is not imported. canImport and
 * importData refuse a target row inside the source range, and importData reselects the moved rows
 * at their new place.
 */
package uk.co.norrotec.gui;

import java.awt.Cursor;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DragSource;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.DropMode;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.TransferHandler;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableModel;

/**
 * Cut, paste and Drag-And-Drop for entire rows in a table.
 *
 * This transfer handler uses a single data flavor for a range of row indices.
 */

public class TableRowTransferHandler extends TransferHandler {

    /**
     * First and last index.
     */

    private static class RowRange {
        /**
         * Inclusive bounds taken from the table's selected rows; importData overwrites both after
         * a move so they describe the new position.
         */
        int first, last;

        RowRange(int first, int last) {
            this.first = first;
            this.last = last;
        }
    }

    /**
     * The transferable class.
     */
    private class RowRangeTransferable implements Transferable {
        private RowRange rowRange;

        public RowRangeTransferable(RowRange rowRange) {
            this.rowRange = rowRange;
        }

        /**
         * The flavor is compared by identity, so only the dataFlavor instance created by this
         * handler matches; an equal flavor object from elsewhere is refused.
         */
        public Object getTransferData(DataFlavor flavor)
                                                        throws UnsupportedFlavorException {
            // we can only provide our own data flavor
            if (flavor != dataFlavor)
                throw new UnsupportedFlavorException(flavor);
            return rowRange;
        }

        public DataFlavor[] getTransferDataFlavors() {
            DataFlavor flavors[] = new DataFlavor[1];
            flavors[0] = dataFlavor;
            return flavors;
        }

        public boolean isDataFlavorSupported(DataFlavor flavor) {
            return flavor == dataFlavor;
        }
    }

    private final JTable table;
    private final DataFlavor dataFlavor;
    private boolean validClip;

    /**
     * Throws IllegalArgumentException unless the model is Reorderable, because importData casts
     * the model to that type to perform the move.
     */
    private TableRowTransferHandler(JTable table) {
        super();
        TableModel model = table.getModel();
        if (!(model instanceof Reorderable))
            throw new IllegalArgumentException("Table must implement Reorderable");
        this.table = table;
        dataFlavor = new DataFlavor(RowRange.class, "Integer Row Indices");
        validClip = false;
        // The keystrokes are bound to the action names "cut" and "paste" and apply while the
        // table's window is focused.
        InputMap km = table.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
        km.put(KeyStroke.getKeyStroke(KeyEvent.VK_X, InputEvent.CTRL_DOWN_MASK),
               "cut");
        km.put(KeyStroke.getKeyStroke(KeyEvent.VK_V, InputEvent.CTRL_DOWN_MASK),
               "paste");
        table.setDragEnabled(true);
        table.setDropMode(DropMode.INSERT_ROWS);
        // Row indices captured by a cut stop matching the model once it changes, so the clip is
        // invalidated.
        model.addTableModelListener(new TableModelListener() {
            public void tableChanged(TableModelEvent event) {
                // if the table model changes, clear the clip
                validClip = false;
            }
        });
    }

    /**
     * Set the table drag and drop handler.
     *
     * @param table
     *            the table to be enabled for drag and drop
     */
    public static void setHandler(JTable table) {
        table.setTransferHandler(new TableRowTransferHandler(table));
    }

    /** {@inheritDoc} */
    @Override
    public int getSourceActions(JComponent component) {
        // Only MOVE is offered, so a transfer never copies rows.
        return MOVE;
    }

    /** {@inheritDoc} */
    @Override
    protected Transferable createTransferable(JComponent component) {
        assert component == table;
        // The range is exported only when the selected rows form an unbroken run. Example: rows 2,
        // 3, 5 fail at 5, which is not 3 + 1, so null is returned and nothing is exported.
        int indices[] = table.getSelectedRows();
        if (indices.length == 0)
            return null;
        for (int i = 1; i < indices.length; i++)
            if (indices[i] != indices[i - 1] + 1)
                return null; // selection must be contiguous
        validClip = true;
        RowRange rowRange = new RowRange(indices[0],
                                         indices[indices.length - 1]);
        return new RowRangeTransferable(rowRange);
    }

    /** {@inheritDoc} */
    @Override
    protected void exportDone(JComponent component, Transferable transferable,
                              int action) {
        // Puts back the normal cursor after canImport replaced it with a drag cursor.
        if (action == MOVE || action == NONE)
            table.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
    }

    /** {@inheritDoc} */
    @Override
    public boolean canImport(TransferHandler.TransferSupport support) {
        assert(JTable )support.getComponent() == table;
        // Non-drop transfers are refused here, as is any drop made before a range was exported or
        // after the model changed.
        boolean yes = validClip && support.isDrop()
              && support.isDataFlavorSupported(dataFlavor);
        if (yes) {
            // do not allow a drop on the drag source selection
            int index = ((JTable.DropLocation )support.getDropLocation()).
                                                                          getRow();
            try {
                RowRange rowRange = (RowRange) support.getTransferable().
                                                                         getTransferData(dataFlavor);
                // Example: source rows 2..4 reject drops at 2, 3 and 4; a drop at 5, just below
                // the block, is accepted.
                if (index >= rowRange.first && index <= rowRange.last)
                    yes = false;
            } catch (Exception e) {
                yes = false;
            }
        }
        table.setCursor(yes ? DragSource.DefaultMoveDrop
                            : DragSource.DefaultMoveNoDrop);
        return yes;
    }

    /** {@inheritDoc} */
    @Override
    public boolean importData(TransferHandler.TransferSupport support) {
        assert(JTable )support.getComponent() == table;
        if (!validClip || !support.isDataFlavorSupported(dataFlavor))
            return false;
        int index;
        if (support.isDrop())
            index = ((JTable.DropLocation )support.getDropLocation()).getRow();
        else
            index = table.getSelectedRow() + 1;
        // An index below 0 or beyond the row count is replaced by the row count, so the rows go to
        // the end. With no selection, a paste gives -1 + 1 = 0 and inserts at the top.
        int rowCount = table.getModel().getRowCount();
        if (index < 0 || index > rowCount)
            index = rowCount;
        table.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
        try {
            RowRange rowRange = (RowRange) support.getTransferable().
                                                                     getTransferData(dataFlavor);
            if (index >= rowRange.first && index <= rowRange.last)
                // do not allow a drop on the source selection
                return false;
            ((Reorderable) table.getModel()).reorder(rowRange.first,
                                                     rowRange.last, index);
            // Example: rows 2..4 dropped at 7: 7 > 2, so index becomes 7 - 3 = 4 and the new
            // selection is 4..6. Dropped at 0, index stays 0 and the selection is 0..2.
            if (index > rowRange.first)
                // if the index is after the selection, it effectively
                // moves up after the deleted selection is removed
                index -= rowRange.last - rowRange.first + 1;
            rowRange.last = index + (rowRange.last - rowRange.first);
            rowRange.first = index;
            table.getSelectionModel().setSelectionInterval(rowRange.first,
                                                           rowRange.last);
            return true;
        } catch (Exception e) {
            // Any failure reading the transfer or reordering is printed and reported as an
            // unsuccessful import.
            e.printStackTrace();
        }
        return false;
    }

}
