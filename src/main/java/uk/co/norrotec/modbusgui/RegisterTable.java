/*
 * Shows a list of registers as an editable Swing table inside a card panel, with a button bar, a
 * mirror field and a status bar below it. The inner table model reads and writes each cell
 * straight from the matching Register, and the cell editor sends every committed edit through
 * verify first. Row selection and the shared selected-register variable follow each other through
 * two listeners. The Read, Write and Poll Once actions hand the selected registers or the status
 * bar to the backend. Deletes need a second click confirmed in the status bar, and enableButtons
 * recomputes every button's state from the frontend state and the deleting flag. Column visibility
 * is kept in settings and stays in step with the column model and the column menu.
 */
package uk.co.norrotec.modbusgui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.AbstractAction;
import javax.swing.Action;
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
import uk.co.norrotec.gui.WTable;
import uk.co.norrotec.gui.WTableCellRenderer;
import uk.co.norrotec.gui.WTableColumnModel;
import uk.co.norrotec.util.Numeric;
import uk.co.norrotec.util.ValueException;
import uk.co.norrotec.util.Variable;

/**
 * Acts as the verifier for the shared text cell editor through verify, and as a card of a
 * tree-based container through the TreeCard methods at the end.
 */
public class RegisterTable
implements TableVerifier, TreeCard
{
	/**
	 * Each id is both the model column index and the position in the columns list, because
	 * getColumn(id) returns columns.get(id), so buildColumns must add the columns in this order.
	 */
	private final static int COL_ADDRESS = 0;
	private final static int COL_NAME = 1;
	private final static int COL_VALUE = 2;
	private final static int COL_UNIT = 3;
	private final static int COL_TYPE = 4;
	private final static int COL_RADIX = 5;
	private final static int COL_OFFSET = 6;
	private final static int COL_SCALE = 7;
	private final static int COL_MIN = 8;
	private final static int COL_MAX = 9;
	private final static int COL_WRITE = 10;

	private final Frontend frontend;
	private final JPanel outerPanel;
	private final StatusBar statusBar;
	private final MirrorField mirror;
	private Action readAction;
	private Action writeAction;
	private Action pollOnceAction;
	private final JButton deleteButton;
	private final JButton deleteAllButton;
	/**
	 * True while a delete confirmation is showing in the status bar; enableButtons then disables
	 * all five actions and buttons until Delete, Delete All or Cancel clears it.
	 */
	private boolean deleting;
	private final JTable table;
	private final ArrayList<Column> columns;
	/**
	 * Kept so that a backend state listener can turn editing of the type column on and off.
	 */
	private Column typeColumn;
	private final WTableColumnModel columnModel;
	private final Registers registers;
	private final RegisterTableModel model;
	/**
	 * Shared through Registers, so a selection made elsewhere moves the table selection and the
	 * other way round.
	 */
	private final Variable<Register> selectedRegister;
	private final JScrollPane scrollPane;
	private final BooleanSettings columnVisibleSettings;
	/**
	 * Told whenever the status bar's status changes, with this card as the source.
	 */
	private final ValueEventSource statusListeners;

	/**
	 * Parallel to typeLabels: index i here matches label i there, and getValueAt and setValueAt
	 * convert by that index, e.g. uint16 at index 4 shows as "Uint 16". Both arrays must keep the
	 * same length and order.
	 */
	private Numeric.Type[] types = {
		Numeric.Type.int1,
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
		"Discrete",
		"Int 8",
		"Uint 8",
		"Int 16",
		"Uint 16",
		"Int 32",
		"Uint 32",
		"Int 64",
		"Uint 64",
		"Float 32",
		"Float 64",
	};

	/**
	 * Parallel to typeLabels, giving the tooltip for each entry of the type combo box.
	 */
	private String[] typeTooltips = {
		"Coil/Discrete-Input (1-bit)",
		"Signed integer 8-bit",
		"Unsigned integer 8-bit",
		"Signed integer 16-bit",
		"Unsigned integer 16-bit",
		"Signed integer 32-bit",
		"Unsigned integer 32-bit",
		"Signed integer 64-bit",
		"Unsigned integer 64-bit",
		"Floating-point 32-bit",
		"Floating-point 64-bit",
	};

	public RegisterTable(Frontend frontend, Backend backend, Settings settings,
						 Registers registers) {
		// The constructor must run on the event dispatch thread, as must the model methods that
		// check it.
		Event.checkIsEventDispatchThread();
		this.frontend = frontend;
		this.registers = registers;
		columnVisibleSettings = settings.getColumnVisible();
		statusListeners = new ValueEventSource();
		selectedRegister = registers.getSelectedRegister();
		deleting = false;

		statusBar = new StatusBar("comtab", frontend.getHelpViewer());
		// Passes status bar changes on to this card's status listeners, so a container can
		// re-query hasError.
		statusBar.addStatusListener(new ValueListener() {
			public void valueChanged(ValueEvent evt) {
				fireStatusChanged();
			}
		});

		// Created before buildColumns runs, because the shared cell editor is given this mirror
		// there.
		mirror = new MirrorField();

    	//
    	//	Create the outer panel
    	//
		outerPanel = new JPanel();
		outerPanel.setLayout(new BorderLayout());
		
		JLabel banner = Gui.createDialogHeading("Register Table");
		outerPanel.add(banner, BorderLayout.NORTH);
		JPanel centrePanel = new JPanel();
		outerPanel.add(centrePanel, BorderLayout.CENTER);
		centrePanel.setLayout(new BoxLayout(centrePanel, BoxLayout.Y_AXIS));

		ButtonPanel buttonPanel = new ButtonPanel();

    	//
    	//	Build the column model, and the table
    	//
		model = new RegisterTableModel(registers);
		columns = buildColumns();
		columnModel = buildColumnModel();
		table = new WTable(model, columnModel);
		scrollPane = new JScrollPane(table);
		centrePanel.add(scrollPane);
		
		JPanel southPanel = new JPanel();
		centrePanel.add(southPanel, BorderLayout.SOUTH);
		southPanel.setLayout(new BoxLayout(southPanel, BoxLayout.Y_AXIS));

		southPanel.add(buttonPanel);
		southPanel.add(mirror.getComponent());
		southPanel.add(statusBar);
		
    	//-----------------------------------------------------------------
    	//
    	//	Create the Read action
    	//
		settings.getGeneral();
		readAction = new AbstractAction("Read") {
			public void actionPerformed(ActionEvent evt) {
				// Commits any cell still being edited so the backend sees the new value; if verify
				// rejects the pending text, the read is abandoned.
				if (!stopEditing())
					return;
				statusBar.clear();
				backend.read(getSelectedRegisters(), statusBar);
			}
		};
		readAction.putValue(Action.SHORT_DESCRIPTION, "Read selected registers");
		// Starts disabled; enableButtons turns it on once a register is selected and the frontend
		// is running as master.
		readAction.setEnabled(false);

    	//-----------------------------------------------------------------
    	//
    	//	Create the Write action
    	//
		writeAction = new AbstractAction("Write") {
			public void actionPerformed(ActionEvent evt) {
				// As with Read, a pending edit is committed first so the written value includes
				// it.
				if (!stopEditing())
					return;
				statusBar.clear();
				backend.write(getSelectedRegisters(), statusBar);
			}
		};
		writeAction.putValue(Action.SHORT_DESCRIPTION, "Write selected registers");
		writeAction.setEnabled(false);

    	//-----------------------------------------------------------------
    	//
    	//	Create the Poll Once action
    	//
		pollOnceAction = new AbstractAction("Poll Once") {
			// Unlike Read and Write, this does not commit a pending cell edit before polling every
			// register.
			public void actionPerformed(ActionEvent evt) {
				statusBar.clear();
				backend.doPoll(statusBar);
			}
		};
		pollOnceAction.putValue(Action.SHORT_DESCRIPTION, "Poll all registers once");
		pollOnceAction.setEnabled(false);

    	//-----------------------------------------------------------------
    	//
    	//	Create the Delete action
    	//
		final Action deleteAction = new AbstractAction("Delete") {
			public void actionPerformed(ActionEvent evt) {
				statusBar.clear();
				deleteSelectedRegisters(statusBar);
				deleting = false;
				enableButtons();
			}
		};
		deleteAction.putValue(Action.MNEMONIC_KEY, (int) 'D');

    	//-----------------------------------------------------------------
    	//
    	//	Create the Delete All action
    	//
		final Action deleteAllAction = new AbstractAction("Delete All") {
			public void actionPerformed(ActionEvent evt) {
				statusBar.clear();
				registers.deleteAll();
				deleting = false;
				enableButtons();
			}
		};
		deleteAllAction.putValue(Action.MNEMONIC_KEY, (int) 'D');

    	//-----------------------------------------------------------------
    	//
    	//	Create the Cancel action
    	//
		final Action cancelAction = new AbstractAction("Cancel") {
			// Drops the pending confirmation and restores the buttons without deleting anything.
			public void actionPerformed(ActionEvent evt) {
				deleting = false;
				statusBar.clear();
				enableButtons();
			}
		};
		cancelAction.putValue(Action.MNEMONIC_KEY, (int) 'C');

	//-----------------------------------------------------------------
	//
	//	Add buttons to the button panel
	//
		JButton button = new JButton(pollOnceAction);
		// A non-focusable button leaves keyboard focus where it was, such as on the table, when
		// clicked.
		button.setFocusable(false);
		buttonPanel.add(button);
		button = new JButton(readAction);
		button.setFocusable(false);
		buttonPanel.add(button);
		button = new JButton(writeAction);
		button.setFocusable(false);
		buttonPanel.add(button);

		// First step of a two-step delete: sets deleting, which disables every button, and shows a
		// warning offering deleteAction or cancelAction. Does nothing when no register is
		// selected.
		deleteButton = buttonPanel.addButton("Delete", null, new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				if (selectedRegister.getValue() == null)
					return;
				deleting = true;
				statusBar.clear();
				statusBar.showWarning("Delete selected registers?", deleteAction, cancelAction);
				enableButtons();
			}
		});
		deleteButton.setMnemonic('D');
		deleteButton.setToolTipText("Delete selected registers");
		Gui.setEnabled(deleteButton, false);

		// Same two-step confirmation for deleting all registers; does nothing when the list is
		// empty.
		deleteAllButton = buttonPanel.addButton("Delete All", null, new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				if (registers.getSize() == 0)
					return;
				deleting = true;
				statusBar.clear();
				statusBar.showWarning("Delete ALL registers?", deleteAllAction, cancelAction);
				enableButtons();
			}
		});
		deleteAllButton.setToolTipText("Delete all registers");
		Gui.setEnabled(deleteAllButton, false);

		buttonPanel.addButton(getHelpAction());

		// Fixing the south panel at its preferred height makes the vertical BoxLayout give any
		// extra space to the table's scroll pane.
		southPanel.setMaximumSize(southPanel.getPreferredSize());
		southPanel.setMinimumSize(southPanel.getPreferredSize());

    	//
    	//	Establish selected row
    	//
		table.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e) {
				// Ignores intermediate events while the user drags a selection, acting only on the
				// final one.
				if (e.getValueIsAdjusting())
					return;
				int row = table.getSelectedRow();
				// When the selection becomes empty, the shared selected register is re-applied, so
				// its row is selected again if it is still in the list.
				if (row < 0)
					setSelectedRow();
				else {
					Register register = row < 0 ? null : registers.getRegisterAt(row);
					selectedRegister.setValue(register);
				}
			}
		});
		// Reverse direction: a change to the shared selected register selects its row.
		// setSelectedRow only touches the selection when the row differs, which stops the two
		// listeners from calling each other endlessly.
		selectedRegister.addValueListener(new ValueListener() {
			public void valueChanged(ValueEvent evt) {
				setSelectedRow();
				enableButtons();
			}
		});

		frontend.addBackendStateListener(new BackendState.Listener() {
			@Override
			public void stateChanged(BackendState state) {
				enableButtons();
			}
		});

		// The type column can be edited only while the backend is stopped.
		frontend.addBackendStateListener(new BackendState.Listener() {
			@Override
			public void stateChanged(BackendState state) {
				typeColumn.editable = state.isStopped;
			}
		});
	}

	/**
	 * Finds the row of the shared selected register, or -1 when none is selected, and selects just
	 * that row and scrolls it into view. Any wider multi-row selection is replaced by the single
	 * row.
	 */
	private void setSelectedRow() {
		Register register = selectedRegister.getValue();
		int row = register == null ? -1 : registers.getIndex(register);
		if (row != table.getSelectedRow()) {
			if (row < 0)
				table.getSelectionModel().clearSelection();
			else {
				table.getSelectionModel().setSelectionInterval(row, row);
				table.scrollRectToVisible(table.getCellRect(row, 0, true));
			}
		}
	}

	/**
	 * Returns the scroll pane holding the table, while getPanel returns the whole card.
	 */
	public JComponent getComponent() {
		return scrollPane;
	}

	/**
	 * Describes one table column: id is its model index, tag is its key in the visibility
	 * settings, and editable is the default that isCellEditable falls back on.
	 */
	private class Column {
		final int id;
		final String tag;
		final String name;
		final int mnemonic;
		final Class clas;
		boolean editable;
		boolean visible;
		TableColumn tableColumn;

		Column(int id, String tag, String name, int mnemonic, int width, int alignment,
			   TableCellEditor editor, Class clas, boolean editable, boolean visible) {
			this.id = id;
			this.tag = tag;
			this.name = name;
			this.mnemonic = mnemonic;
			this.clas = clas;
			this.editable = editable;
			this.visible = visible;
			// Building the TableColumn with id as its model index means the model receives the id
			// whatever the column's position on screen.
			tableColumn = new TableColumn(id);
			tableColumn.setHeaderValue(name);
			tableColumn.setPreferredWidth(Gui.getTextWidth(width));
			if (clas == String.class) {
				// Renderer for text columns that colours a cell by state: the error colour when
				// the model reports an error (only an out-of-range value), otherwise the selected
				// or normal colour.
				WTableCellRenderer renderer = new WTableCellRenderer() {
					public Component getTableCellRendererComponent(JTable table,
							Object value, boolean isSelected, boolean hasFocus,
							int row, int column) {
						Component component = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
						// The renderer is given a view column index, and isError compares against
						// model ids, so it is converted first.
						int modelColumn = table.convertColumnIndexToModel(column);
						component.setBackground(
								model.isError(row, modelColumn) ? Gui.COLOUR_BACKGROUND_ERROR :
														isSelected ? Gui.COLOUR_BACKGROUND_SELECTED :
														Gui.COLOUR_BACKGROUND_NORMAL);
						return component;
					}
				};
				tableColumn.setCellRenderer(renderer);
			}
			// setAlignment casts the renderer to JLabel; every column built here with non-left
			// alignment is a String column, which has the renderer set just above.
			if (alignment != SwingConstants.LEFT)
				setAlignment(tableColumn, alignment);
			if (editor != null)
				tableColumn.setCellEditor(editor);
			// Registers the column's visibility setting under its tag; buildColumnModel and
			// buildColumnMenu later look it up by that tag.
			columnVisibleSettings.addVariable(tag, visible);
		}
	}

	//==========================================================================
	//
	//	Build the column list
	//
	private ArrayList<Column> buildColumns() {
		// The columns are added in COL_ id order, as getColumn requires.
		ArrayList<Column> columns = new ArrayList<Column>();

		// One editor is shared by every free-text column; it checks each edit through verify and
		// echoes it in the mirror field.
		WCellEditor editor = new WCellEditor(null);
		editor.setVerifier(this);
		editor.setMirror(mirror);

		columns.add(new Column(COL_ADDRESS, "address", "Address", 'A', 10, SwingConstants.RIGHT,
							 null, String.class, false, true));
		columns.add(new Column(COL_NAME, "name", "Name", 'N', 20, SwingConstants.LEFT,
							   editor, String.class, true, true));
		columns.add(new Column(COL_VALUE, "value", "Value", 'V', 17, SwingConstants.RIGHT,
							   editor, String.class, true, true));
		columns.add(new Column(COL_UNIT, "unit", "Unit", 'U', 10, SwingConstants.LEFT,
							   editor, String.class, true, false));

		JComboBox<String> typeCombo = new JComboBox<String>(typeLabels);
		Gui.setToolTipText(typeCombo, typeTooltips);
		// Its editability set here is overridden whenever the backend state changes.
		typeColumn = new Column(COL_TYPE, "type", "Type", 'T', 10, SwingConstants.CENTER,
						  new DefaultCellEditor(typeCombo), String.class, true, true);
		columns.add(typeColumn);

		columns.add(new Column(COL_RADIX, "radix", "Radix", 'R', 6, SwingConstants.CENTER,
						  new DefaultCellEditor((JComboBox) (new RadixSelector(true).getComponent())),
						  String.class, true, true));
		columns.add(new Column(COL_OFFSET, "offset", "Offset", 'O', 17, SwingConstants.RIGHT,
						  editor, String.class, true, false));
		columns.add(new Column(COL_SCALE, "scale", "Scale", 'S', 17, SwingConstants.RIGHT,
						  editor, String.class, true, false));
		columns.add(new Column(COL_MIN, "min", "Minimum", 'M', 17, SwingConstants.RIGHT,
							   editor, String.class, true, false));
		columns.add(new Column(COL_MAX, "max", "Maximum", 'M', 17, SwingConstants.RIGHT,
							   editor, String.class, true, false));
		// The Write column has no editor of its own, so for a Boolean column JTable uses its
		// default check box editor and renderer.
		columns.add(new Column(COL_WRITE, "writable", "Write", 'W', 5, SwingConstants.LEFT,
							   null, Boolean.class, true, true));

		return columns;
	}

	//==========================================================================
	//
	//	Build the table column model
	//
	private WTableColumnModel buildColumnModel() {
		WTableColumnModel columnModel = new WTableColumnModel();
		// Each column starts with its constructor visibility and then follows its setting, so
		// toggling the menu item shows or hides it.
		for (Column c : columns) {
			columnModel.addColumn(c.tableColumn);
			columnModel.setColumnVisible(c.tableColumn, c.visible);
			final Variable<Boolean> setting = columnVisibleSettings.getVariable(c.tag);
			setting.addValueListener(new ValueListener() {
				public void valueChanged(ValueEvent event) {
					columnModel.setColumnVisible(c.tableColumn, setting.getValue());
				}
			});
		}
		return columnModel;
	}

	/**
	 * Called by the cell editor. While typing, any text is accepted. On commit, the text is parsed
	 * for the cell, and the returned string replaces it in the cell; returning null rejects the
	 * edit and leaves the error in the status bar.
	 */
	public String verify(String text, final int row, final int col,
						 boolean stillEditing) {
		if (stillEditing) {
			statusBar.clear("R1");
			return text;
		}

		try {
			Register register = registers.getRegisterAt(row);

			switch (col) {
			case COL_VALUE:
				//---------------------------------------------------------
				//
				//	Value
				//
				register.fromString(text);
				statusBar.clear("R2");
				return register.getValueString();

			case COL_OFFSET:
			case COL_SCALE:
				//---------------------------------------------------------
				//
				//	Offset and Scale
				//
				try {
					// Only checks and normalises the number, e.g. " 2 " becomes "2.0"; setValueAt
					// stores it later.
					double d = Double.parseDouble(text.trim());
					statusBar.clear("R3");
					return Double.toString(d);
				}
				catch (NumberFormatException e) {
					statusBar.showError("Number required");
					return null;
				}

			case COL_MIN:
				//---------------------------------------------------------
				//
				//	Minimum value
				//
				register.minFromString(text);
				statusBar.clear("R2");
				return register.getMinString();

			case COL_MAX:
				//---------------------------------------------------------
				//
				//	Maximum value
				//
				register.maxFromString(text);
				statusBar.clear("R2");
				return register.getMaxString();

			// Name, unit, type, radix and writable are accepted exactly as given.
			default:
				//---------------------------------------------------------
				//
				//	All others
				//
				return text;
			}
		}
		catch (ValueException e) {
			// Parse errors from the register are shown in the status bar, and null rejects the
			// edit.
			statusBar.showException(e);
			return null;
		}
	}

	/**
	 * Returns false when the active editor refuses to stop, such as when verify rejects its text,
	 * and true when no cell is being edited.
	 */
	public boolean stopEditing() {
		TableCellEditor editor = table.getCellEditor();
		if (editor != null)
			return editor.stopCellEditing();
		else
			return true;
	}

	/**
	 * Throws away any edit in progress without committing it.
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

	//==========================================================================
	//
	//	Return array of currently selected registers
	//
	public Register[] getSelectedRegisters() {
		Event.checkIsEventDispatchThread();
		int[] rows = table.getSelectedRows();
		Register[] selectedRegisters = new Register[rows.length];
		for (int i = 0; i < rows.length; ++i)
			selectedRegisters[i] = registers.getRegisterAt(rows[i]);
		return selectedRegisters;
	}
	
	//==========================================================================
	//
	//	Delete selected registers from the list
	//
	public void deleteSelectedRegisters(StatusBar statusBar) {
		Event.checkIsEventDispatchThread();
		Register[] selectedRegisters = getSelectedRegisters();
		StringBuilder label = new StringBuilder("Register");
		if (selectedRegisters.length > 1)
			label.append("s");
		// Starting at -2 means the first address never counts as the next after the previous one.
		int lastAddress = -2;
		int run = 0;
		// The registers were gathered into an array before the loop, so deleting them does not
		// shift the rows still to be read.
		for (int i = 0; i < selectedRegisters.length; ++i) {
			int address = selectedRegisters[i].getAddress();
			if (address != lastAddress + 1) {
				if (run >= 2) {
					label.append(run == 2 ? ", " : "..");
					label.append(lastAddress);
				}
				label.append(run == 0 ? " " : ", ");
				label.append(address);
				run = 1;
			}
			else
				++run;
			lastAddress = address;
			registers.deleteRegister(selectedRegisters[i]);
		}
		registers.registersChanged();
		// Closes the last run, which the loop only closes when a gap follows it.
		if (run >= 2) {
			label.append(run == 2 ? ", " : "..");
			label.append(lastAddress);
		}
		// A message longer than 30 characters is replaced by a general one.
		if (label.length() > 30)
			label = new StringBuilder("Selected registers");
		statusBar.showInfo(label + " deleted");
		enableButtons();
	}

	/**
	 * Builds a menu with one check box per column, bound both ways to that column's visibility
	 * setting: ticking the item changes the setting, and a setting changed elsewhere updates the
	 * tick.
	 */
	public JMenu buildColumnMenu(String text, int mnemonic) {
		JMenu menu = new JMenu(text);
		menu.setMnemonic(mnemonic);
		for (final Column column : columns) {
			JCheckBoxMenuItem mi = new JCheckBoxMenuItem(column.name);
			mi.setMnemonic(column.mnemonic);
			final Variable<Boolean> setting = columnVisibleSettings.getVariable(column.tag);
			mi.setSelected(setting.getValue());
			mi.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent event) {
					setting.setValue(mi.isSelected());
				}
			});
			setting.addValueListener(new ValueListener() {
				public void valueChanged(ValueEvent event) {
					mi.setSelected(setting.getValue());
				}
			});
			menu.add(mi);
		}
		return menu;
	}

	/**
	 * Read and Write need a running master frontend and a selected register; Poll Once needs at
	 * least one register instead. The delete buttons work only while the frontend is stopped, and
	 * nothing is enabled while a delete confirmation is pending.
	 */
	private void enableButtons() {
		boolean register = registers.getSelectedRegister().getValue() != null;
		boolean registers2 = registers.getSize() != 0;
		readAction.setEnabled(frontend.isRunning() && frontend.isMaster() && register && !deleting);
		writeAction.setEnabled(frontend.isRunning() && frontend.isMaster() && register && !deleting);
		pollOnceAction.setEnabled(frontend.isRunning() && frontend.isMaster() && registers2 && !deleting);
		Gui.setEnabled(deleteButton, frontend.isStopped() && register && !deleting);
		Gui.setEnabled(deleteAllButton, frontend.isStopped() && registers2 && !deleting);
	}

	/**
	 * Adapts the Registers list to the table: the row number is the index into the list, and the
	 * column number is a Column id.
	 */
	private class RegisterTableModel extends AbstractTableModel
	implements HasCellLabels {
		final Registers registers;

		//-----------------------------------------------------------------
		//
		//	Constructor
		//
		public RegisterTableModel(Registers registers) {
			this.registers = registers;
			// Passes list changes on as table events so the table repaints.
			registers.addListListener(new ListDataListener() {
				public void intervalAdded(ListDataEvent evt) {
					fireTableRowsInserted(evt.getIndex0(), evt.getIndex1());
				}
				public void intervalRemoved(ListDataEvent evt) {
					fireTableRowsDeleted(evt.getIndex0(), evt.getIndex1());
				}
				public void contentsChanged(ListDataEvent evt) {
					int start = evt.getIndex0();
					int end = evt.getIndex1();
					// A change event with both indices negative is ignored, and a negative start
					// with end 0 refreshes the whole table; any other change updates the given
					// rows.
					if (start < 0 && end < 0)
						return;
					if (start < 0 && end == 0)
						fireTableDataChanged();
					else
						fireTableRowsUpdated(start, end);
				}
			});
		}

		/**
		 * Counts every column, hidden ones included; hiding happens only in the column model.
		 */
		public int getColumnCount() {
			return columns.size();
		}

		private Column getColumn(int id) {
			return columns.get(id);
		}

		public String getColumnName(int col) {
			return getColumn(col).name;
		}

		public Class getColumnClass(int col) {
			return getColumn(col).clas;
		}

		public int getRowCount() {
			Event.checkIsEventDispatchThread();
			return registers.getSize();
		}

		//-----------------------------------------------------------------
		//
		//	Return cell label, used for mirror display
		//
		public String getCellLabel(int row, int col) {
			Register register = registers.getRegisterAt(row);
			if (register == null)
				return "";
			return register.getAddress() + " " + getColumn(col).name;
		}

		public Object getValueAt(int row, int col) {
			Event.checkIsEventDispatchThread();
			Column column = getColumn(col);
			Register register = registers.getRegisterAt(row);
			assert register != null : "row " + row;

			switch (column.id) {
			case COL_ADDRESS:
				//---------------------------------------------------------
				//
				//	Address
				//
				return Integer.toString(register.getAddress());

			case COL_NAME:
				//---------------------------------------------------------
				//
				//	Name
				//
				return register.getName();

			case COL_VALUE:
				//---------------------------------------------------------
				//
				//	Value
				//
				return register.getValueString();

			case COL_UNIT:
				//---------------------------------------------------------
				//
				//	Unit
				//
				return register.getUnit();

			case COL_TYPE:
				//---------------------------------------------------------
				//
				//	Type
				//
				Numeric.Type type = register.getType();
				// Reverse lookup through the parallel arrays; a type not among the eleven shows as
				// an empty cell.
				for (int i = 0; i < types.length; ++i) {
					if (types[i].equals(type))
						return typeLabels[i];
				}
				return "";

			case COL_RADIX:
				//---------------------------------------------------------
				//
				//	Radix
				//
				return RadixSelector.convertRadix(register.getRadix());

			case COL_OFFSET:
				//---------------------------------------------------------
				//
				//	Offset
				//
				return Double.toString(register.getOffset());

			case COL_SCALE:
				//---------------------------------------------------------
				//
				//	Scale
				//
				return Double.toString(register.getScale());

			case COL_MIN:
				//---------------------------------------------------------
				//
				//	Minimum value
				//
				return register.getMinString();

			case COL_MAX:
				//---------------------------------------------------------
				//
				//	Maximum value
				//
				return register.getMaxString();

			case COL_WRITE:
				//---------------------------------------------------------
				//
				//	Writable
				//
				return register.isWritable();

			default:
				//---------------------------------------------------------
				//
				//	Unknown column
				//
				return "";
			}
		}

		/**
		 * Stores a committed edit in the register. Any exception, such as a bad number or a failed
		 * parse, is shown in the status bar instead of being thrown back into Swing, and success
		 * clears the status.
		 */
		public void setValueAt(Object value, int row, int col) {
			Event.checkIsEventDispatchThread();
			Column column = getColumn(col);
			Register register = registers.getRegisterAt(row);
			assert register != null : "row " + row;
			try {
				switch (column.id) {
				case COL_NAME:
					//-----------------------------------------------------
					//
					//	Name
					//
					register.setName((String) value);
					break;

				case COL_VALUE:
					//-----------------------------------------------------
					//
					//	Value
					//
					register.fromString((String) value);
					break;

				case COL_UNIT:
					//-----------------------------------------------------
					//
					//	Unit
					//
					register.setUnit((String) value);
					break;

				case COL_TYPE:
					//-----------------------------------------------------
					//
					//	Type
					//
					String label = (String) value;
					// A label not found leaves the type unchanged; the inner break only leaves
					// this loop.
					for (int i = 0; i < typeLabels.length; ++i) {
						if (typeLabels[i].equals(label)) {
							register.setType(types[i]);
							break;
						}
					}
					break;

				case COL_RADIX:
					//-----------------------------------------------------
					//
					//	Radix
					//
					register.setRadix(RadixSelector.convertRadix((String) value));
					break;

				case COL_OFFSET:
					//-----------------------------------------------------
					//
					//	Offset
					//
					register.setOffset(Double.parseDouble(((String) value).trim()));
					break;

				case COL_SCALE:
					//-----------------------------------------------------
					//
					//	Scale
					//
					register.setScale(Double.parseDouble(((String) value).trim()));
					break;

				case COL_MIN:
					//-----------------------------------------------------
					//
					//	Minimum value
					//
					register.minFromString((String) value);
					break;

				case COL_MAX:
					//-----------------------------------------------------
					//
					//	Maximum value
					//
					register.maxFromString((String) value);
					break;

				case COL_WRITE:
					//-----------------------------------------------------
					//
					//	Writable
					//
					register.setWritable((Boolean) value);
					break;
				}
				statusBar.clear("R4");
			}
			catch (Exception e) {
				statusBar.showException(e);
			}
		}

		/**
		 * The radix can be edited only when the register's type is not signed, and offset and
		 * scale only while the radix is 10. Every other column uses its Column's editable flag, so
		 * the address is never editable.
		 */
		public boolean isCellEditable(int row, int col) {
			if (col == COL_RADIX) {
				Register register = registers.getRegisterAt(row);
				assert register != null : "row " + row;
				return !register.getType().isSigned();
			}
			if (col == COL_OFFSET || col == COL_SCALE) {
				Register register = registers.getRegisterAt(row);
				return register.getRadix() == 10;
			}
			return getColumn(col).editable;
		}

		//-----------------------------------------------------------------
		//
		//	Does this cell have an error?
		//
		boolean isError(int row, int col) {
			// Only the value cell can be in error, when the register reports its value out of
			// range; the text renderer then colours it.
			if (col == COL_VALUE) {
				Register register = registers.getRegisterAt(row);
				return !register.isValueInRange();
			}
			return false;
		}
	}

	@Override
	public JComponent getPanel() {
		return outerPanel;
	}
	
	@Override
	public String getTag() {
		return "register.table";
	}

	@Override
	public String getName() {
		return "Register Table";
	}

	@Override
	public JButton getDefaultButton() {
		return null;
	}

	@Override
	public Action getHelpAction() {
		return frontend.getHelpAction("register_table");
	}

	@Override
	public String getToolTipText() {
		return null;
	}

	@Override
	public void selected() {
		setSelectedRow();
		enableButtons();
	}

	@Override
	public void reset() {
	}

	@Override
	public boolean hasUnappliedChanges() {
		return false;
	}

	@Override
	public boolean hasError() {
		return statusBar.hasError();
	}

	private void fireStatusChanged() {
		statusListeners.fireValueChanged(this);
	}

	@Override
	public void addStatusListener(ValueListener listener) {
		statusListeners.addListener(listener);
	}

	@Override
	public void removeStatusListener(ValueListener listener) {
		statusListeners.removeListener(listener);
	}
}
