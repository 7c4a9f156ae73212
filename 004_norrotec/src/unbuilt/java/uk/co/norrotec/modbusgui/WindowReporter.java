package uk.co.norrotec.modbusgui;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.util.LinkedList;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.Timer;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultHighlighter;
import javax.swing.text.Highlighter;

import uk.co.norrotec.event.Event;
import uk.co.norrotec.gui.Gui;
import uk.co.norrotec.gui.SimpleDialog;
import uk.co.norrotec.util.Reporter;
import uk.co.norrotec.util.Variable;

/**
 * Send messages to a dialog window. 
 */
public class WindowReporter implements Reporter {
	private static final int MAX_LINES = 1000;

	/* The maximum message level shown. */
	private final Variable<Level> maxLevel;

	/* Should the severity level be included in messages? */
	private boolean includeLevel;

	/* Should millisecond times be included in messages? */
	private boolean includeMillis;

	/**
	 * The dialog window.
	 */
	private SimpleDialog dialog;

	/**
	 * The text area in the dialog.
	 */
	private JTextArea textArea;

	/**
	 * The frontend (application).
	 */
	private final Frontend frontend;

	/**
	 * The operating system's line separator string.
	 */
	private final String lineSeparator;

	/**
	 * The system time at which the last line was added, in milliseconds since
	 * 1970.
	 */
	private long addedLineTime;

	/**
	 * The scroll pane window.
	 */
	private JScrollPane scrollPane;

	/**
	 * The 'Clear' button in the dialog.
	 */
	private JButton clearButton;

	/**
	 * The number of message lines added since the last clear.
	 */
	private int size;

	/**
	 * The help IDs associated with the message lines.
	 */
	private LinkedList<String> helpIds;

	private Highlighter.HighlightPainter painter;
	private Object highlight;

