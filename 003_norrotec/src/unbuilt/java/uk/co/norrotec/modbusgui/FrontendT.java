/*
 * Builds and runs the Swing main window of a Modbus tool: settings, a backend, menus, a toolbar, a
 * status bar and a tree of settings and command panes. topLevel drives start-up: on the event
 * thread it reads the -laf= and -auto options, sets the look and feel and checks registration. The
 * registration callback then calls buildSettings, buildBackend and buildGui in that order, because
 * each one uses fields set by the one before. Backend states arrive through the listener added in
 * setupListeners. Each state is stored in backendState, used to enable the run and load controls,
 * and passed on to listeners registered through addBackendStateListener. Configuration files named
 * on the command line are loaded after the frame is shown, and with -auto the backend is started
 * and the command table is sent once it reports running.
 */
package uk.co.norrotec.modbusgui;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.URL;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.DefaultButtonModel;
import javax.swing.ImageIcon;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;
import javax.swing.UIManager;

import uk.co.norrotec.event.ValueEvent;
import uk.co.norrotec.event.ValueListener;
import uk.co.norrotec.gui.Gui;
import uk.co.norrotec.gui.HelpViewer;
import uk.co.norrotec.gui.StatusBar;
import uk.co.norrotec.gui.TextCard;
import uk.co.norrotec.gui.TreePanel;
import uk.co.norrotec.gui.UncaughtExceptionHandler;
import uk.co.norrotec.gui.WFileChooser;
import uk.co.norrotec.gui.WFrame;
import uk.co.norrotec.registration.Registration;
import uk.co.norrotec.util.Exceptions;
import uk.co.norrotec.util.Reporter;
import uk.co.norrotec.util.StderrReporter;
import uk.co.norrotec.util.Variable;

public class FrontendT implements Frontend {

	/**
	 * Supplies the name, description, code and version used in titles, dialogs and registration,
	 * and decides through hasSlaveMode how the backend is built.
	 */
	private final Product product;
	/**
	 * Set by both registration callbacks; if it is already true when the help menu is built, the
	 * Register item starts disabled.
	 */
	private boolean fullyRegistered = false;
	/**
	 * Set by the -auto argument and cleared again in topLevel if loading the command-line files
	 * fails.
	 */
	private boolean autoTest = false;
	/**
	 * Latches after the first auto-test run, so later running states do not send the commands
	 * again.
	 */
	private boolean autoTesting = false;
	private WFrame mainFrame;
	private ConfigurationFile configurationFile;
	private WFileChooser traceFileChooser;
	private StatusBar statusBar;
	private Image iconImage;
	private TreePanel treePanel;
	private CommandTable commandTable;
	private CommandEdit commandEdit;
	/**
	 * Row of the last real pane selected in the tree; it tells the selection listener which way to
	 * skip past the "commands" header node.
	 */
	private int lastSelectedRow = 1;
	private Action exitAction;
	private Action runAction;
	private JToggleButton runButton;
	private JCheckBoxMenuItem runMenuItem;
	private Action traceAction;
	private Action rawTraceAction;
	private Action loadAction;
	private Action saveAction;
	private Action saveTraceAction;
	private Action useBrowserAction;
	private JMenu viewMenu;
	private Action viewTraceAction;
	private Settings settings;
	private Variable<Boolean> traceSetting;
	private Variable<Boolean> rawTraceSetting;
	private Variable<Boolean> useBrowser;
	private WindowLogger logger;
	private HelpViewer helpViewer;
	private Backend backend;
	private Reporter reporter;
	private Thread.UncaughtExceptionHandler exceptionHandler;
	/**
	 * Replaced wholesale by each state the backend reports; until the first report, the
	 * isRunning-style getters and new listeners see this initial value.
	 */
	private BackendState backendState = new BackendState(false, true, true,
			false);
	/**
	 * Listeners registered by other parts of the program; each backend state is passed on to them
	 * after the frame's own controls are updated.
	 */
	private BackendState.Source backendListeners = new BackendState.Source();
	private JMenuItem registerMenuItem;

