package br.com.dalmevan.messagingapi.eventhub.multilang.interfaces;

/**
 * Each call should return a new instance rather than a shared one.
 */
public interface IRecordProcessorFactory {
    /**
     * Returns a new instance of an {@link IRecordProcessor} to be used for processing one or more shards.
     *
     * @return a new record processor
     */
    IRecordProcessor createProcessor();
}
