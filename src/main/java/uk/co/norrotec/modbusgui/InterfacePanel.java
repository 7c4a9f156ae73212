/*
 * Builds the settings record and form for a master or slave device interface: a choice of
 * connection type, a packet type, an end-of-message timeout, and one nested settings group per
 * connection type. The constructor pairs each connection type with its form item by array
 * position. It stores everything in one RecordValue whose field names line up with the form items.
 * A SettingsListener is attached to the interface option, and updateSelectedInterface activates
 * the chosen connection type and enables only its form item. setState then applies the panel's
 * enabled and running state on top of that.
 */
package uk.co.norrotec.modbusgui;

import uk.co.norrotec.data.IntData;
import uk.co.norrotec.data.ListenerRegistry;
import uk.co.norrotec.data.OptionData;
import uk.co.norrotec.data.RecordData;
import uk.co.norrotec.ui.FieldForm;
import uk.co.norrotec.ui.FormItem;
import uk.co.norrotec.ui.GroupForm;
import uk.co.norrotec.ui.OptionItem;
import uk.co.norrotec.value.AbstractNode;
import uk.co.norrotec.value.BoundedInt;
import uk.co.norrotec.value.OptionValue;
import uk.co.norrotec.value.RecordValue;

/**
 * Settings for the interface to a master or slave device.
 */

public final class InterfacePanel extends StateAwarePanel
{
	private RecordValue settings;
	private GroupForm interfacesField;
	private OptionItem packetTypeField;
	private OptionItem interfaceTypeField;
	private FormItem eomTimeoutField;
	private ConnectionType[] interfaces;
	private FormItem[] interfaceFields;
	private OptionData interfaceOption;
	private FieldForm group;
	private String[] interfaceNames;

	public InterfacePanel(final ModbusGuiHost host, final String title,
			final boolean master)
	{
		// TCP socket and UDP settings are always offered; only the serial entry depends on the
		// host variant and on whether the class can be loaded.
		final SocketConnectionPanel inetSettings = new SocketConnectionPanel(host, master);
		final UdpConnectionType udpSettings = new UdpConnectionType(host, master);

		// The restricted variant uses SerialConnectionType; the other variant uses SerialConnectionPanel,
		// which may be absent.
		if (host.isRestricted()) {
			final SerialConnectionType serialSettings = new SerialConnectionType(host);
			interfaces = new ConnectionType[] { inetSettings, udpSettings,
					serialSettings };
		} else {
			try {
				final SerialConnectionPanel serialSettings = new SerialConnectionPanel(
						host);
				interfaces = new ConnectionType[] { inetSettings, udpSettings,
						serialSettings, };
			} catch (final NoClassDefFoundError ex) {
				// Optional interface classes missing
				interfaces = new ConnectionType[] { inetSettings, udpSettings, };
			}
		}
		
		// interfaceNames, interfaceFields and interfaces share indexes, so one option index later
		// picks both a connection type and its form item.
		interfaceNames = new String[interfaces.length];
		final String[] interfaceLabels = new String[interfaces.length];
		final Class[] itypes = new Class[interfaces.length];
		interfaceFields = new FormItem[interfaces.length];
		for (int i = 0; i < interfaces.length; ++i) {
			interfaceNames[i] = interfaces[i].getTypeName();
			interfaceFields[i] = interfaces[i].getDescriptor();
			interfaceLabels[i] = interfaceFields[i].getLabel();
			// A descriptor without a label falls back to the type name for the option text.
			if (interfaceLabels[i] == null)
				interfaceLabels[i] = interfaceNames[i];
			itypes[i] = RecordData.class;
		}

		final OptionValue interfaceType = new OptionValue(interfaceNames);
		interfaceTypeField = new OptionItem("Interface Type",
				"Type of interface to device", interfaceLabels);
		interfaceTypeField.setMnemonic('I');

		// Each connection type's own settings object becomes a nested record, keyed by its type
		// name.
		final RecordValue ifSettings = new RecordValue(interfaceNames, itypes);
		for (int i = 0; i < interfaces.length; ++i)
			ifSettings.put(interfaceNames[i], interfaces[i].getSettings());
		interfacesField = new GroupForm(interfaceNames, interfaceFields);
		interfacesField.setLabel("Device interfaces");

		// The option strings tcp, rtu and ascii pair by position with the labels TCP, RTU and
		// ASCII. They are the strings that ModbusController.createPacketHandler matches.
		final AbstractNode packetType = new OptionValue(new String[] { "tcp",
				"rtu", "ascii" });
		packetTypeField = new OptionItem("Packet Type", 
				"Type of packet",
				new String[] { "TCP", "RTU", "ASCII" });
		packetTypeField.setMnemonic('T');
		packetType.addListener(new InterfaceRefreshListener(this));

		final BoundedInt eomTimeout = new BoundedInt(1, 10000, 100);
		// getEomTimeout reads this value, and ModbusController.startPoller passes it to the
		// transport as the inter-byte timeout.
		eomTimeoutField = new FormItem("EOM Timeout",
				"Timeout for end-of-message (in milliseconds)");
		eomTimeoutField.setMnemonic('E');

		// These names are both the record keys used by the getters below and the keys that
		// FieldForm pairs with the items by position.
		final String[] names = { "interface", "packet", "eomTimeout", "interfaces" };
		final Class[] types = { OptionData.class, OptionData.class,
				IntData.class, RecordData.class, };
		settings = new RecordValue(names, types);
		settings.put("interface", interfaceType);
		settings.put("packet", packetType);
		settings.put("eomTimeout", eomTimeout);
		settings.put("interfaces", ifSettings);

		final FormItem[] items = { interfaceTypeField, packetTypeField,
				eomTimeoutField, interfacesField, };

		group = new FieldForm(names, items);
		final String role = master ? "Master" : "Slave";
		group.setTitle("Settings for Interface to " + role);
		group.setLabel("Settings for Interface to " + role);

		// The listener is registered before the first update. updateSelectedInterface is then
		// called directly, so the initial selection takes effect without waiting for a change.
		interfaceOption = (OptionData) settings.getField("interface");
		((ListenerRegistry) interfaceOption).addListener(new SettingsListener(this));
		updateSelectedInterface();
	}

