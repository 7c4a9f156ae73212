package uk.co.norrotec.modbus;

import java.io.IOException;
import java.io.InterruptedIOException;

import uk.co.norrotec.io.Connection;
import uk.co.norrotec.io.OverrunException;
import uk.co.norrotec.io.RecoverableIOException;

/**
* ASCII transmission mode.
*/

public class AsciiPacketType implements PacketType {

  private final int delimiter = 10;        // LF
  /**
   * These are volatile so timeouts changed from another thread are seen by a receive in progress.
   */
  private volatile int preTimeout = 1000;  // milliseconds
  private volatile int eomTimeout = 100;   // milliseconds
  private int maxPdu = 65534;              // maximum PDU size allowed
  private boolean allowLongMessages = false;

  /**
  * Sets the maximum PDU size for received messages.
  *
  * @param maxPdu
  *    the maximum PDU size in bytes
  */

  @Override
  public void setMaxPdu (int maxPdu) {
    // This check only takes effect when assertions are enabled.
    assert maxPdu >= 20 && maxPdu <= 65534 : maxPdu;
    this.maxPdu = maxPdu;
  }

  /**
   * Allows or disallows long messages when checking the size of received
   * messages.
   *
   * @param allowLongMessages
   *    true to allow or false to disallow longer messages
   */

  @Override
  public void setAllowLongMessages (boolean allowLongMessages) {
    this.allowLongMessages = allowLongMessages;
  }

  /**
  * Sends a message and logs it.
  *
  * @param connection
  *    The connection to send on
  * @param message
  *    The message to send
  * @exception java.io.IOException
  *    if an I/O error occurs
  * @exception java.lang.InterruptedException
  *    if the thread is interrupted
  */

  @Override
  public void send (Connection connection, ModbusMessage message)
    throws IOException, InterruptedException
  {
    byte[] data = message.getData ();
    // One byte per hex digit, plus 9 framing bytes: ':', two each for slave id, function code and
    // LRC, then CR and LF.
    byte buf[] = new byte[data.length * 2 + 9];
    int pos = 0;
    int lrc = 0;
    buf[pos++] = ':';
    lrc += binToHex ( (byte)message.getSlaveId (), buf, pos);
    pos += 2;
    lrc += binToHex ( (byte)message.getFunctionCode (), buf, pos);
    pos += 2;
    for (int i = 0; i < data.length; i++) {
      lrc += binToHex (data[i], buf, pos);
      pos += 2;
    }
    // The LRC is the two's complement of the byte sum, so the sum including the LRC is 0 modulo
    // 256. For example, bytes summing to 0x105 give LRC 0xFB.
    binToHex ( (byte)-lrc, buf, pos);
    pos += 2;
    buf[pos++] = 13;
    buf[pos++] = 10;
    Tracer tracer = message.getTracer ();
    if (tracer != null) {
      tracer.traceRaw (">", buf, 0, buf.length);
      message.traceSend ();
    }
    connection.write (buf, 0, buf.length);
  }

  private enum State {start, inBody, crRead, done}

  private void commError (ModbusCounters counters) {
    if (counters != null) {
      counters.incCommErrorCount ();
      counters.addEvent (130);   // receive event: communication error
    }
  }

