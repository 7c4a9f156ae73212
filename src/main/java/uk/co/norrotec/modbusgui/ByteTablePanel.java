/*
 * Shows a byte array in a Swing table as two-digit hex, with 10 bytes per row after a row-index
 * column. Edits are checked by verify through WCellEditor, which calls Model.fromString and writes
 * the byte straight into data. Clipboard copy exports the whole array as a hex string, and a paste
 * replaces it and notifies the value listeners. Cell colours come from three arrays kept side by
 * side: data, the per-cell unapplied flags set by haveValuesChanged, and compareData. Every public
 * mutator checks that it runs on the event dispatch thread.
 */
package uk.co.norrotec.modbusgui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.KeyEvent;
import java.io.IOException;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.TransferHandler;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableColumn;

import uk.co.norrotec.event.Event;
import uk.co.norrotec.event.ValueEventSource;
import uk.co.norrotec.event.ValueListener;
import uk.co.norrotec.gui.Gui;
import uk.co.norrotec.gui.StatusBar;
import uk.co.norrotec.gui.TableVerifier;
import uk.co.norrotec.gui.WCellEditor;
import uk.co.norrotec.gui.WTable;
import uk.co.norrotec.util.Bytes;
import uk.co.norrotec.util.Numeric;
import uk.co.norrotec.util.Numeric.Value;
import uk.co.norrotec.util.ValueException;

/**
 * The <code>ByteTablePanel</code> class contains a table that allows the user
 * to edit the values of a byte array. The values are displayed and
 * edited in hex. The panel can be used in either tester or editor mode, and can
 * either be titled or not.
 */
@SuppressWarnings("serial")
public class ByteTablePanel extends JPanel implements TableVerifier {

	private final JTable table;

	private final Model model;

	private final StatusBar statusBar;

	private final JLabel titleLabel;

	/**
	 * Byte i appears at row i / 10, column i % 10 + 1. For example, byte 23 is at row 2, column 4.
	 */
	private static final int COLUMNS = 10;

	private final boolean editable;

	/**
	 * Decides whether a cell may be left blank, and whether new, reset or padded arrays are filled
	 * with undefined values or zeros.
	 */
	private final boolean mayBeEmpty;

	/** The data displayed in this panel */
	private Value[] data;

	/** The data compared against to highlight errors */
	private Value[] compareData;

	/**
	 * Kept the same length as data: replaced with all-false by setData, copied across by setSize,
	 * and filled by haveValuesChanged.
	 */
	private boolean[] unapplied;

	private final ValueEventSource listeners;

	/**
	 * Unapplied cells are coloured only in editor mode.
	 */
	private final boolean isEditor;

	private boolean highlight;

	public ByteTablePanel(String title, final int initialSize,
			boolean isEditor, final boolean editable, boolean mayBeEmpty,
			StatusBar statusBar, int visibleRows) {

		Event.checkIsEventDispatchThread();

		this.isEditor = isEditor;
		this.editable = editable;
		this.mayBeEmpty = mayBeEmpty;
		this.statusBar = statusBar;

		listeners = new ValueEventSource();

		// Copy always exports the entire array regardless of the selection. Paste replaces the
		// entire array, so it can change the number of bytes shown.
		final TransferHandler handler = new TransferHandler("DataString") {

			@Override
			public boolean canImport(JComponent comp, DataFlavor[] flavours) {
				if (!editable) {
					return false;
				}
				for (DataFlavor flavor : flavours) {
					if (flavor.equals(DataFlavor.stringFlavor)) {
						return true;
					}
				}
				return false;
			}

			@Override
			public int getSourceActions(JComponent comp) {
				return COPY;
			}

			@Override
			protected Transferable createTransferable(JComponent comp) {
				byte[] bytes = Numeric.toByteArray(data);
				return new StringSelection(Bytes.toHexString(bytes));
			}

			@Override
			public boolean importData(JComponent comp, Transferable t) {
				if (!editable) {
					return false;
				}
				t.getTransferDataFlavors();
				try {
					String s = (String) t
							.getTransferData(DataFlavor.stringFlavor);
					try {
						// Text that is not hex bytes raises ValueException. The data is then left
						// unchanged and the error goes to the status bar.
						byte[] bytes = Bytes.fromHexString(s);
						Value[] values = Numeric.fromByteArray(bytes);
						// setData also resizes the table to the pasted length; listeners are told
						// only after the new data is in place.
						setData(values);
						listeners.fireValueChanged(ByteTablePanel.this);
					} catch (ValueException e) {
						statusBar
								.showError("Must be hex numbers in the range 00..ff");
						return false;
					}
				} catch (UnsupportedFlavorException e) {
					return false;
				} catch (IOException e) {
					return false;
				}
				statusBar.clear();
				return true;
			}
		};

		setTransferHandler(handler);

		data = mayBeEmpty ? Numeric.Type.uint8.createUndefArray(initialSize)
				: Numeric.Type.uint8.createZeroArray(initialSize);
		compareData = null;
		unapplied = new boolean[initialSize];
		model = new Model();
		table = new WTable(model);
		table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		table.setRowSelectionAllowed(false);
		table.setTransferHandler(handler);
		// Enter moves to the next cell along the row, following the byte order, instead of down a
		// column.
		table.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(
				KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0, false),
				"selectNextColumn");

