/*
 * Displays the settings' command list as a table card and lets the user send (or test), select and
 * delete commands. CmdTableModel turns list events into table events, and the table selection and
 * the shared selectedCommand variable are kept in step through listeners in both directions.
 * enableButtons recomputes every button from the selection, the list size, the pending-delete flag
 * and the backend state, and it is rerun whenever any of these change. Sending builds a
 * Backend.Task that works through the commands off the event thread and reports progress through
 * the status bar. Status bar changes are passed on to this card's own status listeners.
 */
package uk.co.norrotec.modbusgui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.IOException;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JToggleButton;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumn;

import uk.co.norrotec.event.Event;
import uk.co.norrotec.event.ValueEvent;
import uk.co.norrotec.event.ValueEventSource;
import uk.co.norrotec.event.ValueListener;
import uk.co.norrotec.gui.ButtonPanel;
import uk.co.norrotec.gui.Gui;
import uk.co.norrotec.gui.Reorderable;
import uk.co.norrotec.gui.StatusBar;
import uk.co.norrotec.gui.TableRowTransferHandler;
import uk.co.norrotec.gui.TreeCard;
import uk.co.norrotec.gui.WTable;
import uk.co.norrotec.gui.WTableCellRenderer;
import uk.co.norrotec.modbus.ModbusClient;
import uk.co.norrotec.modbus.ModbusException;
import uk.co.norrotec.modbus.ResponseTimeAverager;
import uk.co.norrotec.util.Metric;
import uk.co.norrotec.util.ValueException;
import uk.co.norrotec.util.Variable;

/**
 * This class provides a table of commands.
 */

public class CommandTable implements TreeCard {
    /**
     * Model column indexes. RESULT_COL exists only in tester mode, where columnCount is 3;
     * otherwise the table has just the name and type columns.
     */
    private static final int NAME_COL = 0;
    private static final int TYPE_COL = 1;
    private static final int RESULT_COL = 2;

    private final Frontend frontend;
    private final boolean isTester;
    private final Backend backend;
    private final Settings settings;

    private final StatusBar statusBar;
    private final JPanel outerPanel;
    private final JButton deleteButton;
    private final JButton deleteAllButton;
    private final JToggleButton sendButton;
    private final JToggleButton sendAllButton;

    private final JTable table;
    private final CmdTableModel model;
    private final JScrollPane scrollPane;

    private final CommandList commands;
    private final Variable<Command> selectedCommand;
    /**
     * Number of model columns: 3 in tester mode and 2 otherwise. The renderer, the width loop and
     * getColumnCount all rely on it.
     */
    private final int columnCount;

    private final Action cancelAction;
    /**
     * True from the moment a Delete or Delete All button asks for confirmation until the confirm
     * or cancel action runs. While it is set, enableButtons disables all four buttons so the list
     * cannot change under a pending question.
     */
    private boolean deleting;
    private final ValueEventSource statusListeners;
    /**
     * Written by the send task's run() and read in done() to pick the summary message. It is reset
     * at the start of each run.
     */
    private int failCount;

