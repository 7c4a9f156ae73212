/*
 * Builds the "Define Command" card, on which the user picks a Modbus command type, fills in its
 * parameters, and then either saves it under a new name into the settings' command list or sends
 * it straight to the slave. One CommandPanel per command type is built up front, stacked in a
 * CardLayout and chosen through a combo box. After construction the field commandPanel names the
 * panel on display, and the Save, Send and Expect actual actions work on it. setEnabled recomputes
 * which buttons are usable after edits, panel switches, backend state changes and replies. In
 * tester mode extra widgets compare a command's expected outcome with the actual outcome that
 * sendCommand reports back.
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
 * The Define card.
 */
public class CommandDefine implements TreeCard {
    private final Frontend frontend;
    private final boolean isTester;         // The product is the tester
    private final Backend backend;
    private final Settings settings;
    /**
     * Shared slave id from the general settings; the constructor's listener pushes each change
     * into the panel on display, and setPanel pushes it into a newly shown panel.
     */
    private final Variable<Integer> slaveId;
    /**
     * Receives an error report for exceptions met while sending, on top of the message shown in
     * the status bar.
     */
    private final Reporter reporterNSB;
    private final StatusBar statusBar;
    /**
     * Layout: heading at the top, status bar at the bottom, and the selector, fields, cards,
     * outcomes and buttons stacked vertically in the centre.
     */
    private final JPanel outerPanel;        // Container for the entire panel
    private final JPanel cardPanel;         // Container in which parameter panels are swapped
    private final WTextField nameField;
    private final WTextArea descriptionField;
    private final JButton sendButton;
    private final JButton saveButton;
    private final JButton resetButton;
    private final JButton expectActualButton;
    /**
     * Its values run parallel to its labels; separator and heading rows carry null values.
     */
    private final WComboBox<CommandPanel> commandSelector;
    /**
     * Null unless isTester; every use of it is guarded by isTester or sits in the tester-only
     * button.
     */
    private final ExceptionSelector expectedExceptionSelector;
    /**
     * Null unless isTester; it holds null until a reply arrives, and setPanel and setCommand reset
     * it to null.
     */
    private final ExceptionField actualExceptionField;
    /**
     * Maps each panel's tag to the panel, so setCommand can find the panel that edits a given
     * command.
     */
    private final Map<String, CommandPanel> panelMap;
    /**
     * Null only until the constructor's final setPanel call.
     */
    private CommandPanel commandPanel;
    private final CommandList commands;
    /**
     * Told whenever the status bar changes; see fireStatusChanged.
     */
    private final ValueEventSource statusListeners;

