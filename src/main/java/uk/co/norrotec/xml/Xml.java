package uk.co.norrotec.xml;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

import uk.co.norrotec.util.Bytes;
import uk.co.norrotec.util.Exceptions;
import uk.co.norrotec.util.Numeric;
import uk.co.norrotec.util.ValueException;

/**
 * General-purpose utilities for XML serialization and de-serialization.
 */

public class Xml {
	/**
	 * Interface which can be implemented by a tree of objects which needs to be written to an XML
	 * file. Writing such a tree can then be done using the save() static method.
	 */

	public interface Savable {
		/**
		 * Save the contents of this object using the given saver.
		 */

		public void save(Saver saver) throws IOException;
	}

	/**
	 * Interface which can be implemented by an object which needs to load an element of an XML
	 * file. Loading is started using the static load() method, with the loader for the root
	 * element.
	 * 
	 * For each child element, startChild() is called on the loader of the parent element to obtain
	 * the loader for the child.
	 */

	public interface Loader {
		/**
		 * Called at the start of a child element. Returns the loader for the child element, or null
		 * if the child element is to be ignored.
		 */

		public Loader startChild(String name) throws ValueException;

		/**
		 * Called for each attribute of the element.
		 */

		public void attribute(String name, String value) throws ValueException;

		/**
		 * Called at the end of an element. The string value is the trimmed text value of the
		 * element.
		 */

		public void end(String value) throws ValueException;

		/**
		 * Called after end(), and for all active loaders when a parse error occurs.
		 */

		public void cleanup();
	}

	/**
	 * Receives a value parsed by a loader.
	 */

	public interface Receiver<T> {
		/**
		 * Called with the parsed value of an element.
		 */

		public void receive(T value) throws ValueException;
	}

	/**
	 * Interface which is used to save an XML file.
	 */

	public interface Saver {
		/**
		 * Save an element whose contents are written by the given Savable.
		 * 
		 * @param tag
		 *            Name of tag
		 * @param value
		 *            Child value to be saved
		 * @throws IOException
		 *             Unable to write to file
		 */

		public void saveValue(String tag, Savable value) throws IOException;

		/**
		 * Save an element with a text value. Special characters are escaped, and characters which
		 * are not allowed in XML are dropped.
		 * 
		 * @param tag
		 *            Name of tag
		 * @param value
		 *            Text value to be saved
		 * @throws IOException
		 *             Unable to write to file
		 */

		public void saveValue(String tag, String value) throws IOException;

		/**
		 * Save an element with a long integer value, written in the given radix.
		 * 
		 * @param tag
		 *            Name of tag
		 * @param value
		 *            Integer value to be saved
		 * @param radix
		 *            Radix to use when writing value to output file
		 * @throws IOException
		 *             Unable to write to file
		 */

		public void saveValue(String tag, long value, int radix) throws IOException;

		/**
		 * Save an element with a long integer value, written in decimal.
		 * 
		 * @param tag
		 *            Name of tag
		 * @param value
		 *            Integer value to be saved
		 * @throws IOException
		 *             Unable to write to file
		 */

		public void saveValue(String tag, long value) throws IOException;

		/**
		 * Save an element with a double value.
		 * 
		 * @param tag
		 *            Name of tag
		 * @param value
		 *            Floating point value to be saved
		 * @throws IOException
		 *             Unable to write to file
		 */

		public void saveValue(String tag, double value) throws IOException;

		/**
		 * Save an element with a boolean value.
		 * 
		 * @param tag
		 *            Name of tag
		 * @param value
		 *            Boolean value to be saved
		 * @throws IOException
		 *             Unable to write to file
		 */

		public void saveValue(String tag, boolean value) throws IOException;

		/**
		 * Save an element with an enum value, written as the name of the enum constant.
		 * 
		 * @param tag
		 *            Name of tag
		 * @param value
		 *            Object of an enum type which is to be saved
		 * @throws IOException
		 *             Unable to write to file
		 */

		public void saveValue(String tag, Enum<?> value) throws IOException;

		/**
		 * Save an element with a byte array value, written as a hex string.
		 * 
		 * @param tag
		 *            Name of tag
		 * @param array
		 *            Array to be saved
		 * @throws IOException
		 *             Unable to write to file
		 */

		public void saveValue(String tag, byte[] array) throws IOException;

		/**
		 * Save an element with a numeric value, written in the given radix.
		 * 
		 * @param tag
		 *            Name of tag
		 * @param value
		 *            Value to be saved
		 * @param radix
		 *            Radix for string representation
		 * @throws IOException
		 *             Unable to write to file
		 */

