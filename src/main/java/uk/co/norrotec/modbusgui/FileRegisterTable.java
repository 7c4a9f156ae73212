/*
 * Presents the registers of the currently selected file as an editable Swing table inside a tree
 * card, with a file selector, read, write and delete buttons, a mirror field and a status bar. The
 * inner table model reads and writes each cell directly on the Register objects held by
 * FileRegisters, and its list listener turns register list events into table row events. Selection
 * is shared through the selectedFile and selectedRegister variables: a change in table selection
 * sets selectedRegister, and a change to either variable re-syncs the highlighted row and the
 * button states. Edits pass through verify before setValueAt stores them, and backend state
 * changes decide which buttons and whether the Type column are enabled.
 */
package uk.co.norrotec.modbusgui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.ArrayList;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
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
import uk.co.norrotec.gui.Gui;
import uk.co.norrotec.gui.HasCellLabels;
import uk.co.norrotec.gui.MirrorField;
import uk.co.norrotec.gui.StatusBar;
import uk.co.norrotec.gui.TableVerifier;
import uk.co.norrotec.gui.TreeCard;
import uk.co.norrotec.gui.WCellEditor;
import uk.co.norrotec.gui.WSelector;
import uk.co.norrotec.gui.WTable;
import uk.co.norrotec.gui.WTableCellRenderer;
import uk.co.norrotec.gui.WTableColumnModel;
import uk.co.norrotec.util.Numeric;
import uk.co.norrotec.util.ValueException;
import uk.co.norrotec.util.Variable;

/**
 * Serves both as the verifier for its own cell editor and as a tree card. The constructor builds
 * every component, so later calls only read or toggle state.
 */
public class FileRegisterTable implements TableVerifier, TreeCard {
    /**
     * Column ids double as model column indexes. buildColumns adds columns in id order, so
     * columns.get(id) is the column with that id. COL_WRITE, the last, exists only when the
     * product has slave mode.
     */
    private static final int COL_ADDRESS = 0;
    private static final int COL_NAME = 1;
    private static final int COL_VALUE = 2;
    private static final int COL_UNIT = 3;
    private static final int COL_TYPE = 4;
    private static final int COL_RADIX = 5;
    private static final int COL_OFFSET = 6;
    private static final int COL_SCALE = 7;
    private static final int COL_MIN = 8;
    private static final int COL_MAX = 9;
    private static final int COL_WRITE = 10;
    
    private final Frontend frontend;
    private final JPanel outerPanel;
    private final StatusBar statusBar;
    private final MirrorField mirror;
    private final WSelector<Integer> fileSelector;
    private Action readAction;
    private Action writeAction;
    private final JButton deleteButton;
    private final JButton deleteFileButton;
    private final JButton deleteAllButton;
    /**
     * True while a delete confirmation is showing in the status bar. enableButtons then disables
     * read, write and every delete button until the confirm or cancel action clears it.
     */
    private boolean deleting;
    private final JTable table;
    private final ArrayList<Column> columns;
    /**
     * Kept separately so a backend state listener can flip its editable flag. The Type column can
     * be edited only while the backend is stopped.
     */
    private Column typeColumn;   // editability follows backend state
    private final WTableColumnModel columnModel;
    private final FileRegisters fileRegisters;
    private final FileRegisterTableModel model;
    private final Variable<Integer> selectedFile;
    private final Variable<Register> selectedRegister;
    private final JScrollPane scrollPane;
    /**
     * Holds per-column visibility variables keyed by each Column's tag. The column model and the
     * column menu both use them, so the two stay in step.
     */
    private final BooleanSettings columnVisibleSettings;
    private final ValueEventSource statusListeners;
    
    /**
     * types, typeLabels and typeTooltips are parallel arrays: index i of each describes the same
     * type. getValueAt and setValueAt convert between type and label by that index, so all three
     * must keep the same order and length.
     */
    private Numeric.Type[] types = {
        Numeric.Type.int8,
        Numeric.Type.uint8,
        Numeric.Type.int16,
        Numeric.Type.uint16,
        Numeric.Type.int32,
        Numeric.Type.uint32,
        Numeric.Type.int64,
        Numeric.Type.uint64,
        Numeric.Type.float32,
        Numeric.Type.float64
    };
    
    private String[] typeLabels = {
        "Int 8",
        "Uint 8",
        "Int 16",
        "Uint 16",
        "Int 32",
        "Uint 32",
        "Int 64",
        "Uint 64",
        "Float 32",
        "Float 64"
    };
    
    private String[] typeTooltips = {
        "Signed integer 8-bit",
        "Unsigned integer 8-bit",
        "Signed integer 16-bit",
        "Unsigned integer 16-bit",
        "Signed integer 32-bit",
        "Unsigned integer 32-bit",
        "Signed integer 64-bit",
        "Unsigned integer 64-bit",
        "Floating-point 32-bit",
        "Floating-point 64-bit"
    };
    
