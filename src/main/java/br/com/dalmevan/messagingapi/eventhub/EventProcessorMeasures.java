package br.com.dalmevan.messagingapi.eventhub;

/**
 * Success and failure counts of one batch, set by the processor and reported by
 * AbstractEventProcessor.
 */
public class EventProcessorMeasures {
	private int successes;
	private int failures;

	public int getSuccesses() {
		return successes;
	}
	public void setSuccesses(int successes) {
		this.successes = successes;
	}
	public int getFailures() {
		return failures;
	}
	public void setFailures(int failures) {
		this.failures = failures;
	}
}