		/*
		 * Total width of all the columns plus room for a single vertical
		 * scrollbar.
		 */
		Component scrollbar = new JScrollBar();
		int tableWidth = setupColumns() + scrollbar.getPreferredSize().width;

		setLayout(new BorderLayout());
		if (title != null) {
			titleLabel = new JLabel(title + ":");
			add(titleLabel, BorderLayout.NORTH);
		} else {
			titleLabel = null;
		}

		JScrollPane sp = new JScrollPane(table,
				ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS,
				ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		sp.setPreferredSize(new Dimension(tableWidth, visibleRows
				* table.getRowHeight() + 3));

		add(sp, BorderLayout.CENTER);
	}

	/** Test if any editable value has changed. */
	public boolean haveValuesChanged(Value[] values) {
		boolean changed = false;
		TableCellEditor editor = table.getCellEditor();
		if (editor instanceof WCellEditor) {
			if (((WCellEditor) editor).hasValueChanged()) {
				changed = true;
			}
		}
		for (int i = 0; i < data.length; i++) {
			boolean unappliedValue = i >= values.length
					|| !values[i].equals(data[i]);
			if (unappliedValue) {
				changed = true;
			}
			unapplied[i] = unappliedValue;
		}
		model.fireTableRowsUpdated(0, model.getRowCount() - 1);
		return changed;
	}

	/**
	 * While typing, any text is accepted. On commit, fromString stores the byte into data
	 * immediately and returns the normalised text, for example "A" becomes "0a". A null return
	 * rejects the edit, and the reason is shown on the status bar.
	 */
	@Override
	public String verify(String text, int row, int column, boolean stillEditing) {

		Event.checkIsEventDispatchThread();

		// Text is accepted without checking while it is still being edited.
		if (stillEditing) {
			statusBar.clear();
			return text;
		}
		try {
			text = model.fromString(text, row, column);
			statusBar.clear();
		} catch (ValueException e) {
			statusBar.showException(e);
			text = null;
		}
		return text;
	}

