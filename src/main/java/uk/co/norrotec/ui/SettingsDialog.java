package uk.co.norrotec.ui;

import java.awt.BorderLayout;
import java.awt.Window;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;

import uk.co.norrotec.data.RecordData;

/**
 * Data settings dialog.
 */

public class SettingsDialog extends BaseDialog {
  private ValuePanel panel;     // the content panel in the dialog

  /**
   * Constructor.
   *
   * @param owner the dialog owner, positions this dialog over the owner
   * @param data  the data to be edited
   * @param formInfo format for display
   * @param bordered unused
   */

  public SettingsDialog(JFrame owner, RecordData data, FieldForm formInfo,
                        boolean bordered) {
    // Always modeless. The empty title is replaced in init when the form has one.
    super(owner, "", false);

    init(data, formInfo);
  }

  /**
   * Constructor.
   *
   * @param owner the dialog owner, positions this dialog over the owner
   * @param data  the data to be edited
   * @param formInfo format for display
   * @param bordered unused
   */

  private SettingsDialog(JDialog owner, RecordData data, FieldForm formInfo,
                         boolean bordered) {
    // Being modeless, BaseDialog gives the window no owner but still keeps the parent for
    // positioning.
    super(owner, "", false);

    init(data, formInfo);
  }

  /**
   * Initialise the dialog.
   *
   * @param data     the data to be edited
   * @param formInfo format info for display
   */

  private void init(RecordData data, FieldForm formInfo) {
    String title;

    if ((title = formInfo.getTitle()) != null) {
      setTitle(title);
    }

    panel = new ValuePanel(data, formInfo);

    getContentPane().add(panel, BorderLayout.CENTER);
  }

  /**
   * Input verifier for <code>SettingsDialog</code> objects.
   *
   * @return true if ok, else false
   */

  public final boolean validateInput() {
    return panel.validateInput();
  }

  /**
   * Applies the new field values.
   */

  public final void apply() {
    panel.apply();
  }

  /**
   * Overrides method in BaseDialog.
   */

  public boolean showModal() {
    // Loads current data into the controls and places focus before showing, so a reused dialog
    // shows fresh values.
    panel.apply();
    panel.focusFirst();

    return super.showModal();
  }

  /**
   * Override dispose to free up listeners.
   */

  public void dispose() {
    // Listeners are detached first, so the data no longer refers to controls of a disposed dialog.
    panel.reset();

    super.dispose();
  }

  /**
   * Creates a dialog.
   *
   * @param parent   the parent window
   * @param data     the data value instance
   * @param formInfo description of fields and formatting
   * @param helpAction the help action to use
   * @return the dialog
   */

  public static SettingsDialog create(Window parent, RecordData data,
                                      FieldForm formInfo,
                                      HelpAction helpAction) {
    SettingsDialog dialog;
    JButton okButton;

    // Any parent that is not a JFrame must be a JDialog, or the cast throws ClassCastException. A
    // null parent takes the JDialog path.
    if (parent instanceof JFrame) {
      dialog = new SettingsDialog((JFrame) parent, data, formInfo, false);
    } else {
      dialog = new SettingsDialog((JDialog) parent, data, formInfo, false);
    }

    // Close validates, committing the fields, before it hides. As the default button it also
    // answers Enter.
    okButton = dialog.buttonBar.addButton("Close", null,
        new ValidatingCloseListener(dialog));

    // The help action is retargeted here. A HelpAction shared by several dialogs follows whichever
    // one was created last.
    helpAction.setDialog(dialog);
    dialog.buttonBar.addHelpButton(helpAction);

    dialog.getRootPane().setDefaultButton(okButton);

    return dialog;
  }
}
