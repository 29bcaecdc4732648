/*
 * Wires an AbstractBusReceiver with the connection values from a ServiceBusConfig and uses a
 * MultilangMessageProcessor built from the given factory as the handler for received messages.
 */
package br.com.dalmevan.messagingapi.servicebus.multilang;

import br.com.dalmevan.messagingapi.eventhub.multilang.MultiLangRecordProcessorFactory;
import br.com.dalmevan.messagingapi.servicebus.AbstractBusReceiver;

public class MultiLangBusReceiver extends AbstractBusReceiver {

    public MultiLangBusReceiver(ServiceBusConfig serviceBusConfig,
                                MultiLangRecordProcessorFactory processorFactory) {
        super(
                serviceBusConfig.getSasKeyName(),
                serviceBusConfig.getSasKeyValue(),
                serviceBusConfig.getNamespaceName(),
                serviceBusConfig.getQueueName(),
                new MultilangMessageProcessor(processorFactory)
        );
    }
}
