/*
 * Reads four settings from a Properties object once, at construction, and exposes them through
 * getters only. A missing property leaves its field null.
 */
package br.com.dalmevan.messagingapi.eventhub.multilang;

import br.com.dalmevan.messagingapi.eventhub.stream.StreamName;

import java.util.Properties;

public class MultiLangWorkerConfig {

    private static String NAMESPACE_NAME_PROPERTY = "namespaceName";
    private static String SAS_KEY_NAME_PROPERTY = "sasKeyName";
    private static String SAS_KEY_VALUE_PROPERTY = "sasKeyValue";
    private static String STREAM_NAME_PROPERTY = "streamName";

    private String namespaceName;
    private String sasKeyName;
    private String sasKeyValue;
    private StreamName streamName;

    public MultiLangWorkerConfig(Properties properties){
        this.namespaceName = properties.getProperty(NAMESPACE_NAME_PROPERTY);
        this.sasKeyName = properties.getProperty(SAS_KEY_NAME_PROPERTY);
        this.sasKeyValue = properties.getProperty(SAS_KEY_VALUE_PROPERTY);
        // StreamName.get matches the hyphenated value, so the property must hold something like
        // "offer-new-hub" rather than "offerNewHub". An unmatched or absent value gives a null
        // streamName.
        this.streamName = StreamName.get(properties.getProperty(STREAM_NAME_PROPERTY));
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
