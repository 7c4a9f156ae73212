/*
 * Builds and runs the Swing main window of a Modbus tool, and serves as the Frontend that other
 * windows ask for the frame, help viewer, status bar and backend state. topLevel does all its work
 * on the event thread. It reads the command-line options, sets the look and feel, and waits for
 * the registration check to call back. Only then does it build the settings, the backend and the
 * GUI, in that order, because each step uses objects made by the one before. The same Action
 * objects sit on the toolbar, the menus and the popup; they drive the backend and the settings
 * Variables, and listeners on those Variables keep every toggle showing the same value. Each
 * backend state change is cached in backendState, used to enable or disable actions, and then
 * passed on to listeners registered here.
 */
package uk.co.norrotec.modbusgui;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.EventQueue;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.DefaultButtonModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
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
import javax.swing.WindowConstants;

import uk.co.norrotec.event.ValueEvent;
import uk.co.norrotec.event.ValueListener;
import uk.co.norrotec.gui.Gui;
import uk.co.norrotec.gui.HelpViewer;
import uk.co.norrotec.gui.StatusBar;
import uk.co.norrotec.gui.UncaughtExceptionHandler;
import uk.co.norrotec.gui.WFileChooser;
import uk.co.norrotec.gui.WFrame;
import uk.co.norrotec.modbus.Tracer;
import uk.co.norrotec.registration.Registration;
import uk.co.norrotec.util.Exceptions;
import uk.co.norrotec.util.Reporter;
import uk.co.norrotec.util.StderrReporter;
import uk.co.norrotec.util.ValueException;
import uk.co.norrotec.util.Variable;

/**
 * Most fields stay null until topLevel's registration callback runs buildSettings, buildBackend
 * and buildGui, so nothing except the constructor and topLevel should be used before then.
 */
public class FrontendR implements Frontend {
    private final Product product;
    /**
     * Set by the registration callbacks, both at startup and from the Help menu. buildHelpMenu
     * reads it to decide whether the Register item starts disabled, so it must be set before
     * buildGui runs, which topLevel does.
     */
    private boolean fullyRegistered = false;
    /**
     * Set by the "-auto" command-line option and cleared again if loading a configuration file
     * named on the command line fails. The backend is started at startup only if it is still true
     * after the files are loaded.
     */
    private boolean autoStart = false;
    private WFrame mainFrame;
    private ConfigurationFile configurationFile;
    private WFileChooser traceFileChooser;
    private WFileChooser csvFileChooser;
    private SettingsDialog settingsDialog;
    private StatusBar statusBar;
    private Image iconImage;
    private RegisterTable registerTable;
    private Action exitAction;
    private Action runAction;
    private JToggleButton runButton;
    private JCheckBoxMenuItem runMenuItem;
    private Action traceAction;
    private Action pollAction;
    private Action rawTraceAction;
    private Action logReadAction;
    private Action logWriteAction;
    private Action loadAction;
    private Action saveAction;
    private Action saveTraceAction;
    private Action csvSaveAction;
    private Action csvLoadAction;
    private Action addAction;
    private Action editAction;
    private Action deleteAction;
    private Action deleteAllAction;
    private Action configurationAction;
    private Action commandsAction;
    private Action sendCommandAction;
    private Action useBrowserAction;
    private JPopupMenu popupMenu;
    private JMenu viewMenu;
    private Action readAction;
    private Action writeAction;
    private Action pollOnceAction;
    private Action viewTraceAction;
    private Registers registers;
    private Settings settings;
    /**
     * These Variables are cached from Settings by buildSettings so that actions and listeners can
     * reach them directly. Each is shared: actions write to it and listeners update buttons and
     * tracers from it.
     */
    private Variable<Boolean> traceSetting;
    private Variable<Boolean> pollSetting;
    private Variable<Boolean> rawTraceSetting;
    private Variable<Boolean> logReadSetting;
    private Variable<Boolean> logWriteSetting;
    private Variable<Boolean> useBrowser;
    /**
     * Collects trace output. The same logger is given to the backend and wrapped by logTracer, so
     * backend traces and register read and write logs end up in one window, and saveTraceToFile
     * writes that window's content out.
     */
    private WindowLogger logger;
    private Tracer masterTracer;
    private Tracer slaveTracer;
    private Tracer logTracer;
    private HelpViewer helpViewer;
    private Backend backend;
    /**
     * Starts as a StderrReporter in topLevel and is replaced by the status bar in buildGui once
     * the status bar exists. Settings receives the value current when buildSettings runs, which is
     * the stderr reporter.
     */
    private Reporter reporter;
    private Thread.UncaughtExceptionHandler exceptionHandler;
    /**
     * Last state reported by the backend. Until the backend reports a change, this initial value
     * is what the isRunning/isStopped/isMaster/isSlave getters and newly added listeners see.
     */
    private BackendState backendState = new BackendState(false, true, true,
            false);
    /**
     * Listeners from other parts of the program. They get each backend state only after this class
     * has stored it and updated its own actions.
     */
    private BackendState.Source backendListeners = new BackendState.Source();
    /**
     * Kept in a field so the registration callback can disable the item after the menu has been
     * built.
     */
    private JMenuItem registerMenuItem;

    /**
     * Only stores the product; the window, settings and backend are built later by topLevel.
     */
    public FrontendR(Product product) {
        this.product = product;
    }

    /**
     * Must run before buildBackend and buildGui, since both use settings and registers. The
     * Variable references cached here are the ones every later listener attaches to.
     */
    private void buildSettings() {
        settings = new Settings(product, reporter);
        registers = settings.getRegisters();
        traceSetting = settings.getGeneral().getTraceSetting();
        pollSetting = settings.getGeneral().getPoll();
        rawTraceSetting = settings.getGeneral().getRawTraceSetting();
        logReadSetting = settings.getGeneral().getLogReadSetting();
        logWriteSetting = settings.getGeneral().getLogWriteSetting();
        useBrowser = settings.getGeneral().getUseBrowser();
    }