    /**
     * Builds the card in a fixed order. The mirror and settings come before the columns that use
     * them, the model before the columns whose renderers call it, the columns before the column
     * model and table, and the actions and buttons before the listeners that call enableButtons.
     */
    public FileRegisterTable(final Frontend frontend,
                    final Backend backend,
                    final Settings settings,
                    final FileRegisters fileRegisters) {
        Event.checkIsEventDispatchThread();
        this.frontend = frontend;
        this.fileRegisters = fileRegisters;
        this.columnVisibleSettings = settings.getFileColumnVisible();
        this.statusListeners = new ValueEventSource();
        selectedFile = fileRegisters.getSelectedFile();
        selectedRegister = fileRegisters.getSelectedRegister();
        deleting = false;
        
        statusBar = new StatusBar("comtab", frontend.getHelpViewer());
        // Status changes in the status bar are forwarded to this card's own status listeners, so a
        // parent can query hasError again.
        statusBar.addStatusListener(new ValueListener() {
            @Override public void valueChanged(ValueEvent ev) {
                fireStatusChanged();
            }
        });
        
        mirror = new MirrorField();
        
        outerPanel = new JPanel();
        outerPanel.setLayout(new BorderLayout());
        JLabel heading = Gui.createDialogHeading("File Register Table");
        outerPanel.add(heading, BorderLayout.NORTH);
        
        JPanel contentPanel = new JPanel();
        outerPanel.add(contentPanel, BorderLayout.CENTER);
        contentPanel.setLayout(new BoxLayout(contentPanel, BoxLayout.Y_AXIS));
        
        ButtonPanel buttonPanel = new ButtonPanel();
        
        // The model is created before columns exists. Its getColumnCount reads columns, which
        // works only because no table asks for it until the WTable is built below.
        model = new FileRegisterTableModel(fileRegisters);
        columns = buildColumns();
        columnModel = buildColumnModel();
        
        fileSelector = new WSelector<Integer>("File",
                        fileRegisters.getSelectedFile());
        fileSelector.setToolTipText("Select file number");
        fileSelector.setWidthChars(10);
        // Starts disabled; enableButtons enables it once the selected-file variable reports a
        // nonzero size.
        fileSelector.setEnabled(false);
        JPanel fileSelectorPanel = new JPanel();
        fileSelectorPanel.setLayout(
                        new BoxLayout(fileSelectorPanel, BoxLayout.X_AXIS));
        fileSelectorPanel.add(fileSelector.getLabel());
        fileSelectorPanel.add(Box.createHorizontalStrut(5));
        fileSelectorPanel.add(fileSelector.getComponent());
        contentPanel.add(fileSelectorPanel);
        // Capping the maximum at the preferred size stops the vertical BoxLayout from stretching
        // the selector row into the spare height.
        fileSelectorPanel.setMaximumSize(fileSelectorPanel.getPreferredSize());
        contentPanel.add(Box.createVerticalStrut(10));
        
        table = new WTable(model, columnModel);
        // The viewport is 300 pixels wide and twenty rows tall, for example 320 pixels high when
        // the row height is 16.
        table.setPreferredScrollableViewportSize(
                        new Dimension(300, 20 * table.getRowHeight()));
        scrollPane = new JScrollPane(table);
        contentPanel.add(scrollPane);
        
        JPanel bottomPanel = new JPanel();
        contentPanel.add(bottomPanel, BorderLayout.SOUTH);
        bottomPanel.setLayout(new BoxLayout(bottomPanel, BoxLayout.Y_AXIS));
        bottomPanel.add(buttonPanel);
        bottomPanel.add(mirror.getComponent());
        bottomPanel.add(statusBar);
        
        readAction = new AbstractAction("Read") {
            @Override public void actionPerformed(ActionEvent ev) {
                // Any open cell edit is committed first so the register holds the edited value. If
                // verify rejects it, stopCellEditing returns false and nothing is read.
                if (!stopEditing())
                    return;
                Register[] registers = getSelectedRegisters();
                if (registers.length != 0) {
                    // The status bar is passed so the backend can report the outcome of the
                    // request in this card.
                    backend.readFileRecord(registers, statusBar);
                }
            }
        };
        readAction.putValue(Action.SHORT_DESCRIPTION, "Read selected registers");
        readAction.setEnabled(false);
        
        writeAction = new AbstractAction("Write") {
            @Override public void actionPerformed(ActionEvent ev) {
                // As with Read, a pending edit must be accepted before the selected registers are
                // written, otherwise the write is abandoned.
                if (!stopEditing())
                    return;
                Register[] registers = getSelectedRegisters();
                if (registers.length != 0) {
                    backend.writeFileRecord(registers, statusBar);
                }
            }
        };
        writeAction.putValue(Action.SHORT_DESCRIPTION, "Write selected registers");
        writeAction.setEnabled(false);
        
        // The confirm actions offered inside the status bar warning. Each one performs its
        // deletion, clears the deleting flag and re-evaluates the buttons.
        Action deleteAction = new AbstractAction("Delete") {
            @Override public void actionPerformed(ActionEvent ev) {
                statusBar.clear();
                deleteSelectedRegisters(statusBar);
                deleting = false;
                enableButtons();
            }
        };
        deleteAction.putValue(Action.MNEMONIC_KEY, KeyEvent.VK_D);
        
        Action deleteFileAction = new AbstractAction("Delete File") {
            @Override public void actionPerformed(ActionEvent ev) {
                statusBar.clear();
                fileRegisters.deleteFile();
                deleting = false;
                enableButtons();
            }
        };
        deleteFileAction.putValue(Action.MNEMONIC_KEY, KeyEvent.VK_D);
        
        AbstractAction deleteAllAction = new AbstractAction("Delete All Files") {
            @Override public void actionPerformed(ActionEvent ev) {
                statusBar.clear();
                fileRegisters.deleteAllFiles();
                deleting = false;
                enableButtons();
            }
        };
        
        // Ends the confirmation without deleting anything and re-enables the buttons that the
        // pending state had disabled.
        Action cancelAction = new AbstractAction("Cancel") {
            @Override public void actionPerformed(ActionEvent ev) {
                deleting = false;
                statusBar.clear();
                enableButtons();
            }
        };
        cancelAction.putValue(Action.MNEMONIC_KEY, KeyEvent.VK_C);
        
        JButton readButton = new JButton(readAction);
        readButton.setFocusable(false);
        buttonPanel.add(readButton);
        
        JButton writeButton = new JButton(writeAction);
        writeButton.setFocusable(false);
        buttonPanel.add(writeButton);
        
        // Pressing Delete does not delete. It sets deleting, shows a warning offering deleteAction
        // or cancelAction, and disables the other buttons until one of them runs. Nothing happens
        // when no register is selected.
        deleteButton = buttonPanel.addButton("Delete", null, new ActionListener() {
            @Override public void actionPerformed(ActionEvent arg0) {
                if (selectedRegister.getValue() != null) {
                    deleting = true;
                    statusBar.clear();
                    statusBar.showWarning("Delete selected registers?",
                                deleteAction, cancelAction);
                    enableButtons();
                }
            }
        });
        deleteButton.setMnemonic('D');
        deleteButton.setToolTipText("Delete selected registers");
        Gui.setEnabled(deleteButton, false);
        
        deleteFileButton = buttonPanel.addButton("Delete File", null, new ActionListener() {
            @Override public void actionPerformed(ActionEvent arg0) {

                // The confirmation is offered only when the size reported by the selected-register
                // variable is nonzero, the same test enableButtons uses to enable this button.
                if (fileRegisters.getSelectedRegister().getSize() != 0) {
                    deleting = true;
                    statusBar.clear();
                    statusBar.showWarning("Delete file?",
                                deleteFileAction, cancelAction);
                    enableButtons();
                }
            }
        });
        deleteFileButton.setToolTipText("Delete file");
        Gui.setEnabled(deleteFileButton, false);

        deleteAllButton = buttonPanel.addButton("Delete Files", null, new ActionListener() {
            @Override public void actionPerformed(ActionEvent arg0) {
                if (fileRegisters.getSelectedRegister().getSize() != 0) {
                    deleting = true;
                    statusBar.clear();
                    statusBar.showWarning("Delete ALL files?",
                                deleteAllAction, cancelAction);
                    enableButtons();
                }
            }
        });
        deleteAllButton.setToolTipText("Delete all files");
        Gui.setEnabled(deleteAllButton, false);
        
        buttonPanel.addButton(getHelpAction());
        
        // Fixing the bottom panel at its preferred size, after all buttons are added, leaves all
        // extra height to the table's scroll pane.
        bottomPanel.setMaximumSize(bottomPanel.getPreferredSize());
        bottomPanel.setMinimumSize(bottomPanel.getPreferredSize());
        
        table.getSelectionModel().addListSelectionListener(
                        new ListSelectionListener() {
                @Override public void valueChanged(ListSelectionEvent ev) {
                    // Events sent while a selection is still adjusting, such as during a drag, are
                    // ignored; only the final selection is acted on.
                    if (ev.getValueIsAdjusting()) {
                        return;
                    } else {
                        int row = table.getSelectedRow();
                        // An empty table selection does not clear selectedRegister. setSelectedRow
                        // instead selects the row of the register still held there again, or
                        // leaves the table unselected if that register is null.
                        if (row < 0) {
                            setSelectedRow();
                        } else {
                            Register register = row < 0 ? null : fileRegisters.getRegisterAt(row);
                            // Setting the variable fires its listener, which calls setSelectedRow.
                            // That method finds the row already selected and stops, so the two do
                            // not loop.
                            selectedRegister.setValue(register);
                        }
                    }
                }
        });
        
        selectedFile.addValueListener(new ValueListener() {
            @Override public void valueChanged(ValueEvent ev) {
                // A different file means a different register list, so every row is reloaded
                // before the selection is restored.
                model.fireTableDataChanged();
                setSelectedRow();
                enableButtons();
            }
        });
        
        selectedRegister.addValueListener(new ValueListener() {
            @Override public void valueChanged(ValueEvent ev) {
                setSelectedRow();
                enableButtons();
            }
        });
                        
        frontend.addBackendStateListener(new BackendState.Listener() {
            @Override public void stateChanged(BackendState state) {
                enableButtons();
            }
        });
        
        // Kept separate from the listener above. The new flag takes effect on the next
        // isCellEditable call, because the model reads it on each call.
        frontend.addBackendStateListener(new BackendState.Listener() {
            @Override public void stateChanged(BackendState state) {
                typeColumn.editable = state.isStopped;
            }
        });
        
    } // FileRegisterTable()

