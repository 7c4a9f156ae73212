package uk.co.norrotec.modbusgui;

import java.io.IOException;
import java.util.concurrent.ExecutorService;

import uk.co.norrotec.io.Connection;
import uk.co.norrotec.io.ServiceFactory;
import uk.co.norrotec.io.SocketConnection;
import uk.co.norrotec.io.SocketServer;
import uk.co.norrotec.util.Reporter;

/**
 * TCP transport. In master mode it opens a socket connection, and in slave mode it runs a socket
 * server.
 */
public class TcpInterface implements Interface {

  private static final int MIN_PORT = 1;
  private static final int MAX_PORT = 65535;

  private Connection connection;

  private final TcpSettings tcpSettings;

  public TcpInterface(TcpSettings tcpSettings) {
    this.tcpSettings = tcpSettings;
  }

  /**
   * The field is cleared after closing, so a repeated close does nothing.
   */
  @Override
  public void close() {
    if (connection != null) {
      connection.close();
      connection = null;
    }
  }

  @Override
  public Connection open(Reporter reporter) throws IOException {
    String remoteHost = tcpSettings.getRemoteHost();
    int remotePort = tcpSettings.getRemotePort();
    String localHost = tcpSettings.getLocalHost();
    int localPort = tcpSettings.getLocalPort();
    // Each open replaces any connection held before.
    connection = new SocketConnection(remoteHost, remotePort, localHost,
        localPort, reporter);
    connection.open();
    return connection;
  }

  /**
   * The server listens on its own thread and on the executor; shutting the executor down stops it.
   * It is not stored in the connection field, so close() does not stop it.
   */
  @Override
  public void startSlave(ExecutorService executor, ServiceFactory backend,
      Reporter reporter)
      throws IOException {
    String host = tcpSettings.getLocalHost();
    int port = tcpSettings.getLocalPort();
    executor.execute(new SocketServer(host, port, backend, reporter));
  }
}
