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
    * @param canStop
    *           whether editing can stop
    * @return the verified text
    */
   String verify(String s, boolean canStop);

} // end of interface Verifier
