/*
 * Provides a Swing editor for a write-multiple-coils command: integer fields for slave ID, address
 * and count, beside a value table backed by CommandDiscreteTableModel. Address and count changes
 * rebase or resize the model once an edit settles, and every field change is relayed to the
 * panel's own listeners. setCommand loads a command into the fields and model, createCommand
 * builds a new Command15 from them, and haveValuesChanged compares them with an existing command.
 */
package uk.co.norrotec.modbusgui;

import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.KeyEvent;

import javax.swing.Action;
import javax.swing.JPanel;

import uk.co.norrotec.event.Event;
import uk.co.norrotec.event.ValueEvent;
import uk.co.norrotec.event.ValueEventSource;
import uk.co.norrotec.event.ValueListener;
import uk.co.norrotec.gui.GridBagPanel;
import uk.co.norrotec.gui.MirrorField;
import uk.co.norrotec.gui.StatusBar;
import uk.co.norrotec.gui.WComponent;
import uk.co.norrotec.gui.WIntegerField;
import uk.co.norrotec.modbus.ModbusException;

public class Command15Panel
  implements CommandPanel
{
  private final Frontend frontend;
  private final Settings settings;
  private final ValueEventSource listeners;
  private final boolean isTester;
  private final boolean isEditor;
  private final StatusBar statusBar;
  private final GridBagPanel panel;
  private final CommandDiscreteTableModel model;
  private final CommandValuePanel valuePanel;
  private final WComponent<Integer> addressField;
  private final WComponent<Integer> countField;
  private final WComponent<Integer> slaveIdField;
  /**
   * The last result passed to setActualResult; createCommand copies it into each command it
   * builds.
   */
  private CommandResult actualResult;

  public Command15Panel (
    Frontend frontend,
    Settings settings,
    StatusBar statusBar,
    MirrorField mirrorField,
    boolean isTester,
    boolean isEditor)
  {
    // Construction must happen on the Swing event dispatch thread, which this call checks.
    Event.checkIsEventDispatchThread ();
    this.frontend = frontend;
    this.settings = settings;
    this.statusBar = statusBar;
    this.isTester = isTester;
    this.isEditor = isEditor;
    actualResult = null;
    listeners = new ValueEventSource ();
    panel = new GridBagPanel ();
    // The title spans three columns: the field panel takes columns 0 to 1 and the value panel sits
    // at column 2.
    panel.addTitle (Command15.typeName, 3);
    GridBagPanel commandPanel = new GridBagPanel ();
    GridBagConstraints gc = panel.createConstraints ();
    gc.insets = new Insets (2, 0, 2, 5);
    gc.gridwidth = 2;
    panel.add (commandPanel, gc);
    {
      // A new panel starts with the default slave ID from the general settings.
      int slaveId = settings.getGeneral ().getSlaveId ().getValue ();
      slaveIdField =
        new WIntegerField (statusBar, "Slave ID", 0, 255, slaveId);
      slaveIdField.setToolTipText ("Slave identifier");
      slaveIdField.setWidthChars (4);
      slaveIdField.setMnemonic (KeyEvent.VK_I);
      slaveIdField.setMirror (mirrorField);
      commandPanel.addComponent (slaveIdField);
    }
    {
      addressField = new WIntegerField (statusBar, "Address", 0, 65535, 0);
      addressField.setToolTipText ("Address of first coil");
      addressField.setWidthChars (8);
      addressField.setMnemonic (KeyEvent.VK_A);
      addressField.setMirror (mirrorField);
      commandPanel.addComponent (addressField);
    }
    {
      // Count defaults to 1 and is bounded by 65535, the same limit the XML loader enforces on
      // data length.
      countField = new WIntegerField (statusBar, "Count", 0, 65535, 1);
      countField.setToolTipText ("Number of coils");
      countField.setWidthChars (8);
      countField.setMnemonic (KeyEvent.VK_O);
      countField.setMirror (mirrorField);
      commandPanel.addComponent (countField);
    }
    // The model starts at base 0 with size 1, taken from the initial address and count values.
    model =
      new CommandDiscreteTableModel (addressField.getValue ().intValue (),
        countField.getValue ().intValue (), false, isEditor, true);
    valuePanel =
      new CommandValuePanel ("Values", model, statusBar, null, 10, isEditor);
    valuePanel.setMnemonic (KeyEvent.VK_V);
    gc.gridx = 2;
    gc.gridwidth = 1;
    gc.insets = new Insets (2, 5, 2, 5);
    panel.add (valuePanel, gc);
    {
      // Slave ID and value table changes need no local handling, so they are only relayed.
      ValueListener childListener = new ValueListener ()
      {
        @Override
        public void valueChanged (ValueEvent event)
        {
          Event.checkIsEventDispatchThread ();
          listeners.fireValueChanged (event);
        }
      };
      slaveIdField.addValueListener (childListener);
      valuePanel.addValueListener (childListener);
      addressField.addValueListener (new ValueListener ()
      {
        @Override
        public void valueChanged (ValueEvent event)
        {
          // Only a settled value moves the model base, so partly typed addresses do not rebase it
          // on every keystroke; the event is relayed either way.
          if (!event.isChanging ())
            model.setBase (addressField.getValue ().intValue ());
          listeners.fireValueChanged (event);
        }
      });
      countField.addValueListener (new ValueListener ()
      {
        @Override
        public void valueChanged (ValueEvent event)
        {
          // Resizing also waits for a settled count, so typing 100 does not first resize to 1 and
          // then to 10.
          if (!event.isChanging ())
            model.setSize (countField.getValue ().intValue ());
          listeners.fireValueChanged (event);
        }
      });
    }
  }

  @Override
  public JPanel getPanel ()
  {
    return panel;
  }

  @Override
  public String getTitle ()
  {
    return Command15.typeName;
  }

  @Override
  public String getTag ()
  {
    return Command15.tag;
  }

  @Override
  public String getName ()
  {
    return "15 Write Coils";
  }

  @Override
  public Action getHelpAction ()
  {
    return frontend.getHelpAction ("command_define");
  }

  @Override
  public void initialize ()
  {
  }

  @Override
  public void setEnabled (boolean isEnabled, boolean expectedEnabled)
  {
    slaveIdField.setEnabled (isEnabled);
    countField.setEnabled (isEnabled);
    addressField.setEnabled (isEnabled);
    valuePanel.setEnabled (isEnabled);
  }

  @Override
  public void highlightErrors (boolean isHighlight)
  {
  }

  @Override
  public boolean checkFields ()
  {
    Event.checkIsEventDispatchThread ();
    // Validation stops at the first bad field, in the order slave ID, count, address, then
    // committing any open table edit.
    statusBar.clear ();
    if (!slaveIdField.checkValue ())
      return false;
    if (!countField.checkValue ())
      return false;
    if (!addressField.checkValue ())
      return false;
    if (!valuePanel.stopEditing ())
      return false;
    return true;
  }

  @Override
  public void setSlaveId (int slaveId)
  {
    slaveIdField.setValue (slaveId);
  }

  @Override
  public void setCommand (Command command)
  {
    // Discards any cell edit in progress so it is not applied to the newly loaded values.
    valuePanel.cancelEditing ();
    if (command == null)
    {
      // A null command resets everything to the defaults a new panel starts with.
      int slaveId = settings.getGeneral ().getSlaveId ().getValue ();
      slaveIdField.setValue (slaveId);
      addressField.setValue (0);
      countField.setValue (1);
      model.setBase (0);
      model.setSize (countField.getValue ().intValue ());
      model.reset ();
    }
    else
    {
      Command15 command15 = (Command15)command;
      slaveIdField.setValue (command15.getSlaveId ());
      addressField.setValue (command15.getAddress ());
      // Count is derived from the data length; for example, a command holding 8 coil values shows
      // a count of 8.
      countField.setValue (command15.getData ().length);
      model.setBase (command15.getAddress ());
      model.setActualData (command15.getData ().clone ());
    }
  }

  @Override
  public void setActualResult (Command.Result actualResult)
  {
    // Assumes the result is a CommandResult; any other Command.Result type fails this cast.
    this.actualResult = (CommandResult)actualResult;
    if (actualResult != null)
    {
      ModbusException exception = actualResult.getException ();
      // Only failures are reported on the status bar; a successful result leaves it unchanged.
      if (exception != null)
        statusBar.showException (exception);
    }
  }

  @Override
  public void expectActual ()
  {
  }

  @Override
  public Command15 createCommand (
    String name, String description, ModbusException exception)
  {
    Command15 command;

    // An expected exception is stored only in tester mode; otherwise the argument is ignored.
    if (isTester)
    {
      command = new Command15 (name, description, slaveIdField.getValue ()
        .intValue (), addressField.getValue ().intValue (), model
        .getActualData (), exception);
    }
    else
    {
      command = new Command15 (name, description, slaveIdField.getValue ()
        .intValue (), addressField.getValue ().intValue (), model
        .getActualData ());
    }
    // Carries over the last run's result so the new command keeps showing it.
    command.setActualResult (actualResult);
    return command;
  }

  @Override
  public boolean haveValuesChanged (Command command)
  {
    boolean haveValuesChanged = false;
    // The cast assumes the command is a Command15; every check below runs, and the result is true
    // if any of them differs.
    Command15 command15 = (Command15)command;

    if (slaveIdField.hasValueChanged (command15.getSlaveId ()))
      haveValuesChanged = true;
    if (addressField.hasValueChanged (command15.getAddress ()))
      haveValuesChanged = true;
    if (countField.hasValueChanged (command15.getData ().length))
      haveValuesChanged = true;
    if (valuePanel.haveActualValuesChanged (command15.getData ()))
      haveValuesChanged = true;
    return haveValuesChanged;
  }

  @Override
  public void addValueListener (ValueListener listener)
  {
    listeners.addListener (listener);
  }

  @Override
  public void removeValueListener (ValueListener listener)
  {
    listeners.removeListener (listener);
  }
}
