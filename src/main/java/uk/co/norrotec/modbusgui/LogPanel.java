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
import uk.co.norrotec.gui.WComboBox;
import uk.co.norrotec.gui.WComponent;
import uk.co.norrotec.gui.WIntegerField;
import uk.co.norrotec.gui.WTextField;
import uk.co.norrotec.util.Reporter.Level;
import uk.co.norrotec.util.Variable;

/**
 * Settings card for logging. Each field is bound to a setting in LogSettings.
 * Edits stay in the field until Apply copies them to the model, and Reset copies the model back.
 */
public class LogPanel implements TreeCard {
    private final LogSettings logging;
    private final Variable<Level> terminalLevel;
    private final Variable<Level> fileLevel;
    private final Variable<Integer> fileSize;
    private final Frontend frontend;
    private final WComponent<Level> terminalLevelField;
    private final WComponent<String> fileNameField;
    private final WComponent<Level> fileLevelField;
    private final WComponent<Integer> fileSizeField;
    private final JButton applyButton;
    private final JButton resetButton;
    private final JPanel outerPanel;
    private final StatusBar statusBar;
    private final ValueEventSource statusListeners;

    /**
     * Builds the fields, wires listeners in both directions between fields and model, then loads
     * the model values.
     *
     * @param debugging true to offer the debug level as well
     * @param hideFileSettings true to leave the log file fields off the card; they are still
     *            created and kept in step, so that the check, compare and apply methods can treat
     *            all fields alike
     */
    public LogPanel(Frontend frontend, LogSettings logging, boolean debugging,
            boolean hideFileSettings) {
        this.frontend = frontend;
        this.logging = logging;
        statusListeners = new ValueEventSource();

        terminalLevel = logging.getTerminalLevel();
        fileLevel = logging.getFileLevel();
        fileSize = logging.getFileSize();

        statusBar = new StatusBar("logging", frontend.getHelpViewer());
        // Forwards status bar changes to this panel's own status listeners.
        statusBar.addStatusListener(new ValueListener() {
            public void valueChanged(ValueEvent event) {
                fireStatusChanged();
            }
        });

        // Construct the panel
        outerPanel = new JPanel();
        outerPanel.setLayout(new BorderLayout());

        JLabel label = Gui.createDialogHeading("Log");
        outerPanel.add(label, BorderLayout.NORTH);
        outerPanel.add(statusBar, BorderLayout.SOUTH);

        JPanel centrePanel = new JPanel();
        outerPanel.add(centrePanel, BorderLayout.CENTER);
        centrePanel.setLayout(new BorderLayout());

        ButtonPanel buttonPanel = new ButtonPanel();
        centrePanel.add(buttonPanel, BorderLayout.SOUTH);

        GridBagPanel settingsPanel = new GridBagPanel();
        centrePanel.add(settingsPanel, BorderLayout.CENTER);

        // The debug level is offered only when debugging.
        Level[] levels;
        String[] labels;
        if (debugging) {
            levels = new Level[] {Level.NONE, Level.FATAL, Level.ERROR, Level.WARN,
                Level.INFO, Level.TRACE, Level.DEBUG};
            labels = new String[] {"Nothing", "Fatal errors", "Errors", "Warnings",
                "Information", "Traces", "Debugging"};
        } else {
            levels = new Level[] {Level.NONE, Level.FATAL, Level.ERROR, Level.WARN,
                Level.INFO, Level.TRACE};
            labels = new String[] {"Nothing", "Fatal errors", "Errors", "Warnings",
                "Information", "Traces"};
        }

        terminalLevelField = new WComboBox<Level>("Log Window Level", levels, labels);
        terminalLevelField.setToolTipText(
            "Messages up to this level are shown in the log window");
        terminalLevelField.setMnemonic(KeyEvent.VK_W);
        settingsPanel.addComponent(terminalLevelField);

        fileNameField = new WTextField(statusBar, "Log File");
        fileNameField.setToolTipText(
            "Name of the file that messages are written to (empty for none)");
        fileNameField.setMnemonic(KeyEvent.VK_F);
        fileNameField.setWidthChars(30);

        fileLevelField = new WComboBox<Level>("Log File Level", levels, labels);
        fileLevelField.setToolTipText(
            "Messages up to this level are written to the log file");
        fileLevelField.setMnemonic(KeyEvent.VK_L, 9);

        fileSizeField = new WIntegerField(statusBar, "Maximum File Size (MB)",
            LogSettings.MIN_FILE_SIZE, LogSettings.MAX_FILE_SIZE, fileSize.getValue());
        fileSizeField.setToolTipText("<html>"
            + "Size in megabytes at which the log file is moved to a backup<br>"
            + "and a new one started (0 for no limit)");
        fileSizeField.setMnemonic(KeyEvent.VK_M);
        fileSizeField.setWidthChars(10);

        if (! hideFileSettings) {
            settingsPanel.addComponent(fileNameField);
            settingsPanel.addComponent(fileLevelField);
            settingsPanel.addComponent(fileSizeField);
        }

        // Any edit clears old status messages and recomputes the buttons. Putting a field back to
        // its model value disables Apply and Reset again.
        ValueListener changeListener = new ValueListener() {
            public void valueChanged(ValueEvent event) {
                statusBar.clear();
                setButtonsEnabled(hasUnappliedChanges());
            }
        };
        terminalLevelField.addValueListener(changeListener);
        fileNameField.addValueListener(changeListener);
        fileLevelField.addValueListener(changeListener);
        fileSizeField.addValueListener(changeListener);

        // Apply is also the default button, so it only runs after every field passes its check.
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

        buttonPanel.addButton(getHelpAction());

        // Pushes model changes made elsewhere (a loaded configuration, or the file name put back
        // after the file could not be opened) into the fields.
        logging.addValueListener(new ValueListener() {
            public void valueChanged(ValueEvent event) {
                terminalLevelField.setValue(terminalLevel.getValue());
                fileNameField.setValue(LogPanel.this.logging.getFileName());
                fileLevelField.setValue(fileLevel.getValue());
                fileSizeField.setValue(fileSize.getValue());
            }
        });

        // Set current values
        getValuesFromModel();
    }