	/**
	 * Construct the log dialog window.
	 */
	private void buildDialog() {
		dialog = SimpleDialog.createFrame(frontend.getMainFrame());
		dialog.setTitle(frontend.getProduct().getName() + " - Log Output");

		// Clearing must reset size and helpIds along with the text, because getHelpId indexes
		// helpIds by text line number.
		clearButton = dialog.addButton("Clear", "Clear log output",
				new ActionListener() {
					public void actionPerformed(ActionEvent ev) {
						textArea.setText("");
						size = 0;
						helpIds.clear();
					}
				});
		clearButton.setMnemonic(KeyEvent.VK_C);

		dialog.addCloseButton();
		dialog.addHelpButton(frontend.getHelpAction("logging"));

		textArea = new JTextArea();
		textArea.setEditable(false);
		textArea.setDragEnabled(true);

		scrollPane = new JScrollPane(textArea);
		scrollPane.setPreferredSize(new Dimension(580, 480));
		dialog.setContent(scrollPane);

		painter = new DefaultHighlighter.DefaultHighlightPainter(
				Gui.COLOUR_BACKGROUND_ERROR);
		highlight = null;

		textArea.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent ev) {
				showHelp();
			}
		});

		textArea.addMouseMotionListener(new MouseMotionAdapter() {
			public void mouseMoved(MouseEvent ev) {
				// Get the line under the mouse pointer
				int position = textArea.viewToModel(ev.getPoint());
				// The hand cursor marks lines that have a help topic.
				String helpId = getHelpId(position);
				textArea.setCursor(helpId == null ? Cursor.getDefaultCursor()
						: Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
			}
		});

		textArea.addCaretListener(new CaretListener() {
			// Highlight the line containing the caret if it has a help ID
			public void caretUpdate(CaretEvent ev) {
				try {
					int position = ev.getDot();
					String helpId = getHelpId(position);
					Highlighter highlighter = textArea.getHighlighter();
					// Removing the previous highlight first keeps at most one line highlighted.
					if (highlight != null) {
						highlighter.removeHighlight(highlight);
						highlight = null;
					}
					if (helpId != null) {
						int line = textArea.getLineOfOffset(position);
						int startOffset = textArea.getLineStartOffset(line);
						// Ending at the next line's start makes the highlight cover the whole
						// line, including its separator.
						int endOffset = textArea.getLineStartOffset(line + 1);
						highlight = highlighter.addHighlight(startOffset,
								endOffset, painter);
					}
				}
				catch (BadLocationException ex) {
					// ignore
				}
			}
		});

		// The space key opens help for the caret line, like a click.
		Gui.addShortCut(textArea, "ERROR_HELP", KeyEvent.VK_SPACE, 0,
				new AbstractAction() {
					@Override
					public void actionPerformed(ActionEvent ev) {
						showHelp();
					}
				});

		// Show the caret only while the text area has the focus.
		textArea.addFocusListener(new FocusListener() {
			public void focusGained(FocusEvent fe) {
				textArea.getCaret().setVisible(true);
			}

			public void focusLost(FocusEvent fe) {
				textArea.getCaret().setVisible(false);
			}
		});
	}

	/**
	 * Returns the help ID of the text line holding position. It returns null when that line has no
	 * ID, when the line is past the last message (such as the empty line after the final
	 * separator), or when the position is invalid.
	 */
	private String getHelpId(int position) {
		try {
			// Get the line containing the position
			int line = textArea.getLineOfOffset(position);

			if (line < 0 || line >= helpIds.size())
				return null;

			String helpId = helpIds.get(line);
			return helpId;
		}
		catch (BadLocationException ex) {
			return null;
		}
	}

	/**
	 * Uses the caret, not the mouse point. A press moves the caret before mouseClicked fires, so a
	 * click opens help for the clicked line.
	 */
	private void showHelp() {
		// Get the line containing the caret
		int position = textArea.getCaretPosition();
		String helpId = getHelpId(position);
		if (helpId != null)
			// Open the help window
			frontend.getHelpViewer().viewError(helpId);
	}

	/**
	 * Create the window reporter.
	 * 
	 * @param frontend
	 *            The application.
	 * @param maxLevel
	 *            The maximum message level to report.
	 */
	public WindowReporter(Frontend frontend, Variable<Level> maxLevel) {
		// Must run on the event dispatch thread because it builds Swing components.
		Event.checkIsEventDispatchThread();

		this.frontend = frontend;
		this.maxLevel = maxLevel;
		this.includeLevel = false;
		this.includeMillis = false;

		lineSeparator = System.getProperty("line.separator");
		addedLineTime = 0;
		size = 0;
		helpIds = new LinkedList<String>();

		buildDialog();
		// Every 100 ms, scrolls to the bottom if a line was added within the last 500 ms. It
		// leaves the scroll bar alone while the user is dragging it.
		Timer timer = new Timer(100, new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				Event.checkIsEventDispatchThread();

				if (System.currentTimeMillis() < addedLineTime + 500) {
					JScrollBar scrollBar;
					scrollBar = scrollPane.getVerticalScrollBar();
					if (!scrollBar.getValueIsAdjusting())
						scrollBar.setValue(scrollBar.getMaximum());
				}
			}
		});
		timer.start();
	}

	/**
	 * Set whether the message time includes a millisecond component.
	 * 
	 * @param includeMillis
	 *            true to include milliseconds in the time.
	 */
	public void setIncludeMillis(boolean includeMillis) {
		this.includeMillis = includeMillis;
	}

	/**
	 * Set whether the message includes a severity level.
	 * 
	 * @param includeLevel
	 *            true to include the severity level.
	 */
	public void setIncludeLevel(boolean includeLevel) {
		this.includeLevel = includeLevel;
	}

	/**
	 * Queues the append on the event dispatch thread, so the reporting methods may be called from
	 * any thread. All changes to the text, helpIds and size happen on that thread.
	 */
	private void writeLine(final String helpId, final String string) {
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				// Once MAX_LINES is reached, every add first drops the oldest text line and its
				// help ID together, keeping helpIds aligned line for line with the text. size
				// keeps counting past MAX_LINES, so the trim runs on every later add.
				if (size >= MAX_LINES) {
					try {
						textArea.replaceRange("", 0,
								textArea.getLineStartOffset(1));
					}
					catch (BadLocationException ex) {
						// can't happen
					}
					helpIds.removeFirst();
				}
				textArea.append(string + lineSeparator);
				helpIds.add(helpId);
				size++;
				// Read by the scroll timer to decide whether to follow new output.
				addedLineTime = System.currentTimeMillis();
			}
		});
	}

	/**
	 * Write a message to the text area.
	 * 
	 * @param level
	 *            The severity level of the message.
	 * @param helpId
	 *            The help topic ID associated with the message.
	 * @param message
	 *            The message text.
	 */
	private void writeLines(Level level, String helpId, String message) {
		// Messages ranked above maxLevel by Level's ordering are dropped before any formatting.
		if (level.compareTo(maxLevel.getValue()) > 0)
			return;

		long currentTime = System.currentTimeMillis();
		String line;

		// With milliseconds and level enabled, a WARN message at 14:05:09.123 gets the prefix
		// "14:05:09.123: WARN  ", because %-5s pads the level to five characters.
		line = String.format("%1$tH:%1$tM:%1$tS", currentTime);
		if (includeMillis)
			line += String.format(".%1$tL", currentTime);
		line += ":";

		if (includeLevel)
			line += " " + String.format("%-5s", level);

		line += " ";

		// Each line gets the same prefix and help ID and is queued separately. Trailing newlines
		// add no empty lines because split drops trailing empty strings.
		String[] messageLines = message.split("\n");
		for (int i = 0; i < messageLines.length; i++)
			writeLine(helpId, line + messageLines[i]);
	}

	/**
	 * Record a fatal error message.
	 * 
	 * @param string
	 *            The message text.
	 */
	@Override
	public boolean fatal(String string) {
		// Fatal messages never carry a help ID, and these methods always return false.
		writeLines(Level.FATAL, null, string);
		return false;
	}

	/**
	 * Record a fatal error message.
	 * 
	 * @param string
	 *            The message text.
	 * @param ex
	 *            The associated exception, which is not reported.
	 */
	@Override
	public boolean fatal(String string, Throwable ex) {
		writeLines(Level.FATAL, null, string);
		return false;
	}

	/**
	 * Write an error message to the text area.
	 * 
	 * @param helpId
	 *            The help topic ID associated with the message.
	 * @param message
	 *            The message text.
	 * 
	 */
	@Override
	public void error(String helpId, String message) {
		writeLines(Level.ERROR, helpId, message);
	}

	/**
	 * Write a warning message to the text area.
	 * 
	 * @param helpId
	 *            The help topic ID associated with the message.
	 * @param message
	 *            The message text.
	 * 
	 */
	@Override
	public void warn(String helpId, String message) {
		writeLines(Level.WARN, helpId, message);
	}

	/**
	 * Write an informational message to the text area.
	 * 
	 * @param helpId
	 *            The help topic ID associated with the message.
	 * @param message
	 *            The message text.
	 * 
	 */
	@Override
	public void info(String helpId, String message) {
		writeLines(Level.INFO, helpId, message);
	}

	/**
	 * Write a trace message to the text area.
	 * 
	 * @param helpId
	 *            The help topic ID associated with the message.
	 * @param message
	 *            The message text.
	 * 
	 */
	@Override
	public void trace(String helpId, String message) {
		writeLines(Level.TRACE, helpId, message);
	}

	/**
	 * Write a debug message to the text area.
	 * 
	 * @param string
	 *            The message text.
	 */
	@Override
	public void debug(String string) {
		writeLines(Level.DEBUG, null, string);
	}

	/**
	 * Does nothing in this reporter.
	 */
	@Override
	public void clear() {
	}

	/**
	 * Show the log dialog window and give the focus to the 'Clear' button.
	 */
	public void showDialog() {
		Event.checkIsEventDispatchThread();
		dialog.showDialog();
		// Put the focus on Clear after the dialog is shown.
		clearButton.requestFocusInWindow();
	}
}
