/*
 * Adapts a text field as a table cell editor, passing its text checks through a TextEditor whose
 * verifier forwards to a TableVerifier with the cell's row and model column.
 * getTableCellEditorComponent loads the cell text and records the cell, stopCellEditing lets
 * TextEditor.checkValue reject text and keep editing, and both stop and cancel reset row to -1.
 */
package uk.co.norrotec.gui;

import java.awt.Color;
import java.awt.Component;

import javax.swing.DefaultCellEditor;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.border.LineBorder;

import uk.co.norrotec.event.ValueEventSource;

/* Become editor for table cells

Uses its own text editor for checking a string
*/

public class WCellEditor extends DefaultCellEditor {
  private final TextEditor editor;
  private final JTextField field;
  private int row;
  private int column;
  private String value;
  private TableVerifier verifier;


  public WCellEditor(ValueEventSource listeners) {
    super(new JTextField());
    field = (JTextField)getComponent();
    editor = new TextEditor(field, "", listeners);
    row = -1;
    column = -1;
    value = null;
    verifier = null;

    editor.setVerifier(new Verifier() {
      public String verify(String string, boolean partial) {
	// With no table verifier, or no cell being edited, text is accepted as typed.
	if ((verifier == null) || (row < 0))
          return string;

        return verifier.verify(string, row, column, partial);
      }
    });

    field.setBorder(new LineBorder(Color.black));
  }


  public void setVerifier(TableVerifier verifier) {
    this.verifier = verifier;
  }


  @Override
  public void cancelCellEditing() {
    row = -1;
    column = -1;
    super.cancelCellEditing();
  }


  @Override
  public boolean stopCellEditing() {
    if (row < 0)
      return super.stopCellEditing();

    // Returning false keeps the editor open when the verifier rejects the text.
    if (!editor.checkValue())
      return false;

    row = -1;
    column = -1;
    return super.stopCellEditing();
  }


  @Override
  public Component getTableCellEditorComponent(JTable table, Object itemValue,
      boolean isSelected, int cellRow, int cellColumn) {
    value = itemValue.toString();
    // TextEditor.setValue ignores its own document events, so loading the cell fires nothing to
    // listeners.
    editor.setValue(value);
    row = cellRow;
    // The model index keeps verifier columns stable when the user reorders table columns.
    column = table.convertColumnIndexToModel(cellColumn);
    return super.getTableCellEditorComponent(table, itemValue, isSelected,
        cellRow, cellColumn);
  }


  /** check value has changed
  @return true if value has changed against original value
  */
  public boolean hasValueChanged() {
    if (row < 0)
      return false;

    return editor.hasValueChanged(value);
  }

}
