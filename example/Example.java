/*
 * Reads example/example.properties, splits the settings by key prefix into an Event Hub config and
 * a Service Bus queue config, and starts one receiver for each. Both receivers share one factory
 * whose processors run example/child.sh under sh. It then sends three messages to each service,
 * waits ten seconds, stops both receivers and ends the JVM.
 */
import br.com.dalmevan.messagingapi.eventhub.EventSender;
import br.com.dalmevan.messagingapi.eventhub.multilang.EventHubConfig;
import br.com.dalmevan.messagingapi.eventhub.multilang.MultiLangEventReceiver;
import br.com.dalmevan.messagingapi.eventhub.multilang.MultiLangRecordProcessorFactory;
import br.com.dalmevan.messagingapi.servicebus.BusSender;
import br.com.dalmevan.messagingapi.servicebus.multilang.MultiLangBusReceiver;
import br.com.dalmevan.messagingapi.servicebus.multilang.ServiceBusConfig;

import java.io.FileReader;
import java.io.Reader;
import java.util.Properties;

/**
 * Sends a few messages to a Service Bus queue and an Event Hub, and receives them through child
 * processes that print each record. Run by example/run.sh, against the stand-ins.
 */
public class Example {

    /**
     * Copies every setting whose key starts with prefix, with the prefix cut off. For example,
     * "eventHub.streamName" with prefix "eventHub." becomes "streamName". Keys without the prefix
     * are left out, so no match gives an empty Properties.
     */
    private static Properties section(Properties settings, String prefix) {
        Properties section = new Properties();
        for (String key : settings.stringPropertyNames()) {
            if (key.startsWith(prefix)) {
                section.setProperty(key.substring(prefix.length()), settings.getProperty(key));
            }
        }
        return section;
    }

    public static void main(String[] args) throws Exception {
        Properties settings = new Properties();
        try (Reader reader = new FileReader("example/example.properties")) {
            settings.load(reader);
        }
        EventHubConfig hub = new EventHubConfig(section(settings, "eventHub."));
        ServiceBusConfig queue = new ServiceBusConfig(section(settings, "serviceBus.dalmevan-bus."));
        // Both receivers share this factory, and each processor it makes starts a child of its
        // own.
        MultiLangRecordProcessorFactory children = new MultiLangRecordProcessorFactory("sh", "example/child.sh");

        MultiLangBusReceiver busReceiver = new MultiLangBusReceiver(queue, children);
        busReceiver.startMonitoring();
        MultiLangEventReceiver eventReceiver = new MultiLangEventReceiver(hub, children);
        eventReceiver.startMonitoring();

        BusSender busSender = new BusSender(queue.getNamespaceName(), queue.getQueueName());
        EventSender eventSender = new EventSender(hub.getNamespaceName(), hub.getSasKeyName(), hub.getSasKeyValue(), hub.getStreamName());
        for (int i = 1; i <= 3; i++) {
            busSender.send("queue message " + i);
            eventSender.send("hub event " + i);
        }

        // A fixed wait for the children to get the messages; nothing checks that they did.
        Thread.sleep(10000);
        busReceiver.stopMonitoring();
        eventReceiver.stopMonitoring();
        // Ends the JVM at once, whatever threads are still running.
        System.exit(0);
    }
}
