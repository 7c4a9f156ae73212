package uk.co.norrotec.modbusgui;

import javax.swing.JPanel;

import uk.co.norrotec.event.ValueListener;

/**
 * A pane of the settings dialog that edits one model object. The model is passed as Object, and
 * each implementation casts it to its own settings type.
 */
public interface SettingsSubPanel {

  /**
   * @return JPanel to display in dialog.
   */
  public JPanel getPanel();

  /**
   * @return Machine-readable settings tag.
   */
  public String getTag();

  /**
   * @return Human-readable settings name.
   */
  public String getName();

  /**
   * Checks widget values before putting them to model.
   * 
   * @return True if ok, false if not.
   */
  public boolean checkValues();

  /**
   * Copies widget values to the model.
   */
  public void putValuesToModel(Object model);

  /**
   * Copies model values to the widgets.
   */
  public void getValuesFromModel(Object model);

  /**
   * @return True if model and widget values are unequal.
   */
  public boolean valuesChanged(Object model);

  /**
   * Registers a change listener for the widget panel. The widget panel will
   * fire a value change event when any of its widgets change value.
   */
  public void addValueListener(ValueListener listener);

  /**
   * Deregisters a change listener for the widget panel.
   */
  public void removeValueListener(ValueListener listener);

  /**
   * Sets the enabled state of the widgets appropriate to the backend state.
   * 
   * @param enabled
   *          Whether the widgets may be enabled at all.
   * @param state
   *          Current state of the backend.
   */
  public void setEnabled(boolean enabled, BackendState state);
}
