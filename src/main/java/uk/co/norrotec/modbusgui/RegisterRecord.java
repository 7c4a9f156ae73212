/*
 * Represents one register as a record keyed by address, with name, type, radix, value and writable
 * fields. The type decides whether the value field is integer or float and how many bytes it has,
 * and the radix sets its display base. These links are set in the constructor and kept by the
 * listeners added there. getByteSize and typeName convert between type names and byte sizes.
 */
package uk.co.norrotec.modbusgui;

import uk.co.norrotec.data.BooleanData;
import uk.co.norrotec.data.DataException;
import uk.co.norrotec.data.IntData;
import uk.co.norrotec.data.NumberData;
import uk.co.norrotec.data.OptionData;
import uk.co.norrotec.data.StringData;
import uk.co.norrotec.value.BoundedInt;
import uk.co.norrotec.value.BooleanValue;
import uk.co.norrotec.value.NumericValue;
import uk.co.norrotec.value.OptionValue;
import uk.co.norrotec.value.RecordValue;
import uk.co.norrotec.value.StringValue;

/**
 * Container for a register, containing name, address, type, and current value.
 */

public class RegisterRecord extends RecordValue {

    public RegisterRecord() {
	// The trailing array names "address" as the record's key field.
	super(new String[] { "address", "name", "type", "radix", "value",
		"writable", }, new Class[] { IntData.class, StringData.class,
		OptionData.class, OptionData.class, NumberData.class,
		BooleanData.class }, new String[] { "address" });
	put("address", new BoundedInt(0, Integer.MAX_VALUE, 0));
	put("name", new StringValue());
	NumericValue valueField = new NumericValue();
	put("value", valueField);
	OptionValue type = new OptionValue(new String[] { "int1", "int8",
		"int16", "int32", "int64", "float32", "float64" }, "float64");
	put("type", type);
	OptionValue radix = new OptionValue(
		new String[] { "2", "8", "10", "10U", "16" }, "10");
	put("radix", radix);
	put("writable", new BooleanValue());
	type.addListener(new RegisterTypeListener(this));
	radix.addListener(new RegisterValueListener(this));
	// The default type is float64, so the value starts as an 8-byte float.
	try {
	    valueField.setTypeAndSize(!isFloat(getType()),
		    getByteSize(getType()));
	} catch (DataException e) {
	    // The default type always fits.
	}
	// With the default radix "10", this sets base 10.
	valueField.setRadix(getRadix());
    }

    public String getType() {
	return ((OptionData) (getField("type"))).getOption();
    }

    public synchronized void setType(String type) throws DataException {
	NumericValue valueField = (NumericValue) getField("value");
	// The value field is resized before the type option changes, so if the new size is refused,
	// the DataException leaves the type unchanged.
	valueField.setTypeAndSize(!isFloat(type), RegisterRecord.getByteSize(type));
	((OptionData) (getField("type"))).setOption(type);
    }

    public int getRadix() {
	String radix = ((OptionData) getField("radix")).getOption();
	// "10U" maps to 0 and the other options parse as numbers; for example, "16" gives 16.
	if (radix.equals("10U")) {
	    return 0;
	} else {
	    return Integer.parseInt(radix);
	}
    }

    public synchronized double getDoubleValue() {
	return (((NumberData) getField("value")).getDouble());
    }

    public synchronized long getLongValue() {
	return (((NumberData) getField("value")).getLong());
    }

    public int getAddress() {
	return (((IntData) getField("address")).getValue());
    }

    public synchronized void setDoubleValue(double value) throws DataException {
	((NumberData) getField("value")).setDouble(value);
    }

    public synchronized void setLongValue(long value) throws DataException {
	((NumberData) getField("value")).setLong(value);
    }

    public static boolean isFloat(String type) {
	return (type.equals("float32") || type.equals("float64"));
    }

    public static int getByteSize(String type) {
	// int1 has size 0 here, and "discrete" is accepted with size 1 even though it is not one of
	// the type options.
	if (type.equals("int1")) {
	    return 0;
	} else if (type.equals("int8")) {
	    return 1;
	} else if (type.equals("int16")) {
	    return 2;
	} else if (type.equals("int32")) {
	    return 4;
	} else if (type.equals("int64")) {
	    return 8;
	} else if (type.equals("float32")) {
	    return 4;
	} else if (type.equals("float64")) {
	    return 8;
	} else if (type.equals("discrete")) {
	    return 1;
	}
	throw new IllegalArgumentException("Unknown type: " + type);
    }

    /**
     * The reverse of getByteSize for the seven type options: (true, 4) gives "int32" and (false,
     * 4) gives "float32". Any other pair, such as (false, 2), throws.
     */
    public static String typeName(boolean isInteger, int size) {
	if (isInteger) {
	    switch (size) {
	    case 0:
		return "int1";
	    // Each case divides bit widths: 8/8 = 1, 16/8 = 2, 32/8 = 4 and 64/8 = 8.
	    case Byte.SIZE / Byte.SIZE:
		return "int8";
	    case Short.SIZE / Byte.SIZE:
		return "int16";
	    case Integer.SIZE / Byte.SIZE:
		return "int32";
	    case Long.SIZE / Byte.SIZE:
		return "int64";
	    }
	} else {
	    switch (size) {
	    case Float.SIZE / Byte.SIZE:
		return "float32";
	    case Double.SIZE / Byte.SIZE:
		return "float64";
	    }
	}
	throw new IllegalArgumentException("Invalid type: " + isInteger + " "
		+ size);
    }
}
