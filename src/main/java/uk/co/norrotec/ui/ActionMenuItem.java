package uk.co.norrotec.ui;

import java.awt.event.ActionListener;

import javax.swing.JMenuItem;

/**
 * An abstract JMenuItem that acts as an ActionListener.
 * <p>
 * Subclasses should implement the actionPerformed() method to do the
 * action-specific work.
 */

public abstract class ActionMenuItem extends JMenuItem
    implements ActionListener {

  /**
   * Constructor with preset text.
   *
   * @param text    the label text
   * @param tooltip tooltip text, or null
   */

  public ActionMenuItem(String text, String tooltip) {
    super(text);

    // A null tooltip leaves the item with none.
    if (tooltip != null) {
      setToolTipText(tooltip);
    }

    // The item listens to itself, so subclasses need only implement actionPerformed.
    addActionListener(this);
  }
}
