/*
 * Builds the "General" settings card, a Swing panel whose fields edit the Variable values held in
 * the GeneralSettings part of Settings, and keeps the two sides in step. Edits in any field clear
 * the status bar and enable Apply and Reset whenever some field differs from its model variable.
 * Apply validates every field and then copies field values into the variables, and Reset copies
 * the variables back into the fields. Listeners on each variable push outside model changes into
 * the fields, and a backend-state listener locks the fields while the backend runs. Button-state
 * and status-bar changes are re-broadcast to status listeners so the owner can query
 * hasUnappliedChanges and hasError.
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
import uk.co.norrotec.gui.WRadioButtons;
import uk.co.norrotec.modbus.Modbus;
import uk.co.norrotec.modbusgui.Backend.Mode;
import uk.co.norrotec.util.Variable;

/**
 * A TreeCard whose widgets are fixed at construction; which optional fields exist depends on the
 * product flags read once in the constructor and never re-read.
 */
public class GeneralSettingsPanel implements TreeCard {
    /**
     * Model variables taken from GeneralSettings; mode, responseDelay and singleWrite stay null
     * when the product lacks the matching feature, and each use of them is guarded by a null check
     * on the variable or on its widget.
     */
    private final Variable<Backend.Mode> mode;
    private final Variable<Integer> slaveId;
    private final Variable<Integer> retries;
    private final Variable<Integer> replyTimeout;
    private final Variable<Integer> requestDelay;
    private final Variable<Integer> responseDelay;
    private final Variable<Integer> maxPdu;
    private final Variable<Boolean> checkCountLimits;
    private final Variable<Boolean> strictChecking;
    private final Variable<Boolean> allowLongMessages;
    private final Variable<Boolean> singleWrite;
    private final Frontend frontend;
    /**
     * Editing widgets, one per model variable; a widget is null exactly when its variable is null,
     * which is why the guards elsewhere can test either one.
     */
    private final WComponent<Backend.Mode> modeSelector;
    private final WComponent<Integer> slaveIdField;
    private final WComponent<Integer> retriesField;
    private final WComponent<Integer> replyTimeoutField;
    private final WComponent<Integer> requestDelayField;
    private final WComponent<Integer> responseDelayField;
    private final WComponent<Integer> maxPduField;
    private final WComponent<Boolean> checkCountLimitsField;
    private final WComponent<Boolean> strictCheckingField;
    private final WComponent<Boolean> allowLongMessagesField;
    private final WComponent<Boolean> singleWriteField;
    private final JButton applyButton;
    private final JButton resetButton;
    private final JPanel outerPanel;
    /**
     * Shared by all integer fields, so any validation message they post lands here and is what
     * hasError reports.
     */
    private final StatusBar statusBar;
    /**
     * Notified on every button-state change and every status-bar change, letting the owner refresh
     * its view of this card.
     */
    private final ValueEventSource statusListeners;

