package uk.co.norrotec.modbusgui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.ListSelectionModel;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableColumn;

import uk.co.norrotec.event.ValueEventSource;
import uk.co.norrotec.event.ValueListener;
import uk.co.norrotec.gui.Gui;
import uk.co.norrotec.gui.MirrorField;
import uk.co.norrotec.gui.StatusBar;
import uk.co.norrotec.gui.TableVerifier;
import uk.co.norrotec.gui.WCellEditor;
import uk.co.norrotec.gui.WTable;
import uk.co.norrotec.gui.WTableCellRenderer;
import uk.co.norrotec.util.Numeric;
import uk.co.norrotec.util.ValueException;

/**
 * Shows the values of a command in a table.
 */
@SuppressWarnings("serial")
public class CommandValuePanel extends JPanel implements TableVerifier {
	private final JTable table;
	private final CommandTableModel model;
	private final StatusBar statusBar;
	private final MirrorField mirror;
	private final JLabel label;
	private final ValueEventSource listeners;
	private boolean highlight;
	private final boolean isEditor;

	/**
	 * Display command values in a table.
	 * 
	 * @param labelString
	 *            String for the label or null to not have a label.
	 * @param model
	 *            A table model which has the data to be shown.
	 * @param statusBar
	 *            A statusbar to show and clear error messages.
	 * @param mirror
	 *            Cell editors have to follow what is going on.
	 * @param visibleRows
	 *            Number of rows to be visible on the screen.
	 * @param isEditor
	 *            Whether the panel is used in an editor.
	 */
	public CommandValuePanel(String labelString, CommandTableModel model,
			StatusBar statusBar, MirrorField mirror, int visibleRows,
			boolean isEditor) {
		super();
		this.model = model;
		this.statusBar = statusBar;
		this.isEditor = isEditor;
		this.mirror = mirror;
		this.listeners = new ValueEventSource();

		table = new WTable(model);
		table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		table.setRowSelectionAllowed(false);
		highlight = true;
		int columns = model.getColumnCount();
		int totWidth = 0;

		WTableCellRenderer rightRenderer = new WTableCellRenderer() {
			@Override
			public Component getTableCellRendererComponent(JTable table,
					Object value, boolean isSelected, boolean hasFocus,
					int row, int column) {
				Component component = super.getTableCellRendererComponent(
						table, value, isSelected, hasFocus, row, column);
				// The renderer receives a view column, but the model is indexed by model column,
				// and the two differ once columns are reordered.
				int modelColumn = table.convertColumnIndexToModel(column);
				// Colour priority is error, then unapplied, then selected, then normal. The error
				// colour applies only while highlight is on; the unapplied colour shows either
				// way.
				component
						.setBackground(highlight
								&& model.isError(row, modelColumn) ? Gui.COLOUR_BACKGROUND_ERROR
								: model.isUnapplied(row, modelColumn) ? Gui.COLOUR_BACKGROUND_UNAPPLIED
										: isSelected ? Gui.COLOUR_BACKGROUND_SELECTED
												: Gui.COLOUR_BACKGROUND_NORMAL);
				return component;
			}
		};
		rightRenderer.setHorizontalAlignment(SwingConstants.RIGHT);

		for (int i = 0; i < columns; i += 1) {
			int colWidth = model.getColumnWidth(i);
			totWidth += colWidth;
			TableColumn col = table.getColumnModel().getColumn(i);
			col.setPreferredWidth(colWidth);
			col.setCellRenderer(rightRenderer);
			// Column 0 gets no WCellEditor, so edits to it bypass verify() and the mirror. Whether
			// it can be edited at all is up to the model.
			if (i != 0) {
				WCellEditor cellEditor = new WCellEditor(listeners);
				// Each typed value goes through verify(), so text the model rejects is reported on
				// the status bar rather than stored.
				cellEditor.setVerifier(this);
				cellEditor.setMirror(mirror);
				col.setCellEditor(cellEditor);
			}
		}
		// The viewport is the sum of the column widths wide and visibleRows rows high. For
		// example, 10 rows of 16 px gives 160 px.
		table.setPreferredScrollableViewportSize(new Dimension(totWidth,
				visibleRows * table.getRowHeight()));

		setLayout(new BorderLayout());
		if (labelString != null) {
			label = new JLabel(labelString + ":");
			add(label, BorderLayout.NORTH);
			label.setLabelFor(table);
		} else
			label = null;
		// The vertical scrollbar is always present, so the width does not jump when rows start to
		// overflow. There is no horizontal scrollbar, so columns shrink to fit.
		add(new JScrollPane(table, ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS,
				ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER),
				BorderLayout.CENTER);
	}

