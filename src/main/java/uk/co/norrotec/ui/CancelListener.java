package uk.co.norrotec.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * ActionListener for handling button control cancel presses.
 */

final class CancelListener implements ActionListener {
  private final BaseDialog dialog;    // the dialog with cancel button

  /**
   * Constructor.
   *
   * @param aButtonBar the button bar
   * @param aDialog    the dialog
   */

  CancelListener(ButtonBar aButtonBar, BaseDialog aDialog) {
    dialog = aDialog;
  }

  /**
   * Invoked when an action occurs.
   *
   * @param e the action event
   */

  public final void actionPerformed(ActionEvent e) {
    // BaseDialog.hideDialog only calls setVisible(false), so the dialog is not disposed and can be
    // shown again.
    dialog.hideDialog();
  }
}
