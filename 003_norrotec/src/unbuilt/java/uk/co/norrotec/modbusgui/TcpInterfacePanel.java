/*
 * Builds the TCP settings pane used in the settings dialog, for either a slave or a master side
 * chosen by the toMaster flag. With toMaster set, only a listening host and port are shown;
 * otherwise the remote slave host and port and an optional local binding are shown. Every visible
 * field forwards its change events through a relay to this panel's own listeners. The dialog moves
 * values between the fields and a TcpSettings model through getValuesFromModel, checkValues,
 * putValuesToModel and valuesChanged, and each of these casts the model object to TcpSettings.
 */
package uk.co.norrotec.modbusgui;

import java.awt.event.KeyEvent;

import javax.swing.BorderFactory;
import javax.swing.JPanel;

import uk.co.norrotec.event.Event;
import uk.co.norrotec.event.ValueEvent;
import uk.co.norrotec.event.ValueEventSource;
import uk.co.norrotec.event.ValueListener;
import uk.co.norrotec.gui.GridBagPanel;
import uk.co.norrotec.gui.StatusBar;
import uk.co.norrotec.gui.WComponent;
import uk.co.norrotec.gui.WIntegerField;
import uk.co.norrotec.gui.WTextField;

public class TcpInterfacePanel implements SettingsSubPanel {

  /**
   * These are the bounds for the listening port in master mode and the upper bound for the local
   * port in slave mode.
   */
  private static final int MIN_PORT = 1;
  private static final int MAX_PORT = 65535;

  private final Frontend frontend;
  private final boolean toMaster;
  private final StatusBar statusBar;

  private WComponent<String> remoteHostField;
  private WComponent<Integer> remotePortField;
  private WComponent<String> localHostField;
  private WComponent<Integer> localPortField;
  private GridBagPanel panel;
  private final ValueEventSource listeners;

  public TcpInterfacePanel(Frontend frontend, boolean toMaster,
      StatusBar statusBar) {
    this.frontend = frontend;
    this.toMaster = toMaster;
    this.statusBar = statusBar;
    listeners = new ValueEventSource();
    panel = new GridBagPanel();
    // Confirms it is running on the Swing event thread, then re-fires the field's event to anyone
    // registered through addValueListener.
    ValueListener relay = new ValueListener() {
      @Override
      public void valueChanged(ValueEvent ve) {
        Event.checkIsEventDispatchThread();
        listeners.fireValueChanged(ve);
      }
    };
    // Master mode: the panel accepts incoming connections, so only the local host and port are
    // added to the panel and wired to the relay.
    if (toMaster) {
      // The remote fields are still created in master mode, although they are not shown or
      // listened to, because checkValues, the model copy methods and setEnabled use all four
      // fields.
      remoteHostField = new WTextField(statusBar, "Remote host",
          true);
      remotePortField = new WIntegerField(statusBar, "Remote port", 0,
          0xffff, 0);
      localHostField = new WTextField(statusBar, "Host", true);
      localHostField.setToolTipText("<html>Host name or IP address on which "
          + "to accept connections.<br>Leave empty for any address.</html>");
      localHostField.setMnemonic(KeyEvent.VK_O);
      localHostField.setWidthChars(25);
      localHostField.addValueListener(relay);
      panel.addComponent(localHostField);
      // A listening port must be between MIN_PORT and MAX_PORT, so 0 is ruled out here.
      localPortField = new WIntegerField(statusBar, "Port", MIN_PORT, MAX_PORT,
          1);
      localPortField.setToolTipText("Port number on which to listen");
      localPortField.setMnemonic(KeyEvent.VK_P);
      localPortField.setWidthChars(10);
      localPortField.addValueListener(relay);
      panel.addComponent(localPortField);
    } else {
      // Slave mode: all four fields are shown, with the remote host and port naming the slave to
      // connect to.
      remoteHostField = new WTextField(statusBar, "Host", false);
      remoteHostField.setToolTipText("Host name or IP address of slave");
      remoteHostField.setMnemonic(KeyEvent.VK_O);
      remoteHostField.setWidthChars(25);
      remoteHostField.addValueListener(relay);
      panel.addComponent(remoteHostField);
      remotePortField = new WIntegerField(statusBar, "Port", 1, 0xffff, 1);
      remotePortField.setToolTipText("Port number of slave");
      remotePortField.setMnemonic(KeyEvent.VK_P);
      remotePortField.setWidthChars(10);
      remotePortField.addValueListener(relay);
      panel.addComponent(remotePortField);
      localHostField = new WTextField(statusBar, "Local host", true);
      localHostField.setToolTipText("<html>Host name or IP address of local "
          + "interface to be<br>used to make connection to slave.<br>"
          + "Leave empty for any interface.</html>");
      localHostField.setMnemonic(KeyEvent.VK_L);
      localHostField.setWidthChars(25);
      localHostField.addValueListener(relay);
      panel.addComponent(localHostField);
      // The lower bound is 0 rather than MIN_PORT because, as the tooltip states, 0 lets the port
      // be allocated dynamically.
      localPortField = new WIntegerField(statusBar, "Local port", 0, MAX_PORT,
          0);
      localPortField.setToolTipText("<html>Local port to be used to make "
          + "connection to slave.<br>"
          + "Set to 0 to allow dynamic allocation of the port.</html>");
      localPortField.setMnemonic(KeyEvent.VK_C);
      localPortField.setWidthChars(10);
      localPortField.addValueListener(relay);
      panel.addComponent(localPortField);
    }
    // The filler is added after the fields so that the spare space in the panel's layout goes
    // below them.
    panel.addFiller();
    panel.setBorder(BorderFactory.createEmptyBorder(5, 20, 0, 20));
  }

