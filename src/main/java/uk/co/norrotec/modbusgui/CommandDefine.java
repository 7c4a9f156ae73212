/*
 * Builds the "Define Command" card, where the user assembles a Modbus command, saves it under a
 * unique name in the settings' command list, or sends it once to the slave. A combo box picks one
 * of many command panels, each shown as a card in a CardLayout keyed by the panel's tag. The
 * current panel, held in commandPanel, builds the Command object, shows results, and receives
 * slave-id changes. Every panel shares one status bar and one mirror field with this card. Sending
 * runs as a backend task whose done() or exceptionOccurred() callback updates the panel, the
 * status bar and, in tester mode, the expected/actual outcome fields. The constructor ends by
 * selecting a default panel, and the button handlers rely on commandPanel being set from then on.
 */
package uk.co.norrotec.modbusgui;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.EventQueue;
import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.Action;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;

import uk.co.norrotec.event.Event;
import uk.co.norrotec.event.ValueEvent;
import uk.co.norrotec.event.ValueEventSource;
import uk.co.norrotec.event.ValueListener;
import uk.co.norrotec.gui.ButtonPanel;
import uk.co.norrotec.gui.GridBagPanel;
import uk.co.norrotec.gui.Gui;
import uk.co.norrotec.gui.MirrorField;
import uk.co.norrotec.gui.StatusBar;
import uk.co.norrotec.gui.TreeCard;
import uk.co.norrotec.gui.Verifier;
import uk.co.norrotec.gui.WComboBox;
import uk.co.norrotec.gui.WTextArea;
import uk.co.norrotec.gui.WTextField;
import uk.co.norrotec.modbus.ModbusClient;
import uk.co.norrotec.modbus.ModbusException;
import uk.co.norrotec.util.Exceptions;
import uk.co.norrotec.util.Metric;
import uk.co.norrotec.util.Reporter;
import uk.co.norrotec.util.ValueException;
import uk.co.norrotec.util.Variable;

/**
 * Tree card whose status changes are the shared status bar's changes, passed on to listeners
 * registered through addStatusListener.
 */
public class CommandDefine implements TreeCard {
    private final Frontend frontend;
    /**
     * Taken from the product at construction; when false, every tester-only widget field is null
     * and every tester branch below is skipped.
     */
    private final boolean isTester;
    private final Backend backend;
    private final Settings settings;
    /**
     * Slave id from the general settings; it is pushed into the current panel on each panel switch
     * and whenever it changes.
     */
    private final Variable<Integer> slaveId;
    private final Reporter reporterNSB;
    private final StatusBar statusBar;
    /**
     * One mirror instance is handed to every command panel and to the name field.
     */
    private final MirrorField mirror;

    private final JPanel outerPanel;
    private final JPanel cardPanel;

    private final WTextField nameField;
    private final WTextArea descriptionField;

    private final JButton sendButton;
    private final JButton saveButton;
    private final JButton resetButton;
    private final JButton expectActualButton; // Used only by tester

    private final WComboBox<CommandPanel> commandSelector;
    private final ExceptionSelector expectedExceptionSelector; // Tester only
    private final ExceptionField actualExceptionField; // Tester only

    /**
     * Maps each panel's tag to the panel; setCommand uses it to find the panel for a saved
     * command's tag, and the same tag names that panel's card in cardPanel.
     */
    private final Map<String, CommandPanel> panelMap;
    /**
     * Null only until the constructor's final setPanel call; the button and slave-id handlers
     * dereference it without a null check.
     */
    private CommandPanel commandPanel;
    private final CommandList commands;

    private final ValueEventSource statusListeners;

