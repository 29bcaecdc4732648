package br.com.dalmevan.messagingapi.eventhub.multilang.exceptions;

/**
 * Superclass of all exceptions thrown by the record processor and which the
 * record processor can retry. The processor which throws this exception type is
 * continued to use throughout shard consumer lifetime.
 */
public abstract class KinesisClientLibRetryableException extends KinesisClientLibException {

	private static final long serialVersionUID = 1L;

	/**
	 * Constructor.
	 *
	 * @param message
	 *            describes the exception.
	 */
	public KinesisClientLibRetryableException(String message) {
		// Checked through KinesisClientLibException, like the non-retryable branch.
		super(message);
	}

	/**
	 * Constructor.
	 *
	 * @param message
	 *            describes the exception.
	 * @param e
	 *            previous exception
	 */
	public KinesisClientLibRetryableException(String message, Exception e) {
		super(message, e);
	}

}