    /**
     * Makes the table selection match selectedRegister. For example, if the register is at index 4
     * and row 2 is selected, row 4 is selected and scrolled into view. A null register gives index
     * -1, and any negative index clears the selection. Nothing changes when the rows already
     * match, which stops selection events from echoing back through the listener.
     */
    private void setSelectedRow() {
        Register selected = selectedRegister.getValue();
        int index = selected == null ? -1 : fileRegisters.getIndex(selected);
        if (index != table.getSelectedRow()) {
            if (index < 0) {
                table.getSelectionModel().clearSelection();
            } else {
                table.getSelectionModel().setSelectionInterval(index, index);
                table.scrollRectToVisible(
                            table.getCellRect(index, 0, true));
            }
        }
    }
    
    /**
     * Returns only the scrolled table, while getPanel returns the full card with heading,
     * selector, buttons and status bar.
     */
    public JComponent getComponent() {
        return scrollPane;
    }
    
    /**
     * Describes one table column: its fixed id, settings tag, header, menu mnemonic and value
     * class, plus the mutable editable and visible flags and the Swing TableColumn built from
     * them.
     */
    private class Column {
        final int id;
        final String tag;
        final String name;
        final int mnemonic;
        final Class clas;
        /**
         * Read by isCellEditable for every column except Radix, Offset and Scale, which are
         * decided per row.
         */
        boolean editable;
        boolean visible;
        TableColumn tableColumn;
        
