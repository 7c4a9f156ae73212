/*
 * Builds and runs a Modbus master window. The constructor creates the configuration model, then
 * the Swing actions, then the main frame, then the settings dialogs, and finally a polling
 * controller, in that order. The package's action, frame and listener classes reach this object's
 * state through the static package-private accessors at the end. Configuration moves between disk
 * and the in-memory model as XML through loadConfiguration and saveConfiguration. loadWithRecovery
 * wraps a load with a temporary backup so that a rejected file can be undone. Polling starts only
 * in runModbus, after the settings and register definitions pass validation; in restricted mode no
 * file choosers exist, the file actions are disabled, and exit leaves the JVM running.
 */
package uk.co.norrotec.modmaster;

import java.awt.Toolkit;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.Field;

import javax.swing.Action;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JToggleButton;
import javax.swing.KeyStroke;
import javax.swing.UIManager;

import uk.co.norrotec.data.BooleanData;
import uk.co.norrotec.data.DataException;
import uk.co.norrotec.data.ListenerRegistry;
import uk.co.norrotec.data.RecordData;
import uk.co.norrotec.data.Writable;
import uk.co.norrotec.licence.LicenceManager;
import uk.co.norrotec.modbus.Monitor;
import uk.co.norrotec.modbus.ModbusConnection;
import uk.co.norrotec.modbus.RegisterMap;
import uk.co.norrotec.modbusgui.AddRegisterDialog;
import uk.co.norrotec.modbusgui.ErrorDialog;
import uk.co.norrotec.modbusgui.ModbusController;
import uk.co.norrotec.modbusgui.ModbusGuiHost;
import uk.co.norrotec.modbusgui.PollingMonitor;
import uk.co.norrotec.modbusgui.RegisterArray;
import uk.co.norrotec.modbusgui.RegisterEditorPanel;
import uk.co.norrotec.modbusgui.SettingsGroup;
import uk.co.norrotec.modbusgui.SlaveConfig;
import uk.co.norrotec.ui.RecordTable;
import uk.co.norrotec.ui.HelpBrowser;
import uk.co.norrotec.ui.FieldForm;
import uk.co.norrotec.ui.HelpAction;
import uk.co.norrotec.ui.SettingsDialog;
import uk.co.norrotec.util.CommLoader;
import uk.co.norrotec.util.VersionInfo;
import uk.co.norrotec.xml.XmlMapper;

/**
 * One instance owns all the shared state of the window. The many Action subclasses receive it in
 * their constructors and reach its fields only through the static accessors below.
 */
public class ModMaster implements ModbusGuiHost
{
    /**
     * Static, so it is shared by every instance. main sets it from the licence check result and
     * setBatchMode can overwrite it; inside this class only isBatchMode reads it.
     */
    private static boolean batchMode = false;
    
    /**
     * When set, no file choosers are created and load, save and save-trace are disabled.
     * isRestricted() returns this flag.
     */
    private boolean restricted;
    private JFrame frame;
    /**
     * Used both for loading and for saving configuration, so the last file chosen in either one
     * becomes the starting point of the other. It is null in restricted mode, which is why every
     * use checks restricted first.
     */
    private JFileChooser loadChooser;
    /**
     * Kept apart from loadChooser so trace files and configuration files each keep their own
     * directory. It is also null in restricted mode.
     */
    private JFileChooser traceChooser;
    private AddRegisterDialog addRegisterDialog;
    private SettingsDialog generalSettings;
    private SettingsDialog masterSettings;
    private SettingsDialog bigValuesDialog;
    private SettingsDialog addressMappingDialog;
    private SettingsDialog interfaceSettings;

    /**
     * Null until a table is handed in through setRegisterTable; getRegisterTable returns null
     * before then.
     */
    private RecordTable registerTable;
    private Action exitAction;
    private Action runAction;
    /**
     * Built from runAction, so Swing keeps its enabled state, text and tooltip in step with that
     * action.
     */
    private JToggleButton runButton;
    /**
     * Assigned later through setRunMenuItem and null until then.
     */
    private JCheckBoxMenuItem runMenuItem;

    private Action traceEnableAction;
    private Action loadAction;
    private Action saveAction;
    private Action saveTraceAction;
    private Action generalAction;
    private Action pollingAction;
    private Action bit32Action;
    private Action addressAction;
    private Action interfaceAction;
    private Action addRegisterAction;
    private Action deleteRegistersAction;
    private Action deleteAllAction;
    private Action readAction;
    private Action writeAction;
    private Action pollAction;
    private Action traceWindowAction;
    private Action toolTipsAction;

