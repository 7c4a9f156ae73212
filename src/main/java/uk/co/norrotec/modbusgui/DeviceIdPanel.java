package uk.co.norrotec.modbusgui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.KeyEvent;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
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
import uk.co.norrotec.gui.Gui;
import uk.co.norrotec.gui.HasCellLabels;
import uk.co.norrotec.gui.MirrorField;
import uk.co.norrotec.gui.StatusBar;
import uk.co.norrotec.gui.TableVerifier;
import uk.co.norrotec.gui.WCellEditor;
import uk.co.norrotec.gui.WTable;
import uk.co.norrotec.gui.WTableCellRenderer;
import uk.co.norrotec.modbus.DeviceId;
import uk.co.norrotec.util.ValueException;

/** Display and accept input of device ID fields. */
@SuppressWarnings("serial")
public class DeviceIdPanel extends JPanel implements TableVerifier {
	private final JTable table;
	private final Model model;
	private final StatusBar statusBar;
	private final MirrorField mirror;
	private final JLabel label;

	private static final int
			COLUMN_ID = 0,
			COLUMN_NAME = 1,
			COLUMN_VALUE = 2,
			COLUMNS = 3;
	private final boolean isEditor;
	private final boolean editable;
	private DeviceId deviceId;
	private final ValueEventSource listeners;
	private boolean isChanging;
	private int selectedId;
	private boolean enabled;

