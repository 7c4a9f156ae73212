/*
 * Builds the settings form for a TCP socket link and moves values between its four fields and a
 * TcpSettings model. The constructor picks a layout from toMaster. When true, the panel shows only
 * the local host and port to listen on. When false, it shows the slave's host and port plus an
 * optional local interface and port. All four fields exist in either case, and each shown field
 * forwards its edits through one shared listener to this panel's own listeners. Callers load a
 * model with getValuesFromModel, validate with checkValues, compare with haveValuesChanged and
 * store with putValuesToModel.
 */
package uk.co.norrotec.modbusgui;

import java.awt.event.KeyEvent;

import javax.swing.BorderFactory;
import javax.swing.JPanel;

import uk.co.norrotec.event.Event;
import uk.co.norrotec.event.ValueEvent;
import uk.co.norrotec.event.ValueEventSource;
import uk.co.norrotec.event.ValueListener;
import uk.co.norrotec.gui.GridBagPanel;
import uk.co.norrotec.gui.StatusBar;
import uk.co.norrotec.gui.WComponent;
import uk.co.norrotec.gui.WIntegerField;
import uk.co.norrotec.gui.WTextField;

public class TcpInterfacePanel implements SettingsSubPanel {

	private final Frontend frontend;
	private final boolean toMaster;
	private final StatusBar statusBar;

	private WComponent<String> remoteHostField;
	private WComponent<Integer> remotePortField;
	private WComponent<String> localHostField;
	private WComponent<Integer> localPortField;
	private GridBagPanel panel;
	/**
	 * Listeners registered through addValueListener; every field edit is re-fired to them from the
	 * event dispatch thread.
	 */
	private final ValueEventSource listeners;

	public TcpInterfacePanel(Frontend frontend, boolean toMaster,
			StatusBar statusBar) {
		this.frontend = frontend;
		this.toMaster = toMaster;
		this.statusBar = statusBar;
		listeners = new ValueEventSource();
		panel = new GridBagPanel();
		// Single relay shared by all shown fields, so a panel listener receives each field's event
		// unchanged.
		ValueListener listener = new ValueListener() {
			@Override
			public void valueChanged(ValueEvent event) {
				Event.checkIsEventDispatchThread();
				listeners.fireValueChanged(event);
			}
		};

		if (toMaster) {
			// In master mode the remote fields are created but never added to the panel or given
			// the relay listener, yet they still take part in checkValues, loading and saving. The
			// remote port range starts at MIN_PORT - 1, that is 0, which matches the 0 that
			// TcpSettings stores for a master link.
			remoteHostField = new WTextField(statusBar, "Remote host", false);
			remotePortField = new WIntegerField(statusBar, "Remote port",
					TcpSettings.MIN_PORT - 1, TcpSettings.MAX_PORT,
					TcpSettings.MIN_PORT - 1);
			localHostField = new WTextField(statusBar, "Host", true);
			localHostField
					.setToolTipText("<html>Host name or IP address on which "
							+ "to accept connections.<br>"
							+ "Leave empty for any address.</html>");
			localHostField.setMnemonic(KeyEvent.VK_O);
			localHostField.setWidthChars(25);
			localHostField.addValueListener(listener);
			panel.addComponent(localHostField);

			// The listening port range is 1 to 65535 with no 0, unlike the client-side local port
			// below.
			localPortField = new WIntegerField(statusBar, "Port",
					TcpSettings.MIN_PORT, TcpSettings.MAX_PORT,
					TcpSettings.MIN_PORT);
			localPortField.setToolTipText("Port number on which to listen");
			localPortField.setMnemonic(KeyEvent.VK_P);
			localPortField.setWidthChars(10);
			localPortField.addValueListener(listener);
			panel.addComponent(localPortField);
		} else {
			remoteHostField = new WTextField(statusBar, "Host", false);
			remoteHostField.setToolTipText("Host name or IP address of slave");
			remoteHostField.setMnemonic(KeyEvent.VK_O);
			remoteHostField.setWidthChars(25);
			remoteHostField.addValueListener(listener);
			panel.addComponent(remoteHostField);

			remotePortField = new WIntegerField(statusBar, "Port",
					TcpSettings.MIN_PORT, TcpSettings.MAX_PORT,
					TcpSettings.MIN_PORT);
			remotePortField.setToolTipText("Port number of slave");
			remotePortField.setMnemonic(KeyEvent.VK_P);
			remotePortField.setWidthChars(10);
			remotePortField.addValueListener(listener);
			panel.addComponent(remotePortField);

			localHostField = new WTextField(statusBar, "Local host", true);
			localHostField
					.setToolTipText("<html>Host name or IP address of local interface to be"
							+ "<br>used to make connection to slave."
							+ "<br>Leave empty for any interface.</html>");
			localHostField.setMnemonic(KeyEvent.VK_L);
			localHostField.setWidthChars(25);
			localHostField.addValueListener(listener);
			panel.addComponent(localHostField);

			// The client-side local port allows 0 (MIN_PORT - 1), which the tooltip describes as
			// dynamic allocation; 1 to 65535 fix the port.
			localPortField = new WIntegerField(statusBar, "Local port",
					TcpSettings.MIN_PORT - 1, TcpSettings.MAX_PORT,
					TcpSettings.MIN_PORT - 1);
			localPortField
					.setToolTipText("<html>Local port to be used to make connection to slave."
							+ "<br>Set to 0 to allow dynamic allocation of the port.</html>");
			localPortField.setMnemonic(KeyEvent.VK_C);
			localPortField.setWidthChars(10);
			localPortField.addValueListener(listener);
			panel.addComponent(localPortField);
		}

		panel.addFiller();

		panel.setBorder(BorderFactory.createEmptyBorder(5, 20, 0, 20));
	}

