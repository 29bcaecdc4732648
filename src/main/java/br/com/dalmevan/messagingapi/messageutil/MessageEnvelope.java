/*
 * Wraps a payload with a version, a timestamp, a queue or stream name and a compact type, for JSON
 * transport through Jackson. Each property can be read either from its plain key or from a
 * colon-prefixed variant such as ":v", through @JsonSetter methods that write the same field. The
 * constructors fill in a fixed version and the default compact type. main parses a colon-keyed
 * sample, writes it back out, then parses and writes that output again.
 */
package br.com.dalmevan.messagingapi.messageutil;

import br.com.dalmevan.javautils.utils.Serializer;
import br.com.dalmevan.messagingapi.eventhub.queue.QueueName;
import br.com.dalmevan.messagingapi.eventhub.stream.StreamName;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSetter;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;

import java.io.IOException;

public class MessageEnvelope
{
    /**
     * Used by both constructors as the compact type, so envelopes built in code never carry any
     * other value.
     */
    public final static String COMPACT_TYPE_DEFAULT = "pure_json";

	@JsonProperty("v")
	private String version;
	@JsonProperty("envelope_timestamp")
	private long timestamp;
	@JsonProperty("queue_name")
	private String queueName;
	/**
	 * Typed Object, so JSON read through the plain key can be any JSON value. For example, a
	 * nested object becomes a Map, and a caller that casts the payload to String then fails.
	 */
	private Object payload;
	@JsonProperty("compact_type")
	private String compactType;
	
	public MessageEnvelope() {}
	/**
	 * Stores the queue's string value, not the constant. A null queueName throws
	 * NullPointerException, and the version is always "1".
	 */
	public MessageEnvelope(
			QueueName queueName,
			long timestamp,
			String payload)
	{
		this.version = "1";
		this.timestamp = timestamp;
		this.queueName = queueName.getValue();
		this.payload = payload;
		this.compactType = COMPACT_TYPE_DEFAULT;
	}
	
	/**
	 * Same as the queue constructor, but takes the name from a stream constant, so queueName can
	 * hold either kind of name.
	 */
	public MessageEnvelope(
			StreamName queueName,
			long timestamp,
			String payload)
	{
		this.version = "1";
		this.timestamp = timestamp;
		this.queueName = queueName.getValue();
		this.payload = payload;
		this.compactType = COMPACT_TYPE_DEFAULT;
	}

	public String getVersion() {
		return version;
	}
	public void setVersion(String version) {
		this.version = version;
	}
	
	/**
	 * Second entry point for the version under the key ":v". Whichever key Jackson meets last in
	 * the input wins, because both setters write the same field.
	 */
	@JsonSetter(":v")
	public void setAlternativeVersion(String version)
	{
	    this.version = version;
	}
	public long getTimestamp() {
		return timestamp;
	}
	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}
    @JsonSetter(":envelope_timestamp")
    public void setAlternativeTimestamp(long timestamp)
    {
        this.timestamp = timestamp;
    }
	public String getQueueName() {
		return queueName;
	}
	public void setQueueName(String queueName) {
		this.queueName = queueName;
	}
    @JsonSetter(":queue_name")
    public void setAlternativeQueueName(String queueName)
    {
        this.queueName = queueName;
    }

	public Object getPayload() {
		return payload;
	}
	public void setPayload(Object payload) {
		this.payload = payload;
	}
    /**
     * Unlike setPayload, this accepts only a String, so a ":payload" value must be JSON text and
     * not an object.
     */
    @JsonSetter(":payload")
    public void setAlternativePayload(String payload)
    {
        this.payload = payload;
    }
	public String getCompactType() {
		return compactType;
	}
	public void setCompactType(String compactType) {
		this.compactType = compactType;
	}
    @JsonSetter(":compact_type")
    public void setAlternativeCompactType(String compactType)
    {
        this.compactType = compactType;
    }
	
	/**
	 * Two passes show that output written from colon-keyed input can be parsed again. Both printed
	 * lines use the plain keys, because the getters are what Jackson serializes.
	 */
	public static void main(String... args) throws JsonParseException, JsonMappingException, IOException
	{
	    String value = "{\":v\":\"1\",\":envelope_timestamp\":1481724415,\":queue_name\":\"offer-scraper-bus\",\":payload\":\"gadtZXNzYWdlq01lbnNhZ2VtMTY5\\n\",\":compact_type\":\"messagepackbase64\"}}";
	    
	    MessageEnvelope me = Serializer.fromJson(value, MessageEnvelope.class);
	    value = Serializer.toJson(me);
	    System.out.println(value);

        me = Serializer.fromJson(value, MessageEnvelope.class);
        value = Serializer.toJson(me);
        System.out.println(value);
	}
}
