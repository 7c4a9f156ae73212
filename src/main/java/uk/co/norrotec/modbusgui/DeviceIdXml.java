package uk.co.norrotec.modbusgui;

import java.io.IOException;
import java.util.ArrayList;

import uk.co.norrotec.modbus.DeviceId;
import uk.co.norrotec.util.ValueException;
import uk.co.norrotec.xml.Xml;

/**
 * DeviceId loader/saver.
 */
public final class DeviceIdXml {
	/**
	 * Prevent instantiation.
	 */
	private DeviceIdXml() {
	}
	
	/**
	 * Save DeviceId to XML file.
	 * @param	saver			Object which has a save method
	 * @param	deviceId		DeviceId object to save
	 * @throws	IOException		Error writing to file
	 */
	public static void save(Xml.Saver saver, DeviceId deviceId) throws IOException {
		ArrayList<Integer> ids = deviceId.getIds();
		for (Integer id : ids) {
			saver.startTag("object");
			// The ID is written in base 16, matching the loader's radix-16 IntegerLoader with
			// range 0–255.
			saver.saveValue("id", id, 16);
			String name = deviceId.getName(id);
			// An empty name is omitted; the loader defaults a missing name to "".
			if (!name.equals(""))
				saver.saveValue("name", name);
			saver.saveValue("value", deviceId.get(id));
			saver.endTag("object");
		}
	}
	
	public static Xml.Loader getXmlLoader(Xml.Receiver<DeviceId> receiver) {
		return new XmlLoader(receiver);
	}

	/**
	 * Load DeviceId from a file.
	 */
	private static class XmlLoader extends Xml.AbstractLoader {
		private final Xml.Receiver<DeviceId> receiver;
		private DeviceId deviceId;
		
		XmlLoader(Xml.Receiver<DeviceId> receiver) {
			this.receiver = receiver;
			deviceId = new DeviceId();
		}
		
		@Override
		public Xml.Loader startChild(String tag) {
			if (tag.equals("object")) {
				return new Xml.AbstractLoader() {
					int id;
					String name;
					String value;
					
					{
						// An id of -1 means no id element was seen, and such an object is dropped
						// in end. A missing name or value is loaded as "".
						id = -1;
						name = "";
						value = "";
					}
					
					/*
					 * Return object that will receive value from
					 * sub element of a parent.
					 * @param	tag		Child tag name
					 * @return	Object to process child element
					 */
					public Xml.Loader startChild(String tag) {
						if (tag.equals("id")) {
							return new Xml.IntegerLoader(0, 255, 16, new Xml.Receiver<Integer>() {
								public void receive(Integer value) {
									id = value;
								}
							});
						}
						else if (tag.equals("name")) {
							return new Xml.StringLoader(new Xml.Receiver<String>() {
								public void receive(String value) throws ValueException {
									name = value;
								}
							});
						}
						else if (tag.equals("value")) {
							return new Xml.StringLoader(new Xml.Receiver<String>() {
								public void receive(String newValue) throws ValueException {
									value = newValue;
								}
							});
						}
						return null;
					}

					/**
					 * Store the loaded object in the DeviceId, if an id was given.
					 * @param	tag		Text content of the element
					 * @throws	ValueException	Text content not allowed
					 */
					public void end(String tag) throws ValueException {
						// tag holds the element's text content; any text directly inside the
						// element is rejected.
						if (!tag.equals("")) {
							throw new ValueException("Value not allowed");
						}
						if (id >= 0) {
							deviceId.put(id, value);
							deviceId.setName(id, name);
						}
					}
				};
			}
			return null;
		}
		
		public void end(String tag) throws ValueException {
			if (!tag.equals("")) {
				throw new ValueException("Value not allowed");
			}
			// The receiver gets the DeviceId only once, after all object elements have loaded.
			receiver.receive(deviceId);
		}
	}
}
