/*
 * Swing settings card that edits the three big-value flags with checkboxes and copies them into
 * the shared BigValueSettings only when Apply succeeds. Any checkbox edit compares all three boxes
 * with the model to enable or disable Apply and Reset together. Apply first has Registers and
 * FileRegisters check the new flags, then writes them to the model. Each model change flows back
 * through getValuesFromModel, which overwrites the checkboxes and disables the buttons. Status bar
 * changes and every button enable/disable are passed on to status listeners, so the enclosing UI
 * can poll hasError and hasUnappliedChanges.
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
import uk.co.norrotec.modbus.BigValueFlags;
import uk.co.norrotec.util.ValueException;

/** Configuration panel for information on alternative interpretation of 32- and
 * 64-bit values */
public class BigValueSettingsPanel implements TreeCard {
    /**
     * Either this or fileRegisters may be null; each use below is guarded, and a null one is
     * simply not consulted.
     */
    private final Registers registers;
    private final FileRegisters fileRegisters;
    private final Frontend frontend;
    private final BigValueSettings bigValueSettings;
    private final ValueEventSource statusListeners;
    private final WComponent <Boolean> endianCheckbox;
    private final WComponent <Boolean> wordRegCheckbox;
    private final WComponent <Boolean> wordCountCheckbox;
    private final JButton applyButton;
    private final JButton resetButton;
    private final JPanel outerPanel;
    private final StatusBar statusBar;

    public BigValueSettingsPanel (Frontend frontend,
                                  BigValueSettings bigValueSettings,
                                  Registers registers,
                                  FileRegisters fileRegisters) {
        // Construction must happen on the Swing event dispatch thread.
        Event.checkIsEventDispatchThread ();

        this.frontend = frontend;
        this.bigValueSettings = bigValueSettings;
        this.registers = registers;
        this.fileRegisters = fileRegisters;
        statusListeners = new ValueEventSource ();

        statusBar = new StatusBar ("bigvalue", frontend.getHelpViewer ());

        // Forwards status bar changes, such as a new or cleared error, to this card's status
        // listeners.
        statusBar.addStatusListener (new ValueListener () {
            @Override
            public void valueChanged (ValueEvent e) {
                fireStatusChanged ();
            }
        });

        outerPanel = new JPanel ();
        outerPanel.setLayout (new BorderLayout ());

        JLabel label = Gui.createDialogHeading ("32/64-bit Values");
        outerPanel.add (label, BorderLayout.NORTH);
        outerPanel.add (statusBar, BorderLayout.SOUTH);

        JPanel centerPanel = new JPanel ();
        outerPanel.add (centerPanel, BorderLayout.CENTER);
        centerPanel.setLayout (new BorderLayout ());
        ButtonPanel buttonPanel = new ButtonPanel ();
        centerPanel.add (buttonPanel, BorderLayout.SOUTH);
        // Shared by all three checkboxes: any edit drops the "bvf3" message and re-evaluates the
        // buttons, so Apply and Reset are enabled only while some box differs from the model.
        ValueListener checkboxListener = new ValueListener () {
            @Override
            public void valueChanged (ValueEvent e) {
                statusBar.clear ("bvf3");
                setButtonsEnabled (hasUnappliedChanges ());
            }
        };
        GridBagPanel checkboxPanel = new GridBagPanel ();
        centerPanel.add (checkboxPanel, BorderLayout.CENTER);

        endianCheckbox = new WCheckBox ("Little-endian", false);
        endianCheckbox.setToolTipText ("<html>Whether least-significant word (16 bit)<br>" +
                                       "of 32 and 64 bit values is sent first</html>");
        endianCheckbox.setMnemonic (KeyEvent.VK_L);
        checkboxPanel.addComponent (endianCheckbox);
        endianCheckbox.addValueListener (checkboxListener);

        wordRegCheckbox = new WCheckBox ("Word Registers", false);
        wordRegCheckbox.setToolTipText ("<html>Whether each 16-bit word of a value has its own address (selected)<br>" +
                                        "or a single address is used for the whole value (unselected)</html>");
        wordRegCheckbox.setMnemonic (KeyEvent.VK_W);
        checkboxPanel.addComponent (wordRegCheckbox);
        wordRegCheckbox.addValueListener (checkboxListener);

        wordCountCheckbox = new WCheckBox ("Word Count", false);
        wordCountCheckbox.setToolTipText ("<html>Whether count in packet is number of 16-bit words (selected)<br>" +
                                          "or values (unselected)</html>");
        wordCountCheckbox.setMnemonic (KeyEvent.VK_C);
        checkboxPanel.addComponent (wordCountCheckbox);
        wordCountCheckbox.addValueListener (checkboxListener);

        // Registers are checked before file registers. A ValueException from either skips
        // putValuesToModel, so the model keeps its old flags and the error is shown in the status
        // bar.
        applyButton = buttonPanel.addButton ("Apply", null,
                                             new ActionListener () {
            @Override
            public void actionPerformed (ActionEvent e) {
                try {
                    statusBar.clear ("bvf4");
                    BigValueFlags flags = buildBigValueFlags ();
                    if (registers != null) {
                        registers.checkBigValueFlags (flags);
                    }
                    if (fileRegisters != null) {
                        fileRegisters.checkRegisters (flags);
                    }
                    putValuesToModel ();
                }
                catch (ValueException ex) {
                    statusBar.showException (ex);
                }
            }
        });
        resetButton = buttonPanel.addButton ("Reset", null,
                                             new ActionListener () {
            @Override
            public void actionPerformed (ActionEvent e) {
                reset ();
            }
        });
        resetButton.setMnemonic (KeyEvent.VK_R);
        buttonPanel.addButton (getHelpAction ());

        // Editing is allowed only while the backend is stopped. The buttons also need an unapplied
        // change, so a stop with nothing edited leaves them disabled.
        frontend.addBackendStateListener (new BackendState.Listener () {
            @Override
            public void stateChanged (BackendState state) {
                boolean adjustable = state.isStopped;

                endianCheckbox.setEnabled (adjustable);
                wordRegCheckbox.setEnabled (adjustable);
                wordCountCheckbox.setEnabled (adjustable);
                setButtonsEnabled (adjustable &&
                                   hasUnappliedChanges ());
            }
        });

        // Any model change overwrites the checkboxes, including one caused by this card's own
        // Apply and one from an XML load, which discards unapplied edits.
        bigValueSettings.addValueListener (new ValueListener () {
            @Override
            public void valueChanged (ValueEvent e) {
                getValuesFromModel ();
            }
        });

        // A change to the registers clears the stale "bvf1" message, such as an earlier failed
        // check.
        if (registers != null) {
            registers.addValueListener (statusBar.getClearListener ("bvf1"));
        }
        if (fileRegisters != null) {
            fileRegisters.addValueListener (statusBar.getClearListener ("bvf5"));
        }

        // Shows the model's current flags and starts with both buttons disabled.
        getValuesFromModel ();
    }

