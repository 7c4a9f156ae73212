/*
 * Provides the Swing card for viewing, editing, applying and sending saved Modbus commands. A
 * selector picks a command from the settings' command list. selectCommand then shows the card
 * whose tag matches that command and loads its name, description and values, and update shows the
 * last actual result. In tester mode, update also compares that result with the expected one.
 * Every edit event funnels into setEnabled, which recomputes button and field states from the
 * selection, any unapplied edits and the backend state, then notifies status listeners. Apply
 * replaces the stored command with one built by the current panel, while Send/Test builds an
 * unnamed copy and runs it as a backend task.
 */
package uk.co.norrotec.modbusgui;

import java.awt.BorderLayout;
import java.awt.CardLayout;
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
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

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
import uk.co.norrotec.gui.WTextArea;
import uk.co.norrotec.gui.WTextField;
import uk.co.norrotec.modbus.ModbusClient;
import uk.co.norrotec.modbus.ModbusException;
import uk.co.norrotec.util.Exceptions;
import uk.co.norrotec.util.Metric;
import uk.co.norrotec.util.Reporter;
import uk.co.norrotec.util.ValueException;

/**
 * Tree card that edits one saved command at a time; all work is expected on the event dispatch
 * thread.
 */
public class CommandEdit implements TreeCard
{
   private final Frontend frontend;
   /**
    * Taken once from the product at construction; it decides whether the expected/actual outcome
    * widgets and the Expect actual button exist at all.
    */
   private final boolean isTester;
   private final Backend backend;
   private final Settings settings;
   /**
    * Receives error reports for exceptions raised while sending, in addition to the status bar
    * message.
    */
   private final Reporter reporterNSB;
   private final CommandDefine commandDefine;
   private final StatusBar statusBar;
   /**
    * Shared by the name field and every command panel, and placed below the buttons.
    */
   private final MirrorField mirror;
   private final JPanel outerPanel;
   /**
    * Uses a CardLayout keyed by each panel's tag, so exactly one command panel is visible at a
    * time.
    */
   private final JPanel cardPanel;
   private final WTextField nameField;
   private final WTextArea descriptionField;
   private final JButton sendButton;
   private final JButton saveButton;
   private final JButton resetButton;
   private final JButton copyButton;
   /**
    * Null unless in tester mode; the same holds for the expected and actual outcome widgets.
    */
   private final JButton expectActualButton;
   private final List<CommandPanel> commandPanels;
   private final ExceptionSelector expectedExceptionSelector;
   private final ExceptionField actualExceptionField;
   private final CommandList commands;
   private final CommandList.Selector commandSelector;
   /**
    * Maps a command's tag to the panel that edits it; a later panel with the same tag would
    * replace an earlier one.
    */
   private final Map<String, CommandPanel> panelMap;
   /**
    * The panel currently shown; it stays as the last one chosen when the selection becomes null.
    */
   private CommandPanel commandPanel;
   /**
    * The saved command being edited, compared by identity with the selector value and with list
    * lookups; null when nothing is selected.
    */
   private Command command;
   private final ValueEventSource statusListeners;