		public void saveValue(String tag, Numeric.Value value, int radix)
		    throws IOException;

		/**
		 * Save an element with a numeric pattern, written in the given radix.
		 * 
		 * @param tag
		 *            Name of tag
		 * @param pattern
		 *            Pattern to be saved
		 * @param radix
		 *            Radix for string representation
		 * @throws IOException
		 *             Unable to write to file
		 */

		public void saveValue(String tag, Numeric.Pattern pattern, int radix)
		    throws IOException;

		/**
		 * Save an element with an array of numeric values. The values are separated by spaces,
		 * and an undefined value is represented by "*". An empty array is represented by "!".
		 * 
		 * @param tag
		 *            Name of tag
		 * @param value
		 *            The array to be stored
		 * @param radix
		 *            Radix for string representation
		 * @throws IOException
		 *             Unable to write to file
		 */

		public void saveValue(String tag, Numeric.Value[] value, int radix)
		    throws IOException;

		/**
		 * Save an element with an array of numeric patterns. The patterns are separated by commas.
		 * An empty array is represented by "!".
		 * 
		 * @param tag
		 *            Name of tag
		 * @param value
		 *            The array to be stored
		 * @param radix
		 *            Radix for string representation
		 * @throws IOException
		 *             Unable to write to file
		 */

		public void saveValue(String tag, Numeric.Pattern[] value, int radix)
		    throws IOException;

		/**
		 * Save an element with an array of bits. Each bit is written as 0, 1 or * (undefined).
		 * 
		 * @param tag
		 *            Name of tag
		 * @param array
		 *            The array to be stored
		 * @throws IOException
		 *             Unable to write to file
		 */

		public void saveBitArrayValue(String tag, Numeric.Value[] array)
		    throws IOException;

		/**
		 * Save an attribute of the current start tag. May only be called while a start tag is
		 * open.
		 * 
		 * @param name
		 *            Name of attribute to save
		 * @param value
		 *            Value of attribute to save
		 * @throws IOException
		 *             Unable to write to file
		 */

		public void saveAttribute(String name, String value) throws IOException;

		/**
		 * Start a new tag. The caller is responsible for terminating the tag with a call to
		 * endTag(). Attributes can be added by calling saveAttribute() before any child element is
		 * saved.
		 * 
		 * @param tag
		 *            Tag to start
		 */

		public void startTag(String tag) throws IOException;

		/**
		 * End a tag. If the tag has any child elements, the end tag is written. Otherwise the tag
		 * is terminated as an empty-element tag.
		 */

		public void endTag(String tag) throws IOException;
	}

	/**
	 * Abstract loader which provides default implementations of the Loader methods.
	 */

	public static abstract class AbstractLoader implements Loader {
		/**
		 * {@inheritDoc} This default implementation ignores all children.
		 */

		@Override
		public Loader startChild(String name) throws ValueException {
			return null;
		}

		/**
		 * {@inheritDoc} This default implementation does nothing, allowing any attributes.
		 */

		@Override
		public void attribute(String name, String value) throws ValueException {
		}

		/**
		 * {@inheritDoc} This default implementation only allows the end value to be empty.
		 * Otherwise it throws an exception.
		 */

		@Override
		public void end(String value) throws ValueException {
			// Receives the trimmed text, so whitespace-only content counts as empty and is
			// accepted.
			if (!value.equals(""))
				throw new ValueException(value + ": Value not allowed");
		}

		/**
		 * {@inheritDoc} This default cleanup() method does nothing.
		 */

		@Override
		public void cleanup() {
		}
	}

	/**
	 * Loader for string elements. The string may either be a free-form string, or must be one out
	 * of a list of valid values.
	 */

	public static class StringLoader extends AbstractLoader {
		private Receiver<String> receiver;
		private String[] values;

		/**
		 * Create a loader for free-form string contents
		 * 
		 * @param receiver
		 *            Receiver to receive the string value
		 */

		public StringLoader(Receiver<String> receiver) {
			this(null, receiver);
		}

		/**
		 * Create a loader for string contents which must match one of the given values
		 * (case-insensitive), or free-form contents if values is null.
		 * 
		 * @param values
		 *            Valid string values, or null
		 * @param receiver
		 *            Receiver to receive the string value
		 */

		public StringLoader(String[] values, Receiver<String> receiver) {
			this.values = values;
			this.receiver = receiver;
		}

