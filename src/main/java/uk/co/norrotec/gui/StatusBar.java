package uk.co.norrotec.gui;

import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.UIManager;
import javax.swing.border.Border;

import uk.co.norrotec.event.Event;
import uk.co.norrotec.event.ValueEvent;
import uk.co.norrotec.event.ValueEventSource;
import uk.co.norrotec.event.ValueListener;
import uk.co.norrotec.util.Exceptions;
import uk.co.norrotec.util.Helpful;
import uk.co.norrotec.util.Reporter;

/**
 * Status bar.
 */
public class StatusBar extends JPanel implements Reporter {

    /**
     * Everything the bar shows is added to this panel after a horizontal strut, in the order icon,
     * then text, then any buttons; reset() rebuilds that order.
     */
    private final JLabel icon;
    private final JLabel text;
    private final Icon errorIcon;
    private final Icon warningIcon;
    private final Icon informationIcon;
    private final Border border;
    private ValueListener clearListener;
    private Action cancelAction;
    private Action clearAction;
    private final String id;
    /**
     * These record which kind of message is showing. showMessage and showInfo are refused while
     * either is set, showWarning is refused while hasError is set, and showError always replaces
     * what is shown. Only clear() or a new message resets them.
     */
    private boolean hasError, hasWarning;
    private final ValueEventSource statusListeners;
    private final HelpViewer helpViewer;
    private String helpId;
    private final Action helpAction;

    /**
     * Constructor.
     *
     * @param id
     *            the id of the panel
     * @param helpViewer
     *            help viewer
     */
    public StatusBar(String id, HelpViewer helpViewer) {
        // Builds the bar with a three-line sample text so the preferred size fits a message of
        // that size, then clear() blanks it. Must be called on the event dispatch thread.
        super();
        Event.checkIsEventDispatchThread();
        this.id = id;
        this.helpViewer = helpViewer;
        border = BorderFactory.createLoweredBevelBorder();
        errorIcon = UIManager.getIcon("OptionPane.errorIcon");
        warningIcon = UIManager.getIcon("OptionPane.warningIcon");
        informationIcon = UIManager.getIcon("OptionPane.informationIcon");
        setLayout(new BoxLayout(this, BoxLayout.X_AXIS));

        icon = new JLabel();
        // Three lines of 45 characters set the text label's minimum size, which the sizing code
        // below reads before clear() empties the label.
        String line = "This_is_an_example_line_that_is_45_chars_long<br>";
        text = new JLabel("<html>" + line + line + line);
        clearListener = null;
        cancelAction = null;
        clearAction = null;
        hasError = false;
        hasWarning = false;
        statusListeners = new ValueEventSource();
        helpId = null;

        add(Box.createHorizontalStrut(10));
        add(icon);
        add(text);

        helpAction = new AbstractAction("Error Help") {
            public void actionPerformed(ActionEvent event) {
                Event.checkIsEventDispatchThread();
                if (helpViewer != null && helpId != null)
                    helpViewer.viewError(helpId);
            }
        };
        helpAction.putValue(Action.SHORT_DESCRIPTION,
                            "Get help on this error message");
        // F4 opens error help only while this binding is present. reset() removes it, and
        // addButtons() puts it back only when a help viewer and a help id are both present.
        getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
                                                           KeyStroke.getKeyStroke(KeyEvent.VK_F4,
                                                                                  0),
                                                           "error_help");
        getActionMap().put("error_help", helpAction);

        // set preferred size
        Dimension dim = text.getMinimumSize();
        // The preferred size is the icon width plus the text width, and the taller of the two
        // heights, plus 2 pixels each way. For example, a 32x32 icon and a 300x48 text give
        // 334x50. A missing error icon counts as zero.
        int height = (errorIcon == null) ? 0 : errorIcon.getIconHeight();
        if (dim.height > height)
            height = dim.height;
        int width = (errorIcon == null) ? 0 : errorIcon.getIconWidth();
        width += dim.width;
        setPreferredSize(new Dimension(width + 2, height + 2));