   public CommandEdit (
      Frontend frontend,
      Backend backend,
      Settings settings,
      Reporter reporterNSB,
      CommandDefine commandDefine)
   {
      // Fails fast when constructed off the event dispatch thread, since every widget below is
      // created here.
      Event.checkIsEventDispatchThread ();

      // Initialisations
      GridBagConstraints c;

      this.frontend = frontend;
      this.backend = backend;
      this.settings = settings;
      this.reporterNSB = reporterNSB;
      this.commandDefine = commandDefine;
      this.isTester = frontend.getProduct ().isTester ();

      statusListeners = new ValueEventSource ();

      statusBar = new StatusBar ("comedit", frontend.getHelpViewer ());
      // Status bar changes are forwarded to this card's own status listeners, so the surrounding
      // frame can react to errors shown here.
      statusBar.addStatusListener (new ValueListener ()
      {
         public void valueChanged (ValueEvent e)
         {
            fireStatusChanged ();
         }
      });

      mirror = new MirrorField ();

      commands = settings.getCommands ();

      commandPanels = new ArrayList<> ();
      // Each panel gets the same status bar and mirror, and the final true argument is passed to
      // every one of them alike.
      commandPanels.add (
 new CommandCustomPanel (frontend, settings, statusBar, mirror, isTester, true));
      commandPanels.add (
 new CommandRawPanel (frontend, statusBar, mirror, isTester, true));
      commandPanels.add (
 new Command1Panel (frontend, settings, statusBar, mirror, isTester, true));
      commandPanels.add (
 new Command2Panel (frontend, settings, statusBar, mirror, isTester, true));
      commandPanels.add (
 new Command3Panel (frontend, settings, statusBar, mirror, isTester, true));
      commandPanels.add (
 new Command4Panel (frontend, settings, statusBar, mirror, isTester, true));
      commandPanels.add (
 new Command5Panel (frontend, settings, statusBar, mirror, isTester, true));
      commandPanels.add (
 new Command6Panel (frontend, settings, statusBar, mirror, isTester, true));
      commandPanels.add (
 new Command7Panel (frontend, settings, statusBar, mirror, isTester, true));
      commandPanels.add (
 new Command8Panel (frontend, settings, statusBar, mirror, isTester, true));
      commandPanels.add (
 new Command11Panel (frontend, settings, statusBar, mirror, isTester, true));
      commandPanels.add (
 new Command12Panel (frontend, settings, statusBar, mirror, isTester, true));
      commandPanels.add (
 new Command15Panel (frontend, settings, statusBar, mirror, isTester, true));
      commandPanels.add (
 new Command16Panel (frontend, settings, statusBar, mirror, isTester, true));
      commandPanels.add (
 new Command17Panel (frontend, settings, statusBar, mirror, isTester, true));
      commandPanels.add (
 new Command20Panel (frontend, settings, statusBar, mirror, isTester, true));
      commandPanels.add (
 new Command21Panel (frontend, settings, statusBar, mirror, isTester, true));
      commandPanels.add (
 new Command22Panel (frontend, settings, statusBar, mirror, isTester, true));
      commandPanels.add (
 new Command23Panel (frontend, settings, statusBar, mirror, isTester, true));
      commandPanels.add (
 new Command24Panel (frontend, settings, statusBar, mirror, isTester, true));
      commandPanels.add (
 new Command43Panel (frontend, settings, statusBar, mirror, isTester, true));

      // Starts on the first panel, disabled, so the card area shows something before any command
      // is selected.
      commandPanel = commandPanels.get (0);
      commandPanel.setEnabled (false, false);

      panelMap = new HashMap<> ();
      for (CommandPanel panel : commandPanels)
         panelMap.put (panel.getTag (), panel);

      command = null;

      // Build the panel
      outerPanel = new JPanel ();
      outerPanel.setLayout (new BorderLayout ());
      {
         // Note that the CENTER will be stretched if necessary
         JLabel label = Gui.createDialogHeading ("View/Edit Command");
         outerPanel.add (label, BorderLayout.NORTH);

         JPanel panel = new JPanel ();
         outerPanel.add (panel, BorderLayout.CENTER);
         panel.setLayout (new BoxLayout (panel, BoxLayout.Y_AXIS));
         {
            GridBagPanel fieldPanel = new GridBagPanel ();
            panel.add (fieldPanel);

            commandSelector = commands.createSelector ();
            fieldPanel.addComponent (commandSelector);
            commandSelector.setToolTipText (
               "Select Modbus command to be viewed/edited");
            // Stays disabled until setEnabled finds a selected command.
            commandSelector.setEnabled (false);
            commandSelector.addValueListener (new ValueListener ()
            {
               public void valueChanged (ValueEvent event)
               {
                  selectCommand ();
               }
            });

            nameField = new WTextField (statusBar, "Name");
            fieldPanel.addComponent (nameField);
            nameField.setToolTipText ("Name for saved command");
            nameField.setMnemonic (KeyEvent.VK_N);
            nameField.setWidthChars (20);
            nameField.setMirror (mirror);
            // Runs on every keystroke and on commit, and first refreshes the buttons with the
            // candidate name so Apply reflects whether that name would be accepted.
            nameField.setVerifier (new Verifier ()
            {
               @Override
               public String verify (String value, boolean stillEditing)
               {
                  setEnabled (false, value);
                  // While editing the value is accepted unchanged and the status bar cleared. The
                  // empty and duplicate-name checks apply only on commit.
                  if (stillEditing)
                  {
                     statusBar.clear ();
                     return value;
                  }

                  if (value.equals (""))
                  {
                     statusBar.showError ("Name missing");
                     return null;
                  }
                  else
                  {
                     Command existing = commands.getCommand (value);
                     // Matching the command being edited itself is allowed, so keeping a command's
                     // own name is not treated as a duplicate.
                     if ((existing != null) && (existing != command))
                     {
                        statusBar.showError (
                           "Command '" + value + "' is already defined");
                        return null;
                     }
                     return value;
                  }
               }
            });

            descriptionField = new WTextArea (statusBar, "Description");
            descriptionField.setToolTipText ("Description");
            descriptionField.setMnemonic (KeyEvent.VK_T);
            descriptionField.setRows (3);
            descriptionField.setWidthChars (40);
            fieldPanel.addComponent (descriptionField);

            cardPanel = new JPanel ();
            cardPanel.setLayout (new CardLayout ());
            panel.add (cardPanel);

            // Each panel is added under its tag so selectCommand can later show it with
            // CardLayout.show using the command's tag.
            for (CommandPanel cardItem : commandPanels)
               cardPanel.add (cardItem.getPanel (), cardItem.getTag ());

            // The outcome row is built only for testers; the other branch nulls the fields so the
            // final fields are always assigned.
            if (isTester)
            {
               GridBagPanel exceptionPanel = new GridBagPanel ();
               panel.add (exceptionPanel);

               expectedExceptionSelector =
                  new ExceptionSelector ("Expected Outcome");
               c = exceptionPanel.createConstraints ();
               exceptionPanel.add (expectedExceptionSelector.getLabel (), c);
               c.gridx = 1;
               c.weightx = 1;
               c.fill = GridBagConstraints.HORIZONTAL;
               exceptionPanel.add (expectedExceptionSelector.getComponent (), c);

               actualExceptionField =
                  new ExceptionField (
                     statusBar,
                     "Actual Outcome",
                     frontend.getHelpViewer ());
               actualExceptionField.setWidthChars (20);
               c = exceptionPanel.createConstraints ();
               exceptionPanel.add (actualExceptionField.getLabel (), c);
               c.gridx = 1;
               c.weightx = 1;
               c.fill = GridBagConstraints.HORIZONTAL;
               exceptionPanel.add (actualExceptionField.getComponent (), c);
            }
            else
            {
               expectedExceptionSelector = null;
               actualExceptionField = null;
            }

            ButtonPanel buttonPanel = new ButtonPanel ();
            panel.add (buttonPanel);

            panel.add (mirror.getComponent ());
            panel.add (statusBar);

            // ---- Buttons ----

            saveButton =
               buttonPanel.addButton ("Apply", null, new ActionListener ()
            {
               @SuppressWarnings ("synthetic-access")
               public void actionPerformed (ActionEvent e)
               {
                  Event.checkIsEventDispatchThread ();

                  // Nothing is selected, so there is nothing to replace.
                  if (command == null)
                     return;

                  if (!commandPanel.checkFields ())
                     return;

                  if (!nameField.checkValue ())
                     return;

                  if (!descriptionField.checkValue ())
                     return;

                  String name = nameField.getValue ();
                  // The empty-name and duplicate-name rules are checked here again because
                  // checkValue alone may not have rejected them.
                  if (name.equals (""))
                  {
                     statusBar.showError ("Name missing");
                     return;
                  }
                  else
                  {
                     Command existing = commands.getCommand (name);
                     if ((existing != null) && (existing != command))
                     {
                        statusBar.showError (
                           "Command '" + name + "' is already defined");
                        return;
                     }
                  }

                  ModbusException exception = null;

                  if (isTester)
                  {
                     exception = expectedExceptionSelector.getValue ();
                     // An expected exception whose error code is 0 is stored as no exception, so a
                     // command saved this way expects success.
                     if ((exception != null) &&
                         (exception.getErrorCode () == 0))
                        exception = null;
                  }

                  Command replacement =
                     commandPanel.createCommand (
                        name,
                        descriptionField.getValue (),
                        exception);

                  // The new command takes the old one's place in the list, and the field then
                  // points at the replacement so later change checks and resets compare against
                  // it.
                  commands.replaceCommand (command, replacement);
                  command = replacement;

                  statusBar.clear ();

                  // Recomputing state after the save disables Apply and Reset, because the fields
                  // now match the saved command.
                  setEnabled ();
               }
            });
            saveButton.setMnemonic (KeyEvent.VK_V);
            saveButton.setToolTipText ("Save changes to command definition");

            copyButton = buttonPanel.addButton ("Copy", null, new ActionListener ()
            {
               public void actionPerformed (ActionEvent e)
               {
                  if (command == null)
                     return;

                  // Hands the saved command, not the edited fields, to the define card; Copy is
                  // only enabled when there are no unapplied edits.
                  commandDefine.setCommand (command);
                  frontend.selectPanel ("command.define");
               }
            });
            copyButton.setMnemonic (KeyEvent.VK_P);
            copyButton.setToolTipText (
               "Create new command definition by copying this one");

            resetButton = buttonPanel.addButton ("Reset", null, new ActionListener ()
            {
               public void actionPerformed (ActionEvent e)
               {
                  reset ();
               }
            });
            resetButton.setMnemonic (KeyEvent.VK_R);
            resetButton.setToolTipText ("Reset fields to last saved values");

            // The same button is labelled Test for testers and Send otherwise, with a matching
            // mnemonic.
            sendButton = buttonPanel.addButton (
               isTester ? "Test" : "Send",
               null,
               new ActionListener ()
               {
                  @SuppressWarnings ("synthetic-access")
                  public void actionPerformed (ActionEvent e)
                  {
                     Event.checkIsEventDispatchThread ();

                     if (!commandPanel.checkFields ())
                        return;

                     // Unlike Apply, the expected exception is passed on as selected, without the
                     // error code 0 check.
                     ModbusException exception = null;
                     if (isTester)
                        exception = expectedExceptionSelector.getValue ();

                     // Build command
                     Command command =
                        commandPanel.createCommand (null, "", exception);
                     sendCommand (command);
                  }
               });
            sendButton.setMnemonic (isTester ? KeyEvent.VK_T : KeyEvent.VK_S);
            sendButton.setToolTipText ("Send command to slave");

            if (isTester)
            {
               expectActualButton = buttonPanel.addButton (
                  "Expect actual",
                  null,
                  new ActionListener ()
               {
                  public void actionPerformed (ActionEvent e)
                  {
                     statusBar.clear ();

                     // Copies the actual outcome into the expected selector and clears the
                     // mismatch flag on the actual field, since the two now agree; the panel is
                     // then told to adopt its actual values as expected ones.
                     ModbusException actual = actualExceptionField.getValue ();
                     expectedExceptionSelector.setValue (actual);
                     actualExceptionField.setValue (actual, false);
                     commandPanel.expectActual ();

                     setEnabled ();
                  }
               });

               expectActualButton.setMnemonic (KeyEvent.VK_E);
               expectActualButton.setToolTipText (
                  "Use actual values as expected");

               // Starts disabled; setEnabled enables it only once an actual outcome is shown.
               Gui.setEnabled (expectActualButton, false);
            }
            else
            {
               expectActualButton = null;
            }

            buttonPanel.addButton (getHelpAction ());
         }
      }

      // ---- Listeners ----

      commands.addValueListener (new ValueListener ()
      {
         @SuppressWarnings ("synthetic-access")
         public void valueChanged (ValueEvent e)
         {
            update (command);
         }
      });

      // The Send/Test button depends on the running and master state, so each backend state change
      // recomputes it.
      frontend.addBackendStateListener (new BackendState.Listener ()
      {
         @SuppressWarnings ("synthetic-access")

         public void stateChanged (BackendState backendState)
         {
            setEnabled ();
         }
      });

      // Shared by the description field, every command panel and the expected selector.
      // e.isChanging() counts an edit still in progress as unapplied, so Apply and Reset light up
      // while typing.
      ValueListener changeListener = new ValueListener ()
      {
         @SuppressWarnings ("synthetic-access")
         public void valueChanged (ValueEvent e)
         {
            statusBar.clear ();
            setEnabled (e.isChanging (), nameField.getValue ());
         }
      };
      descriptionField.addValueListener (changeListener);
      for (CommandPanel panel : commandPanels)
         panel.addValueListener (changeListener);
      if (isTester)
         expectedExceptionSelector.addValueListener (changeListener);

      // Only a contentsChanged event whose first index is negative and whose second is zero
      // reloads the edited command, for example index0 -1 with index1 0; additions and removals
      // are ignored.
      settings.getCommands ().addListListener (new ListDataListener ()
      {
         public void contentsChanged (ListDataEvent e)
         {
            int index0 = e.getIndex0 ();
            int index1 = e.getIndex1 ();

            if ((index0 < 0) && (index1 == 0))
               reset ();
         }

         public void intervalRemoved (ListDataEvent e)
         {
         }

         public void intervalAdded (ListDataEvent e)
         {
         }
      });
   }

