package uk.co.norrotec.gui;

import java.awt.Color;
import java.awt.Component;

import javax.swing.DefaultCellEditor;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.border.LineBorder;

import uk.co.norrotec.event.ValueEventSource;

/**
 * Allows undoable editing of table cells.
 */
public class WCellEditor extends DefaultCellEditor {
   /** For actually editing text */
   private final TextEditor editor;

   /** Text field supplied by DefaultCellEditor to perform edits */
   private final JTextField editingField = (JTextField) getComponent();

   /** Number of row being edited */
   private int editingRow;

   /** Number of column being edited */
   private int editingCol;

   /** What is used to perform the verification */
   private TableVerifier verifier;

   /**
    * Creates the editor.
    * 
    * @param source
    *           the source that contains the most recent value
    */
   public WCellEditor(ValueEventSource source) {
      // Field initializers run after super(), so editingField is the JTextField passed here and is
      // ready for the TextEditor.
      super(new JTextField());
      editor = new TextEditor(editingField, "", source);
      // A row of -1 means no cell is being edited; the verifier then passes text through
      // unchanged.
      editingRow = -1;
      editingCol = -1;
      verifier = null;
      editor.setVerifier(new Verifier() {
         @Override
         public String verify(String value, boolean canStop) {
            // Text is returned unchanged when no table verifier is set or no cell is being edited.
            if ((verifier == null) || (editingRow < 0)) {
               return value;
            }
            return verifier.verify(value, editingRow, editingCol, canStop);
         } // end of method verify
      });

      // Add a black border
      editingField.setBorder(new LineBorder(Color.black));
   }

   /**
    * Sets the class that will be used to perform the verification.
    * 
    * @param verifier
    *           the class to perform the verification
    */
   public void setVerifier(TableVerifier verifier) {
      this.verifier = verifier;
   }

   /*
    * (non-Javadoc)
    * 
    * @see javax.swing.AbstractCellEditor#cancelCellEditing()
    */
   @Override
   public void cancelCellEditing() {
      editingRow = -1;
      editingCol = -1;
      super.cancelCellEditing();
   }

   /*
    * (non-Javadoc)
    * 
    * @see javax.swing.AbstractCellEditor#stopCellEditing()
    */
   @Override
   public boolean stopCellEditing() {
      // When no cell is being edited, the text is not checked.
      if (editingRow < 0) {
         return super.stopCellEditing();
      }

      // Check that we have a valid value
      if (!editor.checkValue()) {
         // An invalid value keeps the editor open, and the row and column are kept so later
         // verification targets the same cell.
         return false;
      }
      editingRow = -1;
      editingCol = -1;
      return super.stopCellEditing();
   }

   /*
    * (non-Javadoc)
    * 
    * @see
    * javax.swing.DefaultCellEditor#getTableCellEditorComponent(javax.swing.JTable
    * , java.lang.Object, boolean, int, int)
    */
   @Override
   public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected,
         int row, int col) {
      // The text is loaded before the row is recorded. Any verification it triggers therefore sees
      // the previous state, normally -1 after a stop or cancel.
      editor.setValue((value != null) ? value.toString() : "");
      editingRow = row;
      editingCol = col;
      return super.getTableCellEditorComponent(table, value, isSelected, row, col);
   }

} // end of class WCellEditor
