/*
 * Answers every data event, whatever its content, by asking InterfacePanel to refresh the
 * interfaces of its owning panel.
 */
package uk.co.norrotec.modbusgui;

final class InterfaceRefreshListener implements uk.co.norrotec.data.DataEventListener {
    private final InterfacePanel owner;

    InterfaceRefreshListener(InterfacePanel owner) {
        this.owner = owner;
    }

    public final void onEvent(uk.co.norrotec.data.DataEvent event) {
        InterfacePanel.refreshInterfaces(owner);
    }
}
