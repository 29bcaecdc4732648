/*
 * Tests BusSender and BusReceiver through direct send, receive and delete calls against the store
 * from StandIns.store(). receive returns the envelope JSON together with a map of properties
 * (MessageId, SequenceNumber, LockToken and user properties such as Label), or null when the queue
 * is empty. delete takes a message id or a sequence number, plus the lock token. Further tests
 * check that repeated calls do not keep files open, and that a refused delete or send throws.
 */
package br.com.dalmevan.messagingapi.servicebus;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.typesafe.config.ConfigFactory;

import br.com.dalmevan.javautils.utils.Serializer;
import br.com.dalmevan.messagingapi.StandIns;
import br.com.dalmevan.messagingapi.eventhub.queue.QueueName;
import br.com.dalmevan.messagingapi.eventhub.queue.QueueNamespace;
import br.com.dalmevan.messagingapi.messageutil.MessageEnvelope;

class BusRestTest {

    private static final QueueNamespace BUS = QueueNamespace.dalmevanBus;

    @Test
    void sentMessagesAreReceivedOldestFirstWithTheirPropertiesAndDeleted() throws Exception {
        StandIns.store();
        BusSender sender = new BusSender(BUS, QueueName.VTEX_API_NOTIFICATIONS_QUEUE);
        // A map payload is stored in the envelope as its JSON text, {"id":1}; Label is a user
        // property that comes back in the received map.
        sender.send(Map.of("id", 1), Map.of("Label", "first"));
        // Each list item becomes its own message, and each carries the same properties.
        sender.sendList(List.of("second", "third"), Map.of("Label", "batch"));

        // The handler is null because no monitoring is started; receive and delete are called
        // directly.
        BusReceiver receiver = new BusReceiver(BUS, QueueName.VTEX_API_NOTIFICATIONS_QUEUE, null);
        Map.Entry<String, Map<String, String>> received = receiver.receive();
        MessageEnvelope envelope = Serializer.fromJson(received.getKey(), MessageEnvelope.class);
        assertEquals("{\"id\":1}", envelope.getPayload());
        assertEquals("vtex-api-notifications-queue", envelope.getQueueName());
        assertEquals("first", received.getValue().get("Label"));
        // This call deletes by message id with an empty sequence number. The loop below uses the
        // other form, a sequence number with an empty id.
        receiver.delete(received.getValue().get("MessageId"), "", received.getValue().get("LockToken"));

        // Messages come back oldest first: after "first", the batch yields "second" and then
        // "third".
        for (String payload : new String[] {"\"second\"", "\"third\""}) {
            received = receiver.receive();
            assertEquals(payload, Serializer.fromJson(received.getKey(), MessageEnvelope.class).getPayload());
            assertEquals("batch", received.getValue().get("Label"));
            receiver.delete("", received.getValue().get("SequenceNumber"), received.getValue().get("LockToken"));
        }
        // All three were deleted, so the queue is empty and receive gives null.
        assertNull(receiver.receive());
    }

    @Test
    void sendReceiveAndDeleteCloseTheirConnections() throws Exception {
        StandIns.store();
        BusSender sender = new BusSender(BUS, QueueName.VTEX_API_NOTIFICATIONS_QUEUE_DEV);
        BusReceiver receiver = new BusReceiver(BUS, QueueName.VTEX_API_NOTIFICATIONS_QUEUE_DEV, null);
        // One send happens before the baseline is taken, so anything the first call sets up once
        // is already counted in it.
        sender.send("first");
        long open = StandIns.openFiles();
        // The queue always holds one message more than has been received. The first round takes
        // "first", and one "single" is left at the end, so receive never returns null here.
        for (int i = 0; i < 10; i++) {
            sender.send("single");
            Map.Entry<String, Map<String, String>> received = receiver.receive();
            receiver.delete("", received.getValue().get("SequenceNumber"), received.getValue().get("LockToken"));
        }
        // a leaked client keeps its socket, and the stand-in its end, until the client is collected
        Thread.sleep(200);
        // Across thirty calls, at most four more open files than the baseline are allowed, so a
        // file kept open by every call would fail the test.
        assertTrue(StandIns.openFiles() < open + 5);
    }

    @Test
    void aRefusedSendOrDeleteThrows() throws Exception {
        StandIns.store();
        BusReceiver receiver = new BusReceiver(BUS, QueueName.offerScraperBus, null);
        // Deleting with a lock token that no message holds is refused.
        assertThrows(Exception.class, () -> receiver.delete("nothing", "", "no-lock"));

        // A wrong key is set as a system property, and the caches are dropped so that the sender
        // built next reads it.
        System.setProperty("serviceBus.dalmevan-bus.sasKeyValue", "d3Jvbmc=");
        ConfigFactory.invalidateCaches();
        try {
            BusSender sender = new BusSender(BUS, QueueName.offerScraperBus);
            assertThrows(Exception.class, () -> sender.send("refused"));
        } finally {
            // The key is restored in finally, so later tests sign with the configured key again.
            System.clearProperty("serviceBus.dalmevan-bus.sasKeyValue");
            ConfigFactory.invalidateCaches();
        }
        // The refused send left nothing on the queue.
        assertNull(receiver.receive());
    }
}
