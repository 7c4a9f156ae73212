package uk.co.norrotec.modbusgui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableColumn;

import uk.co.norrotec.event.ValueEvent;
import uk.co.norrotec.event.ValueEventSource;
import uk.co.norrotec.event.ValueListener;
import uk.co.norrotec.gui.Gui;
import uk.co.norrotec.gui.StatusBar;
import uk.co.norrotec.gui.TableVerifier;
import uk.co.norrotec.gui.WCellEditor;
import uk.co.norrotec.gui.WTable;
import uk.co.norrotec.gui.WTableCellRenderer;
import uk.co.norrotec.modbus.DeviceId;
import uk.co.norrotec.util.ValueException;

/**
 * Panel that compares an actual DeviceId against an expected one, and
 * optionally displays missing or additional ids in a different background
 * colour. The panel has listeners for changes (eg. name, value, id) .
 */
public class DeviceIdTestPanel extends JPanel implements TableVerifier {
	/** Error status for a row */
	private static enum Error { NONE, MISSING, EXTRA, WRONG };

	/** Data for one row */
	private static class Row {
		/** Device ID for this row */
		final int id;
		
		/** Name for this row */
		final String name;
		
		/** Expected value for this row */
		final String expectedValue;

		/** Actual value for this row */
		final String actualValue;

		/** Error for this row */
		final Error error;

		Row(int id, String name, String expectedValue, String actualValue,
			Error error) {
			this.id = id;
			this.name = name;
			this.expectedValue = expectedValue;
			this.actualValue = actualValue;
			this.error = error;
		}
	}

	/** The table containing comparison of actual and expected ids */
	private final JTable table;
	
	/** Status bar on main window */
	private final StatusBar statusBar;
	
	/** Model for the table */
	private final Model model;
	
	/** Indexes of the table columns */
	private static final int COLUMN_ID = 0,
		COLUMN_NAME = 1,
		COLUMN_EXPECTED = 2,
		COLUMN_ACTUAL = 3,
		COLUMN_ERROR = 4,
		COLUMNS = 5;
		
	/** DeviceId that is expected to be received from the device */
	private DeviceId expectedDeviceId;

	/** DeviceId that is actually received from the device */
	private DeviceId actualDeviceId;
	
	/** Rows in the table model */
	private ArrayList<Row> rows;
	
	/** Listeners for events fired on selection and value changes */
	private final ValueEventSource listeners;
	
	/** Currently selected ID */
	private int selectedId;
	
	/** True to highlight error rows in the table */
	private boolean highlight;

	/**
	 * Create DeviceIdTestPanel.
	 * @param	expectedDeviceId	Expected set of DeviceId numbers,
	 *									names, and values
	 * @param	actualDeviceId		Actual set of DeviceId numbers, names,
	 *									and values
	 * @param	title				Optional title for panel (or <code>null</code>)
	 * @param	statusBar			Status bar on main window
	 */
	public DeviceIdTestPanel(DeviceId expectedDeviceId,
		DeviceId actualDeviceId, String title, StatusBar statusBar) {
		
		// Edits from addId, removeId and the table go to this field. It holds the result of
		// clone() rather than the caller's reference. The actual DeviceId is kept as passed and is
		// never modified here.
		this.expectedDeviceId = expectedDeviceId.clone();
		this.actualDeviceId = actualDeviceId;
		this.statusBar = statusBar;
		this.selectedId = -1;
		this.highlight = true;
		listeners = new ValueEventSource();
		// Rows must exist before the model, renderer and selection listener are created, because
		// all of them read rows.
		buildComparison();
		
		model = new Model();
		
		table = new WTable();
		table.setModel(model);
		
		setupColumns();
		
		table.setPreferredScrollableViewportSize(new Dimension(350, 100));
		
		setLayout(new BorderLayout());
		if (title != null) {
			add(new JLabel(title + ":"), BorderLayout.NORTH);
		}
		add(new JScrollPane(table, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
			ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER), BorderLayout.CENTER);

		table.getSelectionModel().addListSelectionListener(
			new ListSelectionListener() {
				@Override
				public void valueChanged(ListSelectionEvent event) {
					// Skip intermediate events while the selection is being dragged; only the
					// final selection counts.
					if (event.getValueIsAdjusting())
						return;
					int row = table.getSelectedRow();
					// fireTableDataChanged clears the selection, so restore the row for
					// selectedId. If the ID is absent, getRowForId gives -1 and selectRow does
					// nothing, so this cannot loop.
					if (row < 0) {
						/*
						 * If a re-build occurred (which cancels all selections),
						 * re-select the row which was selected before.
						 */
						selectRow(getRowForId(selectedId));
					}
					else {
						int id = rows.get(row).id;
						// Listeners are told only when the selected ID changes, not on every row
						// selection event.
						if (id != selectedId) {
							selectedId = id;
							listeners.fireValueChanged(new ValueEvent(this));
						}
					}
				}
			}
		);
	}

