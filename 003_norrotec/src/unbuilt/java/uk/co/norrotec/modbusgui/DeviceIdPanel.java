/*
 * Shows a DeviceId as a three-column table (hex ID, name, value) and lets the user edit names and
 * values in place when the panel is editable. Edits go from the cell editor through verify into
 * Model.fromString, which writes to the live DeviceId and fires a ValueEvent. Row order comes from
 * deviceId.getIds(), so the row index and the id are mapped through that list every time.
 * Selection state is kept in selectedId. Programmatic selection changes set selectedId before
 * touching the table, so only user clicks notify listeners.
 */
package uk.co.norrotec.modbusgui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.KeyEvent;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import javax.swing.JComponent;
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
import uk.co.norrotec.gui.StatusBar;
import uk.co.norrotec.gui.TableVerifier;
import uk.co.norrotec.gui.WCellEditor;
import uk.co.norrotec.gui.WTable;
import uk.co.norrotec.gui.WTableCellRenderer;
import uk.co.norrotec.modbus.DeviceId;
import uk.co.norrotec.util.ValueException;

/**
 * The same ValueEventSource carries both selection-change and content-change events, and is also
 * handed to every cell editor.
 */
public class DeviceIdPanel extends JPanel implements TableVerifier {
    private final JTable table;
    private final Model model;
    private final StatusBar statusBar;
    private static final int COLUMNS = 3;
    private final boolean editable;
    private DeviceId deviceId;
    private final ValueEventSource listeners;
    @SuppressWarnings("unused")
    private boolean isChanging;
    /**
     * Holds -1 when no row is selected, otherwise the id of the selected row, not the row index.
     */
    private int selectedId;
    /**
     * Read by Model.isCellEditable, so disabling the panel also blocks new edits.
     */
    private boolean enabled;

    public DeviceIdPanel(DeviceId deviceId, boolean editable,
            StatusBar statusBar, int rows)
    {
        this.deviceId = deviceId;
        this.editable = editable;
        this.statusBar = statusBar;
        listeners = new ValueEventSource();
        model = new Model();
        table = new WTable();
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        enabled = true;

        selectedId = -1;
        // Rebinds Enter so it moves to the next column instead of the next row, letting the user
        // step from Name to Value.
        table.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(
                KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0, false),
                "selectNextColumn");
        table.setRowSelectionAllowed(false);
        table.setModel(model);
        setupColumns();
        // The viewport height fits exactly the requested number of rows. For example, 5 rows at a
        // 16-pixel row height gives 80 pixels.
        table.setPreferredScrollableViewportSize(new Dimension(350, rows
                * table.getRowHeight()));
        setLayout(new BorderLayout());
        add(new JScrollPane(table, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
                ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER),
                BorderLayout.CENTER);
        
