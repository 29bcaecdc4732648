package br.com.dalmevan.messagingapi.eventhub.multilang.interfaces;

import br.com.dalmevan.messagingapi.eventhub.multilang.exceptions.InvalidStateException;
import br.com.dalmevan.messagingapi.eventhub.multilang.exceptions.KinesisClientLibDependencyException;
import br.com.dalmevan.messagingapi.eventhub.multilang.exceptions.ShutdownException;
import br.com.dalmevan.messagingapi.eventhub.multilang.exceptions.ThrottlingException;
import br.com.dalmevan.messagingapi.eventhub.multilang.model.Record;

/**
 * The Amazon Kinesis Client Library will instantiate record processors and then
 * progressively pass them data records for processing. This interface is used
 * by RecordProcessors to checkpoint their progress.
 */
public interface IRecordProcessorCheckpointer {
	/**
	 * This method will checkpoint the progress at the last data record that was
	 * delivered to the record processor.
	 *
	 * Upon fail over (after a successful checkpoint() call), the new/replacement
	 * RecordProcessor instance will receive data records whose
	 * sequenceNumber > checkpoint position (for each partition key).
	 *
	 * In steady state, applications should checkpoint periodically (e.g. once
	 * every 5 minutes). Calling this API too frequently can slow down the
	 * application (since it puts pressure on the underlying checkpoint/lease
	 * table storage layer).
	 *
	 * @throws ThrottlingException
	 *             Can't store checkpoint. Can be caused by high update rates or
	 *             throughput on the checkpoint store. <br/>
	 * <br/>
	 *             The application can backoff and call checkpoint() again.
	 * @throws ShutdownException
	 *             The record processor instance has been shutdown. This
	 *             RecordProcessor instance shouldn't use this checkpointer
	 *             anymore. <br/>
	 * <br/>
	 *             This is usually triggered by a fail over or shutdown event.
	 *
	 * @throws InvalidStateException
	 *             Can't store checkpoint. <br/>
	 * <br/>
	 *             Unable to store the checkpoint in the DynamoDB table (e.g.
	 *             table doesn't exist).
	 *
	 * @throws KinesisClientLibDependencyException
	 *             Encountered an issue when storing the checkpoint. The
	 *             application can backoff and retry.
	 */
	void checkpoint() throws KinesisClientLibDependencyException,
			InvalidStateException, ThrottlingException, ShutdownException;

	/**
	 * This method will checkpoint the progress at the provided record.
	 *
	 * Upon failover (after a successful checkpoint() call), the new/replacement
	 * RecordProcessor instance will receive data records whose
	 * sequenceNumber > checkpoint position (for each partition key)
	 *
	 * Applications can also use this method to restore checkpoints (i.e.
	 * undoing any changes made to the in-memory state of the RecordProcessor
	 * instance that occurred after the last checkpoint and now need to be
	 * rolled back).
	 *
	 * It's possible to specify a sequence number for a checkpoint which is
	 * higher than the currently specified checkpoint: this allows applications
	 * to skip over certain records (e.g. the current corrupted one without
	 * repeatedly retrying).
	 *
	 *
	 * @param record
	 *            A record to checkpoint.
	 *
	 * @throws ThrottlingException
	 *             Can't store checkpoint. Can be caused by high update rates or
	 *             throughput on the checkpoint store. <br/>
	 *             <br/>
	 *             The application can backoff and call this method again.
	 * @throws InvalidStateException
	 *             Can't store checkpoint. <br/>
	 *             Unable to store the checkpoint in the DynamoDB table (e.g.
	 *             table doesn't exist).
	 * @throws ShutdownException
	 *             The record processor instance has been shutdown. This
	 *             RecordProcessor instance shouldn't use this checkpointer
	 *             anymore. <br/>
	 *             <br/>
	 *             This is usually triggered by a fail over or shutdown event.
	 * @throws KinesisClientLibDependencyException
	 *             Encountered an issue when storing the checkpoint. The
	 *             application can backoff and retry.
	 * @throws IllegalArgumentException
	 *             There was an exception related to the provided record (e.g.
	 *             the sequence number it contains).
	 */
	void checkpoint(Record record) throws KinesisClientLibDependencyException,
			InvalidStateException, ThrottlingException, ShutdownException;

