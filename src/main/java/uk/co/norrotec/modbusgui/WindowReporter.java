/*
 * Collects report messages into a log window and lets lines that carry a help ID open that help
 * entry. Each report call filters by level, adds a time prefix and splits the text into lines.
 * writeLine then queues every line onto the event dispatch thread, where the text area and the
 * parallel helpIds list are updated together and trimmed to at most 1000 lines. Mouse clicks, the
 * space key and caret moves look up the current line in helpIds to show help, change the cursor
 * and highlight the line. A timer keeps the view at the newest lines for half a second after each
 * append.
 */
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
 * Write textual information to text area.
 */
public class WindowReporter implements Reporter {

	/**
	 * Once this many appends have been made, each further append first deletes the top line and
	 * the first helpIds entry, so both stay at 1000.
	 */
	private static final int MAX_LINES = 1000;

	private final Variable<Level> maxLevel;

	private boolean includeLevel;

	private boolean includeMillis;

	private SimpleDialog dialog;

	private JTextArea textArea;

	private final Frontend frontend;

	private final String lineSeparator;

	/**
	 * Time of the most recent append, read by the scroll timer.
	 */
	private long addedLineTime;

	private JScrollPane scrollPane;

	private JButton clearButton;

	/**
	 * Counts appends since the last clear and is not lowered when the top line is trimmed, so
	 * after reaching MAX_LINES it keeps rising and every later append trims one line.
	 */
	private int size;

	// List of help IDs parallel to the text area. Each entry
	// corresponds to a line, with null entries for lines without help
	private LinkedList<String> helpIds;

	private Highlighter.HighlightPainter painter;

	/**
	 * Tag of the single current line highlight, or null; it is kept so the caret listener can
	 * remove it before adding another.
	 */
	private Object highlight;

	/**
	 * Create widgets.
	 */
	private void buildDialog() {
		dialog = SimpleDialog.createFrame(frontend.getMainFrame());
		dialog.setTitle(frontend.getProduct().getName() + " - Log Output");
		clearButton = dialog.addButton("Clear", "Clear log output",
				new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent event) {
						// Text, count and help IDs are reset together so helpIds stays aligned
						// line for line with the text.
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
			@Override
			public void mouseClicked(MouseEvent event) {
				showHelp();
			}
		});
		textArea.addMouseMotionListener(new MouseMotionAdapter() {
			@Override
			public void mouseMoved(MouseEvent event) {
				// Shows the hand cursor only over lines that have a help ID, where a click opens
				// help.
				int offset = textArea.viewToModel(event.getPoint());
				String helpId = getHelpId(offset);
				dialog.setCursor(helpId == null ? Cursor.getDefaultCursor()
						: Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
			}
		});
		textArea.addCaretListener(new CaretListener() {
			@Override
			public void caretUpdate(CaretEvent event) {
				try {
					int offset = event.getDot();
					String helpId = getHelpId(offset);

					Highlighter highlighter = textArea.getHighlighter();
					// Removing the previous highlight first keeps at most one line highlighted.
					if (highlight != null) {
						highlighter.removeHighlight(highlight);
						highlight = null;
					}

					if (helpId != null) {
						int line = textArea.getLineOfOffset(offset);
						int start = textArea.getLineStartOffset(line);
						int end = textArea.getLineStartOffset(line + 1);
						highlight = highlighter.addHighlight(start, end, painter);
					}
				} catch (BadLocationException e) {
					// ignore
				}
			}
		});
		// Space opens help for the caret's line, the keyboard counterpart of a mouse click.
		Gui.addShortCut(textArea, "ERROR_HELP", KeyEvent.VK_SPACE, 0,
				new AbstractAction() {
					@Override
					public void actionPerformed(ActionEvent event) {
						showHelp();
					}
				});
		textArea.addFocusListener(new FocusListener() {
			@Override
			public void focusLost(FocusEvent event) {
				// The caret of this read-only area is visible only while the area has focus.
				textArea.getCaret().setVisible(false);
			}

			@Override
			public void focusGained(FocusEvent event) {
				textArea.getCaret().setVisible(true);
			}
		});
	}

	private String getHelpId(int offset) {
		try {
			int line = textArea.getLineOfOffset(offset);
			return (line < 0) || (line >= helpIds.size()) ? null : helpIds
					.get(line);
		} catch (BadLocationException e) {
			return null;
		}
	}

	private void showHelp() {
		String id = getHelpId(textArea.getCaretPosition());
		if (id != null) {
			frontend.getHelpViewer().viewError(id);
		}
	}

