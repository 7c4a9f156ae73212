/*
 * Builds a Swing settings card for three general polling options: grouping of values, whether
 * polling continues after an error response, and the delay between passes. Each option lives in a
 * shared settings Variable that is mirrored in a widget. Edits only change the widgets until Apply
 * checks them and writes them back. Model listeners push outside changes into the widgets. The
 * card is editable only while the backend is in master state, and its status changes are passed on
 * to registered status listeners.
 */
package uk.co.norrotec.modbusgui;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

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

/**
 * Panel for setting general polling options
 */
public class PollingSettingsPanel implements TreeCard {

	/**
	 * Supplies the help viewer, the help action and the backend state notifications this card
	 * uses.
	 */
	private final Frontend frontend;

	/**
	 * Shared model values taken from the general settings; this card writes them only in
	 * putValuesToModel.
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

	/**
	 * Notified when the status bar's status changes and whenever the button enablement is
	 * recomputed.
	 */
	private final ValueEventSource statusListeners;

	public PollingSettingsPanel(Frontend frontend, Settings settings) {
		// All the Swing construction below has to run on the event dispatch thread, and this call
		// checks that it does.
		Event.checkIsEventDispatchThread();
		this.frontend = frontend;
		statusListeners = new ValueEventSource();
		GeneralSettings general = settings.getGeneral();
		singleValue = general.getSingleValue();
		continuePolling = general.getContinuePolling();
		passDelay = general.getPassDelay();

		this.statusBar = new StatusBar("master", frontend.getHelpViewer());
		statusBar.addStatusListener(new ValueListener() {
			@Override
			public void valueChanged(ValueEvent e) {
				fireStatusChanged();
			}
		});

		outerPanel = new JPanel();
		outerPanel.setLayout(new BorderLayout());
		JLabel jHeading = Gui.createDialogHeading("Polling");
		outerPanel.add(jHeading, BorderLayout.NORTH);
		outerPanel.add(statusBar, BorderLayout.SOUTH);

		JPanel panel = new JPanel();
		outerPanel.add(panel, BorderLayout.CENTER);
		panel.setLayout(new BorderLayout());

		ButtonPanel buttonPanel = new ButtonPanel();
		panel.add(buttonPanel, BorderLayout.SOUTH);

		GridBagPanel gridPanel = new GridBagPanel();
		panel.add(gridPanel, BorderLayout.CENTER);

		// All three widgets share this listener: any edit clears old status messages and enables
		// Apply and Reset only while some widget differs from the model. For example, ticking
		// Single Values while the model holds false enables both buttons, and unticking it again
		// disables them.
		ValueListener changeListener = new ValueListener() {
			@Override
			public void valueChanged(ValueEvent e) {
				statusBar.clear();
				setButtonsEnabled(hasUnappliedChanges());
			}
		};

		singleValueCheckBox = new WCheckBox("Grouping", "Single Values", false);
		singleValueCheckBox.setToolTipText("Whether to transfer values individually "
				+ "or in groups");
		singleValueCheckBox.setMnemonic('G');
		singleValueCheckBox.addValueListener(changeListener);
		gridPanel.addComponent(singleValueCheckBox);

		continuePollingCheckBox = new WCheckBox("Error Handling", "Continue Polling", false);
		continuePollingCheckBox.setToolTipText("Whether to continue polling after error "
				+ "response from slave");
		continuePollingCheckBox.setMnemonic('E');
		continuePollingCheckBox.addValueListener(changeListener);
		gridPanel.addComponent(continuePollingCheckBox);

		passDelayField = new WIntegerField(statusBar, "Pass Delay", 0, Integer.MAX_VALUE, 500);
		passDelayField.setToolTipText("Delay (in milliseconds) "
				+ "between each pass through the registers");
		passDelayField.setMnemonic('P');
		passDelayField.setWidthChars(10);
		passDelayField.addValueListener(changeListener);
		gridPanel.addComponent(passDelayField);

		applyButton = buttonPanel.addButton("Apply", null, new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				// The model is written only when every widget passes its check; otherwise the
				// edits stay unapplied and the buttons stay as they were.
				if (checkValues())
					putValuesToModel();
			}
		});

		resetButton = buttonPanel.addButton("Reset", null, new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				reset();
			}
		});
		resetButton.setMnemonic('R');

		buttonPanel.addButton(getHelpAction());

		frontend.addBackendStateListener(new BackendState.Listener() {
			@Override
			public void stateChanged(BackendState state) {
				// Widgets are editable only in master state, but the buttons need both master
				// state and pending edits, so leaving master disables Apply and Reset even while
				// edits are pending.
				boolean enabled = state.isMaster;
				singleValueCheckBox.setEnabled(enabled);
				continuePollingCheckBox.setEnabled(enabled);
				passDelayField.setEnabled(enabled);
				setButtonsEnabled(enabled && hasUnappliedChanges());
			}
		});

		// Keeps the widget in step when the model changes, whether the change comes from elsewhere
		// or from this card's own Apply.
		singleValue.addValueListener(new ValueListener() {
			@Override
			public void valueChanged(ValueEvent event) {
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

		// Loaded after all listeners are attached, so the card starts out matching the model with
		// its buttons disabled.
		getValuesFromModel();
	}

	@Override
	public JPanel getPanel() {
		return outerPanel;
	}

	@Override
	public String getTag() {
		return "master";
	}

	@Override
	public String getName() {
		return "Polling";
	}

	@Override
	public Action getHelpAction() {
		return frontend.getHelpAction("polling_settings");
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
		// Nothing to do
	}

	@Override
	public void reset() {
		getValuesFromModel();
	}

	@Override
	public boolean hasUnappliedChanges() {
		// Every widget is compared, and the result is true if any one of them differs from its
		// model value.
		boolean changed = false;
		if (singleValueCheckBox.hasValueChanged(singleValue.getValue()))
			changed = true;
		if (continuePollingCheckBox.hasValueChanged(continuePolling.getValue()))
			changed = true;
		if (passDelayField.hasValueChanged(passDelay.getValue()))
			changed = true;
		return changed;
	}

	@Override
	public boolean hasError() {
		// The error state is simply whatever the status bar currently reports.
		return statusBar.hasError();
	}

	private boolean checkValues() {
		// Short-circuits, so checking stops at the first widget whose check fails.
		return singleValueCheckBox.checkValue()
				&& continuePollingCheckBox.checkValue()
				&& passDelayField.checkValue();
	}

	/**
	 * Both buttons always share one state, and listeners are told each time because this card's
	 * change status may have moved.
	 */
	private void setButtonsEnabled(boolean enabled) {
		Gui.setEnabled(applyButton, enabled);
		Gui.setEnabled(resetButton, enabled);
		fireStatusChanged();
	}

	/**
	 * Discards edits and any status messages. Buttons are disabled because the widgets now equal
	 * the model.
	 */
	private void getValuesFromModel() {
		statusBar.clear();
		singleValueCheckBox.setValue(singleValue.getValue());
		continuePollingCheckBox.setValue(continuePolling.getValue());
		passDelayField.setValue(passDelay.getValue());
		setButtonsEnabled(false);
	}

	/**
	 * Each model setValue may trigger the model listeners above, which set the widget to the value
	 * it already holds. Buttons are then disabled because nothing is left unapplied.
	 */
	private void putValuesToModel() {
		singleValue.setValue(singleValueCheckBox.getValue());
		continuePolling.setValue(continuePollingCheckBox.getValue());
		passDelay.setValue(passDelayField.getValue());
		setButtonsEnabled(false);
	}

	private void fireStatusChanged() {
		// The card itself is passed as the event source.
		statusListeners.fireValueChanged(this);
	}

	@Override
	public void addStatusListener(ValueListener l) {
		statusListeners.addListener(l);
	}

	@Override
	public void removeStatusListener(ValueListener l) {
		statusListeners.removeListener(l);
	}
}
