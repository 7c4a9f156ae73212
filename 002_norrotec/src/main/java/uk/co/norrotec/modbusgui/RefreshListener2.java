package uk.co.norrotec.modbusgui;

final class RefreshListener2 implements uk.co.norrotec.data.DataEventListener {
    private final InterfaceSettingsPanel owner;

    RefreshListener2(InterfaceSettingsPanel owner) {
        this.owner = owner;
    }

    /**
     * Any data event redisplays whichever interface the owner currently holds.
     */
    public final void onEvent(uk.co.norrotec.data.DataEvent event) {
        owner.refreshInterface(owner.currentInterface);
    }
}
