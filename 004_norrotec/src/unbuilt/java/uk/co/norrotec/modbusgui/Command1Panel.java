/*
 * Builds the Swing editor for a Read Coils command: slave ID, start address and count fields
 * beside a table of received coil values, with expected data as well in tester mode. Field edits
 * set the table model's base and size and are relayed to outside listeners. setCommand loads a
 * Command1 into the fields and model, and createCommand reads them back out, attaching the last
 * actual result. The constructor and checkFields verify they are running on the event dispatch
 * thread.
 */
package uk.co.norrotec.modbusgui;

import java.awt.GridBagConstraints;
import java.awt.Insets;

import javax.swing.Action;
import javax.swing.JPanel;

import uk.co.norrotec.event.Event;
import uk.co.norrotec.event.ValueEvent;
import uk.co.norrotec.event.ValueEventSource;
import uk.co.norrotec.event.ValueListener;
import uk.co.norrotec.gui.GridBagPanel;
import uk.co.norrotec.gui.StatusBar;
import uk.co.norrotec.gui.WComponent;
import uk.co.norrotec.gui.WIntegerField;
import uk.co.norrotec.modbus.ModbusException;

public class Command1Panel implements CommandPanel {
  private final Frontend frontend;
  private final Settings settings;
  /**
   * Outside listeners; every field and value-panel change is forwarded here so a container can
   * track edits.
   */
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
   * Last result shown, kept so createCommand can attach it to the new command; null until
   * setActualResult is given one.
   */
  private Command1.Result actualResult;

  public Command1Panel(Frontend frontend, Settings settings, StatusBar statusBar, boolean isTester, boolean isEditor
      ) {

    Event.checkIsEventDispatchThread();

    this.frontend = frontend;
    this.settings = settings;
    this.statusBar = statusBar;
    this.isTester = isTester;
    this.isEditor = isEditor;
    listeners = new ValueEventSource();
    actualResult = null;

    panel = new GridBagPanel();
    panel.addTitle(getTitle(), 3);

    GridBagPanel paramPanel = new GridBagPanel();

    GridBagConstraints cs = panel.createConstraints();
    cs.insets = new Insets(2, 0, 2, 5);
    cs.gridwidth = 2;
    panel.add(paramPanel, cs);

    // A stored slave ID of 0 is replaced by 1, because the field below only accepts 1 to 255; e.g.
    // a setting of 0 shows 1, a setting of 17 shows 17.
    int defaultSlaveId = settings.getGeneral().getSlaveId().getValue();
    if (defaultSlaveId == 0) {
      defaultSlaveId = 1;
    }

    slaveIdField = new WIntegerField(statusBar, "Slave ID", 1, 255, defaultSlaveId);
    slaveIdField.setToolTipText("Slave identifier");
    slaveIdField.setWidthChars(4);
    slaveIdField.setMnemonic('I');
    paramPanel.addComponent(slaveIdField);

    addressField = new WIntegerField(statusBar, "Address", 0, 65535, 0);
    addressField.setToolTipText("Address of first coil");
    addressField.setWidthChars(8);
    addressField.setMnemonic('A');
    paramPanel.addComponent(addressField);

    countField = new WIntegerField(statusBar, "Count", 1, 65535, 1);
    countField.setToolTipText("Number of coils");
    countField.setWidthChars(8);
    countField.setMnemonic('O');
    paramPanel.addComponent(countField);

    // The table starts in step with the field defaults, base 0 and size 1, so it shows one coil at
    // address 0 before any command is loaded.
    int base = addressField.getValue();
    int size = countField.getValue();
    model = new CommandDiscreteTableModel(base, size, isTester, isEditor, false);
    valuePanel = new CommandValuePanel("Received Data", model, statusBar, 10, isEditor);

    cs.gridx = 2;
    cs.gridwidth = 1;
    cs.insets = new Insets(2, 5, 2, 5);
    panel.add(valuePanel, cs);

    // Slave ID and value-panel edits only need forwarding; address and count edits also reshape
    // the table, so they get their own listeners below.
    ValueListener relayListener = new ValueListener() {
      @Override
      public void valueChanged(ValueEvent ev) {
        Event.checkIsEventDispatchThread();
        listeners.fireValueChanged(ev);
      }
    };

    slaveIdField.addValueListener(relayListener);
    valuePanel.addValueListener(relayListener);

    addressField.addValueListener(new ValueListener() {
      @Override
      public void valueChanged(ValueEvent ev) {
        // While the value is still changing, the table keeps its old base; only a settled value
        // moves it, yet every event is still forwarded.
        if (!ev.isChanging()) {
          model.setBase(addressField.getValue());
        }
        listeners.fireValueChanged(ev);
      }
    });

    countField.addValueListener(new ValueListener() {
      @Override
      public void valueChanged(ValueEvent ev) {
        if (!ev.isChanging()) {
          model.setSize(countField.getValue());
        }
        listeners.fireValueChanged(ev);
      }
    });
  }

