package br.com.dalmevan.messagingapi.eventhub.multilang.types;

/**
 * Reason the RecordProcessor is being shutdown. Used to distinguish between a fail-over vs.graceful shutdown.
 */
public enum ShutdownReason {
    /**
     * Processing will be moved to a different record processor (fail over, load balancing use case). Clients should
     * try to checkpoint their progress.
     */
    ZOMBIE,
    /**
     * Processing should be terminated for this shard - typically because the shard has been closed due to re-sharding.
     * Clients should checkpoint their progress and expect no further records from this shard.
     */
    TERMINATE
}
