/*
 * Builds the "Polling" settings card, which edits three model variables from the general settings
 * (a single-values flag, a continue-polling flag and an integer pass delay) through two check
 * boxes and an integer field. Edits stay in the widgets until Apply validates them and copies them
 * into the variables, and Reset copies the variables back. Listeners run in both directions:
 * widget edits re-evaluate whether unapplied changes exist, and model changes are pushed into the
 * widgets. The backend state allows editing only while the backend reports master mode, and each
 * button-state update fires a status event to listeners registered through the TreeCard interface.
 */
package uk.co.norrotec.modbusgui;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

import uk.co.norrotec.event.Event;
import uk.co.norrotec.event.ValueEvent;
import uk.co.norrotec.event.ValueEventSource;
import uk.co.norrotec.event.ValueListener;
import uk.co.norrotec.gui.ButtonPanel;
import uk.co.norrotec.gui.GridBagPanel;
import uk.co.norrotec.gui.Gui;
import uk.co.norrotec.gui.StatusBar;
import uk.co.norrotec.gui.TreeCard;
import uk.co.norrotec.gui.WCheckBox;
import uk.co.norrotec.gui.WComponent;
import uk.co.norrotec.gui.WIntegerField;
import uk.co.norrotec.util.Variable;

/* Panel for setting polling parameters. */

public class PollingSettingsPanel implements TreeCard {

    public PollingSettingsPanel(Frontend frontend, Settings settings) {
        // Construction has to happen on the Swing event dispatch thread, and the check runs before
        // any component is created.
        Event.checkIsEventDispatchThread();
        this.frontend = frontend;
        statusListeners = new ValueEventSource();
        GeneralSettings general = settings.getGeneral();
        singleValue = general.getSingleValue();
        continuePolling = general.getContinuePolling();
        passDelay = general.getPassDelay();
        statusBar = new StatusBar("master", frontend.getHelpViewer());
        // Status bar changes, such as a validation message, are forwarded to this card's own
        // status listeners so that the container sees them too.
        statusBar.addStatusListener(new ValueListener() {
            @Override
            public void valueChanged(ValueEvent event) {
                fireStatusChanged();
            }
        });

        // north area

        outerPanel = new JPanel();
        outerPanel.setLayout(new BorderLayout());
        JLabel label = Gui.createDialogHeading("Polling"); //$NON-NLS-1$
        outerPanel.add(label, BorderLayout.NORTH);
        outerPanel.add(statusBar, BorderLayout.SOUTH);

        // center area

        JPanel centerPanel = new JPanel();
        outerPanel.add(centerPanel, BorderLayout.CENTER);
        centerPanel.setLayout(new BorderLayout());

        // south

        ButtonPanel buttonPanel = new ButtonPanel();
        centerPanel.add(buttonPanel, BorderLayout.SOUTH);

        // center

        GridBagPanel fieldPanel = new GridBagPanel();
        centerPanel.add(fieldPanel, BorderLayout.CENTER);

        // All three widgets share this listener. Any edit clears the old status message, then
        // enables Apply and Reset only when some widget differs from its model variable, so
        // editing a value back to the stored one disables the buttons again.
        ValueListener changeListener = new ValueListener() {
            @Override
            public void valueChanged(ValueEvent event) {
                statusBar.clear();
                setButtonsEnabled(hasUnappliedChanges());
            }
        };

        singleValueCheckBox = new WCheckBox("Grouping", "Single Values", false); //$NON-NLS-1$ $NON-NLS-2$
        singleValueCheckBox
                .setToolTipText("Whether to transfer values individually or in groups"); //$NON-NLS-1$
        singleValueCheckBox.setMnemonic(KeyEvent.VK_G);
        singleValueCheckBox.addValueListener(changeListener);
        fieldPanel.addComponent(singleValueCheckBox);

        continuePollingCheckBox = new WCheckBox("Error Handling", "Continue Polling", //$NON-NLS-1$ //$NON-NLS-2$
                false);
        continuePollingCheckBox
                .setToolTipText("Whether to continue polling after error response from slave"); //$NON-NLS-1$
        continuePollingCheckBox.setMnemonic(KeyEvent.VK_E);
        continuePollingCheckBox.addValueListener(changeListener);
        fieldPanel.addComponent(continuePollingCheckBox);

        // The field accepts integers from 0 up to Integer.MAX_VALUE and, unlike the check boxes,
        // is given the status bar.
        passDelayField = new WIntegerField(statusBar, "Pass Delay", 0, //$NON-NLS-1$
                Integer.MAX_VALUE, 500);
        passDelayField.setToolTipText("Delay (in milliseconds) between each pass through the registers"); //$NON-NLS-1$
        passDelayField.setMnemonic(KeyEvent.VK_P);
        passDelayField.setWidthChars(10);
        passDelayField.addValueListener(changeListener);
        fieldPanel.addComponent(passDelayField);

        // south

        applyButton = buttonPanel.addButton("Apply", null, new ActionListener() { //$NON-NLS-1$
                    @Override
                    public void actionPerformed(ActionEvent event) {
                        // Values reach the model only when all three widgets pass validation;
                        // otherwise nothing is written and the buttons keep their state.
                        if (checkValues()) {
                            putValuesToModel();
                        }
                    }
                });

        resetButton = buttonPanel.addButton("Reset", null, new ActionListener() { //$NON-NLS-1$
                    @Override
                    public void actionPerformed(ActionEvent event) {
                        reset();
                    }
                });
        resetButton.setMnemonic(KeyEvent.VK_R);

        buttonPanel.addButton(getHelpAction());

        // respond to backend state changes

        frontend.addBackendStateListener(new BackendState.Listener() {
            @Override
            public void stateChanged(BackendState state) {
                // The fields are editable only in master mode, and the buttons also need an
                // unapplied change, so switching into master mode with nothing edited leaves them
                // disabled.
                boolean enabled = state.isMaster;
                singleValueCheckBox.setEnabled(enabled);
                continuePollingCheckBox.setEnabled(enabled);
                passDelayField.setEnabled(enabled);
                setButtonsEnabled(enabled && hasUnappliedChanges());
            }
        });

        // respond to external change to model

        singleValue.addValueListener(new ValueListener() {
            @Override
            public void valueChanged(ValueEvent event) {
                // These three listeners overwrite each widget with its variable's new value, so a
                // change made elsewhere replaces any unapplied edit to that field.
                singleValueCheckBox.setValue(singleValue.getValue());
            }
        });

        continuePolling.addValueListener(new ValueListener() {
            @Override
            public void valueChanged(ValueEvent event) {
                continuePollingCheckBox.setValue(continuePolling.getValue());
            }
        });

        passDelay.addValueListener(new ValueListener() {
            @Override
            public void valueChanged(ValueEvent event) {
                passDelayField.setValue(passDelay.getValue());
            }
        });

        // initialise the dialog fields from the model

        getValuesFromModel();
    }