   /* *********************************************************************** */

   private void selectCommand ()
   {
      // Acts only when the selector's value differs by identity from the current command, so
      // reselecting the same command keeps any edits.
      Command newCommand = commandSelector.getValue ();

      if (newCommand != command)
      {
         command = newCommand;

         if (newCommand != null)
         {
            // Switches both the active panel and the visible card to the one registered under the
            // command's tag.
            String tag = newCommand.getTag ();
            commandPanel = panelMap.get (tag);
            CardLayout layout = (CardLayout) (cardPanel.getLayout ());
            layout.show (cardPanel, tag);
         }

         // With a null selection the previously shown panel is kept and handed null, and the name
         // and description below are blanked.
         commandPanel.setCommand (newCommand);

         nameField.setValue (newCommand == null ? "" : newCommand.toString ());
         descriptionField.setValue (
            newCommand == null ? "" : newCommand.getDescription ());

         update (newCommand);
      }
   }

   /* *********************************************************************** */

   private void update (Command command)
   {
      statusBar.clear ();

      if (command != null)
      {
         // A null actual result means the command has not been sent yet; the panel still receives
         // it.
         Command.Result actualResult = command.getActualResult ();

         commandPanel.setActualResult (actualResult);

         if (isTester)
         {
            Command.Result expectedResult = command.getExpectedResult ();

            ModbusException expectedException =
               (expectedResult == null ? null : expectedResult.getException ());
            ModbusException actualException =
               (actualResult == null ? null : actualResult.getException ());
            expectedExceptionSelector.setValue (expectedException);
            // A mismatch exists only once there is an actual result. Expecting none but getting
            // one is a mismatch, and otherwise the expected exception's matches decides. For
            // example, expected null and actual null gives no mismatch.
            boolean exceptionMismatch = false;
            if (actualResult != null)
            {
               if (expectedException == null)
               {
                  if (actualException != null)
                     exceptionMismatch = true;
               }
               else if (!expectedException.matches (actualException))
                  exceptionMismatch = true;
            }
            // Shows blank before any send, NO_ERROR for a result with no exception, and otherwise
            // the actual exception, flagged when it does not match the expected one.
            actualExceptionField.setValue (
               (actualResult == null ? null
                  : (actualException == null ? ModbusException.NO_ERROR
                     : actualException)),
               exceptionMismatch);

            // Cleared again so that the pass/fail verdict, when one is given, is the last message
            // shown.
            statusBar.clear ();
            // A verdict needs both an expected and an actual result; with either missing, no pass
            // or fail is reported.
            if ((actualResult != null) && (expectedResult != null))
            {
               if (expectedResult.matches (actualResult))
                  statusBar.showMessage ("Test passed");
               else
                  statusBar.showError ("Test failed");
            }
         }
      }
      else if (isTester)
      {
         expectedExceptionSelector.setValue (null);
         actualExceptionField.setValue (null);
      }

      // Every path ends by refreshing enabled states, which also notifies status listeners.
      setEnabled ();
   }

