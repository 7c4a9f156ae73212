package uk.co.norrotec.modbusgui;

import uk.co.norrotec.modbus.RegisterMap;

/**
 * Register map for function 6. The single value sent comes from the owner's value field, with the
 * owner's current type.
 */
final class RegisterDataSource extends RegisterMap {
    private final WriteSingleRegisterPanel owner;

    RegisterDataSource(WriteSingleRegisterPanel owner) {
        super(owner.session.getBigValuesPanel().getValueSettings(), null);
        this.owner = owner;
    }

    /**
     * The address is not used: every address has the size of the owner's type.
     */
    public int getValueSize(int address) {
        return RegisterRecord.getByteSize(owner.getType());
    }

    public boolean isFloatingPoint(int address) {
        return RegisterRecord.isFloat(owner.getType());
    }

    public long getLongValue(int address) {
        return WriteSingleRegisterPanel.getValueField(owner).getLong();
    }

    public double getDoubleValue(int address) {
        return WriteSingleRegisterPanel.getValueField(owner).getDouble();
    }
}
