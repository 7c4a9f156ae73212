package uk.co.norrotec.ui;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

/**
 * Listener to detect a change in page.
 */

final class PageChangeListener implements PropertyChangeListener {
  private final HelpBrowser actions;  // the actions handler

  /**
   * Constructor.
   *
   * @param aActions the actions handler
   */

  PageChangeListener(HelpBrowser aActions) {
    this.actions = aActions;
  }

  /**
   * Restore the scroll position on return to page.
   */

  public final void propertyChange(PropertyChangeEvent pce) {
    Integer value;

    // Fires when the pane's page changes. Restores a saved scroll value only for pages revisited
    // by Back or Forward, because newly pushed pages store null.
    if (pce.getPropertyName().equals("page") &&
        HelpBrowser.getIndex(actions) >= 0 &&
        (value = (Integer) HelpBrowser.getScrollValues(actions).get(HelpBrowser.getIndex(actions)))
            != null) {
      HelpBrowser.getScrollBar(actions).setValue(value);
    }
  }
}