	@Override
	public String verify(String s, int row, int column, boolean isCancelled) {
		// A cancelled edit is returned unchanged. A null return signals that the value was not
		// accepted, and the reason goes to the status bar.
		if (isCancelled) {
			statusBar.clear();
			return s;
		}
		try {
			// This applies the value at once, rebuilding rows and firing listeners.
			model.fromString(s, row, column);
			statusBar.clear();
			return s;
		}
		catch (ValueException e) {
			statusBar.showException(e);
			return null;
		}
	}

	private void setupColumns() {
		WTableCellRenderer renderer = new WTableCellRenderer() {
			@Override
			public Component getTableCellRendererComponent(JTable table,
				Object value, boolean isSelected, boolean hasFocus, int row, int column) {
				
				Component c =
					super.getTableCellRendererComponent(table,
						value, isSelected, hasFocus, row, column);
				// The renderer is itself the returned label, so the alignment set below applies to
				// c.
				assert (JLabel)c == (JLabel)this;
				
				switch (column) {
				case DeviceIdTestPanel.COLUMN_NAME:
				case DeviceIdTestPanel.COLUMN_EXPECTED:
				case DeviceIdTestPanel.COLUMN_ACTUAL:
					setHorizontalAlignment(SwingConstants.LEFT);
					break;
				default:
					setHorizontalAlignment(SwingConstants.CENTER);
				}

				// WRONG marks the actual and error cells, EXTRA marks the whole row, and MISSING
				// marks only the error cell.
				boolean wrong = false;
				Row r = rows.get(row);
				switch (r.error) {
				case WRONG:
					wrong = (column == DeviceIdTestPanel.COLUMN_ACTUAL) ||
						(column == DeviceIdTestPanel.COLUMN_ERROR);
					break;
				case EXTRA:
					wrong = true;
					break;
				case MISSING:
					wrong = (column == DeviceIdTestPanel.COLUMN_ERROR);
					break;
				default:
				}

				// The selection colour is shown only in the ID column, so error colours stay
				// visible in a selected row.
				c.setBackground(isSelected &&
					column == DeviceIdTestPanel.COLUMN_ID ?
					Gui.COLOUR_BACKGROUND_SELECTED :
					wrong ? Gui.COLOUR_BACKGROUND_ERROR :
					Gui.COLOUR_BACKGROUND_NORMAL);
				
				return c;
			}
		};
		// Every column reports String.class, so this renderer covers all of them.
		table.setDefaultRenderer(String.class, renderer);
		
		/*
		 * Set column widths.
		 */
		for (int i = 0; i < DeviceIdTestPanel.COLUMNS; ++i) {
			TableColumn column = table.getColumnModel().getColumn(i);
			switch (i) {
			// IDs are shown as two hex digits by idToString, so a narrow column is enough.
			case COLUMN_ID:
				/*
				 * Set the width to 4 characters.
				 */
				column.setMaxWidth(Gui.getTextWidth(4));
				column.setPreferredWidth(Gui.getTextWidth(4));
				break;
			case COLUMN_ERROR:
				column.setMaxWidth(Gui.getTextWidth(6));
				column.setPreferredWidth(Gui.getTextWidth(6));
				break;
			case COLUMN_NAME:
			case COLUMN_EXPECTED:
				{
					// Only these columns get an editor; isCellEditable allows editing only in
					// these two columns.
					WCellEditor cellEditor = new WCellEditor(listeners);
					cellEditor.setVerifier(this);
					column.setCellEditor(cellEditor);
				}
				break;
			}
		}
	}	
	
