/*
 * Builds the Swing form for reading input registers: slave ID, address, count, type and radix
 * inputs sit beside a CommandValuePanel table, and one CommandRegisterTableModel backs them all.
 * The address, count, type and radix listeners each push their value into the model once a change
 * has settled (isChanging is false), and then re-fire the event through the panel's
 * ValueEventSource. A listener on the shared big-value setting does the same. setEnabled records
 * its two flags so that the type listener can re-apply them, and this decides whether the radix
 * selector is usable for the new type. setCommand loads the fields and the model from a Command4
 * or from defaults; createCommand, checkFields and haveValuesChanged read the fields back.
 */
package uk.co.norrotec.modbusgui;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.event.KeyEvent;

import javax.swing.Action;
import javax.swing.JPanel;

import uk.co.norrotec.event.Event;
import uk.co.norrotec.event.ValueEvent;
import uk.co.norrotec.event.ValueEventSource;
import uk.co.norrotec.event.ValueListener;
import uk.co.norrotec.gui.GridBagPanel;
import uk.co.norrotec.gui.Gui;
import uk.co.norrotec.gui.MirrorField;
import uk.co.norrotec.gui.StatusBar;
import uk.co.norrotec.gui.WComponent;
import uk.co.norrotec.gui.WIntegerField;
import uk.co.norrotec.modbus.BigValueFlags;
import uk.co.norrotec.modbus.ModbusException;
import uk.co.norrotec.util.Numeric.Type;

/** Panel for entering and displaying values for command 4. */

public class Command4Panel implements CommandPanel {

  /**
   * Used only to look up the help action.
   */
  private final Frontend frontend;

  /**
   * Supplies the default slave ID and the big-value flags, and its big-value setting is listened
   * to for changes.
   */
  private final Settings settings;

  /**
   * Receives every forwarded widget event, so outside listeners hear about any edit on this panel.
   */
  private final ValueEventSource listeners;

  /**
   * Controls whether expected data is loaded, copied from actual data, compared in
   * haveValuesChanged and put into created commands.
   */
  private final boolean isTester;

  /**
   * Passed to the model and the value panel, and not used anywhere else here.
   */
  private final boolean isEditor;

  private final StatusBar statusBar;

  private final JPanel outerPanel;

  /**
   * The one model behind the value table. It holds address, type, radix, size, actual data and
   * expected data, and the input listeners keep it in step with the widgets.
   */
  private final CommandRegisterTableModel model;

  private final CommandValuePanel valuePanel;

  private final RadixSelector radixSelector;

  private final WComponent<Integer> addressField;

  private final WComponent<Integer> countField;

  private final TypeSelector typeSelector;

  private final WComponent<Integer> slaveIdField;

  /**
   * The last result given to setActualResult, cast to Command4.Result. It is null until then and
   * after a reset. createCommand copies it onto each new command.
   */
  private Command4.Result actualResult;

  /** The enabled state last given to setEnabled. */
  private boolean enabledState = true;

  /** The expected-values state last given to setEnabled. */
  private boolean hasExpectedState;

