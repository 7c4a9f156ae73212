package uk.co.norrotec.ui;

/**
 * Interface for classes whose state is dependent on form item state.
 */

public interface StateListener {
  /**
   * Update enabled state.
   */

  void refresh();
}
