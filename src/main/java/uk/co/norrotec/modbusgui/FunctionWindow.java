package uk.co.norrotec.modbusgui;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;

import uk.co.norrotec.data.IntData;
import uk.co.norrotec.data.OptionData;
import uk.co.norrotec.modbus.ModbusException;
import uk.co.norrotec.modbus.ModbusMaster2;
import uk.co.norrotec.ui.ButtonBar;
import uk.co.norrotec.ui.FieldForm;
import uk.co.norrotec.ui.FormItem;
import uk.co.norrotec.ui.HelpAction;
import uk.co.norrotec.ui.OptionItem;
import uk.co.norrotec.ui.ValuePanel;
import uk.co.norrotec.value.BoundedInt;
import uk.co.norrotec.value.OptionValue;
import uk.co.norrotec.value.RecordValue;

/**
 * Base of the windows that send one Modbus function. A subclass creates its fields in buildFields,
 * may add tables to panel in attach, and sends its request in sendRequest each time Send is
 * pressed. The window is a panel shown in a dialog of its own, since getType returns the register
 * type, which a java.awt.Window could not declare.
 */
public abstract class FunctionWindow extends JPanel {
    /**
     * The settings of the session, and the configuration holding its registers.
     */
    protected final SettingsGroup session;
    protected final SlaveConfig registerSet;

    /**
     * Subclasses add their tables here, below the fields.
     */
    protected final JPanel panel;

    private final ModbusGuiHost host;
    private final ModbusController controller;
    private final HelpAction helpAction;
    private String title;
    private JDialog dialog;
    private ValuePanel fields;

    // Parallel arrays of the fields, filled in buildFields.
    private String[] names;
    private Class[] types;
    private FormItem[] items;
    private Object[] values;
    private int count;

    private BoundedInt slaveIdField;
    private BoundedInt addressField;
    private BoundedInt countField;
    private OptionValue typeField;
    private OptionValue radixField;

    protected FunctionWindow(ModbusGuiHost host, SlaveConfig slave,
            ModbusController controller, HelpAction helpAction) {
        super(new BorderLayout());
        this.host = host;
        this.registerSet = slave;
        this.session = slave.getSettingsPanel();
        this.controller = controller;
        this.helpAction = helpAction;
        panel = new JPanel(new GridLayout(0, 1));
        title = "";
    }

    /**
     * Creates the fields, with allocate first.
     */
    protected abstract void buildFields();

    /**
     * Called once the fields exist, to add tables and listeners.
     */
    protected void attach() {
    }

    /**
     * Checks the field values before a request is sent.
     */
    protected boolean canSend() {
        return true;
    }

    /**
     * Sends the request through the given master, which is null while not running.
     */
    protected abstract void sendRequest(ModbusMaster2 modbusMaster)
            throws ModbusException;

    protected final void allocate(int size) {
        names = new String[size];
        types = new Class[size];
        items = new FormItem[size];
        values = new Object[size];
        count = 0;
    }

    protected final void addField(String name, Class type, FormItem item, Object value) {
        names[count] = name;
        types[count] = type;
        items[count] = item;
        values[count] = value;
        ++count;
    }

    /**
     * Broadcast (slave id 0) is allowed only for requests that expect no reply. The field starts
     * at the slave id of the general settings.
     */
    protected final void createSlaveIdField(boolean reply) {
        int min = reply ? 1 : 0;
        int id = session.getGeneralPanel().getSlaveId().getValue();
        slaveIdField = new BoundedInt(min, 255, id < min ? min : id);
        FormItem item = new FormItem("Slave Id", "Slave Identifier");
        item.setMnemonic('S');
        addField("slaveid", IntData.class, item, slaveIdField);
    }

    protected final void createTypeField() {
        typeField = new OptionValue(new String[] { "int8", "int16", "int32",
                "int64", "float32", "float64" }, "int16");
        OptionItem item = new OptionItem("Type", "Type and size of value",
                new String[] { "Integer 8-bit", "Integer 16-bit", "Integer 32-bit",
                        "Integer 64-bit", "Floating-point 32-bit",
                        "Floating-point 64-bit" });
        item.setMnemonic('T');
        addField("type", OptionData.class, item, typeField);
    }

