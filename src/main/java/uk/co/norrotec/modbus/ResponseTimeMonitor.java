/*
 * Lets a caller report each measured response time through inform.
 */
package uk.co.norrotec.modbus;

public interface ResponseTimeMonitor {

	public void inform (long responseTime);
}
