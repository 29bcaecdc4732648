/*
 * Connects to an Event Hub by passing the configured namespace, SAS key and stream to
 * EventReceiver together with a message callback, then keeps its thread alive once monitoring
 * starts. Each incoming message is wrapped as a one-record list and handed to a record processor
 * chosen by the message's partitionId property. Processors are created lazily, initialized once
 * and cached in a static map that all worker instances share.
 */
package br.com.dalmevan.messagingapi.eventhub.multilang;

import br.com.dalmevan.messagingapi.eventhub.EventReceiver;
import br.com.dalmevan.messagingapi.eventhub.IMessageProcessor;
import br.com.dalmevan.messagingapi.eventhub.multilang.interfaces.IRecordProcessor;
import br.com.dalmevan.messagingapi.eventhub.multilang.model.Record;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class EventHubWorker extends EventReceiver implements Runnable {
    private static int workerId = 0;
    private static final Log LOG = LogFactory.getLog(EventHubWorker.class);
    /**
     * Keyed by partition id and shared by every instance; only read or written inside the
     * synchronized getProcessor.
     */
    private static Map<String, IRecordProcessor> processors = new HashMap<>();

    public EventHubWorker(EventHubConfig eventHubConfig, final MultiLangRecordProcessorFactory processorFactory) throws Exception {
        super(
            eventHubConfig.getNamespaceName(),
            eventHubConfig.getSasKeyName(),
            eventHubConfig.getSasKeyValue(),
            eventHubConfig.getStreamName(),
            new IMessageProcessor() {
                private String id;
                @Override
                public void processMessage(String jsonMessage, Map<String,String> properties) throws Exception {
                    // The JSON text is encoded as UTF-8 bytes so the Record carries raw data, with
                    // exactly one record per message.
                    byte[] bytes = jsonMessage.getBytes(StandardCharsets.UTF_8);
                    Record rec = new Record().withData(ByteBuffer.wrap(bytes));
                    List<Record> list = new ArrayList<>(1);
                    list.add(rec);
                    try {
                        // The second argument is passed as null; any exception from lookup or
                        // processing is printed and swallowed, so processMessage does not rethrow
                        // it.
                        getProcessor(processorFactory, properties.get("partitionId")).processRecords(list, null);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        );
    }

    /**
     * Synchronized so two messages for the same partition cannot both create and initialize a
     * processor. The workerId parameter holds a partition id and shadows the static counter.
     */
    private static synchronized IRecordProcessor getProcessor(MultiLangRecordProcessorFactory processorFactory, String workerId) {
        if(!processors.containsKey(workerId)) {
            IRecordProcessor processor = processorFactory.createProcessor();
            processor.initialize(workerId);
            processors.put(workerId, processor);
        }
        return processors.get(workerId);
    }


    private static synchronized String getWorkerId() {
        return new StringBuilder("worker").append(workerId++).toString();
    }
    @Override
    public void run() {
        // Starts the inherited monitoring, then loops forever, sleeping in 10-second steps so that
        // run never returns, even when the thread is interrupted.
        this.startMonitoring();
        // Sleep indefinitely.
        while (true) {
            try {
                Thread.sleep(10000);
            } catch (InterruptedException e) {

                // This thread cannot be interrupted.
                e.printStackTrace();
            }
        }
    }
}
