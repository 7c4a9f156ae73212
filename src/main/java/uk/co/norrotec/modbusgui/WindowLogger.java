/*
 * Shows trace lines in a read-only text area inside a dialog, keeping at most 1000 lines and a
 * parallel list that holds one help id (possibly null) per line. writeLine may be called from any
 * thread because it queues the append onto the event dispatch thread, where the constructor, save
 * and the dialog calls check that they run. Running all changes there keeps the text, the id list
 * and the line counter in step. A 100 ms timer scrolls to the bottom for half a second after each
 * append. Lines with a help id get a hand cursor and a caret-line highlight, and clicking or
 * pressing space on them opens the error help viewer.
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
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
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
import uk.co.norrotec.gui.DialogCloseAction;
import uk.co.norrotec.gui.Gui;
import uk.co.norrotec.gui.Showable;
import uk.co.norrotec.gui.SimpleDialog;
import uk.co.norrotec.gui.StatusBar;
import uk.co.norrotec.gui.WFileChooser;
import uk.co.norrotec.gui.WWindow;
import uk.co.norrotec.modbus.Logger;
import uk.co.norrotec.util.Exceptions;

public class WindowLogger implements Logger, Showable, DialogCloseAction {

    /**
     * Once this many lines have been appended, each further append first drops the oldest text
     * line and its help id.
     */
    private final static int MAX_LINES = 1000;

    private final Frontend frontend;

    private final String lineSeparator;

    private SimpleDialog dialog;

    private WFileChooser fileChooser;

    private JTextArea textArea;

    private JScrollPane scrollPane;

    private JButton clearButton;

    /**
     * Time in milliseconds of the latest append; the timer keeps scrolling while the clock is
     * within 500 ms of it.
     */
    private long addedLineTime;

    /**
     * Lines appended since the last clear; trimming does not decrement it, so once it reaches
     * MAX_LINES every later append trims one line.
     */
    private int size;

    /**
     * Entry i is the help id of text line i, so getHelpId depends on appends, trims and clears
     * changing text and list together.
     */
    private LinkedList<String> helpIds; 

	private Highlighter.HighlightPainter painter;

	/**
	 * Tag of the current caret-line highlight, or null, kept so the caret handler can remove it
	 * before adding another.
	 */
	private Object highlight;

    private void buildDialog() {
		
		dialog = SimpleDialog.createFrame(frontend.getMainFrame());
		dialog.setCloseAction(this);
		fileChooser = new WFileChooser(frontend.getMainFrame());
		dialog.setTitle(frontend.getProduct().getName() +
						" - Trace Output");

		clearButton = dialog.addButton("Clear", "Clear trace",
				       				new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Text, counter and id list are reset together so that line indices keep matching
				// helpIds.
				textArea.setText("");
				size = 0;
				helpIds.clear();
			}
		});
		clearButton.setMnemonic(KeyEvent.VK_C);

		JButton saveButton =
			dialog.addButton("Save", "Save trace to file",
							 new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					saveTrace(); }
			});
		saveButton.setMnemonic(KeyEvent.VK_S);

		dialog.addCloseButton();
		dialog.addHelpButton(frontend.getHelpAction("tracing"));

		textArea = new JTextArea();
		textArea.setEditable(false);
		textArea.setDragEnabled(true);

		scrollPane = new JScrollPane(textArea);
		scrollPane.setPreferredSize(new Dimension(580, 480));

		dialog.setContent(scrollPane);

		// Highlight the caret line when it has associated help

		painter = new DefaultHighlighter.DefaultHighlightPainter(
											Gui.COLOUR_BACKGROUND_ERROR);
		highlight = null;
		
		textArea.addMouseListener(
							new MouseAdapter() {
				public void mouseClicked(MouseEvent e) {
					showHelp(); }
			});

		textArea.addMouseMotionListener(
						new MouseMotionAdapter() {
				public void mouseMoved(MouseEvent e) {
					// Maps the pointer to a text offset; the cursor becomes a hand only over lines
					// that have a help id.
					int offset = textArea.viewToModel(e.getPoint());
					String id = getHelpId(offset);
					dialog.setCursor(id == null ?
										Cursor.getDefaultCursor()
									  : Cursor.getPredefinedCursor(
												Cursor.HAND_CURSOR));
				}
			});

		textArea.addCaretListener(
				new CaretListener() {
				public void caretUpdate(CaretEvent e) {
					try {
						int offset = e.getDot();

						String id = getHelpId(offset);

						Highlighter highlighter =
									textArea.getHighlighter();
						// The previous highlight is removed on every caret move, so at most one
						// line is highlighted at a time.
						if (highlight != null) {
							highlighter.removeHighlight(highlight);
							highlight = null;
						}
						if (id != null) {
							int line = textArea.getLineOfOffset(offset);
							int start = textArea.getLineStartOffset(line);
							// The highlight runs to the start of the next line, covering the
							// separator; any line with an id has a next line because every append
							// ends with a separator.
							int end = textArea.getLineStartOffset(line + 1);
							highlight = highlighter.addHighlight(
										start, end, painter);
						}
					} catch (BadLocationException e2) {
					}
				}
			});

		// Space on the focused text area opens help for the caret line, like a mouse click.
		Gui.addShortCut(textArea, "ERROR_HELP", KeyEvent.VK_SPACE, 0,
				new AbstractAction() {
					public void actionPerformed(ActionEvent e) {
						showHelp(); }
			});
		
		// Show the caret only while the text area has focus.
		
		textArea.addFocusListener(
					new FocusListener() {
				public void focusGained(FocusEvent e) {
					textArea.getCaret().setVisible(true); }
				public void focusLost(FocusEvent e) {
					textArea.getCaret().setVisible(false); }
			});
	}
    
    /**
     * Returns null for the empty line after the final separator, whose index equals
     * helpIds.size(), and for offsets that cannot be mapped.
     */
    private String getHelpId(int offset) {
    	try {
    		int line = textArea.getLineOfOffset(offset);
    		if (line < 0 || line >= helpIds.size())
    			return null;
    		return helpIds.get(line);
    	} catch (BadLocationException e) {
    		return null;
    	}
    }
    
    private void showHelp() {
    	String id = getHelpId(textArea.getCaretPosition());
		if (id != null)
			frontend.getHelpViewer().viewError(id);
    }

	@Override
	public void dialogClosing(WWindow w) {
		// The window is hidden, not disposed, so the trace and its help ids remain when it is
		// shown again.
		clearButton.requestFocusInWindow();
		w.setVisible(false);
	}

    public WindowLogger(final Frontend frontend) {

    	Event.checkIsEventDispatchThread();

		this.frontend = frontend;
		// The platform separator ends every appended line, so a saved trace uses the platform's
		// line endings.
		this.lineSeparator = System.getProperty("line.separator");

		addedLineTime = 0;
		size = 0;
		helpIds = new LinkedList<String>();

		buildDialog();

		// Runs on the event thread every 100 ms for the life of the logger; after an append at
		// t=1000 ms, ticks up to 1500 ms move the scroll bar to its maximum unless the user is
		// dragging it.
		Timer timer = new Timer(100,
					new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				Event.checkIsEventDispatchThread();

				// Scroll to the bottom shortly after lines have been added
				if (System.currentTimeMillis() < addedLineTime + 500) {
					JScrollBar scrollBar =
						scrollPane.getVerticalScrollBar();
					if (! scrollBar.getValueIsAdjusting())
						scrollBar.setValue(scrollBar.getMaximum());
				}
			}
		});
		timer.start();
    }

    public void writeLine(final String helpId, final String string) {
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				if (size >= MAX_LINES) {
					try {
						textArea.replaceRange("", 0,
							textArea.getLineStartOffset(1));
					} catch (BadLocationException e) {}
					helpIds.removeFirst(); 
				}
				textArea.append(string + lineSeparator);
				helpIds.add(helpId);
				++ size;
				addedLineTime = System.currentTimeMillis();
			}
		});
	}
	
	/**
	 * Ask for a file and save the trace display contents to it.
	 */
	private void saveTrace() {
		StatusBar statusBar = frontend.getStatusBar();
		File file = fileChooser.chooseSaveFile(
				frontend.getProduct().getName() + ": Save Trace",
				"Save", "Save trace to selected file");
		// A null file means the user cancelled the chooser, so nothing is written and no message
		// is shown.
		if (file == null)
			return;
		try {
			// Text is written as UTF-8; the writer is closed even if writing fails, and any
			// IOException from opening, writing or closing goes to the status bar.
			BufferedWriter out = new BufferedWriter(new OutputStreamWriter(
					new FileOutputStream(file), "UTF-8"));
			try {
				save(out);
			} finally {
				out.close();
			}
			statusBar.showMessage("Trace saved");
		} catch (IOException e) {
			statusBar.showError("Can't save trace\n" + Exceptions.getMessage(e));
		}
	}

	/**
	 * Save the trace display contents to the buffer.
	 * 
	 * @param fileWriter to write to.
	 * @throws IOException if writing to the file failed.
	 */
	
	public void save(BufferedWriter fileWriter) throws IOException {
		Event.checkIsEventDispatchThread();
		// Writes the whole text area as displayed, including the separator after the last line.
		fileWriter.write(textArea.getText());
	}

	@Override
	public void showDialog() {
		Event.checkIsEventDispatchThread();
		dialog.showDialog();
	}

	@Override
	public void hideDialog() {
		Event.checkIsEventDispatchThread();
		dialog.hideDialog();
	}
}
