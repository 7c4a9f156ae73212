package uk.co.norrotec.modbusgui;

import uk.co.norrotec.data.DataException;
import uk.co.norrotec.modbus.AddressMap;
import uk.co.norrotec.modbus.BigValueFlags;
import uk.co.norrotec.ui.BooleanItem;
import uk.co.norrotec.ui.FieldForm;
import uk.co.norrotec.ui.FormItem;
import uk.co.norrotec.ui.OptionItem;
import uk.co.norrotec.value.SortedArrayValue;

/**
 * Form for editing a table of registers.
 */

public final class RegisterEditorPanel
	extends StateAwarePanel
{
	private RegisterArray registerData;
	
	private FieldForm descriptor;
	private FormItem nameField;		// name field of current register
	private FormItem valueField;	// value field of current register
	private OptionItem typeField;	// type field of current register
	private OptionItem radixField;	// radix field of current register
	private BooleanItem writableField;	// current register writable?

	public
	RegisterEditorPanel(ModbusGuiHost app)
	{
		// The register table is kept in a SortedArrayValue of RegisterRecord entries.
		registerData =
			new RegisterArray(
			    new SortedArrayValue(
				"register",
				RegisterRecord.class),
			    null);

		FormItem item =
			new FormItem(
				"Address",
				"Address of register");
		// The address column is disabled here, and setState never enables it, unlike the other
		// columns.
		item.setEnabled(false);
		item.setAlignment("right");
		item.setColumnWidth(70);
		FormItem addressField = item;

		nameField =
			new FormItem(
				"Name",
				"Optional name for register");
		nameField.setEnabled(true);
		nameField.setColumnWidth(110);

		valueField =
			new FormItem(
				"Value",
				"Value in register");
		valueField.setEnabled(true);
		valueField.setAlignment("right");
		valueField.setColumnWidth(100);

		// typeValues and typeLabels are parallel: each label describes the type at the same index,
		// so the two arrays must change together.
		String[] typeValues =
		{
			"int1",
			"int8",
			"int16",
			"int32",
			"int64",
			"float32",
			"float64"
		};
		
		String[] typeLabels =
		{
			"Coil/Discrete-Input",
			"Integer 8-bit",
			"Integer 16-bit",
			"Integer 32-bit",
			"Integer 64-bit",
			"Floating-point 32-bit",
			"Floating-point 64-bit"
		};
		
		typeField =
			new OptionItem(
				"Type",
				"Type and size of value",
				typeValues);
		typeField.setValues(typeLabels);
		typeField.setEnabled(true);
		typeField.setAlignment("centre");
		typeField.setColumnWidth(70);

		String[] radixValues =
		{
			"2",
			"8",
			"10",
			"10U",
			"16"
		};
		
		radixField =
			new OptionItem(
				"Radix",
				"Radix to use to display value",
				radixValues);
		radixField.setEnabled(true);
		radixField.setAlignment("centre");
		radixField.setColumnWidth(60);

		writableField = new BooleanItem();
		writableField.setLabel("Write");
		writableField.setEnabled(true);
		writableField.setCaption(
			"Whether value can written to by master");
		writableField.setColumnWidth(60);
		
		// Column names and items are matched by position; keep both arrays the same length and
		// order.
		String[] columnNames =
		{
			"address",
			"name",
			"value",
			"type",
			"radix",
			"writable"
		};
		
		FormItem[] columnItems =
		{
			addressField,
			nameField,
			valueField,
			typeField,
			radixField,
			writableField
		};

		descriptor =
			new FieldForm(
				columnNames,	// items
				columnItems);	// descriptor
	}
	
	public FormItem
	getDescriptor()
	{
		return descriptor;
	}
	
	public Object
	getValue()
	{
		return registerData.getRegisters();
	}
	
	/**
	 * Get the contained register data, so that it can be listened to.
	 */
	public RegisterArray
	getRecordData()
	{
		return registerData;
	}
	
	/**
	 * This is called when the running or selectable state
	 * has changed. The editable fields are only enabled while
	 * this panel is enabled and running.
	 */
	public void
	setState(boolean running, boolean selectable)
	{
		// The base class stores the new state first; enabled is the field that setEnabled sets.
		super.setState(running, selectable);

		// The editable columns follow enabled and running only; selectable has no effect on this
		// form.
		typeField.setEnabled(enabled && running);
		nameField.setEnabled(enabled && running);
		valueField.setEnabled(enabled && running);
		writableField.setEnabled(enabled && running);
		radixField.setEnabled(enabled && running);
	}

	/**
	 * These methods only forward to the register data. The methods that check may throw
	 * DataException; setAddressMap checks the address map before it is used.
	 */
	public void setAddressMap(AddressMap l)
		throws DataException
	{
	    registerData.validateAddressSpace(l);
	    registerData.setAddressSpace(l);
	}

	public void applyAddressMap(AddressMap l)
	{
	    registerData.setAddressSpace(l);
	}
	
	public void checkFlags(BigValueFlags l)
		throws DataException
	{
	    registerData.checkLayout(l);
	}
	
	public void setBigValueFlags(BigValueFlags l)
	{
	    registerData.setLayout(l);
	}

	public void addRegister(RegisterRecord l)
		throws DataException
	{
	    registerData.addRegister(l);
	}

	public void removeRegister(RegisterRecord r)
	{
	    registerData.removeRegister(r);
	}

	/**
	 * Clear the contents of the register table
	 */
	public void
	clear()
	{
		registerData.clear();
	}
}
