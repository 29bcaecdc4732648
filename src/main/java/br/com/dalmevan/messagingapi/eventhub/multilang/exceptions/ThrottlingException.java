package br.com.dalmevan.messagingapi.eventhub.multilang.exceptions;

/**
 * The Amazon Kinesis Client Library will throw this exception when it detects
 * that there is insufficient provisioned DynamoDB throughput. It will be thrown
 * from methods in {@link IRecordProcessorCheckpointer}. Note that methods in
 * {@link IRecordProcessor} should never expect to catch this.
 */
public class ThrottlingException extends KinesisClientLibRetryableException {

	private static final long serialVersionUID = 1L;

	/**
	 * Constructor.
	 *
	 * @param message
	 */
	public ThrottlingException(String message) {
		// Checked like its retryable parent; checkpoint callers may retry after a pause.
		super(message);
	}

	/**
	 * Constructor.
	 *
	 * @param message
	 * @param e
	 */
	public ThrottlingException(String message, Exception e) {
		super(message, e);
	}
}
