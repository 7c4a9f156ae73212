package uk.co.norrotec.value;

import uk.co.norrotec.data.StringData;

/**
 * String Value.
 */
public final class StringValue extends AbstractValue implements StringData {
	private String text;


	/**
	 * Constructor.
	 * @param text what the value should be initialized to
	 */
	public StringValue(String text) {
		this.text = text;
	} //StringValue(String)


	/**
	 * Constructor.
	 */
	public StringValue() {
		this("");
	} //StringValue()


	/**
	 * @return a string representation of the selected value
	 */
	public String toString() {
		return text;
	} //toString()


	/**
	 * Set string value.
	 * @param text the text to set
	 */
	public void replaceText(String text) {
		// A null argument throws NullPointerException; equal text fires no change.
		if (! text.equals(this.text)) {
			this.text = text;
			fireChange();
		}
	} //replaceText(String)


	/**
	 * Set string value.
	 * @param text the text to set
	 */
	public void setText(String text) {
		replaceText(text);
	} //setText(String)


	/**
	 * Check for equality.
	 * @param obj object to compare with
	 * @return true if objects are equal
	 */
	public final boolean equals(Object obj) {
		if (! (obj instanceof StringValue)) {
			return false;
		}
		// equals, hashCode and compareTo need text to be non-null, which the constructor does not
		// enforce.
		StringValue sval = (StringValue) obj;
		return text.equals(sval.text);
	} //equals(Object)


	/**
	 * Get hash code.
	 */
	public final int hashCode() {
		return text.hashCode();
	} //hashCode()


	/**
	 * Compare with another object.
	 * @param obj object to compare with
	 * @return negative if receiver is less, positive if receiver is greater, zero if equal
	 */
	public int compareTo(Object obj) {
		StringValue strVal = (StringValue) obj;
		// String.compareTo orders by UTF-16 code units and is case-sensitive; a non-StringValue
		// argument throws ClassCastException.
		return text.compareTo(strVal.text);
	} //compareTo(Object)


	/**
	 * Write data value from another DataObject into this one.
	 * @param dobj the DataObject to be written
	 */
	public void write(Object dobj) {
		copyProperties(dobj);
		// replaceText fires a change only when the text differs.
		replaceText(((StringValue) dobj).text);
	} //write(DataObject)


} //StringValue
