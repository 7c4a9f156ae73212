/*
 * Shows a throwable in a modal error dialog on the Swing event thread and reports whether the user
 * chose to go on. showError stores its arguments in fields and then calls run() directly when
 * already on the event thread. From any other thread it goes through invokeAndWait, so the answer
 * is ready by the time it returns.
 */
package uk.co.norrotec.modbusgui;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import uk.co.norrotec.modbus.Monitor;

/**
 * Shows an error dialog on the event dispatch thread, waiting for it
 * when called from another thread.
 */
public final class ErrorDialog implements Runnable {
    private JFrame parent;
    private Throwable error;
    private boolean confirmed;
    private String message;

    public ErrorDialog(JFrame parent) {
        this.parent = parent;
    }

    public boolean showError(Throwable error, String message) {
        this.error = error;
        this.message = message;
        // Starts as true, so the plain-message case and a failed invokeAndWait both report
        // confirmed.
        confirmed = true;
        if (SwingUtilities.isEventDispatchThread())
            run();
        else {
            try {
                SwingUtilities.invokeAndWait(this);
            } catch (Exception e) {
                // leave confirmed and take the consequences
            }
        }
        return confirmed;
    }

    @Override
    public void run() {
        String title = Monitor.simpleName(error);

        // With a message the user answers yes or no. Yes and closing the window both count as
        // confirmed; only No gives false.
        if (message != null) {
            String[] lines =
                    new String[] {Monitor.describe(error), message};
            int n =
                    JOptionPane.showConfirmDialog(parent, lines, title,
                                                  JOptionPane.YES_NO_OPTION,
                                                  JOptionPane.ERROR_MESSAGE);
            confirmed = n == JOptionPane.YES_OPTION
                        || n == JOptionPane.CLOSED_OPTION;
        } else {
            JOptionPane.showMessageDialog(parent, Monitor.describe(error), title,
                                          JOptionPane.ERROR_MESSAGE);
        }
    }

}
