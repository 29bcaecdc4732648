/*
 * Posts messages to an Event Hub through its HTTPS REST interface, either one message per request
 * or a whole list as one JSON array. Both send paths build the same URL from the namespace and the
 * stream name, set an Authorization header from getToken, and wrap each payload in a
 * MessageEnvelope through serializeMessageBody. Each call opens its own HTTP client and closes it
 * with the response once the status has been checked. Any status outside 200-299 reaches onError,
 * which turns the response into an IOException.
 */
package br.com.dalmevan.messagingapi.eventhub;

import br.com.dalmevan.javautils.utils.Serializer;
import br.com.dalmevan.messagingapi.eventhub.stream.StreamName;
import br.com.dalmevan.messagingapi.messageutil.MessageEnvelope;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.microsoft.azure.servicebus.SharedAccessSignatureTokenProvider;

import java.io.IOException;
import java.nio.charset.Charset;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.time.DateUtils;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicHeader;
import org.apache.http.util.EntityUtils;

/**
 *  Class created to send messages, single or in bulk, by using EventHub REST Interface.
 * 
 */
public class EventSender {

	private StreamName destinationName;
	private String namespaceName = null;
	private String sasKeyName =null;
	private String sasKeyValue =null;
	/**
	 * Starts empty and holds the last SAS token that getToken generated, which getToken returns
	 * whenever it does not regenerate.
	 */
	private String token = "";
	/**
	 * While this stays null, the condition in getToken generates a new token on every call.
	 */
	private Date tokenGeneratedDate = null;
	
	public EventSender(String namespaceName, String sasKeyName, String sasKeyValue, StreamName destinationName) {
		this.destinationName = destinationName;
		this.namespaceName = namespaceName;
		this.sasKeyValue = sasKeyValue;
		this.sasKeyName = sasKeyName;
	}
	
    /**
     * Generates a SAS token valid for ten minutes if tokenGeneratedDate is null or more than seven
     * minutes old (10 - 3), otherwise returns the stored token; for a stored time T, any call
     * after T plus seven minutes regenerates.
     */
    private String getToken() throws InvalidKeyException, NoSuchAlgorithmException, IOException {
    	
    	int validationInMinutes = 10;
    	if (tokenGeneratedDate == null ||
    			DateUtils.addMinutes(tokenGeneratedDate, validationInMinutes - 3 ).before(new Date()) ) 
    	{
			token = SharedAccessSignatureTokenProvider.generateSharedAccessSignature(
					sasKeyName,
					sasKeyValue, 
					namespaceName,
					Duration.ofMinutes(validationInMinutes));
    	}
        return token;
    }

    /**
     * Never returns normally: the body is read fully as UTF-8 and thrown as an IOException with
     * status code and reason phrase, which are followed directly by "Message:" with no space.
     */
    private void onError(CloseableHttpResponse response) throws IOException {
        
    	byte[] content = EntityUtils.toByteArray(response.getEntity());
    	String contentString = new String(content, Charset.forName("utf-8"));
        throw new IOException("Response status: " + response.getStatusLine().getStatusCode() + ":"  + response.getStatusLine().getReasonPhrase() +
        		"Message: " + contentString);
    }

    public void sendList(List<EventMessage> messages) throws Exception {
        // A null or empty list fails with a plain Exception before any HTTP request is built.
        if (messages != null && messages.isEmpty() == false) {
        	
        	// The path is the namespace host, then the stream's value, then "/messages", the same
        	// URL that send(String, Map) builds.
        	String host = "https://" + namespaceName + ".servicebus.windows.net/" + destinationName.value + "/messages";
            // Create a new instance of the httpclient and post the JSON String.
            CloseableHttpClient httpclient = HttpClients.createDefault();
            HttpPost httpPost = new HttpPost(host);
            httpPost.setHeader("Content-Type", "application/vnd.microsoft.servicebus.json");
            httpPost.setHeader("Authorization", getToken());
            
            // One timestamp taken before the loop, so every envelope in the batch carries the same
            // send time.
            long timestamp = System.currentTimeMillis();
            
            List<HashMap<String, Object>> jsonMessageList = new ArrayList<HashMap<String, Object>>();
            
            for (EventMessage eventMessage : messages) 
            {
            	HashMap<String, Object> eventMessageHash = new HashMap<String, Object>();
            	// "body" holds the envelope already serialized to a JSON string, so the outer
            	// array carries it as an escaped string rather than a nested object.
            	eventMessageHash.put("body",  serializeMessageBody(timestamp, eventMessage.getMessageToPublish()));
            	// Each message's properties go into the array entry, unlike the single send, where
            	// they become HTTP headers.
            	eventMessageHash.put("UserProperties", eventMessage.getProperties());
            	jsonMessageList.add(eventMessageHash);
            }

            
            //Convert to string to create the json
            StringEntity entity = new StringEntity( Serializer.toJson(jsonMessageList), "UTF8");
            entity.setContentType(new BasicHeader( "Content-Type", "application/json" ));
            httpPost.setEntity( entity);
            CloseableHttpResponse response = httpclient.execute(httpPost);
            try {
                // Any status outside 200-299 ends in an IOException from onError. The response and
                // the client are closed in the finally block either way.
                if( response.getStatusLine().getStatusCode() < 200 ||  response.getStatusLine().getStatusCode() >= 300)
                    onError(response);
            } finally {
                response.close();
                httpclient.close();
            }
        } else {
            throw new Exception("List can not be empty");
        }
    }

    
    /**
     * Same as send(message, properties) with null, so no property headers are added.
     */
    public void send(String message) throws Exception {
    	send(message, null);

    }
    
	public void send(String message, Map<String, String> properties) throws Exception {
		
		String host = "https://" + namespaceName + ".servicebus.windows.net/" + destinationName.value + "/messages";
	    // Create a new instance of the httpclient and post the JSON String.
	    CloseableHttpClient httpclient = HttpClients.createDefault();
	    HttpPost httpPost = new HttpPost(host);
	    httpPost.setHeader("Content-Type", "application/json");
	    
	    httpPost.setHeader("Authorization", getToken());
	    // Each property becomes its own HTTP header with the value wrapped in double quotes, e.g.
	    // key "type" with value "order" gives the header type: "order".
	    if (properties != null) {
		    for (String key : properties.keySet()) {
			    httpPost.setHeader(key, "\"" +  properties.get(key) + "\"");
		    }
	    }
	    
	    long timestamp = System.currentTimeMillis();
	    //Convert to string to create the json
	    StringEntity entity = new StringEntity( serializeMessageBody(timestamp, message), "UTF8");
	    entity.setContentType(new BasicHeader( "Content-Type", "application/json" ));
	    httpPost.setEntity( entity);
	    CloseableHttpResponse response = httpclient.execute(httpPost);
	    try {
	        if( response.getStatusLine().getStatusCode() < 200 ||  response.getStatusLine().getStatusCode() >= 300)
	            onError(response);
	    } finally {
	        response.close();
	        httpclient.close();
	    }
	}

	/**
	 * Wraps the text in a MessageEnvelope together with this sender's stream name and the given
	 * timestamp, then turns it into JSON with Serializer.
	 */
	private String serializeMessageBody(long timestamp, String message) throws JsonProcessingException 
	{
	    return Serializer.toJson(new MessageEnvelope(destinationName, timestamp, message));
	}

}