    /**
     * Order matters here. The logger must exist before the backend and logTracer use it, and the
     * actions must exist before buildFrame puts them on menus and the toolbar. The status bar is
     * created inside buildFrame, so the reporter switches to it only afterwards. setupListeners
     * follows buildFrame because setEnabled touches runButton and runMenuItem.
     */
    private void buildGui() {
        ClassLoader classLoader = FrontendR.class.getClassLoader();
        mainFrame = WFrame.create(null);
        // The icon is looked up by path on the class loader's classpath, relative to its root
        // rather than to this package.
        URL resource = classLoader.getResource("image/wings.png");
        iconImage = new ImageIcon(resource).getImage();
        mainFrame.setIconImage(iconImage);
        // The help viewer is passed the useBrowser Variable, so the "Use Browser" setting can
        // change how help is shown.
        helpViewer = new HelpViewer(mainFrame,
                product.getName() + " - Help",
                useBrowser);
        helpViewer.setErrorPrefix("troubleshoot#");
        logger = new WindowLogger(this);
        // The backend and the register tracer share this logger, so all trace output goes into one
        // window.
        backend.setLogger(logger);
        logTracer = new Tracer(logger);
        registers.setTracer(logTracer);
        buildActions();
        buildFrame();
        // From here on, settings-related errors go to the status bar instead of stderr.
        reporter = statusBar;
        setupListeners();
        traceFileChooser = new WFileChooser(mainFrame);
        csvFileChooser = new WFileChooser(mainFrame);
        // configurationFile and settingsDialog are created after the actions that use them. This
        // works because the actions only dereference these fields when they run, not when they are
        // built.
        configurationFile = new ConfigurationFile(settings, product, this);
        settingsDialog = new SettingsDialog(this, settings, backend);
    }

    @Override
    public void addBackendStateListener(BackendState.Listener listener) {
        backendListeners.addListener(listener);
        listener.stateChanged(backendState);
    }

    @Override
    public void removeBackendStateListener(BackendState.Listener listener) {
        backendListeners.removeListener(listener);
    }

    /**
     * Needs settings from buildSettings and exceptionHandler from topLevel. The third argument is
     * true exactly when the product has no slave mode.
     */
    private void buildBackend() {
        backend = new Backend(this, settings, !product.hasSlaveMode(),
                exceptionHandler);
    }

    /**
     * All four state getters read the cached backendState, which changes only when the backend's
     * state listener fires.
     */
    @Override
    public boolean isRunning() {
        return backendState.isRunning;
    }

    @Override
    public boolean isStopped() {
        return backendState.isStopped;
    }

    @Override
    public boolean isMaster() {
        return backendState.isMaster;
    }

    @Override
    public boolean isSlave() {
        return backendState.isSlave;
    }

    @Override
    public WFrame getMainFrame() {
        return mainFrame;
    }

    @Override
    public Product getProduct() {
        return product;
    }

    @Override
    public HelpViewer getHelpViewer() {
        return helpViewer;
    }

    @Override
    public Action getHelpAction(String target) {
        return helpViewer.getAction(target);
    }

    @Override
    public StatusBar getStatusBar() {
        return statusBar;
    }

    public SettingsDialog getSettingsDialog() {
        return settingsDialog;
    }

    /**
     * Panel names are the same strings the actions use, for example "register.add" or
     * "command.table".
     */
    @Override
    public void selectPanel(String panel) {
        settingsDialog.showDialog(panel);
    }

    /**
     * Recomputes which actions are enabled from the cached backend state and the register list. It
     * runs after every backend state change and every selection change. For example, when running
     * as master with one register selected, read, write and poll-once are enabled, while load,
     * import, add and delete are disabled because they need a stopped backend.
     */
    private void setEnabled() {
        boolean haveSelection = registers.getSelectedRegister()
                .getValue() != null;
        boolean haveRegisters = registers.getSize() != 0;
        // The Run toggles are set only in the running or stopped states. In any other state they
        // keep their current check mark, and runAction is disabled so they cannot be clicked.
        if (backendState.isRunning || backendState.isStopped) {
            runButton.setSelected(backendState.isRunning);
            runMenuItem.setSelected(backendState.isRunning);
        }
        runAction.setEnabled(backendState.isRunning
                || backendState.isStopped);
        pollAction.setEnabled(backendState.isMaster);
        // Reading or writing one register needs a running master and a selected register. Polling
        // all of them needs a running master and at least one register.
        readAction.setEnabled(backendState.isRunning
                && backendState.isMaster
                && haveSelection);
        writeAction.setEnabled(backendState.isRunning
                && backendState.isMaster
                && haveSelection);
        pollOnceAction.setEnabled(backendState.isRunning
                && backendState.isMaster
                && haveRegisters);
        // Changes to the register set are allowed only while stopped. editAction below depends
        // only on there being a selection.
        loadAction.setEnabled(backendState.isStopped);
        csvLoadAction.setEnabled(backendState.isStopped);
        addAction.setEnabled(backendState.isStopped);
        editAction.setEnabled(haveSelection);
        deleteAction.setEnabled(haveSelection && backendState.isStopped);
        deleteAllAction.setEnabled(haveRegisters && backendState.isStopped);
    }

    private void setupListeners() {
        backend.addStateListener(new BackendState.Listener() {
            @Override
            public void stateChanged(BackendState state) {
                // The field is stored before setEnabled runs, because setEnabled reads
                // backendState. Outside listeners are told last, so they see actions already
                // updated.
                FrontendR.this.backendState = state;
                setEnabled();
                backendListeners.reportState(state);
            }
        });
        // A change of selected register can switch read, write, edit and delete on or off.
        registers.getSelectedRegister().addValueListener(new ValueListener() {
            @Override
            public void valueChanged(ValueEvent e) {
                setEnabled();
            }
        });
        // Keeps logTracer's read logging in step with the setting, whether the change comes from
        // the menu, the settings dialog or a loaded configuration.
        logReadSetting.addValueListener(new ValueListener() {
            @Override
            public void valueChanged(ValueEvent e) {
                logTracer.setLogReadEnabled(logReadSetting.getValue());
            }
        });
        logWriteSetting.addValueListener(new ValueListener() {
            @Override
            public void valueChanged(ValueEvent e) {
                logTracer.setLogWriteEnabled(logWriteSetting.getValue());
            }
        });
        // Only products with slave mode listen for mode changes and pass the new mode straight to
        // the backend.
        if (product.hasSlaveMode()) {
            final Variable<Backend.Mode> mode = settings.getGeneral().getMode();
            mode.addValueListener(new ValueListener() {
                @Override
                public void valueChanged(ValueEvent e) {
                    backend.setMode(mode.getValue());
                }
            });
        }
        final BigValueSettings bigValue = settings.getBigValue();
        bigValue.addValueListener(new ValueListener() {
            @Override
            public void valueChanged(ValueEvent e) {
                // Register display flags follow the big-value settings each time they change.
                registers.setBigValueFlags(bigValue.getValue());
            }
        });
    }

