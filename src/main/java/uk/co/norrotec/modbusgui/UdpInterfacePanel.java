/*
 * Edits the host and port settings of a UDP link as one sub-panel of a settings card. The toMaster
 * flag picks the layout. When it is true the panel shows only the local host and port on which
 * messages are accepted. Otherwise it shows the slave's host and port, followed by the local
 * interface and port to send from. All four fields exist in both layouts and are checked, loaded
 * and saved together against a UdpSettings model. Edits to the shown fields are re-fired to this
 * panel's value listeners.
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
    implements SettingsSubPanel
{
    private final Frontend frontend;
    private final boolean toMaster;
    private final StatusBar statusBar;
    private WComponent<String> remoteHostField;
    private WComponent<Integer> remotePortField;
    private WComponent<String> localHostField;
    private WComponent<Integer> localPortField;
    private GridBagPanel panel;
    private final ValueEventSource listeners;

    public UdpInterfacePanel(Frontend frontend, boolean toMaster,
            StatusBar statusBar)
    {
        this.frontend = frontend;
        this.toMaster = toMaster;
        this.statusBar = statusBar;
        listeners = new ValueEventSource();

        panel = new GridBagPanel();

        // Must run on the Swing event thread; it passes the field event unchanged to the listeners
        // added through addValueListener.
        ValueListener changeListener = new ValueListener()
        {
            @Override
            public void valueChanged(ValueEvent event)
            {
                Event.checkIsEventDispatchThread();
                listeners.fireValueChanged(event);
            }
        };

        if (toMaster)
        {
            // In this layout the remote fields are created but never added to the panel or
            // listened to, yet they still take part in loading, checking and saving. The remote
            // port allows 0 here, matching the model default of 0 for this role.
            remoteHostField = new WTextField(statusBar, "Remote host", false);
            remotePortField = new WIntegerField(statusBar, "Remote port",
                    0, UdpSettings.MAX_PORT, 0);
            localHostField = new WTextField(statusBar, "Host", true);
            localHostField.setToolTipText("<html>Host name or IP address on " +
                    "which to accept messages.<br>" +
                    "Leave empty for any address.</html>");
            // Mnemonic is 'O' for hOst
            localHostField.setMnemonic(KeyEvent.VK_O);
            localHostField.setWidthChars(25);
            localHostField.addValueListener(changeListener);
            panel.addComponent(localHostField);

            // The listening port must be 1 to 65535 and starts at 1 until the model is loaded.
            localPortField = new WIntegerField(statusBar, "Port", UdpSettings.MIN_PORT,
                    UdpSettings.MAX_PORT, UdpSettings.MIN_PORT);
            localPortField.setToolTipText("Port number on which to listen");
            // Mnemonic is 'P' for Port
            localPortField.setMnemonic(KeyEvent.VK_P);
            localPortField.setWidthChars(10);
            localPortField.addValueListener(changeListener);
            panel.addComponent(localPortField);
        }
        else
        {
            remoteHostField = new WTextField(statusBar, "Host", false);
            remoteHostField.setToolTipText("Host name or IP address of slave");
            // Mnemonic is 'O' for hOst
            remoteHostField.setMnemonic(KeyEvent.VK_O);
            remoteHostField.setWidthChars(25);
            remoteHostField.addValueListener(changeListener);
            panel.addComponent(remoteHostField);

            remotePortField = new WIntegerField(statusBar, "Port", UdpSettings.MIN_PORT,
                    UdpSettings.MAX_PORT, UdpSettings.MIN_PORT);
            remotePortField.setToolTipText("Port number of slave");
            // Mnemonic is 'P' for Port
            remotePortField.setMnemonic(KeyEvent.VK_P);
            remotePortField.setWidthChars(10);
            remotePortField.addValueListener(changeListener);
            panel.addComponent(remotePortField);

            localHostField = new WTextField(statusBar, "Local host", true);
            localHostField.setToolTipText("<html>Host name or IP address of " +
                    "local interface to be<br>" +
                    "used to make connection to slave.<br>" +
                    "Leave empty for any interface.</html>");
            // Mnemonic is 'L' for Local host
            localHostField.setMnemonic(KeyEvent.VK_L);
            localHostField.setWidthChars(25);
            localHostField.addValueListener(changeListener);
            panel.addComponent(localHostField);

            // Unlike the other shown ports, 0 is accepted here and is the default.
            localPortField = new WIntegerField(statusBar, "Local port", 0,
                    UdpSettings.MAX_PORT, 0);
            localPortField.setToolTipText("<html>Local port to be used to " +
                    "make connection to slave.<br>" +
                    "Set to 0 to allow dynamic allocation of the port.</html>");
            // Mnemonic is 'C' for loCal port
            localPortField.setMnemonic(KeyEvent.VK_C);
            localPortField.setWidthChars(10);
            localPortField.addValueListener(changeListener);
            panel.addComponent(localPortField);
        }

        // Takes up the remaining space below the fields.
        panel.addFiller();

        panel.setBorder(BorderFactory.createEmptyBorder(5, 20, 0, 20));
    }

    @Override
    public JPanel getPanel()
    {
        return panel;
    }

    @Override
    public boolean checkValues()
    {
        // Stops at the first field that fails its check; in the master-facing layout this includes
        // the hidden remote fields.
        return remoteHostField.checkValue()
            && remotePortField.checkValue()
            && localHostField.checkValue()
            && localPortField.checkValue();
    }

    @Override
    public void getValuesFromModel(Object model)
    {
        UdpSettings settings = (UdpSettings)model;

        remoteHostField.setValue(settings.getRemoteHost());
        remotePortField.setValue(settings.getRemotePort());
        localHostField.setValue(settings.getLocalHost());
        localPortField.setValue(settings.getLocalPort());
    }

    @Override
    public void putValuesToModel(Object model)
    {
        UdpSettings settings = (UdpSettings)model;

        // Host names are stored without surrounding spaces. The model's setters fire no events, so
        // one change event is fired after all four values are in place.
        settings.setRemoteHost(remoteHostField.getValue().trim());
        settings.setRemotePort(remotePortField.getValue());
        settings.setLocalHost(localHostField.getValue().trim());
        settings.setLocalPort(localPortField.getValue());
        settings.fireValueChanged();
    }

    @Override
    public boolean haveValuesChanged(Object model)
    {
        // Compares every field and reports true if any of them differs from the model.
        boolean changed = false;
        UdpSettings settings = (UdpSettings)model;

        if (remoteHostField.hasValueChanged(settings.getRemoteHost()))
            changed = true;
        if (remotePortField.hasValueChanged(settings.getRemotePort()))
            changed = true;
        if (localHostField.hasValueChanged(settings.getLocalHost()))
            changed = true;
        if (localPortField.hasValueChanged(settings.getLocalPort()))
            changed = true;

        return changed;
    }

    @Override
    public String getName()
    {
        return "UDP Socket";
    }

    @Override
    public void setEnabled(boolean enabled, BackendState state)
    {
        Event.checkIsEventDispatchThread();

        // A field can be edited only when the caller enables the panel and the backend state
        // reports stopped.
        remotePortField.setEnabled(enabled && state.isStopped);
        remoteHostField.setEnabled(enabled && state.isStopped);
        localPortField.setEnabled(enabled && state.isStopped);
        localHostField.setEnabled(enabled && state.isStopped);
    }

    @Override
    public void addValueListener(ValueListener listener)
    {
        listeners.addListener(listener);
    }

    @Override
    public void removeValueListener(ValueListener listener)
    {
        listeners.removeListener(listener);
    }

    @Override
    public String getTag()
    {
        return "udp";
    }
}
