/*
 * Models one numbered register: its address, name, unit, display radix, offset and scale,
 * writability, and a typed numeric value. The value lives in a Numeric.Variable whose change
 * events are relayed to this register's listeners. Each setter fires its own event, but only when
 * the property really changes. Equality, ordering, hashing and toString all use the address alone.
 * Registers are saved as CSV rows or XML children. Both loaders start from address -1, fill fields
 * in any order, reject a missing address, force radix 10 for float and int1 types, and parse the
 * stored value text last.
 */
package uk.co.norrotec.modbusgui;

import java.io.BufferedWriter;
import java.io.IOException;

import uk.co.norrotec.event.ValueEvent;
import uk.co.norrotec.event.ValueEventSource;
import uk.co.norrotec.event.ValueListener;
import uk.co.norrotec.util.Csv;
import uk.co.norrotec.util.Numeric;
import uk.co.norrotec.util.ValueException;
import uk.co.norrotec.util.Variable;
import uk.co.norrotec.xml.Xml;

public class Register implements Xml.Savable, Comparable<Register>, Variable<Numeric.Value> {
    private int address;
    private String name;
    private int radix;
    private String unit;
    private double offset;
    private double scale;
    private boolean writable;
    /* Don't maintain separate fields for the value. The Numeric.Value
     * will do. */
    private final Numeric.Variable value;
    /**
     * Receives both the events relayed from the value variable and the events the setters fire
     * with this register as source.
     */
    private final ValueEventSource listeners;
    
    public Register(int address) {
        this.address = address;
        listeners = new ValueEventSource(); // to guard against NPE
        name = "";
        radix = 10;
        offset = 0;
        scale = 1;
        unit = "";
        writable = false;
        value = new Numeric.Variable();
        // Converts the freshly created variable's value to int16, or returns early if it already
        // has that type.
        setType(Numeric.Type.int16);
        // Relays the variable's own event object, so listeners may see either that event or one
        // whose source is this register.
        value.addValueListener(new ValueListener() {
            public void valueChanged(ValueEvent e) {listeners.fireValueChanged(e);}
        });
    }
    
    public Numeric.Type getType() {
        return value.getValue().getType();
    }
    
    public void setType(Numeric.Type type) {
        // Returns early so an unchanged type fires no event.
        if (type == getType())
            return;
        // Float and single-bit types are only shown in decimal; setRadix fires its own event if
        // the radix actually changes.
        if (type.isFloat() || type == Numeric.Type.int1)
            setRadix(10);
        // Tries to convert the current value to the new type; if createValue throws
        // IllegalArgumentException, the value falls back to the new type's zero.
        try {
            value.setValue(type.createValue(value.getValue()));
        } catch (IllegalArgumentException ignore) {
            value.setValue(type.zero);
        }
        // Fires even though the variable may already have relayed its own change event.
        listeners.fireValueChanged(this);
    }
    
    /**
     * Maps "discrete" and "disc/coil" to int1; any other text must match an enum constant name
     * exactly (Enum.valueOf is case-sensitive), otherwise a ValueException quotes the text.
     */
    private void setType(String type) throws ValueException {
        if (type.equals("discrete") || type.equals("disc/coil"))
            setType(Numeric.Type.int1);
        else {
            try {
                setType(Numeric.Type.valueOf(type));
            } catch (IllegalArgumentException e) {
                throw new ValueException("Unrecognized type: '" + type + "'");
            }
        }
    }
    
    public int getRadix() {
        return radix;
    }
    
    public double getOffset() {
        return offset;
    }
    
    public double getScale() {
        return scale;
    }
    
