package br.com.dalmevan.messagingapi.eventhub.multilang.messages;

/**
 * A message class used for communicating to the KCL consumer that an action is complete.
 */
public class StatusMessage extends Message {

	public static final String ACTION = "status";

	private String responseFor;

    @SuppressWarnings("unused")
    public StatusMessage() {
    }

	/**
	 * Stores the value as given, including null; nothing checks it against known actions.
	 */
	public StatusMessage(String responseFor) {
		setResponseFor(responseFor);
	}

	public String getResponseFor() {
		return responseFor;
	}

	public void setResponseFor(String responseFor) {
		this.responseFor = responseFor;
	}
}
