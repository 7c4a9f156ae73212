package uk.co.norrotec.modbusgui;

final class RegisterTypeListener implements uk.co.norrotec.data.DataEventListener {
    private final RegisterRecord register;

    RegisterTypeListener(RegisterRecord register) {
        this.register = register;
    }
    
    /**
     * On any event, gives the register's "value" entry, which must be a NumericValue, the type and
     * size of the register's type. A value that does not fit is truncated.
     */
    public final void onEvent(uk.co.norrotec.data.DataEvent e) {
        uk.co.norrotec.value.NumericValue value =
                (uk.co.norrotec.value.NumericValue) register.getField("value");
        String type = register.getType();
        value.setTypeAndSizeLenient(!RegisterRecord.isFloat(type), RegisterRecord.getByteSize(type));
    }
}