	/**
	 * Display and accept input of device ID fields.
	 * 
	 * @param labelString String for the label, or null for no label
	 * @param deviceId The device ID data to display / edit.
	 * @param editable Allow the device ID fields to be edited
	 * @param isEditor Tell whether values are highlighted if unapplied.
	 * If this panel is displayed in a viewer it will be false,
	 * in an editor it will be true.
	 * @param statusBar Used to show error messages when a device ID field is invalid
	 * @param mirror Used to mirror a string currently typed into a cell in a mirror field
	 * @param numRows The number of table rows to be visible on the screen
	 */
	public DeviceIdPanel(String labelString, DeviceId deviceId,
			boolean isEditor, boolean editable, StatusBar statusBar,
			MirrorField mirror, int numRows) {
		super();
		this.deviceId = deviceId;
		this.isEditor = isEditor;
		this.editable = editable;
		this.statusBar = statusBar;
		this.mirror = mirror;
		listeners = new ValueEventSource();
		model = new Model();
		table = new WTable(model);
		table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		isChanging = false;
		enabled = true;
		selectedId = -1;

		// map ENTER to "select next column"
		InputMap inputMap = table
				.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0, false),
				"selectNextColumn");

		int totalWidth = setupColumns();
		table.setPreferredScrollableViewportSize(
				new Dimension(totalWidth, numRows * table.getRowHeight()));

		setLayout(new BorderLayout());
		if (labelString != null) {
			label = new JLabel(labelString + ":");
			add(label, BorderLayout.NORTH);
			label.setLabelFor(table);
		} else
			label = null;
		add(new JScrollPane(table,
				ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
				ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER),
				BorderLayout.CENTER);
		// Track the device ID of the selected row and tell listeners when it
		// changes.
		table.getSelectionModel().addListSelectionListener(
				new ListSelectionListener() {
					@Override
					public void valueChanged(ListSelectionEvent e) {
						// Intermediate events during a drag are ignored; only the final selection
						// counts.
						if (e.getValueIsAdjusting())
							return;
						int row = table.getSelectedRow();
						ArrayList<Integer> ids = DeviceIdPanel.this.deviceId.getIds();
						// Rows map to ids through the order of getIds(). Listeners fire only when
						// the selected id actually differs, so reselecting the same id is silent.
						int id = row < 0 ? -1 : ids.get(row);
						if (id != selectedId) {
							selectedId = id;
							listeners.fireValueChanged(new ValueEvent(this));
						}
					}
				});
	}

	/**
	 * Find out if any values have been changed by the user, whether saved or
	 * unsaved.
	 * 
	 * @param savedIds
	 *            Currently saved values.
	 * @return true if any values have been changed
	 */
	public boolean haveValuesChanged(DeviceId savedIds) {
		// The model call stores savedIds for isUnapplied, so the repaint below highlights against
		// these saved values. It must stay after that call.
		boolean result = false;
		TableCellEditor cellEditor = table.getCellEditor();
		if (cellEditor instanceof WCellEditor
				&& ((WCellEditor) cellEditor).hasValueChanged())
			result = true;
		// model records any values updated
		if (model.haveValuesChanged(savedIds))
			result = true;
		// repaint to highlight modified and unmodified values
		model.fireTableRowsUpdated(0, model.getRowCount() - 1);
		return result;
	}

	/**
	 * Implementation of TableVerifier.
	 */
	@Override
	public String verify(String newValue, int row, int column, boolean stillEditing) {
		if (stillEditing)
			statusBar.clear();
		else {
			try {
				// verify the value by trying to set it in the model
				model.fromString(newValue, row, column);
				statusBar.clear();
				// Unlike a canonicalising verifier, the typed text is kept exactly as entered.
				return newValue;
			} catch (ValueException e) {
				statusBar.showException(e);
				return null;
			}
		}
		return newValue;
	}

	private int setupColumns() {
		TableColumn col = table.getColumnModel().getColumn(COLUMN_ID);
		WTableCellRenderer leftRenderer = new WTableCellRenderer();
		leftRenderer.setHorizontalAlignment(SwingConstants.CENTER);
		col.setCellRenderer(leftRenderer);
		int colWidth = model.getColumnWidth(COLUMN_ID);
		// The ID column is capped at its width; the other columns only get a preferred width.
		col.setMaxWidth(colWidth);
		int totalWidth = colWidth;

		WTableCellRenderer ltRenderer = new WTableCellRenderer() {
			@Override
			public Component getTableCellRendererComponent(JTable table,
					Object value, boolean isSelected, boolean hasFocus,
					int row, int column) {
				Component component = super.getTableCellRendererComponent(
						table, value, isSelected, hasFocus, row, column);
				int modelColumn = table.convertColumnIndexToModel(column);
				component.setBackground(model.isUnapplied(row, modelColumn) ? 
						Gui.COLOUR_BACKGROUND_UNAPPLIED
						: isSelected ? Gui.COLOUR_BACKGROUND_SELECTED
								: Gui.COLOUR_BACKGROUND_NORMAL);
				return component;
			}
		};
		ltRenderer.setHorizontalAlignment(SwingConstants.LEFT);

		// Only the name and value columns get editors, and only when editable. isCellEditable also
		// requires the panel to be enabled.
		for (int i = 1; i < COLUMNS; i += 1) {
			colWidth = model.getColumnWidth(i);
			totalWidth += colWidth;
			col = table.getColumnModel().getColumn(i);
			col.setPreferredWidth(colWidth);
			col.setCellRenderer(ltRenderer);
			if (editable) {
				WCellEditor cellEditor = new WCellEditor(listeners);
				cellEditor.setVerifier(this);
				cellEditor.setMirror(mirror);
				col.setCellEditor(cellEditor);
			}
		}
		return totalWidth;
	}

	/**
	 * Stop any editing in progress, accepting edits if valid. If the user is
	 * editing a value and has made it invalid, editing will not be stopped and
	 * false will be returned.
	 */
	public boolean stopEditing() {
		TableCellEditor editor = table.getCellEditor();
		if (editor != null)
			return editor.stopCellEditing();
		return true;
	}

	/**
	 * Cease editing any value being edited without accepting current value.
	 */
	private void cancelEditing() {
		TableCellEditor editor = table.getCellEditor();
		if (editor != null)
			editor.cancelCellEditing();
	}

	DeviceId getDeviceId() {
		return deviceId;
	}

	void setDeviceId(DeviceId deviceId) {
		Event.checkIsEventDispatchThread();

		// Any pending edit is cancelled first, so it cannot be applied to a row of the new device
		// ID.
		cancelEditing();
		this.deviceId = deviceId;
		// Resetting to -1 stops setSelectedId(0) from being skipped as unchanged. It selects id 0
		// if present, otherwise clears the selection.
		selectedId = -1;
		model.fireTableDataChanged();
		setSelectedId(0);
	}

	void addId(int id) {
		assert id >= 0;

		// A new id starts with an empty value and shows as unapplied until the saved set contains
		// it.
		deviceId.put(id, "");
		model.fireTableDataChanged();
	}

	void removeId(int id) {
		assert id >= 0;

		deviceId.put(id, null);
		model.fireTableDataChanged();
	}

	public int getSelectedId() {
		return selectedId;
	}

	public void setSelectedId(int id) {
		// Selecting the id already selected does nothing.
		if (id == selectedId)
			return;
		int row = deviceId.getIds().indexOf(id);
		if (row < 0) {
			selectedId = -1;
			row = table.getSelectedRow();
			table.getSelectionModel().removeSelectionInterval(row, row);
		} else {
			selectedId = id;
			table.getSelectionModel().setSelectionInterval(row, row);
			table.scrollRectToVisible(table.getCellRect(row, 0, true));
		}
	}

	/**
	 * Stop any editing in progress. Returns false if the value being edited
	 * is invalid.
	 */
	public boolean checkValues() {
		return stopEditing();
	}

	@Override
	public void setEnabled(boolean enabled) {
		// The flag is kept for isCellEditable, which is what blocks editing in the table.
		this.enabled = enabled;
		super.setEnabled(enabled);
		if (label != null)
			label.setEnabled(enabled);
	}

	public static String idToString(int id) {
		if (id < 0)
			return "";
		// Lower-case hex, at least two digits. For example, 5 gives "05", 255 gives "ff", 256
		// gives "100". A negative id (nothing selected) gives "".
		return String.format("%02x", id);
	}

	class Model extends AbstractTableModel implements HasCellLabels {
		private DeviceId savedId = null;

		@Override
		public int getColumnCount() {
			return COLUMNS;
		}

		@Override
		public int getRowCount() {
			return deviceId.getIds().size();
		}

		@Override
		public String getValueAt(int row, int column) {
			int id = deviceId.getIds().get(row);
			switch (column) {
			case COLUMN_ID:
				return idToString(id);
			case COLUMN_NAME:
				return deviceId.getName(id);
			case COLUMN_VALUE:
				return deviceId.get(id);
			}
			throw new AssertionError("Unreachable");
		}

		@Override
		public void setValueAt(Object value, int row, int column) {
			try {
				fromString((String) value, row, column);
			} catch (ValueException e) {
				// setValueAt cannot throw checked exceptions. The same value has normally already
				// passed verify(), so a failure here is unexpected and is rethrown unchecked.
				throw new IllegalStateException(e);
			}
		}

		void fromString(String value, int row, int column)
				throws ValueException {
			ArrayList<Integer> ids = deviceId.getIds();
			// A row past the end is ignored, for example when the table is briefly behind a
			// removal.
			if (row >= ids.size())
				return;
			int id = ids.get(row);
			switch (column) {
			case COLUMN_NAME:
				// Listeners fire only when the name really changes.
				if (!value.equals(deviceId.getName(id))) {
					deviceId.setName(id, value);
					listeners.fireValueChanged(new ValueEvent(this));
				}
				break;
			case COLUMN_VALUE:
				if (value.equals(deviceId.get(id)))
					return;
				try {
					// The limit is 255 UTF-8 bytes, not characters. For example, 128 two-byte
					// characters make 256 bytes and are rejected.
					if (value.getBytes("UTF-8").length > 255)
						throw new ValueException(
								"Value too long: must be < 256 characters");
				} catch (UnsupportedEncodingException e) {
					// Every Java platform supports UTF-8, so this cannot happen.
					throw new AssertionError("Unreachable");
				}
				deviceId.put(id, value);
				listeners.fireValueChanged(new ValueEvent(this));
				break;
			}
		}

		@Override
		public String getColumnName(int column) {
			switch (column) {
			case COLUMN_ID:
				return "ID";
			case COLUMN_NAME:
				return "Name";
			case COLUMN_VALUE:
				return "Value";
			}
			return "";
		}

		/**
		 * Get the label for a cell in this table. This is a string which
		 * uniquely identifies a cell and can be displayed to help the user find
		 * the cell on the screen.
		 * 
		 * @param row
		 *            Row number (numbered from 0).
		 * @param column
		 *            Column number (numbered from 0).
		 * @return Label for the specified cell.
		 */
		@Override
		public String getCellLabel(int row, int column) {
			ArrayList<Integer> ids = deviceId.getIds();
			if (row >= ids.size())
				return "";
			int id = ids.get(row);
			return idToString(id) + ' ' + getColumnName(column);
		}

		@Override
		public Class getColumnClass(int column) {
			return String.class;
		}

		@Override
		public boolean isCellEditable(int row, int column) {
			return enabled && editable && column != COLUMN_ID;
		}

		private int getColumnWidth(int column) {
			// The ID column is 4 characters wide; the name and value columns are 20.
			return Gui.getTextWidth(column == COLUMN_ID ? 4 : 20);
		}

		private boolean isUnapplied(int row, int column) {
			// A viewer never highlights. An editor highlights nothing until haveValuesChanged has
			// supplied the saved ids.
			if (!isEditor || savedId == null)
				return false;
			ArrayList<Integer> ids = deviceId.getIds();
			if (row >= ids.size())
				return false;
			int id = ids.get(row);
			String saved = savedId.get(id);
			// The id is absent from the saved set, so the whole row counts as unapplied.
			if (saved == null)
				return true;		// newly added device ID
			switch (column) {
				case COLUMN_NAME:
					return !deviceId.getName(id).equals(savedId.getName(id));
				case COLUMN_VALUE:
					return !deviceId.get(id).equals(saved);
			}
			return false;
		}

		private boolean haveValuesChanged(DeviceId savedId) {
			this.savedId = savedId;
			return !savedId.equals(DeviceIdPanel.this.deviceId);
		}
	}

	/** Add a listener for changes to device ID fields in this panel's table. */
	public void addValueListener(ValueListener listener) {
		listeners.addListener(listener);
	}

	/**
	 * Remove a listener for changes to device ID fields in this panel's table.
	 */
	public void removeValueListener(ValueListener listener) {
		listeners.removeListener(listener);
	}
}