	/**
	 * Stop editing the currently edited cell, if any
	 * @return	true if no cell being edited, or if editing
	 *			successfully stopped
	 */
	public boolean stopEditing() {
		TableCellEditor editor = table.getCellEditor();
		// stopCellEditing may refuse if the edited value fails verify.
		if (editor != null)
			return editor.stopCellEditing();
		return true;
	}
	
	/**
	 * Cancel the currently edited cell, if any.
	 */
	private void cancelEditing() {
		TableCellEditor editor = table.getCellEditor();
		if (editor != null)
			editor.cancelCellEditing();
	}
	
	/**
	 * Build the comparison table by merging the sorted expected and
	 * actual ID lists.
	 */
	private void buildComparison() {
		// This is a merge of two ID lists and needs getIds to return ascending order. 1000 marks
		// an exhausted list and must exceed every ID; the XML loader limits IDs to 0–255. For
		// example, expected [0,1,3] and actual [0,2,3] give rows 0 (compared), 1 Missing, 2 Extra,
		// 3 (compared).
		rows = new ArrayList<Row>();
		ArrayList<Integer> expectedIds = expectedDeviceId.getIds();
		ArrayList<Integer> actualIds = actualDeviceId.getIds();
		int e = 0, a = 0;
		while (e < expectedIds.size() || a < actualIds.size()) {
			int e2 = e < expectedIds.size() ? expectedIds.get(e) : 1000;
			int a2 = a < actualIds.size() ? actualIds.get(a) : 1000;
			assert e2 != 1000 || a2 != 1000 : e2 + " " + a2;
			if (e2 == a2) {
				String expectedValue = expectedDeviceId.get(e2);
				String actualValue = actualDeviceId.get(e2);
				// An empty expected value matches any actual value, so newly added IDs never show
				// as Wrong.
				Error error = expectedValue.equals("") ||
					expectedValue.equals(actualValue) ? Error.NONE : Error.WRONG;
				rows.add(new Row(e2, expectedDeviceId.getName(e2),
					expectedValue, actualValue, error));
				++e;
				++a;
			}
			else if (e2 < a2) {
				assert e2 != 1000;
				// With highlighting off, missing IDs show no error, but extra IDs are always
				// flagged.
				Error error = highlight ? Error.MISSING : Error.NONE;
				rows.add(new Row(e2, expectedDeviceId.getName(e2),
					expectedDeviceId.get(e2), "", error));
				++e;
			}
			else {
				assert a2 != 1000;
				rows.add(new Row(a2, actualDeviceId.getName(a2),
					"", actualDeviceId.get(a2), Error.EXTRA));
				++a;
			}
		}
	}
	
	/**
	 * Get a list of all IDs currently in the table.
	 * @return	Array of IDs
	 */
	public ArrayList<Integer> getIds() {
		ArrayList<Integer> ids = new ArrayList<Integer>();
		for (int i = 0; i < rows.size(); ++i) {
			Row row = rows.get(i);
			ids.add(row.id);
		}
		return ids;
	}
	
	/**
	 * Set the actual DeviceId.
	 * @param	actualDeviceId	Actual DeviceId
	 */
	void setActualDeviceId(DeviceId actualDeviceId) {
		// The selection is not reset here; the selection listener restores it after the rebuild
		// clears it.
		this.actualDeviceId = actualDeviceId;
		buildComparison();
		model.fireTableDataChanged();
	}
	
	/**
	 * Set the expected DeviceId. The current selected ID setting is
	 * cleared.
	 * @param	expectedDeviceId	Expected DeviceId
	 */
	void setExpectedDeviceId(DeviceId expectedDeviceId) {
		// Cancel first so a pending edit is not applied to rows built from the new DeviceId.
		cancelEditing();
		this.expectedDeviceId = expectedDeviceId.clone();
		buildComparison();
		// Must be reset before setSelectedId(0). If selectedId were still 0, setSelectedId would
		// return early and leave no row selected.
		selectedId = -1;
		model.fireTableDataChanged();
		
		/*
		 * Select the row for ID 0, if present
		 */
		setSelectedId(0);
		// Fired even if the selection did not change, because the expected data itself changed.
		listeners.fireValueChanged(new ValueEvent(this));
	}
	
