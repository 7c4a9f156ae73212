/*
 * Supplies a UDP connection from a host and port record shown in a UDP Socket form; the listening
 * flag only changes the help captions. openConnection checks the settings, returns an
 * IdleConnection when the context is restricted, and otherwise connects a datagram socket to the
 * host and port. setState lets the fields be edited only while the panel is enabled and active and
 * Modbus is stopped.
 */
package uk.co.norrotec.modbusgui;

import java.awt.event.KeyEvent;
import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.UnknownHostException;

import uk.co.norrotec.connection.Connection;
import uk.co.norrotec.connection.DatagramConnection;
import uk.co.norrotec.connection.IdleConnection;
import uk.co.norrotec.data.IntData;
import uk.co.norrotec.data.RecordData;
import uk.co.norrotec.data.StringData;
import uk.co.norrotec.ui.FieldForm;
import uk.co.norrotec.ui.FormItem;
import uk.co.norrotec.value.BoundedInt;
import uk.co.norrotec.value.RecordValue;
import uk.co.norrotec.value.StringValue;

/**
 * This is the panel that supplies a UDP socket connection.
 */

@SuppressWarnings("serial")
public final class UdpConnectionType extends ConnectionType {
    /**
     * The host/port record built in the constructor; openConnection casts it back to RecordData.
     */
    private Object settings;

    private FormItem hostNode;
    private FormItem portNode;
    private FieldForm udpGroup;

    public UdpConnectionType(ModbusGuiHost context,
                             boolean listening) {

        super(context);

        final StringValue host = new StringValue("localhost");

        hostNode =
            new FormItem("Host", "<html>Host name or IP address "
                                 + (listening
                                    ? "on which to accept messages<br>"
                                        + "Leave empty for any address"
                                    : "of slave") +
                                 "</html>");
        hostNode.setMnemonic(KeyEvent.VK_H);

        // Port is limited to 1..65535 and starts at 502, the standard Modbus TCP port.
        final BoundedInt port = new BoundedInt(1, 65535, 502);

        portNode =
            new FormItem("Port", "Port number "
                                 + (listening ? "on which to listen"
                                              : "of slave"));
        portNode.setMnemonic(KeyEvent.VK_P);

        String[] names = new String[] {"host", "port"};
        Class[] classes = new Class[] {StringData.class, IntData.class};
        // The record keys match the form's names, so each value pairs with its form item.
        RecordValue record = new RecordValue(names, classes);
        record.put("host", host);
        record.put("port", port);

        udpGroup = new FieldForm(names, new FormItem[] {hostNode, portNode});
        udpGroup.setCaption("UDP Socket");
        udpGroup.setLabel("UDP Socket");

        settings = record;
    }

    @Override
    public Object getSettings() {
        return settings;
    }

    @Override
    public FormItem getDescriptor() {
        return udpGroup;
    }

    @Override
    public String getTypeName() {
        return "udpsocket";
    }

    @Override
    public Connection openConnection() throws IOException {
        String host;
        // An empty host is rejected before the restriction check, so even a restricted context
        // fails without a host name.
        RecordData rec = (RecordData) settings;
        host = rec.getField("host").toString();
        if (host.equals(""))
            throw new IOException("Host name not specified");
        int port = ((IntData) rec.getField("port")).getValue();
        if (context.isRestricted())
            return new IdleConnection();
        // The socket is opened only after the checks pass. Connecting a datagram socket only fixes
        // the remote address used for later sends and receives.
        DatagramSocket socket = new DatagramSocket();
        try {
            socket.connect(InetAddress.getByName(host), port);
            return new DatagramConnection(socket);
        } catch (UnknownHostException e) {
            socket.close();
            throw new UnknownHostException("Unknown host: " + host);
        } catch (RuntimeException e) {
            socket.close();
            throw e;
        }
    }

    @Override
    public void close() {
        // null method
    }

    @Override
    public void setState(boolean active, boolean modbusRunning) {
        super.setState(active, modbusRunning);
        // This uses the active argument, not the inherited active field set by setActive.
        portNode.setEnabled(enabled && active && ! modbusRunning);
        hostNode.setEnabled(enabled && active && ! modbusRunning);
    }
}
