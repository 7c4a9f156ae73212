package uk.co.norrotec.gui;

import javax.swing.Action;
import javax.swing.JButton;

/**
 * Partial implementation of the {@link Card} interface.
 */
public abstract class AbstractCard implements Card {

  // ---------- AbstractCard ----------

  /** The name and tag are set to the same thing by default. */
  @Override
  public String getName() {
    // The menu name falls back to the tag, so a card that supplies only getTag shows that same
    // string in the menu.
    return getTag();
  }

  /**
   * The default is that there is no default button.
   */
  @Override
  public JButton getDefaultButton() {
    return null;
  }

  /**
   * The default is that there is no help action.
   */
  @Override
  public Action getHelpAction() {
    return null;
  }

  /**
   * No tool-tip by default. Null is the Card convention for "not supported".
   */
  @Override
  public String getToolTipText() {
    return null;
  }

  /**
   * The default is that nothing is done when a card is selected.
   */
  @Override
  public void selected() {
  }

  /**
   * The default is that nothing is done on reset.
   */
  @Override
  public void reset() {
  }

  /**
   * The default is that the card is enabled.
   */
  public boolean isEnabled() {
    return true;
  }

  /**
   * The default is that they can switch without causing changes to be lost.
   */
  public boolean hasUnappliedChanges() {
    return false;
  }

  /**
   * The default is that they can switch without fixing an error.
   */
  public boolean hasError() {
    return false;
  }

}