	/**
	 * Get the actual DeviceId.
	 * @return	Actual DeviceId
	 */
	DeviceId getActualDeviceId() {
		return actualDeviceId;
	}
	
	/**
	 * Get the expected DeviceId.
	 * @return	Expected DeviceId
	 */
	DeviceId getExpectedDeviceId() {
		return expectedDeviceId.clone();
	}
	
	/**
	 * Check if the given ID is expected.
	 * @param	id		ID to check
	 * @return	True if the given ID is expected
	 */
	boolean isExpected(int id) {
		// isExpected treats a null value as absent; negative IDs are never expected.
		return id >= 0 && expectedDeviceId.get(id) != null;
	}
	
	/**
	 * Add an ID (if not already present).
	 * @param	id	ID to add
	 */
	void addId(int id) {
		if (!isExpected(id)) {
			// A new ID starts with an empty value, which matches any actual value.
			expectedDeviceId.put(id, "");
			buildComparison();
			model.fireTableDataChanged();
			listeners.fireValueChanged(new ValueEvent(this));
		}
	}
	
	/**
	 * Remove an ID (if present).
	 * @param	id		ID to remove
	 */
	void removeId(int id) {
		if (isExpected(id)) {
			// A null value is how an ID is dropped, since isExpected treats null as absent.
			expectedDeviceId.put(id, null);
			buildComparison();
			model.fireTableDataChanged();
			listeners.fireValueChanged(new ValueEvent(this));
		}
	}
	
	/**
	 * Get the currently selected ID.
	 * @return	Currently selected ID (-1: none selected)
	 */
	public int getSelectedId() {
		return selectedId;
	}

	/**
	 * Get the row containing the given ID.
	 * @param	id	ID to search for
	 * @return	Row containing the given ID,
	 *			else -1 if not present
	 */
	private int getRowForId(int id) {
		for (int i = 0; i < rows.size(); ++i) {
			if (rows.get(i).id == id)
				return i;
		}
		return -1;	// not found
	}
	
	/**
	 * Select the given row on the table (if already selected,
	 * do nothing).
	 * @param	row		Row number (-1: deselect all)
	 */
	private void selectRow(int row) {
		int selectedRow = table.getSelectedRow();
		if (row == selectedRow)
			return;
		if (row >= 0) {
			// Changing the selection triggers the selection listener, which updates selectedId and
			// fires listeners.
			table.getSelectionModel().setSelectionInterval(row, row);
			table.scrollRectToVisible(table.getCellRect(row,
				COLUMN_ID, true));
		}
		else {
			table.getSelectionModel().clearSelection();
		}
	}
	
	/**
	 * Set the currently selected row to the given ID.
	 * If no row exists for the given ID, the selection is cleared
	 * and the selected ID is unchanged.
	 * @param	id		ID to select
	 */
	public void setSelectedId(int id) {
		if (id == selectedId)
			return;

		int row = getRowForId(id);
		selectRow(row);
		// If the ID has no row, the selection is cleared but selectedId keeps its old value.
		if (row >= 0)
			selectedId = id;
	}
	
	/**
	 * Convert an ID to a string.
	 * @param	id			ID to convert
	 * @return	String representing the ID
	 */
	public static String idToString(int id) {
		if (id < 0)
			return "";
		// Lowercase hex, at least two digits: 10 gives "0a" and 255 gives "ff". Negative IDs give
		// an empty string.
		return String.format("%02x", id);
	}
	
	/**
	 * Highlight errors (or not).
	 * @param	highlight		True to highlight errors
	 */
	public void highlightErrors(boolean highlight) {
		this.highlight = highlight;
		// highlight is only read inside buildComparison, so the rows must be rebuilt.
		buildComparison();
		model.fireTableDataChanged();
	}
	
	/**
	 * Table model for device IDs (DeviceIdTestPanel)
	 */
	class Model extends AbstractTableModel {
		/**
		 * Get number of columns.
		 */
		@Override
		public int getColumnCount() {
			return DeviceIdTestPanel.COLUMNS;
		}
		
		/**
		 * Get number of rows.
		 */
		@Override
		public int getRowCount() {
			return rows.size();
		}
		