    public CommandTable(final Frontend frontend, final Backend backend,
            final Settings settings) {
        // The constructor must run on the Swing event dispatch thread, because it builds
        // components and registers listeners.
        Event.checkIsEventDispatchThread();
        this.frontend = frontend;
        this.backend = backend;
        this.settings = settings;
        isTester = frontend.getProduct().isTester();
        commands = settings.getCommands();
        selectedCommand = commands.getSelectedCommand();
        model = new CmdTableModel();
        columnCount = isTester ? 3 : 2;
        deleting = false;
        statusListeners = new ValueEventSource();

        statusBar = new StatusBar("comtab", frontend.getHelpViewer());
        // Any status bar change is forwarded so that listeners of this card, through
        // addStatusListener, see hasError() update.
        statusBar.addStatusListener(new ValueListener() {
            public void valueChanged(ValueEvent e) {
                fireStatusChanged();
            }
        });

        outerPanel = new JPanel();
        outerPanel.setLayout(new BorderLayout());
        final JLabel label = Gui.createDialogHeading("Command Table");
        outerPanel.add(label, BorderLayout.NORTH);
        outerPanel.add(statusBar, BorderLayout.SOUTH);

        final JPanel panel = new JPanel();
        outerPanel.add(panel, BorderLayout.CENTER);
        panel.setLayout(new BorderLayout());

        final ButtonPanel bp = new ButtonPanel();
        panel.add(bp, BorderLayout.SOUTH);

        table = new WTable(model);
        // Row moves reach the command list through CmdTableModel.reorder, because the model
        // implements Reorderable.
        TableRowTransferHandler.setHandler(table);
        table.setPreferredScrollableViewportSize(new Dimension(200, 200));
        scrollPane = new JScrollPane(table);
        panel.add(scrollPane, BorderLayout.CENTER);
        // The loop runs only over the columns that exist, so the Result width is set only in
        // tester mode; getColumn(2) on a two-column table would throw.
        for (int i = 0; i < columnCount; i++) {
            final TableColumn tableColumn = table.getColumnModel().getColumn(i);
            switch (i) {
            case RESULT_COL:
                tableColumn.setPreferredWidth(Gui.getTextWidth(8));
                tableColumn.setMaxWidth(Gui.getTextWidth(6));
                break;
            default:
                break;
            }
        }
        table.setDefaultRenderer(String.class, new WTableCellRenderer() {
            @Override
            public Component getTableCellRendererComponent(final JTable t,
                    final Object value, final boolean isSelected,
                    final boolean hasFocus, final int rowIndex,
                    final int columnIndex) {
                final Component comp = super.getTableCellRendererComponent(t,
                        value, isSelected, hasFocus, rowIndex, columnIndex);
                // isError works in model column indexes, so the view index is converted first in
                // case the user has dragged the columns into a new order.
                final int modelColumn = t.convertColumnIndexToModel(
                        columnIndex);
                // Error colouring wins over selection colouring, so a failed Result cell stays
                // marked even when its row is selected.
                comp.setBackground(model.isError(rowIndex, modelColumn)
                        ? Gui.COLOUR_BACKGROUND_ERROR
                        : isSelected
                        ? Gui.COLOUR_BACKGROUND_SELECTED
                        : Gui.COLOUR_BACKGROUND_NORMAL);
                return comp;
            }
        });

        table.getSelectionModel().addListSelectionListener(
                new ListSelectionListener() {
                    public void valueChanged(final ListSelectionEvent e) {
                        if (e.getValueIsAdjusting()) {
                            // Mouse is still down - ignore
                            return;
                        }
                        // getSelectedRow gives the lowest selected row, or -1 when nothing is
                        // selected. With several rows selected, only the first becomes the
                        // selected command.
                        final int row = table.getSelectedRow();
                        final Command cmd = row < 0 ? null
                                : commands.getCommandAt(row);
                        // This fires the selectedCommand listener below. That listener sees the
                        // table already on the same row and changes nothing, so no loop forms.
                        selectedCommand.setValue(cmd);
                    }
                });

        // Confirm action attached to the "Delete selected commands?" warning. The selection is
        // copied into an array before any deletion, so rows shifting up as earlier commands are
        // removed cannot cause the wrong command to be deleted.
        final Action deleteAction = new AbstractAction("Delete") {
            public void actionPerformed(final ActionEvent e) {
                statusBar.clear();
                final Command[] cmds = getSelectedCommands();
                for (int i = 0; i < cmds.length; i++)
                    commands.deleteCommand(cmds[i]);
                // Clearing the flag before enableButtons lets the buttons come back according to
                // the new list contents.
                deleting = false;
                enableButtons();
            }
        };
        // "MnemonicKey" is the string value of Action.MNEMONIC_KEY. Both delete confirmations use
        // D.
        deleteAction.putValue("MnemonicKey", KeyEvent.VK_D);

        final Action deleteAllAction = new AbstractAction("Delete All") {
            public void actionPerformed(final ActionEvent e) {
                statusBar.clear();
                commands.deleteAll();
                deleting = false;
                enableButtons();
            }
        };
        deleteAllAction.putValue("MnemonicKey", KeyEvent.VK_D);

        // Shared by both delete warnings. It only clears the pending state and the message;
        // nothing is deleted.
        cancelAction = new AbstractAction("Cancel") {
            public void actionPerformed(final ActionEvent e) {
                deleting = false;
                statusBar.clear();
                enableButtons();
            }
        };
        cancelAction.putValue("MnemonicKey", KeyEvent.VK_C);

        // The toggle's selected state doubles as a run flag. The send loop checks it before each
        // command, so deselecting the button stops a run between commands.
        sendButton = new JToggleButton(isTester ? "Test" : "Send");
        sendButton.addActionListener(new ActionListener() {
            public void actionPerformed(final ActionEvent e) {
                // The listener also fires when the button is deselected, and sendCommands returns
                // at once in that case, so a second click only stops the run.
                sendCommands(getSelectedCommands(), sendButton);
            }
        });
        sendButton.setMnemonic(isTester ? KeyEvent.VK_T : KeyEvent.VK_S);
        sendButton.setToolTipText("Send selected commands to slave");
        // All action buttons start disabled; enableButtons turns them on once a selection,
        // commands or a running master backend exist.
        Gui.setEnabled(sendButton, false);
        sendButton.setRequestFocusEnabled(false);
        bp.add(sendButton);

        sendAllButton = new JToggleButton(isTester ? "Test All" : "Send All");
        sendAllButton.addActionListener(new ActionListener() {
            public void actionPerformed(final ActionEvent e) {
                sendAllCommands(sendAllButton);
            }
        });
        sendAllButton.setMnemonic(KeyEvent.VK_A);
        sendAllButton.setToolTipText("Send all commands to slave");
        Gui.setEnabled(sendAllButton, false);
        sendAllButton.setRequestFocusEnabled(false);
        bp.add(sendAllButton);

        // This button only arms the confirmation; deletion happens in deleteAction if the user
        // confirms from the status bar.
        deleteButton = bp.addButton("Delete", null, new ActionListener() {
            public void actionPerformed(final ActionEvent e) {
                final Command cmd = selectedCommand.getValue();
                if (cmd != null) {
                    deleting = true;
                    statusBar.clear();
                    statusBar.showWarning("Delete selected commands?",
                            deleteAction, cancelAction);
                    enableButtons();
                }
            }
        });
        deleteButton.setMnemonic(KeyEvent.VK_D);
        deleteButton.setToolTipText("Delete selected commands");
        Gui.setEnabled(deleteButton, false);

        deleteAllButton = bp.addButton("Delete All", null, new ActionListener() {
            public void actionPerformed(final ActionEvent e) {
                // With an empty list the click does nothing, so no confirmation is shown for a
                // list with nothing to delete.
                if (commands.getSize() != 0) {
                    deleting = true;
                    statusBar.clear();
                    statusBar.showWarning("Delete ALL commands?", deleteAllAction,
                            cancelAction);
                    enableButtons();
                }
            }
        });
        deleteAllButton.setToolTipText("Delete all commands");
        Gui.setEnabled(deleteAllButton, false);

        bp.addButton(getHelpAction());

        // Keep the table selection in step with the selected command
        selectedCommand.addValueListener(new ValueListener() {
            // Maps the command to its list position, with -1 standing for no command.
            public void valueChanged(final ValueEvent e) {
                final Command command = selectedCommand.getValue();
                final int selectedIndex = command == null ? -1
                        : commands.getIndex(command);
                final int oldIndex = table.getSelectedRow();
                // Acting only when the rows differ stops this listener and the table selection
                // listener from re-triggering each other.
                if (selectedIndex != oldIndex) {
                    if (selectedIndex < 0) {
                        // Here selectedIndex is -1 and differs from oldIndex, so oldIndex is a
                        // real row (0 or more) and can be deselected.
                        table.getSelectionModel()
                                .removeSelectionInterval(oldIndex, oldIndex);
                    } else {
                        table.getSelectionModel()
                                .setSelectionInterval(selectedIndex,
                                        selectedIndex);
                        // Scrolls the newly selected row into view. During a send run this follows
                        // each command as it is selected.
                        table.scrollRectToVisible(
                                table.getCellRect(selectedIndex, 0, true));
                    }
                }
                enableButtons();
            }
        });

        // Respond to changes to commands list
        commands.addValueListener(new ValueListener() {
            public void valueChanged(final ValueEvent e) {
                // Repaints every row, for example after a send task calls fireValueChanged, so
                // Result cells show the new actual results.
                model.fireTableRowsUpdated(0, commands.getSize() - 1);
            }
        });

        // Send buttons depend on the backend running as master, so backend state changes must
        // re-evaluate them.
        frontend.addBackendStateListener(new BackendState.Listener() {
            public void stateChanged(final BackendState state) {
                enableButtons();
            }
        });

    }

