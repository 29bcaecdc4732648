package br.com.dalmevan.messagingapi.eventhub.multilang.exceptions;

/**
 * Superclass of all exceptions thrown by the record processor and which the
 * record processor can retry. The processor which throws this exception type is
 * continued to use throughout shard consumer lifetime.
 */
public abstract class KinesisClientLibRetryableException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	/**
	 * Constructor.
	 *
	 * @param message
	 *            describes the exception.
	 */
	public KinesisClientLibRetryableException(String message) {
		// Extends RuntimeException, so this branch is unchecked and sits outside
		// KinesisClientLibException.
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