    /**
     * Builds every Action used by the toolbar, menus and popup. Tooltips, mnemonics and
     * accelerators are set as Action properties, so every component built from an Action shares
     * them.
     */
    private void buildActions() {
        exitAction = new AbstractAction("Exit") {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Stops the backend before exiting. The window-close handler in buildFrame does
                // the same.
                backend.stop();
                System.exit(0);
            }
        };
        exitAction.putValue(Action.SHORT_DESCRIPTION,
                "Exit from program");
        exitAction.putValue(Action.MNEMONIC_KEY,
                (int)'X');
        exitAction.putValue(Action.ACCELERATOR_KEY,
                KeyStroke.getKeyStroke(KeyEvent.VK_Q,
                        InputEvent.CTRL_MASK));

        // Shared by runButton and runMenuItem, so the event source can be either one. By the time
        // this runs, the component's selected state already shows what the user asked for:
        // selected means start, cleared means stop.
        runAction = new AbstractAction("Run") {
            @Override
            public void actionPerformed(ActionEvent e) {
                AbstractButton button = (AbstractButton)e.getSource();
                if (button.isSelected()) {
                    if (!startBackend()) {
                        // A failed start (an edit that would not commit, or inconsistent
                        // registers) clears the toggle again so it does not show running. The
                        // other Run component is updated by setEnabled once the backend reports a
                        // state.
                        button.setSelected(false);
                    }
                } else {
                    backend.stop();
                }
            }
        };
        runAction.putValue(Action.SHORT_DESCRIPTION,
                "Connect to slave");
        // With slave mode, the Run tooltip follows the mode: for example "monitor" describes both
        // connecting and accepting requests. Without slave mode it stays "Connect to slave".
        if (product.hasSlaveMode()) {
            settings.getGeneral().getMode().addValueListener(
                    new ValueListener() {
                        @Override
                        public void valueChanged(ValueEvent e) {
                            String description;
                            switch (settings.getGeneral().getMode()
                                    .getValue()) {
                            case monitor:
                                description =
                                "Connect to slave and accept requests from masters";
                                break;
                            case master:
                                description = "Connect to slave";
                                break;
                            case slave:
                                description = "Accept requests from masters";
                                break;
                            default:
                                description = "Connect to slave";
                            }
                            runAction.putValue(Action.SHORT_DESCRIPTION,
                                    description);
                        }
                    });
        }

        // Writes the toggle's state into pollSetting. The listeners added in buildToolBar and
        // buildActionMenu then set both the toolbar button and the menu item, so the two stay the
        // same.
        pollAction = new AbstractAction("Poll") {
            @Override
            public void actionPerformed(ActionEvent e) {
                AbstractButton button = (AbstractButton)e.getSource();
                pollSetting.setValue(button.isSelected());
            }
        };
        pollAction.putValue(Action.SHORT_DESCRIPTION,
                "Enable automatic polling of all registers");

        // Same pattern as poll: the button writes traceSetting, and listeners on traceSetting
        // update both the toolbar button and the menu item.
        traceAction = new AbstractAction("Trace") {
            @Override
            public void actionPerformed(ActionEvent e) {
                AbstractButton button = (AbstractButton)e.getSource();
                traceSetting.setValue(button.isSelected());
            }
        };
        traceAction.putValue(Action.SHORT_DESCRIPTION,
                "Enable tracing of Modbus messages");

        // The raw, log-read and log-write actions only set their Variables. Only the Action-menu
        // check boxes listen back, because these settings have no toolbar button.
        rawTraceAction = new AbstractAction("Raw Trace") {
            @Override
            public void actionPerformed(ActionEvent e) {
                AbstractButton button = (AbstractButton)e.getSource();
                rawTraceSetting.setValue(button.isSelected());
            }
        };
        rawTraceAction.putValue(Action.SHORT_DESCRIPTION,
                "Enable raw tracing of sent and received data");
        
        logReadAction = new AbstractAction("Log Reads") {
            @Override
            public void actionPerformed(ActionEvent e) {
                AbstractButton button = (AbstractButton)e.getSource();
                logReadSetting.setValue(button.isSelected());
            }
        };
        logReadAction.putValue(Action.SHORT_DESCRIPTION,
                "Enable logging of register reads");

        logWriteAction = new AbstractAction("Log Writes") {
            @Override
            public void actionPerformed(ActionEvent e) {
                AbstractButton button = (AbstractButton)e.getSource();
                logWriteSetting.setValue(button.isSelected());
            }
        };
        logWriteAction.putValue(Action.SHORT_DESCRIPTION,
                "Enable logging of register writes");

        // Only writes the useBrowser Variable. The help viewer received that Variable in buildGui.
        useBrowserAction = new AbstractAction("Use Browser") {
            @Override
            public void actionPerformed(ActionEvent e) {
                AbstractButton button = (AbstractButton)e.getSource();
                useBrowser.setValue(button.isSelected());
            }
        };
        useBrowserAction.putValue(Action.SHORT_DESCRIPTION,
                "Use browser for viewing help");

        // Any edit in progress is cancelled, not committed, before loading, since the loaded
        // configuration replaces the table content.
        loadAction = new AbstractAction("Load Configuration...") {
            @Override
            public void actionPerformed(ActionEvent e) {
                registerTable.cancelEditing();
                configurationFile.loadConfiguration();
            }
        };
        loadAction.putValue(Action.SHORT_DESCRIPTION,
                "Load configuration from file");
        loadAction.putValue(Action.MNEMONIC_KEY,
                (int)'L');
        loadAction.putValue(Action.ACCELERATOR_KEY,
                KeyStroke.getKeyStroke(KeyEvent.VK_L,
                        InputEvent.CTRL_MASK));

