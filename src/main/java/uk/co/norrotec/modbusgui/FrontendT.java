/*
 * Builds and runs the Swing main window for a Modbus tool around a Backend, wiring settings,
 * reporters, menus, toolbar and a tree of settings and command panels. topLevel sets up the
 * reporter chain, then on the event thread parses options, sets the look and feel and runs a
 * registration check. That check's callback builds, in order, the settings, file logging, the
 * backend and the GUI, then shows the window, loads configuration files named on the command line
 * and, with -auto, starts the backend. Backend state reports go into backendState, which drives
 * the run and load actions and is passed on to listeners added through addBackendStateListener.
 */
package uk.co.norrotec.modbusgui;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.DefaultButtonModel;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;
import javax.swing.UIManager;
import javax.swing.WindowConstants;

import uk.co.norrotec.event.ValueEvent;
import uk.co.norrotec.event.ValueListener;
import uk.co.norrotec.gui.Gui;
import uk.co.norrotec.gui.HelpViewer;
import uk.co.norrotec.gui.StatusBar;
import uk.co.norrotec.gui.TextCard;
import uk.co.norrotec.gui.TreePanel;
import uk.co.norrotec.gui.WFileChooser;
import uk.co.norrotec.gui.WFrame;
import uk.co.norrotec.registration.Registration;
import uk.co.norrotec.util.BroadcastReporter;
import uk.co.norrotec.util.Exceptions;
import uk.co.norrotec.util.FileReporter;
import uk.co.norrotec.util.StderrReporter;
import uk.co.norrotec.util.UncaughtExceptionHandler;
import uk.co.norrotec.util.Variable;

/** 
 * ModbusGui front end.
 */
public class FrontendT implements Frontend {
	/**
	 * Supplies the name, description, code, version and slave-mode flag used for titles, help
	 * tags, registration and backend construction.
	 */
	private final Product product;
	/**
	 * Set by both registration callbacks; when true the Register menu item is disabled.
	 */
	private boolean fullyRegistered = false;
	/**
	 * Set by the -auto option and cleared again if loading the command-line configuration files
	 * fails.
	 */
	private boolean autoTest = false;
	/**
	 * Guards the auto test so the command table sends all commands only on the first running
	 * report, not on later ones.
	 */
	private boolean autoTesting = false;
	/**
	 * Set by -debug before Registration.check runs, so it is already known when Settings and
	 * LogPanel are built.
	 */
	private boolean debugging = false;
	private WFrame mainFrame;
	private ConfigurationFile configurationFile;
	private WFileChooser traceFileChooser;
	private StatusBar statusBar;
	private TreePanel treePanel;
	private CommandTable commandTable;
	private CommandEdit commandEdit;
	/**
	 * Row of the last selected leaf pane; the tree listener compares it with a group header's row
	 * to tell which way the user was moving.
	 */
	private int lastSelectedRow = 1;
	private Action exitAction;
	private Action runAction;
	private JToggleButton runButton;
	private Action traceAction;
	private Action loadAction;
	private Action saveAction;
	private Action useBrowserAction;
	private JMenu viewMenu;
	private Action viewLogAction;
	private Settings settings;
	private Variable<Boolean> traceSetting;
	private Variable<Boolean> rawTraceSetting;
	private Variable<Boolean> intTraceSetting;
	private Variable<Boolean> readTraceSetting;
	private Variable<Boolean> writeTraceSetting;
	private Variable<Boolean> useBrowser;
	private HelpViewer helpViewer;
	private Backend backend;
	private BroadcastReporter reporterNSB;
	/**
	 * The status bar is added only to this broadcaster, never to reporterNSB, while the stderr,
	 * window and file reporters go to reporterNSB.
	 */
	private BroadcastReporter reporter;
	private StderrReporter stderrReporter;
	private WindowReporter windowReporter;
	private FileReporter fileReporter;
	private Thread.UncaughtExceptionHandler exceptionHandler;
	/**
	 * Returned by the is* methods and used by setEnabled until the backend reports its first state
	 * change.
	 */
	private BackendState backendState =
		new BackendState(false, true, true, false);
	/**
	 * Outside listeners; each backend state change is forwarded to them after the local fields are
	 * updated.
	 */
	private BackendState.Source backendListeners =
		new BackendState.Source();
	private JMenuItem registerMenuItem;

