package uk.co.norrotec.ui;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.KeyStroke;

/**
 * An action with a label, a help text shown as its tooltip, and optional
 * mnemonic and accelerator keys for the menu items built from it.
 */

public abstract class MnemonicAction extends AbstractAction {
  /**
   * Constructor.
   *
   * @param label the label of the action
   * @param help  the tooltip text, or null
   */

  public MnemonicAction(String label, String help) {
    super(label);

    if (help != null) {
      putValue(Action.SHORT_DESCRIPTION, help);
    }
  }

  /**
   * Sets the mnemonic key.
   *
   * @param key the key code
   */

  public final void setMnemonic(int key) {
    putValue(Action.MNEMONIC_KEY, new Integer(key));
  }

  /**
   * Sets the accelerator key.
   *
   * @param key the key stroke
   */

  public final void setAccelerator(KeyStroke key) {
    putValue(Action.ACCELERATOR_KEY, key);
  }
}
