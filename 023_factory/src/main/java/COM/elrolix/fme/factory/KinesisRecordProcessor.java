/*
 * Feeds records from one Kinesis shard into a shared queue and checkpoints the progress that
 * consumers report back. The client library calls initialize, then processRecords for each batch,
 * then shutdown. Each record becomes a queue entry that also carries this processor. The consumer
 * reports a handled sequence number through updateLastSequenceNumberOutput. That pending number is
 * checkpointed after the next batch, on shouldCheckpoint, or on a TERMINATE shutdown.
 */
package COM.elrolix.fme.factory;

import com.amazonaws.services.kinesis.clientlibrary.exceptions.InvalidStateException;
import com.amazonaws.services.kinesis.clientlibrary.exceptions.ShutdownException;
import com.amazonaws.services.kinesis.clientlibrary.exceptions.ThrottlingException;
import com.amazonaws.services.kinesis.clientlibrary.interfaces.IRecordProcessor;
import com.amazonaws.services.kinesis.clientlibrary.interfaces.IRecordProcessorCheckpointer;
import com.amazonaws.services.kinesis.clientlibrary.types.ShutdownReason;
import com.amazonaws.services.kinesis.model.Record;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

public class KinesisRecordProcessor implements IRecordProcessor
{
	private String kinesisShardId_;

	// Each reader will add it's output for a record to this queue.
	private BlockingQueue<AggregatedKinesisFactoryResult> kinesisRecordProcessorQueue_;

	/**
	 * Shared by every processor given it; each initialize call adds one, so it counts started
	 * shards.
	 */
	private AtomicInteger numShardsInitialized_;

	// Holds the text "null" (or a null reference) when there is nothing pending to checkpoint.
	private AtomicReference<String> lastSequenceNumberOutput_;
	/**
	 * Kept from the latest batch so shouldCheckpoint and a TERMINATE shutdown can checkpoint
	 * outside processRecords; it is null until the first batch.
	 */
	private IRecordProcessorCheckpointer checkpointer_;
	private ConcurrentLinkedQueue<LogMessage> logMessages_;

	public KinesisRecordProcessor(
			BlockingQueue<AggregatedKinesisFactoryResult> kinesisRecordProcessorQueue,
			ConcurrentLinkedQueue<LogMessage> logMessages, AtomicInteger numShardsInitialized)
	{
		kinesisRecordProcessorQueue_ = kinesisRecordProcessorQueue;
		numShardsInitialized_ = numShardsInitialized;
		lastSequenceNumberOutput_ = new AtomicReference<String>();
		logMessages_ = logMessages;
	}

	@Override
	public void initialize(String shardId)
	{
		kinesisShardId_ = shardId;
		String[] arguments = new String[] { kinesisShardId_ };
		logMessages_.add(new LogMessage(930851, arguments, 0));

		numShardsInitialized_.incrementAndGet();
	}

	@Override
	public void processRecords(List<Record> records, IRecordProcessorCheckpointer checkpointer)
	{
		String[] arguments = new String[] { Integer.toString(records.size()), kinesisShardId_ };
		logMessages_.add(new LogMessage(930857, arguments, 0));
		checkpointer_ = checkpointer;

		// TODO - implement backoff and retry logic around the single record logic.
		for (Record record : records)
		{
			processRecord(record);
		}

		// AtomicReference.toString renders both empty states as "null". getAndSet takes the latest
		// number and resets it in one step, so an update arriving afterwards stays pending.
		if (!lastSequenceNumberOutput_.toString().equals("null"))
		{
			checkpoint(checkpointer, lastSequenceNumberOutput_.getAndSet("null"));
		}
	}

	@Override
	public void shutdown(IRecordProcessorCheckpointer checkpointer, ShutdownReason reason)
	{
		String[] arguments = new String[] { kinesisShardId_ };
		logMessages_.add(new LogMessage(930863, arguments, 0));
		// Only TERMINATE writes a checkpoint. With nothing pending, the checkpointer passed in is
		// used with no sequence number.
		if (reason == ShutdownReason.TERMINATE)
		{
			if (!lastSequenceNumberOutput_.toString().equals("null"))
			{
				checkpoint(checkpointer_, lastSequenceNumberOutput_.getAndSet("null"));
			}
			else
			{
				checkpoint(checkpointer, null);
			}
		}
	}

	private void checkpoint(IRecordProcessorCheckpointer checkpointer, String lastSequenceNumberOutput)
	{
		try
		{
			// A null number selects the no-argument checkpoint, which records the last record the
			// library delivered.
			if (lastSequenceNumberOutput == null)
			{
				checkpointer.checkpoint();
			}
			else
			{
				checkpointer.checkpoint(lastSequenceNumberOutput);
			}
			// The sequence number logged here may be null.
			String[] arguments = new String[] { kinesisShardId_, lastSequenceNumberOutput };
			logMessages_.add(new LogMessage(930862, arguments, 0));
		}
		catch (ShutdownException se)
		{
			// Not rethrown; logging this problem for diagnostics.
			String[] arguments = new String[] { "ShutdownException", se.getMessage() };
			logMessages_.add(new LogMessage(930861, arguments, 0));
		}
		catch (ThrottlingException se)
		{
			// Logging this problem for diagnostics.
			String[] arguments = new String[] { "ThrottlingException", se.getMessage() };
			// The caller already cleared the pending number, so after a failure nothing stays
			// pending.
			logMessages_.add(new LogMessage(930861, arguments, 0));
		}
		catch (InvalidStateException se)
		{
			// Logging this problem for diagnostics.
			String[] arguments = new String[] { "InvalidStateException", se.getMessage() };
			logMessages_.add(new LogMessage(930861, arguments, 0));
		}
	}

	/**
	 * Process a single record from the Kinesis stream.
	 *
	 * @param record the Kinesis record.
	 */
	private void processRecord(Record record)
	{
		KinesisFactoryResult result = new KinesisFactoryResult(
				asByteArray(record),
				record.getPartitionKey(),
				record.getSequenceNumber(),
				kinesisShardId_);

		AggregatedKinesisFactoryResult aggregatedKinesisFactoryResult = new AggregatedKinesisFactoryResult();
		aggregatedKinesisFactoryResult.processor = this;
		aggregatedKinesisFactoryResult.result = result;

		// The processor reference tells the consumer which processor to report the sequence number
		// to.
		kinesisRecordProcessorQueue_.add(aggregatedKinesisFactoryResult);
	}

	/**
	 * Update the last output SequenceNumber of this reader so it can be added
	 * as a checkpoint.
	 *
	 * @param sequenceNumber the last output sequence number.
	 */
	public void updateLastSequenceNumberOutput(String sequenceNumber)
	{
		// The value is replaced, not compared, so the latest call wins even if numbers arrive out
		// of order.
		lastSequenceNumberOutput_.getAndSet(sequenceNumber);
	}

	public void shouldCheckpoint()
	{
		if (!lastSequenceNumberOutput_.toString().equals("null"))
		{
			checkpoint(checkpointer_, lastSequenceNumberOutput_.getAndSet("null"));
		}
	}

	static byte[] asByteArray(Record record)
	{
		// The read-only view has its own position, so copying leaves the record's buffer
		// unchanged; position 0 and limit 5 give 5 bytes.
		ByteBuffer buffer = record.getData().asReadOnlyBuffer();
		byte[] values = new byte[buffer.remaining()];
		buffer.get(values);
		return values;
	}
}
