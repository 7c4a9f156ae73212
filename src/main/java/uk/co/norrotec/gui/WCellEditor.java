/*
 * A JTable cell editor that edits cell text through a TextEditor over a JTextField and checks it
 * with an optional TableVerifier keyed by row and model column. It can also tie the edited cell to
 * a MirrorField. getTableCellEditorComponent records the cell, loads its text and starts editing,
 * and stopCellEditing refuses to finish while the text fails its check. On focus gain the mirror
 * is pointed at the cell through a CellMirrored. F2 moves focus into the mirror, and values saved
 * there come back through CellMirrored.saveValue.
 */
package uk.co.norrotec.gui;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.DefaultCellEditor;
import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.border.LineBorder;
import javax.swing.table.TableModel;

import uk.co.norrotec.event.ValueEventSource;

public class WCellEditor extends DefaultCellEditor {

	/**
	 * Binds a mirror to one fixed cell. The table, row and both column indexes are captured when
	 * editing of that cell begins, so the mirror keeps addressing this cell, and verifying against
	 * its row and model column, after the editor moves on.
	 */
	private class CellMirrored implements MirroredField {
		private final JTable table;
		private final int row;
		private final int viewColumn;
		private final int modelColumn;
		private final Verifier verifier;

		CellMirrored(JTable table, final int row, int column) {
			this.table = table;
			this.row = row;
			this.viewColumn = column;
			this.modelColumn = table.convertColumnIndexToModel(column);
			this.verifier = new Verifier() {
				@Override
				public String verify(String text, boolean stillEditing) {
					if (tableVerifier == null) {
						return text;
					}
					return tableVerifier.verify(text, row, modelColumn,
							stillEditing);
				}
			};
		}

		@Override
		public Verifier getVerifier() {
			return verifier;
		}

		private void requestFocus() {
			table.requestFocusInWindow();
			table.editCellAt(row, viewColumn);
		}

		@Override
		public void restoreFocus() {
			table.requestFocusInWindow();
			table.editCellAt(row, viewColumn);
		}

		@Override
		public void saveValue(String value) {
			// Identity test: mirrored is replaced whenever a different cell starts editing. So
			// only the CellMirrored of the cell now open writes into the editor; any other one
			// writes straight to the table at its view column.
			if (editing && this == mirrored) {
				// This cell is being edited: update the editor's value.
				WCellEditor.this.value = value;
				editor.setValue(value);
			} else {
				// Otherwise update the table directly.
				table.setValueAt(value, row, viewColumn);
			}
			if (listeners != null) {
				listeners.fireValueChanged(this, false);
			}
		}

		@Override
		public String resetValue() {
			return table.getValueAt(row, viewColumn).toString();
		}

		@Override
		public String getMirrorLabel() {
			TableModel m = table.getModel();

			// Models that implement HasCellLabels name each cell for the mirror; other models give
			// an empty label.
			if (m instanceof HasCellLabels) {
				return ((HasCellLabels) m).getCellLabel(row, modelColumn);
			} else {
				return "";
			}
		}
	};

	private final TextEditor editor;
	private final JTextField field;
	private int row;
	private int modelColumn;
	// True iff currently editing a cell.
	private boolean editing;
	// Currently edited value, from the last call to
	// getTableCellEditorComponent.
	private String value;
	private TableVerifier tableVerifier;
	private MirrorField mirror;
	private final ValueEventSource listeners;
	private boolean hasFocus;
	private CellMirrored mirrored;
	private JTable table;

	public WCellEditor(ValueEventSource listeners) {
		super(new JTextField());
		this.field = (JTextField) getComponent();
		this.listeners = listeners;
		editor = new TextEditor(field, "", listeners);
		editing = false;
		table = null;
		row = -1;
		modelColumn = -1;
		value = null;
		tableVerifier = null;
		mirror = null;
		mirrored = null;
		hasFocus = false;
		// Unlike the CellMirrored verifier, this one reads the row and modelColumn fields, which
		// getTableCellEditorComponent updates for each cell edited.
		editor.setVerifier(new Verifier() {
			@Override
			public String verify(String text, boolean stillEditing) {
				if (tableVerifier == null) {
					return text;
				}
				return tableVerifier.verify(text, row, modelColumn, stillEditing);
			}
		});

		field.getInputMap(JComponent.WHEN_FOCUSED).put(
				KeyStroke.getKeyStroke(KeyEvent.VK_F2, 0), "mirror");
		field.getActionMap().put("mirror", new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent ev) {
				if (mirror != null && mirror.isMirrored(mirrored)) {
					mirror.requestFocus();
				}
			}
		});

		field.setBorder(new LineBorder(Color.black));

		field.addFocusListener(new FocusListener() {
			@Override
			public void focusGained(FocusEvent ev) {
				// Temporary focus changes are ignored, and hasFocus stops a repeated gain from
				// reselecting the text or re-pointing the mirror.
				if (ev.isTemporary() || hasFocus) {
					return;
				}
				hasFocus = true;
				field.selectAll();
				// The mirror is skipped when the recorded row is no longer below the table's row
				// count.
				if (mirror != null && mirrored != null
						&& mirrored.row < mirrored.table.getRowCount()) {
					editor.setMirror(mirror, mirrored);
					mirror.setMirrored(mirrored);
					mirror.displayValue(field.getText());
				}
			}

			@Override
			public void focusLost(FocusEvent ev) {
				if (ev.isTemporary() || !hasFocus) {
					return;
				}
				hasFocus = false;
				if (mirror != null && mirror.isMirrored(mirrored)) {
					// The mirror stays attached if focus moved into the mirror itself, so the user
					// can go on editing the value there.
					if (!mirror.isFocusTarget(ev.getOppositeComponent())) {
						mirror.setMirrored(null);
					}
				}
			}
		});
	}

	//
	// Public methods
	//

	public void setVerifier(TableVerifier verifier) {
		this.tableVerifier = verifier;
	}

	public void setMirror(MirrorField mirror) {
		this.mirror = mirror;
	}

	//
	// Overridden methods
	//

	@Override
	public void cancelCellEditing() {
		editing = false;
		super.cancelCellEditing();
	}

	@Override
	public boolean stopCellEditing() {
		if (!editing) {
			return super.stopCellEditing();
		}
		// Returning false keeps the editor open while the text fails TextEditor's check.
		if (!editor.checkValue()) {
			return false;
		}
		editing = false;
		return super.stopCellEditing();
	}

	@Override
	public Component getTableCellEditorComponent(JTable table, Object value,
			boolean isSelected, int row, int column) {
		Component component;

		this.value = value.toString();
		editor.setValue(this.value);
		editing = true;
		this.table = table;
		this.row = row;
		this.modelColumn = table.convertColumnIndexToModel(column);

		component = super.getTableCellEditorComponent(table, value, isSelected,
				row, column);

		// A new CellMirrored is made only when the table, row, model column or view column differs
		// from the previous one, so re-editing the same cell keeps the same object.
		if (mirrored == null || mirrored.table != table || mirrored.row != row
				|| mirrored.modelColumn != this.modelColumn
				|| mirrored.viewColumn != column) {
			mirrored = new CellMirrored(table, row, column);
		}
		return component;
	}

	public boolean hasValueChanged() {
		if (!editing) {
			return false;
		}
		// Compares the current text with the value loaded when this edit began; outside an edit
		// nothing counts as changed.
		return editor.hasValueChanged(value);
	}
}
