package uk.co.norrotec.modbusgui;

import java.awt.BorderLayout;
import java.awt.Font;

import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;

import uk.co.norrotec.ui.ButtonBar;

/**
 * Window showing the trace lines of a PollingMonitor, with a button to clear them.
 */
public final class TraceWindow
	extends JFrame
{
	private final PollingMonitor owner;
	private final JScrollPane scrollPane;

	TraceWindow(PollingMonitor owner)
	{
		super(PollingMonitor.getApp(owner).getSubtitle() + ": Trace");
		this.owner = owner;

		JList list = new JList(PollingMonitor.getLines(owner));
		list.setFont(new Font("Monospaced", Font.PLAIN, 12));
		scrollPane = new JScrollPane(list);
		getContentPane().add(scrollPane, BorderLayout.CENTER);

		ButtonBar buttons = new ButtonBar();
		buttons.addButton("Clear", "Clear the trace", new ResetListener(this));
		getContentPane().add(buttons, BorderLayout.SOUTH);

		// Closing the window only hides it; the trace goes on filling.
		setSize(600, 400);
	}

	public JScrollBar
	getScrollBar()
	{
		return scrollPane.getVerticalScrollBar();
	}

	public void
	stop()
	{
		setVisible(false);
		dispose();
	}

	static PollingMonitor
	getOwner(TraceWindow window)
	{
		return window.owner;
	}
}
