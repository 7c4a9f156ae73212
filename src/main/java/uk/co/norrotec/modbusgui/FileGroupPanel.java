package uk.co.norrotec.modbusgui;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableColumn;

import uk.co.norrotec.event.Event;
import uk.co.norrotec.event.ValueEvent;
import uk.co.norrotec.event.ValueEventSource;
import uk.co.norrotec.event.ValueListener;
import uk.co.norrotec.gui.ButtonPanel;
import uk.co.norrotec.gui.GridBagPanel;
import uk.co.norrotec.gui.Gui;
import uk.co.norrotec.gui.HasCellLabels;
import uk.co.norrotec.gui.MirrorField;
import uk.co.norrotec.gui.StatusBar;
import uk.co.norrotec.gui.TableVerifier;
import uk.co.norrotec.gui.WCellEditor;
import uk.co.norrotec.gui.WTable;
import uk.co.norrotec.gui.WTableCellRenderer;
import uk.co.norrotec.modbus.FileGroup;
import uk.co.norrotec.util.ValueException;

/**
 * Panel for editing file register groups.
 */
public class FileGroupPanel extends GridBagPanel implements TableVerifier {
	/** The table widget */
	private final WTable table;
	/** The model */
	private final Model model;
	/** Status bar for messages */
	private final StatusBar statusBar;
	/** Mirror field for the cell editors */
	private final MirrorField mirror;
	/** Column definitions */
	private static final int COLUMN_FILE = 0;
	private static final int COLUMN_ADDRESS = 1;
	private static final int COLUMN_NVALUES = 2;
	private static final int COLUMNS = 3;
	/** Number of visible rows */
	private static final int VISIBLE_ROWS = 4;
	/** True to look like a unit editor, otherwise a runner */
	private final boolean isEditor;
	/** Current groups */
	private final ArrayList<FileGroup> groups;
	/** Support class for source events */
	private final ValueEventSource listeners;
	private boolean isChanging;
	/**The value of "enabled".*/
	private boolean enabled;
	/** Buttons */
	private JButton addButton;
	private JButton deleteButton;

