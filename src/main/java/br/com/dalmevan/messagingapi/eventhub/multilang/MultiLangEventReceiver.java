/*
 * Event receiver that gives each partition a new MultiLangEventProcessor built from the shared
 * record processor factory.
 */
package br.com.dalmevan.messagingapi.eventhub.multilang;

import br.com.dalmevan.messagingapi.eventhub.EventReceiver;

import com.microsoft.azure.eventprocessorhost.IEventProcessor;
import com.microsoft.azure.eventprocessorhost.IEventProcessorFactory;
import com.microsoft.azure.eventprocessorhost.PartitionContext;

public class MultiLangEventReceiver extends EventReceiver {

	private MultiLangRecordProcessorFactory recordProcessorFactory;

	public MultiLangEventReceiver(EventHubConfig eventHubConfig, MultiLangRecordProcessorFactory recordProcessorFactory) throws Exception {
		super(eventHubConfig, 999);
		this.recordProcessorFactory = recordProcessorFactory;
	}

	@Override
	protected IEventProcessorFactory<?> getEventProcessorFactory() {
		// The anonymous factory reads recordProcessorFactory only when a partition is created, not
		// while the superclass constructor runs.
		return new IEventProcessorFactory<IEventProcessor>() {

			// Provides a MultiLangEventProcessor per partition to be used by eventProcessorHost
			@Override
			public IEventProcessor createEventProcessor(PartitionContext context) throws Exception {
				// A new processor per call, so each partition gets its own IRecordProcessor from
				// createProcessor.
				return new MultiLangEventProcessor(recordProcessorFactory);
			}
		};
	}

}
