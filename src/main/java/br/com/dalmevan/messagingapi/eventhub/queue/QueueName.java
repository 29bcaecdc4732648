/*
 * Resolves queue name strings to enum constants. A static map is built once from every constant's
 * string value, so lookup goes by value, such as "offer-input-bus", and not by the constant's
 * name.
 */
package br.com.dalmevan.messagingapi.eventhub.queue;

import br.com.dalmevan.javautils.utils.ConfigurationLoader;

import java.util.HashMap;
import java.util.Map;

public enum QueueName
{
	VTEX_API_NOTIFICATIONS_QUEUE("vtex-api-notifications-queue"),
	VTEX_API_NOTIFICATIONS_QUEUE_DEV("vtex-api-notifications-queue-dev"),
	offerScraperBus("offer-scraper-bus"),
	offerScraperBusDev("offer-scraper-bus-dev"),
	OFFER_INPUT_BUS("offer-input-bus"),
	OFFER_INPUT_BUS_DEV("offer-input-bus-dev"),
	;

	public String value;
	private static final Map<String,QueueName> lookup = new HashMap<String,QueueName>();
	static 
	{
	       for (QueueName queueName : QueueName.values())
	            lookup.put(queueName.getValue(), queueName);
	}
	        
	QueueName(String valor) {
	      	this.value = valor;
	}
	        
	public String getValue() {
	       	return value;
	}
	   
	    
	/**
	 * In the "dev" environment a name without the "-dev" suffix has it appended first. For
	 * example, "offer-input-bus" resolves to OFFER_INPUT_BUS_DEV. A name already ending in "-dev"
	 * is left as it is, and any string not in the map gives null.
	 */
	public static QueueName get(String name)
	{
		if (ConfigurationLoader.getEnvironment().equals("dev"))
		    if (!name.endsWith("-dev"))
		        name = name.concat("-dev");
		return lookup.get(name);
	}

}
