/*
 * Checked and non-retryable: its chain ends at Exception through KinesisClientLibException, so
 * callers must catch or declare it.
 */
package br.com.dalmevan.messagingapi.eventhub.multilang.exceptions;

public class ShutdownException extends KinesisClientLibNonRetryableException {

	private static final long serialVersionUID = 1L;

	/**
	 * Constructor.
	 *
	 * @param message
	 */
	public ShutdownException(String message) {
		super(message);
	}

	/**
	 * Constructor.
	 *
	 * @param message
	 * @param e
	 */
	public ShutdownException(String message, Exception e) {
		super(message, e);
	}
}
