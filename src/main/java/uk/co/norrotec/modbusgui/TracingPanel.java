/*
 * Edits the four general trace switches as a settings card, with one check box for each shared
 * Boolean Variable taken from GeneralSettings. An edit in a box changes only the box. A field
 * listener then compares all boxes with their Variables and enables Apply and Reset only while
 * they differ. Apply checks every box and writes all of them back into their Variables. Listeners
 * on each Variable push any model change back into the matching box, so outside changes also show
 * here. Status changes from the status bar and from button enabling are re-fired to this card's
 * own status listeners.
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
import uk.co.norrotec.util.Variable;

public class TracingPanel
    implements TreeCard
{
    /**
     * Model values from the shared general settings; this card writes them only in
     * putValuesToModel, and their listeners keep the check boxes in step.
     */
    private final Variable<Boolean> intTrace;
    private final Variable<Boolean> rawTrace;
    private final Variable<Boolean> readTrace;
    private final Variable<Boolean> writeTrace;
    private final Frontend frontend;
    private final WComponent<Boolean> intTraceField;
    private final WComponent<Boolean> rawTraceField;
    private final WComponent<Boolean> readTraceField;
    private final WComponent<Boolean> writeTraceField;
    private final JButton applyButton;
    private final JButton resetButton;
    private final JPanel outerPanel;
    private final StatusBar statusBar;
    /**
     * Listeners added through addStatusListener; they are fired whenever the status bar reports a
     * change or the buttons' enabled state is set.
     */
    private final ValueEventSource statusListeners;

    public TracingPanel(Frontend frontend, Settings settings,
            boolean hideValueTraces)
    {
        this.frontend = frontend;
        GeneralSettings general = settings.getGeneral();
        statusListeners = new ValueEventSource();

        intTrace = general.getIntTraceSetting();
        rawTrace = general.getRawTraceSetting();
        readTrace = general.getReadTraceSetting();
        writeTrace = general.getWriteTraceSetting();

        statusBar = new StatusBar("tracing", frontend.getHelpViewer());
        // Forwards status bar changes so the owner of this card can react, for example to a new
        // error reported by hasError.
        statusBar.addStatusListener(new ValueListener()
        {
            @Override
            public void valueChanged(ValueEvent event)
            {
                fireStatusChanged();
            }
        });

        outerPanel = new JPanel();
        outerPanel.setLayout(new BorderLayout());

        JLabel label = Gui.createDialogHeading("Tracing");
        outerPanel.add(label, BorderLayout.NORTH);
        outerPanel.add(statusBar, BorderLayout.SOUTH);

        JPanel panel = new JPanel();
        outerPanel.add(panel, BorderLayout.CENTER);
        panel.setLayout(new BorderLayout());

        ButtonPanel buttonPanel = new ButtonPanel();
        panel.add(buttonPanel, BorderLayout.SOUTH);

        GridBagPanel fieldPanel = new GridBagPanel();
        panel.add(fieldPanel, BorderLayout.CENTER);

        // intTraceField
        // Menmonic is 'M' for Messages
        intTraceField = new WCheckBox("Trace messages",
                intTrace.getValue());
        intTraceField.setToolTipText("Enable tracing of Modbus messages");
        intTraceField.setMnemonic(KeyEvent.VK_M);
        fieldPanel.addComponent(intTraceField);

        // rawTraceField
        rawTraceField = new WCheckBox("Trace raw data",
                rawTrace.getValue());
        rawTraceField.setToolTipText(
                "Enable raw tracing of sent and received data");
        rawTraceField.setMnemonic(KeyEvent.VK_D);
        fieldPanel.addComponent(rawTraceField);

        // readTraceField
        // Mnemonic is 'R' for Read
        readTraceField = new WCheckBox("Trace values read",
                readTrace.getValue());
        readTraceField.setToolTipText(
                "Enable tracing of register values read");
        readTraceField.setMnemonic(KeyEvent.VK_R);
        // With hideValueTraces set, the read and write boxes are still built, listened to, checked
        // and written to the model, but are not shown, so they keep the values loaded from the
        // model.
        if (!hideValueTraces)
            fieldPanel.addComponent(readTraceField);

        // writeTraceField
        writeTraceField = new WCheckBox("Trace values written",
                writeTrace.getValue());
        writeTraceField.setToolTipText(
                "Enable tracing of register values written");
        writeTraceField.setMnemonic(KeyEvent.VK_W);
        if (!hideValueTraces)
            fieldPanel.addComponent(writeTraceField);

        // Shared by all four boxes: any edit clears the old status message and works out again
        // whether Apply and Reset should be enabled. Example: ticking raw tracing while the model
        // holds false makes hasUnappliedChanges true and enables both buttons; unticking it again
        // disables them.
        ValueListener changeListener = new ValueListener()
        {
            @Override
            public void valueChanged(ValueEvent event)
            {
                statusBar.clear();
                setButtonsEnabled(hasUnappliedChanges());
            }
        };
        intTraceField.addValueListener(changeListener);
        rawTraceField.addValueListener(changeListener);
        readTraceField.addValueListener(changeListener);
        writeTraceField.addValueListener(changeListener);

        applyButton = buttonPanel.addButton("Apply", null,
                new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent ev)
            {
                // Nothing is written to the model unless every box passes its check.
                if (checkValues())
                    putValuesToModel();
            }
        });

        resetButton = buttonPanel.addButton("Reset", null,
                new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent ev)
            {
                reset();
            }
            });
        resetButton.setMnemonic(KeyEvent.VK_R);

        buttonPanel.addButton(getHelpAction());

        // Add listeners for model changes
        intTrace.addValueListener(new ValueListener()
        {
            @Override
            public void valueChanged(ValueEvent event)
            {
                intTraceField.setValue(intTrace.getValue());
            }
        });
        rawTrace.addValueListener(new ValueListener()
        {
            @Override
            public void valueChanged(ValueEvent event)
            {
                rawTraceField.setValue(rawTrace.getValue());
            }
        });

        readTrace.addValueListener(new ValueListener()
        {
            @Override
            public void valueChanged(ValueEvent event)
            {
                readTraceField.setValue(readTrace.getValue());
            }
        });

        writeTrace.addValueListener(new ValueListener()
        {
            @Override
            public void valueChanged(ValueEvent event)
            {
                writeTraceField.setValue(writeTrace.getValue());
            }
        });

        // Loads the boxes from the model and disables both buttons, so the card starts with
        // nothing to apply.
        getValuesFromModel();
    }

    @Override
    public JPanel getPanel()
    {
        return outerPanel;
    }

    @Override
    public String getTag()
    {
        return "tracing";
    }

    @Override
    public String getName()
    {
        return "Tracing";
    }

    @Override
    public Action getHelpAction()
    {
        return frontend.getHelpAction("tracing");
    }

    @Override
    public JButton getDefaultButton()
    {
        return applyButton;
    }

    @Override
    public String getToolTipText()
    {
        return null;
    }

    @Override
    public void selected()
    {
        // Nothing to do
    }

    @Override
    public void reset()
    {
        getValuesFromModel();
    }

    @Override
    public boolean hasUnappliedChanges()
    {
        // Every box is compared rather than stopping at the first difference; the result is true
        // if any box differs from its Variable.
        boolean changed = false;

        if (intTraceField.hasValueChanged(intTrace.getValue()))
            changed = true;
        if (rawTraceField.hasValueChanged(rawTrace.getValue()))
            changed = true;
        if (readTraceField.hasValueChanged(readTrace.getValue()))
            changed = true;
        if (writeTraceField.hasValueChanged(writeTrace.getValue()))
            changed = true;

        return changed;
    }

    @Override
    public boolean hasError()
    {
        return statusBar.hasError();
    }

    /**
     * Short-circuits, so the first box that fails its check stops the remaining boxes from being
     * checked.
     */
    public boolean checkValues()
    {
        return intTraceField.checkValue()
                && rawTraceField.checkValue()
                && readTraceField.checkValue()
                && writeTraceField.checkValue();
    }

    /**
     * Apply and Reset are always enabled or disabled together, and each call is announced to the
     * status listeners.
     */
    private void setButtonsEnabled(boolean enabled)
    {
        Gui.setEnabled(applyButton, enabled);
        Gui.setEnabled(resetButton, enabled);
        fireStatusChanged();
    }

    public void getValuesFromModel()
    {
        // Clears any old status message before reloading all four boxes, then disables the buttons
        // because boxes and model now match.
        statusBar.clear();
        intTraceField.setValue(intTrace.getValue());
        rawTraceField.setValue(rawTrace.getValue());
        readTraceField.setValue(readTrace.getValue());
        writeTraceField.setValue(writeTrace.getValue());
        setButtonsEnabled(false);
    }

    public void putValuesToModel()
    {
        // Writes all four boxes even if only one changed; afterwards boxes and model match, so the
        // buttons are disabled.
        intTrace.setValue(intTraceField.getValue());
        rawTrace.setValue(rawTraceField.getValue());
        readTrace.setValue(readTraceField.getValue());
        writeTrace.setValue(writeTraceField.getValue());
        setButtonsEnabled(false);
    }

    private void fireStatusChanged()
    {
        statusListeners.fireValueChanged(this);
    }

    @Override
    public void addStatusListener(ValueListener listener)
    {
        statusListeners.addListener(listener);
    }

    @Override
    public void removeStatusListener(ValueListener listener)
    {
        statusListeners.removeListener(listener);
    }
}
