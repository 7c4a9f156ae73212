package uk.co.norrotec.gui;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.WindowConstants;

import uk.co.norrotec.event.Event;

/**
 * A class that creates and manages a dialog window containing a JPanel and a button panel.
 * <ul>
 * <li>Creation <br>
 * The definition of the dialog window is instantiated using the createModal and createNonModal
 * methods. Passing a parent window allows the new dialog to be placed relative to the parent.
 * <li>Content <br>
 * The JPanel occupying the centre of the dialog window forms the content, and is normally added to
 * using setContent. The content JComponent typically contains multiple components, such as a
 * GridBagPanel and a JScrollPane. The alternative more complicated method of adding to the JPanel
 * is to use getContentPane and muck around with the BorderLayout.
 * <li>Buttons <br>
 * The button panel contains any number of buttons, placed at the bottom of the dialog window.
 * <ul>
 * <li>A standard Cancel button can be added using addCancelButton.
 * <li>OK type buttons can be added using addButton. When the processing associated with the button
 * completes the dialog can be hidden using hideDialog.
 * <li>Buttons that are used to get help use addHelpButton.
 * </ul>
 * <li>Hiding the dialog window <br>
 * Two standard actions when the user closes a dialog are HIDE_ON_CLOSE and DISPOSE_ON_CLOSE. In
 * addition a setCloseAction method provides a way of providing additional action when the user
 * closes it, which is useful if there is unsaved data in the dialog that must be prompted for
 * prior to disposal.
 * <li>Displaying the dialog window <br>
 * Windows are not displayed by the createModal and createNonModal methods, which allows the user
 * to configure the window, for example by setting the location. A prepare method is provided to
 * allow the sized and location to be calculated and set. The dialog must be displayed with the
 * showDialog method.
 * <ul>
 * <li>It is important to do things like fill the dialog window fields prior to calling showDialog,
 * otherwise the user will see partially filled fields for a while.
 * </ul>
 * </ul>
 */
public class SimpleDialog {
	/**
	 * The wrapped window. It may be a non-modal dialog, a modal dialog or a frame, depending on
	 * which factory method created it.
	 */
	protected WWindow dialog;
	private ButtonPanel buttonPanel;
	private JPanel mainPanel;
	private DialogCloseAction closeAction;
	private WWindow parent;
	/**
	 * Set once the size and location have been calculated. After that, setMinimumSize throws and
	 * prepare and showDialog keep the first size and position.
	 */
	private boolean sized = false;
	private int minWidth = 100;
	private int minHeight = 50;
	/**
	 * Stateless, so a single instance is shared by every SimpleDialog.
	 */
	static private DialogCloseAction hideOnClose = new DialogCloseAction() {
		@Override
		public void dialogClosing(WWindow dialog) {
			dialog.setVisible(false);
		}
	};
	static private DialogCloseAction disposeOnClose = new DialogCloseAction() {
		@Override
		public void dialogClosing(WWindow dialog) {
			dialog.dispose();
		}
	};

	/**
	 * Create a non-modal dialog window. No components are added to the dialog window to allow the
	 * caller to customise it, or in particular to set the location by calling setLocation,
	 * <b>before</b> it is prepared using the {@link #prepare} method.
	 * 
	 * @param parent
	 *            the window relative to which the dialog window is placed
	 * @return the dialog window so that it can be customised before use
	 */
	public static SimpleDialog createNonModal(WWindow parent) {
		return new SimpleDialog(parent, WDialog.createNonModal(parent));
	}

	/**
	 * Create a modal dialog window. No components are added to the dialog window to allow the
	 * caller to customise it, or in particular to set the location by calling setLocation,
	 * <b>before</b> it is prepared using the {@link #prepare} method.
	 * 
	 * @param parent
	 *            the window with which the dialog is modal, and relative to which the dialog
	 *            window is placed
	 * @return the dialog window so that it can be customised before use
	 */
	public static SimpleDialog createModal(WWindow parent) {
		return new SimpleDialog(parent, WDialog.createModal(parent));
	}

