/*
 * A Swing settings card that edits one InterfaceSettings for either the master side or the slave
 * side. The widgets hold edits. Apply validates them with checkValues and copies them to the model
 * with putValuesToModel, which fires the model's change event; the model listener then reloads
 * every widget through getValuesFromModel. A CardLayout switches between the TCP, UDP and serial
 * sub-panels, and subPanel and subModel track the shown pair. A backend-state listener allows
 * editing only while the backend is stopped and in the matching role. Status listeners are told
 * each time the button state is recomputed or the status bar changes.
 */
package uk.co.norrotec.modbusgui;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

import uk.co.norrotec.event.ValueEvent;
import uk.co.norrotec.event.ValueEventSource;
import uk.co.norrotec.event.ValueListener;
import uk.co.norrotec.gui.ButtonPanel;
import uk.co.norrotec.gui.GridBagPanel;
import uk.co.norrotec.gui.Gui;
import uk.co.norrotec.gui.StatusBar;
import uk.co.norrotec.gui.TreeCard;
import uk.co.norrotec.gui.WCheckBox;
import uk.co.norrotec.gui.WComponent;
import uk.co.norrotec.gui.WIntegerField;
import uk.co.norrotec.gui.WRadioButtons;
import uk.co.norrotec.io.SerialConnection;

