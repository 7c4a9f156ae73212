/*
 * Holds one side's interface choice (tcp, udp or serial), packet type, end-of-message and idle
 * timeouts and an always-respond flag, and owns the TCP, UDP and serial settings objects beneath
 * them. save writes the top-level values first, then nests each sub-settings object inside an
 * "interfaces" element. getXmlLoader returns a loader that hands each child tag to a value loader
 * or to a sub-settings loader. These loaders write fields directly, and listeners are told once,
 * in cleanup, when loading finishes. The setters never notify, so code that changes values through
 * them must call fireValueChanged afterwards.
 */
package uk.co.norrotec.modbusgui;

import java.io.IOException;

import uk.co.norrotec.event.ValueEventSource;
import uk.co.norrotec.event.ValueListener;
import uk.co.norrotec.io.SerialConnection;
import uk.co.norrotec.util.Reporter;
import uk.co.norrotec.xml.Xml;

/**
 * Stores settings for both serial & socket interfaces. Settings are
 * loaded/saved in XML format.
 */
public class InterfaceSettings implements Xml.Savable {
  /**
   * Mimimum possible EOM timeout in milliseconds.
   */
  public static final int MIN_EOM_TIMEOUT = 1;
  /**
   * Maximum possible EOM timeout in milliseconds.
   */
  public static final int MAX_EOM_TIMEOUT = 10000;

  /**
   * Maximum possible idle timeout in seconds.
   */
  public static final int MAX_IDLE_TIMEOUT = Integer.MAX_VALUE;

  /**
   * Allowed packet tags: the XML loader checks values against them and the settings panel uses
   * them as its radio button values.
   */
  public static final String[] PACKET_TYPE_TAGS = { "tcp", "rtu", "ascii" };

  private final SerialSettings serialSettings;
  private final TcpSettings tcpSettings;
  private final UdpSettings udpSettings;
  private final boolean toMaster;
  // tcp, udp or serial
  private String interfaceTag;
  // TCP, RTU or ASCII
  private String packetTag;
  // end-of-message timeout in ms
  private int eomTimeout;
  /**
   * Loading the "interface" element overwrites this flag, and a later "alwaysRespond" element then
   * overwrites it again.
   */
  private boolean alwaysRespond;
  // idle timeout socket connection in seconds
  private int idleTimeout;
  private final ValueEventSource listeners;

  /**
   * Defaults are a tcp interface with tcp packets, a 100 ms end-of-message timeout, always
   * respond, and an idle timeout of 0.
   */
  public InterfaceSettings(final Product product, final boolean toMaster) {
    this.toMaster = toMaster;
    tcpSettings = new TcpSettings(toMaster);
    udpSettings = new UdpSettings(toMaster);
    serialSettings = new SerialSettings();
    interfaceTag = "tcp";
    packetTag = "tcp";
    eomTimeout = 100;
    alwaysRespond = true;
    idleTimeout = 0;
    listeners = new ValueEventSource();
  }

  public TcpSettings getTcpSettings() {
    return tcpSettings;
  }

  public UdpSettings getUdpSettings() {
    return udpSettings;
  }

  public SerialSettings getSerialSettings() {
    return serialSettings;
  }

  public String getInterfaceTag() {
    return interfaceTag;
  }

  /**
   * The setters change the field only when the value differs, and they fire no event.
   */
  public void setInterface(final String newInterface) {
    if (!newInterface.equals(interfaceTag)) {
      interfaceTag = newInterface;
    }
  }

  public String getPacketType() {
    return packetTag;
  }

  public void setPacketType(final String newPacketType) {
    if (!newPacketType.equals(packetTag)) {
      packetTag = newPacketType;
    }
  }

  public int getEomTimeout() {
    return eomTimeout;
  }

  public void setEomTimeout(final int newTimeout) {
    if (newTimeout != eomTimeout) {
      eomTimeout = newTimeout;
    }
  }

  public boolean getAlwaysRespond() {
    return alwaysRespond;
  }

  public void setAlwaysRespond(final boolean value) {
    if (value != alwaysRespond) {
      alwaysRespond = value;
    }
  }

  public int getIdleTimeout() {
    return idleTimeout;
  }

  /**
   * Assigns the value with no comparison and no event.
   */
  public void setIdleTimeout(final int secs) {
    idleTimeout = secs;
  }

  @Override
  public void save(final Xml.Saver saver)
    throws IOException
  {
    // The TCP interface is saved as "socket"
    saver.saveValue("interface", interfaceTag.equals("tcp") ? "socket" : (interfaceTag
      .equals("udp") ? "udp" : interfaceTag));
    saver.saveValue("packet", packetTag);
    saver.saveValue("eomTimeout", eomTimeout);
    saver.saveValue("alwaysRespond", alwaysRespond);
    saver.saveValue("idleTimeout", idleTimeout);
    // Sub-settings are saved after the top-level values so that they all sit in one "interfaces"
    // element, which the loader's "interfaces" branch reads back.
    saver.startTag("interfaces");
    saver.saveValue("socket", tcpSettings);
    saver.saveValue("udpsocket", udpSettings);
    saver.saveValue("serial", serialSettings);
    saver.endTag("interfaces");
  }