	public FrontendT(Product product) {
		this.product = product;
	}

	/**
	 * Build the list of settings.
	 */
	private void buildSettings() {
		// The reporter here is still the StderrReporter from topLevel, because the status bar that
		// later replaces it does not exist yet.
		settings = new Settings(product, reporter);
		// Caches the general trace, raw-trace and browser variables so the actions and menu items
		// can read and write them directly.
		traceSetting = settings.getGeneral().getTraceSetting();
		rawTraceSetting = settings.getGeneral().getRawTraceSetting();
		useBrowser = settings.getGeneral().getUseBrowser();
	}

	/**
	 * Build the main GUI frame.
	 */
	private void buildGui() {
		ClassLoader classLoader = FrontendT.class.getClassLoader();

		mainFrame = WFrame.create(null);
		// The window icon is looked up on the class path through this class's loader.
		URL resource = classLoader.getResource("image/wings.png");
		iconImage = new ImageIcon(resource).getImage();
		mainFrame.setIconImage(iconImage);
		// The help viewer receives the useBrowser variable, so changes made through that setting
		// reach the viewer.
		helpViewer = new HelpViewer(mainFrame, product.getName()
				+ " - Help", useBrowser);
		helpViewer.setErrorPrefix("troubleshoot#");

		// The logger is created and handed to the backend before the actions, because the trace
		// view and save actions both use it.
		logger = new WindowLogger(this);
		backend.setLogger(logger);
		// Order matters: the menus and toolbar are built from these actions, and the status bar
		// only exists after buildFrame. setupListeners needs runButton, runMenuItem, treePanel and
		// commandTable, which are all created inside buildFrame.
		buildActions();
		buildFrame();
		reporter = statusBar;
		setupListeners();

		// These are created last; loadAction and saveAction only use configurationFile when they
		// are performed.
		traceFileChooser = new WFileChooser(mainFrame);
		configurationFile = new ConfigurationFile(settings, product, this);
	}

	/**
	 * @see uk.co.norrotec.modbusgui.Frontend#addBackendStateListener(uk.co
	 *      .norrotec.modbusgui.BackendState.Listener)
	 */
	@Override
	public void addBackendStateListener(BackendState.Listener listener) {
		backendListeners.addListener(listener);
		// A new listener is given the current state straight away instead of waiting for the next
		// change.
		listener.stateChanged(backendState);
	}

	/**
	 * @see uk.co.norrotec.modbusgui.Frontend#removeBackendStateListener(uk.co
	 *      .norrotec.modbusgui.BackendState.Listener)
	 */
	@Override
	public void removeBackendStateListener(BackendState.Listener listener) {
		backendListeners.removeListener(listener);
	}

	/**
	 * Build the backend.
	 */
	private void buildBackend() {
		// The third argument is true exactly when the product has no slave mode.
		backend = new Backend(this, settings, !product.hasSlaveMode(),
				exceptionHandler);
	}

	/**
	 * Return <code>true</code> if the backend is currently running.
	 * 
	 * @return <code>true</code> if the backend is currently running, <code>
	 *         false</code> if not.
	 */
	@Override
	public boolean isRunning() {
		// These getters answer from the last reported backendState, not by querying the backend.
		return backendState.isRunning;
	}

	/**
	 * Return <code>true</code> if the backend is currently stopped.
	 * 
	 * @return <code>true</code> if the backend is currently
	 *         stopped, <code>false</code> if not.
	 */
	@Override
	public boolean isStopped() {
		return backendState.isStopped;
	}

	/**
	 * Return <code>true</code> if in master mode.
	 * 
	 * @return <code>true</code> if in master mode.
	 */
	@Override
	public boolean isMaster() {
		return backendState.isMaster;
	}

	/**
	 * Return <code>true</code> if in slave mode.
	 * 
	 * @return <code>true</code> if in slave mode.
	 */
	@Override
	public boolean isSlave() {
		return backendState.isSlave;
	}

