/*
 * Builds the window for Modbus function 22, adding an AND mask and an OR mask to the slave, type,
 * radix and register address fields. The frame listens to its own type and radix fields. On each
 * change it re-types both masks from whether the chosen type is floating and from its byte size,
 * then applies the radix. Sending wraps the frame in a MaskWriteRegisterMap and passes the address
 * and both masks, read as longs, to the register master.
 */
package uk.co.norrotec.modbusgui;

import javax.swing.JOptionPane;

import uk.co.norrotec.modbus.ModbusException;
import uk.co.norrotec.modbus.RegisterMapMaster;
import uk.co.norrotec.modbus.ModbusMaster2;

public final class MaskWriteRegisterFrame extends FunctionWindow implements
        uk.co.norrotec.data.DataEventListener {
    private uk.co.norrotec.value.NumericValue orMask;
    private uk.co.norrotec.value.NumericValue andMask;

    public MaskWriteRegisterFrame(ModbusGuiHost guiHost, SlaveConfig slave,
            ModbusController controller, uk.co.norrotec.ui.HelpAction helpAction) {
        super(guiHost, slave, controller, helpAction);
        setTitle("22 Mask Write Holding Register");
    }

    protected final void buildFields() {
        // Six matches the fields built here: slave id, type, radix, address and the two masks.
        allocate(6);
        createSlaveIdField(false);
        createTypeField();
        createRadixField("10");
        createAddressOfRegisterField();
        andMask = new uk.co.norrotec.value.NumericValue();
        uk.co.norrotec.ui.FormItem andMaskDescriptor = new uk.co.norrotec.ui.FormItem("And Mask", // Tag
                "And Mask" // Description
        );
        addField("and", uk.co.norrotec.data.NumberData.class, andMaskDescriptor, andMask);
        orMask = new uk.co.norrotec.value.NumericValue();
        uk.co.norrotec.ui.FormItem orMaskDescriptor = new uk.co.norrotec.ui.FormItem("Or Mask", // Tag
                "Or Mask" // Description
        );
        addField("or", uk.co.norrotec.data.NumberData.class, orMaskDescriptor, orMask);
    }

    protected final void attach() {
        getTypeField().addListener(this);
        getRadixField().addListener(this);
        // onEvent never reads its argument, so passing null applies the initial type and radix
        // before any change arrives.
        onEvent((uk.co.norrotec.data.DataEvent) null); // Will set the format of the operands
    }

    protected final void sendRequest(ModbusMaster2 modbusMaster)
            throws ModbusException {

        RegisterMapMaster master = new RegisterMapMaster(new MaskWriteRegisterMap(this), modbusMaster, getSlaveId());
        master.maskWriteRegister(getAddress(), andMask.getLong(), orMask.getLong());
    }

    public final void onEvent(uk.co.norrotec.data.DataEvent event) {
        String type = getType();
        boolean isFloat = RegisterRecord.isFloat(type);
        int byteSize = RegisterRecord.getByteSize(type);
        int radix = getRadix();

        try {
            // The first argument is true for non-floating types, the same flag that isLongType
            // reads back in the fallback below.
            andMask.setTypeAndSize(!isFloat, byteSize);
            orMask.setTypeAndSize(!isFloat, byteSize);
        } catch (uk.co.norrotec.data.DataException e) {
            JOptionPane.showMessageDialog(null, e.getMessage(), "Can't set type",
                    JOptionPane.ERROR_MESSAGE);
            uk.co.norrotec.value.OptionValue typeField = getTypeField();
            // If either call failed, the AND mask is brought back in line with the OR mask, and
            // the type option is reset to that type's name, so the masks and the shown type agree.
            try {
                // Use type and size of the or mask
                andMask.setTypeAndSize(orMask.isLongType(), orMask.getByteSize());
                typeField.setOption(RegisterRecord.typeName(orMask.isLongType(), orMask.getByteSize()));
            } catch (uk.co.norrotec.data.DataException ee) {
            }
        }
        // The radix is applied whether or not re-typing succeeded.
        andMask.setRadix(radix);
        orMask.setRadix(radix);
    }
}
