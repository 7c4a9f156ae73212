/*
 * Holds the device identification objects and the command-17 data array, saves both as XML and
 * rebuilds them from XML. The getters and setters copy values in and out, so callers never share
 * the stored instances. A ValueEvent is fired when a different DeviceId is set and again when an
 * XML load finishes.
 */
package uk.co.norrotec.modbusgui;

import java.io.IOException;

import uk.co.norrotec.event.ValueEventSource;
import uk.co.norrotec.event.ValueListener;
import uk.co.norrotec.modbus.DeviceId;
import uk.co.norrotec.util.Numeric;
import uk.co.norrotec.xml.Xml;

/**
 * Settings for the Device Identification objects and the command 17
 * response data.
 */
public class DeviceIdSettings implements Xml.Savable {
    
    private DeviceId deviceId;
    
    private Numeric.Value[] data;

    private final ValueEventSource listeners;
    
    public DeviceIdSettings(Product product) {
        // Default objects 0, 1 and 2 hold a fixed vendor name plus the product's name and version.
        deviceId = new DeviceId();
        deviceId.put(0, "Norrotec Limited");
        deviceId.put(1, product.getName());
        deviceId.put(2, product.getVersion());
        data = new Numeric.Value[0];
        listeners = new ValueEventSource();
    }

    public DeviceId getDeviceId() {
        return deviceId.clone();
    }

    public void setDeviceId(DeviceId newDeviceId) {
        // Equal content fires nothing. A different DeviceId is stored as a clone, so later edits
        // by the caller do not leak in.
        if (! newDeviceId.equals(deviceId)) {
            deviceId = newDeviceId.clone();
            listeners.fireValueChanged(this);
        }
    }

    public Numeric.Value[] getCmd17Data() {
        return data.clone();
    }

    public void setCmd17Data(Numeric.Value[] data) {
        // Array clone is shallow, so only the array itself is copied, not the Numeric.Value
        // elements.
        this.data = data.clone();
    }

    @Override
    public void save(Xml.Saver saver) throws IOException {
        saver.startTag("objects");
        DeviceIdXml.save(saver, deviceId);
        saver.endTag("objects");
        saver.saveValue("cmd17", data, 16);
    }

    public Xml.Loader getXmlLoader() {
        // Both fields are cleared before loading, so any tag missing from the XML leaves an empty
        // value rather than the previous one.
        deviceId = new DeviceId();
        data = new Numeric.Value[0];
        return new Xml.AbstractLoader() {
            
            @Override
            public Xml.Loader startChild(String tag) {
                if (tag.equals("objects"))
                    return DeviceIdXml.getXmlLoader(new Xml.Receiver<DeviceId>() {
                        
                        @Override
                        public void receive(DeviceId deviceId) {
                            DeviceIdSettings.this.deviceId = deviceId;           
                        }
                    });              
                if (tag.equals("cmd17"))
                    return new Xml.NumericArrayLoader(Numeric.Type.int8, 16, true,
                            new Xml.Receiver<Numeric.Value[]>() {
                                @Override
                                public void receive(Numeric.Value[] result) {
                                    data = result;
                                }
                            });
                // Any other child tag gets a null loader.
                return null;
            }
                      
            @Override
            public void cleanup() {
                // One change event covers the whole load, fired after the children have been
                // received.
                listeners.fireValueChanged(DeviceIdSettings.this);
            }
        };
    }
    
    public void addValueListener(ValueListener l) {
        listeners.addListener(l);
    }

    public void removeValueListener(ValueListener l) {
        listeners.removeListener(l);
    }
}
