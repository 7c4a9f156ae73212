/*
 * Opens UDP links from a UdpSettings: open builds and opens a UdpConnection from all four values,
 * startSlave hands a UdpServer on the local host and port to an executor, and close shuts the
 * connection last opened.
 */
package uk.co.norrotec.modbusgui;

import java.io.IOException;
import java.util.concurrent.ExecutorService;

import uk.co.norrotec.io.Connection;
import uk.co.norrotec.io.ServiceFactory;
import uk.co.norrotec.io.UdpConnection;
import uk.co.norrotec.io.UdpServer;
import uk.co.norrotec.util.Reporter;

public class UdpInterface implements Interface
{
  private static final int MIN_PORT = 1;
  private static final int MAX_PORT = 65535;

  private Connection connection;
  private final UdpSettings udpSettings;

  public UdpInterface (final UdpSettings udpSettings)
  {
    this.udpSettings = udpSettings;
  }

  @Override
  public void close ()
  {
    // Nulling the field makes a second close do nothing.
    if (connection != null) {
      connection.close ();
      connection = null;
    }
  }

  @Override
  public Connection open (final Reporter reporter)
      throws IOException
  {
    // Settings are read at each call, so changes made later apply only to the next open.
    connection = new UdpConnection (udpSettings.getRemoteHost (), udpSettings.getRemotePort (), udpSettings.getLocalHost (),
        udpSettings.getLocalPort (), reporter);
    connection.open ();

    return connection;
  }

  @Override
  public void startSlave (final ExecutorService executor, final ServiceFactory slaveService, final Reporter reporter)
      throws IOException
  {
    executor.execute (
        new UdpServer (udpSettings.getLocalHost (), udpSettings.getLocalPort (), slaveService, reporter));
  }
}