	/**
	 * Configures the columns in the table.
	 * 
	 * @return the total width of the table
	 */
	private int setupColumns() {

		int n = model.getColumnCount();

		DefaultTableCellRenderer renderer = new DefaultTableCellRenderer() {

			@Override
			public Component getTableCellRendererComponent(JTable table,
					Object value, boolean isSelected, boolean hasFocus,
					int row, int col) {

				Component comp = super.getTableCellRendererComponent(table,
						value, isSelected, hasFocus, row, col);
				// The renderer receives a view index; it is converted so the model checks below
				// use the model's column numbering.
				col = table.convertColumnIndexToModel(col);
				comp.setBackground(highlight && model.isError(row, col) ? Gui.COLOUR_BACKGROUND_ERROR
						: col == 0
								|| row * COLUMNS + col - 1 >= data.length ? Gui.COLOUR_BACKGROUND_INACTIVE
								: model.isUnapplied(row, col) ? Gui.COLOUR_BACKGROUND_UNAPPLIED
										: isSelected ? Gui.COLOUR_BACKGROUND_SELECTED
												: Gui.COLOUR_BACKGROUND_NORMAL);
				((JLabel) comp)
						.setHorizontalAlignment(col == 0 ? SwingConstants.RIGHT
								: SwingConstants.CENTER);

				return comp;
			}
		};

		int width = 0;
		for (int i = 0; i < n; i++) {
			TableColumn column = table.getColumnModel().getColumn(i);
			column.setCellRenderer(renderer);
			if (i == 0) { /* Index column */
				int columnWidth = Gui.getTextWidth(6);
				column.setMaxWidth(columnWidth);
				column.setPreferredWidth(columnWidth);
				width += columnWidth;
			} else if (i != 0) { /* Value column */
				int columnWidth = Gui.getTextWidth(2);
				column.setMaxWidth(columnWidth);
				column.setPreferredWidth(columnWidth);
				width += columnWidth;
				// Only value columns get an editor, and only when the panel is editable. Each
				// editor reports to the same listeners and uses verify.
				if (editable) {
					WCellEditor editor = new WCellEditor(listeners);
					editor.setVerifier(this);
					column.setCellEditor(editor);
				}
			}
		}

		return width;
	}

	/**
	 * Commits any edit in progress. It returns false if the editor refuses, for example when
	 * verify rejects the text.
	 */
	public boolean stopEditing() {

		Event.checkIsEventDispatchThread();

		TableCellEditor editor = table.getCellEditor();
		if (editor != null) {
			return editor.stopCellEditing();
		}
		return true;
	}

	/** The AbstractTableModel has changed so handle the knock-on effects. */
	private void modelChanged() {
		TableCellEditor editor = table.getCellEditor();
		if (editor != null) {
			editor.cancelCellEditing();
		}
		model.fireTableDataChanged();
	}

	public Value[] getData() {
		return data.clone();
	}

	/**
	 * Keeps the current length, and the unapplied flags are not cleared.
	 */
	public void reset() {

		Event.checkIsEventDispatchThread();

		data = mayBeEmpty ? Numeric.Type.uint8.createUndefArray(data.length)
				: Numeric.Type.uint8.createZeroArray(data.length);
		modelChanged();
	}

	public void setData(Value[] values) {

		Event.checkIsEventDispatchThread();

		// The array is copied, and every cell starts as applied.
		data = values.clone();
		unapplied = new boolean[values.length];
		modelChanged();
	}

	public void setCompareData(Value[] values) {

		Event.checkIsEventDispatchThread();

		// Passing null turns error highlighting off for every cell.
		compareData = values == null ? null : values.clone();
		modelChanged();
	}

	/**
	 * Keeps the common prefix and its flags and pads the rest. For example, going from 5 to 12
	 * bytes keeps the first 5 and adds 7 undefined or zero bytes.
	 */
	public void setSize(int size) {

		Event.checkIsEventDispatchThread();

		if (size != data.length) {
			Value[] newData = mayBeEmpty ? Numeric.Type.uint8
					.createUndefArray(size) : Numeric.Type.uint8
					.createZeroArray(size);
			boolean[] newUnapplied = new boolean[newData.length];
			for (int i = 0; i < size && i < data.length; i++) {
				newData[i] = data[i];
				newUnapplied[i] = unapplied[i];
			}
			data = newData;
			unapplied = newUnapplied;
			modelChanged();
		}
	}

	@Override
	public void setToolTipText(String text) {
		table.setToolTipText(text);
	}

	/**
	 * Only the table and title are enabled or disabled; super.setEnabled is not called.
	 */
	@Override
	public void setEnabled(boolean enabled) {
		table.setEnabled(enabled);
		if (titleLabel != null) {
			titleLabel.setEnabled(enabled);
		}
	}

	public void addValueListener(ValueListener listener) {
		listeners.addListener(listener);
	}

	public void removeValueListener(ValueListener listener) {
		listeners.removeListener(listener);
	}

