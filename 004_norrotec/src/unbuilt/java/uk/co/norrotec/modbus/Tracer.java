package uk.co.norrotec.modbus;

import uk.co.norrotec.io.Connection;
import uk.co.norrotec.util.Bytes;
import uk.co.norrotec.util.Reporter;

/**
 * Provide different levels of tracing.
 *
 */
public class Tracer {
	/** Destination for traces. Null only when a logger is used. */
	private final Reporter reporter;
	/** The obsolete logger. Used instead of the reporter if not null. */
	private final Logger logger;
	/** Global enable of tracing (when false, nothing is traced). */
	private boolean tracing = true;
	/** Enables intermediate-level traces. */
	private boolean intTraceEnabled = false;
	/** Raw tracing enables byte-level traces. */
	private boolean rawTraceEnabled = false;
	/** Read tracing contains records of read requests issued. */
	private boolean readTraceEnabled = false;
	/** Write tracing contains records of write requests issued. */
	private boolean writeTraceEnable = false;
	/** Set false to suppress writing transaction markers at end of a
	 * transaction. This has no effect unless intermediate or raw
	 * tracing is enabled.
	 */
	private boolean transMarkerEnabled = true;
	/** Value of the transaction marker line. */
	private String transMarker = "------------";

	/**
	 * Prepended to intermediate and raw trace lines, but not to read or write traces.
	 */
	private String prefix;
	private Connection connection;

	public Tracer(Reporter reporter) {
		// writeLine sends to the reporter whenever no logger is set, so the reporter is required
		// here.
		if (reporter == null) {
			throw new NullPointerException("reporter must not be null");
		}
		this.reporter = reporter;
		this.logger = null;
		this.prefix = "";
		this.connection = null;
	}

	/**
	 *
	 * @deprecated Use {@link #Tracer(Reporter)}
	 */
	@Deprecated
	public Tracer(Logger logger) {
		// With this constructor every line goes to the logger with an HH:MM:SS.mmm timestamp.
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

	/**
	 * Enable/disable tracing.  When false, no tracing is written.
	 *
	 * @param flag enables tracing
	 */
	public void setTracing (boolean flag) {
		tracing = flag;
	}

	public boolean isTracing () {
		return tracing;
	}

	public void setIntTraceEnabled (boolean flag) {
		intTraceEnabled = flag;
	}

	public void setRawTraceEnabled (boolean flag) {
		rawTraceEnabled = flag;
	}

	public void setReadTraceEnabled (boolean flag) {
		readTraceEnabled = flag;
	}

	public void setWriteTraceEnabled (boolean flag) {
		writeTraceEnable = flag;
	}

	public void setTransMarkerEnabled (boolean flag) {
		transMarkerEnabled = flag;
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
		return writeTraceEnable;
	}

	public boolean isTransMarkerEnabled() {
		return transMarkerEnabled;
	}

	/**
	 * Write a trace line to appropriate destination.
	 *
	 * @param topic refers to topic to be used (when writing to
	 * observer), null for no topic
	 * @param txt is text to write
	 */
	private void writeLine(String topic, String txt) {
		// Public methods already check tracing; this check also covers any direct call.
		if (!tracing) return;
		if (logger != null) {
			long time = System.currentTimeMillis();
			String dateText = String.format("%1$tH:%1$tM:%1$tS.%1$tL: ", time);
			logger.writeLine(topic, dateText + txt);
		} else {
			reporter.trace(topic, txt);
		}
	}

	/**
	 * Write a trace with topic, if active.
	 *
	 * @param topic refers to topic to be used (when writing to
	 * observer), null for no topic
	 * @param txt is text to write
	 */
	public void trace (String topic, String txt) {
		if (!tracing || !intTraceEnabled) return;
		// This form omits the connection name; the three-argument form puts it between txt and
		// suffix.
		writeLine(topic, prefix + txt);
	}

	/**
	 * Write a trace line, if active.
	 *
	 * @param topic refers to topic to be used (when writing to
	 * observer), null for no topic
	 * @param txt is text to write
	 * @param suffix is text to be appended
	 */
	public void trace (String topic, String txt, String suffix) {
		if (!tracing || !intTraceEnabled) return;
		String connectionName = connection != null ? connection.getName() : "";
		writeLine(topic, prefix + txt + connectionName + suffix);
	}

	/**
	 * Write a trace line, if active.
	 *
	 * @param txt is text to write
	 * @param buf is buffer containing bytes to write
	 * @param offset is the offset of the first byte
	 * @param len is the number of bytes to write
	 */
	public void traceRaw (String txt, byte[] buf, int offset, int len) {
		if (!tracing || !rawTraceEnabled) return;
		String connectionName = connection != null ? connection.getName() : "";
		// Line layout: prefix, direction text, connection name, then the bytes as hex.
		writeLine(null, prefix + txt + connectionName + " " + Bytes.toHexString(buf, offset, len));
	}

	/**
	 * Write a read trace line, if active.
	 *
	 * @param txt is text to write as read trace line
	 */
	public void traceRead(String txt) {
		if (!tracing || !readTraceEnabled) return;
		writeLine(null, txt);
	}

	/**
	 * Write a write trace line, if active.
	 *
	 * @param txt is text to write as write trace line
	 */
	public void traceWrite(String txt) {
		if (!tracing || !writeTraceEnable) return;
		writeLine(null, txt);
	}

	public void endTransaction() {
		// The marker is only written when intermediate or raw tracing is on, since it separates
		// those lines by transaction.
		if (!tracing || !transMarkerEnabled || (!intTraceEnabled && !rawTraceEnabled)) {
			return;
		}
		writeLine(null, transMarker);
	}
}