        Column(int id, String tag, String name, int mnemonic, int textWidth,
                        int alignment, TableCellEditor editor, Class clas,
                        boolean editable, boolean visible) {
            this.id = id;
            this.tag = tag;
            this.name = name;
            this.mnemonic = mnemonic;
            this.clas = clas;
            this.editable = editable;
            this.visible = visible;
            // The id is given to TableColumn as its model index, so the column shows the model
            // column with the same id.
            tableColumn = new TableColumn(id);
            tableColumn.setHeaderValue(name);
            tableColumn.setPreferredWidth(Gui.getTextWidth(textWidth));
            // String columns get a renderer that colours the background, with the error colour
            // taking priority over the selection colour. The Boolean Write column keeps the
            // table's default renderer.
            if (clas == String.class) {
                WTableCellRenderer renderer = new WTableCellRenderer() {

                    @Override
                    public Component getTableCellRendererComponent(JTable table, Object value,
                                    boolean isSelected, boolean hasFocus, int row, int column) {
                        Component comp = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
                        // isError works on model columns, so the view index is converted first.
                        // The view index can differ from the model index when the column model
                        // hides or moves columns.
                        int modelColumn = table.convertColumnIndexToModel(column);
                        comp.setBackground(model.isError(row, modelColumn) ?
                                        Gui.COLOUR_BACKGROUND_ERROR :
                                        isSelected ? Gui.COLOUR_BACKGROUND_SELECTED :
                                                     Gui.COLOUR_BACKGROUND_NORMAL);
                        return comp;
                    }
                };
                tableColumn.setCellRenderer(renderer);
            }
            // Only right-aligned and centred columns are adjusted. setAlignment casts the column's
            // renderer to JLabel, and every column reaching here is a String column with the
            // renderer set above.
            if (alignment != SwingConstants.LEFT)
                setAlignment(tableColumn, alignment);
            if (editor != null)
                tableColumn.setCellEditor(editor);
            // Registers the default visibility under the tag. buildColumnModel and buildColumnMenu
            // later fetch the same variable by that tag.
            columnVisibleSettings.addVariable(tag, visible);
        } // Column()
    } // class Column
    