    private Action readCoilsAction;
    private Action readDiscreteAction;
    private Action readHoldingAction;
    private Action readInputAction;
    private Action writeCoilAction;
    private Action writeHoldingAction;
    private Action exceptionStatusAction;
    private Action diagnosticsAction;
    private Action commEventAction;
    private Action writeMultipleCoilsAction;
    private Action writeMultipleHoldingAction;
    private Action reportSlaveIdAction;
    private Action maskWriteAction;
    private Action readWriteAction;

    private RegisterEditorPanel registerModel;
    private SettingsGroup settingsModel;
    /**
     * Configuration root: saveConfiguration serialises its data, loadConfiguration writes parsed
     * data into it, and runModbus and loadWithRecovery take the register record data from its
     * registers panel.
     */
    private SlaveConfig appFactory;
    /**
     * The general panel's tracing flag. The constructor registers a TraceLevelListener on it so
     * that changes to it reach this object.
     */
    private BooleanData tracing;
    private PollingMonitor traceLog;
    
    private HelpBrowser helpContext;
    /**
     * Created last in the constructor and stopped at once; in this class only runModbus starts it.
     */
    private ModbusController poller;

    
    /**
     * Order matters here. The models come first because the tracing flag, dialogs and controller
     * are built from them. The actions come before the frame, so every action accessor returns a
     * real object while the frame is built. The frame comes before the dialogs and the error
     * dialog because they take it as their parent. restricted is stored first because isRestricted
     * is consulted while the load, save and trace actions are set up.
     */
    ModMaster(boolean restricted) {
        
        this.restricted = restricted;
        ModbusConnection.checkJavaVersion("1.4");
        
        appFactory = new SlaveConfig(this);
        settingsModel = appFactory.getSettingsPanel();
        registerModel = appFactory.getRegistersPanel();
        tracing = settingsModel.getGeneralPanel().getTracing();

        helpContext = new HelpBrowser("ModMaster Help", 
                                        ModMaster.class);

        // The trace log must exist before the listener is added. That cast requires the tracing
        // object to implement ListenerRegistry, or construction fails with a ClassCastException.
        traceLog = new PollingMonitor(this);
        ((ListenerRegistry) tracing).addListener(new TraceLevelListener(this));
        
        exitAction = new ExitAction(this, "Exit");
        exitAction.putValue(Action.SHORT_DESCRIPTION,
                            "Exit from program");
        exitAction.putValue(Action.MNEMONIC_KEY,
                            new Integer(KeyEvent.VK_X));
        exitAction.putValue(Action.ACCELERATOR_KEY,
                            KeyStroke.getKeyStroke(KeyEvent.VK_Q,
                                                   InputEvent.CTRL_MASK));

        runAction = new RunAction(this, "Run");
        runAction.putValue(Action.SHORT_DESCRIPTION,
                           "Handle Modbus requests");
        runButton = new JToggleButton(runAction);

        /* Set up trace action */
        traceEnableAction = new TraceEnableAction(this, "Trace");
        traceEnableAction.putValue(Action.SHORT_DESCRIPTION,
                                   "Enable tracing");

        /* Set up load/save actions */
        loadAction = new LoadAction(this, "Load Configuration...");
        loadAction.putValue(Action.SHORT_DESCRIPTION,
                            "Load configuration from file");
        loadAction.putValue(Action.MNEMONIC_KEY,
                            new Integer(KeyEvent.VK_L));
        loadAction.putValue(Action.ACCELERATOR_KEY,
                            KeyStroke.getKeyStroke(KeyEvent.VK_L,
                                                   InputEvent.CTRL_MASK));
        // Loading depends on XML parsing, so the action is disabled in restricted mode and also
        // when the SAX exception class cannot be found. If either condition is true, every control
        // bound to the action is greyed out.
        if (isRestricted() || !CommLoader.isClassAvailable("org.xml.sax.SAXException"))
            loadAction.setEnabled(false);

        saveAction = new SaveAction(this, "Save Configuration...");
        saveAction.putValue(Action.SHORT_DESCRIPTION,
                            "Save configuration to file");
        saveAction.putValue(Action.MNEMONIC_KEY,
                            new Integer(KeyEvent.VK_S));
        saveAction.putValue(Action.ACCELERATOR_KEY,
                            KeyStroke.getKeyStroke(KeyEvent.VK_S,
                                                   InputEvent.CTRL_MASK));
        // Same rule as for loading, since saving also goes through XmlMapper.
        if (isRestricted() || !CommLoader.isClassAvailable("org.xml.sax.SAXException"))
            saveAction.setEnabled(false);

        saveTraceAction = new SaveTraceAction(this, "Save Trace...");
        saveTraceAction.putValue(Action.SHORT_DESCRIPTION,
                                 "Save trace to file");
        saveTraceAction.putValue(Action.MNEMONIC_KEY,
                                 new Integer(KeyEvent.VK_T));
        // Saving a trace writes plain text through a BufferedWriter, so only restricted mode
        // disables it; missing XML support does not.
        if (isRestricted())
            saveTraceAction.setEnabled(false);

        interfaceAction = new InterfaceSettingsAction(this, "Interface to Slave");
        interfaceAction.putValue(Action.SHORT_DESCRIPTION,
                                 "Set up socket or serial interface to slave");
        interfaceAction.putValue(Action.MNEMONIC_KEY,
                                 new Integer(KeyEvent.VK_S));

        generalAction = new GeneralSettingsAction(this, "General");
        generalAction.putValue(Action.SHORT_DESCRIPTION,
                               "Set mode, slave id, tracing");
        generalAction.putValue(Action.MNEMONIC_KEY,
                               new Integer(KeyEvent.VK_G));

        pollingAction = new MasterSettingsAction(this, "Polling & Retries");
        pollingAction.putValue(Action.SHORT_DESCRIPTION,
                               "Set polling delays, number of retries, etc.");
        pollingAction.putValue(Action.MNEMONIC_KEY,
                               new Integer(KeyEvent.VK_P));

        bit32Action = new BigValuesAction(this, "32/64-bit Values");
        bit32Action.putValue(Action.SHORT_DESCRIPTION,
                             "Settings for devices that use values bigger than 16-bits");
        bit32Action.putValue(Action.MNEMONIC_KEY,
                             new Integer(KeyEvent.VK_V));

        addressAction = new AddressMappingAction(this, "Address Mapping");
        addressAction.putValue(Action.SHORT_DESCRIPTION,
                            "Set non-zero base address, set up Coils/Discrete Inputs");
        addressAction.putValue(Action.MNEMONIC_KEY,
                               new Integer(KeyEvent.VK_A));

        addRegisterAction = new AddRegisterAction(this, "Add a Register...");
        addRegisterAction.putValue(Action.SHORT_DESCRIPTION,
                                   "Add a register definition");
        addRegisterAction.putValue(Action.MNEMONIC_KEY,
                                   new Integer(KeyEvent.VK_R));

        deleteRegistersAction = new DeleteRegistersAction(this,
                                                          "Delete Register(s)");
        deleteRegistersAction.putValue(Action.SHORT_DESCRIPTION,
                                       "Delete selected register definitions");
        deleteRegistersAction.putValue(Action.MNEMONIC_KEY,
                                       new Integer(KeyEvent.VK_D));

        deleteAllAction = new DeleteAllRegistersAction(this,
                                              "Delete All Registers");
        deleteAllAction.putValue(Action.SHORT_DESCRIPTION,
                                 "Delete all register definitions");
        deleteAllAction.putValue(Action.MNEMONIC_KEY,
                                       new Integer(KeyEvent.VK_A));

        traceWindowAction = new TraceWindowAction(this, "Trace");
        traceWindowAction.putValue(Action.SHORT_DESCRIPTION,
                                   "Display trace window");

        toolTipsAction = new ToolTipToggleAction(this, "Tool tips");
        toolTipsAction.putValue(Action.SHORT_DESCRIPTION,
                                "Enable display of tooltips");

        pollAction = new StartTransferAction(this, "Poll");
        pollAction.putValue(Action.SHORT_DESCRIPTION,
                            "Poll all registers");
        // Polling stays disabled until something enables it through getPollAction.
        pollAction.setEnabled(false);

        readAction = new HighLevelReadAction(this, "Read...");
        readAction.putValue(Action.SHORT_DESCRIPTION,
                            "Send read command");
        readAction.putValue(Action.MNEMONIC_KEY,
                            new Integer(KeyEvent.VK_R));

        writeAction = new HighLevelWriteAction(this, "Write...");
        writeAction.putValue(Action.SHORT_DESCRIPTION,
                             "Send write command");
        writeAction.putValue(Action.MNEMONIC_KEY,
                             new Integer(KeyEvent.VK_W));

        readCoilsAction = new ReadCoilsAction(this, "1 Read Coils...");
        readCoilsAction.putValue(Action.SHORT_DESCRIPTION,
                                 "Send 'Read Coils' command");

        readDiscreteAction = new ReadDiscreteInputsAction(this, "2 Read Discrete Inputs...");
        readDiscreteAction.putValue(Action.SHORT_DESCRIPTION,
                                    "Send 'Read Discrete Inputs' command");

        readHoldingAction = new ReadHoldingRegistersAction(this, "3 Read Holding Registers...");
        readHoldingAction.putValue(Action.SHORT_DESCRIPTION,
                                   "Send 'Read Holding Registers' command");

        readInputAction = new ReadInputRegistersAction(this, "4 Read Input Registers...");
        readInputAction.putValue(Action.SHORT_DESCRIPTION,
                                 "Send 'Read Input Registers' command");

        writeCoilAction = new WriteSingleCoilAction(this, "5 Write Single Coil...");
        writeCoilAction.putValue(Action.SHORT_DESCRIPTION,
                                 "Send 'Write Single Coil' command");

        writeHoldingAction = new WriteSingleRegisterAction(this, "6 Write Single Holding Register...");
        writeHoldingAction.putValue(Action.SHORT_DESCRIPTION,
                                    "Send 'Write Single Holding Register' command");

        exceptionStatusAction = new ReadExceptionStatusAction(this, "7 Read Exception Status...");
        exceptionStatusAction.putValue(Action.SHORT_DESCRIPTION,
                                       "Send 'Read Exception Status' command");

        diagnosticsAction = new DiagnosticsAction(this, "8 Diagnostics...");
        diagnosticsAction.putValue(Action.SHORT_DESCRIPTION,
                                   "Send 'Diagnostics' command");

        commEventAction = new GetCommEventCounterAction(this, "11 Get Comm Event Counter...");
        commEventAction.putValue(Action.SHORT_DESCRIPTION,
                                 "Send 'Get Comm Event Counter' command");

        writeMultipleCoilsAction = new WriteMultipleCoilsAction(this, "15 Write Multiple Coils...");
        writeMultipleCoilsAction.putValue(Action.SHORT_DESCRIPTION,
                                          "Send 'Write Multiple Coils' command");

        writeMultipleHoldingAction = new WriteMultipleRegistersAction(this, "16 Write Multiple Holding Registers...");
        writeMultipleHoldingAction.putValue(Action.SHORT_DESCRIPTION,
                                            "Send 'Write Multiple Holding Registers' command");

        reportSlaveIdAction = new ReportSlaveIdAction(this, "17 Report Slave ID...");
        reportSlaveIdAction.putValue(Action.SHORT_DESCRIPTION,
                                     "Send 'Report Slave ID' command");

        maskWriteAction = new MaskWriteRegisterAction(this, "22 Mask Write Holding Register...");
        maskWriteAction.putValue(Action.SHORT_DESCRIPTION,
                                 "Send 'Mask Write Holding Register' command");

        readWriteAction = new ReadWriteRegistersAction(this, "23 Read/Write Multiple Holding Registers...");
        readWriteAction.putValue(Action.SHORT_DESCRIPTION,
                                 "Send 'Read/Write Multiple Holding Registers' command");


        /* Set up main window */
        frame = new ModMasterFrame(this);

        // Restricted mode creates no choosers. The three chooseAndSave/Load methods check
        // restricted before touching them, and main builds an unrestricted instance before it
        // calls setSelectedFile.
        if (restricted) {
            loadChooser = null;
            traceChooser = null;
        }
        else {
            // Both choosers open in the process working directory, taken from the user.dir system
            // property.
            String homeDir = System.getProperty("user.dir");
            loadChooser = new JFileChooser(homeDir);
            loadChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
            traceChooser = new JFileChooser(homeDir);
            traceChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
        }

        // Given the same registers panel whose record data runModbus and loadWithRecovery later
        // validate.
        addRegisterDialog = new AddRegisterDialog(this, helpContext, registerModel);

        // The general, master and interface dialogs are each built from a settings record and its
        // field descriptor, both cast from what the panel returns, plus a help action pointing at
        // that dialog's own section. The title is then prefixed with the application name.
        generalSettings = SettingsDialog.create
            (frame,
             (RecordData)
             (settingsModel.getGeneralPanel()).getSettings(),
             (FieldForm)
             (settingsModel.getGeneralPanel()).getDescriptor(),
             new HelpAction(helpContext, "settings#general_settings"));
        generalSettings.setTitle("ModMaster: " + generalSettings.getTitle());
        masterSettings = SettingsDialog.create
            (frame,
             (RecordData)
             (settingsModel.getMasterPanel()).getSettings(),
             (FieldForm)
             (settingsModel.getMasterPanel()).getDescriptor(),
             new HelpAction(helpContext, "settings#master_settings"));
        masterSettings.setTitle("ModMaster: " + masterSettings.getTitle());
        // bigValuesDialog is built from the big-values panel, and addressMappingDialog from the
        // address panel.
        bigValuesDialog = settingsModel.getBigValuesPanel().getDialog(frame, helpContext);
        addressMappingDialog = settingsModel.getAddressPanel().getDialog(frame, helpContext);
        interfaceSettings = SettingsDialog.create
            (frame,
             (RecordData)
             (settingsModel.getSlaveInterfacePanel()).getSettings(),
             (FieldForm)
             (settingsModel.getSlaveInterfacePanel()).getDescriptor(),
             new HelpAction(helpContext, "settings#interface_settings"));
        interfaceSettings.setTitle("ModMaster: " + interfaceSettings.getTitle());

        // Receives the configuration root, the trace log, an error dialog parented on the frame,
        // and a ConnectionStateListener bound to this object.
        poller = new ModbusController(appFactory, true, traceLog,
                                      new ErrorDialog(frame),
                                      new ConnectionStateListener(this));
        // The poller starts stopped. runModbus starts it, and stopPoller or exitApplication
        // stop it again.
        poller.stop();
    }


