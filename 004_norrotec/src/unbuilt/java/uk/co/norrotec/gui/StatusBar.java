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
 * A status bar to enable the presentation of output messages and buttons to the user.
 * <p>
 * This class simplifies the presentation of messages that may have different
 * levels of severity to the user. The severities are error, warning, information,
 * and general message. A status bar starts out in cleared state, and once an error or
 * warning has been placed in it, it must be cleared before a message of lower priority
 * can be displayed.
 * </p>
 */
public class StatusBar extends JPanel implements Reporter {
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
	 * Priority flags. While hasError or hasWarning is set, lower-priority messages are dropped
	 * until clear is called.
	 */
	private boolean hasError;
	private boolean hasWarning;
	private final ValueEventSource statusListeners;
	private final HelpViewer helpViewer;
	private String helpId;
	private final Action helpAction;

	/** Create a new StatusBar. */
	public StatusBar(String id, final HelpViewer helpViewer) {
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
		// Sample text of three 45-character lines. It is used only to measure the label for the
		// preferred size below, and clear replaces it before the bar is used.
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
			@Override
			public void actionPerformed(ActionEvent event) {
				Event.checkIsEventDispatchThread();
				if (helpViewer != null && helpId != null)
					helpViewer.viewError(helpId);
			}
		};
		helpAction.putValue(Action.SHORT_DESCRIPTION, "Get help on this error message");
		// F4 is bound here. reset unbinds it, and addButtons binds it again only when help is
		// available.
		getInputMap(WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_F4, 0), "error_help");
		getActionMap().put("error_help", helpAction);

		/*
		 * Force the preferred size of the status bar to be the same as when a message with all
		 * icons is displayed.
		 */
		Dimension textSize = text.getMinimumSize();
		// Preferred size is max(icon height, three-line text height) high and icon width plus text
		// width wide, plus 2 pixels each way. A 32x32 icon with 300x48 text gives 334x50.
		int height = (errorIcon == null ? 0 : errorIcon.getIconHeight());
		if (textSize.height > height)
			height = textSize.height;
		int width = (errorIcon == null ? 0 : errorIcon.getIconWidth()) + textSize.width;

		setPreferredSize(new Dimension(width + 2, height + 2));
		// Replaces the sample text. The flags are already false, so no status listener fires.
		clear();
	}

	public StatusBar(String id) {
		this(id, null);
	}

	/**
	 * Return the clear listener, which can be added to a trigger so that the status bar is emptied
	 * automatically when the user takes some action. The trigger is defined elsewhere.
	 * @noinspection AnonymousInnerClass
	 */
	public ValueListener getClearListener(final String cid) {
		Event.checkIsEventDispatchThread();
		// Created only once, so the cid of the first call is the one captured; later calls return
		// the same listener.
		if (clearListener == null) {
			clearListener = new ValueListener() {
				@Override
				public void valueChanged(ValueEvent event) {
					clear(cid);
				}
			};
		}
		return (clearListener);
	}

	/** Tidy up prior to updating the displays. */
	private void reset() {
		// Drops the buttons of the previous message. Strut, icon and label are re-added in a fixed
		// order, so buttons always follow the text.
		removeAll();
		helpId = null;
		getInputMap(WHEN_IN_FOCUSED_WINDOW).remove(KeyStroke.getKeyStroke(KeyEvent.VK_F4, 0));
		setBorder(null);
		text.setText("");
		icon.setIcon(null);
		add(Box.createHorizontalStrut(10));
		add(icon);
		add(text);
	}

	/** Finish off after updating the displays. */
	private void redisplay(boolean hasError, boolean hasWarning) {
		revalidate();
		repaint();
		// Each flag that changes fires separately. Going from a warning to an error fires twice,
		// and at the first event both hasError and hasWarning are true.
		if (hasError != this.hasError) {
			this.hasError = hasError;
			statusListeners.fireValueChanged(this);
		}
		if (hasWarning != this.hasWarning) {
			this.hasWarning = hasWarning;
			statusListeners.fireValueChanged(this);
		}
	}

	/** Escape characters for HTML text. */
	private void escapeString(StringBuilder result, String message) {
		for (int i = 0; i < message.length(); i++) {
			char ch = message.charAt(i);
			switch (ch) {
				case '&':
					result.append("&amp;");
				break;
				case '<':
					result.append("&lt;");
				break;
				case '>':
					result.append("&gt;");
				break;
				case '"':
					result.append("&quot;");
				break;
				default:
					result.append(ch);
			}
		}
	}

	/** Display a message. */
	private void showText(String message) {
		// Blank lines are dropped and the rest are joined with <br>. "a\n\nb" becomes
		// "<html>a<br>b", and an empty message becomes just "<html>".
		String[] lines = message.split("\n");
		StringBuilder buffer = new StringBuilder();
		boolean first;

		buffer.append("<html>");
		first = true;
		for (int i = 0; i < lines.length; i++) {
			if (lines[i].length() != 0) {
				if (!first)
					buffer.append("<br>");
				escapeString(buffer, lines[i]);
				first = false;
			}
		}
		text.setText(buffer.toString());
	}

	/**
	 * Add a button to the status bar. The button can perform any of the actions appropriate to the
	 * context of the status bar.
	 * 
	 * @param action
	 *            the action to perform, or null to not do anything
	 */
	private void addButton(Action action) {
		if (action == null)
			return;
		JButton button = new JButton(action);
		// Clicking the button does not take focus away from the rest of the window.
		button.setRequestFocusEnabled(false);
		add(button);
	}

	/**
	 * Add the buttons for the actions, and a button to view help for the message displayed in the
	 * status bar if help is available.
	 */
	private void addButtons(Action[] actions) {
		for (Action action : actions) {
			addButton(action);
		}
		// The help button and F4 are added only when both a help viewer and a help ID exist.
		if (helpViewer != null && helpId != null) {
			addButton(helpAction);
			getInputMap(WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_F4, 0), "error_help");
		}
	}

	/** Clear out the status bar, removing all messages and buttons. */
	@Override
	public final void clear() {
		// Callable from any thread. Off the event dispatch thread the call is re-posted and
		// returns at once, so its effect is deferred.
		if (!EventQueue.isDispatchThread()) {
			EventQueue.invokeLater(new Runnable() {
				@Override
				public void run() {
					clear();
				}
			});
			return;
		}
		reset();
		redisplay(false, false);
	}

	/** Clear out the status bar, removing all messages and buttons. */
	public final void clear(final String cid) {
		if (!EventQueue.isDispatchThread()) {
			EventQueue.invokeLater(new Runnable() {
				@Override
				public void run() {
					clear(cid);
				}
			});
			return;
		}
		reset();
		redisplay(false, false);
	}

	/**
	 * Display a normal message. Nothing is displayed while an error or a warning is shown.
	 * 
	 * @param helpId
	 *            the ID of the help topic to be displayed, or null
	 * @param message
	 *            the message to be displayed
	 * @param actions
	 *            the list of buttons to be clicked by the user
	 */
	public void showMessage(final String helpId, final String message, final Action... actions) {
		if (!EventQueue.isDispatchThread()) {
			EventQueue.invokeLater(new Runnable() {
				@Override
				public void run() {
					showMessage(helpId, message, actions);
				}
			});
			return;
		}
		// Priority is error, then warning, then message or info. A lower-priority message is
		// silently discarded rather than queued.
		if (hasWarning || hasError) {
			return;
		}
		reset();
		this.helpId = helpId;
		setBorder(border);
		showText(message);
		addButtons(actions);
		redisplay(false, false);
	}

	/**
	 * Display a normal message. Nothing is displayed while an error or a warning is shown.
	 * 
	 * @param message
	 *            the message to be displayed
	 * @param actions
	 *            the list of buttons to be clicked by the user
	 */
	public void showMessage(String message, Action... actions) {
		showMessage(null, message, actions);
	}

	/**
	 * Display an error message, replacing any message currently shown.
	 * 
	 * @param helpId
	 *            the ID of the help topic to be displayed, or null
	 * @param message
	 *            the message to be displayed
	 * @param actions
	 *            the list of buttons to be clicked by the user
	 */
	public void showError(final String helpId, final String message, final Action... actions) {
		if (!EventQueue.isDispatchThread()) {
			EventQueue.invokeLater(new Runnable() {
				@Override
				public void run() {
					showError(helpId, message, actions);
				}
			});
			return;
		}
		// Errors are never blocked and replace whatever is shown, including another error.
		reset();
		this.helpId = helpId;
		setBorder(border);
		showText(message);
		icon.setIcon(errorIcon);
		addButtons(actions);
		redisplay(true, false);
	}

	/**
	 * Display an error message, replacing any message currently shown.
	 * 
	 * @param message
	 *            the message to be displayed
	 * @param actions
	 *            the list of buttons to be clicked by the user
	 */
	public void showError(String message, Action... actions) {
		showError(null, message, actions);
	}

	/**
	 * Display a warning message. Nothing is displayed while an error is shown.
	 * 
	 * @param helpId
	 *            the ID of the help topic to be displayed, or null
	 * @param message
	 *            the message to be displayed
	 * @param actions
	 *            the list of buttons to be clicked by the user
	 */
	public void showWarning(final String helpId, final String message, final Action... actions) {
		if (!EventQueue.isDispatchThread()) {
			EventQueue.invokeLater(new Runnable() {
				@Override
				public void run() {
					showWarning(helpId, message, actions);
				}
			});
			return;
		}
		// A warning replaces an info message or another warning, but not an error.
		if (hasError) {
			return;
		}
		reset();
		this.helpId = helpId;
		setBorder(border);
		showText(message);
		icon.setIcon(warningIcon);
		addButtons(actions);
		redisplay(false, true);
	}

	/**
	 * Display a warning message. Nothing is displayed while an error is shown.
	 * 
	 * @param message
	 *            the message to be displayed
	 * @param actions
	 *            the list of buttons to be clicked by the user
	 */
	public void showWarning(String message, Action... actions) {
		showWarning(null, message, actions);
	}

	/** Return the clear action. */
	public Action getClearAction() {
		if (clearAction == null) {
			clearAction = new AbstractAction("Clear") {
				@Override
				public void actionPerformed(ActionEvent event) {
					clear();
				}
			};
			clearAction.putValue(Action.MNEMONIC_KEY, KeyEvent.VK_C);
			clearAction.putValue(Action.SHORT_DESCRIPTION, "Clear status bar message");
		}
		return (clearAction);
	}

	/** Return the cancel action. */
	public Action getCancelAction() {
		if (cancelAction == null) {
			cancelAction = new AbstractAction("Cancel") {
				@Override
				public void actionPerformed(ActionEvent event) {
					clear();
				}
			};
			// Does the same as the clear action: it only empties the status bar.
			cancelAction.putValue(Action.MNEMONIC_KEY, KeyEvent.VK_C);
		}
		return cancelAction;
	}

	/**
	 * Display an information message. Nothing is displayed while an error or a warning is shown.
	 * 
	 * @param helpId
	 *            the ID of the help topic to be displayed, or null
	 * @param message
	 *            the message to be displayed
	 * @param actions
	 *            the list of buttons to be clicked by the user
	 */
	public void showInfo(final String helpId, final String message, final Action... actions) {
		if (!EventQueue.isDispatchThread()) {
			EventQueue.invokeLater(new Runnable() {
				@Override
				public void run() {
					showInfo(helpId, message, actions);
				}
			});
			return;
		}
		if (hasWarning || hasError) {
			return;
		}
		reset();
		this.helpId = helpId;
		setBorder(border);
		showText(message);
		icon.setIcon(informationIcon);
		addButtons(actions);
		redisplay(false, false);
	}

	/**
	 * Display an information message. Nothing is displayed while an error or a warning is shown.
	 * 
	 * @param message
	 *            the message to be displayed
	 * @param actions
	 *            the list of buttons to be clicked by the user
	 */
	public void showInfo(String message, Action... actions) {
		showInfo(null, message, actions);
	}

	/**
	 * @param throwable
	 *            the exception to report
	 * @param actions
	 *            the list of buttons to be clicked by the user
	 */
	public void showException(Throwable throwable, Action... actions) {
		String message = Exceptions.getMessage(throwable);

		// Helpful exceptions carry their own help topic, which is passed as the help ID.
		if (throwable instanceof Helpful)
			showError(((Helpful) throwable).getHelpId(), message, actions);
		else
			showError(message, actions);
	}

	/**
	 * @return true iff an error is currently being displayed
	 */
	public boolean hasError() {
		return hasError;
	}

	/**
	 * @return true iff a warning is currently being displayed
	 */
	public boolean hasWarning() {
		return hasWarning;
	}

	@Override
	public void warn(String where, String message) {
		// The where argument is used as the help ID.
		showWarning(where, message, getClearAction());
	}

	@Override
	public boolean fatal(String message) {
		// Always returns false.
		showError(null, message, getClearAction());
		return false;
	}

	@Override
	public boolean fatal(String message, Throwable throwable) {
		showError(null, message, getClearAction());
		return false;
	}

	@Override
	public void error(String where, String message) {
		showError(where, message, getClearAction());
	}

	/**
	 * Trace and debug output never appears on the status bar.
	 */
	@Override
	public void trace(String where, String message) {}

	@Override
	public void info(String where, String message) {
		showInfo(where, message, getClearAction());
	}

	@Override
	public void debug(String message) {}

	/**
	 * Add a status listener to the status bar. Whenever the status is updated the listener
	 * receives a value changed event. The status can be read using hasError and hasWarning.
	 * 
	 * @param listener
	 *            a listener to be triggered when the status changes
	 */
	public void addStatusListener(ValueListener listener) {
		statusListeners.addListener(listener);
	}

	/** Remove a status listener. */
	public void removeStatusListener(ValueListener listener) {
		statusListeners.removeListener(listener);
	}
}
