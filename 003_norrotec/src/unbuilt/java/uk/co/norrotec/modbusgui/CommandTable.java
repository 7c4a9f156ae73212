/*
 * Shows the command list from the settings as a read-only Swing table, with buttons to send or
 * test commands, delete them and move them. The inner table model turns the list's change events
 * into table events. A listener pair keeps the table selection and the shared selected-command
 * variable in step. Delete and move each take two steps: a button sets the deleting or moving flag
 * and shows a status-bar prompt, and a prompt action either finishes the job or cancels it. While
 * either flag is set, enableButtons disables the other buttons. Sending runs each command through
 * a Backend.Task: run does the Modbus exchange, and done or exceptionOccurred reports the outcome
 * in the status bar.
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
import uk.co.norrotec.gui.StatusBar;
import uk.co.norrotec.gui.TreeCard;
import uk.co.norrotec.gui.WTable;
import uk.co.norrotec.gui.WTableCellRenderer;
import uk.co.norrotec.modbus.ModbusClient;
import uk.co.norrotec.modbus.ModbusException;
import uk.co.norrotec.util.ValueException;
import uk.co.norrotec.util.Variable;

public class CommandTable implements TreeCard {

    /**
     * Model column indices; RESULT_COL only exists when columnCount is 3, that is in tester mode.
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
    private final JButton moveButton;
    private final JTable table;
    private final CommandTableModel model;
    private final JScrollPane scrollPane;
    private final CommandList commands;
    private final Variable<Command> selectedCommand;
    /**
     * Three columns (name, type, result) in tester mode, two otherwise, so the result column is
     * simply absent for a plain sender.
     */
    private final int columnCount;
    private final Action cancelAction;
    private final Action moveAfterAction;
    private final Action moveBeforeAction;

    /**
     * Inclusive row range captured by moveStart; the renderer shades it while moving, and
     * moveEnable and moveFinish measure the destination against it.
     */
    private int moveFirstRow;
    private int moveLastRow;
    /**
     * Flags for a pending two-step move or delete; while either is true, enableButtons keeps the
     * delete, move and send buttons disabled.
     */
    private boolean moving;
    private boolean deleting;
    private final ValueEventSource statusListeners;
    /**
     * Set and incremented inside the send task's run, then read by its done to build the pass/fail
     * message.
     */
    private int failCount;

    public CommandTable(Frontend frontend, Backend backend, Settings settings) {

        // All the Swing components and listeners below are built here, so construction has to
        // happen on the event dispatch thread.
        Event.checkIsEventDispatchThread();

        this.frontend = frontend;
        this.backend = backend;
        this.settings = settings;

        isTester = frontend.getProduct().isTester();

        commands = settings.getCommands();
        selectedCommand = commands.getSelectedCommand();
        model = new CommandTableModel();
        columnCount = isTester ? 3 : 2;
        moveFirstRow = 0;
        moveLastRow = 0;
        moving = false;
        deleting = false;
        statusListeners = new ValueEventSource();

        // Status bar changes are relayed through fireStatusChanged to whoever registered with
        // addStatusListener.
        statusBar = new StatusBar("comtab", frontend.getHelpViewer());
        statusBar.addStatusListener(new ValueListener() {
            @Override
            public void valueChanged(ValueEvent e) {
                fireStatusChanged();
            }
        });

        // Panel
        outerPanel = new JPanel();
        outerPanel.setLayout(new BorderLayout());
        final JLabel label = Gui.createDialogHeading("Command Table");
        outerPanel.add(label, BorderLayout.NORTH);
        outerPanel.add(statusBar, BorderLayout.SOUTH);
        final JPanel panel = new JPanel();
        outerPanel.add(panel, BorderLayout.CENTER);
        panel.setLayout(new BorderLayout());

        // Buttons
        final ButtonPanel panel1 = new ButtonPanel();
        panel.add(panel1, BorderLayout.SOUTH);

        // Table
        table = new WTable(model);
        table.setPreferredScrollableViewportSize(new Dimension(200, 200));
        scrollPane = new JScrollPane(table);
        panel.add(scrollPane, BorderLayout.CENTER);

        // Only RESULT_COL gets a width; in non-tester mode the loop stops at column 1, so column 2
        // is never looked up.
        for (int i = 0; i < columnCount; i++) {
            final TableColumn column = table.getColumnModel().getColumn(i);
            switch (i) {
                case RESULT_COL:
                    column.setPreferredWidth(Gui.getTextWidth(8));
                    column.setMaxWidth(Gui.getTextWidth(6));
                    break;
            }
        }
        
        table.setDefaultRenderer(String.class, new WTableCellRenderer() {
            @Override
            public Component getTableCellRendererComponent(JTable table, 
                    Object value,
                    boolean isSelected, boolean hasFocus, int row, int column) {
                final Component result = super.getTableCellRendererComponent(
                        table, value, isSelected, hasFocus, row, column);
                // Precedence: a failed result cell is always red, then selection, then rows inside
                // a pending move range shown as inactive, otherwise normal.
                result.setBackground(
                        model.isError(row, column) ? Gui.COLOUR_BACKGROUND_ERROR
                        : isSelected ? Gui.COLOUR_BACKGROUND_SELECTED
                        : moving && row >= moveFirstRow && row <= moveLastRow ?
                            Gui.COLOUR_BACKGROUND_INACTIVE
                            : Gui.COLOUR_BACKGROUND_NORMAL
                        );
                return result;
            }
        });
        
        table.getSelectionModel().addListSelectionListener(
                new ListSelectionListener() {
                    @Override
                    public void valueChanged(ListSelectionEvent e) {
                        // Intermediate events during a drag selection are skipped so the shared
                        // variable is only set once the selection settles.
                        if (e.getValueIsAdjusting()) {
                            return;
                        }
                        // getSelectedRow gives the lowest selected row, or -1 when nothing is
                        // selected, which is published as a null command.
                        final int row = table.getSelectedRow();
                        final Command command = row < 0 ? null : commands.
                                getCommandAt(row);
                        selectedCommand.setValue(command);
                    }
                });

        // Actions
        
        final Action deleteAction = new AbstractAction("Delete") {
            @Override
            public void actionPerformed(ActionEvent e) {
                statusBar.clear();
                // Commands are collected before any deletion and removed by reference, so deleting
                // one does not shift the rows of those still to go.
                final Command[] cmds = getSelectedCommands();
                for (int i = 0; i < cmds.length; i++) {
                    commands.deleteCommand(cmds[i]);
                }
                deleting = false;
                enableButtons();
            }
        };
        deleteAction.putValue(Action.MNEMONIC_KEY, KeyEvent.VK_D);

        final Action deleteAllAction = new AbstractAction("Delete All") {
            @Override
            public void actionPerformed(ActionEvent e) {
                statusBar.clear();
                commands.deleteAll();
                deleting = false;
                enableButtons();
            }
        };
        deleteAllAction.putValue(Action.MNEMONIC_KEY, KeyEvent.VK_D);

        // Shared by the delete and move prompts; cancelling a move restores the original multi-row
        // selection that moveStart collapsed to its first row.
        cancelAction = new AbstractAction("Cancel") {
            @Override
            public void actionPerformed(ActionEvent e) {
                if (moving) {
                    moving = false;
                    table.getSelectionModel().setSelectionInterval(moveFirstRow,
                            moveLastRow);
                }
                deleting = false;
                statusBar.clear();
                enableButtons();
            }
        };
        cancelAction.putValue(Action.MNEMONIC_KEY, KeyEvent.VK_C);

        // Move After passes row + 1 and Move Before passes row, so both reduce to "insert before
        // this index"; e.g. Move After on row 5 gives destination 6.
        moveAfterAction = new AbstractAction("Move After") {
            @Override
            public void actionPerformed(ActionEvent e) {
                final int row = table.getSelectedRow();
                if (row >= 0) {
                    moveFinish(row + 1);
                }
            }
        };
        moveAfterAction.putValue(Action.MNEMONIC_KEY, KeyEvent.VK_A);

        moveBeforeAction = new AbstractAction("Move Before") {
            @Override
            public void actionPerformed(ActionEvent e) {
                final int row = table.getSelectedRow();
                if (row >= 0) {
                    moveFinish(row);
                }
            }
        };
        moveBeforeAction.putValue(Action.MNEMONIC_KEY, KeyEvent.VK_B);

        // Buttons

        sendButton = new JToggleButton(
                isTester ? "Test" : "Send");
        // The toggle is selected by the click that starts sending; a second click deselects it,
        // which makes sendCommands return at once and stops the run loop before its next command.
        sendButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                sendCommands(getSelectedCommands(), sendButton);
            }
        });
        sendButton.setMnemonic(isTester ? KeyEvent.VK_T : KeyEvent.VK_S);
        sendButton.setToolTipText("Send selected commands to slave");
        Gui.setEnabled(sendButton, false);
        sendButton.setRequestFocusEnabled(false);
        panel1.add(sendButton);

        sendAllButton = new JToggleButton(isTester ? "Test All" : "Send All");
        sendAllButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                sendAllCommands(sendAllButton);
            }
        });
        sendAllButton.setMnemonic(KeyEvent.VK_A);
        sendAllButton.setToolTipText("Send all commands to slave");
        Gui.setEnabled(sendAllButton, false);
        sendAllButton.setRequestFocusEnabled(false);
        panel1.add(sendAllButton);

        // This only asks for confirmation; the actual deletion happens in deleteAction, and
        // deleting stays true until it or Cancel runs.
        deleteButton = panel1.addButton("Delete", null, new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                if (selectedCommand.getValue() != null) {
                    deleting = true;
                    statusBar.clear();
                    statusBar.showWarning("Delete selected commands?",
                            deleteAction,
                            cancelAction);
                    enableButtons();
                }
            }
        });
        deleteButton.setMnemonic(KeyEvent.VK_D);
        deleteButton.setToolTipText("Delete selected commands");
        Gui.setEnabled(deleteButton, false);

        deleteAllButton = panel1.addButton("Delete All", null,
                new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        if (commands.getSize() != 0) {
                            deleting = true;
                            statusBar.clear();
                            statusBar.showWarning("Delete ALL commands?",
                                    deleteAllAction,
                                    cancelAction);
                            enableButtons();
                        }
                    }
                });
        deleteAllButton.setToolTipText("Delete all commands");
        Gui.setEnabled(deleteAllButton, false);

        moveButton = panel1.
                addButton("Move", "Move selected command(s) in list",
                        new ActionListener() {
                            @Override
                            public void actionPerformed(ActionEvent e) {
                                moveStart();
                            }
                        });
        moveButton.setMnemonic(KeyEvent.VK_M);
        moveButton.setToolTipText("Move selected commands up or down in table");
        Gui.setEnabled(moveButton, false);

        panel1.addButton(getHelpAction());
        
        // Keeps the table in step when the selected command is changed from elsewhere, such as by
        // the send loop; nothing is changed when the rows already agree, so the table's own
        // selection listener does not feed back endlessly.
        selectedCommand.addValueListener(new ValueListener() {
            @Override
            public void valueChanged(ValueEvent e) {
                final Command command = selectedCommand.getValue();
                // A command that is no longer in the list gives index -1 and is treated like no
                // selection.
                final int modelRow = command == null ? -1 : 
                    commands.getIndex(command);
                final int tableRow = table.getSelectedRow();
                if (modelRow != tableRow) {
                    if (modelRow < 0) {
                        table.getSelectionModel().
                                removeSelectionInterval(tableRow, tableRow);
                    }
                    else {
                        table.getSelectionModel().
                                setSelectionInterval(modelRow, modelRow);
                        table.scrollRectToVisible(table.
                            getCellRect(modelRow, 0, true));
                    }
                }
                
                // tableRow was read before any selection change above, and is used to refresh
                // which move destinations are allowed.
                moveEnable(tableRow);
                
                enableButtons();
            }
        });

        commands.addValueListener(new ValueListener() {
            @Override
            public void valueChanged(ValueEvent e) {
                // Repaints every row, for example after a send stores new results that change the
                // Result column.
                model.fireTableRowsUpdated(0, commands.getSize() - 1);
            }
        });

        // Add listener for a stop event so we can flag buttons as disabled
        // if not connected.
        frontend.addBackendStateListener(new BackendState.Listener() {
            @Override
            public void stateChanged(BackendState state) {
                enableButtons();
            }
        });
    }

    /**
     * Delete and Move need a selected command, Delete All and Send All need a non-empty list; all
     * are off while a delete or move is pending, and both send buttons also need a running
     * connection in master mode.
     */
    private void enableButtons() {
        final Command command = selectedCommand.getValue();
        Gui.setEnabled(deleteButton, command != null && !deleting && !moving);
        Gui.setEnabled(deleteAllButton, commands.getSize() != 0 
                && !deleting && !moving);
        Gui.setEnabled(moveButton, command != null && !moving && !deleting);
        Gui.setEnabled(sendButton, command != null && !deleting && !moving
                && frontend.isRunning() && frontend.isMaster());
        Gui.setEnabled(sendAllButton, commands.getSize() != 0 && !deleting
                && !moving && frontend.isRunning() && frontend.isMaster());
    }
    
    /**
     * Disables destinations that would leave the block where it is; e.g. for rows 3–5, Move After
     * is allowed for rows up to 1 or from 6, and Move Before for rows up to 2 or from 7.
     */
    private void moveEnable(int row) {
        moveAfterAction.setEnabled(row + 1 < moveFirstRow
            || row > moveLastRow);
        moveBeforeAction.setEnabled(row < moveFirstRow || row > moveLastRow
                + 1);
    }

    private void moveStart() {
        statusBar.clear();

        // Check selection is contiguous and at least one row
        final int[] rows = table.getSelectedRows();
        if (rows.length == 0) {
            return;
        }
        for (int i = 1; i < rows.length; i++) {
            if (rows[i] != rows[i - 1] + 1) {
                statusBar.showError("Selected commands must be contiguous");
                return;
            }
        }
        // The range is set before the selection is collapsed below, so the selection listener that
        // this triggers already sees the new range in moveEnable.
        moveFirstRow = rows[0];
        moveLastRow = rows[rows.length - 1];

        // With the first moved row as destination, both move actions start disabled until another
        // row is picked.
        moveEnable(moveFirstRow);

        statusBar.showInfo("Select destination",
                moveAfterAction,
                moveBeforeAction,
                cancelAction);

        // The selection is reduced to a single row that acts as the destination cursor; focus goes
        // to the table so it can be moved with the keyboard.
        table.getSelectionModel().setSelectionInterval(moveFirstRow,
                moveFirstRow);
        table.requestFocusInWindow();
        moving = true;
        enableButtons();
    }

    /**
     * destRow is an insertion index counted in the list as it was before the move, ranging from 0
     * to the list size.
     */
    private void moveFinish(int destRow) {

        assert moveFirstRow >= 0 : moveFirstRow;
        assert moveFirstRow <= moveLastRow : moveFirstRow + " " + moveLastRow;
        assert destRow >= 0 : destRow;
        assert destRow <= commands.getSize() : destRow + " " + commands.
                getSize();

        // Returns without changing anything if the list has shrunk below the range, or if the
        // destination lies inside or just after the block; the move prompt then stays open.
        if (moveLastRow >= commands.getSize() || destRow >= moveFirstRow
            && destRow <= moveLastRow + 1) {
            return;
        }

        // Finds where the block lands after the move; e.g. rows 2–4 to destination 0 gives offset
        // -2, so the new rows are 0–2, while rows 2–4 to destination 7 gives 7 - 4 - 1 = 2, so the
        // new rows are 4–6.
        final int offset = destRow < moveFirstRow ? destRow - moveFirstRow
                : destRow - moveLastRow - 1;
        
        commands.moveCommands(moveFirstRow, moveLastRow, destRow);

        table.setRowSelectionInterval(moveFirstRow + offset, moveLastRow
                + offset);

        statusBar.clear();

        moving = false;

        enableButtons();
    }

    /**
     * Returns the commands in ascending row order, or an empty array when nothing is selected.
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
     * A snapshot of the whole list in order, so Send All works on a fixed array even if the list
     * changes during the run.
     */
    private Command[] getCommands() {
        final Command[] cmds = new Command[commands.getSize()];
        for (int i = 0; i < cmds.length; i++) {
            cmds[i] = commands.getCommandAt(i);
        }
        return cmds;
    }

    @Override
    public JComponent getPanel() {
        return outerPanel;
    }

    @Override
    public String getTag() {
        return "command.table";
    }

    @Override
    public String getName() {
        return "Command Table";
    }

    /**
     * There is no default button for this card.
     */
    @Override
    public JButton getDefaultButton() {
        return null;
    }

    @Override
    public Action getHelpAction() {
        return frontend.getHelpAction("commands#command_display");
    }

    @Override
    public String getToolTipText() {
        return null;
    }

    /**
     * Nothing needs setting up when the card is shown; the table is driven entirely by list
     * events.
     */
    @Override
    public void initialize() {
    }

    /**
     * Nothing in the card is edited locally, so there is never anything waiting to be applied.
     */
    @Override
    public boolean hasUnappliedChanges() {
        return false;
    }

    /**
     * True while the status bar shows an error, such as a non-contiguous move or a closed
     * connection.
     */
    @Override
    public boolean hasError() {
        return statusBar.hasError();
    }

    /**
     * Within CommandTable this inner model shadows the package-level class of the same name; it
     * reads every row directly from the shared command list.
     */
    private class CommandTableModel extends AbstractTableModel {

        public CommandTableModel() {
            commands.addListListener(new ListDataListener() {
                @Override
                public void contentsChanged(ListDataEvent e) {
                    int row0 = e.getIndex0();
                    int row1 = e.getIndex1();
                    // Events with both indices negative are ignored; a negative first index paired
                    // with a second index of 0 refreshes the whole table, and anything else
                    // updates just that row range.
                    if (row0 >= 0 || row1 >= 0) {
                        if (row0 < 0 && row1 == 0) {
                            fireTableDataChanged();
                        }
                        else {
                            fireTableRowsUpdated(row0, row1);
                        }
                    }
                }

                @Override
                public void intervalAdded(ListDataEvent e) {
                    fireTableRowsInserted(e.getIndex0(), e.getIndex1());

                }

                @Override
                public void intervalRemoved(ListDataEvent e) {
                    fireTableRowsDeleted(e.getIndex0(), e.getIndex1());
                }
            });
        }

        @Override
        public int getColumnCount() {
            return columnCount;
        }

        @Override
        public String getColumnName(int column) {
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
        public Class getColumnClass(int column) {
            return String.class;
        }

        @Override
        public int getRowCount() {
            return commands.getSize();
        }

        @Override
        public Object getValueAt(int row, int column) {
            final Command command = commands.getCommandAt(row);
            switch (column) {
                case NAME_COL:
                    return command.toString();
                case TYPE_COL:
                    return command.getTypeName();
                case RESULT_COL:
                    // A command that has no actual result yet shows "Pass", because isError only
                    // reports a mismatch once a result exists.
                    return isError(row, column) ? "Fail" : "Pass";
                default:
                    return "";
            }
        }

        @Override
        public void setValueAt(Object value, int row, int column) {
            // isCellEditable always returns false, so JTable never calls this; a direct call
            // throws.
            throw new IllegalStateException();
        }

        @Override
        public boolean isCellEditable(int row, int column) {
            return false;
        }

        /**
         * Used by both the renderer and getValueAt; only the result column can be in error, and
         * only when an actual result exists and the expected result does not match it.
         */
        public boolean isError(int row, int column) {
            if (column != RESULT_COL) {
                return false;
            }
            final Command command = commands.getCommandAt(row);
            final Command.Result exp = command.getExpectedResult();
            final Command.Result act = command.getActualResult();
            return act != null && !exp.matches(act);
        }
    }

    private void sendCommand(final Command command) {

        final ModbusClient cl = backend.getClient();

        // A null client means there is no open connection, so nothing is queued.
        if (cl == null) {
            statusBar.showError("I100", "Connection closed");
            return;
        }

        statusBar.clear();
        statusBar.showMessage("Sending command ...");

        backend.execute(new Backend.Task() {

            @Override
            public void run() throws InterruptedException, IOException,
                    ValueException {
                // Sends the command and stores its actual result on the command itself; done then
                // reads that result back.
                command.send(cl, settings);
            }

            @Override
            public void done() {
                // Fires a value change on the list so the table repaints with the new result.
                commands.fireValueChanged();
                final ModbusException e = command.getActualResult().
                        getException();
                if (e == null) {
                    final long time = cl.getResponseTime();
                    statusBar.showMessage("OK - response time "
                            + Backend.responseTimeToString(time));
                }
                else {
                    statusBar.showException(e);
                }
            }

            @Override
            public void exceptionOccurred(Exception e) {
                statusBar.showException(e);
                // An IOException stops the backend, and the backend state listener then disables
                // the send buttons.
                if (e instanceof IOException) {
                    backend.stop();
                }
            }
        });
    }

    /**
     * A null button is allowed: the run cannot be stopped part way, and in tester mode a run with
     * no failures ends the process with System.exit(0).
     */
    public void sendAllCommands(final JToggleButton button) {
        final Command[] seq = getCommands();
        sendCommands(seq, button);
    }

    private void sendCommands(final Command[] cmds,
            final JToggleButton button) {

        boolean ok;

        // A deselected button means this click was the stop request; the running loop notices it
        // on its own.
        if (button != null) {
            ok = button.isSelected();
            if (!ok) {
                return;
            }
        }
        // The empty case returns here, which guarantees that cmds[0] exists in the loop below.
        if (cmds.length == 0) {
            if (button != null) {
                button.setSelected(false);
            }
            return;
        }

        final ModbusClient cl = backend.getClient();

        if (cl == null) {
            statusBar.showError("I100", "Connection closed");
            if (button != null) {
                button.setSelected(false);
            }
            return;
        }

        statusBar.clear();
        statusBar.showMessage((isTester ? "Testing" : "Sending") + " command"
                + (cmds.length > 1 ? "s" : "") + " ...");

        backend.execute(new Backend.Task() {

            @Override
            public void run() throws InterruptedException, IOException,
                    ValueException {
                boolean done = false;

                failCount = 0;

                // The loop condition does not bound i; it relies on done being set after the last
                // command, or on the button being deselected.
                for (int i = 0; !done && (button == null || button.
                        isSelected()); i++) {
                    final Command command = cmds[i];
                    // Each command becomes the selected one as it runs, so the table selection
                    // follows the progress.
                    commands.getSelectedCommand().setValue(command);
                    command.send(cl, settings);
                    Command.Result result = command.getActualResult();
                    // Tester mode counts mismatches and carries on through the whole list; send
                    // mode stops at the first Modbus exception and shows it.
                    if (isTester) {
                        if (!command.getExpectedResult().matches(result)) {
                            failCount++;
                        }
                    }
                    else {
                        final ModbusException e = result.getException();
                        if (e != null) {
                            statusBar.showException(e);
                            done = true;
                            break;
                        }
                    }
                    // The delay between requests is a millisecond Integer from the general
                    // settings; a zero delay skips the sleep, otherwise it also sleeps after the
                    // last command.
                    final int delayMs = (Integer) settings.getGeneral()
                            .getRequestDelay().getValue();
                    if (delayMs != 0) {
                        Thread.sleep(delayMs);
                    }
                    done = i + 1 >= cmds.length;
                }
            }

            @Override
            public void done() {
                commands.fireValueChanged();
                // A tester run started without a button and with no failures exits the JVM;
                // otherwise the message depends on the count, e.g. 1 gives "1 test failed" and 3
                // gives "3 tests failed".
                if (isTester) {
                    if (button == null && failCount == 0) {
                        System.exit(0);
                    }
                    if (cmds.length > 1) {
                        statusBar.showMessage(failCount == 0 ? "All tests passed" 
                                : failCount == 1 ? "1 test failed" 
                                : (failCount + " tests failed"));
                    }
                    else {
                        // A single test only clears the status bar; its pass or fail appears in
                        // the Result column.
                        statusBar.clear();
                    }
                }
                else if (cmds.length > 1) {
                    statusBar.showMessage("Commands sent");
                }
                else {
                    // For a single sent command, shows the response time that the client recorded
                    // for the last request.
                    final long time = cl.getResponseTime();
                    statusBar.showMessage("OK - response time "
                            + Backend.responseTimeToString(time));
                }
                if (button != null) {
                    button.setSelected(false);
                }
            }

            @Override
            public void exceptionOccurred(Exception e) {
                statusBar.showException(e);
                if (e instanceof IOException) {
                    backend.stop();
                }
                // The toggle is released so that the button can start another run.
                if (button != null) {
                    button.setSelected(false);
                }
            }
        });
    }

    /**
     * Relays status bar changes to this card's listeners, with the card itself as the event
     * source.
     */
    private void fireStatusChanged() {
        statusListeners.fireValueChanged(this);
    }

    @Override
    public void addStatusListener(ValueListener l) {
        statusListeners.addListener(l);
    }

    @Override
    public void removeStatusListener(ValueListener l) {
        statusListeners.removeListener(l);
    }
}
