/*
 * Tests AbstractEventProcessor through an anonymous subclass whose processMessages does nothing,
 * so only the base class's work shows. It checks how the payload is taken from an envelope for
 * each compact_type. It also checks that the latency measure logged through LibratoAPI is the mean
 * age of a batch's events.
 */
package br.com.dalmevan.messagingapi.eventhub;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.logging.LogRecord;

import org.junit.jupiter.api.Test;

import com.microsoft.azure.eventhubs.EventData;
import com.microsoft.azure.eventprocessorhost.EventProcessorHost;
import com.microsoft.azure.eventprocessorhost.PartitionContext;

import br.com.dalmevan.javautils.utils.LibratoAPI;
import br.com.dalmevan.messagingapi.StandIns;

class AbstractEventProcessorTest {

    private final AbstractEventProcessor processor = new AbstractEventProcessor() {
        @Override
        protected EventProcessorMeasures processMessages(PartitionContext context, Iterable<EventData> messages) {
            return new EventProcessorMeasures();
        }
    };

    private String payloadOf(String envelope) throws IOException {
        return processor.getPayloadFromEventData(new EventData(envelope.getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    void givesThePayloadOfPureJsonAndNoneAndRefusesOtherCompactTypes() throws IOException {
        // pure_json carries the payload as a JSON string, which comes back unescaped. none carries
        // it as a JSON object, which comes back serialized, so both give the same text.
        assertEquals("{\"id\":1}", payloadOf("{\"v\":\"1\",\"payload\":\"{\\\"id\\\":1}\",\"compact_type\":\"pure_json\"}"));
        assertEquals("{\"id\":1}", payloadOf("{\"v\":\"1\",\"payload\":{\"id\":1},\"compact_type\":\"none\"}"));
        // messagepackbase64 is refused with an IOException rather than decoded.
        assertThrows(IOException.class,
                () -> payloadOf("{\"v\":\"1\",\"payload\":\"gadt\",\"compact_type\":\"messagepackbase64\"}"));
    }

    /** An event that the hub enqueued that many whole seconds before the given second. */
    private static EventData enqueued(long second, long secondsBefore) {
        HashMap<String, Object> properties = new HashMap<>();
        // The enqueue time is a Date in epoch milliseconds, hence the seconds times 1000.
        properties.put("x-opt-enqueued-time", new Date((second - secondsBefore) * 1000));
        // Overriding getSystemProperties gives the event an enqueue time without going through a
        // hub.
        return new EventData(new byte[0]) {
            @Override
            public SystemProperties getSystemProperties() {
                return new SystemProperties(properties);
            }
        };
    }

    @Test
    void theLatencyOfABatchIsTheAverageOfItsEvents() throws Exception {
        List<LogRecord> measures = StandIns.recordsOf(LibratoAPI.class);
        // the host makes the partition contexts; its constructor is not public
        Constructor<PartitionContext> context = PartitionContext.class.getDeclaredConstructor(EventProcessorHost.class, String.class, String.class, String.class);
        context.setAccessible(true);
        // Whole seconds, truncated, so the ages below are exact at the moment this is read.
        long now = System.currentTimeMillis() / 1000;
        // The host is null and the consumer group is "group", so the measure is named
        // eventhub.listener.group.latency. With ages 10 and 20 the mean is (10 + 20) / 2 = 15.
        processor.onEvents(context.newInstance(null, "0", "hub", "group"), List.of(enqueued(now, 10), enqueued(now, 20)));
        // 15 seconds, or 16 when a second passed meanwhile
        String latency = measures.stream().map(LogRecord::getMessage).filter(m -> m.contains(" eventhub.listener.group.latency=")).findFirst().orElseThrow();
        assertTrue(latency.endsWith("=15.0") || latency.endsWith("=16.0"), latency);
    }
}
