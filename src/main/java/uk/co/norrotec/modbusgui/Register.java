/*
 * Holds one Modbus register's display metadata and current value, identified by a file number and
 * address, with the value's type carried by the stored Value itself. Every public setter compares
 * against the current field and fires one change event on the shared ValueEventSource only when
 * something actually changed. String conversion goes through radix, or through offset and scale
 * when the radix is 10. CSV and XML loading first gather raw strings, then resolve type and radix,
 * and only then parse value, min and max, so those parse under the final type.
 */
package uk.co.norrotec.modbusgui;

import java.io.BufferedWriter;
import java.io.IOException;

import uk.co.norrotec.event.ValueEventSource;
import uk.co.norrotec.event.ValueListener;
import uk.co.norrotec.modbus.ModbusRegister;
import uk.co.norrotec.util.Csv;
import uk.co.norrotec.util.Numeric.Type;
import uk.co.norrotec.util.Numeric.Value;
import uk.co.norrotec.util.ValueException;
import uk.co.norrotec.xml.Xml.AbstractLoader;
import uk.co.norrotec.xml.Xml.BooleanLoader;
import uk.co.norrotec.xml.Xml.DoubleLoader;
import uk.co.norrotec.xml.Xml.IntegerLoader;
import uk.co.norrotec.xml.Xml.Loader;
import uk.co.norrotec.xml.Xml.Receiver;
import uk.co.norrotec.xml.Xml.Savable;
import uk.co.norrotec.xml.Xml.Saver;
import uk.co.norrotec.xml.Xml.StringLoader;

/**
 * Register metadata, consisting of name (description),
 * unit (label) and radix for display and entry.
 */

