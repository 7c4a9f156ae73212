package uk.co.norrotec.modbusgui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static uk.co.norrotec.modbusgui.Frontends.edt;
import static uk.co.norrotec.modbusgui.Frontends.get;

import java.awt.Component;
import java.awt.Container;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.JTextField;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import uk.co.norrotec.gui.Reorderable;
import uk.co.norrotec.gui.StatusBar;
import uk.co.norrotec.gui.TreeCard;
import uk.co.norrotec.gui.WComponent;

/**
 * The commands tree of the main window: commands defined, kept in the Command Table, sent and
 * tested there, viewed and edited, against the project's slave.
 */
public class CommandTableTest {
    private CommandTestSlave slave;
    private Frontend frontend;
    private CommandTable table;
    private CommandEdit edit;
    private CommandDefine define;
    private CommandList commands;

    @Before
    public void startSlave() throws Exception {
        slave = new CommandTestSlave();
    }

    /** Points the started front end at the slave, runs it and shows the Define Command pane. */
    private void run(final Frontend started) throws Exception {
        frontend = started;
        table = (CommandTable) get(frontend, "commandTable");
        edit = (CommandEdit) get(frontend, "commandEdit");
        define = (CommandDefine) get(edit, "commandDefine");
        commands = Frontends.settings(frontend).getCommands();
        edt(new Frontends.Task() {
            public void run() throws Exception {
                slave.connect(Frontends.settings(frontend));
                Frontends.button("Run").doClick();
            }
        });
        assertTrue(Frontends.waitFor(new Frontends.Condition() {
            public boolean holds() {
                return frontend.isRunning();
            }
        }));
        select("command.define");
    }

    @After
    public void stop() throws Exception {
        if (frontend != null)
            Frontends.close(frontend);
        slave.shutdown();
    }

    private void select(final String pane) throws Exception {
        edt(new Frontends.Task() {
            public void run() {
                frontend.selectPanel(pane);
            }
        });
    }

    private static AbstractButton button(Component component, String text) {
        if (component instanceof AbstractButton && text.equals(((AbstractButton) component).getText()))
            return (AbstractButton) component;
        if (component instanceof Container)
            for (Component child : ((Container) component).getComponents()) {
                AbstractButton button = button(child, text);
                if (button != null)
                    return button;
            }
        return null;
    }

    /** Clicks a button of a card, or of a status bar. */
    private static void click(final Object owner, final String text) throws Exception {
        edt(new Frontends.Task() {
            public void run() {
                button(owner instanceof TreeCard ? ((TreeCard) owner).getPanel() : (Component) owner, text)
                        .doClick();
            }
        });
    }

    /** Types text into a field and leaves it, so the field checks the text as it then does. */
    private static void type(final Object owner, final String field, final String text) throws Exception {
        edt(new Frontends.Task() {
            public void run() throws Exception {
                WComponent<?> component = (WComponent<?>) get(owner, field);
                ((JTextField) component.getComponent()).setText(text);
                component.checkValue();
            }
        });
    }

    /** Chooses the item showing a text in a combo box. */
    private static void choose(final Object owner, final String field, final String item) throws Exception {
        edt(new Frontends.Task() {
            public void run() throws Exception {
                JComboBox<?> box = (JComboBox<?>) ((WComponent<?>) get(owner, field)).getComponent();
                for (int i = 0; i < box.getItemCount(); i++)
                    if (item.equals(String.valueOf(box.getItemAt(i)).trim()))
                        box.setSelectedIndex(i);
            }
        });
    }

    private static Object panel(Object card) throws Exception {
        return get(card, "commandPanel");
    }

    private static Object value(Object owner, String field) throws Exception {
        return ((WComponent<?>) get(owner, field)).getValue();
    }

    /** The message the status bar of a card shows. */
    private static String status(Object card) throws Exception {
        return ((JLabel) get(get(card, "statusBar"), "text")).getText().replaceFirst("^<html>", "");
    }

    /** Waits for the status bar of a card to show a message starting with the text. */
    private static void waitForStatus(final Object card, final String text) throws Exception {
        Frontends.waitFor(new Frontends.Condition() {
            public boolean holds() throws Exception {
                return status(card).startsWith(text);
            }
        });
        assertTrue(status(card), status(card).startsWith(text));
    }

    private String result(int row) throws Exception {
        return String.valueOf(((JTable) get(table, "table")).getValueAt(row, 2));
    }

