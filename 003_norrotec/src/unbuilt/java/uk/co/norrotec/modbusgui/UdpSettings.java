/*
 * Holds the host and port for each end of a Modbus UDP link, with defaults chosen by whether the
 * link faces a master. UdpInterfacePanel writes the fields through the setters, which fire
 * nothing, and then calls fireValueChanged once; UdpInterface reads them when a connection or
 * server is opened. save and the loader from getXmlLoader store and restore the fields as XML
 * values, and the loader fires one change event when the element is done.
 */
package uk.co.norrotec.modbusgui;

import java.io.IOException;

import uk.co.norrotec.event.ValueEventSource;
import uk.co.norrotec.event.ValueListener;
import uk.co.norrotec.xml.Xml;

public class UdpSettings
    implements
      Xml.Savable
{
  private static final int MIN_PORT = 1;
  private static final int MAX_PORT = 65535;

  /**
   * Decides the defaults, whether remote values are saved, the localport minimum and the target of
   * plain host and port entries.
   */
  private final boolean toMaster;
  private String remoteHost;
  private int remotePort;
  private String localHost;
  private int localPort;
  private final ValueEventSource listeners;

  public UdpSettings (final boolean toMaster)
  {
    this.toMaster = toMaster;

    // Master-facing: listen on localhost port 502 with no remote end. Otherwise: send to localhost
    // port 502 from any local interface, local port 0.
    if (toMaster) {
      remoteHost = "";
      remotePort = 0;
      localHost = "localhost";
      localPort = 502;
    } else {
      remoteHost = "localhost";
      remotePort = 502;
      localHost = "";
      localPort = 0;
    }

    listeners = new ValueEventSource ();
  }

  public String getTag ()
  {
    return "udp";
  }

  public String getRemoteHost ()
  {
    return remoteHost;
  }

  public void setRemoteHost (final String remoteHost)
  {
    // Null is not accepted, as equals is called on the argument; listeners are not told until
    // fireValueChanged is called.
    if (!remoteHost.equals (this.remoteHost)) {
      this.remoteHost = remoteHost;
    }
  }

  public int getRemotePort ()
  {
    return remotePort;
  }

  public void setRemotePort (final int remotePort)
  {
    if (remotePort != this.remotePort) {
      this.remotePort = remotePort;
    }
  }

  public String getLocalHost ()
  {
    return localHost;
  }

  public void setLocalHost (final String localHost)
  {
    if (!localHost.equals (this.localHost)) {
      this.localHost = localHost;
    }
  }

  public int getLocalPort ()
  {
    return localPort;
  }

  public void setLocalPort (final int localPort)
  {
    if (localPort != this.localPort) {
      this.localPort = localPort;
    }
  }

  public void addValueListener (final ValueListener listener)
  {
    listeners.addListener (listener);
  }

  public void removeValueListener (final ValueListener listener)
  {
    listeners.removeListener (listener);
  }

  public void fireValueChanged ()
  {
    listeners.fireValueChanged (this);
  }

  @Override
  public void save (final Xml.Saver saver)
      throws IOException
  {
    // A master-facing link keeps no remote values in the saved XML, so after a reload they stay an
    // empty host and port 0.
    if (!toMaster) {
      saver.saveValue ("remotehost", remoteHost);
      saver.saveValue ("remoteport", remotePort);
    }

    saver.saveValue ("localhost", localHost);
    saver.saveValue ("localport", localPort);
  }

  public Xml.Loader getXmlLoader ()
  {
    return new XmlLoader ();
  }

  private class XmlLoader
      extends
        Xml.AbstractLoader
  {
    @Override
    public Xml.Loader startChild (final String name)
    {
      if (name.equals ("remotehost")) {
        return new Xml.StringLoader (new Xml.Receiver<String> () {
          @Override
          public void receive (final String value)
          {
            remoteHost = value;
          }
        });
      }

      if (name.equals ("remoteport")) {
        // Whatever toMaster is, a loaded remote port must be at least 1.
        return new Xml.IntegerLoader (MIN_PORT, MAX_PORT, new Xml.Receiver<Integer> () {
          @Override
          public void receive (final Integer value)
          {
            remotePort = value;
          }
        });
      }

      if (name.equals ("localhost")) {
        return new Xml.StringLoader (new Xml.Receiver<String> () {
          @Override
          public void receive (final String value)
          {
            localHost = value;
          }
        });
      }

      if (name.equals ("localport")) {
        // The minimum follows toMaster: 1 when listening for a master, 0 otherwise, so a saved
        // localport of 0 for an outgoing link still loads.
        return new Xml.IntegerLoader (toMaster ? 1 : 0, MAX_PORT, new Xml.Receiver<Integer> () {
          @Override
          public void receive (final Integer value)
          {
            localPort = value;
          }
        });
      }

      // Plain host/port set the local side for a master connection, the remote side otherwise
      if (name.equals ("host")) {
        return new Xml.StringLoader (new Xml.Receiver<String> () {
          @Override
          public void receive (final String value)
          {
            if (toMaster) {
              localHost = value;
            } else {
              remoteHost = value;
            }
          }
        });
      }
      if (name.equals ("port")) {
        return new Xml.IntegerLoader (MIN_PORT, MAX_PORT, new Xml.Receiver<Integer> () {
          @Override
          public void receive (final Integer value)
          {
            if (toMaster) {
              localPort = value;
            } else {
              remotePort = value;
            }
          }
        });
      }

      return null;
    }

    @Override
    public void cleanup ()
    {
      // Fields were set directly by the receivers above, so this is the only change event a load
      // produces.
      fireValueChanged ();
    }
  }
}