	@Override
	public JPanel getPanel() {
		return panel;
	}

	@Override
	public boolean checkValues() {
		// Short-circuits, so checking stops at the first field whose value fails, in the order
		// remote host, remote port, local host, local port.
		return remoteHostField.checkValue() && remotePortField.checkValue()
				&& localHostField.checkValue() && localPortField.checkValue();
	}

	@Override
	public void getValuesFromModel(Object model) {
		TcpSettings settings = (TcpSettings) model;
		remoteHostField.setValue(settings.getRemoteHost());
		remotePortField.setValue(settings.getRemotePort());
		localHostField.setValue(settings.getLocalHost());
		localPortField.setValue(settings.getLocalPort());
	}

	@Override
	public void putValuesToModel(Object model) {
		TcpSettings settings = (TcpSettings) model;
		// Host strings are trimmed before storing, so " host " becomes "host". The setters do not
		// notify, so the single fireValueChanged after all four sets sends one event for the whole
		// update.
		settings.setRemoteHost(remoteHostField.getValue().trim());
		settings.setRemotePort(remotePortField.getValue());
		settings.setLocalHost(localHostField.getValue().trim());
		settings.setLocalPort(localPortField.getValue());
		settings.fireValueChanged();
	}

	@Override
	public boolean haveValuesChanged(Object model) {
		// Every field is compared even after one differs, rather than returning at the first
		// change; the result is true if any of the four differs from the model.
		boolean changed = false;
		TcpSettings settings = (TcpSettings) model;
		if (remoteHostField.hasValueChanged(settings.getRemoteHost())) {
			changed = true;
		}
		if (remotePortField.hasValueChanged(settings.getRemotePort())) {
			changed = true;
		}
		if (localHostField.hasValueChanged(settings.getLocalHost())) {
			changed = true;
		}
		if (localPortField.hasValueChanged(settings.getLocalPort())) {
			changed = true;
		}
		return changed;
	}

	@Override
	public String getName() {
		return "TCP Socket";
	}

	@Override
	public void setEnabled(boolean enabled, BackendState state) {
		Event.checkIsEventDispatchThread();
		// Fields are editable only while the panel is enabled and the backend state reports
		// stopped, so the link settings are locked in any other state.
		remotePortField.setEnabled(enabled && state.isStopped);
		remoteHostField.setEnabled(enabled && state.isStopped);
		localPortField.setEnabled(enabled && state.isStopped);
		localHostField.setEnabled(enabled && state.isStopped);
	}

	@Override
	public void addValueListener(ValueListener listener) {
		listeners.addListener(listener);
	}

	@Override
	public void removeValueListener(ValueListener listener) {
		listeners.removeListener(listener);
	}

	@Override
	public String getTag() {
		// Same tag that TcpSettings.getTag returns.
		return "tcp";
	}

}