    /**
     * Send needs a selected command, no pending delete and a running master backend. For example,
     * with 3 commands, none selected and the backend stopped, only Delete All is enabled.
     */
    private void enableButtons() {
        final Command command = selectedCommand.getValue();
        Gui.setEnabled(deleteButton, command != null && !deleting);
        Gui.setEnabled(deleteAllButton, commands.getSize() != 0 && !deleting);
        Gui.setEnabled(sendButton,
                command != null && !deleting && frontend.isRunning()
                        && frontend.isMaster());
        Gui.setEnabled(sendAllButton,
                commands.getSize() != 0 && !deleting && frontend.isRunning()
                        && frontend.isMaster());
    }

    /**
     * Table rows are used directly as list indexes, and the result follows getSelectedRows'
     * ascending order. With rows 1 and 3 selected it returns the commands at list positions 1 and
     * 3.
     */
    public Command[] getSelectedCommands() {
        final int[] rows = table.getSelectedRows();
        final Command[] cmds = new Command[rows.length];
        for (int i = 0; i < rows.length; i++) {
            cmds[i] = commands.getCommandAt(rows[i]);
        }
        return cmds;
    }

    /**
     * Snapshot of the whole list in list order, used by Send All so that later list changes do not
     * alter the run.
     */
    private Command[] getCommands() {
        final Command[] cmds = new Command[commands.getSize()];
        for (int i = 0; i < cmds.length; i++) {
            cmds[i] = commands.getCommandAt(i);
        }
        return cmds;
    }

