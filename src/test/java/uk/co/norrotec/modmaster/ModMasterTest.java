/*
 * Covers the File, Edit, View, Settings and Help menus against a TCP slave on a free port, with a
 * new slave and master for each test. Tests add registers through the Add Register dialog. They
 * drive menus, dialogs and file choosers through EventThread, and check the master's register
 * model or the slave's store. Actions and buttons that open a modal dialog use performLater and
 * pressLater. perform and press wait on the event thread, which would block until the dialog
 * closed. Every wait is a loop of at most 100 × 50 ms.
 */
package uk.co.norrotec.modmaster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Container;
import java.awt.Window;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;

import javax.swing.Action;
import javax.swing.JComboBox;
import javax.swing.JEditorPane;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JTextField;
import javax.swing.ToolTipManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import uk.co.norrotec.data.ArrayData;
import uk.co.norrotec.data.OptionData;
import uk.co.norrotec.data.ValueData;
import uk.co.norrotec.modbus.TcpPacketType;
import uk.co.norrotec.modbusgui.RegisterRecord;

/**
 * The File, Edit, View, Settings and Help menus of ModMaster, with the project's slave on
 * 127.0.0.1.
 */
public class ModMasterTest {
    private Slave slave;
    private ModMaster master;
    /**
     * The master's frame, kept so tests can press its Run, Poll and Trace buttons and cast it for
     * the Help actions.
     */
    private Container frame;

    @Before
    public void start() throws Exception {
        int port = Slave.freePort();
        slave = Slave.tcp(new TcpPacketType(), port);
        master = EventThread.start(port);
        frame = ModMaster.getFrameOf(master);
    }

    @After
    public void stop() throws Exception {
        EventThread.stop(master);
        slave.close();
    }

    /**
     * Edit, Add a Register, with the given address, type index and writable box.
     */
    private void addRegister(String address, final int type, boolean writable) throws Exception {
        // Expects the Add Register dialog to be open already. Each test opens it once and calls
        // this for each register.
        Container add = EventThread.dialog("Add Register");
        EventThread.type(add, 0, address);
        // The type index picks an entry of the dialog's first combo box, and
        // saveAndLoadConfiguration shows index 3 saved as "int32".
        final JComboBox types = (JComboBox) EventThread.find(add, JComboBox.class).get(0);
        EventThread.call(new EventThread() {
            void run() {
                types.setSelectedIndex(type);
            }
        });
        // Write is a toggle on the dialog, pressed only to make the register writable.
        if (writable)
            EventThread.press(add, "Write");
        EventThread.press(add, "Add");
    }

    private Object[] registers() {
        // Returns a new array on each call, so callers call it again after any change to see the
        // current registers.
        return ((ArrayData) ModMaster.getRegisterModel(master).getRecordData().getRegisters()).toArray();
    }

    /**
     * Chooses the file in the file chooser that the action opens.
     */
    private void choose(Action action, String title, final File file) throws Exception {
        // performLater is used because the chooser is modal, and perform would wait until it
        // closed.
        EventThread.performLater(action);
        Container dialog = EventThread.dialog(title);
        final JFileChooser chooser = (JFileChooser) EventThread.find(dialog, JFileChooser.class).get(0);
        EventThread.call(new EventThread() {
            void run() {
                chooser.setSelectedFile(file);
                chooser.approveSelection();
            }
        });
        // Waits for the save or load that approveSelection queued, so the caller sees its result.
        EventThread.flush();
    }

    private long value(int index) {
        return ((RegisterRecord) registers()[index]).getLongValue();
    }

    /**
     * Waits up to 5 seconds for the slave's register to hold the value.
     */
    private void waitFor(int register, int value) throws Exception {
        // Waits at most 100 × 50 ms, then asserts, so a timeout fails with the slave's actual
        // value.
        for (int i = 0; i < 100 && slave.get(register) != value; i++)
            Thread.sleep(50);
        assertEquals(value, slave.get(register));
    }

