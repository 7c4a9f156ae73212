/*
 * Holds one serial port's settings with defaults of 9600 baud, 8 data bits, no parity, 1 stop bit,
 * RTS high and an empty port name. The setters only store values; listeners are notified when
 * fireValueChanged is called, which callers do after a batch of sets and XmlLoader does in
 * cleanup. save writes each setting as a named XML element and XmlLoader reads the same names
 * back, limiting parity, data bits, stop bits and RTS to fixed tag lists. createConnection opens a
 * SerialConnection configured from the stored values.
 */
package uk.co.norrotec.modbusgui;

import java.io.IOException;

import uk.co.norrotec.event.ValueEventSource;
import uk.co.norrotec.event.ValueListener;
import uk.co.norrotec.io.HIOException;
import uk.co.norrotec.io.SerialConnection;
import uk.co.norrotec.util.Reporter;
import uk.co.norrotec.xml.Xml;

/**
 * Holds the port-settings that are edited by the SerialInterfacePanel.
 */

public class SerialSettings implements Xml.Savable {
    /**
     * Allowed XML values; the same strings are stored in the fields and passed to
     * SerialConnection.
     */
    private static final String[] PARITY_TAGS = { "none", "odd", "even"};
    private static final String[] DATA_BITS_TAGS = { "7", "8"};
    private static final String[] STOP_BITS_TAGS = { "1", "2"};
    private static final String[] RTS_TAGS = { "high", "flow", "rs485" };

    private String portName;
    private int speed;
    private String parity;
    private int databits;
    private int stopbits;
    private String rts;
    private final ValueEventSource listeners;
    
    public SerialSettings() {
        portName = "";
        speed = 9600;
        parity = "none";
        databits = 8;
        stopbits = 1;
        rts = "high";
        listeners = new ValueEventSource();
    }
    
    public String getTag() {
        return "serial";
    }
    
    public String getPortName() {
        return portName;
    }
    
    public void setPortName(String name) {
        // The name must not be null, as equals is called on it.
        if (!name.equals(portName)) {
            portName = name;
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
    
    public void setDataBits(int bits) {
        if (bits != databits) {
            databits = bits;
        }
    }
    
    public int getStopBits() {
        return stopbits;
    }
    
    public void setStopBits(int bits) {
        if (bits != stopbits) {
            stopbits = bits;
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

    public SerialConnection createConnection(Reporter reporter) throws IOException {
        // An empty port name fails with help id I119 before any connection is opened.
        if (portName.equals("")) {
            throw new HIOException("I119", "No serial port specified");
        }
        SerialConnection result = new SerialConnection(portName, reporter);
        // Line parameters are set before RTS control, both on the freshly created connection.
        result.setSerialPortParams(speed, databits, stopbits, parity);
        result.setRtsControl(rts);
        return result;
    }
    
    public void addValueListener(ValueListener valueListener) {
        listeners.addListener(valueListener);
    }
    
    public void removeValueListener(ValueListener valueListener) {
        listeners.removeListener(valueListener);
    }
    
    public void fireValueChanged() {
        // Notifies with this object as the source; the setters do not call this themselves.
        listeners.fireValueChanged(this);
    }

    public void save(Xml.Saver saver) throws IOException {
        // Element names match those XmlLoader.startChild recognises.
        saver.saveValue("port", portName);
        saver.saveValue("speed", speed);
        saver.saveValue("parity", parity);
        saver.saveValue("databits", databits);
        saver.saveValue("stopbits", stopbits);
        saver.saveValue("rts", rts);
    }

    public Xml.Loader getXmlLoader() {
        return new XmlLoader();
    }

    private class XmlLoader extends Xml.AbstractLoader {
        XmlLoader() {
        }

        public Xml.Loader startChild(String qName) {
            if (qName.equalsIgnoreCase("port")) {
                return new Xml.StringLoader(new Xml.Receiver<String>() {
                    public void receive(String value) {
                        portName = value;
                    }
                });
            }
            if (qName.equalsIgnoreCase("speed")) {
                // Accepts any integer from 0 to Integer.MAX_VALUE, so a saved speed of 0 loads
                // without error.
                return new Xml.IntegerLoader(0, Integer.MAX_VALUE, new Xml.Receiver<Integer>() {
                    public void receive(Integer value) {
                        speed = value;
                    }
                });
            }
            if (qName.equalsIgnoreCase("parity")) {
                return new Xml.StringLoader(PARITY_TAGS, new Xml.Receiver<String>() {
                    public void receive(String value) {
                        parity = value;
                    }
                });
            }
            if (qName.equalsIgnoreCase("databits")) {
                return new Xml.StringLoader(DATA_BITS_TAGS, new Xml.Receiver<String>() {
                    public void receive(String value) {
                        // The tag list only lets through "7" or "8", so parsing cannot fail here.
                        databits = Integer.parseInt(value);
                    }
                });
            }
            if (qName.equalsIgnoreCase("stopbits")) {
                return new Xml.StringLoader(STOP_BITS_TAGS, new Xml.Receiver<String>() {
                    public void receive(String value) {
                        stopbits = Integer.parseInt(value);
                    }
                });
            }
            if (qName.equalsIgnoreCase("rts")) {
                return new Xml.StringLoader(RTS_TAGS, new Xml.Receiver<String>() {
                    public void receive(String value) {
                        rts = value;
                    }
                });
            }
            // Any other element name gets no loader.
            return null;
        }
        
        public void cleanup() {
            // Listeners are notified once, after all loaded values have been stored.
            fireValueChanged();
        }
    }

}
