/*
 * Swing editor for a "21 Write File Record" command: a slave ID field, type and radix selectors, a
 * file-group panel and a table of values backed by a CommandFileTableModel. Listeners on the
 * selectors, group panel and big-value setting push each settled value into the table model, and
 * every change is relayed to this panel's own listeners. setCommand() fills the controls from a
 * Command21 or resets them, and createCommand() builds a Command21 from the current contents. The
 * constructor must run on the event dispatch thread.
 */
package uk.co.norrotec.modbusgui;

import java.awt.EventQueue;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.KeyEvent;

import javax.swing.Action;
import javax.swing.JPanel;

import uk.co.norrotec.event.Event;
import uk.co.norrotec.event.ValueEvent;
import uk.co.norrotec.event.ValueEventSource;
import uk.co.norrotec.event.ValueListener;
import uk.co.norrotec.gui.GridBagPanel;
import uk.co.norrotec.gui.StatusBar;
import uk.co.norrotec.gui.WComponent;
import uk.co.norrotec.gui.WIntegerField;
import uk.co.norrotec.modbus.FileGroup;
import uk.co.norrotec.modbus.ModbusException;
import uk.co.norrotec.util.Numeric;

public class Command21Panel implements CommandPanel {
    
    private final Frontend frontend;
    private final Settings settings;
	private final ValueEventSource listeners;
	private final boolean isTester;
	private final boolean isEditor;
    private final StatusBar statusBar;

	private final GridBagPanel panel;
	private final CommandFileTableModel model;
	private final CommandValuePanel valuePanel;
	private final RadixSelector radixSelector;
    private final FileGroupPanel groupPanel;
	private final TypeSelector typeSelector;
	private final WComponent<Integer> slaveIdField;
	/**
	 * The result passed in by setActualResult(), copied onto each command built by
	 * createCommand().
	 */
	private CommandResult actualResult;
    
    /**
     * Builds the layout: the slave ID, type and radix controls sit in a two-column sub-panel, the
     * group panel takes the third column, and the value table spans all three columns below.
     */
    public Command21Panel(Frontend frontend, Settings settings, StatusBar statusBar,
						   boolean isTester, boolean isEditor) {
        Event.checkIsEventDispatchThread();
        this.frontend = frontend;
		this.settings = settings;
        this.statusBar = statusBar;
		this.isTester = isTester;
		this.isEditor = isEditor;
		listeners = new ValueEventSource();
		actualResult = null;
		
		panel = new GridBagPanel();
		panel.addTitle(Command21.typeName, 3);
		
		GridBagPanel p = new GridBagPanel();
		GridBagConstraints c = panel.createConstraints();
		c.insets = new Insets(2, 0, 2, 5);
		c.gridwidth = 2;
		panel.add(p, c);

 		// The slave ID field starts from the general settings' default and is limited to 0–255,
 		// the same range the XML loader accepts.
 		int slaveId = (Integer)settings.getGeneral().getSlaveId().getValue();
 		slaveIdField
			= new WIntegerField(statusBar, "Slave ID", 0, 255, slaveId);
		slaveIdField.setToolTipText("Slave identifier");
 		slaveIdField.setWidthChars(4);
		slaveIdField.setMnemonic(KeyEvent.VK_I);
		p.addComponent(slaveIdField);
		
		typeSelector = TypeSelector.create(true, true);
		p.addComponent(typeSelector);
		
		radixSelector = new RadixSelector(true);
		radixSelector.setRadix(10);
		p.addComponent(radixSelector);
        
		groupPanel = new FileGroupPanel(isEditor, statusBar);
		c.gridx = 2;
		c.gridwidth = 1;
		c.insets = new Insets(2, 5, 2, 5);
        panel.add(groupPanel, c);
		
		// The table model is created from the controls' starting values. From then on, the
		// listeners below keep it in step with the controls.
		model = new CommandFileTableModel(
					settings.getBigValue().getValue(),
					groupPanel.getGroups(),
					typeSelector.getValue(),
					radixSelector.getValue(),
					false, isEditor, true);
        valuePanel = new CommandValuePanel("Data to be written",
										   model, statusBar, 8, isEditor);
		valuePanel.setMnemonic(KeyEvent.VK_V);
		c = panel.createConstraints();
		c.gridwidth = 3;
		c.anchor = GridBagConstraints.CENTER;
        panel.add(valuePanel, c);
		
        // Slave ID and value edits do not affect the table layout, so they are only forwarded to
        // this panel's listeners.
        ValueListener relay = new ValueListener() {
            public void valueChanged(ValueEvent e) {
                Event.checkIsEventDispatchThread();
                listeners.fireValueChanged(e);
            }
        };
        slaveIdField.addValueListener(relay);
        valuePanel.addValueListener(relay);

        // The model is only updated once the change has settled (isChanging is false).
        // setEnabled(true, false) is called afterwards so the radix control matches the current
        // type; listeners are notified of every event, settled or not.
        groupPanel.addValueListener(new ValueListener() {
            public void valueChanged(ValueEvent e) {
                if (! e.isChanging()) {
                    FileGroup[] groups = groupPanel.getGroups();
                    model.setGroups(groups);
                    setEnabled(true, false);
                }
                listeners.fireValueChanged(e);
            }
        });

        // A change of type may force the radix back to 10 through setEnabled.
        typeSelector.addValueListener(new ValueListener() {
            public void valueChanged(ValueEvent e) {
                if (! e.isChanging()) {
                    Numeric.Type type = typeSelector.getValue();
                    model.setType(type);
                    setEnabled(true, false);
                }
                listeners.fireValueChanged(e);
            }
        });

        radixSelector.addValueListener(new ValueListener() {
            public void valueChanged(ValueEvent e) {
                if (! e.isChanging()) {
                    int radix = radixSelector.getValue();
                    model.setRadix(radix);
                }
                listeners.fireValueChanged(e);
            }
        });

		settings.getBigValue().addValueListener(
			new ValueListener() {
				public void valueChanged(ValueEvent e) {
					if (! e.isChanging())
						model.setBigValueFlags(settings.getBigValue().getValue());
					listeners.fireValueChanged(e);
				}
			}
		);
    }
    