    private ArrayList<Column> buildColumns() {
        ArrayList<Column> list = new ArrayList<Column>();
        // One shared text editor serves all free-text columns. Linking it to this class's verify
        // means every commit through it is checked, and it is also tied to the mirror field.
        WCellEditor editor = new WCellEditor(null);
        editor.setVerifier(this);
        editor.setMirror(mirror);
        list.add(new Column(COL_ADDRESS, "address", "Address",
                        KeyEvent.VK_A, 10, SwingConstants.RIGHT,
                        null, String.class, false, true));
        list.add(new Column(COL_NAME, "name", "Name", KeyEvent.VK_N, 20,
                        SwingConstants.LEFT, editor, String.class, true, true));
        list.add(new Column(COL_VALUE, "value", "Value", KeyEvent.VK_V, 17,
                        SwingConstants.RIGHT, editor, String.class, true, true));
        list.add(new Column(COL_UNIT, "unit", "Unit", KeyEvent.VK_U, 10,
                        SwingConstants.LEFT, editor, String.class, true, false));
        // The combo box offers typeLabels, so the edited value is a label string that setValueAt
        // maps back to a Numeric.Type.
        JComboBox box = new JComboBox(typeLabels);
        Gui.setToolTipText(box, typeTooltips);
        typeColumn = new Column(COL_TYPE, "type", "Type", KeyEvent.VK_T, 10,
                        SwingConstants.CENTER, new DefaultCellEditor(box),
                        String.class, true, true);
        list.add(typeColumn);
        list.add(new Column(COL_RADIX, "radix", "Radix", KeyEvent.VK_R, 6,
                        SwingConstants.CENTER,
                        new DefaultCellEditor(
                                        (JComboBox)(new RadixSelector(true).
                                                        getComponent())),
                        String.class, true, true));
        list.add(new Column(COL_OFFSET, "offset", "Offset", KeyEvent.VK_O, 17,
                        SwingConstants.RIGHT, editor, String.class,
                        true, false));
        list.add(new Column(COL_SCALE, "scale", "Scale", KeyEvent.VK_S, 17,
                        SwingConstants.RIGHT, editor, String.class,
                        true, false));
        list.add(new Column(COL_MIN, "min", "Minimum", KeyEvent.VK_M, 17,
                        SwingConstants.RIGHT, editor, String.class,
                        true, false));
        list.add(new Column(COL_MAX, "max", "Maximum", KeyEvent.VK_M, 17,
                        SwingConstants.RIGHT, editor, String.class,
                        true, false));
        // The Write column is added only for products with slave mode. Because it is last, leaving
        // it out shifts no other id.
        if (frontend.getProduct().hasSlaveMode()) {
            list.add(new Column(COL_WRITE, "writable", "Write",
                            KeyEvent.VK_W, 5, SwingConstants.LEFT,
                            null, Boolean.class, true, true));
        }
        return list;
    } // buildColumns()
    
    private WTableColumnModel buildColumnModel() {
        WTableColumnModel columnModel = new WTableColumnModel();
        // Each column is added, shown or hidden from its setting, and then given a listener that
        // keeps it in step. Toggling a setting from the column menu therefore hides or shows the
        // column straight away.
        for (final Column c : columns) {
            columnModel.addColumn(c.tableColumn);
            columnModel.setColumnVisible(c.tableColumn, c.visible);
            final Variable var = columnVisibleSettings.getVariable(c.tag);
            var.addValueListener(new ValueListener() {
                @Override public void valueChanged(ValueEvent ev) {
                    columnModel.setColumnVisible(c.tableColumn,
                                (Boolean)(var.getValue()));
                }
            });
        }
        return columnModel;
    } // buildColumnModel()
    
    /**
     * Checks and normalises an edited cell before it is stored. It returns the text to store, or
     * null to reject the edit and keep the editor open with an error in the status bar. While
     * stillEditing is true, the text is accepted unchanged.
     */
    @Override public String verify(String value, int row, int column,
                    boolean stillEditing) {
        if (stillEditing) {
            statusBar.clear("R1");
            return value;
        }
        try {
            // For Value, Minimum and Maximum the register parses the text itself, so a
            // ValueException from it rejects the edit. The text returned is the register's own
            // formatting after that parse.
            Register register = fileRegisters.getRegisterAt(row);
            switch (column) {
            case COL_VALUE:
                // The returned string is getValueString read right after this parse; setValueAt
                // later parses that returned text again.
                register.fromString(value);
                statusBar.clear("R2");
                return register.getValueString();
            case COL_OFFSET:
                // fall through
            case COL_SCALE:
                try {
                    // Offset and Scale are normalised through double: " 2.50 " becomes "2.5" and
                    // "1e3" becomes "1000.0". Text that is not a number keeps the editor open with
                    // an error.
                    double d = Double.parseDouble(value.trim());
                    value = Double.toString(d);
                } catch (NumberFormatException e) {
                    statusBar.showError("Number required");
                    return null;
                }
                statusBar.clear("R3");
                break;
            case COL_MIN:
                register.minFromString(value);
                statusBar.clear("R2");
                return register.getMinString();
            case COL_MAX:
                register.maxFromString(value);
                statusBar.clear("R2");
                return register.getMaxString();
            }
        } catch (ValueException ex) {
            statusBar.showException(ex);
            return null;
        }
        // Columns without a case here, such as Name and Unit, are accepted exactly as typed.
        return value;
    } // verify()
    
