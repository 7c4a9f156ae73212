/*
 * Builds and runs the Swing front end of the Modbus tool. topLevel first sets up the reporter
 * chain. Then, on the event thread, it parses the command-line switches, checks registration and,
 * in the registration callback, builds the settings, file logging, backend and GUI in that order,
 * because each step uses objects made by the one before. Menu and toolbar actions drive the
 * backend and the settings Variables, while listeners keep the buttons and enabled states in step
 * with the backend state and those settings. CSV import and export run on the event thread behind
 * a wait cursor and report results through the status bar.
 */
package uk.co.norrotec.modbusgui;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;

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
import uk.co.norrotec.io.Utf8Reader;
import uk.co.norrotec.registration.Registration;
import uk.co.norrotec.util.BroadcastReporter;
import uk.co.norrotec.util.Exceptions;
import uk.co.norrotec.util.FileReporter;
import uk.co.norrotec.util.StderrReporter;
import uk.co.norrotec.util.UncaughtExceptionHandler;
import uk.co.norrotec.util.ValueException;
import uk.co.norrotec.util.Variable;

/**
 * Implement the user interface for ModbusR
 */
public class FrontendR implements Frontend {
    private final Product product;
    /**
     * Set by the registration callbacks; when true the Register menu item is disabled.
     */
    private boolean fullyRegistered = false;
    /**
     * Set by the "-auto" switch and cleared if loading the command-line files fails; if still
     * true, the backend starts right after the window is shown.
     */
    private boolean autoStart = false;
    /**
     * Set by the "-debug" switch before buildSettings runs, then passed to Settings and the log
     * panel.
     */
    private boolean debugging = false;

    private WFrame mainFrame;
    private ConfigurationFile configurationFile;
    private WFileChooser traceFileChooser; // browser for tracing log file
    private WFileChooser csvFileChooser; // browser for CSV import/export

    // tree panels
    private StatusBar statusBar;
    private TreePanel treePanel;
    private CommandTable commandTable;
    private CommandEdit commandEdit;
    /**
     * Last tree row accepted by the selection listener; it tells whether a header row was reached
     * by moving down or up. Starts at 1.
     */
    private int lastSelectedRow = 1;
    private RegisterTable registerTable;
    private FileRegisterTable fileRegisterTable;

    // actions
    private Action exitAction;
    private Action runAction;
    private JToggleButton runButton;
    private Action pollAction;
    private Action traceAction;
    private Action loadAction;
    private Action saveAction;
    private Action csvSaveRegistersAction;
    private Action csvLoadRegistersAction;
    private Action csvSaveFileRegistersAction;
    private Action csvLoadFileRegistersAction;
    private Action useBrowserAction;
    private JMenu viewMenu;
    private Action viewLogAction;

    // settings
    private Registers registers;
    private FileRegisters fileRegisters;
    private Settings settings;
    private Variable<Boolean> traceSetting;
    private Variable<Boolean> pollSetting;
    private Variable<Boolean> useBrowser;

    private HelpViewer helpViewer;
    private Backend backend;
    /**
     * Latest state reported by the backend, replaced whole on each change; the is-queries and
     * setEnabled read it, and this default stands until the first report.
     */
    private BackendState backendState = new BackendState(false, true, true,
            false);
    /**
     * Outside listeners, which receive each backend state after this class has updated its own
     * controls.
     */
    private BackendState.Source backendListeners = new BackendState.Source();

    private BroadcastReporter reporterNSB; // no status bar
    private BroadcastReporter reporter; // reporterNSB and the status bar
    private StderrReporter stderrReporter;
    private WindowReporter windowReporter;
    private FileReporter fileReporter;
    /**
     * Installed on the event thread and handed to the backend; it reports through reporterNSB.
     */
    private Thread.UncaughtExceptionHandler exceptionHandler;

    /**
     * Kept as a field so the registration callback can disable it later.
     */
    private JMenuItem registerMenuItem;

    /**
     * Only stores the product; everything else is created later by topLevel.
     */
    public FrontendR(Product product) {
        this.product = product;
    }

    /**
     * Create the settings objects
     */
    private void buildSettings() {
        // Settings must exist before anything else is built, since file logging, the backend and
        // every panel read from it; it also takes the debugging flag, so the "-debug" switch has
        // to be parsed first.
        settings = new Settings(product, debugging);
        registers = settings.getRegisters();
        fileRegisters = settings.getFileRegisters();
        traceSetting = settings.getGeneral().getTracingSetting();
        pollSetting = settings.getGeneral().getPoll();
        useBrowser = settings.getGeneral().getUseBrowser();
    }