	public JPanel getPanel() {
		return panel;
    }
    
    public String getTitle() {
        return Command21.typeName;
    }
    
    public String getTag() {
        return Command21.tag;
    }

    public String getName() {
        return Command21.typeName;
    }
	
    public javax.swing.Action getHelpAction() {
        return frontend.getHelpAction("commands#command_define");
    }
    
	public void initialize() {
	}

	/**
	 * Float and int1 values ignore the radix, so for those types the radix selector is locked to
	 * 10 and the model is reset to 10 as well. Otherwise the selector follows the global flag.
	 */
	public void setEnabled(boolean global, boolean running) {
		slaveIdField.setEnabled(global);
		typeSelector.setEnabled(global);
		Numeric.Type t = typeSelector.getValue();
		// Radix only applies to non-float, non-discrete types
		if (t.isFloat() || t == Numeric.Type.int1) {
			radixSelector.setEnabled(false);
			radixSelector.setRadix(10);
			model.setRadix(10);
		} else {
			radixSelector.setEnabled(global);
		}
		groupPanel.setEnabled(global);
		valuePanel.setEnabled(global);
	}
    
	public void highlightErrors(boolean e) {
	}

	/**
	 * The checks run in order and stop at the first control that fails. stopEditing comes last so
	 * a cell still being edited is committed, or rejected, before the command is read.
	 */
	public boolean checkFields() {
		assert EventQueue.isDispatchThread();
		
		if (! slaveIdField.checkValue())
			return false;
		if (! typeSelector.checkValue())
			return false;
		if (! radixSelector.checkValue())
			return false;
		if (! groupPanel.checkValues())
			return false;
		if (! valuePanel.stopEditing())
			return false;
		return true;
	}

    public void setSlaveId(int slaveId) {
        slaveIdField.setValue(slaveId);
    }
	
	/**
	 * Any edit in progress is cancelled first, so a half-typed cell is not applied to the newly
	 * loaded data. The groups are set on both the group panel and the model before the type and
	 * radix, and the data is loaded last.
	 */
	public void setCommand(Command c) {
		valuePanel.cancelEditing();
		if (c == null) {
			int slaveId = (Integer)settings.getGeneral().getSlaveId().getValue();
			slaveIdField.setValue(slaveId);
			typeSelector.setValue(Numeric.Type.int16);
			radixSelector.setValue(10);
			// A null command resets the panel to an empty group list, int16 and radix 10, and
			// clears the table through model.reset().
			FileGroup[] groups = new FileGroup[0];
			groupPanel.setGroups(groups);
            model.setGroups(groups);
			model.setType(typeSelector.getValue());
			model.setRadix(radixSelector.getValue());
			model.reset();
			return;
		}
		Command21 c21 = (Command21)c;
		slaveIdField.setValue(c21.getSlaveId());
		typeSelector.setValue(c21.getType());
		radixSelector.setValue(c21.getRadix());
		FileGroup[] groups = c21.getGroups();
		groupPanel.setGroups(groups);
        model.setGroups(groups);
		model.setType(c21.getType());
		model.setRadix(c21.getRadix());
		model.setActualData(c21.getData().clone());
	}
    
	/**
	 * Only a result that carries an exception is shown on the status bar. A null result still
	 * clears the stored one.
	 */
	public void setActualResult(Command.Result result) {
		actualResult = (CommandResult)result;
		if (result != null) {
			ModbusException e = result.getException();
			if (e != null)
				statusBar.showException(e);
		}
	}
	
	public void expectActual() {
	}
    
	/**
	 * The exception is used only in tester mode, where it becomes the command's expected result;
	 * otherwise it is ignored.
	 */
	public Command21 createCommand(String name, String description, ModbusException exception) {
		Command21 c21;
		if (isTester) {
			c21 = new Command21(
					name, description,
					slaveIdField.getValue(), groupPanel.getGroups(),
					typeSelector.getValue(), radixSelector.getValue(),
					model.getActualData(), exception);
		} else {
			c21 = new Command21(
					name, description,
					slaveIdField.getValue(), groupPanel.getGroups(),
					typeSelector.getValue(), radixSelector.getValue(),
					model.getActualData());
		}
		c21.setActualResult(actualResult);
		return c21;
	}

    /**
     * Every control is compared with the command, without stopping early, and the method returns
     * true if any of them differ.
     */
    public boolean haveValuesChanged(Command c) {
        boolean changed = false;
        Command21 c21 = (Command21)c;
        if (slaveIdField.hasValueChanged(c21.getSlaveId()))
            changed = true;
        if (groupPanel.haveValuesChanged(c21.getGroups()))
            changed = true;
        if (typeSelector.hasValueChanged(c21.getType()))
            changed = true;
        if (radixSelector.hasValueChanged(c21.getRadix()))
            changed = true;
        if (valuePanel.haveValuesChanged(c21.getData()))
            changed = true;
        return changed;
    }

	public void addValueListener(ValueListener l) {
		listeners.addListener(l);
	}

	public void removeValueListener(ValueListener l) {
		listeners.removeListener(l);
	}
}