   /* *********************************************************************** */

   public JComponent getPanel ()
   {
      return outerPanel;
   }

   /* *********************************************************************** */

   public String getTag ()
   {
      return "command.edit";
   }

   /* *********************************************************************** */

   public String getName ()
   {
      return "View/Edit Command";
   }

   /* *********************************************************************** */

   public JButton getDefaultButton ()
   {
      // Apply is the card's default button.
      return saveButton;
   }

   /* *********************************************************************** */

   public Action getHelpAction ()
   {
      return frontend.getHelpAction ("command_edit");
   }

   /* *********************************************************************** */

   public String getToolTipText ()
   {
      return null;
   }

   /* *********************************************************************** */

   public void selected ()
   {
      // Re-reads the selector when the card is shown, so a selection made while the card was
      // hidden is picked up.
      selectCommand ();
   }

   /* *********************************************************************** */

   public void reset ()
   {
      // Without a selected command there are no saved values to return to.
      if (command == null)
         return;

      // Picks up any pending selector change before the fields are reloaded from the saved
      // command, which overwrites edits that selectCommand would otherwise keep.
      selectCommand ();
      commandPanel.setCommand (command);
      nameField.setValue (command.toString ());
      descriptionField.setValue (command.getDescription ());

      update (command);
   }

   /* *********************************************************************** */

