/*
 * Holds one TCP endpoint configuration, builds a SocketConnection from it, and saves and loads it
 * as XML. The toMaster flag, fixed at construction, decides three things: the defaults, which keys
 * are saved, and where the unprefixed host and port keys load. When toMaster, the local side
 * defaults to localhost port 502 and the remote fields are not saved. Otherwise the remote side
 * defaults to localhost port 502 and the local port to 0. Setters only assign values. Listeners
 * are told only when fireValueChanged runs, whether called by a caller after a batch of sets or by
 * the XML loader's cleanup.
 */
package uk.co.norrotec.modbusgui;

import java.io.IOException;

import uk.co.norrotec.event.ValueEventSource;
import uk.co.norrotec.event.ValueListener;
import uk.co.norrotec.io.SocketConnection;
import uk.co.norrotec.util.Reporter;
import uk.co.norrotec.xml.Xml;

public class TcpSettings implements Xml.Savable {
    public static final int MIN_PORT = 1;
    public static final int MAX_PORT = 65535;
    /**
     * Upper bound the loader uses for idleTimeout, so any non-negative int is accepted.
     */
    public static final int MAX_IDLE_TIMEOUT = Integer.MAX_VALUE;
    private final boolean toMaster;
    private String remoteHost;
    private int remotePort;
    private String localHost;
    private int localPort;
    private int idleTimeout;
    private final ValueEventSource listeners;

    /**
     * toMaster cannot change after construction, because save and the loader both branch on it.
     */
    public TcpSettings(boolean toMaster) {
        this.toMaster = toMaster;
        if (toMaster) {
            remoteHost = "";
            remotePort = 0;
            localHost = "localhost";
            localPort = 502;
            idleTimeout = 0;
        } else {
            remoteHost = "localhost";
            remotePort = 502;
            localHost = "";
            localPort = 0;
            idleTimeout = 0;
        }
        listeners = new ValueEventSource();
    }
    
    public String getTag() {
        return("tcp");
    }

    public String getRemoteHost() {
        return remoteHost;
    }

    /**
     * Calls equals on the argument, so a null argument throws NullPointerException; no listener is
     * notified.
     */
    public void setRemoteHost(String remoteHost) {
        if (!remoteHost.equals(this.remoteHost))
            this.remoteHost = remoteHost;
    }

    public int getRemotePort() {
        return remotePort;
    }

    public void setRemotePort(int remotePort) {
        if (remotePort != this.remotePort)
            this.remotePort = remotePort;
    }
    
    public String getLocalHost() {
        return localHost;
    }

    public void setLocalHost(String localHost) {
        if (!localHost.equals(this.localHost))
            this.localHost = localHost;
    }

    public int getLocalPort() {
        return localPort;
    }

    public void setLocalPort(int localPort) {
        if (localPort != this.localPort)
            this.localPort = localPort;
    }

    public int getIdleTimeout() {
        return idleTimeout;
    }

    public void setIdleTimeout(int idleTimeout) {
        this.idleTimeout = idleTimeout;
    }    

    /**
     * Builds a new connection from the current host and port fields on each call.
     */
    public SocketConnection createConnection(Reporter reporter) {
        return(new SocketConnection(remoteHost, remotePort, localHost, 
                localPort, reporter));
    }

    public void addValueListener(ValueListener listener) {
        listeners.addListener(listener);
    }
        
    public void removeValueListener(ValueListener listener) {
        listeners.removeListener(listener);
    }
    
    /**
     * Sends this settings object as the event source to every registered listener; the setters
     * never call this themselves.
     */
    public void fireValueChanged() {
        listeners.fireValueChanged(this);
    }

    @Override
    public void save(Xml.Saver saver) throws IOException {
        // When toMaster, the remote host and port are not saved, so after a reload they keep their
        // constructor defaults of an empty host and port 0.
        if (!toMaster) {
            saver.saveValue("remotehost", remoteHost);
            saver.saveValue("remoteport", remotePort);
        }
        saver.saveValue("localhost", localHost);
        saver.saveValue("localport", localPort);
        saver.saveValue("idleTimeout", idleTimeout);
    }

    public Xml.Loader getXmlLoader() {
        return(new XmlLoader());
    }
    
    /**
     * Maps each child element name, ignoring case, to a loader whose receiver writes straight into
     * the outer fields; any other name gets null.
     */
    private class XmlLoader extends Xml.AbstractLoader {
        @Override
        public Xml.Loader startChild(String name) {
            if (name.equalsIgnoreCase("remotehost"))
                return(new Xml.StringLoader(new Xml.Receiver<String>() {
                    @Override
                    public void receive(String value) {
                        remoteHost = value;
                    }
                }));
            else if (name.equalsIgnoreCase("remoteport"))
                return(new Xml.IntegerLoader(MIN_PORT, MAX_PORT, new Xml.Receiver<Integer>() {
                    @Override
                    public void receive(Integer value) {
                        remotePort = value;
                    }
                }));
            else if (name.equalsIgnoreCase("localhost"))
                return(new Xml.StringLoader(new Xml.Receiver<String>() {
                    @Override
                    public void receive(String value) {
                        localHost = value;
                    }
                }));
            else if (name.equalsIgnoreCase("localport"))
                return(new Xml.IntegerLoader(toMaster ? MIN_PORT : 0, MAX_PORT, new Xml.Receiver<Integer>() {
                    // The local port range starts at 1 when toMaster and at 0 otherwise, matching
                    // the panel's field bounds.
                    @Override
                    public void receive(Integer value) {
                        localPort = value;
                    }
                }));
            else if (name.equalsIgnoreCase("idleTimeout"))
                return(new Xml.IntegerLoader(0, MAX_IDLE_TIMEOUT, new Xml.Receiver<Integer>() {
                    @Override
                    public void receive(Integer value) {
                        idleTimeout = value;
                    }
                }));
            // Unprefixed host/port apply to the local side when toMaster,
            // otherwise to the remote side.
            else if (name.equalsIgnoreCase("host"))
                return(new Xml.StringLoader(new Xml.Receiver<String>() {
                    @Override
                    public void receive(String value) {
                        if (toMaster)
                            localHost = value;
                        else
                            remoteHost = value;
                    }
                }));
            else if (name.equalsIgnoreCase("port"))
                return(new Xml.IntegerLoader(MIN_PORT, MAX_PORT, new Xml.Receiver<Integer>() {
                    @Override
                    public void receive(Integer value) {
                        if (toMaster)
                            localPort = value;
                        else
                            remotePort = value;
                    }
                }));
            else
                return null;
        }
        
        /**
         * Fires one change event for the whole load, because the receivers assign fields directly
         * without notifying anyone.
         */
        @Override
        public void cleanup() {
            fireValueChanged();
        }
    }
}
