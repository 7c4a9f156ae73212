/*
 * Shows one radio button per value in a vertical or horizontal box. All the buttons share one
 * ButtonGroup, so at most one is selected at a time. A single shared action listener maps the
 * selected button back to its value by array index and fires a change only when that value differs
 * from the stored one. setValue selects a button programmatically, and since setSelected raises no
 * action event, it fires no change.
 */
package uk.co.norrotec.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

import uk.co.norrotec.event.Event;

/**
 * Class to manage a set of radio buttons.
 */
public class WRadioButtons<T> extends WAbstractComponent<T> {

    private final JRadioButton[] buttons;
    private final ButtonGroup buttonGroup;
    private final JPanel panel;
    /**
     * values[i] belongs to buttons[i], and both arrays follow the order of the constructor's vals.
     */
    private T[] values;
    private T value;
    /**
     * Becomes true once per-button tooltips are set, after which the group tooltip no longer
     * overwrites them.
     */
    private boolean individualToolTips = false;

    /**
     * Constructor
     *
     * @param label
     *            label for the buttons
     * @param vals
     *            available values
     * @param texts
     *            labels for buttons
     * @param value
     *            initial value selected
     * @param vertical
     *            true to arrange the buttons vertically, false to arrange
     *            them horizontally
     */
    public WRadioButtons(String label, T[] vals, String[] texts, T value,
            boolean vertical) {
        super();

        Event.checkIsEventDispatchThread();
        if (texts.length != vals.length) {
            throw new IllegalArgumentException(
                    "values & texts have different sizes");
        }
        buttonGroup = new ButtonGroup();
        panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, vertical ? BoxLayout.Y_AXIS
                : BoxLayout.X_AXIS));
        initialize(panel, label);
        values = vals.clone();
        // The initial value must be non-null because equals is called on it for each entry. If it
        // matches no entry, no button starts out selected.
        this.value = value;
        buttons = new JRadioButton[vals.length];

        ActionListener listener = new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                T selectedValue = getSelectedValue();

                // Clicking the button that is already selected still raises an action event, but
                // it produces no change event because the value is equal.
                if (!selectedValue.equals(WRadioButtons.this.value)) {
                    WRadioButtons.this.value = selectedValue;
                    fireValueChanged(false);
                }
            }
        };

        for (int i = 0; i < vals.length; ++i) {
            JRadioButton button = new JRadioButton(texts[i]);

            buttons[i] = button;
            buttonGroup.add(button);
            if (value.equals(vals[i])) {
                button.setSelected(true);
            }
            panel.add(button);
            // In a horizontal layout a 10-pixel strut follows every button, including the last
            // one.
            if (!vertical) {
                panel.add(Box.createHorizontalStrut(10));
            }
            button.addActionListener(listener);
        }
    }

    private T getSelectedValue() {
        Event.checkIsEventDispatchThread();
        for (int i = 0; i < buttons.length; ++i) {
            if (buttons[i].isSelected()) {
                return values[i];
            }
        }
        return null; /* Should not happen */
    }

    @Override
    public T getValue() {
        return value;
    }

    @Override
    public void setValue(T value) {
        Event.checkIsEventDispatchThread();
        for (int i = 0; i < values.length; ++i) {
            // Entries must be non-null because equals is called on them. A value that matches no
            // entry throws and leaves the selection as it was.
            if (values[i].equals(value)) {
                this.value = value;
                buttons[i].setSelected(true);
                return;
            }
        }
        throw new IllegalArgumentException("Unrecognized value: " + value);
    }

    @Override
    public void setEnabled(boolean enabled) {
        Event.checkIsEventDispatchThread();
        super.setEnabled(enabled);
        for (JRadioButton button : buttons) {
            button.setEnabled(enabled);
        }
    }

    @Override
    public void requestFocusInWindow() {
        Event.checkIsEventDispatchThread();
        // Focus goes to the first button, so there must be at least one value.
        buttons[0].requestFocusInWindow();
    }

    @Override
    public void setToolTipText(String toolTip) {
        Event.checkIsEventDispatchThread();
        super.setToolTipText(toolTip);
        if (!individualToolTips) {
            for (JRadioButton button : buttons) {
                button.setToolTipText(toolTip);
            }
        }
    }

    @Override
    public void setToolTipText(String[] toolTips) {
        Event.checkIsEventDispatchThread();
        // toolTips may be shorter than the button array, which leaves the remaining buttons
        // unchanged, but it must not be longer.
        for (int i = 0; i < toolTips.length; ++i) {
            buttons[i].setToolTipText(toolTips[i]);
        }
        individualToolTips = true;
    }
}
