package uk.co.norrotec.modbusgui;

import java.io.IOException;

import uk.co.norrotec.connection.Connection;

/**
 * Base for the panels that supply a connection.
 */

@SuppressWarnings("serial")
public abstract class ConnectionType extends StateAwarePanel {

    /**
     * The host application, shared with subclasses, for example to ask whether it is running as
     * master.
     */
    protected ModbusGuiHost context;

    /**
     * Whether this is the connection type selected in the interface settings.
     */
    protected boolean active;

    public ConnectionType(ModbusGuiHost context) {
        this.context = context;
    }

    /**
     * Returns the type name of this connection type.
     */
    public abstract String getTypeName();

    /**
     * Opens a connection according to the settings.
     */
    abstract Connection openConnection() throws IOException;

    /**
     * Closes this connection type.
     */
    abstract void close();

    /**
     * Returns the object containing the settings of this connection type.
     */
    public abstract Object getSettings();

    /**
     * Selects or deselects this connection type.
     */
    final void setActive(boolean active) {
        this.active = active;
    }
}