    public void setOffset(double offset) {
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
    
    public synchronized void setRadix(int radix) {
        if (radix != this.radix) {
            this.radix = radix;
            listeners.fireValueChanged(this);
        }
    }
    
    public synchronized void setName(String name) {
        if (!name.equals(this.name)) {
            this.name = name;
            listeners.fireValueChanged(this);
        }
    }
    
    public synchronized void setUnit(String unit) {
        if (!unit.equals(this.unit)) {
            this.unit = unit;
            listeners.fireValueChanged(this);
        }
    }
    
     /**
      * Updates every property at once and fires at most one register event for them; the value is
      * set regardless of whether it differs, and any change event for it comes through the relay.
      */
     public synchronized void setValues(String name, Numeric.Value value,
             String unit, int radix, double offset, double scale, boolean writable) {
        boolean changed = false;
        if (!name.equals(this.name)) {
            this.name = name;
            changed = true;
        }
        if (!unit.equals(this.unit)) {
            this.unit = unit;
            changed = true;
        }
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
        if (writable != this.writable) {
            this.writable = writable;
            changed = true;
        }
        this.value.setValue(value);
        if (changed)
            listeners.fireValueChanged(this);
    }
    
    public String getName() {
        return name;
    }
    
    public String getUnit() {
        return unit;
    }
    
    public synchronized void setWritable(boolean writable) {
        if (writable != this.writable) {
            this.writable = writable;
            listeners.fireValueChanged(this);
        }
    }
    
    public Numeric.Value getValue() {
        return value.getValue();
    }
    
    /**
     * Radix 10 or 0 goes through the offset and scale conversion, with the flag true only for 10;
     * any other radix shows the raw value and ignores offset and scale.
     */
    public String getValueString() {
        if (radix == 10 || radix == 0)
            return value.getValue().toString(offset, scale, radix == 10);
        else
            return value.getValue().toString(radix);
    }
    
    public int getAddress() {
        return address;
    }
    
    public boolean getWritable() {
        return writable;
    }
    
    public synchronized void setValue(Numeric.Value value) {
        this.value.setValue(value);
    }
    
    public synchronized void setValue(double value) {
        this.value.setValue(value);
    }
    
    public synchronized void setValue(long value) {
        this.value.setValue(value);
    }
    
    /**
     * Rejects empty text before parsing, then chooses the same branches as getValueString, so a
     * displayed string parses back under the same radix.
     */
    public synchronized void fromString(String s) throws ValueException {
        if (s.equals(""))
            throw new ValueException("Value missing");
        if (radix == 10 || radix == 0)
            value.setValue(getType().fromString(s, offset, scale, radix == 10));
        else
            value.setValue(getType().fromString(s, radix));
    }
    
    /**
     * Orders by address alone, which keeps it consistent with equals and hashCode.
     */
    public int compareTo(Register o) {
        if (address < o.address)
            return -1;
        else if (address > o.address)
            return +1;
        else
            return 0;
    }
    
    /**
     * Two registers with the same address are equal even if every other field differs, so a set or
     * map keeps one register per address.
     */
    @Override
    public boolean equals(Object o) {
        if (o instanceof Register)
            return ((Register) o).address == address;
        return false;
    }
    
    @Override
    public int hashCode() {
        return address;
    }
    
    @Override
    public String toString() {
        return Integer.toString(address);
    }
    
    /**
     * Column order matches the fields written by csvSave.
     */
    public static void csvSaveHeader(BufferedWriter out) throws IOException {
        out.write(Csv.buildLine(new String[]{"Address", "Name", "Type", "Value", "Unit", "Radix", "Offset", "Scale", "Write"}));
        out.newLine();
    }
    
    public void csvSave(BufferedWriter out) throws IOException {
        // The raw value is always written in base 10, whatever the display radix, because csvLoad
        // parses it with radix 10.
        out.write(Csv.buildLine(new String[]{
            Integer.toString(address), name, getType().toString(), value.getValue().toString(10),
            unit, RadixSelector.convertRadix(radix), Double.toString(offset), Double.toString(scale), Boolean.toString(writable)}));
        out.newLine();
    }
    
    /**
     * Any column named "address", in any letter case, marks the header as a register header.
     */
    public static boolean csvCheckHeader(String[] header) {
        for (int i = 0; i < header.length; i++)
            if (header[i].equalsIgnoreCase("address"))
                return true;
        return false;
    }
    
    public static Register csvLoad(String[] header, String[] record) throws ValueException {
        Register reg = new Register(-1);
        String val = null;

        // Stops at the shorter of header and record, so extra fields are dropped. Unknown columns
        // are skipped silently.
        for (int i = 0; (i < header.length) && (i < record.length); i++) {
            String column = header[i];
            String field = record[i];
            // An empty field leaves that property at its constructor default.
            if (field.equals(""))
                continue;
            try {
                // Plain field assignments fire no events; only the type and radix columns go
                // through setters.
                if (column.equalsIgnoreCase("name"))
                    reg.name = field;
                else if (column.equalsIgnoreCase("unit"))
                    reg.unit = field.intern();
                else if (column.equalsIgnoreCase("address"))
                    reg.address = Integer.parseInt(field);
                else if (column.equalsIgnoreCase("type"))
                    reg.setType(field);
                else if (column.equalsIgnoreCase("radix"))
                    reg.setRadix(RadixSelector.convertRadix(field));
                else if (column.equalsIgnoreCase("offset"))
                    reg.offset = Double.parseDouble(field);
                else if (column.equalsIgnoreCase("scale"))
                    reg.scale = Double.parseDouble(field);
                else if (column.equalsIgnoreCase("value"))
                    val = field;
                else if (column.equalsIgnoreCase("write") || column.equalsIgnoreCase("rw"))
                    reg.writable = Boolean.parseBoolean(field);
            } catch (NumberFormatException e) {
                // Parse failures from parseInt or parseDouble are reported with the column name.
                // ValueExceptions are rethrown with the column name as a prefix, keeping their
                // help id.
                throw new ValueException(column + ": Number required");
            } catch (ValueException e) {
                throw new ValueException(e.getHelpId(), column + ": " + e.getMessage());
            }
        }
        
        if (reg.address < 0)
            throw new ValueException("Address missing");
        Numeric.Type type = reg.getType();
        // Done after the loop because the radix column may come after the type column and set a
        // non-decimal radix for a float or int1 type.
        if (type.isFloat() || type == Numeric.Type.int1)
            reg.setRadix(10);
        // The value is parsed last, once the type is known, so column order does not affect how it
        // is read.
        if (val != null) {
            try {
                reg.value.setValue(reg.getType().fromString(val, 10));
            } catch (ValueException e) {
                throw new ValueException(e.getHelpId(), "Value '" + val + "': " + e.getMessage());
            }
        }
        return reg;
    }

    public void save(Xml.Saver saver) throws IOException {
        saver.saveValue("address", address);
        saver.saveValue("name", name);
        saver.saveValue("unit", unit);
        saver.saveValue("type", getType().toString());
        saver.saveValue("radix", RadixSelector.convertRadix(radix));
        saver.saveValue("offset", offset);
        saver.saveValue("scale", scale);
        // Unlike CSV, the XML value is written in the register's own radix; XmlLoader.end parses
        // it back with register.radix.
        saver.saveValue("value", value.getValue().toString(radix));
        saver.saveValue("writable", writable);
    }

    public static Xml.Loader getXmlLoader(Xml.Receiver<Register> receiver) {
        return new XmlLoader(receiver);
    }

    /**
     * Builds one Register from child elements. Each child gets a typed loader whose receiver
     * writes into that register, and end validates the result and hands it to the receiver.
     */
    private static class XmlLoader extends Xml.AbstractLoader {
        private Register register;
        private Xml.Receiver<Register> receiver;
        private String value;
        
        XmlLoader(Xml.Receiver<Register> receiver) {
            this.receiver = receiver;
            register = new Register(-1);
            value = null;
        }
        
        @Override
        public Xml.Loader startChild(String name) {
            if (name.equals("name"))
                return new Xml.StringLoader(new Xml.Receiver<String>() {
                    public void receive(String name) {register.name = name;}});
            if (name.equals("unit"))
                return new Xml.StringLoader(new Xml.Receiver<String>() {
                    public void receive(String unit) {register.unit = unit.intern();}});
            if (name.equals("address"))
                return new Xml.IntegerLoader(new Xml.Receiver<Integer>() {
                    public void receive(Integer address) {register.address = address;}});
            if (name.equals("type"))
                return new Xml.StringLoader(new Xml.Receiver<String>() {
                    // setType(String) already throws ValueException for unknown names; this catch
                    // turns any other IllegalArgumentException into a ValueException.
                    public void receive(String type) throws ValueException {
                        try {
                            register.setType(type);
                        } catch (IllegalArgumentException e) {
                            throw new ValueException(e.getMessage());
                        }
                    }});
            if (name.equals("radix"))
                return new Xml.StringLoader(new Xml.Receiver<String>() {
                    public void receive(String radix) throws ValueException {
                        register.setRadix(RadixSelector.convertRadix(radix));
                    }});
            if (name.equals("offset"))
                return new Xml.DoubleLoader(new Xml.Receiver<Double>() {
                    public void receive(Double offset) throws ValueException {
                        register.offset = offset;
                    }});
            if (name.equals("scale"))
                return new Xml.DoubleLoader(new Xml.Receiver<Double>() {
                    public void receive(Double scale) throws ValueException {
                        register.scale = scale;
                    }});
            if (name.equals("value"))
                return new Xml.StringLoader(new Xml.Receiver<String>() {
                    public void receive(String value) throws ValueException {
                        // Empty value text is ignored, so the register keeps the default value for
                        // its type.
                        if (!value.equals(""))
                            XmlLoader.this.value = value;
                    }});
            if (name.equals("writable"))
                return new Xml.BooleanLoader(new Xml.Receiver<Boolean>() {
                    public void receive(Boolean writable) {register.writable = writable;}});
            return null;
        }
    
        @Override
        public void end(String data) throws ValueException {
            // The register element may hold child elements only, not text of its own.
            if (!data.equals(""))
                throw new ValueException("Value not allowed");
            if (register.address < 0)
                throw new ValueException("Address missing");
            Numeric.Type type = register.getType();
            // Mirrors csvLoad: a radix child saved for a float or int1 type is overridden before
            // the value is parsed.
            if (type.isFloat() || type == Numeric.Type.int1)
                register.setRadix(10);
            if (value != null) {
                try {
                    // Parsed with the radix read from the radix child, matching save; for example,
                    // a value saved while radix was 16 is read back in base 16.
                    register.value.setValue(register.getType().fromString(value, register.radix));
                } catch (ValueException e) {
                    throw new ValueException(e.getHelpId(), "Value '" + value + "': " + e.getMessage());
                }
            }
            // The register is delivered only after every check above has passed.
            receiver.receive(register);
        }
    }

    /**
     * Listeners receive events from both the value variable and the property setters.
     */
    public void addValueListener(ValueListener listener) {
        listeners.addListener(listener);
    }

    public void removeValueListener(ValueListener listener) {
        listeners.removeListener(listener);
    }
}
