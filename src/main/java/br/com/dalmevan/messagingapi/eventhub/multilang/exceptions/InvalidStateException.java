package br.com.dalmevan.messagingapi.eventhub.multilang.exceptions;

/**
 * Thrown by a checkpointer whose state doesn't allow the checkpoint.
 */
public class InvalidStateException extends KinesisClientLibNonRetryableException {

	private static final long serialVersionUID = 1L;

	public InvalidStateException(String message) {
		super(message);
	}

	public InvalidStateException(String message, Exception e) {
		super(message, e);
	}
}