    protected final void createRadixField(String radix) {
        String[] radixes = { "2", "8", "10", "10U", "16" };
        radixField = new OptionValue(radixes, radix);
        OptionItem item = new OptionItem("Radix", "Radix to use to display value", radixes);
        item.setMnemonic('R');
        addField("radix", OptionData.class, item, radixField);
    }

    protected final void createAddressField() {
        createAddressField("Address of first register");
    }

    protected final void createAddressField(String description) {
        addressField = new BoundedInt(0, 0xFFFF, 0);
        FormItem item = new FormItem("Address", description);
        item.setMnemonic('A');
        addField("address", IntData.class, item, addressField);
    }

    protected final void createAddressOfRegisterField() {
        createAddressField("Address of register");
    }

    protected final void createValueCountField(int max) {
        createCountField(max, "Number of values");
    }

    protected final void createCountField(int max, String description) {
        countField = new BoundedInt(1, max, 1);
        FormItem item = new FormItem("Count", description);
        item.setMnemonic('C');
        addField("count", IntData.class, item, countField);
    }

    protected final int getSlaveId() {
        return slaveIdField.getValue();
    }

    protected final int getAddress() {
        return addressField.getValue();
    }

    protected final int getCount() {
        return countField.getValue();
    }

    /**
     * The register type, for example "int16".
     */
    protected final String getType() {
        return typeField.getOption();
    }

    /**
     * For example, "16" gives 16 and "10U" gives 0.
     */
    protected final int getRadix() {
        String radix = radixField.getOption();
        if (radix.equals("10U"))
            return 0;
        return Integer.parseInt(radix);
    }

    protected final OptionValue getTypeField() {
        return typeField;
    }

    protected final OptionValue getRadixField() {
        return radixField;
    }

    protected final BoundedInt getAddressField() {
        return addressField;
    }

    protected final BoundedInt getCountField() {
        return countField;
    }

    public final void setTitle(String title) {
        this.title = title;
        if (dialog != null)
            dialog.setTitle(host.getSubtitle() + ": " + title);
    }

    /**
     * Builds the window on first use and shows it.
     */
    public final void showDialog() {
        if (dialog == null) {
            buildFields();
            String[] tags = new String[count];
            Class[] classes = new Class[count];
            FormItem[] formItems = new FormItem[count];
            System.arraycopy(names, 0, tags, 0, count);
            System.arraycopy(types, 0, classes, 0, count);
            System.arraycopy(items, 0, formItems, 0, count);
            RecordValue record = new RecordValue(tags, classes);
            for (int i = 0; i < count; i++)
                record.put(tags[i], values[i]);
            fields = new ValuePanel(record, new FieldForm(tags, formItems));
            add(fields, BorderLayout.NORTH);
            add(panel, BorderLayout.CENTER);
            attach();

            dialog = new JDialog(host.getFrame(), host.getSubtitle() + ": " + title, false);
            dialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
            dialog.addWindowListener(new WindowAdapter() {
                public void windowClosing(WindowEvent e) {
                    dispose();
                }
            });
            ButtonBar buttons = new ButtonBar();
            JButton sendButton = buttons.addButton("Send", "Send the request",
                    new ActionListener() {
                        public void actionPerformed(ActionEvent e) {
                            // The request waits for its reply, so it is sent from a thread of
                            // its own.
                            if (fields.validateInput() && canSend())
                                new Thread("send") {
                                    public void run() {
                                        send();
                                    }
                                }.start();
                        }
                    });
            buttons.addButton("Close", null, new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    dispose();
                }
            });
            helpAction.setDialog(dialog);
            buttons.addHelpButton(helpAction);
            dialog.getRootPane().setDefaultButton(sendButton);
            dialog.getContentPane().add(this, BorderLayout.CENTER);
            dialog.getContentPane().add(buttons, BorderLayout.SOUTH);
            dialog.pack();
            dialog.setLocationRelativeTo(host.getFrame());
        }
        dialog.setVisible(true);
        fields.focusFirst();
    }

    /**
     * Sends the request with the controller's current master; an error, or the slave's exception
     * response, is shown to the user.
     */
    final void send() {
        try {
            sendRequest(controller.getPoller());
        } catch (ModbusException e) {
            ModbusController.getErrorHandler(controller).showError(e, null);
        }
    }

    /**
     * Closes the window and detaches its fields from their values.
     */
    public void dispose() {
        if (dialog != null) {
            fields.reset();
            dialog.dispose();
        }
    }
}