	/**
	 * Find out if any values have been changed by the user, whether saved or
	 * unsaved.
	 * 
	 * @param savedValues
	 *            Currently saved values.
	 * @return true if any values have been changed
	 */
	public boolean haveActualValuesChanged(Numeric.Value[] savedValues) {
		boolean result = false;
		// An open editor holds typed text that is not yet in the model, so it is checked as well
		// as the model.
		TableCellEditor cellEditor = table.getCellEditor();
		if (cellEditor instanceof WCellEditor
				&& ((WCellEditor) cellEditor).hasValueChanged())
			result = true;
		if (model.haveActualValuesChanged(savedValues))
			result = true;
		return result;
	}

	/**
	 * Find out if any values have been changed by the user, whether saved or
	 * unsaved.
	 * 
	 * @param savedValues
	 *            Currently saved values.
	 * @return true if any values have been changed
	 */
	public boolean haveExpectedValuesChanged(Numeric.PatVal[] savedValues) {
		boolean result = false;
		TableCellEditor cellEditor = table.getCellEditor();
		if (cellEditor instanceof WCellEditor
				&& ((WCellEditor) cellEditor).hasValueChanged())
			result = true;
		if (model.haveExpectedValuesChanged(savedValues))
			result = true;
		return result;
	}

	@Override
	public void setEnabled(boolean enabled) {
		if (label != null)
			label.setEnabled(enabled);
		// super.setEnabled is not called, so only the label and table change state, not the panel
		// itself.
		table.setEnabled(enabled);
	}

	/** Set mnemonic for label. */
	public void setMnemonic(int mnemonic) {
		if (label != null)
			label.setDisplayedMnemonic(mnemonic);
	}

	/** Set mnemonic for label. */
	public void setMnemonic(int mnemonic, int mnemonicIndex) {
		if (label != null) {
			label.setDisplayedMnemonic(mnemonic);
			label.setDisplayedMnemonicIndex(mnemonicIndex);
		}
	}

	/**
	 * Implementation of TableVerifier.
	 */
	@Override
	public String verify(String newValue, int row, int column, boolean stillEditing) {
		// While editing the value is passed back unchanged; only the error message is cleared.
		if (stillEditing)
			statusBar.clear();
		else {
			try {
				// verify the value by trying to set it in the model
				String canonicalValue = model.fromString(newValue, row, column);
				statusBar.clear();
				return canonicalValue;
			} catch (ValueException e) {
				statusBar.showException(e);
				return null;
			}
		}
		return newValue;
	}

	/**
	 * Stop any editing in progress. Returns false if editing could not be
	 * stopped.
	 */
	public boolean stopEditing() {
		TableCellEditor editor = table.getCellEditor();
		// With no edit in progress there is nothing to reject, so this counts as success.
		if (editor != null)
			return editor.stopCellEditing();
		return true;
	}

	/** Cancel any editing in progress. */
	public void cancelEditing() {
		TableCellEditor editor = table.getCellEditor();
		if (editor != null)
			editor.cancelCellEditing();
	}

	/**
	 * Set to highlight erroneous values (default) or not.
	 * 
	 * @param isHighlighted
	 *            true if erroneous values to be highlighted.
	 */
	public void highlightErrors(boolean isHighlighted) {
		this.highlight = isHighlighted;
		// Every row is repainted so the renderer picks up the new highlight setting.
		model.fireTableRowsUpdated(0, model.getRowCount() - 1);
	}

	/** Add a listener for changes to values in this panel's table. */
	public void addValueListener(ValueListener listener) {
		listeners.addListener(listener);
	}

	/** Remove a listener for changes to values in this panel's table. */
	public void removeValueListener(ValueListener listener) {
		listeners.removeListener(listener);
	}
}
