package uk.co.norrotec.modbusgui;

import java.io.IOException;

import uk.co.norrotec.event.ValueEventSource;
import uk.co.norrotec.event.ValueListener;
import uk.co.norrotec.modbus.DeviceId;
import uk.co.norrotec.util.Numeric;
import uk.co.norrotec.xml.Xml;

/**
 * The Modbus server/slave device identification settings.
 */
public class DeviceIdSettings implements Xml.Savable {
	private DeviceId deviceId;
	private Numeric.Value[] data;
	private final ValueEventSource listeners;

	/**
	 * Object IDs 0, 1 and 2 are seeded from fixed text and the product's name and version. The
	 * Report Slave ID data starts empty, so getCmd17Data returns an empty array, never null.
	 */
	public DeviceIdSettings(Product product) {
		deviceId = new DeviceId();
		/* Vendor name, product code and revision objects */
		deviceId.put(0, "Example Devices Co");
		deviceId.put(1, product.getName()); 
		deviceId.put(2, product.getVersion());
		data = new Numeric.Value[0]; 

		listeners = new ValueEventSource();
	}
	
	/**
	 * Return a copy of the device ID.
	 * 
	 * @return The deviceId.
	 */
	public DeviceId getDeviceId() {
		// Hands out a clone so that setDeviceId stays the only route that replaces the stored ID
		// and notifies listeners.
		return deviceId.clone();
	}
	
	/**
	 * Set the device ID.
	 * 
	 * @param deviceId The new device ID.
	 */
	public void setDeviceId(DeviceId deviceId){
		// An equal ID is a no-op with no event. A different one is stored as a clone.
		if (!deviceId.equals(this.deviceId)) {
			this.deviceId = deviceId.clone();
			listeners.fireValueChanged(this);
		}
	}
	
	/** 
	 * Get the Report Slave ID data.
	 * To be used in response to Modbus command 0x11
	 * 
	 * @return A copy of the data
	 */
	public Numeric.Value[] getCmd17Data() {
		return data.clone();
	}
	/**
	 * Set the Report Slave ID data.
	 * To be used in response to Modbus command 0x11
	 * 
	 * @param newData The new data.
	 */
	public void setCmd17Data(Numeric.Value[] newData) {
		data = newData.clone();
	}
	
	/**
	 * Save the XML representation of this object.
	 * 
	 * @param saver Where to save the data to.
	 */
	@Override
	public void save(Xml.Saver saver) throws IOException {
		saver.startTag("objects");
		DeviceIdXml.save(saver, deviceId);
		saver.endTag("objects");
		// The 16 here must match the 16 given to the NumericArrayLoader in getXmlLoader, or saved
		// data will not load back the same.
		saver.saveValue("cmd17", data, 16);
	}

	public Xml.Loader getXmlLoader() {
		// Both fields are reset when the loader is created, before any child is read. An element
		// with no objects or cmd17 child therefore leaves an empty DeviceId and empty data, not
		// the previous values.
		deviceId = new DeviceId();
		data = new Numeric.Value[0];

		return new Xml.AbstractLoader() {

			@Override
			public Xml.Loader startChild(String tag) {
				if (tag.equalsIgnoreCase("objects")) {
					return DeviceIdXml.getXmlLoader(new Xml.Receiver<DeviceId>() {
						@Override
						public void receive(DeviceId obj) {
							deviceId = obj;
						}
					});
				} else if (tag.equalsIgnoreCase("cmd17")) {
					// Each element is read back as uint8, one value per byte of the Report Slave
					// ID data.
					return new Xml.NumericArrayLoader(uk.co.norrotec.util.Numeric.Type.uint8, 16, true, new Xml.Receiver<Numeric.Value[]>() {
						@Override
						public void receive(Numeric.Value[] obj) {
								data = obj;
						}
					});
				} else {
					return null;
				}
			}

			@Override
			public void cleanup() {
				// Listeners are notified once, after the whole element has been loaded, rather
				// than once per child.
				listeners.fireValueChanged(DeviceIdSettings.this);
			}
		};
	}
	
	public void addValueListener(ValueListener listener) {
		listeners.addListener(listener);
	}

	public void removeValueListener(ValueListener listener) {
		listeners.removeListener(listener);
	}

}
