package uk.co.norrotec.modbusgui;

import java.io.IOException;
import java.util.concurrent.ExecutorService;

import uk.co.norrotec.io.Connection;
import uk.co.norrotec.io.ServiceFactory;
import uk.co.norrotec.util.Reporter;

/**
 * A transport to the other Modbus station: serial, TCP or UDP. As master it opens a connection to
 * the slave; as slave it serves the master's requests.
 */
public interface Interface {

    /**
     * Opens a connection using the current settings.
     * 
     * @param reporter
     *            where the connection reports
     * @return the open connection
     * @throws IOException
     *             if it can't be opened
     */
    public Connection open(Reporter reporter) throws IOException;

    /**
     * Starts serving a master on the executor; each connection is served by a service from the
     * factory.
     * 
     * @throws IOException
     *             if the port can't be opened or listened on
     */
    public void startSlave(ExecutorService executor,
            ServiceFactory serviceFactory, Reporter reporter) throws IOException;

    /**
     * Closes the connection opened by open(). Closing twice does nothing.
     */
    public void close();
}