    @Override
    public JPanel getPanel () {
        return outerPanel;
    }

    @Override
    public String getTag () {
        return "big_values";
    }

    @Override
    public String getName () {
        return "32/64-bit Values";
    }

    @Override
    public Action getHelpAction () {
        return frontend.getHelpAction ("settings#big_values");
    }

    @Override
    public JButton getDefaultButton () {
        return applyButton;
    }

    @Override
    public String getToolTipText () {
        return null;
    }

    /**
     * Selecting the card needs no refresh, because the model listener keeps the checkboxes
     * current.
     */
    @Override
    public void selected () {
    }

    @Override
    public void reset () {
        getValuesFromModel ();
    }

    @Override
    public boolean hasUnappliedChanges () {
        // Each checkbox is compared with its own model field, and the result is true if any
        // differs. Example: model (false, true, false) with only Little-endian ticked gives true.
        boolean changed = false;
        BigValueFlags value = bigValueSettings.getValue ();

        if (endianCheckbox.hasValueChanged (value.getLittleEndian ())) {
            changed = true;
        }
        if (wordRegCheckbox.hasValueChanged (value.getWordRegisters ())) {
            changed = true;
        }
        if (wordCountCheckbox.hasValueChanged (value.getWordCount ())) {
            changed = true;
        }
        return changed;
    }

    @Override
    public boolean hasError () {
        return statusBar.hasError ();
    }

    /**
     * Fires a status change every time, because the enclosing UI may show unapplied changes
     * differently.
     */
    private void setButtonsEnabled (boolean enabled) {
        Gui.setEnabled (applyButton, enabled);
        Gui.setEnabled (resetButton, enabled);
        fireStatusChanged ();
    }

    private void getValuesFromModel () {
        statusBar.clear ("bvf2");
        BigValueFlags value = bigValueSettings.getValue ();

        endianCheckbox.setValue (value.getLittleEndian ());
        wordRegCheckbox.setValue (value.getWordRegisters ());
        wordCountCheckbox.setValue (value.getWordCount ());
        // After loading, the checkboxes equal the model, so there is nothing to apply or reset.
        setButtonsEnabled (false);
    }

    private void putValuesToModel () {
        bigValueSettings.setValue (buildBigValueFlags ());
        // When setValue fires, the model listener has already disabled the buttons. This call also
        // covers the case where equal flags make setValue fire nothing.
        setButtonsEnabled (false);
    }

    private BigValueFlags buildBigValueFlags () {
        // Argument order (little-endian, word registers, word count) matches the order
        // XmlLoader.end uses for the same constructor.
        return new BigValueFlags (endianCheckbox.getValue ().booleanValue (),
                                  wordRegCheckbox.getValue ().booleanValue (), 
                                  wordCountCheckbox.getValue ().booleanValue ());
    }

    /**
     * Sends this card as the event source.
     */
    private void fireStatusChanged () {
        statusListeners.fireValueChanged (this);
    }

    @Override
    public void addStatusListener (ValueListener listener) {
        statusListeners.addListener (listener);
    }

    @Override
    public void removeStatusListener (ValueListener listener) {
        statusListeners.removeListener (listener);
    }
}