        table.getSelectionModel().addListSelectionListener(new ListSelectionListener() {

            @Override
            public void valueChanged(ListSelectionEvent event) {
                // Skips intermediate events during a drag so listeners see only the final
                // selection.
                if (event.getValueIsAdjusting())
                    return;
          
                int row = table.getSelectedRow();
                ArrayList<Integer> ids = DeviceIdPanel.this.deviceId.getIds();
                int id = (row < 0 ? -1 : ids.get(row).intValue());
                // When setSelectedId has already stored the new id, this comparison matches and no
                // event is fired. Only user-driven changes reach listeners.
                if (id != selectedId) {
                    selectedId = id;
                    listeners.fireValueChanged(new ValueEvent(this));
                }
            }
            
        });
    }

    @Override
    public String verify(String s, int row, int column, boolean toBackground) {
        if (toBackground) {
            statusBar.clear();
            return s;
        }
        try {
            model.fromString(s, row, column);
            statusBar.clear();
            return s;
        } catch (ValueException vx) {
            statusBar.showException(vx);
            return null;
        }

    }

    private void setupColumns() {
        for (int i = 0; i < COLUMNS; ++i) {
            TableColumn c = table.getColumnModel().getColumn(i);
            WTableCellRenderer renderer = new WTableCellRenderer();
            c.setCellRenderer(renderer);
            // Column 0 is the read-only ID column, centred and narrowed to Gui.getTextWidth(4).
            // Columns 1 and 2 get editors only when the panel is editable.
            if (i == 0) {
                renderer.setHorizontalAlignment(SwingConstants.CENTER);
                c.setMaxWidth(Gui.getTextWidth(4));
            } else {
                if (editable) {
                    WCellEditor cellEditor = new WCellEditor(listeners);
                    cellEditor.setVerifier(this);
                    c.setCellEditor(cellEditor);
                }
            }
        }
    }

    /**
     * Returns false when the active editor refuses to stop, for example after verify rejects its
     * text. Returns true when nothing is being edited.
     */
    public boolean stopEditing() {
        TableCellEditor tce = table.getCellEditor();
        if (tce != null)
            return tce.stopCellEditing();
        return true;
    }

    /**
     * Discards any in-progress edit so its text is not committed into a DeviceId that is about to
     * be replaced.
     */
    private void cancelEditing() {
        TableCellEditor tce = table.getCellEditor();
        if (tce != null)
            tce.cancelCellEditing();
    }

    /**
     * Returns the live object the table edits, not a copy.
     */
    DeviceId getDeviceId() {
        return deviceId;
    }

    void setDeviceId(DeviceId deviceId) {
        Event.checkIsEventDispatchThread();
        cancelEditing();
        this.deviceId = deviceId;
        // Resetting to -1 first stops setSelectedId(0) from returning early when id 0 was already
        // selected in the old DeviceId.
        selectedId = -1;
        model.fireTableDataChanged();
        setSelectedId(0);
    }

    void addId(int id) {
        assert id >= 0;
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

    /**
     * selectedId is stored before the selection model changes, so the selection listener finds no
     * difference and fires nothing. An id that is not in the list clears the selection.
     */
    public void setSelectedId(int id) {
        if (id == selectedId)
            return;
        int row = deviceId.getIds().indexOf(id);
        if (row < 0) {
            selectedId = -1;
            int index = table.getSelectedRow();
            table.getSelectionModel().removeSelectionInterval(index, index);
        } else {
            selectedId = id;
            table.getSelectionModel().setSelectionInterval(row, row);
            table.scrollRectToVisible(table.getCellRect(row, 0, true));
        }
    }

    public boolean checkValues() {
        return stopEditing();
    }

    @Override
    public void setEnabled(boolean b) {
        enabled = b;
        super.setEnabled(b);        
    }

    /**
     * Negative ids give an empty string. Other ids are lower-case hex padded to two digits, for
     * example 10 gives "0a" and 255 gives "ff".
     */
    public static String idToString(int id) {
        if (id < 0)
            return "";
        return String.format("%02x", id);
    }

    class Model extends AbstractTableModel {

        @Override
        public int getColumnCount() {
            return COLUMNS;
        }

        @Override
        public int getRowCount() {
            return deviceId.getIds().size();
        }

        @Override
        public String getValueAt(int rowIndex, int columnIndex) {
            // The row index is turned into an id through the same getIds() order that getRowCount
            // counts.
            int id = deviceId.getIds().get(rowIndex);
            switch (columnIndex) {
            case 0:
                return idToString(id);
            case 1:
                return deviceId.getName(id);
            case 2:
                return deviceId.get(id);
            default:
                throw new AssertionError("Unreachable");
            }

        }

        /**
         * Wraps the checked ValueException in an unchecked one, because this overridden table
         * method cannot declare it.
         */
        public void setValueAt(Object value, int rowIndex, int columnIndex) {
            try {
                fromString((String) value, rowIndex, columnIndex);
            } catch (ValueException vx) {
                throw new IllegalStateException(vx);
            }
        }

        void fromString(String text, int rowIndex, int columnIndex)
                throws ValueException
        {
            ArrayList<Integer> ids = deviceId.getIds();
            // Rows beyond the current list are ignored, so an edit for a row that no longer exists
            // does nothing. Column 0 matches no case and is also ignored.
            if (rowIndex >= ids.size())
                return;
            int id = ids.get(rowIndex).intValue();
            switch (columnIndex) {
            case 2:
                // Unchanged text returns before any event, so committing a cell without changing
                // it notifies no one.
                if (text.equals(deviceId.get(id)))
                    return;
                try {
                    // The limit is measured in UTF-8 bytes. A 200-character string of two-byte
                    // characters encodes to 400 bytes and is rejected.
                    if (text.getBytes("UTF-8").length > 255)
                        throw new ValueException(
                                "Value too long: must be < 256 characters");    
                } catch (UnsupportedEncodingException uex) {
                    // UTF-8 support is required of every Java platform, so this branch cannot run.
                    throw new AssertionError("Unreachable");
                }
                deviceId.put(id, text);
                listeners.fireValueChanged(new ValueEvent(this));
                break;
            case 1:
                if (text.equals(deviceId.getName(id)))
                    return;
                deviceId.setName(id, text);
                listeners.fireValueChanged(new ValueEvent(this));
                break;
            }
        }

        /**
         * Gets the column name, override.
         * 
         * @param column
         *            the column
         * 
         * @return the column name
         */
        public String getColumnName(int column) {
            switch (column) {
            case 2:
                return "Value";
            case 0:
                return "ID";
            case 1:
                return "Name";
            default:
                return "";
            }
        }

        public Class<?> getColumnClass(int column) {
            return String.class;
        }

        public boolean isCellEditable(int rowIndex, int columnIndex) {
            // ID cells are never editable, and the rest are editable only while the panel is both
            // enabled and constructed as editable.
            return enabled && editable && columnIndex != 0;
        }
    }
    
    public void addValueListener(ValueListener listener) {
        listeners.addListener(listener);
    }

    public void removeValueListener(ValueListener listener) {
        listeners.removeListener(listener);
    }
}
