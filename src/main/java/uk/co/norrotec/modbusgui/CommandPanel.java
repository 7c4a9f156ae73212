package uk.co.norrotec.modbusgui;

import javax.swing.Action;
import javax.swing.JPanel;

import uk.co.norrotec.event.ValueListener;
import uk.co.norrotec.modbus.ModbusException;

/**
 * A CommandPanel is the panel that contains all the information for
 * one of the command Tabs in the GUI. It is able to create a HELP
 * action for that command and to convert the values in the panel into
 * a Modbus command object.
 */
public interface CommandPanel {
    /**
     * Returns the title to be shown in the Tab for this panel.
     */
    public String getTitle();

    /**
     * Return the inner JPanel component that actually gets placed
     * into the Tab.
     */
    public JPanel getPanel();

    /**
     * Create a Modbus command from the values in the panel.
     */
    public Command createCommand (String name, String description, ModbusException exception);

    /**
     * Test whether the values in the supplied Modbus command differ
     * from those in the panel.
     * @param c the Modbus command to compare
     * @return true if there is any difference
     */
    public boolean haveValuesChanged (Command c);

    /**
     * Set the Modbus command shown by the panel.
     * @param c the Modbus command
     */
    public void setCommand (Command c);

    /**
     * Set the actual (received) data in the command panel for those panels that
     * have it.
     * @param result the result returned by the command
     */
    public void setActualResult (Command.Result result);

    /**
     * Copy actual fields to expected ones for those panels that separate
     * the two
     */
    public void expectActual();

    /**
     * The XML tag for the command
     */
    public String getTag();

    /**
     * The name of the command
     */
    public String getName();

    /**
     * The help action to show help for this panel.
     */
    public Action getHelpAction();

    /**
     * Initialize the command panel fully.
     */
    public void initialize();

    /**
     * Return error status.
     */
    public boolean checkFields();

    public void addValueListener (ValueListener listener);
    public void removeValueListener (ValueListener listener);

    /**
     * Enable or disable the panel's fields. The expected values can be edited only when
     * expectedEnabled is true as well.
     */
    public void setEnabled (boolean enabled, boolean expectedEnabled);

    public void setSlaveId (int slaveId);

    public void highlightErrors (boolean flag);
}
// End of CommandPanel.java