	private void updateSelectedInterface()
	{
		// For example, with three interfaces and index 1, only the UDP entry is set active and has
		// its form item enabled; the other two are deactivated and disabled.
		final int index = interfaceOption.getIndex();
		int i;

		for (i = 0; i < interfaces.length; ++i) {
			interfaces[i].setActive(i == index);
			interfaceFields[i].setEnabled(i == index);
		}
	}

	public final Object getSettings()
	{
		return settings;
	}

	/**
	 * Returns the top level descriptor for these settings.
	 */

	public final FormItem getDescriptor()
	{
		return group;
	}

	public final ConnectionType getSelectedInterface()
	{
		// The option was built from interfaceNames in the same order as interfaces, so its index
		// selects the matching entry.
		return interfaces[interfaceOption.getIndex()];
	}

	public final OptionData getPacketType() {
		return (OptionData) settings.getField("packet");
	}

	public final int getEomTimeout() {
		return ((IntData) settings.getField("eomTimeout")).getValue();
	}
	
	public final void setState(final boolean s, final boolean p)
	{
		super.setState(s, p);
		// The fixed fields are editable only when the panel is enabled, s is true and p is false.
		// Each connection type receives the combined flag together with p and applies its own
		// rules.
		final boolean ss = enabled && s;
		interfaceTypeField.setEnabled(ss && !p);
		packetTypeField.setEnabled(ss && !p);
		eomTimeoutField.setEnabled(ss && !p);
		for (int i = 0; i < interfaces.length; ++i) {
			interfaces[i].setState(ss, p);
		}
	}

	/**
	 * Static hook so that classes in this package can refresh the selection without reaching the
	 * private method.
	 */
	static void refreshInterfaces(final InterfacePanel panel)
	{
		panel.updateSelectedInterface();
	}
}
