/*
 * Wraps a JTable over the given model in a scroll pane with a titled border, or an etched one when
 * no title is given. The first two columns are right-aligned. The panel listens to the table's own
 * focus, so a permanent loss of focus commits any edit in progress.
 */
package uk.co.norrotec.modbusgui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;

/**
 * Swing panel containing a JTable with a titled or etched border.
 */

public final class TablePanel extends JPanel implements FocusListener
{
	private JTable	table;

	public TablePanel (final String title, final TableModel model,
		final boolean editable)
	{
		super ();

		table = new JTable ();
		table.setModel (model);
		// A read-only table is made unfocusable, so it never takes keyboard focus for editing.
		if (! editable)
			table.setFocusable (false);
		table.addFocusListener (this);

		// The model must have at least two columns. A column without a renderer gets a
		// DefaultTableCellRenderer, which is a JLabel, so the cast and the alignment call work.
		for (int i = 0; i < 2; ++i) {
			final TableColumn column = table.getColumnModel ().
				getColumn (i);
			JLabel r = 
				(JLabel)column.getCellRenderer();
			if(r == null)
			{
				r = new DefaultTableCellRenderer();
				column.setCellRenderer((DefaultTableCellRenderer) r);
			}
			r.setHorizontalAlignment (SwingConstants.RIGHT);
		}

		table.setPreferredScrollableViewportSize (new Dimension (200,
			100));

		if (title == null)
			setBorder (BorderFactory.createEtchedBorder ());
		else
			setBorder (BorderFactory.createTitledBorder (title));

		setLayout (new BorderLayout ());
		add (new JScrollPane (table), BorderLayout.CENTER);
	}

	/**
	 * Stops cell editing when the table loses focus permanently.
	 */

	public final void focusLost (final FocusEvent event)
	{
		// Temporary focus losses, such as to a popup, leave the edit open.
		if (event.isTemporary ())
			return;

		final TableCellEditor editor = table.getCellEditor ();

		if (editor != null)
			editor.stopCellEditing ();
	}

	public final void focusGained (final FocusEvent event)
	{
	}
}