	/**
	 * This method will checkpoint the progress at the provided sequenceNumber.
	 *
	 * Upon failover (after a successful checkpoint() call), the new/replacement
	 * RecordProcessor instance will receive data records whose
	 * sequenceNumber > checkpoint position (for each partition key)
	 *
	 * Applications can also use this method to restore checkpoints (i.e.
	 * undoing any changes made to the in-memory state of the RecordProcessor
	 * instance that occurred after the last checkpoint and now need to be
	 * rolled back).
	 *
	 * It's possible to specify a sequence number for a checkpoint which is
	 * higher than the currently specified checkpoint: this allows applications
	 * to skip over certain records (e.g. the current corrupted one without
	 * repeatedly retrying).
	 *
	 *
	 * @param sequenceNumber
	 *            A sequence number at which to checkpoint in this shard. Upon
	 *            failover, the Kinesis Client Library will start fetching
	 *            records after this sequence number.
	 * @throws ThrottlingException
	 *             Can't store checkpoint. Can be caused by high update rates or
	 *             throughput on the checkpoint store. <br/>
	 *             <br/>
	 *             The application can backoff and call this method again.
	 * @throws InvalidStateException
	 *             Can't store checkpoint. <br/>
	 *             Unable to store the checkpoint in the DynamoDB table (e.g.
	 *             table doesn't exist).
	 * @throws ShutdownException
	 *             The record processor instance has been shutdown. This
	 *             RecordProcessor instance shouldn't use this checkpointer
	 *             anymore. <br/>
	 *             <br/>
	 *             This is usually triggered by a fail over or shutdown event.
	 * @throws KinesisClientLibDependencyException
	 *             Encountered an issue when storing the checkpoint. The
	 *             application can backoff and retry.
	 * @throws IllegalArgumentException
	 *             There was an exception related to the provided record (e.g.
	 *             the sequence number it contains).
	 */
	void checkpoint(String sequenceNumber)
			throws KinesisClientLibDependencyException,
			InvalidStateException, ThrottlingException, ShutdownException,
			IllegalArgumentException;

	/**
	 * This method will checkpoint the progress at the provided
	 * sequenceNumber,-subSequenceNumber.
	 *
	 * Upon failover (after a successful checkpoint() call), the new/replacement
	 * RecordProcessor instance will receive data records whose
	 * sequenceNumber-subSequenceNumber > checkpoint position (for each
	 * partition key)
	 *
	 * Applications can also use this method to restore checkpoints (i.e.
	 * undoing any changes made to the in-memory state of the RecordProcessor
	 * instance that occurred after the last checkpoint and now need to be
	 * rolled back).
	 *
	 * It's possible to specify a sequence number for a checkpoint which is
	 * higher than the currently specified checkpoint: this allows applications
	 * to skip over certain records (e.g. the current corrupted one without
	 * repeatedly retrying).
	 *
	 * @param sequenceNumber
	 *            A sequence number at which to checkpoint in this shard. Upon
	 *            failover, the Kinesis Client Library will start fetching
	 *            records after
	 *            (sequenceNumber,subSequenceNumber).
	 * @param subSequenceNumber
	 *            A subsequence number at which to checkpoint within this shard.
	 *            Upon failover, the Kinesis Client Library will start fetching
	 *            records after (sequenceNumber, subSequenceNumber)
	 * @throws ThrottlingException
	 *             Can't store checkpoint. Can be caused by high update rates or
	 *             throughput on the checkpoint store. <br/>
	 *             <br/>
	 *             The application can backoff and call this method again.
	 * @throws InvalidStateException
	 *             Can't store checkpoint. <br/>
	 *             Unable to store the checkpoint in the DynamoDB table (e.g.
	 *             table doesn't exist).
	 * @throws ShutdownException
	 *             The record processor instance has been shutdown. This
	 *             RecordProcessor instance shouldn't use this checkpointer
	 *             anymore. <br/>
	 *             <br/>
	 *             This is usually triggered by a fail over or shutdown event.
	 * @throws KinesisClientLibDependencyException
	 *             Encountered an issue when storing the checkpoint. The
	 *             application can backoff and retry.
	 * @throws IllegalArgumentException
	 *             There was an exception related to the provided record (e.g.
	 *             the sequence number it contains).
	 */
	void checkpoint(String sequenceNumber, long subSequenceNumber)
			throws KinesisClientLibDependencyException,
			InvalidStateException, ThrottlingException, ShutdownException,
			IllegalArgumentException;
}