	/**
	 * Create new reporter.
	 * @param frontend frontend
	 * @param maxLevel level at and above which to report
	 */
	public WindowReporter(Frontend frontend, Variable<Level> maxLevel) {
		// Must run on the event dispatch thread because it creates the Swing widgets and timer.
		Event.checkIsEventDispatchThread();

		this.frontend = frontend;
		this.maxLevel = maxLevel;
		includeLevel = false;
		includeMillis = false;
		lineSeparator = System.getProperty("line.separator");
		addedLineTime = 0;
		size = 0;
		helpIds = new LinkedList<String>();
		
		buildDialog();

		// Scroll to the bottom shortly after a line is added to the text
		// area, unless the user is dragging the scroll bar.
		Timer timer = new Timer(100, new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				Event.checkIsEventDispatchThread();
				// Checks every 100 ms and jumps to the bottom if a line arrived in the last 500
				// ms. For example, an append at t=1000 keeps the view pinned on ticks up to
				// t=1499, after which the view stays wherever the user leaves it.
				if (System.currentTimeMillis() < addedLineTime + 500) {
					JScrollBar bar = scrollPane.getVerticalScrollBar();
					// No jump while the user is dragging the scroll bar.
					if (!bar.getValueIsAdjusting()) {
						bar.setValue(bar.getMaximum());
					}
				}
			}
		});
		timer.start();
	}
	
	public void setIncludeMillis(boolean flag) {
		includeMillis = flag;
	}

	public void setIncludeLevel(boolean flag) {
		includeLevel = flag;
	}

	/**
	 * Append line to text area.
	 * @param id help ID for the line, or null
	 * @param s line contents
	 */
	private void writeLine(final String id, final String s) {
		// Deferred to the event dispatch thread so any thread can report; lines queued from one
		// thread are appended in call order, keeping text and helpIds in step.
		EventQueue.invokeLater(new Runnable() {
			@Override
			public void run() {
				if (size >= MAX_LINES) {
					try {
						textArea.replaceRange("", 0,
								textArea.getLineStartOffset(1));
					} catch (BadLocationException e) {
						// ignore
					}
					helpIds.removeFirst();
				}
				textArea.append(s + lineSeparator);
				helpIds.add(id);
				++size;

				addedLineTime = System.currentTimeMillis();
			}
		});
	}

	private void writeLines(Level level, String id, String format,
			Object... args) {
		
		// Drops any level that compares after the current maxLevel value in Level's order;
		// maxLevel is read on each call, so a change to the variable applies to the next message.
		if (level.compareTo(maxLevel.getValue()) > 0) {
			return;
		}

		String s = String.format(format, args);

		long now = System.currentTimeMillis();
		// For example, at 14:05:09.123 with both flags set, an error line starts "14:05:09.123:
		// ERROR ", and with neither flag set it starts "14:05:09: ". The %-5s pads WARN to five
		// characters.
		String prefix = String.format("%1$tH:%1$tM:%1$tS", now);
		if (includeMillis) {
			prefix += String.format(".%1$tL", now);
		}
		prefix += ":";
		if (includeLevel) {
			prefix += " " + String.format("%-5s", level);
		}

		prefix += " ";

		// Each line of a multi-line message gets the same prefix and the same help ID, so clicking
		// any of those lines opens the same help.
		String[] lines = s.split("\n");
		for (int i = 0; i < lines.length; ++i) {
			writeLine(id, prefix + lines[i]);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean fatal(String format, Object... args) {
		writeLines(Level.FATAL, null, format, args);
		return false; // attempt to continue
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean fatal(Throwable e, String format, Object... args) {
		writeLines(Level.FATAL, null, format, args);
		return false; // attempt to continue
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void error(String id, String format, Object... args) {
		writeLines(Level.ERROR, id, format, args);
	}

	@Override
	public void warn(String id, String format, Object... args) {
		writeLines(Level.WARN, id, format, args);
	}

	@Override
	public void info(String id, String format, Object... args) {
		writeLines(Level.INFO, id, format, args);
	}

	@Override
	public void trace(String id, String format, Object... args) {
		writeLines(Level.TRACE, id, format, args);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean debug(String format, Object... args) {
		writeLines(Level.DEBUG, null, format, args);
		return true;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void clear() {
	}

	/**
	 * Show dialog.
	 */
	public void showDialog() {
		Event.checkIsEventDispatchThread();
		dialog.showDialog();
		// Focus goes to the Clear button, so the text area's caret stays hidden until the user
		// moves into the log.
		clearButton.requestFocusInWindow();
	}

}