   public boolean hasUnappliedChanges ()
   {
      // Any change to the name, the description, the expected exception or the panel values
      // counts. In tester mode a command without an expected result is compared against no
      // expected exception.
      if (command == null)
         return false;

      // Every check runs, with none skipped, and any one that reports a difference makes the
      // result true.
      boolean hasChanged = false;

      if (nameField.hasValueChanged (command.toString ()))
         hasChanged = true;
      if (descriptionField.hasValueChanged (command.getDescription ()))
         hasChanged = true;
      if (isTester)
      {
         Command.Result expectedResult = command.getExpectedResult ();
         // The tester comparison uses the saved expected result's exception, or null when the
         // command has none.
         if (expectedExceptionSelector.hasValueChanged (
            expectedResult == null ? null : expectedResult.getException ()))
            hasChanged = true;
      }
      if (commandPanel.haveValuesChanged (command))
         hasChanged = true;

      return hasChanged;
   }

   /* *********************************************************************** */

   public boolean hasError ()
   {
      return statusBar.hasError ();
   }

   /* *********************************************************************** */

   private boolean checkFields ()
   {
      // Clears old messages before the panel check, so only errors from this check remain.
      Event.checkIsEventDispatchThread ();

      statusBar.clear ();

      return commandPanel.checkFields ();
   }

