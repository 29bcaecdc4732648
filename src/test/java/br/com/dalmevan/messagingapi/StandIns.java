package br.com.dalmevan.messagingapi;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.stream.Stream;

import br.com.dalmevan.javautils.utils.Serializer;
import standin.MessageStore;
import standin.StandIn;

/**
 * Starts the stand-in for the Azure services once for the test JVM, with the settings of the
 * tests' application.conf and the certificate that stubs/test.sh prepared.
 */
public class StandIns {

    /** A child for the record processors: keeps what it gets in a file of its own in the folder given as its argument. */
    public static final String CHILD = new File("src/test/resources/child.sh").getAbsolutePath();

    private static StandIn standIn;
    /** The loggers that records are collected from, held so that they keep their handlers. */
    private static final List<Logger> watched = new CopyOnWriteArrayList<>();

    public static synchronized MessageStore store() throws Exception {
        if (standIn == null) {
            standIn = StandIn.start(new File("src/test/resources/application.conf"), new File("target/standin"));
        }
        return standIn.store;
    }

    public interface Condition {
        boolean holds() throws Exception;
    }

    /** Waits up to 20 seconds for the condition. */
    public static void await(Condition condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in time");
            }
            Thread.sleep(50);
        }
    }

    /** How many files, sockets among them, this JVM holds open. */
    public static long openFiles() throws IOException {
        try (Stream<Path> files = Files.list(Path.of("/proc/self/fd"))) {
            return files.count();
        }
    }

    /** The lines that each child kept in the folder, by child. */
    public static List<List<String>> childLines(Path folder) throws IOException {
        List<List<String>> lines = new ArrayList<>();
        try (Stream<Path> files = Files.list(folder)) {
            for (Path file : files.sorted().toList()) {
                lines.add(Files.readAllLines(file));
            }
        }
        return lines;
    }

    /** The data of the records of a batch line that a child kept. */
    @SuppressWarnings("unchecked")
    public static List<String> recordData(String batch) throws IOException {
        List<String> data = new ArrayList<>();
        for (Map<String, Object> record : (List<Map<String, Object>>) Serializer.mapFromJson(batch).get("records")) {
            data.add(new String(Base64.getDecoder().decode((String) record.get("data")), StandardCharsets.UTF_8));
        }
        return data;
    }

    /** Whether LibratoAPI's records hold a measure of that name. */
    public static boolean measured(List<LogRecord> measures, String name) {
        return measures.stream().anyMatch(r -> r.getMessage().contains(" " + name + "="));
    }

    /** Collects what a logger logs from now on. */
    public static List<LogRecord> recordsOf(Class<?> type) {
        List<LogRecord> records = new CopyOnWriteArrayList<>();
        Logger logger = Logger.getLogger(type.getName());
        watched.add(logger);
        logger.addHandler(new Handler() {
            @Override
            public synchronized void publish(LogRecord record) {
                records.add(record);
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        return records;
    }
}