		/**
		 * {@inheritDoc} If values is defined, the matching entry of values is passed. Otherwise
		 * the string itself is passed.
		 */

		@Override
		public void end(String value) throws ValueException {
			// The matching entry of values is passed, not the input spelling: with values {"Yes",
			// "No"}, input "yes" delivers "Yes". An empty values array rejects everything.
			if (values != null) {
				for (String v : values)
					if (v.equalsIgnoreCase(value)) {
						receiver.receive(v);
						return;
					}
				throw new ValueException(value + ": Invalid value");
			} else
				this.receiver.receive(value);
		}
	}

	/**
	 * Loader for enum elements. The string must be the name of one of the enum constants.
	 * 
	 * @param <T>
	 *            Enum type which has to be a valid value for this loader
	 */

	public static class EnumLoader<T extends Enum<T>> extends AbstractLoader {
		private Class<T> cls;
		private Receiver<T> receiver;

		/**
		 * Create a loader for an enum value.
		 * 
		 * @param cls
		 *            Enum class object
		 * @param receiver
		 *            Receiver to receive the enum value
		 */

		public EnumLoader(Class<T> cls, Receiver<T> receiver) {
			this.cls = cls;
			this.receiver = receiver;
		}

		/**
		 * {@inheritDoc} The value must be a valid enum constant name.
		 */

		@Override
		public void end(String value) throws ValueException {
			try {
				// Enum.valueOf is case-sensitive and needs the exact constant name; an unknown or
				// empty name becomes a ValueException.
				this.receiver.receive(Enum.valueOf(cls, value));
			} catch (IllegalArgumentException e) {
				throw new ValueException(value + ": Invalid value");
			}
		}
	}

	/**
	 * Loader for integer elements, in a given range and radix.
	 */

	public static class IntegerLoader extends AbstractLoader {
		private final Receiver<Integer> receiver;
		private final int min;
		private final int max;
		private final int radix;

		/**
		 * Create a loader for decimal integer contents (range is the entire available range).
		 * 
		 * @param receiver
		 *            Receiver to receive the value
		 */

		public IntegerLoader(Receiver<Integer> receiver) {
			this(Integer.MIN_VALUE, Integer.MAX_VALUE, 10, receiver);
		}

		/**
		 * Create a loader for decimal integer contents (range is a subset of the available range).
		 * 
		 * @param min
		 *            Minimum value
		 * @param max
		 *            Maximum value
		 * @param receiver
		 *            Receiver to receive the value
		 */

		public IntegerLoader(int min, int max, Receiver<Integer> receiver) {
			this(min, max, 10, receiver);
		}

		/**
		 * Create a loader for integer contents, with the allowed range and the radix which is used
		 * for the conversion.
		 * 
		 * @param min
		 *            Minimum value
		 * @param max
		 *            Maximum value
		 * @param radix
		 *            Radix
		 * @param receiver
		 *            Receiver to receive the value
		 */

		public IntegerLoader(int min, int max, int radix, Receiver<Integer> receiver) {
			this.receiver = receiver;
			this.min = min;
			this.max = max;
			this.radix = radix;
		}

		/**
		 * {@inheritDoc} The value must be a number in the legal range. An exception is thrown if
		 * the string does not have a valid contents.
		 */

		@Override
		public void end(String value) throws ValueException {
			try {
				// Parsed as long so numbers just outside the int range still get the range
				// message: "4294967296" parses, then fails the range check. Only text beyond long,
				// or not a number in this radix, reaches the NumberFormatException branch.
				long l = Long.parseLong(value, radix);
				if (l < min || l > max)
					throw new ValueException(value + ": Value must be in the range " + min
					    + " to " + max);
				// The cast cannot truncate, because min and max are ints and l lies between them.
				this.receiver.receive((int) l);
			} catch (NumberFormatException e) {
				throw new ValueException(value + ": Value must be a number in the range " + min
				    + " to " + max);
			}
		}
	}

	/**
	 * Loader for double-precision floating-point elements.
	 */

	public static class DoubleLoader extends AbstractLoader {
		private final Receiver<Double> receiver;

		/**
		 * Create a loader for floating-point contents.
		 * 
		 * @param receiver
		 *            Receiver to receive the double value
		 */

		public DoubleLoader(Receiver<Double> receiver) {
			this.receiver = receiver;
		}

		/**
		 * {@inheritDoc} The value must be a string which represents the double value to create. An
		 * exception is thrown if the string does not have a valid contents.
		 */