    @Test
    public void runPollsRegistersAndTraces() throws Exception {
        slave.set(1, 1234);
        EventThread.perform(ModMaster.getAddRegisterAction(master));
        // Address 1 is read only and address 7 writable, so the Auto-mode run must read 1234 into
        // entry 0 and write 55 to slave register 7.
        addRegister("1", 2, false);
        addRegister("7", 2, true);
        assertEquals(2, registers().length);
        ((RegisterRecord) registers()[1]).setLongValue(55);

        // Settings, General: mode Auto.
        EventThread.perform(ModMaster.getGeneralAction(master));
        Container general = EventThread.dialog("General Settings");
        final JComboBox mode = (JComboBox) EventThread.find(general, JComboBox.class).get(0);
        EventThread.call(new EventThread() {
            void run() {
                // Index 0 is Auto, as the comment above says.
                mode.setSelectedIndex(0);
            }
        });
        EventThread.press(general, "Close");

        // Trace is pressed before Run so that the run's requests reach the trace window.
        EventThread.press(frame, "Trace");
        EventThread.press(frame, "Run");
        waitFor(7, 55);
        for (int i = 0; i < 100 && value(0) != 1234; i++)
            Thread.sleep(50);
        assertEquals(1234, value(0));
        EventThread.press(frame, "Run");
        // Pressing Run again stops the run, and the disabled Read action shows the interface is
        // closed.
        assertFalse(ModMaster.getReadAction(master).isEnabled());

        // The trace window holds the requests; Save Trace writes them, Clear empties the window.
        EventThread.perform(ModMaster.getTraceWindowAction(master));
        Container trace = EventThread.dialog("ModMaster: Trace");
        JList lines = (JList) EventThread.find(trace, JList.class).get(0);
        assertTrue(lines.getModel().getSize() > 0);
        File file = File.createTempFile("trace", ".txt");
        choose(ModMaster.getSaveTraceAction(master), "Save Trace", file);
        // The saved trace must hold one line for each entry in the window.
        assertEquals(lines.getModel().getSize(), countLines(file));
        file.delete();
        EventThread.press(trace, "Clear");
        assertEquals(0, lines.getModel().getSize());
    }

    @Test
    public void pollReadAndWriteOnceInManualMode() throws Exception {
        slave.set(1, 11);
        slave.set(2, 22);
        EventThread.perform(ModMaster.getAddRegisterAction(master));
        addRegister("1", 2, false);
        addRegister("2", 2, false);
        // In manual mode Run only opens the interface, and Poll then reads the registers once.
        EventThread.press(frame, "Run");

        EventThread.press(frame, "Poll");
        for (int i = 0; i < 100 && value(1) != 22; i++)
            Thread.sleep(50);
        assertEquals(11, value(0));
        assertEquals(22, value(1));

        ((RegisterRecord) registers()[1]).setLongValue(-2);
        EventThread.perform(ModMaster.getWriteAction(master));
        Container write = EventThread.dialog("High-level Write");
        EventThread.type(write, 0, "2");
        EventThread.press(write, "Send");
        waitFor(2, -2);

        slave.set(1, 33);
        EventThread.perform(ModMaster.getReadAction(master));
        Container read = EventThread.dialog("High-level Read");
        EventThread.type(read, 0, "1");
        EventThread.type(read, 1, "2");
        EventThread.press(read, "Send");
        // Entry 1 must still be -2 after the read, because the slave holds the value written
        // above.
        for (int i = 0; i < 100 && value(0) != 33; i++)
            Thread.sleep(50);
        assertEquals(33, value(0));
        assertEquals(-2, value(1));
    }

