package br.com.dalmevan.messagingapi.eventhub.multilang.messages;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

/**
 * Base of the messages exchanged with the child process. On the wire each message is one JSON
 * line whose "action" is the ACTION constant of its class.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "action")
@JsonSubTypes({
        @JsonSubTypes.Type(value = CheckpointMessage.class, name = CheckpointMessage.ACTION),
        @JsonSubTypes.Type(value = ProcessRecordsMessage.class, name = ProcessRecordsMessage.ACTION),
        @JsonSubTypes.Type(value = StatusMessage.class, name = StatusMessage.ACTION)
})
public abstract class Message {
}
