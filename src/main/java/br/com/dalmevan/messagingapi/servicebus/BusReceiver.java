/*
 * Builds a receiver whose SAS credentials are read from the application configuration, with one
 * block per namespace. Everything else is passed unchanged to AbstractBusReceiver.
 */
package br.com.dalmevan.messagingapi.servicebus;

import br.com.dalmevan.javautils.utils.ConfigurationLoader;
import br.com.dalmevan.messagingapi.eventhub.IMessageProcessor;
import br.com.dalmevan.messagingapi.eventhub.queue.QueueName;
import br.com.dalmevan.messagingapi.eventhub.queue.QueueNamespace;

public class BusReceiver extends AbstractBusReceiver {
    private static String ROOT_CONFIG_NAME = "serviceBus";

    /**
     * SAS credentials come from the application config path serviceBus.<namespace value>, e.g.
     * serviceBus.dalmevan-bus.sasKeyName.
     */
    public BusReceiver(QueueNamespace queueNamespace, QueueName queueName,
                               IMessageProcessor processor) {
            // Typesafe Config throws if the serviceBus block or the namespace sub-block is
            // missing, so construction fails before any connection is made.
            super(ConfigurationLoader.getApplicationConfig().getConfig(ROOT_CONFIG_NAME)
                    .getConfig(queueNamespace.getValue()), queueNamespace, queueName, processor);
    }
}
