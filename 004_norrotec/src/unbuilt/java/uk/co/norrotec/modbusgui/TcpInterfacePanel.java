/*
 * Builds a Swing form for TCP connection settings and copies values between its fields and a
 * TcpSettings model. The constructor chooses a layout from toMaster. When it is true, the form
 * shows only the local address and port to listen on. Otherwise it shows the remote host and port
 * plus an optional local interface and port. The idle timeout appears in both layouts. Every
 * visible field reports edits through one shared listener, which re-fires them to the panel's own
 * listeners. The model methods cast their argument, so only a TcpSettings may be passed to them.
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
    private final Frontend frontend;
    private final boolean toMaster;
    private final StatusBar statusBar;
    private WComponent<String> remoteHostField;
    private WComponent<Integer> remotePortField;
    private WComponent<String> localHostField;
    private WComponent<Integer> localPortField;
    private WComponent<Integer> idleTimeoutField;
    private GridBagPanel panel;
    /**
     * Listeners registered on this panel itself; they receive every value event relayed from the
     * visible fields.
     */
    private final ValueEventSource listeners;
    
    public TcpInterfacePanel(Frontend frontend, boolean toMaster, 
            StatusBar statusBar) {
        this.frontend = frontend;
        this.toMaster = toMaster;
        this.statusBar = statusBar;
        listeners = new ValueEventSource();
        panel = new GridBagPanel();
        // Relays each field's value event unchanged to this panel's listeners, calling
        // Event.checkIsEventDispatchThread first.
        ValueListener changeListener = new ValueListener() {
            @Override
            public void valueChanged(ValueEvent event) {
                Event.checkIsEventDispatchThread();
                listeners.fireValueChanged(event);
            }
        };
        if (toMaster) {
            // When toMaster, the remote host and port fields are created but never added to the
            // panel or given the listener. They still exist so that checkValues, the model methods
            // and setEnabled can use all five fields without null checks.
            remoteHostField = new WTextField(statusBar, "Remote host", true);
            remotePortField = new WIntegerField(statusBar, "Remote port", 0, 65535, 0);
            localHostField = new WTextField(statusBar, "Host", true);
            localHostField.setToolTipText("<html>Host name or IP address on which to accept connections.<br>Leave empty for any address.</html>");
            localHostField.setMnemonic(KeyEvent.VK_O);
            localHostField.setWidthChars(25);
            localHostField.addValueListener(changeListener);
            panel.addComponent(localHostField);
            // The 1..65535 bounds match the TcpSettings loader, which uses MIN_PORT for the local
            // port when toMaster.
            localPortField = new WIntegerField(statusBar, "Port", 1, 65535, 1);
            localPortField.setToolTipText("Port number on which to listen");
            localPortField.setMnemonic(KeyEvent.VK_P);
            localPortField.setWidthChars(10);
            localPortField.addValueListener(changeListener);
            panel.addComponent(localPortField);
        } else {
            remoteHostField = new WTextField(statusBar, "Host", false);
            remoteHostField.setToolTipText("Host name or IP address of slave");
            remoteHostField.setMnemonic(KeyEvent.VK_O);
            remoteHostField.setWidthChars(25);
            remoteHostField.addValueListener(changeListener);
            panel.addComponent(remoteHostField);
            remotePortField = new WIntegerField(statusBar, "Port", 1, 65535, 1);
            remotePortField.setToolTipText("Port number of slave");
            remotePortField.setMnemonic(KeyEvent.VK_P);
            remotePortField.setWidthChars(10);
            remotePortField.addValueListener(changeListener);
            panel.addComponent(remotePortField);
            localHostField = new WTextField(statusBar, "Local host", true);
            localHostField.setToolTipText("<html>Host name or IP address of local interface to be<br>used to make connection to slave.<br>Leave empty for any interface.</html>");
            // Mnemonics L and C are used because O and P are already taken by the host and port
            // fields above.
            localHostField.setMnemonic(KeyEvent.VK_L);
            localHostField.setWidthChars(25);
            localHostField.addValueListener(changeListener);
            panel.addComponent(localHostField);
            // The lower bound is 0 here, unlike the listening port, because 0 lets the local port
            // be allocated dynamically, as the tooltip says. The TcpSettings loader also accepts 0
            // for the local port when not toMaster.
            localPortField = new WIntegerField(statusBar, "Local port", 0, 65535, 0);
            localPortField.setToolTipText("<html>Local port to be used to make connection to slave.<br>Set to 0 to allow dynamic allocation of the port.</html>");
            localPortField.setMnemonic(KeyEvent.VK_C);
            localPortField.setWidthChars(10);
            localPortField.addValueListener(changeListener);
            panel.addComponent(localPortField);
        }
        // The idle timeout is the same in both modes and ranges up to Integer.MAX_VALUE, matching
        // MAX_IDLE_TIMEOUT in TcpSettings.
        idleTimeoutField = new WIntegerField(statusBar, "Idle timeout", 0, Integer.MAX_VALUE, 0);
        idleTimeoutField.setToolTipText("<html>Period in seconds after which a connection will be closed if idle.<br>A value of 0 will disable the timeout.");
        idleTimeoutField.setMnemonic(KeyEvent.VK_I);
        idleTimeoutField.setWidthChars(10);
        idleTimeoutField.addValueListener(changeListener);
        panel.addComponent(idleTimeoutField);
        panel.addFiller();
        // Empty border of 5 pixels above, 20 on the left and right, and none below.
        panel.setBorder(BorderFactory.createEmptyBorder(5, 20, 0, 20));
    }

    @Override
    public JPanel getPanel() {
        return panel;
    }

    @Override
    public boolean checkValues() {
        // Stops at the first field whose check fails, so no later field is checked once one is
        // invalid; hidden fields are checked too.
        return(remoteHostField.checkValue() && remotePortField.checkValue() &&
                localHostField.checkValue() && localPortField.checkValue() &&
                idleTimeoutField.checkValue());
    }

    @Override
    public void getValuesFromModel(Object model) {
        // Throws ClassCastException if the model is not a TcpSettings.
        TcpSettings settings = (TcpSettings) model;
        remoteHostField.setValue(settings.getRemoteHost());
        remotePortField.setValue(settings.getRemotePort());
        localHostField.setValue(settings.getLocalHost());
        localPortField.setValue(settings.getLocalPort());
        idleTimeoutField.setValue(settings.getIdleTimeout());
    }

    @Override
    public void putValuesToModel(Object model) {
        TcpSettings settings = (TcpSettings) model;
        // Host strings are trimmed before storing, so " localhost " is stored as "localhost". The
        // setters only assign, so listeners hear a single event from the fireValueChanged call at
        // the end, after all five values are set.
        settings.setRemoteHost(remoteHostField.getValue().trim());
        settings.setRemotePort(remotePortField.getValue());
        settings.setLocalHost(localHostField.getValue().trim());
        settings.setLocalPort(localPortField.getValue());
        settings.setIdleTimeout(idleTimeoutField.getValue());
        settings.fireValueChanged();
    }
    
    @Override
    public boolean haveValuesChanged(Object model) {
        // Calls hasValueChanged on every field, hidden ones included, and returns true if any of
        // them reports a difference from the model's current value.
        boolean changed = false;
        TcpSettings settings = (TcpSettings) model;
        if (remoteHostField.hasValueChanged(settings.getRemoteHost()))
            changed = true;
        if (remotePortField.hasValueChanged(settings.getRemotePort()))
            changed = true;
        if (localHostField.hasValueChanged(settings.getLocalHost()))
            changed = true;
        if (localPortField.hasValueChanged(settings.getLocalPort()))
            changed = true;
        if (idleTimeoutField.hasValueChanged(settings.getIdleTimeout()))
            changed = true;
        return(changed);
    }

    @Override
    public String getName() {
        return("TCP Socket");
    }

    @Override
    public void setEnabled(boolean enabled, BackendState state) {
        Event.checkIsEventDispatchThread();
        // Each field is editable only when the caller enables the panel and the backend is
        // stopped, so nothing can be edited while the backend runs.
        remotePortField.setEnabled(enabled && state.isStopped);
        remoteHostField.setEnabled(enabled && state.isStopped);
        localPortField.setEnabled(enabled && state.isStopped);
        localHostField.setEnabled(enabled && state.isStopped);
        idleTimeoutField.setEnabled(enabled && state.isStopped);
    }

    @Override
    public void addValueListener(ValueListener listener) {
        listeners.addListener(listener);
    }

    @Override
    public void removeValueListener(ValueListener listener) {
        listeners.removeListener(listener);
    }

    @Override
    public String getTag() {
        // Same tag that TcpSettings.getTag returns.
        return("tcp");
    }
}
