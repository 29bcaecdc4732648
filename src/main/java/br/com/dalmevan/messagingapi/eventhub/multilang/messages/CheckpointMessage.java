/*
 * Carries a checkpoint sequence number, which Jackson reads and writes under the JSON key
 * "sequenceNumber", together with an optional error text. The two-argument constructor stores only
 * the simple class name of a non-null throwable, so a null throwable leaves error null.
 */
package br.com.dalmevan.messagingapi.eventhub.multilang.messages;

import com.fasterxml.jackson.annotation.JsonProperty;

public class CheckpointMessage extends Message {

    public static final String ACTION = "checkpoint";

    @JsonProperty("sequenceNumber")
    private String checkpoint;
    private String error;

    public CheckpointMessage() {

    }

    public CheckpointMessage(String sequenceNumber, Throwable throwable) {
        this.setCheckpoint(sequenceNumber);
        if (throwable != null) {
            this.setError(throwable.getClass().getSimpleName());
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
