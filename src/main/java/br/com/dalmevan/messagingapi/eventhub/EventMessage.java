/*
 * Holds one buffered outgoing message: its target stream, body text and string properties.
 * BulkMessageSenderProcessor fills these and passes them to EventSender.sendList in per-stream
 * lists. It is serializable with a fixed serialVersionUID.
 */
package br.com.dalmevan.messagingapi.eventhub;

import br.com.dalmevan.messagingapi.eventhub.stream.StreamName;

import java.io.Serializable;
import java.util.Map;

public class EventMessage implements Serializable {
	private static final long serialVersionUID = 3124332853056757364L;
	private StreamName stream;
	private String messageToPublish;
	private Map<String, String> properties;
	
	public StreamName getStream() {
		return stream;
	}
	public void setStream(StreamName stream) {
		this.stream = stream;
	}
	public String getMessageToPublish() {
		return messageToPublish;
	}
	public void setMessageToPublish(String messageToPublish) {
		this.messageToPublish = messageToPublish;
	}
	public Map<String, String> getProperties() {
		return properties;
	}
	public void setProperties(Map<String, String> properties) {
		this.properties = properties;
	}
}