  @Override
  public JPanel getPanel() {
    return panel;
  }

  /**
   * The && chain stops at the first field that fails, so later fields are not checked once one is
   * invalid.
   */
  @Override
  public boolean checkValues() {
    return remoteHostField.checkValue()
        && remotePortField.checkValue()
        && localHostField.checkValue()
        && localPortField.checkValue();
  }

  @Override
  public void getValuesFromModel(Object settings) {
    TcpSettings tcpSettings = (TcpSettings) settings;
    remoteHostField.setValue(tcpSettings.getRemoteHost());
    remotePortField.setValue(tcpSettings.getRemotePort());
    localHostField.setValue(tcpSettings.getLocalHost());
    localPortField.setValue(tcpSettings.getLocalPort());
  }

  /**
   * The host strings are trimmed, so text with only leading or trailing spaces is stored without
   * them.
   */
  @Override
  public void putValuesToModel(Object settings) {
    TcpSettings tcpSettings = (TcpSettings) settings;
    tcpSettings.setRemoteHost(remoteHostField.getValue().trim());
    tcpSettings.setRemotePort(remotePortField.getValue());
    tcpSettings.setLocalHost(localHostField.getValue().trim());
    tcpSettings.setLocalPort(localPortField.getValue());
    // One change event is fired after all four setters have run, so listeners see the model in its
    // complete new state.
    tcpSettings.fireValueChanged();
  }

  /**
   * Returns true as soon as any field differs from the model, checking fields in the same order as
   * checkValues.
   */
  @Override
  public boolean valuesChanged(Object settings) {
    TcpSettings tcpSettings = (TcpSettings) settings;
    return remoteHostField.valueChanged(tcpSettings.getRemoteHost())
        || remotePortField.valueChanged(tcpSettings.getRemotePort())
        || localHostField.valueChanged(tcpSettings.getLocalHost())
        || localPortField.valueChanged(tcpSettings.getLocalPort());
  }

  @Override
  public String getName() {
    return "TCP Socket";
  }

  /**
   * Fields can be edited only while editing is allowed and the backend reports it is stopped, so
   * connection settings cannot change while a connection is active.
   */
  @Override
  public void setEnabled(boolean editing, BackendState state) {
    Event.checkIsEventDispatchThread();
    remotePortField.setEnabled(editing && state.isStopped);
    remoteHostField.setEnabled(editing && state.isStopped);
    localPortField.setEnabled(editing && state.isStopped);
    localHostField.setEnabled(editing && state.isStopped);
  }

  @Override
  public void addValueListener(ValueListener vl) {
    listeners.addListener(vl);
  }

  @Override
  public void removeValueListener(ValueListener vl) {
    listeners.removeListener(vl);
  }

  @Override
  public String getTag() {
    return "tcp";
  }
}
