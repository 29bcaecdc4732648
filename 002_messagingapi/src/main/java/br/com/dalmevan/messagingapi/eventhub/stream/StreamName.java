/*
 * Maps each constant to a hyphenated stream name and builds a reverse lookup from that name back
 * to the constant. The static block fills the lookup once, after every constant exists. Each value
 * here is distinct, so each constant gets its own entry.
 */
package br.com.dalmevan.messagingapi.eventhub.stream;

import java.util.HashMap;
import java.util.Map;

public enum StreamName {
    offerInputHighPriorityHub("offer-input-high-priority-hub"),
    offerInputLowPriorityHub("offer-input-low-priority-hub"),
    offerNewHub("offer-new-hub"),
    offerUpHub("offer-up-hub"),
    offerErrorHub("offer-error-hub"),
    offerScraperBus("offer-scraper-bus"),
    dataLakeInputBus("data-lake-input-bus"),
    prdHub("prd-hub"),
    cartHub("cart-hub"),
    ordHub("ord-hub"),
    vwHub("vw-hub"),
    cartExpHub("cart-exp-hub"),
    categoryHub("cat-hub"),
    cktHub("ckt-hub"),
    cktInfoHub("ckt-info-hub"),
    clkHub("clk-hub"),
    rawTrackerHub("raw-tracker-hub"),
    userDataHub("user-data-hub"),
    prdInfoHub("prd-info-hub"),
    srcTrkHub("src-trk-hub"),
    logHub("log-hub"),
    adsInfoHub("ads-info-hub"),
    adInfoHub("ad-info-hub"),
    clkAdHub("clk-ad-hub"),
    emailOpenHub("email-open-hub"),
    emailSend("email-send-hub"),
    emailError("email-error-hub"),
    rclickHub("rclk-hub");

    public String value;
    private StreamName(String valor) { this.value = valor; }
    public String getValue() { return value; }

    /**
     * Keyed by the hyphenated value, not the constant name. For example, "cat-hub" resolves to
     * categoryHub, while "categoryHub" finds nothing.
     */
    private static final Map<String, StreamName> lookup = new HashMap<String, StreamName>();
    static {
        for (StreamName streamName : StreamName.values()) {
            lookup.put(streamName.getValue(), streamName);
        }
    }

    /**
     * Exact, case-sensitive match. An unknown or null name returns null.
     */
    public static StreamName get(String name) {
        return lookup.get(name);
    }
}