  /**
   * Create a panel to edit commands 4.
   * 
   * @param frontend the parent frontend
   * @param settings the holder for settings
   * @param statusBar the status bar for the application
   * @param mirror the field that follows the value being edited
   * @param isTester true for the tester panel, false otherwise
   * @param isEditor true for the panel of the command editor
   */
  public Command4Panel(Frontend frontend, Settings settings,
      StatusBar statusBar, MirrorField mirror, boolean isTester,
      boolean isEditor) {
    Event.checkIsEventDispatchThread();
    this.frontend = frontend;
    this.settings = settings;
    this.statusBar = statusBar;
    this.isTester = isTester;
    // Tester panels start with expected values on, so a type change made before any setEnabled
    // call still keeps them on.
    hasExpectedState = isTester;
    this.isEditor = isEditor;
    listeners = new ValueEventSource();
    actualResult = null;

    outerPanel = new JPanel();
    outerPanel.setLayout(new BorderLayout());
    outerPanel.add(Gui.createDialogHeading("4 Read Input Registers", 16),
        BorderLayout.NORTH);
    {
      GridBagPanel panel = new GridBagPanel();
      outerPanel.add(panel, BorderLayout.CENTER);
      {
        GridBagPanel inputPanel = new GridBagPanel();
        // The same constraints object is reused for the value panel with only gridx changed to 1,
        // so the table goes in the next column.
        GridBagConstraints constraints = panel.createConstraints();
        panel.add(inputPanel, constraints);
        {
          int intValue = settings.getGeneral().getSlaveId().getValue();
          if (intValue == 0) { // can't use 0 unless broadcasting
            intValue = 1;
          }
          // The field's range starts at 1, which matches the 0-to-1 mapping above. For example, a
          // stored slave ID of 0 shows as 1.
          slaveIdField =
              new WIntegerField(statusBar, "Slave ID", 1, 255, intValue);
          slaveIdField.setToolTipText("Slave identifier");
          slaveIdField.setWidthChars(4);
          slaveIdField.setMnemonic(KeyEvent.VK_I);
          slaveIdField.setMirror(mirror);
          inputPanel.addComponent(slaveIdField);
        }
        {
          addressField = new WIntegerField(statusBar, "Address", 0, 65535, 0);
          addressField.setToolTipText("Address of first register");
          addressField.setWidthChars(8);
          addressField.setMnemonic(KeyEvent.VK_A);
          addressField.setMirror(mirror);
          inputPanel.addComponent(addressField);
        }
        {
          // The count ranges from 1 to 65535, so this field never gives the model a size of 0.
          countField = new WIntegerField(statusBar, "Count", 1, 65535, 1);
          countField.setToolTipText("Number of values");
          countField.setWidthChars(8);
          countField.setMnemonic(KeyEvent.VK_O);
          countField.setMirror(mirror);
          inputPanel.addComponent(countField);
        }
        {
          typeSelector = TypeSelector.create(true, true);
          inputPanel.addComponent(typeSelector);
        }
        {
          radixSelector = new RadixSelector(true);
          // Decimal is the starting radix, and the model is built with this value below.
          radixSelector.setRadix(10);
          inputPanel.addComponent(radixSelector);
        }
        // The model is built from the widgets' starting values, so it already matches them before
        // any listener fires.
        model =
            new CommandRegisterTableModel(settings.getBigValue().getValue(),
                addressField.getValue(), typeSelector.getValue(),
                radixSelector.getValue(), countField.getValue(), isTester,
                isEditor, false);
        {
          valuePanel =
              new CommandValuePanel("Received Data", model, statusBar, mirror,
                  10, isEditor);
          constraints.gridx = 1;
          panel.add(valuePanel, constraints);
        }
      }
    }

    {
      // Slave ID and value-table edits are only re-fired. The other inputs get their own listeners
      // below, which also update the model.
      ValueListener forwarder = new ValueListener() {
        @Override
        public void valueChanged(ValueEvent event) {
          Event.checkIsEventDispatchThread();
          listeners.fireValueChanged(event);
        }
      };
      slaveIdField.addValueListener(forwarder);
      valuePanel.addValueListener(forwarder);
    }
    typeSelector.addValueListener(new ValueListener() {
      @Override
      public void valueChanged(ValueEvent event) {
        // While a change is still in progress, only the event is re-fired. The model is updated
        // once the change settles, but outside listeners hear both kinds of event.
        if (!event.isChanging()) {
          Type value = typeSelector.getValue();
          model.setType(value);
          // This re-runs the radix rule for the new type. It keeps the panel's current enabled
          // and expected-values state.
          setEnabled(enabledState, hasExpectedState);
        }
        listeners.fireValueChanged(event);
      }
    });
    radixSelector.addValueListener(new ValueListener() {
      @Override
      public void valueChanged(ValueEvent event) {
        if (!event.isChanging()) {
          // The new radix changes how the model presents register values.
          model.setRadix(radixSelector.getValue());
        }
        listeners.fireValueChanged(event);
      }
    });
    addressField.addValueListener(new ValueListener() {
      @Override
      public void valueChanged(ValueEvent event) {
        if (!event.isChanging()) {
          // A new first address is passed to the model, which relies on it for the addresses of
          // its entries.
          model.setAddress(addressField.getValue());
        }
        listeners.fireValueChanged(event);
      }
    });
    countField.addValueListener(new ValueListener() {
      @Override
      public void valueChanged(ValueEvent event) {
        if (!event.isChanging()) {
          // The count becomes the model's size, the number of values it holds.
          model.setSize(countField.getValue());
        }
        listeners.fireValueChanged(event);
      }
    });
    // Listens to the application-wide big-value setting, so a change there is passed to this
    // panel's model as well as re-fired.
    settings.getBigValue().addValueListener(new ValueListener() {
      @Override
      public void valueChanged(ValueEvent event) {
        if (!event.isChanging()) {
          BigValueFlags value = settings.getBigValue().getValue();
          model.setBigValueFlags(value);
        }
        listeners.fireValueChanged(event);
      }
    });
  }