	/**
	 * Return the top-level window.
	 * 
	 * @return the top-level window.
	 */
	@Override
	public WFrame getMainFrame() {
		return mainFrame;
	}

	/**
	 * Return the product.
	 * 
	 * @return the product.
	 */
	@Override
	public Product getProduct() {
		return product;
	}

	/**
	 * Return the help viewer object.
	 * 
	 * @return the help viewer object.
	 */
	@Override
	public HelpViewer getHelpViewer() {
		return helpViewer;
	}

	/**
	 * Return an action that will display the specified entry in the manual when
	 * performed.
	 * 
	 * @param name
	 *            Name of the section in the manual.
	 * @return an action that will display the specified entry in the manual.
	 */
	@Override
	public Action getHelpAction(String name) {
		// The name is a section of the manual; the viewer builds the action.
		return helpViewer.getAction(name);
	}

	/**
	 * Return the status bar.
	 * 
	 * @return The status bar.
	 */
	@Override
	public StatusBar getStatusBar() {
		return statusBar;
	}

	/**
	 * Select the specified panel.
	 * 
	 * @param name
	 *            Panel to be selected.
	 */
	@Override
	public void selectPanel(String name) {
		// Panes are selected by their tag, as in "command.table" used by the auto-test.
		treePanel.setSelected(name);
	}

	/**
	 * Set GUI elements to appropriate enabled/disabled state.
	 * 
	 */
	private void setEnabled() {
		// The toggle controls are only synced in a settled state. For example, isRunning true
		// selects both controls, while isRunning false with isStopped true clears them; if both
		// are false, their selection is left unchanged.
		if (backendState.isRunning || backendState.isStopped) {
			runButton.setSelected(backendState.isRunning);
			runMenuItem.setSelected(backendState.isRunning);
		}

		// Run (start or stop) is allowed in either settled state, but loading a configuration is
		// allowed only while stopped.
		runAction.setEnabled(backendState.isRunning
				|| backendState.isStopped);
		loadAction.setEnabled(backendState.isStopped);
	}

	/**
	 * Setup listeners.
	 * 
	 */
	private void setupListeners() {
		backend.addStateListener(new BackendState.Listener() {
			@Override
			public void stateChanged(BackendState backendState) {
				// Stores the state before calling setEnabled and the other listeners, because both
				// read it.
				FrontendT.this.backendState = backendState;
				setEnabled();
				FrontendT.this.backendListeners.reportState(backendState);
				// Auto-test fires only when -auto was given, the backend has just reported running
				// and it has not fired before.
				if (autoTest && FrontendT.this.backendState.isRunning
						&& !autoTesting) {
					autoTesting = true;
					treePanel.setSelected("command.table");
					commandTable.sendAllCommands(null);
				}
			}
		});
	}

	/**
	 * Build the actions.
	 * 
	 */
	private void buildActions() {
		exitAction = new AbstractAction("Exit") {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Stops the backend before exiting with status 0, the same sequence the
				// window-closing listener uses.
				backend.stop();
				System.exit(0);
			}
		};

		exitAction.putValue(Action.SHORT_DESCRIPTION, "Exit from program");
		exitAction
				.putValue(Action.MNEMONIC_KEY, KeyEvent.VK_X);
		exitAction.putValue(Action.ACCELERATOR_KEY,
				KeyStroke.getKeyStroke(KeyEvent.VK_Q, InputEvent.CTRL_MASK));

		runAction = new AbstractAction("Run") {
			@Override
			public void actionPerformed(ActionEvent e) {
				// runAction is shared by the toolbar toggle and the Action menu checkbox, so the
				// clicked control's new selected state decides whether to start or stop; the
				// source must be an AbstractButton.
				AbstractButton button = (AbstractButton) e.getSource();

				if (button.isSelected()) {
					statusBar.clear("1");
					backend.start();
				} else {
					backend.stop();
				}
			}
		};

		runAction.putValue(Action.SHORT_DESCRIPTION, "Connect to slave");

