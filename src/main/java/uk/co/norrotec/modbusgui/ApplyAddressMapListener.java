/*
 * Applies the address-map dialog's settings when its button fires. Input is validated first. A map
 * is then built from the current register data and installed on the slave, and the register data
 * is written back to the mapping's data. A DataException from any of these steps skips the rest
 * and is shown in an error box.
 */
package uk.co.norrotec.modbusgui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JOptionPane;

import uk.co.norrotec.data.DataException;
import uk.co.norrotec.modbus.AddressMap;

final class ApplyAddressMapListener implements ActionListener {
	private final AddressMapping addressMapping;

	ApplyAddressMapListener(AddressMapping addressMapping) {
		this.addressMapping = addressMapping;
	}

	public void actionPerformed(ActionEvent e) {
		AddressMap config;

		try {
			// Invalid input stops here, before any map is built or applied.
			if (!AddressMapping.dialogOf(addressMapping).validateInput()) {
				return;
			}
			config = AddressMapping.buildConfigOf(addressMapping,
					AddressMapping.registerDataOf(addressMapping));
			// setAddressMap and applyAddressMap are both given the same config object.
			AddressMapping.slaveOf(addressMapping).setAddressMap(config);
			AddressMapping.slaveOf(addressMapping).applyAddressMap(config);
			AddressMapping.mappingDataOf(addressMapping).write(
					AddressMapping.registerDataOf(addressMapping));
			// Closed only after every step succeeds and onOk agrees. On error the message is shown
			// and the dialog stays open.
			if (AddressMapping.dialogOf(addressMapping).onOk())
				AddressMapping.dialogOf(addressMapping).hideDialog();
		} catch (DataException invalid) {
			JOptionPane.showMessageDialog(AddressMapping
					.dialogOf(addressMapping), invalid
					.getMessage(), "Bad address map settings",
					JOptionPane.ERROR_MESSAGE);
		}
	}
}