   /* *********************************************************************** */

   private boolean nameOk (String name)
   {
      if (name.equals (""))
         return false;

      Command existing = commands.getCommand (name);
      if ((existing != null) && (existing != command))
         return false;

      return true;
   }

   /* *********************************************************************** */

   private void setEnabled (boolean changing, String name)
   {
      boolean exists = (command != null);
      // For example, a selected command with the description mid-edit and a unique name gives
      // unapplied true, so Apply and Reset are enabled and Copy is disabled.
      boolean unapplied = exists && (changing || hasUnappliedChanges ());

      commandSelector.setEnabled (exists);
      nameField.setEnabled (exists);
      descriptionField.setEnabled (exists);

      Gui.setEnabled (saveButton, unapplied && nameOk (name));
      Gui.setEnabled (resetButton, unapplied);

      // Copy is offered only when the stored command matches what is shown, since it copies the
      // stored one.
      Gui.setEnabled (copyButton, exists && !unapplied);

      // Sending needs a selected command plus a running backend in master mode.
      Gui.setEnabled (
         sendButton,
         exists && frontend.isRunning () && frontend.isMaster ());

      if (isTester)
      {
         // A non-null actual outcome means a result exists. This enables Expect actual and turns
         // on error highlighting in the panel.
         boolean gotActual = (actualExceptionField.getValue () != null);
         Gui.setEnabled (expectActualButton, gotActual);
         commandPanel.highlightErrors (gotActual);

         // The panel is told whether success is expected, that is, whether no expected exception
         // is selected.
         boolean expectSuccess = (expectedExceptionSelector.getValue () == null);
         commandPanel.setEnabled (exists, expectSuccess);
         expectedExceptionSelector.setEnabled (exists);
         actualExceptionField.setEnabled (exists);
      }
      else
      {
         commandPanel.setEnabled (exists, false);
      }

      // Always notifies listeners, even when nothing changed.
      fireStatusChanged ();
   }