    @Test
    public void saveAndLoadConfiguration() throws Exception {
        EventThread.perform(ModMaster.getAddRegisterAction(master));
        // -70000 does not fit in 16 bits, which needs a 32-bit type, and the saved register comes
        // back as "int32".
        addRegister("3", 3, true);
        ((RegisterRecord) registers()[0]).setLongValue(-70000);
        ModMaster.getSettingsModel(master).getGeneralPanel().getSlaveId().setText("17");
        File file = File.createTempFile("modmaster", ".xml");
        choose(ModMaster.getSaveAction(master), "Save Configuration", file);

        EventThread.performLater(ModMaster.getDeleteAllAction(master));
        // Delete all asks for confirmation in a modal box, which is why the action was started
        // with performLater.
        EventThread.press(EventThread.dialog("Delete all registers"), "Yes");
        EventThread.flush();
        assertEquals(0, registers().length);
        // The slave id is changed away from 17 before loading, so reading 17 afterwards proves it
        // came from the file.
        ModMaster.getSettingsModel(master).getGeneralPanel().getSlaveId().setText("1");
        choose(ModMaster.getLoadAction(master), "Load Configuration", file);
        assertEquals(17, ModMaster.getSettingsModel(master).getGeneralPanel().getSlaveId().getValue());
        assertEquals(1, registers().length);
        RegisterRecord register = (RegisterRecord) registers()[0];
        assertEquals(3, register.getAddress());
        assertEquals("int32", register.getType());
        assertEquals(-70000, register.getLongValue());

        // A file named on the command line: main, behind the licence check, builds a ModMaster
        // and loads the file through the load chooser and loadWithRecovery.
        final File named = file.getCanonicalFile();
        final ModMaster[] started = new ModMaster[1];
        EventThread.call(new EventThread() {
            void run() throws Exception {
                started[0] = new ModMaster(false);
                // The private chooser gets the file first because loadWithRecovery works through
                // it, as the comment above says.
                Field chooser = ModMaster.class.getDeclaredField("loadChooser");
                chooser.setAccessible(true);
                ((JFileChooser) chooser.get(started[0])).setSelectedFile(named);
                Method load = ModMaster.class.getDeclaredMethod("loadWithRecovery", File.class);
                load.setAccessible(true);
                load.invoke(started[0], named);
            }
        });
        assertEquals(17, ModMaster.getSettingsModel(started[0]).getGeneralPanel().getSlaveId()
                .getValue());
        assertEquals(1, ((ArrayData) ModMaster.getRegisterModel(started[0]).getRecordData()
                .getRegisters()).toArray().length);

        // A file whose registers lie outside its address mapping is refused on No, and the
        // configuration before it is restored.
        String text = readAll(file).replaceAll("<size>65536</size>", "<size>2</size>")
                .replaceFirst("<slaveid>17</slaveid>", "<slaveid>99</slaveid>");
        // Shrinking the mapping size to 2 puts register 3 outside it, and slave id 99 would show
        // if the refused file's settings were kept.
        FileWriter out = new FileWriter(file);
        out.write(text);
        out.close();
        choose(ModMaster.getLoadAction(master), "Load Configuration", file);
        EventThread.press(EventThread.dialog("Inconsistent register settings"), "No");
        EventThread.flush();
        // After No, the master must still hold the slave id and the one register it had before the
        // load.
        assertEquals(17, ModMaster.getSettingsModel(master).getGeneralPanel().getSlaveId().getValue());
        assertEquals(1, registers().length);
        file.delete();
    }

    @Test
    public void int64HexValueReadsBack() throws Exception {
        EventThread.perform(ModMaster.getAddRegisterAction(master));
        addRegister("4", 4, true);
        RegisterRecord register = (RegisterRecord) registers()[0];
        ((OptionData) register.getField("radix")).setOption("16");
        register.setLongValue(-1);
        // The value as shown, ffffffffffffffff, is taken back as typed.
        ValueData value = (ValueData) register.getField("value");
        // The hex text shown for -1 is above 7fffffffffffffff, so taking it back must wrap to -1
        // instead of failing.
        value.setText(value.toString());
        assertEquals(-1, register.getLongValue());
    }

    /**
     * A newline is added after every line, so the replacements above act on the file's full text.
     */
    private static String readAll(File file) throws Exception {
        BufferedReader in = new BufferedReader(new FileReader(file));
        StringBuffer text = new StringBuffer();
        String line;
        while ((line = in.readLine()) != null)
            text.append(line).append('\n');
        in.close();
        return text.toString();
    }

    @Test
    public void deleteSelectedRegisters() throws Exception {
        EventThread.perform(ModMaster.getAddRegisterAction(master));
        addRegister("1", 2, false);
        addRegister("2", 2, false);
        addRegister("3", 2, false);
        EventThread.performLater(ModMaster.getDeleteRegistersAction(master));
        // With no row selected, Delete shows the "Delete error" box, and message returns its text
        // and closes it.
        assertEquals("Select one or more registers first", EventThread.message("Delete error"));

        EventThread.call(new EventThread() {
            void run() {
                // Row 1 is the register at address 2, so after the delete the entries are
                // addresses 1 and 3.
                ModMaster.getRegisterTable(master).setRowSelectionInterval(1, 1);
            }
        });
        EventThread.performLater(ModMaster.getDeleteRegistersAction(master));
        EventThread.press(EventThread.dialog("Delete registers"), "Yes");
        EventThread.flush();
        assertEquals(2, registers().length);
        assertEquals(3, ((RegisterRecord) registers()[1]).getAddress());
    }

