package uk.co.norrotec.gui;

/**
 * Interface for components that are able to verify input text.
 */
public interface Verifier {
   /**
    * Verifies a String.
    * 
    * @param s
    *           the text to verify
    * @param stillEditing
    *           true while the text is being edited; false when it is to be committed
    * @return the verified text
    */
   String verify(String s, boolean stillEditing);

} // end of interface Verifier
