/*
 * Presents three checkboxes that edit the BigValueFlags value held in bigValueSettings, as one
 * card of a tree of settings panels. Checkbox edits are compared with the stored flags to decide
 * whether Apply and Reset are enabled. Apply builds flags from the checkboxes, lets registers
 * check them when registers is present, and then stores them; Reset, and any change reported by
 * bigValueSettings, reload the checkboxes from the stored flags. A backend state listener allows
 * editing only while the backend is stopped. Status bar changes and button enablement changes are
 * passed on to this card's status listeners.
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

public
class BigValueSettingsPanel
implements TreeCard
{
    /**
     * May be null; then Apply stores flags without the register check and no status-clearing
     * listener is attached to it.
     */
    private final Registers registers;
    private final Frontend frontend;
    private final BigValueSettings bigValueSettings;
    private final ValueEventSource statusListeners;
    private final WComponent<Boolean> endianCheckbox, wordRegCheckbox, wordCountCheckbox;
    private final JButton applyButton, resetButton;

    private final JPanel outerPanel;
    private final StatusBar statusBar;

    public
    BigValueSettingsPanel(Frontend frontend,
			  BigValueSettings bigValueSettings,
			  Registers registers)
    {
	// Construction must happen on the Swing event dispatch thread, as the listeners below touch
	// Swing components.
	Event.checkIsEventDispatchThread();
	this.frontend = frontend;
	this.bigValueSettings = bigValueSettings;
	this.registers = registers;

	statusListeners = new ValueEventSource();

	statusBar = new StatusBar("bigvalue", frontend.getHelpViewer());

	// Passes status bar changes on, so a container polling hasError sees error messages appear and
	// clear.
	statusBar.addStatusListener(new ValueListener() {
		public void
		valueChanged(ValueEvent event)
		{
		    fireStatusChanged();
		}
	    });

	outerPanel = new JPanel();
	outerPanel.setLayout(new BorderLayout());
	JLabel heading = Gui.createDialogHeading("32/64-bit Values");
	outerPanel.add(heading, BorderLayout.NORTH);
	outerPanel.add(statusBar, BorderLayout.SOUTH);

	JPanel dataPanel = new JPanel();
	outerPanel.add(dataPanel, BorderLayout.CENTER);
	dataPanel.setLayout(new BorderLayout());

	ButtonPanel buttonPanel = new ButtonPanel();
	dataPanel.add(buttonPanel, BorderLayout.SOUTH);

	// Shared by all three checkboxes. Each toggle clears the status bar under its own tag and
	// re-enables Apply and Reset only while the checkboxes differ from the stored flags, so
	// toggling Little-endian on and then off again leaves both buttons disabled.
	ValueListener listener = new ValueListener() {
		public void
		valueChanged(ValueEvent event)
		{
		    statusBar.clear("bvf3");
		    setButtonsEnabled(valuesChanged());
		}
	    };

	GridBagPanel top = new GridBagPanel();
	dataPanel.add(top, BorderLayout.CENTER);

	endianCheckbox = new WCheckBox("Little-endian", false);
	endianCheckbox.setToolTipText("<html>Whether least-significant word (16 bit)<br>of 32 and 64 bit values is sent first</html>");
	endianCheckbox.setMnemonic(KeyEvent.VK_L);
	top.addComponent(endianCheckbox);
	endianCheckbox.addValueListener(listener);

	wordRegCheckbox = new WCheckBox("Word Registers", false);
	wordRegCheckbox.setToolTipText("<html>Whether each 16-bit word of a value has its own address (selected)<br>or a single address is used for the whole value (unselected)</html>");
	wordRegCheckbox.setMnemonic(KeyEvent.VK_W);
	top.addComponent(wordRegCheckbox);
	wordRegCheckbox.addValueListener(listener);

	wordCountCheckbox = new WCheckBox("Word Count", false);
	wordCountCheckbox.setToolTipText("<html>Whether count in packet is number of 16-bit words (selected)<br>or values (unselected)</html>");
	wordCountCheckbox.setMnemonic(KeyEvent.VK_C);
	top.addComponent(wordCountCheckbox);
	wordCountCheckbox.addValueListener(listener);

	// Validation comes before storing, so a ValueException from the flags or from the register
	// check leaves the stored settings unchanged and is shown on the status bar.
	applyButton = buttonPanel.addButton("Apply", null, new ActionListener() {
		public void actionPerformed(ActionEvent event) {
		    try {
			statusBar.clear("bvf4");
			BigValueFlags flags = buildBigValueFlags();
			if (registers != null)
			    registers.checkBigValueFlags(flags);
			putValuesToModel();
		    } catch (ValueException e) {
			statusBar.showException(e);
		    }
		}
	    });

	resetButton = buttonPanel.addButton("Reset", null, new ActionListener() {
		public void actionPerformed(ActionEvent event) {
		    getValuesFromModel();
		}
	    });
	resetButton.setMnemonic(KeyEvent.VK_R);

	buttonPanel.addButton(getHelpAction());

	// While the backend is not stopped, the checkboxes and both buttons are disabled whatever is
	// pending; once it stops, the buttons come back only if unapplied edits remain.
	frontend.addBackendStateListener(new BackendState.Listener() {
		public void
		stateChanged(BackendState state)
		{
		    boolean enabled = state.isStopped;
		    endianCheckbox.setEnabled(enabled);
		    wordRegCheckbox.setEnabled(enabled);
		    wordCountCheckbox.setEnabled(enabled);
		    setButtonsEnabled(enabled && valuesChanged());
		}
	    });

	// Any change to the stored flags discards unapplied checkbox edits, because the checkboxes are
	// reloaded from the model.
	bigValueSettings.addValueListener(new ValueListener() {
		public void
		valueChanged(ValueEvent event)
		{
		    getValuesFromModel();
		}
	    });

	if (registers != null) {
	    registers.addValueListener(statusBar.getClearListener("bvf1"));
	}

	// Initial load, so the checkboxes show the stored flags and both buttons start disabled.
	getValuesFromModel();
    }

    public JPanel
    getPanel()
    {
	return outerPanel;
    }

    public String
    getTag()
    {
	return "big_values";
    }

    public String
    getName()
    {
	return "32/64-bit Values";
    }

    public Action
    getHelpAction()
    {
	return frontend.getHelpAction("settings#big_values");
    }

    public JButton
    getDefaultButton()
    {
	return applyButton;
    }

    public String
    getToolTipText()
    {
	return null;
    }

    public void
    initialize()
    {
    }

    /**
     * Recomputed on each call by comparing the checkbox state with the stored flags; no dirty flag
     * is kept.
     */
    public boolean
    hasUnappliedChanges()
    {
	return valuesChanged();
    }

    public boolean
    hasError()
    {
	return statusBar.hasError();
    }

    /**
     * Fires a status event every time, since a change in enablement can go with a change in
     * hasUnappliedChanges.
     */
    private void
    setButtonsEnabled(boolean enabled)
    {
	Gui.setEnabled(applyButton, enabled);
	Gui.setEnabled(resetButton, enabled);
	fireStatusChanged();
    }

    /**
     * After copying each flag into its checkbox the view matches the model, which is why both
     * buttons are disabled at the end.
     */
    private void
    getValuesFromModel()
    {
	statusBar.clear("bvf2");
	BigValueFlags bigValueFlags = bigValueSettings.getValue();
	endianCheckbox.setValue(bigValueFlags.getLittleEndian());
	wordRegCheckbox.setValue(bigValueFlags.getWordRegisters());
	wordCountCheckbox.setValue(bigValueFlags.getWordCount());
	setButtonsEnabled(false);
    }

    private void
    putValuesToModel()
    {
	bigValueSettings.setValue(buildBigValueFlags());
	setButtonsEnabled(false);
    }

    /**
     * The argument order little-endian, word registers, word count must match the BigValueFlags
     * constructor.
     */
    private BigValueFlags
    buildBigValueFlags()
    {
	return new BigValueFlags(
	    endianCheckbox.getValue().booleanValue(),
	    wordRegCheckbox.getValue().booleanValue(),
	    wordCountCheckbox.getValue().booleanValue());
    }

    /**
     * Depends on BigValueFlags.equals comparing the three flags; the stored value is read fresh on
     * each call.
     */
    private boolean
    valuesChanged()
    {
	return !buildBigValueFlags().equals(bigValueSettings.getValue());
    }



    private void
    fireStatusChanged()
    {
	statusListeners.fireValueChanged(this);
    }



    public void
    addStatusListener(ValueListener listener)
    {
	statusListeners.addListener(listener);
    }



    public void
    removeStatusListener(ValueListener listener)
    {
	statusListeners.removeListener(listener);
    }
}