  /**
   * The reporter is checked here rather than at load time because only the serial branch uses it,
   * and a missing reporter would otherwise go unnoticed until a serial interface was loaded.
   */
  public Xml.Loader getXmlLoader(final Reporter reporter) {
    if (reporter == null) {
      throw new NullPointerException("reporter must not be null");
    }
    return new XmlLoader(reporter);
  }

  private class XmlLoader
    extends Xml.AbstractLoader
  {
    private final Reporter reporter;

    XmlLoader(final Reporter reporter) {
      this.reporter = reporter;
    }

    @Override
    public Xml.Loader startChild(final String tag) {
      if (tag.equalsIgnoreCase("interfaces")) {
        // Loader for the children of "interfaces": each known tag goes to that sub-settings
        // object's own loader, and any other tag gets null.
        return new Xml.AbstractLoader()
        {
          @Override
          public Xml.Loader startChild(final String tag0) {
            if (tag0.equalsIgnoreCase("socket")) {
              return tcpSettings.getXmlLoader();
            }
            if (tag0.equalsIgnoreCase("udpsocket")) {
              return udpSettings.getXmlLoader();
            }
            if (tag0.equalsIgnoreCase("serial")) {
              return serialSettings.getXmlLoader();
            }
            return null;
          }
        };
      }
      if (tag.equalsIgnoreCase("interface")) {
        // Both the saved names and the internal tags are accepted
        final String[] interfaceTags = { "socket", "udpsocket", "serial", "tcp",
            "udp" };
        return new Xml.StringLoader(interfaceTags, new Xml.Receiver<String>()
        {
          @Override
          public void receive(final String value) {
            // Both "socket" and "tcp" become the internal tag "tcp"; socket interfaces force
            // alwaysRespond to true.
            if (value.equals("socket") || value.equals("tcp")) {
              interfaceTag = "tcp";
              alwaysRespond = true;
            }
            if (value.equals("udpsocket") || value.equals("udp")) {
              interfaceTag = "udp";
              alwaysRespond = true;
            }
            else if (value.equals("serial")) {
              // When serial comms are unavailable a warning is reported, and interfaceTag and
              // alwaysRespond keep their previous values.
              if (!SerialConnection.isAvailable()) {
                reporter.warn("I101", "Serial comms not available");
              }
              else {
                interfaceTag = "serial";
                alwaysRespond = false;
              }
            }
          }
        });
      }
      if (tag.equalsIgnoreCase("packet")) {
        return new Xml.StringLoader(PACKET_TYPE_TAGS, new Xml.Receiver<String>()
        {
          @Override
          public void receive(final String value) {
            // An empty value leaves the previous packet tag in place.
            if (!value.equals("")) {
              packetTag = value;
            }
          }
        });
      }
      if (tag.equalsIgnoreCase("eomTimeout")) {
        // Values are limited to 1 to 10000 ms.
        return new Xml.IntegerLoader(MIN_EOM_TIMEOUT, MAX_EOM_TIMEOUT, new Xml.Receiver<Integer>()
        {
          @Override
          public void receive(final Integer value) {
            eomTimeout = value;
          }
        });
      }
      if (tag.equalsIgnoreCase("alwaysRespond")) {
        return new Xml.BooleanLoader(new Xml.Receiver<Boolean>()
        {
          @Override
          public void receive(final Boolean value) {
            alwaysRespond = value;
          }
        });
      }
      if (tag.equalsIgnoreCase("idleTimeout")) {
        return new Xml.IntegerLoader(0, MAX_IDLE_TIMEOUT, new Xml.Receiver<Integer>()
        {
          @Override
          public void receive(final Integer value) {
            idleTimeout = value;
          }
        });
      }
      return null;
    }

    /**
     * When this element ends, an idle timeout held by the TCP settings replaces the top-level one
     * if it is zero or more. For example, a socket timeout of 30 overrides a top-level value of
     * 60, and a negative socket value keeps the 60.
     */
    @Override
    public void end(final String tag) {
      // Check for idleTimeout in socket interface and use in preference to the
      // top-level tag
      final int socketTimeout = tcpSettings.getIdleTimeout();
      if (socketTimeout >= 0) {
        idleTimeout = socketTimeout;
      }
    }

    /**
     * Notifies listeners once after the whole element has loaded, so the panel reloads its widgets
     * with the final values.
     */
    @Override
    public void cleanup() {
      fireValueChanged();
    }
  }

  public void addValueListener(final ValueListener listener) {
    listeners.addListener(listener);
  }

  public void removeValueListener(final ValueListener listener) {
    listeners.removeListener(listener);
  }

  /**
   * Public so the settings panel can notify listeners after applying values through the setters.
   */
  public void fireValueChanged() {
    listeners.fireValueChanged(this);
  }

}