	/**
	 * Constructor.
	 *
	 * @param isEditor  true for unit editor, false for runner.
	 * @param statusBar status bar for showing messages
	 * @param mirror    mirror field for the cell editors
	 */
	public FileGroupPanel(boolean isEditor, StatusBar statusBar,
			MirrorField mirror) {
		this.isEditor = isEditor;
		this.statusBar = statusBar;
		this.mirror = mirror;
		groups = new ArrayList<>();
		listeners = new ValueEventSource();

		model = new Model();
		table = new WTable(model);
		table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		enabled = true;

		// Make Enter do same as Tab
		table.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT)
				.put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0, false),
						"selectNextColumn");

		setupColumns();
		table.setPreferredScrollableViewportSize(
				new Dimension(200, VISIBLE_ROWS * table.getRowHeight()));

		add(new JLabel("File Register Groups:"), createConstraints(0, 0));

		add(new JScrollPane(table, ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS,
				ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER),
				createConstraints(0, 1));
		ButtonPanel panel = ButtonPanel.createVertical();
		add(panel, createConstraints(1, 1));
		addButton = panel.addButton("Add", null, new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				// An invalid value still in the editor makes stopEditing fail, so the add is
				// abandoned and the bad text stays on screen for correction.
				if (!stopEditing()) {
					return;
				}
				// File numbers start at 1, so this default passes the range check in fromString.
				groups.add(new FileGroup(1, 0, 0));
				model.fireTableDataChanged();
				setSelectedRow(groups.size() - 1);
				fireValueChanged();
				enableButtons();
			}
		});
		addButton.setMnemonic(KeyEvent.VK_A);
		addButton.setToolTipText("Add a register group");

		deleteButton = panel.addButton("Delete", null, new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				int row = table.getSelectedRow();
				if (row < 0) {
					return;
				}
				// The pending edit is discarded, not committed, so its text is never written to
				// whichever group moves into this row index after the removal.
				cancelEditing();
				groups.remove(row);
				model.fireTableDataChanged();
				fireValueChanged();
				enableButtons();
			}
		});
		deleteButton.setMnemonic(KeyEvent.VK_D);
		deleteButton.setToolTipText("Delete selected register group");
		table.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
			@Override
			public void valueChanged(ListSelectionEvent event) {
				enableButtons();
			}
		});
	}

	/** Fire an event to listeners. */
	private void fireValueChanged() {
		listeners.fireValueChanged(new ValueEvent(this));
	}

	/**
	 * Notification of updated values.
	 *
	 * @param groups the applied register groups
	 * @return true if the model has changed
	 */
	public boolean haveValuesChanged(FileGroup[] groups) {
		boolean changed = false;
		TableCellEditor e = table.getCellEditor();
		// Uncommitted text in the editor that differs from the cell value counts as a change, even
		// though it is not yet in the groups.
		if (e instanceof WCellEditor) {
			if (((WCellEditor) e).hasValueChanged()) {
				changed = true;
			}
		}
		if (model.haveValuesChanged(groups)) {
			changed = true;
		}
		// All rows are repainted so the unapplied highlighting is recomputed against the newly
		// saved groups.
		model.fireTableRowsUpdated(0, model.getRowCount() - 1);
		return changed;
	}

	/**
	 * Verify the input in the table.
	 */
	@Override
	public String verify(String s, int row, int col, boolean stillEditing) {
		// Text is only parsed when it is being committed; while it is still being edited it is
		// accepted as it stands. Returning null rejects the text, and the exception is shown in
		// the status bar.
		if (stillEditing) {
			statusBar.clear();
			return s;
		} else {
			try {
				model.fromString(s, row, col);
			} catch (ValueException ex) {
				statusBar.showException(ex);
				return null;
			}
			statusBar.clear();
			return s;
		}
	}

	/** Set up column definitions. */
	private void setupColumns() {
		WTableCellRenderer renderer = new WTableCellRenderer() {
			@Override
			public Component getTableCellRendererComponent(JTable table,
					Object value, boolean isSelected, boolean hasFocus, int row,
					int column) {
				Component c = super.getTableCellRendererComponent(table, value,
						isSelected, hasFocus, row, column);
				// The renderer is given a view column, but isUnapplied uses model column numbers,
				// which differ if the user reorders columns.
				int mcol = table.convertColumnIndexToModel(column);
				// Unapplied highlighting takes precedence over the selection colour.
				c.setBackground(model.isUnapplied(row, mcol)
						? Gui.COLOUR_BACKGROUND_UNAPPLIED
						: isSelected ? Gui.COLOUR_BACKGROUND_SELECTED
								: Gui.COLOUR_BACKGROUND_NORMAL);
				return c;
			}
		};
		renderer.setHorizontalAlignment(SwingConstants.RIGHT);

		for (int col = 0; col < COLUMNS; col++) {
			TableColumn column = table.getColumnModel().getColumn(col);
			column.setCellRenderer(renderer);
			// Each column gets its own editor, but all of them share the listeners, this verifier
			// and the mirror field.
			WCellEditor e = new WCellEditor(listeners);
			e.setVerifier(this);
			e.setMirror(mirror);
			column.setCellEditor(e);
			column.setPreferredWidth(Gui.getTextWidth(8));
		}
	}

	/**
	 * Stop a cell editor and accept the contents.
	 *
	 * @return true if ok or nothing to do
	 */
	public boolean stopEditing() {
		TableCellEditor e = table.getCellEditor();
		if (e != null) {
			return e.stopCellEditing();
		}
		return true;
	}

	/**
	 * Cancel a cell editor and restore previous contents.
	 */
	private void cancelEditing() {
		TableCellEditor e = table.getCellEditor();
		if (e != null) {
			e.cancelCellEditing();
		}
	}

	/**
	 * Get the groups.
	 *
	 * @return the current groups
	 */
	FileGroup[] getGroups() {
		// This returns a new array, so changes to the array do not alter the list, although the
		// FileGroup objects are shared.
		FileGroup[] a = new FileGroup[groups.size()];
		return groups.toArray(a);
	}

	/**
	 * Set the selected row and scroll to that row if necessary.
	 *
	 * @param row row to select
	 */
	private void setSelectedRow(int row) {
		table.getSelectionModel().setSelectionInterval(row, row);
		table.scrollRectToVisible(table.getCellRect(row, 0, true));
	}

	/**
	 * Set the groups.
	 *
	 * @param a the new groups
	 */
	void setGroups(FileGroup[] a) {
		// Must be called on the event dispatch thread.
		Event.checkIsEventDispatchThread();
		// Any pending edit is discarded so it cannot be committed into the replacement groups.
		// Listeners are not notified here; only Add, Delete and cell edits fire value events.
		cancelEditing();
		groups.clear();
		Collections.addAll(groups, a);
		model.fireTableDataChanged();
		// The first row is selected only when there is one.
		if (a.length != 0) {
			setSelectedRow(0);
		}
		enableButtons();
	}

	/**
	 * Checks all cell editor values for valid contents.
	 * If any are invalid, show the error in the status bar.
	 * @return true if no invalid values
	 */
	public boolean checkValues() {
		return stopEditing();
	}

	/**
	 *  Enables and disables components of the panel.
	 *  @param en true to enable components, false to disable them.
	 */
	@Override
	public void setEnabled(boolean en) {
		// This must be recorded first, because enableButtons and isCellEditable both read it.
		enabled = en;
		super.setEnabled(en);
		// Component.setEnabled() doesn't call setEnabled() of its children.
		enableButtons();
	}

	/**
	 * Enables and disables buttons depending on how enabling of components is set
	 * and the selection state.
	 */
	private void enableButtons() {
		addButton.setEnabled(enabled);
		// Delete needs a selected row. Single selection mode means at most one group is removed at
		// a time.
		deleteButton.setEnabled(enabled && table.getSelectedRow() >= 0);
	}

	/** The table model. */
	@SuppressWarnings("serial")
	class Model extends AbstractTableModel implements HasCellLabels {
		/** Saved apply values */
		private FileGroup[] savedGroups = null;

		/** Constructor. */
		Model() {
		}

		@Override
		public int getColumnCount() {
			return COLUMNS;
		}

		@Override
		public int getRowCount() {
			return groups.size();
		}

		@Override
		public String getValueAt(int row, int col) {
			// Guards against row indexes that are stale after rows were removed.
			if (row >= groups.size()) {
				return "";
			}
			FileGroup g = groups.get(row);
			int value;
			switch (col) {
			case COLUMN_FILE:
				value = g.fileNum;
				break;
			case COLUMN_ADDRESS:
				value = g.address;
				break;
			case COLUMN_NVALUES:
				value = g.nvalues;
				break;
			default:
				throw new AssertionError("Unreachable");
			}
			return "" + value;
		}

		@Override
		public void setValueAt(Object o, int row, int col) {
			try {
				fromString((String) o, row, col);
			} catch (ValueException ex) {
				// Cannot get here because the table verifier will reject
				// bad data
				throw new IllegalStateException(ex);
			}
		}

		/**
		 * Set the value at a particular cell from a string.
		 * @param s value to set
		 * @param row row
		 * @param col column
		 * @throws ValueException if the string is bad for the type
		 */
		void fromString(String s, int row, int col) throws ValueException {
			if (row >= groups.size()) {
				return; // No row
			}
			FileGroup g = groups.get(row);
			// File must be 1 to 65535, and Address and Count 0 to 65535. For example, "0" is
			// rejected in File but accepted in Address.
			int min = (col == COLUMN_FILE) ? 1 : 0;
			FileGroup newGroup = null;
			try {
				// Text such as "", "1.5" or "0x10" throws NumberFormatException. A leading sign is
				// accepted, so "-1" parses and then fails the range check.
				int value = Integer.parseInt(s);
				if (value < min || value > 65535) {
					throw new ValueException(
							"Must be in the range " + min + " to 65535");
				}
				switch (col) {
				case COLUMN_FILE:
					newGroup = new FileGroup(value, g.address, g.nvalues);
					break;
				case COLUMN_ADDRESS:
					newGroup = new FileGroup(g.fileNum, value, g.nvalues);
					break;
				case COLUMN_NVALUES:
					newGroup = new FileGroup(g.fileNum, g.address, value);
					break;
				}
			} catch (NumberFormatException ex) {
				throw new ValueException("Must be an integer");
			}
			// An event fires only when the group actually changes, so re-entering the same number
			// notifies no one. The old group is replaced, never modified in place.
			if (!newGroup.equals(g)) {
				groups.set(row, newGroup);
				fireValueChanged();
			}
		}

		@Override
		public String getColumnName(int col) {
			switch (col) {
			case COLUMN_FILE:
				return "File";
			case COLUMN_ADDRESS:
				return "Address";
			case COLUMN_NVALUES:
				return "Count";
			default:
				return "";
			}
		}

		@Override
		public String getCellLabel(int row, int col) {
			// The label is the zero-based row and the column name, for example "2 Address".
			return row + " " + getColumnName(col);
		}

		@Override
		public Class getColumnClass(int col) {
			return String.class;
		}

		@Override
		public boolean isCellEditable(int row, int col) {
			return enabled;
		}

		/**
		 * See if the values in a cell have been applied.
		 * @param row row of cell
		 * @param col column of cell
		 * @return true if the value is unapplied 
		 */
		private boolean isUnapplied(int row, int col) {
			// Highlighting applies only in editor mode, and only after saved values have been
			// supplied.
			if (!(isEditor && savedGroups != null)) {
				return false;
			}
			if (row >= groups.size()) {
				return false;
			}
			// A row beyond the saved groups is new, so every cell in it is unapplied. For example,
			// with 2 saved groups, row 2 is highlighted.
			if (row >= savedGroups.length) {
				return true;
			}
			FileGroup g = groups.get(row);
			FileGroup gg = savedGroups[row];
			switch (col) {
			case COLUMN_FILE:
				return g.fileNum != gg.fileNum;
			case COLUMN_ADDRESS:
				return g.address != gg.address;
			case COLUMN_NVALUES:
				return g.nvalues != gg.nvalues;
			default:
				return false;
			}
		}

		/**
		 * Notification of updated values.
		 *
		 * @param savedGroups the applied register groups
		 * @return true if the model has changed
		 */
		private boolean haveValuesChanged(FileGroup[] savedGroups) {
			// The saved groups are kept for highlighting whether or not anything differs.
			this.savedGroups = savedGroups;
			// Comparison is element by element, and a difference in length counts as a change.
			return !Arrays.equals(savedGroups, getGroups());
		}
	}

	/**
	 * Add a <code>ValueListener</code> to the panel.
	 *
	 * @param l the listener to be added
	 */
	public void addValueListener(ValueListener l) {
		listeners.addListener(l);
	}

	/**
	 * Remove a <code>ValueListener</code> from the panel.
	 *
	 * @param l the listener to be removed
	 */
	public void removeValueListener(ValueListener l) {
		listeners.removeListener(l);
	}
}
