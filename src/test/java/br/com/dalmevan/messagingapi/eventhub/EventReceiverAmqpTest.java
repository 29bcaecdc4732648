/*
 * Tests EventReceiverAmqp on partition 0 of offer-new-hub under consumer group "test-group". With
 * no offset blob it reads from the start, and it stores its offset in the blob test-group/0 of the
 * hub's container. A new receiver resumes after the stored offset. A message whose handler threw
 * is read again by the next receiver.
 */
package br.com.dalmevan.messagingapi.eventhub;

import static br.com.dalmevan.messagingapi.StandIns.await;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;

import com.microsoft.azure.storage.CloudStorageAccount;
import com.microsoft.azure.storage.blob.CloudBlobContainer;
import com.typesafe.config.Config;

import br.com.dalmevan.javautils.utils.ConfigurationLoader;
import br.com.dalmevan.javautils.utils.Serializer;
import br.com.dalmevan.messagingapi.StandIns;
import br.com.dalmevan.messagingapi.eventhub.stream.StreamName;
import br.com.dalmevan.messagingapi.messageutil.MessageEnvelope;

class EventReceiverAmqpTest {

    /**
     * Unwraps each received envelope to its payload.
     */
    private static List<Object> payloads(List<String> envelopes) throws Exception {
        List<Object> payloads = new CopyOnWriteArrayList<>();
        for (String envelope : envelopes) {
            payloads.add(Serializer.fromJson(envelope, MessageEnvelope.class).getPayload());
        }
        return payloads;
    }

    private static List<String> receive(EventReceiverAmqp receiver) throws Exception {
        List<String> received = new CopyOnWriteArrayList<>();
        // a prefetch of one: each next message needs the one before acknowledged
        receiver.startMonitoring((message, properties) -> received.add(message), 1, "test-group", 0);
        return received;
    }

    @Test
    void aPartitionIsReadAndResumedAfterTheStoredOffset() throws Exception {
        StandIns.store();
        // The storage account is taken from the offerServer section of the application config.
        Config storage = ConfigurationLoader.getApplicationConfigItem("offerServer").getConfig("eventHubStorage");
        CloudBlobContainer container = CloudStorageAccount.parse("DefaultEndpointsProtocol=https;AccountName="
                + storage.getString("accountName") + ";AccountKey=" + storage.getString("accountKey"))
                .createCloudBlobClient().getContainerReference("offer-new-hub");
        container.createIfNotExists();
        // Removing the blob makes the first receiver start from the beginning of the partition
        // instead of an offset left by an earlier run.
        container.getBlockBlobReference("test-group/0").deleteIfExists();
        EventSender sender = EventSenderTest.sender(StreamName.OFFER_NEW_HUB);
        // Only e1 and e3 are expected on partition 0; the other two go elsewhere.
        for (String event : new String[] {"e1", "e2", "e3", "e4"}) {
            sender.send(event);
        }

        EventReceiverAmqp first = new EventReceiverAmqp(StreamName.OFFER_NEW_HUB);
        List<String> received = receive(first);
        await(() -> received.size() == 2);
        first.stopMonitoring();
        assertEquals(List.of("e1", "e3"), payloads(received));
        Map<String, Object> annotations = Serializer.mapFromJson(container.getBlockBlobReference("test-group/0").downloadText());
        // The blob holds the message annotations as JSON, and after e1 and e3 its x-opt-offset is
        // "2".
        assertEquals("2", annotations.get("x-opt-offset"));

        sender.send("e5");
        // Of the two, only e5 is expected on partition 0.
        sender.send("e6");
        EventReceiverAmqp next = new EventReceiverAmqp(StreamName.OFFER_NEW_HUB);
        List<String> resumed = receive(next);
        await(() -> resumed.size() == 1);
        // The short wait gives a second, unexpected message time to arrive before the check.
        Thread.sleep(300);
        next.stopMonitoring();
        assertEquals(List.of("e5"), payloads(resumed));

        // a message whose processing failed is read again after a restart
        sender.send("e7");
        EventReceiverAmqp failing = new EventReceiverAmqp(StreamName.OFFER_NEW_HUB);
        List<String> failed = new CopyOnWriteArrayList<>();
        // This overload takes no prefetch count.
        failing.startMonitoring((message, properties) -> {
            failed.add(message);
            // The throw leaves the offset where it was, so the restarted receiver gets e7 again.
            throw new IllegalStateException("processing failed");
        }, "test-group", 0);
        await(() -> failed.size() == 1);
        failing.stopMonitoring();
        EventReceiverAmqp restarted = new EventReceiverAmqp(StreamName.OFFER_NEW_HUB);
        List<String> again = receive(restarted);
        await(() -> again.size() == 1);
        restarted.stopMonitoring();
        assertEquals(List.of("e7"), payloads(again));
    }
}
