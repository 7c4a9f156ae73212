/*
 * Builds the application's configuration window as a tree of panes with three sections: settings,
 * registers and commands. The section heading cards hold only text. A selection listener steers
 * the tree away from them onto real panes and, for each real pane, installs its help shortcut and
 * default button. The window is hidden, not disposed, when closed, so the same instance and its
 * pane states are reused each time it is shown.
 */
package uk.co.norrotec.modbusgui;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JDialog;
import javax.swing.JRootPane;

import uk.co.norrotec.event.ValueEvent;
import uk.co.norrotec.event.ValueListener;
import uk.co.norrotec.gui.Gui;
import uk.co.norrotec.gui.Showable;
import uk.co.norrotec.gui.TextCard;
import uk.co.norrotec.gui.TreePanel;
import uk.co.norrotec.gui.WFrame;
import uk.co.norrotec.gui.WWindow;

public class SettingsDialog implements Showable {

  private final Frontend frontend;
  private WWindow dialog;
  private TreePanel treePanel;
  /**
   * Row of the last real (non-heading) pane selected; it is used to tell whether the user is
   * moving down or up when a heading is selected.
   */
  private int lastSelectedRow;

  public SettingsDialog(final Frontend frontend, Settings settings,
      final Backend backend) {
    this.lastSelectedRow = 1;
    this.frontend = frontend;
    dialog = WFrame.create(frontend.getMainFrame());
    Action helpAction = frontend.getHelpAction("settings");
    treePanel = new TreePanel(helpAction, false);
    dialog.getContentPane().add(treePanel.getPanel(), BorderLayout.CENTER);
    // Closing only hides the window, so the panes and their state survive until showDialog is
    // called again.
    dialog.setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
    AbstractAction hideAction = new AbstractAction() {
      @Override
      public void actionPerformed(ActionEvent e) {
        dialog.setVisible(false);
      }
    };
    JRootPane rootPane = dialog.getRootPane();
    // Escape hides the dialog through the same action as closing it.
    Gui.addShortCut(rootPane, "ESCAPE_KEY", KeyEvent.VK_ESCAPE, 0, hideAction);
    Gui.addEnableToolTipShortCut(rootPane);
    dialog.setTitle(frontend.getProduct().getName() + " - Configuration");
    dialog.setResizable(false);
    String mess = "<html><br>This is where you define settings to be used by "
        + frontend.getProduct().getName() + ".<br><br><br>";
    TextCard card = new TextCard("settings", "Settings",
        frontend.getHelpAction("settings"), mess);
    // The settings section holds the general, interface, address, big-value, polling and, where
    // present, device-id panes.
    TreePanel.Pane pane = treePanel.addPane(card);
    pane.addPane(new GeneralSettingsPanel(frontend, settings));
    pane.addPane(new InterfaceSettingsPanel(frontend, false,
        settings.getSlaveInterface(), null));
    // The master-interface pane is added only for products with slave mode, the same condition
    // under which Settings creates that group.
    if (frontend.getProduct().hasSlaveMode()) {
      pane.addPane(new InterfaceSettingsPanel(frontend, true, settings
          .getMasterInterface(), null));
    }
    pane.addPane(new AddressSettingsPanel(frontend, settings.getAddress(),
        settings.getRegisters()));
    pane.addPane(new BigValueSettingsPanel(frontend, settings.getBigValue(),
        settings.getRegisters(), settings.getFileRegisters()));
    pane.addPane(new PollingSettingsPanel(frontend, settings));
    if (frontend.getProduct().hasSlaveMode()) {
      pane.addPane(new DeviceIdSettingsPanel(frontend, settings));
    }
    mess = "<html><br>"
        + "This is where you add and modify the register <br>"
        + "definitions used by "
        + frontend.getProduct().getName() + ".<br><br><br>";
    card = new TextCard("registers", "Registers",
        frontend.getHelpAction("registers"), mess);
    // The registers section gets an add pane and an edit pane, both working on the same Registers
    // object.
    pane = treePanel.addPane(card);
    pane.addPane(new RegisterAdd(frontend, settings.getRegisters(), false));
    pane.addPane(new RegisterEdit(frontend, settings.getRegisters(), false));
    card = new TextCard("commands", "Commands", null, "");
    pane = treePanel.addPane(card);
    pane.addPane(new CommandTable(frontend, backend, settings));
    // The define pane is kept in a variable because the edit pane below is built with a reference
    // to it.
    CommandDefine commandDefine = new CommandDefine(frontend, backend,
        settings, frontend.getStatusBar());
    pane.addPane(commandDefine);
    pane.addPane(new CommandEdit(frontend, backend, settings,
        frontend.getStatusBar(), commandDefine));
    // The general pane is selected before pack, and the listener is only run by hand afterwards.
    treePanel.setSelected("general");
    treePanel.expandAll();
    treePanel.setRootVisible(false);
    dialog.pack();
    // When a heading is selected, the selection is redirected to a neighbouring row. For example,
    // if the last real pane was at row 6 and the user moves to the "registers" heading at row 7, 7
    // > 6 selects row 8. Moving up from row 9 onto that heading instead selects row 6.
    ValueListener vl = new ValueListener() {
      @Override
      public void valueChanged(ValueEvent ve) {
        String tag = treePanel.getSelectedTag();
        int row = treePanel.getSelectedRow();
        // The "settings" heading always moves to the row just below it, its first sub-pane.
        if (tag.equals("settings")) {
          /* If "Settings" is selected, move to first sub-pane. */
          treePanel.setSelected(row + 1);
        } else if (tag.equals("registers")
            || tag.equals("commands")) {
          if (row > lastSelectedRow) {
            /* Moving downwards - select next row down. */
            treePanel.setSelected(row + 1);
          } else {
            /* Moving upwards - select previous row. */
            treePanel.setSelected(row - 1);
          }
        } else {
          // Only real panes update lastSelectedRow and take over the help shortcut and the default
          // button.
          lastSelectedRow = row;
          Action helpAction = treePanel.getHelpAction();
          Gui.addHelpShortCut(dialog.getRootPane(), helpAction);
          dialog.getRootPane().setDefaultButton(treePanel.getDefaultButton());
        }
      }
    };
    treePanel.addValueListener(vl);
    // Called once by hand so the initially selected general pane gets its help shortcut and
    // default button; the event argument is not read, so null is passed.
    vl.valueChanged(null);
  }

  /**
   * Shows the settings dialog and selects the pane with the given tag.
   * 
   * @param target
   *          Tag of the pane to select.
   */
  public void showDialog(String target) {
    // The dialog is shown first and the target pane is selected afterwards.
    showDialog();
    treePanel.setSelected(target);
  }

  /**
   * Shows the settings dialog.
   */
  @Override
  public void showDialog() {
    // Setting the state to NORMAL restores the window if it was minimised, so showing it makes it
    // visible again.
    dialog.setExtendedState(Frame.NORMAL);
    dialog.setVisible(true);
  }

  /**
   * Hides the settings dialog.
   */
  @Override
  public void hideDialog() {
    dialog.setVisible(false);
  }
}