    /**
     * Create the graphical user interface
     */
    private void buildGui() {
        // the main frame
        mainFrame = WFrame.create(null);
        mainFrame.setIconImages("image/wingsn");

        // the help viewer
        helpViewer = new HelpViewer(mainFrame, product.getName() + " - Help",
                useBrowser);
        helpViewer.setErrorPrefix("troubleshoot#");

        // a window reporter
        windowReporter = new WindowReporter(this,
                settings.getLogging().getTerminalLevel());
        // Added to reporterNSB, so the log window receives messages that bypass the status bar as
        // well as those sent through reporter.
        windowReporter.setIncludeMillis(true);
        reporterNSB.addReporter(windowReporter);

        // Actions come first because buildFrame places them in the menus and toolbar. The status
        // bar exists only after buildFrame, so it joins reporter afterwards, and setupListeners
        // needs the run button made by the toolbar.
        buildActions();
        buildFrame();
        reporter.addReporter(statusBar);
        setupListeners();

        // browsers
        traceFileChooser = new WFileChooser(mainFrame);
        csvFileChooser = new WFileChooser(mainFrame);
        // Created last; the load and save actions use it only when triggered, which happens after
        // this method has returned.
        configurationFile = new ConfigurationFile(settings, product, this,
                reporter);
    }

    @Override
    public void addBackendStateListener(BackendState.Listener listener) {
        backendListeners.addListener(listener);
        // report the current state to the new listener
        listener.stateChanged(backendState);
    }

    @Override
    public void removeBackendStateListener(BackendState.Listener listener) {
        backendListeners.removeListener(listener);
    }

    /**
     * The backend takes the settings, both reporters and the exception handler, so buildSettings
     * and topLevel's reporter setup must already have run; the boolean is true when the product
     * has no slave mode.
     */
    private void buildBackend() {
        // the backend
        backend = new Backend(this, settings, !product.hasSlaveMode(),
                exceptionHandler, reporter, reporterNSB);
    }

    @Override
    public boolean isRunning() {
        // These four queries answer from the last state the backend reported, or from the initial
        // default before any report.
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
    public Action getHelpAction(String tag) {
        return helpViewer.getAction(tag);
    }

    @Override
    public StatusBar getStatusBar() {
        return statusBar;
    }

    @Override
    public void selectPanel(String tag) {
        treePanel.setSelected(tag);
    }

    /**
     * The run toggle's selection changes only when the backend is running or stopped; in any other
     * state it is left alone and the run action is disabled. Loading configuration and importing
     * registers need a stopped backend, and polling needs master. Example: running as master gives
     * run enabled and selected, poll enabled, load and import disabled.
     */
    private void setEnabled() {
        if (backendState.isRunning || backendState.isStopped)
            runButton.setSelected(backendState.isRunning);
        runAction.setEnabled(backendState.isRunning || backendState.isStopped);
        pollAction.setEnabled(backendState.isMaster);
        loadAction.setEnabled(backendState.isStopped);
        csvLoadRegistersAction.setEnabled(backendState.isStopped);
    }

    /**
     * Set up listeners which are needed across panels
     */
    private void setupListeners() {
        // handle running state changes
        backend.addStateListener(new BackendState.Listener() {
            @Override
            public void stateChanged(BackendState state) {
                // The state is stored before setEnabled and the outside listeners run, so any of
                // them calling isRunning and the others sees the new value.
                backendState = state;
                setEnabled();
                backendListeners.reportState(state);
            }
        });

        // pass changes of the mode setting on to the backend
        if (product.hasSlaveMode()) {
            // Only products with slave mode link the mode setting to the backend; each change
            // passes the variable's current value.
            final Variable<Backend.Mode> mode = settings.getGeneral()
                    .getMode();
            mode.addValueListener(new ValueListener() {
                @Override
                public void valueChanged(ValueEvent event) {
                    backend.setMode(mode.getValue());
                }
            });
        }
    }

    /**
     * Build the actions for the menu bar
     */
    private void buildActions() {
        // Stops the backend and then exits the JVM, the same sequence the window-close handler
        // uses; Ctrl+Q triggers it.
        exitAction = new AbstractAction("Exit") {
            @Override
            public void actionPerformed(ActionEvent e) {
                FrontendR.this.backend.stop();
                System.exit(0);
            }
        };
        exitAction.putValue(Action.SHORT_DESCRIPTION, "Exit from program");
        exitAction.putValue(Action.MNEMONIC_KEY,
                Integer.valueOf(java.awt.event.KeyEvent.VK_X));
        exitAction.putValue(Action.ACCELERATOR_KEY,
                KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_Q,
                        InputEvent.CTRL_MASK));

        runAction = new AbstractAction("Run") {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Starts when stopped and stops when running; in any other state nothing happens,
                // and setEnabled has disabled the action then anyway.
                if (backendState.isStopped) {
                    // startBackend can refuse because of an open edit or inconsistent registers,
                    // leaving the backend stopped.
                    startBackend();
                } else if (backendState.isRunning) {
                    backend.stop();
                }
            }
        };
        runAction.putValue(Action.SHORT_DESCRIPTION, "Connect to slave");
        Gui.addShortCut(mainFrame.getRootPane(), "run_action",
                KeyEvent.VK_R, InputEvent.CTRL_MASK, runAction);
        // change the short description to match the mode
        if (product.hasSlaveMode()) {
            settings.getGeneral().getMode().addValueListener(
                    new ValueListener() {
                @Override
                public void valueChanged(ValueEvent event) {
                    String text;
                    // Any mode that is not slave or monitor reaches the master text through the
                    // default label.
                    switch (settings.getGeneral().getMode().getValue()) {
                        default:
                        case master:
                            text = "Connect to slave";
                            break;
                        case slave:
                            text = "Accept requests from masters";
                            break;
                        case monitor:
                            text = "Connect to slave and accept requests from masters";
                            break;
                    }
                    runAction.putValue(Action.SHORT_DESCRIPTION, text);
                }
            });
        }

