/*
 * Builds the Define Command screen. A combo box picks one of several CommandPanel cards, and the
 * user fills in that card's fields. The finished command is then either saved under a unique name
 * into the settings' command list, or sent to the slave as a background backend task. The card
 * being shown is held in commandPanel, which setPanel changes and which setCommand and the Save,
 * Send and Expect actual buttons act on. After any change, setEnabled recomputes the button
 * states. In tester mode the screen also builds expected and actual outcome controls and compares
 * each send result with the expectation.
 */
package uk.co.norrotec.modbusgui;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.EventQueue;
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
import uk.co.norrotec.gui.WTextField;
import uk.co.norrotec.modbus.ModbusClient;
import uk.co.norrotec.modbus.ModbusException;
import uk.co.norrotec.util.ValueException;
import uk.co.norrotec.util.Variable;

/** Define Command screen */
public class CommandDefine implements TreeCard {
	private final Frontend frontend;
	private final boolean isTester;
	private final Backend backend;
	private final Settings settings;

	/**
	 * Shared general-settings variable; its listener below pushes every change into whichever
	 * panel is current.
	 */
	private final Variable<Integer> slaveId;

	private final StatusBar statusBar;
	private final JPanel outerPanel;
	private final JPanel cardPanel;
	private final WTextField nameField;
	private final JButton sendButton;
	private final JButton saveButton;
	private final JButton resetButton;
	private final JButton expectActualButton;
	private final WComboBox<CommandPanel> commandSelector;
	/**
	 * Null unless isTester; every use of this field and of actualExceptionField is guarded by
	 * isTester.
	 */
	private final ExceptionSelector expectedExceptionSelector;
	private final ExceptionField actualExceptionField;
	/**
	 * Keyed by each panel's getTag(), the same string used as its card name in cardPanel, so
	 * setCommand can map a command's tag to both its panel and its card.
	 */
	private final Map<String, CommandPanel> panelMap;

	/**
	 * Null only until the constructor's final setPanel call, which always passes a non-null
	 * default; Save, Send and the slave-id listener dereference it without a check.
	 */
	private CommandPanel commandPanel;

	private final CommandList commands;

	/**
	 * Listeners registered here are told whenever the status bar changes, with this screen as the
	 * event source.
	 */
	private final ValueEventSource statusListeners;