    /* (non-Javadoc)
     * @see uk.co.norrotec.gui.TreeCard#getPanel()
     */
    public JComponent getPanel() {
        // The panel holds the heading, the table with its buttons, and the status bar.
        return outerPanel;
    }

    /* (non-Javadoc)
     * @see uk.co.norrotec.gui.TreeCard#getTag()
     */
    public String getTag() {
        // Fixed tag identifying this card.
        return "command.table";
    }

    /* (non-Javadoc)
     * @see uk.co.norrotec.gui.TreeCard#getName()
     */
    public String getName() {
        return "Command Table";
    }

    /* (non-Javadoc)
     * @see uk.co.norrotec.gui.TreeCard#getDefaultButton()
     */
    public JButton getDefaultButton() {
        // No default button, so Enter does not trigger a send or delete from this card.
        return null;
    }

    /* (non-Javadoc)
     * @see uk.co.norrotec.gui.TreeCard#getHelpAction()
     */
    public Action getHelpAction() {
        // Help opens at the command table section of the commands topic.
        return frontend.getHelpAction("commands#command_table");
    }

    /* (non-Javadoc)
     * @see uk.co.norrotec.gui.TreeCard#getToolTipText()
     */
    public String getToolTipText() {
        return null;
    }

    /* (non-Javadoc)
     * @see uk.co.norrotec.gui.TreeCard#selected()
     */
    public void selected() {
    }

    /* (non-Javadoc)
     * @see uk.co.norrotec.gui.TreeCard#reset()
     */
    public void reset() {
    }

    /* (non-Javadoc)
     * @see uk.co.norrotec.gui.TreeCard#hasUnappliedChanges()
     */
    public boolean hasUnappliedChanges() {
        // Every change goes straight to the command list, so nothing is ever pending.
        return false;
    }

    /* (non-Javadoc)
     * @see uk.co.norrotec.gui.TreeCard#hasError()
     */
    public boolean hasError() {
        // The error state comes entirely from the status bar, for example a failed send or a
        // closed connection.
        return statusBar.hasError();
    }

