package uk.co.norrotec.ui;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.JDialog;

/**
 * An Action for displaying on-line help.
 */

public final class HelpAction extends AbstractAction {
  private HelpBrowser actions;  // display mechanism
  private String topic;           // help topic
  private JDialog dialog;         // dialog associated with action

  /**
   * Private constructor.
   *
   * @param actions the help action handler
   * @param dialog  the parent dialog, or null
   * @param topic   the help topic
   * @param key     unused
   */

  private HelpAction(HelpBrowser actions, JDialog dialog, String topic,
                     String key) {
    super("Help");

    this.actions = actions;
    this.dialog = dialog;
    this.topic = topic;

    // Alt+H triggers the action on any button built from it.
    putValue(MNEMONIC_KEY, new Integer(KeyEvent.VK_H));
  }

  /**
   * Constructor.
   *
   * @param actions the help action handler
   * @param dialog  the parent dialog for positioning
   * @param topic   the help topic
   */

  public HelpAction(HelpBrowser actions, JDialog dialog, String topic) {
    this(actions, dialog, topic, null);
  }

  /**
   * Constructor with no parent dialog.
   *
   * @param actions the help action handler
   * @param topic   the help topic
   */

  public HelpAction(HelpBrowser actions, String topic) {
    this(actions, null, topic, null);
  }

  /**
   * Sets the dialog.
   *
   * @param newDialog the associated dialog
   */

  public final void setDialog(JDialog newDialog) {
    // Lets the action exist before its dialog does. SettingsDialog.create sets the dialog after
    // building it.
    dialog = newDialog;
  }

  /**
   * Access the dialog.
   *
   * @return the associated dialog
   */

  public final JDialog getDialog() {
    return dialog;
  }

  /**
   * Invoked when an action occurs.
   *
   * @param e the action event
   */

  public final void actionPerformed(ActionEvent e) {
    // A null dialog gives a modeless, ownerless help window. A modal dialog makes HelpBrowser
    // open a modal help window over it.
    actions.show(dialog, topic);
  }
}
