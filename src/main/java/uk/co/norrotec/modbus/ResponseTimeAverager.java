/*
 * Keeps a running mean and mean absolute deviation of reported response times, each sample moving
 * both by its difference divided by a weight; every method is synchronized so the fields are read
 * and updated together.
 */
package uk.co.norrotec.modbus;

/**
 * Average response time calculator
 */

public class ResponseTimeAverager implements ResponseTimeMonitor {
	private long          average;
	private long          deviation;
	private long          weight;
	private long          maxWeight;

	public ResponseTimeAverager() {
		this.average = 0L;
		this.deviation = 0L;
		this.weight = 0L;
		this.maxWeight = 20L;
	}

	public synchronized long getAverage() {
		return average;
	}

	public synchronized long getDeviation() {
		return deviation;
	}

	@Override
	public synchronized void inform(long responseTime) {
		if (weight == 0) {
			average = responseTime;
			deviation = 0L;
			weight = 1L;
		}
		else {
			// Weight stops at maxWeight (20), so later samples each move the average by 1/20 of
			// their difference; e.g. average 100, weight now 2, time 150 gives 100 + 50/2 = 125.
			if (weight < maxWeight) weight++;
			long averageDiff = responseTime - average;
			long deviationDiff = Math.abs(averageDiff) - deviation;
			average += averageDiff/weight;
			deviation += deviationDiff/weight;
		}
	}

	public synchronized void reset () {
		average = 0L;
		deviation = 0L;
		weight = 0L;
	}
}