  private ModbusMessage receive
    (Connection connection, boolean isRequest, 
    Tracer tracer, ModbusCounters counters)
    throws InterruptedIOException, IOException, InterruptedException
  {
    // Room for 65536 bytes as two hex characters each, plus ':', CR and LF (131075 bytes). When it
    // fills, the contents are discarded and reading carries on from an empty buffer.
    byte[] buf = new byte[65536 << 1 | 3];
    int len = 0;
    boolean first = true;
    State state = State.start;
    while (state != State.done) {
      if (len == buf.length) {
        if (tracer != null)
          tracer.traceRaw ("<", buf, 0, len);
        String msg = state == State.start ? "No ':' at start of message" :
          "Message too long (> " + buf.length + " bytes)";
        ModbusMessage.traceDiscard
          (tracer, state == State.start ? "S301" : "S309", msg, buf, 0, len);
        commError (counters);
        len = 0;
        state = State.start;
      }
      try {
        // The first character waits for up to preTimeout. Each later one waits for up to
        // eomTimeout.
        connection.read (buf, len, 1, first ? preTimeout : eomTimeout, first);
        first = false;
      } catch (InterruptedIOException e) {
        // A timeout before any byte arrives is passed on as "no message". A timeout after a
        // partial message becomes a recoverable framing error.
        if (len != 0) {
          if (tracer != null)
            tracer.traceRaw ("<", buf, 0, len);
          String msg = state == State.start ? "No ':' at start of message" :
            "Incomplete message";
          ModbusMessage.traceDiscard (tracer, "S301", msg, buf, 0, len);
          commError (counters);
          throw new RecoverableIOException ("S301", msg);
        } else
          throw e;
      } catch (RecoverableIOException e) {
        String id = e.getHelpId ();
        String msg = e.getMessage ();
        if (len != 0) {
          if (tracer != null)
            tracer.traceRaw ("<", buf, 0, len);
          ModbusMessage.traceDiscard (tracer, id, msg, buf, 0, len);
        } else
          ModbusMessage.traceError (tracer, id, msg);
        if (e instanceof OverrunException) {
          if (counters != null) {
            counters.incOverrunCount ();
            counters.addEvent (144);   // receive event: character overrun
          }
        } else
          commError (counters);
        throw e;
      }

      int c = buf[len++] & 255;
      switch (state) {
      case start:
        if (c == ':') {
          if (len > 1) {
            if (tracer != null)
              tracer.traceRaw ("<", buf, 0, len - 1);
            ModbusMessage.traceDiscard 
              (tracer, "S301", "No ':' at start of message",
              buf, 0, len - 1);
            commError (counters);
            // Moves the ':' that ends the discarded garbage to the start of the buffer, so the
            // message begins at index 0.
            buf[0] = (byte)c;
            len = 1;
          }
          state = State.inBody;
        }
        break;
      case inBody:
        if (c == 13)
          state = State.crRead;
        else if (c == ':') {
          if (tracer != null)
            tracer.traceRaw ("<", buf, 0, len - 1);
          ModbusMessage.traceDiscard 
            (tracer, "S302", "':' in middle of message", 
            buf, 0, len - 1);
          commError (counters);
          // While in inBody or crRead, buf[0] always holds a ':', so truncating to 1 starts the
          // new message without copying.
          len = 1;
        }
        break;
      case crRead:
        if (c == 10) {
          if (tracer != null)
            tracer.traceRaw ("<", buf, 0, len);
          state = State.done;
        } else if (c == ':') {
          if (tracer != null)
            tracer.traceRaw ("<", buf, 0, len - 1);
          ModbusMessage.traceDiscard 
            (tracer, "S302", "':' in middle of message", 
            buf, 0, len - 1);
          commError (counters);
          len = 1;
          state = State.inBody;
        } else {
          if (tracer != null)
            tracer.traceRaw ("<", buf, 0, len);
          ModbusMessage.traceDiscard
            (tracer, "S303", "LF terminator missing", buf, 0, len);
          commError (counters);
          // A CR that is not followed by LF discards everything, including the character just
          // read, and hunts for ':' again.
          len = 0;
          state = State.start;
        }
        break;
      case done:
        break;
      }
    }
    // The smallest frame is ':', slave id, function code, LRC, CR and LF, which is 9 characters
    // with no data.
    if (len < 9) {
      String msg = "Message too short (" + len + " bytes)";
      ModbusMessage.traceDiscard (tracer, "S304", msg, buf, 0, len);
      commError (counters);
      throw new RecoverableIOException ("S304", msg);
    }
    // The frame is 9 characters plus two per data byte, so a valid length is always odd.
    if ((len & 1) == 0) {
      String msg = "Invalid message length (" + len + 
        " bytes) - should be odd";
      ModbusMessage.traceDiscard (tracer, "S305", msg, buf, 0, len);
      commError (counters);
      throw new RecoverableIOException ("S305", msg);
    }
    // Checks everything between the ':' and the CR LF, including the LRC digits. This is why
    // hexToBin never meets an invalid character later.
    for (int i = 1; i < len - 2; i++) {
      if (Character.digit ( (char)buf[i], 16) < 0) {
        String msg = "Non-hex character in message";
        ModbusMessage.traceDiscard (tracer, "S306", msg, buf, 0, len);
        commError (counters);
        throw new RecoverableIOException ("S306", msg);
      }
    }

    // message is good, check LRC

    int lrc = 0;
    int pos = 1;
    int slaveId = hexToBin (buf, pos);
    lrc += slaveId;
    pos += 2;
    int funcCode = hexToBin (buf, pos);
    lrc += funcCode;
    pos += 2;
    // For example, a 13-character frame carries (13 - 9) / 2 = 2 data bytes.
    byte data[] = new byte[ (len - 9) / 2];
    for (int i = 0; i < data.length; i++) {
      data[i] = (byte)hexToBin (buf, pos);
      lrc += data[i];
      pos += 2;
    }
    lrc += hexToBin (buf, pos);
    // The received LRC is included in the sum, so a valid message leaves 0 here. The data bytes
    // were added as signed values, which is harmless because only the low 8 bits are kept.
    lrc = -lrc & 255;
    if (lrc != 0) {
      int rx = hexToBin (buf, pos) & 255;
      String msg = String.format
        ("Invalid LRC %02x (should be %02x)", rx, (rx + lrc) & 255);
      ModbusMessage.traceDiscard (tracer, "S307", msg, buf, 0, len);
      commError (counters);
      throw new RecoverableIOException ("S307", msg);
    }
    // The PDU size is the data length plus the function code byte.
    if (data.length + 1 > maxPdu) {
      String msg = "PDU size (" + (data.length + 1) + 
        " bytes) exceeds maximum (" + maxPdu + " bytes)";
      ModbusMessage.traceDiscard (tracer, "S308", msg, buf, 0, len);
      commError (counters);
      throw new RecoverableIOException ("S308", msg);
    }
    // A set 0x80 bit marks an exception response, so the message is decoded as a response even
    // when a request was expected.
    if (isRequest && (funcCode & 0x80) != 0)
      isRequest = false;
    ModbusMessage reply = new ModbusMessage
      (isRequest, slaveId, funcCode, -1, data, tracer);
    // A message that fails the request size check is retried as a response. If that also fails,
    // the first decoding is kept.
    try {
      reply.checkSize (allowLongMessages);
    } catch (ModbusException e) {
      if (isRequest) {
        try {
          ModbusMessage response = new ModbusMessage
            (false, slaveId, funcCode, -1, data, tracer);
          response.checkSize (allowLongMessages);
          reply = response;
        } catch (ModbusException e2) {
          // give up - keep the message as first decoded
        }
      }
    }
    if (counters != null) {
      counters.incBusMessageCount ();
      if (reply.isRequest ()) {
        int ev = 128;   // receive event
        if (reply.getSlaveId () == 0)
          ev |= 0xc0;   // broadcast received
        counters.addEvent (ev);
      }
    }
    reply.traceReceive ();
    return reply;
  }

