/*
 * Provides the view/edit card for saved Modbus master commands: a selector picks a command from
 * the settings' command list, and the CommandPanel for its type is shown in a card layout keyed by
 * tag. A name field and the Apply, Copy, Reset and Send/Test buttons act on the shown command. The
 * command and commandPanel fields are the shared state that selectCommand sets and that update,
 * setEnabled and the button handlers read. Edits in any sub-panel or in the name field go through
 * setEnabled, which compares the fields with the stored command to decide which buttons are live.
 * Sending runs as a backend task whose outcome comes back through update; in tester mode expected
 * and actual outcomes are also shown and compared.
 */
package uk.co.norrotec.modbusgui;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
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
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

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
import uk.co.norrotec.gui.WTextField;
import uk.co.norrotec.modbus.ModbusClient;
import uk.co.norrotec.modbus.ModbusException;
import uk.co.norrotec.util.ValueException;

/** View/edit master commands. */
public class CommandEdit implements TreeCard {
    private final Frontend frontend;
    private final boolean isTester;
    private final Backend backend;
    private final Settings settings;
    /**
     * Receives a copy of the current command when Copy is pressed.
     */
    private final CommandDefine commandDefine;
    private final StatusBar statusBar;
    private final JPanel outerPanel;
    private final JPanel cardPanel;
    private final WTextField nameField;
	private final JButton sendButton;
	private final JButton saveButton;
	private final JButton resetButton;
	private final JButton copyButton;
	private final JButton expectActualButton;
    /**
     * One panel per command type; the tester omits the read and write panels, so the list differs
     * by mode.
     */
    private final List<CommandPanel> commandPanels;
    /**
     * Both exception widgets are null outside tester mode, so every use is guarded by isTester.
     */
    private final ExceptionSelector expectedExceptionSelector;
    private final ExceptionField actualExceptionField;
    private final CommandList commands;
    private final CommandList.Selector commandSelector;
    /**
     * Looks up a command's panel by its tag; the same tags name the cards in cardPanel, so
     * selectCommand can show a card with command.getTag().
     */
    private final Map<String,CommandPanel> panelMap;
    /**
     * The panel currently on show; it starts as the first panel in the list and later changes only
     * in selectCommand.
     */
    private CommandPanel commandPanel;
    /**
     * The saved command being edited, or null when none is selected.
     */
    private Command command;
    private final ValueEventSource statusListeners;
    