	public void highlightErrors(boolean state) {
		highlight = state;
		model.fireTableRowsUpdated(0, model.getRowCount() - 1);
	}

	/**
	 * This is the AbstractTableModel for the panel.
	 */
	private class Model extends AbstractTableModel {

		public int getColumnCount() {
			return COLUMNS + 1;
		}

		/**
		 * Rounds up to whole rows, so 25 bytes give (24 / 10) + 1 = 3 rows. An empty array still
		 * gets one row of blank cells.
		 */
		public int getRowCount() {
			if (data.length == 0) {
				return 1;
			}
			return (data.length - 1) / COLUMNS + 1;
		}

		public String getValueAt(int row, int col) {
			if (col == 0) {
				// Row labels are the index of the row's first byte (10, 20 and so on), except row
				// 0, which is left blank.
				return row == 0 ? "" : Integer.toString(row * COLUMNS);
			}
			int i = row * COLUMNS + col - 1;
			if (i >= data.length) {
				return "";
			}
			if (!data[i].isDefined()) {
				return "";
			}
			// Only the low 8 bits are shown, as two lowercase hex digits; undefined bytes and
			// cells past the end are shown blank.
			return String.format("%02x",
					Long.valueOf(data[i].getLongValue() & 0xff));
		}

		/** Process an edit operation from the user */
		public void setValueAt(Object value, int row, int col) {
			try {
				fromString((String) value, row, col);
			} catch (ValueException e) {
				throw new IllegalStateException(e);
			}
		}

		/**
		 * Parses a cell's text, stores the byte into data as a side effect, and returns the
		 * canonical text; for example " Ff " becomes 255 and then "ff". Blank text stores undef
		 * when mayBeEmpty, otherwise it is an error. Text such as "-1" parses, but the range check
		 * rejects it through the NumberFormatException handler.
		 */
		String fromString(String value, int row, int col)
				throws ValueException {

			if (col == 0) {
				return value;
			}
			int i = row * COLUMNS + col - 1;
			try {
				String s = value.trim();
				if (s.equals("")) {
					if (mayBeEmpty) {
						data[i] = Numeric.Type.uint8.undef;
						return "";
					}
					throw new ValueException("Value missing");
				}
				int v = Integer.parseInt(value.trim(), 16);
				if (v < 0 || v > 255) {
					throw new NumberFormatException();
				}
				data[i] = (Numeric.Type.uint8.createValue(v));
				return String.format("%02x", Integer.valueOf(v));
			} catch (NumberFormatException e) {
				throw new ValueException(
						"Value must be hex number in range 00..ff");
			}
		}

		public String getColumnName(int column) {
			if (column == 0) {
				return "";
			}
			return Integer.toString(column - 1);
		}

		@SuppressWarnings("rawtypes")
		public Class getColumnClass(int column) {
			return String.class;
		}

		public boolean isCellEditable(int row, int col) {
			if (col == 0) {
				return false;
			}
			// Cells in the last row past the end of data stay read-only.
			return editable && (row * COLUMNS + col - 1 < data.length);
		}

		/**
		 * A cell that exists in only one of data and compareData is an error. For example, with 12
		 * data bytes and 10 compare bytes, bytes 10 and 11 are flagged, while cells beyond both
		 * arrays are not.
		 */
		private boolean isError(int row, int col) {
			if (compareData == null) {
				return false;
			}
			if (col == 0) {
				return false;
			}
			int i = row * COLUMNS + col - 1;
			if (i >= data.length && i >= compareData.length) {
				return false;
			}
			if (i >= data.length || i >= compareData.length) {
				return true;
			}
			if (!data[i].matches(compareData[i])) {
				return true;
			}
			return false;
		}

		private boolean isUnapplied(int row, int col) {
			if (!isEditor) {
				return false;
			}
			if (col == 0) {
				return false;
			}
			int i = row * COLUMNS + col - 1;
			// Guards the cells in the last row that lie past the end of the array.
			if (i >= unapplied.length) {
				return false;
			}
			return unapplied[i];
		}

	}

}
