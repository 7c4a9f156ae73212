package uk.co.norrotec.modbusgui;

import java.awt.EventQueue;
import java.io.BufferedWriter;
import java.io.IOException;

import javax.swing.Timer;

import uk.co.norrotec.util.Logger;

/**
 * A logger whose messages are passed to the GUI on the AWT event
 * thread.
 */
public final class PollingMonitor
	extends Logger
{
	/**
	 * Set and read only through the static accessors used by the helper classes.
	 */
	private long timestamp;
	private final TraceWindow traceWindow;
	private final Timer timer;
	private final LogListModel lines;
	private ModbusGuiHost app;

	public
	PollingMonitor(ModbusGuiHost applet)
	{
		this.app = applet;
		
		timestamp = 0;
		lines = new LogListModel(this, 1000);

		traceWindow = new TraceWindow(this);
		
		// Timer firing every 100 ms
		timer = new Timer(100, new ScrollToEndListener(this));
		// A Swing Timer fires its listener on the AWT event thread, so the listener may update GUI
		// components directly.
		timer.start();
	}
	
	/**
	 * Pass a log message on to the AWT event thread.
	 */
	protected void
	write(String s)
	{
		// "Invoke" a DeferredCall on the AWT thread. We need
		// to do this so that GUI components don't get updated
		// by the wrong thread. Swing components like to think
		// they only get updated by the AWT thread.
		EventQueue.invokeLater(new DeferredCall(this, s));
	}
	
	public void
	writeLog(BufferedWriter stream)
		throws IOException
	{
		lines.writeTo(stream);
	}
	
	public void
	stop()
	{
		timer.stop();
		traceWindow.stop();
	}

	public void
	clear()
	{
		lines.clear();
	}

	// Accessors for the helper classes
	static long
	setTimestamp(PollingMonitor monitor, long timestamp)
	{
		// Returns the value it stores, so a caller can set and use it in one expression.
		monitor.timestamp = timestamp;
		return timestamp;
	}

	static ModbusGuiHost
	getApp(PollingMonitor monitor)
	{
		return monitor.app;
	}

	static LogListModel
	getLines(PollingMonitor monitor)
	{
		return monitor.lines;
	}

	static long
	getTimestamp(PollingMonitor monitor)
	{
		return monitor.timestamp;
	}

	public static TraceWindow
	getTraceWindow(PollingMonitor monitor)
	{
		return monitor.traceWindow;
	}
}
