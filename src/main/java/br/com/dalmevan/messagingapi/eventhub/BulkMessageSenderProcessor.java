/*
 * Buffers outgoing messages per stream name and sends them to Event Hubs in batches. addMessage
 * appends under the instance lock and bumps a global counter and a per-stream byte estimate.
 * validateUploadRules then checks three triggers in order: deadline passed, too many messages,
 * estimated size too large. The first trigger that fires calls sendMessages, which flushes every
 * buffered stream, not only the one that fired. Flushing is only checked from addMessage, so
 * buffered messages wait for the next add. Each error is logged and also reported to blob storage
 * through ExceptionManager under the configured container.
 */
package br.com.dalmevan.messagingapi.eventhub;

import br.com.dalmevan.azure.exception.ExceptionManager;
import br.com.dalmevan.azure.model.ExceptionContainerEnum;
import br.com.dalmevan.javautils.utils.ConfigurationLoader;
import br.com.dalmevan.javautils.utils.LoggerFactory;
import br.com.dalmevan.javautils.utils.Serializer;
import br.com.dalmevan.messagingapi.eventhub.stream.StreamName;
import br.com.dalmevan.messagingapi.eventhub.stream.StreamUtil;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.typesafe.config.Config;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class BulkMessageSenderProcessor implements IBulkMessageSenderProcessor {

	/**
	 * Keyed by StreamName.value; after a flush the lists are emptied but the keys stay.
	 */
	private Map<String, List<EventMessage>> bulkMessages = new ConcurrentHashMap<String, List<EventMessage>>();
	/**
	 * Estimated bytes per stream key: UTF-8 length of each message plus its properties' JSON. The
	 * whole map is cleared after any flush.
	 */
	private Map<String, Long> messageSizeHash = new ConcurrentHashMap<String, Long>();

	private final static Logger LOG = LoggerFactory.get(BulkMessageSenderProcessor.class, "BulkMessagesSender");

	//milliseconds
	private long nextBulkUploadTime;
	
	// default rules
	private long delayToNextUpload = 1000; 
	/**
	 * A flush fires when the counter exceeds this, so with 500 it is the 501st add that triggers
	 * it.
	 */
	private long maxMessagesToKeep = 500;
	/**
	 * 256*1024 = 262144 bytes.
	 */
	private long maxMessageSize = 256*1024;
	/**
	 * Multiplies the estimate before comparing it with maxMessageSize. With the defaults a flush
	 * fires once a stream's estimate exceeds about 201,649 bytes, since 201650 * 1.3 = 262145 >
	 * 262144.
	 */
	private double percentageSizeReliability = 1.3;
	private ExceptionContainerEnum exceptionContainerHandler = ExceptionContainerEnum.GENERAL_ERRROS_ENUM;

	
	/**
	 * Counts adds across all streams since the last flush, not per stream.
	 */
	private long messagesCounter = 0;

	/**
	 * The first deadline is one delay after construction.
	 */
	public BulkMessageSenderProcessor() {
		setNextBulkUploadTime(System.currentTimeMillis() + getDelayToNextUpload());
	}
	
	/**
	 * The deadline is computed after setDelayToNextUpload, so it uses the given delay rather than
	 * the default.
	 */
	public BulkMessageSenderProcessor(Long delayToNextUpload, Long maxMessagesToKeep, Long maxMessageSize) {
		setDelayToNextUpload(delayToNextUpload);
		setMaxMessagesToKeep(maxMessagesToKeep);
		setMaxMessageSize(maxMessageSize);
		setNextBulkUploadTime(System.currentTimeMillis() + getDelayToNextUpload());
	}

	public BulkMessageSenderProcessor(Long delayToNextUpload, Long maxMessagesToKeep, Long maxMessageSize, ExceptionContainerEnum exceptionContainerHandler) {
		setDelayToNextUpload(delayToNextUpload);
		setMaxMessagesToKeep(maxMessagesToKeep);
		setMaxMessageSize(maxMessageSize);
		setExceptionContainerHandler(exceptionContainerHandler);
		setNextBulkUploadTime(System.currentTimeMillis() + getDelayToNextUpload());
	}

	@Override
	public synchronized void addMessage(StreamName streamName, String messageToPublish, Map<String, String> properties) throws Exception {
		// Building and storing the message is wrapped apart from the flush check, so each failure
		// is reported with its own text and rethrown wrapped.
		try {
			List<EventMessage> list = getBulkMessages().get(streamName.value);
			// First message for a stream gets a new list; the put below stores it, and re-putting
			// an existing list is harmless.
			if (list == null)
				list = new ArrayList<EventMessage>();
			EventMessage eventMessage = new EventMessage();
			eventMessage.setStream(streamName);
			eventMessage.setMessageToPublish(messageToPublish);
			eventMessage.setProperties(properties);
			list.add(eventMessage);
			getBulkMessages().put(streamName.value, list);
			setMessagesCounter(getMessagesCounter() + 1);
			// Must run before validateUploadRules, whose size check unboxes this stream's entry
			// and would fail if it were absent.
			addMessageSizeToHashManager(streamName, messageToPublish, properties);
		}catch (Exception e) {
			LOG.log(Level.SEVERE, "Error when adding message to bulk: " + e.getMessage());
			sendErrorsToStorageBlob(Level.SEVERE, getExceptionContainerHandler(), e, "Error when adding message to bulk: " + e.getMessage());
			throw new Exception(e);
		}
		try {
			validateUploadRules(streamName);
		}catch (Exception e) {
			LOG.log(Level.SEVERE, "Error when sending bulk messages to event hub: " + e.getMessage());
			sendErrorsToStorageBlob(Level.SEVERE, getExceptionContainerHandler(), e, "Error when sending bulk messages to event hub: " + e.getMessage());
			throw new Exception(e);
		}
	}

	/**
	 * For each non-empty stream, reads the eventHub.<config key> settings, builds an EventSender
	 * and sends the whole list. A failure for one stream is caught by the outer handler for that
	 * stream, so later streams are still sent.
	 */
	private synchronized void sendMessages() throws Exception{
		if(!getBulkMessages().isEmpty()) {
			for(String streamName:getBulkMessages().keySet()) {
				if(!getBulkMessages().get(streamName).isEmpty()) {
					try {
						LOG.log(Level.INFO, "Starting bulk messages sender processor for ".concat(streamName.toUpperCase()));
						String namespaceName;
						String sasKeyName;
						String sasKeyValue;
						StreamName stream;
						try {
					    	// Turns the map key back into a StreamName for the config lookup and
					    	// the sender.
					    	stream = StreamName.get(streamName);
					    	Config config = ConfigurationLoader.getApplicationConfigItem("eventHub." + StreamUtil.retrieveConfigKey(stream));
							namespaceName = config.getString("namespaceName");
							sasKeyName = config.getString("sasKeyName");
							sasKeyValue = config.getString("sasKeyValue");
						}catch (Exception e) {
							LOG.log(Level.SEVERE, "Error when setting configuration parameters: " + e.getMessage());
							sendErrorsToStorageBlob(Level.SEVERE, getExceptionContainerHandler(), e, "Error when setting configuration parameters: " + e.getMessage());
							throw new Exception(e);
						}
						try {
							// A new sender is built for each stream on each flush.
							new EventSender(namespaceName, sasKeyName, sasKeyValue, stream).sendList(getBulkMessages().get(streamName));
						}catch (Exception e) {
							LOG.log(Level.SEVERE, "Error when sending messages of queue/stream " + streamName.toUpperCase() + " to event hub: " + e.getMessage());
							sendErrorsToStorageBlob(Level.SEVERE, getExceptionContainerHandler(), e, "Error when sending messages of queue/stream " + streamName.toUpperCase() + " to event hub: " + e.getMessage());
							throw new Exception(e);
						}
						// The count is read before the list is cleared below.
						LOG.log(Level.INFO, "Finished bulk messages sender processor for ".concat(streamName).concat(" hub. Sent ").concat(String.valueOf(getBulkMessages().get(streamName).size())).concat(" messages."));
					}catch(Exception e) {
						LOG.log(Level.SEVERE, "Error when sending bulk messages to queue " + streamName + ": " + e.getMessage());
						sendErrorsToStorageBlob(Level.SEVERE, getExceptionContainerHandler(), e, "Error when sending bulk messages to queue " + streamName + ": " + e.getMessage());
					}
					// Runs after success and after a caught send failure alike, so a stream's list
					// is emptied either way.
					try {
						getBulkMessages().get(streamName).clear();
					}catch (Exception e) {
						LOG.log(Level.SEVERE, "Error when cleaning bulk hash: " + e.getMessage());
						sendErrorsToStorageBlob(Level.SEVERE, getExceptionContainerHandler(), e, "Error when cleaning bulk hash: " + e.getMessage());
						throw new Exception(e);
					}
				}
			}
			try {
				// Size estimates are reset for all streams, matching that every list was just
				// flushed.
				getMessageSizeHash().clear();
			}catch (Exception e) {
				LOG.log(Level.SEVERE, "Error when cleaning bulk hash size: " + e.getMessage());
				sendErrorsToStorageBlob(Level.SEVERE, getExceptionContainerHandler(), e, "Error when cleaning bulk hash size: " + e.getMessage());
				throw new Exception(e);
			}
		}
	}

	/**
	 * The three checks run in order, and the first one that fires flushes, resets the counter and
	 * deadline, and returns. Example: default delay 1000 ms, last flush at t=5000, so the deadline
	 * is 6000; an add at t=6001 flushes even a single message.
	 */
	private synchronized void validateUploadRules(StreamName streamName) throws Exception {
		try {
			//CHECK TIME
			if(System.currentTimeMillis()>getNextBulkUploadTime()) {
				LOG.log(Level.INFO, "Triggered upload messages for TIME.");
				sendMessages();
				setMessagesCounter(0);
				setNextBulkUploadTime(System.currentTimeMillis() + getDelayToNextUpload());
				return;
			}
		}catch (Exception e) {
			LOG.log(Level.SEVERE, "Error when validating for time " + e.getMessage());
			sendErrorsToStorageBlob(Level.SEVERE, getExceptionContainerHandler(), e, "Error when validating for time " + e.getMessage());
			throw new Exception(e);
		}
		
		// Strictly greater: with the default 500 the 501st buffered message triggers.
		try {
			//CHECK ARRAY
			if(getMessagesCounter()>getMaxMessagesToKeep()) {
				LOG.log(Level.INFO, "Triggered upload messages for MESSAGES COUNT (".concat(String.valueOf(getMaxMessagesToKeep())).concat(")."));
				sendMessages();
				setMessagesCounter(0);
				setNextBulkUploadTime(System.currentTimeMillis() + getDelayToNextUpload());
				return;
			}
		}catch (Exception e) {
			LOG.log(Level.SEVERE, "Error when validating for array size " + e.getMessage());
			sendErrorsToStorageBlob(Level.SEVERE, getExceptionContainerHandler(), e, "Error when validating for array size " + e.getMessage());
			throw new Exception(e);
		}
			
		// Only the stream just added to is measured, but the flush it triggers sends all streams.
		try {
			//CHECK MESSAGE SIZE
			if(getMessageSizeHash().get(streamName.value) * getPercentageSizeReliability()>getMaxMessageSize()) {
				LOG.log(Level.INFO, "Triggered upload messages for MESSAGE SIZE (".concat(String.valueOf(getMaxMessageSize())).concat(")."));
				sendMessages();	
				setMessagesCounter(0);
				setNextBulkUploadTime(System.currentTimeMillis() + getDelayToNextUpload());
				return;
			}
		}catch (Exception e) {
			LOG.log(Level.SEVERE, "Error when validating for message size " + e.getMessage());
			sendErrorsToStorageBlob(Level.SEVERE, getExceptionContainerHandler(), e, "Error when validating for message size " + e.getMessage());
			throw new Exception(e);
		}
	}

	/**
	 * Adds to the stream's running estimate. If UTF-8 is unavailable, the platform default charset
	 * is used. If properties cannot be serialized, they add nothing. Example: "hello" adds 5 bytes
	 * plus the length of its properties' JSON.
	 */
	private synchronized void addMessageSizeToHashManager(StreamName streamName, String messageToPublish, Map<String, String> properties) {
		Long size = getMessageSizeHash().get(streamName.value)==null?0:getMessageSizeHash().get(streamName.value);
		try {
			size += messageToPublish.getBytes("UTF-8").length;		
		} catch (UnsupportedEncodingException e) {
			size += messageToPublish.getBytes().length;
		}
		try {
			size += Serializer.toJson(properties).getBytes("UTF-8").length;		
		} catch (UnsupportedEncodingException | JsonProcessingException e) {
			try {
				size += Serializer.toJson(properties).getBytes().length;
			} catch (JsonProcessingException e2) {}
		}
		getMessageSizeHash().put(streamName.value, size);
	}
	
	/**
	 * Every error path in this class funnels through here to ExceptionManager.
	 */
	private synchronized void sendErrorsToStorageBlob(Level level, ExceptionContainerEnum exceptionContainerHandler, Exception exception, String detailedMessage) throws IOException {
		ExceptionManager.getInstance().addExceptionToBlobStorage(level, exceptionContainerHandler, exception, detailedMessage);
	}
	
	/**
	 * Returns the live map, so callers change the shared buffer directly.
	 */
	private synchronized Map<String, List<EventMessage>> getBulkMessages() {
		return bulkMessages;
	}

	private synchronized Map<String, Long> getMessageSizeHash() {
		return messageSizeHash;
	}

	@Override
	public synchronized long getDelayToNextUpload() {
		return delayToNextUpload;
	}

	@Override
	public synchronized void setDelayToNextUpload(long delayToNextUpload) {
		this.delayToNextUpload = delayToNextUpload;
	}

	@Override
	public synchronized long getMaxMessagesToKeep() {
		return maxMessagesToKeep;
	}

	@Override
	public synchronized void setMaxMessagesToKeep(long maxMessagesToKeep) {
		this.maxMessagesToKeep = maxMessagesToKeep;
	}

	public synchronized long getMaxMessageSize() {
		return maxMessageSize;
	}

	public synchronized void setMaxMessageSize(long maxMessageSize) {
		this.maxMessageSize = maxMessageSize;
	}

	public synchronized long getNextBulkUploadTime() {
		return nextBulkUploadTime;
	}

	public synchronized void setNextBulkUploadTime(long nextBulkUploadTime) {
		this.nextBulkUploadTime = nextBulkUploadTime;
	}

	public synchronized long getMessagesCounter() {
		return messagesCounter;
	}

	public synchronized void setMessagesCounter(long messagesCounter) {
		this.messagesCounter = messagesCounter;
	}

	/**
	 * Replaces the size map; later adds and size checks use the new map.
	 */
	public synchronized void setMessageSizeHash(Map<String, Long> messageSizeHash) {
		this.messageSizeHash = messageSizeHash;
	}

	@Override
	public synchronized double getPercentageSizeReliability() {
		return percentageSizeReliability;
	}

	@Override
	public synchronized void setPercentageSizeReliability(double percentageSizeReliability) {
		this.percentageSizeReliability = percentageSizeReliability;
	}

	/**
	 * Container under which every error in this class is reported.
	 */
	public synchronized ExceptionContainerEnum getExceptionContainerHandler() {
		return exceptionContainerHandler;
	}

	public synchronized void setExceptionContainerHandler(ExceptionContainerEnum exceptionContainerHandler) {
		this.exceptionContainerHandler = exceptionContainerHandler;
	}

	

}