public class Register
    implements Savable, Comparable<Register>, ModbusRegister
{
    /**
     * Zero means the register belongs to no file; csvSave then omits the File column and the
     * loaders drop the 65535 address ceiling.
     */
    private int fileNum;
    /**
     * Minus one is used by the loaders as a marker that no address has been read yet.
     */
    private int address;
    private String name;
    /**
     * Offset and scale are only applied when this is 10; any other radix formats and parses the
     * raw value.
     */
    private int radix;
    private String unit;
    private double offset;
    private double scale;
    private boolean writable;
    /**
     * The register's type is not stored separately; getType() reads it from this value, so
     * replacing the value can change the type.
     */
    private Value value;
    /**
     * An undefined limit means no bound on that side; see isValueInRange.
     */
    private Value min;
    private Value max;
    /**
     * Final and created once per register, so added listeners survive setType, setValues and every
     * other mutation.
     */
    private final ValueEventSource listeners;

    /**
     * Starts as an int16 zero, decimal, with offset 0 and scale 1, read-only and with both limits
     * undefined.
     */
    public Register(int fileNum, int address) {
        this.fileNum = fileNum;
        this.address = address;
        listeners = new ValueEventSource();
        name = "";
        radix = 10;
        offset = 0;
        scale = 1;
        unit = "";
        writable = false;
        value = Type.int16.zero;
        min = Type.int16.undef;
        max = Type.int16.undef;
    }

    /** Get current value type. */
    public Type getType() {return value.getType();}

    /** Set value type. */
    public void setType(Type type) {
        // Returning early here means no conversion is attempted and no event fires when the type
        // is unchanged.
        if (type == getType())
            return;

        // Floats and discretes don't allow radix selection
        if (type.isFloat() || type == Type.int1)
            setRadix(10);

        // The value is converted into the new type; if the new type cannot represent it, the value
        // falls back to that type's zero rather than failing.
        try {
            value = type.createValue(value);
        } catch (ValueException e) {
            value = type.zero;
        }
        // Limits fall back to undefined rather than zero, so an unconvertible limit stops
        // constraining the value instead of becoming a bound at zero.
        try {
            min = type.createValue(min);
        } catch (ValueException e) {
            min = type.undef;
        }
        try {
            max = type.createValue(max);
        } catch (ValueException e) {
            max = type.undef;
        }
        // Fires even when only the type changed. If the radix was forced to 10 above, setRadix has
        // already fired its own event, so listeners may see two events, the first while the old
        // type is still in place.
        listeners.fireValueChanged(this);
    }

    /**
     * Get type from string. Allows synonyms.
     */

    private static Type typeFromString(String s) throws ValueException {
        // Input is lowercased first, so "INT16" and "Disc/Coil" match; Type.valueOf therefore only
        // succeeds for lowercase constant names.
        s = s.toLowerCase();

        // Allow synonyms
        if (s.equals("discrete") || s.equals("disc/coil"))
            return Type.int1;
        // The IllegalArgumentException from an unknown enum name is swallowed so that callers get
        // a single ValueException whose message shows the lowercased input.
        try {
            return Type.valueOf(s);
        } catch (IllegalArgumentException e) {
        }
        throw new ValueException("Unrecognized type: '" + s + "'");
    }

    /** Get current radix. */
    @Override
    public int getRadix() {
        return radix;
    }

    /** Get scaling parameters. */

    public double getOffset() {
        return offset;
    }

    public double getScale() {
        return scale;
    }

    /** Get range limits. */

    public Value getMin() {
        return min;
    }

    public Value getMax() {
        return max;
    }

    /** Set scaling offset and factor. */

    public void setOffset(double offset) {
        // Uses exact double comparison, so setting the same value again does not fire an event.
        if (offset != this.offset) {
            this.offset = offset;
            listeners.fireValueChanged(this);
        }
    }

    public void setScale(double scale) {
        if (scale != this.scale) {
            this.scale = scale;
            listeners.fireValueChanged(this);
        }
    }

    /** Set range limits. */

    public void setMin(final Value min) {
        // Uses Value.equals, so a limit equal to the current one is a no-op; a null argument would
        // throw here.
        if (!min.equals(this.min)) {
            this.min = min;
            listeners.fireValueChanged(this);
        }
    }

    public void setMax(final Value max) {
        if (!max.equals(this.max)) {
            this.max = max;
            listeners.fireValueChanged(this);
        }
    }

    /**
     * Set display radix.
     */

    public synchronized void setRadix(int radix) {
        if (radix != this.radix) {
            this.radix = radix;
            listeners.fireValueChanged(this);
        }
    }

    /** Set register description. */

    public synchronized void setName(final String name) {
        if (!name.equals(this.name)) {
            this.name = name;
            listeners.fireValueChanged(this);
        }
    }

    /** Set variable unit label. */

    public synchronized void setUnit(final String unit) {
        if (!unit.equals(this.unit)) {
            this.unit = unit;
            listeners.fireValueChanged(this);
        }
    }

    /** Set editable meta-fields. */

    public synchronized void setValues(
        final String name,
        final Value value,
        final String unit,
        final int radix,
        final double offset,
        final double scale,
        final Value min,
        final Value max,
        final boolean writable
    ) {
        // Every field is compared and assigned first, and a single event is fired at the end, so
        // listeners see one consistent update rather than one per field.
        boolean changed = false;

        if (!name.equals(this.name)) {
            this.name = name;
            changed = true;
        }
        if (!unit.equals(this.unit)) {
            this.unit = unit;
            changed = true;
        }
        // Radix is assigned directly here, without the float and discrete check that setType
        // applies.
        if (radix != this.radix) {
            this.radix = radix;
            changed = true;
        }
        if (offset != this.offset) {
            this.offset = offset;
            changed = true;
        }
        if (scale != this.scale) {
            this.scale = scale;
            changed = true;
        }
        if (!min.equals(this.min)) {
            this.min = min;
            changed = true;
        }
        if (!max.equals(this.max)) {
            this.max = max;
            changed = true;
        }
        if (writable != this.writable) {
            this.writable = writable;
            changed = true;
        }
        // Assigning a Value of a different type here also changes getType(); min and max are not
        // converted to match.
        if (!value.equals(this.value)) {
            this.value = value;
            changed = true;
        }

        if (changed)
            listeners.fireValueChanged(this);
    }

    /** Update editable meta-fields. */

    public void setValues(final Register ni) {
        // The asserts only run when assertions are enabled; otherwise metadata from a register at
        // another address is copied without complaint.
        assert ni.fileNum == this.fileNum;
        assert ni.address == this.address;
        // Copies every editable field, including the value and therefore its type, but not the
        // file number or address.
        setValues(
            ni.name, ni.value, ni.unit, ni.radix,
            ni.offset, ni.scale, ni.min, ni.max, ni.writable
        );
    }

    /** Get register's name. */

    public String getName() {
        return name;
    }

    /** Get variable unit label. */

    public String getUnit() {
        return unit;
    }

    /** Determine if value is writable. */

    @Override
    public boolean isWritable() {
        return writable;
    }

    /** Set writable flag. */

    public synchronized void setWritable(final boolean b) {
        if (b != writable) {
            writable = b;
            listeners.fireValueChanged(this);
        }
    }

    /** Get numeric value, in internal format. */

    public Value getValue() {
        return value;
    }

    /**
     * Get string representation of an arbitrary value,
     * obeying current type, radix, offset and scale.
     */

    private String getScaledValue(Value v) {
        // At radix 10 formatting uses offset and scale; for any other radix they are ignored. For
        // example, at radix 16 the raw value is shown whatever the scale.
        if (radix == 10)
            return v.toString(offset, scale);
        else
            return v.toString(radix);
    }

    /**
     * Get string representation of the current value,
     * obeying current type, radix, offset and scale.
     */

    public String getValueString() {
        return getScaledValue(value);
    }

    /**
     * Get string representation of the minimum limit.
     */

    public String getMinString() {
        return getScaledValue(min);
    }

    /**
     * Get string representation of the maximum limit.
     */

    public String getMaxString() {
        return getScaledValue(max);
    }

    /** Get register's file number. */

    @Override
    public int getFileNum() {return fileNum;}

    /** Get register's address. */

    @Override
    public int getAddress() {return address;}

    /**
     * Set value from a double, converted to the current type.
     * Fire event if changed.
     */

    @Override
    public synchronized void setValue(double value) {
        // The double is converted to the current type, so the type never changes through this
        // path.
        try {
            Value v = getType().createValue(value);
            // If the converted value equals the current one, no event fires.
            if (!v.equals(this.value)) {
                this.value = v;
                listeners.fireValueChanged(this);
            }
        } catch (ValueException e) {
            // value not representable in current type; ignored
        }
    }

    /**
     * Set value from a long, converted to the current type.
     * Fire event if changed.
     */

    @Override
    public synchronized void setValue(long value) {
        // The long overload follows the same conversion and silent-ignore rule as the double one.
        try {
            Value v = getType().createValue(value);
            if (!v.equals(this.value)) {
                this.value = v;
                listeners.fireValueChanged(this);
            }
        } catch (ValueException e) {
            // value not representable in current type; ignored
        }
    }

    /**
     * Set value. Fire event if changed.
     * @param value	value to set
     */

    public synchronized void setValue(Value value) {
        // Unlike the numeric overloads, this stores the given Value as is, so its type replaces
        // the register's type.
        if (!value.equals(this.value)) {
            this.value = value;
            listeners.fireValueChanged(this);
        }
    }

    /**
     * Convert to internal format, obeying current type, radix,
     * offset and scale.
     */

    private Value scaleFromString(final String s) throws ValueException {
        // This mirrors getScaledValue, so a string shown by getValueString at the current settings
        // parses back through the same offset, scale or radix.
        if (radix == 10)
            return getType().fromString(s, offset, scale);
        else
            return getType().fromString(s, radix);
    }

    /**
     * Set value from string, obeying current type, radix,
     * offset and scale. Fire event if changed.
     */

    public synchronized void fromString(String s)
	throws ValueException
    {
        // An empty string is rejected here before parsing. minFromString and maxFromString have no
        // such check and pass an empty string straight to the type's parser.
        if (s.equals(""))
            throw new ValueException("Value missing");
        // Goes through setValue(Value), so an event fires only if the parsed value differs from
        // the current one.
        setValue(scaleFromString(s));
    }

    /**
     * Set min from string, obeying current type, radix,
     * offset and scale. Fire event if changed.
     */

    public synchronized void minFromString(String s)
	throws ValueException
    {
        // The parsed limit has the current type, since scaleFromString uses getType().
        setMin(scaleFromString(s));
    }

    /**
     * Set max from string, obeying current type, radix,
     * offset and scale. Fire event if changed.
     */

    public synchronized void maxFromString(String s)
	throws ValueException
    {
        setMax(scaleFromString(s));
    }

    /**
     * Determine whether value falls between min and max (inclusive).
     * Undefined limits are ignored.
     * Return false if value is outside limits, true otherwise.
     */

    public boolean isValueInRange() {
        // Both bounds are inclusive. For example, with min 0 and max 100, a value of 100 is in
        // range and 150 is not; with min undefined, only max is checked.
        if (min.isDefined() && value.compareTo(min) < 0)
            return false;
        if (max.isDefined() && value.compareTo(max) > 0)
            return false;
        return true;
    }

    /**
     * Compare register addresses for ordering.
     */

    @Override
    public int compareTo(final Register that) {
        // Orders by file number first, then address, so (1, 500) sorts before (2, 0). This is
        // consistent with equals, which also ignores the value and all metadata.
        if (this.fileNum < that.fileNum)
            return -1;
        if (this.fileNum > that.fileNum)
            return 1;
        if (this.address < that.address)
            return -1;
        if (this.address > that.address)
            return 1;
        return 0;
    }

    /**
     * Determine if addresses are the same.
     */

    @Override
    public boolean equals(Object o) {
        // Equality is by location only, so two registers at the same file and address are equal
        // even if their names, types or values differ.
        if (o instanceof Register) {
            Register that = (Register)o;
            return that.fileNum == this.fileNum
                    && that.address == this.address;
        }
        return false;
    }

    /**
     * Compute hash code from file number and address.
     */

    @Override
    public int hashCode() {
        // Built from the same two fields as equals. Distinct locations can collide, for example
        // (1, 0) and (0, 29) both hash to 29; equals still tells them apart.
        return fileNum * 29 + address;
    }

    /**
     * Return human-readable address.
     */

    @Override
    public String toString() {
        // Only the address is shown; the file number is left out.
        return Integer.toString(address);
    }

    /**
     * Save register header to CSV. Used with {@link #csvSave} to
     * save the contents of a file.
     * @param withFile if true, the "File" header will be included.
     */

    public static void csvSaveHeader(BufferedWriter w, boolean withFile)
	throws IOException
    {
        // The withFile choice must match the rows that follow, because csvSave adds the File
        // column only for registers whose fileNum is non-zero.
        String[] fields;
         if (withFile)
             fields = new String[] {
                 "File", "Address", "Name", "Type", "Value",
                 "Unit", "Radix", "Offset", "Scale", "Min", "Max", "Write"
             };
         else
             fields = new String[] {
                 "Address", "Name", "Type", "Value",
                 "Unit", "Radix", "Offset", "Scale", "Min", "Max", "Write"
             };
         // Csv.buildLine joins the fields into one line, and newLine() ends the record.
         w.write(Csv.buildLine(fields));
         w.newLine();
     }

    /**
     * Save register as CSV. Used with {@link #csvSaveHeader} to
     * save the contents of a file.
     */

    public void csvSave(BufferedWriter w) throws IOException {
        String[] fields;
         // Column order matches csvSaveHeader: with fileNum 0 there are 11 fields and no File
         // column.
         if (fileNum == 0) {
             // The value is written with toString(10) rather than through getScaledValue, so the
             // offset and scale are not applied; csvLoad reads it back with fromString(svalue, 10)
             // to match.
             fields = new String[] {
                 Integer.toString(address), name,
                 getType().toString(), value.toString(10), unit,
                 RadixSelector.convertRadix(radix),
                 Double.toString(offset), Double.toString(scale),
                 min.toString(), max.toString(),
                 Boolean.toString(writable)
             };
         } else {
             fields = new String[] {
                 Integer.toString(fileNum), Integer.toString(address),
                 name, getType().toString(), value.toString(10), unit,
                 RadixSelector.convertRadix(radix),
                 Double.toString(offset), Double.toString(scale),
                 min.toString(), max.toString(),
                 Boolean.toString(writable)
             };
         }
         w.write(Csv.buildLine(fields));
         w.newLine();
     }

    /**
     * Check headers for duplicates, and check that File and Address
     * are present.
     * @param headers names of header fields
     * @param requireFile if true, require File field, otherwise don't care
     * @throws ValueException if duplicate or missing header field found
     */

    public static void csvCheckHeader(
        String[] headers, boolean requireFile
    ) throws ValueException {
        boolean fileFound = false;
        boolean addressFound = false;
        int i, j;
        // Each header is compared case-insensitively with every later header, so {"Address",
        // "ADDRESS"} is rejected as a duplicate.
        for (i = 0; i < headers.length; i++) {
            if (headers[i].equalsIgnoreCase("file"))
                fileFound = true;
            if (headers[i].equalsIgnoreCase("address"))
                addressFound = true;
            for (j = i + 1; j < headers.length; j++) {
                if (headers[i].equalsIgnoreCase(headers[j]))
                    throw new ValueException("Duplicate header '" + headers[i]
                            + "'");
            }
        }
        // File is only enforced when requireFile is set, while Address is always required.
        if (!fileFound && requireFile)
            throw new ValueException("File field missing");
        if (!addressFound)
            throw new ValueException("Address field missing");
    }

    /**
     * Load register from CSV as above. Only the header/value
     * pairs with non-empty values are processed.
     * @param header field names from first line of CSV file
     * @param values parsed values, one entry per header
     * @throws ValueException if something doesn't parse properly
     */

    public static Register csvLoad(String[] header, String[] values)
	throws ValueException
    {
        // Address minus one marks "not yet read" for the check after the loop; the file number
        // stays 0 unless a File column supplies one.
        Register register = new Register(0, -1);

        String sradix = "10";
        String svalue = "0";
        String smin = "";
        String smax = "";
        Type type = Type.int16;

        // Columns are read in pairs up to the shorter of the two arrays, so extra headers or extra
        // values are ignored. Unknown header names fall through every branch and are skipped.
        for (int i = 0; i < header.length && i < values.length; i++) {
            String k = header[i];
            String v = values[i];

            // Empty cells are skipped, so the defaults above remain for any blank column.
            if (v.equals(""))
                continue;
            try {
		// Fields are assigned directly rather than through the setters, so no events fire while
		// the register is being built.
		if (k.equalsIgnoreCase("name"))
                    register.name = v;
		else if (k.equalsIgnoreCase("description")
                        && register.name.equals(""))
                    // alternative to name
                    register.name = v;
		else if (k.equalsIgnoreCase("unit"))
                    register.unit = v.intern();
		else if (k.equalsIgnoreCase("file")) {
                    // File numbers must lie between 1 and 65535.
                    register.fileNum = Integer.parseInt(v);
                    if (register.fileNum < 1 || register.fileNum > 65535)
                        throw new ValueException("Invalid file number");
		} else if (k.equalsIgnoreCase("address")) {
                    // The 65535 ceiling depends on the fileNum at this point, so it only applies
                    // if the File column came before Address; otherwise only the negative check is
                    // made.
                    register.address = Integer.parseInt(v);
                    if (register.address < 0
			    || (register.fileNum != 0
                                && register.address > 65535))
                        throw new ValueException("Invalid address");
		} else if (k.equalsIgnoreCase("type"))
                    type = typeFromString(v);
		else if (k.equalsIgnoreCase("radix"))
                    sradix = v;
		else if (k.equalsIgnoreCase("offset"))
                    register.offset = Double.parseDouble(v);
		else if (k.equalsIgnoreCase("scale"))
                    register.scale = Double.parseDouble(v);
		else if (k.equalsIgnoreCase("min"))
                    smin = v;
		else if (k.equalsIgnoreCase("max"))
                    smax = v;
		else if (k.equalsIgnoreCase("value")) {
                    if (!v.equals(""))
                        svalue = v;
		} else if (k.equalsIgnoreCase("write")
			|| k.equalsIgnoreCase("rw"))
                    register.writable = Boolean.parseBoolean(v);
            } catch (NumberFormatException e) {
                // Integer or double parse failures are reported with the header name, for example
                // "Offset: Number required".
                throw new ValueException(k + ": Number required");
            }
        }

        // Being past the loop with address still at -1 means no non-empty Address column was seen.
        if (register.address < 0)
            throw new ValueException("Address missing");

        // Non-decimal radix, or "10U", implies an unsigned type
        if (!sradix.equals("10")) {
            if (sradix.equals("10U"))
                sradix = "10";
            type = type.unsigned();
        }

        // The radix is resolved before value parsing, even though the value itself is always
        // parsed in base 10 below.
        register.setRadix(RadixSelector.convertRadix(sradix));

        // Force decimal if value isn't unsigned
        if (type.isSigned())
            register.setRadix(10);

        // no scaling for non-decimal
        if (register.getRadix() != 10) {
            // Non-decimal display cannot use scaling, so any offset or scale read from the file is
            // discarded.
            register.setOffset(0);
            register.setScale(1);
        }

        try {
            // The value, min and max are all parsed under the final type in base 10, matching how
            // csvSave writes the value.
            register.value = type.fromString(svalue, 10);
        } catch (ValueException e) {
            // The help id is kept and the message is prefixed with the field and raw text, for
            // example "Value 'abc': ...".
            throw new ValueException(
                e.getHelpId(), "Value '" + svalue + "': " + e.getMessage()
            );
        }
        try {
            // smin and smax are still parsed when no Min or Max column was given; they are then
            // the empty strings set above.
            register.min = type.fromString(smin, 10);
        } catch (ValueException e) {
            throw new ValueException(
                e.getHelpId(), "Min '" + smin + "': " + e.getMessage()
            );
        }
        try {
            register.max = type.fromString(smax, 10);
        } catch (ValueException e) {
            throw new ValueException(
                e.getHelpId(), "Max '" + smax + "': " + e.getMessage()
            );
        }

	return register;
    }

    /**
     * Save the Register as XML.
     */

    @Override
    public void save(Saver xo) throws IOException {
        // The file number is not written; it is supplied again through getXmlLoader when the
        // register is loaded.
        xo.saveValue("address", address);
        xo.saveValue("name", name);
        xo.saveValue("unit", unit);
        xo.saveValue("type", getType().toString());
        xo.saveValue("radix", RadixSelector.convertRadix(radix));
        xo.saveValue("offset", offset);
        xo.saveValue("scale", scale);
        xo.saveValue("min", min.toString());
        xo.saveValue("max", max.toString());
        // The value is saved as "dvalue", which XmlLoader prefers over "value" and parses in base
        // 10.
        xo.saveValue("dvalue", value.toString());
        xo.saveValue("writable", writable);
    }

    /**
     * Get an XML loader for a Register.
     */

    public static Loader getXmlLoader(
        final int fileNum, final Receiver<Register> receiver
    ) {
        return new XmlLoader(fileNum, receiver);
    }

    /**
     * Child elements only record raw strings or fields; the type, radix and value strings are
     * resolved together in end() once every child has been read, so element order does not affect
     * the result.
     */
    private static class XmlLoader extends AbstractLoader {
        private Register register;
        private Receiver<Register> receiver;
        private String radix;
        private String value;
        private String dvalue;
        private String min;
        private String max;
        /**
         * Defaults to uint16 when no type element is present, unlike csvLoad, which defaults to
         * int16.
         */
        private Type type;

        XmlLoader(final int fileNum, Receiver<Register> receiver) {
            this.receiver = receiver;
            this.register = new Register(fileNum, -1);
            this.radix = "10";
            this.value = null;
            this.dvalue = null;
            this.min = "";
            this.max = "";
            this.type = Type.uint16;
        }
        @Override
        public Loader startChild(String name) {
            if (name.equalsIgnoreCase("name")) {
                return new StringLoader(new Receiver<String>() {
                    @Override
                    public void receive(String v) {
                        register.name = v;
                    }
                });
            }
            if (name.equalsIgnoreCase("unit")) {
                return new StringLoader(new Receiver<String>() {
                    @Override
                    public void receive(String v) {
                        register.unit = v.intern();
                    }
                });
            }
            if (name.equalsIgnoreCase("address")) {
                // The address ceiling depends on the file number given to the constructor, so here
                // it is unaffected by element order: there is no upper limit for file 0, and 65535
                // for any other file.
                return new IntegerLoader(
                    0, register.fileNum == 0 ? Integer.MAX_VALUE : 65535,
                    new Receiver<Integer>() {
                        @Override
                        public void receive(Integer v) {
                            register.address = v;
                        }});
            }
            if (name.equalsIgnoreCase("type")) {
                return new StringLoader(new Receiver<String>() {
                    @Override
                    public void receive(String v) throws ValueException {
                        type = typeFromString(v);
                    }
                });
            }
            if (name.equalsIgnoreCase("radix")) {
                return new StringLoader(new Receiver<String>() {
                    @Override
                    public void receive(String v) throws ValueException {
                        radix = v;
                    }
                });
            }
            if (name.equalsIgnoreCase("offset")) {
                return new DoubleLoader(new Receiver<Double>() {
                    @Override
                    public void receive(Double d) throws ValueException {
                        register.offset = d;
                    }
                });
            }
            if (name.equalsIgnoreCase("scale")) {
                return new DoubleLoader(new Receiver<Double>() {
                    @Override
                    public void receive(Double d) throws ValueException {
                        register.scale = d;
                    }
                });
            }
            if (name.equalsIgnoreCase("min")) {
                return new StringLoader(new Receiver<String>() {
                    @Override
                    public void receive(String v) throws ValueException {
                        min = v;
                    }
                });
            }
            if (name.equalsIgnoreCase("max")) {
                return new StringLoader(new Receiver<String>() {
                    @Override
                    public void receive(String v) throws ValueException {
                        max = v;
                    }
                });
            }
            if (name.equalsIgnoreCase("dvalue")) {
                return new StringLoader(new Receiver<String>() {
                    @Override
                    public void receive(String v) throws ValueException {
                        // An empty dvalue element is ignored, so it does not override a non-empty
                        // value element.
                        if (!v.equals(""))
                            dvalue = v;
                    }
                });
            }
            if (name.equalsIgnoreCase("value")) {
                return new StringLoader(new Receiver<String>() {
                    @Override
                    public void receive(String v) throws ValueException {
                        if (!v.equals(""))
                            value = v;
                    }
                });
            }
            if (name.equalsIgnoreCase("writable")) {
                return new BooleanLoader(new Receiver<Boolean>() {
                    @Override
                    public void receive(Boolean b) {
                        register.writable = b;
                    }
                });
            }
            // No loader is returned for any other element name.
            return null;
        }
        @Override
        public void end(String body) throws ValueException {
            // Text content directly inside the register element is rejected; all data must come in
            // child elements.
            if (!body.equals("")) {
                throw new ValueException("Value not allowed");
            }

            if (register.address < 0) {
                throw new ValueException("Address missing");
            }

            // Non-decimal radix, or "10U", implies an unsigned type
            if (!radix.equals("10")) {
                // Uses the same radix-to-unsigned rule as csvLoad: any non-decimal radix, or
                // "10U", makes the type unsigned.
                if (radix.equals("10U"))
                    radix = "10";
                type = type.unsigned();
            }

            register.setRadix(RadixSelector.convertRadix(radix));

            // Force decimal if value isn't unsigned
            if (type.isSigned())
                register.setRadix(10);

            // no scaling for non-decimal
            if (register.getRadix() != 10) {
                register.setOffset(0);
                register.setScale(1);
            }

            // dvalue wins over value, and value is parsed in the radix resolved just above, which
            // is why the radix is settled before parsing. With neither element present, the value
            // is the type's zero.
            try {
                // Prefer decimal value if present.
                if (dvalue != null) {
                    register.value = type.fromString(dvalue, 10);
                } else if (value != null) {
                    register.value = type.fromString(value, register.radix);
                } else {
                    register.value = type.zero;
                }
            } catch (ValueException e) {
                // The message names whichever string was actually parsed, dvalue if it was
                // present, otherwise value.
                throw new ValueException(
                    e.getHelpId(), "Value '"
                        + (dvalue != null ? dvalue : value) + "': "
                        + e.getMessage()
                );
            }
            try {
                // Limits are always parsed in base 10, whatever the display radix.
                register.min = type.fromString(min, 10);
            } catch (ValueException e) {
                throw new ValueException(
                    e.getHelpId(), "Min '" + min + "': " + e.getMessage()
                );
            }
            try {
                register.max = type.fromString(max, 10);
            } catch (ValueException e) {
                throw new ValueException(
                    e.getHelpId(), "Max '" + max + "': " + e.getMessage()
                );
            }

            // The receiver is only given the register after every field has parsed, so a failed
            // load never delivers a partly built register.
            receiver.receive(register);
        }
    }

    /** Add ValueListener to Register. */
    public void addValueListener(ValueListener l) {
        // Listeners are told about every change made through the setters, setType and setValues.
        listeners.addListener(l);
    }

    /** Remove ValueListener from Register. */
    public void removeValueListener(ValueListener l) {
        listeners.removeListener(l);
    }

    /**
     * The ModbusRegister accessors below all derive their answers from the current value and its
     * type, so they follow any setType or setValue(Value) call.
     */
    @Override
    public boolean isFloat() {return getType().isFloat();}

    @Override
    public long getLongValue() {return value.getLongValue();}

    @Override
    public double getDoubleValue() {return value.getDoubleValue();}

    /**
     * Reports the size of the current type, so it changes whenever the type changes.
     */
    @Override
    public int getValueSize() {return getType().getSize();}

    @Override
    public boolean isSigned() {return getType().isSigned();}

}