   private void setEnabled ()
   {
      // Uses the name field's current value, with no edit counted as in progress.
      setEnabled (false, nameField.getValue ());
   }

   /* *********************************************************************** */

   private void sendCommand (final Command command)
   {
      // Capture client for use by the task
      final ModbusClient client = backend.getClient ();
      if (client == null)
      {
         statusBar.showError ("I100", "Connection closed");
         return;
      }

      statusBar.clear ();
      statusBar.showMessage ("Sending command ...");
      // run performs the send. done or exceptionOccurred then redisplays the sent command, so its
      // fresh actual result appears in the panel.
      backend.execute (new Backend.Task ()
      {
         public void run ()
            throws InterruptedException, IOException, ValueException
         {
            command.send (client, settings);
         }

         public void done ()
         {
            update (command);

            Command.Result actualResult = command.getActualResult ();
            ModbusException exception =
               (actualResult == null) ? null : actualResult.getException ();
            // A Modbus exception response is still a completed send; it is reported with its help
            // id and message rather than raised.
            if (exception != null)
               reporterNSB.error (
                  Exceptions.getHelpId (exception), "%s",
                  Exceptions.getMessage (exception));

            // In non-tester mode the response time is shown whenever an actual result without an
            // exception exists, replacing any message set by update.
            if (!isTester && (actualResult != null) && (exception == null))
               statusBar.showMessage (
                  "OK - response time " +
                  Metric.formatNanoTime (actualResult.getResponseTime ()));
         }

         public void exceptionOccurred (Exception ex)
         {
            update (command);
            statusBar.showException (ex);
            reporterNSB.error (Exceptions.getHelpId (ex), "%s", Exceptions.getMessage (ex));

            // An I/O failure stops the backend, and the backend state listener then disables Send.
            if (ex instanceof IOException)
               backend.stop ();
         }
      });
   }

   /* *********************************************************************** */

   private void fireStatusChanged ()
   {
      // This card itself is the event source.
      statusListeners.fireValueChanged (this);
   }

   /* *********************************************************************** */

   public void addStatusListener (ValueListener listener)
   {
      statusListeners.addListener (listener);
   }

   /* *********************************************************************** */

   public void removeStatusListener (ValueListener listener)
   {
      statusListeners.removeListener (listener);
   }

   /* *********************************************************************** */

   public void printSizes ()
   {
      String widestMinTag = "";
      String tallestMinTag = "";
      int widestMin = 0;
      int tallestMin = 0;
      String widestPrefTag = "";
      String tallestPrefTag = "";
      int widestPref = 0;
      int tallestPref = 0;

      System.out.println ();
      System.out.println ("Command Test width " +
                          outerPanel.getWidth () + " height " +
                          outerPanel.getHeight () + ":");

      for (CommandPanel panel : commandPanels)
      {
         JComponent comp = panel.getPanel ();
         int minWidth = (int) comp.getMinimumSize ().getWidth ();
         int minHeight = (int) comp.getMinimumSize ().getHeight ();
         int prefWidth = (int) comp.getPreferredSize ().getWidth ();
         int prefHeight = (int) comp.getPreferredSize ().getHeight ();
         System.out.println (
            panel.getTag () + " " + minWidth + " " + minHeight + ", " +
            prefWidth + " " + prefHeight);
         if (minWidth > widestMin)
         {
            widestMin = minWidth;
            widestMinTag = panel.getTag ();
         }
         if (minHeight > tallestMin)
         {
            tallestMin = minHeight;
            tallestMinTag = panel.getTag ();
         }
         if (prefWidth > widestPref)
         {
            widestPref = prefWidth;
            widestPrefTag = panel.getTag ();
         }
         if (prefHeight > tallestPref)
         {
            tallestPref = prefHeight;
            tallestPrefTag = panel.getTag ();
         }
      }

      System.out.println ("Widest min: " + widestMinTag + " " + widestMin);
      System.out.println (
         "Tallest min: " + tallestMinTag + " " + tallestMin);
      System.out.println ("Widest pref: " + widestPrefTag + " " + widestPref);
      System.out.println (
         "Tallest pref: " + tallestPrefTag + " " + tallestPref);
   }
}
