package uk.co.norrotec.ui;

import javax.swing.DefaultCellEditor;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.ListCellRenderer;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumn;

import uk.co.norrotec.data.ArrayData;

/**
 * A table displaying array data.
 * <p>
 * The table has one column for each field in the FieldForm, and one row
 * for each element of the data.
 */

public final class RecordTable extends JTable {
  /**
   * Kept so selectedRecords can map selected rows back to data elements.
   */
  private ArrayData data;     // the displayed elements

  /**
   * Constructor.
   *
   * @param info the field format information
   * @param data the Data to be displayed
   */

  public RecordTable(FieldForm info, ArrayData data) {
    JComboBox combo;
    JLabel cellRenderer;
    ListCellRenderer renderer;
    FormItem item;
    String[] tags;
    DefaultCellEditor editor;
    TableColumn column;
    int width;
    String align;

    this.data = data;

    // commit edits when focus is lost

    putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);

    // Columns are created from this model, so it must be set before the loop. The loop assumes
    // column i belongs to tag i.
    setModel(new RecordTableModel(info, data));

    // set up options for editing

    tags = info.getTags();

    for (int index = 0; index < tags.length; ++index) {
      column = getColumnModel().getColumn(index);

      // Option fields get a combo-box editor. Other fields keep the default editor.
      if ((item = info.getItem(tags[index])) instanceof OptionItem) {
        combo = new JComboBox(((OptionItem) item).getLabels());
        final String[] values;

        // When values are given, the combo's own renderer is wrapped together with them.
        if ((values = ((OptionItem) item).getValues()) != null) {
          renderer = combo.getRenderer();
          combo.setRenderer(new TooltipCellRenderer(renderer, values));
        }

        editor = new DefaultCellEditor(combo);

        column.setCellEditor(editor);
      }

      // set alignment and default column width, if specified

      if ((align = item.getAlignment()) != null) {
        // A column has no renderer of its own by default, so one is installed. "right" or "left"
        // picks that side; any other value centres.
        if ((cellRenderer = (JLabel) column.getCellRenderer()) == null) {
          cellRenderer = new DefaultTableCellRenderer();
          column.setCellRenderer((DefaultTableCellRenderer) cellRenderer);
        }

        cellRenderer.setHorizontalAlignment(align.equals("right") ?
            SwingConstants.RIGHT :
            align.equals("left") ?
                SwingConstants.LEFT :
                SwingConstants.CENTER);
      }

      // Zero means no width was given, so the default preferred width stays.
      if ((width = item.getColumnWidth()) != 0) {
        column.setPreferredWidth(width);
      }
    }
  }

  /**
   * Access the list of selected records from the table.
   *
   * @return the data elements of the selected rows
   */

  public final Object[] selectedRecords() {
    int[] indexes;
    Object[] objects;

    // One entry per selected row, in the order getSelectedRows returns. An empty selection gives
    // an empty array.
    objects = new Object[(indexes = getSelectedRows()).length];
    for (int index = 0; index < indexes.length; ++index) {
      objects[index] = data.get(indexes[index]);
    }

    return objects;
  }
}
