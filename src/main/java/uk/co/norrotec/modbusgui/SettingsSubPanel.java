/*
 * Contract for one settings page: it supplies a Swing panel, validates fields, copies values to
 * and from an untyped model object, reports edits to listeners, and enables its fields according
 * to backend state.
 */
package uk.co.norrotec.modbusgui;

import javax.swing.JPanel;

import uk.co.norrotec.event.ValueListener;

public interface SettingsSubPanel {
    public JPanel getPanel();
    public String getTag();
    public String getName();
    public boolean checkValues();
    public void putValuesToModel(Object model);
    public void getValuesFromModel(Object model);
    public boolean haveValuesChanged(Object model);
    public void addValueListener(ValueListener listener);
    public void removeValueListener(ValueListener listener);
    public void setEnabled(boolean enabled, BackendState state);
}
