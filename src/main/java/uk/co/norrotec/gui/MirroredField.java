package uk.co.norrotec.gui;

/**
 * The provider of values to be mirrored in a MirrorField.
 */
public interface MirroredField {

    public void saveValue(String value);

    public void restoreFocus();

    public String resetValue();

    public Verifier getVerifier();

    public String getMirrorLabel();

}