	/**
	 * Construct command page.
	 *
	 * @param frontend Frontend
	 * @param backend Backend
	 * @param settings Settings
	 */
	public CommandDefine(Frontend frontend, Backend backend, Settings settings) {
		String heading;
		GridBagPanel fieldsPanel;
		GridBagPanel exceptionsPanel;
		ButtonPanel buttonPanel;
		ValueListener editListener;
		Verifier nameVerifier;

		// All Swing components below are created here, so construction must run on the event
		// dispatch thread.
		Event.checkIsEventDispatchThread();

		this.frontend = frontend;
		this.backend = backend;
		this.settings = settings;

		isTester = frontend.getProduct().isTester();

		slaveId = settings.getGeneral().getSlaveId();

		statusListeners = new ValueEventSource();
		commandPanel = null;

		statusBar = new StatusBar("comdef", frontend.getHelpViewer());
		statusBar.addStatusListener(new ValueListener() {
			public void valueChanged(ValueEvent e) {
				fireStatusChanged();
			}
		});

		commands = settings.getCommands();

		/* Select command type */

		List<CommandPanel> panelList = new ArrayList<CommandPanel>();
		// selectList, labelList and tiplist stay index-aligned, one entry per combo box row.
		// Headings and separators get a null value, so choosing them selects no panel; panelList
		// holds only the real panels.
		List<Object> selectList = new ArrayList<Object>();
		List<Object> labelList = new ArrayList<Object>();
		List<String> tiplist = new ArrayList<String>();
		// Ends up as the Read panel in normal mode or the Read Holding Registers panel in tester
		// mode, and is shown first by setPanel at the end of construction.
		CommandPanel defaultPanel = null;

		// Custom
		CommandPanel customPanel = new CommandCustomPanel(frontend, settings,
				statusBar, isTester);
		panelList.add(customPanel);
		labelList.add(customPanel.getName());
		selectList.add(customPanel);
		tiplist.add(customPanel.getTitle());

		labelList.add(new JSeparator());
		selectList.add(null);
		tiplist.add(null);

		// Raw
		CommandPanel rawPanel = new CommandRawPanel(frontend, statusBar,
				isTester);
		panelList.add(rawPanel);
		selectList.add(rawPanel);
		labelList.add(rawPanel.getName());
		tiplist.add(rawPanel.getTitle());

		labelList.add(new JSeparator());
		selectList.add(null);
		tiplist.add(null);

		// High-level commands
		if (!isTester) {
			// Read and Write high-level panels are offered only outside tester mode.
			labelList.add("High-level commands");
			selectList.add(null);
			tiplist.add(null);

			// Read
			CommandPanel readPanel = new CommandReadPanel(frontend, settings,
					statusBar);
			panelList.add(readPanel);
			// The leading space indents each entry under its heading row.
			labelList.add(" " + readPanel.getName());
			selectList.add(readPanel);
			tiplist.add(readPanel.getTitle());
			defaultPanel = readPanel;

			// Write
			CommandPanel writePanel = new CommandWritePanel(frontend, settings,
					statusBar);
			panelList.add(writePanel);
			labelList.add(" " + writePanel.getName());
			selectList.add(writePanel);
			tiplist.add(writePanel.getTitle());

			labelList.add(new JSeparator());
			selectList.add(null);
			tiplist.add(null);
		}

		// Low-level commands
		labelList.add(isTester ? "Standard commands" : "Low-level commands");
		selectList.add(null);
		tiplist.add(null);

		// Read Coils
		CommandPanel p1 = new Command1Panel(frontend, settings, statusBar,
				isTester);
		panelList.add(p1);
		labelList.add(" " + p1.getName());
		selectList.add(p1);
		tiplist.add(p1.getTitle());

		// Read Discrete Inputs
		CommandPanel p2 = new Command2Panel(frontend, settings, statusBar,
				isTester);
		panelList.add(p2);
		labelList.add(" " + p2.getName());
		selectList.add(p2);
		tiplist.add(p2.getTitle());

		// Read Holding Registers
		CommandPanel p3 = new Command3Panel(frontend, settings, statusBar,
				isTester);
		panelList.add(p3);
		labelList.add(" " + p3.getName());
		selectList.add(p3);
		tiplist.add(p3.getTitle());
		if (isTester)
			defaultPanel = p3;

		// Read Input Registers
		CommandPanel p4 = new Command4Panel(frontend, settings, statusBar,
				isTester);
		panelList.add(p4);
		labelList.add(" " + p4.getName());
		selectList.add(p4);
		tiplist.add(p4.getTitle());

		// Write Coil
		p1 = new Command5Panel(frontend, settings, statusBar, isTester);
		panelList.add(p1);
		labelList.add(" " + p1.getName());
		selectList.add(p1);
		tiplist.add(p1.getTitle());

		// Write Holding Register
		p1 = new Command6Panel(frontend, settings, statusBar, isTester);
		panelList.add(p1);
		labelList.add(" " + p1.getName());
		selectList.add(p1);
		tiplist.add(p1.getTitle());

		// Read Exception Status
		p1 = new Command7Panel(frontend, settings, statusBar, isTester);
		panelList.add(p1);
		labelList.add(" " + p1.getName());
		selectList.add(p1);
		tiplist.add(p1.getTitle());

		// Diagnostics
		p1 = new Command8Panel(frontend, settings, statusBar, isTester);
		panelList.add(p1);
		labelList.add(" " + p1.getName());
		selectList.add(p1);
		tiplist.add(p1.getTitle());

		// Get Comm Event Counter
		p1 = new Command11Panel(frontend, settings, statusBar, isTester);
		panelList.add(p1);
		labelList.add(" " + p1.getName());
		selectList.add(p1);
		tiplist.add(p1.getTitle());

		// Write Coils
		p1 = new Command15Panel(frontend, settings, statusBar, isTester);
		panelList.add(p1);
		labelList.add(" " + p1.getName());
		selectList.add(p1);
		tiplist.add(p1.getTitle());

		// Write Holding Registers
		p1 = new Command16Panel(frontend, settings, statusBar, isTester);
		panelList.add(p1);
		labelList.add(" " + p1.getName());
		selectList.add(p1);
		tiplist.add(p1.getTitle());

		// Report Slave ID
		p1 = new Command17Panel(frontend, settings, statusBar, isTester);
		panelList.add(p1);
		labelList.add(" " + p1.getName());
		selectList.add(p1);
		tiplist.add(p1.getTitle());

		// Mask Write Register
		p1 = new Command22Panel(frontend, settings, statusBar, isTester);
		panelList.add(p1);
		labelList.add(" " + p1.getName());
		selectList.add(p1);
		tiplist.add(p1.getTitle());

		// Read/Write Holding Registers
		p1 = new Command23Panel(frontend, settings, statusBar, isTester);
		panelList.add(p1);
		labelList.add(" " + p1.getName());
		selectList.add(p1);
		tiplist.add(p1.getTitle());

		// Read Device Identification
		p1 = new Command43Panel(frontend, settings, statusBar, isTester);
		panelList.add(p1);
		labelList.add(" " + p1.getName());
		selectList.add(p1);
		tiplist.add(p1.getTitle());

		// Tags must be distinct: a duplicate would replace the earlier panel in this map and clash
		// as a card name.
		panelMap = new HashMap<String, CommandPanel>();
		for (CommandPanel d : panelList)
			panelMap.put(d.getTag(), d);

		/* Build screen */

		outerPanel = new JPanel();
		outerPanel.setLayout(new BorderLayout());

		heading = "Define Command";
		JLabel head = Gui.createDialogHeading(heading);
		outerPanel.add(head, BorderLayout.NORTH);

		outerPanel.add(statusBar, BorderLayout.SOUTH);

		JPanel mainPanel = new JPanel();
		outerPanel.add(mainPanel, BorderLayout.CENTER);
		mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.Y_AXIS));

		fieldsPanel = new GridBagPanel();
		mainPanel.add(fieldsPanel);

		commandSelector = new WComboBox<CommandPanel>("Command Type",
				selectList.toArray(new CommandPanel[selectList.size()]),
				labelList.toArray(new Object[labelList.size()]));
		fieldsPanel.addComponent(commandSelector);
		commandSelector.setMaximumRowCount(0);
		commandSelector.setToolTipText("Select Modbus command type");
		// The array form supplies one tip per row, aligned with the labels, with null for heading
		// and separator rows.
		commandSelector.setToolTipText(tiplist
				.toArray(new String[tiplist.size()]));
		commandSelector.setMnemonic('C');
		commandSelector.addValueListener(new ValueListener() {
			public void valueChanged(ValueEvent e) {
				CommandPanel newPanel;

				newPanel = commandSelector.getValue();
				// A null value means a heading or separator row was picked, so the current panel
				// stays as it is.
				if (newPanel != null) {
					setPanel(newPanel);
				}
			}
		});

		nameField = new WTextField(statusBar, "Name");
		fieldsPanel.addComponent(nameField);
		nameField.setToolTipText("Name for saved command");
		nameField.setMnemonic('N');
		nameField.setWidthChars(20);
		nameVerifier = new Verifier() {
			// Each check first updates the Save button from the candidate name. A committed value
			// is accepted and the status cleared. Otherwise a name already in the command list is
			// rejected with an error, while an empty name passes here and only disables Save
			// through nameOk.
			public String verify(String value, boolean commit) {
				setEnabled(false, value);

				if (commit) {
					statusBar.clear();
					return value;
				}

				if (commands.getCommand(value) != null) {
					statusBar.showError("Command '" + value
							+ "' is already defined");
					return null;
				}

				return value;
			}
		};
		nameField.setVerifier(nameVerifier);

		cardPanel = new JPanel();
		cardPanel.setLayout(new CardLayout());
		mainPanel.add(cardPanel);

		// Each panel becomes a card named by its tag, which is what setPanel shows by.
		for (CommandPanel d : panelList)
			cardPanel.add(d.getPanel(), d.getTag());

		if (isTester) {
			GridBagConstraints constraints;

			exceptionsPanel = new GridBagPanel();
			mainPanel.add(exceptionsPanel);

			expectedExceptionSelector = new ExceptionSelector("Expected Outcome");
			// Each outcome row puts its label in column 0 and its component in column 1, which
			// stretches to take the spare width.
			constraints = exceptionsPanel.createConstraints();
			exceptionsPanel.add(expectedExceptionSelector.getLabel(), constraints);
			constraints.gridx = 1;
			constraints.weightx = 1;
			constraints.fill = GridBagConstraints.HORIZONTAL;
			exceptionsPanel.add(expectedExceptionSelector.getComponent(), constraints);

			actualExceptionField = new ExceptionField(statusBar, "Actual Outcome",
					frontend.getHelpViewer());
			actualExceptionField.setWidthChars(20);
			constraints = exceptionsPanel.createConstraints();
			exceptionsPanel.add(actualExceptionField.getLabel(), constraints);
			constraints.gridx = 1;
			constraints.weightx = 1;
			constraints.fill = GridBagConstraints.HORIZONTAL;
			exceptionsPanel.add(actualExceptionField.getComponent(), constraints);
		} else {
			expectedExceptionSelector = null;
			actualExceptionField = null;
		}

		buttonPanel = new ButtonPanel();
		mainPanel.add(buttonPanel);

		String text = "Save";
		saveButton = buttonPanel.addButton(text, null, new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				String name;
				Command command;
				ModbusException ex;

				Event.checkIsEventDispatchThread();

				// Panel fields are checked first, then the name field's verifier. Emptiness and
				// uniqueness are tested again here because the verifier accepts empty names and
				// commits without the duplicate check.
				if (!commandPanel.checkFields())
					return;

				if (!nameField.checkValue())
					return;

				name = nameField.getValue();
				if (name.equals("")) {
					statusBar.showError("Name missing");
					return;
				}
				if (commands.getCommand(name) != null) {
					statusBar.showError("Command '" + name
							+ "' is already defined");
					return;
				}

				ex = null;
				// In tester mode, an expected exception whose error code is 0 is stored as null,
				// so the saved command carries no expected exception.
				if (isTester) {
					ex = expectedExceptionSelector.getValue();
					if (ex != null) {
						if (ex.getErrorCode() == 0)
							ex = null;
					}
				}
				command = commandPanel.createCommand(name, ex);
				commands.addCommand(command);
				// The new command becomes the selected entry in the shared command list.
				commands.getSelectedCommand().setValue(command);
				// Clearing the name makes nameOk fail, so the following setEnabled turns Save off
				// until a new name is typed.
				nameField.setValue("");
				setEnabled();
			}
		});
		saveButton.setMnemonic('V');
		saveButton.setToolTipText("Add command definition to command table");
		saveButton.setEnabled(false);

		text = "Reset";
		resetButton = buttonPanel.addButton(text, null, new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				statusBar.clear();
				// A null command keeps the current panel and lets it reset its own fields.
				setCommand(null);
			}
		});
		resetButton.setMnemonic('R');
		resetButton.setToolTipText("Reset fields to default values");

		text = isTester ? "Test" : "Send";
		sendButton = buttonPanel.addButton(text, null, new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				Command command;

				Event.checkIsEventDispatchThread();

				if (!commandPanel.checkFields())
					return;

				// The sent command has no name; in tester mode the selected expected outcome is
				// passed as is, with no error-code check.
				command = commandPanel.createCommand(null,
						isTester ? expectedExceptionSelector.getValue() : null);
				sendCommand(command);
			}
		});
		sendButton.setMnemonic(isTester ? 'T' : 'S');
		sendButton.setToolTipText("Send command to slave");

		if (isTester) {
			text = "Expect actual";
			expectActualButton = buttonPanel.addButton(text, null, new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					ModbusException v;

					// Copies the actual outcome into the expected selector and re-shows the actual
					// value without error highlighting, then lets the panel copy its actual values
					// into its expected fields.
					statusBar.clear();
					v = actualExceptionField.getValue();
					expectedExceptionSelector.setValue(v);
					actualExceptionField.setValue(v, false);
					commandPanel.expectActual();
				}
			});
			expectActualButton.setMnemonic('E');
			expectActualButton.setToolTipText("Use actual values as expected");
			// Stays disabled until a send has produced an actual outcome.
			Gui.setEnabled(expectActualButton, false);
		} else {
			expectActualButton = null;
		}

		buttonPanel.addButton(getHelpAction());

		/* Set up listeners */

		frontend.addBackendStateListener(new BackendState.Listener() {
			public void stateChanged(BackendState state) {
				setEnabled();
			}
		});

		editListener = new ValueListener() {
			// Any edit in a panel or in the expected outcome clears stale status messages and
			// recomputes the button states.
			public void valueChanged(ValueEvent e) {
				statusBar.clear();
				CommandDefine.this.setEnabled(e.isChanging(), nameField.getValue());
			}
		};
		for (CommandPanel d : panelList) {
			d.addValueListener(editListener);
		}

		if (isTester) {
			expectedExceptionSelector.addValueListener(editListener);
		}

		slaveId.addValueListener(new ValueListener() {
			public void valueChanged(ValueEvent e) {
				// Applies to the current panel only; setPanel applies the current id again
				// whenever the panel changes.
				commandPanel.setSlaveId(slaveId.getValue().intValue());
			}
		});

		setPanel(defaultPanel);
		setEnabled();
	}

	private void setPanel(CommandPanel newPanel) {
		// The equality check ends the recursion when commandSelector.setValue fires its listener,
		// which calls setPanel with the same panel. Re-picking the shown panel therefore does not
		// reinitialize it.
		if (newPanel != commandPanel) {
			// Assigned before the selector is updated so that the listener's nested setPanel call
			// sees the new panel and returns at once.
			commandPanel = newPanel;
			commandSelector.setValue(commandPanel);
			CardLayout cl = (CardLayout) (cardPanel.getLayout());
			cl.show(cardPanel, commandPanel.getTag());
			statusBar.clear();
			commandPanel.initialize();
			// Applied after initialize so the panel reflects the current slave id setting.
			commandPanel.setSlaveId(slaveId.getValue().intValue());
			if (isTester) {
				// Results from the previous panel do not apply to the new one, so both actual
				// displays are cleared.
				commandPanel.setActualResults(null);
				actualExceptionField.setValue(null);
			}
			setEnabled();
		}
	}

	/**
	 * Set fields from command.
	 *
	 * @param c Command
	 */
	public void setCommand(Command c) {
		CommandPanel panel;

		if (c != null) {
			// The command's tag must be one registered in panelMap to select its panel.
			panel = panelMap.get(c.getTag());
			setPanel(panel);
		}
		// With a null command (the Reset path) the current panel is kept and told to reset itself.
		commandPanel.setCommand(c);
		if (isTester) {
			commandPanel.setActualResults(null);
			actualExceptionField.setValue(null);
		}
		setEnabled();
	}

	public JComponent getPanel() {
		return outerPanel;
	}

	public String getTag() {
		return "command.define";
	}

	public String getName() {
		return "Define Command";
	}

	public JButton getDefaultButton() {
		return saveButton;
	}

	public Action getHelpAction() {
		return frontend.getHelpAction("commands#command_define");
	}

	public String getToolTipText() {
		return null;
	}

	public void initialize() {
	}

	public boolean hasUnappliedChanges() {
		return false;
	}

	public boolean hasError() {
		return statusBar.hasError();
	}

	private boolean checkFields() {
		assert EventQueue.isDispatchThread();

		statusBar.clear();
		return commandPanel.checkFields();
	}

	/**
	 * Example: with a saved command named "A", the names "" and "A" give false and "B" gives true.
	 */
	private boolean nameOk(String name) {
		if (name.equals(""))
			return false;
		if (commands.getCommand(name) != null)
			return false;
		return true;
	}

	private void setEnabled(boolean nameFocus, String name) {
		// Save depends only on the name. Send needs the frontend to be running and acting as
		// master.
		Gui.setEnabled(saveButton, nameOk(name));
		Gui.setEnabled(sendButton, frontend.isRunning() && frontend.isMaster());
		if (isTester) {
			// In tester mode the panel highlights errors only once an actual outcome exists.
			// Expected values stay editable only while no expected exception is selected.
			boolean hasActual = actualExceptionField.getValue() != null;
			Gui.setEnabled(expectActualButton, hasActual);
			if (commandPanel != null) {
				commandPanel.highlightErrors(hasActual);
				commandPanel.enableExpected(expectedExceptionSelector.getValue() == null);
			}
		}
	}

	private void setEnabled() {
		setEnabled(false, nameField.getValue());
	}

	private void sendCommand(final Command command) {
		// The client is read once and captured by the task. A null client means there is no
		// connection, and nothing is sent.
		final ModbusClient client = backend.getClient();

		if (client == null) {
			statusBar.showError("I100", "Connection closed");
			return;
		}

		statusBar.clear();
		statusBar.showMessage("Sending command ...");

		backend.execute(new Backend.Task() {
			public void run() throws InterruptedException, IOException,
					ValueException {
				// Performs the send through the backend's task runner; the results are read back
				// from the command in done.
				command.send(client, settings);
			}

			public void done() {
				long t;

				statusBar.clear();

				Command.Result result = command.getActualResult();
				commandPanel.setActualResults(result);
				if (isTester) {
					Gui.setEnabled(expectActualButton, true);
					Command.Result expectedResult = command.getExpectedResult();
					// Example: if nothing is expected but the slave returned an exception,
					// errorNeeded is true. If exception E was expected and the actual exception
					// matches it, errorNeeded is false. A null result never flags an error.
					ModbusException expectedException = expectedResult == null
							? null : expectedResult.getException();
					ModbusException actualException = result == null
							? null : result.getException();
					boolean errorNeeded = result == null
							? false : expectedException == null
								? actualException != null
								: !expectedException.matches(actualException);
					// A null result clears the field. A result without an exception is shown as
					// NO_ERROR, so Expect actual can copy an explicit success.
					actualExceptionField.setValue(result == null
							? null : actualException == null
								? ModbusException.NO_ERROR
								: actualException,
							errorNeeded);
					// Pass or fail is reported only when both an actual and an expected result
					// exist.
					if (result != null && expectedResult != null) {
						if (expectedResult.matches(result))
							statusBar.showMessage("Test passed");
						else
							statusBar.showError("Test failed");
					}
				} else {
					// Outside tester mode the outcome is reported only as the client's response
					// time.
					t = client.getResponseTime();
					statusBar.showMessage("OK - response time "
							+ Backend.responseTimeToString(t));
				}
			}

			public void exceptionOccurred(Exception e) {
				statusBar.showException(e);
				// An I/O failure stops the backend; other exceptions are only shown on the status
				// bar.
				if (e instanceof IOException)
					backend.stop();
			}
		});
	}

	private void fireStatusChanged() {
		statusListeners.fireValueChanged(this);
	}

	public void addStatusListener(ValueListener l) {
		statusListeners.addListener(l);
	}

	public void removeStatusListener(ValueListener l) {
		statusListeners.removeListener(l);
	}
}
