/*
 * Lists the known stream namespaces, each constant carrying its namespace string, with a reverse
 * map from that string back to the constant that is filled once when the enum class loads.
 */
package br.com.dalmevan.messagingapi.eventhub.stream;

import java.util.HashMap;
import java.util.Map;

public enum StreamNamespace
{

	OMNI_TRACKER("omni-tracker"),
	OMNI_OFFER_SERVER("omni-offer-server"),
	OMNI_TRIGGERS("omni-triggers"),
	OMNI_BEHAVIOR("omni-behavior"),
	OMNI_AD_BUSCAPE("omni-ad-buscape")
	;

	public String namespace;
	/**
	 * Keyed by the namespace string, for example "omni-triggers", not by the constant name.
	 */
	private static final Map<String,StreamNamespace> lookup = new HashMap<String,StreamNamespace>();
	static 
	{
	       // Each namespace string is distinct, so no entry overwrites another.
	       for (StreamNamespace streamNamespace : StreamNamespace.values())
	            lookup.put(streamNamespace.getValue(), streamNamespace);
	}
	        
	StreamNamespace(String namespace) {
	      	this.namespace = namespace;
	}
	        
	public String getValue() {
	       	return namespace;
	}
	   
	    
	/**
	 * Looks up by namespace string; unknown names give null. Unlike StreamName.get, no "-dev"
	 * suffix is added.
	 */
	public static StreamNamespace get(String name)
	{
		return lookup.get(name);
	}

}
