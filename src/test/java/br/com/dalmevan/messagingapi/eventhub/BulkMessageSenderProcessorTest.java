/*
 * Tests BulkMessageSenderProcessor against the local message store. The constructor takes an age
 * limit in milliseconds, a message count and a size. Reaching any of them sends the whole buffer,
 * each stream to the queue of its namespace. A stream without settings is reported once through
 * ExceptionManager and its messages are dropped, while the other streams are still sent.
 */
package br.com.dalmevan.messagingapi.eventhub;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.logging.LogRecord;

import org.junit.jupiter.api.Test;

import br.com.dalmevan.azure.exception.ExceptionManager;
import br.com.dalmevan.messagingapi.StandIns;
import br.com.dalmevan.messagingapi.eventhub.stream.StreamName;
import standin.MessageStore;

class BulkMessageSenderProcessorTest {

    /**
     * The store keys queues as "namespace/hub".
     */
    private static int stored(String entity) throws Exception {
        return StandIns.store().queue(entity).size();
    }

    @Test
    void aFlushByCountSendsEveryStreamToItsNamespace() throws Exception {
        StandIns.store();
        // A 60-second age and a size of 262144 leave the count of 2 as the only limit reached
        // here.
        BulkMessageSenderProcessor bulk = new BulkMessageSenderProcessor(60000L, 2L, 262144L);
        bulk.addMessage(StreamName.PRD_HUB, "a", Map.of());
        bulk.addMessage(StreamName.OFR_PRC_RED_HUB, "b", Map.of());
        // One message in each of the two streams doesn't yet trigger a flush.
        assertEquals(0, stored("omni-behavior/prd-hub"));
        // The third add flushes the whole buffer, the other stream's message included.
        bulk.addMessage(StreamName.PRD_HUB, "c", Map.of());
        assertEquals(2, stored("omni-behavior/prd-hub"));
        assertEquals(1, stored("omni-offer-server/ofr-prc-red-hub"));
    }

    @Test
    void aFlushBySizeOrByTimeSendsTheBuffer() throws Exception {
        StandIns.store();
        BulkMessageSenderProcessor bySize = new BulkMessageSenderProcessor(60000L, 500L, 100L);
        bySize.addMessage(StreamName.VW_HUB, "small", Map.of());
        assertEquals(0, stored("omni-behavior/vw-hub"));
        // Together with the first message, the second brings the buffer past the 100 limit as the
        // processor measures it, so both go out in one flush.
        bySize.addMessage(StreamName.VW_HUB, "x".repeat(80), Map.of());
        assertEquals(2, stored("omni-behavior/vw-hub"));

        BulkMessageSenderProcessor byTime = new BulkMessageSenderProcessor(50L, 500L, 262144L);
        // After 100 ms the 50 ms age limit has passed, so the first add already sends.
        Thread.sleep(100);
        byTime.addMessage(StreamName.CKT_HUB, "late", Map.of());
        assertEquals(1, stored("omni-behavior/ckt-hub"));
    }

    @Test
    void aStreamWithoutSettingsIsReportedAndClearedWhileTheOthersGo() throws Exception {
        MessageStore store = StandIns.store();
        List<LogRecord> reported = StandIns.recordsOf(ExceptionManager.class);
        BulkMessageSenderProcessor bulk = new BulkMessageSenderProcessor(60000L, 1L, 262144L);
        // With a count of 1, the next add flushes this message along with the one that follows.
        bulk.addMessage(StreamName.EMAIL_OPEN_HUB, "no settings", Map.of());
        bulk.addMessage(StreamName.ORD_HUB, "goes", Map.of());
        assertEquals(1, store.queue("omni-behavior/ord-hub").size());
        assertTrue(reported.stream().anyMatch(r -> r.getMessage().contains("queue email-open-hub")));

        // Later flushes add no report, so the failed stream was cleared and not retried.
        int reports = reported.size();
        bulk.addMessage(StreamName.ORD_HUB, "again", Map.of());
        bulk.addMessage(StreamName.ORD_HUB, "and again", Map.of());
        // The first message plus these two makes 3.
        assertEquals(3, store.queue("omni-behavior/ord-hub").size());
        assertEquals(reports, reported.size());
    }
}
