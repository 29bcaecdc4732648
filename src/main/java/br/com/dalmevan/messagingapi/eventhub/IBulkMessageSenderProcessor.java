/*
 * Contract for a bulk sender: messages with properties are added per stream, and getter/setter
 * pairs tune the delay before the next upload, how many messages are kept, and a size-reliability
 * percentage.
 */
package br.com.dalmevan.messagingapi.eventhub;

import br.com.dalmevan.messagingapi.eventhub.stream.StreamName;

import java.util.Map;

/**
 *  Interface that describe the service that can send messages in bulk.
 * 
 */
public interface IBulkMessageSenderProcessor {
	
	public void addMessage(StreamName streamName, String msg, Map<String, String> properties) throws Exception;
	
	public long getDelayToNextUpload();

	public void setDelayToNextUpload(long delayToNextUpload);

	public long getMaxMessagesToKeep();

	public void setMaxMessagesToKeep(long maxMessagesToKeep);
	
	
    void setPercentageSizeReliability(double percentageSizeReliability);
    double getPercentageSizeReliability();
    
}
