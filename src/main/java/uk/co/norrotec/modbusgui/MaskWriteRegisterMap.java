package uk.co.norrotec.modbusgui;

import uk.co.norrotec.modbus.RegisterMap;

/**
 * Register map whose value size follows the owner's register type.
 */
final class MaskWriteRegisterMap extends RegisterMap {
    private final MaskWriteRegisterFrame owner;

    /**
     * No register storage is passed to the base class.
     */
    MaskWriteRegisterMap(MaskWriteRegisterFrame owner) {
        super(owner.session.getBigValuesPanel().getValueSettings(), null);
        this.owner = owner;
    }

    /**
     * base is ignored. The size is the byte size of the owner's current type, read fresh on each
     * call.
     */
    @Override
    public int getValueSize(int base) {
        String type = owner.getType();
        return RegisterRecord.getByteSize(type);
    }
}