		@Override
		public void end(String value) throws ValueException {
			try {
				// Empty text throws NumberFormatException and reports "Number required";
				// Double.parseDouble also accepts forms such as "NaN" and "Infinity".
				Double d = Double.parseDouble(value);
				this.receiver.receive(d);
			} catch (NumberFormatException e) {
				throw new ValueException(value + ": Number required");
			}
		}
	}

	/**
	 * Loader for boolean elements.
	 */

	public static class BooleanLoader extends AbstractLoader {
		private final Receiver<Boolean> receiver;

		/**
		 * Create a loader for boolean contents.
		 * 
		 * @param receiver
		 *            Receiver to receive the boolean value
		 */

		public BooleanLoader(Receiver<Boolean> receiver) {
			this.receiver = receiver;
		}

		/**
		 * {@inheritDoc} The string "true" (case-insensitive) gives true; any other string gives
		 * false.
		 */

		@Override
		public void end(String value) throws ValueException {
			// Never throws: empty text, and anything other than "true" in any case, gives false.
			Boolean b = Boolean.parseBoolean(value);
			this.receiver.receive(b);
		}
	}

	// Falls back to parsing as the unsigned variant of the type.
	private static Numeric.Value fromString(Numeric.Type valueType, String value, int radix)
	    throws ValueException {
		// Signed parse first. Its ValueException is discarded; if the unsigned retry also fails,
		// the caller sees the exception from the unsigned parse.
		try {
			return valueType.fromString(value, radix);
		} catch (ValueException e) {}
		// The unsigned result is converted back to valueType by createValue.
		return valueType.createValue(valueType.unsigned().fromString(value, radix));
	}

	/**
	 * Loader for Numeric.Value elements of the specified type. As an option, an empty element can
	 * be allowed.
	 */

	public static class NumericLoader extends AbstractLoader {
		private final Receiver<Numeric.Value> receiver;
		private final Numeric.Type valueType;
		private final int radix;
		private final boolean mayBeEmpty;

		/**
		 * Create a loader for Numeric.Value contents.
		 * 
		 * @param valueType
		 *            Type of value that is accepted
		 * @param radix
		 *            Number base
		 * @param mayBeEmpty
		 *            True if the element may be empty
		 * @param receiver
		 *            Receiver to receive the value
		 */

		public NumericLoader(Numeric.Type valueType, int radix, boolean mayBeEmpty,
		    Receiver<Numeric.Value> receiver) {
			this.valueType = valueType;
			this.radix = radix;
			this.mayBeEmpty = mayBeEmpty;
			this.receiver = receiver;
		}

		/**
		 * {@inheritDoc} The value must be a string which represents the numeric value to create.
		 * An exception is thrown if the string does not have a valid contents.
		 */

		@Override
		public void end(String value) throws ValueException {
			// An empty element is rejected here unless mayBeEmpty is set; when it is allowed, the
			// empty string goes to fromString like any other text.
			if (!mayBeEmpty && value.equals(""))
				throw new ValueException("Value missing");
			this.receiver.receive(fromString(valueType, value, radix));
		}
	}

	/**
	 * Loader for Numeric.Pattern elements of the specified type.
	 */

	public static class NumericPatternLoader extends AbstractLoader {
		private final Receiver<Numeric.Pattern> receiver;
		private final Numeric.Type patternType;
		private final int radix;

		/**
		 * Create a loader for pattern contents.
		 * 
		 * @param patternType
		 *            Type of pattern that is accepted
		 * @param radix
		 *            Number base
		 * @param receiver
		 *            Receiver to receive the pattern value
		 */

		public NumericPatternLoader(Numeric.Type patternType, int radix,
		    Receiver<Numeric.Pattern> receiver) {
			this.patternType = patternType;
			this.radix = radix;
			this.receiver = receiver;
		}

		/**
		 * {@inheritDoc} The value must be a string which represents the pattern value to create. An
		 * exception is thrown if the string does not have a valid contents.
		 */

		@Override
		public void end(String value) throws ValueException {
			this.receiver.receive(this.patternType.createPattern(value, radix));
		}
	}

	/**
	 * Loader for arrays of Numeric.Value elements. Items are separated by whitespace, "*" denotes
	 * an undefined value and "!" an empty array.
	 */

	public static class NumericArrayLoader extends AbstractLoader {
		private final Receiver<Numeric.Value[]> receiver;
		private final Numeric.Type valueType;
		private final int radix;
		private final boolean mayBeEmpty;