  /**
  * Receives a message and logs it. The message must be a Modbus request.
  *
  * @param connection
  *    the connection to receive on
  * @param tracer
  *    the Tracer to use (may be null)
  * @param counters
  *    the ModbusCounters to use (may be null) - error counters will be
  *    updated on errors.
  * @return
  *    the received Modbus request
  * @exception java.io.InterruptedIOException
  *    if no message received before timeout
  * @exception java.io.IOException
  *    if an I/O error occurs
  * @exception java.lang.InterruptedException
  *    if the thread is interrupted
  */

  @Override
  public ModbusMessage receiveRequest
    (Connection connection, Tracer tracer, ModbusCounters counters)
    throws InterruptedIOException, IOException, InterruptedException
  {
    // Messages that decode as responses are traced and skipped, and the loop waits for the next
    // message.
    for (;;) {
      ModbusMessage reply = receive (connection, true, tracer, counters);
      if (reply.isRequest ())
        return reply;
      ModbusMessage.traceDiscard (tracer, "S401", "Unexpected");
    }
  }

  /**
  * Receives a message, decoded as a response, and logs it.
  *
  * @param connection
  *    the connection to receive on
  * @param tracer
  *    the Tracer to use (may be null)
  * @param counters
  *    the ModbusCounters to use (may be null) - error counters will be
  *    updated on errors.
  * @return
  *    the received Modbus response
  * @exception java.io.InterruptedIOException
  *    if no message received before timeout
  * @exception java.io.IOException
  *    if an I/O error occurs
  * @exception java.lang.InterruptedException
  *    if the thread is interrupted
  */

