/*
 * Gives Event Hubs partition processors shared bookkeeping: lifecycle callbacks only log, and
 * onEvents times the subclass's processMessages and then reports success and failure counts,
 * processing seconds and average latency to a metrics client. That client is created on first use
 * and kept for the life of the instance. getPayloadFromEventData is a helper for subclasses. It
 * unwraps a JSON MessageEnvelope in the event body into a payload string.
 */
package br.com.dalmevan.messagingapi.eventhub;

import br.com.dalmevan.javautils.utils.LibratoAPI;
import br.com.dalmevan.javautils.utils.LoggerFactory;
import br.com.dalmevan.javautils.utils.Serializer;
import br.com.dalmevan.messagingapi.messageutil.MessageEnvelope;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.microsoft.azure.eventhubs.EventData;
import com.microsoft.azure.eventprocessorhost.CloseReason;
import com.microsoft.azure.eventprocessorhost.IEventProcessor;
import com.microsoft.azure.eventprocessorhost.PartitionContext;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.Iterator;
import java.util.logging.Logger;

public abstract class AbstractEventProcessor implements IEventProcessor {
	
	
	private static Logger LOG = LoggerFactory.get(AbstractEventProcessor.class);

	/**
	 * Created lazily by getLibratoAPI and shared by every partition this instance handles.
	 */
	private LibratoAPI libratoAPI;
	private LibratoAPI getLibratoAPI(PartitionContext context) {
		if(libratoAPI == null) {
			// Only the first context seen names the client; later calls reuse it whatever context
			// they pass.
			libratoAPI = new LibratoAPI("EventHub." + context.getConsumerGroupName());
		}
		return libratoAPI;
	}
	
	@Override
    public void onOpen(PartitionContext context) throws Exception {
        LOG.info("Partition " + context.getPartitionId() + " is opening");
    }

    @Override
    public void onClose(PartitionContext context, CloseReason reason) throws Exception {
        LOG.info("Partition " + context.getPartitionId() + " is closing for reason " + reason.toString());
    }

    @Override
    public void onError(PartitionContext context, Throwable error) {
        LOG.info("Partition " + context.getPartitionId() + " onError: " + error.toString());
    }


    @Override
    public void onEvents(PartitionContext context, Iterable<EventData> messages) throws Exception {
        // Taken before processMessages so processing_time covers all of the subclass's work.
        long startProcessing = System.nanoTime();
        EventProcessorMeasures measures = processMessages(context, messages);
        sendMeasures(context, messages, startProcessing, measures);
    }

	/**
	 * The counts returned here are all sendMeasures reports about outcomes; a count of zero sends
	 * no metric.
	 */
	protected abstract EventProcessorMeasures processMessages(PartitionContext context, Iterable<EventData> messages);
    
    private void sendMeasures(PartitionContext context, Iterable<EventData> messages, long startProcessing, EventProcessorMeasures measures) {
    	// Metric names take the form eventhub.listener.<consumer group>.<suffix>.
    	String prefixName = "eventhub.listener." + context.getConsumerGroupName();
    	if(measures.getSuccesses() > 0) {
    		getLibratoAPI(context).add(prefixName.concat(".success"), measures.getSuccesses());
    	}
    	if(measures.getFailures() > 0) {
    		getLibratoAPI(context).add(prefixName.concat(".error"), measures.getFailures());
    	}
		long endProcessing = System.nanoTime();
		// Nanoseconds to seconds, e.g. 2,500,000,000 ns gives 2.5.
		double processingTime = (double) (endProcessing - startProcessing)/1000000000;
    	getLibratoAPI(context).add(prefixName.concat(".processing_time"), processingTime);
		// The batch is walked again here and in getEnqueuedTime after processMessages, so the
		// count and latency depend on the Iterable giving the same events on each pass.
		int numberOfMessages = getNumberOfMessages(messages);
		// the average of the events' latencies; an empty batch has no latency to average
		long latency = numberOfMessages > 0 ? (numberOfMessages * Instant.now().getEpochSecond() - getEnqueuedTime(messages))/numberOfMessages : 0;
		// Sent in whole seconds, truncated by integer division: now 1000 with events enqueued at
		// 990 and 994 gives (2*1000 - 1984)/2 = 8.
		getLibratoAPI(context).add(prefixName.concat(".latency"), latency);
	}
    
    /**
     * Gives the sum of the enqueue seconds of the events. An event whose system properties can't
     * be read counts as enqueued now, which makes its latency 0.
     */
    private long getEnqueuedTime(Iterable<EventData> messages) {
	    long enqueuedTime = 0;
	    Iterator<EventData> iterator = messages.iterator();
	    while(iterator.hasNext()) {
	    	EventData data = iterator.next();
	    	try{
				enqueuedTime += data.getSystemProperties().getEnqueuedTime().getEpochSecond();
			}catch(Exception e){
				enqueuedTime += Instant.now().getEpochSecond();
			}
	    }
	    return enqueuedTime;
	}

	private int getNumberOfMessages(Iterable<EventData> messages) {
	    int numberOfMessages = 0;
	    Iterator<EventData> iterator = messages.iterator();
	    while(iterator.hasNext()) {
	    	iterator.next();
	    	numberOfMessages ++;
	    }
		return numberOfMessages;
	}

	
	/**
	 * The body is decoded as UTF-8 and parsed as an envelope. "pure_json" and "none" both yield
	 * the payload as JSON text, and any other compact type raises IOException.
	 */
	protected String getPayloadFromEventData(EventData data)
			throws JsonParseException, JsonMappingException, IOException {
		MessageEnvelope messageEnvelope = Serializer.fromJson(new String(data.getBody(), StandardCharsets.UTF_8), MessageEnvelope.class);
		if(messageEnvelope.getCompactType().equals("pure_json")) {
			// A String payload is returned as is, because serializing it again would wrap it in
			// quotes and escape it.
			if(messageEnvelope.getPayload() instanceof String) {
				return messageEnvelope.getPayload().toString();
			}
			else {
				return Serializer.toJson(messageEnvelope.getPayload());
			}
		}else if(messageEnvelope.getCompactType().equals("none")) {
			return Serializer.toJson(messageEnvelope.getPayload());
		}
		else {
			throw new IOException("Compact type " + messageEnvelope.getCompactType() + " not supported! ");
		}
	}
	
}