    /**
     * Types a bad value into a field of a settings dialog: Close refuses it with its message.
     */
    private void refuse(Action action, String title, int field, final String value,
            String button) throws Exception {
        EventThread.perform(action);
        final Container settings = EventThread.dialog(title);
        final List fields = EventThread.find(settings, JTextField.class);
        final JTextField text = (JTextField) fields.get(field);
        EventThread.call(new EventThread() {
            void run() {
                text.setText(value);
            }
        });
        // pressLater is used because the button opens the modal "Invalid value" box, which message
        // then closes.
        EventThread.pressLater(settings, button);
        assertTrue(EventThread.message("Invalid value").contains("range"));
        // The settings dialog must still be showing, which shows the button refused the bad value
        // and left it open.
        assertTrue(settings.isShowing());
        EventThread.call(new EventThread() {
            void run() {
                ((Window) settings).dispose();
            }
        });
    }

    @Test
    public void settingsRefuseBadValues() throws Exception {
        // Each call gives the field index and a value the dialog refuses. Address Mapping closes
        // with OK, and the others with Close.
        refuse(ModMaster.getGeneralAction(master), "General Settings", 0, "256", "Close");
        refuse(ModMaster.getInterfaceAction(master), "Interface to Slave", 2, "70000", "Close");
        refuse(ModMaster.getAddressAction(master), "Address Mapping", 1, "65537", "OK");
        refuse(ModMaster.getPollingAction(master), "Polling & Retries Settings", 3, "101", "Close");
    }

    @Test
    public void helpAboutAndToolTips() throws Exception {
        EventThread.call(new EventThread() {
            void run() {
                new ModMasterManualAction((ModMasterFrame) frame, "Manual", null).actionPerformed(null);
            }
        });
        Container help = EventThread.dialog("ModMaster Help");
        JEditorPane page = (JEditorPane) EventThread.find(help, JEditorPane.class).get(0);
        assertTrue(page.getPage().getPath().endsWith("modmaster.html"));
        EventThread.call(new EventThread() {
            void run() {
                new FaqAction((ModMasterFrame) frame, "Troubleshooting", null).actionPerformed(null);
            }
        });
        // The page can load after setPage returns, so the test waits for the path to end in
        // faq.html.
        for (int i = 0; i < 100 && !page.getPage().getPath().endsWith("faq.html"); i++)
            Thread.sleep(50);
        assertTrue(page.getPage().getPath().endsWith("faq.html"));

        // performLater is used because the About dialog is modal.
        EventThread.performLater(new AboutAction((ModMasterFrame) frame, "About", null));
        // About shows the version from the VERSION resource.
        Container about = EventThread.dialog("About ModMaster");
        // The label must hold "</b> " followed by a version of the form digits.digits.
        assertTrue(((JLabel) EventThread.find(about, JLabel.class).get(0)).getText()
                .matches(".*</b> \\d+\\.\\d+.*"));
        EventThread.press(about, "Close");

        EventThread.call(new EventThread() {
            void run() {
                // View, Tool tips, which starts checked.
                ((ModMasterFrame) frame).getJMenuBar().getMenu(2).getItem(1).doClick();
            }
        });
        assertFalse(ToolTipManager.sharedInstance().isEnabled());
        // ToolTipManager's shared instance is global to the JVM, so tool tips are switched back on
        // for later tests.
        ToolTipManager.sharedInstance().setEnabled(true);
    }

    /**
     * Counts lines as readLine does, so a last line without a newline still counts.
     */
    private static int countLines(File file) throws Exception {
        BufferedReader in = new BufferedReader(new FileReader(file));
        int count = 0;
        while (in.readLine() != null)
            count++;
        in.close();
        return count;
    }
}