    public JPanel getPanel() {
        return outerPanel;
    }

    public String getTag() {
        return "logging";
    }

    public String getName() {
        return "Log";
    }

    public Action getHelpAction() {
        return frontend.getHelpAction("logging");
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
     * True if any field differs from its model value.
     */
    public boolean hasUnappliedChanges() {
        return terminalLevelField.hasValueChanged(terminalLevel.getValue())
            || fileNameField.hasValueChanged(logging.getFileName())
            || fileLevelField.hasValueChanged(fileLevel.getValue())
            || fileSizeField.hasValueChanged(fileSize.getValue());
    }

    /**
     * Reports whether the status bar is showing an error from field validation.
     */
    public boolean hasError() {
        return statusBar.hasError();
    }

    /**
     * Apply writes nothing unless every field passes its check.
     */
    public boolean checkValues() {
        return terminalLevelField.checkValue()
            && fileNameField.checkValue()
            && fileLevelField.checkValue()
            && fileSizeField.checkValue();
    }

    /**
     * Also fires a status change, so listeners can refresh after the unapplied-changes state may
     * have moved.
     */
    private void setButtonsEnabled(boolean enabled) {
        Gui.setEnabled(applyButton, enabled);
        Gui.setEnabled(resetButton, enabled);
        fireStatusChanged();
    }

    /**
     * Clears the status bar first, so no error from an earlier edit stays shown after the fields
     * are reloaded.
     */
    public void getValuesFromModel() {
        statusBar.clear();
        terminalLevelField.setValue(terminalLevel.getValue());
        fileNameField.setValue(logging.getFileName());
        fileLevelField.setValue(fileLevel.getValue());
        fileSizeField.setValue(fileSize.getValue());
        setButtonsEnabled(false);
    }

    /**
     * Assumes checkValues() has just returned true. Each change to the model reloads all the
     * fields, so every field is read before any is written. The levels and size are written before
     * the file name, so a new file is opened with the new level.
     */
    public void putValuesToModel() {
        Level newTerminalLevel = terminalLevelField.getValue();
        String newFileName = fileNameField.getValue();
        Level newFileLevel = fileLevelField.getValue();
        Integer newFileSize = fileSizeField.getValue();
        terminalLevel.setValue(newTerminalLevel);
        fileLevel.setValue(newFileLevel);
        fileSize.setValue(newFileSize);
        logging.setFileName(newFileName);
        setButtonsEnabled(false);
    }

    /**
     * Listeners receive this panel as the event source.
     */
    private void fireStatusChanged() {
        statusListeners.fireValueChanged(this);
    }

    public void addStatusListener(ValueListener listener) {
        statusListeners.addListener(listener);
    }

    public void removeStatusListener(ValueListener listener) {
        statusListeners.removeListener(listener);
    }

}