    /**
     * Wiring order matters: all widgets must exist before listeners that touch several of them are
     * added, and getValuesFromModel runs last to load real model values and set the buttons.
     */
    public GeneralSettingsPanel(Frontend frontend, Settings settings) {
        this.frontend = frontend;
        GeneralSettings general = settings.getGeneral();
        statusListeners = new ValueEventSource();

        slaveId = general.getSlaveId();
        retries = general.getRetries();
        replyTimeout = general.getReplyTimeout();
        requestDelay = general.getRequestDelay();
        maxPdu = general.getMaxPdu();
        checkCountLimits = general.getCheckCountLimits();
        strictChecking = general.getStrictChecking();
        allowLongMessages = general.getAllowLongMessages();

        statusBar = new StatusBar("general", frontend.getHelpViewer());
        // Forwards status-bar changes, such as a new error message, so the owner learns that
        // hasError may have changed.
        statusBar.addStatusListener(new ValueListener() {
            public void valueChanged(ValueEvent event) {
                fireStatusChanged();
            }
        });

        // Construct the panel
        outerPanel = new JPanel();
        outerPanel.setLayout(new BorderLayout());

        JLabel label = Gui.createDialogHeading("General");
        outerPanel.add(label, BorderLayout.NORTH);
        outerPanel.add(statusBar, BorderLayout.SOUTH);

        JPanel centrePanel = new JPanel();
        outerPanel.add(centrePanel, BorderLayout.CENTER);
        centrePanel.setLayout(new BorderLayout());

        ButtonPanel buttonPanel = new ButtonPanel();
        centrePanel.add(buttonPanel, BorderLayout.SOUTH);

        GridBagPanel settingsPanel = new GridBagPanel();
        centrePanel.add(settingsPanel, BorderLayout.CENTER);

        // The mode variable and selector only exist for products with slave mode; otherwise both
        // stay null and the mode is never read or written here.
        if (frontend.getProduct().hasSlaveMode()) {
            mode = general.getMode();
            Mode[] modes = {Mode.master, Mode.slave, Mode.monitor};
            String[] labels = {"Master", "Slave", "Monitor"};
            modeSelector = new WRadioButtons<Mode>(
                "Mode", modes, labels, mode.getValue(), true);
            modeSelector.setToolTipText("Mode of operation");
            modeSelector.setMnemonic(KeyEvent.VK_M);
            settingsPanel.addComponent(modeSelector);
        } else {
            mode = null;
            modeSelector = null;
        }

        // Each integer field takes the shared status bar and an allowed range from GeneralSettings
        // constants; the last argument is the starting value.
        slaveIdField = new WIntegerField(
            statusBar, "Slave ID", GeneralSettings.MIN_SLAVE_ID, GeneralSettings.MAX_SLAVE_ID,
            slaveId.getValue());
        // Tester products show "Default slave identifier", the only place this label depends on
        // isTester.
        if (frontend.getProduct().isTester()) {
            slaveIdField.setToolTipText("Default slave identifier");
        } else {
            slaveIdField.setToolTipText("Slave identifier");
        }
        slaveIdField.setMnemonic(KeyEvent.VK_S);
        slaveIdField.setWidthChars(8);
        settingsPanel.addComponent(slaveIdField);

        // The fixed starting values here (2, 1000 and 0 below) are only placeholders;
        // getValuesFromModel at the end of the constructor overwrites them with the model's
        // values.
        retriesField = new WIntegerField(
            statusBar, "Number of Retries", GeneralSettings.MIN_RETRIES,
            GeneralSettings.MAX_RETRIES, 2);
        retriesField.setToolTipText("Number of retries after request failure");
        retriesField.setMnemonic(KeyEvent.VK_N);
        retriesField.setWidthChars(10);
        settingsPanel.addComponent(retriesField);

        replyTimeoutField = new WIntegerField(
            statusBar, "Response Timeout", GeneralSettings.MIN_REPLY_TIMEOUT,
            GeneralSettings.MAX_REPLY_TIMEOUT, 1000);
        replyTimeoutField.setToolTipText(
            "Response timeout in milliseconds");
        replyTimeoutField.setMnemonic(KeyEvent.VK_T);
        replyTimeoutField.setWidthChars(10);
        settingsPanel.addComponent(replyTimeoutField);

        requestDelayField = new WIntegerField(
            statusBar, "Request Delay", GeneralSettings.MIN_REQUEST_DELAY,
            GeneralSettings.MAX_REQUEST_DELAY, 0);
        requestDelayField.setToolTipText(
            "Delay (in milliseconds) between transfer requests");
        requestDelayField.setMnemonic(KeyEvent.VK_Q);
        requestDelayField.setWidthChars(10);
        settingsPanel.addComponent(requestDelayField);

        if (frontend.getProduct().hasSlaveMode()) {
            responseDelay = general.getResponseDelay();
            responseDelayField = new WIntegerField(
                statusBar, "Response Delay", GeneralSettings.MIN_RESPONSE_DELAY,
                GeneralSettings.MAX_RESPONSE_DELAY, 0);
            responseDelayField.setToolTipText(
                "Delay (in milliseconds) before sending response");
            responseDelayField.setMnemonic(KeyEvent.VK_D);
            responseDelayField.setWidthChars(10);
            settingsPanel.addComponent(responseDelayField);
        } else {
            responseDelay = null;
            responseDelayField = null;
        }

        // The upper bound is Modbus.MAX_IMP_PDU_SIZE rather than the standard limit the tool tip
        // quotes, so values above 253 are accepted.
        maxPduField = new WIntegerField(
            statusBar, "Max PDU Size", Modbus.MIN_PDU_SIZE, Modbus.MAX_IMP_PDU_SIZE,
            maxPdu.getValue());
        maxPduField.setToolTipText("<html>"
            + "Maximum number of bytes in Modbus message PDU<br>"
            + "(standard maximum is 253 bytes)");
        maxPduField.setMnemonic(KeyEvent.VK_P);
        maxPduField.setWidthChars(10);
        settingsPanel.addComponent(maxPduField);

        checkCountLimitsField = new WCheckBox(
            "Check Count Limits", checkCountLimits.getValue());
        checkCountLimitsField.setToolTipText(
            "Check arbitrary count limits for Modbus requests");
        checkCountLimitsField.setMnemonic(KeyEvent.VK_E);
        settingsPanel.addComponent(checkCountLimitsField);

        strictCheckingField = new WCheckBox(
            "Strict Checking", strictChecking.getValue());
        strictCheckingField.setToolTipText(
            "Check Modbus messages for strict conformance to the standard");
        // The second argument matches the position of the letter in the label: 7 is the capital C
        // of "Checking", not the lowercase c at position 4; likewise 6 and 11 below pick the L of
        // "Long" and the W of "Write".
        strictCheckingField.setMnemonic(KeyEvent.VK_C, 7);
        settingsPanel.addComponent(strictCheckingField);

        allowLongMessagesField = new WCheckBox(
            "Allow Long Messages", allowLongMessages.getValue());
        allowLongMessagesField.setToolTipText(
            "Allow Modbus messages to contain more than 255 data bytes");
        allowLongMessagesField.setMnemonic(KeyEvent.VK_L, 6);
        settingsPanel.addComponent(allowLongMessagesField);

        // Single-write is offered only when the product is not a tester, the reverse of the
        // slave-ID tool tip test.
        if (! frontend.getProduct().isTester()) {
            singleWrite = general.getSingleWrite();
            singleWriteField = new WCheckBox(
                "Use Single-Write Functions", singleWrite.getValue());
            singleWriteField.setToolTipText(
                "Use function codes 5 & 6 instead of 15 & 16");
            singleWriteField.setMnemonic(KeyEvent.VK_W, 11);
            settingsPanel.addComponent(singleWriteField);
        } else {
            singleWrite = null;
            singleWriteField = null;
        }

        // Changing the selector, before Apply, already flips which fields are editable; for
        // example picking Slave disables retries, reply timeout, request delay and single-write,
        // and enables response delay, while Master or Monitor does the opposite.
        if (modeSelector != null) {
            modeSelector.addValueListener(new ValueListener() {
                public void valueChanged(ValueEvent event) {
                    boolean isSlave = modeSelector.getValue() == Mode.slave;
                    retriesField.setEnabled(! isSlave);
                    replyTimeoutField.setEnabled(! isSlave);
                    requestDelayField.setEnabled(! isSlave);
                    if (responseDelayField != null) {
                        responseDelayField.setEnabled(isSlave);
                    }
                    if (singleWriteField != null) {
                        singleWriteField.setEnabled(! isSlave);
                    }
                    statusBar.clear();
                    setButtonsEnabled(hasUnappliedChanges());
                }
            });
        }
        // One shared listener for every field: any edit clears stale messages and recomputes
        // whether Apply and Reset should be enabled.
        ValueListener changeListener = new ValueListener() {
            public void valueChanged(ValueEvent event) {
                statusBar.clear();
                setButtonsEnabled(hasUnappliedChanges());
            }
        };
        slaveIdField.addValueListener(changeListener);
        retriesField.addValueListener(changeListener);
        replyTimeoutField.addValueListener(changeListener);
        requestDelayField.addValueListener(changeListener);
        if (responseDelayField != null) {
            responseDelayField.addValueListener(changeListener);
        }
        maxPduField.addValueListener(changeListener);
        checkCountLimitsField.addValueListener(changeListener);
        strictCheckingField.addValueListener(changeListener);
        allowLongMessagesField.addValueListener(changeListener);
        if (singleWriteField != null) {
            singleWriteField.addValueListener(changeListener);
        }

        // Apply writes nothing unless every field passes checkValues, so a single invalid entry
        // blocks the whole update.
        applyButton = buttonPanel.addButton("Apply", null, new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                if (checkValues()) {
                    putValuesToModel();
                }
            }
        });

        resetButton = buttonPanel.addButton("Reset", null, new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                reset();
            }
        });
        resetButton.setMnemonic(KeyEvent.VK_R);

        // The help action comes from getHelpAction, so the button and the card's help share the
        // "general_settings" topic.
        buttonPanel.addButton(getHelpAction());

        // On each backend state change the selector is reset to the stored mode, discarding an
        // unapplied mode choice, and fields are enabled only while stopped; for example stopped in
        // master mode enables retries and disables response delay.
        frontend.addBackendStateListener(new BackendState.Listener() {
            public void stateChanged(BackendState state) {
                // Field enabling is only done when a mode selector exists; without it the backend
                // state changes only the buttons, and the slave ID field is never disabled here.
                if (modeSelector != null) {
                    modeSelector.setValue(mode.getValue());
                    modeSelector.setEnabled(state.isStopped);
                    retriesField.setEnabled(state.isStopped && ! state.isSlave);
                    replyTimeoutField.setEnabled(state.isStopped && ! state.isSlave);
                    requestDelayField.setEnabled(state.isStopped && ! state.isSlave);
                    if (responseDelayField != null) {
                        responseDelayField.setEnabled(state.isStopped && state.isSlave);
                    }
                    maxPduField.setEnabled(state.isStopped);
                    checkCountLimitsField.setEnabled(state.isStopped);
                    strictCheckingField.setEnabled(state.isStopped);
                    allowLongMessagesField.setEnabled(state.isStopped);
                    if (singleWriteField != null) {
                        singleWriteField.setEnabled(state.isStopped && ! state.isSlave);
                    }
                }
                setButtonsEnabled(hasUnappliedChanges());
            }
        });

        // Model-to-field listeners: when a variable changes from elsewhere, including through
        // putValuesToModel, its field is updated to show the new value.
        if (modeSelector != null) {
            mode.addValueListener(new ValueListener() {
                public void valueChanged(ValueEvent event) {
                    modeSelector.setValue(mode.getValue());
                }
            });
        }
        slaveId.addValueListener(new ValueListener() {
            public void valueChanged(ValueEvent event) {
                slaveIdField.setValue(slaveId.getValue());
            }
        });
        retries.addValueListener(new ValueListener() {
            public void valueChanged(ValueEvent event) {
                retriesField.setValue(retries.getValue());
            }
        });
        replyTimeout.addValueListener(new ValueListener() {
            public void valueChanged(ValueEvent event) {
                replyTimeoutField.setValue(replyTimeout.getValue());
            }
        });
        requestDelay.addValueListener(new ValueListener() {
            public void valueChanged(ValueEvent event) {
                requestDelayField.setValue(requestDelay.getValue());
            }
        });
        if (responseDelay != null) {
            responseDelay.addValueListener(new ValueListener() {
                public void valueChanged(ValueEvent event) {
                    responseDelayField.setValue(responseDelay.getValue());
                }
            });
        }
        maxPdu.addValueListener(new ValueListener() {
            public void valueChanged(ValueEvent event) {
                maxPduField.setValue(maxPdu.getValue());
            }
        });
        checkCountLimits.addValueListener(new ValueListener() {
            public void valueChanged(ValueEvent event) {
                checkCountLimitsField.setValue(checkCountLimits.getValue());
            }
        });
        strictChecking.addValueListener(new ValueListener() {
            public void valueChanged(ValueEvent event) {
                strictCheckingField.setValue(strictChecking.getValue());
            }
        });
        allowLongMessages.addValueListener(new ValueListener() {
            public void valueChanged(ValueEvent event) {
                allowLongMessagesField.setValue(allowLongMessages.getValue());
            }
        });
        if (singleWrite != null) {
            singleWrite.addValueListener(new ValueListener() {
                public void valueChanged(ValueEvent event) {
                    singleWriteField.setValue(singleWrite.getValue());
                }
            });
        }

        // Set current values
        getValuesFromModel();
    }

    /**
     * The card's component, which holds heading, settings, buttons and status bar.
     */
    public JPanel getPanel() {
        return outerPanel;
    }

    /**
     * Identifier for this card; the same "general" string is passed to the status bar.
     */
    public String getTag() {
        return "general";
    }

    public String getName() {
        return "General";
    }

    public Action getHelpAction() {
        return frontend.getHelpAction("general_settings");
    }

    public JButton getDefaultButton() {
        return applyButton;
    }

    public String getToolTipText() {
        return null;
    }

    public void selected() {
        // Nothing to do
    }

    /**
     * Discards unapplied edits by reloading every field from the model.
     */
    public void reset() {
        getValuesFromModel();
    }

    /**
     * Compares each existing field with its model variable and reports true if any differs; every
     * check runs, with no early return, and absent optional fields are skipped.
     */
    public boolean hasUnappliedChanges() {
        boolean changed = false;
        if (modeSelector != null
                && modeSelector.hasValueChanged(mode.getValue())) {
            changed = true;
        }
        if (responseDelayField != null
                && responseDelayField.hasValueChanged(responseDelay.getValue())) {
            changed = true;
        }
        if (singleWriteField != null
                && singleWriteField.hasValueChanged(singleWrite.getValue())) {
            changed = true;
        }
        if (slaveIdField.hasValueChanged(slaveId.getValue())) changed = true;
        if (retriesField.hasValueChanged(retries.getValue())) changed = true;
        if (replyTimeoutField.hasValueChanged(replyTimeout.getValue())) {
            changed = true;
        }
        if (requestDelayField.hasValueChanged(requestDelay.getValue())) {
            changed = true;
        }
        if (maxPduField.hasValueChanged(maxPdu.getValue())) changed = true;
        if (checkCountLimitsField.hasValueChanged(checkCountLimits.getValue())) {
            changed = true;
        }
        if (strictCheckingField.hasValueChanged(strictChecking.getValue())) {
            changed = true;
        }
        if (allowLongMessagesField.hasValueChanged(allowLongMessages.getValue())) {
            changed = true;
        }
        return changed;
    }

    /**
     * True when the shared status bar holds an error, typically one posted by a field's
     * validation.
     */
    public boolean hasError() {
        return statusBar.hasError();
    }

    /**
     * Optional fields are checked first, then the rest in display order; the && chain stops at the
     * first failure, so later fields are not checked in that pass.
     */
    public boolean checkValues() {
        if (responseDelayField != null && ! responseDelayField.checkValue()) {
            return false;
        }
        if (singleWriteField != null && ! singleWriteField.checkValue()) {
            return false;
        }
        return slaveIdField.checkValue()
            && retriesField.checkValue()
            && replyTimeoutField.checkValue()
            && requestDelayField.checkValue()
            && maxPduField.checkValue()
            && checkCountLimitsField.checkValue()
            && strictCheckingField.checkValue()
            && allowLongMessagesField.checkValue();
    }

    /**
     * Enables or disables Apply and Reset together, and always notifies status listeners, even
     * when the state is unchanged.
     */
    private void setButtonsEnabled(boolean enabled) {
        Gui.setEnabled(applyButton, enabled);
        Gui.setEnabled(resetButton, enabled);
        fireStatusChanged();
    }

    /**
     * Clears messages, loads every existing field from its variable and then disables the buttons,
     * since fields and model now match.
     */
    public void getValuesFromModel() {
        statusBar.clear();
        if (modeSelector != null) {
            modeSelector.setValue(mode.getValue());
        }
        slaveIdField.setValue(slaveId.getValue());
        retriesField.setValue(retries.getValue());
        replyTimeoutField.setValue(replyTimeout.getValue());
        requestDelayField.setValue(requestDelay.getValue());
        // Tests the variable rather than the widget; both are null or non-null together, so the
        // field is never null here.
        if (responseDelay != null) {
            responseDelayField.setValue(responseDelay.getValue());
        }
        maxPduField.setValue(maxPdu.getValue());
        checkCountLimitsField.setValue(checkCountLimits.getValue());
        strictCheckingField.setValue(strictChecking.getValue());
        allowLongMessagesField.setValue(allowLongMessages.getValue());
        if (singleWrite != null) {
            singleWriteField.setValue(singleWrite.getValue());
        }
        setButtonsEnabled(false);
    }

    /**
     * Copies fields into the variables in the same order as getValuesFromModel; callers are
     * expected to run checkValues first, as the Apply button does.
     */
    public void putValuesToModel() {
        if (modeSelector != null) {
            mode.setValue(modeSelector.getValue());
        }
        slaveId.setValue(slaveIdField.getValue());
        retries.setValue(retriesField.getValue());
        replyTimeout.setValue(replyTimeoutField.getValue());
        requestDelay.setValue(requestDelayField.getValue());
        if (responseDelay != null) {
            responseDelay.setValue(responseDelayField.getValue());
        }
        maxPdu.setValue(maxPduField.getValue());
        checkCountLimits.setValue(checkCountLimitsField.getValue());
        strictChecking.setValue(strictCheckingField.getValue());
        allowLongMessages.setValue(allowLongMessagesField.getValue());
        if (singleWrite != null) {
            singleWrite.setValue(singleWriteField.getValue());
        }
        // Fields now equal the model, so nothing is left to apply or reset.
        setButtonsEnabled(false);
    }

    /**
     * Passes this card as the event source so listeners can tell which card changed.
     */
    private void fireStatusChanged() {
        statusListeners.fireValueChanged(this);
    }

    /**
     * Listeners registered here hear about button-state and status-bar changes.
     */
    public void addStatusListener(ValueListener listener) {
        statusListeners.addListener(listener);
    }

    /**
     * Removes a listener added by addStatusListener.
     */
    public void removeStatusListener(ValueListener listener) {
        statusListeners.removeListener(listener);
    }

}
