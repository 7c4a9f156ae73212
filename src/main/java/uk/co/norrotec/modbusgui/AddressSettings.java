/*
 * Holds the current address map and notifies listeners when it changes. It hands out and stores
 * clones, and reads and writes the map as XML. setAddressMap fires only when the new map differs
 * from the current one. Loading builds a separate map from child tags and swaps it in when the
 * element ends, firing each time regardless of content.
 */
package uk.co.norrotec.modbusgui;

import java.io.IOException;

import uk.co.norrotec.event.ValueEventSource;
import uk.co.norrotec.event.ValueListener;
import uk.co.norrotec.modbus.AddressMap;
import uk.co.norrotec.xml.Xml;

/**
 * State of address mapping, which is persisted in the save file.
 */
public class AddressSettings implements Xml.Savable {
	/**
	 * Load-time bounds for range base and size, the same bounds the settings panel uses for its
	 * fields.
	 */
	private static final int MIN_BASE = 0;
	private static final int MAX_BASE = Integer.MAX_VALUE;
	private static final int MIN_SIZE = 0;
	private static final int MAX_SIZE = 65536;

	/**
	 * Replaced as a whole by setAddressMap and by the XML loader's end, never edited in place
	 * here.
	 */
	private AddressMap addressMap = new AddressMap();
	private final ValueEventSource listeners = new ValueEventSource();

	public AddressMap getAddressMap() {
		// Returns a clone each time, so a caller building on the result does not work on the
		// stored object.
		return addressMap.clone();
	}

	public void setAddressMap(AddressMap addressMap) {
		// The equality check keeps an unchanged map from firing listeners, which would otherwise
		// reload the settings panel for nothing.
		if (!addressMap.equals(this.addressMap)) {
			this.addressMap = addressMap.clone();
			listeners.fireValueChanged(this);
		}
	}

	// --- Xml.Savable ---

	private void saveMap(String tag, AddressMap.Map map, Xml.Saver saver)
	throws IOException {
		// Each range is written as its own element with base and size children, matching what
		// MapLoader reads.
		saver.startTag(tag);
		saver.saveValue("base", map.getBase());
		saver.saveValue("size", map.getSize());
		saver.endTag(tag);
	}

	/**
	 * The tag names here must match the ones XmlLoader.startChild tests, or saved values are not
	 * read back.
	 */
	public void save(Xml.Saver saver) throws IOException {
		saveMap("holding_register", addressMap.getHoldingRegisterMap(), saver);
		saveMap("input_register", addressMap.getInputRegisterMap(), saver);
		saveMap("coil", addressMap.getCoilMap(), saver);
		saveMap("discrete_input", addressMap.getDiscreteInputMap(), saver);
		saver.saveValue("exception_status", addressMap
				.getExceptionStatusRegister());
		saver.saveValue("diagnostic", addressMap.getDiagnosticRegister());
		saver.saveValue("byte_swap", addressMap.getByteSwap());
		saver.saveValue("bit_reverse", addressMap.getBitReverse());
	}

	public Xml.Loader getXmlLoader() {
		return new XmlLoader();
	}

	private class XmlLoader extends Xml.AbstractLoader {
		/**
		 * Starts from a new AddressMap, so any tag missing from the file leaves that value at the
		 * AddressMap default.
		 */
		private AddressMap addressMap = new AddressMap();

		@Override
		public Xml.Loader startChild(final String tag) {
			// Tags match case-insensitively; any other tag gets null, so this loader supplies no
			// child loader for it.
			if (tag.equalsIgnoreCase("holding_register")) {
				return new MapLoader(addressMap.getHoldingRegisterMap());
			}
			if (tag.equalsIgnoreCase("input_register")) {
				return new MapLoader(addressMap.getInputRegisterMap());
			}
			if (tag.equalsIgnoreCase("coil")) {
				return new MapLoader(addressMap.getCoilMap());
			}
			if (tag.equalsIgnoreCase("discrete_input")) {
				return new MapLoader(addressMap.getDiscreteInputMap());
			}
			if (tag.equalsIgnoreCase("exception_status")) {
				// Accepts -1..Integer.MAX_VALUE, the same range as the panel's exception-status
				// and diagnostic fields.
				return new Xml.IntegerLoader(-1, Integer.MAX_VALUE,
						new Xml.Receiver<Integer>() {
							@Override
							public void receive(Integer value) {
								addressMap.setExceptionStatusRegister(value);
							}
						});
			}
			if (tag.equalsIgnoreCase("diagnostic")) {
				return new Xml.IntegerLoader(-1, Integer.MAX_VALUE,
						new Xml.Receiver<Integer>() {
							@Override
							public void receive(Integer value) {
								addressMap.setDiagnosticRegister(value);
							}
						});
			}
			if (tag.equalsIgnoreCase("byte_swap")) {
				return new Xml.BooleanLoader(new Xml.Receiver<Boolean>() {
					@Override
					public void receive(Boolean value) {
						addressMap.setByteSwap(value);
					}
				});
			}
			if (tag.equalsIgnoreCase("bit_reverse")) {
				return new Xml.BooleanLoader(new Xml.Receiver<Boolean>() {
					@Override
					public void receive(Boolean value) {
						addressMap.setBitReverse(value);
					}
				});
			}
			return null;
		}

		@Override
		public void end(String tag) {
			// Replaces the whole stored map with the loaded one and fires even when the content is
			// unchanged, unlike setAddressMap.
			AddressSettings.this.addressMap = addressMap;
			listeners.fireValueChanged(AddressSettings.this);
		}

		private class MapLoader extends Xml.AbstractLoader {
			private final AddressMap.Map map;

			/**
			 * Writes base and size into the map object the enclosing loader got from its getter
			 * for that range.
			 */
			MapLoader(AddressMap.Map map) {
				this.map = map;
			}

			@Override
			public Xml.Loader startChild(String tag) {
				if (tag.equalsIgnoreCase("base")) {
					// Values outside MIN_BASE..MAX_BASE or MIN_SIZE..MAX_SIZE are handled by
					// Xml.IntegerLoader under these bounds.
					return new Xml.IntegerLoader(MIN_BASE, MAX_BASE,
							new Xml.Receiver<Integer>() {
								@Override
								public void receive(Integer value) {
									map.setBase(value);
								}
							});
				}
				if (tag.equalsIgnoreCase("size")) {
					return new Xml.IntegerLoader(MIN_SIZE, MAX_SIZE,
							new Xml.Receiver<Integer>() {
								@Override
								public void receive(Integer value) {
									map.setSize(value);
								}
							});
				}
				return null;
			}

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
	}
}
