/*
 * Writes diagnostic lines to a Logger, each kind gated by its own flag, and all flags start off,
 * so nothing is written until a setter enables one. trace writes protocol events, traceRaw writes
 * hex dumps of sent and received bytes, and logRead and logWrite write caller-supplied lines.
 * Trace and raw lines get the instance prefix and, by default, an HH:MM:SS.mmm timestamp. Raw
 * lines, and trace lines built from a prefix and suffix, also name the current connection.
 */
package uk.co.norrotec.modbus;

import uk.co.norrotec.io.Connection;
import uk.co.norrotec.util.Bytes;

public class Tracer {
	private Logger logger;
	private boolean traceEnabled = false;
	private boolean rawTraceEnabled = false;
	private boolean logReadEnabled = false;
	private boolean logWriteEnabled = false;
	private boolean includeTime = true;
	private String prefix;
	private Connection connection;

	public Tracer(Logger logger) {
		this.logger = logger;
		prefix = "";
		connection = null;
	}
	
	public void setConnection(Connection connection) {
		this.connection = connection;
	}
	
	public void setPrefix(String prefix) {
		this.prefix = prefix;
	}
	
	public void setIncludeTime(boolean include) {
		includeTime = include;
	}
	
	public void setTraceEnabled(boolean enabled) {
		traceEnabled = enabled;
	}

	public void setRawTraceEnabled(boolean enabled) {
		rawTraceEnabled = enabled;
	}

	public void setLogReadEnabled(boolean enabled) {
		logReadEnabled = enabled;
	}

	public void setLogWriteEnabled(boolean enabled) {
		logWriteEnabled = enabled;
	}
	
	public boolean isTraceEnabled() {
		return traceEnabled;
	}

	public boolean isRawTraceEnabled() {
		return rawTraceEnabled;
	}
	
	public boolean isLogReadEnabled() {
		return logReadEnabled;
	}

	public boolean isLogWriteEnabled() {
		return logWriteEnabled;
	}

	/**
	 * Shared by both trace methods and traceRaw; errCode goes to the logger unchanged and is null
	 * for raw lines.
	 */
	private void traceLine(String errCode, String line) {
		if (includeTime) {
			long now = System.currentTimeMillis();
			logger.writeLine(errCode,
					String.format("%1$tH:%1$tM:%1$tS.%1$tL: %2$s%3$s", now, prefix, line));
		}
		else
			logger.writeLine(errCode, prefix + line);
	}

	public void trace(String errCode, String line) {
		if (traceEnabled)
			traceLine(errCode, line);
	}
	
	public void trace(String errCode, String prefix, String suffix) {
		// The connection name sits between the caller's prefix and suffix, and is empty when no
		// connection is set.
		String conn = connection != null ? connection.getName() : "";		
		if (traceEnabled)
			traceLine(errCode, prefix + conn + suffix);
	}
	
	public void traceRaw(String direction, byte[] data, int offset, int length) {
		if (rawTraceEnabled) {
			String conn = connection != null ? connection.getName() : "";
			// direction marks the flow; TcpPacketType passes > for bytes sent and < for bytes
			// received.
			traceLine(null, direction + conn + " " + Bytes.toHexString(data, offset, length));
		}
	}

	/**
	 * Always timestamped, whatever includeTime says, and written without the prefix, as is
	 * logWrite below.
	 */
	public void logRead(String line) {
		if (logReadEnabled) {
			long now = System.currentTimeMillis();
			logger.writeLine(null, String.format("%1$tH:%1$tM:%1$tS.%1$tL: %2$s", now, line));
		}
	}

	public void logWrite(String line) {
		if (logWriteEnabled) {
			long now = System.currentTimeMillis();
			logger.writeLine(null, String.format("%1$tH:%1$tM:%1$tS.%1$tL: %2$s", now, line));
		}
	}
}
