package br.com.dalmevan.messagingapi.eventhub.multilang.exceptions;

/**
 * Checked, through its retryable parent; callers must catch or declare it.
 */
public class KinesisClientLibDependencyException extends KinesisClientLibRetryableException {

	private static final long serialVersionUID = 1L;

	/**
	 * Constructor.
	 *
	 * @param message
	 */
	public KinesisClientLibDependencyException(String message) {
		super(message);
	}

	/**
	 * Constructor.
	 *
	 * @param message
	 * @param e
	 */
	public KinesisClientLibDependencyException(String message, Exception e) {
		super(message, e);
	}
}
