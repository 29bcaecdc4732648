/*
 * Checks that a batch whose child fails is counted as an error measure and leaves no checkpoint.
 * The child reads one line, the batch, and exits without answering, so processRecords reaches the
 * end of the child's output and throws.
 */
package br.com.dalmevan.messagingapi.eventhub.multilang;

import static br.com.dalmevan.messagingapi.StandIns.await;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;
import java.util.logging.LogRecord;

import org.junit.jupiter.api.Test;

import br.com.dalmevan.javautils.utils.LibratoAPI;
import br.com.dalmevan.messagingapi.StandIns;
import br.com.dalmevan.messagingapi.eventhub.EventSender;
import br.com.dalmevan.messagingapi.eventhub.stream.StreamName;

/** One Event Processor Host for each test JVM (see the surefire settings in pom.xml). */
class MultiLangEventReceiverFailureTest {

    /** A consumer group of its own for each run, so that no earlier run's checkpoints count. */
    private static final String FAILING_GROUP = "eph-failing-" + System.currentTimeMillis();

    @Test
    void aFailedBatchIsCountedAndNotCheckpointed() throws Exception {
        StandIns.store();
        List<LogRecord> measures = StandIns.recordsOf(LibratoAPI.class);
        MultiLangEventReceiver receiver = new MultiLangEventReceiver(MultiLangEventReceiverTest.config(FAILING_GROUP, "prd-prc-red-hub"),
                new MultiLangRecordProcessorFactory("sh", "-c", "read l"));
        receiver.startMonitoring();
        try {
            new EventSender("omni-offer-server", "offer-sender", "b2ZmZXItc2VuZGVyLWtleQ==", StreamName.PRD_PRC_RED_HUB).send("fails");
            // Waits for LibratoAPI to log the group's error measure.
            await(() -> StandIns.measured(measures, "eventhub.listener." + FAILING_GROUP + ".error"));
        } finally {
            receiver.stopMonitoring();
        }
        // A null offset on both partitions means that no checkpoint was taken.
        assertNull(MultiLangEventReceiverTest.checkpoint("prd-prc-red-hub", FAILING_GROUP, 0));
        assertNull(MultiLangEventReceiverTest.checkpoint("prd-prc-red-hub", FAILING_GROUP, 1));
    }
}