    /**
     * Commits any open cell edit, returning false when the editor refuses to stop, as happens when
     * verify returns null. Returns true when nothing is being edited. The Read and Write actions
     * abandon their work on false.
     */
    public boolean stopEditing() {
        TableCellEditor editor = table.getCellEditor();
        if (editor != null)
            return editor.stopCellEditing();
        else 
            return true;
    }
    
    /**
     * Discards any open edit without storing it.
     */
    public void cancelEditing() {
        TableCellEditor editor = table.getCellEditor();
        if (editor != null)
            editor.cancelCellEditing();
    }
    
    private void setAlignment(TableColumn column, int alignment) {
        JLabel label = (JLabel)column.getCellRenderer();
        label.setHorizontalAlignment(alignment);
    }
    
    /**
     * Table model whose rows are the registers of the selected file and whose columns are the
     * columns list. Every get and set goes straight to the Register at that row, so no cell data
     * is held here.
     */
    private class FileRegisterTableModel extends AbstractTableModel
                    implements HasCellLabels {
        final FileRegisters fileRegisters;
        
        
        public FileRegisterTableModel(FileRegisters fileRegisters) {
            this.fileRegisters = fileRegisters;
            // Forwards register list events as table row events so the table redraws only the
            // affected rows.
            fileRegisters.addListListener(new ListDataListener() {
                @Override public void intervalAdded(ListDataEvent ev) {
                    fireTableRowsInserted(ev.getIndex0(), ev.getIndex1());
                }
                
                @Override public void intervalRemoved(ListDataEvent ev) {
                    fireTableRowsDeleted(ev.getIndex0(), ev.getIndex1());
                }
                
                @Override public void contentsChanged(ListDataEvent ev) {
                    int index0 = ev.getIndex0();
                    int index1 = ev.getIndex1();
                    // Events with both indexes negative are ignored. An event with index0 below
                    // zero and index1 of 0 reloads the whole table. Any other pair refreshes that
                    // row range; for example, 2 to 5 refreshes rows 2 through 5.
                    if (index0 >= 0 || index1 >= 0) {
                        if (index0 < 0 && index1 == 0)
                            fireTableDataChanged();
                        else
                            fireTableRowsUpdated(index0, index1);
                    }
                }
            });
        } // FileRegisterTableModel()
        
        @Override public int getColumnCount() {
            return columns.size();
        }
        
        private Column getColumn(int columnIndex) {
            return columns.get(columnIndex);
        }
        
        @Override public String getColumnName(int columnIndex) {
            return getColumn(columnIndex).name;
        }
        
        @Override public Class getColumnClass(int columnIndex) {
            return getColumn(columnIndex).clas;
        }
        
        @Override public int getRowCount() {
            Event.checkIsEventDispatchThread();
            // The row count comes from the size reported by the selected-register variable, which
            // the Delete File buttons and enableButtons also test.
            return fileRegisters.getSelectedRegister().getSize();
        }
        
        /**
         * Labels each cell with the register address and the column header, for example "12 Value"
         * for the Value cell of the register at address 12. The label is empty for a row with no
         * register.
         */
        @Override public String getCellLabel(int row, int col) {
            Register reg = fileRegisters.getRegisterAt(row);
            if (reg == null)
                return "";
            return reg.getAddress() + " " + getColumn(col).name;
        }
        
        @Override public Object getValueAt(int rowIndex, int columnIndex) {
            Event.checkIsEventDispatchThread();
            Column column = getColumn(columnIndex);
            Register register = fileRegisters.getRegisterAt(rowIndex);
            assert register != null : "row " + rowIndex;
            switch (column.id) {
            case COL_ADDRESS:
                return Integer.toString(register.getAddress());
            case COL_NAME:
                return register.getName();
            case COL_VALUE:
                return register.getValueString();
            case COL_UNIT:
                return register.getUnit();
            // Finds the type's position in types and returns the label at that position; for
            // example, uint16 at index 3 gives "Uint 16". A type not in the array shows as empty
            // text.
            case COL_TYPE:
                Numeric.Type type = register.getType();
                for (int i = 0; i < types.length; i++) {
                    if (types[i].equals(type))
                        return typeLabels[i];
                }
                return "";
            case COL_RADIX:
                return RadixSelector.convertRadix(register.getRadix());
            case COL_OFFSET:
                return Double.toString(register.getOffset());
            case COL_SCALE:
                return Double.toString(register.getScale());
            case COL_MIN:
                return register.getMinString();
            case COL_MAX:
                return register.getMaxString();
            case COL_WRITE:
                return Boolean.valueOf(register.isWritable());
            }
            // Reached only for an id with no case above, and buildColumns creates no such column.
            return "";
        } // getValueAt()
        
        /**
         * Stores an accepted edit into the register. Any exception from parsing or setting is
         * shown in the status bar instead of being thrown, and a successful store clears the
         * status bar.
         */
        @Override public void setValueAt(Object value, int rowIndex,
                        int columnIndex) {
            Event.checkIsEventDispatchThread();
            Column column = getColumn(columnIndex);
            Register register = fileRegisters.getRegisterAt(rowIndex);
            assert register != null : "row " + rowIndex;
            try {
                switch (column.id) {
                case COL_NAME:
                    register.setName((String)value);
                    break;
                case COL_VALUE:
                    register.fromString((String)value);
                    break;
                case COL_UNIT:
                    register.setUnit((String)value);
                    break;
                case COL_TYPE:
                    String str = (String)value;
                    // A label not found in typeLabels leaves the register's type unchanged.
                    for (int i = 0; i < typeLabels.length; i++) {
                        if (typeLabels[i].equals(str)) {
                            register.setType(types[i]);
                            break;
                        }
                    }
                    break;
                case COL_RADIX:
                    register.setRadix(RadixSelector.convertRadix(
                                    (String)value));
                    break;
                case COL_OFFSET:
                    // Text that verify has normalised through Double.toString parses back to the
                    // same double here.
                    register.setOffset(
                                    Double.parseDouble(((String)value).trim()));
                    break;
                case COL_SCALE:
                    register.setScale(
                                    Double.parseDouble(((String)value).trim()));
                    break;
                case COL_MIN:
                    register.minFromString((String)value);
                    break;
                case COL_MAX:
                    register.maxFromString((String)value);
                    break;
                case COL_WRITE:
                    register.setWritable(((Boolean)value).booleanValue());
                }
                statusBar.clear("R4");
            } catch (Exception ex) {
                statusBar.showException(ex);
            }
        } // setValueAt()
        
        /**
         * Radix is editable only for unsigned types, and Offset and Scale only for registers shown
         * in radix 10. For example, a uint16 in radix 16 allows a Radix change but not Offset or
         * Scale. Other columns use their Column's editable flag, which for Type follows the
         * backend state.
         */
        @Override public boolean isCellEditable(int row, int col) {
            if (col == COL_RADIX) {
                Register reg = fileRegisters.getRegisterAt(row);
                assert reg != null : "row " + row;
                return !reg.getType().isSigned();
            } else if (col == COL_OFFSET || col == COL_SCALE) {
                Register reg = fileRegisters.getRegisterAt(row);
                return reg.getRadix() == 10;
            } else {
                return getColumn(col).editable;
            }
        }
        
        /**
         * Only the Value cell can be in error, when the register reports its value out of range.
         * The String renderer then paints that cell with the error background.
         */
        boolean isError(int row, int col) {
            switch (col) {
                case COL_VALUE:
                    Register reg = fileRegisters.getRegisterAt(row);
                    return !reg.isValueInRange();
            }
            return false;
        }
    } // class FileRegisterTableModel
    
