/*
 * Keeps a check box and a BooleanData value in step both ways: ticking the box writes the value
 * through commit, and data events reload the box. The FormItem's enabled state is mirrored onto
 * the box and its optional label, and detach removes each listener the constructor adds.
 */
package uk.co.norrotec.ui;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JCheckBox;
import javax.swing.JLabel;

import uk.co.norrotec.data.BooleanData;
import uk.co.norrotec.data.DataEvent;
import uk.co.norrotec.data.DataEventListener;
import uk.co.norrotec.data.ListenerRegistry;

public final class CheckBoxControl implements ItemListener, ValueControl, StateListener, DataEventListener {
    private JCheckBox checkBox;
    private BooleanData data;
    private FormItem item;
    private JLabel label;

    public CheckBoxControl(JLabel label, JCheckBox checkBox, BooleanData data, FormItem item) {
        this.label = label;
        this.checkBox = checkBox;
        this.data = data;
        this.item = item;

        // The box is loaded before the item listener is added, so this first setSelected does not
        // call commit.
        updateText();
        updateEnabled();
        checkBox.addItemListener(this);
        ((ListenerRegistry) data).addListener(this);
        item.addListener(this);
    }

    public final void updateText() {
        boolean value = data.getValue();
        checkBox.setSelected(value);
    }

    public final boolean commit() {
        boolean value = checkBox.isSelected();
        data.setValue(value);
        // Always true, since a boolean needs no checking.
        return true;
    }

    public final void itemStateChanged(ItemEvent e) {
        commit();
    }

    public final void onEvent(DataEvent event) {
        updateText();
    }

    private void updateEnabled() {
        checkBox.setEnabled(item.isEnabled());
        // The label may be null, for a box shown without one.
        if (label != null)
            label.setEnabled(item.isEnabled());
    }
    
    public final void refresh() {
        updateEnabled();
    }
    
    /**
     * @see uk.co.norrotec.ui.ValueControl#detach()
     */
    public final void detach() {
        checkBox.removeItemListener(this);
        ((ListenerRegistry) data).removeListener(this);
        item.removeListener(this);
    }
}
