package br.com.dalmevan.messagingapi.eventhub.multilang.exceptions;

/**
 * Superclass of all exceptions thrown by {@link RecordProcessor}.
 * <p>
 * {@link KinesisClientLibException} and its subclasses are intended to capture
 * different processing scenarios that the {@link RecordProcessorCheckpointer}
 * can encounter when using the
 * {@link RecordProcessorCheckpointer#checkpoint(String)}and
 * {@link RecordProcessorCheckpointer#checkpoint(String, long)}
 * APIs.Clients should take specific actions after catching certain subclasses
 * of {@link KinesisClientLibException} as documented below.
 *
 * <p>
 * Notably, if the checkpointing API throws an exception, clients should attempt
 * to call the checkpoint API (using the same arguments) until any one of the
 * following subclasses are thrown.
 * <ul>
 * <li>{@link ShutdownException} when this exception is thrown, the client
 * <b>MUST</b> stop attempting to checkpoint. It should immediately return from the
 * current {@link RecordProcessor#shutdown(RecordProcessorCheckpointer, ShutdownReason)}
 * call and take no further actions.</li>
 *
 * <li>{@link KinesisClientLibRetryableException} when this exception is thrown,
 * the client can safely call the checkpointer API after a sleep (recommended
 * duration is 1 second) The client should be wary of infinite loops.</li>
 *
 * <li>{@link KinesisClientLibDependencyException} when the client catches this
 * exception, it is recommended to follow an exponential backoff policy before
 * calling the checkpoint API (subject to the same caveats regarding termination
 * as mentioned earlier in this section).</li>
 *
 * </ul>
 *
 */

public abstract class KinesisClientLibException extends Exception {

	/**
	 * Fixed at 1, so serialized instances of this class stay compatible while the class shape is
	 * unchanged.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Constructor.
	 *
	 * @param message
	 *            described the exception.
	 */
	public KinesisClientLibException(String message) {
		// This class is checked, and both the retryable and the non-retryable branches extend it,
		// so catching this type catches them all.
		super(message);
	}

	/**
	 * Constructor.
	 *
	 * @param message
	 *            described the exception.
	 * @param cause
	 *            previous exception thrown.
	 */
	public KinesisClientLibException(String message, Throwable cause) {
		// Keeps the cause, so the original failure stays in the stack trace.
		super(message, cause);
	}
}
