/*
 * Holds three boolean settings for 32 and 64-bit values as a record plus a matching form, and
 * turns them into BigValueFlags. The settings are word order, per-word addressing and whether the
 * count is in words. The record and the form use the same three keys, and flagsOf reads the record
 * by those keys. Flags are read fresh from the record on every call, so sendSettings passes
 * whatever the record holds at that moment to the register editor connection. The settings dialog
 * is built on first request and then reused.
 */
package uk.co.norrotec.modbusgui;

import java.awt.event.KeyEvent;

import javax.swing.JFrame;

import uk.co.norrotec.data.BooleanData;
import uk.co.norrotec.modbus.BigValueFlags;
import uk.co.norrotec.ui.BooleanItem;
import uk.co.norrotec.ui.HelpBrowser;
import uk.co.norrotec.ui.FieldForm;
import uk.co.norrotec.ui.FormItem;
import uk.co.norrotec.ui.HelpAction;
import uk.co.norrotec.ui.SettingsDialog;
import uk.co.norrotec.value.BooleanValue;
import uk.co.norrotec.value.RecordValue;

@SuppressWarnings("serial")
public final class BigValuesPanel extends StateAwarePanel {
    private RecordValue values;
    private FieldForm settings;
    private BooleanItem littleEndianOption;
    private BooleanItem wordRegistersOption;
    private BooleanItem wordCountOption;
    private SettingsDialog dialog;
    private RegisterEditorPanel connection;
    private ModbusGuiHost session;

    public BigValuesPanel(ModbusGuiHost session,
	    RegisterEditorPanel connection) {
	this.session = session;
	this.connection = connection;

	littleEndianOption = new BooleanItem();
	littleEndianOption.setLabel("Little-endian");
	littleEndianOption
		.setCaption("<html>Least-significant word (16 bit) of 32 and 64 bit values<br>"
			+ "is sent first (checked) or last (unchecked)</html>");
	littleEndianOption.setMnemonic(KeyEvent.VK_L);
	wordRegistersOption = new BooleanItem();
	wordRegistersOption.setLabel("Word Registers");
	wordRegistersOption
		.setCaption("<html>Each 16-bit word of a value has its own address (checked)<br>"
			+ "or a single address is used for the whole value (unchecked)</html>");
	wordRegistersOption.setMnemonic('W');
	wordCountOption = new BooleanItem();
	wordCountOption.setLabel("Word Count");
	wordCountOption
		.setCaption("<html>Count in packet is number of 16-bit words (checked)<br>"
			+ "or values (unchecked)</html>");
	wordCountOption.setMnemonic('C');

	// The same three keys are used for valueNames below, and flagsOf reads the record by these
	// names.
	String[] fieldNames = { "littleendian", "wordregisters", "wordcount" };
	FormItem[] fields = { littleEndianOption, wordRegistersOption,
		wordCountOption };
	settings = new FieldForm(fieldNames, fields);
	settings.setTitle("32/64-bit Value Settings");
	settings.setLabel("32/64-bit Value Settings");

	String[] valueNames = { "littleendian", "wordregisters", "wordcount" };
	Class[] valueTypes = { BooleanData.class, BooleanData.class,
		BooleanData.class };
	values = new RecordValue(valueNames, valueTypes);
	values.put("littleendian", new BooleanValue());
	values.put("wordregisters", new BooleanValue());
	values.put("wordcount", new BooleanValue());

	// Stays null until getDialog first runs, so dialogOf returns null before then.
	dialog = null;
    }

    public Object getValues() {
	return values;
    }

    @Override
    public FormItem getDescriptor() {
	return settings;
    }

    @Override
    public void setState(boolean enabled, boolean selectable) {
	super.setState(enabled, selectable);
	// Each option is editable only when the inherited enabled field is true, the enabled argument
	// is true and selectable is false.
	littleEndianOption.setEnabled(this.enabled && enabled && !selectable);
	wordRegistersOption.setEnabled(this.enabled && enabled && !selectable);
	wordCountOption.setEnabled(this.enabled && enabled && !selectable);
    }

    private static BigValueFlags flagsOf(RecordValue values) {
	BooleanData littleEndianData;
	BooleanData wordRegistersData;
	BooleanData wordCountData;

	// The casts rely on each field holding BooleanData, as declared by valueTypes in the
	// constructor.
	littleEndianData = (BooleanData) values.getField("littleendian");
	wordRegistersData = (BooleanData) values.getField("wordregisters");
	wordCountData = (BooleanData) values.getField("wordcount");

	return new BigValueFlags(littleEndianData.getValue(),
		wordRegistersData.getValue(), wordCountData.getValue());
    }

    public BigValueFlags getValueSettings() {
	return flagsOf(values);
    }

    /**
     * The null check builds the dialog once and also registers the ValueChangeHandler only once,
     * so later calls return the same dialog with its first title.
     */
    public SettingsDialog getDialog(JFrame parent, HelpBrowser actions) {
	if (dialog == null) {
	    HelpAction helpAction;

	    helpAction = new HelpAction(actions, "settings#big_values");
	    dialog = SettingsDialog.create(parent, values, settings, helpAction);
	    // The session subtitle is read only at creation; for example a subtitle of "Slave 1" gives
	    // a title starting "Slave 1: ".
	    dialog.setTitle(session.getSubtitle() + ": " + dialog.getTitle());
	    values.addListener(new ValueChangeHandler(this));
	}
	return dialog;
    }

    public void sendSettings() {
	BigValueFlags flags;

	flags = flagsOf(values);
	connection.setBigValueFlags(flags);
    }

    // Package-level accessors.

    static RecordValue valuesOf(BigValuesPanel settings) {
	return settings.values;
    }

    /**
     * Flags are built from the record passed in, not from the panel's own record.
     */
    static BigValueFlags flagsFor(BigValuesPanel settings, RecordValue values) {
	return flagsOf(values);
    }

    static RegisterEditorPanel connectionOf(BigValuesPanel settings) {
	return settings.connection;
    }

    static SettingsDialog dialogOf(BigValuesPanel settings) {
	return settings.dialog;
    }
}
