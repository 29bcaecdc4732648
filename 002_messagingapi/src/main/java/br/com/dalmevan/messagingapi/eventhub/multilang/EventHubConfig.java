/*
 * Reads Event Hub connection settings from a Properties object once, at construction, and exposes
 * them through getters; the stream name is converted with StreamName.get.
 */
package br.com.dalmevan.messagingapi.eventhub.multilang;

import br.com.dalmevan.messagingapi.eventhub.stream.StreamName;

import java.util.Properties;

public class EventHubConfig {
    private String namespaceName;
    private String sasKeyName;
    private String sasKeyValue;
    private StreamName streamName;

    /**
     * Keys looked up in the supplied Properties; each getter returns the value stored under one of
     * them.
     */
    private static String NAMESPACE_NAME_PROPERTY = "namespaceName";
    private static String SAS_KEY_NAME_PROPERTY   = "sasKeyName";
    private static String SAS_KEY_VALUE_PROPERTY  = "sasKeyValue";
    private static String STREAM_NAME_PROPERTY    = "streamName";

    /**
     * Keys absent from the properties leave the matching string field null, because
     * Properties.getProperty returns null for a missing key.
     */
    public EventHubConfig(Properties properties){
        this.namespaceName = properties.getProperty(NAMESPACE_NAME_PROPERTY);
        this.sasKeyName    = properties.getProperty(SAS_KEY_NAME_PROPERTY);
        this.sasKeyValue   = properties.getProperty(SAS_KEY_VALUE_PROPERTY);
        this.streamName    = StreamName.get(properties.getProperty(STREAM_NAME_PROPERTY));
    }

    public String getNamespaceName() {
        return namespaceName;
    }

    public String getSasKeyName() {
        return sasKeyName;
    }

    public String getSasKeyValue() {
        return sasKeyValue;
    }

    public StreamName getStreamName() {
        return streamName;
    }
}
