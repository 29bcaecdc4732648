/*
 * Holds the four Service Bus connection settings, read once from a Properties object at
 * construction. The namespace and queue name are converted to QueueNamespace and QueueName through
 * their get methods, and the SAS key name and value are kept as strings. Getters expose the stored
 * values to callers such as MultiLangBusReceiver.
 */
package br.com.dalmevan.messagingapi.servicebus.multilang;

import br.com.dalmevan.messagingapi.eventhub.queue.QueueName;
import br.com.dalmevan.messagingapi.eventhub.queue.QueueNamespace;

import java.util.Properties;

public class ServiceBusConfig {

    private static String NAMESPACE_NAME_PROPERTY = "namespaceName";
    private static String SAS_KEY_NAME_PROPERTY = "sasKeyName";
    private static String SAS_KEY_VALUE_PROPERTY = "sasKeyValue";
    private static String QUEUE_NAME_PROPERTY = "queueName";

    private QueueNamespace namespaceName;
    private String sasKeyName;
    private String sasKeyValue;
    private QueueName queueName;

    /**
     * A missing key yields null from getProperty; later changes to the Properties object are not
     * seen, because the values are read only here.
     */
    public ServiceBusConfig(Properties properties) {
        this.namespaceName = QueueNamespace.get(properties.getProperty(NAMESPACE_NAME_PROPERTY));
        this.sasKeyName = properties.getProperty(SAS_KEY_NAME_PROPERTY);
        this.sasKeyValue = properties.getProperty(SAS_KEY_VALUE_PROPERTY);
        this.queueName = QueueName.get(properties.getProperty(QUEUE_NAME_PROPERTY));
    }

    public QueueNamespace getNamespaceName() {
        return namespaceName;
    }

    public String getSasKeyName() {
        return sasKeyName;
    }

    public String getSasKeyValue() {
        return sasKeyValue;
    }

    public QueueName getQueueName() {
        return queueName;
    }
}