        clear();
    }

    /**
     * Constructor.
     *
     * @param id
     *            the id of the panel
     */
    public StatusBar(String id) {
        this(id, null);
    }

    /**
     * Get a listener that will clear the status bar.
     *
     * @param clearId
     *            the ID of the message being cleared
     * @return a listener that will clear the status bar
     */
    public ValueListener getClearListener(final String clearId) {
        Event.checkIsEventDispatchThread();
        // Only one listener is ever created, so the clearId it captures is the one passed on the
        // first call.
        if (clearListener == null)
            clearListener = new ValueListener() {
                public void valueChanged(ValueEvent event) {
                    clear(clearId);
                }
            };
        return clearListener;
    }

    /*
     * Reset the status bar to a blank state.
     */
    private void reset() {
        // All children are removed and the strut, icon and text are added back, so buttons from
        // the previous message are dropped. The F4 binding and help id are cleared as well.
        removeAll();
        helpId = null;
        getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).
                                                       remove(KeyStroke.getKeyStroke(KeyEvent.VK_F4,
                                                                                     0));
        setBorder(null);
        text.setText("");
        icon.setIcon(null);
        add(Box.createHorizontalStrut(10));
        add(icon);
        add(text);
    }

    /*
     * Redisplay the status bar.
     */
    private void redisplay(boolean hasError, boolean hasWarning) {
        revalidate();
        repaint();
        if (hasError != this.hasError) {
            this.hasError = hasError;
            statusListeners.fireValueChanged(this);
        }
        if (hasWarning != this.hasWarning) {
            this.hasWarning = hasWarning;
            statusListeners.fireValueChanged(this);
        }
    }

    /*
     * Escape a string for HTML.
     */
    private void escapeString(StringBuilder sb, String s) {
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            switch (ch) {
            case '&':
                sb.append("&amp;");
                break;

            case '<':
                sb.append("&lt;");
                break;

            case '>':
                sb.append("&gt;");
                break;

            case '"':
                sb.append("&quot;");
                break;

            default:
                sb.append(ch);
                break;
            }
        }
    }

    /*
     * Show the text.
     */
    private void showText(String string) {
        // Each non-empty line is escaped and the lines are joined with <br>. Empty lines are
        // dropped, so "a\n\nb\n" shows as "<html>a<br>b".
        String lines[] = string.split("\n");
        StringBuilder sb = new StringBuilder();
        sb.append("<html>");
        boolean first = true;
        for (int i = 0; i < lines.length; i++) {
            if (lines[i].length() == 0)
                continue;
            if (!first)
                sb.append("<br>");
            escapeString(sb, lines[i]);
            first = false;
        }
        text.setText(sb.toString());
    }

    /*
     * Add a button.
     */
    private void addButton(Action action) {
        if (action == null)
            return;
        JButton button = new JButton(action);
        // Clicking the button does not take keyboard focus from the component being edited.
        button.setRequestFocusEnabled(false);
        add(button);
    }

    /*
     * Add buttons.
     */
    private void addButtons(Action[] actions) {
        for (Action action : actions)
            addButton(action);
        // The help button and F4 key are offered only when a help id was set before this call, so
        // callers set this.helpId first.
        if (helpViewer != null && helpId != null) {
            addButton(helpAction);
            getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).
                                                           put(KeyStroke.getKeyStroke(KeyEvent.VK_F4,
                                                                                      0),
                                                               "error_help");
        }
    }

    /**
     * Clear the status bar unconditionally.
     */
    public final void clear() {
        // A call from another thread is re-posted to the event dispatch thread, so the components
        // and flags are only touched there. The same pattern is used in the show methods below.
        if (!EventQueue.isDispatchThread()) {
            EventQueue.invokeLater(new Runnable() {
                public void run() {
                    clear();
                }
            });
            return;
        }
        reset();
        redisplay(false, false);
    }

    /**
     * Clear the status bar.
     *
     * @param clearId
     *            the ID of the message being cleared
     */
    public final void clear(final String clearId) {
        if (!EventQueue.isDispatchThread()) {
            EventQueue.invokeLater(new Runnable() {
                public void run() {
                    clear(clearId);
                }
            });
            return;
        }
        reset();
        redisplay(false, false);
    }

    /**
     * Show a general message.
     *
     * @param helpId
     *            the help id, or null if none
     * @param message
     *            the message
     * @param actions
     *            the actions which should result in the status display being
     *            cleared
     */
    public void showMessage(final String helpId, final String message,
                            final Action... actions) {
        if (!EventQueue.isDispatchThread()) {
            EventQueue.invokeLater(new Runnable() {
                public void run() {
                    showMessage(helpId, message, actions);
                }
            });
            return;
        }
        // A plain message cannot replace a warning or error. It is dropped, not queued.
        if (hasWarning || hasError)
            // do not override warnings and errors
            return;
        reset();
        this.helpId = helpId;
        setBorder(border);
        showText(message);
        addButtons(actions);
        redisplay(false, false);
    }

    /**
     * Show a general message, without a help id.
     *
     * @param message
     *            the message
     * @param actions
     *            the actions which should result in the status display being
     *            cleared
     */
    public void showMessage(String message, Action... actions) {
        showMessage(null, message, actions);
    }

    /**
     * Show a formatted general message.
     *
     * @param format
     *            the format
     * @param args
     *            the arguments to insert into the format
     */
    public void showMessage(String format, Object... args) {
        // With no actions, the message stays until something else calls clear() or replaces it.
        showMessage(String.format(format, args), new Action[0]);
    }

    /**
     * Show an error message.
     *
     * @param helpId
     *            the help id, or null if none
     * @param message
     *            the message
     * @param actions
     *            the actions which should result in the status display being
     *            cleared
     */
    public void showError(final String helpId, final String message,
                          final Action... actions) {
        if (!EventQueue.isDispatchThread()) {
            EventQueue.invokeLater(new Runnable() {
                public void run() {
                    showError(helpId, message, actions);
                }
            });
            return;
        }
        reset();
        this.helpId = helpId;
        setBorder(border);
        showText(message);
        icon.setIcon(errorIcon);
        addButtons(actions);
        redisplay(true, false);
    }

    /**
     * Show an error message.
     *
     * @param message
     *            the message
     * @param actions
     *            the actions which should result in the status display being
     *            cleared
     */
    public void showError(String message, Action... actions) {
        showError(null, message, actions);
    }

    /**
     * Show a formatted error message.
     *
     * @param format
     *            the format
     * @param args
     *            the arguments to insert into the format
     */
    public void showError(String format, Object... args) {
        showError(String.format(format, args), new Action[0]);
    }

    /**
     * Show a warning message.
     *
     * @param helpId
     *            the help id, or null if none
     * @param message
     *            the message
     * @param actions
     *            the actions which should result in the status display being
     *            cleared
     */
    public void showWarning(final String helpId, final String message,
                            final Action... actions) {
        if (!EventQueue.isDispatchThread()) {
            EventQueue.invokeLater(new Runnable() {
                public void run() {
                    showWarning(helpId, message, actions);
                }
            });
            return;
        }
        // A warning replaces plain and info messages and other warnings, but never an error.
        if (hasError)
            // do not override errors
            return;
        reset();
        this.helpId = helpId;
        setBorder(border);
        showText(message);
        icon.setIcon(warningIcon);
        addButtons(actions);
        redisplay(false, true);
    }

    /**
     * Show a warning message, without a help id.
     *
     * @param message
     *            the message
     * @param actions
     *            the actions which should result in the status display being
     *            cleared
     */
    public void showWarning(String message, Action... actions) {
        showWarning(null, message, actions);
    }

    /**
     * Get a persistent clear action.
     */
    public Action getClearAction() {
        if (clearAction == null) {
            clearAction = new AbstractAction("Clear") {
                public void actionPerformed(ActionEvent event) {
                    clear();
                }
            };
            // Both this action and the cancel action use C as their mnemonic.
            clearAction.putValue(Action.MNEMONIC_KEY, KeyEvent.VK_C);
            clearAction.putValue(Action.SHORT_DESCRIPTION,
                                 "Clear status bar message");
        }
        return clearAction;
    }

    /**
     * Get a temporary cancel action.
     */
    public Action getCancelAction() {
        if (cancelAction == null) {
            cancelAction = new AbstractAction("Cancel") {
                public void actionPerformed(ActionEvent event) {
                    clear();
                }
            };
            cancelAction.putValue(Action.MNEMONIC_KEY, KeyEvent.VK_C);
        }
        return cancelAction;
    }

    /**
     * Show a helpful information message.
     *
     * @param helpId
     *            the help id, or null if none
     * @param message
     *            the message
     * @param actions
     *            the actions which should result in the status display being
     *            cleared
     */
    public void showInfo(final String helpId, final String message,
                         final Action... actions) {
        if (!EventQueue.isDispatchThread()) {
            EventQueue.invokeLater(new Runnable() {
                public void run() {
                    showInfo(helpId, message, actions);
                }
            });
            return;
        }
        if (hasWarning || hasError)
            // do not override warnings and errors
            return;
        reset();
        this.helpId = helpId;
        setBorder(border);
        showText(message);
        icon.setIcon(informationIcon);
        addButtons(actions);
        redisplay(false, false);
    }

    /**
     * Show a helpful information message, without a help id.
     *
     * @param message
     *            the message
     * @param actions
     *            the actions which should result in the status display being
     *            cleared
     */
    public void showInfo(String message, Action... actions) {
        showInfo(null, message, actions);
    }

    /**
     * Show an exception message.
     *
     * @param t
     *            the exception
     * @param actions
     *            the actions which should result in the status display being
     *            cleared
     */
    public void showException(Throwable t, Action... actions) {
        String message = Exceptions.getMessage(t);
        // Exceptions implementing Helpful supply a help id, which enables the help button and F4.
        if (t instanceof Helpful)
            showError(((Helpful) t).getHelpId(), message, actions);
        else
            showError(message, actions);
    }

    /**
     * Indicate whether there was an error message.
     *
     * @return true, if an error was displayed
     */
    public boolean hasError() {
        return hasError;
    }

    /**
     * Indicate whether there was a warning message.
     *
     * @return true, if a warning was displayed
     */
    public boolean hasWarning() {
        return hasWarning;
    }

    /**
     * Log a warning message.
     *
     * @param id
     *            the error id, or null if none
     * @param format
     *            the format
     * @param args
     *            the arguments to insert into the format
     */
    public void warn(String id, String format, Object... args) {
        // The logging methods attach the Clear action, so the message stays until the user clears
        // it or another message replaces it.
        showWarning(id, String.format(format, args), getClearAction());
    }

    /**
     * Log a fatal message.
     *
     * @param format
     *            the format
     * @param args
     *            the arguments to insert into the format
     * @return false always
     */
    public boolean fatal(String format, Object... args) {
        showError((String) null, String.format(format, args), getClearAction());
        return false;
    }

    /**
     * Log a fatal exception message.
     *
     * @param t
     *            the exception
     * @param format
     *            the format
     * @param args
     *            the arguments to insert into the format
     * @return false always
     */
    public boolean fatal(Throwable t, String format, Object... args) {
        // The throwable is not used. Only the formatted text is shown.
        showError((String) null, String.format(format, args), getClearAction());
        return false;
    }

    /**
     * Log an error message.
     *
     * @param id
     *            the error id, or null if none
     * @param format
     *            the format
     * @param args
     *            the arguments to insert into the format
     */
    public void error(String id, String format, Object... args) {
        showError(id, String.format(format, args), getClearAction());
    }

    /**
     * Log an information message.
     *
     * @param id
     *            the message id, or null if none
     * @param format
     *            the format
     * @param args
     *            the arguments to insert into the format
     */
    public void info(String id, String format, Object... args) {
        showInfo(id, String.format(format, args), getClearAction());
    }

    /**
     * Trace. Ignored by the status bar.
     *
     * @param id
     *            the trace id, or null if none
     * @param format
     *            the format
     * @param args
     *            the arguments to insert into the format
     */
    public void trace(String id, String format, Object... args) {
    }

    /**
     * Log a debug message. Ignored by the status bar.
     *
     * @param format
     *            the format
     * @param args
     *            the arguments to insert into the format
     * @return true always
     */
    public boolean debug(String format, Object... args) {
        return true;
    }

    /**
     * Add a status listener.
     *
     * Status listeners receive status events when the error or warning state
     * changes. Use hasError() and hasWarning() to find out which has changed
     * and what the new state is.
     *
     * @param listener
     *            status event listener
     */
    public void addStatusListener(ValueListener listener) {
        statusListeners.addListener(listener);
    }

    /**
     * Remove a status listener.
     *
     * @param listener
     *            status event listener
     */
    public void removeStatusListener(ValueListener listener) {
        statusListeners.removeListener(listener);
    }

}
