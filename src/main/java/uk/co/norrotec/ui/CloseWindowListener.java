package uk.co.norrotec.ui;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * Listener to close dialogs.
 */

final class CloseWindowListener extends WindowAdapter {
  private final HelpBrowser actions;  //the actions handler

  /**
   * Constructor.
   *
   * @param aActions the actions handler
   */

  CloseWindowListener(HelpBrowser aActions) {
    actions = aActions;
  }

  /**
   * Closing the window hides it but allows for later re-use.
   */

  public final void windowClosing(WindowEvent e) {
    // Uses the same path as the Close button, so the window's X also clears history and disposes a
    // modal help window.
    HelpBrowser.close(actions);
  }
}
