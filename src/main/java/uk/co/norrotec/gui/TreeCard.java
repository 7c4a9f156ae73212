package uk.co.norrotec.gui;

import uk.co.norrotec.event.ValueListener;

/**
 * A card shown in a TreePanel. Besides what every card offers, it tells the tree whether it holds
 * changes not yet applied or a value in error, so that the tree can colour its node.
 */
public interface TreeCard extends Card {

  /**
   * Returns whether the card holds changes that have not been applied.
   * 
   * @return true if there are unapplied changes
   */
  public boolean hasUnappliedChanges();

  /**
   * Returns whether a value on the card is in error.
   * 
   * @return true if there is an error
   */
  public boolean hasError();

  /**
   * Adds a listener told each time hasUnappliedChanges or hasError may have changed. The
   * source of its events is this card.
   * 
   * @param listener listener to add
   */
  public void addStatusListener(ValueListener listener);

  /**
   * Removes a status listener.
   * 
   * @param listener listener to remove
   */
  public void removeStatusListener(ValueListener listener);
}
