/*
 * Assigns each constant a namespace string, with many constants sharing one, and builds a reverse
 * lookup from namespace to constant. Every constant name here also appears in StreamName, though
 * StreamName has more.
 */
package br.com.dalmevan.messagingapi.eventhub.stream;

import java.util.HashMap;
import java.util.Map;

public enum StreamNamespace {
    offerInputHighPriorityHub("omni-offer-server"),
    offerInputLowPriorityHub("omni-offer-server"),
    offerNewHub("omni-offer-server"),
    offerUpHub("omni-offer-server"),
    offerErrorHub("omni-offer-server"),
    rawTrackerHub("omni-tracker"),
    categoryHub("omni-tracker"),
    logHub("omni-tracker"),
    prdInfoHub("omni-tracker"),
    srcTrkHub("omni-tracker"),
    userDataHub("omni-tracker"),
    emailOpenHub("omni-triggers"),
    rclickHub("omni-triggers"),
    prdHub("omni-behavior"),
    cartHub("omni-behavior"),
    cartExpHub("omni-behavior"),
    ordHub("omni-behavior"),
    vwHub("omni-behavior"),
    cktHub("omni-behavior"),
    cktInfoHub("omni-behavior"),
    clkHub("omni-behavior"),
    adsInfoHub("omni-ad-buscape"),
    adInfoHub("omni-ad-buscape"),
    clkAdHub("omni-ad-buscape");

    public String namespace;
    private StreamNamespace(String namespace) { this.namespace = namespace; }
    public String getValue() { return namespace; }

    // Keyed by namespace; constants sharing a namespace overwrite each other, so the last one declared wins.
    private static final Map<String, StreamNamespace> lookup = new HashMap<String, StreamNamespace>();
    static {
        for (StreamNamespace streamNamespace : StreamNamespace.values()) {
            lookup.put(streamNamespace.getValue(), streamNamespace);
        }
    }

    /**
     * Only five distinct namespaces exist, so the lookup holds five entries. For example,
     * get("omni-behavior") returns clkHub and get("omni-tracker") returns userDataHub. Unknown or
     * null input returns null.
     */
    public static StreamNamespace get(String name) {
        return lookup.get(name);
    }
}
