package uk.co.norrotec.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * ActionListener for handling close button presses.
 */

final class ValidatingCloseListener implements ActionListener {
  private final SettingsDialog dialog;  // the dialog

  /**
   * Constructor.
   *
   * @param aDialog the dialog
   */

  ValidatingCloseListener(SettingsDialog aDialog) {
    dialog = aDialog;
  }

  /**
   * Invoked when an action occurs.
   *
   * @param e the action event
   */

  public final void actionPerformed(ActionEvent e) {
    // A failed check keeps the dialog open. validateInput commits each field as it checks it.
    if (dialog.validateInput()) {
      dialog.hideDialog();
    }
  }
}
