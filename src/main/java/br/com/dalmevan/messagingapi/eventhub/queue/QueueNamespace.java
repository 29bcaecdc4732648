package br.com.dalmevan.messagingapi.eventhub.queue;

import java.util.HashMap;
import java.util.Map;

public enum QueueNamespace
{
	OMNI_INTEGRATIONS_BUS("omni-integrations-bus"),
	dalmevanBus("dalmevan-bus"),
    OMNI_OFFER_SERVER_BUS("omni-offer-server-bus"),
	;

	public String namespace;
	private static final Map<String,QueueNamespace> lookup = new HashMap<String,QueueNamespace>();
	static 
	{
	       for (QueueNamespace queueNamespace : QueueNamespace.values())
	            lookup.put(queueNamespace.getValue(), queueNamespace);
	}
	        
	QueueNamespace(String namespace) {
	      	this.namespace = namespace;
	}
	        
	public String getValue() {
	       	return namespace;
	}
	   
	    
	/**
	 * Looks up by the namespace string such as "dalmevan-bus", not the constant name. Unknown
	 * names give null, and no "-dev" suffix is applied.
	 */
	public static QueueNamespace get(String name)
	{
		return lookup.get(name);
	}

}
