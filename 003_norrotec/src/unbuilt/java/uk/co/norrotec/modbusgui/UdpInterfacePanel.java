/*
 * Builds the settings form for a UDP socket link and moves values between its fields and a
 * UdpSettings model. Which fields are shown, and their labels, ranges and mnemonics, depend on
 * whether the link faces a master. Each visible field's change event is forwarded to the panel's
 * own listeners. getValuesFromModel fills the fields, checkValues validates them, valuesChanged
 * compares them with the model, and putValuesToModel writes them back and fires one model change;
 * fields are editable only while the backend is stopped.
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

public class UdpInterfacePanel
    implements
      SettingsSubPanel
{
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

  public UdpInterfacePanel (final Frontend frontend, final boolean toMaster, final StatusBar statusBar)
  {
    this.frontend = frontend;
    this.toMaster = toMaster;
    this.statusBar = statusBar;

    listeners = new ValueEventSource ();
    panel = new GridBagPanel ();

    // Shared by every visible field; it checks that events arrive on the Swing event dispatch
    // thread and re-fires them to this panel's listeners.
    final ValueListener valueListener = new ValueListener () {
      @Override
      public void valueChanged (final ValueEvent event)
      {
        Event.checkIsEventDispatchThread ();
        listeners.fireValueChanged (event);
      }
    };

    // For a master-facing link only the local fields are shown, labelled plainly as Host and Port;
    // otherwise the remote fields take those labels and the local ones follow as optional extras.
    if (toMaster) {
      // Remote fields are not shown when listening for a master
      remoteHostField = new WTextField (statusBar, "Remote host", true);
      // The range 0 to MAX_PORT with default 0 lets this hidden field hold the model's default
      // remote port of 0 without failing checkValues.
      remotePortField = new WIntegerField (statusBar, "Remote port", 0, MAX_PORT, 0);

      localHostField = new WTextField (statusBar, "Host", true);
      localHostField
          .setToolTipText ("<html>Host name or IP address on which to accept messages.<br>Leave empty for any address.</html>");
      localHostField.setMnemonic (KeyEvent.VK_O);
      localHostField.setWidthChars (25);
      localHostField.addValueListener (valueListener);
      panel.addComponent (localHostField);

      // A listening port must be a real port, so the range starts at MIN_PORT.
      localPortField = new WIntegerField (statusBar, "Port", MIN_PORT, MAX_PORT, 1);
      localPortField.setToolTipText ("Port number on which to listen");
      localPortField.setMnemonic (KeyEvent.VK_P);
      localPortField.setWidthChars (10);
      localPortField.addValueListener (valueListener);
      panel.addComponent (localPortField);
    } else {
      remoteHostField = new WTextField (statusBar, "Host", false);
      remoteHostField.setToolTipText ("Host name or IP address of slave");
      remoteHostField.setMnemonic (KeyEvent.VK_O);
      remoteHostField.setWidthChars (25);
      remoteHostField.addValueListener (valueListener);
      panel.addComponent (remoteHostField);

      remotePortField = new WIntegerField (statusBar, "Port", MIN_PORT, MAX_PORT, 1);
      remotePortField.setToolTipText ("Port number of slave");
      remotePortField.setMnemonic (KeyEvent.VK_P);
      remotePortField.setWidthChars (10);
      remotePortField.addValueListener (valueListener);
      panel.addComponent (remotePortField);

      localHostField = new WTextField (statusBar, "Local host", true);
      localHostField.setToolTipText (
          "<html>Host name or IP address of local interface to be<br>used to make connection to slave.<br>Leave empty for any interface.</html>");
      localHostField.setMnemonic (KeyEvent.VK_L);
      localHostField.setWidthChars (25);
      localHostField.addValueListener (valueListener);
      panel.addComponent (localHostField);

      // Unlike the remote port, 0 is allowed here so the system can allocate the local port.
      localPortField = new WIntegerField (statusBar, "Local port", 0, MAX_PORT, 0);
      localPortField.setToolTipText (
          "<html>Local port to be used to make connection to slave.<br>Set to 0 to allow dynamic allocation of the port.</html>");
      localPortField.setMnemonic (KeyEvent.VK_C);
      localPortField.setWidthChars (10);
      localPortField.addValueListener (valueListener);
      panel.addComponent (localPortField);
    }

    panel.addFiller ();

    panel.setBorder (BorderFactory.createEmptyBorder (5, 20, 0, 20));
  }

  @Override
  public JPanel getPanel ()
  {
    return panel;
  }

  @Override
  public boolean checkValues ()
  {
    // All four fields are checked, hidden ones included; the && chain stops at the first field
    // that fails.
    return remoteHostField.checkValue () && remotePortField.checkValue () && localHostField.checkValue ()
        && localPortField.checkValue ();
  }

  @Override
  public void getValuesFromModel (final Object model)
  {
    // The model must be a UdpSettings, or the cast throws ClassCastException.
    final UdpSettings settings = (UdpSettings) model;
    remoteHostField.setValue (settings.getRemoteHost ());
    remotePortField.setValue (settings.getRemotePort ());
    localHostField.setValue (settings.getLocalHost ());
    localPortField.setValue (settings.getLocalPort ());
  }

  @Override
  public void putValuesToModel (final Object model)
  {
    final UdpSettings settings = (UdpSettings) model;
    // Hosts are trimmed so stray spaces are not stored; the model's setters fire nothing, so one
    // fireValueChanged follows all four writes.
    settings.setRemoteHost (remoteHostField.getValue ().trim ());
    settings.setRemotePort (remotePortField.getValue ());
    settings.setLocalHost (localHostField.getValue ().trim ());
    settings.setLocalPort (localPortField.getValue ());
    settings.fireValueChanged ();
  }

  @Override
  public boolean valuesChanged (final Object model)
  {
    final UdpSettings settings = (UdpSettings) model;
    // True if any field differs from the model; checking stops at the first difference.
    return remoteHostField.valueChanged (settings.getRemoteHost ()) || remotePortField.valueChanged (settings.getRemotePort ())
        || localHostField.valueChanged (settings.getLocalHost ()) || localPortField.valueChanged (settings.getLocalPort ());
  }

  @Override
  public String getName ()
  {
    return "UDP Socket";
  }

  @Override
  public void setEnabled (final boolean enabled, final BackendState state)
  {
    Event.checkIsEventDispatchThread ();
    // A field is editable only when the caller enables it and the backend is stopped, so settings
    // cannot change while a link runs.
    remotePortField.setEnabled (enabled && state.isStopped);
    remoteHostField.setEnabled (enabled && state.isStopped);
    localPortField.setEnabled (enabled && state.isStopped);
    localHostField.setEnabled (enabled && state.isStopped);
  }

  @Override
  public void addValueListener (final ValueListener listener)
  {
    listeners.addListener (listener);
  }

  @Override
  public void removeValueListener (final ValueListener listener)
  {
    listeners.removeListener (listener);
  }

  @Override
  public String getTag ()
  {
    // Same tag as UdpSettings.getTag.
    return "udp";
  }
}
