package br.com.dalmevan.messagingapi.eventhub.multilang.interfaces;

import br.com.dalmevan.messagingapi.eventhub.multilang.model.Record;
import br.com.dalmevan.messagingapi.eventhub.multilang.types.ShutdownReason;

import java.util.List;

/**
 * initialize comes before any processRecords call, and no records are delivered after shutdown. On
 * a TERMINATE shutdown the processor must checkpoint before returning, or the client library stops
 * making progress on that shard. On ZOMBIE, processing moves to another processor, so a checkpoint
 * is optional.
 */
public interface IRecordProcessor {
	/**
	 * Invoked by the Amazon Kinesis Client Library before data records are
	 * delivered to the RecordProcessor instance (via processRecords).
	 *
	 * @param shardId
	 *            The shardId that this processor is going to be working on.
	 */
	void initialize(String shardId);

	/**
	 * Process data records. The Amazon Kinesis Client Library will invoke this
	 * method to deliver data records to the client.
	 *
	 * @param records
	 *            Data records to be processed
	 * @param checkpointer
	 *            RecordProcessor should use this instance to checkpoint their
	 *            progress.
	 */
	void processRecords(List<Record> records,
			IRecordProcessorCheckpointer checkpointer);

	/**
	 * Invoked by the Amazon Kinesis Client Library to indicate it will no longer
	 * send data records to this RecordProcessor instance.
	 *
	 * <h2>Warning</h2>
	 *
	 * When the value of {@link ShutdownInput#getShutdownReason()} is
	 * {@link br.com.dalmevan.messagingapi.eventhub.multilang.types.ShutdownReason#TERMINATE} it is required that you
	 * checkpoint. Failure to do so will result in an IllegalArgumentException, and the
	 * KCL no longer making progress.
	 *
	 * @param checkpointer
	 *            RecordProcessor should use this instance to checkpoint their
	 *            progress.
	 * @param reason
	 *            Reason for the shutdown (ShutdownReason.TERMINATE indicates
	 *            the shard is closed and that the processor must
	 *            checkpoint, ShutdownReason.ZOMBIE does not)
	 */
	void shutdown(IRecordProcessorCheckpointer checkpointer,
			ShutdownReason reason);
}
