package uk.co.norrotec.modmaster;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;

import java.awt.event.ActionEvent;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import uk.co.norrotec.value.BoundedInt;
import uk.co.norrotec.value.RecordValue;
import uk.co.norrotec.value.StringValue;

/**
 * Helpers for the tests: run code on the event thread, find windows and components, wait.
 */
abstract class EventThread {
    abstract void run() throws Exception;

    /**
     * Runs the task on the event thread and rethrows what it throws.
     */
    static void call(final EventThread task) throws Exception {
        final Exception[] thrown = new Exception[1];
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                try {
                    task.run();
                } catch (Exception e) {
                    thrown[0] = e;
                }
            }
        });
        if (thrown[0] != null)
            throw thrown[0];
    }

    /**
     * The showing window whose title ends with the given text, waiting for it up to 5 seconds.
     */
    static Window dialog(String title) throws Exception {
        for (int i = 0; i < 100; i++) {
            Window[] windows = Window.getWindows();
            for (int w = 0; w < windows.length; w++)
                if (windows[w].isShowing() && (windows[w] instanceof Dialog
                        ? ((Dialog) windows[w]).getTitle() : ((Frame) windows[w]).getTitle())
                        .endsWith(title))
                    return windows[w];
            Thread.sleep(50);
        }
        throw new AssertionError("No window " + title);
    }

    /**
     * The components of the given class inside the container, in order.
     */
    static List find(Container container, Class type) {
        List found = new ArrayList();
        Component[] components = container.getComponents();
        for (int i = 0; i < components.length; i++) {
            if (type.isInstance(components[i]))
                found.add(components[i]);
            if (components[i] instanceof Container)
                found.addAll(find((Container) components[i], type));
        }
        return found;
    }

    /**
     * Presses the button with the given text, on the event thread.
     */
    static void press(Container container, final String text) throws Exception {
        final List buttons = find(container, AbstractButton.class);
        call(new EventThread() {
            void run() {
                for (int i = 0; i < buttons.size(); i++)
                    if (text.equals(((AbstractButton) buttons.get(i)).getText())) {
                        ((AbstractButton) buttons.get(i)).doClick();
                        return;
                    }
                throw new AssertionError("No button " + text);
            }
        });
    }

    /**
     * Closes the message box with the given title and returns its message text.
     */
    static String message(String title) throws Exception {
        final Window box = dialog(title);
        final JOptionPane pane = (JOptionPane) find(box, JOptionPane.class).get(0);
        Object message = pane.getMessage();
        if (message instanceof Object[])
            message = ((Object[]) message)[0];
        call(new EventThread() {
            void run() {
                box.dispose();
            }
        });
        return String.valueOf(message);
    }

    /**
     * The ModMaster that main builds once the licence check has passed, with the interface to
     * slave set to the TCP port of 127.0.0.1.
     */
    static ModMaster start(final int port) throws Exception {
        final ModMaster[] master = new ModMaster[1];
        call(new EventThread() {
            void run() throws Exception {
                master[0] = new ModMaster(false);
                RecordValue socket = (RecordValue) ((RecordValue) ((RecordValue) ModMaster
                        .getSettingsModel(master[0]).getSlaveInterfacePanel().getSettings())
                        .getField("interfaces")).getField("socket");
                ((StringValue) socket.getField("host")).setText("127.0.0.1");
                ((BoundedInt) socket.getField("port")).setValue(port);
                ModMaster.getFrameOf(master[0]).setVisible(true);
            }
        });
        return master[0];
    }

    /**
     * Stops the master and closes every window.
     */
    static void stop(final ModMaster master) throws Exception {
        call(new EventThread() {
            void run() {
                master.stopPoller();
                Window[] windows = Window.getWindows();
                for (int i = 0; i < windows.length; i++)
                    windows[i].dispose();
            }
        });
    }

    /**
     * Performs the action on the event thread, as its menu item does.
     */
    static void perform(final Action action) throws Exception {
        call(new EventThread() {
            void run() {
                action.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, null));
            }
        });
    }

    /**
     * Performs the action later, for actions that open a modal dialog.
     */
    static void performLater(final Action action) {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                action.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, null));
            }
        });
    }

    /**
     * Types the text into a field of the window and presses Enter.
     */
    static void type(Container window, final int field, final String text) throws Exception {
        final List fields = find(window, JTextField.class);
        call(new EventThread() {
            void run() {
                ((JTextField) fields.get(field)).setText(text);
                ((JTextField) fields.get(field)).postActionEvent();
            }
        });
    }

    static String field(Container window, int field) {
        return ((JTextField) find(window, JTextField.class).get(field)).getText();
    }

    static JTable table(Container window, int table) {
        return (JTable) find(window, JTable.class).get(table);
    }

    /**
     * Waits until the event thread has handled every event queued so far.
     */
    static void flush() throws Exception {
        call(new EventThread() {
            void run() {
            }
        });
    }

    /**
     * Presses the button later, for buttons that open a modal dialog.
     */
    static void pressLater(Container container, final String text) {
        final List buttons = find(container, AbstractButton.class);
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                for (int i = 0; i < buttons.size(); i++)
                    if (text.equals(((AbstractButton) buttons.get(i)).getText()))
                        ((AbstractButton) buttons.get(i)).doClick();
            }
        });
    }
}
