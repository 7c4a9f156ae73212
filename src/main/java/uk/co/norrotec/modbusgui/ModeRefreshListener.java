/*
 * Listener that, on any data event, stops the given ModbusController and then refreshes its mode
 * through a static call; the event itself is never read.
 */
package uk.co.norrotec.modbusgui;

import uk.co.norrotec.data.DataEvent;
import uk.co.norrotec.data.DataEventListener;

final class ModeRefreshListener implements DataEventListener {
    private final ModbusController model;

    ModeRefreshListener(ModbusController model) {
        this.model = model;
    }

    /**
     * Polling is stopped before the mode is refreshed.
     */
    public void onEvent(DataEvent event) {
        model.stop();
        ModbusController.refreshMode(model);
    }
}
