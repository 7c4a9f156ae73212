/*
 * Holds a session's general settings as one record of three typed values (mode, slave id and
 * tracing) and builds a titled form over part of it. The typed getters look fields up by key and
 * cast them, so each key must match one put in the constructor. setState passes both flags to the
 * superclass, then combines the inherited enabled flag with them to switch each item.
 */
package uk.co.norrotec.modbusgui;

import uk.co.norrotec.data.BooleanData;
import uk.co.norrotec.data.IntData;
import uk.co.norrotec.data.OptionData;
import uk.co.norrotec.ui.BooleanItem;
import uk.co.norrotec.ui.FieldForm;
import uk.co.norrotec.ui.FormItem;
import uk.co.norrotec.ui.OptionItem;
import uk.co.norrotec.value.BoundedInt;
import uk.co.norrotec.value.BooleanValue;
import uk.co.norrotec.value.OptionValue;
import uk.co.norrotec.value.RecordValue;

public final class GeneralPanel extends StateAwarePanel
{
	private RecordValue settings;
	private FieldForm group;
	private FormItem slaveIdField;
	private OptionItem modeField;
	private FormItem tracingField;

	public final IntData getSlaveId()
	{
		return (IntData) settings.getField("slaveid");
	}

	public GeneralPanel(final ModbusGuiHost host)
	{
		// These option strings must match the ones tested in ModbusController.updateMode; "Auto"
		// and "Manual" label them in the same order.
		final OptionValue modeData = new OptionValue(new String[] { "master",
				"manual_master" }, "manual_master");
		
		modeField = new OptionItem("Mode", "Mode of operation",
				new String[] { "Auto", "Manual" });
		modeField.setMnemonic('M');
		// Range 0 to 255, starting at 1; FunctionWindow copies this value into its own slave id
		// field and raises it to 1 when a reply is expected.
		final BoundedInt slaveIdData = new BoundedInt(0, 255, 1);
		slaveIdField = new FormItem("Slave Id", "Slave Identifier");
		slaveIdField.setMnemonic('S');
		final BooleanValue tracingData = new BooleanValue();
		tracingField = new BooleanItem();
		tracingField.setLabel("Tracing");
		tracingField.setCaption("Trace sent and received packets");
		tracingField.setMnemonic('T');

		final String[] names =
		{ "mode", "slaveid", "tracing" };
		// The names and types arrays are parallel, pairing each key with the data class its value
		// must have, so a new setting needs an entry in both and a put below.
		final Class[] types =
		{ OptionData.class, IntData.class, BooleanData.class };
		
		settings = new RecordValue(names, types);
		settings.put("mode", modeData);
		settings.put("slaveid", slaveIdData);
		settings.put("tracing", tracingData);

		// Tracing is held in the settings record but has no entry in this form.
		final String names2[] =
		{ "mode", "slaveid" };
		final FormItem items2[] =
		{ modeField, slaveIdField };

		group = new FieldForm(names2, items2);
		group.setTitle("General Settings");
		group.setLabel("General");
	}

	public final OptionData getMode() {
		return (OptionData) settings.getField("mode");
	}

	public final BooleanData getTracing() {
		return (BooleanData) settings.getField("tracing");
	}

	public final Object getSettings()
	{
		return settings;
	}

	public final FormItem getDescriptor()
	{
		return group;
	}

	public final void setState(final boolean s, final boolean p)
	{
		// The superclass is called before enabled is read below; with s true and p false all three
		// items follow enabled alone.
		super.setState(s, p);
		// Mode is locked while p is true, whereas slave id and tracing only depend on s.
		modeField.setEnabled(enabled && s && !p);
		slaveIdField.setEnabled(enabled && s);
		tracingField.setEnabled(enabled && s);
	}

}
