/*
 * On any data event, copies the register record's radix onto its value field, which must be a
 * NumericValue for the cast to succeed.
 */
package uk.co.norrotec.modbusgui;

final class RegisterValueListener implements uk.co.norrotec.data.DataEventListener {
    private final RegisterRecord register;

    RegisterValueListener(RegisterRecord register) {
        this.register = register;
    }
    
    public final void onEvent(uk.co.norrotec.data.DataEvent e) {
        uk.co.norrotec.value.NumericValue value =
                (uk.co.norrotec.value.NumericValue) register.getField("value");
        value.setRadix(register.getRadix());
    }
}
