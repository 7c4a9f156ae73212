/*
 * Opens and manages a serial connection using the port and line settings held in SerialSettings.
 * open rejects an empty port name, opens a SerialConnection, applies speed, data bits, stop bits,
 * parity and RTS control, and closes the connection again if that fails. startSlave opens the port
 * the same way and runs a ServiceTask on it through the given executor.
 */
package uk.co.norrotec.modbusgui;

import java.io.IOException;
import java.util.concurrent.ExecutorService;

import uk.co.norrotec.event.ValueEvent;
import uk.co.norrotec.event.ValueListener;
import uk.co.norrotec.io.Connection;
import uk.co.norrotec.io.HIOException;
import uk.co.norrotec.io.SerialConnection;
import uk.co.norrotec.io.ServiceFactory;
import uk.co.norrotec.io.ServiceTask;
import uk.co.norrotec.util.Exceptions;
import uk.co.norrotec.util.Reporter;

/**
 * Serial port interface. open() creates a SerialConnection using the current
 * serial settings; later changes to the settings are applied to the open
 * connection.
 */
public class SerialInterface implements Interface {
    private final Product product;
    private final SerialSettings serialSettings;
    private SerialConnection connection;

    /** Create the interface object. */
    public SerialInterface(Product product, final Reporter reporter,
            final SerialSettings serialSettings) throws ClassNotFoundException {

        // Construction fails with ClassNotFoundException whenever SerialConnection reports that it
        // is unavailable.
        if (!SerialConnection.isAvailable()) {
            throw new ClassNotFoundException();
        }
        this.product = product;
        this.serialSettings = serialSettings;
        connection = null;

        serialSettings.addValueListener(new ValueListener() {
            @Override
            public void valueChanged(ValueEvent ev) {
                // The field is read once, so the null check and the calls below use the same
                // connection even if close clears the field meanwhile.
                SerialConnection conn = connection;
                if (conn != null) {
                    try {
                        conn.setSerialPortParams(serialSettings.getSpeed(),
                                serialSettings.getDataBits(),
                                serialSettings.getStopBits(),
                                serialSettings.getParity());
                        conn.setRtsControl(serialSettings.getRts());
                    } catch (HIOException e) {
                        // A failure to apply the new settings is passed to the reporter, since the
                        // listener cannot throw it.
                        reporter.error(e.getHelpId(), Exceptions.getMessage(e));
                    }
                }
            }
        });
    }

    /**
     * Null when serial connections are unavailable.
     */
    public static String[] getPortNames() {
        return SerialConnection.isAvailable() ? SerialConnection.getPortNames()
                : null;
    }

    @Override
    public void close() {
        if (connection != null) {
            connection.close();
            connection = null;
        }
    }

    @Override
    public Connection open(Reporter reporter) throws IOException {
        String port = serialSettings.getPortName();

        if (port.equals("")) {
            throw new HIOException("I119", "No serial port specified");
        }

        connection = new SerialConnection(port, reporter);
        connection.open();
        try {
            connection.setSerialPortParams(serialSettings.getSpeed(),
                    serialSettings.getDataBits(), serialSettings.getStopBits(),
                    serialSettings.getParity());
            connection.setRtsControl(serialSettings.getRts());
        } catch (IOException e) {
            // The partly configured connection is closed and the field cleared before the error is
            // passed on.
            close();
            throw e;
        }
        return connection;
    }

    @Override
    public void startSlave(ExecutorService executor, ServiceFactory service,
            Reporter reporter) throws IOException {
        open(reporter);
        // ServiceTask gets the connection field that open has just set.
        executor.execute(new ServiceTask(connection, service, reporter));
    }
}
