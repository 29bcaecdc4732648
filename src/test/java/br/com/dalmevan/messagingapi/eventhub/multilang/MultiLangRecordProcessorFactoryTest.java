/*
 * Tests that a processor from MultiLangRecordProcessorFactory runs a child through "sh", hands it
 * record batches as JSON lines, and fails a batch the child does not answer. The first test runs
 * the StandIns.CHILD script with a temporary directory and checks the lines StandIns.childLines
 * reads back from that directory. The second runs inline sh scripts that end early or print a line
 * that is not a message. Each processor is initialized before records are sent and shut down with
 * TERMINATE afterwards, in that order.
 */
package br.com.dalmevan.messagingapi.eventhub.multilang;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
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

    /**
     * Only the data is set, as the UTF-8 bytes of the string, so recordData can turn it back into
     * the same text.
     */
    private static Record record(String data) {
        return new Record().withData(ByteBuffer.wrap(data.getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    void childGetsTheRecordsAndItsCheckpointIsAnswered(@TempDir Path dir) throws Exception {
        // The arguments after "sh" form the child's command line: the script and the directory
        // whose lines are checked below.
        IRecordProcessor processor = new MultiLangRecordProcessorFactory("sh", StandIns.CHILD, dir.toString()).createProcessor();
        processor.initialize("0");
        // The checkpointer passed is null, yet the checkpoint the child asks for must still come
        // back with no error.
        processor.processRecords(List.of(record("first"), record("second")), null);
        processor.shutdown(null, ShutdownReason.TERMINATE);

        // Exactly two lines for the first child: the processRecords message it received and the
        // answer to its checkpoint request.
        List<String> lines = StandIns.childLines(dir).get(0);
        assertEquals(2, lines.size());
        assertEquals("processRecords", Serializer.mapFromJson(lines.get(0)).get("action"));
        assertEquals(List.of("first", "second"), StandIns.recordData(lines.get(0)));
        Map<String, Object> answer = Serializer.mapFromJson(lines.get(1));
        assertEquals("checkpoint", answer.get("action"));
        assertEquals("7", answer.get("sequenceNumber"));
        assertEquals(null, answer.get("error"));
    }

    @Test
    void aChildThatEndsOrWritesNoMessageFailsTheBatch() {
        // "read l" reads one line and exits without replying; the second script reads a line,
        // prints "hello", which is not a message, and waits for more.
        for (String child : new String[] {"read l", "read l; echo hello; read l"}) {
            IRecordProcessor processor = new MultiLangRecordProcessorFactory("sh", "-c", child).createProcessor();
            processor.initialize("0");
            assertThrows(RuntimeException.class, () -> processor.processRecords(List.of(record("lost")), null));
            // Shutdown is still called after the failed batch, even when the child has already
            // exited.
            processor.shutdown(null, ShutdownReason.TERMINATE);
        }
    }
}