  @Override
  public JPanel getPanel() {
    return outerPanel;
  }

  @Override
  public String getTitle() {
    return "4 Read Input Registers";
  }

  @Override
  public String getTag() {
    return "cmd_4";
  }

  @Override
  public String getName() {
    return "4 Read Input Registers";
  }

  @Override
  public Action getHelpAction() {
    return frontend.getHelpAction("commands#commands_basic");
  }

  @Override
  public void initialize() {
  }

  @Override
  public void setEnabled(boolean enabled, boolean hasExpected) {
    // Both flags are stored first so that the type listener can later re-run this method with the
    // same values.
    enabledState = enabled;
    hasExpectedState = hasExpected;
    slaveIdField.setEnabled(enabled);
    typeSelector.setEnabled(enabled);
    Type value = typeSelector.getValue();
    // Radix is only offered for integer types other than int1. Float types and int1 force decimal
    // in both the selector and the model; for example, choosing a float type after hex disables
    // the selector and resets the radix to 10.
    if (!value.isFloat() && value != Type.int1) {
      radixSelector.setEnabled(enabled);
    } else {
      radixSelector.setEnabled(false);
      radixSelector.setRadix(10);
      model.setRadix(10);
    }
    countField.setEnabled(enabled);
    addressField.setEnabled(enabled);
    valuePanel.setEnabled(enabled);
    // An open table edit is cancelled when the panel is disabled or expected values are switched
    // off.
    if (!enabled || !hasExpected) {
      valuePanel.cancelEditing();
    }
    model.enableExpected(hasExpected);
  }

  @Override
  public void highlightErrors(boolean highlight) {
    valuePanel.highlightErrors(highlight);
  }

  @Override
  public boolean checkFields() {
    // Fields are checked in order, and the first failure ends the check. The last step requires
    // any open table-cell edit to end successfully through stopEditing.
    Event.checkIsEventDispatchThread();
    if (!slaveIdField.checkValue()) {
      return false;
    }
    if (!typeSelector.checkValue()) {
      return false;
    }
    if (!radixSelector.checkValue()) {
      return false;
    }
    if (!countField.checkValue()) {
      return false;
    }
    if (!addressField.checkValue()) {
      return false;
    }
    if (!valuePanel.stopEditing()) {
      return false;
    }
    return true;
  }

  @Override
  public void setSlaveId(int slaveId) {
    if (slaveId == 0) { // can't use 0 unless broadcasting
      slaveId = 1;
    }
    slaveIdField.setValue(slaveId);
  }

