/*
 * Holds the host and port for each end of a Modbus TCP link, with defaults and saved fields chosen
 * by whether the link faces a master. The setters change fields without notifying anyone, so a
 * caller sets the values it wants and then calls fireValueChanged once, and listeners see a
 * consistent set. save writes the fields as XML values. The XmlLoader returned by getXmlLoader
 * reads them back through receivers that assign fields directly, then fires a single change event
 * in cleanup after the element is read.
 */
package uk.co.norrotec.modbusgui;

import java.io.IOException;

import uk.co.norrotec.event.ValueEventSource;
import uk.co.norrotec.event.ValueListener;
import uk.co.norrotec.xml.Xml;

public class TcpSettings implements Xml.Savable
{
  private static final int MIN_PORT = 1;
  private static final int MAX_PORT = 65535;

  /**
   * Fixed at construction; chooses the defaults, which fields save writes, the lower bound
   * accepted for localport and which side plain host and port entries set.
   */
  private final boolean toMaster;
  private String remoteHost;
  private int remotePort;
  private String localHost;
  private int localPort;
  private final ValueEventSource listeners;

  public TcpSettings (final boolean toMaster)
  {
    this.toMaster = toMaster;

    // A master-facing link listens on localhost port 502 and has no remote end; otherwise it
    // connects to localhost port 502 from any local address, with local port 0.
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
    return "tcp";
  }

  public String getRemoteHost ()
  {
    return remoteHost;
  }

  public void setRemoteHost (final String remoteHost)
  {
    // The argument must not be null, since equals is called on it; no event is fired here.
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

  /**
   * Remote fields are written only when the link does not face a master, so for a master-facing
   * link they reload as the constructor defaults of empty host and port 0.
   */
  @Override
  public void save (final Xml.Saver saver)
      throws IOException
  {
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
      extends Xml.AbstractLoader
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
        // A master-facing link listens, so 1 is the floor; otherwise 0 is accepted, for example a
        // saved localport of 0 for an outgoing link still loads.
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
      // Receivers only assign fields, so this single notification is what tells listeners about
      // the loaded values.
      fireValueChanged ();
    }
  }
}
