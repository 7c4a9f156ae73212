package uk.co.norrotec.ui;

import javax.swing.Action;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.KeyStroke;

/**
 * For binding actions to named keys.
 */

public class KeyBinder {

  /**
   * Bind a keystroke to an action in a dialog.
   *
   * @param dialog the dialog
   * @param name   the name of the key binding entry
   * @param code   the key code
   * @param mods   the key modifiers
   * @param action the Action to be executed
   */

  public static void bind(JDialog dialog, String name, int code, int mods,
                          Action action) {
    InputMap inputMap;

    // Binding on the root pane with this condition makes the key work whichever component in the
    // dialog has focus. The name links the InputMap entry to the ActionMap entry.
    inputMap = dialog.getRootPane().getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
    inputMap.put(KeyStroke.getKeyStroke(code, mods), name);
    dialog.getRootPane().getActionMap().put(name, action);
  }
}
