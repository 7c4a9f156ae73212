package uk.co.norrotec.gui;

/**
 * Interface for all Components that support verification of typed text fields.
 */
public interface Verifiable {
   /**
    * Sets the Verifier for this Component.
    * 
    * @param verifier
    *           the Verifier
    */
   void setVerifier(Verifier verifier);

} // end of interface Verifiable
