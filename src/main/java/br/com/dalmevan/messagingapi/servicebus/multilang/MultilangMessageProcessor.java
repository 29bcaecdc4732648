/*
 * Adapts received bus messages to the record-processor interface. One processor is created by the
 * factory and initialized with the fixed id "worker0" when this object is built. Each message then
 * becomes a one-record list whose data is the message text as UTF-8 bytes. That list is passed to
 * processRecords.
 */
package br.com.dalmevan.messagingapi.servicebus.multilang;

import br.com.dalmevan.messagingapi.eventhub.IMessageProcessor;
import br.com.dalmevan.messagingapi.eventhub.multilang.MultiLangRecordProcessorFactory;
import br.com.dalmevan.messagingapi.eventhub.multilang.interfaces.IRecordProcessor;
import br.com.dalmevan.messagingapi.eventhub.multilang.model.Record;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MultilangMessageProcessor implements IMessageProcessor {

    private IRecordProcessor recordProcessor;

    public MultilangMessageProcessor(MultiLangRecordProcessorFactory processorFactory){
        recordProcessor = processorFactory.createProcessor();
        recordProcessor.initialize("worker0");
    }

    @Override
    public void processMessage(String jsonMessage, Map<String, String> properties) throws Exception {
        List<Record> records = new ArrayList<>();
        records.add(new Record().withData(ByteBuffer.wrap(jsonMessage.getBytes(StandardCharsets.UTF_8))));
        // The message properties are not forwarded, and the second argument is always null.
        recordProcessor.processRecords(records, null);
    }
}