    /**
     * Builds a menu with one check box per column, bound both ways to the column's visibility
     * setting. Ticking a box sets the setting, which the column model listener turns into showing
     * or hiding the column. A setting changed elsewhere updates the tick.
     */
    public JMenu buildColumnMenu(String name, int mnemonic) {
        JMenu colMenu = new JMenu(name);
        colMenu.setMnemonic(mnemonic);
        for (Column col : columns) {
            final Column c = col;
            final JCheckBoxMenuItem mi = new JCheckBoxMenuItem(c.name);
            mi.setMnemonic(c.mnemonic);
            final Variable var = columnVisibleSettings.getVariable(c.tag);
            // The unboxing needs the setting to hold a Boolean already, as added by the Column
            // constructor.
            mi.setSelected((Boolean)var.getValue()); 
            mi.addActionListener(new ActionListener() {
                @Override public void actionPerformed(ActionEvent ev) {
                    var.setValue(mi.isSelected());
                }
            });
            var.addValueListener(new ValueListener() {
                @Override public void valueChanged(ValueEvent ev) {
                    mi.setSelected((Boolean)var.getValue());
                }
            });
            colMenu.add(mi);
        }
        return colMenu;
    }
    
    /**
     * Maps the selected table rows, in the ascending order JTable returns them, to their
     * registers. Returns an empty array when no row is selected.
     */
    public Register[] getSelectedRegisters() {
        Event.checkIsEventDispatchThread();
        int[] selected = table.getSelectedRows();
        Register[] registers = new Register[selected.length];
        for (int i = 0; i < selected.length; i++) {
            registers[i] = fileRegisters.getRegisterAt(selected[i]);
        }
        return registers;
    }
    