	/**
	 * Constructs the front end.
	 * 
	 * @param product the product
	 */
	public FrontendT(Product product) {
		this.product = product;
	}

	/*
	 * Build the settings.
	 */
	private void buildSettings() {
		// The Variable fields taken here are read by the trace and browser actions and the
		// toolbar, so this must run before buildGui.
		settings = new Settings(product, debugging);
		traceSetting = settings.getGeneral().getTracingSetting();
		intTraceSetting = settings.getGeneral().getIntTraceSetting();
		rawTraceSetting = settings.getGeneral().getRawTraceSetting();
		readTraceSetting = settings.getGeneral().getReadTraceSetting();
		writeTraceSetting = settings.getGeneral().getWriteTraceSetting();
		useBrowser = settings.getGeneral().getUseBrowser();
	}

	/*
	 * Build the GUI
	 */
	private void buildGui() {
		mainFrame = WFrame.create(null);
		mainFrame.setIconImages("image/wingsn");
		helpViewer = new HelpViewer(
			mainFrame, product.getName() + " - Help", useBrowser);
		helpViewer.setErrorPrefix("troubleshoot#");
		// Added to reporterNSB so the log dialog receives messages at the terminal level from the
		// logging settings.
		windowReporter = new WindowReporter(this,
			settings.getLogging().getTerminalLevel());
		windowReporter.setIncludeMillis(true);
		reporterNSB.addReporter(windowReporter);
		// Actions must exist before buildFrame wraps them in menus and toolbar buttons, and
		// statusBar only exists after buildFrame, so it is added to reporter afterwards.
		buildActions();
		buildFrame();
		reporter. addReporter(statusBar);
		// Needs both the backend, built before buildGui, and runButton, created inside buildFrame.
		setupListeners();
		traceFileChooser = new WFileChooser(mainFrame);
		// Created last; the load and save actions only reach it when clicked, so building the
		// actions earlier is fine.
		configurationFile = new ConfigurationFile(
			settings, product, this, reporter);
	}

	/**
	 * Add a back end state listener for changes on the current back end.
	 * Once added, the listener will be notified of the current backend
	 * state.
	 * 
	 * @param bsl listener to add
	 */
	public void addBackendStateListener(BackendState.Listener bsl) {
		backendListeners.addListener(bsl);
		// Sends the current state straight away so a new listener does not have to wait for the
		// next change.
		bsl.stateChanged(backendState);
	}

	/**
	 * Remove a back end state listener..
	 * 
	 * @param bsl listener to remove
	 */
	public void removeBackendStateListener(BackendState.Listener bsl) {
		backendListeners.removeListener(bsl);
	}

	/*
	 * Build the back end.
	 */
	private void buildBackend() {
		// Passes true for the third argument when the product has no slave mode.
		backend = new Backend(this, settings, !product.hasSlaveMode(),
			exceptionHandler, reporter, reporterNSB);
	}

	/**
	 * Returns whether the back end is running.
	 * 
	 * @return true if running, otherwise false
	 */
	public boolean isRunning() {
		return backendState.isRunning;
	}

	/**
	 * Returns whether the back end is stopped.
	 * 
	 * @return true if stopped, otherwise false
	 */
	public boolean isStopped() {
		return backendState.isStopped;
	}

	/**
	 * Returns whether the back end is in master mode
	 * 
	 * @return true if in master mode
	 */	
	public boolean isMaster() {
		return backendState.isMaster;
	}

	/**
	 * Returns whether the back end is in slave mode
	 * 
	 * @return true if in slave mode
	 */	
	public boolean isSlave() {
		return backendState.isSlave;
	}

	/**
	 * Returns the main window.
	 * 
	 * @return main window
	 */
	public WFrame getMainFrame() {
		return mainFrame;
	}
	
	/**
	 * Returns the product being displayed.
	 * 
	 * @return product
	 */
	public Product getProduct() {
		return product;
	}

