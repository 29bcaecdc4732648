/*
 * Runs the main of messageutil.MessageEnvelope and of servicebus.MessageEnvelope and checks that
 * each prints the same sample envelope twice as JSON with plain key names. Output is captured by
 * swapping System.out for the duration of each run.
 */
package br.com.dalmevan.messagingapi.messageutil;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Map;

import org.junit.jupiter.api.Test;

import br.com.dalmevan.javautils.utils.Serializer;

class MessageEnvelopeTest {

    /**
     * System.out is put back in finally even when main throws; the captured text is trimmed and
     * split on any line break (\R), so both \n and \r\n endings work.
     */
    private static String[] runMain(Runnable main) {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            main.run();
        } finally {
            System.setOut(out);
        }
        return printed.toString().trim().split("\\R");
    }

    /**
     * Both lines must be identical and hold exactly five keys. envelope_timestamp is compared as
     * the int 1481724415 because Jackson reads a number that fits in an int as Integer, so a long
     * would not be equal. The payload is compared exactly as printed, trailing "\n" included.
     */
    private static void assertPlainSampleTwice(String[] lines) throws Exception {
        assertEquals(2, lines.length);
        assertEquals(lines[0], lines[1]);
        Map<String, Object> sample = Serializer.mapFromJson(lines[0]);
        assertEquals(5, sample.size());
        assertEquals("1", sample.get("v"));
        assertEquals(1481724415, sample.get("envelope_timestamp"));
        assertEquals("offer-scraper-bus", sample.get("queue_name"));
        assertEquals("gadtZXNzYWdlq01lbnNhZ2VtMTY5\n", sample.get("payload"));
        assertEquals("messagepackbase64", sample.get("compact_type"));
    }

    @Test
    void bothMainsPrintTheSampleWithPlainKeysTwice() throws Exception {
        // Each main declares checked exceptions, so the lambda wraps them in RuntimeException to
        // fit Runnable.
        assertPlainSampleTwice(runMain(() -> {
            try {
                MessageEnvelope.main();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }));
        assertPlainSampleTwice(runMain(() -> {
            try {
                br.com.dalmevan.messagingapi.servicebus.MessageEnvelope.main();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }));
    }
}