    /**
     * Deletes the selected registers and reports them, grouping consecutive addresses. For
     * example, addresses 3, 4, 5, 9 give "Registers 3..5, 9 deleted", and 3, 4 give "Registers 3,
     * 4 deleted". If the text before " deleted" is longer than 30 characters, it becomes "Selected
     * registers".
     */
    public void deleteSelectedRegisters(StatusBar statusBar) {
        Event.checkIsEventDispatchThread();
        // The registers are collected before any deletion, so removing rows inside the loop does
        // not change which registers are deleted.
        Register[] registers = getSelectedRegisters();
        StringBuilder b = new StringBuilder("Register");
        if (registers.length > 1)
            b.append("s");
        // Starting at -2 makes nextAddress + 1 equal -1, so a first address of 0 or more opens a
        // new group.
        int nextAddress = -2;
        int group = 0;
        for (int i = 0; i < registers.length; i++) {
            int address = registers[i].getAddress();
            // group counts the addresses in the current consecutive run. When the run breaks, a
            // run of two is written as "a, b" and a longer run as "a..b", using nextAddress as the
            // run's last address.
            if (address == nextAddress + 1) {
                group++;
            } else {
                if (group >= 2) {
                    b.append(group == 2 ? ", " : "..").append(nextAddress);
                }
                b.append(group == 0 ? " " : ", ").append(address);
                group = 1;
            }
            nextAddress = address;
            fileRegisters.deleteRegister(registers[i]);
        }
        // Called once after the loop, not once per deleted register.
        fileRegisters.registersChanged();
        // The last run is closed here, since the loop only closes a run when the next address
        // breaks it.
        if (group >= 2) {
            b.append(group == 2 ? ", " : "..").append(nextAddress);
        }
        if (b.length() > 30)
            b = new StringBuilder("Selected registers");
        statusBar.showInfo(b + " deleted");
        enableButtons();
    } // deleteSelectedRegisters()
    
    /**
     * Re-evaluates every button from current state. Read and Write need frontend.isRunning(),
     * isMaster(), a selected register and no pending confirmation. Delete needs isStopped() and a
     * selection. The two file buttons need isStopped() and a nonzero size. The file selector needs
     * a nonzero selected-file size.
     */
    private void enableButtons() {
        boolean selected = fileRegisters.getSelectedRegister().getValue() != null;
        boolean isEmpty = fileRegisters.getSelectedRegister().getSize() == 0;
        readAction.setEnabled(frontend.isRunning() &&
                        frontend.isMaster() &&
                        selected && !deleting);
        writeAction.setEnabled(frontend.isRunning() &&
                        frontend.isMaster() &&
                        selected && !deleting);
        Gui.setEnabled(deleteButton, frontend.isStopped() &&
                                    selected && !deleting);
        Gui.setEnabled(deleteFileButton, frontend.isStopped() &&
                                    !isEmpty && !deleting);
        Gui.setEnabled(deleteAllButton, frontend.isStopped() &&
                                    !isEmpty && !deleting);
        fileSelector.setEnabled(fileRegisters.getSelectedFile().getSize() != 0);
    }

    // TreeCard commands
    
    @Override public JComponent getPanel() {
        return outerPanel;
    }
    
    @Override public String getTag() {
        return "fileregister.table";
    }
    
    @Override public String getName() {
        return "File Register Table";
    }
    
    @Override public JButton getDefaultButton() {
        return null;
    }
    
    @Override public Action getHelpAction() {
        return frontend.getHelpAction("file_register_table");
    }
    
    @Override public String getToolTipText() {
        return null;
    }
    
    /**
     * Called when the card is shown, so the row selection and buttons match the current variables
     * and backend state.
     */
    @Override public void selected() {
        setSelectedRow();
        enableButtons();
    }
    
    /**
     * Nothing to restore, since setValueAt writes edits into the registers at once;
     * hasUnappliedChanges likewise returns false.
     */
    @Override public void reset() {
    }
    
    @Override public boolean hasUnappliedChanges() {
        return false;
    }
    
    /**
     * Reports an error while the status bar shows one, for example after a rejected edit.
     */
    @Override public boolean hasError() {
        return statusBar.hasError();
    }
    
    /**
     * Notifies this card's status listeners, with the card as the event source.
     */
    private void fireStatusChanged() {
        statusListeners.fireValueChanged(this);
    }
    
    @Override public void addStatusListener(ValueListener listener) {
        statusListeners.addListener(listener);
    }
    
    @Override public void removeStatusListener(ValueListener listener) {
        statusListeners.removeListener(listener);
    }

}
