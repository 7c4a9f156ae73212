/*
 * Formats trace lines and sends them to a Reporter, or, with the deprecated constructor, to a
 * Logger with a clock-time prefix. A master switch gates everything, and separate flags gate
 * internal messages, raw hex dumps, collected read/write lines and the end-of-transaction marker.
 * An optional connection supplies a port name for raw and keyword lines, and a prefix is put
 * before most lines.
 */
package uk.co.norrotec.modbus;

import java.util.ArrayList;

import uk.co.norrotec.io.Connection;
import uk.co.norrotec.util.Bytes;
import uk.co.norrotec.util.Reporter;

public class Tracer {
  /**
   * Collects formatted read and write lines so they can be emitted later through trace(Tracing).
   */
  public static class Tracing {
    public final ArrayList<String> reads = new ArrayList<>();
    public final ArrayList<String> writes = new ArrayList<>();

    public void trace(int sequence, boolean write, int unitId, int address, String explanation) {
      // Unit 0 prints the bare address; e.g. unit 3 and address 100 give "3:100".
      String addressString = unitId == 0 ? String.format("%d", address)
          : String.format("%d:%d", unitId, address);

      if (write)
        writes.add(String.format("        %s  %d  %s  %s", "W", sequence, addressString, explanation));
      else
        reads.add(String.format("        %s  %d  %s  %s", "R", sequence, addressString, explanation));
    }
  }

  private final Reporter reporter;
  private final Logger logger;

  private boolean traceEnabled = true;
  private boolean intTraceEnabled = false;
  private boolean rawTraceEnabled = false;

  private boolean readTraceEnabled = false;
  private boolean writeTraceEnabled = false;

  private boolean transMarkerEnabled = true;
  private String transMarker = "------------";

  private String prefix;
  private Connection connection;

  public Tracer(Reporter reporter) {
    if (reporter == null) {
      throw new NullPointerException("reporter must not be null");
    }
    this.reporter = reporter;
    this.logger = null;
    this.prefix = "";
    this.connection = null;
  }
  
  /**
   * Leaves reporter null, so writeLine sends every line to the logger.
   */
  @Deprecated
  public Tracer(Logger logger) {
    this.logger = logger;
    this.reporter = null;
    this.prefix = "";
    this.connection = null;
  }
  
  public void setConnection(Connection connection) {
    this.connection = connection;
  }

  public void setPrefix(String prefix) {
    this.prefix = prefix;
  }

  public void setTracing(boolean enabled) {
    this.traceEnabled = enabled;
  }

  public boolean isTracing() {
    return traceEnabled;
  }

  public void setIntTraceEnabled(boolean enabled) {
    this.intTraceEnabled = enabled;
  }

  public void setRawTraceEnabled(boolean enabled) {
    this.rawTraceEnabled = enabled;
  }

  public void setReadTraceEnabled(boolean enabled) {
    this.readTraceEnabled = enabled;
  }

  public void setWriteTraceEnabled(boolean enabled) {
    this.writeTraceEnabled = enabled;
  }

  public void setTransMarkerEnabled(boolean enabled) {
    this.transMarkerEnabled = enabled;
  }

  public boolean isIntTraceEnabled() {
    return intTraceEnabled;
  }

  public boolean isRawTraceEnabled() {
    return rawTraceEnabled;
  }

  public boolean isReadTraceEnabled() {
    return readTraceEnabled;
  }

  public boolean isWriteTraceEnabled() {
    return writeTraceEnabled;
  }

  public boolean isTransMarkerEnabled() {
    return transMarkerEnabled;
  }

  private void writeLine(String indent, String line) {
    if (!traceEnabled)
      return;
    // The logger path adds hours, minutes, seconds and milliseconds; the reporter gets the line as
    // a "%s" argument, so percent signs in it are not read as format codes.
    if (this.logger != null) {
      long now = System.currentTimeMillis();
      String prefix = String.format("%1$tH:%1$tM:%1$tS.%1$tL: ", now);
  
      logger.writeLine(indent, prefix + line);
    }
    else
      reporter.trace(indent, "%s", line);
  }

  public void trace(Tracing tracing) {
    if (!traceEnabled || tracing == null)
      return;

    // Writes are emitted before reads, each only if its own flag is on.
    if (writeTraceEnabled) {
      for (String explanation : tracing.writes)
        writeLine(null, explanation);
    }

    if (readTraceEnabled) {
      for (String explanation : tracing.reads)
        writeLine(null, explanation);
    }
  }

  public void trace(String indent, String explanation) {
    if (traceEnabled && intTraceEnabled)
      writeLine(indent, prefix + explanation);
  }

  public void trace(String indent, String explanation, String keyword) {
    if (traceEnabled && intTraceEnabled) {
      String port = connection != null ? connection.getName() : "";
      writeLine(indent, prefix + explanation + port + keyword);
    }
  }

  public void traceRaw(String indent, byte[] bytes, int offset, int length) {
    if (traceEnabled && rawTraceEnabled) {
      String port = connection != null ? connection.getName() : "";
      // The indent argument becomes part of the text, e.g. ">" or "<" from the packet types, then
      // port name, a space and hex; writeLine gets a null indent.
      writeLine(null, prefix + indent + port + " " + Bytes.toHexString(bytes, offset, length));
    }
  }

  public void endTransaction() {
    // The marker appears only when internal or raw tracing is on.
    if (traceEnabled && transMarkerEnabled && (intTraceEnabled || rawTraceEnabled))
      writeLine(null, transMarker);
  }
}
