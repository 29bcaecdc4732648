package br.com.dalmevan.messagingapi.eventhub;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

import com.microsoft.azure.eventhubs.EventData;
import com.microsoft.azure.eventprocessorhost.PartitionContext;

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
        assertEquals("{\"id\":1}", payloadOf("{\"v\":\"1\",\"payload\":\"{\\\"id\\\":1}\",\"compact_type\":\"pure_json\"}"));
        assertEquals("{\"id\":1}", payloadOf("{\"v\":\"1\",\"payload\":{\"id\":1},\"compact_type\":\"none\"}"));
        assertThrows(IOException.class,
                () -> payloadOf("{\"v\":\"1\",\"payload\":\"gadt\",\"compact_type\":\"messagepackbase64\"}"));
    }
}