  @Override
  public void setCommand(Command command) {
    // A null command resets everything to defaults: the settings slave ID (0 becomes 1), address
    // 0, count 1, type int16 and radix 10. Both the actual and the expected results are also
    // cleared.
    if (command == null) {
      int intValue = settings.getGeneral().getSlaveId().getValue();
      if (intValue == 0) { // can't use 0 unless broadcasting
        intValue = 1;
      }
      slaveIdField.setValue(intValue);
      addressField.setValue(0);
      countField.setValue(1);
      Type int16 = Type.int16;
      typeSelector.setValue(int16);
      radixSelector.setValue(10);
      model.setAddress(0);
      model.setType(int16);
      model.setRadix(10);
      model.setSize(1);
      setActualResult(null);
      setExpectedResults(null);
    } else {
      // Any non-null command is cast to Command4, so a command of another type throws
      // ClassCastException.
      Command4 command4 = (Command4) command;
      slaveIdField.setValue(command4.getSlaveId());
      addressField.setValue(command4.getAddress());
      countField.setValue(command4.getCount());
      typeSelector.setValue(command4.getType());
      radixSelector.setValue(command4.getRadix());
      // The model is set directly with the same values given to the widgets.
      model.setAddress(command4.getAddress());
      model.setType(command4.getType());
      model.setRadix(command4.getRadix());
      model.setSize(command4.getCount());
      setActualResult(command4.getActualResult());
      setExpectedResults(command4.getExpectedResult());
    }
  }

  @Override
  public void setActualResult(Command.Result result) {
    // The cast comes before the null check; a null result casts without error and then resets the
    // model.
    actualResult = (Command4.Result) result;
    if (result == null) {
      model.reset();
    } else {
      model.setActualData(actualResult.getActualData());
      ModbusException exception = result.getException();
      if (exception != null) {
        statusBar.showException(exception);
      }
    }
  }

  private void setExpectedResults(Command.Result result) {
    // Non-tester panels ignore expected results entirely. Any open cell edit is cancelled before
    // the expected data is replaced or reset.
    if (isTester) {
      valuePanel.cancelEditing();
      if (result == null) {
        model.resetExpected();
      } else {
        Command4.Result result4 = (Command4.Result) result;
        model.setExpectedData(result4.getExpectedData());
      }
    }
  }

  @Override
  public void expectActual() {
    // On tester panels, the model's actual data is copied into its expected data, so the last
    // received values become the expectation.
    if (!isTester) {
      return;
    }
    valuePanel.cancelEditing();
    model.setExpectedData(model.getActualData());
  }

  @Override
  public Command4 createCommand(String name, String description,
      ModbusException exception) {
    Command4 command;
    if (isTester) {
      command = new Command4(name, description, slaveIdField.getValue(),
          addressField.getValue(), countField.getValue(),
          typeSelector.getValue(), radixSelector.getValue(), exception,
          model.getExpectedData());
    } else {
      command = new Command4(name, description, slaveIdField.getValue(),
          addressField.getValue(), countField.getValue(),
          typeSelector.getValue(), radixSelector.getValue());
    }
    // The panel's current actual result, which may be null, goes with the new command.
    command.setActualResult(actualResult);
    return command;
  }

  @Override
  public boolean haveValuesChanged(Command command) {
    // Every comparison runs even after one has found a change, and the result is true if any value
    // differs.
    boolean changed = false;
    Command4 command4 = (Command4) command;
    if (slaveIdField.hasValueChanged(command4.getSlaveId())) {
      changed = true;
    }
    if (addressField.hasValueChanged(command4.getAddress())) {
      changed = true;
    }
    if (countField.hasValueChanged(command4.getCount())) {
      changed = true;
    }
    if (typeSelector.hasValueChanged(command4.getType())) {
      changed = true;
    }
    if (radixSelector.hasValueChanged(command4.getRadix())) {
      changed = true;
    }
    // On tester panels this assumes the command carries an expected result, since its expected
    // data is read without a null check.
    if (isTester && valuePanel.haveExpectedValuesChanged(
        command4.getExpectedResult().getExpectedData())) {
      changed = true;
    }
    return changed;
  }

  @Override
  public void addValueListener(ValueListener listener) {
    listeners.addListener(listener);
  }

  @Override
  public void removeValueListener(ValueListener listener) {
    listeners.removeListener(listener);
  }

}
