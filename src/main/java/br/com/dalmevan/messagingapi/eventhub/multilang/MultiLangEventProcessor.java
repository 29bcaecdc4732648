/*
 * Connects Event Processor Host partition callbacks to an IRecordProcessor created by a factory.
 * Opening a partition initializes that processor with the partition id, and closing shuts it down
 * with ZOMBIE whatever the CloseReason. Each batch becomes Record objects that are passed in one
 * call. The partition is checkpointed only after that call returns, and then the batch counts as
 * successes. An exception from processing or checkpointing counts every record as a failure.
 */
package br.com.dalmevan.messagingapi.eventhub.multilang;

import br.com.dalmevan.javautils.utils.LoggerFactory;
import br.com.dalmevan.messagingapi.eventhub.AbstractEventProcessor;
import br.com.dalmevan.messagingapi.eventhub.EventProcessorMeasures;
import br.com.dalmevan.messagingapi.eventhub.multilang.interfaces.IRecordProcessor;
import br.com.dalmevan.messagingapi.eventhub.multilang.model.Record;
import br.com.dalmevan.messagingapi.eventhub.multilang.types.ShutdownReason;

import com.microsoft.azure.eventhubs.EventData;
import com.microsoft.azure.eventprocessorhost.CloseReason;
import com.microsoft.azure.eventprocessorhost.PartitionContext;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MultiLangEventProcessor extends AbstractEventProcessor {

	private static Logger LOG = LoggerFactory.get(MultiLangEventProcessor.class);
	private IRecordProcessor recordProcessor;  

	static { 
		// With the level at SEVERE, the info calls in this class produce no output unless the
		// level is changed.
		LOG.setLevel(Level.SEVERE);
	}

	public MultiLangEventProcessor(MultiLangRecordProcessorFactory processorFactory) {
		// Each event processor gets its own record processor from the factory.
		recordProcessor = processorFactory.createProcessor();
	}

	@Override
	public void onOpen(PartitionContext context) throws Exception {
		LOG.info("Partition " + context.getPartitionId() + " is opening");
		recordProcessor.initialize(context.getPartitionId());
	}

	@Override
	public void onClose(PartitionContext context, CloseReason reason) throws Exception {
		LOG.info("Partition " + context.getPartitionId() + " is closing for reason " + reason.toString());
		// Shutdown gets null as its first argument and always ZOMBIE, so the real close reason
		// appears only in the log line.
		recordProcessor.shutdown(null, ShutdownReason.ZOMBIE);
	}

	@Override
	public void onError(PartitionContext context, Throwable error) {
		LOG.severe("Partition " + context.getPartitionId() + " onError: " + error.toString());
	}

	@Override
	protected EventProcessorMeasures processMessages(PartitionContext context, Iterable<EventData> messages) {
		LOG.info("Partition " + context.getPartitionId() + " got message batch");

		List<Record> records = new ArrayList<>();
		EventProcessorMeasures measures = new EventProcessorMeasures();
		for (EventData data : messages) {
			try {
				LOG.info(context.getPartitionId() + "," + data.getSystemProperties().getOffset() + "," + data.getSystemProperties().getSequenceNumber() + ": ");
				// The body is decoded as UTF-8 and encoded again, so invalid byte sequences become
				// replacement characters; a null body throws here and the event is only logged.
				byte[] bytes = new String(data.getBody(), StandardCharsets.UTF_8).getBytes(StandardCharsets.UTF_8);
				//gives to the child process
				records.add(new Record().withData(ByteBuffer.wrap(bytes)));					
			} catch (Exception ex) {
				// An event that fails here is left out of records and is counted neither as a
				// success nor as a failure.
				LOG.severe("Partition " + context.getPartitionId() + ", error: " + ex.getMessage() + "," + (data.getBody() == null ? null : new String(data.getBody(), StandardCharsets.UTF_8)));
			}
		}
		try {
			LOG.info("Submitting " + records.size() + " messages for child process from partition" + context.getPartitionId());
			// The whole batch goes over in one call, possibly as an empty list, with null as the
			// second argument.
			recordProcessor.processRecords(records, null);
			LOG.info("Partition " + context.getPartitionId() + " checkpointing");
			// The checkpoint runs only after processRecords returns, so a failed batch is not
			// marked as read; if the checkpoint itself throws, the already processed records count
			// as failures.
			context.checkpoint();			
			measures.setSuccesses(records.size());
		} catch (Exception ex) {
			measures.setFailures(records.size());
			LOG.severe("Partition " + context.getPartitionId() + ", error: " + ex.getMessage());
		}
		return measures;
	}	
}
