/*
 * Builds an Event Hubs connection string and a storage account connection string from an
 * EventHubConfig, creates an EventProcessorHost on them, and registers the subclass's processor
 * factory with options bounded by the given batch size. The host exists only once startMonitoring
 * has run, so stopMonitoring needs it first.
 */
package br.com.dalmevan.messagingapi.eventhub;

import br.com.dalmevan.messagingapi.eventhub.multilang.EventHubConfig;

import com.microsoft.azure.eventprocessorhost.EventProcessorHost;
import com.microsoft.azure.eventprocessorhost.EventProcessorOptions;
import com.microsoft.azure.eventprocessorhost.IEventProcessorFactory;
import com.microsoft.azure.servicebus.ConnectionStringBuilder;

/**
 * Receives the config's stream through the Event Processor Host, with leases and checkpoints in
 * the config's storage account. Subclasses give the factory of the partition processors.
 */
public abstract class EventReceiver {

	private EventHubConfig eventHubConfig;
	/**
	 * The most events per batch, also used as the smallest prefetch count.
	 */
	private int maxBatchSize;
	private EventProcessorHost host;

	public EventReceiver(EventHubConfig eventHubConfig, int maxBatchSize) throws Exception {
		this.eventHubConfig = eventHubConfig;
		this.maxBatchSize = maxBatchSize;
	}

	protected abstract IEventProcessorFactory<?> getEventProcessorFactory();

	public void startMonitoring() throws Exception {
		String eventHubConnectionString = new ConnectionStringBuilder(eventHubConfig.getNamespaceName(),
				eventHubConfig.getStreamName().value, eventHubConfig.getSasKeyName(), eventHubConfig.getSasKeyValue()).toString();
		String storageConnectionString =
				"DefaultEndpointsProtocol=https;" +
						"AccountName=" + eventHubConfig.getStorageAccountName() + ";"
						+ "AccountKey=" + eventHubConfig.getStorageAccountKey();
		// The consumer group name is the prefix of the host name.
		host = new EventProcessorHost(EventProcessorHost.createHostName(eventHubConfig.getConsumerGroupName()),
				eventHubConfig.getStreamName().value, eventHubConfig.getConsumerGroupName(),
				eventHubConnectionString, storageConnectionString);
		EventProcessorOptions options = EventProcessorOptions.getDefaultOptions();
		options.setMaxBatchSize(maxBatchSize);
		// the receiver takes no batch larger than what it prefetches
		options.setPrefetchCount(Math.max(options.getPrefetchCount(), maxBatchSize));
		// get() blocks until registration completes, so a failed registration surfaces here as an
		// exception.
		host.registerEventProcessorFactory(getEventProcessorFactory(), options).get();
	}

	public void stopMonitoring() throws Exception {
		// Needs startMonitoring first; before that host is null.
		host.unregisterEventProcessor();
	}
}