		/**
		 * Create a loader for array contents.
		 * 
		 * @param valueType
		 *            Type of values in array
		 * @param radix
		 *            Number base
		 * @param mayBeEmpty
		 *            True if items of the array may be undefined ("*")
		 * @param receiver
		 *            Receiver to receive the array of values
		 */

		public NumericArrayLoader(Numeric.Type valueType, int radix, boolean mayBeEmpty,
		    Receiver<Numeric.Value[]> receiver) {
			this.valueType = valueType;
			this.radix = radix;
			this.mayBeEmpty = mayBeEmpty;
			this.receiver = receiver;
		}

		/**
		 * {@inheritDoc} The individual items must be separated by whitespace. An exception is
		 * thrown if the string does not have a valid contents.
		 */

		@Override
		public void end(String value) throws ValueException {
			// "!" is the saver's marker for a zero-length array, so it is checked before
			// splitting.
			if (value.equals("!")) {
				this.receiver.receive(new Numeric.Value[0]);
				return;
			}
			// Limit 0 drops trailing empty strings, and the text is already trimmed, so the space
			// the saver writes after each item adds no item. Empty text still splits into one
			// empty item.
			String[] items = value.split("\\s+", 0);
			Numeric.Value[] values = new Numeric.Value[items.length];
			for (int i = 0; i < items.length; i++)
				if (!items[i].equals("*"))
					values[i] = fromString(valueType, items[i], radix);
				else {
					// Here mayBeEmpty governs "*" items, which become valueType.undef.
					if (!this.mayBeEmpty)
						throw new ValueException("Value missing");
					values[i] = valueType.undef;
				}
			this.receiver.receive(values);
		}
	}

	/**
	 * Loader for arrays of Numeric.Pattern elements. Items are separated by commas, and "!"
	 * denotes an empty array.
	 */

	public static class NumericPatternArrayLoader extends AbstractLoader {
		private final Receiver<Numeric.Pattern[]> receiver;
		private final Numeric.Type valueType;
		private final int radix;

		/**
		 * Create a loader for pattern array contents.
		 * 
		 * @param valueType
		 *            Type of patterns in array
		 * @param radix
		 *            Number base
		 * @param receiver
		 *            Receiver to receive the array of pattern values
		 */

		public NumericPatternArrayLoader(Numeric.Type valueType, int radix,
		    Receiver<Numeric.Pattern[]> receiver) {
			this.valueType = valueType;
			this.radix = radix;
			this.receiver = receiver;
		}

		/**
		 * {@inheritDoc} The value must be a string which represents the pattern array value to
		 * create. The individual items must be separated by commas. An exception is thrown if the
		 * string does not have a valid contents.
		 */

		@Override
		public void end(String value) throws ValueException {
			if (value.equals("!")) {
				this.receiver.receive(new Numeric.Pattern[0]);
				return;
			}
			// Limit -1 keeps trailing empty strings, so "a," gives two items, the second one
			// empty. Items are not trimmed, so a space after a comma reaches createPattern.
			String[] items = value.split(",", -1);
			Numeric.Pattern[] values = new Numeric.Pattern[items.length];
			for (int i = 0; i < items.length; i++)
				values[i] = valueType.createPattern(items[i], radix);
			this.receiver.receive(values);
		}
	}

	/**
	 * Loader for a byte array element. The value must be specified as a hex string.
	 */

	public static class ByteArrayLoader extends AbstractLoader {
		private final Receiver<byte[]> receiver;

		/**
		 * Create a loader for hex string contents.
		 * 
		 * @param receiver
		 *            Receiver to receive the byte array
		 */

		public ByteArrayLoader(Receiver<byte[]> receiver) {
			this.receiver = receiver;
		}

		/**
		 * {@inheritDoc} The value must be a hex string which represents the byte array to create.
		 */

		@Override
		public void end(String value) throws ValueException {
			this.receiver.receive(Bytes.fromHexString(value));
		}
	}

	/**
	 * Loader for a bit array element. Each character must be 0, 1 or * (undefined).
	 */

	public static class BitArrayLoader extends AbstractLoader {
		private final Receiver<Numeric.Value[]> receiver;

		/**
		 * Create a loader for a bit array.
		 * 
		 * @param receiver
		 *            Receiver to receive the bit array
		 */

		public BitArrayLoader(Receiver<Numeric.Value[]> receiver) {
			this.receiver = receiver;
		}

		/**
		 * {@inheritDoc} The value must be a string which represents the bit array to create. An
		 * exception is thrown if the string does not have a valid contents.
		 */

