package uk.co.norrotec.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * ActionListener for handling button control cancel presses.
 */

final class DismissListener implements ActionListener {
  private final ButtonDialog dialog; // the dialog with buttons

  /**
   * Constructor.
   *
   * @param aDialog the dialog
   */

  DismissListener(ButtonDialog aDialog) {
    dialog = aDialog;
  }

  /**
   * Invoked when an action occurs.
   *
   * @param e the action event
   */

  public final void actionPerformed(ActionEvent e) {
    // Cancel handling lives in ButtonDialog. This listener only forwards the press for the dialog
    // given at construction.
    ButtonDialog.cancelPressed(dialog);
  }
}
