/*
 * Reads the event hub namespace, SAS key name and value, consumer group, stream name and storage
 * account settings from a Properties object once, in the constructor, and exposes them through
 * getters. No method but the constructor assigns the fields, so the values stay as first read.
 */
package br.com.dalmevan.messagingapi.eventhub.multilang;

import br.com.dalmevan.messagingapi.eventhub.stream.StreamName;

import java.util.Properties;

/**
 * Configuration for EventHub
 *
 */
public class EventHubConfig {
	
	/**
	 * Keys read from the Properties given to the constructor.
	 */
	private static String NAMESPACE_NAME_PROPERTY = "namespaceName";
	private static String SAS_KEY_NAME_PROPERTY = "sasKeyName";
	private static String SAS_KEY_VALUE_PROPERTY = "sasKeyValue";
	private static String CONSUMER_GROUP_NAME_PROPERTY = "consumerGroupName";
	private static String STREAM_NAME_PROPERTY = "streamName";
	private static String STORAGE_ACCOUNT_NAME_PROPERTY = "storageAccountName";
	private static String STORAGE_ACCOUNT_KEY_PROPERTY = "storageAccountKey";
	
	private String namespaceName;
	private String sasKeyName;
	private String sasKeyValue;
	private String consumerGroupName;
	/**
	 * Only this setting is converted, through StreamName.get; every other setting is kept as the
	 * raw string.
	 */
	private StreamName streamName;

	/**
	 * Storage account settings are read with the hub settings, but no code in this class uses
	 * them.
	 */
	private String storageAccountName;
	private String storageAccountKey;

	/**
	 * A key missing from properties leaves its field null. The stream name is passed to
	 * StreamName.get as the raw string, which may be null. Nothing is validated here.
	 */
	public EventHubConfig(Properties properties) {
		// Properties.getProperty also looks in the default Properties, if the object was built
		// with any.
		this.namespaceName = properties.getProperty(NAMESPACE_NAME_PROPERTY);
		this.sasKeyName = properties.getProperty(SAS_KEY_NAME_PROPERTY);
		this.sasKeyValue = properties.getProperty(SAS_KEY_VALUE_PROPERTY);
		this.consumerGroupName = properties.getProperty(CONSUMER_GROUP_NAME_PROPERTY);
		this.streamName = StreamName.get(properties.getProperty(STREAM_NAME_PROPERTY));
		
		this.storageAccountName = properties.getProperty(STORAGE_ACCOUNT_NAME_PROPERTY);
		this.storageAccountKey = properties.getProperty(STORAGE_ACCOUNT_KEY_PROPERTY);
	}

	
	public String getNamespaceName() {
		return namespaceName;
	}

	public String getSasKeyName() {
		return sasKeyName;
	}

	public String getSasKeyValue() {
		return sasKeyValue;
	}

	public String getConsumerGroupName() {
		return consumerGroupName;
	}

	/**
	 * Returns the object made by StreamName.get at construction; the properties are not read
	 * again.
	 */
	public StreamName getStreamName() {
		return streamName;
	}

	public String getStorageAccountName() {
		return storageAccountName;
	}

	public String getStorageAccountKey() {
		return storageAccountKey;
	}
}
