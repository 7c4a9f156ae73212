/*
 * Value listener that ignores every event; the dialog passed in is neither stored nor used.
 */
package uk.co.norrotec.modbusgui;

import uk.co.norrotec.data.DataEvent;
import uk.co.norrotec.data.ValueEventListener;

final class NullListener implements ValueEventListener {
	NullListener(AddressMappingDialog addressMappingPanel) {
	}

	public void onEvent(DataEvent event) {
	}
}
