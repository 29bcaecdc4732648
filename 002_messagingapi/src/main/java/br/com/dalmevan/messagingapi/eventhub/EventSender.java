package br.com.dalmevan.messagingapi.eventhub;

import br.com.dalmevan.javautils.utils.ConfigurationLoader;
import br.com.dalmevan.messagingapi.eventhub.stream.StreamName;

import com.microsoft.azure.eventhubs.EventData;
import com.microsoft.azure.servicebus.ServiceBusException;
import com.microsoft.azure.servicebus.SharedAccessSignatureTokenProvider;
import com.mongodb.util.JSON;
import com.typesafe.config.Config;

import java.io.IOException;
import java.io.Serializable;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import org.apache.commons.lang3.time.DateUtils;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicHeader;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

/**
 * Class responsible by send message to event hub
 */
public class EventSender {
    /**
     * Sends over the Service Bus HTTPS REST endpoint, authorised by a SAS token, rather than over
     * AMQP.
     */
    private static Config config;
    private StreamName destinationName;
    private String namespaceName = null;
    private String sasKeyName = null;
    private String sasKeyValue = null;
    private String token = "";
    private Date tokenGeneratedDate = null;
    static{
        config = ConfigurationLoader.getApplicationConfigItem("eventHub");
    }
    /**
     * Default constructor
     * @param destinationName the destination name
     * @throws InterruptedException fatal error reading configs
     * @throws ExecutionException fatal error reading configs
     * @throws ServiceBusException fatal error reading configs
     * @throws IOException fatal error reading configs
     */
    public EventSender(StreamName destinationName) throws InterruptedException, ExecutionException, ServiceBusException, IOException {
        this.destinationName = destinationName;
        // Credentials are read from the "eventHub" config when the object is constructed.
        this.namespaceName = config.getString("namespaceName");
        this.sasKeyValue = config.getString("sasKeyValue");
        this.sasKeyName = config.getString("sasKeyName");

    }

    /**
     * The credentials passed here are used instead of the config values. The static config is
     * still loaded when the class initializes.
     */
    public EventSender(String namespaceName, String sasKeyName, String sasKeyValue,  StreamName destinationName) throws InterruptedException, ExecutionException, ServiceBusException, IOException {
        this.destinationName = destinationName;
        this.namespaceName = namespaceName;
        this.sasKeyValue = sasKeyValue;
        this.sasKeyName = sasKeyName;

    }

    private String getToken() throws InvalidKeyException, NoSuchAlgorithmException, IOException
    {
        // The token is valid for 10 minutes but is renewed after 7, which leaves a 3-minute
        // margin. A token made at minute 0 is reused until minute 7, and the first call after that
        // generates a new one.
        int validationInMinutes = 10;
        if (tokenGeneratedDate == null || DateUtils.addMinutes(tokenGeneratedDate, validationInMinutes-3).before(new Date())) {
            token = SharedAccessSignatureTokenProvider.generateSharedAccessSignature(sasKeyName, sasKeyValue, namespaceName, Duration.ofMinutes(validationInMinutes));
            tokenGeneratedDate = new Date();
        }
        return token;

    }
    private void onError(CloseableHttpResponse response) throws IOException{
        // The response body is read into the message, and this method always throws.
        byte[] content = EntityUtils.toByteArray(response.getEntity());
        String contentString = new String(content, Charset.forName("utf-8"));
        throw new IOException("Response status: " + response.getStatusLine().getStatusCode() +":" +response.getStatusLine().getReasonPhrase() + "Message: " + contentString);

    }
    public void sendList(List<Serializable> messages) throws Exception {
        sendList(messages, null);
    }
    public void sendList(List<Serializable> messages, Map<String, String> properties) throws Exception {
        // Null and empty lists are rejected before any request is made.
        if (messages == null || messages.isEmpty())
            throw new Exception("List can not be empty");
        String host = "https://" + namespaceName+ ".servicebus.windows.net/" + destinationName.value + "/messages";
        CloseableHttpClient httpclient = HttpClients.createDefault();
        HttpPost httpPost = new HttpPost(host);
        // This is the batch content type. Every item must carry "body" and "UserProperties" as
        // built below.
        httpPost.setHeader("Content-Type", "application/vnd.microsoft.servicebus.json");
        httpPost.setHeader("Authorization", getToken());
        List<HashMap<String, Object>> offersMessage = new ArrayList<HashMap<String, Object>>();
        for(Object offer : messages)
        {
            HashMap<String, Object> message = new HashMap<String, Object>();
            // Each body is itself a JSON string inside the batch JSON. All items share the same
            // properties map, which is null when none is given.
            message.put("body", JSON.serialize(offer));
            message.put("UserProperties", properties);
            offersMessage.add(message);
        }
        StringEntity entity = new StringEntity(JSON.serialize(offersMessage), "UTF8");
        entity.setContentType(new BasicHeader(HTTP.CONTENT_TYPE, "application/json"));
        httpPost.setEntity(entity);

        CloseableHttpResponse response = httpclient.execute(httpPost);

//The underlying HTTP connection is still held by the response object
//to allow the response content to be streamed directly from the network socket.
//In order to ensure correct deallocation of system resources
//the user MUST call CloseableHttpResponse#close() from a finally clause.
//Please note that if response content is not fully consumed the underlying
//connection cannot be safely re-used and will be shut down and discarded
//by the connection manager.
        try {

            // Only 2xx statuses count as success. Any other status throws from onError, and the
            // finally block closes the response and the client in both cases.
            if (response.getStatusLine().getStatusCode() >= 200 && response.getStatusLine().getStatusCode() < 300)
            {
                return;
            }
            else
            {
                onError(response);
            }

        } finally {
            response.close();
            httpclient.close();
        }
    }