  @Override
  public JPanel getPanel() {
    return panel;
  }

  @Override
  public String getTitle() {
    return "1 Read Coils";
  }

  @Override
  public String getTag() {
    return "cmd_1";
  }

  @Override
  public String getName() {
    return "1 Read Coils";
  }

  @Override
  public Action getHelpAction() {
    return frontend.getHelpAction("commands#command_define");
  }

  @Override
  public void initialize() {
  }

  @Override
  public void setEnabled(boolean enabled, boolean testerEnabled) {
    slaveIdField.setEnabled(enabled);
    countField.setEnabled(enabled);
    addressField.setEnabled(enabled);
    valuePanel.setEnabled(enabled);

    // Pending edits are cancelled when the panel is disabled or tester input is off, so a
    // half-typed value is not kept.
    if (!enabled || !testerEnabled) {
      valuePanel.cancelEditing();
    }

    model.enableExpected(testerEnabled);
  }

  @Override
  public void highlightErrors(boolean enabled) {
    valuePanel.highlightErrors(enabled);
  }

  @Override
  public boolean checkFields() {
    Event.checkIsEventDispatchThread();

    // Fields are checked in slave, count, address order and the first failure stops the check; the
    // value panel's open edit is only committed when all three pass.
    if (!slaveIdField.checkValue()) {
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
    if (slaveId == 0) {
      slaveId = 1;
    }
    slaveIdField.setValue(slaveId);
  }

  @Override
  public void setCommand(Command cmd) {
    // No command means a reset to defaults: base 0, size 1 and no results, matching a new panel.
    if (cmd == null) {
      int defaultSlaveId = settings.getGeneral().getSlaveId().getValue();
      if (defaultSlaveId == 0) {
        defaultSlaveId = 1;
      }
      slaveIdField.setValue(defaultSlaveId);
      addressField.setValue(0);
      countField.setValue(1);
      model.setBase(0);
      model.setSize(1);
      setActualResult(null);
      setExpectedResult(null);
    }
    else {
      Command1 cmd1 = (Command1) cmd;
      slaveIdField.setValue(cmd1.getSlaveId());
      addressField.setValue(cmd1.getAddress());
      countField.setValue(cmd1.getCount());
      // Base and size are also set on the model here, so the table matches the loaded command
      // without relying on field events.
      model.setBase(cmd1.getAddress());
      model.setSize(cmd1.getCount());
      setActualResult(cmd1.getActualResult());
      setExpectedResult(cmd1.getExpectedResult());
    }
  }

  @Override
  public void setActualResult(Command.Result result) {
    // A null result clears the received data; otherwise the data is shown and any Modbus exception
    // is also reported in the status bar.
    actualResult = (Command1.Result) result;
    if (result == null) {
      model.reset();
    }
    else {
      model.setActualData(actualResult.getData());
      ModbusException exception = actualResult.getException();
      if (exception != null) {
        statusBar.showException(exception);
      }
    }
  }

  /**
   * Expected data only exists in tester mode, so outside it this does nothing.
   */
  private void setExpectedResult(Command1.Result result) {
    if (!isTester) {
      return;
    }
    if (result == null) {
      model.resetExpected();
    }
    else {
      model.setExpectedData(result.getData());
    }
  }

  @Override
  public void expectActual() {
    if (!isTester) {
      return;
    }
    // Copies the received values into the expected data, turning the last reply into the
    // expectation.
    model.setExpectedData(model.getActualData());
  }

  @Override
  public Command1 createCommand(String commandName, String commandDesc,
      ModbusException exception) {

    Command1 result;

    // Tester commands carry the given exception and the expected data as their expected result;
    // other commands have none.
    if (isTester) {
      result = new Command1(
          commandName, commandDesc, slaveIdField.getValue(), addressField.getValue(),
          countField.getValue(), exception, model.getExpectedData()
          );
    }
    else {
      result = new Command1(
          commandName, commandDesc, slaveIdField.getValue(),
          addressField.getValue(), countField.getValue()
          );
    }

    // The actual result is carried over in both modes, so a recreated command still holds its last
    // reply.
    result.setActualResult(actualResult);

    return result;
  }

  @Override
  public boolean haveValuesChanged(Command cmd) {
    // Every check runs even after a change is found; the expected data is compared only in tester
    // mode.
    boolean result = false;
    Command1 cmd1 = (Command1) cmd;

    if (slaveIdField.hasValueChanged(cmd1.getSlaveId())) {
      result = true;
    }

    if (addressField.hasValueChanged(cmd1.getAddress())) {
      result = true;
    }

    if (countField.hasValueChanged(cmd1.getCount())) {
      result = true;
    }

    if (isTester) {
      Command1.Result expectedResult = cmd1.getExpectedResult();
      if (valuePanel.haveValuesChanged(expectedResult.getData())) {
        result = true;
      }
    }

    return result;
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
