// Part of the stand-in for Azure Event Hubs and Service Bus (see StandIn): the messages of every
// entity ("<namespace>/<queue or hub>"), shared by its REST and AMQP endpoints.
package standin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class MessageStore {

    /** Every entity is spread over this many partitions, as an event hub is. */
    public static final int PARTITIONS = 2;

    public static class StoredMessage {
        public final String messageId = UUID.randomUUID().toString();
        public final long sequenceNumber;
        public final int partition;
        /** The event's place in its partition: x-opt-sequence-number counts from 0, x-opt-offset from 1. */
        public final long partitionSequenceNumber;
        public final long enqueuedTime = System.currentTimeMillis();
        public final byte[] body;
        public final Map<String, Object> properties;
        public String lockToken;

        StoredMessage(long sequenceNumber, long partitionSequenceNumber, byte[] body, Map<String, Object> properties) {
            this.sequenceNumber = sequenceNumber;
            this.partition = (int) ((sequenceNumber - 1) % PARTITIONS);
            this.partitionSequenceNumber = partitionSequenceNumber;
            this.body = body;
            this.properties = properties;
        }

        public long offset() {
            return partitionSequenceNumber + 1;
        }
    }

    private final Map<String, List<StoredMessage>> queued = new HashMap<>();
    private final Map<String, List<StoredMessage>> all = new HashMap<>();

    public synchronized void add(String entity, byte[] body, Map<String, Object> properties) {
        List<StoredMessage> log = all.computeIfAbsent(entity, e -> new ArrayList<>());
        long sequenceNumber = log.size() + 1;
        long inPartition = log.stream().filter(m -> m.partition == (sequenceNumber - 1) % PARTITIONS).count();
        StoredMessage message = new StoredMessage(sequenceNumber, inPartition, body, properties);
        log.add(message);
        queued.computeIfAbsent(entity, e -> new ArrayList<>()).add(message);
        notifyAll();
    }

    /** The queue's messages not yet deleted, oldest first. */
    public synchronized List<StoredMessage> queue(String entity) {
        return new ArrayList<>(queued.getOrDefault(entity, List.of()));
    }

    /** The hub's events of one partition, kept after delivery, oldest first. */
    public synchronized List<StoredMessage> partition(String entity, int partition) {
        List<StoredMessage> events = new ArrayList<>();
        for (StoredMessage message : all.getOrDefault(entity, List.of())) {
            if (message.partition == partition) {
                events.add(message);
            }
        }
        return events;
    }

    /** Locks the oldest unlocked message of the queue, or gives null. */
    public synchronized StoredMessage lock(String entity) {
        for (StoredMessage message : queued.getOrDefault(entity, List.of())) {
            if (message.lockToken == null) {
                message.lockToken = UUID.randomUUID().toString();
                return message;
            }
        }
        return null;
    }

    public synchronized void unlock(StoredMessage message) {
        message.lockToken = null;
        notifyAll();
    }

    /** Deletes the message named by its id or sequence number, if it holds that lock. */
    public synchronized boolean delete(String entity, String id, String lockToken) {
        for (StoredMessage message : queued.getOrDefault(entity, List.of())) {
            if ((id.equals(message.messageId) || id.equals(String.valueOf(message.sequenceNumber)))
                    && lockToken.equals(message.lockToken)) {
                return queued.get(entity).remove(message);
            }
        }
        return false;
    }

    public synchronized void remove(String entity, StoredMessage message) {
        queued.getOrDefault(entity, new ArrayList<>()).remove(message);
    }
}