    // interface TreeCard

    @Override
    public JPanel getPanel() {
        return outerPanel;
    }

    @Override
    public String getTag() {
        return "master"; //$NON-NLS-1$
    }

    @Override
    public String getName() {
        return "Polling"; //$NON-NLS-1$
    }

    @Override
    public Action getHelpAction() {
        return frontend.getHelpAction("settings#polling_settings"); //$NON-NLS-1$
    }

    @Override
    public JButton getDefaultButton() {
        return applyButton;
    }

    @Override
    public String getToolTipText() {
        return null;
    }

    @Override
    public void selected() {
        // nothing to do
    }

    @Override
    public void reset() {
        getValuesFromModel();
    }

    @Override
    public boolean hasUnappliedChanges() {
        // Each widget is compared with its current model value, and the result is true if at least
        // one of them differs.
        boolean changed = false;
        if (singleValueCheckBox.hasValueChanged(singleValue.getValue())) {
            changed = true;
        }
        if (continuePollingCheckBox.hasValueChanged(continuePolling.getValue())) {
            changed = true;
        }
        if (passDelayField.hasValueChanged(passDelay.getValue())) {
            changed = true;
        }
        return changed;
    }

    @Override
    public boolean hasError() {
        return statusBar.hasError();
    }

    @Override
    public void addStatusListener(ValueListener listener) {
        statusListeners.addListener(listener);
    }

    @Override
    public void removeStatusListener(ValueListener listener) {
        statusListeners.removeListener(listener);
    }

    /* end interface TreeCard */

    /* Validate the values of the dialog fields. */

    private boolean checkValues() {
        // The && chain stops at the first widget that fails, so later widgets are not checked once
        // an earlier one fails.
        return singleValueCheckBox.checkValue() &&
                continuePollingCheckBox.checkValue() &&
                passDelayField.checkValue();
    }

    private void setButtonsEnabled(boolean enabled) {
        Gui.setEnabled(applyButton, enabled);
        Gui.setEnabled(resetButton, enabled);
        // Enabling or disabling the buttons is not itself a value change, so listeners are told
        // here that hasUnappliedChanges may now give a different answer.
        fireStatusChanged();
    }

    /* Initialise the dialog fields from the model. */

    private void getValuesFromModel() {
        // This runs at the end of the constructor, after the model listeners are registered, and
        // again on Reset. Clearing the status bar first discards messages about the edits being
        // thrown away.
        statusBar.clear();
        singleValueCheckBox.setValue(singleValue.getValue());
        continuePollingCheckBox.setValue(continuePolling.getValue());
        passDelayField.setValue(passDelay.getValue());
        setButtonsEnabled(false);
    }

    /*
     * Transfer the values from the dialog fields to the model.
     */

    private void putValuesToModel() {
        // The variables are written in this order, and any listener on them, including the three
        // registered in the constructor that copy values back into the widgets, can run during
        // these calls.
        singleValue.setValue(singleValueCheckBox.getValue());
        continuePolling.setValue(continuePollingCheckBox.getValue());
        passDelay.setValue(passDelayField.getValue());
        // After a successful apply the widgets match the model, so both buttons are disabled.
        setButtonsEnabled(false);
    }

    private void fireStatusChanged() {
        // The card itself is passed as the event source.
        statusListeners.fireValueChanged(this);
    }

    private final Frontend frontend;

    /**
     * These model variables come from the general settings. The card reads them at any time but
     * writes them only on Apply.
     */
    private final Variable<Boolean> singleValue;
    private final Variable<Boolean> continuePolling;
    private final Variable<Integer> passDelay;

    private final WComponent<Boolean> singleValueCheckBox;
    private final WComponent<Boolean> continuePollingCheckBox;
    private final WComponent<Integer> passDelayField;

    private final JButton applyButton;
    private final JButton resetButton;

    private final JPanel outerPanel;
    private final StatusBar statusBar;
    private final ValueEventSource statusListeners;
}
