package br.com.dalmevan.messagingapi.eventhub;

import java.util.List;

/**
 * Responsible for notify message receiver
 */
public interface IBatchMessageProcessor {
    /**
     * deal with events receive
     * @param message the message received
     */
     void processMessage(List<String> message) throws Exception;
}
