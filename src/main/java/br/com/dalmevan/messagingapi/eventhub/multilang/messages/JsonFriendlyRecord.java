package br.com.dalmevan.messagingapi.eventhub.multilang.messages;

import br.com.dalmevan.messagingapi.eventhub.multilang.model.Record;

/**
 * A JSON-friendly version of {@link Record}.
 */
public class JsonFriendlyRecord {
    /**
     * Holds the payload as a plain byte array, so the record can be mapped to JSON without a
     * buffer type.
     */
    private byte[] data;
    private String partitionKey;
    private String sequenceNumber;

    /**
     * Default constructor.
     */
    @SuppressWarnings("unused")
    public JsonFriendlyRecord() {
    }

    /**
     * Converts a {@link Record} to a {@link JsonFriendlyRecord}.
     *
     * @param record
     */
    public JsonFriendlyRecord(Record record) {
        // Null data is carried through as null instead of failing. Partition key and sequence
        // number are copied as they are, including null values.
        withData(record.getData() == null ? null : record.getData().array())
                .withPartitionKey(record.getPartitionKey())
                .withSequenceNumber(record.getSequenceNumber());
    }

    /**
     * Returns the data.
     *
     * @return the data.
     */
    public byte[] getData() {
        // Returns the stored array itself, so any change by the caller shows in this record.
        return data;
    }

    /**
     * Returns the partitionKey.
     *
     * @return the partitionKey.
     */
    public String getPartitionKey() {
        return partitionKey;
    }

    /**
     * Returns the sequenceNumber.
     *
     * @return the sequenceNumber.
     */
    public String getSequenceNumber() {
        return sequenceNumber;
    }

    /**
     * Set the data to the provided value.
     *
     * @param data
     */
    public void setData(byte[] data) {
        // Stores the given array without copying it.
        this.data = data;
    }

    /**
     * Set the partitionKey to the provided value.
     *
     * @param partitionKey
     */
    public void setPartitionKey(String partitionKey) {
        this.partitionKey = partitionKey;
    }

    /**
     * Set the sequenceNumber to the provided value.
     *
     * @param sequenceNumber
     */
    public void setSequenceNumber(String sequenceNumber) {
        this.sequenceNumber = sequenceNumber;
    }

    /**
     * <p>
     * Sets the value of the Data property for this object.
     * </p>
     * <p>
     * The data blob. The data in the blob is both opaque and immutable to the
     * Amazon Kinesis service. The service does not inspect, interpret, or
     * change the data in the blob in any way.
     * <p>
     */
    public JsonFriendlyRecord withData(byte[] data) {
        // Returns this so the converting constructor can chain all three setters.
        setData(data);
        return this;
    }

    /**
     * <p>
     * Sets the value of the PartitionKey property for this object.
     * </p>
     * <p>
     * Identifies the shard in the stream to which the record belongs.
     * <p>
     */
    public JsonFriendlyRecord withPartitionKey(String partitionKey) {
        setPartitionKey(partitionKey);
        return this;
    }

    /**
     * <p>
     * Sets the value of the SequenceNumber property for this object.
     * </p>
     * <p>
     * The unique identifier of the record in the stream.
     * <p>
     */
    public JsonFriendlyRecord withSequenceNumber(String sequenceNumber) {
        setSequenceNumber(sequenceNumber);
        return this;
    }

}
