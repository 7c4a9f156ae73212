/*
 * Hides columns without forgetting them. allTableColumns keeps every column in the user's order,
 * while the inherited tableColumns holds only the visible ones. Showing a column reinserts it
 * after the visible columns that precede it in the full order.
 */
package uk.co.norrotec.gui;

import java.util.Vector;

import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableColumn;

/**
 * Column model which supports column hiding/showing, while maintaining the
 * user's original column order as far as possible.
 */
public class WTableColumnModel extends DefaultTableColumnModel {

    private Vector<TableColumn> allTableColumns = new Vector<>();

    /**
     * Constructor
     */
    public WTableColumnModel() {
        super();
    }

    public void setColumnVisible(TableColumn tc, boolean visible) {
        if (!visible) {
            super.removeColumn(tc);
            return;
        }
        int j = 0;
        int l1 = tableColumns.size();
        int l2 = allTableColumns.size();

        // j counts the visible columns that come before tc. For example, with all [A,B,C,D] and
        // visible [A,D], showing C matches A so j=1, then C is appended and moved from index 2 to
        // 1, giving [A,C,D].
        for (int i = 0; i < l2; ++i) {
            TableColumn tc1 = j < l1 ? tableColumns.get(j) : null;
            TableColumn tc2 = allTableColumns.get(i);

            if (tc2 == tc) {
                if (tc1 != tc) {
                    // Calling super here keeps allTableColumns from gaining a duplicate or being
                    // reordered.
                    super.addColumn(tc);
                    super.moveColumn(tableColumns.size() - 1, j);
                }
                break;
            }
            if (tc2 == tc1) {
                ++j;
            }
        }
    }

    @Override
    public void addColumn(TableColumn column) {
        allTableColumns.addElement(column);
        super.addColumn(column);
    }

    @Override
    public void removeColumn(TableColumn column) {
        allTableColumns.remove(column);
        super.removeColumn(column);
    }

    @Override
    public void moveColumn(int columnIndex, int newIndex) {
        if (columnIndex < 0 || columnIndex >= getColumnCount()
                || newIndex < 0 || newIndex >= getColumnCount()) {
            throw new IllegalArgumentException("moveColumn() - Index out of range");
        }
        if (columnIndex != newIndex) {
            TableColumn toMove = tableColumns.get(columnIndex);
            TableColumn target = tableColumns.get(newIndex);
            int allIndex = allTableColumns.indexOf(toMove);
            int allTarget = allTableColumns.indexOf(target);

            // Moving A onto C in [A,B,C] gives [B,C,A], which mirrors the visible move.
            allTableColumns.removeElementAt(allIndex);
            allTableColumns.insertElementAt(toMove, allTarget);
        }
        super.moveColumn(columnIndex, newIndex);
    }
}
