package br.com.dalmevan.messagingapi.eventhub.multilang.model;

import java.nio.ByteBuffer;

/**
 * One record handed to a record processor: its data, and the partition key and sequence number
 * when the source gives them.
 */
public class Record {
    private ByteBuffer data;
    private String partitionKey;
    private String sequenceNumber;

    public ByteBuffer getData() {
        return data;
    }

    public String getPartitionKey() {
        return partitionKey;
    }

    public String getSequenceNumber() {
        return sequenceNumber;
    }

    public Record withData(ByteBuffer data) {
        this.data = data;
        return this;
    }
}