public class InterfaceSettingsPanel
  implements TreeCard
{
  private final ValueEventSource statusListeners;
  private final InterfaceSettings interfaceSettings;
  private final String name;
  private final TcpInterfacePanel tcpPanel;
  private final UdpInterfacePanel udpPanel;
  private final SerialInterfacePanel serialPanel;
  /**
   * subPanel and subModel are always reassigned together in selectPanel, so that a sub-panel is
   * only ever compared with, or written to, its own settings object.
   */
  private SettingsSubPanel subPanel;
  private Object subModel;
  private final WComponent<String> interfaceSelector;
  private final WComponent<String> packetSelector;
  private final WComponent<Integer> eomTimeoutField;
  private final WComponent<Integer> idleTimeoutField;
  private final WComponent<Boolean> alwaysRespondCheckBox;
  private final JButton applyButton;
  private final JButton resetButton;
  private final JPanel interfacesPanel;
  private final JPanel outerPanel;
  private final JLabel interfaceLabel;
  private final Frontend frontend;
  private final boolean toMaster;
  private final StatusBar statusBar;

  public InterfaceSettingsPanel(final Frontend frontend,
                                final boolean toMaster,
                                final InterfaceSettings interfaceSettings,
                                String name) {
    this.frontend = frontend;
    this.toMaster = toMaster;
    this.interfaceSettings = interfaceSettings;
    statusListeners = new ValueEventSource();
    // A null name gives a default heading for this side, for example "Interface to Master".
    if (name == null) {
      name = "Interface to " + (toMaster ? "Master" : "Slave");
    }
    this.name = name;

    // Each side gets its own status bar id, "interface-M" or "interface-S".
    statusBar = new StatusBar("interface-" + (toMaster ? "M" : "S"), frontend.getHelpViewer());
    statusBar.addStatusListener(new ValueListener()
    {
      @Override
      public void valueChanged(final ValueEvent event) {
        fireStatusChanged();
      }
    });

    outerPanel = new JPanel();
    outerPanel.setLayout(new BorderLayout());
    final JLabel headingLabel = Gui.createDialogHeading(name);
    outerPanel.add(headingLabel, BorderLayout.NORTH);
    outerPanel.add(statusBar, BorderLayout.SOUTH);

    final JPanel centerPanel = new JPanel();
    outerPanel.add(centerPanel, BorderLayout.CENTER);

    centerPanel.setLayout(new BorderLayout());
    final ButtonPanel buttonPanel = new ButtonPanel();
    centerPanel.add(buttonPanel, BorderLayout.SOUTH);
    final GridBagPanel gridPanel = new GridBagPanel();
    centerPanel.add(gridPanel, BorderLayout.CENTER);

    tcpPanel = new TcpInterfacePanel(frontend, toMaster, statusBar);
    udpPanel = new UdpInterfacePanel(frontend, toMaster, statusBar);
    serialPanel = new SerialInterfacePanel(frontend, statusBar);
    subPanel = tcpPanel;
    subModel = interfaceSettings.getTcpSettings();

    // The values "tcp", "udp" and "serial" match both the model's interface tags and the card
    // names, so one value serves the model and the CardLayout.
    interfaceSelector =
                      new WRadioButtons<>("Interface Type",
                                          new String[] { "tcp", "udp", "serial" },
                                          new String[] {
                                                         tcpPanel.getName(),
                                                         udpPanel.getName(),
                                                         serialPanel.getName() },
                                          interfaceSettings.getInterfaceTag(),
                                          false);
    interfaceSelector.setToolTipText("Type of interface to device");
    interfaceSelector.setMnemonic(KeyEvent.VK_I);
    // selectPanel runs first because it swaps subPanel and forces the packet type and
    // always-respond value, and hasUnappliedChanges compares those afterwards.
    interfaceSelector.addValueListener(new ValueListener()
    {
      @Override
      public void valueChanged(final ValueEvent event) {
        selectPanel();
        setButtonsEnabled(hasUnappliedChanges());
        enableIdleTimeout();
      }
    });
    // Shared by every field and sub-panel: each edit clears old status messages and recomputes
    // whether Apply and Reset should be enabled.
    final ValueListener panelChangeListener = new ValueListener()
    {
      @Override
      public void valueChanged(final ValueEvent event) {
        statusBar.clear();
        setButtonsEnabled(hasUnappliedChanges());
      }
    };

    packetSelector =
                   new WRadioButtons<>("Packet Type",
                                       InterfaceSettings.PACKET_TYPE_TAGS,
                                       new String[] { "TCP", "RTU", "ASCII" },
                                       interfaceSettings.getPacketType(), false);
    packetSelector.setToolTipText("Type of packet");
    packetSelector.setMnemonic(KeyEvent.VK_T);
    // Index 7 of "Packet Type" is the "T" of "Type", so the underline sits under the mnemonic
    // letter rather than the "t" in "Packet".
    packetSelector.getLabel().setDisplayedMnemonicIndex(7);
    packetSelector.addValueListener(panelChangeListener);

    eomTimeoutField =
                    new WIntegerField(statusBar, "EOM Timeout",
                                      InterfaceSettings.MIN_EOM_TIMEOUT,
                                      InterfaceSettings.MAX_EOM_TIMEOUT,
                                      interfaceSettings.getEomTimeout());
    eomTimeoutField.setToolTipText("Timeout for end-of-message (in milliseconds)");
    eomTimeoutField.setMnemonic(KeyEvent.VK_E);
    eomTimeoutField.setWidthChars(10);
    eomTimeoutField.addValueListener(panelChangeListener);

    // Starts at 0; the real value comes from getValuesFromModel at the end of the constructor.
    idleTimeoutField =
                     new WIntegerField(
                                       statusBar,
                                       "Idle timeout",
                                       0,
                                       InterfaceSettings.MAX_IDLE_TIMEOUT, 0);
    idleTimeoutField.setToolTipText("<html>Period in seconds after which a connection will be closed if idle.<br>A value of 0 will disable the timeout.");
    idleTimeoutField.setMnemonic(KeyEvent.VK_M);
    idleTimeoutField.setWidthChars(10);
    idleTimeoutField.addValueListener(panelChangeListener);

    alwaysRespondCheckBox =
                          new WCheckBox("Responses", toMaster ? "Always Respond"
                                                              : "Always Responds",
                                        interfaceSettings.getAlwaysRespond());
    alwaysRespondCheckBox.setToolTipText(toMaster ? "Whether to send response"
                                                    + " to broadcast requests,"
                                                    + " and use exceptions 10/11"
                                                  : "Whether slave sends response"
                                                    + " to broadcast requests,"
                                                    + " and uses exceptions"
                                                    + " 10/11");
    alwaysRespondCheckBox.setMnemonic(KeyEvent.VK_A, 10);
    alwaysRespondCheckBox.addValueListener(panelChangeListener);

    interfaceLabel = new JLabel("");

    // Cards are named by interface tag so that selectPanel can show one directly from the selector
    // value.
    interfacesPanel = new JPanel();
    interfacesPanel.setLayout(new CardLayout());
    interfacesPanel.add(tcpPanel.getPanel(), "tcp");
    tcpPanel.addValueListener(panelChangeListener);
    interfacesPanel.add(udpPanel.getPanel(), "udp");
    udpPanel.addValueListener(panelChangeListener);
    interfacesPanel.add(serialPanel.getPanel(), "serial");
    serialPanel.addValueListener(panelChangeListener);

    gridPanel.addComponent(interfaceSelector);
    gridPanel.addComponent(packetSelector);
    gridPanel.addComponent(eomTimeoutField);
    gridPanel.addComponent(idleTimeoutField);
    gridPanel.addComponent(alwaysRespondCheckBox);
    gridPanel.addComponent(interfaceLabel, new JLabel());

    GridBagConstraints constraints = gridPanel.createConstraints();
    constraints.gridwidth = 2;
    constraints.insets = new Insets(0, 0, 0, 0);

    // The sub-panel area spans both grid columns and has no insets.
    gridPanel.add(interfacesPanel, constraints);

    // Apply writes to the model only when every check passes; otherwise the model is left
    // unchanged.
    applyButton = buttonPanel.addButton("Apply", null, new ActionListener()
    {
      @Override
      public void actionPerformed(final ActionEvent e) {
        if (checkValues()) {
          putValuesToModel();
        }
      }
    });
    resetButton = buttonPanel.addButton("Reset", null, new ActionListener()
    {
      @Override
      public void actionPerformed(final ActionEvent e) {
        reset();
      }
    });
    resetButton.setMnemonic(KeyEvent.VK_R);
    buttonPanel.addButton(getHelpAction());

    // The master-side interface is editable only when the backend is a slave, and the slave-side
    // interface only when it is a master. Both also need the backend to be stopped, and Apply and
    // Reset further need unapplied changes.
    frontend.addBackendStateListener(new BackendState.Listener()
    {
      @Override
      public void stateChanged(final BackendState state) {
        boolean bEnable = ((toMaster) ? state.isSlave : state.isMaster);
        interfaceSelector.setEnabled(bEnable && state.isStopped);
        packetSelector.setEnabled(bEnable && state.isStopped);
        eomTimeoutField.setEnabled(bEnable && state.isStopped);
        alwaysRespondCheckBox.setEnabled(bEnable && state.isStopped);
        interfaceLabel.setEnabled(bEnable && state.isStopped);
        enableIdleTimeout();
        tcpPanel.setEnabled(bEnable, state);
        udpPanel.setEnabled(bEnable, state);
        serialPanel.setEnabled(bEnable, state);
        setButtonsEnabled(bEnable && state.isStopped && hasUnappliedChanges());
      }
    });

    // Any model change, whether from Apply or from loading XML, reloads the widgets and discards
    // edits that have not been applied.
    interfaceSettings.addValueListener(new ValueListener()
    {
      @Override
      public void valueChanged(final ValueEvent event) {
        getValuesFromModel();
      }
    });

    // Fills the widgets, selects the matching card and disables the buttons.
    getValuesFromModel();
  }

  /**
   * The idle timeout follows the same role and stopped rules as the other fields. On the master
   * side it is also enabled only while tcp is selected, and on the slave side for any interface.
   */
  private void enableIdleTimeout() {
    idleTimeoutField.setEnabled(((toMaster) ? frontend.isSlave()
                                            : frontend.isMaster())
                                && frontend.isStopped()
                                && (!toMaster || interfaceSelector
                                  .getValue().equals("tcp")));
  }

  @Override
  public JPanel getPanel() {
    return outerPanel;
  }

  @Override
  public String getTag() {
    return (toMaster) ? "master_interface" : "slave_interface";
  }

  @Override
  public String getName() {
    return name;
  }

  @Override
  public Action getHelpAction() {
    return frontend.getHelpAction("interface_settings");
  }

  @Override
  public JButton getDefaultButton() {
    return applyButton;
  }

  @Override
  public String getToolTipText() {
    return null;
  }

  @Override
  public void selected() {
    /* do nothing */
  }

  @Override
  public void reset() {
    getValuesFromModel();
  }

  /**
   * True when the backend is stopped and in the role whose settings this panel edits.
   */
  public boolean isEnabled() {
    return (frontend.isStopped()
            && ((toMaster) ? frontend.isSlave() : frontend.isMaster()));
  }

  /**
   * Compares every top-level widget with the model. For the sub-panels, only the shown one is
   * compared, with its own settings object.
   */
  @Override
  public boolean hasUnappliedChanges() {
    boolean rval = false;

    if (interfaceSelector.hasValueChanged(interfaceSettings.getInterfaceTag())) {
      rval = true;
    }
    if (packetSelector.hasValueChanged(interfaceSettings.getPacketType())) {
      rval = true;
    }
    if (eomTimeoutField.hasValueChanged(interfaceSettings.getEomTimeout())) {
      rval = true;
    }
    if (idleTimeoutField.hasValueChanged(interfaceSettings.getIdleTimeout())) {
      rval = true;
    }
    if (alwaysRespondCheckBox.hasValueChanged(interfaceSettings
      .getAlwaysRespond())) {
      rval = true;
    }
    if (subPanel.haveValuesChanged(subModel)) {
      rval = true;
    }
    return rval;
  }

  @Override
  public boolean hasError() {
    return statusBar.hasError();
  }

  /**
   * If serial is chosen but unavailable, the selector reverts to the model's interface, or to tcp
   * when the model itself holds serial, and nothing else changes.
   */
  private void selectPanel() {
    String iface = interfaceSelector.getValue();
    statusBar.clear();

    // If someone selects serial interface and serial comms are not installed,
    // reset to the previous interface type.
    if (iface.equals("serial") && !SerialConnection.isAvailable()) {
      statusBar.showWarning("Serial comms not available");
      String interfaceTag0 = interfaceSettings.getInterfaceTag();
      if (interfaceTag0.equals("serial")) {
        interfaceTag0 = "tcp";
      }
      interfaceSelector.setValue(interfaceTag0);
      return;
    }

    ((CardLayout) interfacesPanel.getLayout()).show(interfacesPanel, iface);
    // Choosing tcp or udp forces tcp packets and always respond, and choosing serial forces rtu
    // packets and no always respond; getValuesFromModel then replaces these with the model's
    // values.
    if (iface.equals("tcp")) {
      subPanel = tcpPanel;
      subModel = interfaceSettings.getTcpSettings();
      alwaysRespondCheckBox.setValue(true);
      packetSelector.setValue("tcp");
    }
    else if (iface.equals("udp")) {
      subPanel = udpPanel;
      subModel = interfaceSettings.getUdpSettings();
      alwaysRespondCheckBox.setValue(true);
      packetSelector.setValue("tcp");
    }
    else {
      subPanel = serialPanel;
      subModel = interfaceSettings.getSerialSettings();
      alwaysRespondCheckBox.setValue(false);
      packetSelector.setValue("rtu");
    }
    interfaceLabel.setText(subPanel.getName() + ":");
    // The newly shown sub-panel is reloaded from its settings on each switch, so edits made in it
    // before switching away are dropped.
    subPanel.getValuesFromModel(subModel);
  }

  /**
   * Short-circuits, so it stops at the first field that fails its check.
   */
  private boolean checkValues() {
    return interfaceSelector.checkValue() && packetSelector.checkValue()
           && eomTimeoutField.checkValue() && idleTimeoutField.checkValue()
           && alwaysRespondCheckBox.checkValue() && subPanel.checkValues();
  }

  /**
   * Every change to the button state also notifies status listeners.
   */
  private void setButtonsEnabled(final boolean val) {
    Gui.setEnabled(applyButton, val);
    Gui.setEnabled(resetButton, val);
    fireStatusChanged();
  }

  /**
   * The interface is set and selectPanel runs before the packet and always-respond fields are
   * filled, so the defaults that selectPanel forces are overwritten by the model's stored values.
   */
  private void getValuesFromModel() {
    statusBar.clear();

    interfaceSelector.setValue(interfaceSettings.getInterfaceTag());
    selectPanel();
    packetSelector.setValue(interfaceSettings.getPacketType());
    eomTimeoutField.setValue(interfaceSettings.getEomTimeout());
    idleTimeoutField.setValue(interfaceSettings.getIdleTimeout());
    alwaysRespondCheckBox.setValue(interfaceSettings.getAlwaysRespond());
    setButtonsEnabled(false);
  }

  /**
   * Only the shown sub-panel is written. fireValueChanged then triggers the model listener, which
   * reloads all widgets from the model and disables the buttons.
   */
  private void putValuesToModel() {
    interfaceSettings.setInterface(interfaceSelector.getValue());
    interfaceSettings.setPacketType(packetSelector.getValue());
    interfaceSettings.setEomTimeout(eomTimeoutField.getValue().intValue());
    interfaceSettings.setIdleTimeout(idleTimeoutField.getValue().intValue());
    interfaceSettings
      .setAlwaysRespond(alwaysRespondCheckBox.getValue().booleanValue());
    subPanel.putValuesToModel(subModel);
    interfaceSettings.fireValueChanged();
    setButtonsEnabled(false);
  }

  /**
   * Tells status listeners that this card's unapplied-change or error state may have changed.
   */
  private void fireStatusChanged() {
    statusListeners.fireValueChanged(this);
  }

  @Override
  public void addStatusListener(final ValueListener listener) {
    statusListeners.addListener(listener);
  }

  @Override
  public void removeStatusListener(final ValueListener listener) {
    statusListeners.removeListener(listener);
  }
}
