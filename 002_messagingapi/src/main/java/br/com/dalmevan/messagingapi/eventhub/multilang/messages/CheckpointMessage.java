package br.com.dalmevan.messagingapi.eventhub.multilang.messages;

/**
 * A message class used for check pointing records.
 */
public class CheckpointMessage extends Message {

	public static final String ACTION = "checkpoint";

	private String checkpoint;
	private String error;

	/**
	 * Kept for reflective construction, such as JSON mapping; nothing here calls it.
	 */
	@SuppressWarnings("unused")
	public CheckpointMessage() {
	}

	/**
	 * Creates a new checkpoint message.
	 *
	 * @param sequenceNumber
	 * @param throwable
	 */
	public CheckpointMessage(String sequenceNumber, Throwable throwable) {
		setCheckpoint(sequenceNumber);
		if (throwable != null) {
			// Sends only the simple class name, e.g. "ThrottlingException", without message or
			// stack trace; a null throwable leaves error null.
			setError(throwable.getClass().getSimpleName());
		}
	}

	public String getCheckpoint() {
		return checkpoint;
	}

	public String getError() {
		return error;
	}

	public void setCheckpoint(String checkpoint) {
		this.checkpoint = checkpoint;
	}

	public void setError(String error) {
		this.error = error;
	}
}
