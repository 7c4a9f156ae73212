/*
 * Edits a High-level Write command in a Swing panel that holds a register selector and a count
 * field. The constructor builds both fields and forwards changes to the selected register or the
 * count to this panel's own listeners. setCommand loads a command into the fields, createCommand
 * builds a CommandWrite from them, and haveValuesChanged compares them with a saved command. All
 * of it must run on the event dispatch thread.
 */
package uk.co.norrotec.modbusgui;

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
import uk.co.norrotec.modbus.ModbusException;
import uk.co.norrotec.util.Variable;

/**
 * Editor panel for a High-level Write: a first-register selector plus a count. The
 * expected-result, highlight and slave-id hooks do nothing for this command.
 */
public class CommandWritePanel implements CommandPanel
{
    private final Frontend frontend;
    /**
     * Receives every change event forwarded from selectedRegister and countField; outside code
     * subscribes through addValueListener.
     */
    private final ValueEventSource listeners;
    private final Registers registers;
    private final StatusBar statusBar;
    private final GridBagPanel panel;
    private final Registers.Selector registerSelector;
    private final WComponent<Integer> countField;
    /**
     * Taken from the settings' Registers rather than owned by this panel; checkFields,
     * createCommand and haveValuesChanged read it, and setCommand writes it.
     */
    private final Variable<Register> selectedRegister;

    public CommandWritePanel(final Frontend frontend, Settings settings,
                             StatusBar statusBar)
    {
        // Must be constructed on the event dispatch thread.
        Event.checkIsEventDispatchThread();

        this.frontend = frontend;
        this.statusBar = statusBar;

        listeners = new ValueEventSource();
        registers = settings.getRegisters();
        selectedRegister = registers.getSelectedRegister();

        panel = new GridBagPanel();

        panel.addTitle("High-level Write");

        // Created by the same Registers object that supplies selectedRegister.
        registerSelector = registers.createSelector();
        registerSelector.setEnabled(true);
        registerSelector.setToolTipText("Address of first register");
        registerSelector.setMnemonic(KeyEvent.VK_A);
        panel.addComponent(registerSelector);

        // Count is limited to 1..65535 and starts at 1.
        countField = new WIntegerField(statusBar, "Count", 1, 65535, 1);
        countField.setToolTipText("Number of values");
        countField.setWidthChars(8);
        countField.setMnemonic(KeyEvent.VK_O);
        panel.addComponent(countField);

        // Forwards changes to the selected register or to the count as changes of this panel.
        ValueListener listener = new ValueListener()
        {
            public void valueChanged(ValueEvent e)
            {
                // Ensure single-threaded use of this object
                Event.checkIsEventDispatchThread();
                listeners.fireValueChanged(e);
            }
        };

        // Both sources share one listener, which passes the original event through unchanged.
        selectedRegister.addValueListener(listener);
        countField.addValueListener(listener);
    }

    public JPanel getPanel()
    {
        return panel;
    }

    public String getTitle()
    {
        return CommandWrite.typeName;
    }

    public String getTag()
    {
        return CommandWrite.tag;
    }

    public String getName()
    {
        return CommandWrite.typeName;
    }

    public Action getHelpAction()
    {
        return frontend.getHelpAction("commands#commands_read_write");
    }

    public void initialize()
    {
    }

    public void setEnabled(boolean enabled, boolean hasExpected)
    {
        // hasExpected is ignored because this command has no expected result.
        countField.setEnabled(enabled);
        registerSelector.setEnabled(enabled);
    }

    public void highlightErrors(boolean highlight)
    {
    }

    public boolean checkFields()
    {
        // Count is checked first, so its error is reported before a missing register.
        if (!countField.checkValue())
            return false;

        Register register = selectedRegister.getValue();
        if (register == null)
        {
            statusBar.showError("Address: Must select first register");
            return false;
        }

        return true;
    }

    public void setSlaveId(int id)
    {
    }

    public void setCommand(Command command)
    {
        // A null command resets only the count and leaves the register selection as it was.
        if (command == null)
        {
            countField.setValue(1);
        }
        else
        {
            CommandWrite c = (CommandWrite)command;
            try
            {
                // If getRegister throws for the stored address, the selection is cleared and the
                // error is shown, but the count below is still loaded.
                Register r = registers.getRegister(c.getAddress());
                selectedRegister.setValue(r);
            }
            catch (ModbusException e)
            {
                selectedRegister.setValue(null);
                statusBar.showException(e);
            }
            countField.setValue(c.getCount());
        }
    }

    public void setActualResult(Command.Result result)
    {
        // Only a Modbus error is reported; a successful write shows nothing here, and a null
        // result is ignored.
        if (result != null)
        {
            ModbusException e = result.getException();
            if (e != null)
                statusBar.showException(e);
        }
    }

    public void expectActual()
    {
    }

    /**
     * Only the name is used; description and e do not affect the command built.
     */
    public CommandWrite createCommand(String name, String description, ModbusException e)
    {
        Register register = selectedRegister.getValue();
        // Returns null when no register is selected.
        if (register == null)
            return null;

        // For example, a selected register at address 100 and a count of 4 give CommandWrite(name,
        // 100, 4). The count is read without checking, so callers should run checkFields first.
        CommandWrite c = new CommandWrite
            (name, register.getAddress(), countField.getValue());

        return c;
    }

    public boolean haveValuesChanged(Command command)
    {
        // The cast throws ClassCastException for any command that is not a CommandWrite.
        CommandWrite c = (CommandWrite)command;
        Register register = selectedRegister.getValue();
        // A missing selection counts as a change, so a command whose address failed to resolve in
        // setCommand always reports changed values.
        if (register == null || register.getAddress() != c.getAddress())
            return true;
        // Otherwise only the count decides; for example, a saved count of 4 and a field showing 4
        // give no change, as judged by the field's own comparison.
        return countField.hasValueChanged(c.getCount());
    }

    public void addValueListener(ValueListener l)
    {
        listeners.addListener(l);
    }

    public void removeValueListener(ValueListener l)
    {
        listeners.removeListener(l);
    }
}