    /**
     * Presents the command list as rows, one per command, and keeps no copy of the data. Each cell
     * is read from the list on demand.
     */
    private class CmdTableModel extends AbstractTableModel
            implements Reorderable {

        private CmdTableModel() {
            // Translates list change events into matching table events so the JTable repaints or
            // resizes correctly.
            commands.addListListener(new ListDataListener() {

                public void intervalAdded(final ListDataEvent e) {
                    fireTableRowsInserted(e.getIndex0(), e.getIndex1());
                }

                public void intervalRemoved(final ListDataEvent e) {
                    fireTableRowsDeleted(e.getIndex0(), e.getIndex1());
                }

                public void contentsChanged(final ListDataEvent e) {
                    final int rowIndex0 = e.getIndex0();
                    final int rowIndex1 = e.getIndex1();
                    // An event with both indexes negative names no rows and is ignored.
                    if (rowIndex0 < 0 && rowIndex1 < 0) {
                        return;
                    }
                    // A negative first index with a second index of 0 is taken to mean the whole
                    // list changed, so the entire table is refreshed.
                    if (rowIndex0 < 0 && rowIndex1 == 0) {
                        fireTableDataChanged();
                    } else {
                        fireTableRowsUpdated(rowIndex0, rowIndex1);
                    }
                }
            });
        }

        public int getColumnCount() {
            return columnCount;
        }

        @Override
        public String getColumnName(final int column) {
            switch (column) {
            case NAME_COL:
                return "Name";
            case TYPE_COL:
                return "Command Type";
            case RESULT_COL:
                return "Result";
            default:
                return "";
            }
        }

        @Override
        public Class getColumnClass(final int columnIndex) {
            return String.class;
        }

        public int getRowCount() {
            return commands.getSize();
        }

        public Object getValueAt(final int rowIndex, final int columnIndex) {
            // rowIndex is used directly as the list position.
            final Command command = commands.getCommandAt(rowIndex);
            switch (columnIndex) {
            case NAME_COL:
                return command.toString();
            case TYPE_COL:
                return command.getTypeName();
            case RESULT_COL:
                // A command that has never been sent has no actual result, so isError is false and
                // it shows "Pass".
                return isError(rowIndex, columnIndex) ? "Fail" : "Pass";
            default:
                return "";
            }
        }

        /**
         * isCellEditable always returns false, so the table never calls this through normal
         * editing.
         */
        public void setValueAt(final Object aValue, final int rowIndex,
                final int columnIndex) {
            // Table is not editable
            throw new IllegalStateException();
        }

        @Override
        public boolean isCellEditable(final int rowIndex,
                final int columnIndex) {
            return false;
        }

        private boolean isError(final int rowIndex, final int columnIndex) {
            if (columnIndex != RESULT_COL) {
                // Not concerned about other columns
                return false;
            }
            final Command command = commands.getCommandAt(rowIndex);
            final Command.Result expected = command.getExpectedResult();
            final Command.Result actual = command.getActualResult();
            // Without an actual result there is nothing to compare, so the cell is not an error.
            // Otherwise the cell is an error when the expected result does not match the actual
            // one.
            return actual == null ? false : !expected.matches(actual);
        }

        public void reorder(final int fromIndex, final int lastIndex,
                final int requestedIndex) {
            // Delegates the move to the list, whose events then update the table.
            commands.moveCommands(fromIndex, lastIndex, requestedIndex);
        }
    }

    /**
     * Sends the specified command.
     *
     * @param cmd the command to be sent.
     */
    private void sendCommand(final Command cmd) {
        final ModbusClient cl = backend.getClient();
        if (cl == null) {
            statusBar.showError("I100", "Connection closed");
            return;
        }
        statusBar.clear();
        statusBar.showMessage("Sending command ...");
        backend.execute(new Backend.Task() {
            @Override public void run() throws InterruptedException,
                    IOException, ValueException {
                cmd.send(cl, settings);
            }

            @Override public void done() {
                commands.fireValueChanged();
                final Command.Result actual = cmd.getActualResult();
                final ModbusException exception = actual.getException();
                if (exception == null) {
                    statusBar.showMessage("OK - response time " + Metric
                            .formatNanoTime(actual.getResponseTime()));
                } else {
                    statusBar.showException(exception);
                }
            }

            @Override public void exceptionOccurred(final Exception e) {
                statusBar.showException(e);
                if (e instanceof IOException) {
                    backend.stop();
                }
            }
        });
    }

    /**
     * Sends all commands.
     *
     * @param sender toggle button which called this method, or null.
     */
    public void sendAllCommands(final JToggleButton sender) {
        // A null sender marks a run with no button. In tester mode, a run like that with no
        // failures ends the program in done().
        sendCommands(getCommands(), sender);
    }