		@Override
		public void end(String value) throws ValueException {
			// The array length equals the character count, so empty text gives a zero-length
			// array; the loop overwrites every slot or the load fails.
			Numeric.Value[] array = Numeric.Type.int1.createUndefArray(value.length());
			for (int i = 0; i < array.length; i++)
				switch (value.charAt(i)) {
				case '0':
					array[i] = Numeric.Type.int1.zero;
					break;
				case '1':
					array[i] = Numeric.Type.int1.one;
					break;
				case '*':
					array[i] = Numeric.Type.int1.undef;
					break;
				default:
					// Any other character, including whitespace, rejects the whole element.
					throw new ValueException("0 or 1 required");
				}
			this.receiver.receive(array);
		}
	}

	/**
	 * Load an XML file and parse it, passing the elements to the loaders.
	 * 
	 * The trimmed text of each element is passed to the end() method of its loader. More
	 * complicated formats with text values in between element tags cannot be handled by the
	 * loaders.
	 * 
	 * @param startName
	 *            Name of root element that must be found in file
	 * @param loader
	 *            Loader to process root element of XML file
	 * @param file
	 *            File containing XML document
	 * @throws ValueException
	 *             Invalid value found in XML file
	 * @throws IOException
	 *             Unable to read file
	 */

	public static void load(String startName, Loader loader, File file) throws ValueException,
	    IOException {
		try {
			Handler handler = new Handler(startName, loader);
			SAXParserFactory factory = SAXParserFactory.newInstance();
			factory.setValidating(false);
			// Namespace awareness makes the parser fill localName, which the handler compares with
			// rootTag and passes to startChild; without it localName may be empty.
			factory.setNamespaceAware(true);
			// External entities are not fetched, so entity references cannot pull other files or
			// URLs into the document.
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			SAXParser parser = factory.newSAXParser();
			parser.parse(file, handler);
		} catch (ParserConfigurationException e) {
			throw new ValueException("SAX parser configuration error: " + Exceptions.getMessage(e));
		} catch (SAXParseException e) {
			throw new ValueException("Line " + e.getLineNumber() + ": " + Exceptions.getMessage(e));
		} catch (SAXException e) {
			throw new ValueException(Exceptions.getMessage(e));
		}
	}

	/**
	 * Store a root element to an XML file, using UTF-8 encoding.
	 * 
	 * @param tag
	 *            Name of root tag to write
	 * @param value
	 *            Value to save
	 * @param file
	 *            File to save the object into
	 * @throws IOException
	 *             Unable to write to file
	 */

