/*
 * Applies the panel's serial settings to its open connection whenever a data event arrives. Speed,
 * data bits, stop bits and parity go in one call, then flow control is set from the RTS setting.
 * With no connection nothing happens. An IOException is shown as an error, and if setParams
 * throws, flow control is not set.
 */
package uk.co.norrotec.modbusgui;

import java.io.IOException;

final class SerialSettingsListener
        implements uk.co.norrotec.data.ChangeListener, uk.co.norrotec.data.DataEventListener {
    private final SerialConnectionPanel panel;

    SerialSettingsListener(SerialConnectionPanel connectionPanel) {
        panel = connectionPanel;
    }
    
    public final void onEvent(uk.co.norrotec.data.DataEvent event) {
        uk.co.norrotec.connection.SerialConnection connection = SerialConnectionPanel.getConnection(panel);
        if (connection != null) {
            try {
                connection.setParams(SerialConnectionPanel.getSpeed(panel),
                        SerialConnectionPanel.getDataBits(panel),
                        SerialConnectionPanel.getStopBits(panel),
                        SerialConnectionPanel.getParity(panel));
                connection.setFlowControl(SerialConnectionPanel.getRts(panel));
            } catch (IOException e) {
                uk.co.norrotec.archive.ArchiveFile.showError(null, e);
            }
        }
    }
}
