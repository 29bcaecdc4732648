/*
 * createProcessor returns a new processor on each call, all holding the same command array.
 * initialize starts the child, with its stderr going to this JVM's stderr, and wraps the child's
 * stdin and stdout as UTF-8 text. processRecords writes one JSON line for the batch, then reads
 * lines until a status for that action arrives, carrying out any checkpoint requests in between on
 * the checkpointer and writing back their outcome. initialize must run before processRecords or
 * shutdown, since it sets the process and both streams.
 */
package br.com.dalmevan.messagingapi.eventhub.multilang;

import br.com.dalmevan.javautils.utils.Serializer;
import br.com.dalmevan.messagingapi.eventhub.multilang.interfaces.IRecordProcessor;
import br.com.dalmevan.messagingapi.eventhub.multilang.interfaces.IRecordProcessorCheckpointer;
import br.com.dalmevan.messagingapi.eventhub.multilang.interfaces.IRecordProcessorFactory;
import br.com.dalmevan.messagingapi.eventhub.multilang.messages.CheckpointMessage;
import br.com.dalmevan.messagingapi.eventhub.multilang.messages.Message;
import br.com.dalmevan.messagingapi.eventhub.multilang.messages.ProcessRecordsMessage;
import br.com.dalmevan.messagingapi.eventhub.multilang.messages.StatusMessage;
import br.com.dalmevan.messagingapi.eventhub.multilang.model.Record;
import br.com.dalmevan.messagingapi.eventhub.multilang.types.ShutdownReason;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * Makes record processors that each run the child program given by its command line and speak to
 * it in JSON lines: a ProcessRecordsMessage per batch, answered by the child's StatusMessage, with
 * the child's CheckpointMessages answered in between.
 */
public class MultiLangRecordProcessorFactory implements IRecordProcessorFactory {

    /**
     * The array is passed as is to every processor.
     */
    private String[] command;

    public MultiLangRecordProcessorFactory(String... command) {
        this.command = command;
    }

    @Override
    public IRecordProcessor createProcessor() {
        return new MultiLangRecordProcessor(command);
    }

    /**
     * processRecords is synchronized so that two batches can't interleave their lines on the same
     * child's streams.
     */
    private static class MultiLangRecordProcessor implements IRecordProcessor {
        private String[] command;
        private Process process;
        private Writer toChild;
        private BufferedReader fromChild;

        MultiLangRecordProcessor(String[] command) {
            this.command = command;
        }

        @Override
        public void initialize(String shardId) {
            try {
                // stdout stays piped for messages, while stderr is inherited so the child's other
                // output needs no reading here.
                process = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.INHERIT).start();
            } catch (IOException e) {
                // initialize declares no checked exception, so a child that can't start surfaces
                // as UncheckedIOException.
                throw new UncheckedIOException(e);
            }
            // UTF-8 is fixed on both streams, so the encoding doesn't depend on the platform
            // default.
            toChild = new OutputStreamWriter(process.getOutputStream(), StandardCharsets.UTF_8);
            fromChild = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
        }

        /**
         * Returns when the child answers the batch with its status. A child that ends, or writes
         * a line that is no message, makes this throw, so the batch counts as failed.
         */
        @Override
        public synchronized void processRecords(List<Record> records, IRecordProcessorCheckpointer checkpointer) {
            try {
                write(new ProcessRecordsMessage(records));
                // Messages other than the awaited status or a checkpoint request are skipped, and
                // reading goes on.
                while (true) {
                    String line = fromChild.readLine();
                    // readLine gives null once the child has closed its stdout, for example by
                    // exiting.
                    if (line == null) {
                        throw new IOException("Child process ended: " + String.join(" ", command));
                    }
                    // Serializer picks the subclass from the line's "action" property.
                    Message message = Serializer.fromJson(line, Message.class);
                    if (message instanceof StatusMessage
                            && ProcessRecordsMessage.ACTION.equals(((StatusMessage) message).getResponseFor())) {
                        return;
                    }
                    // A request carrying sequence number "42" leads to
                    // checkpointer.checkpoint("42"), and the answer holds "42" with a null error.
                    if (message instanceof CheckpointMessage) {
                        write(checkpoint(((CheckpointMessage) message).getCheckpoint(), checkpointer));
                    }
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }

        /**
         * Without a checkpointer the caller checkpoints the batch itself, so the answer carries no
         * error.
         */
        private CheckpointMessage checkpoint(String sequenceNumber, IRecordProcessorCheckpointer checkpointer) {
            Throwable error = null;
            if (checkpointer != null) {
                try {
                    // With no sequence number the no-argument checkpoint is used.
                    if (sequenceNumber == null) {
                        checkpointer.checkpoint();
                    } else {
                        checkpointer.checkpoint(sequenceNumber);
                    }
                } catch (Exception e) {
                    // A failed checkpoint is reported back to the child rather than thrown, so the
                    // batch goes on.
                    error = e;
                }
            }
            return new CheckpointMessage(sequenceNumber, error);
        }

        private void write(Message message) throws IOException {
            // The newline ends the message for a child reading line by line. flush hands it over
            // at once; without it, readLine could wait on a child that never got the batch.
            toChild.write(Serializer.toJson(message) + "\n");
            toChild.flush();
        }

        @Override
        public void shutdown(IRecordProcessorCheckpointer checkpointer, ShutdownReason reason) {
            // The child is ended without being sent any message about the shutdown.
            process.destroy();
        }
    }
}