		traceAction = new AbstractAction("Trace") {
			@Override
			public void actionPerformed(ActionEvent e) {
				AbstractButton trace = (AbstractButton) e.getSource();

				// Only the setting is written here; the value listeners in buildToolBar and
				// buildActionMenu then bring the other trace controls into line.
				traceSetting.setValue(trace.isSelected());
			}
		};

		traceAction.putValue(Action.SHORT_DESCRIPTION,
				"Enable tracing of Modbus messages");

		rawTraceAction = new AbstractAction("Raw Trace") {
			@Override
			public void actionPerformed(ActionEvent e) {
				AbstractButton rawTrace = (AbstractButton) e.getSource();

				rawTraceSetting.setValue(rawTrace.isSelected());
			}
		};

		rawTraceAction.putValue(Action.SHORT_DESCRIPTION,
				"Enable raw tracing of sent and received data");

		useBrowserAction = new AbstractAction("Use Browser") {
			@Override
			public void actionPerformed(ActionEvent e) {
				AbstractButton useBrowserButton = (AbstractButton) e
						.getSource();

				useBrowser.setValue(useBrowserButton.isSelected());
			}
		};

		useBrowserAction.putValue(Action.SHORT_DESCRIPTION,
				"Use browser for viewing help");

		loadAction = new AbstractAction("Load Configuration...") {
			@Override
			public void actionPerformed(ActionEvent e) {
				configurationFile.loadConfiguration();
			}
		};

		loadAction.putValue(Action.SHORT_DESCRIPTION,
				"Load configuration from file");
		loadAction.putValue(Action.MNEMONIC_KEY, KeyEvent.VK_L);
		loadAction.putValue(Action.ACCELERATOR_KEY,
				KeyStroke.getKeyStroke(KeyEvent.VK_L, InputEvent.CTRL_MASK));

		saveAction = new AbstractAction("Save Configuration...") {
			@Override
			public void actionPerformed(ActionEvent e) {
				configurationFile.saveConfiguration();
			}
		};

		saveAction.putValue(Action.SHORT_DESCRIPTION,
				"Save configuration to file");
		saveAction.putValue(Action.MNEMONIC_KEY, KeyEvent.VK_S);
		saveAction.putValue(Action.ACCELERATOR_KEY,
				KeyStroke.getKeyStroke(KeyEvent.VK_S, InputEvent.CTRL_MASK));

		saveTraceAction = new AbstractAction("Save Trace...") {
			@Override
			public void actionPerformed(ActionEvent e) {
				saveTrace();
			}
		};

		saveTraceAction.putValue(Action.SHORT_DESCRIPTION,
				"Save trace to file");
		saveTraceAction.putValue(Action.MNEMONIC_KEY, KeyEvent.VK_T);

		// Has the same label as traceAction, but it opens the logger's trace window instead of
		// toggling tracing.
		viewTraceAction = new AbstractAction("Trace") {
			@Override
			public void actionPerformed(ActionEvent e) {
				logger.showDialog();
			}
		};

