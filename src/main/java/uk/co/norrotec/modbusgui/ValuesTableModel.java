package uk.co.norrotec.modbusgui;

import javax.swing.JOptionPane;

import uk.co.norrotec.data.DataEvent;
import uk.co.norrotec.data.DataException;
import uk.co.norrotec.data.ListenerRegistry;
import uk.co.norrotec.data.ValueEventListener;
import uk.co.norrotec.value.BoundedInt;
import uk.co.norrotec.value.NumericValue;
import uk.co.norrotec.value.OptionValue;

/** A numeric table model suitable for writing */

public final class ValuesTableModel
	extends RegisterTableModel
	implements ValueEventListener {
	
	private NumericValue[] values;
	private int[] addresses;
	private BoundedInt startAddress;
	private OptionValue typeSetting;
	private OptionValue radixSetting;
	private BoundedInt countSetting;
	private BigValuesPanel bigValues;
	
	/**
	 * Constructs the model, getting values from the supplied source
	 * @param startAddress Where to obtain the start address
	 * @param typeSetting Where to obtain the register type
	 * @param radixSetting Where to obtain the output radix
	 * @param countSetting Where to obtain the number of registers
	 * @param editable Whether values can be edited by the user
	 */
	
	public ValuesTableModel(
		BigValuesPanel bigValues,
		BoundedInt startAddress,
		OptionValue typeSetting,
		OptionValue radixSetting,
		BoundedInt countSetting,
		boolean editable) {
		
		super(editable);
		this.bigValues = bigValues;
		this.startAddress = startAddress;
		this.typeSetting = typeSetting;
		this.radixSetting = radixSetting;
		this.countSetting = countSetting;
		values = null;
		((ListenerRegistry) (bigValues.getValues())).addListener(this);
		startAddress.addListener(this);
		typeSetting.addListener(this);
		radixSetting.addListener(this);
		countSetting.addListener(this);
		// Builds the initial arrays, so getRowCount never sees a null values array.
		onEvent(null);
	}
	
	/** Detach the model from what it is listening to */
	
	public void detach() {
		((ListenerRegistry) (bigValues.getValues())).removeListener(this);
	}
	
	/**
	 * Receive notification about changes
	 * @param e The event
	 */
	
	public void onEvent(DataEvent e) {
		int count = countSetting.getValue();
		// The arrays are reallocated only when the count changes, so entered values survive
		// changes of type, format or start address.
		if (values == null || values.length != count) {
			values = new NumericValue[count];
			addresses = new int[count];
			for (int i = 0; i < count; ++i)
				values[i] = new NumericValue();
		}
		String type = typeSetting.getOption();
		int address = startAddress.getValue();
		// Addresses step by a stride taken from the value settings for this byte size. For
		// example, start 100 with stride 2 gives 100, 102, 104.
		int stride = bigValues.getValueSettings().addressIncrement(
			RegisterRecord.getByteSize(type));
		String format = radixSetting.getOption();
		// "10U" maps to radix 0. Any other option must parse as a decimal integer radix.
		int radix = format.equals("10U") ? 0 :
			Integer.parseInt(format);
		// Only non-float types are marked signed.
		boolean signed = !RegisterRecord.isFloat(type);
		int size = RegisterRecord.getByteSize(type);
		for (int i = 0; i < count; ++i) {
			values[i].setTypeAndSizeLenient(signed, size);
			values[i].setRadix(radix);
			addresses[i] = address;
			address += stride;
		}
		fireTableDataChanged();
	}
	
	// TableModel implementation
	
	public int getRowCount() {
		return values.length;
	}
	
	public Object getValueAt(int row, int col) {
		if (col == 0)
			return addresses[row] + "";
		else
			return values[row].toString();
	}
		
	public void setValueAt(Object value, int row, int col) {
		// Column 0 holds addresses and cannot be edited.
		if (col == 0)
			return;
		try {
			values[row].setText((String) value);
		} catch (DataException e) {
			String message = e.getMessage();
			JOptionPane.showMessageDialog(
				null, message, "Illegal value", JOptionPane.ERROR_MESSAGE);
		}
	}

	/**
	 * Returns the live array, not a copy; it is replaced when the count changes.
	 */
	public NumericValue[] getValues() {
		return values;
	}
	
	public int[] getAddresses() {
		return addresses;
	}
}