	/**
	 * Returns the help viewer.
	 * 
	 * @return help viewer
	 */
	public HelpViewer getHelpViewer() {
		return helpViewer;
	}

	/**
	 * Returns an action to view a help file.
	 * 
	 * @param tag identifies the help file
	 * @return help action
	 */
	public Action getHelpAction(String tag) {
		return helpViewer.getAction(tag);
	}

	/**
	 * Returns the status bar.
	 * 
	 * @return status bar
	 */
	public StatusBar getStatusBar() {
		return statusBar;
	}
	
	/**
	 * Selects a panel by its name.
	 * 
	 * @param name of panel
	 */
	public void selectPanel(String name) {
		treePanel.setSelected(name);
	}

	/*
	 * Set whether items should be enabled or not.
	 */
	private void setEnabled() {
		// The button's selection is changed only when one of the two flags is set; otherwise it
		// keeps its last selection while the run action is disabled.
		if (backendState.isRunning || backendState.isStopped)
			runButton.setSelected(backendState.isRunning);
		runAction.setEnabled(backendState.isRunning || backendState.isStopped);
		// Configuration can be loaded only while the backend is stopped.
		loadAction.setEnabled(backendState.isStopped);
	}

	/*
	 * Set up listeners for Backend object.
	 */
	private void setupListeners() {
		backend.addStateListener(new BackendState.Listener() {

			public void stateChanged(BackendState bs) {
				// Stored first so setEnabled and the is* methods see the new state before
				// listeners are told.
				backendState = bs;
				setEnabled();
				backendListeners.reportState(bs);
				// With -auto, the first running report switches to the command table and sends
				// every command once.
				if (autoTest && backendState.isRunning && ! autoTesting) {
					autoTesting = true;
					treePanel.setSelected("command.table");
					commandTable.sendAllCommands(null);
				}
			}
		});
	}

	/*
	 * Contruct the actions.
	 */
	private void buildActions() {
		exitAction = new AbstractAction ("Exit") {
			public void actionPerformed (ActionEvent evt) {
				// Stops the backend before exiting, the same as the window-closing handler.
				backend.stop();
				System.exit(0);
			}
		};
		exitAction.putValue(Action.SHORT_DESCRIPTION, "Exit from program");
		exitAction.putValue(Action.MNEMONIC_KEY, KeyEvent.VK_X);
		exitAction.putValue(Action.ACCELERATOR_KEY,
			KeyStroke.getKeyStroke(KeyEvent.VK_Q, KeyEvent.CTRL_MASK));

		runAction = new AbstractAction ("Run") {
			public void actionPerformed (ActionEvent evt) {
				// Toggles: stopped clears the status bar and starts the backend, running stops it,
				// and any other state does nothing.
				if (backendState.isStopped) {
					statusBar.clear();
					backend.start();
				} else if (backendState.isRunning)
					backend.stop();
			}
		};
		runAction.putValue(Action.SHORT_DESCRIPTION, "Connect to slave");
		Gui.addShortCut(mainFrame.getRootPane(), "run_action",
			KeyEvent.VK_R, KeyEvent.CTRL_MASK, runAction);

		traceAction = new AbstractAction ("Trace") {
			public void actionPerformed (ActionEvent evt) {
				// Flips the trace setting; the toolbar button follows through the listener added
				// in buildToolBar.
				traceSetting.setValue(! traceSetting.getValue());
			}
		};
		traceAction.putValue(Action.SHORT_DESCRIPTION,
			"Turn tracing on or off");
		Gui.addShortCut(mainFrame.getRootPane(), "trace_action",
			KeyEvent.VK_T, KeyEvent.CTRL_MASK, traceAction);

		useBrowserAction = new AbstractAction("Use Browser") {
			public void actionPerformed (ActionEvent evt) {
				// Copies the selection of the toggle component that fired the event into the
				// setting.
				AbstractButton button = (AbstractButton) evt.getSource();
				useBrowser.setValue(button.isSelected());
			}
		};
		useBrowserAction.putValue(Action.SHORT_DESCRIPTION,
			"Use browser for viewing help");

		loadAction = new AbstractAction ("Load Configuration...") {
			public void actionPerformed (ActionEvent evt) {
				configurationFile.loadConfiguration();
			}
		};
		loadAction.putValue(Action.SHORT_DESCRIPTION,
			"Load configuration from file");
		loadAction.putValue(Action.MNEMONIC_KEY, KeyEvent.VK_L);
		loadAction.putValue(Action.ACCELERATOR_KEY,
			KeyStroke.getKeyStroke(KeyEvent.VK_L, KeyEvent.CTRL_MASK));

		saveAction = new AbstractAction ("Save Configuration...") {
			public void actionPerformed (ActionEvent evt) {
				configurationFile.saveConfiguration();
			}
		};
		saveAction.putValue(Action.SHORT_DESCRIPTION,
			"Save configuration to file");
		saveAction.putValue(Action.MNEMONIC_KEY, KeyEvent.VK_S);
		saveAction.putValue(Action.ACCELERATOR_KEY,
			KeyStroke.getKeyStroke(KeyEvent.VK_S, KeyEvent.CTRL_MASK));

		viewLogAction = new AbstractAction ("Log") {
			public void actionPerformed (ActionEvent evt) {
				// Shows the window reporter's log dialog.
				windowReporter.showDialog();
			}
		};
		viewLogAction.putValue(Action.SHORT_DESCRIPTION, "Display log window");
	}

