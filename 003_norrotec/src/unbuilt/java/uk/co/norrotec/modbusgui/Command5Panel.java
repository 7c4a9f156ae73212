/*
 * Builds the Swing form for a write-single-coil command: a slave ID field, a coil address field
 * and an OFF/ON radio pair, all in one GridBagPanel. A single forwarding listener on all three
 * widgets passes every edit to the panel's own ValueEventSource, so code registered through
 * addValueListener hears about any of them. setCommand fills the widgets from a Command5 or from
 * defaults, checkFields validates them in order, and createCommand reads them back into a new
 * Command5. The expected-value, error-highlighting and expectActual methods have empty bodies.
 */
package uk.co.norrotec.modbusgui;

import java.awt.event.KeyEvent;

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
import uk.co.norrotec.gui.WRadioButtons;
import uk.co.norrotec.modbus.ModbusException;

/** Panel for entering and displaying values for command 5. */

public class Command5Panel implements CommandPanel {

  /**
   * Used only to look up the help action for this command.
   */
  private final Frontend frontend;

  /**
   * Supplies the default slave ID, both at construction and when setCommand is given null.
   */
  private final Settings settings;

  /**
   * Holds the listeners added through addValueListener; the forwarder fires every widget event
   * through it.
   */
  private final ValueEventSource listeners;

  /**
   * Decides whether createCommand passes the expected exception into the new command.
   */
  private final boolean isTester;

  /**
   * Passed to the integer fields, and used by setActualResults to show a Modbus exception.
   */
  private final StatusBar statusBar;

  private final GridBagPanel panel;

  private final WComponent<Boolean> valueSelector;

  private final WComponent<Integer> addressField;

  private final WComponent<Integer> slaveIdField;

  /**
   * Create a panel to edit commands 5.
   * 
   * @param frontend the parent frontend
   * @param settings the holder for settings
   * @param statusBar the status bar for the application
   * @param isTester true for the tester panel, false otherwise
   */
  public Command5Panel(Frontend frontend, Settings settings,
      StatusBar statusBar, boolean isTester) {
    // Construction must run on the Swing event dispatch thread, and this is checked before any
    // widget is created.
    Event.checkIsEventDispatchThread();
    this.frontend = frontend;
    this.settings = settings;
    this.statusBar = statusBar;
    this.isTester = isTester;
    listeners = new ValueEventSource();

    panel = new GridBagPanel();
    panel.addTitle(Command5.typeName);
    {
      // The slave ID comes from the general settings, and the field accepts 0 to 255, so 0 is kept
      // here. Command4Panel instead changes 0 to 1.
      int intValue = settings.getGeneral().getSlaveId().getValue();
      slaveIdField = new WIntegerField(statusBar, "Slave ID", 0, 255, intValue);
      slaveIdField.setToolTipText("Slave identifier");
      slaveIdField.setWidthChars(4);
      slaveIdField.setMnemonic(KeyEvent.VK_I);
      panel.addComponent(slaveIdField);
    }
    {
      // Coil addresses cover the full 16-bit range, 0 to 65535, and start at 0.
      addressField = new WIntegerField(statusBar, "Address", 0, 65535, 0);
      addressField.setToolTipText("Address of coil");
      addressField.setWidthChars(8);
      addressField.setMnemonic(KeyEvent.VK_A);
      panel.addComponent(addressField);
    }
    {
      // The two arrays pair values with labels by index, so false shows as "0 (OFF)" and true as
      // "1 (ON)".
      valueSelector = new WRadioButtons<Boolean>("Value",
          new Boolean[] { false, true },
          new String[] { "0 (OFF)", "1 (ON)" }, false, false);
      valueSelector.setToolTipText("Set coil to 1 (ON) or 0 (OFF)");
      valueSelector.setMnemonic(KeyEvent.VK_V);
      panel.addComponent(valueSelector);
    }

    {
      // One listener instance serves all three widgets, so an edit in any of them reaches outside
      // listeners as the original event, unchanged.
      ValueListener forwarder = new ValueListener() {
        @Override
        public void valueChanged(ValueEvent event) {
          Event.checkIsEventDispatchThread();
          listeners.fireValueChanged(event);
        }
      };
      slaveIdField.addValueListener(forwarder);
      addressField.addValueListener(forwarder);
      valueSelector.addValueListener(forwarder);
    }
  }

  @Override
  public JPanel getPanel() {
    return panel;
  }

  @Override
  public String getTitle() {
    return Command5.typeName;
  }

  @Override
  public String getTag() {
    return Command5.tag;
  }

  @Override
  public String getName() {
    return "5 Write Coil";
  }

  @Override
  public Action getHelpAction() {
    return frontend.getHelpAction("commands#commands_basic");
  }

  @Override
  public void initialize() {
  }

  @Override
  public void setSlaveId(int slaveId) {
    slaveIdField.setValue(slaveId);
  }

  @Override
  public void setEnabled(boolean enabled) {
    slaveIdField.setEnabled(enabled);
    addressField.setEnabled(enabled);
    valueSelector.setEnabled(enabled);
  }

  @Override
  public void enableExpected(boolean enable) {
  }

  @Override
  public void highlightErrors(boolean highlight) {
  }

  @Override
  public boolean checkFields() {
    Event.checkIsEventDispatchThread();
    // The checks stop at the first field that fails, so later fields are not checked once an
    // earlier one is invalid.
    if (!slaveIdField.checkValue()) {
      return false;
    }
    if (!addressField.checkValue()) {
      return false;
    }
    if (!valueSelector.checkValue()) {
      return false;
    }
    return true;
  }

  @Override
  public void setCommand(Command command) {
    // A null command resets the form: slave ID from the settings, address 0 and value OFF.
    if (command == null) {
      int intValue = settings.getGeneral().getSlaveId().getValue();
      slaveIdField.setValue(intValue);
      addressField.setValue(0);
      valueSelector.setValue(false);
    } else {
      // Any non-null command is cast to Command5, so a command of another type throws
      // ClassCastException.
      Command5 command5 = (Command5) command;
      slaveIdField.setValue(command5.getSlaveId());
      addressField.setValue(command5.getAddress());
      valueSelector.setValue(command5.getValue());
    }
  }

  @Override
  public void setActualResults(Command.Result result) {
    // Only a result's exception is shown; a result without one leaves the panel unchanged.
    if (result != null) {
      ModbusException exception = result.getException();
      if (exception != null) {
        statusBar.showException(exception);
      }
    }
  }

  @Override
  public void expectActual() {
  }

  @Override
  public Command5 createCommand(String name, ModbusException exception) {
    // Tester panels attach the expected exception to the command; other panels drop it.
    if (isTester) {
      return new Command5(name, slaveIdField.getValue(),
          addressField.getValue(), valueSelector.getValue(), exception);
    } else {
      return new Command5(name, slaveIdField.getValue(),
          addressField.getValue(), valueSelector.getValue());
    }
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
