/*
 * Shows a byte array as a hex grid of ten bytes per row, after a leading column of row offsets,
 * and can let the user edit cells or paste a hex string. The panel owns the data array, and the
 * inner Model reads it directly. Cell edits pass through verify, which parses them with
 * Model.fromString; that call writes the parsed byte straight into data. setData, reset, setSize,
 * setCompareData and highlightErrors all end in modelChanged, which cancels any edit in progress
 * before the table is refreshed. When compare data is set and highlighting is on, cells that
 * differ from it, or have no counterpart in it, are painted in the error colour.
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

import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.KeyStroke;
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
import uk.co.norrotec.util.ValueException;

public
class ByteTablePanel
extends JPanel
implements TableVerifier
{
    private final JTable table;
    private final Model model;
    private final StatusBar statusBar;
    /**
     * Byte columns per row, not counting the offset column.
     */
    private static final int COLUMNS = 10;
    private final boolean editable;
    /**
     * When true, cells may be blank (undefined values) and new space is filled with undefined
     * values; when false, blank input is rejected and new space is zero-filled.
     */
    private final boolean mayBeEmpty;
    private Numeric.Value[] data;
    /**
     * Null means there is nothing to compare against, so no cell counts as an error.
     */
    private Numeric.Value[] compareData;
    private final ValueEventSource listeners;
    /**
     * Whether mismatches against compareData are painted; false until highlightErrors is called.
     */
    private boolean highlight;


    public
    ByteTablePanel(String heading,
		   int size,
		   boolean editable_,
		   boolean mayBeEmpty,
		   StatusBar statusBar,
		   int rows)
    {
	Event.checkIsEventDispatchThread();

	editable = editable_;
	this.mayBeEmpty = mayBeEmpty;
	this.statusBar = statusBar;

	listeners = new ValueEventSource();

	// Serves both drag and clipboard. Export copies the whole data array as a single hex string,
	// and import is refused unless the panel is editable and a plain string flavour is offered.
	TransferHandler handler = new TransferHandler("DataString") {
		public boolean
		canImport(JComponent c, DataFlavor[] flavors)
		{
		    if (!editable)
			return false;
		    for (DataFlavor flavor : flavors) {
			if (flavor.equals(DataFlavor.stringFlavor))
			    return true;
		    }
		    return false;
		}



		public int
		getSourceActions(JComponent c)
		{
		    return TransferHandler.COPY;
		}



		protected Transferable
		createTransferable(JComponent c)
		{
		    return new StringSelection(Bytes.toHexString(Numeric.toByteArray(data)));
		}



		// A successful paste replaces the whole array, so the table length becomes the number of
		// parsed bytes rather than the previous size.
		public boolean
		importData(JComponent c, Transferable t)
		{
		    if (!editable)
			return false;
		    t.getTransferDataFlavors();
		    try {
			String s = (String)t.getTransferData(DataFlavor.stringFlavor);
			// ignore UnsupportedFlavorException and IOException
			try {
			    byte[] bytes = Bytes.fromHexString(s);
			    Numeric.Value[] values = Numeric.fromByteArray(bytes);
			    setData(values);
			    // Listeners are notified only after the parse succeeds; a ValueException leaves
			    // data untouched and shows the range message.
			    listeners.fireValueChanged(ByteTablePanel.this);
			} catch (ValueException e) {
			    statusBar.showError("Must be hex numbers in the range 00..ff");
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

	data = mayBeEmpty ?
	    Numeric.Type.int8.createUndefArray(size) :
	    Numeric.Type.int8.createZeroArray(size);
	compareData = null;

	model = new Model();
	table = new WTable();
	table.setRowSelectionAllowed(false);
	// Installed on the table too, so copy and paste also work while the table has focus.
	table.setTransferHandler(handler);

	// Enter key moves to the next column
	InputMap inputMap = table.getInputMap(
	    JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
	// Rebinds Enter in the ancestor-of-focused map, so Enter moves the selection to the next
	// column instead of the next row.
	inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0, false),
	    "selectNextColumn");

	table.setModel(model);
	// The vertical scrollbar is always shown and horizontal scrolling is never used, so the panel
	// width is the fixed column widths plus one scrollbar width.
	int width = setupColumns() + new JScrollBar().getPreferredSize().width;
	setLayout(new BorderLayout());
	if (heading != null)
	    add(new JLabel(heading + ":"), BorderLayout.NORTH);
	JScrollPane scrollPane = new JScrollPane(table,
	    ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS,
	    ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
	// The height shows exactly rows table rows; the extra 3 pixels are a small margin.
	scrollPane.setPreferredSize(
	    new Dimension(width, rows * table.getRowHeight() + 3));
	add(scrollPane, BorderLayout.CENTER);
    }



    /**
     * Called by the cell editors. When last is true, the candidate is accepted without parsing.
     * Otherwise it is parsed, and the byte is stored at once, returning the normalised text; for
     * example " A " at row 1, column 3 gives index 12, stores 10 and returns "0a". On failure the
     * error is shown and null is returned.
     */
    public String
    verify(String candidate, int row, int column, boolean last)
    {
	Event.checkIsEventDispatchThread();

	if (last) {
	    statusBar.clear();
	    return candidate;
	}

	try {
	    String value = model.fromString(candidate, row, column);
	    statusBar.clear();
	    return value;
	} catch (ValueException e) {
	    statusBar.showException(e);
	}

	return null;
    }



    /**
     * One renderer is shared by every column. The offset column is six characters wide, each byte
     * column is two characters wide and gets its own editor when editable, and the total width is
     * returned for sizing the scroll pane.
     */
    private int
    setupColumns()
    {
	int columns = model.getColumnCount();
	DefaultTableCellRenderer renderer = new DefaultTableCellRenderer() {
		public Component
		getTableCellRendererComponent(JTable table,
					      Object value,
					      boolean isSelected,
					      boolean hasFocus,
					      int row,
					      int column)
		{
		    Component c = super.getTableCellRendererComponent(
			table,
			value,
			isSelected,
			hasFocus,
			row,
			column);
		    // Priority is error highlight first, then inactive for the offset column and for cells
		    // past the end of data, then normal. With 25 bytes, row 2, column 6 maps to index 25
		    // and is painted inactive.
		    c.setBackground(
			    highlight && model.isError(row, column) ?
			    Gui.COLOUR_BACKGROUND_ERROR :
			    (column == 0 || row * 10 + column - 1 >= data.length ?
			     Gui.COLOUR_BACKGROUND_INACTIVE :
			     Gui.COLOUR_BACKGROUND_NORMAL));
		    ((JLabel)c).setHorizontalAlignment(
			(column == 0 ?
			 SwingConstants.RIGHT :
			 SwingConstants.CENTER));
		    return c;
		}
	    };
	int width = 0;
	for (int i = 0; i < columns; ++i) {
	    TableColumn aColumn = table.getColumnModel().getColumn(i);
	    aColumn.setCellRenderer(renderer);
	    if (i == 0) {
		int titleWidth = Gui.getTextWidth(6);
		aColumn.setMaxWidth(titleWidth);
		aColumn.setPreferredWidth(titleWidth);
		width += titleWidth;
	    } else if (i != 0) {
		// Every column after the offset column holds one byte; the offset column gets no editor
		// and stays read-only.
		int colWidth = Gui.getTextWidth(2);
		aColumn.setMaxWidth(colWidth);
		aColumn.setPreferredWidth(colWidth);
		width += colWidth;
		if (editable) {
		    WCellEditor editor = new WCellEditor(listeners);
		    editor.setVerifier(this);
		    aColumn.setCellEditor(editor);
		}
	    }
	}
	return width;
    }



    /**
     * Stops any cell editing in progress.
     * Returns false if the edit could not be completed.
     */
    public boolean
    stopEditing()
    {
	Event.checkIsEventDispatchThread();

	TableCellEditor editor = table.getCellEditor();
	if (editor != null) {
	    return editor.stopCellEditing();
	} else {
	    return true;
	}
    }



    private void
    modelChanged()
    {
	// Cancelling first drops a pending edit rather than letting it be applied to an array that is
	// being replaced or resized.
	TableCellEditor editor = table.getCellEditor();
	if (editor != null) {
	    editor.cancelCellEditing();
	}
	model.fireTableDataChanged();
    }




    public Numeric.Value[]
    getData()
    {
	// The array is cloned so callers cannot replace entries in place; the Value objects inside are
	// shared, not copied.
	return data.clone();
    }




    public void
    reset()
    {
	Event.checkIsEventDispatchThread();

	data = mayBeEmpty ?
	    Numeric.Type.int8.createUndefArray(data.length) :
	    Numeric.Type.int8.createZeroArray(data.length);

	modelChanged();
    }



    public void
    setData(Numeric.Value[] values)
    {
	Event.checkIsEventDispatchThread();

	data = values.clone();
	modelChanged();
    }



    public void
    setCompareData(Numeric.Value[] values)
    {
	Event.checkIsEventDispatchThread();

	compareData = values == null ? null : values.clone();
	modelChanged();
    }



    public void
    setSize(int newSize)
    {
	Event.checkIsEventDispatchThread();

	// Keeps the common prefix and pads or truncates. Going from 8 to 12 keeps bytes 0 to 7 and
	// adds four undefined or zero values; the same size does nothing and skips the refresh.
	if (newSize != data.length) {
	    Numeric.Value[] newData = mayBeEmpty ?
		Numeric.Type.int8.createUndefArray(newSize) :
		Numeric.Type.int8.createZeroArray(newSize);
	    for (int i = 0; i < newSize && i < data.length; ++i)
		newData[i] = data[i];
	    data = newData;
	    modelChanged();
	}
    }



    public void
    setToolTipText(String text)
    {
	table.setToolTipText(text);
    }



    public void
    setEnabled(boolean enabled)
    {
	table.setEnabled(enabled);
    }



    public void
    addValueListener(ValueListener listener)
    {
	listeners.addListener(listener);
    }



    public void
    removeValueListener(ValueListener listener)
    {
	listeners.removeListener(listener);
    }



    public void
    highlightErrors(boolean on)
    {
	highlight = on;
	// modelChanged is used here only to repaint with the new highlight setting, though it also
	// cancels any edit in progress.
	modelChanged(); // repaint
    }



    private class
    Model
    extends AbstractTableModel
    {
	public int
	getColumnCount()
	{
	    return COLUMNS + 1;
	}



	public int
	getRowCount()
	{
	    // Always at least one row, even when empty. For example 25 bytes give (24)/10+1 = 3 rows,
	    // and 10 bytes give 1 row.
	    return data.length == 0 ? 1 : (data.length - 1) / COLUMNS + 1;
	}



	public String
	getValueAt(int rowIndex, int columnIndex)
	{
	    if (columnIndex == 0) {
		// Row 0 gets a blank label and other rows get their first byte offset in decimal, so row 2
		// shows "20".
		return rowIndex == 0 ? "" : Integer.toString(rowIndex * 10);
	    }

	    int index = rowIndex * 10 + columnIndex - 1;
	    if (index >= data.length) {
		return "";
	    }

	    if (!data[index].isDefined()) {
		return "";
	    }

	    // Masking to the low 8 bits keeps the output to two hex digits even for a value read back
	    // as negative; -1 prints as ff.
	    return String.format("%02x", Long.valueOf(data[index].getLongValue() & 0xff));
	}



	public void
	setValueAt(Object aValue, int rowIndex, int columnIndex)
	{
	    try {
		fromString((String)aValue, rowIndex, columnIndex);
	    } catch (ValueException e) {
		// setValueAt cannot throw a checked exception, so a parse failure here is rethrown
		// unchecked.
		throw new IllegalStateException(e);
	    }
	}



	/**
	 * Parses and also stores into data as a side effect, returning the normalised cell text. The
	 * offset column returns the candidate unchanged.
	 */
	String
	fromString(String candidate, int rowIndex, int columnIndex)
	throws ValueException
	{
	    if (columnIndex == 0) {
		return candidate; // pretend success!
	    }

	    int index = rowIndex * 10 + columnIndex - 1;
	    try {
		String s = candidate.trim();
		// Blank input is accepted only when mayBeEmpty, and then stores the undefined int8 value.
		if (s.equals("")) {
		    if (!mayBeEmpty) {
			throw new ValueException("Value missing");
		    }
		    data[index] = Numeric.Type.int8.undef;
		    return "";
		}
		// Parsed as base 16, so "1ff" gives 511 and is rejected, while "-1" parses and fails the
		// range check. Text that cannot be parsed at all ends in the same range message.
		int i = Integer.parseInt(s.trim(), 16);
		if (i < 0 || i > 255) {
		    throw new NumberFormatException();
		}
		data[index] = Numeric.Type.int8.createValue(i);
		return String.format("%02x", Integer.valueOf(i));
	    } catch (NumberFormatException e) {
		throw new ValueException("Value must be hex number in range 00..ff");
	    }
	}



	public String
	getColumnName(int columnIndex)
	{
	    return columnIndex == 0 ? "" : Integer.toString(columnIndex - 1);
	}



	public Class
	getColumnClass(int columnIndex)
	{
	    return String.class;
	}



	public boolean
	isCellEditable(int rowIndex, int columnIndex)
	{
	    if (columnIndex == 0) {
		return false;
	    }
	    // Cells past the end of data in the last row are not editable.
	    return editable && rowIndex * 10 + columnIndex - 1 < data.length;
	}



	/**
	 * A cell is an error when only one of the two arrays reaches its index, or when both reach it
	 * and the values do not match. With data of 12 bytes and compareData of 10, indices 10 and 11
	 * are errors and 12 is not.
	 */
	private boolean
	isError(int rowIndex, int columnIndex)
	{
	    if (compareData == null) {
		return false;
	    }
	    if (columnIndex == 0) {
		return false;
	    }
	    int index = rowIndex * 10 + columnIndex - 1;
	    if (index >= data.length && index >= compareData.length) {
		return false;
	    }
	    if (index >= data.length || index >= compareData.length) {
		return true;
	    }
	    if (!data[index].matches(compareData[index])) {
		return true;
	    }
	    return false;
	}
    }
}