	/*
	 * Builds the GUI panel containing the settings.
	 */
	private TreePanel buildSettingsPanel() {
		Action helpAction = helpViewer.getAction("settings");
		treePanel = new TreePanel(helpAction, false);
		treePanel.addValueListener(new ValueListener() {
			public void valueChanged(ValueEvent evt) {
				// Selecting a group header moves the selection off it, so only leaf panes stay
				// selected.
				final String tag = treePanel.getSelectedTag();
				final int row = treePanel.getSelectedRow();
				if (tag.equalsIgnoreCase("settings")) {
					// The settings header is first, so selection moves to the row below it.
					treePanel.setSelected(row + 1);
				} else if (tag.equalsIgnoreCase("commands")) {
					// Moves away from the header in the direction of travel: with lastSelectedRow
					// 3 and the header at row 7, row 8 is selected; with lastSelectedRow 9, row 6
					// is selected.
					treePanel.setSelected(row > lastSelectedRow ? row + 1 : row - 1);
				} else {
					// For a leaf pane, records its row and rebinds the help shortcut and the Enter
					// default button to that pane.
					lastSelectedRow = row;
					Action help = treePanel.getHelpAction();
					Gui.addHelpShortCut(mainFrame.getRootPane(), help);
					mainFrame.getRootPane().setDefaultButton(treePanel.getDefaultButton());
				}
			}
		});

		// Settings group
		String text =
			"<html><br>" +
			"This is where you define settings to be used by " +
			product.getName() + ".<br>" +
			"<br><br>";
		TextCard settingsCard = new TextCard("settings", "Settings",
			helpViewer.getAction("settings"), text);
		// Later panes are added as children of this card in the order they appear under Settings.
		TreePanel.Pane settingsPane = treePanel.addPane(settingsCard);

		// General
		settingsPane.addPane(
			new GeneralSettingsPanel(this, settings));
		// Interface
		settingsPane.addPane(new InterfaceSettingsPanel(
			this, false, settings.getSlaveInterface(), null));

		// Big value
		settingsPane.addPane(
			new BigValueSettingsPanel(
				this, settings.getBigValue(), null, null));

		// Log
		settingsPane.addPane(
			new LogPanel(this, settings.getLogging(), debugging, false));

		// Tracing
		settingsPane.addPane(
			new TracingPanel(this, settings, true));

		// Commands group
		text = "";
		TextCard commandsCard =
			new TextCard("commands", "Commands", null, text);
		TreePanel.Pane commandsPane = treePanel.addPane(commandsCard);
		// Commands
		commandTable = new CommandTable(this, backend, settings);
		commandsPane.addPane(commandTable);
		// Define commands
		CommandDefine commandDefine =
			new CommandDefine(this, backend, settings, reporterNSB);
		commandsPane.addPane(commandDefine);
		// Edit commands
		commandEdit =
			new CommandEdit(this, backend, settings, reporterNSB,
				commandDefine);
		commandsPane.addPane(commandEdit);

		// Make general settings page selected
		treePanel.setSelected("general");
		
		// Expand tree
		treePanel.expandAll();

		// Don't show the root of tree
		treePanel.setRootVisible(false);

		// Returned so buildFrame can place its panel in the centre of the window.
		return treePanel;
	}

