/*
 * On any action, clears the lines that PollingMonitor keeps for the monitor owning the given trace
 * window; the event itself is not read.
 */
package uk.co.norrotec.modbusgui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class ResetListener implements ActionListener {
    private final TraceWindow owner;

    ResetListener(TraceWindow owner) {
        this.owner = owner;
    }
    
    public final void actionPerformed(ActionEvent event) {
        PollingMonitor.getLines(TraceWindow.getOwner(owner)).clear();
    }
}
