package br.com.dalmevan.messagingapi.eventhub;

import java.util.Map;

/**
 * Responsible for notify message receiver
 */
public interface IMessageProcessor {
    /**
     * deal with events receive
     * @param message the message received
     * @param properties happens only when you send the message through sender, and you set event properties to it
     */
     void processMessage(String message, Map<String, String> properties) throws Exception;
}