        saveAction = new AbstractAction("Save Configuration...") {
            @Override
            public void actionPerformed(ActionEvent e) {
                // A cell edit in progress is committed first. If stopEditing returns false, saving
                // is abandoned.
                if (!registerTable.stopEditing()) {
                    return;
                }
                configurationFile.saveConfiguration();
            }
        };
        saveAction.putValue(Action.SHORT_DESCRIPTION,
                "Save configuration to file");
        saveAction.putValue(Action.MNEMONIC_KEY,
                (int)'S');
        saveAction.putValue(Action.ACCELERATOR_KEY,
                KeyStroke.getKeyStroke(KeyEvent.VK_S,
                        InputEvent.CTRL_MASK));

        // Has no accelerator, only the mnemonic T.
        saveTraceAction = new AbstractAction("Save Trace...") {
            @Override
            public void actionPerformed(ActionEvent e) {
                saveTrace();
            }
        };
        saveTraceAction.putValue(Action.SHORT_DESCRIPTION,
                "Save trace to file");
        saveTraceAction.putValue(Action.MNEMONIC_KEY,
                (int)'T');


        csvLoadAction = new AbstractAction("Import Registers...") {
            @Override
            public void actionPerformed(ActionEvent e) {
                // As with loading a configuration, a pending cell edit is dropped before the
                // import replaces registers.
                registerTable.cancelEditing();
                csvLoad();
            }
        };
        csvLoadAction.putValue(Action.SHORT_DESCRIPTION,
                "Import registers from CSV file");
        csvLoadAction.putValue(Action.MNEMONIC_KEY,
                (int)'I');

        csvSaveAction = new AbstractAction("Export Registers...") {
            @Override
            public void actionPerformed(ActionEvent e) {
                // The export goes ahead only if a pending cell edit commits.
                if (!registerTable.stopEditing()) {
                    return;
                }
                csvSave();
            }
        };
        csvSaveAction.putValue(Action.SHORT_DESCRIPTION,
                "Export registers to CSV file");
        csvSaveAction.putValue(Action.MNEMONIC_KEY,
                (int)'E');

        configurationAction = new AbstractAction("Configuration") {
            @Override
            public void actionPerformed(ActionEvent e) {
                settingsDialog.showDialog();
            }
        };
        configurationAction.putValue(Action.SHORT_DESCRIPTION,
                "Open configuration window");
        configurationAction.putValue(Action.MNEMONIC_KEY,
                (int)'C');
        // F7 with no modifier opens the settings dialog at whatever panel it chooses by default.
        configurationAction.putValue(Action.ACCELERATOR_KEY,
                KeyStroke.getKeyStroke(KeyEvent.VK_F7,
                        0));

        addAction = new AbstractAction("Add Register(s)...") {
            @Override
            public void actionPerformed(ActionEvent e) {
                // The add, edit, commands and send-command actions each open the settings dialog
                // at a named panel instead of their own window.
                settingsDialog.showDialog("register.add");
            }
        };
        addAction.putValue(Action.SHORT_DESCRIPTION,
                "Add register definitions");
        addAction.putValue(Action.MNEMONIC_KEY,
                (int)'R');

        editAction = new AbstractAction("Edit Register...") {
            @Override
            public void actionPerformed(ActionEvent e) {
                settingsDialog.showDialog("register.edit");
            }
        };
        editAction.putValue(Action.SHORT_DESCRIPTION,
                "Edit register definition");
        editAction.putValue(Action.MNEMONIC_KEY,
                (int)'E');

