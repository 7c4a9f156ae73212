package uk.co.norrotec.modbus;

import java.util.LinkedList;

/** Class for storing Modbus counters.
 *  These are used to implement the diagnostic function codes.
 */
public class ModbusCounters
{
	// Modbus Counters
	private int busMessageCount;
	private int commErrorCount;
	private int commExceptionCount;
	private int messageCount;
	private int noResponseCount;
	private int overrunCount;
	private int commEventCount;
	/**
	 * Holds the newest event first, at most 64 entries. reset() leaves it untouched.
	 */
	private LinkedList<Byte> commEventLog;

	/** Constructor
	 */
	public ModbusCounters()
	{
		busMessageCount = 0;
		commErrorCount = 0;
		commExceptionCount = 0;
		messageCount = 0;
		noResponseCount = 0;
		overrunCount = 0;
		commEventCount = 0;
		commEventLog = new LinkedList<Byte>();
	}

	/** Reset Modbus counters.
	 */
	public void reset()
	{
		// The event log is not cleared here; clearCommEventLog does that.
		busMessageCount = 0;
		commErrorCount = 0;
		commExceptionCount = 0;
		messageCount = 0;
		noResponseCount = 0;
		overrunCount = 0;
		commEventCount = 0;
	}

	/** Get the Bus Message Count.
	 *
	 * @return the current bus message count.
	 */
	public int getBusMessageCount()
	{
		return busMessageCount;
	}
	/** Increment the Bus Message Count.
	 */
	public void incBusMessageCount()
	{
		// These are plain int increments, so a count wraps to negative after Integer.MAX_VALUE.
		busMessageCount++;
	}

	/** Get the Bus Communication error count.
	 *
	 * @return the current number of bus communication errors.
	 */
	public int getCommErrorCount()
	{
		return commErrorCount;
	}

	/** Increment the Bus Communication Error Count.
	 */
	public void incCommErrorCount()
	{
		commErrorCount++;
	}

	/** Get the Bus Exception error count.
	 *
	 * @return the current number of bus exception errors.
	 */
	public int getCommExceptionCount()
	{
		return commExceptionCount;
	}

	/** Increment the Bus Client Exception Error Count.
	 */
	public void incCommExceptionCount()
	{
		commExceptionCount++;
	}


	/** Get the Server Message Count.
	 *
	 * @return the current Server Message Count.
	 */
	public int getMessageCount()
	{
		return messageCount;
	}

	/** Increment the Server Message count.
	 */
	public void incMessageCount()
	{
		messageCount++;
	}

	/** Get the Server No Response count.
	 *
	 * @return the current Server No Response count.
	 */
	public int getNoResponseCount()
	{
		return noResponseCount;
	}

	/** Increment the Server No Response count.
	 */
	public void incNoResponseCount()
	{
		noResponseCount++;
	}

	/** Get the Server Overrun Count.
	 *
	 * @return the current Server Overrun Count.
	 */
	public int getOverrunCount()
	{
		return overrunCount;
	}

	/** Increment the Server Overrun Count.
	 */
	public void incOverrunCount()
	{
		overrunCount++;
	}

	/** Reset the Server Overrun Count.
	 */
	public void clearOverrunCount()
	{
		overrunCount = 0;
	}

	/** Get the Server Communication Event Count.
	 *
	 * @return the current Server Communication Event Count.
	 */
	public int getCommEventCount()
	{
		return commEventCount;
	}

	/** Increment the Server Communication Event Count.
	 */
	public void incCommEventCount()
	{
		commEventCount++;
	}

	/** Decrement the Server Communication Event Count
	 */
	public void decCommEventCount()
	{
		// There is no lower bound, so decrementing past zero makes the count negative.
		commEventCount--;
	}

	/** Get the Server Communication Event Log.
	 *
	 * @return a byte array containing the status events since the last
	 *         log reset (may be an empty byte array)
	 */
	public byte[] getCommEventLog()
	{
		// Returns a copy with the newest event first, so later changes to the log do not affect
		// it.
		byte[] log = new byte[commEventLog.size()];

		for (int i=0; i<log.length; i++)
		{
			log[i] = commEventLog.get(i);
		}

		return log;
	}

	/** Clear the events stored in the communications event log.
	 */
	public void clearCommEventLog()
	{
		commEventLog = new LinkedList<Byte>();
	}

	/** Add an event to the Server event log
	 *
	 * @param event the event to add
	 */
	public void addEvent(int event)
	{
		// The cast keeps only the low 8 bits, so 0x1FF is stored as 0xFF. Once the log exceeds 64
		// entries, the oldest event is dropped.
		commEventLog.addFirst((byte) event);
		if (commEventLog.size() > 64)
		{
			commEventLog.removeLast();
		}
	}
}
