package br.com.dalmevan.messagingapi;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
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

    private static StandIn standIn;

    public static synchronized MessageStore store() throws Exception {
        if (standIn == null) {
            standIn = StandIn.start(new File("src/test/resources/application.conf"), new File("target/standin"));
        }
        return standIn.store;
    }

    /** Collects what a logger logs from now on. */
    public static List<LogRecord> recordsOf(Class<?> type) {
        List<LogRecord> records = new ArrayList<>();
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
