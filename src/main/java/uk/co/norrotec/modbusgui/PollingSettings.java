package uk.co.norrotec.modbusgui;

import java.awt.event.KeyEvent;

import uk.co.norrotec.data.BooleanData;
import uk.co.norrotec.data.IntData;
import uk.co.norrotec.ui.BooleanItem;
import uk.co.norrotec.ui.FieldForm;
import uk.co.norrotec.ui.FormItem;
import uk.co.norrotec.value.BoundedInt;
import uk.co.norrotec.value.BooleanValue;
import uk.co.norrotec.value.RecordValue;

/**
 * Polling settings panel.  Allows Modbus polling settings to be displayed and
 * edited by the user.  The content of the form is fixed.  To allow the form to
 * be accessed generically, the settings are stored in a record.  The code
 * therefore needs to translate between the form fields and the record entries.
 */

public final class PollingSettings extends StateAwarePanel {
	
	private static final String FIELD_SINGLEVALUE = "singlevalue";
	private static final String FIELD_REQUESTDELAY = "requestdelay";
	private static final String FIELD_PASSDELAY = "passdelay";
	private static final String FIELD_PACKETSIZE = "packetsize";
	private static final String FIELD_RETRIES = "retries";
	private static final String FIELD_REPLYTIMEOUT = "replytimeout";

	private RecordValue settings;
	private FieldForm group;
	private BooleanItem singleValue;
	private FormItem requestDelay;
	private FormItem passDelay;
	private FormItem packetSize;
	private FormItem retries;
	private FormItem replyTimeout;
	
	/**
	 * Construct the panel
	 */
	
	public PollingSettings(ModbusGuiHost app) {
		// Each setting pairs a bounded value, holding its range and default, with a form item
		// holding its label and caption.
		BooleanValue singleValueValue = new BooleanValue(false);
		singleValue = new BooleanItem();
		singleValue.setLabel("Single Values");
		singleValue.setCaption(
			"Whether to transfer values individually or in groups");
		singleValue.setMnemonic(KeyEvent.VK_S);
		BoundedInt requestDelayValue = 
			new BoundedInt(0, Integer.MAX_VALUE, 0);
		requestDelay = new FormItem(
			"Request Delay",
			"Delay (in milliseconds) between transfer requests");
		requestDelay.setMnemonic(KeyEvent.VK_R);
		BoundedInt passDelayValue =
			new BoundedInt(0, Integer.MAX_VALUE, 500);
		passDelay = new FormItem(
			"Pass Delay",
			"Delay (in milliseconds) between each pass through the registers");
		passDelay.setMnemonic(KeyEvent.VK_P);
		// Packet size ranges from 8 to 255 data bytes and starts at 255.
		BoundedInt packetSizeValue = new BoundedInt(8, 255, 255);
		packetSize = new FormItem(
			"Max Data Bytes",
			"Maximum number of data bytes in a packet");
		packetSize.setMnemonic(KeyEvent.VK_M);
		// Retries range from 0 to 100 and start at 2.
		BoundedInt retriesValue = new BoundedInt(0, 100, 2);
		retries = new FormItem(
			"Number of Retries",
			"Number of retries after request failure");
		retries.setMnemonic(KeyEvent.VK_N);
		BoundedInt replyTimeoutValue =
			new BoundedInt(0, Integer.MAX_VALUE, 1000);
		replyTimeout = new FormItem(
			"Response Timeout",
			"Response timeout in milliseconds");
		replyTimeout.setMnemonic(KeyEvent.VK_T);
		// The headings, the types and the form items below are given in the same order. Reordering
		// one without the others would mismatch names, types and items.
		String[] headings = {
			FIELD_SINGLEVALUE, FIELD_REQUESTDELAY, FIELD_PASSDELAY,
			FIELD_PACKETSIZE, FIELD_RETRIES, FIELD_REPLYTIMEOUT
		};
		// Each type must match the value stored under that heading, because the getters cast to
		// BooleanData or IntData.
		Class[] types = {
			BooleanData.class,
			IntData.class, IntData.class, IntData.class,
			IntData.class, IntData.class
		};
		settings = new RecordValue(headings, types);
		settings.put(FIELD_SINGLEVALUE, singleValueValue);
		settings.put(FIELD_REQUESTDELAY, requestDelayValue);
		settings.put(FIELD_PASSDELAY, passDelayValue);
		settings.put(FIELD_PACKETSIZE, packetSizeValue);
		settings.put(FIELD_RETRIES, retriesValue);
		settings.put(FIELD_REPLYTIMEOUT, replyTimeoutValue);
		group = new FieldForm(
			headings,
			new FormItem[] {
				singleValue,
				requestDelay,
				passDelay,
				packetSize,
				retries,
				replyTimeout
			});
		group.setTitle("Polling & Retries Settings");
		group.setLabel("Polling & Retries");
	}

	/**
	 * Get the form descriptor
	 * @return The form descriptor
	 */
	
	public FormItem getDescriptor() {
		return group;
	}
	
	/**
	 * Get the settings object
	 * @return The settings object
	 */
	
	public Object getSettings() {
		return settings;
	}
	
	/**
	 * Access the single values setting
	 * @return The single values setting
	 */
	
	public boolean isSingleValue() {
		// The cast fails if this entry no longer holds BooleanData.
		BooleanData value = (BooleanData) settings.getField(FIELD_SINGLEVALUE);
		return value.getValue();
	}
	
	/**
	 * Access the request delay
	 * @return The request delay
	 */
	
	public int getRequestDelay() {
		// The int getters each rely on their entry still holding IntData.
		IntData value = (IntData) settings.getField(FIELD_REQUESTDELAY);
		return value.getValue();
	}
	
	/**
	 * Access the pass delay
	 * @return The pass delay
	 */
	
	public int getPassDelay() {
		IntData value = (IntData) settings.getField(FIELD_PASSDELAY);
		return value.getValue();
	}
	
	/**
	 * Access the packet size
	 * @return The packet size
	 */
	
	public int getPacketSize() {
		IntData value = (IntData) settings.getField(FIELD_PACKETSIZE);
		return value.getValue();
	}
	
	/**
	 * Access the number of retries
	 * @return The number of retries
	 */
	
	public int getRetries() {
		IntData value = (IntData) settings.getField(FIELD_RETRIES);
		return value.getValue();
	}
	
	/**
	 * Access the reply timeout
	 * @return The reply timeout
	 */
	
	public int getReplyTimeout() {
		IntData value = (IntData) settings.getField(FIELD_REPLYTIMEOUT);
		return value.getValue();
	}

	/**
	 * Set the state
	 * @param isConnected Whether the form is connected or disconnected
	 * @param isStopped Whether the worker thread is stopped or runnning
	 */
	
	public void setState(boolean isConnected, boolean isStopped) {
		super.setState(isConnected, isStopped);
		// Fields are editable only while the panel is enabled and connected. isStopped is not
		// consulted here.
		singleValue.setEnabled(enabled && isConnected);
		requestDelay.setEnabled(enabled && isConnected);
		passDelay.setEnabled(enabled && isConnected);
		packetSize.setEnabled(enabled && isConnected);
		retries.setEnabled(enabled && isConnected);
		replyTimeout.setEnabled(enabled && isConnected);
	}
}