    public final boolean isRestricted() {
        return restricted;
    }

    /**
     * Taken from VersionInfo for this class rather than a fixed string, while getSubtitle returns
     * a constant.
     */
    public final String getTitle() {
        return VersionInfo.getVersion(ModMaster.class);
    }

    public final String getSubtitle() {
        return "ModMaster";
    }

    public final JFrame getFrame() {
        return frame;
    }

    public final HelpBrowser getHelpContext() {
        return helpContext;
    }

    final void setMainVisible(boolean visible) {
        frame.setVisible(visible);
    }


    // Stops the poller.
    final void stopPoller() {
        poller.stop();
    }

    // Checks the settings and register definitions, then starts the poller.
    final void runModbus() {
        try {
            // Fetched before the settings check. If settingsValid returns false, nothing else
            // happens here and the poller stays stopped.
            RegisterMap registerData = (appFactory.getRegistersPanel()).getRecordData();

            if (settingsValid())
            {
                // Throws DataException when the register definitions are inconsistent. The catch
                // below then shows the message, and the poller is never started.
                registerData.validateConfiguration();

                // set things in motion
                poller.start();
            }
        }
        catch (DataException e) {
            JOptionPane.showMessageDialog
                (frame,
                 e.getMessage(),
                 "Inconsistent register settings",
                 JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Checks the values in the general, master and interface settings
     * dialogs.
     */
    private boolean settingsValid() {
        // Evaluated left to right, stopping at the first dialog whose input fails, so the master
        // and interface dialogs are not checked if the general one is rejected. Returns true only
        // when all three pass. The big-values and address-mapping dialogs are not part of this
        // check.
        if (generalSettings.validateInput())    if (masterSettings.validateInput())     if (interfaceSettings.validateInput())   return true; return false;
    }

    /**
     * Stops the poller first in every mode. Outside restricted mode the JVM then ends through
     * System.exit; in restricted mode the method simply returns and the surrounding process keeps
     * running.
     */
    final void exitApplication(int status) {
        poller.stop();

        if (restricted) {
        }
        else
            System.exit(0);
    }

    /**
     * Parses the file as XML into a structure shaped by a freshly built SlaveConfig, so the live
     * configuration is touched only after parsing succeeds. The parsed data is then written into
     * appFactory and its settings are reloaded. On any failure it shows a dialog and returns
     * false.
     */
    private boolean loadConfiguration(File file) {
        // returns true if file loaded OK
        FileReader in = null;

        try {
            in = new FileReader(file);

            SlaveConfig factory = new SlaveConfig(this);
            Object data = XmlMapper.read("modsak",
                                          factory.getData(),
                                          in,
                                          file.getPath());

            ((Writable) appFactory.getData()).write(data);
            appFactory.reloadSettings();
            return true;
        }
        catch (NoClassDefFoundError exc) {
            // NoClassDefFoundError is an Error, not an Exception, so it needs its own catch ahead
            // of the general one; it is reported as missing XML support.
            JOptionPane.showMessageDialog
                (frame, new String[] {
                    "Can't load from " + file.getPath(),
                    "No XML support"
                 }, "Can't load from file",
                 JOptionPane.ERROR_MESSAGE);
        }
        catch (Exception exc) {
            JOptionPane.showMessageDialog
                (frame, new String[] {
                    "Can't load from " + file.getPath(),
                    Monitor.describe(exc)
                 }, "Can't load from file",
                 JOptionPane.ERROR_MESSAGE);
        }
        finally {
            if (in != null) {
                // The reader is closed whatever the outcome, and a failure while closing is
                // ignored so it cannot replace the result.
                try {in.close();} catch (IOException ignore) {}
            }
        }
        return false;
    }

    /**
     * Saves the current configuration to a temporary file before loading, so that a file the user
     * rejects can be rolled back. If that save fails, saveConfiguration shows its own error
     * dialog, the temporary file is deleted and backup becomes null. The load then goes ahead with
     * no rollback possible, and an inconsistency only produces an error message. If createTempFile
     * itself throws, backup likewise stays null.
     */
    private void loadWithRecovery(File file) {
        File backup = null;
        
        try {
            backup = File.createTempFile("modmaster", null);
            if (!saveConfiguration(backup)) {
                backup.delete();
                backup = null;
            }
        }
        catch (IOException ignore) {
        }

        // Consistency is checked only after a successful load. A failed load skips the check, and
        // only the temporary file is cleaned up.
        if (loadConfiguration(file)) {
            try {
                RegisterArray registerData = appFactory.getRegistersPanel().getRecordData();
                registerData.validateConfiguration();    // check consistency
            }
            catch (DataException see) {
                if (backup == null)
                    JOptionPane.showMessageDialog
                        (frame,
                         see.getMessage(),
                         "Inconsistent register settings",
                         JOptionPane.ERROR_MESSAGE);
                else {
                    String msg = see.getMessage();
                    // Any answer other than Yes, including closing the dialog, restores the
                    // backup: the registers are cleared first, then the backup is loaded.
                    // Answering Yes keeps the inconsistent configuration.
                    if (JOptionPane.showConfirmDialog
                        (frame,
                         new String[] {msg, "Use file anyway?"},
                         "Inconsistent register settings",
                         JOptionPane.YES_NO_OPTION,
                         JOptionPane.ERROR_MESSAGE)
                        != JOptionPane.YES_OPTION)
                    {
                        registerModel.clear();
                        loadConfiguration(backup); // restore from backup
                    }
                }
            } // end catch
        } // end if
        // The temporary file is removed on every path that created one, whether the load
        // succeeded, failed or was rolled back.
        if (backup != null)
            backup.delete();
    }    

    /**
     * Writes the whole configuration as XML and returns true only when no write error was
     * recorded.
     */
    private boolean saveConfiguration(File file) {
        // returns true if file saved OK
        PrintWriter out = null;

        try {
            out = new PrintWriter(new FileOutputStream(file));
            XmlMapper.write("modsak", appFactory.getData(), out);
            // PrintWriter never throws on write failures; it records them instead. checkError
            // flushes and reports that flag, and turning it into an IOException sends it to the
            // same error dialog as other failures.
            if (out.checkError())
                throw new IOException("Error writing " + file.getPath());
            return true;
        }
        catch (NoClassDefFoundError exc) {
            JOptionPane.showMessageDialog
                (frame, new String[] {
                    "Can't save to " + file.getPath(),
                    "No XML support"
                 }, "Can't save to file",
                 JOptionPane.ERROR_MESSAGE);
        }
        catch (Exception exc) {
            JOptionPane.showMessageDialog
                (frame, new String[] {
                    "Can't save to " + file.getPath(),
                    Monitor.describe(exc)
                 }, "Can't save to file",
                 JOptionPane.ERROR_MESSAGE);
        }
        finally {
            if (out != null)
                out.close();
        }
        return false;
    }

    /**
     * Writes the trace log as text; closing the BufferedWriter in the finally block flushes its
     * buffer to the file.
     */
    private boolean saveTrace(File file) {
        // returns true if file saved OK
        BufferedWriter out = null;

        try {
            out = new BufferedWriter(new FileWriter(file));
            traceLog.writeLog(out);
            return true;
        }
        catch (Exception exc) {
            JOptionPane.showMessageDialog
                (frame, new String[] {
                    "Can't save trace to " + file.getPath(),
                    Monitor.describe(exc)
                 }, "Can't save trace to file",
                 JOptionPane.ERROR_MESSAGE);
        }
        finally {
            if (out != null)
                try {out.close();} catch (IOException ignore) {}
        }
        return false;
    }


    public
    static
    void main(String[] args) {

        // The same version check as in the constructor, run before the look and feel is changed.
        ModbusConnection.checkJavaVersion("1.4");

        try {
            // Switches to the platform's native look and feel. Any failure is ignored, and Swing
            // keeps its default.
            String lcName = UIManager.getSystemLookAndFeelClassName();
            UIManager.setLookAndFeel(lcName);
            
        }
        catch (Exception e) {
            // ignore
        }

        try {
            String name = "ModMaster";
            Toolkit kit = Toolkit.getDefaultToolkit();
            // Reflection sets the private awtAppClassName field of the concrete toolkit class to
            // the application name. getDeclaredField searches only that one class. On toolkits
            // without the field, or where access is refused, the exception is swallowed and
            // startup continues.
            Class realKit = kit.getClass();

            Field field = realKit.getDeclaredField("awtAppClassName");
            field.setAccessible(true);
            field.set(kit, name);
        }
        catch (Exception e) {
            // ignore
        }

        // Stores the result of the licence check in the static flag that isBatchMode reads.
        batchMode = LicenceManager.validateLicence(31);
        
        // Always unrestricted here, so loadChooser exists for the setSelectedFile call below.
        ModMaster modMaster = new ModMaster(false);

        // load configurations specified on command line
        for (int i = 0; i < args.length; ++i) {
            // Each argument is made canonical and set as the chooser's current selection, so a
            // later Load dialog starts there. It is then loaded with backup and validation.
            // getCanonicalFile can throw IOException; that error is shown and the loop moves on to
            // the next argument.
            File file = new File(args[i]);

            try {
                file = file.getCanonicalFile();
                modMaster.loadChooser.setSelectedFile(file);
                modMaster.loadWithRecovery(file);
            }
            catch (IOException exc) {
                JOptionPane.showMessageDialog
                    (modMaster.frame, new String[] {
                        "Can't load from " + file.getPath(),
                        Monitor.describe(exc)
                     }, "Can't load from file",
                     JOptionPane.ERROR_MESSAGE);
            }
        }

        // The window is shown only after all command-line files are processed, so any error
        // dialogs from those loads appear before it does.
        modMaster.frame.setVisible(true);
    }


    // Accessors used by the action and listener classes of this package.

    static AddRegisterDialog getAddRegisterDialog(ModMaster master) {
        return master.addRegisterDialog;
    }

    static RecordTable getRegisterTable(ModMaster master) {
        return master.registerTable;
    }

    static JToggleButton getRunButton(ModMaster master) {
        return master.runButton;
    }

    static JCheckBoxMenuItem getRunMenuItem(ModMaster master) {
        return master.runMenuItem;
    }

    static ModbusController getPoller(ModMaster master) {
        return master.poller;
    }

    static Action getPollAction(ModMaster master) {
        return master.pollAction;
    }

    static Action getReadAction(ModMaster master) {
        return master.readAction;
    }

    static Action getWriteAction(ModMaster master) {
        return master.writeAction;
    }

    static Action getReadCoilsAction(ModMaster master) {
        return master.readCoilsAction;
    }

    static Action getReadDiscreteAction(ModMaster master) {
        return master.readDiscreteAction;
    }

    static Action getReadHoldingAction(ModMaster master) {
        return master.readHoldingAction;
    }

    static Action getReadInputAction(ModMaster master) {
        return master.readInputAction;
    }

    static Action getWriteCoilAction(ModMaster master) {
        return master.writeCoilAction;
    }

    static Action getWriteHoldingAction(ModMaster master) {
        return master.writeHoldingAction;
    }

    static Action getExceptionStatusAction(ModMaster master) {
        return master.exceptionStatusAction;
    }

    static Action getDiagnosticsAction(ModMaster master) {
        return master.diagnosticsAction;
    }

    static Action getCommEventAction(ModMaster master) {
        return master.commEventAction;
    }

    static Action getWriteMultipleCoilsAction(ModMaster master) {
        return master.writeMultipleCoilsAction;
    }

    static Action getWriteMultipleHoldingAction(ModMaster master) {
        return master.writeMultipleHoldingAction;
    }

    static Action getReportSlaveIdAction(ModMaster master) {
        return master.reportSlaveIdAction;
    }

    static Action getMaskWriteAction(ModMaster master) {
        return master.maskWriteAction;
    }

    static Action getReadWriteAction(ModMaster master) {
        return master.readWriteAction;
    }

    static Action getLoadAction(ModMaster master) {
        return master.loadAction;
    }

    static Action getAddRegisterAction(ModMaster master) {
        return master.addRegisterAction;
    }

    static Action getDeleteRegistersAction(ModMaster master) {
        return master.deleteRegistersAction;
    }

    static Action getDeleteAllAction(ModMaster master) {
        return master.deleteAllAction;
    }

    static SlaveConfig getAppFactory(ModMaster master) {
        return master.appFactory;
    }

    static BooleanData getTracing(ModMaster master) {
        return master.tracing;
    }

    static PollingMonitor getTraceLog(ModMaster master) {
        return master.traceLog;
    }

    // Lets the user pick a configuration file and loads it.
    static void chooseAndLoadConfiguration(ModMaster master) {
        // Does nothing in restricted mode, where loadChooser is null; the load runs only when the
        // user approves a file.
        if (!master.restricted) {
            master.loadChooser.setDialogTitle("ModMaster: Load Configuration");
            master.loadChooser.setApproveButtonToolTipText("Load configuration from selected file");
            if (master.loadChooser.showDialog(master.frame, "Load") == JFileChooser.APPROVE_OPTION)
                master.loadWithRecovery(master.loadChooser.getSelectedFile());
        }
    }

    // Lets the user pick a file and saves the configuration to it.
    static void chooseAndSaveConfiguration(ModMaster master) {
        // Settings are validated before the dialog opens, so invalid settings are never saved. The
        // dialog reuses loadChooser with a save title, and saveConfiguration reports any failure
        // itself, so its result is not needed here.
        if (!master.restricted && master.settingsValid()) {
            master.loadChooser.setDialogTitle("ModMaster: Save Configuration");
            master.loadChooser.setApproveButtonToolTipText("Save configuration to selected file");
            if (master.loadChooser.showSaveDialog(master.frame) == JFileChooser.APPROVE_OPTION)
                master.saveConfiguration(master.loadChooser.getSelectedFile());
        }
    }

    // Lets the user pick a file and saves the trace to it.
    static void chooseAndSaveTrace(ModMaster master) {
        // Uses the separate trace chooser and is skipped in restricted mode, since that chooser is
        // null.
        if (!master.restricted) {
            master.traceChooser.setDialogTitle("ModMaster: Save Trace");
            master.traceChooser.setApproveButtonToolTipText("Save trace to selected file");
            if (master.traceChooser.showSaveDialog(master.frame) == JFileChooser.APPROVE_OPTION)
                master.saveTrace(master.traceChooser.getSelectedFile());
        }
    }

    static SettingsDialog getInterfaceSettings(ModMaster master) {
        return master.interfaceSettings;
    }

    static SettingsDialog getGeneralSettings(ModMaster master) {
        return master.generalSettings;
    }

    static SettingsDialog getMasterSettings(ModMaster master) {
        return master.masterSettings;
    }

    static SettingsDialog getBigValuesDialog(ModMaster master) {
        return master.bigValuesDialog;
    }

    static SettingsDialog getAddressMappingDialog(ModMaster master) {
        return master.addressMappingDialog;
    }

    static JFrame getFrameOf(ModMaster master) {
        return master.frame;
    }

    static RegisterEditorPanel getRegisterModel(ModMaster master) {
        return master.registerModel;
    }

    static SettingsGroup getSettingsModel(ModMaster master) {
        return master.settingsModel;
    }

    static HelpBrowser getHelpContextOf(ModMaster master) {
        return master.helpContext;
    }

    /**
     * Returns its argument, so the call can be used inline where the table is created.
     */
    static RecordTable setRegisterTable(ModMaster master, RecordTable table) {
        master.registerTable = table;
        return table;
    }

    static Action getTraceEnableAction(ModMaster master) {
        return master.traceEnableAction;
    }

    static Action getSaveAction(ModMaster master) {
        return master.saveAction;
    }

    static Action getSaveTraceAction(ModMaster master) {
        return master.saveTraceAction;
    }

    static JCheckBoxMenuItem setRunMenuItem(ModMaster master, JCheckBoxMenuItem item) {
        // Like setRegisterTable, returns its argument so the call can be used inline.
        master.runMenuItem = item;
        return item;
    }

    static Action getRunAction(ModMaster master) {
        return master.runAction;
    }

    static Action getExitAction(ModMaster master) {
        return master.exitAction;
    }

    static Action getTraceWindowAction(ModMaster master) {
        return master.traceWindowAction;
    }

    static Action getToolTipsAction(ModMaster master) {
        return master.toolTipsAction;
    }

    static Action getGeneralAction(ModMaster master) {
        return master.generalAction;
    }

    static Action getInterfaceAction(ModMaster master) {
        return master.interfaceAction;
    }

    static Action getAddressAction(ModMaster master) {
        return master.addressAction;
    }

    static Action getBit32Action(ModMaster master) {
        return master.bit32Action;
    }

    static Action getPollingAction(ModMaster master) {
        return master.pollingAction;
    }

    static boolean setBatchMode(boolean mode) {
        // Changes the static flag for every instance and returns the new value.
        batchMode = mode;
        return mode;
    }

    static boolean isBatchMode() {
        return batchMode;
    }
}