    /**
     * Sends the specified commands.
     *
     * @param cmds an array of commands to be sent.
     * @param sender toggle button which called this method, or null.
     */
    private void sendCommands(final Command[] cmds, final JToggleButton sender) {
        // Stops here when the toggle has just been deselected, so the click acts only as a stop
        // request.
        if (sender != null && !sender.isSelected()) {
            return;
        }
        // With nothing to send, the toggle is released straight away so it does not stay pressed.
        if (cmds.length == 0) {
            if (sender != null) {
                sender.setSelected(false);
            }
            return;
        }
        final ModbusClient cl = backend.getClient();
        // Without a client the run cannot start; the error is shown and the toggle is released.
        if (cl == null) {
            statusBar.showError("I100", "Connection closed");
            if (sender != null) {
                sender.setSelected(false);
            }
            return;
        }
        statusBar.clear();
        // For example, a tester run over 3 commands shows "Testing commands ...", and a normal
        // send of 1 command shows "Sending command ...".
        statusBar.showMessage((isTester ? "Testing" : "Sending")
                + " command" + (cmds.length > 1 ? "s" : "") + " ...");
        backend.execute(new Backend.Task() {
            // Collects response times in the non-tester path only.
            ResponseTimeAverager responseTimer = new ResponseTimeAverager();

            @Override public void run() throws InterruptedException,
                    IOException, ValueException {
                // The delay is passed to Thread.sleep in milliseconds and applies only between
                // commands. With a delay of 50 and 3 commands, the run sleeps twice.
                final int requestDelay = settings.getGeneral().getRequestDelay()
                        .getValue();
                failCount = 0;
                for (int i = 0; i < cmds.length; i++) {
                    // Rechecked for each command so that deselecting the toggle stops the run
                    // before the next send.
                    if (sender != null && !sender.isSelected()) {
                        return;
                    }
                    if (i != 0 && requestDelay != 0) {
                        Thread.sleep(requestDelay);
                    }
                    final Command cmd = cmds[i];
                    // Selecting each command as it is sent moves the table highlight along with
                    // the run.
                    commands.getSelectedCommand().setValue(cmd);
                    cmd.send(cl, settings);
                    final Command.Result actual = cmd.getActualResult();
                    // Tester mode counts each mismatch and carries on through every command. Send
                    // mode stops at the first Modbus exception.
                    if (isTester) {
                        final Command.Result expected = cmd.getExpectedResult();
                        if (!expected.matches(actual)) {
                            failCount++;
                        }
                    } else {
                        final ModbusException exception = actual.getException();
                        if (exception != null) {
                            statusBar.showException(exception);
                            return;
                        }
                        responseTimer.inform(actual.getResponseTime());
                    }
                }
            }

            @Override public void done() {
                // Triggers the full-table row update so the Result column shows the new outcomes.
                commands.fireValueChanged();
                if (isTester) {
                    // Exit happens only with no button and no failures. Any failure falls through,
                    // so the results stay on screen.
                    if (sender == null && failCount == 0) {
                        // Successful end to non-interactive test mode session
                        System.exit(0);
                    }
                    // For example, 2 failures out of 5 tests show "2 tests failed". A single test
                    // clears the status, and its outcome is shown in its Result cell.
                    if (cmds.length > 1) {
                        statusBar.showMessage(failCount == 0
                                ? "All tests passed"
                                : failCount == 1
                                ? "1 test failed"
                                : failCount + " tests failed");
                    } else {
                        statusBar.clear();
                    }
                } else {
                    if (cmds.length > 1) {
                        statusBar.showMessage("Commands sent");
                    } else {
                        // With a single command, the averager received at most one response time.
                        final long avg = responseTimer.getAverage();
                        statusBar.showMessage(
                                "OK - response time "
                                + Metric.formatNanoTime(avg));
                    }
                }
                // The toggle is released so the next click starts a new run.
                if (sender != null) {
                    sender.setSelected(false);
                }
            }

            @Override public void exceptionOccurred(final Exception e) {
                statusBar.showException(e);
                // An I/O failure stops the backend, which through the state listener disables the
                // send buttons.
                if (e instanceof IOException) {
                    backend.stop();
                }
                if (sender != null) {
                    sender.setSelected(false);
                }
            }
        });
    }

    /**
     * Passes this card as the event source to every registered status listener.
     */
    private void fireStatusChanged() {
        statusListeners.fireValueChanged(this);
    }

    /* (non-Javadoc)
     * @see uk.co.norrotec.gui.TreeCard#addStatusListener(
     * uk.co.norrotec.event.ValueListener)
     */
    public void addStatusListener(final ValueListener l) {
        // Listeners are notified on each status bar change through fireStatusChanged.
        statusListeners.addListener(l);
    }

    /* (non-Javadoc)
     * @see uk.co.norrotec.gui.TreeCard#removeStatusListener(
     * uk.co.norrotec.event.ValueListener)
     */
    public void removeStatusListener(final ValueListener l) {
        statusListeners.removeListener(l);
    }
}