    public CommandDefine(
            final Frontend frontend, final Backend backend,
            final Settings settings, final Reporter reporterNSB) {

        // The constructor builds Swing components and wires listeners, so it is required to run on
        // the event dispatch thread.
        Event.checkIsEventDispatchThread();
        this.frontend = frontend;
        this.backend = backend;
        this.settings = settings;
        this.reporterNSB = reporterNSB;

        // Decides once, for the life of the card, whether the outcome widgets and the Expect
        // actual button exist.
        isTester = frontend.getProduct().isTester();
        slaveId = settings.getGeneral().getSlaveId();
        statusListeners = new ValueEventSource();

        // Left null so that the first setPanel call sees a different panel and performs the full
        // switch.
        commandPanel = null;

        statusBar = new StatusBar("comdef", frontend.getHelpViewer());
        // Forwards every status bar change to this card's own status listeners, so whoever holds
        // the card can react to errors appearing or clearing.
        statusBar.addStatusListener(new ValueListener() {
            @Override
            public void valueChanged(final ValueEvent e) {
                fireStatusChanged();
            }
        });

        // The same list the Save action adds to and the name checks look names up in.
        commands = settings.getCommands();

        // The three lists are kept in step index by index: entry i of selectorValues is the panel
        // chosen by label i, with tool tip i, so every row added below must add to all three.
        List<CommandPanel> panelList = new ArrayList<CommandPanel>();
        CommandPanel panel;
        List<Object> selectorValues = new ArrayList<Object>();
        List<Object> selectorLabels = new ArrayList<Object>();
        List<String> toolTips = new ArrayList<String>();

        /*
         * Special custom command.
         */
        panel = new CommandCustomPanel(frontend, settings, statusBar,
                isTester, false);
        panelList.add(panel);
        selectorLabels.add(panel.getName());
        selectorValues.add(panel);
        toolTips.add(panel.getTitle());

        // Separator row; its null value is ignored by the selector's listener, so picking it
        // changes nothing.
        selectorLabels.add(new JSeparator());
        selectorValues.add(null);
        toolTips.add(null);

        /*
         * Special raw command.
         */
        panel = new CommandRawPanel(frontend, statusBar, isTester,
                false);
        panelList.add(panel);
        selectorValues.add(panel);
        selectorLabels.add(panel.getName());
        toolTips.add(panel.getTitle());

        selectorLabels.add(new JSeparator());
        selectorValues.add(null);
        toolTips.add(null);

        // Heading row, not a command; the panels after it get a leading space in their labels to
        // indent them under it.
        selectorLabels.add("Standard commands");
        selectorValues.add(null);
        toolTips.add(null);

        panel = new Command1Panel(frontend, settings, statusBar, isTester,
                false);
        panelList.add(panel);
        selectorLabels.add(" " + panel.getName());
        selectorValues.add(panel);
        toolTips.add(panel.getTitle());
        panel = new Command2Panel(frontend, settings, statusBar, isTester,
                false);
        panelList.add(panel);
        selectorLabels.add(" " + panel.getName());
        selectorValues.add(panel);
        toolTips.add(panel.getTitle());
        panel = new Command3Panel(frontend, settings, statusBar,
                isTester, false);
        panelList.add(panel);
        selectorLabels.add(" " + panel.getName());
        selectorValues.add(panel);
        toolTips.add(panel.getTitle());

        // Kept so the end of the constructor can make this panel the initial selection.
        Command3Panel was3 = (Command3Panel) panel;

        panel = new Command4Panel(frontend, settings, statusBar, isTester,
                false);
        panelList.add(panel);
        selectorLabels.add(" " + panel.getName());
        selectorValues.add(panel);
        toolTips.add(panel.getTitle());
        panel = new Command5Panel(frontend, settings, statusBar,
                isTester, false);
        panelList.add(panel);
        selectorLabels.add(" " + panel.getName());
        selectorValues.add(panel);
        toolTips.add(panel.getTitle());
        panel = new Command6Panel(frontend, settings, statusBar,
                isTester, false);
        panelList.add(panel);
        selectorLabels.add(" " + panel.getName());
        selectorValues.add(panel);
        toolTips.add(panel.getTitle());
        panel = new Command7Panel(frontend, settings, statusBar,
                isTester, false);
        panelList.add(panel);
        selectorLabels.add(" " + panel.getName());
        selectorValues.add(panel);
        toolTips.add(panel.getTitle());
        panel = new Command8Panel(frontend, settings, statusBar,
                isTester, false);
        panelList.add(panel);
        selectorLabels.add(" " + panel.getName());
        selectorValues.add(panel);
        toolTips.add(panel.getTitle());
        panel = new Command11Panel(frontend, settings, statusBar,
                isTester, false);
        panelList.add(panel);
        selectorLabels.add(" " + panel.getName());
        selectorValues.add(panel);
        toolTips.add(panel.getTitle());
        panel = new Command12Panel(frontend, settings, statusBar,
                isTester, false);
        panelList.add(panel);
        selectorLabels.add(" " + panel.getName());
        selectorValues.add(panel);
        toolTips.add(panel.getTitle());
        panel = new Command15Panel(frontend, settings, statusBar,
                isTester, false);
        panelList.add(panel);
        selectorLabels.add(" " + panel.getName());
        selectorValues.add(panel);
        toolTips.add(panel.getTitle());
        panel = new Command16Panel(frontend, settings, statusBar,
                isTester, false);
        panelList.add(panel);
        selectorLabels.add(" " + panel.getName());
        selectorValues.add(panel);
        toolTips.add(panel.getTitle());

        panel = new Command17Panel(frontend, settings, statusBar,
                isTester, false);
        panelList.add(panel);
        selectorLabels.add(" " + panel.getName());
        selectorValues.add(panel);
        toolTips.add(panel.getTitle());

        panel = new Command20Panel(frontend, settings, statusBar,
                isTester, false);
        panelList.add(panel);
        selectorLabels.add(" " + panel.getName());
        selectorValues.add(panel);
        toolTips.add(panel.getTitle());
        panel = new Command21Panel(frontend, settings, statusBar,
                isTester, false);
        panelList.add(panel);
        selectorLabels.add(" " + panel.getName());
        selectorValues.add(panel);
        toolTips.add(panel.getTitle());

        panel = new Command22Panel(frontend, settings, statusBar,
                isTester, false);
        panelList.add(panel);
        selectorLabels.add(" " + panel.getName());
        selectorValues.add(panel);
        toolTips.add(panel.getTitle());
        panel = new Command23Panel(frontend, settings, statusBar,
                isTester, false);
        panelList.add(panel);
        selectorLabels.add(" " + panel.getName());
        selectorValues.add(panel);
        toolTips.add(panel.getTitle());

        panel = new Command24Panel(frontend, settings, statusBar,
                isTester, false);
        panelList.add(panel);
        selectorLabels.add(" " + panel.getName());
        selectorValues.add(panel);
        toolTips.add(panel.getTitle());

        panel = new Command43Panel(frontend, settings, statusBar, isTester,
                false);
        panelList.add(panel);
        selectorLabels.add(" " + panel.getName());
        selectorValues.add(panel);
        toolTips.add(panel.getTitle());

        // Tags must differ between panels: a repeated tag would replace the earlier panel in this
        // map, and CardLayout names its cards by the same tag.
        panelMap = new HashMap<String, CommandPanel>();
        for (CommandPanel p : panelList)
            panelMap.put(p.getTag(), p);

        /*
         * Lay out frame.
         */
        outerPanel = new JPanel();
        outerPanel.setLayout(new BorderLayout());

        JLabel heading = Gui.createDialogHeading("Define Command");
        outerPanel.add(heading, BorderLayout.NORTH);

        outerPanel.add(statusBar, BorderLayout.SOUTH);

        JPanel mainPanel = new JPanel();
        outerPanel.add(mainPanel, BorderLayout.CENTER);
        mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.Y_AXIS));
        GridBagPanel innerPanel = new GridBagPanel();
        mainPanel.add(innerPanel);

        /*
         * The command selector.
         */
        commandSelector = new WComboBox<CommandPanel>("Command Type",
                selectorValues.toArray(new CommandPanel[selectorValues.size()]),
                selectorLabels.toArray(new Object[selectorLabels.size()]));
        innerPanel.addComponent(commandSelector);
        commandSelector.setMaximumRowCount(0);
        commandSelector.setToolTipText("Select Modbus command type");
        // Per-row tool tips, indexed like the selector values.
        commandSelector.setToolTipText(toolTips.toArray(new String[toolTips.size()]));
        commandSelector.setMnemonic(KeyEvent.VK_C);
        commandSelector.addValueListener(new ValueListener() {
            @Override
            public void valueChanged(final ValueEvent e) {
                CommandPanel value = commandSelector.getValue();
                // Separator and heading rows yield null, which is ignored so the current panel
                // stays.
                if (value != null)
                    setPanel(value);
            }
        });

        /*
         * The command name and description.
         */
        nameField = new WTextField(statusBar, "Name");
        innerPanel.addComponent(nameField);
        nameField.setToolTipText("Name for saved command");
        nameField.setMnemonic(KeyEvent.VK_N);
        nameField.setWidthChars(20);
        // When apply is true the candidate is taken without the duplicate check and the status bar
        // is cleared; otherwise a name already in the command list is rejected with an error. Each
        // call first refreshes the buttons for the text being typed, so an empty name passes here
        // yet leaves Save disabled through nameOk.
        nameField.setVerifier(new Verifier() {
            @Override
            public String verify(final String candidate, final boolean apply) {
                setEnabled(false, candidate);
                if (apply) {
                    statusBar.clear();
                    return candidate;
                }
                if (commands.getCommand(candidate) != null) {
                    statusBar.showError(
                            "Command '" + candidate + "' is already defined");
                    return null;
                }
                return candidate;
            }
        });
        descriptionField = new WTextArea(statusBar, "Description");
        descriptionField.setToolTipText("Description");
        descriptionField.setMnemonic(KeyEvent.VK_T);
        descriptionField.setRows(3);
        descriptionField.setWidthChars(40);
        innerPanel.addComponent(descriptionField);

        /*
         * The card panel contains all possible sub-panels and swaps them over.
         */
        cardPanel = new JPanel();
        // Each panel is added under its tag, the same key setPanel passes to CardLayout.show.
        cardPanel.setLayout(new CardLayout());
        mainPanel.add(cardPanel);
        for (CommandPanel p : panelList)
            cardPanel.add(p.getPanel(), p.getTag());

        /*
         * The expected and actual exceptions.
         */
        if (isTester) {
            // Tester-only rows, each with the label in the first column and the widget in the
            // second.
            GridBagPanel exceptionInnerPanel = new GridBagPanel();
            mainPanel.add(exceptionInnerPanel);
            expectedExceptionSelector = new ExceptionSelector("Expected Outcome");
            GridBagConstraints c = exceptionInnerPanel.createConstraints();
            exceptionInnerPanel.add(expectedExceptionSelector.getLabel(), c);
            // The widget takes the second column and all spare width.
            c.gridx = 1;
            c.weightx = 1;
            c.fill = GridBagConstraints.HORIZONTAL;
            exceptionInnerPanel.add(expectedExceptionSelector.getComponent(), c);
            actualExceptionField = new ExceptionField(
                    statusBar, "Actual Outcome", frontend.getHelpViewer());
            actualExceptionField.setWidthChars(20);
            c = exceptionInnerPanel.createConstraints();
            exceptionInnerPanel.add(actualExceptionField.getLabel(), c);
            c.gridx = 1;
            c.weightx = 1;
            c.fill = GridBagConstraints.HORIZONTAL;
            exceptionInnerPanel.add(actualExceptionField.getComponent(), c);
        } else {
            expectedExceptionSelector = null;
            actualExceptionField = null;
        }

        ButtonPanel buttonPanel = new ButtonPanel();
        mainPanel.add(buttonPanel);

        // Checks stop at the first failure, in this order: panel fields, name field, description,
        // then the name must be non-empty and not already in the list; only then is a command
        // built and stored.
        saveButton = buttonPanel.addButton("Save", null, new ActionListener() {
            @Override
            public void actionPerformed(final ActionEvent e) {
                Event.checkIsEventDispatchThread();
                if (!commandPanel.checkFields())
                    return;
                if (! nameField.checkValue())
                    return;
                if (! descriptionField.checkValue())
                    return;
                String name = nameField.getValue();
                if (name.equals("")) {
                    statusBar.showError("Name missing");
                    return;
                }
                if (commands.getCommand(name) != null) {
                    statusBar.showError(
                            "Command '" + name + "' is already defined");
                    return;
                }

                // An expected outcome with error code 0 means no exception
                ModbusException expectedException = null;
                if (isTester) {
                    expectedException = expectedExceptionSelector.getValue();
                    if (expectedException != null
                            && expectedException.getErrorCode() == 0)
                        expectedException = null;
                }

                // Built by the panel on display, so the command type follows the selector.
                Command command = commandPanel.createCommand(name,
                        descriptionField.getValue(), expectedException);
                commands.addCommand(command);
                // Makes the new command the selected one in the command list.
                commands.getSelectedCommand().setValue(command);
                // An empty name fails nameOk, so Save stays disabled until a new unused name is
                // typed and the same definition cannot be added twice by clicking again.
                nameField.setValue("");
                setEnabled();
            }
        });
        saveButton.setMnemonic(KeyEvent.VK_V);
        saveButton.setToolTipText("Add command definition to command table");
        // Starts disabled; setEnabled turns it on once the name is usable.
        saveButton.setEnabled(false);

        resetButton = buttonPanel.addButton("Reset", null, new ActionListener() {
            @Override
            public void actionPerformed(final ActionEvent e) {
                statusBar.clear();
                // Passing null skips the panel lookup, so the panel shown stays the same and
                // receives a null command.
                setCommand(null);
            }
        });
        resetButton.setMnemonic(KeyEvent.VK_R);
        resetButton.setToolTipText("Reset fields to default values");

        // The label depends on the mode, and the mnemonic below follows it: T for Test, S for
        // Send.
        sendButton = buttonPanel.addButton(isTester ? "Test" : "Send", null,
                new ActionListener() {
            @Override
            public void actionPerformed(final ActionEvent e) {
                Event.checkIsEventDispatchThread();
                if (!commandPanel.checkFields())
                    return;

                // Sent without a name or description and never added to the list; in tester mode
                // it carries the selected expected outcome so the reply can be judged in
                // sendCommand.
                Command command = commandPanel.createCommand(null, "",
                        isTester ? expectedExceptionSelector.getValue() : null);
                sendCommand(command);
            }
        });
        sendButton.setMnemonic(isTester ? KeyEvent.VK_T : KeyEvent.VK_S);
        sendButton.setToolTipText("Send command to slave");

        if (isTester) {
            expectActualButton = buttonPanel.addButton(
                    "Expect actual", null,
                    new ActionListener() {
                @Override
                public void actionPerformed(final ActionEvent e) {
                    statusBar.clear();
                    // Copies the actual outcome into the expected selector, then redraws the
                    // actual field with its mismatch flag off, since the two now agree.
                    ModbusException actualException = actualExceptionField.getValue();
                    expectedExceptionSelector.setValue(actualException);
                    actualExceptionField.setValue(actualException, false);
                    commandPanel.expectActual();
                    setEnabled();
                }
            });
            expectActualButton.setMnemonic(KeyEvent.VK_E);
            expectActualButton.setToolTipText("Use actual values as expected");
            // Disabled until a reply has produced an actual outcome.
            Gui.setEnabled(expectActualButton, false);
        } else
            expectActualButton = null;

        buttonPanel.addButton(getHelpAction());

        // Send depends on whether the frontend is running and is master, so each backend state
        // change re-runs setEnabled.
        frontend.addBackendStateListener(new BackendState.Listener() {
            @Override
            public void stateChanged(final BackendState e) {
                setEnabled();
            }
        });

        // One listener for all editable inputs: any change clears stale messages and recomputes
        // the button states from the current name.
        ValueListener changeListener = new ValueListener() {
            @Override
            public void valueChanged(final ValueEvent e) {
                statusBar.clear();
                setEnabled(e.isChanging(), nameField.getValue());
            }
        };
        descriptionField.addValueListener(changeListener);
        // Every panel gets the listener, not only the visible one, so switching panels needs no
        // rewiring.
        for (CommandPanel p : panelList)
            p.addValueListener(changeListener);
        if (isTester)
            expectedExceptionSelector.addValueListener(changeListener);

        // Only the panel on display is updated here; a panel that becomes visible later gets the
        // current slave id in setPanel.
        slaveId.addValueListener(new ValueListener() {
            @Override
            public void valueChanged(final ValueEvent e) {
                commandPanel.setSlaveId(slaveId.getValue());
            }
        });

        // Runs last because setPanel and setEnabled use the buttons and fields built above;
        // commandPanel is still null, so the switch always happens.
        setPanel(was3);
        setEnabled();
    }

    /**
     * If that CommandPanel is not already selected, this method does so,
     * in the selector and in the card.
     *
     * @param cp the CommandPanel to select for display
     */
    private void setPanel(final CommandPanel cp) {
        // Identity comparison: choosing the panel already shown does nothing, so its fields are
        // not re-initialised.
        if (cp != commandPanel) {
            // The field is set before the selector is updated, so if the selector's listener calls
            // back into setPanel the identity check ends that call at once.
            commandPanel = cp;
            commandSelector.setValue(commandPanel);
            ((CardLayout) cardPanel.getLayout()).show(cardPanel, commandPanel.getTag());
            // Clears messages left from the previous panel before resetting the new one and giving
            // it the current slave id.
            statusBar.clear();
            commandPanel.initialize();
            commandPanel.setSlaveId(slaveId.getValue());

            // A reply shown earlier belongs to the previous command type, so the actual outcome is
            // cleared.
            if (isTester) {
                commandPanel.setActualResult(null);
                actualExceptionField.setValue(null);
            }
            setEnabled();
        }
    }

    /**
     * Sets the displayed command.
     *
     * @param command the command to display (null for none)
     */
    public void setCommand(final Command command) {
        // Routes the command to the panel whose tag matches the command's tag; with null the
        // current panel is kept.
        if (command != null)
            setPanel(panelMap.get(command.getTag()));
        commandPanel.setCommand(command);

        // Any reply shown earlier does not belong to the newly shown command, so actual results
        // are cleared.
        if (isTester) {
            commandPanel.setActualResult(null);
            actualExceptionField.setValue(null);
        }

        setEnabled();
    }

    /**
     * Returns the component to display on the card.
     *
     * @return the component to display on the card
     *
     * @see uk.co.norrotec.gui.TreeCard#getPanel
     */
    @Override
    public JComponent getPanel() {
        return outerPanel;
    }

    /**
     * Returns a unique internal name for the card.
     *
     * @return a unique internal name for the card
     *
     * @see uk.co.norrotec.gui.TreeCard#getTag
     */
    @Override
    public String getTag() {
        return "command.define";
    }

    /**
     * Returns the name of the card for display in treeview.
     *
     * @return the name of the card for display in treeview
     *
     * @see uk.co.norrotec.gui.TreeCard#getName
     */
    @Override
    public String getName() {
        return "Define Command";
    }

    /**
     * Returns the default button on the card.
     *
     * @return the default button, which must be on the panel
     *
     * @see uk.co.norrotec.gui.TreeCard#getDefaultButton
     */
    @Override
    public JButton getDefaultButton() {
        // Save, so pressing the default key on the card adds the definition rather than sending
        // it.
        return saveButton;
    }

    /**
     * Returns an Action which will display the help page appropriate to the
     * card.
     *
     * @return an action which brings up a Help browser screen.
     *
     * @see uk.co.norrotec.gui.TreeCard#getHelpAction
     */
    @Override
    public Action getHelpAction() {
        return frontend.getHelpAction("commands#command_define");
    }

    /**
     * Returns the tool tip text for the card. If there is no tool tip text,
     * returns null.
     *
     * @return the tool tip text for the card, or null
     *
     * @see uk.co.norrotec.gui.TreeCard#getToolTipText
     */
    @Override
    public String getToolTipText() {
        return null;
    }

    /**
     * Informs the card that it is about to be displayed.
     *
     * @see uk.co.norrotec.gui.TreeCard#selected
     */
    @Override
    public void selected() {
    }

    /**
     * Tells the card to reset its contents.
     *
     * @see uk.co.norrotec.gui.TreeCard#reset
     */
    @Override
    public void reset() {
    }

    /**
     * Returns true if there are changes on the card which have not been
     * applied to the underlying definitions.
     *
     * @return true if there are changes on the card which have not been
     * applied.
     *
     * @see uk.co.norrotec.gui.TreeCard#hasUnappliedChanges
     */
    @Override
    public boolean hasUnappliedChanges() {
        // Always reports no pending changes, whatever has been typed into the fields.
        return false;
    }

    /**
     * Returns true if the card is showing an error.
     *
     * @return true if the card is showing an error
     *
     * @see uk.co.norrotec.gui.TreeCard#hasError
     */
    @Override
    public boolean hasError() {
        // Delegates to the status bar, which also drives the status listeners.
        return statusBar.hasError();
    }

    /**
     * Clears the status bar and checks the field values of the current
     * command panel.
     *
     * @return true if the fields have valid values.
     */
    private boolean checkFields() {
        // The assertion is checked only when Java assertions are enabled.
        assert EventQueue.isDispatchThread();

        statusBar.clear();
        return commandPanel.checkFields();
    }

    /**
     * Returns true if the specified name is usable as the name of a new
     * command.  The name must not be empty, and must not already be in
     * use.
     *
     * @param candidate the name to check
     *
     * @return true if the name is usable as the name of a new command
     */
    private boolean nameOk(final String candidate) {
        // The candidate must not be null, as equals is called on it directly.
        if (candidate.equals(""))
            return false;
        if (commands.getCommand(candidate) != null)
            return false;
        return true;
    }

    /**
     * Sets the enabled state of components.
     *
     * @param intermediate whether the value is still changing (not used)
     * @param command the command name
     */
    private void setEnabled(final boolean intermediate, final String command) {
        // Example: with commands named A and B in the list, typing "B" disables Save, typing "C"
        // enables it, and clearing the field disables it again.
        Gui.setEnabled(saveButton, nameOk(command));
        // Send does not depend on field validity; the fields are checked when it is clicked.
        Gui.setEnabled(sendButton, frontend.isRunning() && frontend.isMaster());

        if (isTester) {
            // An actual outcome exists only after a reply; setPanel and setCommand clear it, which
            // disables Expect actual again.
            boolean actualOk = actualExceptionField.getValue() != null;
            Gui.setEnabled(expectActualButton, actualOk);

            // commandPanel is null until the first setPanel, so this guard covers calls made
            // before then.
            if (commandPanel != null) {
                commandPanel.highlightErrors(actualOk);
                boolean requestOnly =
                    expectedExceptionSelector.getValue() == null;
                commandPanel.setEnabled(true, requestOnly);
            }
        }
    }

    /**
     * Checks the name field and sets the enabled states of components.
     */
    private void setEnabled() {
        nameField.checkValue();
        setEnabled(false, nameField.getValue());
    }

    /**
     * Sends the command.
     *
     * @param command the command to send
     */
    private void sendCommand(final Command command) {
        // Checked before anything else: with no client the command is not sent and the error stays
        // on the status bar.
        final ModbusClient client = backend.getClient();
        if (client == null) {
            statusBar.showError("I100", "Connection closed");
            return;
        }

        statusBar.clear();
        statusBar.showMessage("Sending command ...");

        // run performs the exchange with the slave; done or exceptionOccurred then reports the
        // outcome.
        backend.execute(new Backend.Task() {
            @Override
            public void run() throws InterruptedException, IOException, ValueException {
                command.send(client, settings);
            }

            @Override
            public void done() {
                statusBar.clear();
                // actualResult is null when no reply was recorded; the exception is taken from it
                // only when present.
                Command.Result actualResult = command.getActualResult();
                ModbusException exception =
                        (actualResult == null ? null : actualResult.getException());
                if (exception != null)
                    reporterNSB.error(Exceptions.getHelpId(exception),
                        Exceptions.getMessage(exception));
                // The panel shows the reply, or is cleared when actualResult is null.
                commandPanel.setActualResult(actualResult);

                if (isTester) {
                    Gui.setEnabled(expectActualButton, true);
                    Command.Result expectedResult = command.getExpectedResult();
                    ModbusException expectedException =
                            (expectedResult == null ? null : expectedResult.getException());
                    // Cases: no reply gives false; no expected exception but an actual one gives
                    // true; with an expected exception, the flag is the negation of its matches
                    // against the actual one.
                    boolean exceptionMismatch =
                            (actualResult == null ? false
                                    : expectedException == null ? exception != null
                                    : ! expectedException.matches(exception));
                    // A reply without an exception is shown as NO_ERROR, so a clean reply differs
                    // from no reply at all, which is shown as null.
                    actualExceptionField.setValue(
                            (actualResult == null ? null
                            : exception == null ? ModbusException.NO_ERROR
                            : exception), exceptionMismatch);

                    // A verdict needs both a reply and an expected result; otherwise no pass or
                    // fail is shown.
                    if (actualResult != null && expectedResult != null) {
                        if (expectedResult.matches(actualResult))
                            statusBar.showMessage("Test passed");
                        else
                            statusBar.showError("Test failed");
                    }
                    // Recomputes the buttons now that the actual outcome field is set, so Expect
                    // actual is enabled only when that field holds a value.
                    setEnabled();
                } else if (actualResult != null)
                    statusBar.showMessage("OK - response time "
                            + Metric.formatNanoTime(actualResult.getResponseTime()));
            }

            @Override
            public void exceptionOccurred(final Exception e) {
                statusBar.showException(e);
                reporterNSB.error(
                        Exceptions.getHelpId(e), Exceptions.getMessage(e));
                // An IOException also stops the backend; other exceptions are only reported.
                if (e instanceof IOException)
                    backend.stop();
            }
        });
    }

    private void fireStatusChanged() {
        // Passes this card as the event source.
        statusListeners.fireValueChanged(this);
    }

    @Override
    public void addStatusListener(final ValueListener l) {
        statusListeners.addListener(l);
    }

    @Override
    public void removeStatusListener(final ValueListener l) {
        statusListeners.removeListener(l);
    }
}
