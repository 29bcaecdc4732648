/*
 * Resolves event hub name strings to enum constants through a static map keyed by each constant's
 * string value. get applies the same "-dev" rule as the queue names when the configured
 * environment is "dev". Each constant's value is also what StreamUtil switches on to choose a
 * namespace configuration key.
 */
package br.com.dalmevan.messagingapi.eventhub.stream;

import br.com.dalmevan.javautils.utils.ConfigurationLoader;

import java.util.HashMap;
import java.util.Map;

public enum StreamName
{

    OFFER_INPUT_HUB("offer-input-hub"),
    OFFER_NEW_HUB("offer-new-hub"),
    OFFER_UP_HUB("offer-up-hub"),
    OFFER_ERROR_HUB("offer-error-hub"),
    OFR_PRC_RED_HUB("ofr-prc-red-hub"),
    PRD_PRC_RED_HUB("prd-prc-red-hub"),

    /**
     * Only the four offer hubs above have "-dev" twins. These are the only names that can resolve
     * once get has appended the suffix.
     */
    OFFER_INPUT_HUB_DEV("offer-input-hub-dev"),
    OFFER_NEW_HUB_DEV("offer-new-hub-dev"),
    OFFER_UP_HUB_DEV("offer-up-hub-dev"),
    OFFER_ERROR_HUB_DEV("offer-error-hub-dev"),

    PRD_HUB("prd-hub"),
    CART_HUB("cart-hub"),
    ORD_HUB("ord-hub"),
    ORD_UP_HUB("ord-up-hub"),
    VW_HUB("vw-hub"),
    CART_EXP_HUB("cart-exp-hub"),
    CATEGORY_HUB("cat-hub"),
    CKT_HUB("ckt-hub"),
    CKT_INFO_HUB("ckt-info-hub"),
    CLK_HUB("clk-hub"),
    RAW_TRACKER_HUB("raw-tracker-hub"),
    USER_DATA_HUB("user-data-hub"),
    PRD_INFO_HUB("prd-info-hub"),
    SRC_TRK_HUB("src-trk-hub"),
    LOG_HUB("log-hub"),
    ADS_INFO_HUB("ads-info-hub"),
    AD_INFO_HUB("ad-info-hub"),
    CLK_AD_HUB("clk-ad-hub"),
    EMAIL_OPEN_HUB("email-open-hub"),
    EMAIL_SEND_HUB("email-send-hub"),
    EMAIL_ERROR_HUB("email-error-hub"),
    RCLICK_HUB("rclick-hub")
    ;



	public String value;
	/**
	 * Keyed by value strings such as "prd-hub". Two constants with the same value would leave only
	 * the later one reachable.
	 */
	private static final Map<String,StreamName> lookup = new HashMap<String,StreamName>();
	static 
	{
	       for (StreamName streamName : StreamName.values())
	            lookup.put(streamName.getValue(), streamName);
	}
	        
	StreamName(String valor) {
	      	this.value = valor;
	}
	        
	public String getValue() {
	       	return value;
	}
	   
	    
	/**
	 * In "dev" every name gets "-dev" unless it already ends with it, so "prd-hub" becomes
	 * "prd-hub-dev". That has no constant, so the result is null, whereas outside dev it is
	 * PRD_HUB.
	 */
	public static StreamName get(String name)
	{
	    if (ConfigurationLoader.getEnvironment().equals("dev"))
	        if (!name.endsWith("-dev"))
	            name = name.concat("-dev");
		return lookup.get(name);
	}

}
