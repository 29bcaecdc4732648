/*
 * Tests queue receiving against the MessageStore returned by StandIns.store(). One test covers a
 * BusReceiver with a handler, and the other covers a MultiLangBusReceiver that passes each
 * envelope to a child process. Messages come from BusSender or are added to the store directly.
 * The test polls with await until the handler or child has seen them and the queue is empty.
 * Metrics are checked through the log records captured for LibratoAPI by StandIns.recordsOf. Each
 * receiver is stopped in finally, so a failed wait does not leave it running.
 */
package br.com.dalmevan.messagingapi.servicebus;

import static br.com.dalmevan.messagingapi.StandIns.await;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.LogRecord;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import br.com.dalmevan.javautils.utils.LibratoAPI;
import br.com.dalmevan.messagingapi.StandIns;
import br.com.dalmevan.messagingapi.eventhub.multilang.MultiLangRecordProcessorFactory;
import br.com.dalmevan.messagingapi.eventhub.queue.QueueName;
import br.com.dalmevan.messagingapi.eventhub.queue.QueueNamespace;
import br.com.dalmevan.messagingapi.servicebus.multilang.MultiLangBusReceiver;
import br.com.dalmevan.messagingapi.servicebus.multilang.ServiceBusConfig;
import standin.MessageStore;

class BusAmqpTest {

    @Test
    void pushedMessagesReachTheProcessorAndAreAcknowledgedOnlyWhenProcessed() throws Exception {
        MessageStore store = StandIns.store();
        // The store keys a queue by namespace and queue name joined with "/".
        String queue = "dalmevan-bus/offer-input-bus";
        List<LogRecord> measures = StandIns.recordsOf(LibratoAPI.class);
        // CopyOnWriteArrayList lets the handler add entries from the receiver's side while the
        // test thread reads them in await.
        List<String> processed = new CopyOnWriteArrayList<>();
        List<String> failed = new CopyOnWriteArrayList<>();
        // The handler gets each payload as JSON text, so the string fails arrives as "\"fails\"".
        // It throws only the first time, while failed is still empty, so later deliveries of that
        // message are processed.
        BusReceiver receiver = new BusReceiver(QueueNamespace.dalmevanBus, QueueName.OFFER_INPUT_BUS, (message, properties) -> {
            if (message.equals("\"fails\"") && failed.isEmpty()) {
                failed.add(message);
                throw new IllegalStateException("processing failed once");
            }
            processed.add(message);
        });
        receiver.startMonitoring();
        try {
            BusSender sender = new BusSender(QueueNamespace.dalmevanBus, QueueName.OFFER_INPUT_BUS);
            sender.sendList(List.of("one", "two"));
            // An empty queue means both messages were acknowledged and removed, not just handed to
            // the handler.
            await(() -> processed.size() == 2 && store.queue(queue).isEmpty());
            assertEquals(List.of("\"one\"", "\"two\""), processed);
            assertTrue(StandIns.measured(measures, "servicebus.listener.offer-input-bus.success"));
            assertTrue(StandIns.measured(measures, "servicebus.listener.offer-input-bus.processing_time"));

            // This body is not an envelope. The receiver must still take it off the queue and
            // record an error measure, and it never reaches the handler.
            store.add(queue, "no envelope".getBytes(StandardCharsets.UTF_8), Map.of());
            await(() -> store.queue(queue).isEmpty() && StandIns.measured(measures, "servicebus.listener.offer-input-bus.error"));

            // the failed message is delivered again, not acknowledged along with the next one
            sender.send("fails");
            // Sending "next" only after the failure is seen fixes the order. processed can reach 4
            // (one, two, fails, next) only if "fails" is delivered a second time.
            await(() -> !failed.isEmpty());
            sender.send("next");
            await(() -> processed.size() == 4 && store.queue(queue).isEmpty());
        } finally {
            receiver.stopMonitoring();
        }
        // Exactly two error measures: one for the body with no envelope and one for the first,
        // failed delivery of "fails".
        assertEquals(2, measures.stream().filter(r -> r.getMessage().contains(".error=")).count());
        assertEquals(List.of("\"one\"", "\"two\"", "\"fails\"", "\"next\""), processed);
    }

    @Test
    void theMultiLangReceiverHandsEachWholeEnvelopeToTheChild(@TempDir Path dir) throws Exception {
        StandIns.store();
        Properties settings = new Properties();
        settings.setProperty("namespaceName", "omni-integrations-bus");
        settings.setProperty("sasKeyName", "integrations-listener");
        settings.setProperty("sasKeyValue", "aW50ZWdyYXRpb25zLWxpc3RlbmVyLWtleQ");
        settings.setProperty("queueName", "offer-scraper-bus");
        MultiLangBusReceiver receiver = new MultiLangBusReceiver(new ServiceBusConfig(settings),
                new MultiLangRecordProcessorFactory("sh", StandIns.CHILD, dir.toString()));
        receiver.startMonitoring();
        try {
            // The envelope is added directly under the namespace and queue named in the settings,
            // so it bypasses BusSender.
            StandIns.store().add("omni-integrations-bus/offer-scraper-bus",
                    "{\"v\":\"1\",\"queue_name\":\"offer-scraper-bus\",\"payload\":\"hello\",\"compact_type\":\"pure_json\"}".getBytes(StandardCharsets.UTF_8), Map.of());
            // The wait ends when there is one child with two lines, its records message and its
            // checkpoint answer.
            await(() -> StandIns.childLines(dir).size() == 1 && StandIns.childLines(dir).get(0).size() == 2);
        } finally {
            receiver.stopMonitoring();
        }
        // The child's first record holds the whole envelope JSON, byte for byte, not just its
        // "hello" payload.
        String envelope = StandIns.recordData(StandIns.childLines(dir).get(0).get(0)).get(0);
        assertEquals("{\"v\":\"1\",\"queue_name\":\"offer-scraper-bus\",\"payload\":\"hello\",\"compact_type\":\"pure_json\"}", envelope);
    }
}