    /**
     * Not implemented: does nothing.
     * @param messages the list of messages
     * @param partitionKey partiion key
     * @param properties message properties
     * @throws Exception any error
     */
    public void sendList(List<Serializable> messages, String partitionKey, Map<String, String> properties) throws Exception {


    }

    /**
     * send one message
     * @param message the message
     * @throws Exception any error
     */
    public void send(Serializable message) throws Exception {
        this.send(message, null);

    }

    public void send(Serializable message, Map<String, String> properties) throws Exception {
        String host = "https://" + namespaceName+ ".servicebus.windows.net/" + destinationName.value + "/messages";
        CloseableHttpClient httpclient = HttpClients.createDefault();
        HttpPost httpPost = new HttpPost(host);
        httpPost.setHeader("Content-Type", "application/json");
        httpPost.setHeader("Authorization", getToken());
        if (properties != null){
            for (String key : properties.keySet())
            {
                // Each property is sent as a request header, with its value wrapped in double
                // quotes; for example, 7 is sent as "7".
                httpPost.setHeader(key, "\"" + properties.get(key) + "\"");
            }
        }

        // The body is message.toString(), not its JSON form as in sendList. A String is sent
        // unchanged, and a null message throws NullPointerException.
        StringEntity entity = new StringEntity(message.toString(), "UTF8");
        entity.setContentType(new BasicHeader(HTTP.CONTENT_TYPE, "application/json"));
        httpPost.setEntity(entity);

        CloseableHttpResponse response = httpclient.execute(httpPost);

//The underlying HTTP connection is still held by the response object
//to allow the response content to be streamed directly from the network socket.
//In order to ensure correct deallocation of system resources
//the user MUST call CloseableHttpResponse#close() from a finally clause.
//Please note that if response content is not fully consumed the underlying
//connection cannot be safely re-used and will be shut down and discarded
//by the connection manager.
        try {

            if (response.getStatusLine().getStatusCode() >= 200 && response.getStatusLine().getStatusCode() < 300)
            {
                return;
            }
            else
            {
                onError(response);
            }

        } finally {
            response.close();
            httpclient.close();
        }
    }

    // Not implemented: does nothing.
    public void send(Serializable message, String partitionKey, Map<String, String> properties) throws Exception
    {
    }
    /**
     * Create a eventhub message
     * @param message the message itself
     * @param properties the message properties
     * @return the eventhub message
     */
    private EventData createEventData(Serializable message, Map<String, String> properties) throws Exception {
        // Only the serialized body is counted against the 262144-byte (256 × 1024) limit;
        // properties are not included in that size.
        byte[] payloadBytes = JSON.serialize(message).getBytes(StandardCharsets.UTF_8);
        EventData event = new EventData(payloadBytes);
        if (properties != null)
            for (String key : properties.keySet())
                event.getProperties().put(key , properties.get(key));
        //最大値は256KB
        if (event.getBodyLength() > 262144)
            throw new Exception("max size (message size = " + event.getBodyLength() + ")");
        return event;
    }
}
