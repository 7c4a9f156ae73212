package uk.co.norrotec.modbusgui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JScrollBar;

/**
 * Keeps the monitor view at the bottom after recent updates.
 */
final class ScrollToEndListener implements ActionListener {
    private final PollingMonitor monitor;

    ScrollToEndListener(PollingMonitor monitor) {
        this.monitor = monitor;
    }
    
    public final void actionPerformed(ActionEvent event) {
        // Only scroll within 500ms of the monitor's timestamp
        if (System.currentTimeMillis() < PollingMonitor
                .getTimestamp(monitor) + 500L) {
            // If user is currently scrolling, don't inhibit him
            JScrollBar scrollBar = PollingMonitor.getTraceWindow(monitor).getScrollBar();
            // An ongoing scrollbar drag is never overridden.
            if (!scrollBar.getValueIsAdjusting())
                scrollBar.setValue(scrollBar.getMaximum());
        }
    }
}