		viewTraceAction.putValue(Action.SHORT_DESCRIPTION,
				"Display trace window");
	}

	/**
	 * Save trace to a file. This method can be called from other modules.
	 * 
	 */
	@Override
	public void saveTrace() {
		statusBar.clear("2");

		File file = traceFileChooser.chooseSaveFile(product.getName()
				+ ": Save Trace", "Save", "Save trace to selected file");

		// When the chooser returns null, nothing is written and the status bar keeps the state
		// left by the clear("2") call.
		if (file != null) {
			statusBar.clear();
			statusBar.showMessage("Saving trace ...");
			saveTraceToFile(file);
		}
	}

	/**
	 * Save trace to file.
	 * 
	 * @param file
	 *            Name of the file to be saved to.
	 * @return <code>true</code> if the file was saved successfully;
	 *         <code>false</code> if there was a problem.
	 */
	private boolean saveTraceToFile(File file) {
		// Stays null until the writer is opened, so the finally block only closes a writer that
		// was actually created.
		BufferedWriter writer = null;

		try {
			// The trace is written as UTF-8. The writer is closed before success is reported, so
			// errors from that close are reported; the finally block closes it again, ignoring errors.
			writer = new BufferedWriter(new OutputStreamWriter(
					new FileOutputStream(file), "UTF-8"));
			logger.save(writer);
			writer.close();
			statusBar.showMessage("Trace saved");
			return true;
		} catch (IOException exc) {
			// Any IOException from opening, writing or the first close ends up here, and the
			// method reports it and returns false.
			statusBar.showError("Can't save trace\n"
					+ Exceptions.getMessage(exc));
			return false;
		} finally {
			if (writer != null) {
				try {
					writer.close();
				} catch (IOException exc) {
				}
			}
		}
	}

	/**
	 * Build the settings panel.
	 * 
	 * @return The settings panel.
	 */
	private TreePanel buildSettingsPanel() {
		Action helpAction = helpViewer.getAction("settings");

		treePanel = new TreePanel(helpAction, false);
		treePanel.addValueListener(new ValueListener() {
			@Override
			public void valueChanged(ValueEvent e) {
				String tag = treePanel.getSelectedTag();
				int row = treePanel.getSelectedRow();

				// The "settings" and "commands" nodes are headers, not panes, so selecting one
				// moves the selection on. For "commands", coming from below moves down: with
				// lastSelectedRow 4 and the header at row 5, row 6 is chosen. Coming back up from
				// row 7 moves up to row 4.
				if (tag.equals("settings")) {
					// Skip this node
					treePanel.setSelected(row + 1);
				} else if (tag.equals("commands")) {
					// Skip this node
					treePanel.setSelected((row > lastSelectedRow) ? row + 1
							: row - 1);
				} else {
					// Only real panes update lastSelectedRow, the frame's help shortcut and its
					// default button.
					lastSelectedRow = row;

					Action helpAction = treePanel.getHelpAction();
					Gui.addHelpShortCut(mainFrame.getRootPane(), helpAction);
					mainFrame.getRootPane().setDefaultButton(
							treePanel.getDefaultButton());
				}
			}
		});

		TextCard card = new TextCard("settings", "Settings",
				"<html><br>This is where you define settings to be used by "
						+ product.getName() + ".<br><br>" + "<br>");

		card.setHelpAction(helpViewer.getAction("settings"));

		// The tree has two branches: the settings card over the general, interface and big-value
		// panes, and the commands card over the table, define and edit panes.
		TreePanel.Pane top = treePanel.addPane(card);

		top.addPane(new GeneralSettingsPanel(this, settings));
		top.addPane(new InterfaceSettingsPanel(this, false, settings
				.getSlaveInterface(), null));
		top.addPane(new BigValueSettingsPanel(this, settings.getBigValue(), null));

		TextCard pollPanel = new TextCard("commands", "Commands", "");
		top = treePanel.addPane(pollPanel);
		// Kept in a field so the auto-test in setupListeners can call sendAllCommands on it.
		commandTable = new CommandTable(this, backend, settings);
		top.addPane(commandTable);

		CommandDefine commandDefine = new CommandDefine(this, backend, settings);
		top.addPane(commandDefine);

		// The edit pane is given the define pane it works with.
		commandEdit = new CommandEdit(this, backend, settings, commandDefine);
		top.addPane(commandEdit);

		// Starts with the pane tagged "general" selected, every branch expanded and the root node
		// hidden.
		treePanel.setSelected("general");
		treePanel.expandAll();
		treePanel.setRootVisible(false);
		return treePanel;
	}

	/**
	 * Build the frame.
	 * 
	 */
	private void buildFrame() {
		mainFrame
				.setTitle(product.getName() + " - " + product.getDescription()
						+ " - Norrotec");

		Container contentPane = mainFrame.getContentPane();

		// Menus come first because buildActionMenu creates runMenuItem; buildToolBar creates
		// runButton, and setEnabled uses both.
		buildMenus();
		contentPane.add(buildToolBar(), BorderLayout.NORTH);
		statusBar = new StatusBar("main", helpViewer);
		contentPane.add(statusBar, BorderLayout.SOUTH);
		contentPane.add(buildSettingsPanel().getPanel(), BorderLayout.CENTER);
		// Closing is handled by the listener below, so the backend is stopped before the JVM
		// exits.
		mainFrame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		mainFrame.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				backend.stop();
				System.exit(0);
			}
		});
		mainFrame.pack();
		// The frame is packed to its preferred size and then locked at that size.
		mainFrame.setResizable(false);

		/*
		 * Centre the frame unless its location is chosen by the platform.
		 */
		if (!mainFrame.isLocationByPlatform()) {
			mainFrame.setLocationRelativeTo(null);
		}
	}

	/**
	 * Build the toolbar.
	 * 
	 * @return the toolbar.
	 */
	private JToolBar buildToolBar() {
		JToolBar toolBar = new JToolBar();

		runButton = new JToggleButton(runAction);
		// The toolbar toggles never take keyboard focus away from the panes.
		runButton.setFocusable(false);
		toolBar.add(runButton);

		final JToggleButton traceButton = new JToggleButton(traceAction);
		traceButton.setFocusable(false);
		// Takes the setting's current value now; the listener below keeps the button in step with
		// later changes.
		traceButton.setSelected(traceSetting.getValue());
		traceSetting.addValueListener(new ValueListener() {
			@Override
			public void valueChanged(ValueEvent e) {
				traceButton.setSelected(traceSetting.getValue());
			}
		});
		toolBar.add(traceButton);
		return toolBar;
	}

	/**
	 * Build the file menu.
	 * 
	 * @return the file menu.
	 */
	private JMenu buildFileMenu() {
		JMenu menu = new JMenu("File");

		menu.setMnemonic(KeyEvent.VK_F);
		menu.add(loadAction);
		menu.add(saveAction);
		menu.add(saveTraceAction);
		menu.add(exitAction);
		return menu;
	}

	/**
	 * Build the popup menu.
	 * 
	 * @return the popup menu.
	 */
	private JPopupMenu buildPopupMenu() {
		JPopupMenu popup = new JPopupMenu();

		return popup;
	}

	/**
	 * Build the view menu.
	 * 
	 * @return the view menu.
	 */
	private JMenu buildViewMenu() {
		JMenu menu = new JMenu("View");

		menu.setMnemonic(KeyEvent.VK_V);
		JMenuItem traceMenuItem = new JMenuItem(viewTraceAction);
		traceMenuItem.setMnemonic(KeyEvent.VK_T);
		menu.add(traceMenuItem);

		JCheckBoxMenuItem toolTipsItem = new JCheckBoxMenuItem(
				Gui.toolTipsAction);

		toolTipsItem.setSelected(true);
		toolTipsItem.setMnemonic(KeyEvent.VK_L);
		toolTipsItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F1,
				InputEvent.SHIFT_MASK));
		// The replacement model reads and writes the shared ToolTipManager's enabled flag, so the
		// checkbox always reflects the global tooltip state. The setSelected(true) call above went
		// to the default model before this one was installed.
		toolTipsItem.setModel(new DefaultButtonModel() {
			@Override
			public boolean isSelected() {
				return ToolTipManager.sharedInstance().isEnabled();
			}

			@Override
			public void setSelected(boolean state) {
				ToolTipManager.sharedInstance().setEnabled(state);
			}
		});

		menu.add(toolTipsItem);
		return menu;
	}

	/**
	 * Build the edit menu.
	 * 
	 * @return the edit menu.
	 */
	private JMenu buildEditMenu() {
		JMenu menu = new JMenu("Edit");

		menu.setMnemonic(KeyEvent.VK_E);
		return menu;
	}

	/**
	 * Build the action menu.
	 * 
	 * @return the action menu.
	 */
	private JMenu buildActionMenu() {
		JMenu menu = new JMenu("Action");

		menu.setMnemonic(KeyEvent.VK_A);
		// Kept in a field so setEnabled can sync its tick with the backend state.
		runMenuItem = new JCheckBoxMenuItem(runAction);
		runMenuItem.setMnemonic(KeyEvent.VK_R);
		runMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_R,
				InputEvent.CTRL_MASK));
		menu.add(runMenuItem);
		menu.addSeparator();

		final JCheckBoxMenuItem traceItem = new JCheckBoxMenuItem(traceAction);
		traceItem.setSelected(traceSetting.getValue());
		traceSetting.addValueListener(new ValueListener() {
			@Override
			public void valueChanged(ValueEvent e) {
				traceItem.setSelected(traceSetting.getValue());
			}
		});
		traceItem.setMnemonic(KeyEvent.VK_T);
		traceItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_T,
				InputEvent.CTRL_MASK));
		menu.add(traceItem);

		final JCheckBoxMenuItem rawTraceItem = new JCheckBoxMenuItem(
				rawTraceAction);
		// The raw-trace item follows rawTraceSetting through this listener.
		rawTraceSetting.addValueListener(new ValueListener() {
			@Override
			public void valueChanged(ValueEvent e) {
				rawTraceItem.setSelected(rawTraceSetting.getValue());
			}
		});
		menu.add(rawTraceItem);

		return menu;
	}

	/**
	 * Build the help menu.
	 * 
	 * @return the help menu.
	 */
	private JMenu buildHelpMenu() {
		JMenu menu = new JMenu("Help");

		menu.setMnemonic(KeyEvent.VK_H);
		AbstractAction back = new AbstractAction("Manual") {
			@Override
			public void actionPerformed(ActionEvent e) {
				helpViewer.view("manual");
			}
		};
		JMenuItem manualItem = new JMenuItem(back);

		manualItem.setMnemonic(KeyEvent.VK_M);
		menu.add(manualItem);
		AbstractAction troubleshoot = new AbstractAction("Troubleshooting") {
			@Override
			public void actionPerformed(ActionEvent e) {
				helpViewer.view("troubleshoot");
			}
		};
		JMenuItem troubleshootItem = new JMenuItem(troubleshoot);

		troubleshootItem.setMnemonic(KeyEvent.VK_T);
		menu.add(troubleshootItem);
		AbstractAction registerAction = new AbstractAction("Register...") {
			@Override
			public void actionPerformed(ActionEvent e) {
				// The dialog's callback records whether registration is complete and disables the
				// Register item once it is.
				Registration.showDialog(product.getCode(), product.getVersion(),
						product.getName(), new Registration.Callback() {
							@Override
							public void registered(boolean complete) {
								fullyRegistered = complete;
								if (complete) {
									registerMenuItem.setEnabled(false);
								}
							}
						});
			}
		};
		registerMenuItem = new JMenuItem(registerAction);
		// fullyRegistered already holds the result of Registration.check, because topLevel builds
		// the GUI inside that check's callback.
		if (fullyRegistered) {
			registerMenuItem.setEnabled(false);
		}
		registerMenuItem.setMnemonic(KeyEvent.VK_R);
		menu.add(registerMenuItem);
		AbstractAction about = new AbstractAction("About") {
			@Override
			public void actionPerformed(ActionEvent e) {
				About.createDialog(FrontendT.this).showDialog();
			}
		};
		JMenuItem aboutItem = new JMenuItem(about);

		aboutItem.setMnemonic(KeyEvent.VK_A);
		menu.add(aboutItem);
		return menu;
	}

	/**
	 * Build the menus.
	 * 
	 */
	private void buildMenus() {
		JMenuBar menuBar = new JMenuBar();

		mainFrame.setJMenuBar(menuBar);
		menuBar.add(buildFileMenu());
		// Kept in the viewMenu field as well as added to the bar.
		viewMenu = buildViewMenu();
		menuBar.add(viewMenu);
		menuBar.add(buildActionMenu());
		menuBar.add(buildHelpMenu());
	}

	/**
	 * Load files given as command-line arguments.
	 * 
	 * @return <code>true</code> if all specified files were loaded successfully;
	 *         <code>false</code> if a problem occurred.
	 */
	private boolean loadFiles(String[] args) {
		// Arguments starting with "-" are options and are skipped. Every other argument is made
		// canonical and loaded as a configuration file in order, and the first failure returns
		// false. An empty array returns true.
		for (String arg : args) {
			if (!arg.startsWith("-")) {
				File fileName = new File(arg);

				try {
					fileName = fileName.getCanonicalFile();
				} catch (IOException exc) {
					statusBar.showError("Can't load configuration\n"
							+ Exceptions.getMessage(exc));
					return false;
				}

				if (!configurationFile.loadAndCheckConfigurationFile(fileName)) {
					return false;
				}
			}
		}

		return true;
	}

	/**
	 * Set the Look And Feel.
	 * 
	 * @param laf Name of Look and Feel to be used.
	 */
	private void setLookAndFeel(String laf) {
		try {
			String lafClass;

			// With no -laf= option, and for any unrecognised name, the system look and feel is
			// used. "default" leaves the current look and feel untouched, and any failure to set
			// it is ignored.
			if (laf == null) {
				lafClass = UIManager.getSystemLookAndFeelClassName();
			} else if (laf.equals("metal")) {
				lafClass = UIManager.getCrossPlatformLookAndFeelClassName();
			} else if (laf.equals("system")) {
				lafClass = UIManager.getSystemLookAndFeelClassName();
			} else if (laf.equals("gtk")) {
				lafClass = "com.sun.java.swing.plaf.gtk.GTKLookAndFeel";
			} else if (laf.equals("windows")) {
				lafClass = "com.sun.java.swing.plaf.windows.WindowsLookAndFeel";
			} else if (laf.equals("nimbus")) {
				lafClass = "javax.swing.plaf.nimbus.NimbusLookAndFeel";
			} else if (laf.equals("default")) {
				return;
			} else {
				lafClass = UIManager.getSystemLookAndFeelClassName();
			}

			UIManager.setLookAndFeel(lafClass);
		} catch (Exception e) {
			// Ignore
		}
	}

	/**
	 * Top level method.
	 * 
	 * @param args
	 *            Command-line arguments.
	 */
	public void topLevel(final String[] args) {
		// Set before any window is created, so that frames are placed by the platform; buildFrame
		// only centres the frame when that is not in effect.
		System.setProperty("java.awt.Window.locationByPlatform", "true");
		// Errors go to stderr until buildGui switches the reporter to the status bar.
		reporter = new StderrReporter();
		exceptionHandler = new UncaughtExceptionHandler(product
				.getName());
		// All GUI construction runs on the event dispatch thread, and the exception handler is
		// installed on that thread first.
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				Thread.currentThread()
						.setUncaughtExceptionHandler(exceptionHandler);

				String laf = null;

				for (String arg : args) {
					if (arg.startsWith("-laf=")) {
						// Drops the five-character "-laf=" prefix, so "-laf=nimbus" gives
						// "nimbus"; if the option is repeated, the last one wins.
						laf = arg.substring(5);
					} else if (arg.equals("-auto")) {
						autoTest = true;
					}
				}

				setLookAndFeel(laf);
				Gui.setAppClassName(product.getName());

				// Check level of registration, then set the GUI going
				Registration.check(product.getCode(), product.getVersion(),
						product.getName(), new Registration.Callback() {
							@Override
							public void registered(boolean complete) {
								fullyRegistered = complete;
								buildSettings();
								buildBackend();
								buildGui();
								mainFrame.setVisible(true);

								if (!loadFiles(args)) {
									// A failed load cancels the auto-test, so the backend is not
									// started automatically.
									autoTest = false;
								}

								if (autoTest) {
									// Once the backend reports running, the listener from
									// setupListeners selects the command table and sends all its
									// commands.
									backend.start();
								}
							}
						});
			}
		});
	}
}
