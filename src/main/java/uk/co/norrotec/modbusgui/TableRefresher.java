/*
 * Runnable that fires a data-changed event on a register table model; refreshLater queues it on
 * the event thread.
 */
package uk.co.norrotec.modbusgui;

final class TableRefresher implements Runnable {
    private final RegisterTableModel model;

    TableRefresher(RegisterTableModel model) {
        this.model = model;
    }

    @Override
    public void run() {
        model.fireTableDataChanged();
    }
}
