package uk.co.norrotec.ui;

/**
 * Interface for FormPanels which contain other FormPanels or
 * controls.
 */

public interface Page {

  /**
   * Apply relevant content data.
   */

  void apply();

  /**
   * Input verifier for <code>Page</code> objects.
   *
   * @return true if ok, else false
   */

  boolean validateInput();

  /**
   * Reset this class.
   */

  void reset();
}
