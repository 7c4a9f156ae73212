package uk.co.norrotec.ui;

/**
 * Interface for value controls on dialogs.
 */

public interface ValueControl {
  /**
   * Update the text for this control.
   */

  void updateText();

  /**
   * Commit the new state to the underlying data model.
   *
   * @return true if no <code>DataException</code> occurs during commit
   */

  boolean commit();

  /**
   * Detach this control from any listener lists.
   */

  void detach();
}