		/**
		 * Get value at given row and column.
		 */
		@Override
		public String getValueAt(int row, int column) {
			Row r = rows.get(row);
			switch (column) {
			case DeviceIdTestPanel.COLUMN_ID:
				return idToString(r.id);
			case DeviceIdTestPanel.COLUMN_NAME:
				return r.name;
			case DeviceIdTestPanel.COLUMN_EXPECTED:
				return r.expectedValue;
			case DeviceIdTestPanel.COLUMN_ACTUAL:
				return r.actualValue;
			case DeviceIdTestPanel.COLUMN_ERROR:
				switch (r.error) {
				case NONE:
					return "";
				case MISSING:
					return "Missing";
				case EXTRA:
					return "Extra";
				case WRONG:
					return "Wrong";
				}
			default:
				return "";
			}
		}
		
		/**
		 * Set value at given row and column.
		 * The value is passed to fromString; a ValueException is
		 * converted to an IllegalStateException.
		 */
		@Override
		public void setValueAt(Object aValue, int row, int column) {
			try {
				fromString((String)aValue, row, column);
			}
			catch (ValueException e) {
				// verify has already applied the value through fromString, so this call normally
				// finds it unchanged and does nothing.
				throw new IllegalStateException(e);
			}
		}

		/**
		 * Set value at given row and column from a string.
		 * @param	s		String representation of value to set
		 * @param	row		Row index
		 * @param	column	Column index
		 * @throws	ValueException	Value is invalid
		 */
		void fromString(String s, int row, int column)
			throws ValueException {

			Row r = rows.get(row);

			switch (column) {
			case DeviceIdTestPanel.COLUMN_NAME:
				// An unchanged value skips the rebuild and the event.
				if (!s.equals(expectedDeviceId.getName(r.id))) {
					expectedDeviceId.setName(r.id, s);
					buildComparison();
					model.fireTableDataChanged();
					listeners.fireValueChanged(new ValueEvent(this));
				}
				break;
			
			case DeviceIdTestPanel.COLUMN_EXPECTED:
				if (s.equals(expectedDeviceId.get(r.id)))
					break;
				try {
					// The limit counts UTF-8 bytes, not characters: 255 ASCII characters pass, but
					// 128 two-byte characters (256 bytes) fail.
					if (s.getBytes("UTF-8").length > 255)
						throw new ValueException(
							"Value too long: must be < 256 characters");
				}
				catch (UnsupportedEncodingException e) {
					// Every Java platform supports UTF-8, so this cannot happen.
					throw new AssertionError("Unreachable");
				}
				expectedDeviceId.put(r.id, s);
				buildComparison();
				model.fireTableDataChanged();
				listeners.fireValueChanged(new ValueEvent(this));
				break;
			}
		}

		/**
		 * Get column names.
		 */
		@Override
		public String getColumnName(int column) {
			switch (column) {
			case DeviceIdTestPanel.COLUMN_ID:
				return "ID";
			case DeviceIdTestPanel.COLUMN_NAME:
				return "Name";
			case DeviceIdTestPanel.COLUMN_EXPECTED:
				return "Expected Value";
			case DeviceIdTestPanel.COLUMN_ACTUAL:
				return "Actual Value";
			case DeviceIdTestPanel.COLUMN_ERROR:
				return "Error";
			}
			return "";
		}
		
		/**
		 * Get column class.
		 */
		@Override
		public Class getColumnClass(int columnIndex) {
			return String.class;
		}
		
		/**
		 * Determine if the given cell is editable.
		 * Only the name and expected value of non-extra rows are editable.
		 */
		@Override
		public boolean isCellEditable(int row, int column) {
			Row r = rows.get(row);
			// Extra IDs are not in the expected DeviceId, so there is nothing to edit.
			if (r.error == Error.EXTRA)
				return false;
			return column == DeviceIdTestPanel.COLUMN_NAME ||
				column == DeviceIdTestPanel.COLUMN_EXPECTED;
		}
	}
	
	/**
	 * Add listener to list of listeners for events.
	 * @param	listener		Object which will be informed when an event occurs.
	 */
	public void addValueListener(ValueListener listener) {
		listeners.addListener(listener);
	}
	
	/**
	 * Remove listener from list of listeners for events.
	 * @param	listener		Object to be removed.
	 */
	public void removeValueListener(ValueListener listener) {
		listeners.removeListener(listener);
	}
}