	public static void save(String tag, Xml.Savable value, File file) throws IOException {
		// The writer is closed in finally even when a Savable throws, so the file may be left
		// partly written.
		BufferedWriter out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file),
		    "UTF-8"));
		try {
			out.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
			out.newLine();
			// The root starts at level 0 and is therefore written without indentation.
			Saver saver = new PrintSaver(out, 0);
			saver.saveValue(tag, value);
		} finally {
			out.close();
		}
	}

	private Xml() {
	}

	/**
	 * One node per open element, linked to its parent; together they form the stack of elements
	 * awaiting endElement. value collects that element's character data.
	 */
	private static class State {
		final State parent;
		/**
		 * Null when the element is ignored. Its descendants are then ignored too, since startChild
		 * is only called on a non-null loader.
		 */
		final Loader loader;
		final StringBuilder value;

		State(Loader loader, State parent) {
			this.loader = loader;
			this.parent = parent;
			this.value = new StringBuilder();
		}
	}

	private static class Handler extends DefaultHandler {
		private final Loader rootLoader;
		private final String rootTag;
		private Locator locator;
		private State state;

		Handler(String rootTag, Loader rootLoader) {
			this.rootTag = rootTag;
			this.rootLoader = rootLoader;
			this.locator = null;
			this.state = null;
		}

		@Override
		public void characters(char[] ch, int start, int length) {
			// All character data inside an element, including text between its children,
			// accumulates in the innermost open element's buffer.
			this.state.value.append(ch, start, length);
		}

		@Override
		public void startElement(String namespaceURI, String localName, String qName,
		    Attributes attributes) throws SAXException {
			Loader loader = null;
			// No state means this is the document element, which must match rootTag exactly.
			if (this.state == null) {
				if (!localName.equals(this.rootTag))
					throw new SAXNotRecognizedException(localName + ": Invalid root element");
				loader = this.rootLoader;
			} else if (this.state.loader != null) {
				try {
					loader = this.state.loader.startChild(localName);
				} catch (ValueException e) {
					// parseError never returns normally, because DefaultHandler.fatalError throws,
					// so no state is pushed for the failed child.
					parseError(this.state, e.getMessage());
				}
			}
			// A state is pushed even for ignored elements, so each endElement pops exactly one
			// level.
			this.state = new State(loader, this.state);
			if (loader != null)
				for (int i = 0; i < attributes.getLength(); i++)
					try {
						loader.attribute(attributes.getLocalName(i), attributes.getValue(i));
					} catch (ValueException e) {
						// The new state is already pushed, so this element's loader is cleaned up
						// as well.
						parseError(this.state, e.getMessage());
					}
		}

		@Override
		public void endElement(String namespaceURI, String localName, String qName)
		    throws SAXException {
			try {
				String value = this.state.value.toString().trim();
				if (value.equals(""))
					value = "";
				Loader loader = this.state.loader;
				if (loader != null) {
					// end runs before cleanup. If end throws, the state has not been popped yet,
					// and parseError cleans up this loader together with its ancestors.
					loader.end(value);
					loader.cleanup();
				}
				this.state = this.state.parent;
			} catch (ValueException e) {
				parseError(this.state, e.getMessage());
			}
		}

		private void parseError(State state, String message) throws SAXException {
			// Every active loader, from innermost to root, gets cleanup before parsing is aborted.
			for (; state != null; state = state.parent)
				if (state.loader != null)
					state.loader.cleanup();
			// The locator supplies the current line, which load() puts in front of the message.
			fatalError(new SAXParseException(message, this.locator));
		}

		@Override
		public void setDocumentLocator(Locator locator) {
			this.locator = locator;
		}

		@Override
		public void error(SAXParseException e) throws SAXException {
			// Recoverable errors abort the parse just like fatal ones.
			throw e;
		}

		@Override
		public void warning(SAXParseException e) throws SAXException {
			// Warnings also abort the parse.
			throw e;
		}
	}

	private static class PrintSaver implements Saver {
		private final BufferedWriter out;
		/**
		 * Current nesting depth. startTag raises it after writing, so when started from save() it
		 * is 1 while the root's start tag is open.
		 */
		private int lev;
		/**
		 * False while "<tag" has been written but its ">" has not; attributes may only be added
		 * then.
		 */
		private boolean startTagEnded;
		private boolean attributesStarted;

		PrintSaver(BufferedWriter out, int lev) {
			this.out = out;
			this.lev = lev;
			this.startTagEnded = true;
			this.attributesStarted = false;
		}

		private void endStartTag() throws IOException {
			if (!this.startTagEnded) {
				// An open root start tag with attributes is closed as " >" followed by a blank
				// line; all others close with ">" and one newline.
				if (this.lev == 1 && this.attributesStarted) {
					this.out.write(" >");
					this.out.newLine();
					this.out.newLine();
				} else {
					this.out.write(">");
					this.out.newLine();
				}
				this.startTagEnded = true;
			}
		}

		private void indent() throws IOException {
			// Two spaces per level: level 3 gives six spaces.
			for (int i = 0; i < this.lev; i++)
				this.out.write("  ");
		}

		// Escapes special characters and drops characters not allowed in XML.
		private void saveString(String value) throws IOException {
			for (int i = 0; i < value.length();) {
				// codePointAt joins a surrogate pair into one code point; the index then advances
				// by one or two chars.
				int c = value.codePointAt(i);
				i += Character.charCount(c);
				// Only characters of the XML 1.0 Char production pass: tab, LF, CR, 0x20-0xD7FF,
				// 0xE000-0xFFFD and 0x10000-0x10FFFF. Others, such as NUL or an unpaired
				// surrogate, are dropped silently.
				if (c == 0x09 || c == 0x0a || c == 0x0d || c >= 0x20 && c <= 0xd7ff || c >= 0xe000
				    && c <= 0xfffd || c >= 0x10000 && c <= 0x10FFFF)
					switch (c) {
					case '<':
						out.write("&lt;");
						break;
					case '>':
						out.write("&gt;");
						break;
					case '&':
						out.write("&amp;");
						break;
					// Quotes are escaped too, so the same routine serves attribute values inside
					// double quotes.
					case '\"':
						out.write("&quot;");
						break;
					case '\'':
						out.write("&apos;");
						break;
					default:
						out.write(Character.toChars(c));
						break;
					}
			}
		}

		@Override
		public void startTag(String tag) throws IOException {
			// The parent's still-open start tag is closed first, because a child is about to be
			// written inside it.
			endStartTag();
			indent();
			out.write("<" + tag);
			startTagEnded = false;
			lev++;
		}

		@Override
		public void endTag(String tag) throws IOException {
			// Decrement before indenting so the end tag lines up with its start tag.
			lev--;
			if (startTagEnded) {
				indent();
				out.write("</" + tag + ">");
				out.newLine();
			} else {
				// No child was written, so the still-open start tag becomes an empty-element tag.
				out.write("/>");
				out.newLine();
				startTagEnded = true;
			}
		}

		@Override
		public void saveValue(String tag, Savable value) throws IOException {
			startTag(tag);
			value.save(this);
			// Forces the start tag closed, so a Savable element always gets a separate end tag,
			// even when save() wrote nothing.
			endStartTag();
			endTag(tag);
		}

		@Override
		public void saveValue(String tag, String value) throws IOException {
			startTag(tag);
			// Text elements go on one line as "<tag>text</tag>". The start tag is closed here, and
			// lev is lowered by hand because endTag would indent and begin a new line. An empty
			// string gives "<tag></tag>".
			out.write(">");
			startTagEnded = true;
			saveString(value);
			lev--;
			out.write("</" + tag + ">");
			out.newLine();
		}

		@Override
		public void saveValue(String tag, long value, int radix) throws IOException {
			saveValue(tag, Long.toString(value, radix));
		}

		@Override
		public void saveValue(String tag, long value) throws IOException {
			saveValue(tag, Long.toString(value));
		}

		@Override
		public void saveValue(String tag, double value) throws IOException {
			saveValue(tag, Double.toString(value));
		}

		@Override
		public void saveValue(String tag, boolean value) throws IOException {
			saveValue(tag, Boolean.toString(value));
		}

		@Override
		public void saveValue(String tag, Enum<?> value) throws IOException {
			saveValue(tag, value.name());
		}

		@Override
		public void saveValue(String tag, byte[] value) throws IOException {
			saveValue(tag, Bytes.toHexString(value));
		}

		@Override
		public void saveValue(String tag, Numeric.Value value, int radix) throws IOException {
			saveValue(tag, value.toString(radix));
		}

		@Override
		public void saveValue(String tag, Numeric.Pattern value, int radix) throws IOException {
			saveValue(tag, value.toString(radix));
		}

		@Override
		public void saveValue(String tag, Numeric.Value[] value, int radix) throws IOException {
			// A zero-length array is written as "!", because empty text would load as one empty
			// item.
			if (value.length == 0) {
				saveValue(tag, "!");
				return;
			}
			StringBuilder sb = new StringBuilder();
			for (Numeric.Value v : value) {
				if (v.isDefined())
					sb.append(v.toString(radix));
				else
					sb.append('*');
				// Every item, the last included, is followed by a space that the loader trims
				// away; three items with the middle one undefined come out as "x * y ".
				sb.append(' ');
			}
			saveValue(tag, sb.toString());
		}

		@Override
		public void saveValue(String tag, Numeric.Pattern[] value, int radix) throws IOException {
			if (value.length == 0) {
				saveValue(tag, "!");
				return;
			}
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < value.length; i++) {
				// Items are separated by commas with no trailing comma, since the loader splits
				// with limit -1 and would read one as an extra empty pattern.
				if (i != 0)
					sb.append(',');
				sb.append(value[i].toString(radix));
			}
			saveValue(tag, sb.toString());
		}

		@Override
		public void saveBitArrayValue(String tag, Numeric.Value[] array) throws IOException {
			StringBuilder sb = new StringBuilder();
			for (Numeric.Value v : array)
				sb.append(!v.isDefined() ? '*' : v.equals(Numeric.Type.int1.zero) ? '0' : '1');
			saveValue(tag, sb.toString());
		}

		@Override
		public void saveAttribute(String name, String value) throws IOException {
			// Attributes are only legal between startTag and the first child or text; after that
			// the start tag is closed.
			if (startTagEnded)
				throw new IllegalStateException("saveAttribute called outside of start tag");
			// On the root element (level 1 while its start tag is open) each attribute goes on a
			// line of its own.
			if (lev == 1 && !attributesStarted)
				out.newLine();
			attributesStarted = true;
			out.write(" " + name + "=\"");
			// The value is escaped by saveString, so quotes inside it cannot end the attribute.
			saveString(value);
			out.write("\"");
			if (lev == 1)
				out.newLine();
		}
	}
}
