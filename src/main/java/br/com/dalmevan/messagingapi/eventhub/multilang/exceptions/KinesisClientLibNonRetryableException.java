package br.com.dalmevan.messagingapi.eventhub.multilang.exceptions;

/**
 * Superclass of all exceptions thrown by the record processor and which the
 * record processor should not retry. Subclasses of this represent a range of
 * failure scenarios from which the record processor cannot recover. Hence, the
 * shard consumer using this processor is shutdown.
 */
public abstract class KinesisClientLibNonRetryableException extends KinesisClientLibException {

	private static final long serialVersionUID = 1L;

	/**
	 * Constructor.
	 *
	 * @param message
	 *            describes the exception
	 */
	public KinesisClientLibNonRetryableException(String message) {
		// Checked through KinesisClientLibException, so subclasses such as ShutdownException must
		// be caught or declared.
		super(message);
	}

	/**
	 * Constructor.
	 *
	 * @param message
	 *            describes the exception
	 * @param e
	 *            previous exception
	 */
	public KinesisClientLibNonRetryableException(String message, Exception e) {
		// Accepts only an Exception as the cause, although the parent allows any Throwable.
		super(message, e);
	}

}
