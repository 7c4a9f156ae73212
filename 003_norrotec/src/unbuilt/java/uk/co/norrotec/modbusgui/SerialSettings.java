/*
 * Holds the serial-line parameters (port name, speed, parity, data bits, stop bits and RTS mode)
 * and writes them to and reads them back from XML. The setters only assign fields and fire no
 * event, so code that changes values must call fireValueChanged itself to notify listeners. When
 * loading, the inner XmlLoader hands each known child element to a typed loader whose receiver
 * writes straight into the enclosing instance's fields. Once loading finishes, cleanup fires a
 * single change event.
 */
package uk.co.norrotec.modbusgui;

import java.io.IOException;

import uk.co.norrotec.event.ValueEventSource;
import uk.co.norrotec.event.ValueListener;
import uk.co.norrotec.util.Reporter;
import uk.co.norrotec.xml.Xml;

public class SerialSettings implements Xml.Savable {

  /**
   * Each tag array is passed to the matching StringLoader below when the corresponding element is
   * read back from XML.
   */
  private static final String[] PARITY_TAGS = {
    "none", "odd", "even"
  };
  private static final String[] DATA_BITS_TAGS = {
    "7", "8"
  };
  private static final String[] STOP_BITS_TAGS = {
    "1", "2"
  };
  private static final String[] RTS_TAGS = {
    "high", "flow", "rs485"
  };

  private String portName;
  private int speed;
  private String parity;
  private int databits;
  private int stopbits;
  private String rts;

  private final ValueEventSource listeners;

  /**
   * The defaults stand until a setter or an XML load replaces them: empty port name, 19200 baud,
   * even parity, 8 data bits, 1 stop bit and RTS "high".
   */
  public SerialSettings() {
    this.listeners = new ValueEventSource();
    this.portName = "";
    this.speed = 19200;
    this.parity = "even";
    this.databits = 8;
    this.stopbits = 1;
    this.rts = "high";
  }

  public String getTag() {
    return "serial";
  }

  public String getPortName() {
    return portName;
  }

  /**
   * The argument must not be null, because equals is called on it. The field is written only when
   * the value differs, and no listener is told.
   */
  public void setPortName(String portName) {
    if (!portName.equals(this.portName)) {
      this.portName = portName;
    }
  }

  public int getSpeed() {
    return speed;
  }

  public void setSpeed(int speed) {
    if (speed != this.speed) {
      this.speed = speed;
    }
  }

  public int getDataBits() {
    return databits;
  }

  public void setDataBits(int databits) {
    if (databits != this.databits) {
      this.databits = databits;
    }
  }

  public int getStopBits() {
    return stopbits;
  }

  public void setStopBits(int stopbits) {
    if (stopbits != this.stopbits) {
      this.stopbits = stopbits;
    }
  }

  public String getParity() {
    return parity;
  }

  public void setParity(String parity) {
    if (parity != this.parity) {
      this.parity = parity;
    }
  }

  public String getRts() {
    return rts;
  }

  public void setRts(String rts) {
    if (rts != this.rts) {
      this.rts = rts;
    }
  }

  public void addValueListener(ValueListener vl) {
    listeners.addListener(vl);
  }

  public void removeValueListener(ValueListener vl) {
    listeners.removeListener(vl);
  }

  /**
   * Passes this settings object as the event source to every registered listener; callers use it
   * after a batch of setter calls.
   */
  public void fireValueChanged() {
    listeners.fireValueChanged(this);
  }

  /**
   * Each field is written as a named value under the same child name that XmlLoader.startChild
   * matches on load, so the two lists must stay in step.
   */
  @Override
  public void save(final Xml.Saver saver) throws IOException {
    saver.saveValue("port", portName);
    saver.saveValue("speed", speed);
    saver.saveValue("parity", parity);
    saver.saveValue("databits", databits);
    saver.saveValue("stopbits", stopbits);
    saver.saveValue("rts", rts);
  }

  public Xml.Loader getXmlLoader(boolean isTester, Reporter reporter) {
    return new XmlLoader(isTester, reporter);
  }

  private class XmlLoader extends Xml.AbstractLoader {

    private final boolean selected;
    private final Reporter reporter;

    XmlLoader(boolean selected, Reporter reporter) {
      this.selected = selected;
      this.reporter = reporter;
    }

    /**
     * Maps each child element name to a loader whose receiver assigns the parsed value to the
     * enclosing SerialSettings field. Values arrive one element at a time, in whatever order the
     * file holds them.
     */
    @Override
    public Xml.Loader startChild(String name) {
      if (name.equals("port")) {
        return new Xml.StringLoader(new Xml.Receiver<String>() {
          @Override
          public void receive(String value) {
            portName = value;
          }
        });
      } else if (name.equals("speed")) {
        // Speed is read as an integer with bounds 0 to Integer.MAX_VALUE.
        return new Xml.IntegerLoader(0, Integer.MAX_VALUE,
            new Xml.Receiver<Integer>() {
          @Override
          public void receive(Integer value) {
            speed = value.intValue();
          }
        });
      } else if (name.equals("parity")) {
        return new Xml.StringLoader(PARITY_TAGS,
            new Xml.Receiver<String>() {
          @Override
          public void receive(String value) {
            parity = value;
          }
        });
      } else if (name.equals("databits")) {
        // Data bits are saved as an int but loaded as a string; for a value matching one of
        // DATA_BITS_TAGS, Integer.parseInt gives 7 or 8.
        return new Xml.StringLoader(DATA_BITS_TAGS,
            new Xml.Receiver<String>() {
          @Override
          public void receive(String value) {
            databits = Integer.parseInt(value);
          }
        });
      } else if (name.equals("stopbits")) {
        // Stop bits follow the same pattern, turning "1" or "2" into the int field.
        return new Xml.StringLoader(STOP_BITS_TAGS,
            new Xml.Receiver<String>() {
          @Override
          public void receive(String value) {
            stopbits = Integer.parseInt(value);
          }
        });
      } else if (name.equals("rts")) {
        return new Xml.StringLoader(RTS_TAGS,
            new Xml.Receiver<String>() {
          @Override
          public void receive(String value) {
            rts = value;
          }
        });
      } else {
        // Any element name not listed above gets a null loader.
        return null;
      }
    }

    /**
     * Fires one change event after the element's children are handled, so listeners see one
     * notification per load rather than one per field.
     */
    @Override
    public void cleanup() {
      fireValueChanged();
    }
  }
}
