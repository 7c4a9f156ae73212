/*
 * Holds the Modbus address map for the GUI, saves it as XML, rebuilds it from XML and notifies
 * value listeners when it changes. getAddressMap and setAddressMap return and store clones rather
 * than the caller's object. Loading fills a fresh AddressMap through nested loaders: a MapLoader
 * for each register or bit map, and value loaders for the scalar settings. The loaded map replaces
 * the current one only when the outer element ends.
 */
package uk.co.norrotec.modbusgui;

import java.io.IOException;

import uk.co.norrotec.event.ValueEventSource;
import uk.co.norrotec.event.ValueListener;
import uk.co.norrotec.modbus.AddressMap;
import uk.co.norrotec.xml.Xml;

public class AddressSettings implements Xml.Savable {
	
	private static final int MIN_BASE = 0;
	/**
	 * Bounds applied when loading base and size; size may be at most 0x10000 (65536).
	 */
	private static final int MAX_BASE = Integer.MAX_VALUE;
	private static final int MIN_SIZE = 0;
	private static final int MAX_SIZE = 0x10000;
	
	private AddressMap addressMap;
	private final ValueEventSource listeners
		= new ValueEventSource();
	
	public AddressSettings() {
		addressMap = new AddressMap();
	}

	public AddressMap getAddressMap() {
		return addressMap.clone();
	}
	
	public void setAddressMap(AddressMap addressMap) {
		// An equal map is ignored, so listeners fire only on a real change; addressMap must not be
		// null, as equals is called on it.
		if (! addressMap.equals(this.addressMap)) {
			this.addressMap = addressMap.clone();
			listeners.fireValueChanged(this);
		}
	}

	/**
	 * Writes one element holding base and size; MapLoader reads the same two tags back.
	 */
	private void saveMap(String name, AddressMap.Map map, Xml.Saver saver)
			throws IOException {
		saver.startTag(name);
		saver.saveValue("base", map.getBase());
		saver.saveValue("size", map.getSize());
		saver.endTag(name);
	}

	/**
	 * These tag names must match the ones XmlLoader.startChild accepts, or saved values will not
	 * load back.
	 */
	public void save(Xml.Saver saver) throws IOException {
		saveMap("holding_register", addressMap.getHoldingRegisterMap(), saver);
		saveMap("input_register", addressMap.getInputRegisterMap(), saver);
		saveMap("coil", addressMap.getCoilMap(), saver);
		saveMap("discrete_input", addressMap.getDiscreteInputMap(), saver);
		saver.saveValue("exception_status", addressMap.getExceptionStatusRegister());
		saver.saveValue("diagnostic", addressMap.getDiagnosticRegister());
		saver.saveValue("byte_swap", addressMap.getByteSwap());
		saver.saveValue("bit_reverse", addressMap.getBitReverse());
	}
	
	public Xml.Loader getXmlLoader() {
		return new XmlLoader();
	}
	
	private class XmlLoader extends Xml.AbstractLoader {

		/**
		 * Kept apart from the live map, so current settings change only when end is reached.
		 */
		private AddressMap addressMap = new AddressMap();

		@Override
		public Xml.Loader startChild(String tag) {
			// MapLoader writes base and size into the object the getter returns; loaded values
			// reach addressMap only through that object.
			if (tag.equals("holding_register"))
				return new MapLoader(addressMap.getHoldingRegisterMap());
			else if (tag.equals("input_register"))
				return new MapLoader(addressMap.getInputRegisterMap());
			else if (tag.equals("coil"))
				return new MapLoader(addressMap.getCoilMap());
			else if (tag.equals("discrete_input"))
				return new MapLoader(addressMap.getDiscreteInputMap());
			else if (tag.equals("exception_status"))
				return new Xml.IntegerLoader(-1, Integer.MAX_VALUE, new Xml.Receiver<Integer>() {
					@Override
					public void receive(Integer value) {
						addressMap.setExceptionStatusRegister(value);
					}
				});
			else if (tag.equals("diagnostic"))
				return new Xml.IntegerLoader(-1, Integer.MAX_VALUE, new Xml.Receiver<Integer>() {
					@Override
					public void receive(Integer value) {
						addressMap.setDiagnosticRegister(value);
					}
				});
			else if (tag.equals("byte_swap"))
				return new Xml.BooleanLoader(new Xml.Receiver<Boolean>() {
					@Override
					public void receive(Boolean value) {
						addressMap.setByteSwap(value);
					}
				});
			else if (tag.equals("bit_reverse"))
				return new Xml.BooleanLoader(new Xml.Receiver<Boolean>() {
					@Override
					public void receive(Boolean value) {
						addressMap.setBitReverse(value);
					}
				});
			else
				return null;
		}

		@Override
		public void end(String tag) {
			// Assigned directly rather than through setAddressMap, so no clone is taken and
			// listeners fire even when nothing changed.
			AddressSettings.this.addressMap = addressMap;
			listeners.fireValueChanged(AddressSettings.this);
		}
		
		private class MapLoader extends Xml.AbstractLoader {
			
			private final AddressMap.Map map;
			
			MapLoader(AddressMap.Map map) {
				this.map = map;
			}
			
			@Override
			public Xml.Loader startChild(String tag) {
				if (tag.equals("base"))
					return new Xml.IntegerLoader(MIN_BASE, MAX_BASE, new Xml.Receiver<Integer>() {
						@Override
						public void receive(Integer value) {
							map.setBase(value);
						}
					});
				else if (tag.equals("size"))
					return new Xml.IntegerLoader(MIN_SIZE, MAX_SIZE, new Xml.Receiver<Integer>() {
						@Override
						public void receive(Integer value) {
							map.setSize(value);
						}
					});
				else
					return null;
			}

			/**
			 * Nothing to do here: each value was already written into the map as it was received.
			 */
			@Override
			public void end(String tag) {
				
			}
		}
	}

	public void addValueListener(ValueListener listener) {
		listeners.addListener(listener);
	}
	
	public void removeValueListener(ValueListener listener) {
		listeners.removeListener(listener);
	}}