        pollAction = new AbstractAction("Poll") {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Flips the setting rather than the button; the toolbar button follows through the
                // setting's listener added in buildToolBar.
                pollSetting.setValue(!pollSetting.getValue());
            }
        };
        pollAction.putValue(Action.SHORT_DESCRIPTION,
                "Enable automatic polling of all registers");
        Gui.addShortCut(mainFrame.getRootPane(), "poll_action",
                KeyEvent.VK_P, InputEvent.CTRL_MASK, pollAction);

        traceAction = new AbstractAction("Trace") {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Same pattern as polling: only the setting is flipped, and the trace button
                // tracks it through its listener.
                traceSetting.setValue(!traceSetting.getValue());
            }
        };
        traceAction.putValue(Action.SHORT_DESCRIPTION, "Turn tracing on or off");
        Gui.addShortCut(mainFrame.getRootPane(), "trace_action",
                KeyEvent.VK_T, InputEvent.CTRL_MASK, traceAction);

        useBrowserAction = new AbstractAction("Use Browser") {
            @Override
            public void actionPerformed(ActionEvent e) {
                // The new value is the selected state of the button that fired the event, so this
                // action needs a source that is a toggling button, such as a check box item.
                AbstractButton abstractButton = (AbstractButton) e.getSource();
                useBrowser.setValue(abstractButton.isSelected());
            }
        };
        useBrowserAction.putValue(Action.SHORT_DESCRIPTION,
                "Use browser for viewing help");

        loadAction = new AbstractAction("Load Configuration...") {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Loading replaces the table contents, so cell edits in progress are cancelled
                // instead of committed.
                registerTable.cancelEditing();
                fileRegisterTable.cancelEditing();
                configurationFile.loadConfiguration();
            }
        };
        loadAction.putValue(Action.SHORT_DESCRIPTION,
                "Load configuration from file");
        loadAction.putValue(Action.MNEMONIC_KEY,
                Integer.valueOf(java.awt.event.KeyEvent.VK_L));
        loadAction.putValue(Action.ACCELERATOR_KEY,
                KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_L,
                        InputEvent.CTRL_MASK));

        saveAction = new AbstractAction("Save Configuration...") {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Any cell being edited in either table is committed first; if either table will
                // not stop editing, nothing is saved.
                if (!registerTable.stopEditing())
                    return;
                if (!fileRegisterTable.stopEditing())
                    return;
                configurationFile.saveConfiguration();
            }
        };
        saveAction.putValue(Action.SHORT_DESCRIPTION,
                "Save configuration to file");
        saveAction.putValue(Action.MNEMONIC_KEY,
                Integer.valueOf(java.awt.event.KeyEvent.VK_S));
        saveAction.putValue(Action.ACCELERATOR_KEY,
                KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_S,
                        InputEvent.CTRL_MASK));

        csvLoadRegistersAction = new AbstractAction("Import Registers...") {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Only the register table's edit is cancelled, because only registers are
                // replaced.
                registerTable.cancelEditing();
                csvLoad(registers);
            }
        };
        csvLoadRegistersAction.putValue(Action.SHORT_DESCRIPTION,
                "Import registers from CSV file");
        csvLoadRegistersAction.putValue(Action.MNEMONIC_KEY,
                Integer.valueOf(java.awt.event.KeyEvent.VK_I));

        csvSaveRegistersAction = new AbstractAction("Export Registers...") {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Edits are committed in both tables before export, although only registers are
                // written.
                if (!registerTable.stopEditing())
                    return;
                if (!fileRegisterTable.stopEditing())
                    return;
                csvSave(registers);
            }
        };
        csvSaveRegistersAction.putValue(Action.SHORT_DESCRIPTION,
                "Export registers to CSV file");
        csvSaveRegistersAction.putValue(Action.MNEMONIC_KEY,
                Integer.valueOf(java.awt.event.KeyEvent.VK_E));

        csvLoadFileRegistersAction = new AbstractAction(
                "Import File Registers...") {
            @Override
            public void actionPerformed(ActionEvent e) {
                fileRegisterTable.cancelEditing();
                csvLoad(fileRegisters);
            }
        };
        csvLoadFileRegistersAction.putValue(Action.SHORT_DESCRIPTION,
                "Import file registers from CSV file");

        csvSaveFileRegistersAction = new AbstractAction(
                "Export File Registers...") {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Only the file register table needs committing, as only file registers are
                // exported.
                if (!fileRegisterTable.stopEditing())
                    return;
                csvSave(fileRegisters);
            }
        };
        csvSaveFileRegistersAction.putValue(Action.SHORT_DESCRIPTION,
                "Export file registers to CSV file");

        viewLogAction = new AbstractAction("Log") {
            @Override
            public void actionPerformed(ActionEvent e) {
                windowReporter.showDialog();
            }
        };
        viewLogAction.putValue(Action.SHORT_DESCRIPTION,
                "Display log window");

    }

    /**
     * Build all the panels for the settings tree
     */
    private TreePanel buildSettingsPanel() {

        Action action = helpViewer.getAction("settings");
        treePanel = new TreePanel(action, false);
        treePanel.addValueListener(new ValueListener() {
            @Override
            public void valueChanged(ValueEvent event) {
                String tag = treePanel.getSelectedTag();
                int row = treePanel.getSelectedRow();
                // prevent selection of certain top-level rows
                if (tag.equalsIgnoreCase("settings")) {
                    treePanel.setSelected(row + 1);
                    return;
                }
                if (tag.equalsIgnoreCase("commands")
                        || tag.equalsIgnoreCase("registers")
                        || tag.equalsIgnoreCase("fileRegisters")) {
                    // For the other headers the selection keeps going in the direction of travel.
                    // Example: last accepted row 9 and "registers" at row 10 gives row 11; moving
                    // up from row 11 onto row 10 gives row 9.
                    if (row > lastSelectedRow)
                        treePanel.setSelected(row + 1);
                    else
                        treePanel.setSelected(row - 1);
                    return;
                }
                // Only real panels reach here, so lastSelectedRow never holds a header row.
                lastSelectedRow = row;
                // change the help button action
                Action helpAction = treePanel.getHelpAction();
                // Each newly selected panel installs its own help shortcut and default button on
                // the frame's root pane.
                Gui.addHelpShortCut(mainFrame.getRootPane(), helpAction);
                // change the default button
                mainFrame.getRootPane().setDefaultButton(
                        treePanel.getDefaultButton());
            }
        });

        // the general settings panel
        TextCard card;
        card = new TextCard("settings", "Settings", helpViewer
                .getAction("settings"), "<html>"
                + "<br>"
                + "This is where you define settings to be used by "
                + product.getName() + ".<br><br><br>");
        // The Settings card becomes a top-level entry; each settings panel below is added as its
        // child.
        TreePanel.Pane pane = treePanel.addPane(card);
        pane.addPane(new GeneralSettingsPanel(this, settings));

        // the interface settings panel
        pane.addPane(new InterfaceSettingsPanel(this, false, settings
                .getSlaveInterface(), null));
        // With slave mode, a second interface panel is added for the master-side interface.
        if (product.hasSlaveMode()) {
            pane.addPane(new InterfaceSettingsPanel(this, true, settings
                    .getMasterInterface(), null));
        }

        // the address settings panel
        pane.addPane(new AddressSettingsPanel(this, settings.getAddress(),
                registers));

        // the big value settings panel
        pane.addPane(new BigValueSettingsPanel(this, settings.getBigValue(),
                registers, fileRegisters));

        // the polling settings panel
        pane.addPane(new PollingSettingsPanel(this, settings));

        // the device id settings panel
        if (product.hasSlaveMode()) {
            pane.addPane(new DeviceIdSettingsPanel(this, settings));
        }

        // the logging settings panel
        pane.addPane(new LogPanel(this, settings.getLogging(), debugging, false));

        // the tracing settings panel
        pane.addPane(new TracingPanel(this, settings, false));

        // the register scroll panel
        card = new TextCard("registers", "Registers", null, "");
        pane = treePanel.addPane(card);
        // registerTable was made in buildFrame before this method is called, whereas the command
        // table is made here because nothing earlier needs it.
        pane.addPane(registerTable);

        // add a register
        pane.addPane(new RegisterAdd(this, registers, false));

        // edit an register
        pane.addPane(new RegisterEdit(this, registers, false));

        // the file register scroll panel
        card = new TextCard("fileRegisters", "File Registers", null, "");
        pane = treePanel.addPane(card);
        pane.addPane(fileRegisterTable);

        // add a file register
        pane.addPane(new RegisterAdd(this, fileRegisters, true));

        // edit a file register
        pane.addPane(new RegisterEdit(this, fileRegisters, true));

        // the command scroll panel
        card = new TextCard("commands", "Commands", null, "");
        pane = treePanel.addPane(card);
        commandTable = new CommandTable(this, backend, settings);
        pane.addPane(commandTable);

        // add a command
        CommandDefine commandAdd = new CommandDefine(this, backend, settings,
                reporterNSB);
        pane.addPane(commandAdd);

        // edit a command
        commandEdit = new CommandEdit(this, backend, settings, reporterNSB,
                commandAdd);
        pane.addPane(commandEdit);

        // The tree opens on the general panel with all branches expanded and the hidden root, so
        // only the top-level cards and their panes are shown.
        treePanel.setSelected("general");
        treePanel.expandAll();
        treePanel.setRootVisible(false);
        return treePanel;
    }

    /**
     * Import a CSV file.
     *
     * @param savable
     *            the collection to be imported
     */
    private void csvLoad(final CsvSavable savable) {
        statusBar.clear("3");
        final File file = csvFileChooser.chooseLoadFile(product.getName()
                + ": Import " + savable.csvName(), "Import", "Import "
                        + savable.csvName() + " from selected file");
        // A cancelled chooser returns null and nothing else changes.
        if (file == null)
            return;
        statusBar.clear();
        statusBar.showMessage("Importing " + savable.csvName() + " ...");
        // The import is deferred to a later event so the status message set above can appear
        // first; the finally block restores the normal cursor even when the import throws.
        EventQueue.invokeLater(new Runnable() {
            @Override
            public void run() {
                mainFrame.setCursor(Cursor
                        .getPredefinedCursor(Cursor.WAIT_CURSOR));
                try {
                    if (loadAndCheckCsvFile(file, savable)) {
                        statusBar.showMessage(savable.csvName() + " imported");
                    }
                } finally {
                    mainFrame.setCursor(Cursor
                            .getDefaultCursor());
                }
            }
        });
    }

    /**
     * Import a collection from a CSV file.
     *
     * @param file
     *            the CSV file
     * @param savable
     *            the object which carries out the import
     * @return true if the file was imported
     */
    private boolean loadAndCheckCsvFile(File file, CsvSavable savable) {
        // The configuration is backed up first so a failed import can be undone. Both a file that
        // can't be read or parsed and a collection that fails its check restore the backup, and
        // the method returns false. The backup file is deleted on every path once it exists.
        File backupFile = configurationFile.backupConfiguration();
        try {
            csvLoadFile(file, savable);
            // The whole collection is checked only after the complete file is loaded; a
            // ValueException here also leads to the restore.
            savable.csvCheck();
        } catch (ValueException e) {
            configurationFile.restoreConfiguration(backupFile);
            statusBar.showError("Can't import from " + file.getPath() + "\n"
                    + e.getMessage());
            return false;
        } catch (IOException e) {
            configurationFile.restoreConfiguration(backupFile);
            statusBar.showError("Can't import " + savable.csvName() + "\n"
                    + Exceptions.getMessage(e));
            return false;
        } finally {
            // backupConfiguration can return null, and then there is no file to delete.
            if (backupFile != null)
                backupFile.delete();
        }
        return true;
    }

    /**
     * Import a file into the desired collection.
     *
     * @param file
     *            the file to be imported
     * @param savable
     *            the collection to import values into
     * @throws ValueException
     *             if the file has invalid contents
     * @throws IOException
     *             if the file can't be read
     */
    private void csvLoadFile(File file, CsvSavable savable)
            throws ValueException, IOException {
        Utf8Reader reader = null;
        try {
            reader = new Utf8Reader(file);
            savable.csvLoad(reader);
        } finally {
            // The reader is closed on every path; a failure while closing is dropped so it cannot
            // replace the load's own exception or result.
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException ignore) {
                }
            }
        }
    }

    /**
     * Export a collection to a CSV file.
     *
     * @param savable
     *            the collection to be exported
     */
    private void csvSave(final CsvSavable savable) {
        statusBar.clear("4");
        final File file = csvFileChooser.chooseSaveFile(product.getName()
                + ": Export " + savable.csvName(), "Export", "Export "
                        + savable.csvName() + " to selected file");
        if (file == null)
            return;
        statusBar.clear();
        statusBar.showMessage("Exporting " + savable.csvName() + " ...");
        // Deferred like the import, with the cursor restored in finally whatever happens.
        EventQueue.invokeLater(new Runnable() {
            @Override
            public void run() {
                mainFrame.setCursor(Cursor
                        .getPredefinedCursor(Cursor.WAIT_CURSOR));
                try {
                    if (csvSaveToFile(file, savable)) {
                        statusBar.showMessage(savable.csvName() + " exported");
                    }
                } finally {
                    mainFrame.setCursor(Cursor
                            .getDefaultCursor());
                }
            }
        });
    }

    /**
     * Export a collection to a CSV file.
     *
     * @param file
     *            the file to be saved
     * @param savable
     *            the collection to be exported
     * @return true on success
     */
    private boolean csvSaveToFile(File file, CsvSavable savable) {
        BufferedWriter writer = null;
        try {
            // use UTF-8 with no Byte Order Mark
            writer = new BufferedWriter(new OutputStreamWriter(
                    new FileOutputStream(file), "UTF-8"));
            savable.csvSave(writer);
            // Closing inside the try flushes the buffer, so a write failure at that point is
            // reported as an export error; the second close in finally then has no effect on an
            // already closed BufferedWriter.
            writer.close();
        } catch (IOException e) {
            statusBar.showError("Can't export " + savable.csvName() + "\n"
                    + Exceptions.getMessage(e));
            return false;
        } finally {
            // Covers the path where csvSave throws before the explicit close.
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException ignore) {
                }
            }
        }
        return true;
    }

    /**
     * Build the frame
     */
    private void buildFrame() {
        mainFrame.setTitle(product.getName() + " - "
                + product.getDescription() + " - Norrotec");
        Container contentPane = mainFrame.getContentPane();

        // Menus are built first so viewMenu exists when the column menus are added to it below.
        buildMenus();
        contentPane.add(buildToolBar(), BorderLayout.NORTH);
        statusBar = new StatusBar("main", helpViewer);
        contentPane.add(statusBar, BorderLayout.SOUTH);
        // Both tables must exist before buildSettingsPanel adds them as tree panes.
        registerTable = new RegisterTable(this, backend, settings, registers);
        viewMenu.add(registerTable.buildColumnMenu("Columns", KeyEvent.VK_C));
        fileRegisterTable = new FileRegisterTable(this, backend, settings,
                fileRegisters);
        viewMenu.add(fileRegisterTable.buildColumnMenu("File Columns",
                KeyEvent.VK_F));
        contentPane.add(buildSettingsPanel().getPanel(), BorderLayout.CENTER);

        // The close button does nothing by itself; the listener below stops the backend and exits.
        mainFrame.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        mainFrame.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                backend.stop();
                System.exit(0);
            }
        });
        // Packing sets the preferred size that the resize listener below enforces.
        mainFrame.pack();

        // don't allow the window to be resized smaller than the preferred size
        mainFrame.addComponentListener(new ComponentAdapter() {
            @Override
            public void componentResized(ComponentEvent e) {
                // Each dimension below the preferred size is raised back to it and a larger one is
                // kept; e.g. 500x700 with preferred 640x480 becomes 640x700.
                Dimension size = mainFrame.getSize();
                Dimension prefSize = mainFrame.getPreferredSize();
                if (size.width < prefSize.width)
                    size.width = prefSize.width;
                if (size.height < prefSize.height)
                    size.height = prefSize.height;
                mainFrame.setSize(size);
            }
        });

        // topLevel asks the platform to place windows; only when that is not in effect is the
        // frame centred on screen.
        if (!mainFrame.isLocationByPlatform())
            mainFrame.setLocationRelativeTo(null);
    }

    private JToolBar buildToolBar() {
        JToolBar toolBar = new JToolBar();
        runButton = new JToggleButton(runAction);
        // Not focusable, so clicking a toolbar button leaves keyboard focus in the panels.
        runButton.setFocusable(false);
        toolBar.add(runButton);
        final JToggleButton pollButton = new JToggleButton(pollAction);
        pollButton.setFocusable(false);
        // The poll button's selection is driven by the setting, so it also matches when the
        // setting changes without the button, such as through the Ctrl+P shortcut.
        pollSetting.addValueListener(new ValueListener() {
            @Override
            public void valueChanged(ValueEvent event) {
                pollButton.setSelected(pollSetting.getValue());
            }
        });
        toolBar.add(pollButton);
        final JToggleButton traceButton = new JToggleButton(traceAction);
        traceButton.setFocusable(false);
        traceSetting.addValueListener(new ValueListener() {
            @Override
            public void valueChanged(ValueEvent event) {
                traceButton.setSelected(traceSetting.getValue());
            }
        });
        toolBar.add(traceButton);
        return toolBar;
    }

    private JMenu buildFileMenu() {
        JMenu fileMenu = new JMenu("File");
        fileMenu.setMnemonic(KeyEvent.VK_F);
        fileMenu.add(loadAction);
        fileMenu.add(saveAction);
        fileMenu.add(csvLoadRegistersAction);
        fileMenu.add(csvSaveRegistersAction);
        fileMenu.add(csvLoadFileRegistersAction);
        fileMenu.add(csvSaveFileRegistersAction);
        fileMenu.add(exitAction);
        return fileMenu;
    }

    private JMenu buildViewMenu()
    {
        JMenu menu = new JMenu("View");
        menu.setMnemonic(KeyEvent.VK_V);

        JMenuItem viewLogMenuItem = new JMenuItem(viewLogAction);
        viewLogMenuItem.setMnemonic(KeyEvent.VK_L);
        menu.add(viewLogMenuItem);

        JCheckBoxMenuItem menuItem = new JCheckBoxMenuItem(
                Gui.toolTipsAction);
        menuItem.setSelected(true);
        menuItem
                .setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F1,
                        InputEvent.SHIFT_MASK));
        // The model reads and writes the shared ToolTipManager directly, so the check mark always
        // shows whether tips are enabled; the setSelected(true) above went to the default model
        // before this swap.
        menuItem.setModel(new DefaultButtonModel() {
            @Override
            public boolean isSelected() {
                return ToolTipManager.sharedInstance().isEnabled();
            }

            @Override
            public void setSelected(boolean b) {
                ToolTipManager.sharedInstance().setEnabled(b);
            }
        });
        menu.add(menuItem);

        return menu;
    }

    private JMenu buildHelpMenu() {
        JMenu helpMenu = new JMenu("Help");
        helpMenu.setMnemonic(KeyEvent.VK_H);

        AbstractAction action = new AbstractAction("Manual") {
            @Override
            public void actionPerformed(ActionEvent e) {
                // The manual's help topic is the product name in lower case.
                helpViewer.view(product.getName().toLowerCase());
            }
        };
        JMenuItem item = new JMenuItem(action);
        item.setMnemonic(KeyEvent.VK_M);
        helpMenu.add(item);

        action = new AbstractAction("Troubleshooting") {
            @Override
            public void actionPerformed(ActionEvent e) {
                helpViewer.view("troubleshoot");
            }
        };
        item = new JMenuItem(action);
        item.setMnemonic(KeyEvent.VK_T);
        helpMenu.add(item);

        action = new AbstractAction("Release Notes") {
            @Override
            public void actionPerformed(ActionEvent e) {
                helpViewer.view("releases");
            }
        };
        item = new JMenuItem(action);
        item.setMnemonic(KeyEvent.VK_N);
        helpMenu.add(item);

        action = new AbstractAction("Register...") {
            @Override
            public void actionPerformed(ActionEvent e) {
                // The callback stores the outcome and disables the item once fully registered; the
                // check below covers a product already registered at startup.
                Registration.showDialog(product.getCode(),
                        product.getVersion(), product.getName(),
                        new Registration.Callback() {
                    @Override
                    public void registered(boolean fullyRegistered) {
                        FrontendR.this.fullyRegistered = fullyRegistered;
                        if (fullyRegistered)
                            registerMenuItem.setEnabled(false);
                    }
                });
            }
        };
        registerMenuItem = new JMenuItem(action);
        if (fullyRegistered)
            registerMenuItem.setEnabled(false);
        registerMenuItem.setMnemonic(KeyEvent.VK_R);
        helpMenu.add(registerMenuItem);

        action = new AbstractAction("About") {
            @Override
            public void actionPerformed(ActionEvent e) {
                About.createDialog(FrontendR.this).showDialog();
            }
        };
        item = new JMenuItem(action);
        item.setMnemonic(KeyEvent.VK_A);
        helpMenu.add(item);

        return helpMenu;
    }

    private void buildMenus() {
        JMenuBar menuBar = new JMenuBar();
        mainFrame.setJMenuBar(menuBar);

        menuBar.add(buildFileMenu());
        viewMenu = buildViewMenu();
        menuBar.add(viewMenu);
        menuBar.add(buildHelpMenu());
    }

    /**
     * Start the backend (connect to slave etc.)
     */
    private boolean startBackend() {
        statusBar.clear("6");

        // stop editing any register table cell to force changes before run
        if (!registerTable.stopEditing() || !fileRegisterTable.stopEditing())
            return false;

        try {
            // Both register sets are checked before starting; a ValueException shows the error
            // with its help id and leaves the backend stopped. Returns true only when start was
            // called.
            registers.checkModel();
            fileRegisters.checkRegisters();
        } catch (ValueException e) {
            statusBar.showError(e.getHelpId(), "Inconsistent register settings\n"
                    + e.getMessage());
            return false;
        }
        backend.start();
        return true;
    }

    /**
     * Load files specified on the program command line. Any name starting with
     * '-' is ignored.
     *
     * @param fileNames the file names
     */
    private boolean loadFiles(String[] fileNames) {
        // Arguments starting with "-" are the switches handled in topLevel; every other argument
        // is a configuration file loaded in order. Processing stops and returns false at the first
        // file that can't be resolved or loaded; with no file names it returns true.
        for (String fileName : fileNames) {
            if (fileName.startsWith("-"))
                continue;
            File file = new File(fileName);
            try {
                // Resolving the canonical path can fail with an IOException, which is shown in the
                // status bar like a load failure.
                file = file.getCanonicalFile();
            } catch (IOException e) {
                statusBar.showError("Can't load configuration\n" + Exceptions.getMessage(e));
                return false;
            }
            if (!configurationFile.loadAndCheckConfigurationFile(file))
                return false;
        }
        return true;
    }

    /**
     * Set the look and feel
     *
     * @param lookAndFeel a String containing one of "metal", "system", "gtk",
     *            "windows", "nimbus" or "default"; anything else is ignored
     */
    private void setLookAndFeel(String lookAndFeel) {
        try {
            // A null name, "default" or any unrecognised name leaves the current look and feel;
            // each known name maps to a class name, and any exception while installing it is
            // dropped.
            if (lookAndFeel == null || lookAndFeel == "default")
                return;
            String lafClassName;
            if (lookAndFeel.equals("metal")) {
                lafClassName = UIManager.getCrossPlatformLookAndFeelClassName();
            } else if (lookAndFeel.equals("system")) {
                lafClassName = UIManager.getSystemLookAndFeelClassName();
            } else if (lookAndFeel.equals("gtk")) {
                lafClassName = "com.sun.java.swing.plaf.gtk.GTKLookAndFeel";
            } else if (lookAndFeel.equals("windows")) {
                lafClassName = "com.sun.java.swing.plaf.windows.WindowsLookAndFeel";
            } else if (lookAndFeel.equals("nimbus")) {
                lafClassName = "javax.swing.plaf.nimbus.NimbusLookAndFeel";
            } else {
                    return;
            }
            UIManager.setLookAndFeel(lafClassName);
        } catch (Exception ignore) {
        }
    }

    /**
     * Update file logging when the log file name changes.
     */
    private void updateFileLogging()
    {
        // Switches the file reporter to the name in the log settings; if that file can't be
        // opened, the setting is put back to the file the reporter still uses and the error is
        // reported.
        LogSettings s = settings.getLogging();
        String fileName = s.getFileName();
        try {
            fileReporter.setFile(fileName);
        } catch (FileNotFoundException e) {
            s.setFileName(fileReporter.getFile());
            reporter.error(null, "Can't open log file %s", Exceptions.getMessage(e));
        }
    }

    /**
     * Set up file logging.
     */
    private void setupFileLogging()
    {
        LogSettings s = settings.getLogging();
        // Level and size are read once here; the listener below reapplies only the file name on
        // any change to the logging settings.
        fileReporter = new FileReporter(s.getFileLevel(),
                s.getFileSize());
        fileReporter.setIncludeMillis(true);
        fileReporter.setIncludeLevel(true);
        // Joining reporterNSB means the file receives every message, including those not shown on
        // the status bar.
        reporterNSB.addReporter(fileReporter);
        updateFileLogging();
        s.addValueListener(new ValueListener() {
            @Override
            public void valueChanged(ValueEvent arg0) {
                updateFileLogging();
            }
        });
    }

    /**
     * Start the GUI setup on the event thread
     */
    public void topLevel(final String[] args) {
        // Let the system place new top-level windows.
        System.setProperty("java.awt.Window.locationByPlatform", "true");

        // The reporters exist before any GUI. reporter forwards to reporterNSB, and standard error
        // is attached so messages before the window exists are not lost.
        reporterNSB = new BroadcastReporter();
        reporter = new BroadcastReporter(reporterNSB);
        stderrReporter = StderrReporter.getInstance();
        reporterNSB.addReporter(stderrReporter);
        exceptionHandler = new UncaughtExceptionHandler(reporterNSB);

        // Everything from here on runs on the event thread.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                // Set on the event thread itself, so exceptions escaping GUI code are sent to
                // reporterNSB.
                Thread.currentThread().setUncaughtExceptionHandler(
                        exceptionHandler);
                String lookAndFeel = null;
                for (String arg : args) {
                    // The "-laf=" prefix is five characters, so "-laf=nimbus" gives "nimbus"; if
                    // repeated, the last one wins. All switches are read before building begins,
                    // because buildSettings uses the debugging flag.
                    if (arg.startsWith("-laf=")) {
                        lookAndFeel = arg.substring(5);
                    } else if (arg.equals("-auto")) {
                        autoStart = true;
                    } else if (arg.equals("-debug")) {
                        debugging = true;
                    }
                }
                setLookAndFeel(lookAndFeel);
                // Prevent tool tips from disappearing after a while.
                // Default value is 4000 ms.
                ToolTipManager.sharedInstance().setDismissDelay(
                        Integer.MAX_VALUE);
                Gui.setAppClassName(product.getName());
                // The whole interface is built inside this callback, so none of the frame, backend
                // or settings exist until Registration.check calls it.
                Registration.check(product.getCode(), product.getVersion(),
                        product.getName(), new Registration.Callback() {
                    @Override
                    public void registered(boolean fullyRegistered) {
                        FrontendR.this.fullyRegistered = fullyRegistered;

                        // build the user interface
                        buildSettings();
                        setupFileLogging();
                        buildBackend();
                        buildGui();

                        fileReporter.setReporter(statusBar);
                        // Once the GUI exists, standard error no longer receives messages through
                        // reporterNSB; the log window and file still do.
                        reporterNSB.removeReporter(stderrReporter);
            
                        mainFrame.setVisible(true);
                        // Files load after the window is visible, so load errors appear in the
                        // status bar; any failure cancels "-auto".
                        if (!loadFiles(args))
                            autoStart = false;
                        if (autoStart)
                            backend.start();
                    }
                });
            }
        });
    }
}
