/*
 * Implements IMessageProcessor with empty callbacks for partition open, close and error, plus an
 * empty processMessage, so every message and partition event it receives is accepted and ignored.
 */
package br.com.dalmevan.messagingapi.eventhub.multilang;

import br.com.dalmevan.messagingapi.eventhub.IMessageProcessor;

import com.microsoft.azure.eventprocessorhost.CloseReason;
import com.microsoft.azure.eventprocessorhost.PartitionContext;

import java.util.Map;

public class MultiLangManagedMessageProcessor implements IMessageProcessor {
    public void onOpen(PartitionContext context) throws Exception {

    }

    public void onClose(PartitionContext context, CloseReason reason) throws Exception {

    }

    public void onError(PartitionContext context, Throwable error) {

    }

    @Override
    public void processMessage(String jsonMessage, Map<String,String> properties) throws Exception {

    }
}
