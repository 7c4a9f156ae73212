package uk.co.norrotec.gui;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComponent;

/**
 * Interface implemented by objects that can be displayed on a card in a
 * dialog box.
 */
public interface Card {

  // ---------- Card ----------

  /**
   * Returns the object to be displayed on the card.
   * 
   * @return display object
   */
  public JComponent getPanel();

  /**
   * Returns the card tag.
   * 
   * @return card tag
   */
  public String getTag();

  /**
   * Returns the card name for use in the menu.
   * 
   * @return card name
   */
  public String getName();

  /**
   * Returns the default button for the card.
   * 
   * @return button, or null if there is no default
   */
  public JButton getDefaultButton();

  /**
   * Returns an action that implements the card's help function.
   * 
   * @return help action, or null if not supported
   */
  public Action getHelpAction();

  /**
   * Returns the tool-tip for the menu item for the card.
   * 
   * @return tool-tip text, or null if not supported
   */
  public String getToolTipText();

  /**
   * Called when the card is selected in the dialog box.
   */
  public void selected();

  /**
   * Called when all changes are to be reset.
   */
  public void reset();

}
