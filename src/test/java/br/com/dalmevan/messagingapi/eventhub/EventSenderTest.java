/*
 * Tests EventSender against the local message store. send posts one JSON envelope holding the
 * queue name, the payload and compact_type "pure_json", with its properties as message properties.
 * sendList posts every envelope of a list and posts nothing for an empty list. Neither leaves
 * connections open, and a key value other than the namespace's is refused.
 */
package br.com.dalmevan.messagingapi.eventhub;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import br.com.dalmevan.javautils.utils.Serializer;
import br.com.dalmevan.messagingapi.StandIns;
import br.com.dalmevan.messagingapi.eventhub.stream.StreamName;
import standin.MessageStore;
import standin.MessageStore.StoredMessage;

class EventSenderTest {

    /**
     * Queues in the store are keyed by this namespace, a slash and the hub name.
     */
    static final String NAMESPACE = "omni-offer-server";

    static EventSender sender(StreamName hub) {
        // The key name and key value that the store accepts for this namespace.
        return new EventSender(NAMESPACE, "offer-sender", "b2ZmZXItc2VuZGVyLWtleQ==", hub);
    }

    static Map<String, Object> envelope(StoredMessage message) throws Exception {
        // Reads the stored body as UTF-8 JSON into a map.
        return Serializer.mapFromJson(new String(message.body, StandardCharsets.UTF_8));
    }

    @Test
    void sendPostsOneEnvelopeWithItsPropertiesAsHeaders() throws Exception {
        MessageStore store = StandIns.store();
        sender(StreamName.OFFER_UP_HUB).send("{\"id\":1}", Map.of("origin", "test"));

        List<StoredMessage> stored = store.queue(NAMESPACE + "/offer-up-hub");
        assertEquals(1, stored.size());
        Map<String, Object> envelope = envelope(stored.get(0));
        assertEquals("offer-up-hub", envelope.get("queue_name"));
        assertEquals("{\"id\":1}", envelope.get("payload"));
        assertEquals("pure_json", envelope.get("compact_type"));
        // The property sent as "origin" is stored under "Origin".
        assertEquals("test", stored.get(0).properties.get("Origin"));
    }

    @Test
    void sendListPostsEveryEnvelopeInOneBatchAndRefusesAnEmptyList() throws Exception {
        MessageStore store = StandIns.store();
        EventMessage first = new EventMessage();
        first.setMessageToPublish("one");
        // Only the first message gets properties; the second is sent without.
        first.setProperties(Map.of("n", "1"));
        EventMessage second = new EventMessage();
        second.setMessageToPublish("two");
        sender(StreamName.OFFER_ERROR_HUB).sendList(List.of(first, second));

        List<StoredMessage> stored = store.queue(NAMESPACE + "/offer-error-hub");
        assertEquals(2, stored.size());
        assertEquals("one", envelope(stored.get(0)).get("payload"));
        assertEquals("1", stored.get(0).properties.get("n"));
        assertEquals("two", envelope(stored.get(1)).get("payload"));
        assertEquals("offer-error-hub", envelope(stored.get(1)).get("queue_name"));

        // An empty list throws, and the count stays at 2, so nothing was posted.
        assertThrows(Exception.class, () -> sender(StreamName.OFFER_ERROR_HUB).sendList(List.of()));
        assertEquals(2, store.queue(NAMESPACE + "/offer-error-hub").size());
    }

    @Test
    void sendAndSendListCloseTheirConnections() throws Exception {
        StandIns.store();
        EventSender sender = sender(StreamName.CKT_INFO_HUB);
        EventMessage message = new EventMessage();
        message.setMessageToPublish("batch");
        // The first send comes before the baseline, so files opened once by it aren't counted as
        // growth.
        sender.send("first");
        long open = StandIns.openFiles();
        for (int i = 0; i < 10; i++) {
            sender.send("single");
            sender.sendList(List.of(message));
        }
        // a leaked client keeps its socket, and the stand-in its end, until the client is collected
        Thread.sleep(200);
        // The loop makes 20 calls, so a socket kept per call would add about 20; the bound allows
        // 4 more than the baseline.
        assertTrue(StandIns.openFiles() < open + 5);
    }

    @Test
    void aWrongKeyIsRefused() throws Exception {
        StandIns.store();
        // Same namespace and key name as sender(), with another key value.
        EventSender sender = new EventSender(NAMESPACE, "offer-sender", "d3Jvbmc=", StreamName.OFFER_UP_HUB);
        assertThrows(Exception.class, () -> sender.send("refused"));
    }
}
