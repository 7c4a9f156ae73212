package uk.co.norrotec.gui;

import java.awt.Cursor;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DragSource;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.activation.ActivationDataFlavor;
import javax.activation.DataHandler;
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
 * A transfer handler so that contiguous rows may be cut and pasted to support reordering. A typical example is the insertion of a new row in a list:
 * <ul>
 * <li>Click on an existing row
 * <li>Create the new row. This is added after the selected row which becomes unselected
 * <li>Drag the new row to the correct location. This requires the first row of the new selection to be clicked on
 * </ul>
 */
public class TableRowTransferHandler extends TransferHandler {
	private final JTable table;
	private final DataFlavor dataFlavor;
	/**
	 * True only from createTransferable until the next model change. After any change the cut row
	 * range may point at different rows, so imports are refused.
	 */
	private boolean validClip;

	/** The range of rows that have been cut into the clipboard. This is contained in a Transferable. */
	private static class RowRange {
		/** The first row of the transferrable. */
		int first;

		/** The last row of the transferrable. */
		int last;

		/**
		 * Constructor.
		 * 
		 * @param first
		 *            the first row of the transferrable
		 * @param last
		 *            the last row of the transferrable
		 */
		RowRange(int first, int last) {
			this.first = first;
			this.last = last;
		}
	}

	/** Constructor. */
	private TableRowTransferHandler(JTable table) {
		TableModel model = table.getModel();

		// The move itself is delegated to the model, so it must implement Reorderable.
		if (!(model instanceof Reorderable))
			throw (new IllegalArgumentException("Table must implement Reorderable"));
		this.table = table;
		// JVM-local object reference flavour: the RowRange is passed by reference within this JVM,
		// not serialised.
		dataFlavor = new ActivationDataFlavor(RowRange.class, "application/x-java-jvm-local-objectref", "Integer Row Indices");
		validClip = false;

		InputMap inputMap = table.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
		// Ctrl+X and Ctrl+V map to the standard TransferHandler cut and paste action names, so
		// keyboard cut/paste works whenever the table's window has focus.
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_X, InputEvent.CTRL_DOWN_MASK), "cut");
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_V, InputEvent.CTRL_DOWN_MASK), "paste");

		table.setDragEnabled(true);
		table.setDropMode(DropMode.INSERT_ROWS);

		model.addTableModelListener(new TableModelListener() {
			@Override
			public void tableChanged(TableModelEvent event) {
				validClip = false;
			}
		});
	}

	/** Set the row transfer handler for a table. */
	public static void setHandler(JTable table) {
		table.setTransferHandler(new TableRowTransferHandler(table));
	}

	@Override
	public int getSourceActions(JComponent comp) {
		// Rows can only be moved, never copied.
		return MOVE;
	}

	/**
	 * Create a transferable that describes the contiguous rows being moved. This format is suitable for local moves. Note that the user is only allowed to select a single range of
	 * rows, but he may select that range of rows in either direction. This is normally used for cutting a range of rows followed by pasting.
	 * 
	 * @param comp
	 *            the component holding the contiguous rows
	 * @return the newly created Transferable, or null if the transfer cannot be done
	 * @noinspection MagicNumber
	 */
	@Override
	protected Transferable createTransferable(JComponent comp) {
		assert (comp == table);

		int[] rows = table.getSelectedRows();

		if (rows.length == 0)
			return (null);

		// Only one contiguous range of rows may be transferred
		for (int i = 1; i < rows.length; i++) {
			if (rows[i] != rows[i - 1] + 1)
				return (null);
		}

		validClip = true;
		RowRange rowRange = new RowRange(rows[0], rows[rows.length - 1]);

		return (new DataHandler(rowRange, dataFlavor.getMimeType()));
	}

	@Override
	protected void exportDone(JComponent comp, Transferable trans, int action) {
		if (action == MOVE || action == NONE) {
			table.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
		}
	}

	/**
	 * Check whether this component may consume a given piece of data. We cannot allow dragging of a range of rows into itself!
	 * 
	 * @param support
	 *            describes the candidate transfer
	 */
	@Override
	public boolean canImport(TransferHandler.TransferSupport support) {
		assert ((JTable) support.getComponent() == table);
		boolean result = validClip && (support.isDrop() && support.isDataFlavorSupported(dataFlavor));

		if (result) {
			int destRow = ((JTable.DropLocation) support.getDropLocation()).getRow();

			try {
				RowRange range = (RowRange) support.getTransferable().getTransferData(dataFlavor);

				// Inserting inside the range being moved is refused. For rows 3..5, drops at 3, 4
				// and 5 are rejected.
				if (destRow >= range.first && destRow <= range.last)
					result = false;
			} catch (Exception e) {
				result = false;
			}
		}
		table.setCursor(result ? DragSource.DefaultMoveDrop : DragSource.DefaultMoveNoDrop);
		return (result);
	}

	/**
	 * Consume the data that has been moved.
	 * 
	 * @param support
	 *            describes the target for the transfer
	 */
	@Override
	public boolean importData(TransferHandler.TransferSupport support) {
		assert ((JTable) support.getComponent() == table);
		if (!validClip || !support.isDataFlavorSupported(dataFlavor))
			return (false);

		int destRow;

		if (support.isDrop())
			destRow = ((JTable.DropLocation) support.getDropLocation()).getRow();
		else
			destRow = table.getSelectedRow() + 1;

		int rowCount = table.getModel().getRowCount();

		// Any out-of-range destination appends the rows at the end.
		if (destRow < 0 || destRow > rowCount)
			destRow = rowCount;
		table.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));

		try {
			RowRange range = (RowRange) support.getTransferable().getTransferData(dataFlavor);

			if (destRow >= range.first && destRow <= range.last)
				return (false);
			((Reorderable) table.getModel()).reorder(range.first, range.last, destRow);

			// Update the selection to represent the moved rows.
			if (destRow > range.first)
				destRow -= range.last - range.first + 1;
			range.last = destRow + (range.last - range.first);
			range.first = destRow;

			table.getSelectionModel().setSelectionInterval(range.first, range.last);

			return (true);
		} catch (Exception e) {
			// Any failure is printed and the import is reported as not done.
			e.printStackTrace();
			return (false);
		}
	}
}
