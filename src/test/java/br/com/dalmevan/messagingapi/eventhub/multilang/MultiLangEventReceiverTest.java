/*
 * Tests MultiLangEventReceiver on offer-input-hub under a consumer group made new for each run.
 * Four events spread over two partitions, each handled by a child of its own that keeps its
 * batches in a file under a temporary folder. Each partition ends checkpointed at offset "2", and
 * LibratoAPI logs success, processing time and latency measures but no error. config and
 * checkpoint are also used by the failure test.
 */
package br.com.dalmevan.messagingapi.eventhub.multilang;

import static br.com.dalmevan.messagingapi.StandIns.await;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.LogRecord;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.microsoft.azure.storage.CloudStorageAccount;
import com.microsoft.azure.storage.blob.CloudBlobContainer;

import br.com.dalmevan.javautils.utils.LibratoAPI;
import br.com.dalmevan.javautils.utils.Serializer;
import br.com.dalmevan.messagingapi.StandIns;
import br.com.dalmevan.messagingapi.eventhub.EventSender;
import br.com.dalmevan.messagingapi.eventhub.stream.StreamName;
import br.com.dalmevan.messagingapi.messageutil.MessageEnvelope;

/** One Event Processor Host for each test JVM (see the surefire settings in pom.xml). */
class MultiLangEventReceiverTest {

    /** A consumer group of its own for each run, so that no earlier run's checkpoints count. */
    private static final String GROUP = "eph-group-" + System.currentTimeMillis();
    private static final String ACCOUNT = "offerstorage";
    private static final String ACCOUNT_KEY = "b2ZmZXJzdG9yYWdlLWtleS1mb3ItdGhlLXN0YW5kLWluLW9ubHk=";

    /**
     * Sets the same plain keys that Example.java's section() leaves once it strips a prefix.
     */
    static EventHubConfig config(String consumerGroup, String hub) {
        Properties settings = new Properties();
        settings.setProperty("namespaceName", "omni-offer-server");
        settings.setProperty("sasKeyName", "offer-listener");
        settings.setProperty("sasKeyValue", "b2ZmZXItbGlzdGVuZXIta2V5");
        settings.setProperty("consumerGroupName", consumerGroup);
        settings.setProperty("streamName", hub);
        settings.setProperty("storageAccountName", ACCOUNT);
        settings.setProperty("storageAccountKey", ACCOUNT_KEY);
        return new EventHubConfig(settings);
    }

    /** The checkpointed offset of a partition, as the host keeps it in its lease blob. */
    static Object checkpoint(String hub, String consumerGroup, int partition) throws Exception {
        // One container per hub, a directory per consumer group and a blob per partition. For
        // example, checkpoint("offer-input-hub", GROUP, 0) reads blob GROUP/0.
        CloudBlobContainer container = CloudStorageAccount.parse("DefaultEndpointsProtocol=https;AccountName=" + ACCOUNT
                + ";AccountKey=" + ACCOUNT_KEY).createCloudBlobClient().getContainerReference(hub);
        Map<String, Object> lease = Serializer.mapFromJson(container.getDirectoryReference(consumerGroup)
                .getBlockBlobReference(String.valueOf(partition)).downloadText());
        // Null when the lease holds no offset yet.
        return lease.get("offset");
    }

    @Test
    void eachPartitionGoesToItsOwnChildAndIsCheckpointedAfterEachBatch(@TempDir Path dir) throws Exception {
        StandIns.store();
        List<LogRecord> measures = StandIns.recordsOf(LibratoAPI.class);
        EventSender sender = new EventSender("omni-offer-server", "offer-sender", "b2ZmZXItc2VuZGVyLWtleQ==", StreamName.OFFER_INPUT_HUB);
        MultiLangEventReceiver receiver = new MultiLangEventReceiver(config(GROUP, "offer-input-hub"),
                new MultiLangRecordProcessorFactory("sh", StandIns.CHILD, dir.toString()));
        receiver.startMonitoring();
        try {
            for (String event : new String[] {"e1", "e2", "e3", "e4"}) {
                sender.send(event);
            }
            // The child keeps two lines per batch, so eight lines mean four batches, one per
            // event.
            await(() -> StandIns.childLines(dir).stream().mapToInt(List::size).sum() == 4 * 2);
            // Both partitions must reach offset "2" before stopping, since checkpoints come after
            // the batches.
            await(() -> "2".equals(checkpoint("offer-input-hub", GROUP, 0)) && "2".equals(checkpoint("offer-input-hub", GROUP, 1)));
        } finally {
            receiver.stopMonitoring();
        }
        List<List<String>> children = StandIns.childLines(dir);
        // One file per child, so two files means one child per partition.
        assertEquals(2, children.size());
        List<List<Object>> payloads = new ArrayList<>();
        for (List<String> lines : children) {
            List<Object> got = new ArrayList<>();
            // Even lines are the batch lines; their records' data decode to envelopes, which are
            // unwrapped to payloads.
            for (int batch = 0; batch < lines.size(); batch += 2) {
                for (String envelope : StandIns.recordData(lines.get(batch))) {
                    got.add(Serializer.fromJson(envelope, MessageEnvelope.class).getPayload());
                }
            }
            payloads.add(got);
        }
        // The order of the children's files is not known, so each partition's list is only checked
        // for presence.
        assertTrue(payloads.contains(List.of("e1", "e3")) && payloads.contains(List.of("e2", "e4")), payloads.toString());
        assertTrue(StandIns.measured(measures, "eventhub.listener." + GROUP + ".success"));
        assertTrue(StandIns.measured(measures, "eventhub.listener." + GROUP + ".processing_time"));
        assertTrue(StandIns.measured(measures, "eventhub.listener." + GROUP + ".latency"));
        // No batch failed, so no error measure should have been logged.
        assertFalse(StandIns.measured(measures, "eventhub.listener." + GROUP + ".error"));
    }
}