	/**
	 * Create an application frame. No components are added to the dialog frame to allow the caller
	 * to customise it, or in particular to set the location by calling setLocation,
	 * <b>before</b> it is prepared using the {@link #prepare} method.
	 * 
	 * @param parent
	 *            the window which is the ancestor of the frame
	 * @return the dialog window so that it can be customised before use
	 */
	public static SimpleDialog createFrame(WWindow parent) {
		return new SimpleDialog(parent, WFrame.create(parent));
	}

	/**
	 * Constructor.
	 * 
	 * @param parent
	 *            the parent window, or null
	 * @param dialog
	 *            the newly created dialog window
	 * @noinspection ThisEscapedInObjectConstruction
	 */
	private SimpleDialog(final WWindow parent, final WWindow dialog) {
		// Swing components are built and wired here, so this must run on the event dispatch
		// thread.
		Event.checkIsEventDispatchThread();
		this.parent = parent;
		this.dialog = dialog;

		Container contentPane = dialog.getContentPane();

		mainPanel = new JPanel();
		mainPanel.setLayout(new BorderLayout());
		contentPane.add(mainPanel, BorderLayout.CENTER);

		// Default button panel. setButtonPanel adds its replacement under the same SOUTH
		// constraint of mainPanel.
		buttonPanel = new ButtonPanel();
		mainPanel.add(buttonPanel, BorderLayout.SOUTH);

		// By default, closing only hides the window, so the same dialog can be shown again.
		closeAction = hideOnClose;

		// The window does nothing on its own when closed. Every close from the title bar then goes
		// through closeAction, which can prompt first or decline to close.
		dialog.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		dialog.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent event) {
				// closeAction is read when the event arrives, so a later setCloseAction also
				// changes what this listener does.
				closeAction.dialogClosing(dialog);
			}
		});
		AbstractAction escapeAction = new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent event) {
				closeAction.dialogClosing(dialog);
			}
		};
		// Escape runs the same close action as the title bar close button.
		Gui.addShortCut(dialog.getRootPane(), "ESCAPE_KEY", KeyEvent.VK_ESCAPE, 0, escapeAction);
		Gui.addEnableToolTipShortCut(dialog.getRootPane());
	}

	/**
	 * Set the content of the dialog window.
	 * 
	 * @param content
	 *            the content
	 */
	public void setContent(JComponent content) {
		mainPanel.add(content, BorderLayout.CENTER);
	}

	/**
	 * Add a status bar to the dialog window so that the user gets immediate feedback for errors in
	 * the dialog.
	 * 
	 * @param statusBar
	 *            the status bar
	 */
	public void setStatusBar(StatusBar statusBar) {
		// Placed at SOUTH of the content pane, outside mainPanel, so the status bar sits below the
		// button panel.
		dialog.getContentPane().add(statusBar, BorderLayout.SOUTH);
	}

	/**
	 * Add a button panel to the dialog window so that buttons can be added.
	 * 
	 * @param buttonPanel
	 *            the button panel
	 */
	public void setButtonPanel(ButtonPanel buttonPanel) {
		this.buttonPanel = buttonPanel;
		mainPanel.add(buttonPanel, BorderLayout.SOUTH);
	}

	/**
	 * Set the close action which is the action executed when the user pushes the cancel button. It
	 * is also executed when the dialog is closed, either using the 'X' button on the title bar
	 * (assuming it is visible), or by pressing the escape key.
	 * <p>
	 * There are two standard close actions, HIDE_ON_CLOSE and DISPOSE_ON_CLOSE, which hide the
	 * dialog, or dispose of it, respectively. If another close action is set then it must dispose
	 * of the dialog under all circumstances.
	 * <p>
	 * This method has the same effect as {@link #setDefaultCloseOperation}.
	 * 
	 * @param closeAction
	 *            the close action
	 */
	public void setCloseAction(DialogCloseAction closeAction) {
		this.closeAction = closeAction;
	}

	/**
	 * Set what happens when the dialog is closed.
	 * 
	 * @param operation
	 *            close operation
	 */
	public void setDefaultCloseOperation(int operation) {
		// Only HIDE_ON_CLOSE and DISPOSE_ON_CLOSE are accepted, and either one replaces any custom
		// close action. DO_NOTHING_ON_CLOSE, EXIT_ON_CLOSE and any other value throw.
		switch (operation) {
			case WindowConstants.HIDE_ON_CLOSE:
				closeAction = hideOnClose;
			break;
			case WindowConstants.DISPOSE_ON_CLOSE:
				closeAction = disposeOnClose;
			break;
			default:
				throw (new IllegalArgumentException("Illegal close operation"));
		}
	}

	/**
	 * Set the minimum size of the dialog. Note that this must be done before the dialog is
	 * prepared or shown.
	 * 
	 * @param width
	 *            the minimum dialog width
	 * @param height
	 *            the minimum dialog height
	 */
	public void setMinimumSize(int width, int height) {
		// The size is calculated only once, so a minimum set afterwards could never be applied.
		if (sized)
			throw new IllegalStateException("Already sized");
		minWidth = width;
		minHeight = height;
	}

	/**
	 * Set the size of the dialog.
	 * 
	 * @noinspection MagicNumber
	 */
	private void setSize() {
		// pack gives the preferred size, and the minimums then raise it. For example, a packed
		// 80x40 with the default minimums becomes 100x50, then 102x50 after the width increment
		// below.
		dialog.pack();
		int width = dialog.getWidth();
		int height = dialog.getHeight();

		if (width < minWidth)
			width = minWidth;
		if (height < minHeight)
			height = minHeight;
		// Two pixels of width are always added after the minimum is applied, so the final width is
		// at least minWidth + 2.
		width += 2;
		dialog.setSize(width, height);
	}

	/**
	 * Set the location of the dialog, either relative to the parent window and kept on the screen,
	 * or in the centre of the screen if the parent is null. If the platform chooses the location
	 * then this method is a no-op.
	 * 
	 * @noinspection MagicNumber
	 */
	private void setLocation() {
		int x, y;

		// A location chosen by the platform is left alone.
		if (dialog.isLocationByPlatform())
			return;
		if (parent == null) {
			// With no parent, the dialog is centred on the screen.
			dialog.setLocationRelativeTo(null);
		} else {
			int width = dialog.getWidth();
			int height = dialog.getHeight();
			Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();

			Dimension size = parent.getSize();
			// The parent must be showing, otherwise getLocationOnScreen throws.
			Point location = parent.getLocationOnScreen();
			// Centres the dialog on the parent's bottom-right corner. Parent at (100,100) sized
			// 400x300 with a 200x100 dialog gives x = 400, y = 350.
			x = location.x + size.width - width / 2;
			y = location.y + size.height - height / 2;

			// Right and bottom edges are pulled onto the screen first, then left and top. A dialog
			// larger than the screen therefore keeps its top-left corner visible.
			if (y + height > screenSize.height)
				y = screenSize.height - height;
			if (x + width > screenSize.width)
				x = screenSize.width - width;
			if (x < 0)
				x = 0;
			if (y < 0)
				y = 0;
			dialog.setLocation(x, y);
		}
	}

	/** Calculate the size and location, unless it has been done previously. */
	private void setSizeAndLocation() {
		Event.checkIsEventDispatchThread();
		// Only the first call sizes and places the dialog. Content added later does not resize it,
		// and a dialog the user has moved keeps its position when shown again.
		if (!sized) {
			setSize();
			setLocation();
			sized = true;
		}
	}

	/**
	 * Calculate the size and location of the dialog if none has been set previously. This method
	 * does not display the dialog, but it is done in such a way that call to the showDialog method
	 * will appear instantaneously.
	 */
	public void prepare() {
		Event.checkIsEventDispatchThread();
		setSizeAndLocation();
	}

	/** Display the dialog. The dialog is visible when the method returns. */
	public void showDialog() {
		Event.checkIsEventDispatchThread();
		setSizeAndLocation();
		// Requests the normal state, neither iconified nor maximised, before the window is shown.
		dialog.setExtendedState(Frame.NORMAL);
		dialog.setVisible(true);
	}

	/** Hide the dialog. */
	public void hideDialog() {
		Event.checkIsEventDispatchThread();
		// Runs the close action, so with DISPOSE_ON_CLOSE or a custom close action this disposes
		// rather than just hides.
		closeAction.dialogClosing(dialog);
	}

	/**
	 * Add a button to the display.
	 * 
	 * @param message
	 *            the button text
	 * @param toolTip
	 *            the tool tip text
	 * @param listener
	 *            the object to receive button activation events
	 * @return the button that has just been added to the button panel
	 */
	public JButton addButton(String message, String toolTip, ActionListener listener) {
		return buttonPanel.addButton(message, toolTip, listener);
	}

	/**
	 * Add a Close button to the dialog window, and set it to act as the default button. The
	 * displayed text is "Close".
	 * 
	 * @return the Close button that has just been added to the button panel
	 */
	public JButton addCloseButton() {
		JButton button =
				buttonPanel.addButton("Close", null, new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent event) {
						closeAction.dialogClosing(dialog);
					}
				});
		// The Close button becomes the default button, so RETURN closes the dialog.
		dialog.getRootPane().setDefaultButton(button);
		return button;
	}

	/**
	 * Add a Cancel button to the display. The displayed text is "Cancel".
	 * 
	 * @return the button that has just been added to the button panel
	 */
	public JButton addCancelButton() {
		// Runs the same close action as Close, but unlike Close it is not made the default button.
		return buttonPanel.addButton("Cancel", null, new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				closeAction.dialogClosing(dialog);
			}
		});
	}

	/**
	 * Add a button to the display. The displayed text is taken from the action.
	 * 
	 * @param action
	 *            the action associated with the button
	 * @return the button that has just been added to the button panel
	 */
	public JButton addButton(Action action) {
		return buttonPanel.addButton(action);
	}

	/**
	 * Set the action to perform if the user uses the help shortcut of the dialog.
	 * 
	 * @param helpAction
	 *            the action to perform for the help shortcut
	 */
	public void setHelpAction(Action helpAction) {
		Gui.addHelpShortCut(dialog.getRootPane(), helpAction);
	}

	/**
	 * Add a help button to the button bar. The associated action is also set as the window-level
	 * help action.
	 * 
	 * @param helpAction
	 *            the action to perform if the button is pushed or the help shortcut is used
	 * @return the help button so that it can be modified before use
	 */
	public JButton addHelpButton(Action helpAction) {
		JButton button = buttonPanel.addButton(helpAction);
		// The same action is also bound to the window's help shortcut.
		setHelpAction(helpAction);
		return button;
	}

	/**
	 * Set the default button for the dialog. Normally the default button is an OK button in an OK
	 * - Cancel pair. It is the button that is pushed if the user presses RETURN.
	 * 
	 * @param button
	 *            the default button
	 */
	public void setDefaultButton(JButton button) {
		dialog.getRootPane().setDefaultButton(button);
	}

	/**
	 * Set the title for the dialog.
	 * 
	 * @param title
	 *            the dialog title
	 */
	public void setTitle(String title) {
		dialog.setTitle(title);
	}

	/**
	 * Set whether the dialog can be resized by the user.
	 * 
	 * @param resizable
	 *            true iff the dialog can be resized
	 */
	public void setResizable(boolean resizable) {
		dialog.setResizable(resizable);
	}

	/**
	 * Set the cursor for this dialog.
	 * 
	 * @param cursor
	 *            the cursor
	 */
	public void setCursor(Cursor cursor) {
		dialog.setCursor(cursor);
	}
}