  @Override
  public ModbusMessage receiveResponse
    (Connection connection, Tracer tracer, ModbusCounters counters)
    throws InterruptedIOException, IOException, InterruptedException
  {
    return receive (connection, false, tracer, counters);
  }

  /**
  * Receives a request or response and logs it.
  *
  * @param connection
  *    the connection to receive on
  * @param tracer
  *    the Tracer to use (may be null)
  * @param counters
  *    the ModbusCounters to use (may be null) - error counters will be
  *    updated on errors.
  * @return
  *    the received Modbus message
  * @exception java.io.InterruptedIOException
  *    if no message received before timeout
  * @exception java.io.IOException
  *    if an I/O error occurs
  * @exception java.lang.InterruptedException
  *    if the thread is interrupted
  */

  @Override
  public ModbusMessage receive (Connection connection, Tracer tracer, 
    ModbusCounters counters)
    throws InterruptedIOException, IOException, InterruptedException
  {
    return receive (connection, true, tracer, counters);
  }

  /**
  * Returns true if transaction identifiers are used.
  */

  @Override
  public boolean hasTransactionIds () {
    // ASCII frames carry no transaction identifier.
    return false;
  }

  /**
  * Sets the pre-message timeout in milliseconds. This is the time the
  * receive methods will wait for the first character of a message to
  * arrive.
  *
  * @param preTimeout
  *   the timeout in milliseconds
  */

  @Override
  public void setTimeout (int preTimeout) {
    this.preTimeout = preTimeout;
  }

  /**
  * Sets the end-of-message timeout in milliseconds. This is the time the
  * receive methods will wait for each subsequent character once the first
  * character has arrived. If the message is incomplete when it times out,
  * it is discarded and reported as a {@link RecoverableIOException}.
  *
  * @param eomTimeout
  *   the timeout in milliseconds
  */

  @Override
  public void setEomTimeout (int eomTimeout) {
    this.eomTimeout = eomTimeout;
  }

  private byte binToHex (byte b) {
    b &= 15;
    return (byte) (b < 10 ? b + '0' : b - 10 + 'A');
  }

  private int binToHex (byte b, byte buf[], int pos) {
    // The sign extension from >>> on a byte does no harm, because only the low nibble of the
    // shifted value is used.
    buf[pos] = binToHex ( (byte) (b >>> 4));
    buf[pos + 1] = binToHex (b);
    // Returns the unsigned byte value for the LRC sum.
    return b & 255;
  }

  private int hexToBin (int c) {
    if (c >= '0' && c <= '9')
      return c - '0';
    else if (c >= 'A' && c <= 'F')
      return c - 'A' + 10;
    else if (c >= 'a' && c <= 'f')
      return c - 'a' + 10;
    else
      return 0;
  }

  private int hexToBin (byte buf[], int pos) {
    return (hexToBin (buf[pos]) << 4) | hexToBin (buf[pos + 1]);
  }

}
