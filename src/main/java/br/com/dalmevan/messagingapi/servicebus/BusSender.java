/*
 * Posts payloads to one Service Bus queue through its REST endpoint, as a single batched HTTP
 * request per call. The constructor picks the config block for the namespace. Each payload is
 * serialized to JSON, wrapped in a MessageEnvelope with the queue name and a timestamp, and
 * serialized again as the batch item's Body, next to its BrokerProperties. The whole list is
 * posted with a cached SAS token. The single-message and no-properties overloads all funnel into
 * sendList(List, Map). The token and its creation time are instance state reused across calls.
 */
package br.com.dalmevan.messagingapi.servicebus;

import br.com.dalmevan.javautils.utils.ConfigurationLoader;
import br.com.dalmevan.javautils.utils.LoggerFactory;
import br.com.dalmevan.javautils.utils.Serializer;
import br.com.dalmevan.messagingapi.eventhub.queue.QueueName;
import br.com.dalmevan.messagingapi.eventhub.queue.QueueNamespace;
import br.com.dalmevan.messagingapi.messageutil.MessageEnvelope;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.microsoft.azure.servicebus.ServiceBusException;
import com.microsoft.azure.servicebus.SharedAccessSignatureTokenProvider;
import com.typesafe.config.Config;

import java.io.IOException;
import java.nio.charset.Charset;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.time.DateUtils;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ServiceUnavailableRetryStrategy;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicHeader;
import org.apache.http.protocol.HTTP;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

public class BusSender {

    private static Logger LOG = LoggerFactory.get(BusSender.class);
    private static String ROOT_CONFIG_NAME = "serviceBus";

    private QueueName queueName;
    private Config config;

    public BusSender(QueueNamespace queueNamespace,
                     QueueName queueName)
                     throws InterruptedException, ExecutionException, ServiceBusException, IOException {

        // Reads the block at path serviceBus.<namespace value>, which must hold sasKeyName,
        // sasKeyValue and namespaceName for getToken and the request URL.
        this.config = ConfigurationLoader.getApplicationConfig().getConfig(ROOT_CONFIG_NAME).getConfig(queueNamespace.getValue());
        this.queueName = queueName;
    }

    /**
     * Cached SAS token; the null generation date forces a token on the first call.
     */
    private String token = "";
    private Date tokenGeneratedDate = null;

    /**
     * Each token is valid for 10 minutes and is regenerated once 7 minutes have passed since it
     * was made. For example, a token made at minute 0 is reused at minute 6, but a call just after
     * minute 7 finds minute 0 + 7 before now and builds a new one.
     */
    private String getToken() throws InvalidKeyException, NoSuchAlgorithmException, IOException {
        int validationInMinutes = 10;
        // Renew the token 3 minutes before it expires
        if (tokenGeneratedDate == null || DateUtils.addMinutes(tokenGeneratedDate, validationInMinutes - 3).before(new Date())) {
            token = SharedAccessSignatureTokenProvider.generateSharedAccessSignature(config.getString("sasKeyName"), config.getString("sasKeyValue"), config.getString("namespaceName"), Duration.ofMinutes(validationInMinutes));
            tokenGeneratedDate = new Date();
        }
        return token;
    }

    /**
     * Logs the status, reason phrase and UTF-8 response body together with the request content
     * that failed, then always throws an IOException carrying the status and body but not the
     * request content.
     */
    private void onError(CloseableHttpResponse response, String failedContent ) throws IOException {
        byte[] content = EntityUtils.toByteArray(response.getEntity());
        String contentString = new String(content, Charset.forName("utf-8"));

        String message = "Response status: " + response.getStatusLine().getStatusCode()
                + " - " + response.getStatusLine().getReasonPhrase() +
                " Message: " + contentString;

        LOG.log(Level.SEVERE, message + " || " + failedContent);

        throw new IOException(message);
    }

    public void sendList(List<Object> messages) throws Exception {
        this.sendList(messages, null);
    }

    public void send(Object message) throws Exception {
        this.send(message, null);
    }

    /**
     * Builds every batch item first, so a payload that fails to serialize aborts the call before
     * any request is made.
     */
    public void sendList(List<Object> messages, Map<String, String> properties) throws Exception {
        try {

            List<Map<String, Object>> offersMessage = new ArrayList<>();
            for (Object payload : messages) {
                offersMessage.add(buildMessageObject(payload, properties));
            }

            String host = "https://" + config.getString("namespaceName") + ".servicebus.windows.net/" + this.queueName.value + "/messages";
            // A new client is built per call and closed in the finally block. Only HTTP 500 is
            // retried, while executionCount is at most 5, waiting 30 ms (HttpClient reads the
            // interval in milliseconds).
            CloseableHttpClient httpclient = HttpClients.custom()
                .setServiceUnavailableRetryStrategy(new ServiceUnavailableRetryStrategy() {
                    @Override
                    public boolean retryRequest(final HttpResponse response, final int executionCount, final HttpContext context) {
                        int statusCode = response.getStatusLine().getStatusCode();
                        return statusCode == HttpStatus.SC_INTERNAL_SERVER_ERROR && executionCount <= 5;
                    }

                    @Override
                    public long getRetryInterval() {
                        return 30;
                    }
                }).build();

            HttpPost httpPost = new HttpPost(host);

            httpPost.setHeader("Content-Type", "application/vnd.microsoft.servicebus.json");
            // The raw SAS token string is the whole Authorization header value.
            httpPost.setHeader("Authorization", getToken());

            // The batch is a JSON array of {Body, BrokerProperties} objects, matching the declared
            // vnd.microsoft.servicebus.json content type.
            String content = Serializer.toJson(offersMessage);
            StringEntity entity = new StringEntity(content, "UTF8");
            entity.setContentType(new BasicHeader(HTTP.CONTENT_TYPE, "application/vnd.microsoft.servicebus.json"));

            httpPost.setEntity(entity);

            CloseableHttpResponse response = httpclient.execute(httpPost);
            try {

                // Only 201 Created counts as success; any other final status, including a 500
                // after the retries run out, goes to onError, which throws.
                if (response.getStatusLine().getStatusCode() == HttpStatus.SC_CREATED) {
                    return;
                }

                onError(response, content);

            } finally {
                response.close();
                httpclient.close();
            }
        } catch (Exception e) {
            // Every failure, including onError's IOException, is rethrown as a plain Exception
            // holding only the original message; the cause and its type are not kept.
            throw new Exception("ServiceException encountered: " + e.getMessage());
        }
    }

    private Map<String, Object> buildMessageObject(Object payload, Map<String, String> properties) throws JsonProcessingException {
        Map<String, Object> message = new HashMap<>();

        // The timestamp is taken per message, so items in one batch can carry different times.
        message.put("Body", serializeMessageBody(System.currentTimeMillis(), payload));
        // A null properties map becomes an empty map, so each item still has a BrokerProperties
        // entry; one map is shared by every item in the batch.
        message.put("BrokerProperties", properties != null ? properties : Collections.EMPTY_MAP);

        return message;
    }

    /**
     * The payload is serialized on its own and stored as a string inside the envelope, so Body is
     * JSON whose payload field holds escaped JSON text.
     */
    private String serializeMessageBody(long timestamp, Object payload) throws JsonProcessingException {
        String payloadAsString = Serializer.toJson(payload);
        return Serializer.toJson(new MessageEnvelope(this.queueName, timestamp, payloadAsString));
    }

    /**
     * Sends one message as a one-element batch through the same request path.
     */
    public void send(Object message, Map<String, String> properties) throws Exception {
        this.sendList(Arrays.asList(message), properties);
    }
}