	/*
	 * Construct the main frame.
	 */
	private void buildFrame() {

		// The title combines the product's name and description.
		mainFrame.setTitle(product.getName() + " - " +
				product.getDescription() + " - Norrotec");

		Container cp = mainFrame.getContentPane();

		buildMenus();

		// BorderLayout positions: toolbar on top, status bar at the bottom, tree panel filling the
		// centre.
		cp.add(buildToolBar(), "North");
		statusBar = new StatusBar("main", helpViewer);
		cp.add(statusBar, "South");
		cp.add(buildSettingsPanel().getPanel(), "Center");

		// Closing is handled by the listener below so the backend is stopped before the process
		// exits.
		mainFrame.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		mainFrame.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent evt) {
				backend.stop();
				System.exit(0);
			}
		});
		// Packing first gives the frame its preferred size before the resize listener compares
		// against it.
		mainFrame.pack();
		mainFrame.addComponentListener(new ComponentAdapter() {
			/*
			 * Don't allow window to be resized smaller than
			 * preferred size.
			 */
			@Override
			public void componentResized(ComponentEvent e) {
				// Clamps each dimension separately: with preferred 800x600 and a drag to 700x650,
				// the frame is reset to 800x650.
				Dimension d = mainFrame.getSize();
				Dimension p = mainFrame.getPreferredSize();
				if (d.width < p.width)
					d.width = p.width;
				if (d.height < p.height)
					d.height = p.height;
				mainFrame.setSize(d);
			}
		});
		// Centres the window only when the platform is not choosing its location; topLevel asks
		// the platform to choose.
		if (! mainFrame.isLocationByPlatform())
			mainFrame.setLocationRelativeTo(null);
	}

	/*
	 * Build the toolbar.
	 */
	private JToolBar buildToolBar() {

		JToolBar tools = new JToolBar();

		// Held in a field so setEnabled can keep its selection in step with the backend state.
		runButton = new JToggleButton(runAction);
		runButton.setFocusable(false);
		tools.add(runButton);

		final JToggleButton traceButton = new JToggleButton(traceAction);
		traceButton.setFocusable(false);
		// Keeps the button in step with the trace setting whatever changed it, including the
		// Ctrl+T shortcut.
		traceSetting.addValueListener(new ValueListener() {
			public void valueChanged(ValueEvent evt) {
				traceButton.setSelected(traceSetting.getValue());
			}
		});
		tools.add(traceButton);

		return tools;
	}

	/*
	 * Build the file menu.
	 * 
	 * @return file menu
	 */
	private JMenu buildFileMenu() {

		JMenu menu = new JMenu("File");

		menu.setMnemonic(KeyEvent.VK_F);

		menu.add(loadAction);
		menu.add(saveAction);
		menu.add(exitAction);

		return menu;
	}

	/*
	 * Build the view menu.
	 * 
	 * @return view menu
	 */
	private JMenu buildViewMenu() {

		JMenu menu = new JMenu("View");
		JMenuItem item;
		JCheckBoxMenuItem checkBoxItem;

		menu.setMnemonic(KeyEvent.VK_V);

		item = new JMenuItem(viewLogAction);
		item.setMnemonic(KeyEvent.VK_L);
		menu.add(item);

		checkBoxItem = new JCheckBoxMenuItem(Gui.toolTipsAction);
		checkBoxItem.setSelected(true);
		checkBoxItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F1,
			KeyEvent.SHIFT_MASK));
		// The model reads and writes the shared ToolTipManager directly, so the check mark always
		// shows the global tooltip setting.
		checkBoxItem.setModel(new DefaultButtonModel() {
			public boolean isSelected() {
				return ToolTipManager.sharedInstance().isEnabled();
			}
			public void setSelected(boolean b) {
				ToolTipManager.sharedInstance().setEnabled(b);
			}
		});
		menu.add(checkBoxItem);

		return menu;
	}

	/*
	 * Build the help menu.
	 * 
	 * @return help menu
	 */
	private JMenu buildHelpMenu() {

		JMenu menu = new JMenu("Help");
		Action action;
		JMenuItem item;

		menu.setMnemonic(KeyEvent.VK_H);

		action = new AbstractAction("Manual") {
			public void actionPerformed (ActionEvent evt) {
				// The manual's help tag is the product name in lower case.
				helpViewer.view(product.getName().toLowerCase());
			}
		};
		item = new JMenuItem(action);
		item.setMnemonic(KeyEvent.VK_M);
		menu.add(item);

		action = new AbstractAction ("Troubleshooting") {
			public void actionPerformed (ActionEvent evt) {
				helpViewer.view("troubleshoot");
			}
		};
		item = new JMenuItem(action);
		item.setMnemonic(KeyEvent.VK_T);
		menu.add(item);

		action = new AbstractAction("Release Notes") {
			public void actionPerformed (ActionEvent evt) {
				helpViewer.view("releases");
			}
		};
		item = new JMenuItem(action);
		item.setMnemonic(KeyEvent.VK_N);
		menu.add(item);

		action = new AbstractAction ("Register...") {
			public void actionPerformed (ActionEvent evt) {
				Registration.showDialog(
					product.getCode(),
					product.getVersion(),
					product.getName(),
					new Registration.Callback() {
						public void registered(boolean fullyRegistered) {
							// Once full registration is reported, the Register item is disabled.
							FrontendT.this.fullyRegistered = fullyRegistered;
							if (fullyRegistered)
								registerMenuItem.setEnabled(false);
						}
					});
			}
		};
		registerMenuItem = new JMenuItem(action);
		// Disabled at build time when the startup check already reported full registration.
		if (fullyRegistered)
			registerMenuItem.setEnabled(false);
		registerMenuItem.setMnemonic(KeyEvent.VK_R);
		menu.add(registerMenuItem);

		action = new AbstractAction ("About") {
			public void actionPerformed (ActionEvent evt) {
				// Passes this front end to the About dialog.
				About.createDialog(FrontendT.this).showDialog();
			}
		};
		item = new JMenuItem(action);
		item.setMnemonic(KeyEvent.VK_A);
		menu.add(item);

		return menu;
	}

	/*
	 * Build all menus.
	 */
	private void buildMenus() {

		JMenuBar mb = new JMenuBar();
		mainFrame.setJMenuBar(mb);
		mb.add(buildFileMenu());
		viewMenu = buildViewMenu();
		mb.add(viewMenu);
		mb.add(buildHelpMenu());
	}

	/*
	 * Load configuration files specified on command line.
	 */
	private boolean loadFiles(String[] args) {

		File file;

		for (String a : args) {
			// Arguments starting with "-" are options handled in topLevel and are skipped.
			if (a.startsWith("-"))
				continue;
			file = new File(a);
			try {
				// Canonicalising can throw; that shows an error and stops further loading.
				file = file.getCanonicalFile();
			} catch (IOException ex) {
				statusBar.showError("Can't load configuration\n" +
					Exceptions.getMessage(ex));
				return false;
			}
			// Stops at the first file that fails; with no file arguments the method returns true.
			if (! configurationFile.loadAndCheckConfigurationFile(file))
				return false;
		}
		return true;
	}

	/*
	 * Set the look and feel from the command line, if present.
	 */
	private void setLookAndFeel(String laf) {
		String className;

		// An unknown name leaves the current look and feel, and any exception from setLookAndFeel
		// is ignored, with the same result.
		try {
			if (laf == null || laf == "default")
				return;
			else if (laf.equals("metal"))
				className = UIManager.getCrossPlatformLookAndFeelClassName();
			else if (laf.equals("system"))
				className = UIManager.getSystemLookAndFeelClassName();
			else if (laf.equals("gtk"))
				className = "com.sun.java.swing.plaf.gtk.GTKLookAndFeel";
			else if (laf.equals("windows"))
				className = "com.sun.java.swing.plaf.windows.WindowsLookAndFeel";
			else if (laf.equals("nimbus"))
				className = "javax.swing.plaf.nimbus.NimbusLookAndFeel";
			else
				return;
			UIManager.setLookAndFeel(className);
		} catch (Exception ex) { }
	}

	/*
	 * Update file logging. Call when logging settings change.
	 */
	private void updateFileLogging() {
		String fileName;
		LogSettings logging;

		logging = settings.getLogging();
		fileName = logging.getFileName();
		try {
			// If the new file cannot be opened, the setting is reset to the file still in use and
			// an error is reported.
			fileReporter.setFile(fileName);
		} catch (FileNotFoundException e) {
			// revert to the file currently in use
			logging.setFileName(fileReporter.getFile());
			reporter.error(null, "Can't open log file %s",
				Exceptions.getMessage(e));
		}
	}

	/*
	 * Set up logging to file.
	 */
	private void setupFileLogging() {
		LogSettings logging;

		logging = settings.getLogging();
		// Level and maximum size come from the logging settings; the file itself is set by
		// updateFileLogging.
		fileReporter =
			new FileReporter(logging.getFileLevel(),
				logging.getFileSize());
		fileReporter.setIncludeMillis(true);
		fileReporter.setIncludeLevel(true);
		reporterNSB.addReporter(fileReporter);
		updateFileLogging();
		// Any change to the logging settings applies the file name again.
		logging.addValueListener(new ValueListener() {
			public void valueChanged(ValueEvent evt) {
				updateFileLogging();
			}
		});
	}

	/**
	 * Top level of the program.
	 * 
	 * @param args command line arguments
	 */
	public void topLevel(final String[] args) {

		// Set before any window is created so the main frame's isLocationByPlatform check sees it.
		System.setProperty("java.awt.Window.locationByPlatform", "true");

		// The reporter chain is built before any GUI work so early messages and uncaught
		// exceptions still reach stderr.
		reporterNSB = new BroadcastReporter();
		reporter = new BroadcastReporter(reporterNSB);
		stderrReporter = StderrReporter.getInstance();
		reporterNSB.addReporter(stderrReporter);
		exceptionHandler = new UncaughtExceptionHandler(reporterNSB);

		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				// Installs the handler on the event dispatch thread, where all later GUI work
				// runs.
				Thread.currentThread().setUncaughtExceptionHandler(exceptionHandler);
				String laf = null;
				for (String arg : args) {
					// For example "-laf=nimbus" gives "nimbus" after the five-character prefix.
					if (arg.startsWith("-laf="))
						laf = arg.substring(5);
					else if (arg.equals("-auto"))
						autoTest = true;
					else if (arg.equals("-debug"))
						debugging = true;
				}
				setLookAndFeel(laf);
				// Make tool tips stay until cursor moves away
				ToolTipManager.sharedInstance().setDismissDelay(Integer.MAX_VALUE);
				Gui.setAppClassName(product.getName());

				Registration.check(
					product.getCode(),
					product.getVersion(),
					product.getName(),
					new Registration.Callback() {
						public void registered(boolean fullyRegistered) {
							FrontendT.this.fullyRegistered = fullyRegistered;

							// Order matters: file logging and the backend need settings, and the
							// GUI needs the backend for its listeners and command panels.
							buildSettings();
							setupFileLogging();
							buildBackend();
							buildGui();
							// Gives the file reporter the status bar as its reporter; stderr
							// output then stops, since the window and file reporters now receive
							// messages.
							fileReporter.setReporter(statusBar);
							reporterNSB.removeReporter(stderrReporter);

							mainFrame.setVisible(true);
							// Files are loaded after the window is shown; any failure cancels the
							// auto test.
							if (! loadFiles(args))
								autoTest = false;
							// Starting the backend leads to a running report, which triggers the
							// auto test in setupListeners.
							if (autoTest)
								backend.start();
						}
					});
			}
		});
	}
}