    public CommandEdit(final Frontend frontend, final Backend backend,
    		final Settings settings, final CommandDefine commandDefine) {
        Event.checkIsEventDispatchThread();
        this.frontend = frontend;
        this.backend = backend;
        this.settings = settings;
        this.commandDefine = commandDefine;
        isTester = frontend.getProduct().isTester();
        statusListeners = new ValueEventSource();
        statusBar = new StatusBar("comedit", frontend.getHelpViewer());
        // Forwards status bar changes to this card's own status listeners.
        statusBar.addStatusListener(new ValueListener() {
            public void valueChanged(ValueEvent event) {
                fireStatusChanged();
            }
        });
        commands = settings.getCommands();
        
        // put the command panels into a list
        commandPanels = new ArrayList<CommandPanel>();
        if( ! isTester) {
        	commandPanels.add(new CommandReadPanel(frontend, settings, statusBar));
        	commandPanels.add(new CommandWritePanel(frontend, settings, statusBar));
        }
        commandPanels.add(new CommandCustomPanel(frontend, settings, statusBar, isTester));
        commandPanels.add(new CommandRawPanel(frontend, statusBar, isTester));
        commandPanels.add(new Command1Panel(frontend, settings, statusBar, isTester));
        commandPanels.add(new Command2Panel(frontend, settings, statusBar, isTester));
        commandPanels.add(new Command3Panel(frontend, settings, statusBar, isTester));
        commandPanels.add(new Command4Panel(frontend, settings, statusBar, isTester));
        commandPanels.add(new Command5Panel(frontend, settings, statusBar, isTester));
        commandPanels.add(new Command6Panel(frontend, settings, statusBar, isTester));
        commandPanels.add(new Command7Panel(frontend, settings, statusBar, isTester));
        commandPanels.add(new Command8Panel(frontend, settings, statusBar, isTester));
        commandPanels.add(new Command11Panel(frontend, settings, statusBar, isTester));
        commandPanels.add(new Command15Panel(frontend, settings, statusBar, isTester));
        commandPanels.add(new Command16Panel(frontend, settings, statusBar, isTester));
        commandPanels.add(new Command17Panel(frontend, settings, statusBar, isTester));
        commandPanels.add(new Command22Panel(frontend, settings, statusBar, isTester));
        commandPanels.add(new Command23Panel(frontend, settings, statusBar, isTester));
        commandPanels.add(new Command43Panel(frontend, settings, statusBar, isTester));
        // The first panel stands in until a command is selected, disabled so that nothing can be
        // typed into it.
        commandPanel = commandPanels.get(0);
        commandPanel.setEnabled(false);
        
        // map the command tags onto their corresponding panels
        panelMap = new HashMap<String,CommandPanel>();        
        for(CommandPanel panel: commandPanels) {
        	String tag = panel.getTag();
        	// Tags are used as map keys, so two panels with the same tag would leave only the last
        	// one reachable.
        	panelMap.put(tag, panel);
        }
        
        command = null;
        
        // top panel has a label, and a status bar
        outerPanel = new JPanel();
        outerPanel.setLayout(new BorderLayout());
        JLabel label = Gui.createDialogHeading("View/Edit Command");
        outerPanel.add(label, BorderLayout.NORTH);
        outerPanel.add(statusBar, BorderLayout.SOUTH);
        
        // the middle part of the tab's dialog
        JPanel centerPanel = new JPanel();
        outerPanel.add(centerPanel, BorderLayout.CENTER);
        centerPanel.setLayout(new BoxLayout(centerPanel, BoxLayout.Y_AXIS));

        // command selector and name field
        GridBagPanel gridPanel = new GridBagPanel();
        centerPanel.add(gridPanel);
        commandSelector = commands.createSelector();
        gridPanel.addComponent(commandSelector);
        commandSelector.setToolTipText("Select Modbus command to be viewed/edited");
        commandSelector.setEnabled(false);
        // Choosing a command in the selector switches the panel and the fields through
        // selectCommand.
        commandSelector.addValueListener(new ValueListener() {
            public void valueChanged(ValueEvent event) {
                selectCommand();
            }
        });
        nameField = new WTextField(statusBar, "Name");
        gridPanel.addComponent(nameField);
        nameField.setToolTipText("Name for saved command");
        nameField.setMnemonic('N');
        nameField.setWidthChars(20);
        nameField.setVerifier(new Verifier() {
            public String verify(String string, boolean done) {
                // Each keystroke in the name field re-runs the button enabling with the text typed
                // so far.
                setEnabled(false, string);
                if(done) {
                    statusBar.clear();
                    return string;
                } else if(string.equals("")) {
                    statusBar.showError("Name missing");
                    return null;
                } else {
    				Command existingCommand = commands.getCommand(string);
					// A name is taken only if another command object has it; keeping the command's
					// own name is allowed.
					if(existingCommand != null && existingCommand != command) {
                        statusBar.showError("Command '" + string + "' is already defined");
                        return null;
                    } else {
                        return string;
                    }
                }
            }
        });

        // card panel sits on top of the card layout
        cardPanel = new JPanel();
        cardPanel.setLayout(new CardLayout());
        centerPanel.add(cardPanel);
        
        // add the command type panels to the card panel
        for(CommandPanel p: commandPanels) {
	        // Each panel is registered under its tag, which is the key CardLayout.show uses later.
	        cardPanel.add(p.getPanel(), p.getTag());
        }
        
        // expected and actual outcome (tester only)
        if(isTester) {
            GridBagPanel exceptionPanel = new GridBagPanel();
            centerPanel.add(exceptionPanel);
            expectedExceptionSelector = new ExceptionSelector("Expected Outcome");
            GridBagConstraints gbc = exceptionPanel.createConstraints();
            exceptionPanel.add(expectedExceptionSelector.getLabel(), gbc);
            gbc.gridx = 1;
            gbc.weightx = 1;
            gbc.fill = GridBagConstraints.HORIZONTAL;
            exceptionPanel.add(expectedExceptionSelector.getComponent(), gbc);
            actualExceptionField = new ExceptionField(statusBar, "Actual Outcome", frontend.getHelpViewer());
            actualExceptionField.setWidthChars(20);
            gbc = exceptionPanel.createConstraints();
            exceptionPanel.add(actualExceptionField.getLabel(), gbc);
            gbc.gridx = 1;
            gbc.weightx = 1;
            gbc.fill = GridBagConstraints.HORIZONTAL;
            exceptionPanel.add(actualExceptionField.getComponent(), gbc);
        } else {
            expectedExceptionSelector = null;
            actualExceptionField = null;
        }
        
        // buttons
        ButtonPanel buttonPanel = new ButtonPanel();
        centerPanel.add(buttonPanel);
        saveButton = buttonPanel.addButton("Apply", null, new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                Event.checkIsEventDispatchThread();
                if(command == null) {
                	return;
                }
                if( ! commandPanel.checkFields()) {
                    return;
                }
                if( ! nameField.checkValue()) {
                    return;
                }
                String name = nameField.getValue();
                if(name.equals("")) {
                	statusBar.showError("Name missing");
                    return;
                }
				Command existingCommand = commands.getCommand(name);
				if(existingCommand != null && existingCommand != command) {
                    statusBar.showError("Command '" + name + "' is already defined");
                    return;
                }
                // An expected exception with error code 0 is saved as null, meaning no exception
                // is expected.
                ModbusException expectedException = null;
                if(isTester) {
                	expectedException = expectedExceptionSelector.getValue();
                	if(expectedException != null &&
                			expectedException.getErrorCode() == 0) {
                		expectedException = null;
                	}
                }
                Command newCommand = commandPanel.createCommand(name, expectedException);
                // Replaces the old command in the shared list, which then fires the commands
                // listener below and refreshes this card.
                commands.replaceCommand(command, newCommand);
                command = newCommand;
                statusBar.clear();
                setEnabled();
            }
		});
		saveButton.setMnemonic('V');
        saveButton.setToolTipText("Save changes to command definition");
        copyButton = buttonPanel.addButton("Copy", null, new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                if(command == null) {
                	return;
                }
                // Copy is only meant for an unchanged command; setEnabled disables it while edits
                // are pending.
                commandDefine.setCommand(command);
                frontend.selectPanel("command.define");
            }
		});
		copyButton.setMnemonic('P');
        copyButton.setToolTipText("Create new command definition by copying this one");
		resetButton = buttonPanel.addButton("Reset", null, new ActionListener() {
            public void actionPerformed(ActionEvent event) {
		        reset();
		    }
		});
		resetButton.setMnemonic('R');
        resetButton.setToolTipText("Reset fields to last saved values");
		sendButton = buttonPanel.addButton(isTester ? "Test" : "Send", null, new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                Event.checkIsEventDispatchThread();
                if( ! commandPanel.checkFields()) {
                    return;
                }
                // Sends an unnamed command built from the current fields, so unapplied edits can
                // be tried without saving; the selector's value is passed as it is.
                Command newCommand = commandPanel.createCommand(null,
                		isTester ? expectedExceptionSelector.getValue() : null);
                sendCommand(newCommand);
            }
		});
		sendButton.setMnemonic(isTester ? 'T' : 'S');
        sendButton.setToolTipText("Send command to slave");
        if(isTester) {
            expectActualButton = buttonPanel.addButton("Expect actual", null, new ActionListener() {
                public void actionPerformed(ActionEvent event) {
                    statusBar.clear();
                    // Copies the actual outcome into the expected selector and re-shows the actual
                    // one without the mismatch mark, then lets the panel copy its actual values
                    // into its expected ones.
                    ModbusException actualException = actualExceptionField.getValue();
                    expectedExceptionSelector.setValue(actualException);
                    actualExceptionField.setValue(actualException, false);
                    commandPanel.expectActual();
                }
            });
            expectActualButton.setMnemonic('E');
            expectActualButton.setToolTipText("Use actual values as expected");
            Gui.setEnabled(expectActualButton, false);
        } else {
            expectActualButton = null;
        }
		buttonPanel.addButton(getHelpAction());
        commands.addValueListener(new ValueListener() {
            public void valueChanged(ValueEvent event) {
                // Any change to the command list refreshes the display for the command being
                // shown.
                update(command);
            }
        });
        frontend.addBackendStateListener(new BackendState.Listener() {
        	public void stateChanged(BackendState state) {
        		// Sending needs a running backend in master mode, so a backend state change
        		// re-checks the buttons.
        		setEnabled();
        	}
		});
		// listen for changes in the sub-panels
		ValueListener changeListener = new ValueListener() {
		    public void valueChanged(ValueEvent event) {
                statusBar.clear();
		        // event.isChanging() is passed as keyPressed, which counts the fields as changed
		        // while a sub-panel is mid-edit.
		        setEnabled(event.isChanging(), nameField.getValue());
		    }
		};
		for(CommandPanel p: commandPanels) {
		    p.addValueListener(changeListener);
        }
		if(isTester) {
		    expectedExceptionSelector.addValueListener(changeListener);
		}
		settings.getCommands().addListListener(new ListDataListener() {
		    public void contentsChanged(ListDataEvent event) {
		        int index0 = event.getIndex0();
		        int index1 = event.getIndex1();
		        // Reacts only to a contents-changed event whose index0 is negative and whose
		        // index1 is zero; any other range is ignored, as are adds and removals.
		        if(index0 >= 0 || index1 != 0) {
		            return;
		        }
		        reset();
		    }
		    public void intervalAdded(ListDataEvent event) {
            }
		    public void intervalRemoved(ListDataEvent event) {
            }
		});
    }
    
    /**
     * Does nothing if the selector still holds the same command object; otherwise it switches card
     * and panel by the command's tag and loads the panel and name from the command.
     */
    private void selectCommand() {
        Command newCommand = commandSelector.getValue();
        if(newCommand == command) {
            return;
        }
        command = newCommand;
        if(command != null) {
        	String tag = command.getTag();
        	// If a command's tag had no panel, commandPanel would become null and the next line
        	// would throw.
        	commandPanel = panelMap.get(tag);
        	CardLayout cardLayout = (CardLayout) cardPanel.getLayout();
        	cardLayout.show(cardPanel, tag);
        }
        // When the selection is cleared, the panel that was last shown is kept and given a null
        // command.
        commandPanel.setCommand(command);
        nameField.setValue(command == null ? "" : command.toString());
        update(command);
    }
    
    private void reset() {
        if(command == null) {
        	return;
        }
        // Usually returns early, since the selection has not changed; the lines after it then
        // reload the fields from the saved command, dropping any edits.
        selectCommand();
        commandPanel.setCommand(command);
        nameField.setValue(command.toString());
        update(command);
    }
    
    /**
     * Shows the command's last actual result in the panel and, for the tester, the expected and
     * actual exceptions and a pass/fail message, then re-enables the buttons.
     */
    private void update(Command command) {
        statusBar.clear();
        if(command != null) {
        	Command.Result actualResult = command.getActualResult();
            commandPanel.setActualResults(actualResult);
            if(isTester) {
            	Command.Result expectedResult = command.getExpectedResult();
            	ModbusException expectedException = expectedResult == null ? null
            			: expectedResult.getException();
            	ModbusException actualException = actualResult == null ? null
            			: actualResult.getException();
                expectedExceptionSelector.setValue(expectedException);
                // No result means no mismatch; with no expected exception, any actual exception is
                // a mismatch; otherwise ModbusException.matches decides.
                boolean mismatch = actualResult == null ? false
                		: expectedException == null ? actualException != null 
                				: ! expectedException.matches(actualException);
                // Null means not yet sent; a result without an exception shows as
                // ModbusException.NO_ERROR, so a sent command always has a non-null actual value.
                actualExceptionField.setValue(actualResult == null ? null
                		: actualException == null ? ModbusException.NO_ERROR : actualException,
                				mismatch);
		        statusBar.clear();
		        // A pass or fail message appears only when both an expected and an actual result
		        // exist.
		        if(actualResult != null && expectedResult != null) {
			        if(expectedResult.matches(actualResult)) {
			        	statusBar.showMessage("Test passed");
			        } else {
			        	statusBar.showError("Test failed");
			        }
                }
            }
        } else {
            if(isTester) {
            	expectedExceptionSelector.setValue(null);
                actualExceptionField.setValue(null);
            }
        }
        setEnabled();
    }
	
	public JComponent getPanel() {
	    return outerPanel;
	}

    public String getTag() {
        return "command.edit";
    }
    
    public String getName() {
        return "View/Edit Command";
    }
    
    public JButton getDefaultButton() {
        return saveButton;
    }
    
    public Action getHelpAction() {
        return frontend.getHelpAction("commands#command_edit");
    }
    
    public String getToolTipText() {
        return null;
    }
    
    public void initialize() {
        // Refreshes from the stored command whenever the card is initialized.
        update(command);
    }

    public boolean hasUnappliedChanges() {
        // With no command selected there is nothing to apply, even though valuesChanged itself
        // returns true.
        return command != null && valuesChanged();
    }

    public boolean hasError() {
        return statusBar.hasError();
    }

	// return true if the fields do not match the current command
	private boolean valuesChanged() {
		if(command == null) {
			return true;
		} else {
		    // Builds a command from the fields and compares it with the saved one by equals, so
		    // any field the created command holds can count as a change.
		    Command testCommand = commandPanel.createCommand(nameField.getValue(),
				isTester ? expectedExceptionSelector.getValue() : null);
		    return ! command.equals(testCommand);
		}
	}

	// validate the fields
	private boolean checkFields() {
        Event.checkIsEventDispatchThread();
		statusBar.clear();
	    return commandPanel.checkFields();
	}
	
	/**
	 * Same checks as the name verifier but without messages: the name must be non-empty and not
	 * used by another command.
	 */
	private boolean nameOk(String string) {
        if(string.equals("")) {
        	return false;
        }
		Command existingCommand = commands.getCommand(string);
		if(existingCommand != null && existingCommand != command) {
            return false;
        }
        return true;
	}
		
	// enable buttons according to whether fields match the current command
	private void setEnabled(boolean keyPressed, String name) {
	    // When command is null, valuesChanged returns true and the later
	    // name.equals(command.toString()) is never evaluated, so there is no null dereference.
	    boolean changed = keyPressed || valuesChanged()
	    		|| ! name.equals(command.toString());
		// Apply needs both a pending change and a usable name; Reset needs only a change; Copy
		// needs a saved command with no pending change.
		Gui.setEnabled(saveButton, changed && nameOk(name));
		Gui.setEnabled(resetButton, changed);
        Gui.setEnabled(copyButton, command != null && ! changed);
        Gui.setEnabled(sendButton, command != null
        		&& frontend.isRunning()
        		&& frontend.isMaster());
        if(isTester) {
            // A non-null actual outcome means the command has been sent (update shows NO_ERROR
            // when nothing failed), so Expect actual and error highlighting depend on it.
            boolean isError = actualExceptionField.getValue() != null;
            Gui.setEnabled(expectActualButton, isError);
            commandPanel.highlightErrors(isError);
            boolean noExpectedExcep = expectedExceptionSelector.getValue() == null;
            // The panel's expected fields are enabled only while no expected exception is
            // selected.
            commandPanel.enableExpected(noExpectedExcep);
        }
		// The selector is disabled while the command list is empty, and the panel while no command
		// is selected.
		commandSelector.setEnabled(commands.getSize() != 0);
		commandPanel.setEnabled(commandSelector.getValue() != null);
		fireStatusChanged();
	}
	
	private void setEnabled() {
	    setEnabled(false, nameField.getValue());
	}
	
	private void sendCommand(final Command command) {
		final ModbusClient client = backend.getClient();
		if(client == null) {
            // With no client the command is not sent and an error with code I100 is shown.
            statusBar.showError("I100", "Connection closed");
			return;
		}
		statusBar.clear();
        statusBar.showMessage("Sending command ...");
	    
	    backend.execute(new Backend.Task() {
	    	public void run() throws InterruptedException, IOException, ValueException {
	    		// Runs in the backend's task, off the event dispatch thread; done or
	    		// exceptionOccurred follows afterwards.
	    		command.send(client, settings);
			}
	    	public void done() {
	    		// Inside the task, command is the parameter that was sent, so the results shown
	    		// are those of the unnamed command built by Send.
	    		update(command);
	    		if( ! isTester) {
	        	    long responseTime = client.getResponseTime();
	        	    statusBar.showMessage("OK - response time "
	        	    		+ Backend.responseTimeToString(responseTime));
	    		}
	    	}
	    	public void exceptionOccurred(Exception ex) {
	    		update(command);
	    		statusBar.showException(ex);
	    		if(ex instanceof IOException) {
	    			// An IOException stops the backend, which then fires the backend state
	    			// listener and re-checks the Send button.
	    			backend.stop();
	    		}
	    	}
	    });
	}
	
    private void fireStatusChanged() {
    	// Passes this card as the source of the event.
    	statusListeners.fireValueChanged(this);
    }

    public void addStatusListener(ValueListener l) {
        statusListeners.addListener(l);
    }
    
    public void removeStatusListener(ValueListener l) {
        statusListeners.removeListener(l);
    }
    
    // print the minimum and preferred sizes of the command panels
	public void printSizes() {
	    String widestMinTag = "";
	    String tallestMinTag = "";
	    int maxMinWidth = 0;
	    int maxMinHeight = 0;
	    String widestPrefTag = "";
	    String tallestPrefTag = "";
	    int maxPrefWidth = 0;
	    int maxPrefHeight = 0;
	    System.out.println();
	    System.out.println("Command Test"
	            + " width " + outerPanel.getWidth()
	            + " height " + outerPanel.getHeight() + ":");
	    for(CommandPanel panel: commandPanels) {
	    	JComponent component = panel.getPanel();
		    int minWidth = (int) component.getMinimumSize().getWidth();
		    int minHeight = (int) component.getMinimumSize().getHeight();
		    int prefWidth = (int) component.getPreferredSize().getWidth();
		    int prefHeight = (int) component.getPreferredSize().getHeight();
		    System.out.println(panel.getTag() + " " + minWidth + " " + minHeight
			    					+ ", " + prefWidth + " " + prefHeight);
		    if(minWidth > maxMinWidth) {
		        maxMinWidth = minWidth;
		        widestMinTag = panel.getTag();
		    }
		    if(minHeight > maxMinHeight) {
		        maxMinHeight = minHeight;
		        tallestMinTag = panel.getTag();
		    }
		    if(prefWidth > maxPrefWidth) {
		        maxPrefWidth = prefWidth;
		        widestPrefTag = panel.getTag();
		    }
		    if(prefHeight > maxPrefHeight) {
		        maxPrefHeight = prefHeight;
		        tallestPrefTag = panel.getTag();
		    }
	    }
	    System.out.println("Widest min: " + widestMinTag
	            + " " + maxMinWidth);
	    System.out.println("Tallest min: " + tallestMinTag
	            + " " + maxMinHeight);
	    System.out.println("Widest pref: " + widestPrefTag
	            + " " + maxPrefWidth);
	    System.out.println("Tallest pref: " + tallestPrefTag
	            + " " + maxPrefHeight);
	}
}
