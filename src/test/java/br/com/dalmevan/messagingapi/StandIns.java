package br.com.dalmevan.messagingapi;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import standin.MessageStore;
import standin.StandIn;

/**
 * Starts the stand-in for the Azure services once for the test JVM, with the settings of the
 * tests' application.conf and the certificate that stubs/test.sh prepared.
 */
public class StandIns {

    /** A child for the record processors: keeps what it gets in the file given as its argument. */
    public static final String CHILD = new File("src/test/resources/child.sh").getAbsolutePath();

    private static StandIn standIn;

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

    /** Collects what a logger logs from now on. */
    public static List<LogRecord> recordsOf(Class<?> type) {
        List<LogRecord> records = new CopyOnWriteArrayList<>();
        Logger.getLogger(type.getName()).addHandler(new Handler() {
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
