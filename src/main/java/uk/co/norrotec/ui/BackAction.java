package uk.co.norrotec.ui;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * Back button action.
 */

final class BackAction extends AbstractAction {
  private final HelpBrowser actions;      // the actions handler

  /**
   * Constructor.
   *
   * @param aActions the actions handler
   * @param name     the action name
   */

  BackAction(HelpBrowser aActions, String name) {
    super(name);

    actions = aActions;
  }

  /**
   * Invoked when an action occurs.
   */

  public final void actionPerformed(ActionEvent e) {
    // Does nothing on the first page; showPage also disables the button there.
    HelpBrowser.back(actions);
  }
}