        // Deleting takes two steps. This action only shows a warning in the status bar with a
        // Delete action and the status bar's cancel action; registers are removed only when that
        // inner Delete is chosen.
        deleteAction = new AbstractAction("Delete Register(s)") {
            @Override
            public void actionPerformed(ActionEvent e) {
                // A new confirming action is built on every click and lives only as long as the
                // warning. deleteSelectedRegisters gets the status bar so it can report on its
                // work there.
                Action deleteAction2 = new AbstractAction("Delete") {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        statusBar.clear("1");
                        registerTable.deleteSelectedRegisters(statusBar);
                    }
                };
                deleteAction2.putValue(Action.MNEMONIC_KEY,
                        KeyEvent.VK_D);
                statusBar.clear();
                statusBar.showWarning(
                        "Delete selected registers?",
                        deleteAction2,
                        statusBar.getCancelAction());
            }
        };
        deleteAction.putValue(Action.SHORT_DESCRIPTION,
                "Delete selected register definitions");
        deleteAction.putValue(Action.MNEMONIC_KEY,
                (int)'D');

        deleteAllAction = new AbstractAction("Delete All Registers") {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Same confirmation pattern as deleteAction, but the confirmed step empties the
                // whole register list through registers.deleteAll.
                Action deleteAllAction2 = new AbstractAction("Delete") {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        statusBar.clear("2");
                        registers.deleteAll();
                    }
                };
                deleteAllAction2.putValue(Action.MNEMONIC_KEY,
                        KeyEvent.VK_D);
                statusBar.clear();
                statusBar.showWarning(
                        "Delete ALL registers?",
                        deleteAllAction2,
                        statusBar.getCancelAction());
            }
        };
        deleteAllAction.putValue(Action.SHORT_DESCRIPTION,
                "Delete all register definitions");
        deleteAllAction.putValue(Action.MNEMONIC_KEY,
                (int)'A');

        commandsAction = new AbstractAction("Commands") {
            @Override
            public void actionPerformed(ActionEvent e) {
                settingsDialog.showDialog("command.table");
            }
        };
        commandsAction.putValue(Action.SHORT_DESCRIPTION,
                "Defined Modbus commands");

        sendCommandAction = new AbstractAction("Send Command") {
            @Override
            public void actionPerformed(ActionEvent e) {
                settingsDialog.showDialog("command.define");
            }
        };
        sendCommandAction.putValue(Action.SHORT_DESCRIPTION,
                "Define/Send Modbus commands");

        // Only shows the logger's window; whether tracing is on depends on traceSetting.
        viewTraceAction = new AbstractAction("Trace") {
            @Override
            public void actionPerformed(ActionEvent e) {
                logger.showDialog();
            }
        };
        viewTraceAction.putValue(Action.SHORT_DESCRIPTION,
                "Display trace window");
        
        readAction = new AbstractAction("Read") {
            @Override
            public void actionPerformed(ActionEvent e) {
                // A pending edit must commit before reading, so the address used is the edited
                // one. The null check covers a selection that cleared after setEnabled last ran.
                if (!registerTable.stopEditing()) {
                    return;
                }
                Register register =
                        registers.getSelectedRegister().getValue();
                if (register != null) {
                    backend.read(register.getAddress());
                }
            }
        };
        readAction.putValue(Action.SHORT_DESCRIPTION,
                "Read selected register");
        // Starts disabled until the first setEnabled call decides, as do write and poll-once.
        readAction.setEnabled(false);

        writeAction = new AbstractAction("Write") {
            @Override
            public void actionPerformed(ActionEvent e) {
                if (!registerTable.stopEditing()) {
                    return;
                }
                Register register =
                        registers.getSelectedRegister().getValue();
                if (register != null) {
                    backend.write(register.getAddress());
                }
            }
        };
        writeAction.putValue(Action.SHORT_DESCRIPTION,
                "Write selected register");
        writeAction.setEnabled(false);

        pollOnceAction = new AbstractAction("Poll Once") {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Polls all registers once, regardless of pollSetting.
                backend.doPoll();
            }
        };
        pollOnceAction.putValue(Action.SHORT_DESCRIPTION,
                "Poll all registers once");
        pollOnceAction.setEnabled(false);
    }

    /**
     * A null file means the chooser was cancelled, and nothing more happens. The import itself is
     * queued with invokeLater so the "Importing registers" message and the wait cursor can show
     * before the event thread is busy loading.
     */
    private void csvLoad() {
        statusBar.clear("3");
        final File file = csvFileChooser.chooseLoadFile(
                product.getName() + ": Import Registers",
                "Import",
                "Import Registers from selected file");
        if (file == null) {
            return;
        }
        statusBar.clear();
        statusBar.showMessage("Importing registers ...");
        EventQueue.invokeLater(new Runnable() {
            @Override
            public void run() {
                mainFrame.setCursor(Cursor
                        .getPredefinedCursor(Cursor.WAIT_CURSOR));
                try {
                    if (loadAndCheckCsvFile(file)) {
                        statusBar.showMessage("Registers imported");
                    }
                } finally {
                    mainFrame.setCursor(Cursor
                            .getDefaultCursor());
                }
            }
        });
    }

    private void csvRestore(File backupFile) {
        if (backupFile != null) {
            registers.deleteAll();
            try {
                csvLoadFile(backupFile);
            } catch (Exception e1) {
                // ignore
            }
        }
    }

    /**
     * Takes a configuration backup, loads the CSV and checks the model. A ValueException or
     * IOException from either step restores the backup, shows an error and returns false. For
     * example, a file that reads fine but breaks a register rule fails in checkModel and is rolled
     * back like a read error. The backup file is deleted on every path.
     */
    private boolean loadAndCheckCsvFile(File file) {
        File backupFile = configurationFile.backupConfiguration();
        try {
            csvLoadFile(file);
            registers.checkModel();
        } catch (ValueException e) {
            configurationFile.restoreConfiguration(backupFile);
            statusBar.showError(
                    "Can't import from " + file.getPath()
                    + "\n" + e.getMessage());
            return false;
        } catch (IOException e) {
            configurationFile.restoreConfiguration(backupFile);
            statusBar.showError(
                    "Can't import registers"
                            + "\n" + Exceptions.getMessage(e));
            return false;
        } finally {
            // backupConfiguration can return null, so the delete is guarded.
            if (backupFile != null) {
                backupFile.delete();
            }
        }
        return true;
    }

    /**
     * Opens the file as UTF-8 and hands the reader to registers.csvLoad. The reader is closed in
     * finally, and close errors are swallowed so an exception from loading is the one that
     * propagates.
     */
    private void csvLoadFile(File file)
            throws ValueException, IOException {
        BufferedReader in = null;
        try {
            in = new BufferedReader(new InputStreamReader(
                    new FileInputStream(file),
                    "UTF-8"));
            registers.csvLoad(in);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    // ignore
                }
            }
        }
    }

    /**
     * Works like csvLoad: a cancelled chooser stops here, and the write is queued on the event
     * thread after the progress message so the wait cursor can show.
     */
    private void csvSave() {
        statusBar.clear("4");
        final File file = csvFileChooser.chooseSaveFile(
                product.getName() + ": Export Registers",
                "Export",
                "Export registers to selected file");
        if (file == null) {
            return;
        }
        statusBar.clear();
        statusBar.showMessage("Exporting registers ...");
        EventQueue.invokeLater(new Runnable() {
            @Override
            public void run() {
                mainFrame.setCursor(Cursor
                        .getPredefinedCursor(Cursor.WAIT_CURSOR));
                try {
                    if (csvSaveToFile(file)) {
                        statusBar.showMessage("Registers exported");
                    }
                } finally {
                    mainFrame.setCursor(Cursor
                            .getDefaultCursor());
                }
            }
        });
    }

    /**
     * Writes the registers as UTF-8. Returns false and shows an error if the file cannot be
     * written. Errors raised by closing after a failure are ignored.
     */
    private boolean csvSaveToFile(File file) {
        BufferedWriter out = null;
        try {
            out = new BufferedWriter(new OutputStreamWriter(
                    new FileOutputStream(file),
                    "UTF-8"));
            registers.csvSave(out);
            out.close();
            return true;
        } catch (IOException e) {
            statusBar.showError("Can't export registers\n" +
                    Exceptions.getMessage(e));
            return false;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    // ignore
                }
            }
        }
    }

    @Override
    public void saveTrace() {
        statusBar.clear("5");
        File file = traceFileChooser.chooseSaveFile(
                product.getName() + ": Save Trace",
                "Save",
                "Save trace to selected file");
        if (file == null) {
            return;
        }
        statusBar.clear();
        statusBar.showMessage("Saving trace ...");
        saveTraceToFile(file);
    }

    /**
     * Writes the logger's content as UTF-8. On success it shows "Trace saved" and returns true. An
     * IOException from opening, writing or the first close shows an error and returns false, and
     * the second close in finally ignores its own failure.
     */
    private boolean saveTraceToFile(File file) {
        BufferedWriter out = null;
        try {
            out = new BufferedWriter(new OutputStreamWriter(
                    new FileOutputStream(file),
                    "UTF-8"));
            logger.save(out);
            out.close();
            statusBar.showMessage("Trace saved");
            return true;
        } catch (IOException e) {
            statusBar.showError("Can't save trace\n" +
                    Exceptions.getMessage(e));
            return false;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    // ignore
                }
            }
        }
    }

    private void buildFrame() {
        // The title joins the product name and description with fixed text.
        mainFrame.setTitle(product.getName()
                + " - " + product.getDescription()
                + " - Norrotec");
        Container contentPane = mainFrame.getContentPane();
        // Menus must be built before the RegisterTable, because the table takes popupMenu and both
        // column menus are added to popupMenu and viewMenu. The status bar is created before the
        // table, which reports through it.
        buildMenus();
        contentPane.add(buildToolBar(), BorderLayout.NORTH);
        statusBar = new StatusBar("main", helpViewer);
        contentPane.add(statusBar, BorderLayout.SOUTH);
        registerTable = new RegisterTable(this,
                statusBar,
                registers,
                settings.getColumnVisible(),
                popupMenu);
        // Two separate column menus are built, one for the popup and one for the View menu, since
        // a Swing component can have only one parent.
        popupMenu.add(registerTable.buildColumnMenu(
                "View Columns", KeyEvent.VK_V));
        viewMenu.add(registerTable.buildColumnMenu(
                "Columns", KeyEvent.VK_C));
        contentPane.add(registerTable.getComponent(), BorderLayout.CENTER);
        // The default close is turned off so that closing the window goes through the handler
        // below, which stops the backend before the VM exits.
        mainFrame.setDefaultCloseOperation(
                WindowConstants.DO_NOTHING_ON_CLOSE);
        mainFrame.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                backend.stop();
                System.exit(0);
            }
        });
        // Packing gives the frame its preferred size. It is centred only when the platform is not
        // placing it; topLevel sets the locationByPlatform property, which normally leaves
        // placement to the platform.
        mainFrame.pack();
        if (!mainFrame.isLocationByPlatform()) {
            mainFrame.setLocationRelativeTo(null);
        }
    }

    /**
     * The toolbar components share the Actions used in the menus, so enabled state and tooltips
     * match. Making them non-focusable means a click does not take keyboard focus away from the
     * register table.
     */
    private JToolBar buildToolBar() {
        JToolBar toolBar = new JToolBar();

        runButton = new JToggleButton(runAction);
        runButton.setFocusable(false);
        toolBar.add(runButton);

        final JToggleButton pollButton = new JToggleButton(pollAction);
        pollButton.setFocusable(false);
        // pollButton is final so this listener can update it. Any change to pollSetting, from this
        // button, the menu or a loaded configuration, moves the button.
        pollSetting.addValueListener(new ValueListener() {
            @Override
            public void valueChanged(ValueEvent e) {
                pollButton.setSelected(pollSetting.getValue());
            }
        });
        toolBar.add(pollButton);

        final JToggleButton traceButton = new JToggleButton(traceAction);
        traceButton.setFocusable(false);
        traceSetting.addValueListener(new ValueListener() {
            @Override
            public void valueChanged(ValueEvent e) {
                traceButton.setSelected(traceSetting.getValue());
            }
        });
        toolBar.add(traceButton);
        

        toolBar.addSeparator();

        JButton readButton = new JButton(readAction);
        readButton.setFocusable(false);
        toolBar.add(readButton);

        JButton writeButton = new JButton(writeAction);
        writeButton.setFocusable(false);
        toolBar.add(writeButton);

        JButton pollOnceButton = new JButton(pollOnceAction);
        pollOnceButton.setFocusable(false);
        toolBar.add(pollOnceButton);

        return toolBar;
    }

    @SuppressWarnings("serial")
    private JMenu buildFileMenu() {
        JMenu menu = new JMenu("File");
        menu.setMnemonic(java.awt.event.KeyEvent.VK_F);
        menu.add(loadAction);
        menu.add(saveAction);
        menu.add(csvLoadAction);
        menu.add(csvSaveAction);
        menu.add(saveTraceAction);
        menu.add(exitAction);
        return menu;
    }

    /**
     * The popup repeats the register actions from the Edit menu. buildFrame hands it to the
     * RegisterTable and adds a column menu to it.
     */
    private JPopupMenu buildPopupMenu() {
        JPopupMenu menu = new JPopupMenu();
        menu.add(addAction);
        menu.add(editAction);
        menu.add(deleteAction);
        menu.add(deleteAllAction);
        return menu;
    }

    @SuppressWarnings("serial")
    private JMenu buildViewMenu() {
        JMenu menu = new JMenu("View");
        menu.setMnemonic(KeyEvent.VK_V);

        JMenuItem traceMenuItem = new JMenuItem(viewTraceAction);
        traceMenuItem.setMnemonic(KeyEvent.VK_T);
        menu.add(traceMenuItem);

        // Tooltip visibility is global to Swing's ToolTipManager, so the check box is bound to it
        // instead of holding its own state.
        JCheckBoxMenuItem toolTipItem = new JCheckBoxMenuItem(
                Gui.toolTipsAction);
        toolTipItem.setSelected(true);
        toolTipItem.setMnemonic(KeyEvent.VK_L);
        toolTipItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F1,
                InputEvent.SHIFT_MASK));
        // The replacement model reads and writes ToolTipManager's enabled flag directly, so the
        // check mark always shows the real global state, even if it is changed elsewhere.
        toolTipItem.setModel(new DefaultButtonModel() {
            @Override
            public boolean isSelected() {
                return ToolTipManager.sharedInstance().isEnabled();
            }

            @Override
            public void setSelected(boolean b) {
                ToolTipManager.sharedInstance().setEnabled(b);
            }
        });
        menu.add(toolTipItem);
        
        return menu;
    }

    @SuppressWarnings("serial")
    private JMenu buildEditMenu() {
        JMenu menu = new JMenu("Edit");
        menu.setMnemonic(KeyEvent.VK_E);
        menu.add(configurationAction);
        menu.addSeparator();
        menu.add(addAction);
        menu.add(editAction);
        menu.add(deleteAction);
        menu.add(deleteAllAction);
        menu.addSeparator();
        JMenuItem commandsMenuItem = new JMenuItem(commandsAction);
        commandsMenuItem.setMnemonic(KeyEvent.VK_M);
        menu.add(commandsMenuItem);
        return menu;
    }

    @SuppressWarnings("serial")
    private JMenu buildActionMenu() {
        JMenu menu = new JMenu("Action");
        menu.setMnemonic(KeyEvent.VK_A);

        // Stored in a field because setEnabled syncs its check mark with the backend state, just
        // as it does for runButton.
        runMenuItem = new JCheckBoxMenuItem(runAction);
        runMenuItem.setMnemonic(KeyEvent.VK_R);
        runMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_R,
                                                          InputEvent.CTRL_MASK));
        menu.add(runMenuItem);

        menu.addSeparator();

        final JCheckBoxMenuItem pollMenuItem = new JCheckBoxMenuItem(
                pollAction);
        pollSetting.addValueListener(new ValueListener() {
            @Override
            public void valueChanged(ValueEvent e) {
                pollMenuItem.setSelected(pollSetting.getValue());
            }
        });
        pollMenuItem.setMnemonic(KeyEvent.VK_P);
        pollMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_P,
                InputEvent.CTRL_MASK));
        menu.add(pollMenuItem);

        final JCheckBoxMenuItem traceMenuItem = new JCheckBoxMenuItem(
                traceAction);
        traceSetting.addValueListener(new ValueListener() {
            @Override
            public void valueChanged(ValueEvent e) {
                traceMenuItem.setSelected(traceSetting.getValue());
            }
        });
        traceMenuItem.setMnemonic(KeyEvent.VK_T);
        traceMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_T,
                InputEvent.CTRL_MASK));
        menu.add(traceMenuItem);

        final JCheckBoxMenuItem rawTraceMenuItem = new JCheckBoxMenuItem(
                rawTraceAction);
        rawTraceSetting.addValueListener(new ValueListener() {
            @Override
            public void valueChanged(ValueEvent e) {
                rawTraceMenuItem.setSelected(rawTraceSetting.getValue());
            }
        });
        menu.add(rawTraceMenuItem);
        
        final JCheckBoxMenuItem logReadMenuItem = new JCheckBoxMenuItem(
                logReadAction);
        logReadSetting.addValueListener(new ValueListener() {
            @Override
            public void valueChanged(ValueEvent e) {
                logReadMenuItem.setSelected(logReadSetting.getValue());
            }
        });
        menu.add(logReadMenuItem);
        
        final JCheckBoxMenuItem logWriteMenuItem = new JCheckBoxMenuItem(
                logWriteAction);
        logWriteSetting.addValueListener(new ValueListener() {
            @Override
            public void valueChanged(ValueEvent e) {
                logWriteMenuItem.setSelected(logWriteSetting.getValue());
            }
        });
        menu.add(logWriteMenuItem);

        menu.addSeparator();

        // Plain items built from the read, write and poll-once actions, so they enable and disable
        // along with the toolbar buttons.
        menu.add(new JMenuItem(readAction));
        menu.add(new JMenuItem(writeAction));
        menu.add(new JMenuItem(pollOnceAction));
        menu.addSeparator();
        JMenuItem commandMenuItem = new JMenuItem(sendCommandAction);
        commandMenuItem.setMnemonic(KeyEvent.VK_C);
        menu.add(commandMenuItem);
        return menu;
    }

    @SuppressWarnings("serial")
    private JMenu buildHelpMenu() {
        JMenu menu = new JMenu("Help");
        menu.setMnemonic(KeyEvent.VK_H);

        // A new Action is used for the menu item, while the F1-style shortcut on the root pane
        // uses helpViewer's own "manual" action. Both open the same page.
        Action helpAction = new AbstractAction("Manual") {
            @Override
            public void actionPerformed(ActionEvent e) {
                helpViewer.view("manual");
            }
        };
        JMenuItem helpMenuItem = new JMenuItem(helpAction);
        helpMenuItem.setMnemonic(KeyEvent.VK_M);
        Gui.addHelpShortCut(
                mainFrame.getRootPane(),
                helpViewer.getAction("manual"));
        menu.add(helpMenuItem);

        Action troubleshootAction = new AbstractAction("Troubleshooting") {
            @Override
            public void actionPerformed(ActionEvent e) {
                helpViewer.view("troubleshoot");
            }
        };
        JMenuItem troubleshootMenuItem = new JMenuItem(troubleshootAction);
        troubleshootMenuItem.setMnemonic(KeyEvent.VK_T);
        menu.add(troubleshootMenuItem);

        // The dialog reports back through the callback. A full registration disables the menu
        // item; otherwise the item stays enabled so the user can register again.
        AbstractAction registerAction = new AbstractAction("Register...") {
            @Override
            public void actionPerformed(ActionEvent e) {
                Registration.showDialog(product.getCode(),
                        product.getVersion(),
                        product.getName(),
                        new Registration.Callback() {
                            @Override
                            public void registered(boolean fullyRegistered) {
                                FrontendR.this.fullyRegistered =
                                fullyRegistered;
                                if (fullyRegistered) {
                                    // Disable menu item if fully registered.
                                    // Otherwise, leave it enabled so
                                    // re-registration is possible.
                                    registerMenuItem.setEnabled(false);
                                }
                            }
                        }
                        );
            }
        };
        registerMenuItem = new JMenuItem(registerAction);
        // Starts disabled when the startup check in topLevel already found a full registration.
        if (fullyRegistered) {
            registerMenuItem.setEnabled(false);
        }
        registerMenuItem.setMnemonic(KeyEvent.VK_R);
        menu.add(registerMenuItem);

        Action aboutAction = new AbstractAction("About") {
            @Override
            public void actionPerformed(ActionEvent e) {
                About.createDialog(FrontendR.this).showDialog();
            }
        };
        JMenuItem aboutMenuItem = new JMenuItem(aboutAction);
        aboutMenuItem.setMnemonic(KeyEvent.VK_A);
        menu.add(aboutMenuItem);

        return menu;
    }

    /**
     * Order in the bar follows the add calls. viewMenu and popupMenu are kept in fields because
     * buildFrame adds column menus to them after the RegisterTable exists.
     */
    private void buildMenus() {
        JMenuBar menuBar = new JMenuBar();
        mainFrame.setJMenuBar(menuBar);
        menuBar.add(buildFileMenu());
        menuBar.add(buildEditMenu());
        viewMenu = buildViewMenu();
        menuBar.add(viewMenu);
        menuBar.add(buildActionMenu());
        menuBar.add(buildHelpMenu());
        popupMenu = buildPopupMenu();
    }

    /**
     * Returns false and starts nothing if a pending edit does not commit or checkModel rejects the
     * registers; the error shown carries the exception's help id. It returns true as soon as
     * backend.start is called, which may be before the backend reports the running state.
     */
    private boolean startBackend() {
        statusBar.clear("6");
        if (!registerTable.stopEditing()) {
            return false;
        }
        try {
            registers.checkModel();
        } catch (ValueException e) {
            statusBar.showError(
                    e.getHelpId(),
                    "Inconsistent register settings\n" + e.getMessage());
            return false;
        }
        backend.start();
        return true;
    }

    /**
     * Every argument that does not start with "-" is taken as a configuration file. Files load in
     * order, and the first failure returns false without loading the rest. For example, args
     * {"-auto", "a.cfg"} loads a.cfg; if that fails, topLevel clears autoStart.
     */
    private boolean loadFiles(String[] args) {
        for (String arg: args) {
            if (!arg.startsWith("-")) {
                File file = new File(arg);
                try {
                    // The path is made canonical before loading. A failure to resolve it is
                    // reported like any other load error.
                    file = file.getCanonicalFile();
                } catch (IOException e) {
                    statusBar.showError(
                            "Can't load configuration\n" +
                            Exceptions.getMessage(e));
                    return false;
                }
                if (!configurationFile.loadAndCheckConfigurationFile(file)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Set look and feel of GUI.
     * 
     * @param laf look and feel (metal, system, gtk, windows, nimbus
     *        or default)
     */
    private void setLookAndFeel(String laf) {
        // A null value or an unknown name uses the system look and feel, and "default" changes
        // nothing. Any exception, such as a look and feel missing on this platform, leaves the
        // current one in place.
        try {
            String className;
            if (laf == null) {
                // Default is system look and feel
                className = UIManager.getSystemLookAndFeelClassName();
            } else if (laf.equals("metal")) {
                className = UIManager.getCrossPlatformLookAndFeelClassName();
            } else if (laf.equals("system")) {
                className = UIManager.getSystemLookAndFeelClassName();
            } else if (laf.equals("gtk")) {
                className = "com.sun.java.swing.plaf.gtk.GTKLookAndFeel";
            } else if (laf.equals("windows")) {
                className = "com.sun.java.swing.plaf.windows.WindowsLookAndFeel";
            } else if (laf.equals("nimbus")) {
                className = "com.sun.java.swing.plaf.nimbus.NimbusLookAndFeel";
            } else if (laf.equals("default")) {
                return;
            } else {
                className = UIManager.getSystemLookAndFeelClassName();
            }
            UIManager.setLookAndFeel(className);
        } catch (Exception e) {
            // Keep the current look and feel
        }
    }

    public void topLevel(final String[] args) {
        // The property is set before any window is created, so the main frame follows the
        // platform's placement, which buildFrame checks.
        System.setProperty("java.awt.Window.locationByPlatform", "true");
        // Until the status bar exists, reports go to stderr. The uncaught-exception handler is
        // created here so buildBackend can hand it on.
        reporter = new StderrReporter();
        exceptionHandler = new UncaughtExceptionHandler(product.getName());
        // All GUI work, including option parsing and the registration check, runs on the event
        // dispatch thread.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                // Installs the handler on the event dispatch thread itself, so exceptions thrown
                // in Swing callbacks reach it.
                Thread.currentThread()
                    .setUncaughtExceptionHandler(exceptionHandler);
                String laf = null;
                // Only "-laf=" and "-auto" are handled here; other dash options are skipped here
                // and in loadFiles. With "-laf=nimbus", substring(5) gives "nimbus". If the option
                // appears twice, the later one wins.
                for (String arg: args) {
                    if (arg.startsWith("-laf=")) {
                        laf = arg.substring(5);
                    } else if (arg.equals("-auto")) {
                        autoStart = true;
                    }
                }
                setLookAndFeel(laf);
                Gui.setAppClassName(product.getName());
                // Nothing is built until the registration check calls back, and the whole window
                // is created inside that callback.
                Registration.check(product.getCode(),
                                   product.getVersion(),
                                   product.getName(),
                                   new Registration.Callback() {
                    @Override
                    public void registered(boolean fullyRegistered) {
                        FrontendR.this.fullyRegistered = fullyRegistered;
                        // Settings, backend, then GUI: each step needs objects created by the one
                        // before.
                        buildSettings();
                        buildBackend();
                        buildGui();
                        mainFrame.setVisible(true);
                        // The frame is made visible before loading files so load errors can appear
                        // in its status bar. A failed load cancels auto-start, so a bad
                        // configuration is never run.
                        if (!loadFiles(args)) {
                            autoStart = false;
                        }
                        if (autoStart) {
                            backend.start();
                        }
                    }
                });
            }
        });
    }

}
