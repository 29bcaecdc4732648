/*
 * Defines the JSON envelope that wraps a queued message's payload with a format version, a
 * timestamp, the queue name and a compact-type tag, mapped by Jackson. Each property is written
 * under its unprefixed name, while reading accepts either that name or the same name prefixed with
 * a colon, both feeding the same field. A small main method round-trips a colon-keyed document to
 * show both forms.
 */
package br.com.dalmevan.messagingapi.servicebus;

import br.com.dalmevan.messagingapi.eventhub.queue.QueueName;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSetter;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

public class MessageEnvelope {

	@JsonProperty("v")
	private String version;

	@JsonProperty("envelope_timestamp")
	private long timestamp;

	@JsonProperty("queue_name")
	private String queueName;

	/**
	 * Holds whatever Jackson builds for the JSON value (text, number, map or list), and is read
	 * and written under the key "payload".
	 */
	private Object payload;

	@JsonProperty("compact_type")
	private String compactType;

	/**
	 * Jackson's readValue needs this no-argument constructor to create the instance before calling
	 * the setters.
	 */
	public MessageEnvelope() {
	}

	/**
	 * queueName must be non-null, since getValue is called on it; version is fixed at "1" and
	 * compact type at "pure_json".
	 */
	public MessageEnvelope(QueueName queueName, long timestamp, Object payload) {
		super();
		this.version = "1";
		this.timestamp = timestamp;
		this.queueName = queueName.getValue();
		this.payload = payload;
		this.compactType = "pure_json";
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	/**
	 * Lets a colon-prefixed ":v" key fill the same field as "v", so documents using either key
	 * style read the same way.
	 */
	@JsonSetter(":v")
	public void setAlternativeVersion(String version) {
		this.version = version;
	}
	
	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}
	
	@JsonSetter(":envelope_timestamp")
	public void setAlternativeTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public String getQueueName() {
		return queueName;
	}

	public void setQueueName(String queueName) {
		this.queueName = queueName;
	}

	@JsonSetter(":queue_name")
	public void setAlternativeQueueName(String queueName) {
		this.queueName = queueName;
	}
	
	public Object getPayload() {
		return payload;
	}

	public void setPayload(Object payload) {
		this.payload = payload;
	}

	@JsonSetter(":payload")
	public void setAlternativePayload(Object payload) {
		this.payload = payload;
	}
	
	public String getCompactType() {
		return compactType;
	}

	public void setCompactType(String compactType) {
		this.compactType = compactType;
	}

	@JsonSetter(":compact_type")
	public void setAlternativeCompactType(String compactType) {
		this.compactType = compactType;
	}
	
	/**
	 * Reads colon-keyed input, writes it back with the unprefixed names, then re-reads that
	 * output, so the second pass goes through the ordinary setters.
	 */
	public static void main(String... args) throws JsonParseException,
			JsonMappingException, IOException {
		String value = "{" +
				"\":v\":\"1\"," +
				"\":envelope_timestamp\":1481724415," +
				"\":queue_name\":\"offer-scraper-bus\"," +
				"\":payload\":\"gadtZXNzYWdlq01lbnNhZ2VtMTY5\\n\"," +
				"\":compact_type\":\"messagepackbase64\"" +
			"}" +
		"}";
		MessageEnvelope me = new ObjectMapper().readValue(value,
				MessageEnvelope.class);
		value = new ObjectMapper().writeValueAsString(me);
		
		System.out.println(value);
		
		me = new ObjectMapper().readValue(value,
				MessageEnvelope.class);
		value = new ObjectMapper().writeValueAsString(me);
		
		System.out.println(value);
	}
}