    @Test
    public void commandsAreDefinedTestedEditedAndDeleted() throws Exception {
        run(Frontends.startModTest());
        // Define "read": 3 Read Holding Registers at 3, count 2; test it and expect the actual values
        type(define, "nameField", "read");
        type(panel(define), "addressField", "3");
        type(panel(define), "countField", "2");
        click(define, "Test");
        waitForStatus(define, "Test passed");
        click(define, "Expect actual");
        click(define, "Save");
        // A bad field is refused with its message, and nothing is saved
        type(define, "nameField", "bad");
        type(panel(define), "addressField", "70000");
        click(define, "Save");
        assertEquals("Address: Must be a decimal integer in the range 0 to 65535", status(define));
        type(panel(define), "addressField", "");
        click(define, "Save");
        assertEquals("Address: Value missing", status(define));
        assertEquals(1, commands.getSize());
        // Define "missing": a read where the slave has no register, expecting its exception
        type(define, "nameField", "missing");
        type(panel(define), "addressField", "200");
        choose(define, "expectedExceptionSelector", "Error response 2: Illegal data address");
        click(define, "Save");
        choose(define, "expectedExceptionSelector", "OK");
        // Define "write": 6 Write Holding Register of 99 at 3
        choose(define, "commandSelector", "6 Write Holding Register");
        type(define, "nameField", "write");
        type(panel(define), "addressField", "3");
        type(panel(define), "valueField", "99");
        click(define, "Save");
        assertEquals(3, commands.getSize());

        // Test All: the read still finds 0 0, the others pass; a second run fails the read
        select("command.table");
        click(table, "Test All");
        waitForStatus(table, "All tests passed");
        assertEquals("Pass", result(0));
        click(table, "Test All");
        waitForStatus(table, "1 test failed");
        assertEquals("Fail", result(0));
        assertEquals("Pass", result(1));
        assertEquals("Pass", result(2));

        // Reorder by dragging the read below the write
        edt(new Frontends.Task() {
            public void run() throws Exception {
                ((Reorderable) ((JTable) get(table, "table")).getModel()).reorder(0, 0, 3);
            }
        });
        assertEquals("missing", commands.getCommandAt(0).toString());
        assertEquals("read", commands.getCommandAt(2).toString());

        // View/Edit: Apply a new address to the read, Reset an unapplied count, Copy to Define
        edt(new Frontends.Task() {
            public void run() {
                commands.getSelectedCommand().setValue(commands.getCommandAt(2));
            }
        });
        select("command.edit");
        type(panel(edit), "addressField", "5");
        click(edit, "Apply");
        assertEquals(5, ((Command3) commands.getCommandAt(2)).getAddress());
        type(panel(edit), "countField", "9");
        click(edit, "Reset");
        assertEquals(2, value(panel(edit), "countField"));
        click(edit, "Copy");
        assertEquals(((Map<?, ?>) get(define, "panelMap")).get("cmd_3"), panel(define));
        assertEquals(5, value(panel(define), "addressField"));

        // Delete asks first: Cancel keeps the command, Delete removes it; Delete All empties the table
        select("command.table");
        click(table, "Delete");
        click(get(table, "statusBar"), "Cancel");
        assertEquals(3, commands.getSize());
        click(table, "Delete");
        click(get(table, "statusBar"), "Delete");
        assertEquals(2, commands.getSize());
        click(table, "Delete All");
        click(get(table, "statusBar"), "Delete All");
        assertEquals(0, commands.getSize());
    }

    @Test
    public void deleteOfAFileGroupFollowsTheSelection() throws Exception {
        run(Frontends.startModTest());
        choose(define, "commandSelector", "20 Read File Record");
        final Component groups = (Component) get(panel(define), "groupPanel");
        click(groups, "Add");
        click(groups, "Add");
        click(groups, "Delete");
        edt(new Frontends.Task() {
            public void run() throws Exception {
                ((JTable) get(groups, "table")).setRowSelectionInterval(0, 0);
                assertTrue(button(groups, "Delete").isEnabled());
            }
        });
    }

    @Test
    public void sendShowsTheResponseTime() throws Exception {
        run(Frontends.startModsak());
        type(define, "nameField", "read");
        click(define, "Send");
        waitForStatus(define, "OK - response time ");
        click(define, "Save");
        select("command.table");
        click(table, "Send");
        waitForStatus(table, "OK - response time ");
        type(define, "nameField", "again");
        click(define, "Save");
        click(table, "Send All");
        waitForStatus(table, "Commands sent");
    }
}
