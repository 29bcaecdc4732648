/*
 * Carries a batch of records under the action "processRecords", converting each Record into a
 * JsonFriendlyRecord. The no-argument constructor leaves records null.
 */
package br.com.dalmevan.messagingapi.eventhub.multilang.messages;

import br.com.dalmevan.messagingapi.eventhub.multilang.model.Record;

import java.util.ArrayList;
import java.util.List;

/**
 * A message class used for delivering records to the KCL consumer.
 */
public class ProcessRecordsMessage extends Message {

	public static final String ACTION = "processRecords";

	private List<JsonFriendlyRecord> records;

    @SuppressWarnings("unused")
    public ProcessRecordsMessage() {
    }

	/**
	 * Builds a new list in the input's order. An empty input gives an empty list, and a null input
	 * fails in the loop.
	 */
	public ProcessRecordsMessage(List<Record> records) {
		List<JsonFriendlyRecord> recordMessages = new ArrayList<JsonFriendlyRecord>();
		for (Record record : records) {
			recordMessages.add(new JsonFriendlyRecord(record));
		}
		setRecords(recordMessages);
	}

	public List<JsonFriendlyRecord> getRecords() {
		return records;
	}

	public void setRecords(List<JsonFriendlyRecord> records) {
		this.records = records;
	}

}
