/*
 * Register map that reports one boolean from the coil panel as the coil value at any address,
 * across a space of 65536 coils.
 */
package uk.co.norrotec.modbusgui;

import uk.co.norrotec.modbus.AddressMap;
import uk.co.norrotec.modbus.RegisterMap;

final class StatusRegisterMap extends RegisterMap {
    private final WriteSingleCoilPanel owner;

    StatusRegisterMap(WriteSingleCoilPanel owner) {
        super(owner.session.getBigValuesPanel().getValueSettings(), null);
        this.owner = owner;

        AddressMap map = getAddressSpace();
        // 0x10000 = 65536 coils, covering addresses 0 to 65535.
        map.getCoilMap().setSize(0x10000);
    }

    public long getLongValue(int address) {
        // Every address reads the same panel value: true gives 0xff and false gives 0x00.
        return (WriteSingleCoilPanel.getValueData(owner).getValue()) ? 0xff : 0x00;
    }

    public int getCoilSize() {
        return 0;
    }

    /**
     * Size 0 for every address, the same size getByteSize gives for int1.
     */
    public int getValueSize(int address) {
        return 0;
    }
}
