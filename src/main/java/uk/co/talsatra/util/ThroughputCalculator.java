package uk.co.talsatra.util;

/**
 * Counts increments per second; toString tells how many the last whole second counted.
 */
public class ThroughputCalculator {
	private long currentSecond;
	private int currentCount;
	private int lastSecondCount;

	public synchronized void incrementThroughputPerSec() {
		roll();
		currentCount++;
	}

	private void roll() {
		long second = System.currentTimeMillis() / 1000;
		if (second != currentSecond) {
			// A second with no increments in between leaves nothing for the last whole second.
			lastSecondCount = (second == currentSecond + 1) ? currentCount : 0;
			currentSecond = second;
			currentCount = 0;
		}
	}

	@Override
	public synchronized String toString() {
		roll();
		return lastSecondCount + "/sec";
	}
}