    public CommandDefine(Frontend frontend, Backend backend,
            final Settings settings, Reporter reporterNSB) {
        // The constructor builds Swing components and registers listeners, so it must run on the
        // event dispatch thread.
        Event.checkIsEventDispatchThread();
        final List<CommandPanel> panels, selectorPanels;
        final List<Object> items;
        final List<String> tooltips;
        final CommandPanel commandSwitchTablePanel;
        this.frontend = frontend;
        this.backend = backend;
        this.settings = settings;
        this.reporterNSB = reporterNSB;
        isTester = frontend.getProduct().isTester();
        this.slaveId = settings.getGeneral().getSlaveId();

        statusListeners = new ValueEventSource();

        commandPanel = null;
        statusBar = new StatusBar("comdef", frontend.getHelpViewer());
        statusBar.addStatusListener(new ValueListener() {
            @Override
            public void valueChanged(ValueEvent event) {
                fireStatusChanged();
            }
        });
        mirror = new MirrorField();

        commands = settings.getCommands();

        // selectorPanels, items and tooltips are parallel: index i of each describes the same
        // combo entry, while panels holds only the real command panels.
        panels = new ArrayList<>();
        selectorPanels = new ArrayList<>(); // Which items have panels
        items = new ArrayList<>();
        tooltips = new ArrayList<>(); // Tooltips for selector items

        CommandPanel c;

        c = new CommandCustomPanel(frontend, settings, statusBar, mirror,
                isTester, false);
        panels.add(c);
        items.add(c.getName());
        selectorPanels.add(c);
        tooltips.add(c.getTitle());

        // A separator has no panel and no tooltip, so null is added to the other two lists to keep
        // all three the same length.
        items.add(new JSeparator());
        selectorPanels.add(null);
        tooltips.add(null);

        c = new CommandRawPanel(frontend, statusBar, mirror, isTester, false);
        panels.add(c);
        selectorPanels.add(c);
        items.add(c.getName());
        tooltips.add(c.getTitle());

        items.add(new JSeparator());
        selectorPanels.add(null);
        tooltips.add(null);

        // Plain heading entry; its null panel means choosing it selects nothing.
        items.add("Standard commands");
        selectorPanels.add(null);
        tooltips.add(null);

        c = new Command1Panel(frontend, settings, statusBar, mirror, isTester,
                false);
        panels.add(c);
        // The leading space indents each standard command under the "Standard commands" heading in
        // the drop-down.
        items.add(" " + c.getName());
        selectorPanels.add(c);
        tooltips.add(c.getTitle());

        c = new Command2Panel(frontend, settings, statusBar, mirror, isTester,
                false);
        panels.add(c);
        items.add(" " + c.getName());
        selectorPanels.add(c);
        tooltips.add(c.getTitle());

        c = new Command3Panel(frontend, settings, statusBar, mirror, isTester,
                false);
        panels.add(c);
        items.add(" " + c.getName());
        selectorPanels.add(c);
        tooltips.add(c.getTitle());
        // Remembered so the constructor can make this panel the one shown first.
        commandSwitchTablePanel = c;

        c = new Command4Panel(frontend, settings, statusBar, mirror, isTester,
                false);
        panels.add(c);
        items.add(" " + c.getName());
        selectorPanels.add(c);
        tooltips.add(c.getTitle());

        c = new Command5Panel(frontend, settings, statusBar, mirror, isTester,
                false);
        panels.add(c);
        items.add(" " + c.getName());
        selectorPanels.add(c);
        tooltips.add(c.getTitle());

        c = new Command6Panel(frontend, settings, statusBar, mirror, isTester,
                false);
        panels.add(c);
        items.add(" " + c.getName());
        selectorPanels.add(c);
        tooltips.add(c.getTitle());

        c = new Command7Panel(frontend, settings, statusBar, mirror, isTester,
                false);
        panels.add(c);
        items.add(" " + c.getName());
        selectorPanels.add(c);
        tooltips.add(c.getTitle());

        c = new Command8Panel(frontend, settings, statusBar, mirror, isTester,
                false);
        panels.add(c);
        items.add(" " + c.getName());
        selectorPanels.add(c);
        tooltips.add(c.getTitle());

        c = new Command11Panel(frontend, settings, statusBar, mirror, isTester,
                false);
        panels.add(c);
        items.add(" " + c.getName());
        selectorPanels.add(c);
        tooltips.add(c.getTitle());

        c = new Command12Panel(frontend, settings, statusBar, mirror, isTester,
                false);
        panels.add(c);
        items.add(" " + c.getName());
        selectorPanels.add(c);
        tooltips.add(c.getTitle());

        c = new Command15Panel(frontend, settings, statusBar, mirror, isTester,
                false);
        panels.add(c);
        items.add(" " + c.getName());
        selectorPanels.add(c);
        tooltips.add(c.getTitle());

        c = new Command16Panel(frontend, settings, statusBar, mirror, isTester,
                false);
        panels.add(c);
        items.add(" " + c.getName());
        selectorPanels.add(c);
        tooltips.add(c.getTitle());

        c = new Command17Panel(frontend, settings, statusBar, mirror, isTester,
                false);
        panels.add(c);
        items.add(" " + c.getName());
        selectorPanels.add(c);
        tooltips.add(c.getTitle());

        c = new Command20Panel(frontend, settings, statusBar, mirror, isTester,
                false);
        panels.add(c);
        items.add(" " + c.getName());
        selectorPanels.add(c);
        tooltips.add(c.getTitle());

        c = new Command21Panel(frontend, settings, statusBar, mirror, isTester,
                false);
        panels.add(c);
        items.add(" " + c.getName());
        selectorPanels.add(c);
        tooltips.add(c.getTitle());

        c = new Command22Panel(frontend, settings, statusBar, mirror, isTester,
                false);
        panels.add(c);
        items.add(" " + c.getName());
        selectorPanels.add(c);
        tooltips.add(c.getTitle());

        c = new Command23Panel(frontend, settings, statusBar, mirror, isTester,
                false);
        panels.add(c);
        items.add(" " + c.getName());
        selectorPanels.add(c);
        tooltips.add(c.getTitle());

        c = new Command24Panel(frontend, settings, statusBar, mirror, isTester,
                false);
        panels.add(c);
        items.add(" " + c.getName());
        selectorPanels.add(c);
        tooltips.add(c.getTitle());

        c = new Command43Panel(frontend, settings, statusBar, mirror, isTester,
                false);
        panels.add(c);
        items.add(" " + c.getName());
        selectorPanels.add(c);
        tooltips.add(c.getTitle());

        // If two panels shared a tag, the later put would replace the earlier one in the map.
        panelMap = new HashMap<>();
        for (CommandPanel p : panels)
            panelMap.put(p.getTag(), p);

        outerPanel = new JPanel();
        outerPanel.setLayout(new BorderLayout());

        JLabel label = Gui.createDialogHeading("Define Command");
        outerPanel.add(label, BorderLayout.NORTH);

        final JPanel contentPanel = new JPanel();
        outerPanel.add(contentPanel, BorderLayout.CENTER);
        contentPanel.setLayout(new BoxLayout(contentPanel, BoxLayout.Y_AXIS));

        GridBagPanel selectorPanel = new GridBagPanel();
        contentPanel.add(selectorPanel);

        // Values and display items come from the parallel lists, so entry i shows items[i] and
        // yields selectorPanels[i] as its value.
        commandSelector = new WComboBox<>("Command Type",
                selectorPanels.toArray(new CommandPanel[selectorPanels.size()]),
                items.toArray(new Object[items.size()]));
        selectorPanel.addComponent(commandSelector);
        commandSelector.setMaximumRowCount(0);
        commandSelector.setToolTipText("Select Modbus command type");
        commandSelector
                .setToolTipText(tooltips.toArray(new String[tooltips.size()]));
        commandSelector.setMnemonic(KeyEvent.VK_C);
        commandSelector.addValueListener(new ValueListener() {
            @Override
            public void valueChanged(ValueEvent event) {
                // Separators and the heading yield null here, so picking them leaves the current
                // panel in place.
                CommandPanel newPanel = commandSelector.getValue();
                if (newPanel != null)
                    setPanel(newPanel);
            }
        });

        nameField = new WTextField(statusBar, "Name");
        selectorPanel.addComponent(nameField);
        nameField.setToolTipText("Name for saved command");
        nameField.setMnemonic(KeyEvent.VK_N);
        nameField.setWidthChars(20);
        nameField.setMirror(mirror);
        // Every edit to the name re-evaluates the Save button. A name already in the command list
        // is rejected with an error once the name is committed.
        nameField.setVerifier(new Verifier() {
            @Override
            public String verify(String newValue, boolean stillEditing) {
                setEnabled(false, newValue);
                if (stillEditing) {
                    // While typing, earlier errors are cleared; the duplicate check waits until
                    // the edit is finished.
                    statusBar.clear();
                } else if (commands.getCommand(newValue) != null) {
                    statusBar.showError(
                            "Command '" + newValue + "' is already defined");
                    // The null return is this verifier's rejection path; accepted text is returned
                    // unchanged.
                    return null;
                }
                return newValue;
            }
        });

        descriptionField = new WTextArea(statusBar, "Description");
        descriptionField.setToolTipText("Description");
        descriptionField.setMnemonic(KeyEvent.VK_T);
        descriptionField.setRows(3);
        descriptionField.setWidthChars(40);
        selectorPanel.addComponent(descriptionField);

        cardPanel = new JPanel();
        cardPanel.setLayout(new CardLayout());
        contentPanel.add(cardPanel);

        // Add panels to empty card panel
        for (CommandPanel p : panels) {
            // Each card is added under its tag, which is the key setPanel later passes to
            // CardLayout.show.
            cardPanel.add(p.getPanel(), p.getTag());
        }

        // Tester rows are two-column: the label sits in the default column, and the component goes
        // in column 1 with weight 1 so it stretches horizontally.
        if (isTester) {
            GridBagPanel exceptionPanel = new GridBagPanel();
            contentPanel.add(exceptionPanel);

            expectedExceptionSelector = new ExceptionSelector(
                    "Expected Outcome");
            GridBagConstraints c1 = exceptionPanel.createConstraints();
            exceptionPanel.add(expectedExceptionSelector.getLabel(), c1);
            c1.gridx = 1;
            c1.weightx = 1;
            c1.fill = GridBagConstraints.HORIZONTAL;
            exceptionPanel.add(expectedExceptionSelector.getComponent(), c1);

            actualExceptionField = new ExceptionField(statusBar,
                    "Actual Outcome", frontend.getHelpViewer());
            actualExceptionField.setWidthChars(20);
            GridBagConstraints c2 = exceptionPanel.createConstraints();
            exceptionPanel.add(actualExceptionField.getLabel(), c2);
            c2.gridx = 1;
            c2.weightx = 1;
            c2.fill = GridBagConstraints.HORIZONTAL;
            exceptionPanel.add(actualExceptionField.getComponent(), c2);
        } else {
            expectedExceptionSelector = null;
            actualExceptionField = null;
        }

        ButtonPanel buttonPanel = new ButtonPanel();
        contentPanel.add(buttonPanel);

        contentPanel.add(mirror.getComponent());
        contentPanel.add(statusBar);

        saveButton = buttonPanel.addButton("Save", null, new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent event) {
                Event.checkIsEventDispatchThread();
                // The checks run in order: panel fields, then name, then description. Each failing
                // check returns early, leaving its message on the status bar, and nothing is
                // saved.
                if (!commandPanel.checkFields())
                    return;
                if (!nameField.checkValue())
                    return;
                if (!descriptionField.checkValue())
                    return;

                String name = nameField.getValue();
                if (name.equals("")) {
                    statusBar.showError("Name missing");
                    return;
                }

                // The duplicate test is repeated at click time, so a name added since the last
                // verification still blocks the save.
                if (commands.getCommand(name) != null) {
                    statusBar.showError(
                            "Command '" + name + "' is already defined");
                    return;
                }

                ModbusException expectedException = null;
                if (isTester) {
                    expectedException = expectedExceptionSelector.getValue();
                    // An expected exception with error code 0 stands for a normal response, so it
                    // is stored as null, meaning no exception is expected.
                    if (expectedException != null
                            && expectedException.getErrorCode() == 0)
                        expectedException = null; // OK
                }

                Command command = commandPanel.createCommand(name,
                        descriptionField.getValue(), expectedException);
                commands.addCommand(command);
                // Selecting the newly added command makes it the command list's current selection.
                commands.getSelectedCommand().setValue(command);

                // An empty name fails nameOk, so Save is disabled until another unique name is
                // typed.
                nameField.setValue("");
                setEnabled();
            }
        });
        saveButton.setMnemonic(KeyEvent.VK_V);
        saveButton.setToolTipText("Add command definition to command table");
        // Starts disabled; the constructor's closing setEnabled call recomputes it from the empty
        // name.
        saveButton.setEnabled(false);

        resetButton = buttonPanel.addButton("Reset", null,
                new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent event) {
                        statusBar.clear();
                        // With null, setCommand skips the panel switch and passes null to the
                        // current panel, then clears any tester actual result.
                        setCommand(null);
                    }
                });
        resetButton.setMnemonic(KeyEvent.VK_R);
        resetButton.setToolTipText("Reset fields to default values");

        sendButton = buttonPanel.addButton(isTester ? "Test" : "Send", null,
                new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent event) {
                        Event.checkIsEventDispatchThread();
                        if (!commandPanel.checkFields())
                            return;
                        // A throwaway command with no name and an empty description; it is sent
                        // but never added to the command list.
                        Command command = commandPanel.createCommand(null, "",
                                isTester ? expectedExceptionSelector.getValue()
                                        : null);
                        sendCommand(command);
                    }
                });
        sendButton.setMnemonic(isTester ? KeyEvent.VK_T : KeyEvent.VK_S);
        sendButton.setToolTipText("Send command to slave");

        if (isTester) {
            expectActualButton = buttonPanel.addButton("Expect actual", null,
                    new ActionListener() {
                        @Override
                        public void actionPerformed(ActionEvent event) {
                            statusBar.clear();
                            // Copies the last actual outcome into the expected selector and
                            // redisplays it without the mismatch flag, then lets the panel adopt
                            // its actual values as expected ones.
                            ModbusException actualException = actualExceptionField
                                    .getValue();
                            expectedExceptionSelector.setValue(actualException);
                            actualExceptionField
                                    .setValue(actualException, false);
                            commandPanel.expectActual();
                            setEnabled();
                        }
                    });
            expectActualButton.setMnemonic(KeyEvent.VK_E);
            expectActualButton.setToolTipText(
                    "Use actual values as expected");
            // Stays disabled until a send completes; done() enables it, and afterwards setEnabled
            // keeps it enabled only while an actual outcome is shown.
            Gui.setEnabled(expectActualButton, false);
        } else
            expectActualButton = null;

        // At this point commandPanel is still null, so getHelpAction returns the general
        // "command_define" help action.
        buttonPanel.addButton(getHelpAction());

        // Backend state changes can alter whether the frontend is running and master, which gates
        // the Send button.
        frontend.addBackendStateListener(new BackendState.Listener() {
            @Override
            public void stateChanged(BackendState state) {
                setEnabled();
            }
        });
        // Shared by the description, every panel and the expected-outcome selector: any edit
        // clears the status bar and re-evaluates the buttons.
        ValueListener changeListener = new ValueListener() {
            @Override
            public void valueChanged(ValueEvent event) {
                statusBar.clear();
                setEnabled(event.isChanging(), nameField.getValue());
            }
        };
        descriptionField.addValueListener(changeListener);

        for (CommandPanel p : panels)
            p.addValueListener(changeListener);
        if (isTester)
            expectedExceptionSelector.addValueListener(changeListener);

        // Only the visible panel is updated here; setPanel pushes the current id into each panel
        // when it is shown.
        slaveId.addValueListener(new ValueListener() {
            @Override
            public void valueChanged(ValueEvent event) {
                commandPanel.setSlaveId(slaveId.getValue());
            }
        });

        // Set default panel
        setPanel(commandSwitchTablePanel);
        // Computes the initial enabled state of every button now that a panel is in place.
        setEnabled();
    }

    private void setPanel(CommandPanel newPanel) {
        // commandPanel is assigned before commandSelector.setValue. If that call fires the
        // selector's listener, the nested setPanel sees the same panel and returns at once.
        if (newPanel != commandPanel) {
            commandPanel = newPanel;
            // Keeps the combo box in step when the switch comes from setCommand instead of the
            // combo box itself.
            commandSelector.setValue(commandPanel);
            ((CardLayout) cardPanel.getLayout()).show(cardPanel,
                    commandPanel.getTag());
            statusBar.clear();
            // Each switch re-initializes the new panel and gives it the current slave id, so
            // panels hidden during an id change still pick it up.
            commandPanel.initialize();
            commandPanel.setSlaveId(slaveId.getValue());
            if (isTester) {
                // An actual result shown for the previous panel does not apply to the new one, so
                // both result displays are cleared.
                commandPanel.setActualResult(null);
                actualExceptionField.setValue(null);
            }
            setEnabled();
        }
    }

    public void setCommand(Command c) {
        // The saved command's tag chooses which panel shows it; for example, a command saved from
        // the switch-table panel comes back on that panel.
        if (c != null)
            setPanel(panelMap.get(c.getTag()));
        commandPanel.setCommand(c);
        if (isTester) {
            commandPanel.setActualResult(null);
            actualExceptionField.setValue(null);
        }
        setEnabled();
    }

    // ---------------------------------- TreeCard
    // ----------------------------------

    @Override
    public JComponent getPanel() {
        return outerPanel;
    }

    @Override
    public String getTag() {
        return "command.define";
    }

    @Override
    public String getName() {
        return "Define Command";
    }

    @Override
    public JButton getDefaultButton() {
        return saveButton;
    }

    @Override
    public Action getHelpAction() {
        // Help follows the current panel; before any panel is set, the card's general help topic
        // is used.
        if (commandPanel != null)
            return commandPanel.getHelpAction();
        else
            return frontend.getHelpAction("command_define");
    }

    @Override
    public String getToolTipText() {
        return null;
    }

    @Override
    public void selected() {
    }

    @Override
    public void reset() {
    }

    @Override
    public boolean hasUnappliedChanges() {
        return false;
    }

    @Override
    public boolean hasError() {
        // The card reports an error exactly while its status bar is showing one.
        return statusBar.hasError();
    }

    // ------------------------------------- end TreeCard
    // -------------------------------------

    private boolean checkFields() {
        // Clears the status bar first, so only messages from this panel check remain.
        assert EventQueue.isDispatchThread();
        statusBar.clear();
        return commandPanel.checkFields();
    }

    private boolean nameOk(String name) {
        // A name is usable only if it is non-empty and not already in the command list; for
        // example, "" and any saved name both give false.
        if (name.equals(""))
            return false;
        if (commands.getCommand(name) != null)
            return false;
        return true;
    }

    private void setEnabled(boolean changing, String name) {
        // Save follows nameOk, and Send requires the frontend to be both running and master.
        Gui.setEnabled(saveButton, nameOk(name));
        Gui.setEnabled(sendButton, frontend.isRunning() && frontend.isMaster());
        if (isTester) {
            // In tester mode, an actual outcome is present once a send has completed, and it turns
            // on Expect actual and the panel's error highlighting.
            boolean hasActual = actualExceptionField.getValue() != null;
            Gui.setEnabled(expectActualButton, hasActual);
            if (commandPanel != null) {
                commandPanel.highlightErrors(hasActual);
                // The panel is told whether an expected outcome has been chosen, through its
                // second enable flag.
                boolean noExpected = expectedExceptionSelector
                        .getValue() == null;
                commandPanel.setEnabled(true, noExpected);
            }
        }
    }

    private void setEnabled() {
        // Checks the name field before using its value to recompute the buttons.
        nameField.checkValue();
        setEnabled(false, nameField.getValue());
    }

    private void sendCommand(final Command command) {
        final ModbusClient cl = backend.getClient();
        // With no client there is no connection, so an error with help id I100 is shown and no
        // task is queued.
        if (cl == null) {
            statusBar.showError("I100", "Connection closed");
            return;
        }

        statusBar.clear();
        statusBar.showMessage("Sending command ...");
        backend.execute(new Backend.Task() {
            @Override
            public void run()
                    throws InterruptedException, IOException, ValueException {
                // Performs the exchange with the client captured before queuing; the checked
                // exceptions it may throw are reported through exceptionOccurred.
                command.send(cl, settings);
            }

            @Override
            public void done() {
                statusBar.clear();
                // The actual result may be null; then there is no actual exception, no mismatch
                // and no pass/fail verdict.
                Command.Result actualResult = command.getActualResult();
                ModbusException actualException = actualResult == null ? null
                        : actualResult.getException();
                // A Modbus exception returned by the slave is reported through reporterNSB as well
                // as shown by the panel.
                if (actualException != null)
                    reporterNSB.error(Exceptions.getHelpId(actualException), "%s",
                            Exceptions.getMessage(actualException));
                commandPanel.setActualResult(actualResult);
                if (isTester) {
                    Gui.setEnabled(expectActualButton, true);
                    Command.Result expectedResult = command.getExpectedResult();
                    ModbusException expectedException = expectedResult == null
                            ? null : expectedResult.getException();

                    // Example traces: with no actual result, there is no mismatch. If no exception
                    // is expected, there is a mismatch exactly when the slave returned one. If
                    // exception X is expected, there is a mismatch when X does not match the
                    // actual exception, which may be null.
                    boolean mismatch = actualResult == null ? false
                            : expectedException == null
                                    ? actualException != null
                                    : !expectedException
                                            .matches(actualException);

                    // The field shows NO_ERROR for a normal response and stays empty when no
                    // result came back; the mismatch flag controls its highlighting.
                    actualExceptionField.setValue(
                            actualResult == null ? null
                                    : actualException == null
                                            ? ModbusException.NO_ERROR
                                            : actualException,
                            mismatch);

                    // The pass/fail verdict needs both an expected and an actual result, and
                    // compares the whole results, not only their exceptions.
                    if (actualResult != null && expectedResult != null) {
                        if (expectedResult.matches(actualResult))
                            statusBar.showMessage("Test passed");
                        else
                            statusBar.showError("Test failed");
                    }
                    setEnabled();
                } else if (actualResult != null && actualException == null)
                    statusBar.showMessage("OK - response time "
                            + Metric
                                    .formatNanoTime(actualResult
                                            .getResponseTime()));
            }

            @Override
            public void exceptionOccurred(Exception e) {
                statusBar.showException(e);
                reporterNSB.error(Exceptions.getHelpId(e), "%s",
                        Exceptions.getMessage(e));
                // Only an IOException stops the backend; other failures are reported and leave it
                // running.
                if (e instanceof IOException)
                    backend.stop();
            }
        });

    }

    // ------------------------------------
    // ValueEventSource convenience methods
    // ------------------------------------

    private void fireStatusChanged() {
        // Passes this card as the event source whenever the shared status bar changes.
        statusListeners.fireValueChanged(this);
    }

    @Override
    public void addStatusListener(ValueListener listener) {
        statusListeners.addListener(listener);
    }

    @Override
    public void removeStatusListener(ValueListener listener) {
        statusListeners.removeListener(listener);
    }
}
