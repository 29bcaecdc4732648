package br.com.dalmevan.messagingapi.eventhub.multilang;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import br.com.dalmevan.javautils.utils.Serializer;
import br.com.dalmevan.messagingapi.StandIns;
import br.com.dalmevan.messagingapi.eventhub.multilang.interfaces.IRecordProcessor;
import br.com.dalmevan.messagingapi.eventhub.multilang.model.Record;
import br.com.dalmevan.messagingapi.eventhub.multilang.types.ShutdownReason;

class MultiLangRecordProcessorFactoryTest {

    private static Record record(String data) {
        return new Record().withData(ByteBuffer.wrap(data.getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    @SuppressWarnings("unchecked")
    void childGetsTheRecordsAndItsCheckpointIsAnswered(@TempDir Path dir) throws Exception {
        Path got = dir.resolve("got");
        IRecordProcessor processor = new MultiLangRecordProcessorFactory("sh", StandIns.CHILD, got.toString()).createProcessor();
        processor.initialize("0");
        processor.processRecords(List.of(record("first"), record("second")), null);
        processor.shutdown(null, ShutdownReason.TERMINATE);

        List<String> lines = Files.readAllLines(got);
        assertEquals(2, lines.size());
        Map<String, Object> batch = Serializer.mapFromJson(lines.get(0));
        assertEquals("processRecords", batch.get("action"));
        List<Map<String, Object>> records = (List<Map<String, Object>>) batch.get("records");
        assertEquals("second", new String(Base64.getDecoder().decode((String) records.get(1).get("data")), StandardCharsets.UTF_8));
        Map<String, Object> answer = Serializer.mapFromJson(lines.get(1));
        assertEquals("checkpoint", answer.get("action"));
        assertEquals("7", answer.get("sequenceNumber"));
        assertEquals(null, answer.get("error"));
    }

    @Test
    void aChildThatEndsOrWritesNoMessageFailsTheBatch() {
        for (String child : new String[] {"read l", "read l; echo hello; read l"}) {
            IRecordProcessor processor = new MultiLangRecordProcessorFactory("sh", "-c", child).createProcessor();
            processor.initialize("0");
            assertThrows(RuntimeException.class, () -> processor.processRecords(List.of(record("lost")), null));
            processor.shutdown(null, ShutdownReason.TERMINATE);
        }
    }
}
